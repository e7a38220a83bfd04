package net.obsavex.xbrl.excel.spreadjs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

/** A POI sheet becomes a SpreadJS sheet (values, formulas, styles, spans, frozen panes, names, locking). */
class SpreadBuilderTest {
	@Test
	void buildsSheet() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet s = wb.createSheet("BS");
		CellStyle bold = wb.createCellStyle();
		Font f = wb.createFont();
		f.setBold(true);
		bold.setFont(f);
		Row r0 = s.createRow(0);
		Cell title = r0.createCell(0);
		title.setCellValue("Balance sheet");
		title.setCellStyle(bold);
		s.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		Row r1 = s.createRow(1);
		r1.createCell(0).setCellValue("Cash");
		Cell cash = r1.createCell(1);
		cash.setCellValue(60);
		Row r2 = s.createRow(2);
		r2.createCell(0).setCellValue("Total");
		r2.createCell(1).setCellFormula("B2*2");
		s.createFreezePane(0, 1);
		Name n = wb.createName();
		n.setNameName("Cash");
		n.setRefersToFormula("BS!$B$2");

		SpreadWorkbook book = new SpreadWorkbook();
		BuildOptions options = new BuildOptions(book, s);
		options.setProtectSheet(true);
		options.setUseFormula(true);
		Map<Cell, IMapInfo> unlocked = new HashMap<>();
		MapItem item = new MapItem(new WorkbookMapping());
		item.setName("Cash");
		unlocked.put(cash, item);
		options.setUnlockedCells(unlocked);
		new SpreadBuilder().build(options);

		SpreadWorkbook back = SpreadWorkbook.fromJson(book.toJson());
		SpreadSheet sheet = back.getSheet("BS");
		assertEquals("Balance sheet", sheet.getCell(0, 0, false).getValue());
		assertEquals(60.0, sheet.getCell(1, 1, false).getValue());
		assertEquals("B2*2", sheet.getCell(2, 1, false).getFormula());
		assertEquals(1, sheet.getFrozenRowCount());
		assertTrue(sheet.getIsProtected());
		assertEquals("Cash", sheet.getCell(1, 1, false).getTag());
		String json = back.toJson();
		assertTrue(json.contains("\"spans\":[{\"row\":0,\"rowCount\":1,\"col\":0,\"colCount\":2}]"), json);
		assertTrue(json.contains("\"locked\":false"), json);
		assertTrue(json.contains("bold"), json);
		assertEquals("BS!$B$2", back.getName("Cash").getRefersToFormula());

		// A style read back as a name gets a child style of that name for a cell's own settings.
		SpreadCell titleCell = sheet.getCell(0, 0, false);
		Object named = titleCell.getStyle();
		titleCell.backColor("#FF0000");
		assertEquals(named, titleCell.getCellStyle().getParentName());
		assertEquals("#FF0000", titleCell.getCellStyle().getBackColor());
	}

	/** A column without a width reads as 0, in a gap of the column array as on a sheet without one. */
	@Test
	void unsetColumnWidthIsZero() {
		SpreadSheet sheet = new SpreadSheet();
		assertEquals(0, sheet.getColumnWidth(1));
		sheet.setColumnWidth(3, 80);
		assertEquals(0, sheet.getColumnWidth(1));
		assertEquals(80, sheet.getColumnWidth(3));
	}

	/** A width under an inch in twips keeps its share of the 120 px per inch. */
	@Test
	void twipsUnderAnInchToPx() {
		assertEquals(60f, OfficeMeasure.twipsToPx(720));
		assertEquals(180f, OfficeMeasure.twipsToPx(2160));
	}
}
