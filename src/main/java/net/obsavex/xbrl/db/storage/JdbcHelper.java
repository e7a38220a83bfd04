/*
 * Runs SQL over a JDBC Connection using named parameters written as :name. It rewrites them to
 * positional ? markers and binds values looked up by upper-cased name in a caller's map.
 * callProcedure, executeQuery and getSqlParams share one character scan: a colon starts a name,
 * and the name ends at a closing parenthesis, a comma, or a character isSpaceChar accepts.
 * executeQuery also expands list parameters whose names end in '?' into several markers, and
 * resolves [NAME] tokens in a data-source string against the same map, recording the result in
 * datasourceCache. jdbcQuery instead takes SQL that is already positional, with an array of
 * values, while the static helpers read column positions, table columns and table existence from
 * metadata. Query methods hand the open statement and result set to a JdbcResult rather than
 * closing them.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.util.Pair;

/**
 * Instance state is globalParams and datasourceCache; only datasourceCache is read or written by
 * the methods here, from executeQuery.
 */
public class JdbcHelper {
	private final static Logger logger = LoggerFactory.getLogger(JdbcHelper.class);
	/**
	 * Substituted by jdbcQuery for a null argument, so its binding loop runs zero times instead of
	 * dereferencing null.
	 */
	private static final String[] EMPTY_PARAMS = new String[] {};
	private Map<String, Object> globalParams;

	public Map<String, Object> getGlobalParams() {
		return globalParams;
	}

	public void setGlobalParams(Map<String, Object> globalParams) {
		this.globalParams = globalParams;
	}

	/**
	 * Binds each list element in order to JDBC's 1-based parameter positions, so element 0 goes to
	 * marker 1; the list length must match the statement's marker count.
	 */
	public static void setParameters(final PreparedStatement stmt, final List<Object> parameters) throws SQLException {
		int size = parameters.size();
		for (int i = 0; i < size; i++) {
			stmt.setObject(i + 1, parameters.get(i));
		}
	}

	/**
	 * Returns the 1-based positions of the columns labelled or named c0 and c1, ignoring case; for
	 * example, columns (id, C1, c0) give (3, 2). With fewer than two columns both stay 0, and if
	 * only one of the two is found the other stays 0.
	 */
	public static Pair<Integer, Integer> getC0C1Index(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int c0 = 0, c1 = 0;
		int columnCount = metaData.getColumnCount();
		if (columnCount >= 2) {
			for (int i = 1; i <= columnCount; i++) {
				// Both the alias (label) and the underlying column name are checked, so either
				// "SELECT x AS c0" or a real column named C0 matches.
				String label = metaData.getColumnLabel(i).toLowerCase();
				String columnName = metaData.getColumnName(i).toLowerCase();
				if ("c0".equals(label) || "c0".equals(columnName)) {
					c0 = i;
				} else if ("c1".equals(label) || "c1".equals(columnName)) {
					c1 = i;
				}
			}
			// When neither name is present, the first two columns are used as c0 and c1.
			if (c0 == 0 && c1 == 0) {
				c0 = 1;
				c1 = 2;
			}
		}
		return new Pair<Integer, Integer>(c0, c1);
	}

	/**
	 * Includes the ideographic space and U+00A0, which Character.isWhitespace does not report for
	 * U+00A0, so the explicit list is needed to end a parameter name at a no-break space.
	 */
	final static char[] WHITESPACE_CHARS = new char[] { '　', ' ', '\t', '\n', '\r', '\u00A0' };
	static {
		// The lookup below is a linear scan, so the sort order does not change any result.
		Arrays.sort(WHITESPACE_CHARS);
	}

	/**
	 * Decides whether a character ends a :name parameter in the SQL scanners; only characters for
	 * which this returns true, plus ')' and ',', terminate a name.
	 */
	static boolean isSpaceChar(char c) {
		// Characters between '0' and '9' exclusive, '-' and '.' return false at once, without the
		// scans below.
		if ((c > '0' && c < '9') || c == '-' || c == '.')
			return false;
		for (int i = 0; i < WHITESPACE_CHARS.length; i++) {
			if (c == WHITESPACE_CHARS[i])
				return true;
		}
		// Covers the remaining Unicode whitespace that the explicit list leaves out.
		if (Character.isWhitespace(c))
			return true;
		return false;
	}

