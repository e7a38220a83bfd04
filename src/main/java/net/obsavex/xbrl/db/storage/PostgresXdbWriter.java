/*
 * Writes XBRL report data into PostgreSQL through one JDBC connection and reads it back.
 * initConnection must run first: it sets mainConnection, currentContext, _autoCommit and
 * largeObjectManager, and probes which optional tables exist; every other method depends on this
 * state. A report id is found or created in XDB_REPORT_INFO, and existing rows for it can be
 * loaded or deleted. Cached records are then inserted or updated, each inside its own savepoint so
 * one bad row does not abort the rest. When row-commit mode is off, LOB columns hold large-object
 * OIDs rather than inline data. Import log rows are written last.
 */
package net.obsavex.xbrl.db.storage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;

/**
 * PostgreSQL 存储模块.
 */
class PostgresXdbWriter extends XdbWriter {
  /** The Constant log2. */
  private static final Logger log2 = LoggerFactory.getLogger(PostgresXdbWriter.class);
  
  /**
   * Set in initConnection only when the connection is a PGConnection. It is used only when
   * _autoCommit is false, since PostgreSQL large objects must be accessed inside a transaction.
   */
  private LargeObjectManager largeObjectManager;    

  @Override
  public String getDBType() {
    return "POSTGRESQL";
  }

  @Override
  XdbWriter initConnection(XdbConnection setup, String reportTypeName, XdbContext ctx) throws SQLException, ClassNotFoundException {
    this.currentContext = ctx;
    // Close the previous connection
    if (mainConnection != null)
      mainConnection.close();
    this.connectionSetup = setup;
    // Row-commit level turns autocommit on. The same flag later decides whether LOB columns are
    // bound inline or through large-object OIDs.
    _autoCommit = setup.getTransactionLevel().isRowCommit();
    varcharLengthInByte = setup.isVarcharLengthInByte();
    varcharAutoScale = setup.getVarcharAutoScale();
    // Initialize the connection parameters
    this.reportType = reportTypeName != null ? reportTypeName.toUpperCase() : null;
    reportIdColumn = setup.getReportIdColumnName();
    // Get the connection to the database
    Class.forName(setup.getDriverClass());
    mainConnection = DriverManager.getConnection(setup.getUrl(), setup.getUserName(), setup.getPassword());
    if (mainConnection instanceof PGConnection) {
      PGConnection pn = (PGConnection)mainConnection;
      // Any Throwable from registering the extra data type is swallowed, so the connection still
      // proceeds and the large-object API is still obtained afterwards.
      try {
      if (currentContext.xdbSetup != null) {
        if (currentContext.xdbSetup.isTraceWordCC()) {
            pn.addDataType("wordcc", WordCC.class);
        }        
      }
      } catch (Throwable t){}
      largeObjectManager = pn.getLargeObjectAPI();
    }
    //ora session
    if(mainConnection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")){
  	  Statement stmt = mainConnection.createStatement();
  	  try {
  		  stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
  	  }finally {
  		  stmt.close(); 
  	  }
  	  }
    // Autocommit is applied before the table probes and metadata loading, so those queries already
    // run in the chosen transaction mode.
    mainConnection.setAutoCommit(_autoCommit);
    initReportTypeHis();
    // These flags gate optional work: hasLogTable and hasLogErrorItemTable make saveLogXbrl2Db and
    // afterLogSaved return early when their tables are missing.
    this.hasVarStockInfoTable = isTableExists("VAR_STOCK_INFO");
    this.hasVarStockReportInfoTable = isTableExists("VAR_STOCK_REPORT_INFO");
    this.hasPropertiesTable = isTableExists("xdb_properties");
    this.hasLogTable = isTableExists("LOG_XBRL2DB");
    this.hasLogErrorItemTable = isTableExists("LOG_XBRL2DB_ERROR_ITEM");
    this.initMeasureMap();
    this.loadProperties();
    initColumnInfo(setup);
    return this;
  }

  @Override
  public void commit() {
    // Commits only when autocommit is off; an SQLException is rethrown unchecked, so callers do
    // not need to declare it.
    try {
      if(!mainConnection.getAutoCommit()) mainConnection.commit();
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }

  }

