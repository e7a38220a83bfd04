/*
 * Runs XdbProcessor end to end against PostgreSQL. Each test copies the basic fixture into a temp
 * directory, loads its instance, writes a db-mapping workbook for one table through DbTests, and
 * then saves, deletes or logs the report and reads the tables back. input supplies shared metadata
 * (stock code 123, end date 2015-12-31, type GB9999), which most tests override with their own
 * report type and table, so each test's clean-up stays apart. Across the tests, the connection
 * settings (table sync, table or file transaction level) and the mapped columns vary to cover
 * dates, unit rules, refused values, failed tables and refused commits.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import system.qizx.api.CompilationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.xdm.IQName;

/** An instance is stored through a db-mapping workbook into PostgreSQL; the stored report is deleted. */
class XdbProcessorTest {
	/**
	 * The namespace given to every mapping workbook; it is the same URI the fixture taxonomy
	 * declares for the t prefix in MappedWorkbooks.
	 */
	static final String T = "http://example.com/test";

	/**
	 * Each mapping row holds a column name, a comment, a type, a concept and a meta variable. CASH
	 * and ASSETS take their values from concepts, while STOCK_CODE and REPORT_TYPE take $-named
	 * metadata values. The extra rows are appended after the four base rows and may carry a sixth
	 * cell with processing attributes.
	 */
	static XbrlInput input(Path dir, String table, String[]... extra) throws Exception {
		// Copies the fixture folder so each test works on its own copy; the file-based save moves
		// test.xbrl out of this directory.
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir.toFile());
		String path = new File(dir.toFile(), "test.xbrl").getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		File book = DbTests.mappingWorkbook(new File(dir.toFile(), "map.xlsx"), table, T, ArrayUtils.addAll(new String[][] {
				{ "CASH", "Cash", "NUMBER(18,2)", "t:Cash", null },
				{ "ASSETS", "Assets", "NUMBER(18,2)", "t:Assets", null },
				{ "STOCK_CODE", "Stock code", "VARCHAR2(20)", null, "$STOCK_CODE" },
				{ "REPORT_TYPE", "Report type", "VARCHAR2(20)", null, "$REPORT_TYPE" } }, extra));
		XbrlInput in = new XbrlInput();
		in.setXbrlInstance(inst);
		in.setXbrlFileName(path);
		Map<String, String> meta = new HashMap<>();
		meta.put("STOCK_CODE", "123");
		meta.put("REPORT_END_DATE", "2015-12-31");
		meta.put("REPORT_TYPE", "GB9999");
		in.setMetaData(meta);
		// The mapping workbook is handed over by its file URI.
		in.setDbMapping(new InputSource(book.toURI().toString()));
		return in;
	}

	/**
	 * At file transaction level, the tests built on this processor expect a single failing table
	 * to leave every table of the file empty.
	 */
	static XdbProcessor fileLevelProcessor() throws Exception {
		XdbConnection conn = DbTests.connection();
		conn.setTransactionLevel(TransactionLevel.File);
		XdbProcessor p = new XdbProcessor();
		p.setConnection(conn);
		return p;
	}

	/**
	 * Recreates the table with ID_ and REPORT_ID plus the four base mapped columns, and deletes
	 * any xdb_tables row for it, so no registration from an earlier run remains.
	 */
	static void createTable(String table) throws Exception {
		DbTests.exec("DROP TABLE IF EXISTS " + table, "DELETE FROM xdb_tables WHERE table_id = '" + table + "'",
				"CREATE TABLE " + table + " (ID_ BIGSERIAL PRIMARY KEY, REPORT_ID BIGINT, CASH NUMERIC(18,2), ASSETS NUMERIC(18,2), STOCK_CODE VARCHAR(20), REPORT_TYPE VARCHAR(20))");
	}

	@Test
	void saveStoresTheMappedFacts(@TempDir Path dir) throws Exception {
		// No table is created here. With sync on, the save must build T_J1_BAL from the workbook,
		// so catalogue rows for it and for GB9999 are cleared first.
		DbTests.exec("DROP TABLE IF EXISTS T_J1_BAL", "DELETE FROM xdb_report_info WHERE report_type = 'GB9999'",
				"DELETE FROM xdb_config_db WHERE type_code = 'GB9999'", "DELETE FROM xdb_table_columns WHERE table_name = 'T_J1_BAL'");
		XdbConnection conn = DbTests.connection();
		conn.setSyncTables(true); // the table is made from the workbook
		XdbProcessor p = new XdbProcessor();
		p.setConnection(conn);
		XbrlInput in = input(dir, "T_J1_BAL");
		XdbResults r = p.save(in);
		assertFalse(r.isFail(), r.getFailMessage());
		List<List<String>> rows = DbTests.rows("SELECT b.CASH, b.ASSETS, b.STOCK_CODE, b.REPORT_TYPE, i.STOCK_CODE, i.REPORT_TYPE FROM T_J1_BAL b"
				+ " JOIN xdb_report_info i ON i.report_id = b.report_id");
		// Values come back as text, so NUMERIC(18,2) reads as 60.00 and 90.00. The join checks
		// that the row's REPORT_ID leads to the xdb_report_info row holding the same metadata.
		assertEquals(List.of(List.of("60.00", "90.00", "123", "GB9999", "123", "GB9999")), rows);
		// Only the two concept-mapped columns are expected to record a concept_qname.
		assertEquals(List.of(List.of("ASSETS", "t:Assets"), List.of("CASH", "t:Cash")), DbTests.rows(
				"SELECT column_name, concept_qname FROM xdb_table_columns WHERE table_name = 'T_J1_BAL' AND concept_qname IS NOT NULL ORDER BY 1"));

		in.setMetaValue("_IS_DELETE", "Y"); // a save marked as a deletion removes the report's rows
		r = p.save(in);
		assertFalse(r.isFail(), r.getFailMessage());
		assertEquals(List.of(List.of("0")), DbTests.rows("SELECT count(*) FROM T_J1_BAL"));
	}

	@Test
	void saveStoresAnEightDigitDate(@TempDir Path dir) throws Exception {
		createTable("T_J1_DATE");
		DbTests.exec("ALTER TABLE T_J1_DATE ADD DUE TIMESTAMP", "DELETE FROM xdb_report_info WHERE report_type = 'GB9995'");
		XdbProcessor p = new XdbProcessor();
		p.setConnection(DbTests.connection());
		// DUE is a DATE column fed from $DUE. The value 20140801 has no separators, yet the
		// TIMESTAMP column must read as midnight on 2014-08-01.
		XbrlInput in = input(dir, "T_J1_DATE", new String[] { "DUE", "Due date", "DATE", null, "$DUE" });
		// A report type of its own keeps this test's report rows apart from the others; its
		// xdb_report_info rows were deleted just before.
		in.setMetaValue("REPORT_TYPE", "GB9995");
		in.setMetaValue("DUE", "20140801");
		XdbResults r = p.save(in);
		assertFalse(r.isFail(), r.getFailMessage());
		assertEquals(List.of(List.of("2014-08-01 00:00:00")), DbTests.rows("SELECT DUE FROM T_J1_DATE"));
	}

	/** A plain number under a unit rule (StringAsNum) has no unit word to scale by and is stored as it is. */
	@Test
	void saveKeepsAPlainNumberUnderAUnitRule(@TempDir Path dir) throws Exception {
		createTable("T_J1_UNIT");
		DbTests.exec("ALTER TABLE T_J1_UNIT ADD AMT NUMERIC(18,2)", "DELETE FROM xdb_report_info WHERE report_type = 'GB9993'");
		XdbProcessor p = new XdbProcessor();
		p.setConnection(DbTests.connection());
		// AMT maps the same concept as CASH but carries a StringAsNum rule, so both columns must
		// end as 60.00.
		XbrlInput in = input(dir, "T_J1_UNIT",
				new String[] { "AMT", "Amount", "NUMBER(18,2)", "t:Cash", null, "processType=\"StringAsNum\" processParams=\"金额（元）\"" });
		in.setMetaValue("REPORT_TYPE", "GB9993");
		XdbResults r = p.save(in);
		assertFalse(r.isFail(), r.getFailMessage());
		assertEquals(List.of(List.of("60.00", "60.00")), DbTests.rows("SELECT CASH, AMT FROM T_J1_UNIT"));
	}

	/** In a table transaction a value that its column refuses is blanked on the retry; the row's other values are stored. */
	@Test
	void saveBlanksAValueThatItsColumnRefuses(@TempDir Path dir) throws Exception {
		createTable("T_J1_FIX");
		DbTests.exec("ALTER TABLE T_J1_FIX ADD EXTRA NUMERIC(18,2)", "DELETE FROM xdb_report_info WHERE report_type = 'GB9994'");
		XdbConnection conn = DbTests.connection();
		conn.setTransactionLevel(TransactionLevel.Table);
		XdbProcessor p = new XdbProcessor();
		p.setConnection(conn);
		// The workbook declares EXTRA as VARCHAR2(20), but the database column is NUMERIC, so the
		// value x cannot be stored there. At table level, the test expects the retry to write NULL
		// into EXTRA while CASH and ASSETS keep 60.00 and 90.00.
		XbrlInput in = input(dir, "T_J1_FIX", new String[] { "EXTRA", "Extra", "VARCHAR2(20)", null, "$EXTRA" });
		in.setMetaValue("REPORT_TYPE", "GB9994");
		in.setMetaValue("EXTRA", "x");
		// The result is not checked; only the stored row matters.
		p.save(in);
		// Arrays.asList is used because List.of rejects a null element.
		assertEquals(List.of(Arrays.asList("60.00", "90.00", null)), DbTests.rows("SELECT CASH, ASSETS, EXTRA FROM T_J1_FIX"));
	}

	/** With file-level transactions a table that fails leaves none of the file's tables stored. */
	@Test
	void saveAtFileLevelStoresNothingWhenATableFails(@TempDir Path dir) throws Exception {
		createTable("T_J1_WHOLE");
		DbTests.exec("DELETE FROM xdb_report_info WHERE report_type = 'GB9992'");
		XdbProcessor p = fileLevelProcessor();
		XbrlInput in = input(dir, "T_J1_WHOLE");
		in.setMetaValue("REPORT_TYPE", "GB9992");
		// The second mapping targets T_J1_A_NAME_LONGER_THAN_THIRTY_CHARS, a table that is never
		// created here. That table's failure must undo the rows stored for T_J1_WHOLE in the same
		// file transaction.
		File failing = DbTests.mappingWorkbook(new File(dir.toFile(), "failing.xlsx"), "T_J1_A_NAME_LONGER_THAN_THIRTY_CHARS", T,
				new String[][] { { "CASH", "Cash", "NUMBER(18,2)", "t:Cash", null } });
		// Both mappings replace the single one, the original first, so T_J1_WHOLE is written
		// before the failing table.
		in.setDbMappings(new InputSource[] { in.getDbMapping(), new InputSource(failing.toURI().toString()) });
		p.save(in);
		assertEquals(List.of(List.of("0")), DbTests.rows("SELECT count(*) FROM T_J1_WHOLE"));
	}

	/** With file-level transactions a table whose stored rows cannot be read fails the save, so none of the file's tables is kept. */
	@Test
	void saveAtFileLevelStoresNothingWhenATableCannotBeRead(@TempDir Path dir) throws Exception {
		createTable("T_J1_READ");
		// T_J1_NO_ID has only CASH, with neither the ID_ nor the REPORT_ID column that createTable
		// gives the other tables.
		DbTests.exec("DROP TABLE IF EXISTS T_J1_NO_ID", "CREATE TABLE T_J1_NO_ID (CASH NUMERIC(18,2))",
				"DELETE FROM xdb_report_info WHERE report_type = 'GB9990'");
		XdbProcessor p = fileLevelProcessor();
		XbrlInput in = input(dir, "T_J1_READ");
		in.setMetaValue("REPORT_TYPE", "GB9990");
		File noId = DbTests.mappingWorkbook(new File(dir.toFile(), "noid.xlsx"), "T_J1_NO_ID", T,
				new String[][] { { "CASH", "Cash", "NUMBER(18,2)", "t:Cash", null } });
		in.setDbMappings(new InputSource[] { in.getDbMapping(), new InputSource(noId.toURI().toString()) });
		p.save(in);
		assertEquals(List.of(List.of("0")), DbTests.rows("SELECT count(*) FROM T_J1_READ"));
	}

	/** With file-level transactions a commit that the database refuses fails the save. */
	@Test
	void saveAtFileLevelFailsWhenTheCommitIsRefused(@TempDir Path dir) throws Exception {
		createTable("T_J1_REFUSED");
		// The foreign key points at an empty T_J1_CODES and is deferred, so the inserts succeed
		// and the check only fails at commit, because stock code 123 has no matching row. The save
		// must then report failure and leave T_J1_REFUSED empty.
		DbTests.exec("DROP TABLE IF EXISTS T_J1_CODES", "CREATE TABLE T_J1_CODES (CODE VARCHAR(20) PRIMARY KEY)",
				"ALTER TABLE T_J1_REFUSED ADD FOREIGN KEY (STOCK_CODE) REFERENCES T_J1_CODES (CODE) DEFERRABLE INITIALLY DEFERRED",
				"DELETE FROM xdb_report_info WHERE report_type = 'GB9991'");
		XdbProcessor p = fileLevelProcessor();
		XbrlInput in = input(dir, "T_J1_REFUSED");
		in.setMetaValue("REPORT_TYPE", "GB9991");
		XdbResults r = p.save(in);
		assertTrue(r.isFail());
		assertEquals(List.of(List.of("0")), DbTests.rows("SELECT count(*) FROM T_J1_REFUSED"));
	}

	@Test
	void saveFileRecognisesTheReportAndMovesTheFile(@TempDir Path dir) throws Exception {
		createTable("T_J1_FILE");
		DbTests.exec("DELETE FROM xdb_report_info WHERE report_type = 'GB9997'");
		// Called only to copy the fixture and write map.xlsx into dir; the returned input is not
		// used.
		input(dir, "T_J1_FILE");
		File config = dir.resolve("recognizer.xml").toFile();
		// The recognizer takes STOCK_CODE from the instance's first xbrli:identifier, fixes
		// REPORT_TYPE and the end date, and names map.xlsx as the db-mapping.
		FileUtils.writeStringToFile(config, "<recognizer><variation name=\"basic\">"
				+ "<meta name=\"STOCK_CODE\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\">string((//xbrli:identifier)[1])</meta>"
				+ "<meta name=\"REPORT_TYPE\">'GB9997'</meta><meta name=\"REPORT_END_DATE\">'2015-12-31'</meta>"
				+ "<result><file type=\"db-mapping\" view=\"map.xlsx\"/></result></variation></recognizer>", "UTF-8");
		XdbSetup setup = new XdbSetup();
		setup.setSuccDir(dir.resolve("succ").toString());
		setup.setFailDir(dir.resolve("fail").toString());
		// save(String) recognises the report from the file itself; with a success directory set, a
		// successful save must move test.xbrl into succ.
		XdbProcessor p = new XdbProcessor(new InputSource(config.getPath()));
		p.setSetup(setup);
		p.setConnection(DbTests.connection());
		XdbResults r = p.save(dir.resolve("test.xbrl").toString());
		assertFalse(r.isFail(), r.getFailMessage());
		assertEquals(List.of(List.of("60.00", "90.00", "123", "GB9997")), DbTests.rows("SELECT CASH, ASSETS, STOCK_CODE, REPORT_TYPE FROM T_J1_FILE"));
		assertTrue(new File(dir.toFile(), "succ/test.xbrl").exists());
		assertFalse(new File(dir.toFile(), "test.xbrl").exists());
	}

	@Test
	void deleteRemovesTheStoredRows(@TempDir Path dir) throws Exception {
		createTable("T_J2_BAL");
		// Registers T_J2_BAL in xdb_tables after createTable removed any earlier entry for it.
		DbTests.exec("INSERT INTO xdb_tables (table_id, table_name) VALUES ('T_J2_BAL', 'T_J2_BAL')");
		XdbProcessor p = new XdbProcessor();
		p.setConnection(DbTests.connection());
		XbrlInput in = input(dir, "T_J2_BAL");
		XdbResults saved = p.save(in);
		// Exactly one row must carry the report id that save returned.
		assertEquals(List.of(List.of("1")), DbTests.rows("SELECT count(*) FROM T_J2_BAL WHERE report_id = " + saved.getReportId()));
		// delete finds the report through the _REPORT_ID meta value.
		in.setMetaValue("_REPORT_ID", String.valueOf(saved.getReportId()));
		XdbResults deleted = p.delete(in);
		assertFalse(deleted.isFail(), deleted.getFailMessage());
		assertEquals(List.of(List.of("0")), DbTests.rows("SELECT count(*) FROM T_J2_BAL"));
	}

	@Test
	void saveErrorLogWritesTheImportLog(@TempDir Path dir) throws Exception {
		// T_J2_ERR is never created, yet saveErrorLog must succeed and write a log row whose
		// report_id joins to a report info row.
		DbTests.exec("DELETE FROM log_xbrl2db WHERE report_type = 'GB9998'");
		XdbProcessor p = new XdbProcessor();
		p.setConnection(DbTests.connection());
		XbrlInput in = input(dir, "T_J2_ERR");
		in.setMetaValue("REPORT_TYPE", "GB9998");
		XdbResults r = p.saveErrorLog(in);
		assertFalse(r.isFail(), r.getFailMessage());
		// The log must hold the bare file name, test.xbrl, although input passed the full path.
		assertEquals(List.of(List.of("123", "test.xbrl", "GB9998")), DbTests.rows("SELECT l.stock_code, l.xbrl_file_name, i.report_type"
				+ " FROM log_xbrl2db l JOIN xdb_report_info i ON i.report_id = l.report_id WHERE l.report_type = 'GB9998'"));
	}

	/** The storing logic's expressions may use only the variables that it knows: a misspelt one is refused by name. */
	@Test
	void logicRefusesAnUnknownVariable() throws Exception {
		// Builds only what compiling needs: an empty XdbConfig and the one variable
		// REPORT_END_DATE.
		XdbContext ctx = new XdbContext();
		ctx.xdbConfig = new XdbConfig();
		ctx.putString(IQName.get("REPORT_END_DATE"), "2015-12-31");
		XdbLogic logic = new XdbLogic();
		Field field = XdbLogic.class.getDeclaredField("ctx"); // set by doSave, which needs a database
		field.setAccessible(true);
		field.set(logic, ctx);
		XQuerySession session = logic.createSession();
		// The known variable compiles and evaluates to its stored date.
		ItemSequence known = session.compileExpression("xs:date($REPORT_END_DATE)", logic).evaluate();
		assertTrue(known.moveToNextItem() && "2015-12-31".equals(known.getString()));
		CompilationException e = assertThrows(CompilationException.class,
				() -> session.compileExpression("xs:date($REPORT_END_DAET)", logic));
		// XPST0008 is the XQuery error code for an undeclared variable, and the message must also
		// name the misspelt variable.
		assertTrue(e.getMessage().contains("XPST0008") && e.getMessage().contains("REPORT_END_DAET"), e.getMessage());
	}
}
