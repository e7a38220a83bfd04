/*
 * Writes one record at a time into a single configured table over JDBC, inserting when no row
 * matches the primary key and otherwise updating. connect opens the connection with auto-commit
 * off, and prepareStatements must then build the INSERT, UPDATE and SELECT statements for the
 * table. saveRecord uses them: queryRecord fetches the existing row by key, CacheTable.process
 * runs over the old and new rows, and insertRecord or updateRecord binds values through
 * setParameter and commits. The prepared statements and primaryColumns are shared state, so
 * saveRecord works only for the table last given to prepareStatements.
 */
package net.obsavex.xbrl.db.storage;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

class DbWriter
{
  /**
   * Replaced on each connect; with auto-commit off, every write commits or rolls back on it
   * explicitly.
   */
  private Connection connection;
  private XdbConnection xdbConnection;
  private PreparedStatement insertStatement;
  private PreparedStatement updateStatement;
  private PreparedStatement selectStatement;
  /**
   * Key column names from the last prepareStatements call; queryRecord and updateRecord bind key
   * parameters in this order, matching the WHERE clauses built there.
   */
  private List<String> primaryColumns;

  DbWriter connect(XdbConnection aXdbConnection)
    throws SQLException, ClassNotFoundException
  {
    this.xdbConnection = aXdbConnection;
    if (this.connection != null) {
      this.connection.close();
    }
    Class.forName(aXdbConnection.getDriverClass());
    this.connection = DriverManager.getConnection(aXdbConnection.getUrl(), aXdbConnection.getUserName(), aXdbConnection.getPassword());

    String dbType = this.connection.getMetaData().getDatabaseProductName().toUpperCase();
    // Oracle sessions get a fixed date format so date values passed as text are read as yyyy-mm-dd
    // hh24:mi:ss.
    if (dbType.contains("ORACLE")) {
      Statement st = this.connection.createStatement();
      try {
        st.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
      }
      finally
      {
        st.close();
      }
    }

    this.connection.setAutoCommit(false);
    return this;
  }

  /**
   * Columns A,B with key A give roughly INSERT INTO T(A,B) VALUES (?,?), UPDATE T SET A = ? ,B = ?
   * WHERE A = ? and SELECT * FROM T WHERE A = ?; the table.columns order here fixes the parameter
   * positions that insertRecord and updateRecord bind.
   */
  boolean prepareStatements(ConfigTable table) throws SQLException {
    List primaryColumns = table.getPrimaryColumns();
    this.primaryColumns = primaryColumns;

    String tableName = table.tableName;
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append("INSERT INTO ").append(tableName).append("(");

    int i = 0;
    for (ConfigColumn column : table.columns) {
      if (i != 0) {
        sqlBuilder.append(",");
      }
      i++;
      sqlBuilder.append(column.getColumnName());
    }

    sqlBuilder.append(") VALUES (");

    i = 0;
    for (ConfigColumn column : table.columns) {
      if (i != 0) {
        sqlBuilder.append(",");
      }
      i++;
      sqlBuilder.append("?");
    }

    sqlBuilder.append(")");
    String insertSQL = sqlBuilder.toString();

    this.insertStatement = this.connection.prepareStatement(insertSQL);

    sqlBuilder.setLength(0);

    sqlBuilder.append("UPDATE ").append(tableName).append(" SET ");
    i = 0;
    for (ConfigColumn column : table.columns) {
      if (i != 0) {
        sqlBuilder.append(",");
      }
      i++;
      sqlBuilder.append(column.getColumnName()).append(" = ? ");
    }

    sqlBuilder.append(" WHERE ");
    i = 0;
    for (String column : (List<String>) primaryColumns) {
      if (i != 0) {
        sqlBuilder.append(" AND ");
      }
      i++;
      sqlBuilder.append(column).append(" = ? ");
    }

    String updateSQL = sqlBuilder.toString();

    this.updateStatement = this.connection.prepareStatement(updateSQL);

    sqlBuilder.setLength(0);

    sqlBuilder.append("SELECT * FROM ").append(tableName).append(" WHERE ");
    i = 0;
    for (String column : (List<String>) primaryColumns) {
      if (i != 0) {
        sqlBuilder.append(" AND ");
      }
      i++;
      sqlBuilder.append(column).append(" = ? ");
    }

    String selectSQL = sqlBuilder.toString();
    this.selectStatement = this.connection.prepareStatement(selectSQL);

    return true;
  }

