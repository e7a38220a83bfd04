/*
 * Checks ExcelBridge.toExcel, which writes an instance's facts into the mapped cells of a template
 * workbook. One test fills the MappedWorkbooks template from fixtures/basic/test.xbrl. The others
 * call fillRows, which builds a one-sheet template with a tuple row range and loads
 * versioning/v1.xbrl. It can also append an empty t:Row tuple, then returns the filled workbook
 * for checks on row insertion, skipped parameters and per-tuple sheets.
 */
package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.tools.MappedBooks;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;

class ExcelFillTest {

	@TempDir
	File dir;

	/** An instance fills the mapped cells of an empty template workbook. */
	@Test
	void toExcelFillsTemplate() throws Exception {
		// Null values leave the mapped cells empty, so every value in the output comes from the
		// instance.
		File template = MappedWorkbooks.write(new File(dir, "Normal.xlsx"), null, null, null, null, true);
		String url = getClass().getResource("/fixtures/basic/test.xbrl").toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		// The loaded document's element is the instance.
		XbrlInstance instance = (XbrlInstance) ((XbrlDocument) loader.getDocument(url)).getDocumentElement();

		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		File out = new File(dir, "out.xlsx");
		try (OutputStream os = new FileOutputStream(out)) {
			InputSource src = new InputSource(template.getPath());
			// The InputSource carries both the template's path and an open byte stream.
			src.setByteStream(new FileInputStream(template));
			bridge.toExcel(instance, src, new StreamResult(os));
		}
		try (Workbook wb = WorkbookFactory.create(out)) {
			Sheet sheet = wb.getSheet("BS");
			// Row indexes are zero-based, so these are B1, B3 and B4.
			assertEquals(60, sheet.getRow(0).getCell(1).getNumericCellValue());
			assertEquals(90, sheet.getRow(2).getCell(1).getNumericCellValue());
			assertEquals("Example Ltd", sheet.getRow(3).getCell(1).getStringCellValue());
		}
	}

	/** Fills the t:Row tuples of versioning/v1.xbrl (A 10, B 20) into sheet S, whose row 2 (30 points high) holds A2:B2. */
	private Workbook fillRows(String sheetMapping, String items, boolean emptyRow) throws Exception {
		// rows.xlsx is overwritten on each call, so two calls in one test reuse the same path.
		File template = new File(dir, "rows.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet("S");
			sheet.createRow(0).createCell(0).setCellValue("Name");
			// Row 2, the tuple template row, has no cells and a height of 30 points.
			sheet.createRow(1).setHeightInPoints(30);
			// The Total row below shows whether inserted rows push later rows down.
			sheet.createRow(2).createCell(0).setCellValue("Total");
			// t_Row spans A2:B2 and its members are the single cells A2 and B2.
			String[][] names = { { "t_Row", "S!$A$2:$B$2" }, { "t_RowName", "S!$A$2" }, { "t_RowAmount", "S!$B$2" } };
			for (String[] n : names) {
				Name name = wb.createName();
				name.setNameName(n[0]);
				name.setRefersToFormula(n[1]);
			}
			String xsd = getClass().getResource("/versioning/v.xsd").toString();
			MappedBooks.save(wb, template, "<m:mapping xmlns:m='" + MappedWorkbooks.MAPPING_NS + "'>"
					+ "<m:namespaceDeclare prefix='t' namespaceURI='http://example.com/v'/><m:sheet name='S' " + sheetMapping + ">" + items
					+ "</m:sheet></m:mapping>", MappedWorkbooks.templateXml().replace(MappedWorkbooks.taxonomyUrl(), xsd)
							.replace("http://example.com/test", "http://example.com/v").replace(">123<", ">1<"));
		}
		String url = getClass().getResource("/versioning/v1.xbrl").toString();
		XbrlLoader loader = new XbrlLoader();
		loader.load(url);
		XbrlInstance instance = (XbrlInstance) ((XbrlDocument) loader.getDocument(url)).getDocumentElement();
		// The appended t:Row has no children, giving a third, empty tuple.
		if (emptyRow)
			instance.appendChild(instance.createFact(instance.getOwnerDTS().getConcept("t:Row").getQName()));
		ExcelBridge bridge = new ExcelBridge();
		bridge.setReportSetting(new ReportSetting());
		File out = new File(dir, "rows-out.xlsx");
		try (OutputStream os = new FileOutputStream(out)) {
			// This overload takes the template as a path string.
			bridge.toExcel(instance, template.getPath(), new StreamResult(os));
		}
		// The caller closes the returned workbook.
		return WorkbookFactory.create(out);
	}

	/** A row tuple gets one row per tuple; the inserted rows keep the height of the template row. */
	@Test
	void toExcelInsertsTupleRowsAtTemplateHeight() throws Exception {
		try (Workbook wb = fillRows("", "<m:tuple xlName='t_Row' concept='t:Row'><m:item xlName='t_RowName' concept='t:RowName'/>"
				+ "<m:item xlName='t_RowAmount' concept='t:RowAmount'/></m:tuple>", false)) {
			Sheet sheet = wb.getSheet("S");
			// Tuple A fills row 2 and tuple B gets an inserted row 3 (index 2), so Total moves
			// from index 2 to 3.
			assertEquals("B", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(20, sheet.getRow(2).getCell(1).getNumericCellValue());
			assertEquals("Total", sheet.getRow(3).getCell(0).getStringCellValue());
			// The inserted row copies the 30-point height of the template row.
			assertEquals(30, sheet.getRow(2).getHeightInPoints());
		}
	}

	/** A parameter node whose named range is gone from the template is skipped; the rest of the sheet is still filled. */
	@Test
	void toExcelSkipsAParameterWithoutItsName() throws Exception {
		// The template defines no t_Title name, yet the tuple rows are still filled.
		try (Workbook wb = fillRows("", "<m:parameter xlName='t_Title' paramId='Title'/><m:tuple xlName='t_Row' concept='t:Row'>"
				+ "<m:item xlName='t_RowName' concept='t:RowName'/><m:item xlName='t_RowAmount' concept='t:RowAmount'/></m:tuple>", false)) {
			assertEquals(20, wb.getSheet("S").getRow(2).getCell(1).getNumericCellValue());
		}
	}

	/** A sheet bound to a tuple gets one sheet per tuple; with removeEmpty the sheet of an empty tuple goes, the others stay. */
	@Test
	void toExcelRemovesOnlyTheEmptyTuplesSheet() throws Exception {
		try (Workbook wb = fillRows("concept='t:Row' removeEmpty='true'", "<m:item xlName='t_RowName' concept='t:RowName'/>"
				+ "<m:item xlName='t_RowAmount' concept='t:RowAmount'/>", true)) {
			// The sheet is bound to t:Row, so the tuples A, B and the empty one make S-1, S-2 and
			// S-3; removeEmpty drops only S-3.
			assertEquals(2, wb.getNumberOfSheets());
			// Items point at A2 and B2, so each tuple sheet holds its values at row index 1.
			assertEquals("A", wb.getSheet("S-1").getRow(1).getCell(0).getStringCellValue());
			assertEquals(20, wb.getSheet("S-2").getRow(1).getCell(1).getNumericCellValue());
		}
		try (Workbook wb = fillRows("concept='t:Row' removeEmpty='false'", "<m:item xlName='t_RowName' concept='t:RowName'/>"
				+ "<m:item xlName='t_RowAmount' concept='t:RowAmount'/>", true)) {
			assertEquals(3, wb.getNumberOfSheets()); // removeEmpty='false' keeps the empty tuple's sheet
		}
	}
}
