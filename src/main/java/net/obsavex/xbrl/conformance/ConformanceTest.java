/*
 * Runs a conformance test suite from one entry file and reports each variation twice: as a row in
 * an Excel workbook and as an element in a result XML document. run() sets up the workbook, the
 * XML root and the header, then opens a TestSession. test() then walks the document tree
 * depth-first through testTarget, which writes a row for each group or test case and hands each
 * Variation to testVariation. Shared state carries the walk: rowIndex numbers rows, _resultStack
 * holds the element new variations attach to, testCaseKind and _resultSubdir record the
 * specification, and _pass drops on a failure. After the walk, run() picks the title and XML file
 * name and writes both files to outputDir.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.conformance.AbstractNode;
import net.obsavex.xbrl.core.conformance.ITestTarget;
import net.obsavex.xbrl.core.conformance.InstanceFile;
import net.obsavex.xbrl.core.conformance.TestCase;
import net.obsavex.xbrl.core.conformance.TestCaseDocument;
import net.obsavex.xbrl.core.conformance.TestSession;
import net.obsavex.xbrl.core.conformance.Variation;
import net.obsavex.xbrl.core.conformance.api.VariationOutput;
import net.obsavex.xbrl.core.formula.IAssertionResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import system.qizx.api.QName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * 符合性测试执行类，输出Excel及XML测试结果
 */
class ConformanceTest {



	private String testCaseFileName; // 当前直接要跑的入口测试案例文件全路径

	private String testCaseFileDirsParent; // 测试案例文件所在目录的上级目录路径

	/**
	 * Starts at 1 in run() for the header row and is incremented before every new row, so the
	 * first data row is sheet row 2 and its number cell shows 2.
	 */
	private int rowIndex; // excel行号

	private Workbook xlWorkbook; // excel workbook

	private Sheet activeSheet; // excel 工作表

	private CellStyle centerStyle; // excel居中样式

	private CellStyle errorStyle; // excel标红样式

	/**
	 * run() calls methods on this directory, so setOutputDir must be called before run().
	 */
	private File outputDir; // 验证结果文件的存放磁盘目录

	public void setOutputDir(String dir) {
		this.outputDir = new File(dir);
	}

	/**
	 * Mirrors the source path under outputDir by removing the testCaseFileDirsParent prefix, e.g.
	 * parent "D:\s" and source "D:\s\base\a.xml" give outputDir\base\a.xml; missing parent folders
	 * are created.
	 */
	private String getOutputFile(String srcFile) throws IOException {
		File f = new File(this.outputDir, srcFile.replace(this.testCaseFileDirsParent, ""));
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		return f.getCanonicalPath();
	}
	
	/**
	 * Keeps only the name after the last backslash, or after the last slash if there is none, and
	 * places it in the _resultSubdir folder, so "C:\t\v1\x.xml" in a formula run becomes
	 * outputDir\formula_out\x.xml. Files with the same short name from different folders map to
	 * the same path.
	 */
	private String getOutputFileV2(String srcFile) throws IOException {
		int index = srcFile.lastIndexOf('\\');
		if(index == -1) {
			index = srcFile.lastIndexOf('/');
		}
		String shortName = srcFile.substring(index + 1);
		File f = new File(this.outputDir, _resultSubdir + File.separator + shortName);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		return f.getCanonicalPath();
	}

	private CreationHelper createHelper;
	private CellStyle hlink_style;
	private String testName;

	/**
	 * Cleared by the first variation whose getTestResult() is false and never set back; decides
	 * PASS or NOPASS in the workbook name.
	 */
	private boolean _pass = true;

	ExecutorService executor; // 业务线程池

	private TestProgressListener listener;
	
	private  boolean _raiseDefaultAssertionMessage; //针对formula引擎, 如果验证失败，是否设置默认的错误消息

