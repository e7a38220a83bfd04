/*
 * Lets a user pick an XBRL instance or ZIP filing, choose which checks to run, and run them in the
 * background while the resulting messages are listed. The constructor builds the components and
 * layout. The Select button fills the path field and remembers the chosen file in a small UTF-8
 * file under the system temp directory. The Validate button copies the field and check box states
 * into a RunOptions, disables itself and starts a FilingTestWorker. The worker runs
 * ConformanceRunner.validate off the event thread, publishes each message text, and on completion
 * appends any error and the elapsed time, then re-enables the button.
 */
package net.obsavex.xbrl.conformance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;

import system.io.IOHelper;

/**
 * 验证一份报告（实例文档或ZIP报送包）：公式、CAS规则、修正输出、导出分类信息。
 */
public class FilingTestPanel extends JPanel
{

    private static final long serialVersionUID = 1L;

    public FilingTestPanel()
    {
        // initComponents must run here because it is the only place that creates the components
        // the action handlers and the worker use.
        initComponents();
    }

    private void initComponents()
    {
        jLabel1 = new JLabel();
        txtXbrlFile = new JTextField();
        btnSelect = new JButton();
        jLabel2 = new JLabel();
        txtFormulaName = new JTextField();
        cbFormula = new JCheckBox();
        cbCas = new JCheckBox();
        cbClean = new JCheckBox();
        cbExportDts = new JCheckBox();
        cbTrace = new JCheckBox();
        cbAssertionMessage = new JCheckBox();
        btnRun = new JButton();
        jScrollPane2 = new JScrollPane();
        txtMessages = new JTextArea();

        jLabel1.setText("XBRL报告：");

        btnSelect.setText("选择");
        btnSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onSelectFile(evt);
            }
        });

        jLabel2.setText("公式名：");

        // Formula checking and CAS validation start selected and the other four options start
        // cleared, so a plain click on the Validate button runs just those two checks.
        cbFormula.setSelected(true);
        cbFormula.setText("公式校验");
        cbCas.setSelected(true);
        cbCas.setText("CAS验证");
        cbClean.setText("修正输出");
        cbExportDts.setText("导出分类信息");
        cbTrace.setText("跟踪公式");
        cbAssertionMessage.setText("输出断言校验失败默认消息");

        btnRun.setText("验证");
        btnRun.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                onRun(evt);
            }
        });

        // The column and row counts only give the area a small preferred size; the vertical group
        // below lets the scroll pane grow with the panel.
        txtMessages.setColumns(20);
        txtMessages.setRows(5);
        jScrollPane2.setViewportView(txtMessages);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the scroll pane and the three rows share one leading-aligned column. The
        // formula-name field (preferred 120, unbounded maximum) and the stretchable gap before
        // btnRun (preferred 56) absorb extra width, which keeps the button at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtXbrlFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelect))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtFormulaName, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbFormula)
                        .addComponent(cbTrace)
                        .addComponent(cbAssertionMessage))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbCas)
                        .addComponent(cbClean)
                        .addComponent(cbExportDts)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 56, Short.MAX_VALUE)
                        .addComponent(btnRun)))
                .addContainerGap())
        );
        // Vertically, the three rows keep their preferred heights and are baseline-aligned, while
        // the message area (preferred 242, unbounded maximum) takes all remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtXbrlFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelect))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txtFormulaName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbFormula)
                    .addComponent(cbTrace)
                    .addComponent(cbAssertionMessage))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cbCas)
                    .addComponent(cbClean)
                    .addComponent(cbExportDts)
                    .addComponent(btnRun))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Each field is assigned once in initComponents and read by the handlers and by the worker's
     * process and done methods, all of which run on the event dispatch thread.
     */
    private JButton btnRun;
    private JButton btnSelect;
    private JCheckBox cbAssertionMessage;
    private JCheckBox cbCas;
    private JCheckBox cbClean;
    private JCheckBox cbExportDts;
    private JCheckBox cbFormula;
    private JCheckBox cbTrace;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane2;
    private JTextArea txtMessages;
    private JTextField txtFormulaName;
    private JTextField txtXbrlFile;

    private void onSelectFile(ActionEvent event)
    {
        // FILES_ONLY matches onRun, which rejects anything that is not a regular file.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        //弹出上次目录
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The last chosen path is kept as text in .filing_test_last_file in the temp directory.
        // Any Throwable while reading it is logged, and the chooser then opens at its default
        // location. When tmpDir is null or empty, the path is neither read nor saved.
        try
        {
            if (!StringUtils.isEmpty(tmpDir))
            {
                File lastFile = new File(new File(tmpDir), ".filing_test_last_file");
                if (lastFile.exists())
                {
                    String startPath = IOHelper.readAllUtf8(lastFile.getCanonicalPath());
                    chooser.setSelectedFile(new File(startPath));
                }
            }
        }
        catch (Throwable ex)
        {
            Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Only an approved choice changes the text field and the saved path; cancelling leaves
        // both as they were.
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this))
        {
            File selected = chooser.getSelectedFile();
            this.txtXbrlFile.setText(selected.getAbsolutePath());
            try
            {
                if (!StringUtils.isEmpty(tmpDir))
                {
                    // The path is encoded as UTF-8 to match the readAllUtf8 call that loads it, so
                    // non-ASCII folder names read back unchanged. A failed save is only logged,
                    // because the chosen file is already in the text field.
                    IOHelper.saveAsFile(selected.getAbsolutePath().getBytes("UTF-8"),
                            new File(new File(tmpDir), ".filing_test_last_file").getCanonicalPath());
                }
            }
            catch (IOException ex)
            {
                Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * 后台执行验证，消息逐条显示。
     */
    class FilingTestWorker extends SwingWorker<List<XbrlMessage>, String>
    {
        /**
         * Set by onRun on the event thread and only read afterwards; error and elapsed are written
         * in doInBackground and read by done once it has finished.
         */
        final RunOptions options;
        Throwable error;
        String elapsed;

        FilingTestWorker(RunOptions options)
        {
            this.options = options;
        }

        @Override
        public List<XbrlMessage> doInBackground() throws Exception
        {
            // The stopwatch is split in finally, so elapsed is set whether validate returns or
            // throws.
            StopWatch watch = new StopWatch();
            watch.start();
            try
            {
                // validate returns the whole list before anything is published. The text area
                // therefore shows only the start line until validation is over, and then receives
                // all messages together; SwingWorker may merge them into fewer process calls.
                List<XbrlMessage> msgs = new ConformanceRunner().validate(options);
                for (XbrlMessage msg : msgs)
                {
                    publish(msg.getMessage());
                }
                return msgs;
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
                error = throwable;
                return null;
            }
            finally
            {
                watch.split();
                this.elapsed = watch.toSplitString();
            }
        }

        @Override
        protected void process(List<String> chunks)
        {
            // process runs on the event dispatch thread, so appending to the text area is allowed
            // here; each message gets its own line.
            for (String chunk : chunks)
            {
                txtMessages.append(chunk);
                txtMessages.append(XbrlEnviroment.NewLine);
            }
        }

        @Override
        protected void done()
        {
            // Runs on the event thread after doInBackground, in both the success and the failure
            // case. Re-enabling btnRun here is what allows the next run.
            if (error != null)
            {
                txtMessages.append("异常：" + error.getMessage() + XbrlEnviroment.NewLine);
            }
            txtMessages.append("验证结束：" + this.elapsed + XbrlEnviroment.NewLine);
            btnRun.setEnabled(true);
        }
    }

    private void onRun(ActionEvent event)
    {
        String xbrlFile = txtXbrlFile.getText();
        // Blank input, a directory and a missing path all show the same prompt, and nothing
        // starts.
        if (StringUtils.isEmpty(xbrlFile) || !new File(xbrlFile).isFile())
        {
            JOptionPane.showMessageDialog(this, "请选择要验证的实例文档或ZIP报送包！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        RunOptions op = new RunOptions();
        op.entryPath = new File(xbrlFile).getAbsolutePath();
        // 本地文件直接读取
        op.resolveEntities = false;
        op.validateFormula = cbFormula.isSelected();
        // trimToNull turns a blank name into null, so "  " becomes null while " f1 " becomes "f1".
        op.formulaName = StringUtils.trimToNull(txtFormulaName.getText());
        op.traceFormula = cbTrace.isSelected();
        op.raiseDefaultAssertion = cbAssertionMessage.isSelected();
        op.casProcessing = cbCas.isSelected();
        op.cleanOutput = cbClean.isSelected();
        op.exportDts = cbExportDts.isSelected();
        // Taken from the global flag at click time; the panel offers no check box for it.
        op.parallelEnabled = XbrlEnviroment.ParallelEnabled;

        // setText clears the previous run's output before the worker starts appending.
        txtMessages.setText("开始验证：" + op.entryPath + XbrlEnviroment.NewLine);
        // Disabled before execute, so a second click cannot start an overlapping run; done is the
        // only place that enables it again.
        btnRun.setEnabled(false);
        new FilingTestWorker(op).execute();
    }
}
