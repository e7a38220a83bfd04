/*
 * Checks Db2Excel, which reads a template workbook whose 查询设置 sheet declares parameters and SQL
 * result sets. It runs the queries with the request's parameters, fills the report sheet, and
 * copies the rows into a table when one is named. data resets the source and copy tables before
 * each test, so row counts and values are fixed. settings writes the settings sheet, including
 * optional JXLS2 and SXSSF marker rows. process serialises the template and sends it with CODE=A.
 * run asserts success and returns the first two columns of the only output sheet.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** A template is filled from the queries of its settings sheet, with jxls 1 and with jxls 2. */
class Db2ExcelTest {
	/**
	 * With CODE bound to "A", the query yields cash 60 and receivables 30 but not B's row; ORDER
	 * BY fixes the asserted order.
	 */
	static final String QUERY = "SELECT name, amount FROM T_J4_SRC WHERE code = :CODE ORDER BY name";

	@BeforeEach
	void data() throws Exception {
		// T_J4_COPY starts with cash=1 under a name primary key, so copying must update that row
		// rather than insert a duplicate.
		DbTests.exec("DROP TABLE IF EXISTS T_J4_SRC", "DROP TABLE IF EXISTS T_J4_COPY",
				"CREATE TABLE T_J4_SRC (code VARCHAR(10), name VARCHAR(20), amount INTEGER)",
				"CREATE TABLE T_J4_COPY (name VARCHAR(20) PRIMARY KEY, amount INTEGER)",
				"INSERT INTO T_J4_SRC VALUES ('A', 'cash', 60), ('A', 'receivables', 30), ('B', 'other', 5)",
				"INSERT INTO T_J4_COPY VALUES ('cash', 1)");
	}

	/** Settings sheet: the parameters, then the result set "ROWS" (and the copy table, if any). */
	static void settings(Workbook wb, boolean jxls2, boolean sxssf, String copyTable) {
		Sheet s = wb.createSheet("查询设置");
		// The order is: parameter header, the CODE parameter, the optional JXLS2 and SXSSF marker
		// rows (empty rows when off), the result-set header, then ROWS with its SQL, copy table
		// and a key count of 1.
		String[][] rows = { { "参数名", "类型" }, { "CODE", "VARCHAR" }, jxls2 ? new String[] { "JXLS2" } : new String[0],
				sxssf ? new String[] { "SXSSF" } : new String[0],
				{ "结果集名称", "启用", "SQL", "表", "主键数" }, { "ROWS", "true", QUERY, copyTable, "1" } };
		for (int i = 0; i < rows.length; i++) {
			Row r = s.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				if (rows[i][j] != null)
					r.createCell(j).setCellValue(rows[i][j]);
		}
	}