	/**
	 * 
	 * @param fileName 当前直接要跑的入口测试案例文件全路径
	 */
	ConformanceTest(String fileName, String lang, TestProgressListener listener, boolean raiseDefaultAssertionMessage) {
		this.listener = listener;
		testCaseFileName = fileName;
		// For an entry file ".../suite/index.xml", testName is "suite" and testCaseFileDirsParent
		// is the folder that contains "suite".
		testName = new File(testCaseFileName).getParentFile().getName();
		testCaseFileDirsParent = new File(testCaseFileName).getParentFile().getParent();
		this.lang = lang;
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// yyyyMMdd stamp used in the result XML file names.
		this._today = sdf.format(today);
		
		this._raiseDefaultAssertionMessage = raiseDefaultAssertionMessage;
	}

	private String _today;
	private String lang;
	private Cell titleCell;
	/**
	 * Index 0 base, 1 dimensions, 2 formula. Index 0 starts true, so base is the fallback; flags
	 * are only ever set, so once a formula or dimensions case is seen it wins for the rest of the
	 * run.
	 */
	private boolean[] testCaseKind = new boolean[] { true, false, false, false, false, false }; // 标记当前测试的是哪个规范：0基础、1维度、2公式
	/**
	 * 运行全部测试并输出结果
	 * 
	 * @return 返回XLSX全路径
	 * @throws InvalidFormatException
	 * @throws IOException
	 */
	String run() throws InvalidFormatException, IOException {
		// Row 0 holds the title and row 1 the column headers, so data rows start after 1.
		rowIndex = 1;
		this.xlWorkbook = new XSSFWorkbook();
		this.activeSheet = this.xlWorkbook.createSheet();
		this.xlWorkbook.setSheetName(0, "测试结果");
		this.createHelper = this.xlWorkbook.getCreationHelper();

		this.hlink_style = this.xlWorkbook.createCellStyle();
		Font hlink_font = this.xlWorkbook.createFont();
		hlink_font.setUnderline(Font.U_SINGLE);
		hlink_font.setColor(IndexedColors.BLUE.getIndex());
		this.hlink_style.setFont(hlink_font);
		
		this._resultXml = new XdmDocument();
		XdmElement root = this._resultXml.createElement("testcases");
		this._resultXml.appendChild(root);
		// The root stays at the bottom of the stack, so variations outside any test case attach
		// directly to it.
		this._resultStack.add(root);

		// 先输出Excel表头
		this.createHeader();


		// The header is built before the walk because titleCell, created there, is overwritten
		// after the walk.
		TestSession session = new TestSession();
		session.open(this.testCaseFileName);

		// The entry file name gives a first guess at the specification; testVariation can add
		// further flags from each output during the walk.
		if(this.testCaseFileName.endsWith("xbrl.xml") || this.testCaseFileName.contains("XBRL GB Part1-Base Conformance Suite")) {
			this.testCaseKind[0] = true;
		}
		else if(this.testCaseFileName.endsWith("xdt.xml") || this.testCaseFileName.contains("XBRL GB Part2-Dimensions Conformance Suite")) {
			this.testCaseKind[1] = true;
		}
		else if(this.testCaseFileName.contains("XBRL GB Part3-Formula Conformance Suite")) {
			this.testCaseKind[2] = true;
		}
		this.test(session);
		// Scans from the highest index down and stops at the first set flag, so formula beats
		// dimensions and dimensions beat base; because index 0 starts true, a title and XML file
		// name are always chosen.
		for(int i = 4; i > -1; i--) {
			if(this.testCaseKind[i]) {
				if(i == 2) {
					this.titleCell.setCellValue("表3：《可扩展商业报告语言(XBRL)技术规范第3部分：公式》符合性测试结果明细表");
					this._resultXmlFile = "formula_result_" + _today + ".xml";
					
					root.setAttribute("type", "formula");
				}
				else if(i == 1) {
					this.titleCell.setCellValue("表2：《可扩展商业报告语言(XBRL)技术规范第2部分：维度》符合性测试结果明细表");
					this._resultXmlFile = "dimensions_result" + _today + ".xml";
					root.setAttribute("type", "dimensions");
				}
				else if(i == 0) {
					this.titleCell.setCellValue("表1：《可扩展商业报告语言(XBRL)技术规范第1部分：基础》符合性测试结果明细表");
					this._resultXmlFile = "base_result_" + _today + ".xml";
					root.setAttribute("type", "base");
				} 
				break;
			}
		}
		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}
		// For example, testName "suite" with one failed variation gives suite-NOPASS.xlsx.
		File testResult = new File(this.outputDir,
				this.testName + "-" + (this._pass ? "PASS" : "NOPASS") + ".xlsx");
		System.out.println("测试结果：" + testResult.getCanonicalPath());
		FileOutputStream out = new FileOutputStream(testResult);
		this.xlWorkbook.write(out);
		out.flush();
		out.close();
		// A failure while saving the XML is printed and swallowed, so the workbook path is still
		// returned.
		try {
			File resultFile = new File(this.outputDir, this._resultXmlFile);
			// Deleting first makes the save replace an earlier result file of the same name.
			if(resultFile.exists()) {
				resultFile.delete();
			}
			this._resultXml.save(resultFile.getAbsolutePath() );
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return testResult.getCanonicalPath();
	}

