package net.obsavex.xbrl.excel.disclosureApi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import net.obsavex.tools.MappedBooks;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.MappedWorkbooks;
import net.obsavex.xbrl.excel.ReportSetting;

/** A data workbook under the share home is matched to its template (T1_*.xlsx -> T1.xlsx) and imported as facts. */
class ExcelChannelTest {
	/** Lays out the template and one data file under home and returns the channel over them. */
	private static ExcelChannel channelOver(File home) throws Exception {
		// By default Cash gets no extra attributes and Receivables holds 30.
		return channelOver(home, "", 30);
	}

	/** As above, with extra attributes on the template's Cash item and the data file's Receivables value. */
	private static ExcelChannel channelOver(File home, String cashAttributes, Object receivables) throws Exception {
		// Templates go under template/<report type> and data under data/<company>/<report
		// type>/<end date>, and these names match the channel settings below.
		File tplDir = new File(home, "template/BS"), dataDir = new File(home, "data/C1/BS/2015-12-31");
		tplDir.mkdirs();
		dataDir.mkdirs();
		// the template's names (_GBC...) are copied to the untagged data workbook at the same cells
		XSSFWorkbook tpl = new XSSFWorkbook();
		Sheet bs = tpl.createSheet("BS");
		// Each pair is a row label and its concept, and column B beside the label is the mapped
		// cell.
		String[][] rows = { { "Cash", "t:Cash" }, { "Receivables", "t:Receivables" }, { "Assets", "t:Assets" }, { "Name", "t:Name" } };
		StringBuilder mapping = new StringBuilder("<m:mapping xmlns:m='" + MappedBooks.M + "'>"
				+ "<m:namespaceDeclare prefix='t' namespaceURI='http://example.com/test'/><m:sheet name='BS'>");
		for (int i = 0; i < rows.length; i++) {
			Row row = bs.createRow(i);
			row.createCell(0).setCellValue(rows[i][0]);
			row.createCell(1);
			Name n = tpl.createName();
			n.setNameName("_GBC_" + rows[i][0]);
			// Rows are 0-based but A1 references are 1-based, so row i maps to $B$(i+1).
			n.setRefersToFormula("BS!$B$" + (i + 1));
			// Only the Cash item, at i == 0, gets the extra attributes.
			mapping.append("<m:item xlName='_GBC_").append(rows[i][0]).append("' concept='").append(rows[i][1]).append("'").append(i == 0 ? cashAttributes : "").append("/>");
		}
		MappedBooks.save(tpl, new File(tplDir, "T1.xlsx"), mapping + "</m:sheet></m:mapping>", MappedWorkbooks.templateXml());
		// The T1_ prefix ties this file to T1.xlsx, and false leaves it untagged so the template
		// names must be copied in.
		MappedWorkbooks.write(new File(dataDir, "T1_2015.xlsx"), 60, receivables, 90, "Example Ltd", false);
		ExcelChannel channel = new ExcelChannel();
		channel.setExcelShareHome(home.getPath());
		channel.setCompCode("C1");
		channel.setReportType("BS");
		channel.setReportEndDate("2015-12-31");
		channel.setReportId("r1");
		return channel;
	}

	@Test
	void importsSelectedDataFile(@TempDir File home) throws Exception {
		ExcelChannel channel = channelOver(home);
		ExcelSelection selection = channel.getSelectableFiles();
		// The selection messages are the failure text, so a failed match shows why.
		assertEquals(1, selection.getSelectableFiles().size(), selection.getMessges().toString());
		channel.setSelectedFiles(selection.getSelectableFiles());
		ReportSetting setting = new ReportSetting();
		Session session = channel.importExcelFiles(setting);

		// The summary counts one file and four data items.
		assertEquals("导入1个文件, 计4个数据项。", session.getSummary());
		Map<String, String> facts = new HashMap<>();
		for (Object o : setting.getXbrlInstance().getAllFactList())
			facts.put(((Fact) o).getConcept().getName(), ((Fact) o).getInnerText());
		// Compared as numbers, so a different textual form of 60 still passes.
		assertEquals(60, Double.parseDouble(facts.get("Cash")));
		assertEquals("Example Ltd", facts.get("Name"));
	}

	/** A Cnooc import fills Cash from the data cell its formula names, with every digit of an eight-digit amount. */
	@Test
	void cnoocImportKeepsEveryDigitOfAReferencedAmount(@TempDir File home) throws Exception {
		// formula='BS!B2' points Cash at the Receivables cell, which here holds the eight-digit
		// 12345678.
		ExcelChannel channel = channelOver(home, " formula='BS!B2' baseScale='1'", 12345678);
		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		String url = getClass().getResource("/fixtures/basic/test.xbrl").toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(url));
		// The fixture's facts are removed, so only imported facts are checked.
		for (Object o : instance.getAllFactList())
			instance.removeChild((Fact) o);
		ReportSetting setting = new ReportSetting();
		setting.setExcelProcessType(ExcelProcessType.Cnooc);
		setting.setXbrlInstance(instance);
		channel.importExcelFiles(setting);

		Map<String, String> facts = new HashMap<>();
		for (Object o : instance.getAllFactList())
			facts.put(((Fact) o).getConcept().getName(), ((Fact) o).getInnerText());
		// Compared as text, so a rounded form or an exponent form such as 1.2345678E7 fails.
		assertEquals("12345678", facts.get("Cash"));
	}

	/** The template is found under the report-type folder (there is no end-date folder): no error is logged. */
	@Test
	void importOfFoundTemplateLogsNoError(@TempDir File home) throws Exception {
		ExcelChannel channel = channelOver(home);
		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		ExcelActSession session = (ExcelActSession) channel.importExcelFiles(new ReportSetting());

		// The message argument is built before the assertion runs, so the import must leave at
		// least one log entry or get(0) throws.
		assertEquals(0, session.countErrors(), String.valueOf(session.getLogs().get(0).getMessage()));
	}

	@Test
	void storedSessionLogReadsBack(@TempDir File home) throws Exception {
		ExcelChannel channel = channelOver(home);
		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		Session session = channel.importExcelFiles(new ReportSetting());

		// The session is read back by its id from the stored log, not taken from the live object.
		Session stored = channel.getSessionLog(session.getSessionId());
		assertNotNull(stored);
		assertEquals(session.getSummary(), stored.getSummary());
		assertEquals(session.getLogs().size(), stored.getLogs().size());
	}

	/** Without a report id the log is written under logs/ and read back from there, not from logs/null. */
	@Test
	void sessionLogWithoutReportIdReadsBack(@TempDir File home) throws Exception {
		ExcelChannel channel = channelOver(home);
		channel.setReportId(null);
		channel.setSelectedFiles(channel.getSelectableFiles().getSelectableFiles());
		Session session = channel.importExcelFiles(new ReportSetting());

		assertNotNull(channel.getSessionLog(session.getSessionId()));
	}

	/** A channel with no home set says that it has no template and no data folder, rather than offering nothing silently. */
	@Test
	void selectionWithoutHomesSaysWhy() {
		// No share home is set.
		ExcelSelection selection = new ExcelChannel().getSelectableFiles();

		assertTrue(selection.getSelectableFiles().isEmpty());
		// Both messages appear in this order: the template folder first, then the save folder.
		assertEquals("[无法获取Excel模板目录., 无法获取Excel保存目录.]",
				selection.getMessges().stream().map(m -> m.getMessage()).toList().toString());
	}
}
