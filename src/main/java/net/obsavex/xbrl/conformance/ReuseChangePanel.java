/*
 * Provides a Swing panel that turns a role-renaming Excel workbook into a ReuseReport run. The
 * user picks a workbook, and the path last picked is stored in a file in the system temp directory
 * so the chooser can preselect it next time. On run, rows of the "扩展角色" sheet become
 * RoleTypeRename entries in sheet order. The menu checkbox and the code-level radio buttons set
 * options on the report, and its convert step is then called. Messages from the report go through
 * MessageCallback into the text area, and so do errors thrown during reading or conversion.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.filing.conv.Callback;
import net.obsavex.xbrl.filing.conv.ReuseReport;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import system.io.IOHelper;

public class ReuseChangePanel extends JPanel {

  private static final long serialVersionUID = -1739903476190643813L;

  /**
   * Creates new form ReuseChangePanel
   */
  public ReuseChangePanel() {
    initComponents();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    // The widgets are created before any listener or layout code uses them, and the fields below
    // stay null until this runs. The button group makes the two radio buttons mutually exclusive,
    // and rbLevel2 is preselected, so one code level is always chosen.
    buttonGroupRoleCoding = new javax.swing.ButtonGroup();
    jLabel1 = new javax.swing.JLabel();
    txtXbrlFile = new javax.swing.JTextField();
    jbtnSelectConfig = new javax.swing.JButton();
    jbRun = new javax.swing.JButton();
    jLabel3 = new javax.swing.JLabel();
    cbMenu = new javax.swing.JCheckBox();
    jScrollPane2 = new javax.swing.JScrollPane();
    jTextMessages = new javax.swing.JTextArea();
    rbLevel2 = new javax.swing.JRadioButton();
    rbLevel3 = new javax.swing.JRadioButton();
    jLabel2 = new javax.swing.JLabel();

    setToolTipText("");

    jLabel1.setText("转换配置：");
    jLabel1.setToolTipText("");

    jbtnSelectConfig.setText("选择");
    jbtnSelectConfig
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            onSelectConfig(evt);
          }
        });

    jbRun.setText("转换");
    jbRun.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onRunConvert(evt);
      }
    });

    jLabel3.setText("转换选项：");

    // The menu checkbox starts checked, so ReuseReport.setChangeMenu gets true unless the user
    // clears it.
    cbMenu.setSelected(true);
    cbMenu.setText("转换菜单");

    jTextMessages.setColumns(20);
    jTextMessages.setRows(5);
    jTextMessages
        .setText("所有文件放在同一个目录下（XBRL相关文件、菜单文件(menu.xml)、转换配置)，\n转换结果自动生成在output子目录。");
    jScrollPane2.setViewportView(jTextMessages);

    buttonGroupRoleCoding.add(rbLevel2);
    rbLevel2.setSelected(true);
    rbLevel2.setText("两级编码");

    buttonGroupRoleCoding.add(rbLevel3);
    rbLevel3.setText("三级编码");

    jLabel2.setText("角色编码规则：");
    jLabel2.setToolTipText("");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // The horizontal group lays out the message area, a row with label, path field and select
    // button, and a row with the options and the run button. The 76-pixel preferred gap with
    // Short.MAX_VALUE lets the run button be pushed to the right edge.
    layout
        .setHorizontalGroup(layout
            .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane2)
                            .addGroup(
                                layout
                                    .createSequentialGroup()
                                    .addComponent(jLabel1)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(txtXbrlFile)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jbtnSelectConfig))
                            .addGroup(
                                layout
                                    .createSequentialGroup()
                                    .addComponent(jLabel3)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(cbMenu)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(jLabel2)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(rbLevel2)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(rbLevel3)
                                    .addPreferredGap(
                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                        76, Short.MAX_VALUE)
                                    .addComponent(jbRun)))
                    .addContainerGap()));
    // The vertical group uses baseline alignment for both control rows. The message scroll pane
    // takes a preferred height of 282 and grows with the panel.
    layout
        .setVerticalGroup(layout
            .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(txtXbrlFile,
                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jbtnSelectConfig))
                    .addPreferredGap(
                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                        layout
                            .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(cbMenu)
                            .addComponent(jbRun)
                            .addComponent(rbLevel2)
                            .addComponent(rbLevel3)
                            .addComponent(jLabel2))
                    .addPreferredGap(
                        javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jScrollPane2,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 282,
                        Short.MAX_VALUE).addContainerGap()));
  }

  /**
   * Accepts files by a case-sensitive suffix of the absolute path. Names such as "A.XLSX", and
   * directories whose paths lack these endings, are rejected.
   */
  static class ExcelConfigFileFilter extends FileFilter {

    @Override
    public boolean accept(java.io.File file) {
      if (!file.getAbsolutePath().endsWith(".xlsx")
          && !file.getAbsolutePath().endsWith(".xls")) {
        return false;
      }
      return true;
    }

    @Override
    public String getDescription() {
      return "转重定义Excel配置";
    }

  }

  /**
   * If the memory file exists, the chooser is seeded with the path read from it. Any error there
   * is logged and the dialog still opens. Only an approved selection updates the text field and
   * rewrites the memory file as the UTF-8 absolute path. Cancel leaves both unchanged.
   */
  private void onSelectConfig(java.awt.event.ActionEvent evt) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(new ExcelConfigFileFilter());
    String tmpDir = System.getProperty("java.io.tmpdir");
    if (!StringUtils.isEmpty(tmpDir)) {
      try {
        File lastFile = new File(new File(tmpDir), ".xbrl_reuse_last_file");
        if (lastFile.exists()) {
          String s = IOHelper.readAllUtf8(lastFile.getCanonicalPath());
          chooser.setSelectedFile(new File(s));
        }
      } catch (Throwable e) {
        Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE,
            null, e);
      }
    }
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      txtXbrlFile.setText(selectedFile.getAbsolutePath());
      try {
        // With no temp directory property there is nowhere to store the path, so the choice is
        // only shown in the text field.
        if (!StringUtils.isEmpty(tmpDir)) {
          IOHelper.saveAsFile(selectedFile.getAbsolutePath().getBytes("UTF-8"),
              new File(new File(tmpDir), ".xbrl_reuse_last_file")
                  .getCanonicalPath());
        }
      } catch (IOException e) {
        Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE,
            null, e);
      }
    }
  }

  /**
   * Appends each report message plus XbrlEnviroment.NewLine to the text area, giving one message
   * per line.
   */
  private class MessageCallback implements Callback {

    @Override
    public void message(String message) {
      jTextMessages.append(message + XbrlEnviroment.NewLine);
    }

  }

  /**
   * 第一列：旧定义 第二列：旧URI 第三列：新编码（形如[...]）<br>
   * 连续超过两行无效时停止读取
   */
  private void onRunConvert(java.awt.event.ActionEvent evt) {
    // The path is read again from the text field, which the user can also type in, so it is
    // checked here for emptiness and existence.
    String text = txtXbrlFile.getText();
    if (StringUtils.isEmpty(text) || !new File(text).exists()) {
      JOptionPane.showMessageDialog(this, "请选择转重定义Excel配置文件！", "选择提示",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    File file = new File(text);
    ReuseReport report = new ReuseReport();
    report.setChangeMenu(cbMenu.isSelected());
    report.setCallback(new MessageCallback());
    // The output base is the workbook's own directory, which matches the in-panel hint that all
    // inputs share one folder.
    report.setReportBaseDir(file.getParent());
    // Anything other than the three-level button yields level 2.
    report.setCodeLevel(rbLevel3.isSelected() ? 3 : 2);
    try {
      // Conversion runs on the event dispatch thread inside the button handler, so the panel is
      // blocked until convert returns or throws.
      Workbook workbook = WorkbookFactory.create(file);
      Sheet sheet = workbook.getSheet("扩展角色");
      if (sheet == null) {
        JOptionPane.showMessageDialog(this, "转换配置Excel文件，必须有“扩展角色”工作表！",
            "选择提示", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Rows are scanned from index 1, so row 0 is treated as a header. Reading stops once more
      // than two consecutive rows (three in a row; the count resets on a valid row) are missing,
      // lack a definition or URI cell, or have either value empty.
      int rowIndex = 0, empties = 0;
      while (empties <= 2) {
        rowIndex++;
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
          empties++;
          continue;
        }
        Cell cell = row.getCell(0);
        Cell cellUri = row.getCell(1);
        if (cell == null || cellUri == null) {
          empties++;
          continue;
        }
        // Definition and URI are kept untrimmed. Only the code cell below is trimmed.
        String definition = getText(cell);
        String uri = getText(cellUri);
        if (StringUtils.isEmpty(definition) || StringUtils.isEmpty(uri)) {
          empties++;
          continue;
        }
        // A row with both definition and URI resets the run of invalid rows, even if its code cell
        // is missing or malformed.
        empties = 0;
        Cell codeCell = row.getCell(2);
        // A missing code cell skips the row without counting it as invalid.
        if (codeCell == null)
          continue;
        String code = getText(codeCell).trim();
        // Only codes wrapped in square brackets after trimming are used, for example " [01] "
        // becomes "[01]". Other values are skipped silently.
        if (code.startsWith("[") && code.endsWith("]")) {
          RoleTypeRename rename = new RoleTypeRename();
          rename.setNewCode(code);
          rename.setOldURI(uri);
          rename.setOldDefinition(definition);
          // Entries are appended in sheet order to the report's ordered list.
          report.getOrderedRoleURIs().add(rename);
        }
      }
      report.convert();
    } catch (Throwable e) {
      e.printStackTrace();
      jTextMessages.append(e.getMessage());
    }
  }

  /**
   * Converts a cell to text. For formulas, the cached result type decides the branch, and blank,
   * error or unknown cached types give "". Booleans become "true" or "false". Numbers go through
   * formatNumber. String, blank and error cell types fall through to getStringCellValue.
   */
  static String getText(Cell cell) {
    if (cell == null)
      return "";
    switch (cell.getCellType()) {
    case Cell.CELL_TYPE_BOOLEAN:
      return Boolean.toString(cell.getBooleanCellValue());
    case Cell.CELL_TYPE_FORMULA:
      switch (cell.getCachedFormulaResultType()) {
      case Cell.CELL_TYPE_BOOLEAN:
        return Boolean.toString(cell.getBooleanCellValue());
      case Cell.CELL_TYPE_NUMERIC:
        return formatNumber(cell.getNumericCellValue());
      case Cell.CELL_TYPE_STRING:
        return cell.getStringCellValue();
      case Cell.CELL_TYPE_BLANK:
        return "";
      case Cell.CELL_TYPE_ERROR:
        return "";
      }
      return "";
    case Cell.CELL_TYPE_NUMERIC:
      return formatNumber(cell.getNumericCellValue());
    }
    return cell == null ? "" : cell.getStringCellValue();
  }

  /**
   * Infinite and NaN give "". Integral values keep Double.toString's ".0", since "1.0" has only
   * two characters from the dot. Fractions with more than four decimals are rounded HALF_UP to six
   * places, then trailing zeros are stripped.
   */
  private static String formatNumber(double d) {
    if (Double.isInfinite(d) || Double.isNaN(d)) {
      return "";
    }
    String result = Double.toString(d);
    // Scientific notation is expanded through BigDecimal, for example 1.0E10 becomes
    // "10000000000". The exact binary value can bring a long fraction, which the rounding below
    // then shortens.
    if (result.contains("e") || result.contains("E")) {
      result = new BigDecimal(d).toPlainString();
    }
    int index = result.indexOf('.');
    // Example: 1.2500001 gives "1.2500001", where 9 − 1 = 8 > 5, so it is rounded to "1.250000"
    // and then stripped to "1.25".
    if (index != -1 && result.length() - index > 5) {
      result = new BigDecimal(result).setScale(6, RoundingMode.HALF_UP)
          .toPlainString();
      if (result.charAt(result.length() - 1) == '0') {
        StringBuilder sb = new StringBuilder(result);
        // The loop deletes zeros from the end. Reaching the dot deletes it too and falls into
        // default, so "2.000000" becomes "2". Any other digit breaks the switch, and the following
        // break ends the loop.
        for (int i = result.length() - 1; i > -1; i--) {
          switch (sb.charAt(i)) {
          case '0':
            sb.deleteCharAt(i);
            continue;
          case '.':
            sb.deleteCharAt(i);
          default:
            break;
          }
          break;
        }
        result = sb.toString();
      }
    }

    return result;
  }

  /**
   * These fields are assigned in initComponents and read by the event handlers and
   * MessageCallback.
   */
  private javax.swing.ButtonGroup buttonGroupRoleCoding;
  private javax.swing.JCheckBox cbMenu;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JTextArea jTextMessages;
  private javax.swing.JButton jbRun;
  private javax.swing.JButton jbtnSelectConfig;
  private javax.swing.JRadioButton rbLevel2;
  private javax.swing.JRadioButton rbLevel3;
  private javax.swing.JTextField txtXbrlFile;
}
