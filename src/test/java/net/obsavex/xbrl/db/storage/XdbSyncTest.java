/*
 * Checks XdbProcessor.syncTables, which reads a recogniser configuration, finds the db-mapping
 * workbooks it lists, and creates or alters their tables. The test first drops T_J3_BAL and
 * removes its rows from xdb_tables and xdb_table_columns, then syncs. It then rewrites the
 * workbook with an added column and a wider type, clears the cache and syncs again. The live
 * columns are read from information_schema after each sync.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tables of the db-mapping workbooks a recogniser configuration names are created, then altered. */
class XdbSyncTest {
	/**
	 * The table name is lower case because it is matched as stored in information_schema. The
	 * third value is the character length, or the numeric scale when there is none.
	 */
	static final String COLUMNS = "SELECT column_name, data_type, coalesce(character_maximum_length, numeric_scale) FROM information_schema.columns WHERE table_name = 't_j3_bal' ORDER BY column_name";

	@Test
	void syncTablesCreatesThenAltersTheTable(@TempDir Path dir) throws Exception {
		// Dropping the table and its metadata rows makes the first sync a pure create, whatever
		// earlier runs left.
		DbTests.exec("DROP TABLE IF EXISTS T_J3_BAL", "DELETE FROM xdb_tables WHERE upper(table_name) = 'T_J3_BAL'",
				"DELETE FROM xdb_table_columns WHERE upper(table_name) = 'T_J3_BAL'");
		File config = dir.resolve("recognizer.xml").toFile();
		Files.write(config.toPath(), ("<recognizer><variation name=\"any\"><result>"
				+ "<file type=\"db-mapping\" view=\"map.xlsx\"/></result></variation></recognizer>").getBytes(StandardCharsets.UTF_8));
		File book = dir.resolve("map.xlsx").toFile();
		DbTests.mappingWorkbook(book, "T_J3_BAL", "http://example.com/test", new String[][] {
				{ "CASH", "Cash", "NUMBER(18,2)", "t:Cash", null },
				{ "REPORT_TYPE", "Report type", "VARCHAR2(20)", null, "$REPORT_TYPE" } });
		XdbProcessor p = new XdbProcessor();
		p.setConnection(DbTests.connection());
		XdbSyncResult r = p.syncTables(config.getPath());
		assertEquals(List.of(), r.getErrorMessages(), r.toString());
		// Besides CASH and REPORT_TYPE, the table gets id_ (bigint) and report_id (numeric, no
		// scale, hence null and Arrays.asList). NUMBER(18,2) becomes numeric with scale 2, and
		// VARCHAR2(20) becomes character varying of length 20.
		assertEquals(List.of(List.of("cash", "numeric", "2"), List.of("id_", "bigint", "0"), Arrays.asList("report_id", "numeric", null),
				List.of("report_type", "character varying", "20")), DbTests.rows(COLUMNS));

		DbTests.mappingWorkbook(book, "T_J3_BAL", "http://example.com/test", new String[][] {
				{ "CASH", "Cash", "NUMBER(18,2)", "t:Cash", null },
				{ "ASSETS", "Assets", "NUMBER(18,2)", "t:Assets", null },
				{ "REPORT_TYPE", "Report type", "VARCHAR2(40)", null, "$REPORT_TYPE" } });
		// Cleared before the second sync so it works from the rewritten workbook.
		XdbProcessor.clearAllCache();
		r = p.syncTables(config.getPath());
		assertEquals(List.of(), r.getErrorMessages(), r.toString());
		// ASSETS is added and REPORT_TYPE widens from 20 to 40, while CASH, id_ and report_id stay
		// as before.
		assertEquals(List.of(List.of("assets", "numeric", "2"), List.of("cash", "numeric", "2"), List.of("id_", "bigint", "0"),
				Arrays.asList("report_id", "numeric", null), List.of("report_type", "character varying", "40")), DbTests.rows(COLUMNS));
	}
}
