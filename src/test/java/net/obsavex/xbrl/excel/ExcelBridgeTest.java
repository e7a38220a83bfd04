/*
 * Checks ExcelBridge.fromExcel, which reads a workbook carrying mapping and template custom XML
 * parts and builds an XBRL instance from its named cells. One test uses the MappedWorkbooks
 * fixture. The other builds a workbook by hand with a per-share item whose unitRef names the cell
 * holding its currency.
 */
package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.tools.MappedBooks;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlInstance;

class ExcelBridgeTest {

	@TempDir
	File dir;

	/** A tagged workbook becomes an instance with one fact per mapped cell, in the template's contexts. */
	@Test
	void fromExcelBuildsFacts() throws Exception {
		// The numbers and the text are the values written into the mapped cells.
		File xlsx = MappedWorkbooks.write(new File(dir, "bs.xlsx"), 60, 30, 90, "Example Ltd", true);
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		XbrlInstance instance = bridge.fromExcel(null, xlsx.getPath());
		assertNotNull(instance);
		Map<String, Fact> facts = new HashMap<>();
		// Facts are keyed by concept local name, so size 4 means four distinct concepts each
		// produced a fact.
		for (Fact f : instance.getAllFactList())
			facts.put(f.getConcept().getName(), f);
		assertEquals(4, facts.size(), facts.keySet().toString());
		// The inner text is parsed as a double, so its decimal formatting does not matter.
		assertEquals(60, Double.parseDouble(facts.get("Cash").getInnerText()));
		assertEquals(90, Double.parseDouble(facts.get("Assets").getInnerText()));
		assertEquals("Example Ltd", facts.get("Name").getInnerText());
		assertEquals("2015-12-31", facts.get("Cash").getContext().getInstant());
		assertNotNull(facts.get("Cash").getUnit());
	}

	/** A per-share item whose unit cell names a currency gets that currency per share, not the default CNY. */
	@Test
	void fromExcelTakesPerShareCurrencyFromUnitCell() throws Exception {
		File xlsx = new File(dir, "eps.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("S");
			sheet.createRow(0).createCell(1).setCellValue("USD");
			sheet.createRow(1).createCell(1).setCellValue(1.25);
			String[] names = { "p_Cur", "p_EPS" };
			// Name i points at row i + 1: p_Cur at B1 (USD) and p_EPS at B2 (1.25).
			for (int i = 0; i < names.length; i++) {
				Name n = wb.createName();
				n.setNameName(names[i]);
				n.setRefersToFormula("S!$B$" + (i + 1));
			}
			// unitRef on the EPS item names the defined name of the currency cell rather than a
			// unit id.
			String mapping = "<m:mapping xmlns:m='" + MappedWorkbooks.MAPPING_NS + "'>"
					+ "<m:namespaceDeclare prefix='p' namespaceURI='http://example.com/ps'/><m:sheet name='S'>"
					+ "<m:item xlName='p_Cur' concept='p:Cur'/><m:item xlName='p_EPS' concept='p:EPS' unitRef='p_Cur'/></m:sheet></m:mapping>";
			// The template is pointed at per-share.xsd, and its t prefix binding is replaced by p
			// for the per-share namespace.
			String template = MappedWorkbooks.templateXml().replace(MappedWorkbooks.taxonomyUrl(), getClass().getResource("/excel/per-share.xsd").toString())
					.replace("prefix='t' namespaceURI='http://example.com/test'", "prefix='p' namespaceURI='http://example.com/ps'");
			MappedBooks.save(wb, xlsx, mapping, template);
		}
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		XbrlInstance instance = bridge.fromExcel(null, xlsx.getPath());
		String unit = null;
		for (Fact f : instance.getAllFactList())
			if (f.getConcept().getName().equals("EPS"))
				unit = f.getUnitRef();
		// The unit id combines the cell's currency with shares.
		assertEquals("USD_shares", unit);
	}
}
