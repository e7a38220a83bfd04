/*
 * Keeps MySQL table structures in step with column definitions loaded from spreadsheet sources.
 * openConnection assigns syncConnection and fills properties and headerColumns from
 * xdb_properties; the create and alter methods then use that connection and state. sync builds an
 * XdbConfig, syncConfig merges each key's tables into one deduplicated column list, and syncTable
 * either creates the table when information_schema has no match or adds and widens columns one
 * ALTER at a time. changeDataType maps Oracle-style type names to MySQL ones for every generated
 * statement, getColumnTypeAsOracle maps them back, and two estimators size a row from the mapped
 * types.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.lang.Int32;

/**
 * MySQL 表结构同步
 *
 */
public class XdbMySQLSync extends XdbSync {
  private static final Logger logger = LoggerFactory.getLogger(XdbMySQLSync.class);

  /**
   * The same settings object is also kept in xdbConnection, which the methods here read for the
   * URL, schema, id and report id column names, row format and the VARCHAR-to-TEXT threshold.
   */
  public XdbMySQLSync(XdbConnection conn) throws IOException {
    super(conn);
    xdbConnection = conn;
  }

  /**
   * Only reads xdb_properties when it exists. Property names are trimmed and
   * uppercased. An empty value falls back to the default column, and blank names are skipped.
   * headerColumns always includes the report id column plus the TABLE_HEADER_COLUMNS list, even when
   * the query fails.
   */
  void loadExtendedColumns() {
    if (!propertiesTableExists)
      return;

    PreparedStatement ps = null;
    try {
      // Every row is read; because names are trimmed and uppercased before put, rows whose names
      // differ only in case or surrounding spaces land on the same key.
      ps = syncConnection.prepareStatement("SELECT property_name, property_value, property_default_value FROM xdb_properties");
      ResultSet rs = ps.executeQuery();
      try {
        while (rs.next()) {
          String name = rs.getString(1);
          // isEmpty skips only null and zero-length names, so a name made only of spaces still
          // passes this check.
          if (StringUtils.isEmpty(name))
            continue;
          String value = rs.getString(2);
          // When property_value is null or empty, property_default_value is stored instead, and
          // that may itself be null.
          if (StringUtils.isEmpty(value))
            value = rs.getString(3);
          // 转换为大写
          properties.put(name.trim().toUpperCase(), value);
        }
      }
      finally {
        rs.close();
      }
    }
    catch (SQLException e1) {
      e1.printStackTrace();
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

    // The report id name is added exactly as configured, while the names from TABLE_HEADER_COLUMNS
    // are uppercased. StringUtils.split drops empty tokens, so "code,,name" adds CODE and NAME.
    headerColumns.add(xdbConnection.getReportIdColumnName());
    String columns = properties.get("TABLE_HEADER_COLUMNS");
    if (!StringUtils.isEmpty(columns)) {
      for (String c : StringUtils.split(columns, ',')) {
        headerColumns.add(c.trim().toUpperCase());
      }
    }
  }

  /**
   * Called after a failed lookup, CREATE TABLE or trace CREATE; it commits only when auto-commit
   * is off, and a commit failure is only printed.
   */
  private void commitIfNeeded() {
    try {
      // 非自动提交时手动提交
      if(!syncConnection.getAutoCommit())
      {
        syncConnection.commit();
      }
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts matching rows in information_schema.TABLES, comparing against the lowercased name. When
   * no schema is configured, a table with this name in any schema makes the result true.
   */
  public boolean isTableExists(String tableName) {
    PreparedStatement ps = null;
    try {
      if (!StringUtils.isEmpty(xdbConnection.getXdbSchema())) {
        ps = syncConnection.prepareStatement(
            "SELECT count(1) from information_schema.TABLES WHERE table_name = lower(?) AND table_schema = lower(?)");
        ps.setString(1, tableName);
        ps.setString(2, xdbConnection.getXdbSchema());
      }
      else {
        ps = syncConnection.prepareStatement(
            "SELECT count(1) from information_schema.TABLES WHERE table_name = lower(?)");
        ps.setString(1, tableName);
      }
      ResultSet rs = ps.executeQuery();
      try {
        if (rs.next()) {
          return rs.getInt(1) > 0;
        }
      }
      finally {
        rs.close();
      }
      return false;
    }
    catch (SQLException e) {
      // An SQL failure falls through to return false, so checkTab reports the table as missing and
      // syncTable goes on to try CREATE TABLE.
      commitIfNeeded();
    }
    finally {
      if (ps != null) {
        try {
          ps.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  //打开Connection对象
  @Override
  boolean openConnection() {
    try {
      // A missing driver class is only printed; getConnection is still tried and decides the
      // result.
      Class.forName(xdbConnection.getDriverClass());
    }
    catch (ClassNotFoundException e1) {
      e1.printStackTrace();
    }
    try {
      // On failure the method returns before the property lookup, so properties and headerColumns
      // stay as they were.
      syncConnection = DriverManager.getConnection(xdbConnection.getUrl(), xdbConnection.getUserName(), xdbConnection.getPassword());
    }
    catch (SQLException e1) {
      e1.printStackTrace();
      return false;
    }

    // propertiesTableExists must be set before loadExtendedColumns runs, because that method
    // returns early when propertiesTableExists is false.
    propertiesTableExists = isTableExists("xdb_properties");
    loadExtendedColumns();
    return true;
  }

  /**
   * 同步EXCEL的配置
   *
   * @param config 配置
   */
  @Override
  boolean syncConfig(XdbConfig config) {
    //循环excel配置表格的信息
    for (String key : config.getTableNames()) {
      //需要遍历的表
      List<ConfigTable> tables = config.getConfigTable(key);
      // Keys with no tables are skipped. The tables under one key become a single table: their
      // columns are merged, and the last table and last column seen are what get passed to
      // syncTable.
      if (tables != null && tables.size() > 0) {
        ConfigTable table = null;
        ConfigColumn configColumn = null;
        List<ConfigColumn> lsc = new ArrayList<>();
        // Deduplication is by exact string. If table A lists x,y and table B lists y,z, the result
        // is x,y,z, and y keeps A's type and comment.
        Set<String> cols = new HashSet<>();
        //遍历该键下的多个表
        for (ConfigTable t : tables) {
          table = t;
          // One ConfigColumn can carry several names through getColumnCount/getColumnNameAt; each
          // name becomes its own ConfigColumn with the shared data type and comment.
          for (ConfigColumn c : t.columns) {
            configColumn = c;
            int len = c.getColumnCount();
            for (int i = 0; i < len; i++) {
              String n = c.getColumnNameAt(i);
              //去重，跳过以 "__" 开头的列名
              if (cols.contains(n) || n.startsWith("__"))
                continue;
              cols.add(n);
              ConfigColumn c2 = new ConfigColumn(t);
              c2.setColumnName(n);
              c2.setDataType(c.getDataType());
              c2.setColumnComment(c.getColumnComment());
              lsc.add(c2);
            }
          }
        }
        //不包含ReportId
        if (xdbConnection.isReportIdNecessary() && !cols.contains(xdbConnection.getReportIdColumnName())) {
          //每个表的报告ID列
          ConfigColumn c = new ConfigColumn(table);
          c.setColumnName(xdbConnection.getReportIdColumnName());
          c.setDataType("BIGINT");
          c.setColumnComment("报告ID");
          c.cellValue = "$REPORT_ID";
          // Inserting at index 0 makes the BIGINT report id the first column after the id in a
          // newly created table. The check is an exact-case match against the collected names.
          lsc.add(0, c);
        }
        try {
          // A failure for one key is printed, and the remaining keys are still synced; the method
          // returns true whatever happens.
          syncTable(table, lsc, configColumn);
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return true;
  }

  /**
   * Used only to read an existing column's declared type from result-set metadata, so it can be
   * compared with the mapped config type.
   */
  private XdbWriter writer2 = new MysqlXdbWriter();

  @Override
  protected boolean modifyColumn(ConfigTable table, List<ConfigColumn> readerColumns) throws SQLException {
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    Statement statement = null;
    StringBuilder sb2 = new StringBuilder();
    boolean altered = false;
    try {
      //表结构的信息
      preparedStatement = syncConnection.prepareStatement("select * from " + table.tableName + " WHERE 1 = 2");
      resultSet = preparedStatement.executeQuery();
      //数据结构
      ResultSetMetaData rs = resultSet.getMetaData();
      StringBuilder sb = new StringBuilder();
      sb.append("alter table ").append(table.tableName.toLowerCase());
      int columnCount = rs.getColumnCount();
      int columnCount2 = 0;
      String cName = "";
      String cType = "";
      String cType2 = "";
      String cType3 = "";
      //长度
      int oLength = sb.length();
      //循环当前列的配置
      for (int i = 0; i < readerColumns.size(); i++) {

        // Cuts the builder back to "alter table name" so each column gets its own statement.
        sb.setLength(oLength);
        boolean modify = false;
        ConfigColumn column = readerColumns.get(i);
        boolean canModify = true;
        boolean isAdd = false;
        String cName2 = column.getColumnName().toUpperCase();
        cType = column.getDataType().toUpperCase();
        cType2 = changeDataType(column, cType);
        // These two names are skipped literally, whatever report id column name is configured.
        if ("REPORT_ID".equals(cName2) || "ID_".equals(cName2))
          continue;
        //所有的列
        for (int j = 1; j <= columnCount; j++) {
          //列名称
          cName = rs.getColumnName(j).toUpperCase();
          cType = "";
          //两边相同的列
          if (cName2.equals(cName)) {
            // isAdd set to true means a column of this name already exists, so the statement
            // becomes MODIFY instead of ADD; a column with no match keeps canModify true and is
            // added.
            isAdd = true;
            cType = writer2.getColumnType(rs, j).toUpperCase(); //字段类型
            int cLength2 = column.readVarcharLength();//新的字段长度
            // DECIMAL columns are only widened and never narrowed. With the DB at (10,2) and
            // config precision {20,4}, the result is DECIMAL(20,4). With the DB at (4,2) and
            // config {3,6}, the scale becomes 6, which exceeds 4, so precision becomes 7 and the
            // result is DECIMAL(7,6). If either precision is null, nothing changes.
            if(cType.startsWith("DECIMAL")){
              canModify = false;
              int[] precision = column.getPrecision();
              int[] precision2 = column.parsePrecision(cType);
              if(precision != null && precision2!= null){
                if(precision2[0] < precision[0]){
                  precision2[0] = precision[0];
                  canModify = true;
                }
                if(precision2[1] < precision[1]){
                  precision2[1] = precision[1];
                  canModify = true;
                }
                if(precision2[0] < precision2[1]){
                  precision2[0] = precision2[1] + 1;
                  canModify = true;
                }
                if(canModify){
                  cType2 = new StringBuilder().append("DECIMAL(").append(precision2[0]).append(",").append(precision2[1]).append(")").toString();
                }
              }
              continue;
            }
            //相同的字段
            if (cType.equalsIgnoreCase(cType2)) {
              canModify = false;
              sb2.setLength(0);
            }
            else if(columnExists(cType, cType2)) {
              canModify = false;
              sb2.setLength(0);
              if(logger.isDebugEnabled()) {
                sb2.append("DbColumnType:").append(table.tableName).append(".").append(cName).append(" ").append(cType)
                .append(" needn't modify to configColumnType:").append(cType2);
                logger.debug(sb2.toString());
              }
            }
            else 
            {
              //比较 VARCHAR 长度
              int varcharLen1 = parseVarcharLength(cType);
              if (cLength2 == varcharLen1) {
                canModify = false; //不能修改
              }
              else if (varcharLen1 == 4000){ //原表长度4000
                canModify = true;
                continue;
              }else {
                if (cLength2 > varcharLen1) {   //新的长度超过原长度则需要修改
                  continue;
                }
                canModify = false; //不能修改
              }
            }
          }
        }
        if (canModify) {
          modify = true;
          if (isAdd) {
            // Column names are lowercased in the statement, and the comment goes through
            // escapeComment so quotes cannot end the SQL string literal early.
            sb.append(" MODIFY COLUMN ").append(cName2.toLowerCase()).append(" ").append(cType2);
            sb.append(" COMMENT '").append(escapeComment(column.getColumnComment())).append("'");
          }
          else {
            sb.append(" ADD COLUMN ").append(cName2.toLowerCase()).append(" ").append(cType2);
            sb.append(" COMMENT '").append(escapeComment(column.getColumnComment())).append("'");
          }

        }
        if (modify) {
          Statement stmt = null;
          logger.info(sb.toString());
          //字段修改有异常了,不影响后面的字段同步

          try {
            stmt = syncConnection.createStatement();
            stmt.execute(sb.toString());
            recordExecutedSql(table.tableName, sb.toString());
          }
          catch (Exception e) {

            StringBuilder result = new StringBuilder();
            result.append(sb).append("\r\n");
            result.append("sheet：" + table.sheetKey).append("\r\n");
            result.append("excel：" + table.tableName).append("\r\n");
            String msg = result.toString();
            logger.error(e.getMessage());
            logger.error(msg);
            // A failed ALTER leaves altered unchanged, and the next column is still processed.
            continue;
          }
          finally {
            if (stmt != null) {
              stmt.close();
            }
          }
          // A successful ALTER is remembered, and the columns after it are still handled.
          altered = true;
        }
      }
    }
    catch (SQLException e) {
      table.appendError("修改表结构失败：" + e.getMessage());
      e.printStackTrace();
      return false;
    }
    finally {
      if (resultSet != null)
        try {
        resultSet.close();
      }
      catch (SQLException e) {
      }
      // A close failure here is not caught and leaves the method as the declared SQLException.
      if (preparedStatement != null)
        preparedStatement.close();
    }
    return altered;
  }

  /**
   * Backslashes are doubled and single quotes are doubled for a MySQL string literal: a'b\c
   * becomes a''b\\c. A null comment returns null.
   */
  private static String escapeComment(String comment) {
    if (comment == null)
      return null;
    return comment.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * 列 cn1 是否包含 cn2
   * @param cn1 要修改列的类型
   * @param cn2 实体表的类型
   * @return
   */
  private boolean columnExists(String cn1, String cn2) {
    if(StringUtils.isBlank(cn1) || StringUtils.isBlank(cn2)) return true;
    if(StringUtils.containsIgnoreCase(cn1, "text") && StringUtils.containsIgnoreCase(cn2, "char")) return true;
    cn1 = cn1.trim();
    cn2 = cn2.trim();
    if(StringUtils.equalsIgnoreCase(cn1, cn2)) return true;
    if(StringUtils.startsWithIgnoreCase(cn1, "text") && StringUtils.startsWithIgnoreCase(cn2, "text")) return true;
    if(StringUtils.startsWithIgnoreCase(cn1, "longtext")) {
      if (StringUtils.startsWithIgnoreCase(cn2, "longtext")
       || StringUtils.startsWithIgnoreCase(cn2, "mediumtext")
       || StringUtils.startsWithIgnoreCase(cn2, "text")) return true;
    }
    if(StringUtils.startsWithIgnoreCase(cn1, "mediumtext")) {
      if (StringUtils.startsWithIgnoreCase(cn2, "mediumtext")
       || StringUtils.startsWithIgnoreCase(cn2, "text")) return true;
    }
    return false;
  }

  /**
   * Does the same kind of sync for the trace table. A name not in headerColumns is given the type
   * "WORDCC". When the trace table name equals the main table name, nothing is done, so the main
   * table is not changed.
   */
  protected void modifyTraceColumn(ConfigTable table, List<ConfigColumn> readerColumns) throws SQLException {
    // When traceWordCC is off, no trace columns are synced.
    if(!traceWordCC) return;

    String trcTableName = table.getTrcTableName();
    if (trcTableName.equalsIgnoreCase(table.tableName))
      return;

    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    Statement statement = null;
    // Compared with modifyColumn, this keeps the names as given, adds no COMMENT clause, and skips
    // both the DECIMAL rules and columnExists. Statements are recorded under the main table's
    // name.
    try {

      preparedStatement = syncConnection.prepareStatement("select * from " + trcTableName + " WHERE 1 =  2");
      resultSet = preparedStatement.executeQuery();
      ResultSetMetaData rs = resultSet.getMetaData();
      StringBuilder sb = new StringBuilder();
      sb.append("alter table ").append(trcTableName);
      int columnCount = rs.getColumnCount();
      int columnCount2 = 0;
      String cName = "";
      String cType = "";
      String cType2 = "";
      String cType3 = "";
      int oLength = sb.length();
      for (int i = 0; i < readerColumns.size(); i++) {
        sb.setLength(oLength);
        boolean modify = false;
        ConfigColumn column = readerColumns.get(i);
        boolean canModify = true;
        boolean isAdd = false;
        String cName2 = column.getColumnName().toUpperCase();
        cType = column.getDataType().toString().toUpperCase();
        cType2 = changeDataType(column, cType);
        // Only names found in headerColumns, which are uppercase, keep their mapped type; every
        // other column is typed WORDCC for both ADD and MODIFY.
        if (!headerColumns.contains(cName2)) {
          cType2 = "WORDCC";
        }
        if ("REPORT_ID".equals(cName2) || "ID_".equals(cName2))
          continue;
        //所有的列
        for (int j = 1; j <= columnCount; j++) {
          //列名称
          cName = rs.getColumnName(j).toUpperCase();
          cType = "";
          //两边相同的列
          if (cName2.equals(cName)) {
            isAdd = true;
            cType = writer2.getColumnType(rs, j).toUpperCase(); //字段类型
            // An existing non-header column keeps canModify true, so it receives MODIFY COLUMN
            // with type WORDCC.
            if (!headerColumns.contains(cName))
              cType2 = "WORDCC";
            else {
              int cLength2 = column.readVarcharLength();//新的字段长度
              int varcharLen1 = parseVarcharLength(cType);
              if (cLength2 == varcharLen1) {
                canModify = false; //不能修改
                // break stops the scan of DB columns as soon as a header column needs no change.
                break;
              }
              else if (varcharLen1 == 4000) { //原表长度4000
                canModify = true;
              }
              else {
                if (cLength2 <= varcharLen1) {   //新的长度未超过原长度则不需要修改
                  canModify = false; //不能修改
                  break;
                }
              }
            }
          }
        }
        if (canModify) {
          modify = true;
          if (isAdd) {
            sb.append(" MODIFY COLUMN ").append(cName2).append(" ").append(cType2);
          }
          else {
            sb.append(" ADD COLUMN ").append(cName2).append(" ").append(cType2);
          }

        }
        if (modify) {
          Statement stmt = null; 
          //字段修改有异常了,不影响后面的字段同步
          try {
            stmt = syncConnection.createStatement();
            stmt.execute(sb.toString());
            recordExecutedSql(table.tableName, sb.toString()); 
          }
          catch (Exception e) {
            StringBuilder result = new StringBuilder();
            result.append(sb).append("\r\n");
            result.append("sheet：" + table.sheetKey).append("\r\n");
            result.append("excel：" + table.tableName).append("\r\n");
            String msg = result.toString();
            logger.error(e.getMessage());
            logger.error(msg);
          }
          finally {
            if (stmt != null) {
              stmt.close();
            }
          }
        }
      }
    }
    catch (SQLException e) {
      // Metadata failures are only printed; unlike modifyColumn, this method records no error on
      // the table and returns nothing.
      e.printStackTrace();
    }
    finally {
      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (SQLException e) {

        }
      }
      if (preparedStatement != null) {
        preparedStatement.close();
      }
    }
  }

  /**
   * Returns SQL layer row size including header overhead.
   */
  public int getSQLLayerRowSize(List<ConfigColumn> columns) {
    int rowSize = 0;
    // Example: VARCHAR(50), BIGINT and DATETIME give a nullable count of 5 and a bitmap of (5+7)/8
    // = 1 byte. The row is then 16 + 52 + 8 + 8 = 84, and adding the bitmap gives 85, provided
    // changeDataType keeps VARCHAR(50).
    int nullableCount = 2 + columns.size(); //  2 用于 rowid 和 reportid
    int nullBitmapBytes = (nullableCount + 7) / 8;
    rowSize += 8; // rowid
    rowSize += 8; // reportid
    for (ConfigColumn column : columns) {
      rowSize += getSQLLayerColumnSize(changeDataType(column, column.getDataType()));
    }

    int estimatedRowSize = rowSize + nullBitmapBytes; // header
    return estimatedRowSize;
  }

  /**
   * Sizes one mapped type. DECIMAL(20,4) reads the digits between '(' and ',' and gives 2 + 20 =
   * 22; VARCHAR(255) gives 257; NUMBER with no parentheses gives 20. Because INT is a prefix
   * match, INTEGER counts 4 while TINYINT falls to the default of 100.
   */
  private int getSQLLayerColumnSize(String javaType) {
    if (StringUtils.isEmpty(javaType)) {
      return 1 + 40; // Assume 40 chars for unknown types conservative
    }
    javaType = javaType.toUpperCase().trim();
    if (// 处理 NUMBER 范围的多种表示形式
        javaType.startsWith("DECIMAL")
          || javaType.startsWith("NUMERIC")
            || javaType.startsWith("NUMBER")) {
      int ps = javaType.indexOf("(");
      int cm = javaType.indexOf(",");
      if (cm == -1) {
        cm = javaType.indexOf(")");
      }
      if (ps != -1) {
        int p = Int32.parse(javaType.substring(ps + 1, cm), 20);
        return 2 + p;   // 1 for sign and weight, structure overhead
      }
      else {
        // 默认 NUMBER 范围，保守估计 20 字节
        return 20;
      }
    }
    else if ("DATETIME".equals(javaType)) {
      return 8; // 7-8 字节
    }
    else if (javaType.startsWith("VARCHAR")) {
      // 提取长度并添加长度字节
      int ps = javaType.indexOf("(");
      int pe = javaType.indexOf(")");
      if (ps != -1) {
        int size = Int32.parse(javaType.substring(ps + 1, pe), 20);
        return 2 + size; // 2 字节长度前缀
      }
      else {
        return 100;
      }
    }
    else if (javaType.contains("TEXT")
              ||javaType.contains("BLOB")) {
      return 4; // 指针
    }
    else if ("DOUBLE".equals(javaType)
                || "BIGINT".equals(javaType)) {
      return 8;
    }
    else if ("FLOAT".equals(javaType)) {
      return 4;
    }
    else if (javaType.startsWith("INT")) {
      return 4;
    }
    else {
      return 100; // 保守默认值
    }
  }

  /**
   * Returns two sizes for a type, first and second, which getInnoDBRowSize adds up as separate
   * totals. VARCHAR(100) gives {402, 20}, TEXT gives {41, 40}, and unknown types give {100, 100}.
   * Unlike the SQL-layer estimator, only the DECIMAL prefix is parsed here, so NUMERIC falls to
   * the default.
   */
  private int[] getInnoDBColumnSizes(String javaType) {
    if (StringUtils.isEmpty(javaType)) {
      return new int[] { 1 + 40, 1 + 40 };
    }
    javaType = javaType.toUpperCase().trim();
    if (javaType.startsWith("DECIMAL")) {
      int ps = javaType.indexOf("(");
      int cm = javaType.indexOf(",");
      if (cm == -1) {
        cm = javaType.indexOf(")");
      }
      if (ps != -1) {
        int p = Int32.parse(javaType.substring(ps + 1, cm), 20);
        int storageBytes = 2 + p;
        return new int[] { storageBytes, storageBytes }; // DECIMAL 具有固定存储大小
      }
      else {
        return new int[] { 1 + 20, 1 + 20 };
      }
    }
    else if ("DATETIME".equals(javaType)) {
      return new int[] { 8, 8 };
    }
    else if (javaType.startsWith("VARCHAR")) {
      int ps = javaType.indexOf("(");
      int pe = javaType.indexOf(")");
      if (ps != -1) {
        int size = Int32.parse(javaType.substring(ps + 1, pe), 20);

        // 最坏情况：4 bytes/char (utf8mb4) * size + overhead
        int storageBytes = size * 4 + 2;
        return new int[] { storageBytes, 20 }; // 最坏 20 字节
      }
      else {
        return new int[] { 100, 20 };
      }
    }
    else if (javaType.contains("TEXT")
                ||javaType.contains("BLOB")) {

      // 最坏情况：LOB 驻留 40 字节，外部字节数未知
      return new int[] { 1 + 40, 40 };
    }
    else if ("DOUBLE".equals(javaType)
                || "BIGINT".equals(javaType)) {
      return new int[] { 8, 8 };
    }
    else if ("FLOAT".equals(javaType)) {
      return new int[] { 4, 4 };
    }
    else if (javaType.startsWith("INT")) {
      return new int[] { 4, 4 };
    }
    else {
      return new int[] { 100, 100 };
    }
  }

  /**
   * Returns the estimated InnoDB row size, the smaller of the two per-column size estimates.
   */
  public int getInnoDBRowSize(List<ConfigColumn> columns) {
    // 固定开销
    int overhead = 0;
    // The fixed parts are 5 + 13 + 4 = 22 bytes, plus 16 more after the null bitmap.
    overhead += 5;
    overhead += 13;
    overhead += 4;
    int nullableCount = 2 + columns.size();
    int nullBitmapBytes = (nullableCount + 7) / 8;
    int estimatedOverhead = overhead + nullBitmapBytes;
    estimatedOverhead += 16;

    int totalDataBytesOptimal = estimatedOverhead;
    int totalDataBytesWorst = estimatedOverhead;

    for (ConfigColumn column : columns) {
      int[] sizes = getInnoDBColumnSizes(changeDataType(column, column.getDataType()));
      totalDataBytesOptimal += sizes[0];
      totalDataBytesWorst += sizes[1];
    }

    // Example: for VARCHAR(100) and INT, the nullable count is 4 and the bitmap 1, so the base is
    // 39. The first total is 39 + 402 + 4 = 445 and the second is 39 + 20 + 4 = 63, so 63 is
    // returned.
    return totalDataBytesOptimal < totalDataBytesWorst ? totalDataBytesOptimal : totalDataBytesWorst;
  }

  @Override
  protected boolean createTable(ConfigTable table, List<ConfigColumn> readerColumns) {
    Statement stmt = null;
    try {
      StringBuilder sb = new StringBuilder();
      // The id column is always first, as an auto-increment unsigned BIGINT primary key; config
      // columns follow in list order, lowercased, with a COMMENT only when their comment is
      // non-empty.
      sb.append("CREATE TABLE ").append(table.tableName.toLowerCase()).append("(")
                  .append(xdbConnection.getIdColumn().toLowerCase()).append(" BIGINT UNSIGNED PRIMARY KEY AUTO_INCREMENT ")
      ;

      stmt = syncConnection.createStatement();
      for (ConfigColumn column : readerColumns) {
        String cName = column.getColumnName();
        String cType = changeDataType(column, column.getDataType()); //字段类型
        sb.append(",").append(cName.toLowerCase()).append(" ").append(cType);
        if (!StringUtils.isEmpty(column.getColumnComment())) {
          sb.append(" COMMENT '").append(escapeComment(column.getColumnComment())).append("'");
        }
      }
      sb.append(")");
      if (!StringUtils.isEmpty(table.getTableComment())) {
        sb.append(" COMMENT '").append(escapeComment(table.getTableComment())).append("'");
      }
      // A configured row format always wins. Otherwise servers 5.7 and later, including every
      // major version from 6 up, get DYNAMIC, and 5.6 or older get no row_format clause.
      if (this.xdbConnection != null && StringUtils.isNotBlank(xdbConnection.getMySQLRowFormat())) {
        sb.append(" row_format=")
          .append(xdbConnection.getMySQLRowFormat());
      }
      else {
        int major = syncConnection.getMetaData().getDatabaseMajorVersion();
        int minor = syncConnection.getMetaData().getDatabaseMinorVersion();
        if (major >= 6 || (major == 5 && minor >= 7)) {
          // MySQL 5.7 及以上使用 DYNAMIC 行格式
          sb.append(" row_format=dynamic");
        }
      }

      logger.info(new StringBuilder().append("CREATE TABLE SQL:\n").append(sb.toString()).toString());
      stmt.execute(sb.toString());
      recordExecutedSql(table.tableName, sb.toString());
      sb.setLength(0);

      // Indexes are built only after the CREATE succeeds, from the same column list.
      createIndex(table, readerColumns);
      return true;
    }
    catch (SQLException e) {
      // A failure is recorded on the table, any open transaction is committed, and false is
      // returned.
      table.appendError("建表失败：" + e.getMessage());
      e.printStackTrace();
      commitIfNeeded();
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  //创建跟踪表
  protected void createTraceTable(ConfigTable table, List<ConfigColumn> readerColumns) {
    if(!traceWordCC) return;

    Statement stmt = null;
    try {
      StringBuilder sb = new StringBuilder();
      //trace 跟踪表
      String trcTableName = table.getTrcTableName();
      if (StringUtils.isEmpty(trcTableName)) return;
      // The trace id is a plain BIGINT primary key with no AUTO_INCREMENT, and no comments or row
      // format are added. Column names and the table name are used as given.
      sb.append("CREATE TABLE ").append(trcTableName).append("(").append(xdbConnection.getIdColumn()).append(" BIGINT PRIMARY KEY ");
      for (ConfigColumn column : readerColumns) {
        String cName = column.getColumnName();
        String cType = changeDataType(column, column.getDataType());
        // Names are uppercased before the lookup because headerColumns stores configured header
        // names in uppercase.
        if (!headerColumns.contains(cName.toUpperCase())) {
          cType = "WORDCC";
        }
        sb.append(new StringBuilder().append(",").append(cName).append(" ").append(cType).toString());
      }
      sb.append(")");
      stmt = syncConnection.createStatement();
      // Unlike createTable, this statement is not passed to recordExecutedSql, and no index is
      // created.
      stmt.execute(sb.toString());

    }
    catch (SQLException e) {
      e.printStackTrace();
      commitIfNeeded();
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  //创建触发器
  @Override
  void createTrigger(ConfigTable table, List<ConfigColumn> readerColumns) {
    Statement stmt = null;
    StringBuilder sb = new StringBuilder();
    try {
      stmt = syncConnection.createStatement();
      sb.append("CREATE OR REPLACE TRIGGER BI$").append(table.tableName).append("  BEFORE INSERT ON ").append(table.tableName).append(" FOR EACH ROW")
                  .append(" WHEN (NEW.ID_ is null)  ")
      ;
      sb.append("BEGIN  ");
      sb.append("SELECT SEQ$").append(table.tableName).append(".NEXTVAL INTO :NEW.ID_ FROM DUAL ;");    //ID_字段匹配(Oracle特有)
      sb.append("END;");
      // Any failure is only printed, so the caller cannot tell whether the trigger was created.
      stmt.execute(sb.toString());
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void syncTable(ConfigTable table, List<ConfigColumn> readerColumns, ConfigColumn p) throws SQLException {
    // The results of createTable and modifyColumn are not used here. An SQLException from
    // modifyColumn reaches syncConfig, which prints it and moves on to the next key.
    if (checkTab(table)) {
      //创建表结构的信息
      createTable(table, readerColumns);
    }
    else {
      //修改表结构
      modifyColumn(table, readerColumns);
    }
  }

  @Override
  public boolean sync(InputSource excelFile) {
    // A single source is wrapped in a one-element list so both overloads take the same path.
    List<InputSource> list = new ArrayList<InputSource>();
    list.add(excelFile);
    return sync(list);
  }

  @Override
  public boolean sync(List<InputSource> excelFiles) {
    XdbContext context = new XdbContext();
    context.inputSources = excelFiles.toArray(new InputSource[excelFiles.size()]);

    XdbConfigLoader loader = new XdbConfigLoader();
    // The loader reads every source through the context; syncConfig then runs on syncConnection,
    // which openConnection assigns.
    XdbConfig readerConfig = loader.loadConfigFromSources(context);

    return this.syncConfig(readerConfig);
  }

  @Override
  public void syncXdbTables(TaxonomySet dts) {
  }

  /**
   * 是否需要创建表。
   *
   * @param table
   * @return boolean 返回真，需要创建；返回假，仅修改表。
   */
  @Override
  protected boolean checkTab(ConfigTable table) {
    // Because isTableExists returns false on an SQL error, a failed lookup also leads to CREATE
    // TABLE.
    return !isTableExists(table.tableName);
  }

  /**
   * Expects an uppercase type and returns 0 when it does not start with VARCHAR or has no "(...)".
   * VARCHAR(255) gives 255, and VARCHAR2(30) also parses, giving 30. Non-digit text between the
   * parentheses makes Integer.valueOf throw NumberFormatException.
   */
  static int parseVarcharLength(String dataType) {
    int r = 0;
    if (dataType.startsWith("VARCHAR")) {
      int ls = dataType.indexOf('(');
      int le = dataType.indexOf(')');
      if (ls > -1 && le > ls) {
        r = Integer.valueOf(dataType.substring(ls + 1, le));
      }
    }
    return r;
  }

  //转换类型
  @Override
  public String changeDataType(ConfigColumn c, String porcType) {
    // Null or empty input maps to an empty type string.
    if (porcType == null || "".equals(porcType))
      return "";

    String originalType = porcType;
    porcType = porcType.toUpperCase().trim();
    // A bare NUMBER becomes DECIMAL(20,4), while NUMBER(10,2) keeps its arguments and becomes
    // DECIMAL(10,2).
    if (porcType.startsWith("NUMBER")) {
      String decimal = porcType.replace("NUMBER", "DECIMAL");
      if ("DECIMAL".equals(decimal))
        decimal = "DECIMAL(20,4)";
      return decimal;
    }
    else if (porcType.startsWith("DATE")) {
      // An input that already reads "DATETIME" is kept as it is.
      if (porcType.startsWith("DATETIME"))
        return porcType;
      return porcType.replace("DATE", "DATETIME");
    }
    else if (porcType.startsWith("NVARCHAR2")) {
      return porcType.replace("NVARCHAR2", "VARCHAR");
    }
    else if (porcType.startsWith("NVARCHAR")) {
      return porcType.replace("NVARCHAR", "VARCHAR");
    }
    else if (porcType.startsWith("VARCHAR2") || porcType.startsWith("VARCHAR")) {
      String varcharType = porcType.replace("VARCHAR2", "VARCHAR");
      // A threshold of 20 or less turns the TEXT switch off. With a threshold of 1000,
      // VARCHAR2(2000) becomes TEXT; because this check comes before the 4000 test, VARCHAR(4000)
      // also becomes plain TEXT rather than TEXT(4000).
      int threshold = xdbConnection.getVarcharLengthAsText();
      if (threshold > 20) {
        int ls = porcType.indexOf('(');
        int le = porcType.indexOf(')');
        if (ls != -1 && Int32.parse(porcType.substring(ls + 1, le), 0) >= threshold) {
          return "TEXT";
        }
      }
      if (varcharType.contains("4000")) {
        return "TEXT(4000)";
      }
      return varcharType;
    }
    else if (porcType.startsWith("NCHAR")) {
      return porcType.replace("NCHAR", "CHAR");
    }
    else if (porcType.startsWith("CLOB")) {
      return porcType.replace("CLOB", "MEDIUMTEXT");
    }
    else if (porcType.startsWith("BLOB")) {
      return porcType.replace("BLOB", "MEDIUMBLOB");
    }
    else if (porcType.startsWith("RAW")) {
      return porcType.replace("RAW", "VARBINARY");
    }
    else if (porcType.startsWith("LONG") && !porcType.startsWith("LONGTEXT") && !porcType.startsWith("LONGBLOB")) {
      return porcType.replace("LONG", "BIGINT");
    }

    // Unmatched types, such as BIGINT or DATETIME typed differently, are returned in their
    // original case and spacing.
    return originalType;
  }

  @Override
  public String getColumnTypeAsOracle(String dbColumnType) {
    if (dbColumnType == null || "".equals(dbColumnType))
      return "";

    String originalType = dbColumnType;
    dbColumnType = dbColumnType.toUpperCase().trim();
    if (dbColumnType.startsWith("DECIMAL")) {
      return dbColumnType.replace("DECIMAL", "NUMBER");
    }
    else if (dbColumnType.startsWith("DATE")) {
      // Only DATETIME is rewritten, so an input of DATE is returned as DATE.
      return dbColumnType.replace("DATETIME", "DATE");
    }
    else if (dbColumnType.startsWith("NVARCHAR2")) {
      return dbColumnType.replace("NVARCHAR2", "VARCHAR");
    }
    else if (dbColumnType.startsWith("NVARCHAR")) {
      return dbColumnType.replace("NVARCHAR", "VARCHAR");
    }
    else if ("TEXT(4000)".equals(dbColumnType)) {
      return "VARCHAR2(4000)";
    }
    else if (dbColumnType.startsWith("VARCHAR2") || dbColumnType.startsWith("VARCHAR")) {
      return dbColumnType.replace("VARCHAR2", "VARCHAR");
    }
    else if (dbColumnType.startsWith("NCHAR")) {
      return dbColumnType.replace("NCHAR", "CHAR");
    }
    else if (dbColumnType.startsWith("MEDIUMTEXT")) {
      return dbColumnType.replace("MEDIUMTEXT", "CLOB");
    }
    else if (dbColumnType.startsWith("MEDIUMBLOB")) {
      return dbColumnType.replace("MEDIUMBLOB", "BLOB");
    }
    else if (dbColumnType.startsWith("BYTEA")) {
      return dbColumnType.replace("BYTEA", "RAW");
    }
    else if (dbColumnType.startsWith("BIGINT")) {
      return dbColumnType.replace("BIGINT", "LONG");
    }
    return originalType;
  }
}