	// 输出表头
	private void createHeader() {
		// Builds rows 0 and 1 plus centerStyle and errorStyle, which later rows reuse, so it has
		// to run before any data row is written.
		Row currRow = this.activeSheet.createRow(0); // 第1行
		this.titleCell = currRow.createCell(0, Cell.CELL_TYPE_STRING);
		this.titleCell.setCellValue("《可扩展商业报告语言(XBRL)》符合性测试结果明细表");

		// The title spans the six result columns 0 through 5.
		CellRangeAddress region = new CellRangeAddress(0, 0, 0, 5); // (start行, end行, start列, end列)
		this.activeSheet.addMergedRegion(region);

		// 垂直居中，水平居中
		CellStyle titleStyle = this.xlWorkbook.createCellStyle();
		titleStyle.setAlignment(CellStyle.ALIGN_CENTER);
		titleStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

		// 设置字体
		Font titleFont = this.xlWorkbook.createFont();
		titleFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		titleFont.setFontHeightInPoints((short) 14);
		titleStyle.setFont(titleFont);

		this.titleCell.setCellStyle(titleStyle);

		currRow.setHeightInPoints(34.5F);

		currRow = this.activeSheet.createRow(1); // 第2行
		Cell indexCell = currRow.createCell(0, Cell.CELL_TYPE_STRING);
		indexCell.setCellValue("序号");
		Cell labelCell = currRow.createCell(1, Cell.CELL_TYPE_STRING);
		labelCell.setCellValue("测试案例名称");
		Cell expCell = currRow.createCell(2, Cell.CELL_TYPE_STRING);
		expCell.setCellValue("变式名称");
		Cell runCell = currRow.createCell(3, Cell.CELL_TYPE_STRING);
		runCell.setCellValue("预期测试结果(是否有效、错误提示、测试参考结果文件等)");
		Cell passCell = currRow.createCell(4, Cell.CELL_TYPE_STRING);
		passCell.setCellValue("实际测试结果(是否有效、实际测试提示、实际测试结果文件等)");
		Cell passCell2 = currRow.createCell(5, Cell.CELL_TYPE_STRING);
		passCell2.setCellValue("测试结论");

		CellStyle style = this.xlWorkbook.createCellStyle();
		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setWrapText(true);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		currRow.getCell(0).setCellStyle(style);
		currRow.getCell(1).setCellStyle(style);
		currRow.getCell(2).setCellStyle(style);
		currRow.getCell(3).setCellStyle(style);
		currRow.getCell(4).setCellStyle(style);

		// 设置水平居中，垂直居中
		this.centerStyle = this.xlWorkbook.createCellStyle();
		this.centerStyle.setAlignment(CellStyle.ALIGN_CENTER);
		this.centerStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

		// 设置红色字体
		this.errorStyle = this.xlWorkbook.createCellStyle();
		this.errorStyle.setAlignment(CellStyle.ALIGN_CENTER);
		this.errorStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		Font error_font = this.xlWorkbook.createFont();
		error_font.setColor(IndexedColors.RED.getIndex());
		this.errorStyle.setFont(error_font);

		// Widths are in 1/256 of a character, so 1536 is 6 characters, 5888 is 23, 6656 is 26 and
		// 2048 is 8.
		this.activeSheet.setColumnWidth(0, 1536);
		this.activeSheet.setColumnWidth(1, 5888);
		this.activeSheet.setColumnWidth(2, 5888);
		this.activeSheet.setColumnWidth(3, 6656);
		this.activeSheet.setColumnWidth(4, 6656);
		this.activeSheet.setColumnWidth(5, 2048);
	}