	static Db2ExcelResponse process(Workbook template) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The template is written to bytes because the request takes an InputSource rather than a
		// workbook.
		template.write(bytes);
		Db2ExcelRequest req = new Db2ExcelRequest();
		req.setExcelInputSource(new InputSource(new ByteArrayInputStream(bytes.toByteArray())));
		Map<String, Object> params = new HashMap<>();
		params.put("CODE", "A");
		req.setParameters(params);
		// Each call builds a new XdbConnection from the shared properties.
		return new Db2Excel(DbTests.connection()).process(req);
	}

	static List<List<String>> run(Workbook template) throws Exception {
		Db2ExcelResponse rsp = process(template);
		assertTrue(rsp.isSucc(), rsp.getMessage());
		try (Workbook out = WorkbookFactory.create(rsp.getExcelStream().getInputStream())) {
			// A single output sheet means the settings sheet does not appear in the result.
			assertEquals(1, out.getNumberOfSheets());
			// The report sheet's column width must carry over, for example 6000 in the jxls 2
			// tests.
			assertEquals(template.getSheetAt(template.getNumberOfSheets() - 1).getColumnWidth(0), out.getSheetAt(0).getColumnWidth(0));
			DataFormatter f = new DataFormatter();
			List<List<String>> cells = new java.util.ArrayList<>();
			for (Row r : out.getSheetAt(0))
				cells.add(List.of(f.formatCellValue(r.getCell(0)), f.formatCellValue(r.getCell(1))));
			return cells;
		}
	}

	@Test
	void jxls1FillsTheRowsAndCopiesThemToTheTable() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			settings(wb, false, false, "T_J4_COPY");
			Sheet s = wb.createSheet("Report");
			// jxls 1 syntax: forEach tags in their own rows wrap the row template that refers to
			// r.
			s.createRow(0).createCell(0).setCellValue("<jx:forEach items=\"${rows}\" var=\"r\">");
			Row r = s.createRow(1);
			r.createCell(0).setCellValue("${r.name}");
			r.createCell(1).setCellValue("${r.amount}");
			s.createRow(2).createCell(0).setCellValue("</jx:forEach>");
			// Only the first two output rows are compared.
			assertEquals(List.of(List.of("cash", "60"), List.of("receivables", "30")), run(wb).subList(0, 2));
		}
		// Read after the workbook is closed: cash is now 60 instead of 1, so the one-column key
		// updated the row, and receivables was inserted.
		assertEquals(List.of(List.of("cash", "60"), List.of("receivables", "30")), DbTests.rows("SELECT name, amount FROM T_J4_COPY ORDER BY name"));
	}

	@Test
	void jxls2FillsTheRows() throws Exception {
		jxls2(false);
	}

	@Test
	void jxls2StreamingFillsTheRows() throws Exception {
		jxls2(true);
	}

	static void jxls2(boolean sxssf) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			settings(wb, true, sxssf, null);
			Sheet s = wb.createSheet("Report");
			// This width is what run compares against the output.
			s.setColumnWidth(0, 6000);
			Row r = s.createRow(0);
			r.createCell(0).setCellValue("${r.name}");
			r.createCell(1).setCellValue("${r.amount}");
			ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
			Comment c = s.createDrawingPatriarch().createCellComment(anchor);
			// jxls 2 commands live in a cell comment: an area ending at B1 and an each loop over
			// rows, the same result set the jxls 1 template calls ${rows}.
			c.setString(wb.getCreationHelper().createRichTextString("jx:area(lastCell=\"B1\")\njx:each(items=\"rows\" var=\"r\" lastCell=\"B1\")"));
			r.getCell(0).setCellComment(c);
			// The whole output is compared, since the jxls 2 template has no tag rows.
			assertEquals(List.of(List.of("cash", "60"), List.of("receivables", "30")), run(wb));
		}
	}

	@Test
	void aTemplateWithoutSettingsSheetFails() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			wb.createSheet("Report").createRow(0).createCell(0).setCellValue("${r.name}");
			Db2ExcelResponse rsp = process(wb);
			assertFalse(rsp.isSucc());
			// The exact error message returned when the settings sheet is missing.
			assertEquals("必须在Sheet[查询设置], 设置查询参数和查询语句", rsp.getMessage());
		}
	}

	@Test
	void copyingRowsUpdatesARowKeyedByATimestamp() throws Exception {
		// The name column of the code-T source row holds timestamp text, and T_J4_TS already has a
		// row at that instant with amount 1.
		DbTests.exec("DROP TABLE IF EXISTS T_J4_TS", "CREATE TABLE T_J4_TS (at TIMESTAMP PRIMARY KEY, amount INTEGER)",
				"INSERT INTO T_J4_TS VALUES ('2020-09-30 10:00', 1)", "INSERT INTO T_J4_SRC VALUES ('T', '2020-09-30 10:00', 5)");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet s = wb.createSheet("查询设置");
			// There are no parameter rows: the sheet holds only the result-set header and its
			// definition.
			String[][] rows = { { "结果集名称", "启用", "SQL", "表", "主键数" },
					{ "ROWS", "true", "SELECT CAST(name AS TIMESTAMP) AS at, amount FROM T_J4_SRC WHERE code = 'T'", "T_J4_TS", "1" } };
			for (int i = 0; i < rows.length; i++)
				for (int j = 0; j < rows[i].length; j++)
					(j == 0 ? s.createRow(i) : s.getRow(i)).createCell(j).setCellValue(rows[i][j]);
			// The report sheet is empty; only the copy into T_J4_TS matters here.
			wb.createSheet("Report");
			assertTrue(process(wb).isSucc());
		}
		// The timestamp key matched, so amount went from 1 to 5 and no second row was added.
		assertEquals(List.of(List.of("2020-09-30 10:00:00", "5")), DbTests.rows("SELECT at, amount FROM T_J4_TS"));
	}
}
