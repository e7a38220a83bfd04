/*
 * Runs one query with named parameters against a PostgreSQL server, whose URL the test.pg.url
 * system property can set, and expects a failing query to return null.
 */
package org.xbrl.word.common.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.junit.jupiter.api.Test;

/** Named parameters against the local PostgreSQL: casts and quoted text are no parameters, names ignore case. */
class DbReaderTest {

	@Test
	void namedParameters() {
		Properties p = new Properties();
		p.setProperty("db.driver", "org.postgresql.Driver");
		p.setProperty("db.url", System.getProperty("test.pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres"));
		p.setProperty("db.user", "postgres");
		DbReader reader = new DbReader(p);
		try {
			RowSetDynaClass rs = reader.queryByParams(
					"select :a::int + :B::int as Total, ':a' as lit, :a::text || :missing::text as again", Map.of("A", 2, "b", 3));
			assertNotNull(rs);
			DynaBean row = (DynaBean) rs.getRows().get(0);
			assertEquals(5, ((Number) row.get("total")).intValue());
			assertEquals(":a", row.get("lit"));
			assertNull(row.get("again"));
			assertNull(reader.queryByParams("select * from no_such_table where x = :x", Map.of("x", 1)));
		} finally {
			reader.close();
		}
	}
}
