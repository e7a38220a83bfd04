/*
 * Swing panel that renames extended role URIs in an XBRL report from an Excel workbook, then
 * writes the changed files back over the originals. The chosen workbook's directory becomes
 * reportBaseDir. runConversion sets that field first, because findXbrlInstance and
 * loadMenuDocument both list that directory and record _xbrlFileName and _menuFile. Rows of the
 * "扩展角色" sheet become RoleTypeRename entries for CasCleaner. Then each non-read-only DTS document
 * and, if present, the menu are saved. Finally the instance is reloaded through MessageCallback so
 * validation output appears in the text area.
 */
package net.obsavex.xbrl.conformance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import javax.swing.filechooser.FileFilter;

import net.obsavex.xbrl.cleaner.CasCleaner;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.filing.conv.Callback;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import system.io.IOHelper;
import system.web.HttpUtility;

/*
 * 角色排序修改Panel
 */
public class RoleTypeBatchChangePanel extends JPanel {

	private static final long serialVersionUID = -1739903476190643813L;
	/**
	 * 报告所在的目录
	 */
	private String reportBaseDir;
	/**
	 * Absolute path of the instance picked by findXbrlInstance, or null when none qualified; the
	 * reload at the end of runConversion loads this path again.
	 */
	private String _xbrlFileName;
	/**
	 * Path of menu.xml, set only by loadMenuDocument and never cleared; the menu write in
	 * runConversion relies on it being set during the same run.
	 */
	private String _menuFile;

	private JCheckBox cbMenu;
	private JLabel jLabel1;
	private JLabel jLabel3;
	private JScrollPane jScrollPane2;
	private JTextArea jTextMessages;
	private JButton jbRun;
	private JButton jbtnSelectConfig;
	private JTextField txtXbrlFile;

	/***
	 * 角色排序修改Panel
	 */
	public RoleTypeBatchChangePanel() {
		initComponents();
	}

	/**
	 * Writes the document with a default OutputFormat; a null document returns before any file is
	 * created. The inner IllegalArgumentException is caught by the outer catch, so callers never
	 * see a write failure, only a printed stack trace.
	 */
	public static void saveTo(Document document, String path) {
		if (document == null)
			return;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(path);

			OutputFormat outputFormat = new OutputFormat();
			XMLWriter xmlWriter;
			try {
				xmlWriter = new XMLWriter(fileOutputStream, outputFormat);
				xmlWriter.write(document);
				xmlWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
					fileOutputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	private XbrlInstance findXbrlInstance() {
		// The first file the directory listing yields that reads as an XBRL instance is used.
		_xbrlFileName = null;
		for (File xbrlFile : new File(reportBaseDir).listFiles()) {
			if (XbrlHelper.isXbrlInstance(IOHelper.toInputStream(xbrlFile))) {
				_xbrlFileName = xbrlFile.getAbsolutePath();
				break;
			}
		}
		// The matching file is loaded with a fresh XbrlLoader and the loaded document is turned
		// into an instance; with no match the method returns null, and runConversion stops on
		// that.
		if (this._xbrlFileName != null) {
			XbrlLoader xbrlLoader = new XbrlLoader();
			xbrlLoader.load(_xbrlFileName);
			return XbrlHelper.getXbrlInstance(xbrlLoader.getDocument(_xbrlFileName));
		}
		return null;
	}

	/**
	 * Matches the name exactly and case-sensitively, records its path, and parses it with dom4j; a
	 * parse error becomes an IllegalArgumentException, and a missing file yields null.
	 */
	private Document loadMenuDocument() {
		File[] files = new File(reportBaseDir).listFiles();
		for (File menuFile : files) {
			if (menuFile.getName().equals("menu.xml")) {
				_menuFile = menuFile.getAbsolutePath();
				SAXReader saxReader = new SAXReader();
				try {
					return saxReader.read(menuFile);
				} catch (DocumentException e) {
					e.printStackTrace();
					throw new IllegalArgumentException(e.getMessage());
				}
			}
		}
		return null;
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		txtXbrlFile = new JTextField();
		jbtnSelectConfig = new JButton();
		jbRun = new JButton();
		jLabel3 = new JLabel();
		cbMenu = new JCheckBox();
		jScrollPane2 = new JScrollPane();
		jTextMessages = new JTextArea();

		setToolTipText("");

		jLabel1.setText("转换配置：");
		jLabel1.setToolTipText("");

		jbtnSelectConfig.setText("选择");
		jbtnSelectConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				chooseConfigFile(evt);
			}
		});

