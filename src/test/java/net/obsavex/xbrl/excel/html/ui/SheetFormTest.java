/*
 * Copies the basic fixture folder into a temporary directory and loads its instance. It then
 * builds an ExcelReport from a tagged template workbook, using a ReportSetting that carries the
 * instance, the period and the entity. The first test renders the BS sheet through HtmlWriter with
 * a SheetMappingFactory, checks the form markup and publish_spread, and then posts a new Cash
 * value through SheetData and SheetDataStorage. The second test adds a duration concept to the
 * copied schema and stores a value posted as "P5D". Two helpers, instance and facts, load the
 * instance and list a concept's facts as value@context.
 */
package net.obsavex.xbrl.excel.html.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.tools.MappedBooks;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.MappedWorkbooks;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.html.HtmlResult;
import net.obsavex.xbrl.excel.html.HtmlWriter;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;

/** A mapped sheet renders as an HTML form filled from the instance, and a posted value is stored back as a fact. */
class SheetFormTest {
	@Test
	void rendersAndStores(@TempDir File dir) throws Exception {
		// Copying keeps any edit, such as the schema change in the second test, confined to the
		// temporary copy.
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir);
		XbrlInstance instance = instance(dir);
		// The template's cells are empty, so every value the form shows comes from the instance.
		ExcelReport report = report(instance, MappedWorkbooks.write(new File(dir, "tpl.xlsx"), null, null, null, null, true));
		Workbook wb = report.getWorkbooks().get(0).getWorkbook();

		SheetMappingFactory factory = new SheetMappingFactory();
		factory.setReport(report);
		HtmlResult result = new HtmlWriter().publish(wb, wb.getSheet("BS"), factory);
		String html = new String(result.getOutputStream().toByteArray(), StandardCharsets.UTF_8);
		// Each mapped cell is rendered as a span named by its defined name. It carries the
		// instance value both as text and as oldValue, and dt='N' for the numeric Cash.
		assertTrue(html.contains("<span class='xbrl-item' name='t_Cash' style='display:block;text-align:right;line-height:21px;' oldValue='60' dt='N'>60</span>"), html);
		assertTrue(html.contains(">Example Ltd</span>"), html);
		// publish_spread carries the same mapped values as support info
		assertEquals(Map.of("inputValues", Map.of("t_Cash", "60", "t_Assets", "90", "t_Name", "Example Ltd", "t_Receivables", "30")),
				new HtmlWriter().publish_spread(wb, wb.getSheet("BS"), factory));

		// A posted form is modelled as the sheet name, the report and the cell values, each keyed
		// by its defined name.
		SheetData data = new SheetData();
		data.setSheetName("BS");
		data.setReport(report);
		List<CellValue> values = new ArrayList<>();
		CellValue cash = new CellValue();
		cash.setName("t_Cash");
		cash.setValue("75");
		cash.setText("75");
		values.add(cash);
		data.setCellValues(values);
		// Cell groups are set to an empty list, so only the single cell value is posted.
		data.setCellGroups(new ArrayList<CellGroup>());
		new SheetDataStorage().save(data);
		// A single entry "75@I2015" shows that the existing Cash fact took the posted value and no
		// second Cash fact was added.
		assertEquals(List.of("75@I2015"), facts(instance, "Cash"));
	}

	/** A duration item posted in its own form ("P5D") is stored as posted; only a bare number is read as days. */
	@Test
	void storesPostedDuration(@TempDir File dir) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir);
		File xsd = new File(dir, "test.xsd");
		// The new Term element is appended just before the closing schema tag. It is declared as a
		// duration item type with a duration period type.
		FileUtils.writeStringToFile(xsd, FileUtils.readFileToString(xsd, StandardCharsets.UTF_8).replace("</xs:schema>",
				"<xs:element name='Term' type='xbrli:durationItemType' substitutionGroup='xbrli:item' xbrli:periodType='duration'/></xs:schema>"),
				StandardCharsets.UTF_8);
		XbrlInstance instance = instance(dir);
		File tpl = new File(dir, "tpl.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			// Only B1 is created, and its defined name t_Term is the one the mapping item refers
			// to.
			wb.createSheet("BS").createRow(0).createCell(1);
			Name name = wb.createName();
			name.setNameName("t_Term");
			name.setRefersToFormula("BS!$B$1");
			// MappedBooks.mapping wraps the single item in a mapping for sheet BS.
			MappedBooks.save(wb, tpl, MappedBooks.mapping("BS", "<m:item xlName='t_Term' concept='t:Term'/>"), MappedWorkbooks.templateXml());
		}
		SheetData data = new SheetData();
		data.setSheetName("BS");
		data.setReport(report(instance, tpl));
		CellValue term = new CellValue();
		term.setName("t_Term");
		term.setValue("P5D");
		term.setText("P5D");
		data.setCellValues(new ArrayList<>(List.of(term)));
		data.setCellGroups(new ArrayList<CellGroup>());
		new SheetDataStorage().save(data);
		// The stored text is "P5D", unchanged, in context D2015 rather than the instant context
		// used for Cash.
		assertEquals(List.of("P5D@D2015"), facts(instance, "Term"));
	}

	/**
	 * The instance is loaded from the copied folder, so it picks up any schema edit made there.
	 */
	private static XbrlInstance instance(File dir) throws Exception {
		String path = new File(dir, "test.xbrl").getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		return XbrlHelper.getXbrlInstance(loader.getDocument(path));
	}

	/**
	 * The start and end dates, scheme and identifier supply what the report needs to place new
	 * facts in contexts. The report itself is built from the template workbook alone.
	 */
	private static ExcelReport report(XbrlInstance instance, File tpl) throws Exception {
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setReportStartDate("2015-01-01");
		setting.setReportEndDate("2015-12-31");
		setting.setDefaultScheme("http://example.com/id");
		setting.setDefaultIdentifier("123");
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(setting);
		return bridge.getExcelReport(new InputSource(tpl.getPath()));
	}

	/**
	 * Facts are listed in instance order as text@contextRef, so one list comparison checks value,
	 * context and count together.
	 */
	private static List<String> facts(XbrlInstance instance, String concept) {
		List<String> facts = new ArrayList<>();
		for (Object o : instance.getAllFactList())
			if (((Fact) o).getConcept().getName().equals(concept))
				facts.add(((Fact) o).getInnerText() + "@" + ((Fact) o).getContextRef());
		return facts;
	}
}
