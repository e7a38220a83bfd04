/*
 * Brings a PostgreSQL schema in line with table definitions read from input sources. sync loads an
 * XdbConfig, syncConfig merges each table name's columns, and syncTable either creates the main
 * table (with its SEQ$ sequence, index and comments) or alters its columns, then creates or alters
 * the matching trace table. openConnection must run first: it opens syncConnection, checks for
 * xdb_properties and fills properties and headerColumns, which the trace-table methods use to
 * decide which columns keep their configured type and which become WORDCC. Oracle-style type names
 * are translated by changeDataType, and most DDL failures are logged and followed by
 * commitOrRollback rather than thrown.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Not declared here, so inherited from XdbSync: syncConnection, properties, headerColumns,
 * propertiesTableExists and traceWordCC; every method below reads or writes that shared state.
 */
public class XdbPostgreSqlSync extends XdbSync {

    private static final Logger logger = LoggerFactory.getLogger(XdbPostgreSqlSync.class);

    /**
     * super may throw IOException before xdbConnection is assigned; after that, every connection
     * setting, schema name and id-column name is read from it.
     */
    public XdbPostgreSqlSync(XdbConnection xConn) throws IOException {
        super(xConn);
        xdbConnection = xConn;
    }

    /**
     * 读取xdb_properties配置，并记录表头字段名
     */
    void loadExtendedColumns() {
        // Without the xdb_properties table (propertiesTableExists is false) properties and
        // headerColumns stay empty, so every trace-table column not seen there gets the WORDCC
        // type.
        if (!propertiesTableExists)
            return;

        PreparedStatement ps = null;
        try {
            // Each row supplies a name, a value and a default; the default is used only when the
            // value is null or empty.
            ps = syncConnection.prepareStatement("SELECT property_name, property_value, property_default_value FROM xdb_properties");
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String key = rs.getString(1);
                    // Rows with a null or empty name are skipped, because the name becomes the map
                    // key.
                    if (StringUtils.isEmpty(key))
                        continue;

                    String value = rs.getString(2);
                    if (StringUtils.isEmpty(value)) {
                        value = rs.getString(3);
                    }
                    // Keys are trimmed and upper-cased, which is why lookups such as
                    // TABLE_HEADER_COLUMNS below use upper case.
                    properties.put(key.trim().toUpperCase(), value);
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }

        // This step still runs after a failed query, so the report-id column is a header column
        // even when no properties were read; unlike the configured names, it is added without
        // upper-casing.
        headerColumns.add(xdbConnection.getReportIdColumnName());
        String tmp = properties.get("TABLE_HEADER_COLUMNS");
        if (!StringUtils.isEmpty(tmp)) {
            // For example, "org_code, Period" adds ORG_CODE and PERIOD. StringUtils.split treats
            // adjacent commas as one separator, so no empty names are added.
            for (String n : StringUtils.split(tmp, ',')) {
                headerColumns.add(n.trim().toUpperCase());
            }
        }
    }

    /**
     * A commit is sent only when autocommit is off. If the commit fails, a rollback is tried, any
     * rollback error is dropped, and the commit error is logged as a warning without being
     * rethrown.
     */
    private void commitOrRollback() {
        try {
            if (!syncConnection.getAutoCommit())
                syncConnection.commit();
        } catch (SQLException e) {
            try {
                syncConnection.rollback();
            } catch (SQLException e1) {
            }
            logger.warn("sync commit", e);
        }
    }