  /**
   * Reads every column as a string whatever its JDBC type; aValueType is not consulted.
   */
  Object readValue(ResultSet aRs, int i, int aValueType) throws SQLException {
    return aRs.getString(i);
  }

  /**
   * Builds a type text for CacheTable. Codes 1 and 12 are java.sql.Types CHAR and VARCHAR and gain
   * (precision) when display size is nonzero; 2 and 3 are NUMERIC and DECIMAL and gain
   * (precision,scale) when precision is nonzero, e.g. NUMBER(18,2); other types keep just the
   * name.
   */
  String getColumnDefinition(ResultSetMetaData metadata, int columnIndex) throws SQLException
  {
    StringBuilder strBuilder = new StringBuilder(metadata.getColumnTypeName(columnIndex));
    int columnType = metadata.getColumnType(columnIndex);
    switch (columnType) {
    case 1:
    case 12:
      int displaySize = metadata.getColumnDisplaySize(columnIndex);
      int length = metadata.getPrecision(columnIndex);
      if (displaySize != 0) {
        strBuilder.append("(").append(length).append(")");
      }
      break;
    case 2:
    case 3:
      int p = metadata.getPrecision(columnIndex);
      int s = metadata.getScale(columnIndex);
      if (p != 0) {
        strBuilder.append("(").append(p).append(",").append(s).append(")");
      }
    }

    return strBuilder.toString();
  }

