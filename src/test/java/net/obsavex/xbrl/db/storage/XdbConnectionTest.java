/*
 * Tests helpers made from an XdbConnection against the test database: an XdbWriter's currency
 * conversion and dictionary look-up, a MySQL writer's handling of a failed commit, and SQL run
 * with positional and named parameters through an IDbReader and JdbcHelper. Before each test, data
 * resets the USD rate, the LETTERS entries and an empty T_LETTERS table, so results do not depend
 * on earlier runs.
 */
package net.obsavex.xbrl.db.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;

/** The writer's currency and dictionary look-ups, the reader's named-parameter SQL, and JdbcHelper. */
class XdbConnectionTest {
	@BeforeEach
	void data() throws Exception {
		// Deleting before inserting lets the fixture rerun without duplicating the USD rate or the
		// LETTERS codes.
		DbTests.exec("DELETE FROM xdb_exch_rate WHERE currency_code = 'USD'", "DELETE FROM cr_datadict WHERE enum_type = 'LETTERS'",
				"INSERT INTO xdb_exch_rate VALUES ('USD', DATE '2015-12-31', 650)",
				"INSERT INTO cr_datadict (enum_type, enum_code, enum_name, sort_index) VALUES ('LETTERS', '01', 'Alpha', 1), ('LETTERS', '02', 'Beta', 2)",
				"DROP TABLE IF EXISTS T_LETTERS", "CREATE TABLE T_LETTERS (code VARCHAR(10), name VARCHAR(20))");
	}

	@Test
	void writerConvertsCurrenciesAndResolvesDictionaryCodes() throws Exception {
		String path = "src/test/resources/fixtures/basic/test.xbrl";
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		XbrlInstance inst = XbrlHelper.getXbrlInstance(loader.getDocument(path));
		XdbWriter w = DbTests.connection().createDefaultWriter();
		try {
			// 100 USD with the stored USD rate of 650 must give 650, so the rate is applied per
			// 100 units. compareTo is used so that a different BigDecimal scale still matches.
			assertEquals(0, new BigDecimal("650").compareTo(w.toRMB("100", "USD", inst.getContext("I2015"))));
			// The instance's first Cash fact is expected to convert to 60.
			assertEquals(0, new BigDecimal("60").compareTo(w.toRMB(inst.getAllFacts(true).values().stream().flatMap(List::stream)
					.filter(f -> f.getConcept().getName().equals("Cash")).findFirst().get())));
			// Looks up, within LETTERS, the code whose name is Beta, which the fixture set to 02.
			assertEquals("02", w.getEnumCode("LETTERS", "Beta", 0));
		} finally {
			w.close();
		}
	}

	/** A commit that the database refuses reaches the writer's caller. */
	@Test
	void mysqlWriterPassesOnARefusedCommit() throws Exception {
		// The UNIQUE check is deferred, so the duplicate insert succeeds and the violation only
		// surfaces at commit.
		DbTests.exec("DROP TABLE IF EXISTS T_DEFERRED", "CREATE TABLE T_DEFERRED (code VARCHAR(10) UNIQUE DEFERRABLE INITIALLY DEFERRED)");
		MysqlXdbWriter w = new MysqlXdbWriter();
		w.mainConnection = DbTests.jdbc();
		try (Connection c = w.mainConnection; Statement st = c.createStatement()) {
			// Autocommit off keeps the insert in an open transaction, leaving w.commit to end it.
			c.setAutoCommit(false);
			st.execute("INSERT INTO T_DEFERRED VALUES ('A'), ('A')");
			// commit must wrap the database's SQLException in a RuntimeException for the caller.
			assertInstanceOf(SQLException.class, assertThrows(RuntimeException.class, w::commit).getCause());
		}
	}

	@Test
	void readerAndJdbcHelperBindNamedParameters() throws Exception {
		IDbReader reader = DbTests.connection().createReader();
		List<Object> values = new ArrayList<>(List.of("A", "Alpha"));
		// The ? markers are bound from the list in order, and execute is expected to report true.
		assertTrue(reader.execute("INSERT INTO T_LETTERS (code, name) VALUES (?, ?)", values));
		Map<String, Object> params = new HashMap<>();
		params.put("code", "A");
		// The SQL names :CODE while the map key is code, so the match between them is expected to
		// ignore case.
		List<DynaBean> rows = reader.queryByParams("SELECT name FROM T_LETTERS WHERE code = :CODE", params).getRows();
		assertEquals(1, rows.size());
		assertEquals("Alpha", rows.get(0).get("name"));

		// The same named query runs through JdbcHelper on its own connection. The reader's insert
		// must already be visible there, and exactly one row must come back.
		try (Connection c = DbTests.jdbc(); JdbcResult r = new JdbcHelper().executeQuery(c, "SELECT name FROM T_LETTERS WHERE code = :CODE", params)) {
			assertTrue(r.next());
			assertEquals("Alpha", r.getString("name"));
			assertFalse(r.next());
		}
	}
}
