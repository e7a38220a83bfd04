/*
 * Runs an XQuery expression typed by the user and lists the result items. Each click creates a
 * fresh session from one XQuerySessionManager that is built lazily, with modules resolved relative
 * to the working directory. Each session has the XBRL function pluggers and the SQL hook
 * registered on its predefined module before compilation. Results are appended to the output area,
 * while an error replaces its text and adds any compilation messages.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.extension.XfixFunctionPlugger;
import net.obsavex.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.supplement.XfisFunctionPlugger;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Message;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.DefaultModuleResolver;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.ext.SqlConnection;

public class XQueryPanel extends javax.swing.JPanel {

  /**
   * Created on the first createSession call and reused afterwards; it stays null if building the
   * base URL fails.
   */
  private XQuerySessionManager _manager;

  /** Creates new form XQueryPanel */
  public XQueryPanel() {
    initComponents();

  }

  // Variables declaration - do not modify
  private javax.swing.JButton jButton1;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JTextArea txtResult;
  private javax.swing.JTextArea txtXQuery;

  // End of variables declaration

  private void initComponents() {

    jLabel1 = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    txtXQuery = new javax.swing.JTextArea();
    jLabel2 = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    txtResult = new javax.swing.JTextArea();
    jButton1 = new javax.swing.JButton();

    jLabel1.setText("XQuery\u67e5\u8be2\u8bed\u53e5");

    txtXQuery.setColumns(20);
    txtXQuery.setRows(5);
    txtXQuery.setName("textXQuery");
    jScrollPane1.setViewportView(txtXQuery);
    txtXQuery.getAccessibleContext().setAccessibleName("txtXQuery");

    jLabel2.setText("\u6267\u884c\u7ed3\u679c");

    txtResult.setColumns(20);
    txtResult.setRows(5);
    jScrollPane2.setViewportView(txtResult);
    txtResult.getAccessibleContext().setAccessibleName("txtResult");

    jButton1.setText("\u6267\u884c");
    jButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onExecute(evt);
      }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(layout.createParallelGroup(
        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addGroup(
            layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPane1,
                javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE,
                380, Short.MAX_VALUE).addComponent(jScrollPane2).addGroup(
                layout.createSequentialGroup().addComponent(jLabel1).addGap(0, 0, Short.MAX_VALUE)).addGroup(
                layout.createSequentialGroup().addComponent(jLabel2).addPreferredGap(
                    javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(
                    jButton1))).addContainerGap()));
    layout.setVerticalGroup(layout.createParallelGroup(
        javax.swing.GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addPreferredGap(
            javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1,
            javax.swing.GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE).addPreferredGap(
            javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(
                jLabel2).addComponent(jButton1)).addPreferredGap(
            javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jScrollPane2,
            javax.swing.GroupLayout.PREFERRED_SIZE, 112,
            javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));

    jLabel1.getAccessibleContext().setAccessibleName("lbXQuery");
    jButton1.getAccessibleContext().setAccessibleName("cmdExecute");
  }

  /**
   * Returns a new session on every call; extension functions are registered only when its context
   * is a BasicStaticContext, otherwise the session is returned without them.
   */
  XQuerySession createSession() {
    if (_manager == null) {
      try {
        // The base URL is the current working directory, so relative module imports in a query
        // resolve against wherever the program was started.
        URL url = new File(".").toURL();
        _manager = new XQuerySessionManager(new DefaultModuleResolver(url), -1);
      } catch (MalformedURLException e1) {
        e1.printStackTrace();
      }
    }
    XQuerySession session = _manager.createSession();
    BasicStaticContext sc = session.getContext() instanceof BasicStaticContext ? (BasicStaticContext) session.getContext()
        : null;
    if (sc != null) {
      registerPluggers(sc);
    }
    return session;
  }

  /**
   * Registers the function pluggers and then the SQL hook; a hook failure is printed and ignored,
   * leaving the session usable without the SQL functions.
   */
  private void registerPluggers(BasicStaticContext sc) {
    sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
    sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
    sc.getPredefinedModule().registerFunctionPlugger(XfixFunctionPlugger.Plugger);
    sc.getPredefinedModule().registerFunctionPlugger(NfiFunctionPlugger.Plugger);
    sc.getPredefinedModule().registerFunctionPlugger(XfisFunctionPlugger.Plugger);
    sc.getPredefinedModule().registerFunctionPlugger(XfisFunctionPlugger.Plugger);

    try {
      SqlConnection.plugHook(sc.getPredefinedModule());
    } catch (EvaluationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Output is appended and never cleared on success, so successive runs pile up, each ending with
   * an "End." line. A node item prints its local name directly followed by its string value with
   * no separator, so an element a containing 5 prints "a5"; an atomic item prints its string
   * value.
   */
  private void onExecute(java.awt.event.ActionEvent evt) {
    String queryText = txtXQuery.getText();
    try {
      ItemSequence items = createSession().compileExpression(queryText).evaluate();
      while (items.moveToNextItem()) {
        if (items.isNode()) {
          txtResult.append(items.getNode().getNodeName().getLocalPart());
          txtResult.append(items.getString());
        } else {
          txtResult.append(items.getString());
        }
        txtResult.append("\r\n");
      }
      txtResult.append("End.\r\n");
    } catch (Exception ex) {
      // On error the whole area, earlier results included, is replaced by the message, and for a
      // compilation error each detailed message is then added on its own line.
      txtResult.setText(ex.getMessage());
      if (ex instanceof CompilationException) {
        CompilationException ce = (CompilationException) ex;
        if (ce.getMessages() != null) {
          for (Message msg : ce.getMessages()) {
            txtResult.append("\r\n" + msg.toString());
          }
        }
      }
    }

  }
}
