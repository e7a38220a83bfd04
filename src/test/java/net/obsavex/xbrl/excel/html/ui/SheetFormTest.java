package net.obsavex.xbrl.excel.html.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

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

/** J12: a mapped sheet renders as an HTML form filled from the instance, and a posted value is stored back as a fact. */
class SheetFormTest {
	@Test
	void rendersAndStores(@TempDir File dir) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir);
		String path = new File(dir, "test.xbrl").getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		File tpl = MappedWorkbooks.write(new File(dir, "tpl.xlsx"), null, null, null, null, true);
		ReportSetting setting = new ReportSetting();
		setting.setXbrlInstance(instance);
		setting.setReportStartDate("2015-01-01");
		setting.setReportEndDate("2015-12-31");
		setting.setDefaultScheme("http://example.com/id");
		setting.setDefaultIdentifier("123");
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(setting);
		ExcelReport report = bridge.getExcelReport(new InputSource(tpl.getPath()));
		Workbook wb = report.getWorkbooks().get(0).getWorkbook();

		SheetMappingFactory factory = new SheetMappingFactory();
		factory.setReport(report);
		HtmlResult result = new HtmlWriter().publish(wb, wb.getSheet("BS"), factory);
		String html = new String(result.getOutputStream().toByteArray(), StandardCharsets.UTF_8);
		assertTrue(html.contains("<span class='xbrl-item' name='t_Cash' style='display:block;text-align:right;line-height:21px;' oldValue='60' dt='N'>60</span>"), html);
		assertTrue(html.contains(">Example Ltd</span>"), html);
		// publish_spread carries the same mapped values as support info
		assertEquals(Map.of("inputValues", Map.of("t_Cash", "60", "t_Assets", "90", "t_Name", "Example Ltd", "t_Receivables", "30")),
				new HtmlWriter().publish_spread(wb, wb.getSheet("BS"), factory));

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
		data.setCellGroups(new ArrayList<CellGroup>());
		new SheetDataStorage().save(data);
		List<String> cashFacts = new ArrayList<>();
		for (Object o : instance.getAllFactList())
			if (((Fact) o).getConcept().getName().equals("Cash"))
				cashFacts.add(((Fact) o).getInnerText() + "@" + ((Fact) o).getContextRef());
		assertEquals(List.of("75@I2015"), cashFacts);
	}
}