		jbRun.setText("转换");
		jbRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runConversion(evt);
			}
		});

		jLabel3.setText("转换选项：");

		// Ticked by default, so the menu is converted unless the user clears this box.
		cbMenu.setSelected(true);
		cbMenu.setText("转换菜单");

		jTextMessages.setColumns(20);
		jTextMessages.setRows(5);
		// The text area starts with a usage note; later messages are appended after it, not
		// replacing it.
		jTextMessages.setText("所有文件放在同一个目录下（XBRL相关文件、菜单文件(menu.xml)），修改后覆盖原文件。");
		jScrollPane2.setViewportView(jTextMessages);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(layout
										.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane2)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(txtXbrlFile).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jbtnSelectConfig))
										.addGroup(
												layout.createSequentialGroup().addComponent(jLabel3)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cbMenu)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 76, Short.MAX_VALUE)
														.addComponent(jbRun)))
								.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1)
								.addComponent(txtXbrlFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jbtnSelectConfig))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel3)
								.addComponent(cbMenu).addComponent(jbRun))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE).addContainerGap()));
	}

	static class ExcelFileFilter extends FileFilter {
		public boolean accept(File f) {
			// Suffix match on the full path is case-sensitive, so "roles.XLSX" is rejected.
			if (f.getAbsolutePath().endsWith(".xls") || f.getAbsolutePath().endsWith(".xlsx")) {
				return true;
			}

			return false;
		}

		public String getDescription() {
			return "角色排序文件";
		}
	}

	/**
	 * The last chosen path is kept in a small file under java.io.tmpdir and used to preselect the
	 * chooser. A read failure is logged and the dialog still opens. Only an approved choice
	 * updates the text field and rewrites that file as UTF-8.
	 */
	private void chooseConfigFile(ActionEvent event) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new ExcelFileFilter());
		final String localStorage = System.getProperty("java.io.tmpdir");
		if (!StringUtils.isEmpty(localStorage)) {
			try {
				File localSave = new File(new File(localStorage), ".xbrl_cas_roletype_order_last_file");
				if (localSave.exists()) {
					String path = IOHelper.readAllUtf8(localSave.getCanonicalPath());
					fileChooser.setSelectedFile(new File(path));
				}
			} catch (Throwable e) {
				Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, e);
			}
		}
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedConfigFile = fileChooser.getSelectedFile();
			this.txtXbrlFile.setText(selectedConfigFile.getAbsolutePath());
			try {
				if (!StringUtils.isEmpty(localStorage))
					IOHelper.saveAsFile(selectedConfigFile.getAbsolutePath().getBytes("UTF-8"),
							new File(new File(localStorage), ".xbrl_cas_roletype_order_last_file").getCanonicalPath());
			} catch (IOException e) {
				Logger.getLogger(FilingTestPanel.class.getName()).log(Level.SEVERE, null, e);
			}
		}
	}
	
	/**
	 * Inner class so it can reach jTextMessages; handed to the reload loader so that plain and
	 * XbrlMessage notices each land on their own line.
	 */
	private class MessageCallback extends HandlerContext implements Callback {
		public void message(String message) {
			jTextMessages.append(message + XbrlEnviroment.NewLine);
		}

		public void sendMessage(XbrlMessage message) {
			jTextMessages.append(message.getMessage() + XbrlEnviroment.NewLine);
		}
	}

	private void runConversion(ActionEvent event) {
		String inputFile = this.txtXbrlFile.getText();
		// Empty text or a path that no longer exists shows a prompt and aborts before any file is
		// touched.
		if (StringUtils.isEmpty(inputFile) || !new File(inputFile).exists()) {
			JOptionPane.showMessageDialog(this, "请选择角色排序Excel配置文件！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		File excelFile = new File(inputFile);
		// Every other input (instance, DTS, menu.xml) must sit in the same directory as the
		// workbook.
		this.reportBaseDir = excelFile.getParent();
		XbrlInstance instance = findXbrlInstance();
		if (instance == null) {
			JOptionPane.showMessageDialog(this, "当前目录没有找到实例文档！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final CasCleaner cleaner = new CasCleaner(instance, instance.getOwnerDTS());
		// The menu is loaded only when the box is ticked; otherwise the cleaner gets null and no
		// menu is written.
		cleaner.setMenuDocument(cbMenu.isSelected() ? this.loadMenuDocument() : null);
		List<RoleTypeRename> roleTypes = new ArrayList<>();
		try {
			Workbook wb = WorkbookFactory.create(excelFile);
			Sheet sheet = wb.getSheet("扩展角色");
			if (sheet == null) {
				JOptionPane.showMessageDialog(this, "转换配置Excel文件，必须有“扩展角色”工作表！", "选择提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// index is incremented before the first getRow, so scanning starts at row 1 and row 0
			// is treated as a header.
			int index = 0;
			int countNull = 0;
			// countNull is never reset, so any three missing or incomplete rows end the scan, not
			// just three in a row. For example, with row 5 blank and rows 11 and 12 absent,
			// countNull reaches 3 at row 12 and the loop stops.
			while (countNull <= 2) {
				index++;
				Row row = sheet.getRow(index);
				if (row == null) {
					countNull++;
					continue;
				}
				Cell c0 = row.getCell(0);
				Cell c1 = row.getCell(1);
				// Column A (old definition) and column B (old URI) are both required; a row
				// lacking either counts toward the stop limit.
				if (c0 == null || c1 == null) {
					countNull++;
					continue;
				}
				String code = getText(c0);
				String uri = getText(c1);
				if (StringUtils.isEmpty(code) || StringUtils.isEmpty(uri)) {
					countNull++;
					continue;
				}
				Cell c2 = row.getCell(2);
				// A row with no column C is skipped without counting toward the stop limit.
				if (c2 == null)
					continue;
				// Surrounding brackets are stripped, so "[R01]" becomes "R01"; a value that is
				// only "[]" ends empty and is dropped below.
				String newCode = getText(c2).trim();
				if (newCode.startsWith("["))
					newCode = newCode.substring(1);
				if (newCode.endsWith("]"))
					newCode = newCode.substring(0, newCode.length() - 1);
				if (!StringUtils.isEmpty(newCode)) {
					RoleTypeRename rt = new RoleTypeRename();
					rt.setNewCode(newCode);
					rt.setOldURI(uri);
					rt.setOldDefinition(code);
					roleTypes.add(rt);
				}
			}
			// All renames are applied together after the sheet is read, so a stop inside the loop
			// leaves the files unchanged.
			cleaner.renameRoleURIs(roleTypes);
			for (IXbrlDocument doc : instance.getOwnerDTS().getDocuments()) {
				if (doc.isReadOnly())
					continue;
				// Each document is written back to the local path derived from its URI,
				// overwriting the original.
				doc.save(HttpUtility.toLocalPath(doc.getDocUri()));
			}
			if (cleaner.getMenuDocument() != null) {
				FileOutputStream outputStream = new FileOutputStream(_menuFile);
				// The menu is pretty-printed as UTF-8, unlike saveTo, which uses the default
				// format.
				OutputFormat outputFormat = OutputFormat.createPrettyPrint();
				outputFormat.setEncoding("UTF-8");
				try {
					XMLWriter xmlWriter = new XMLWriter(outputStream, outputFormat);
					xmlWriter.write(cleaner.getMenuDocument());
					xmlWriter.flush();
					xmlWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IllegalArgumentException(e.getMessage());
				}
			}
			this.jTextMessages.append("重新加载验证" + XbrlEnviroment.NewLine);
			// A fresh loader reads the rewritten files from disk, so the validation messages
			// reflect the saved result.
			XbrlLoader xbrlLoader = new XbrlLoader();
			xbrlLoader.setHandlerContext(new MessageCallback());
			xbrlLoader.load(this._xbrlFileName);
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure is only appended as text, without a trailing newline, and files saved
			// before the failure stay changed.
			this.jTextMessages.append(e.getMessage());
		}
	}

	/**
	 * Formula cells use their cached result, not a re-evaluation. Numeric cells go through
	 * formatNumber, so a code typed as the number 1 comes back as "1.0".
	 */
	static String getText(Cell cell) {
		if (cell == null)
			return "";
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return formatNumber(cell.getNumericCellValue());
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_BLANK:
				return "";
			default:
				return "";
			}
		case Cell.CELL_TYPE_NUMERIC:
			return formatNumber(cell.getNumericCellValue());
		default:
			return cell == null ? "" : cell.getStringCellValue();
		}
	}

	/***
	 * 数字格式化为字符串
	 */
	private static String formatNumber(double d) {
		// Returns "" for non-finite values. Exponent forms are expanded from the exact binary
		// value, so 1.0E7 becomes "10000000".
		if (Double.isInfinite(d) || Double.isNaN(d))
			return "";
		String b = Double.toString(d);
		if (b.contains("e") || b.contains("E")) {
			BigDecimal bd = new BigDecimal(d);
			b = bd.toPlainString();
		}
		int dotIndex = b.indexOf('.');
		// A value with at most four fraction digits is kept as-is. For example, "12.5" has
		// dotIndex 2 and length 4, and 4 - 2 = 2 ≤ 5.
		if (dotIndex == -1 || (b.length() - dotIndex) <= 5) {
			return b;
		}
		// Longer fractions are rounded to six places, so 0.1234567 gives "0.123457", which is
		// returned because its last digit is not 0.
		b = new BigDecimal(b).setScale(6, RoundingMode.HALF_UP).toPlainString();
		if (b.charAt(b.length() - 1) != '0')
			return b; // 小数点后第六位不为零
		// 去掉末尾多余的0，必要时连同小数点一起去掉
		StringBuilder bc = new StringBuilder(b);
		// Walks back from the end, deleting zeros, and stops at the first other digit. It also
		// removes the dot if it reaches it, so 12.00001, rounded to "12.000010", becomes
		// "12.00001".
		for (int i = b.length() - 1; i > -1; i--) {
			char c = bc.charAt(i);
			switch (c) {
			case '0':
				bc.deleteCharAt(i);
				continue;
			case '.':
				bc.deleteCharAt(i);
				break;
			}
			break;
		}
		return bc.toString();
	}
}
