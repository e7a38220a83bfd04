/*
 * Checks XdbProcessor's configuration checks over db-mapping workbooks written by
 * DbTests.mappingWorkbook. validateConfig compares workbooks in one folder, and compareConfig
 * compares two version folders. compareTableMeta and compareTableMetaCrossReport also write a
 * change-log workbook. Each workbook maps table T_J6_BAL with a CASH column, whose type varies
 * between books, and a fixed REPORT_TYPE column. Reports come back as maps whose string entries
 * are checked for the TABLE.COLUMN key.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mapping workbooks are checked against each other, and two versions of a folder are compared. */
class ConfigConsistencyCheckerTest {
	static final String T = "http://example.com/test";

	/**
	 * mkdirs is needed because the version subfolders v1 and v2 do not yet exist in the temporary
	 * folder.
	 */
	static void book(File file, String cashType, String cashComment) throws Exception {
		file.getParentFile().mkdirs();
		DbTests.mappingWorkbook(file, "T_J6_BAL", T, new String[][] { { "CASH", cashComment, cashType, "t:Cash", null },
				{ "REPORT_TYPE", "Report type", "VARCHAR2(20)", null, "$REPORT_TYPE" } });
	}

	@Test
	void validateConfigReportsColumnsTypedDifferently(@TempDir Path dir) throws Exception {
		book(dir.resolve("a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		book(dir.resolve("b.xlsx").toFile(), "VARCHAR2(20)", "Cash");
		// Two workbooks in one folder give CASH two types, NUMBER(18,2) and VARCHAR2(20); the
		// folder is passed inside a mutable list.
		Map<String, Object> report = new XdbProcessor().validateConfig(new java.util.ArrayList<>(List.of(dir.toString())));
		String typeError = (String) report.get("typeError");
		// The typeError entry names the clashing column as TABLE.COLUMN.
		assertTrue(typeError.contains("T_J6_BAL.CASH"), typeError);
	}

	@Test
	void compareConfigReportsChangedColumns(@TempDir Path dir) throws Exception {
		book(dir.resolve("v1/a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		book(dir.resolve("v2/a.xlsx").toFile(), "NUMBER(18,4)", "Cash");
		// The same file name appears in both versions, and only the CASH scale changes from 2 to
		// 4.
		Map<String, Object> report = new XdbProcessor().compareConfig(dir.resolve("v1").toString(), dir.resolve("v2").toString());
		String cmpError = (String) report.get("cmpError");
		assertNotNull(cmpError);
		assertTrue(cmpError.contains("T_J6_BAL.CASH"), cmpError);
	}

	@Test
	void compareTableMetaWritesTheTableUpdateLog(@TempDir Path dir) throws Exception {
		book(dir.resolve("v1/a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		File v2 = dir.resolve("v2/a.xlsx").toFile();
		v2.getParentFile().mkdirs();
		// Version 2 changes the CASH scale and adds an ASSETS column.
		DbTests.mappingWorkbook(v2, "T_J6_BAL", T, new String[][] { { "CASH", "Cash", "NUMBER(18,4)", "t:Cash", null },
				{ "ASSETS", "Assets", "NUMBER(18,2)", "t:Assets", null }, { "REPORT_TYPE", "Report type", "VARCHAR2(20)", null, "$REPORT_TYPE" } });
		Map<String, Object> report = new XdbProcessor().compareTableMeta(dir.resolve("v1").toString(), dir.resolve("v2").toString());
		// The summary entry is compared exactly after trimming surrounding whitespace.
		assertEquals("表有变化：T_J6_BAL comment[T_J6_BAL]", String.valueOf(report.get("cmpError")).trim());
		StringBuilder text = new StringBuilder();
		// The log workbook is written into the v2 folder. Every sheet is flattened: cells are
		// joined by '|' and rows end in a newline.
		try (Workbook wb = WorkbookFactory.create(dir.resolve("v2/表更新日志.xlsx").toFile())) {
			DataFormatter f = new DataFormatter();
			for (Sheet s : wb)
				for (Row r : s) {
					for (Cell c : r)
						text.append(f.formatCellValue(c)).append('|');
					text.append('\n');
				}
		}
		// The leading newline anchors each match at a row start, and > 0 holds because a header
		// comes first. CASH shows the old and new types; ASSETS has an empty old type because it
		// is new.
		assertTrue(text.indexOf("\nCASH|NUMBER(18,2)|NUMBER(18,4)|调整|") > 0, text.toString());
		assertTrue(text.indexOf("\nASSETS||NUMBER(18,2)|新增|") > 0, text.toString());
	}

	@Test
	void compareTableMetaCrossReportWritesTheLogInTheNewestVersion(@TempDir Path dir) throws Exception {
		book(dir.resolve("v1/a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		book(dir.resolve("v2/a.xlsx").toFile(), "NUMBER(18,4)", "Cash");
		// Only the parent folder is given; the v1 and v2 versions are found inside it, and the log
		// goes into the newest, v2.
		Map<String, Object> report = new XdbProcessor().compareTableMetaCrossReport(new java.util.ArrayList<>(List.of(dir.toString())));
		File log = dir.resolve("v2/表更新日志.xlsx").toFile();
		// The result entry reports the written log path, and a failure shows the whole report.
		assertEquals("文件已输出：" + log, report.get("result"), String.valueOf(report));
		try (Workbook wb = WorkbookFactory.create(log)) {
			StringBuilder text = new StringBuilder();
			for (Row r : wb.getSheet("变更信息"))
				for (Cell c : r)
					text.append(new DataFormatter().formatCellValue(c)).append('|');
			// Only the 变更信息 sheet is checked; both CASH types must appear in it.
			assertTrue(text.indexOf("CASH|NUMBER(18,2)|") >= 0 && text.indexOf("CASH|NUMBER(18,4)|") >= 0, text.toString());
		}
	}
}
