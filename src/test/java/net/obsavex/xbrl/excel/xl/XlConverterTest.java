/*
 * Checks XlConverter.saveAs2003 by building XSSFWorkbook reports in memory, saving them into a
 * StreamResult over a byte stream and reading the bytes back with HSSFWorkbook. The cases cover
 * values, formula results, booleans, merges, names, fonts and column widths, the listener that
 * sees the converted workbook, and a cell the Excel 97 format cannot hold.
 */
package net.obsavex.xbrl.excel.xl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.excel.ExcelProcessListener;
import net.obsavex.xbrl.excel.ReportSetting;

/** An .xlsx report saved as Excel 97 keeps values (formulas as results), merges and names, rows after gaps too. */
class XlConverterTest {
	@Test
	void savesXlsxAsXls() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("BS");
		// Rows 1 and 2 are never created, so row 4 follows a gap; its C4 formula C1+B4 gives 60 +
		// 30 = 90.
		Row r0 = s.createRow(0);
		r0.createCell(0).setCellValue("Assets");
		r0.createCell(2).setCellValue(60);
		Row r3 = s.createRow(3);
		r3.createCell(1).setCellValue(30);
		r3.createCell(2).setCellFormula("C1+B4");
		// evaluateAll stores each formula's result in the workbook, and the .xls check reads that
		// result, 90, as a number.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		s.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		Name n = wb.createName();
		n.setNameName("Total");
		n.setRefersToFormula("BS!$C$4");
		List<Workbook> seen = new ArrayList<>();
		ReportSetting setting = new ReportSetting();
		// The first two callbacks just return true; afterTo2003Excel records each workbook it is
		// given and returns the true that add gives.
		setting.setExcelProcessListener(new ExcelProcessListener() {
			public boolean beforeFromExcel(Workbook doc) { return true; }
			public boolean afterToExcel(Workbook doc) { return true; }
			public boolean afterTo2003Excel(Workbook doc) { return seen.add(doc); }
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		new XlConverter().saveAs2003(wb, new StreamResult(out), setting);

		// One save calls afterTo2003Excel exactly once.
		assertEquals(1, seen.size());
		try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			Sheet bs = xls.getSheet("BS");
			assertEquals("Assets", bs.getRow(0).getCell(0).getStringCellValue());
			assertEquals(60, bs.getRow(0).getCell(2).getNumericCellValue());
			assertEquals(90, bs.getRow(3).getCell(2).getNumericCellValue());
			// The merge saved over A1:B1 must come back with the same range.
			assertEquals("A1:B1", bs.getMergedRegion(0).formatAsString());
			assertNotNull(xls.getName("Total"));
		}
	}

	/** A true/false cell and a comparison formula keep their values; such a formula no longer stops the copy. */
	@Test
	void keepsBooleanValues() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Row r0 = wb.createSheet("BS").createRow(0);
		r0.createCell(0).setCellValue(true);
		// The formula 1>2 evaluates to FALSE, so the copy must keep a boolean cached result rather
		// than a number.
		r0.createCell(1).setCellFormula("1>2");
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		new XlConverter().saveAs2003(wb, new StreamResult(out), new ReportSetting());

		try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			Row row = xls.getSheet("BS").getRow(0);
			assertTrue(row.getCell(0).getBooleanCellValue());
			assertFalse(row.getCell(1).getBooleanCellValue());
		}
	}

	/** A cell beyond the 256 columns of Excel 97 stops the save with its error, not with an empty file. */
	@Test
	void reportsFailure() {
		XSSFWorkbook wb = new XSSFWorkbook();
		// Column index 300 lies past 255, the last column index of an Excel 97 sheet.
		wb.createSheet("BS").createRow(0).createCell(300).setCellValue(1);

		// The IllegalArgumentException must reach the caller, so the test expects the throw rather
		// than checking written bytes.
		assertThrows(IllegalArgumentException.class,
				() -> new XlConverter().saveAs2003(wb, new StreamResult(new ByteArrayOutputStream()), new ReportSetting()));
	}

	@Test
	void keepsEachStylesFontColumnWidthsAndNamesAsRanges() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("BS");
		// Only A2 gets the bold Arial style; B2 keeps the default style, so its font must not come
		// back bold.
		Font bold = wb.createFont();
		bold.setBold(true);
		bold.setFontName("Arial");
		CellStyle header = wb.createCellStyle();
		header.setFont(bold);
		s.createRow(0).createCell(0).setCellValue("Balance sheet");
		// The width of 5000 is in 1/256-of-a-character units and must be copied unchanged.
		s.setColumnWidth(1, 5000);
		Row r0 = s.createRow(1);
		r0.createCell(0).setCellValue("Item");
		r0.getCell(0).setCellStyle(header);
		r0.createCell(1).setCellValue(60);
		// Each name points at a single absolute cell and must read back as the same reference,
		// sheet name included.
		for (String[] n : new String[][] { { "Item", "BS!$A$2" }, { "Amount", "BS!$B$2" } }) {
			Name name = wb.createName();
			name.setNameName(n[0]);
			name.setRefersToFormula(n[1]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		new XlConverter().saveAs2003(wb, new StreamResult(out), new ReportSetting());

		try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			Row row = xls.getSheet("BS").getRow(1);
			assertEquals(5000, xls.getSheet("BS").getColumnWidth(1));
			assertTrue(xls.getFontAt(row.getCell(0).getCellStyle().getFontIndex()).getBold());
			assertFalse(xls.getFontAt(row.getCell(1).getCellStyle().getFontIndex()).getBold());
			assertEquals("BS!$A$2", xls.getName("Item").getRefersToFormula());
			assertEquals("BS!$B$2", xls.getName("Amount").getRefersToFormula());
		}
	}
}