	/**
	 * Runs one variation and adds its row in columns 0 and 2 to 5. Also adds a variation element
	 * under the top of _resultStack and copies output files into the result subfolder, then ANDs
	 * the outcome into _pass.
	 */
	private void testVariation(Variation variation) throws IOException {
		if (this.listener != null) {
			this.listener.process(variation.getLabel());
		}
		VariationOutput output = variation.run(this.executor, this.lang, this._raiseDefaultAssertionMessage);
		//这段代码是确定当前跑的是哪一个规范的测试案例
		if(output.isFormulaCase()) {
			this.testCaseKind[2] = true;
		}
		else if(output.isDimensionCase()) {
			this.testCaseKind[1] = true;
		}
		else if(output.isXbrl21()) {
			this.testCaseKind[0] = true;
		}
		
		// Chosen before any getOutputFileV2 call below, which reads _resultSubdir; formula wins
		// over dimensions, and dimensions over base.
		if(this.testCaseKind[2]) {
			this._resultSubdir = "formula_out";
		}
		else if(this.testCaseKind[1]) {
			this._resultSubdir = "dimensions_out";
		}
		else if(this.testCaseKind[0]) {
			this._resultSubdir = "base_out";
		}
		
		XdmElement ve = this._resultXml.createElement("variation");
		this._resultStack.peek().appendChild(ve);
		ve.setAttribute("id", variation.getId());
		XdmElement result = this._resultXml.createElement("result");
		ve.appendChild(result);
		
		this.rowIndex++;
		Row currRow = this.activeSheet.createRow(this.rowIndex);
		Cell indexCell = currRow.createCell(0, Cell.CELL_TYPE_NUMERIC);
		indexCell.setCellValue(this.rowIndex);
		indexCell.setCellStyle(this.centerStyle);
		Cell labelCell = currRow.createCell(2, Cell.CELL_TYPE_STRING);
		labelCell.setCellValue(variation.getLabel());
		if (!StringUtils.isEmpty(output.getEntryFile())) {
			// Links are made relative to outputDir, the folder the workbook itself is written to.
			Hyperlink link = this.createHelper.createHyperlink(Hyperlink.LINK_URL);
			String address = this.outputDir.toURI()
					.relativize(new File(HttpUtility.toLocalPath(output.getEntryFile())).toURI()).toASCIIString();
			link.setAddress(address);
			labelCell.setHyperlink(link);
			labelCell.setCellStyle(this.hlink_style);
		}
		// 变式名称增加注释，显示文件的description
		String description = variation.getDescription();
		if (!StringUtils.isEmpty(description)) {

			Drawing drawing = this.activeSheet.createDrawingPatriarch();

			// The comment box spans three columns and six rows from the label cell.
			ClientAnchor anchor = this.createHelper.createClientAnchor();
			anchor.setCol1(labelCell.getColumnIndex());
			anchor.setCol2(labelCell.getColumnIndex() + 3);
			anchor.setRow1(currRow.getRowNum());
			anchor.setRow2(currRow.getRowNum() + 6);

			Comment comment = drawing.createCellComment(anchor);
			RichTextString str = this.createHelper.createRichTextString(description);
			comment.setString(str);
			labelCell.setCellComment(comment);
		}

		Cell expCell = currRow.createCell(3, Cell.CELL_TYPE_STRING);
		expCell.setCellValue(variation.getResutAsString());
		if (variation.getResult() != null && variation.getResult().getResultFile() != null) {
			Hyperlink link = this.createHelper.createHyperlink(Hyperlink.LINK_URL);
			URI remote = new File(variation.getResult().getResultFile().getAbsolutePath()).toURI();
			String address = this.outputDir.toURI().relativize(remote).toASCIIString();

			link.setAddress(address);
			expCell.setHyperlink(link);
			expCell.setCellStyle(this.hlink_style);
		}
		
		// The verify attribute is written when no result is declared or when isExpected() is true;
		// it records "invalid" if the run found errors and "valid" otherwise.
		if ((variation.getResult() != null && variation.getResult().isExpected()) || variation.getResult() == null) {
			String vo = output.foundErrors() ? "invalid" : "valid";
			result.setAttribute("verify", vo);
		}

		Cell runCell = currRow.createCell(4, Cell.CELL_TYPE_STRING);
		String trace = output.getTrace();
		String outputInstanceFile = null;
		if (output.getOutputInstance() != null) {
			
			// When the variation declares an expected instance, the output is saved under that
			// file's short name in the result subfolder, and no generated comment is added.
			InstanceFile instance = variation.getResult() != null ? variation.getResult().getExpectedInstance() : null;
			if(instance != null) {
				outputInstanceFile = this.getOutputFileV2(instance.getAbsolutePath());
			}
			else {
				XbrlDocument doc = output.getOutputInstance().getOwnerDocument();
				// Only instances without an expected counterpart get a timestamp comment
				// prepended.
				XdmComment comment = doc.createComment("OBSAVEX XBRL Process Engine (XBRL-CORE) " + Variation.sdt.format(new Date()));
				doc.prependChild(comment);
			}
			if (outputInstanceFile == null) {
				String localFile = HttpUtility.toLocalPath(output.getInputInstance().getOwnerDocument().getBaseURI());
				// Strips ".xml" and then ".xbrl", ignoring case, and adds "_result.xml", so
				// "a.xbrl" and "a.xbrl.xml" both become "a_result.xml".
				localFile = StringUtils.removeEndIgnoreCase(StringUtils.removeEndIgnoreCase(localFile, ".xml"), ".xbrl")
						+ "_result.xml";
				outputInstanceFile = this.getOutputFileV2(localFile);
			}
			output.getOutputInstance().getOwnerDocument().save(outputInstanceFile);
			String shortName = new File(outputInstanceFile).getName();
			// The short name is appended to the trace text with no separator.
			trace = StringUtils.isEmpty(trace) ? shortName : trace + shortName;

			Hyperlink link = this.createHelper.createHyperlink(Hyperlink.LINK_URL);
			String address = this.outputDir.toURI().relativize(new File(outputInstanceFile).toURI()).toASCIIString();
			link.setAddress(address);
			runCell.setHyperlink(link);
			runCell.setCellStyle(this.hlink_style);
		}

		// 记录输出的实例文件
		if (outputInstanceFile != null && variation.getResult() != null && variation.getResult().getExpectedInstance() != null) {
			XdmElement instance = this._resultXml.createElement("instance");
			
			// Records the path relative to outputDir; a leading backslash left by the replace is
			// dropped.
			String subPath = outputInstanceFile.replace(this.outputDir.getAbsolutePath(), "");
			String outFile = subPath.startsWith("\\") ? subPath.substring(1) : subPath;
			instance.setInnerText(outFile);
			
			result.appendChild(instance);
		}
		// Adds one assertionTests element per assertion result, carrying its ID and its satisfied
		// and not-satisfied counts.
		if(variation.getResult() != null && variation.getResult().hasAssertionTest()) {
			for(Map.Entry<String, IAssertionResult> entry: output.getAssertionResults().entrySet()) {
				XdmElement assertionTests = this._resultXml.createElement("assertionTests");
				result.appendChild(assertionTests);
				assertionTests.setAttribute("assertionID", entry.getValue().getAssertionID());
				assertionTests.setAttribute("countSatisfied", Integer.toString(entry.getValue().getCountSatisfied()));
				assertionTests.setAttribute("countNotSatisfied", Integer.toString(entry.getValue().getCountNotSatisfied()));
			}
		}
		// 测试工具生成的实际结果文件
		if (variation.getResult() != null && variation.getResult().getResultFile() != null) {
			//待测试的参考结果文件
			String expectFile = HttpUtility.toLocalPath(variation.getResult().getResultFile().getAbsolutePath());
			//输出的参考结果文件，便于查看
			String resultFile = this.getOutputFileV2(expectFile);
			//取得跑完之后生成的实际结果文件
			String oldResultFile = output.getTestResultFile();
			// The run's actual result file is copied under the expected file's short name,
			// replacing any earlier copy; nothing is recorded when the run produced no such file.
			if (!StringUtils.isEmpty(oldResultFile) && new File(oldResultFile).exists()) {
				File oldRF = new File(oldResultFile);
				File newRF = new File(resultFile);
				if(newRF.exists()) {
					newRF.delete();
				}
				FileUtils.copyFile(oldRF, newRF);

				// The run cell links to the copied file only when no instance link or trace text
				// was set above.
				if (StringUtils.isEmpty(trace)) {
					trace = new File(resultFile).getName();
					Hyperlink link = this.createHelper.createHyperlink(Hyperlink.LINK_URL);
					String address = this.outputDir.toURI().relativize(new File(resultFile).toURI()).toASCIIString();
					link.setAddress(address);
					runCell.setHyperlink(link);
					runCell.setCellStyle(this.hlink_style);
				}
				String subPath = resultFile.replace(this.outputDir.getAbsolutePath(), "");
				String outFile = subPath.startsWith("\\") ? subPath.substring(1) : subPath;
				// Dimension runs record the file as a file child element; other runs put the path
				// in the result element's text.
				if(this.testCaseKind[1]) {
					XdmElement file = this._resultXml.createElement("file");
					result.appendChild(file);
					file.setInnerText(outFile);
				}
				else {
					result.setInnerText(outFile);
				}
			}
		}
		
		// Written only after every branch above has had the chance to add a file name to the
		// trace.
		runCell.setCellValue(trace);
		// Error codes are written only when a declared result exists, isExpected() is false and
		// the output reports a named error.
		if (variation.getResult() != null && !variation.getResult().isExpected() && output.isNamedErrorOccured()) {
			// 先看测试变式声明的error code
			boolean expFound = false;
			QName errCode = variation.getResult().getErrorQName();
			// If the declared code occurred, only that code is written; otherwise every error that
			// occurred is listed.
			if (errCode != null && !errCode.isEmpty() && output.hasError(errCode)) {
				expFound = true;
				XdmElement errorE = this._resultXml.createElement("error");
				result.appendChild(errorE);
				errorE.setInnerText(variation.getResult().getErrorPrefixedName(errCode));
			}
			if (!expFound) {
				for (QName ecode : output.getOccuredErrors()) {
					XdmElement errorE = this._resultXml.createElement("error");
					result.appendChild(errorE);
					errorE.setInnerText(variation.getResult().getErrorPrefixedName(ecode));
				}
			}
		}

		Cell passCell = currRow.createCell(5, Cell.CELL_TYPE_STRING);
		passCell.setCellValue(variation.getTestResult() ? "通过" : "失败");
		passCell.setCellStyle(variation.getTestResult() ? this.centerStyle : this.errorStyle);

		this._pass = this._pass && variation.getTestResult();
	}