	/**
	 * 调用存储过程
	 */
	public boolean callProcedure(Connection conn, String sql, Map<String, Object> params) {
		// Adds an upper-cased copy of every mixed- or lower-case key into the caller's map,
		// keeping the original key. Parameter names parsed from the SQL are upper-cased, so
		// "startDate" in the map is found as STARTDATE. Iterating over a copy of the key set
		// avoids modifying the map while iterating it.
		for (String key : new ArrayList<String>(params.keySet())) {
			if (!key.equals(key.toUpperCase())) {
				params.put(key.toUpperCase(), params.get(key));
			}
		}
		List<String> sqlParams = new ArrayList<String>();
		sql = sql.trim();
		StringBuilder builder = new StringBuilder();
		// Wraps plain procedure text in JDBC escape syntax unless it already starts with '{'; the
		// closing " }" is added below under the matching test on '}'.
		if (!sql.startsWith("{")) {
			builder.append("{ call ");
		}
		StringBuilder param = new StringBuilder();
		boolean paramNoteStart = false;
		// Example: "pkg.p(:a, :b)" becomes "{ call pkg.p(?, ?) }" with sqlParams [A, B]. Each ':'
		// emits '?' and starts collecting a name, which is not copied into the SQL; the ',' after
		// a, and the ')' after b, end the names and are copied through.
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == ':') {
				builder.append('?');
				paramNoteStart = true;
				param.setLength(0);
				continue;
			}
			if (paramNoteStart) {
				if (c == ')' || c == ',') {
					paramNoteStart = false;
					builder.append(c);
					sqlParams.add(param.toString().toUpperCase());
					continue;
				}
				// A space-like terminator is copied into the SQL, just as ')' and ',' are above.
				if (isSpaceChar(c)) {
					paramNoteStart = false;
					builder.append(c);
					sqlParams.add(param.toString().toUpperCase());
				} else {
					param.append(c);
				}
				continue;
			} else {
				builder.append(c);
			}
		}
		// Flushes a name that runs to the end of the string, for example "... = :id" with nothing
		// after it.
		if (paramNoteStart && param.length() > 0) {
			sqlParams.add(param.toString().toUpperCase());
		}
		if (!sql.endsWith("}")) {
			builder.append(" }");
		}
		String realSql = builder.toString();
		CallableStatement stament = null;
		try {
			stament = conn.prepareCall(realSql);
			// There is one marker per parsed name, so position i+1 matches the i-th name; a name
			// repeated in the SQL is looked up and bound once per occurrence.
			for (int i = 0; i < sqlParams.size(); i++) {
				Object value = params.get(sqlParams.get(i));
				// A name with no value is bound as SQL NULL typed VARCHAR and reported on stderr,
				// and execution still proceeds.
				if (value == null) {
					stament.setNull(i + 1, java.sql.Types.VARCHAR);
					System.err.println("SQL Param value not found: " + sqlParams.get(i));
					System.err.println("SQL: " + sql);
				} else if (value instanceof String) {
					stament.setString(i + 1, (String) value);
				} else if (value instanceof BigDecimal) {
					stament.setBigDecimal(i + 1, (BigDecimal) value);
				} else if (value instanceof Integer) {
					stament.setInt(i + 1, (Integer) value);
				} else if (value instanceof Long) {
					stament.setLong(i + 1, (Long) value);
				} else if (value instanceof java.sql.Timestamp) {
					stament.setTimestamp(i + 1, (java.sql.Timestamp) value);
				} else if (value instanceof Date) {
					// A java.util.Date is converted to java.sql.Date through its epoch
					// milliseconds.
					stament.setDate(i + 1, new java.sql.Date(((Date) value).getTime()));
				} else if (value instanceof java.sql.Date) {
					stament.setDate(i + 1, (java.sql.Date) value);
				} else if (value instanceof java.sql.Timestamp) {
					stament.setTimestamp(i + 1, (java.sql.Timestamp) value);
				} else if (value instanceof Double) {
					stament.setDouble(i + 1, (Double) value);
				} else if (value instanceof Float) {
					stament.setFloat(i + 1, (Float) value);
				} else if (value instanceof Short) {
					stament.setShort(i + 1, (Short) value);
				} else {
					stament.setString(i + 1, value.toString());
				}
			}
			// Returns true once execute completes without throwing; any SQLException is printed
			// and the method falls through to return false.
			stament.execute();
			return true;
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
			// The statement is closed whether execution succeeded or failed; a failure while
			// closing is only printed.
			if (stament != null) {
				try {
					stament.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * 获取表的所有列
	 */
	public Set<String> getTableColumns(String tableName, Connection conn) {
		Set<String> cols = new HashSet<>();
		StringBuilder builder = new StringBuilder();
		// The always-false condition returns no rows, but the result-set metadata still describes
		// every column of the table.
		builder.append("SELECT * FROM ").append(tableName).append(" WHERE 1 = 2");
		String sql = builder.toString();
		PreparedStatement stament = null;
		ResultSet rs = null;
		try {
			stament = conn.prepareStatement(sql);
			rs = stament.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int count = metaData.getColumnCount();
			for (int i = 0; i < count; i++) {
				// Metadata columns are 1-based, hence i + 1; names are upper-cased, so callers
				// should test membership with upper-case names.
				cols.add(metaData.getColumnName(i + 1).toUpperCase());
			}
		} catch (SQLException e) {
			System.err.println(sql);
			System.err.println("DbReader:" + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					rs = null;
				}
			}
			if (stament != null) {
				try {
					stament.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns null, not an empty set, both when the table has no columns and when the query
		// throws.
		return (cols.size() > 0) ? cols : null;
	}

	/**
	 * Maps the driver's product name, lower-cased, to one of four keys; any name not matched falls
	 * back to "mysql".
	 */
	private static String getDatabaseType(DatabaseMetaData dbMetaData) throws SQLException {
		String databaseProductName = dbMetaData.getDatabaseProductName();
		databaseProductName = databaseProductName.toLowerCase();
		logger.debug("database product name: '{}'", databaseProductName);

		String databaseType = "mysql";
		// Tests run in order, so a name containing "oracle" wins even if it also contains "dm";
		// "dm" is matched as a substring anywhere in the name.
		if (databaseProductName.contains("oracle")) {
			databaseType = "oracle";
		} else if (databaseProductName.contains("postgresql")) {
			databaseType = "postgres";
		} else if (databaseProductName.contains("dm")) {
			databaseType = "dm";
		}
		return databaseType;
	}

	/**
	 * Restricts the getTables lookup to plain tables, so views and other object types with the
	 * same name do not count.
	 */
	public static String[] JDBC_METADATA_TABLE_TYPES = { "TABLE" };

	/**
	 * 判断指定表是否已经存在。
	 * 
	 * @return 如果表存在且有效则返回true,否则false.
	 */
	public static boolean isTableExists(String tableName, Connection conn) {
		try {
			// Any exception from the metadata lookup is logged and the method returns true, so a
			// failed check reports the table as present.
			final DatabaseMetaData dbMetaData = conn.getMetaData();
			ResultSet rs = null;
			final String databaseType = getDatabaseType(dbMetaData);
			// The name pattern must match the stored identifier's case: lower for PostgreSQL,
			// upper for Oracle and DM, and unchanged for MySQL.
			if ("postgres".equals(databaseType)) {
				// tableName pattern - a table name pattern; must match the
				// table name as it is stored in the database
				tableName = tableName.toLowerCase();
			} else if ("oracle".equals(databaseType)) {
				tableName = tableName.toUpperCase();
			} else if ("dm".equals(databaseType)) {
				tableName = tableName.toUpperCase();
			}
			// Under the JDBC contract, null catalog and schema do not narrow the search, so a
			// table with this name in any schema visible to the connection matches.
			String catalog = null;
			String schema = null;
			try {
				// note that some drivers may not support schema parameter in
				// case of e.g. oracle
				rs = dbMetaData.getTables(catalog, schema, tableName, JDBC_METADATA_TABLE_TYPES);
				// True when at least one matching table row exists; the result set is closed in
				// the finally block either way.
				return rs.next();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
					logger.error("Error closing meta data tables", e);
				}
			}
		} catch (Exception e) {
			logger.error("couldn't check if tables are already present using metadata: " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Same as the four-argument form with no data-source template, so the [NAME] substitution step
	 * is skipped.
	 */
	public JdbcResult executeQuery(final Connection conn, final String sql, final Map<String, Object> params) {
		return this.executeQuery(conn, sql, params, null);
	}

	/**
	 * 执行指定的查询语句。
	 */
	public JdbcResult executeQuery(final Connection conn, final String sql, final Map<String, Object> params,
			final String dataSource) {
		// On SQL failure the returned JdbcResult carries no statement or rows, so callers must
		// check it rather than expect an exception.
		final JdbcResult readerResult = new JdbcResult();
		boolean success = true;
		long start = System.currentTimeMillis();
		String realSql = sql;
		try {
			// Adds upper-cased copies of keys to the caller's map, as in callProcedure, so names
			// parsed from the SQL find their values.
			for (String key : new ArrayList<String>(params.keySet())) {
				if (!key.equals(key.toUpperCase())) {
					params.put(key.toUpperCase(), params.get(key));
				}
			}

			// Strips this exact to_date wrapper, so :report_end_date is bound directly with
			// whatever type its map value has; spacing or case variants are not rewritten.
			if (sql.contains("to_date(:report_end_date,'yyyy-mm-dd')")) {
				realSql = StringUtils.replace(sql, "to_date(:report_end_date,'yyyy-mm-dd')", ":report_end_date");
			}
			String realDataSource = dataSource;
			// Replaces each [NAME] token with the map value of NAME, upper-cased. For example,
			// "db_[org]" with ORG = "A1" becomes "db_A1". The loop re-searches after each
			// replacement and stops when no ']' follows the first '['.
			if (!StringUtils.isEmpty(realDataSource) && realDataSource.contains("[")) {
				String sqlSource = realDataSource;
				int pos1 = realDataSource.indexOf("[");
				int pos2 = realDataSource.indexOf("]");
				while (pos2 > pos1) {
					// Token names are upper-cased to match the upper-cased keys added above.
					String name = realDataSource.substring(pos1 + 1, pos2).toUpperCase().toUpperCase();
					String oldName = realDataSource.substring(pos1, pos2 + 1);
					String value = null;
					if (params.containsKey(name)) {
						Object pValue = params.get(name);
						if (pValue != null) {
							value = pValue.toString();
						}
					}
					// A missing or null value removes the token entirely, so "db_[x]" with no X
					// resolves to "db_".
					if (value == null) {
						value = "";
					}
					realDataSource = StringUtils.replace(realDataSource, oldName, value);
					pos1 = realDataSource.indexOf("[");
					pos2 = realDataSource.indexOf("]");
				}
				// Keeps the latest resolution per template and logs only when it is new or differs
				// from the cached one; templates that resolve to themselves are not cached.
				if (!StringUtils.equals(sqlSource, realDataSource)) {
					if (datasourceCache == null) {
						datasourceCache = new HashMap<String, String>();
						datasourceCache.put(sqlSource, realDataSource);
						logger.info("query datasource: " + sqlSource + " ->" + realDataSource);
					} else if (!StringUtils.equals(datasourceCache.get(sqlSource), realDataSource)) {
						datasourceCache.put(sqlSource, realDataSource);
						logger.info("query datasource: " + sqlSource + " ->" + realDataSource);
					}
				}
			}
			List<String> sqlParams = new ArrayList<String>();
			Map<String, String> sqlParamValues = null;
			// Created only under debug logging; later code guards its use with debugEnabled or a
			// null check.
			boolean debugEnabled = logger.isDebugEnabled();
			if (debugEnabled) {
				sqlParamValues = new HashMap<String, String>();
			}
			StringBuilder builder = new StringBuilder();
			StringBuilder param = new StringBuilder();
			boolean paramNoteStart = false;
			// Same scan as callProcedure, producing realSql2 and the ordered name list, with list
			// expansion added for names ending in '?'.
			for (int i = 0; i < realSql.length(); i++) {
				char c = realSql.charAt(i);
				if (c == ':') {
					builder.append('?');
					paramNoteStart = true;
					param.setLength(0);
					continue;
				}
				if (paramNoteStart) {
					if (c == ')' || c == ',') {
						paramNoteStart = false;
						String pName = param.toString().toUpperCase();
						sqlParams.add(pName);
						// a list parameter expands to one placeholder per element
						if (pName.endsWith("?")) {
							// Example: "id in (:IDS?)" with IDS? = [7, 8, 9] emits "?" at the
							// colon and then ",?,?" here before the ')', giving "(?,?,?)". The
							// binding loop below then fills three consecutive positions from the
							// list.
							Object value = params.get(pName);
							if (value != null) {
								if (value instanceof List) {
									List<Object> valueList = (List<Object>) value;
									for (int k = 1; k < valueList.size(); k++) {
										builder.append(",?");
									}
								}
							}
						}
						builder.append(c);
						continue;
					}
					// Names ended by a space-like character are never list-expanded, because the
					// expansion happens only in the ')' or ',' branch above.
					if (isSpaceChar(c)) {
						paramNoteStart = false;
						builder.append(c);
						sqlParams.add(param.toString().toUpperCase());
						continue;
					} else {
						param.append(c);
						continue;
					}
				} else {
					builder.append(c);
				}
			}
			// A name running to the end of the SQL is recorded, but it gets no list expansion.
			if (paramNoteStart && param.length() > 0) {
				sqlParams.add(param.toString().toUpperCase());
			}
			String realSql2 = builder.toString();
			PreparedStatement stament = null;
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(realSql);
					logger.debug(Jackson2Helper.fromObject(params));
				}
				stament = conn.prepareStatement(realSql2);
				// Kept apart from i because a list value consumes several marker positions while
				// occupying only one entry in sqlParams.
				int index = 1;
				for (int i = 0; i < sqlParams.size(); i++) {
					String key = sqlParams.get(i);
					Object value = params.get(key);
					if (value == null && !params.containsKey(key)) {
						if (debugEnabled) {
							try {
								String sValue = (value == null) ? "NULL" : value.toString();
								logger.debug(key + " = " + sValue);
								if (value instanceof List) {
									sqlParamValues.put(key, Arrays.toString(((List) value).toArray()));
								}
							} catch (Exception dex) {
								logger.error("dbReader fomat params:", dex);
							}
						}
					}
					// A missing REPORT_MARK_DATE falls back to the REPORT_END_DATE value.
					if (value == null && "REPORT_MARK_DATE".equals(key)) {
						value = params.get("REPORT_END_DATE");
					}
					// An unresolved name is bound as VARCHAR NULL with a warning, and the query
					// still runs.
					if (value == null) {
						stament.setNull(index++, java.sql.Types.VARCHAR);
						logger.warn("SQL: " + realSql);
						logger.warn("SQL param " + key + " value not found");
					} else if (value instanceof String) {
						stament.setString(index++, (String) value);
					} else if (value instanceof BigDecimal) {
						stament.setBigDecimal(index++, (BigDecimal) value);
					} else if (value instanceof Integer) {
						stament.setInt(index++, (Integer) value);
					} else if (value instanceof Long) {
						stament.setLong(index++, (Long) value);
					} else if (value instanceof java.sql.Timestamp) {
						stament.setTimestamp(index++, (java.sql.Timestamp) value);
					} else if (value instanceof Date) {
						stament.setDate(index++, new java.sql.Date(((Date) value).getTime()));
					} else if (value instanceof java.sql.Date) {
						stament.setDate(index++, (java.sql.Date) value);
					} else if (value instanceof java.sql.Timestamp) {
						stament.setTimestamp(index++, (java.sql.Timestamp) value);
					} else if (value instanceof Double) {
						stament.setDouble(index++, (Double) value);
					} else if (value instanceof Float) {
						stament.setFloat(index++, (Float) value);
					} else if (value instanceof Short) {
						stament.setShort(index++, (Short) value);
					} else if (value instanceof List) {
						List<Object> valueList = (List<Object>) value;
						for (int k = 0; k < valueList.size(); k++) {
							Object pValue = valueList.get(k);
							if (pValue instanceof String) {
								stament.setString(index++, (String) pValue);
							} else if (pValue instanceof BigDecimal) {
								stament.setBigDecimal(index++, (BigDecimal) pValue);
							} else if (pValue instanceof Integer) {
								stament.setInt(index++, (Integer) pValue);
							} else if (pValue instanceof Long) {
								stament.setLong(index++, (Long) pValue);
							} else if (pValue instanceof java.sql.Timestamp) {
								stament.setTimestamp(index++, (java.sql.Timestamp) pValue);
							} else if (pValue instanceof Date) {
								stament.setDate(index++, new java.sql.Date(((Date) pValue).getTime()));
							} else if (pValue instanceof java.sql.Date) {
								stament.setDate(index++, (java.sql.Date) pValue);
							} else if (pValue instanceof java.sql.Timestamp) {
								stament.setTimestamp(index++, (java.sql.Timestamp) pValue);
							} else if (pValue instanceof Double) {
								stament.setDouble(index++, (Double) pValue);
							} else if (pValue instanceof Float) {
								stament.setFloat(index++, (Float) pValue);
							} else if (pValue instanceof Short) {
								stament.setShort(index++, (Short) pValue);
							} else {
								stament.setString(index++, pValue.toString());
							}
						}
					} else {
						stament.setString(index++, value.toString());
					}
				}
				if (logger.isDebugEnabled() && sqlParamValues != null) {
					for (Map.Entry<String, String> pEntry : sqlParamValues.entrySet()) {
						logger.debug(pEntry.getKey() + " = " + pEntry.getValue());
					}
				}
				// The statement and result set are stored in the JdbcResult and not closed here,
				// so closing them is left to whoever holds the result.
				ResultSet rs = stament.executeQuery();
				readerResult.setStatement(stament);
				readerResult.setRows(rs);
			} catch (SQLException e) {
				// Only the SQL text and message are logged; the partly prepared statement is not
				// stored in the result.
				success = false;
				logger.error("SQL:" + realSql + "\r\n" + e.getMessage());
			}
			return readerResult;
		} finally {
			// Elapsed time is logged only for successful runs with debug enabled; realSql here is
			// the text before placeholder rewriting.
			if (success && logger.isDebugEnabled()) {
				long finish = System.currentTimeMillis();
				logger.debug("Elapse: " + (finish - start) + "ms, execute " + realSql);
			}
		}
	}

	/**
	 * 执行指定的查询语句。
	 */
	public JdbcResult jdbcQuery(Connection conn, String sql, Object[] params) {
		// The SQL is used as given, so it must already contain positional ? markers; no name
		// parsing or key upper-casing happens here.
		params = (params == null) ? EMPTY_PARAMS : params;
		JdbcResult readerResult = new JdbcResult();
		boolean success = true;
		long start = System.currentTimeMillis();
		try {
			Map<String, String> sqlParamValues = null;
			if (logger.isDebugEnabled()) {
				sqlParamValues = new HashMap<String, String>();
			}
			PreparedStatement stament = null;
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(sql);
					logger.debug(Jackson2Helper.fromObject(params));
				}
				stament = conn.prepareStatement(sql);
				int index = 1;
				// Array element i binds to the next free position; a null element binds VARCHAR
				// NULL and consumes one position.
				for (int i = 0; i < params.length; i++) {
					Object value = params[i];
					if (value == null) {
						stament.setNull(index++, java.sql.Types.VARCHAR);
						continue;
					}
					if (value instanceof String) {
						stament.setString(index++, (String) value);
					} else if (value instanceof BigDecimal) {
						stament.setBigDecimal(index++, (BigDecimal) value);
					} else if (value instanceof Integer) {
						stament.setInt(index++, (Integer) value);
					} else if (value instanceof Long) {
						stament.setLong(index++, (Long) value);
					} else if (value instanceof java.sql.Timestamp) {
						stament.setTimestamp(index++, (java.sql.Timestamp) value);
					} else if (value instanceof Date) {
						stament.setDate(index++, new java.sql.Date(((Date) value).getTime()));
					} else if (value instanceof java.sql.Date) {
						stament.setDate(index++, (java.sql.Date) value);
					} else if (value instanceof java.sql.Timestamp) {
						stament.setTimestamp(index++, (java.sql.Timestamp) value);
					} else if (value instanceof Double) {
						stament.setDouble(index++, (Double) value);
					} else if (value instanceof Float) {
						stament.setFloat(index++, (Float) value);
					} else if (value instanceof Short) {
						stament.setShort(index++, (Short) value);
					} else if (value instanceof List) {
						List<Object> valueList = (List<Object>) value;
						for (int k = 0; k < valueList.size(); k++) {
							Object pValue = valueList.get(k);
							if (pValue instanceof String) {
								stament.setString(index++, (String) pValue);
							} else if (pValue instanceof BigDecimal) {
								stament.setBigDecimal(index++, (BigDecimal) pValue);
							} else if (pValue instanceof Integer) {
								stament.setInt(index++, (Integer) pValue);
							} else if (pValue instanceof Long) {
								stament.setLong(index++, (Long) pValue);
							} else if (pValue instanceof java.sql.Timestamp) {
								stament.setTimestamp(index++, (java.sql.Timestamp) pValue);
							} else if (pValue instanceof Date) {
								stament.setDate(index++, new java.sql.Date(((Date) pValue).getTime()));
							} else if (pValue instanceof java.sql.Date) {
								stament.setDate(index++, (java.sql.Date) pValue);
							} else if (pValue instanceof java.sql.Timestamp) {
								stament.setTimestamp(index++, (java.sql.Timestamp) pValue);
							} else if (pValue instanceof Double) {
								stament.setDouble(index++, (Double) pValue);
							} else if (pValue instanceof Float) {
								stament.setFloat(index++, (Float) pValue);
							} else if (pValue instanceof Short) {
								stament.setShort(index++, (Short) pValue);
							} else {
								stament.setString(index++, pValue.toString());
							}
						}
					} else {
						stament.setString(index++, value.toString());
					}
				}
				if (logger.isDebugEnabled() && sqlParamValues != null) {
					for (Map.Entry<String, String> pEntry : sqlParamValues.entrySet()) {
						logger.debug(pEntry.getKey() + " = " + pEntry.getValue());
					}
				}
				// As in executeQuery, the caller receives the open statement and rows inside the
				// JdbcResult.
				ResultSet rs = stament.executeQuery();
				readerResult.setStatement(stament);
				readerResult.setRows(rs);
			} catch (SQLException e) {
				success = false;
				logger.error("SQL:" + sql + "\r\n" + e.getMessage());
			}
			return readerResult;
		} finally {
			if (success && logger.isDebugEnabled()) {
				long finish = System.currentTimeMillis();
				logger.debug("Elapse: " + (finish - start) + "ms, execute " + sql);
			}
		}
	}

	/**
	 * Runs the shared :name scan without binding anything and returns a list whose element 0 is
	 * the rewritten SQL with ? markers, followed by the upper-cased names in order. For example,
	 * "a = :x and b = :y" gives ["a = ? and b = ?", X, Y].
	 */
	public List<String> getSqlParams(String sql) {
		List<String> sqlParams = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		StringBuilder param = new StringBuilder();
		boolean paramNoteStart = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == ':') {
				builder.append('?');
				paramNoteStart = true;
				param.setLength(0);
				continue;
			}
			if (paramNoteStart) {
				if (c == ')' || c == ',') {
					paramNoteStart = false;
					builder.append(c);
					sqlParams.add(param.toString().toUpperCase());
					continue;
				}
				if (isSpaceChar(c)) {
					paramNoteStart = false;
					builder.append(c);
					sqlParams.add(param.toString().toUpperCase());
				} else {
					param.append(c);
				}
				continue;
			} else {
				builder.append(c);
			}
		}
		if (paramNoteStart && param.length() > 0) {
			sqlParams.add(param.toString().toUpperCase());
		}
		// The builder is empty only when the input is empty, in which case element 0 holds the
		// input as given.
		if (builder.length() == 0) {
			sqlParams.add(0, sql);
		} else {
			sqlParams.add(0, builder.toString());
		}
		return sqlParams;
	}

	/**
	 * Maps each data-source template to its latest resolved string; it is created lazily on the
	 * first resolution that changes the text.
	 */
	private Map<String, String> datasourceCache;
}
