package org.xbrl.word.common.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.obsavex.xbrl.db.storage.IDbReader;

import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries and procedure calls over JDBC with named parameters (":NAME", matched to the map keys
 * without regard to case). The connection is the one that the settings "db.driver", "db.url",
 * "db.user" and "db.password" name; it is opened on first use and again when it was lost.
 */
public class DbReader implements IDbReader {
	private static final Logger log = LoggerFactory.getLogger(DbReader.class);

	private final String driver;
	private final String url;
	private final String user;
	private final String password;
	private Connection connection;

	public DbReader(Properties settings) {
		this.driver = StringUtils.trimToNull(settings.getProperty("db.driver"));
		this.url = StringUtils.trim(settings.getProperty("db.url"));
		this.user = settings.getProperty("db.user");
		this.password = settings.getProperty("db.password");
		// Fails at construction, so a reader without a URL never exists.
		if (StringUtils.isEmpty(url))
			throw new IllegalArgumentException("db.url is not set");
	}

	protected synchronized Connection getConnection() throws SQLException {
		// isValid waits up to 5 seconds. A lost connection is closed and then opened again.
		if (connection == null || !connection.isValid(5)) {
			if (connection != null)
				close();
			if (driver != null) {
				try {
					// Loads the driver class for drivers that do not register themselves.
					Class.forName(driver);
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver not found: " + driver, e);
				}
			}
			// An empty user is passed as null.
			connection = DriverManager.getConnection(url, StringUtils.isEmpty(user) ? null : user, password);
		}
		return connection;
	}

	public synchronized void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.warn("close: " + e.getMessage());
			}
			// The reference is cleared even when close fails, so the next getConnection opens a
			// fresh connection.
			connection = null;
		}
	}

	/**
	 * Runs a query whose ":NAME" parameters take their values from params; the rows are read into
	 * a disconnected row set with lower-case column labels. Null when the query fails.
	 */
	@Override
	public RowSetDynaClass queryByParams(String sql, Map<String, Object> params) {
		List<String> names = new ArrayList<String>();
		String jdbcSql = parse(sql, names);
		try {
			PreparedStatement st = getConnection().prepareStatement(jdbcSql);
			try {
				bind(st, names, params);
				ResultSet rs = st.executeQuery();
				try {
					// The rows are copied with lower-case names taken from column labels, so the
					// result set can be closed before the row set is used.
					return new RowSetDynaClass(rs, true, true);
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			log.error(sql, e);
			// A failing query gives null, not an exception.
			return null;
		}
	}

	/**
	 * Calls a stored procedure, written as "name(:A, :B)" or in JDBC call escape form.
	 */
	@Override
	public boolean callProcedure(String procedure, Map<String, Object> params) {
		List<String> names = new ArrayList<String>();
		String call = parse(procedure.trim(), names);
		// For example, "p(:A, :B)" becomes "{ call p(?, ?) }".
		if (!call.startsWith("{"))
			call = "{ call " + call + " }";
		try {
			CallableStatement st = getConnection().prepareCall(call);
			try {
				bind(st, names, params);
				st.execute();
				return true;
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			log.error(procedure, e);
			return false;
		}
	}

	/**
	 * Runs a statement with '?' parameters bound in order.
	 */
	@Override
	public boolean execute(String sql, List<Object> values) {
		try {
			PreparedStatement st = getConnection().prepareStatement(sql);
			try {
				// A null list binds nothing.
				for (int i = 0; values != null && i < values.size(); i++)
					setValue(st, i + 1, values.get(i));
				st.execute();
				return true;
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			log.error(sql, e);
			return false;
		}
	}

	/**
	 * Replaces each ":NAME" (a letter, then letters, digits or '_') outside quotes by '?' and
	 * collects the names in order; "::" casts are left alone.
	 */
	static String parse(String sql, List<String> names) {
		StringBuilder sb = new StringBuilder(sql.length());
		// Holds the quote character while inside a quoted string; a doubled quote leaves and
		// re-enters it, so "'a''b'" stays quoted.
		char quote = 0;
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == ':' && i + 1 < n && Character.isLetter(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
					end++;
				names.add(sql.substring(i + 1, end));
				sb.append('?');
				// The loop's own i++ moves past the last character of the name.
				i = end - 1;
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static void bind(PreparedStatement st, List<String> names, Map<String, Object> params)
			throws SQLException {
		// A name used twice is bound twice, once at each position.
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			Object v = null;
			boolean found = false;
			if (params != null) {
				for (Map.Entry<String, Object> e : params.entrySet()) {
					// When two keys differ only in case, which one wins depends on the map's
					// iteration order.
					if (name.equalsIgnoreCase(e.getKey())) {
						v = e.getValue();
						found = true;
						break;
					}
				}
			}
			// A missing value binds SQL NULL after the warning; the statement still runs.
			if (!found)
				log.warn("SQL parameter value not found: " + name);
			setValue(st, i + 1, v);
		}
	}

	private static void setValue(PreparedStatement st, int index, Object v) throws SQLException {
		// A plain java.util.Date is bound as a Timestamp so the time of day is kept. The java.sql
		// types go to setObject as they are.
		if (v == null)
			st.setNull(index, Types.NULL);
		else if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp))
			st.setTimestamp(index, new Timestamp(((Date) v).getTime()));
		else
			st.setObject(index, v);
	}
}
