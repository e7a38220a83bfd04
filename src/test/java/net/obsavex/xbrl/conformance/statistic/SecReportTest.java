/*
 * Checks where SecReport stores a filer record when no database setting is given. The test points
 * java.io.tmpdir at a JUnit temp folder for the call, then reads the row back with SQLite JDBC.
 */
package net.obsavex.xbrl.conformance.statistic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecReportTest {

	/** With no sec.report.db setting the filer report goes to sec.db in the temp folder. */
	@Test
	void recordsInTheTempFolderByDefault(@TempDir Path dir) throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		try {
			// The system property is global, so the finally block restores it even if
			// insertOrUpdate throws; otherwise later tests would see the temp folder.
			System.setProperty("java.io.tmpdir", dir.toString());
			assertTrue(new SecReport().insertOrUpdate("123", "Acme", "Tagger", "3.1", "a.zip", ""));
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		// Reading the row back by CIK 123 proves the record landed in sec.db in that folder.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("sec.db"));
				ResultSet rs = c.createStatement().executeQuery("SELECT VENDOR FROM SEC_VENDOR WHERE CIK = '123'")) {
			assertTrue(rs.next());
		}
	}
}