    /**
     * Reports whether pg_tables lists the name; any SQL error yields false after commitOrRollback,
     * so callers cannot tell an error from a missing table.
     */
    public boolean isTableExists(String tabName) {
        PreparedStatement ps = null;

        try {
            // lower(?) makes the match case-insensitive against how PostgreSQL stores unquoted
            // names, for example "T_Report" matches t_report. Without a schema, a table of that
            // name in any schema counts; a null name matches nothing and gives false.
            if (!StringUtils.isEmpty(xdbConnection.getXdbSchema())) {
                ps = syncConnection
                        .prepareStatement("SELECT count(1) from pg_tables WHERE tablename = lower(?) AND schemaname = lower(?)");
                ps.setString(1, tabName);
                ps.setString(2, xdbConnection.getXdbSchema());
            } else {
                ps = syncConnection.prepareStatement("SELECT count(1) from pg_tables WHERE tablename = lower(?)");
                ps.setString(1, tabName);
            }
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            commitOrRollback();
            return false;
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    /**
     * Opens the connection used by every other method. A missing driver class is only printed, and
     * the connect attempt still runs; it returns false only when getConnection throws.
     */
    @Override
    boolean openConnection() {
        try {
            // Loads and registers the JDBC driver named in the connection settings before
            // DriverManager is asked for a connection.
            Class.forName(xdbConnection.getDriverClass());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            syncConnection =
                    DriverManager.getConnection(xdbConnection.getUrl(), xdbConnection.getUserName(), xdbConnection.getPassword());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        // propertiesTableExists must be set before loadExtendedColumns, which returns early when it
        // is false.
        propertiesTableExists = isTableExists("xdb_properties");
        loadExtendedColumns();
        return true;
    }

    /**
     * Synchronized because all syncs share one syncConnection. SQL errors in one table are printed
     * and the loop moves to the next table; the method always returns true.
     */
    @Override
    synchronized boolean syncConfig(XdbConfig xdbConfig) {
        for (String tabName : xdbConfig.getTableNames()) {
            List<ConfigTable> configTables = xdbConfig.getConfigTable(tabName);
            // Several ConfigTable entries may share one table name; their columns are merged into
            // one column list for that name.
            if (null == configTables || configTables.size() <= 0)
                continue;
            List<ConfigColumn> allColumns = new ArrayList<ConfigColumn>();
            Set<String> columns = new HashSet<String>();
            ConfigTable cnt = null;
            ConfigColumn colCnt = null;
            // cnt and colCnt end as the last table and last column seen; they are what syncTable
            // receives for the table name.
            for (ConfigTable ct : configTables) {
                cnt = ct;
                for (ConfigColumn cl : ct.columns) {
                    colCnt = cl;
                    for (int i = 0; i < cl.getColumnCount(); i++) {
                        String cn = cl.getColumnNameAt(i);
                        // The first definition of a name wins, giving its type and comment; later
                        // duplicates are dropped. The check is case-sensitive, and names starting
                        // with "__" never reach the database. For example, tables with columns A,B
                        // and B,C give A,B,C.
                        if (columns.contains(cn) || cn.startsWith("__"))
                            continue;

                        columns.add(cn);
                        ConfigColumn allcolumn = new ConfigColumn(ct);
                        allcolumn.setColumnName(cn);
                        allcolumn.setDataType(cl.getDataType());
                        allcolumn.setColumnComment(cl.getColumnComment());
                        allColumns.add(allcolumn);
                    }
                }
            }

            // The report-id column is put first, typed NUMERIC, when it is required and no config
            // column has that exact name. Its cellValue "$REPORT_ID" marks where the value comes
            // from.
            if (xdbConnection.isReportIdNecessary()) {
                if (!columns.contains(xdbConnection.getReportIdColumnName())) {
                    ConfigColumn allcolumn = new ConfigColumn(cnt);
                    allcolumn.setColumnName(xdbConnection.getReportIdColumnName());
                    allcolumn.setDataType("NUMERIC");
                    allcolumn.setColumnComment("报告ID");
                    allcolumn.cellValue = "$REPORT_ID";
                    allColumns.add(0, allcolumn);
                }
            }

            // cnt is the last ConfigTable for this name, so its tableName, sheetKey and trace name
            // drive the DDL for all merged columns.
            try {
                syncTable(cnt, allColumns, colCnt);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Used only to read a column's current type from result-set metadata when deciding whether to
     * alter it.
     */
    private XdbWriter writer3 = new PostgresXdbWriter();

    /**
     * 修改表字段
     */
    @Override
    protected boolean modifyColumn(ConfigTable ct, List<ConfigColumn> columns) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean isChanged = false;
        try {
            // WHERE 1 = 2 returns no rows but still gives the table's column metadata. A missing
            // table throws here and ends in the catch below.
            ps = syncConnection.prepareStatement("select * from " + this.appendSchema(null) + ct.tableName
                    + " WHERE 1 =  2");
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            StringBuilder modifySql = new StringBuilder("alter table ");
            appendSchema(modifySql);
            modifySql.append(ct.tableName);
            StringBuilder commentSql = new StringBuilder("comment on column ");
            appendSchema(commentSql);
            commentSql.append(ct.tableName).append(".");

            int columnCount = rsmd.getColumnCount();
            int sqlType;
            String columnName = "";
            String dataType = "";
            boolean needChange = false;
            boolean isExsit = false;

            // Both builders are cut back to these prefix lengths on every pass, so each column
            // gets its own ALTER TABLE and COMMENT statement.
            int modifySqlLen = modifySql.length();
            int commentSqlLen = commentSql.length();

            for (int i = 0; i < columns.size(); i++) {


                modifySql.setLength(modifySqlLen);
                commentSql.setLength(commentSqlLen);

                ConfigColumn column = columns.get(i);
                needChange = true;
                isExsit = false;
                columnName = column.getColumnName().toUpperCase();
                dataType = changeDataType(column.getDataType().toString().toUpperCase());

                // These two names are skipped by fixed name, whatever the configured report-id or
                // id column is called.
                if ("REPORT_ID".equals(columnName) || "ID_".equals(columnName)) {
                    continue;
                }

                for (int index1 = 1; index1 <= columnCount; index1++) {
                    String tColumnName = rsmd.getColumnName(index1).toUpperCase();
                    sqlType = 0;
                    if (columnName.equals(tColumnName)) {
                        isExsit = true;
                        String lengthStr = writer3.getColumnType(rsmd, index1).toUpperCase();

                        // Only VARCHAR lengths are compared: shortenName gives 0 for any other
                        // type. Example: configured VARCHAR(200) over VARCHAR(100) gives dbl 200
                        // and yl 100, neither check below stops it, and the column is altered to
                        // the configured type.
                        int dbl = column.readVarcharLength();
                        int yl = shortenName(lengthStr);
                        // Example: configured VARCHAR(50) over VARCHAR(100) is skipped by the
                        // check below (50 <= 100), so columns are never narrowed, except when the
                        // current length is 4000, which is always replaced by the configured type.
                        if(dbl==yl){
                            // 没变化退
                            needChange = false;
                            break;
                        }

                        if(yl == 4000){
                            // 默认长度，更新
                            needChange = true;
                        }else if(dbl <=yl){
                            // 长度足够，不更新
                            needChange = false;
                            break;
                        }

                    }
                }

                if (!needChange)
                    continue;

                // A name missing from the metadata keeps needChange true from the loop start and
                // goes to ADD COLUMN. Column names are sent unquoted, so PostgreSQL stores them in
                // lower case.
                needChange = true;
                if (isExsit) {
                    modifySql.append(new StringBuilder(" ALTER COLUMN ").append(columnName).append(" TYPE ").append(dataType).toString());
                    commentSql.append(columnName).append(" IS '").append(StringUtils.replace(column.getColumnComment(), "'", "''")).append("'");
                } else {
                    modifySql.append(new StringBuilder(" ADD COLUMN ").append(columnName).append(" ").append(dataType).toString());
                    commentSql.append(columnName).append(" IS '").append(StringUtils.replace(column.getColumnComment(), "'", "''")).append("'");
                }

                // Each column runs in its own Statement, so one failed ALTER is logged and the
                // loop moves on to the next column.
                if (needChange) {
                    Statement st = null;
                    try {
                        st = syncConnection.createStatement();
                        st.execute(modifySql.toString());
                        recordExecutedSql(ct.tableName, modifySql.toString());
                        isChanged = true;
                    } catch (Exception e2) {
                        // isChanged is overwritten on each attempt, so the return value follows
                        // the last ALTER that ran: a failure after an earlier success returns
                        // false.
                        isChanged = false;

                        StringBuilder err = new StringBuilder();
                        err.append(modifySql).append("\r\n");
                        err.append(new StringBuilder("sheet：").append(ct.sheetKey).toString()).append("\r\n");
                        err.append(new StringBuilder("excel：").append(ct.tableName).toString()).append("\r\n");
                        String errSQL = err.toString();
                        logger.error(e2.getMessage());
                        logger.error(errSQL);
                    } finally {
                        if (st != null)
                            st.close();
                    }

                    // The comment runs only after the ALTER was tried; its errors are dropped, and
                    // only successful statements are passed to recordExecutedSql.
                    Statement st1 = null;
                    try {
                        st1 = syncConnection.createStatement();
                        st1.execute(commentSql.toString());
                        recordExecutedSql(ct.tableName, commentSql.toString());
                    } catch (Exception e) {
                    } finally {
                        if (st1 != null)
                            st1.close();
                    }
                }
            }

        } catch (SQLException e) {
            // Errors whose message contains "already exists" are not logged; any error here leads
            // to commitOrRollback and a false result.
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                logger.warn(new StringBuilder("modify column ").append(ct.tableName).toString(), e);
            }
            commitOrRollback();
            return false;
        } finally {
            if (rs != null)
                try {rs.close();} catch (SQLException e) {}
            if (ps != null)
                try {ps.close();} catch (SQLException e) {}
        }
        return isChanged;
    }

    /**
     * 修改TRC表字段
     */
    protected void modifyTraceColumn(ConfigTable ct, List<ConfigColumn> columns) throws SQLException {
        // Trace tables are altered only when traceWordCC is on.
        if (!traceWordCC)
            return;

        String traceTabName = ct.getTrcTableName();
        // A trace table with the main table's own name is left alone, so the main table is never
        // retyped to WORDCC.
        if (traceTabName.equalsIgnoreCase(ct.tableName))
            return;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = syncConnection
                    .prepareStatement("select * from " + this.appendSchema(null) + traceTabName + " WHERE 1 =  2");
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            StringBuilder modifySql = new StringBuilder("alter table ");
            appendSchema(modifySql);
            modifySql.append(traceTabName);

            int columnCount = rsmd.getColumnCount();

            int sqlType;
            String columnName = "", dataType = "";
            boolean needChange = false, isExsit = false;
            int modifySqlLen = modifySql.length();

            for (int i = 0; i < columns.size(); i++) {
                modifySql.setLength(modifySqlLen);
                ConfigColumn column = columns.get(i);
                needChange = true;
                isExsit = false;
                columnName = column.getColumnName().toUpperCase();
                dataType = changeDataType(column.getDataType().toString().toUpperCase());
                // Columns outside headerColumns are typed WORDCC in the trace table; only header
                // columns keep their configured type.
                if (!headerColumns.contains(columnName))
                    dataType = "WORDCC";
                if ("REPORT_ID".equals(columnName) || "ID_".equals(columnName)) {
                    continue;
                }

                for (int index1 = 1; index1 <= columnCount; index1++) {
                    String tColumnName = rsmd.getColumnName(index1).toUpperCase();
                    sqlType = 0;
                    if (columnName.equals(tColumnName)) {
                        isExsit = true;
                        String lengthStr = writer3.getColumnType(rsmd, index1).toUpperCase();
                        // Header columns get the same length rules as the main table: equal
                        // lengths are skipped, length 4000 is replaced, and a longer current
                        // length is kept.
                        if (headerColumns.contains(tColumnName)) {
                            int dbl = column.readVarcharLength();
                            int yl = shortenName(lengthStr);
                            if(dbl==yl){
                                // 没变化退
                                needChange = false;
                                break;
                            }

                            if(yl == 4000){
                                // 默认长度，更新
                                needChange = true;
                            }else if(dbl <=yl){
                                // 长度足够，不更新
                                needChange = false;
                                break;
                            }
                        } else {
                            // An existing non-header column keeps needChange true, so ALTER COLUMN
                            // ... TYPE WORDCC is sent for it on every sync.
                            dataType = "WORDCC";
                        }
                    }
                }

                if (!needChange)
                    continue;

                needChange = true;
                if (isExsit) {
                    modifySql.append(new StringBuilder(" ALTER COLUMN ").append(columnName).append(" TYPE ").append(dataType).toString());
                } else {
                    modifySql.append(new StringBuilder(" ADD COLUMN ").append(columnName).append(" ").append(dataType).toString());
                }

                // Unlike modifyColumn, nothing is commented or recorded here; a failed ALTER is
                // only logged.
                if (needChange) {
                    Statement st = null;
                    try {
                        st = syncConnection.createStatement();
                        st.execute(modifySql.toString());
                    } catch (Exception e2) {
                        StringBuilder err = new StringBuilder();
                        err.append(modifySql).append("\r\n");
                        err.append(new StringBuilder("sheet：").append(ct.sheetKey).toString()).append("\r\n");
                        err.append(new StringBuilder("excel：").append(ct.tableName).toString()).append("\r\n");
                        String errSQL = err.toString();
                        logger.error(e2.getMessage());
                        logger.error(errSQL);
                    } finally {
                        if (st != null)
                            st.close();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {rs.close();} catch (SQLException e1) {}
            if (ps != null)
                ps.close();
        }
    }

    /**
     * 新建表
     */
    @Override
    protected boolean createTable(ConfigTable ct, List<ConfigColumn> columns) {
        // Returns true only when the CREATE and every comment statement succeed; any SQLException
        // stops the remaining steps.
        Statement st = null;
        StringBuilder createTableSql = new StringBuilder();
        String sql = null;
        try {
            // commentSql is the same builder as createTableSql, so it is cleared with setLength(0)
            // before it is reused for comments.
            StringBuilder commentSql = createTableSql;
            // 先创建sequence
            createSequence(ct, columns);
            createTableSql.append("CREATE TABLE ");
            appendSchema(createTableSql);
            // The id column's default calls NEXTVAL on SEQ$<table>, so createSequence must run
            // first. Its false result for an existing sequence is ignored, which lets a dropped
            // table be rebuilt over its old sequence.
            createTableSql.append(ct.tableName).append("(").append(xdbConnection.getIdColumn())
                    .append(" BIGINT NOT NULL default NEXTVAL('");
            appendSchema(createTableSql);
            createTableSql.append("SEQ$").append(ct.tableName).append("') PRIMARY KEY ");
            st = syncConnection.createStatement();

            String columnName;
            String dataType;
            for (ConfigColumn cc : columns) {
                columnName = cc.getColumnName();
                dataType = changeDataType(cc.getDataType());
                createTableSql.append(new StringBuilder(",").append(columnName).append(" ").append(dataType).toString());
            }
            createTableSql.append(")");
            sql = createTableSql.toString();
            logger.info(sql);
            st.execute(sql);
            recordExecutedSql(ct.tableName, sql);
            // The index is created after the table exists; the table and column comments come
            // after that.
            createTableSql.setLength(0);

            //创建index
            createIndex(ct, columns);

            // The leading space is harmless; the builder was emptied just above, so only the
            // COMMENT statement is sent.
            commentSql.append(" COMMENT ON TABLE ");
            appendSchema(commentSql);
            commentSql.append(ct.tableName).append(" IS '").append(StringUtils.replace(ct.getTableComment(), "'", "''")).append("'");
            sql = commentSql.toString();
            st.execute(sql);
            recordExecutedSql(ct.tableName, sql);

            // 写注释
            for (ConfigColumn cc : columns) {
                commentSql.setLength(0);
                columnName = cc.getColumnName();
                String columnComment = StringUtils.replace(cc.getColumnComment(), "'", "''");
                commentSql.append(" COMMENT ON COLUMN ");
                appendSchema(commentSql);
                commentSql.append(ct.tableName).append(".").append(columnName).append(" IS '").append(columnComment).append("'");
                sql = commentSql.toString();
                st.execute(sql);
                recordExecutedSql(ct.tableName, sql);
            }

            return true;
        } catch (SQLException e) {
            // Errors whose message contains "already exists" are not logged; in every failure case
            // the file name and SQL are kept only in the log, and false is returned.
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                logger.info(ct.getDumpExcelFileName());
                logger.warn(sql, e);
            }
            commitOrRollback();
        } finally {
            if (st != null)
                try {st.close();} catch (SQLException e) {}
        }
        return false;
    }

    /**
     * 创建TRC表
     */
    protected void createTraceTable(ConfigTable ct, List<ConfigColumn> columns) {
        // Trace tables are created only when traceWordCC is on, and never for an empty trace name.
        if (!traceWordCC)
            return;

        StringBuilder createTableSql = new StringBuilder();
        Statement st = null;
        try {
            String traceTabName = ct.getTrcTableName();
            if (StringUtils.isEmpty(traceTabName)) {
                return;
            }
            createTableSql.append("CREATE TABLE ");
            appendSchema(createTableSql);
            // The trace id is a plain BIGINT PRIMARY KEY with no sequence default, so every row
            // written to it must supply the id.
            createTableSql.append(traceTabName).append("(").append(xdbConnection.getIdColumn()).append(" BIGINT PRIMARY KEY ");

            String columnName;
            String dataType;
            for (ConfigColumn cc : columns) {
                columnName = cc.getColumnName();
                dataType = changeDataType(cc.getDataType());
                // headerColumns holds upper-cased names, so the configured column name is upper-cased
                // for the lookup.
                if (!headerColumns.contains(columnName.toUpperCase()))
                    dataType = "WORDCC";
                createTableSql.append(new StringBuilder(",").append(columnName).append(" ").append(dataType).toString());
            }
            createTableSql.append(")");

            // 执行创建表的语句
            st = syncConnection.createStatement();
            st.execute(createTableSql.toString());
        } catch (SQLException e) {
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                logger.info(ct.getDumpExcelFileName());
                logger.warn(createTableSql.toString(), e);
            }
            commitOrRollback();
        } finally {
            if (st != null)
                try {
                    st.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * 新建序列
     */
    private boolean createSequence(ConfigTable ct, List<ConfigColumn> columns) {
        Statement st = null;

        StringBuilder sb = new StringBuilder();
        try {
            st = syncConnection.createStatement();
            sb.append("CREATE SEQUENCE ");
            appendSchema(sb);
            sb.append("SEQ$").append(ct.tableName);
            st.execute(sb.toString());
        } catch (SQLException e) {
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                logger.error(new StringBuilder("create sequence seq$").append(ct.tableName).toString(), e);
            }
            // Failure, including an existing sequence, returns false; the "already exists" case is
            // not logged.
            return false;
        } finally {
            if (st != null)
                try {st.close();} catch (SQLException e) {}
        }
        return true;
    }

    /**
     * Builds one CREATE OR REPLACE TRIGGER that, before each insert with a null ID_, selects the
     * next value of the table's SEQ$ sequence into ID_. Errors are only printed.
     */
    @Override
    void createTrigger(ConfigTable ct, List<ConfigColumn> columns) {
        Statement st = null;
        StringBuilder sb = new StringBuilder();
        try {
            st = syncConnection.createStatement();
            sb.append("CREATE OR REPLACE TRIGGER ");
            appendSchema(sb);
            sb.append("BI$").append(ct.tableName).append("  BEFORE INSERT ON ");
            appendSchema(sb);
            sb.append(ct.tableName).append(" FOR EACH ROW WHEN (NEW.ID_ is null)  ").append("BEGIN  ").append("SELECT ");
            appendSchema(sb);
            sb.append("SEQ$").append(ct.tableName).append(".NEXTVAL INTO :NEW.ID_ FROM DUAL ;")
                    .append("END;");
            st.execute(sb.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (st != null)
                try {st.close();} catch (SQLException e) {e.printStackTrace();}
        }
    }

    /**
     * 同步表结构，如果表不存在则建表
     */
    @Override
    public void syncTable(ConfigTable ct, List<ConfigColumn> columns, ConfigColumn concol) throws SQLException {
        boolean saved = false;
        // checkTab is true when the table is missing: a new table is created, and an existing one
        // only has its columns added or altered.
        if (checkTab(ct)) {
            // 创建主表
            if (createTable(ct, columns))
                saved = true;
        } else {
            // 修改主表
            if (modifyColumn(ct, columns))
                saved = true;
        }

        // Commits only when the main table was created or changed; failures have already called
        // commitOrRollback themselves.
        if (saved) {
            commitOrRollback();
        }

        // 处理TRC表结构
        if (!isTableExists(ct.getTrcTableName())) {
            // 创建Trace表
            createTraceTable(ct, columns);
        } else {
            // 修改Trace表
            modifyTraceColumn(ct, columns);
        }

        // A second commit covers the trace-table DDL, which runs whether or not the main table
        // changed.
        commitOrRollback();
    }

    @Override
    public boolean sync(InputSource xlFile) {
        List<InputSource> xlFiles = new ArrayList<InputSource>();
        xlFiles.add(xlFile);
        return sync(xlFiles);
    }

    /**
     * Every source is loaded into one XdbConfig, so a table defined in several files is synced
     * once with the merged columns; the result is syncConfig's, which is always true.
     */
    @Override
    public boolean sync(List<InputSource> xlFiles) {
        XdbConfig xdbConfig = null;
        XdbContext context = new XdbContext();
        context.inputSources = xlFiles.toArray(new InputSource[xlFiles.size()]);
        xdbConfig = new XdbConfigLoader().loadConfigFromSources(context);
        return syncConfig(xdbConfig);
    }

    /**
     * Inverted: true means the table does not exist yet.
     */
    @Override
    protected boolean checkTab(ConfigTable ct) {
        return !isTableExists(ct.tableName);
    }


    /**
     * 计算varchar的长度
     */
    static int shortenName(String s) {

        // Expects upper-case text such as "VARCHAR(255)", which gives 255; "VARCHAR",
        // "NUMERIC(10,2)" or an unclosed bracket give 0. Non-numeric text between the brackets
        // throws NumberFormatException.
        int i = 0;
        if (s.startsWith("VARCHAR")) {
            int a = s.indexOf('(');
            int b = s.indexOf(')');
            if (a > -1 && b > a) {
                i = Integer.valueOf(s.substring(a + 1, b)).intValue();
            }
        }

        return i;
    }

    /**
     * 将oracle的数据类型转换为pgsql的
     */
    public String changeDataType(String dataType) {
        // Null or empty types give "", so a column with no type is emitted with no type keyword.
        if (dataType == null || "".equals(dataType))
            return "";

        String normalizedDataType = dataType.toUpperCase().trim();
        if (normalizedDataType.startsWith("NUMBER")) {
            return normalizedDataType.replace("NUMBER", "NUMERIC");
        }
        if (normalizedDataType.startsWith("DATE")) {
            return normalizedDataType.replace("DATE", "TIMESTAMP");
        }

        // NVARCHAR2 is tested before NVARCHAR: "NVARCHAR2(50)" would otherwise become
        // "VARCHAR2(50)" instead of "VARCHAR(50)".
        if (normalizedDataType.startsWith("NVARCHAR2")){
            return normalizedDataType.replace("NVARCHAR2", "VARCHAR");
        }
        if (normalizedDataType.startsWith("NVARCHAR")){
            return normalizedDataType.replace("NVARCHAR", "VARCHAR");
        }
        // VARCHAR2 becomes VARCHAR; "VARCHAR2(200)" gives "VARCHAR(200)".
        if (normalizedDataType.startsWith("VARCHAR2") || normalizedDataType.startsWith("VARCHAR")) {
            String lowLengthName = normalizedDataType.replace("VARCHAR2", "VARCHAR");
            // A substring test: any type text that contains 4000, such as "VARCHAR2(4000)",
            // becomes plain VARCHAR with no length limit.
            if(lowLengthName.contains("4000"))
                return "VARCHAR";
            else
                return lowLengthName;
        }

        if (normalizedDataType.startsWith("NCHAR"))
            return normalizedDataType.replace("NCHAR", "CHAR");

        if (normalizedDataType.startsWith("CLOB"))
            return normalizedDataType.replace("CLOB", "TEXT");

        if (normalizedDataType.startsWith("BLOB"))
            return normalizedDataType.replace("BLOB", "BYTEA");

        if (normalizedDataType.startsWith("RAW")) {
            return normalizedDataType.replace("RAW", "BYTEA");
        }

        if (normalizedDataType.startsWith("LONG")) {
            return normalizedDataType.replace("LONG", "BIGINT");
        }

        // An unmatched type is returned as given, keeping its original case and spacing.
        return dataType;
    }

    @Override
    public String getColumnTypeAsOracle(String dataType) {
        // Reverses changeDataType for types read from the database, for example "NUMERIC(10,2)"
        // becomes "NUMBER(10,2)"; null or empty input gives "".
        if (dataType == null || "".equals(dataType))
            return "";

        String normalizedDataType = dataType.toUpperCase().trim();
        if (normalizedDataType.startsWith("NUMERIC"))
            return normalizedDataType.replace("NUMERIC", "NUMBER");
        if (normalizedDataType.startsWith("TIMESTAMP")) {
            return normalizedDataType.replace("TIMESTAMP", "DATE");
        }

        if (normalizedDataType.startsWith("NVARCHAR2")){
            return normalizedDataType.replace("NVARCHAR2", "VARCHAR");
        }
        if (normalizedDataType.startsWith("NVARCHAR")){
            return normalizedDataType.replace("NVARCHAR", "VARCHAR");
        }
        // Must come before the general VARCHAR branch, which would return this length
        // (Integer.MAX_VALUE) unchanged because it does not contain 4000.
        if(normalizedDataType.equals("VARCHAR(2147483647)")){
            return "VARCHAR(4000)";
        }
        if (normalizedDataType.startsWith("VARCHAR2") || normalizedDataType.startsWith("VARCHAR")) {
            String lowLengthName = normalizedDataType.replace("VARCHAR2", "VARCHAR");
            if(lowLengthName.contains("4000"))
                return "VARCHAR";
            else
                return lowLengthName;
        }

        if (normalizedDataType.startsWith("NCHAR"))
            return normalizedDataType.replace("NCHAR", "CHAR");

        // "TEXT(2147483647)" gives "CLOB"; any other bracketed length is kept after CLOB.
        if (normalizedDataType.startsWith("TEXT"))
            return normalizedDataType.replace("TEXT", "CLOB").replace("(2147483647)","");

        if (normalizedDataType.startsWith("BYTEA"))
            return normalizedDataType.replace("BYTEA", "BLOB");

        if (normalizedDataType.startsWith("RAW")) {
            return normalizedDataType.replace("RAW", "BYTEA");
        }

        // BIGINT maps back to LONG, the reverse of the LONG mapping in changeDataType.
        if (normalizedDataType.startsWith("BIGINT")) {
            return normalizedDataType.replace("BIGINT", "LONG");
        }

        // As in changeDataType, an unknown type comes back exactly as passed in.
        return dataType;
    }

}