	/**
	 * Walks the tree depth-first: a non-Variation target gets a row with its label in column 1,
	 * indented by its depth, and then each ITestTarget child is visited with indent + 1; a
	 * Variation goes to testVariation instead.
	 */
	private void testTarget(ITestTarget target, int indent) throws IOException {
		if (!(target instanceof Variation)) {

			this.rowIndex++;

			Row currRow = this.activeSheet.createRow(this.rowIndex);
			Cell indexCell = currRow.createCell(0, Cell.CELL_TYPE_NUMERIC);
			indexCell.setCellValue(this.rowIndex);
			indexCell.setCellStyle(this.centerStyle);

			target.getChildren();
			Cell labelCell = currRow.createCell(1, Cell.CELL_TYPE_STRING);
			labelCell.setCellValue(target.getLabel());

			String description = target.getDescription();
			if (!StringUtils.isEmpty(description)) {
				Drawing drawing = this.activeSheet.createDrawingPatriarch();

				ClientAnchor anchor = this.createHelper.createClientAnchor();
				anchor.setCol1(labelCell.getColumnIndex());
				anchor.setCol2(labelCell.getColumnIndex() + 3);
				anchor.setRow1(currRow.getRowNum());
				anchor.setRow2(currRow.getRowNum() + 6);

				Comment comment = drawing.createCellComment(anchor);
				// Only test cases get " File: " plus their short file name added to the comment
				// text, and a link to their absolute URI; a link failure is logged and the comment
				// is still written.
				if (target instanceof TestCase) {
					TestCase tc = (TestCase) target;
					String uri = tc.getUri();
					int index = uri.lastIndexOf("\\");
					if (index == -1)
						index = uri.lastIndexOf("/");
					if (index != -1)
						uri = uri.substring(index + 1);
					description = description + " File: " + uri;
					try {
						Hyperlink link = this.createHelper.createHyperlink(Hyperlink.LINK_URL);
						URI remote = new File(tc.getAbsoluteUri()).toURI();
						String address = this.outputDir.toURI().relativize(remote).toASCIIString();

						link.setAddress(address);

						labelCell.setHyperlink(link);
					} catch (Exception ex) {
						LogWatch.error(ex);
					}
				}
				RichTextString str = this.createHelper.createRichTextString(description);
				comment.setString(str);
				labelCell.setCellComment(comment);
			}
			// Each indented row gets a new style carrying its depth as indentation; the root at
			// depth 0 keeps the default.
			if (indent != 0) {
				CellStyle style = this.xlWorkbook.createCellStyle();
				style.setIndention((short) indent);
				labelCell.setCellStyle(style);
			}

			for (AbstractNode child : target.getChildren()) {
				if (child instanceof ITestTarget) {
					
					// A TestCase child gets its own testcase element pushed on _resultStack, so
					// its variations nest under it.
					final TestCase tc = (child instanceof TestCase) ? (TestCase)child : null;
					if(tc != null) {
						tc.getChildren();
						XdmElement tcase = this._resultXml.createElement("testcase");
						this._resultStack.peek().appendChild(tcase); 
						this._resultStack.add(tcase);
						String uri = tc.getUri();
						// With no URI, the element stays appended but empty, is popped, and the
						// child is skipped.
						if(uri == null) {
							this._resultStack.pop();
							continue;
						}
						int index = uri.lastIndexOf("\\");
						if (index == -1)
							index = uri.lastIndexOf("/");
						if (index != -1)
							uri = uri.substring(index + 1);
						tcase.setAttribute("fileName", uri);
					}
					// The finally pops the pushed element even when the child throws, keeping the
					// stack in step with the tree depth.
					try {
						this.testTarget((ITestTarget) child, indent + 1);
					}
					finally{
						if(tc != null) {
							this._resultStack.pop(); 
						}
					}
				}
			}

		} else {
			this.testVariation((Variation) target);
		}
	}
	/**
	 * The bottom is the testcases root; the top is where testVariation appends variation elements.
	 */
	private Stack<XdmElement> _resultStack = new Stack<XdmElement>();
	private void test(TestSession session) throws IOException {
		TestCaseDocument _document = session.getDocument();
		// Nothing is walked when the session has no document or its root is not an ITestTarget;
		// the workbook then holds only the header.
		if (_document != null && _document.getDocumentElement() != null
				&& _document.getDocumentElement() instanceof ITestTarget) {
			ITestTarget target = (ITestTarget) _document.getDocumentElement();
			this.testTarget(target, 0);
		}
	}
	private XdmDocument _resultXml;
	/**
	 * Set in run() after the walk, from the chosen specification and today's date.
	 */
	private String _resultXmlFile;
	/**
	 * Set by testVariation before it writes any output file; getOutputFileV2 builds paths under
	 * it.
	 */
	private String _resultSubdir;
}
