/*
 * Builds small .xlsx dictionary workbooks with Apache POI, loads each through ExcelLoader into the
 * test database, and reads the table back through DbTests to check the rows. Each workbook pairs a
 * definition sheet with a data sheet named after the table. The definition sheet holds blocks,
 * each a table-name row, a header row and one row per column; the data sheet's first row lists
 * column names. load wires a fresh loader to a setup and a connection with table sync on, saves
 * one workbook, then detaches the connection. Every test drops T_J5_DICT first, so the loader must
 * create it.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dictionary workbook creates its table and loads its rows, inserting new keys and updating known ones. */
class ExcelLoaderTest {
	/**
	 * Writes the two-sheet workbook to file and returns it. The definition sheet declares
	 * T_J5_DICT with CODE marked TRUE in the primary-key column, and the T_J5_DICT sheet receives
	 * data as given, so data's first row must hold the column names.
	 */
	static File dictionary(File file, String[][] data) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet d = wb.createSheet("字典表");
			String[][] def = { { "T_J5_DICT", "Dictionary" }, { "字段名", "说明", "类型", "主键", "缺省值" },
					{ "CODE", "Code", "VARCHAR2(10)", "TRUE" }, { "NAME", "Name", "VARCHAR2(50)" }, { "SORT_NO", "Order", "NUMBER(5)" } };
			fill(d, def);
			fill(wb.createSheet("T_J5_DICT"), data);
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		}
		return file;
	}

	/**
	 * Writes each string as a text cell at its row and column index. A short inner array leaves
	 * the rest of its row without cells, and an empty one gives a row with no cells at all, which
	 * is how a gap between two table blocks is made.
	 */
	static void fill(Sheet s, String[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			Row r = s.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				r.createCell(j).setCellValue(rows[i][j]);
		}
	}

	/**
	 * When done is not null it becomes the setup's Excel directory, and the first test expects the
	 * saved workbook to turn up there. With null, the second test expects the workbook to stay
	 * where it was written.
	 */
	static void load(File book, File done) throws Exception {
		ExcelLoader loader = new ExcelLoader();
		XdbSetup setup = new XdbSetup();
		if (done != null)
			setup.setExcelDir(done.getPath());
		loader.setSetup(setup);
		XdbConnection conn = DbTests.connection();
		conn.setReportIdNecessary(false); // dictionary tables have no REPORT_ID
		loader.setConnection(conn);
		// Sync lets the save create T_J5_DICT from the definition sheet, which the tests rely on
		// because they drop the table beforehand.
		loader.setSyncTable(true);
		loader.save(book.getPath());
		loader.setConnection(null);
	}

	@Test
	void saveCreatesTheTableAndLoadsTheRows(@TempDir Path dir) throws Exception {
		DbTests.exec("DROP TABLE IF EXISTS T_J5_DICT");
		File done = dir.resolve("done").toFile();
		done.mkdirs();
		// First load into a new table: rows A and B are inserted, and a.xlsx is expected in done
		// afterwards.
		load(dictionary(dir.resolve("a.xlsx").toFile(), new String[][] { { "CODE", "NAME", "SORT_NO" }, { "A", "Alpha", "1" }, { "B", "Beta", "2" } }), done);
		assertEquals(List.of(List.of("A", "Alpha", "1"), List.of("B", "Beta", "2")), DbTests.rows("SELECT code, name, sort_no FROM T_J5_DICT ORDER BY code"));
		assertTrue(new File(done, "a.xlsx").exists());

		// Second load into the same table: B already exists, so its name is updated to Bravo, and
		// C is new, so it is inserted. A is absent from this sheet and keeps its earlier row.
		load(dictionary(dir.resolve("b.xlsx").toFile(), new String[][] { { "CODE", "NAME", "SORT_NO" }, { "B", "Bravo", "2" }, { "C", "Gamma", "3" } }), done);
		assertEquals(List.of(List.of("A", "Alpha", "1"), List.of("B", "Bravo", "2"), List.of("C", "Gamma", "3")),
				DbTests.rows("SELECT code, name, sort_no FROM T_J5_DICT ORDER BY code"));
	}

	@Test
	void saveWithoutAnExcelDirectoryKeepsTheWorkbook(@TempDir Path dir) throws Exception {
		DbTests.exec("DROP TABLE IF EXISTS T_J5_DICT");
		File book = dictionary(dir.resolve("a.xlsx").toFile(), new String[][] { { "CODE", "NAME", "SORT_NO" }, { "A", "Alpha", "1" } });
		load(book, null);
		assertEquals(List.of(List.of("A", "Alpha", "1")), DbTests.rows("SELECT code, name, sort_no FROM T_J5_DICT"));
		assertTrue(book.exists());
	}

	/** A connection that cannot be opened is reported to the caller, not only printed. */
	@Test
	void setConnectionThrowsWhenTheDatabaseCannotBeReached() throws Exception {
		XdbConnection conn = DbTests.connection();
		// Changing the URL so it no longer names the test database makes opening fail, and
		// setConnection must throw SQLException rather than return.
		conn.setUrl(conn.getUrl() + "_missing");
		assertThrows(SQLException.class, () -> new ExcelLoader().setConnection(conn));
	}

	/** A table block whose name cell is empty is skipped; the tables defined below it still load. */
	@Test
	void saveSkipsATableBlockWithoutAName(@TempDir Path dir) throws Exception {
		// The first block's name cell is written as an empty string and then removed by the edit,
		// so row 0 has no first cell. The empty row {} closes that block before the T_J5_DICT
		// block starts.
		loadsAlpha(dir, new String[][] { { "", "Unnamed" }, { "字段名", "说明", "类型" }, { "X", "X", "VARCHAR2(10)" }, {},
				{ "T_J5_DICT", "Dictionary" }, { "字段名", "说明", "类型", "主键" }, { "CODE", "Code", "VARCHAR2(10)", "TRUE" },
				{ "NAME", "Name", "VARCHAR2(50)" } }, d -> d.getRow(0).removeCell(d.getRow(0).getCell(0)));
	}

	/** A column comment cell that holds an error value (#N/A) reads as empty text; the table still loads. */
	@Test
	void saveReadsAnErrorCellAsEmptyText(@TempDir Path dir) throws Exception {
		// The edit turns NAME's comment cell, written as empty text, into the #N/A error value,
		// since fill can only write strings.
		loadsAlpha(dir, new String[][] { { "T_J5_DICT", "Dictionary" }, { "字段名", "说明", "类型", "主键" },
				{ "CODE", "Code", "VARCHAR2(10)", "TRUE" }, { "NAME", "", "VARCHAR2(50)" } },
				d -> d.getRow(3).getCell(1).setCellErrorValue(FormulaError.NA.getCode()));
	}

	/** Loads a workbook of the dictionary sheet (changed by edit) and a T_J5_DICT sheet with A, Alpha; T_J5_DICT holds that row. */
	private static void loadsAlpha(Path dir, String[][] dictionary, Consumer<Sheet> edit) throws Exception {
		DbTests.exec("DROP TABLE IF EXISTS T_J5_DICT");
		File book = dir.resolve("a.xlsx").toFile();
		// Built here rather than through dictionary, so that edit can change the definition sheet
		// after it is filled and before the workbook is written.
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet d = wb.createSheet("字典表");
			fill(d, dictionary);
			edit.accept(d);
			// The data sheet has only CODE and NAME, so the check reads just those two columns.
			fill(wb.createSheet("T_J5_DICT"), new String[][] { { "CODE", "NAME" }, { "A", "Alpha" } });
			try (FileOutputStream out = new FileOutputStream(book)) {
				wb.write(out);
			}
		}
		load(book, null);
		assertEquals(List.of(List.of("A", "Alpha")), DbTests.rows("SELECT code, name FROM T_J5_DICT"));
	}
}
