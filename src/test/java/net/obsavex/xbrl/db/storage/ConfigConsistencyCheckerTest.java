package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: mapping workbooks are checked against each other, and two versions of a folder are compared. */
class ConfigConsistencyCheckerTest {
	static final String T = "http://example.com/test";

	static void book(File file, String cashType, String cashComment) throws Exception {
		file.getParentFile().mkdirs();
		DbTests.mappingWorkbook(file, "T_J6_BAL", T, new String[][] { { "CASH", cashComment, cashType, "t:Cash", null },
				{ "REPORT_TYPE", "Report type", "VARCHAR2(20)", null, "$REPORT_TYPE" } });
	}

	@Test
	void validateConfigReportsColumnsTypedDifferently(@TempDir Path dir) throws Exception {
		book(dir.resolve("a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		book(dir.resolve("b.xlsx").toFile(), "VARCHAR2(20)", "Cash");
		Map<String, Object> report = new XdbProcessor().validateConfig(new java.util.ArrayList<>(List.of(dir.toString())));
		String typeError = (String) report.get("typeError");
		assertTrue(typeError.contains("T_J6_BAL.CASH"), typeError);
	}

	@Test
	void compareConfigReportsChangedColumns(@TempDir Path dir) throws Exception {
		book(dir.resolve("v1/a.xlsx").toFile(), "NUMBER(18,2)", "Cash");
		book(dir.resolve("v2/a.xlsx").toFile(), "NUMBER(18,4)", "Cash");
		Map<String, Object> report = new XdbProcessor().compareConfig(dir.resolve("v1").toString(), dir.resolve("v2").toString());
		String cmpError = (String) report.get("cmpError");
		assertNotNull(cmpError);
		assertTrue(cmpError.contains("T_J6_BAL.CASH"), cmpError);
	}
}