  /**
   * Each statement closes in its own try, so one failure still lets the others close.
   */
  void closeStatements()
  {
    if (this.selectStatement != null) {
      try {
        this.selectStatement.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    if (this.insertStatement != null) {
      try {
        this.insertStatement.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    if (this.updateStatement != null)
      try
      {
        this.updateStatement.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
  }

  /**
   * Returns INSERT, UPDATE or NONE when resultFlag is set, null when it is not, and the exception
   * message if any step throws.
   */
  String saveRecord(ConfigTable configTable, Map<String, String> columnMap)
  {
    CacheTable cacheTable = new CacheTable(configTable.tableName, this.xdbConnection);
    try {
      cacheTable.getRows().clear();
      cacheTable.getNewRows().clear();
      // Null means no row matched, or a key column or key value was missing, and leads to an
      // insert.
      CacheRecord oldRecord = queryRecord(cacheTable, configTable, columnMap);
      CacheRecordMem newRecord = new CacheRecordMem();
      int i = 0;
      for (ConfigColumn col : configTable.columns) {
        CacheFieldMem cellField = new CacheFieldMem(col);
        cellField.setColumName(col.getColumnName());
        i++;
        // columnIndex counts from 1 in table.columns order, matching the INSERT and SET parameter
        // positions.
        cellField.columnIndex = i;
        String strValue = columnMap.get(col.getColumnName());
        if (strValue != null)
          cellField.setValue(strValue);
        else {
          // A column missing from columnMap takes its $SYSDATE or $TRUNC(SYSDATE) default if
          // configured; otherwise the field gets no value.
          String defaultValue = resolveDefaultValue(col);
          if (defaultValue != null)
            cellField.setValue(defaultValue);
        }
        newRecord.addField(cellField);
        cacheTable.getNewRows().add(newRecord);
      }
      cacheTable.process();
      // After process, a non-null newRecord.oldRecord means nothing is written and NONE is
      // returned.
      if (oldRecord == null) {
        insertRecord(configTable, newRecord, columnMap);
        if (this.resultFlag)
          return "INSERT";
      }
      else {
        if (newRecord.oldRecord != null) {
          if (this.resultFlag)
            return "NONE";
        }
        else {
          updateRecord(configTable, newRecord, columnMap);
          if (this.resultFlag)
            return "UPDATE";
        }
      }
    }
    catch (Exception ex)
    {
      // Failures, including SQL errors already rolled back below, come back as the message string
      // rather than being thrown.
      ex.printStackTrace();
      return ex.getMessage();
    }
    return null;
  }

	/**
	 * Binds one parameter by column kind. Each replaceMap pair is first applied as text
	 * substitution to non-blank values. Empty values bind as SQL NULL of the column type; decimals
	 * and dates that fail to parse fall back to the raw string, leaving conversion to the driver.
	 */
	protected void setParameter(PreparedStatement st, int i, String value, ConfigColumn column) throws SQLException {
		if ((StringUtils.isNotBlank(value)) && (this.replaceMap != null)
				&& (this.replaceMap.size() > 0)) {
			for (Map.Entry entry : this.replaceMap.entrySet()) {
				value = StringUtils.replace(value, (String) entry.getKey(),
						(String) entry.getValue());
			}
		}

		if (StringUtils.isEmpty(value))
			st.setNull(i, column.getType());
		else if (column.isClob())
			st.setCharacterStream(i, new StringReader(value), value.length());
		else if (column.isDecimal()) {
			try {
				st.setBigDecimal(i, new BigDecimal(value));
			} catch (Throwable e) {
				st.setString(i, value.toString());
			}
		} else if (column.isDate()) {
			try {
				// Values of up to 10 characters are dates: exactly 8 characters parse with
				// yyyyMMdd, the rest with dateFormats; longer values must fit Timestamp.valueOf,
				// yyyy-mm-dd hh:mm:ss[.f].
				if (value.length() <= 10) {
					Date date = null;

					if (value.length() == 8)
						date = DateUtils.parseDate(value, compactDateFormats);
					else {
						date = DateUtils.parseDate(value, dateFormats);
					}

					if (date != null)
						st.setDate(i, new java.sql.Date(date.getTime()));
					else
						st.setNull(i, 91);
				} else {
					st.setTimestamp(i, Timestamp.valueOf(value));
				}
			} catch (Throwable ex) {
				st.setString(i, value.toString());
			}
		} else if (column.isBlob()) {
			ByteArrayInputStream in = null;
			try {
				// Blob content is the UTF-8 bytes of the text value.
				byte[] data = value.getBytes("UTF-8");
				in = new ByteArrayInputStream(data);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			st.setBinaryStream(i, in);
		} else {
			st.setString(i, value.toString());
		}
	}

  /**
   * Binds key values in primaryColumns order, records each result column's upper-cased name and
   * type in cacheTable, and loads only the first matching row. Returns null without querying when
   * a key column is unknown to the table or has no value in columnMap.
   */
  CacheRecord queryRecord(CacheTable cacheTable, ConfigTable configTable, Map<String, String> columnMap) throws SQLException
  {
    PreparedStatement selectStatement = null;
    ResultSet rs = null;
    try
    {
      int i = 0;
      for (String pkColName : this.primaryColumns) {
        String pkColValue = columnMap.get(pkColName);
        ConfigColumn pkColumn = configTable.getColumn(pkColName);
        if ((pkColumn == null) || (pkColValue == null)) return null;
        setParameter(this.selectStatement, ++i, pkColValue, pkColumn);
      }
      rs = this.selectStatement.executeQuery();
      ResultSetMetaData metadata = rs.getMetaData();
      int maxColumnIndex = metadata.getColumnCount();
      String[] oldColNames = new String[maxColumnIndex];
      int[] oldColTypes = new int[maxColumnIndex];
      CacheRecord row;
      CacheField field;
      for (i = 1; i <= maxColumnIndex; i++) {
        oldColNames[(i - 1)] = metadata.getColumnName(i).toUpperCase();
        oldColTypes[(i - 1)] = metadata.getColumnType(i);
        cacheTable.addColumnType(oldColNames[(i - 1)], getColumnDefinition(metadata, i));
      }
      if (rs.next()) {
        row = new CacheRecord();
        for (i = 1; i <= maxColumnIndex; i++) {
          field = new CacheField().setColumName(oldColNames[(i - 1)]).setValueType(oldColTypes[(i - 1)]);

          field.setValue(readValue(rs, i, oldColTypes[(i - 1)]));
          row.addField(field);
        }
        cacheTable.getRows().add(row);
        return row;
      }
    }
    catch (SQLException ex) {
      // Rolls back before rethrowing; a failed rollback is ignored so the original exception
      // propagates.
      ex.printStackTrace();
      try {
        this.connection.rollback();
      } catch (SQLException e2) {
      }
      throw ex;
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (selectStatement != null) {
        selectStatement.close();
      }
    }
    return null;
  }

  void insertRecord(ConfigTable aTable, CacheRecordMem newRecord, Map<String, String> columnMap) throws SQLException {
    try {
      Iterator iterator = newRecord.getFields().iterator();
      while (iterator.hasNext()) {
        CacheFieldMem cellField = (CacheFieldMem)iterator.next();
        // Positions come from each field's columnIndex, so fields must follow the column order
        // used when the INSERT was prepared.
        setParameter(this.insertStatement, cellField.columnIndex, cellField.valueAsString(), cellField.getColumn());
      }
      this.insertStatement.execute();
      // Each record commits on its own; a failure rolls back and rethrows to saveRecord.
      this.connection.commit();
    } catch (SQLException ex) {
      ex.printStackTrace();
      try {
        this.connection.rollback();
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
      throw ex;
    }
  }

  void updateRecord(ConfigTable aTable, CacheRecordMem newRecord, Map<String, String> columnMap) throws SQLException {
    try {
      Iterator iterator = newRecord.getFields().iterator();
      while (iterator.hasNext()) {
        CacheFieldMem cellField = (CacheFieldMem)iterator.next();
        setParameter(this.updateStatement, cellField.columnIndex, cellField.valueAsString(), cellField.getColumn());
      }

      // key parameters follow the SET parameters in the WHERE clause
      int maxIndex = aTable.columns.size();
      // With 5 table columns and keys ID and CODE, the SET binds positions 1 to 5, then ID binds
      // as 6 and CODE as 7; key values come from columnMap, not newRecord.
      for (String pkColName : this.primaryColumns) {
        maxIndex++;
        setParameter(this.updateStatement, maxIndex, columnMap.get(pkColName), aTable.getColumn(pkColName));
      }
      this.updateStatement.execute();
      this.connection.commit();
    } catch (SQLException ex) {
      ex.printStackTrace();
      try {
        this.connection.rollback();
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
      throw ex;
    }
  }

  void closeConnection()
  {
    if (this.connection != null)
      try {
        this.connection.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
  }

  public void setResultFlag(boolean resultFlag)
  {
    // When false, saveRecord returns null instead of INSERT, UPDATE or NONE.
    this.resultFlag = resultFlag;
  }

  /**
   * Only $SYSDATE or $TRUNC(SYSDATE), ignoring case, yield a default: current date-time via
   * XdbLogic.sdfDateTime or current date via XdbLogic.sdf; anything else gives null.
   */
  private String resolveDefaultValue(ConfigColumn column)
  {
    if (column == null)
      return null;
    String cellValue = column.getCellValue();
    if (cellValue == null)
      return null;
    if (!cellValue.startsWith("$"))
      return null;
    String fmt = cellValue.substring(1);
    if ("SYSDATE".equalsIgnoreCase(fmt))
      return XdbLogic.sdfDateTime.format(new Date());
    if ("TRUNC(SYSDATE)".equalsIgnoreCase(fmt)) {
      return XdbLogic.sdf.format(new Date());
    }
    return null;
  }

  /**
   * Tried in order by DateUtils.parseDate for dates not 8 characters long; the first pattern that
   * parses the value wins.
   */
  private static final String[] dateFormats = { 
    "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", 
    "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };
  private static final String[] compactDateFormats = { "yyyyMMdd" };
  /**
   * Text substitutions applied by setParameter before binding; null or empty turns them off.
   */
  private Map<String, String> replaceMap;
  private boolean resultFlag;

  public void setReplaceMap(Map<String, String> replaceMap)
  {
    this.replaceMap = replaceMap;
  }
}