  @Override
  protected String getXdbSchema() {
    if (currentContext != null && currentContext.xdbSetup != null && !StringUtils.isEmpty(currentContext.xdbSetup.getXdbSchema())) {
      return currentContext.xdbSetup.getXdbSchema();
    }        
    return currentContext != null && currentContext.connection != null ? currentContext.connection.getXdbSchema() : null;
  }

  @Override
  public boolean isTableExists(String tableName) {
    try {
      Boolean result = isTableExists2(tableName, false);
      if (result != null) 
        return result;
    }
    catch (Throwable e) {
      log2.error("check table exists: " + tableName, e);
    }
    PreparedStatement stmt = null;
    boolean exists = false;
    // The savepoint lets a failed lookup be rolled back on its own, without aborting the
    // surrounding transaction.
    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_tab_exists");
    try {
      savepoint.begin();
      if (!StringUtils.isEmpty(getXdbSchema())) {
        stmt = mainConnection.prepareStatement(
            "SELECT count(1) from pg_tables WHERE tablename = lower(?) AND schemaname = lower(?)");
        stmt.setString(1, tableName);
        stmt.setString(2, getXdbSchema());
      }
      else {
        stmt = mainConnection.prepareStatement("SELECT count(1) from pg_tables WHERE tablename = lower(?)");
        stmt.setString(1, tableName);
      }
      ResultSet rs = stmt.executeQuery();
      try {
        // count(1) returns a single row; the OR keeps the result true once any row reports a count
        // above zero.
        while (rs.next()) {
          exists = exists || rs.getInt(1) > 0;
        }
      }
      finally {
        rs.close();
      }
      savepoint.commit();
      return exists;
    }
    catch (SQLException se) {
      savepoint.rollback();
      return false;
    }
    finally {
      try {
        if (stmt != null) stmt.close();
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
  }  
  
  @Override
  long insertReportInfo(XdbContext ctx) throws SQLException {
    // 先到VAR_STOCK_REPORT_INFO表中加载STOCK_CODE对应的值
    Map<String, String> map = new HashMap<String, String>();
    loadVarStockInfo(ctx, map);
    loadVarStockReportInfo(ctx, map);
    if (map.size() > 0) {
      for (Map.Entry<String, String> item : map.entrySet()) {
        ctx.putReportValue(item.getKey().toUpperCase(), item.getValue());
      }
    }    
    // 根据现有参数，加载对应的Report_ID
    long id = findReportId(ctx);
    if (id != 0)
      return id;
    PGSavePoint savepoint = new PGSavePoint(mainConnection);
    PreparedStatement pStmt = null;
    try {
      savepoint.begin();
      boolean hasFileId = useFileIdLookup(ctx);
      // Column names and placeholders are built separately and joined. With only a file id
      // present, the result is "insert into XDB_REPORT_INFO(STOCK_CODE, REPORT_END_DATE,
      // REPORT_TYPE, FILE_NAME, FILE_ID) values(?,?,?,?,?)".
      StringBuilder sql = new StringBuilder();
      StringBuilder cols = new StringBuilder();
      cols.append("insert into XDB_REPORT_INFO(STOCK_CODE, REPORT_END_DATE, REPORT_TYPE, FILE_NAME");
      sql.append(" values(?,?,?,?");
      if (hasFileId) {
        cols.append(", FILE_ID");
        sql.append(",?");
      }
      if (hasCompReportIdValue(ctx)) {
        cols.append(", COMP_REPORT_ID");
        sql.append(",?");        
      }
      if (hasDetailCodeColumn && !StringUtils.isEmpty(ctx.getDetailCode())) {
        cols.append(", DETAIL_CODE");
        sql.append(",?");
      }
      if (hasDataSourceColumn && !StringUtils.isEmpty(ctx.getDataSource())) {
        cols.append(", DATA_SOURCE");
        sql.append(",?");
      }
      cols.append(")").append(sql.toString()).append(")");
      sql = cols;
      pStmt = mainConnection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS); // 生成Report_ID用于后续使用
      // The bindings repeat the four optional conditions in the same order as the SQL builder; if
      // the two sequences diverge, values shift into the wrong placeholders.
      int columnIndex = 1;
      pStmt.setString(columnIndex++, ctx.getStockCode());
      // Date.valueOf accepts only yyyy-[m]m-[d]d text. Anything else throws
      // IllegalArgumentException, which is not caught here and propagates to the caller.
      pStmt.setDate(columnIndex++, java.sql.Date.valueOf(ctx.getReportEndDate()));
      pStmt.setString(columnIndex++, ctx.getReportType());
      // Only the file name part of the instance path is stored.
      pStmt.setString(columnIndex++, IOHelper.getFileName(ctx.xdbReport.getInstanceFileName()));
      if (hasFileId) {
        pStmt.setString(columnIndex++, ctx.getFileId());
      }
      if (hasCompReportIdValue(ctx)) {
        pStmt.setString(columnIndex++, ctx.getCompReportId());                
      }
      if (hasDetailCodeColumn && !StringUtils.isEmpty(ctx.getDetailCode())) {
        pStmt.setString(columnIndex++, ctx.getDetailCode());
      }
      if (hasDataSourceColumn && !StringUtils.isEmpty(ctx.getDataSource())) {
        pStmt.setString(columnIndex++, ctx.getDataSource());
      }
      pStmt.executeUpdate();
      savepoint.commit();
      ResultSet resultSet = null;
      try {
        resultSet = pStmt.getGeneratedKeys();
        if (resultSet.next()) {//use first
          long generatedKey = resultSet.getLong(1);
          // A generated key of 0 is treated as "no key", so control reaches the second lookup.
          if (generatedKey != 0) {
            log2.info("report_id[N] = " + generatedKey);
            return generatedKey;
          }
        }
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
      }
    }
    catch (SQLException e) {
      // The failure is logged and not rethrown, leaving the final findReportId call to decide the
      // result.
      savepoint.rollback();
      log2.error("get report id", e);
    }
    finally {
      if (pStmt != null)
        pStmt.close();
    }
    //再根据现有参数，加载对应的Report_ID
    id = findReportId(ctx);
    return id;
  }

  @Override
  Object readValue(ResultSet rs, int col, int vt) throws SQLException {
    Long oid;
    if(!_autoCommit) {
      switch (vt) {
        
          case Types.CLOB:{
          // getLong reads the OID, and wasNull separates a SQL NULL from a real value, which would
          // otherwise also read as 0.
          oid = rs.getLong(col);
          if (rs.wasNull())
              return null;
          LargeObject lo = largeObjectManager.open(oid, LargeObjectManager.READ);
          // size() is an int and the whole object is read in one call, so the array length equals
          // the stored object size.
          byte[] data = new byte[lo.size()];
          lo.read(data, 0, lo.size());
          lo.close();
          try {
            return new String(data, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          return null;
        }
          case Types.BLOB:{
              oid = rs.getLong(col);
              if (rs.wasNull())
                  return null;
              LargeObject lo = largeObjectManager.open(oid, LargeObjectManager.READ);
              byte[] data = new byte[lo.size()];
              lo.read(data, 0, lo.size());
              lo.close();
              return data;
  }
          default:
              break;
      }
  }
    return rs.getString(col);
  }

  @Override
  public String getColumnType(ResultSetMetaData rsmd, int col) throws SQLException {
    StringBuilder sb = new StringBuilder(rsmd.getColumnTypeName(col));
    switch (rsmd.getColumnType(col)) {
      case Types.DECIMAL:
      case Types.NUMERIC:
        int p = rsmd.getPrecision(col);
        int s = rsmd.getScale(col);
        if (p != 0) {
          sb.append("(").append(p).append(",").append(s).append(")");
        }
        break;
      case Types.VARCHAR:
      case Types.CHAR:
        int size = rsmd.getColumnDisplaySize(col);
        p = rsmd.getPrecision(col);
        if (size != 0) {
          sb.append("(").append(p).append(")");
        }
        break;
    }
    return sb.toString();
  }

  @Override
  void loadRecordsFromTable(long report_id, CacheTable table) throws SQLException
  {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_query_tab");
    try {
      savepoint.begin();
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM ");
      appendSchema(sb);
      // The table name and id column are concatenated into the SQL text; only the report id is a
      // bound parameter.
      sb.append(table.getTableName()).append(" WHERE ").append(reportIdColumn).append(" = ?");
      pStmt = mainConnection.prepareStatement(sb.toString());
      pStmt.setLong(1, report_id);
      rs = pStmt.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();
      int count = rsmd.getColumnCount();
      String[] columnNames = new String[count];
      int[] columnTypes = new int[count];
      // Column names and types are captured once from metadata, and addColumnType registers each
      // column with the table before any rows are read.
      for (int i = 1; i <= count; i++) {
        columnNames[i - 1] = rsmd.getColumnName(i).toUpperCase();
        columnTypes[i - 1] = rsmd.getColumnType(i);
        addColumnType(table, columnNames[i - 1], i, rsmd);
      }
      while (rs.next()) {
        CacheRecord rec = new CacheRecord(reportType);
        for (int i = 1; i <= count; i++) {
          CacheField field = new CacheField().setColumName(columnNames[i - 1]).setValueType(columnTypes[i - 1]);
          // readValue resolves LOB OIDs into contents here when autocommit is off.
          field.setValue(readValue(rs, i, columnTypes[i - 1]));
          rec.addField(field);
        }
        table.getRows().add(rec);
      }
      savepoint.commit();
    }
    catch (SQLException e) {
      savepoint.rollback();
      table.addMessage(e.getMessage());
      currentContext.xdbResults.addError("TABLE: " + table.getTableName() + " REPORT_ID: " + report_id + " " + e.getMessage());
      log2.error("TABLE: " + table.getTableName() + " REPORT_ID: " + report_id + " " + e.getMessage());
      throw e;
    }    
    finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      }
      catch (SQLException e) {
      }
      if (pStmt != null) {
        pStmt.close();
      }
    }
  }

  @Override
  void deleteTableRows(CacheTable table, TransactionLevel transactionLevel) throws SQLException {
    if (transactionLevel == null || transactionLevel == TransactionLevel.Inherited) {
      transactionLevel = this.transactionLevel;
    }

    this.syncAutoCommit(transactionLevel);
    
    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_delete_rows");
    PreparedStatement pstmt = null;
    try {
      savepoint.begin();
      int delcount = 0;
      String sql = getDeleteSQL(table);
      pstmt = mainConnection.prepareStatement(sql);
      // Only root records are deleted, each by id bound to the single placeholder of getDeleteSQL.
      // delcount counts the statements queued, not the rows the database removed; with no root
      // records an empty batch runs and delCount becomes 0.
      for (CacheRecord rec : table.getRows()) {
        if (!rec.isRoot())
          continue;
        pstmt.setLong(1, rec.getId());
        pstmt.addBatch();
        ++delcount;
      }
      pstmt.executeBatch();
      savepoint.commit();
      table.setDelCount(delcount);
    }
    catch (SQLException e) {
      // A failed batch is rolled back and passed on as a TransactionException, so delCount keeps
      // its previous value.
      savepoint.rollback();
      e.printStackTrace();
      throw new TransactionException(transactionLevel, e);
    }
    finally {
      if (pstmt != null)
        pstmt.close();
    }
  }  

  @Override
  protected void appendInsertSQLReturningClause(StringBuilder sb, CacheTable table) {    
    sb.append(" returning ").append(getIdColumn(table));
  }  
  
  /**
   * Does nothing in autocommit mode. Otherwise, for each LOB field it creates a new large object,
   * writes the bytes (BLOB via getBytes2, CLOB as UTF-8 text) and stores the OID on the field,
   * which setValue later binds. Callers run this inside a savepoint, so a rollback also discards
   * the objects created here.
   */
  protected void writeLargeObjects(CacheRecordMem entry) throws SQLException {
    if (_autoCommit) {
        return;
    }
    for (CacheField obj: entry.getFields()) {
        CacheFieldMem field = (CacheFieldMem)obj;
        if (!field.getColumn().isLob()) {
            continue;
        }
        // The OID is reset first so a value left from an earlier attempt is never bound by
        // mistake.
        field.setOid(0);
        String stringValue = "";
        Object value = field.getValue();
        if (field.getColumn().isBlob()) {
            // A null BLOB value or an empty CLOB text skips this field, which keeps oid 0.
            if (value == null) {
                continue;
            }
        }
        else {
            stringValue = field.valueAsString();
            if (StringUtils.isEmpty(stringValue)) {
                continue;
            }
        }
        // Each call allocates a fresh OID, so retrying the same record creates another object
        // rather than reusing the previous one.
        long oid = largeObjectManager.createLO();
        LargeObject obj2 = largeObjectManager.open(oid, LargeObjectManager.WRITE);
        if (field.getColumn().isBlob()) {
            byte[] bytes = field.getBytes2();
            obj2.write(bytes);
        }
        else {
            try {
                byte[] data = stringValue.getBytes("UTF-8");

                obj2.write(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
           
        }
        obj2.close();
        field.setOid(oid);
    }
}
  
  @Override
  void insertRecords(CacheTable table, XdbRecordBuffer saveContext) {
    PreparedStatement stmt = null;
    CacheRecordMem rec = null;
    CacheFieldMem currentField = null;
    this.syncAutoCommit(table.getTransactionLevel());
    // One savepoint object is reused for each record's begin, commit or rollback in both passes.
    PGSavePoint savepoint = new PGSavePoint(mainConnection);
    try {
      stmt = mainConnection.prepareStatement(saveContext.tableName);
      for (CacheRecordMem r : saveContext.getRecordClones()) {
        rec = r;
        // prepareValues runs on every clone before the skip test, so records handled in the second
        // pass are prepared too.
        rec.prepareValues(this.getConnectionSetup());
        // Records with rowId set are left for the update pass; records with oldRecord are skipped
        // by both passes.
        if (rec.oldRecord != null || rec.rowId != 0)
          continue;
        try {
          savepoint.begin();
          // LOBs are written first so their OIDs exist when setValue binds the BLOB columns.
          writeLargeObjects(rec);

          for (CacheField obj : rec.getFields()) {
            CacheFieldMem field = (CacheFieldMem)obj;
            // currentField remembers the field being bound, so an IllegalArgumentException thrown
            // by BigDecimal, Date.valueOf or Timestamp.valueOf can name the offending value.
            currentField = field;
            setValue(stmt, field.columnIndex, field, field.getColumn(), true);
          }
          currentField = null;
          // keyIndex -1 means the statement has no report id column. Otherwise the id goes to
          // keyIndex + 1 because JDBC indexes start at 1, and binding it after the fields makes it
          // win over any field set at the same index.
          if (saveContext.keyIndex != -1) {
            stmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
          }
          stmt.execute();
          fetchGeneratedKey(stmt, rec);
          table.incrementInsCount();
          savepoint.commit();
        }
        catch (IllegalArgumentException e) {
          savepoint.rollback();
          Exception ex = e;
          if (currentField != null) {
            // The bad value and the column's expected data type become an SQLException message
            // that fixInsert receives.
            ex = new java.sql.SQLException("数据格式错误：[" + currentField.getValue() + "], 期望格式："
                + currentField.getColumn().getDataType());
          }
          fixInsert(stmt, rec, table, saveContext, ex);
        }
        catch (SQLException e) {
          savepoint.rollback();
          log2.error(e.getMessage());
          fixInsert(stmt, rec, table, saveContext, e);
        }
      }
      // 跟踪故障用。
      if (!saveContext.hasPendingRecord() && currentContext.xdbSetup != null) {
          if (currentContext.xdbSetup.isTraceWordCC()) {
              traceWordCC(table, saveContext);
          }
      }
    }
    catch (SQLException e) { //创建Insert PrepareStatement 失败
      currentContext.xdbResults.addError(e.getMessage());
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException se) {
          se.printStackTrace();
        }
      }
    }

    // pending存在的情况（Update）
    if (!saveContext.hasPendingRecord())
      return;
    try {
      stmt = mainConnection.prepareStatement(saveContext.alias);
      for (CacheRecordMem r : saveContext.getRecordClones()) {
        rec = r;
        if (rec.oldRecord != null || rec.rowId == 0)
          continue;
        try {
          savepoint.begin();
          for (CacheField obj : rec.getFields()) {
            CacheFieldMem field = (CacheFieldMem)obj;
            currentField = field;
            setValue(stmt, field.columnIndex, field, field.getColumn(), true);
          }
          currentField = null;
          if (saveContext.keyIndex != -1) {
            stmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
          }
          // The row id follows all column placeholders, e.g. with columnCount 10 it is bound at
          // index 11.
          stmt.setLong(saveContext.columnCount + 1, rec.rowId);
          stmt.execute();
          System.out.println(stmt.toString());
        fetchGeneratedKey(stmt, rec);
          // Updated rows are counted through incrementInsCount as well.
          table.incrementInsCount();
          savepoint.commit();
        }
        catch (IllegalArgumentException e) {
          savepoint.rollback();
          Exception ex = e;
          if (currentField != null) {
            ex = new java.sql.SQLException("数据格式错误：[" + currentField.getValue() + "], 期望格式："
                + currentField.getColumn().getDataType());
          }
          fixInsert(stmt, rec, table, saveContext, ex);
        }
        catch (SQLException e) {
          savepoint.rollback();
          log2.error(e.getMessage());
          fixInsert(stmt, rec, table, saveContext, e);
        }
      }
      if (currentContext.xdbSetup != null) {
          if (currentContext.xdbSetup.isTraceWordCC()) {
              traceWordCC(table, saveContext);
          }
      }
    }
    catch (SQLException e) {
      currentContext.xdbResults.addError(e.getMessage());
      log2.error(e.getMessage());
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException se) {
          se.printStackTrace();
        }
      }
    }
  }

  @Override
  protected boolean fixColValues(PreparedStatement stmt, CacheRecordMem rec, CacheTable table, XdbRecordBuffer saveContext) {
    this.syncAutoCommit(table.getTransactionLevel());
    int start = 0;
    int end = 0;
    String numericColumn = null;
    String hash = rec.hash2;        
    if (hash != null && hash.contains("numeric") && hash.contains("character varying")) {
        start = hash.indexOf("\"");
        end = hash.indexOf("\"", start + 1);
        if (start < end) {
            numericColumn = hash.substring(start + 1, end).toUpperCase();
        }
    }
    for (CacheField obj : rec.getFields()) {
      CacheFieldMem field = (CacheFieldMem)obj;
      field.convertValue(saveContext);
      if (numericColumn != null && numericColumn.equals(field.getColumnName())) {
          field.textValue = CacheField.BLANK_MARKER;
          field.setValueType(Types.DECIMAL);
          // This changes the data type on the column object itself, so later binds through that
          // column also see NUMBER.
          field.getColumn().setDataType("NUMBER"); 
      }
      // When the cached value differs from the converted value, the field is added to the table
      // with a back-reference to its record; afterLogSaved writes exactly such fields as error
      // items.
      Object oldv = field.getCachedValue();
      try {
        this.setValue(stmt, field.columnIndex, field, field.getColumn(), false);
        if (oldv != null 
            && oldv != field.getValue() 
            && oldv != CacheField.NO_VALUE_MARKER
            && oldv != null
            && oldv != CacheField.NO_VALUE_MARKER
            && !oldv.equals(field.getValue())) {
          table.addField(field);
          field.record = rec;
        }
      
      }
      catch (SQLException e1) {
        e1.printStackTrace();
      }      
    }

    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_fixColValues");
    // The retry writes LOBs, binds the report id and executes inside its own savepoint; an SQL
    // failure is rolled back and logged as a warning.
    try {
      savepoint.begin();
      writeLargeObjects(rec);
      if (saveContext.keyIndex != -1) {
        stmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
      }
      stmt.execute();
      fetchGeneratedKey(stmt, rec);
      savepoint.commit();
      return true;
    }
    catch (SQLException e1) {
      savepoint.rollback();
      log2.warn(e1.getMessage());      
    }
    return false;
  }

  @Override
  public void setValue(PreparedStatement stmt, int startIndex, ConfigColumn column, Object value) throws SQLException {
    String data = value == null ? null : value.toString();
    if (data == null || data.length() == 0) {
      stmt.setNull(startIndex, column.getType());
    }
    else {
      if (column.isDecimal()) {
        if (StringUtils.isEmpty(data)) {
          stmt.setNull(startIndex, column.getType());
        }
        else {
          stmt.setBigDecimal(startIndex, new BigDecimal(data));
        }
      }
      else if (column.isClob()) {
        stmt.setString(startIndex, data);
      }
      else if (column.isBlob()) {
        
      }
      else {
        if (column.isDate()) {
          if (data.contains(":")) {
            stmt.setTimestamp(startIndex, Timestamp.valueOf(data));
          }
          else {
            stmt.setDate(startIndex, Date.valueOf(data));
          }
        }
        else {
          stmt.setString(startIndex, data);
        }
        
      }
    }
  }

  @Override
  protected void setValue(PreparedStatement stmt, int startIndex, CacheFieldMem field, ConfigColumn column, boolean firstAttempt)
      throws SQLException {
    String data = field.valueAsString();
    if (data == null || data.length() == 0) {
      stmt.setNull(startIndex, column.getType());
    }
    else if (column.isDecimal()) {
      if (StringUtils.isEmpty(data)) {
        stmt.setNull(startIndex, column.getType());
      }
      else {
        stmt.setBigDecimal(startIndex, new BigDecimal(data));
      }
    }
    else if (column.isBlob()) {
        if(_autoCommit) {
              byte[] bytes = field.getBytes2();
              if(bytes == null || bytes.length == 0)
              {
                stmt.setNull(startIndex, Types.VARBINARY);
  }
              else {
                stmt.setBytes(startIndex, bytes);
}            
        }
        else {
            if (field.getOid() != 0)
                stmt.setLong(startIndex, field.getOid());
            else
                stmt.setNull(startIndex, Types.BLOB);
        }
    }
    else {
      if (column.isDate()) {
        if (data.contains(":")) { // HH:
          stmt.setTimestamp(startIndex, Timestamp.valueOf(data));
        }
        else {
          stmt.setDate(startIndex, Date.valueOf(data));
        }
      }
      else {
        stmt.setString(startIndex, data);
      }
    }

  }

  @Override
  void traceWordCC(CacheTable table, XdbRecordBuffer saveContext) {
      if (StringUtils.isEmpty(saveContext.tableComment)) {
          return;
      }        
      this.syncAutoCommit(table.getTransactionLevel());
      PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_row_trace");
      PreparedStatement stmt = null;
      try {
          if (saveContext.dirty) {
              if (saveContext.hasPendingRecord() && !StringUtils.isEmpty(table.alias)) {
                  stmt = mainConnection.prepareStatement(table.alias);
                  // count tracks the qualifying records; with zero, the statement is closed
                  // without running.
                  int count = 0;
                  for (CacheRecordMem rec: saveContext.getRecordClones()) {
                      if (rec.rowId != 0 && rec.getId() != 0) {
                          ++count;
                          stmt.setLong(1, rec.getId());
                          stmt.addBatch();
                      }
                  }
                  if (count > 0) {
                      savepoint.begin();
                      try {
                          stmt.execute();
                          savepoint.commit();
                      }
                      catch (SQLException e) {
                          savepoint.rollback();
                          throw e;
                      }
                  }
                  stmt.close();
              }
          }
          stmt = mainConnection.prepareStatement(saveContext.tableComment);
          for (CacheRecordMem rec: saveContext.getRecordClones()) {
              if (rec.oldRecord != null || rec.getId() == 0) { //oldRecord
                  continue;
              }
              try {
                  savepoint.begin();
                  for (CacheField obj: rec.getFields()) {
                      CacheFieldMem field = (CacheFieldMem)obj;
                      this.setFieldValue(stmt, field.columnIndex, field, field.getColumn(),  true);
                  }
                  if (saveContext.keyIndex != -1) {
                    stmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
                  }                    
                  stmt.setLong(saveContext.columnCount + 1, rec.getId());
                  stmt.execute();
                  savepoint.commit();
              }
              catch (SQLException e) {
                  savepoint.rollback();
                  e.printStackTrace();
              }
          }
      }
      catch (SQLException e) {
          currentContext.xdbResults.addError(e.getMessage());
          e.printStackTrace();
      }
      finally {
          if (stmt != null) {
              try {
                  stmt.close();
              }
              catch (SQLException se) {
                  se.printStackTrace();
              }
          }
      }
  }


  @Override
  void saveLogXbrl2Db(long report_id, XdbContext context, XdbResults results) {
    if (!hasLogTable)
      return;
    String sqlLog =
    "INSERT INTO LOG_XBRL2DB(report_id, stock_code , report_type, report_end_date, xbrl_file_name,"
        + "WORD_FILE_NAME,WORD_FILE_ID, import_start_time, import_end_time, insert_rows, update_rows, delete_rows, error_count, table_count, log_text) "
        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) returning trans_id";
    PreparedStatement stmt = null;
    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_log_xbrl2db");
    try {
      savepoint.begin();
      stmt = mainConnection.prepareStatement(sqlLog);
      stmt.setLong(1, report_id);
      stmt.setString(2, context.getStockCode());
      stmt.setString(3, context.getReportType());
      // The report end date is bound as text here, unlike insertReportInfo, which converts it with
      // Date.valueOf.
      stmt.setString(4, context.getReportEndDate());
      stmt.setString(5, IOHelper.getFileName(context.xdbReport.getInstanceFileName()));
      Object v = context.xdbReport.getParameters().get("WORD_FILE_NAME");
      if (v == null) {
          stmt.setNull(6, Types.VARCHAR);
      }
      else {
          stmt.setString(6, v.toString());
      }
      v = context.xdbReport.getParameters().get("WORD_FILE_ID");
      if (v == null) {
          stmt.setNull(7, Types.BIGINT);
      }
      else {
          // WORD_FILE_ID text is parsed as a long. Non-numeric text throws NumberFormatException,
          // which the SQLException handler does not catch.
          stmt.setLong(7, Long.valueOf(v.toString()));
      }
      stmt.setTimestamp(8, results.createTime);
      stmt.setTimestamp(9, results.getFixTime());
      stmt.setInt(10, results.getInsertCount());
      stmt.setInt(11, results.getUpdateCount());
      stmt.setInt(12, results.getDeleteCount());
      stmt.setInt(13, results.getErrorRowCount());
      stmt.setInt(14, results.getTableCount());
      stmt.setString(15, results.getTotalMessage());
      stmt.execute();
      savepoint.commit();
      // Because the insert has a returning clause, execute produces a result set holding the new
      // trans_id.
      ResultSet rs = stmt.getResultSet();
      try {
          if (rs.next()) {
              results.setTransId(rs.getLong(1));
          }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
    catch (SQLException e) {
      savepoint.rollback();
      log2.error("log xbrl2db", e);
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException se) {
          se.printStackTrace();
        }
      }
    }
  }

  @Override
  void afterLogSaved(long report_id, XdbContext context, XdbResults results) {
    if (!hasLogErrorItemTable)
      return;
    
    String sqlLog =
    "INSERT INTO LOG_XBRL2DB_ERROR_ITEM(trans_id, report_id,table_name, row_id, column_name, xbrl_value, column_value, word_cc, error_text) "
        + "VALUES(?,?,?,?,?,?,?,?,?)";
    PreparedStatement stmt = null;
    PGSavePoint savepoint = new PGSavePoint(mainConnection, "savepoint_log_error_item");
    try {
      savepoint.begin();
      stmt = mainConnection.prepareStatement(sqlLog);
      for (CacheTable table: results.getTables()) {
        List<CacheField> fields = table.getFields();
        if (fields == null || fields.size() == 0) {
            continue;
        }
        for (CacheField field : fields) {
          if (field.record == null) {
            continue;
          }
          stmt.setLong(1, results.getTransId());
          stmt.setLong(2, report_id);
          stmt.setString(3, table.getTableName());
          stmt.setLong(4, field.record.getId());
          stmt.setString(5, field.getColumnName());
          stmt.setString(6, ObjectUtils.toString(field.getValue()));
          stmt.setString(7, ObjectUtils.toString(field.textValue));
          // The category object is bound with setObject; a null category becomes a NULL of type
          // OTHER.
          WordCC wordCC = field.category;
          if (wordCC == null) {
              stmt.setNull(8,  Types.OTHER);
          }
          else {
              stmt.setObject(8, wordCC);
          }
          stmt.setString(9, field.record.hash2);
          stmt.execute();
        }
      }
      savepoint.commit();
    }
    catch (SQLException e) {
      savepoint.rollback();
      e.printStackTrace();
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException se) {
          se.printStackTrace();
        }
      }
    }
  }

  @Override
  public int getIdentifierMaxLen() {
    return 100;
  }

}
