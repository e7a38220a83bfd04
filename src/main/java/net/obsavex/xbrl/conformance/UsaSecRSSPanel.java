/*
 * Validates XBRL filings on a background SwingWorker, either from the zip enclosures listed in an
 * RSS feed or from zip files already held in the resolver's local cache. The single button toggles
 * between starting and stopping a run. Starting builds a RunOptions and a SecReport, hands a
 * loaded feed document (or null for cache mode) to a new ValidationWorker and records it in
 * currentWorker. Stopping clears the shared running flag and sets that worker's stopped flag,
 * which the worker loops check before each filing. The worker publishes progress strings that
 * process appends on the event thread, and done reports the failure and elapsed time and closes
 * the report.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import net.obsavex.xbrl.conformance.statistic.SecReport;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.xml.sax.InputSource;

import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class UsaSecRSSPanel extends javax.swing.JPanel {

  /** Creates new form UsaSecRSSPanel */
  public UsaSecRSSPanel() {
    initComponents();
    // Replaces the placeholder path set in initComponents with the resolver's cache base; the
    // label is only displayed and is never read back.
    txtCacheBase.setText(new XbrlUrlResolver().getCacheBase());

  }

  // Variables declaration - do not modify
  private javax.swing.JButton btnRunOrStop;
  private javax.swing.JCheckBox cbCache;
  private javax.swing.JCheckBox cbValidateLocal;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JTextArea jTextMessages;
  private javax.swing.JLabel txtCacheBase;
  private javax.swing.JTextField txtXbrlFile;
  // End of variables declaration

  private void initComponents() {

    jLabel1 = new javax.swing.JLabel();
    txtXbrlFile = new javax.swing.JTextField();
    btnRunOrStop = new javax.swing.JButton();
    jScrollPane2 = new javax.swing.JScrollPane();
    jTextMessages = new javax.swing.JTextArea();
    cbCache = new javax.swing.JCheckBox();
    txtCacheBase = new javax.swing.JLabel();
    cbValidateLocal = new javax.swing.JCheckBox();

    jLabel1.setText("\u9a8c\u8bc1RSS\uff1a");
    jLabel1.setToolTipText("");

    txtXbrlFile.setText("http://www.sec.gov/Archives/edgar/usgaap.rss.xml");

    btnRunOrStop.setText("\u8fd0\u884c");
    btnRunOrStop.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onRunClicked(evt);
      }
    });

    jTextMessages.setColumns(20);
    jTextMessages.setRows(5);
    jScrollPane2.setViewportView(jTextMessages);

    cbCache.setSelected(true);
    cbCache.setText("\u7f13\u5b58\u62a5\u544a\u5230\u672c\u5730\uff1a");

    txtCacheBase.setText("C:\\");

    cbValidateLocal.setText("\u9a8c\u8bc1\u672c\u5730\u7f13\u5b58");
    cbValidateLocal.setActionCommand("");
    cbValidateLocal.setName("cbValidateLocal");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(
        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addGroup(
            layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout
                    .createSequentialGroup()
                    .addComponent(cbValidateLocal)
                    .addPreferredGap(
                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(cbCache)
                    .addPreferredGap(
                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(txtCacheBase, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addGroup(
                layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(
                    javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(
                    txtXbrlFile, javax.swing.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnRunOrStop))
                .addComponent(jScrollPane2)).addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(
        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                jLabel1).addComponent(txtXbrlFile,
                javax.swing.GroupLayout.PREFERRED_SIZE,
                javax.swing.GroupLayout.DEFAULT_SIZE,
                javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(btnRunOrStop)).addPreferredGap(
            javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                cbCache).addComponent(txtCacheBase).addComponent(cbValidateLocal)).addPreferredGap(
            javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
            jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE).addContainerGap()));
  }

  /**
   * Panel-wide flag read by the worker loops from the background thread, hence volatile; a stop
   * click clears it, and starting a run or the current worker finishing sets it again.
   */
  volatile boolean running = true;

  /**
   * The most recently started worker; done compares itself against this so that an older worker
   * finishing late does not reset the button of a newer run.
   */
  volatile ValidationWorker currentWorker;

  final QName channel = IQName.get("channel");

  /**
   * Raw SwingWorker whose doInBackground returns the elapsed-time text and whose publish calls all
   * pass Strings; document and report are set by the panel before execute and read back in done on
   * the event thread.
   */
  class ValidationWorker extends SwingWorker {
    final RunOptions settings;
    XdmDocument document;
    /**
     * Filled by the traversal methods instead of letting the exception escape doInBackground, so
     * done appends its message rather than reaching its catch block.
     */
    Throwable failure;
    String elapsedText;
    SecReport report;
    volatile boolean stopped;

    ValidationWorker(RunOptions settings) {
      this.settings = settings;
    }

    /**
     * Walks exactly three levels below the cache's data folder: first-level entries must be
     * directories, and every entry two levels further down whose name ends in .zip is validated,
     * e.g. data/a/b/x.zip. Returns the split time as text, also on failure.
     */
    private String validateCachedZips() {
      StopWatch watch = new StopWatch();
      watch.start();
      try {
        String cacheDir = new XbrlUrlResolver().getCacheBase();
        if (!cacheDir.endsWith(File.separator))
          cacheDir += File.separatorChar;
        cacheDir += "http\\www.sec.gov\\Archives\\edgar\\data".replace('\\', File.separatorChar);
        for (File file0 : new File(cacheDir).listFiles()) {
          if (file0.isDirectory()) {
            for (File file1 : file0.listFiles()) {
              for (File file : file1.listFiles()) {
                // The stop check sits in the innermost loop, so after a stop the directory walk
                // still runs to the end but no further files are validated.
                if (running && !stopped && file.getName().endsWith(".zip")) {
                  publish("\u5f00\u59cb\u9a8c\u8bc1: " + file.getAbsolutePath() + " ...");
                  // The same settings object is reused for every file, with entryPath overwritten
                  // each time; a fresh RunOptions is made only when settings is null.
                  RunOptions op = settings == null ? new RunOptions() : settings;
                  op.entryPath = file.getAbsolutePath();
                  op.validateFormula = true;
                  op.casProcessing = false;
                  op.parallelEnabled = true;
                  validateSource(op);
                }
              }
            }
          }
        }
      } catch (Throwable ex) {
        failure = ex;
      } finally {
        watch.split();
        elapsedText = watch.toSplitString();
      }
      return elapsedText;
    }

    /**
     * A null document means cache mode. Otherwise each item element under channel gets a blank
     * line, its title, description and pubDate texts, and a validation of the URL of the last
     * enclosure whose type is application/zip.
     */
    public String validateRssFeed() {
      if (document == null)
        return validateCachedZips();
      StopWatch watch = new StopWatch();
      watch.start();
      int index = 0;
      try {
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        IQName urlName = IQName.get("url");
        // node nature 2 is an element node
        for (XdmNode node = document.getDocumentElement().element(channel).getFirstChild(); node != null; node = node.getNextSibling()) {
          if (node.getNodeNature() == Node.ELEMENT && "item".equals(node.getLocalName()) && running && !stopped) {
            publish(XbrlEnviroment.NewLine);
            String zipFileUrl = null;
            boolean newly = true;
            for (XdmNode leaf = node.getFirstChild(); leaf != null; leaf = leaf.getNextSibling()) {
              if (leaf.getNodeNature() == Node.ELEMENT) {
                String name = leaf.getLocalName();
                if ("title".equals(name)) {
                  // newly puts the [n] counter only on the first of title, description or pubDate
                  // published for an item, so a second item with title and pubDate publishes "[2]"
                  // plus the title and then the bare date; an item with none of them does not
                  // advance the counter.
                  publish((newly ? "[" + (++index) + "]" : "") + leaf.getInnerText());
                  newly = false;
                } else if ("description".equals(name)) {
                  publish((newly ? "[" + (++index) + "]" : "") + leaf.getInnerText());
                  newly = false;
                } else if ("pubDate".equals(name)) {
                  publish((newly ? "[" + (++index) + "]" : "") + leaf.getInnerText());
                  newly = false;
                } else if (name.equals("enclosure")) {
                  XdmElement el = (XdmElement) leaf;
                  Node attr = leaf.getAttribute(urlName);
                  String url = attr == null ? null : attr.getStringValue();
                  // An enclosure with a missing or empty url or another type is ignored; if an
                  // item has several zip enclosures the last one wins.
                  if (!StringUtils.isEmpty(url) && "application/zip".equals(el.getAttributeValue("type"))) {
                    zipFileUrl = url;
                  }

                }
              }
            }

            if (zipFileUrl != null) {
              publish("\u5f00\u59cb\u9a8c\u8bc1: " + zipFileUrl + " ...");
              RunOptions op = settings == null ? new RunOptions() : settings;
              // When the cache box was ticked, the zip URL is passed through the resolver before
              // validation; the returned InputSource is discarded here.
              if (op.resolveEntities)
                resolver.resolveEntity("", zipFileUrl, "");
              op.entryPath = zipFileUrl;
              op.validateFormula = true;
              op.casProcessing = false;
              op.parallelEnabled = true;
              validateSource(op);
            }
          }
        }
      } catch (Throwable ex) {
        failure = ex;
      } finally {
        watch.split();
        elapsedText = watch.toSplitString();
      }
      return elapsedText;
    }

    @Override
    protected void process(List chunks) {
      // Runs on the event thread; the unchecked cast holds because every publish call in this
      // worker passes a String, and each chunk is followed by a line break.
      for (String ch : (Iterable<String>) chunks) {
        jTextMessages.append(ch);
        jTextMessages.append(XbrlEnviroment.NewLine);
      }
    }

    /**
     * Validates one source with a new ConformanceRunner and publishes each message. Any Throwable
     * becomes a published message so that one bad filing does not end the loop, and the elapsed
     * time is published in every case.
     */
    private void validateSource(RunOptions op) {
      StopWatch timer = new StopWatch();
      timer.start();
      try {
        ConformanceRunner runner = new ConformanceRunner();
        List<XbrlMessage> msgs = runner.validate(op);
        if (msgs != null) {
          for (XbrlMessage msg : msgs) {
            publish(msg.getMessage());
          }
        }
      } catch (Throwable e) {
        publish(e.getMessage() + XbrlEnviroment.NewLine);
      } finally {
        timer.split();
        publish("\u9a8c\u8bc1\u7ed3\u675f: " + timer.toSplitString() + " ...");
      }
    }

    @Override
    protected void done() {
      // Rethrows anything that escaped doInBackground (wrapped, or a cancellation), which the
      // catch below appends instead of the normal summary.
      try {
        get();
        if (failure != null) {
          jTextMessages.append(failure.getMessage());
        }
        if (elapsedText != null) {
          jTextMessages.append("\u9a8c\u8bc1\u8017\u65f6\uff1a" + elapsedText);
        }
        // Resetting running to true lets the next run start without an explicit stop; a worker
        // replaced by a newer run leaves the state alone.
        if (currentWorker == this) {
          running = true;
          btnRunOrStop.setText("\u8fd0\u884c");
        }
      } catch (Exception e) {
        jTextMessages.append(e.getMessage());
      } finally {
        // Each started run's report is closed here whatever the outcome; the panel closes it
        // itself only when starting the worker fails.
        report.close();
      }
    }

    @Override
    public Object doInBackground() throws Exception {
      return validateRssFeed();
    }
  }

  /**
   * Uses the same stop toggle as onRunClicked, but starts a worker with no feed document so that
   * doInBackground falls through to the cache walk.
   */
  private void startLocalValidation() {
    // The button text doubles as run state: the label set when a run begins means this click is a
    // stop request.
    if ("\u505c\u6b62".equals(btnRunOrStop.getText())) {
      running = false;
      if (currentWorker != null)
        currentWorker.stopped = true;
      btnRunOrStop.setText("\u8fd0\u884c");
      jTextMessages.append("\u505c\u6b62\u9a8c\u8bc1" + XbrlEnviroment.NewLine);
      return;
    }
    SecReport report = new SecReport();
    try {
      btnRunOrStop.setText("\u505c\u6b62");
      running = true;
      RunOptions op = new RunOptions();
      op.resolveEntities = cbCache.isSelected();
      op.validateFormula = true;
      op.casProcessing = false;
      op.parallelEnabled = true;
      op.report = report;
      ValidationWorker worker = new ValidationWorker(op);
      worker.document = null;
      worker.report = report;
      currentWorker = worker;
      worker.execute();
    } catch (Exception e1) {
      jTextMessages.append("\u5f02\u5e38\uff1a" + e1.getMessage() + XbrlEnviroment.NewLine);
      running = true;
      btnRunOrStop.setText("\u8fd0\u884c");
      // The report is closed here only when the worker was not started; otherwise the worker
      // closes it when it finishes.
      report.close();
    }
  }

  /**
   * The local checkbox takes precedence, so while it is ticked both starting and stopping go
   * through startLocalValidation. Otherwise the feed is loaded on the event thread, a copy is
   * saved to the resolver's local image path, the channel header is printed and the worker is
   * started.
   */
  private void onRunClicked(java.awt.event.ActionEvent evt) {
    if (cbValidateLocal.isSelected()) {
      startLocalValidation();
      return;
    }
    if ("\u505c\u6b62".equals(btnRunOrStop.getText())) {
      running = false;
      if (currentWorker != null)
        currentWorker.stopped = true;
      btnRunOrStop.setText("\u8fd0\u884c");
      jTextMessages.append("\u505c\u6b62\u9a8c\u8bc1" + XbrlEnviroment.NewLine);
      return;
    }
    String xbrl = txtXbrlFile.getText();
    // An empty source shows a dialog and leaves the button and running state untouched.
    if (StringUtils.isEmpty(xbrl)) {
      JOptionPane.showMessageDialog(this, "\u8bf7\u9009\u62e9\u8981\u9a8c\u8bc1\u7684RSS\u6e90\uff01", "\u9009\u62e9\u63d0\u793a", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    SecReport report = new SecReport();
    try {
      btnRunOrStop.setText("\u505c\u6b62");
      running = true;
      XbrlUrlResolver resolver = new XbrlUrlResolver();
      XdmDocument doc = new XdmDocument();
      try {
        doc.load(xbrl);
        try {
          // Saving the copy is best-effort: an existing file is deleted first, missing parent
          // folders are created, and any failure is logged to the message area without stopping
          // the run.
          String localFile = resolver.getLocalImageFileName(xbrl);
          if (!StringUtils.isEmpty(localFile)) {
            File file = new File(localFile);
            if (file.exists())
              file.delete();
            else if (!file.getParentFile().exists())
              file.getParentFile().mkdirs();
            doc.save(file.getCanonicalPath());
          }
        } catch (Exception e2) {
          jTextMessages.append("\u4fdd\u5b58RSS\u5931\u8d25\uff1a" + e2.getMessage() + XbrlEnviroment.NewLine);
        }
      } catch (Exception e) {
        jTextMessages.append("\u5f02\u5e38\uff1a" + e.getMessage() + XbrlEnviroment.NewLine);
        // Fallback when the direct load fails: the resolver's source is loaded instead, and when
        // it yields no byte stream the document is left as created.
        InputSource source = resolver.resolveEntity("", xbrl, "");
        if (source.getByteStream() != null) {
          doc.load(source);
        }
      }
      // node nature 2 is an element node
      for (XdmNode node = doc.getDocumentElement().element(channel).getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node.getNodeNature() == Node.ELEMENT) {
          String name = node.getLocalName();
          if ("title".equals(name)) {
            jTextMessages.append("\u6807\u9898\uff1a" + node.getInnerText() + XbrlEnviroment.NewLine);
          } else if ("description".equals(name)) {
            jTextMessages.append("\u8bf4\u660e\u4fe1\u606f\uff1a" + node.getInnerText() + XbrlEnviroment.NewLine);
          } else if ("pubDate".equals(name)) {
            jTextMessages.append("\u53d1\u5e03\u65f6\u95f4\uff1a" + node.getInnerText() + XbrlEnviroment.NewLine);
          }
        }
      }
      RunOptions op = new RunOptions();
      op.resolveEntities = cbCache.isSelected();
      op.validateFormula = true;
      op.casProcessing = false;
      op.parallelEnabled = true;
      op.report = report;
      ValidationWorker worker = new ValidationWorker(op);
      worker.document = doc;
      worker.report = report;
      currentWorker = worker;
      worker.execute();
    } catch (Exception e2) {
      // Nothing was started, so the button is reset and the report is closed here rather than in
      // done.
      jTextMessages.append("\u5f02\u5e38\uff1a" + e2.getMessage() + XbrlEnviroment.NewLine);
      running = true;
      btnRunOrStop.setText("\u8fd0\u884c");
      report.close();
    }
  }
}
