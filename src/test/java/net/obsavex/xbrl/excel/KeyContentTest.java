/*
 * Checks that importing a tagged workbook with a key rule file builds key content from three
 * sources: a picked cell, an XQuery expression over the picked keys, and a database query. A
 * configured key that stays empty must be reported. The test creates a temporary table through the
 * server context's database reader and writes the rule file. It then runs the import with a
 * KeyContent attached to the process context and reads both the result document and the validation
 * text. The reader is closed in a finally block, so the connection is released even when an
 * assertion fails.
 */
package net.obsavex.xbrl.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbrl.word.common.ServerContext;
import org.xml.sax.InputSource;

import net.obsavex.xbrl.excel.report.KeyContent;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

class KeyContentTest {

	@TempDir
	File dir;

	/**
	 * The picked cell, an XQuery key over the picked keys and a key queried from the database (by the report's
	 * company code) make the key content; a configured key that stays empty is reported.
	 */
	@Test
	void keyContentFromCellsQueriesAndDatabase() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("report.home", dir.getPath());
		settings.setProperty("db.driver", "org.postgresql.Driver");
		// The test.pg.url system property overrides the default URL; the test depends on a
		// PostgreSQL server reachable there.
		settings.setProperty("db.url", System.getProperty("test.pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres"));
		settings.setProperty("db.user", "postgres");
		ServerContext server = new ServerContext(settings);
		try {
			// A temporary table exists only in the session that created it, so the Shares query
			// must later reach it through the same reader.
			assertTrue(server.getDbReader().execute("create temp table r2x_company (code text, shares numeric)", null));
			// The code "123" is the company code in the template XML that MappedWorkbooks writes,
			// which is what :STOCK_CODE is bound to.
			assertTrue(server.getDbReader().execute("insert into r2x_company values (?, ?)", Arrays.asList("123", 5000)));
			File rules = new File(dir, "keys.xml");
			// Title is derived from the picked key Name, and Shares comes from the query. Auditor
			// is configured in keys but has no source, so it stays empty and its message is
			// expected.
			Files.write(rules.toPath(), ("<keyRules>"
					+ "<keyItem keyName='Title' title='Title'>upper-case(Name)</keyItem>"
					+ "<queryItem keyName='Shares' title='Shares'>SELECT shares FROM r2x_company WHERE code = :STOCK_CODE</queryItem>"
					+ "<keys><keyInfo keyName='Shares' dataType='number' message='Shares missing'/>"
					+ "<keyInfo keyName='Auditor' message='Auditor missing'/></keys></keyRules>").getBytes(StandardCharsets.UTF_8));
			// Cash 60, Receivables 30 and Assets 90 satisfy both the simple rule (Cash not
			// negative) and the complex rule (60 + 30 = 90).
			File xlsx = MappedWorkbooks.write(new File(dir, "r.xlsx"), 60, 30, 90, "Example Ltd", true);

			ExcelProcessContext ctx = new ExcelProcessContext();
			ctx.setServerContext(server);
			KeyContent keys = new KeyContent();
			keys.setKeyRuleFile(rules.getPath());
			ctx.setKeyContent(keys);
			ctx = new ExcelBridge().fromExcel(new InputSource(xlsx.getPath()), ctx);

			XdmElement root = ctx.getKeyContent().getResultDocument().getDocumentElement();
			assertEquals("Example Ltd", root.element(IQName.get("Name")).getInnerText());
			assertEquals("EXAMPLE LTD", root.element(IQName.get("Title")).getInnerText());
			// The value is parsed as a double, so the check does not depend on how the numeric
			// column is formatted as text.
			assertEquals(5000, Double.parseDouble(root.element(IQName.get("Shares")).getInnerText()));
			String text = ctx.getValidateResult().toText();
			assertTrue(text.contains("Auditor missing"), text);
			// Shares was filled from the table, so its missing-key message must not appear.
			assertFalse(text.contains("Shares missing"), text);
		} finally {
			server.getDbReader().close();
		}
	}
}
