/*
 * Creates and alters database tables from a table configuration loaded from workbook definitions,
 * and keeps the metadata tables XDB_TABLES, XDB_TABLE_COLUMNS and XDB_EXTEND_COLUMNS in step with
 * that configuration. The caller first opens the shared JDBC connection with openConnection. Then
 * sync or syncConfig merges each configured table's column fragments and either creates the table,
 * with an index, comments, an id sequence and an insert trigger, or adds and widens columns of a
 * table that already exists. The stored config and a taxonomy then drive two further steps:
 * syncExtColumns adds EXT_ columns for presentation concepts a table lacks, and syncXdbTables
 * writes the table and column records and fills preferred labels and column order. Most database
 * errors are printed or logged and swallowed rather than thrown, and each DDL statement that runs
 * is reported through recordExecutedSql.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.db.storage.template.mapping.MapItem;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.lang.Int32;
import system.util.IdBuilder;
import system.xml.XmlBoolean;

/**
 * 同步到xdb_tables表中
 */
@SuppressWarnings("unchecked")
public class XdbSync {

    /**
     * Read only for its errorVersion flag; while it is null, createTable and modifyColumn never
     * add the ERD_ version columns.
     */
    XdbContext xdbContext;

    /**
     * The one JDBC connection that every statement in this class runs on. It is null until
     * openConnection succeeds, and only isTableExists and closeSyncConnection check for null.
     */
    Connection syncConnection;
    /**
     * Settings read throughout the class: driver, URL and credentials, the schema used by
     * appendSchema, the id and report-id column names, and the varchar auto-scale factor.
     */
    XdbConnection xdbConnection;
    boolean traceWordCC;

    private static final Logger log = LoggerFactory.getLogger(XdbSync.class);
    /**
     * Set by syncExtColumns or syncXdbTables; addExtendedColumns and applyPreferredLabels return
     * early while it is null.
     */
    private TaxonomySet taxonomySet;
    boolean propertiesTableExists;

    HashSet<String> headerColumns = new HashSet<String>();
    Map<String, String> properties = new HashMap<String, String>();
    /**
     * When set, recordExecutedSql appends each executed DDL statement to it in the form "table:
     * sql".
     */
    private XdbSyncResult syncResult;

    public XdbSyncResult getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(XdbSyncResult syncResult) {
        this.syncResult = syncResult;
    }

    /**
     * Only stores the settings; no connection is opened until openConnection is called.
     */
    public XdbSync(XdbConnection conn) throws IOException {
        this.xdbConnection = conn;
    }

    /**
     * Closes the connection if one was opened and logs a failure instead of throwing. The field is
     * not reset, so a later call tries to close the same connection again.
     */
    void closeSyncConnection() {
        if (syncConnection != null) {
            try {
                syncConnection.close();
            } catch (SQLException ex) {
                log.warn("close sync conn", ex);
            }
        }
    }

    /**
     * Loads the configured driver class, then opens syncConnection with the configured URL and
     * credentials. A missing driver class is only printed, and the connection attempt still runs.
     * The method returns false only when getConnection throws, so callers must check the result
     * before any sync call.
     */
    boolean openConnection() {
        try {
            // Class.forName registers the driver with DriverManager for drivers that do not
            // register themselves.
            Class.forName(xdbConnection.getDriverClass());
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            syncConnection = DriverManager.getConnection(xdbConnection.getUrl(), xdbConnection.getUserName(),
                    xdbConnection.getPassword());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    //region Sync Config

    /**
     * 开启同步
     *
     * @param config 同步配置,如果远程数据库中已经存在同名表，则只添加或修改列
     * @return 总是返回true
     */
    synchronized boolean syncConfig(XdbConfig config) {
        // The config is kept here because syncXdbTables and loadExtendedColumns read its table
        // names and fragments later.
        this.config = config;
        // One listed name can map to several ConfigTable fragments. Their columns are merged into
        // one list, so the physical table is created or altered once per name.
        for (String tabName : config.getListedTables()) {
            List<ConfigTable> tables = config.getConfigTable(tabName);
            // A name without fragments is skipped, which guarantees that lstTab is non-null for
            // every name that reaches syncTable.
            if (tables == null || tables.size() <= 0)
                continue;

            List<ConfigColumn> columns = new ArrayList<ConfigColumn>();
            HashSet<String> names = new HashSet<String>();
            // After the loops, these hold the last column and the last fragment seen. The last
            // fragment supplies the table name, comment, error state and index keys for the DDL.
            ConfigColumn lstCol = null;
            ConfigTable lstTab = null;
            for (ConfigTable ct : tables) {
                lstTab = ct;
                for (ConfigColumn col : ct.columns) {
                    lstCol = col;
                    // One ConfigColumn can expand into several physical column names, and each
                    // name becomes its own ConfigColumn with the source's type and comment. When
                    // two fragments both define T2, the type and comment from the first fragment
                    // are kept.
                    for (int k = 0; k < col.getColumnCount(); k++) {
                        String colName = col.getColumnNameAt(k);
                        if (names.contains(colName) || colName.startsWith("__")) {
                            continue; // 已经遍历过此列名,表头列的原始列名开头的列应该忽略
                        }
                        names.add(colName);
                        // -- new columnInfo
                        ConfigColumn colInfo = new ConfigColumn(ct);
                        colInfo.setColumnName(colName);
                        colInfo.setDataType(col.getDataType());
                        colInfo.setColumnComment(col.getColumnComment());
                        columns.add(colInfo);
                    }
                }
            }

            // If a report id is required and no fragment defines that column, a NUMBER column is
            // put at index 0, so CREATE TABLE lists it right after the id column. Its cellValue is
            // set to the $REPORT_ID marker.
            if (xdbConnection.isReportIdNecessary()) {
                if (!names.contains(xdbConnection.getReportIdColumnName())) {
                    String idColStr = xdbConnection.getReportIdColumnName();
                    ConfigColumn colInfo = new ConfigColumn(lstTab);
                    colInfo.setColumnName(idColStr);
                    colInfo.setDataType("NUMBER");
                    colInfo.setColumnComment("报告ID");
                    colInfo.cellValue = "$REPORT_ID";
                    columns.add(0, colInfo);
                }
            }
            // A database error for one table is printed and the loop moves on to the next name,
            // which is why the method returns true in every case.
            try {
                syncTable(lstTab, columns, lstCol);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Used here only to read column type text from result metadata and, in createTable, for its
     * auto-scale factor.
     */
    XdbWriter writer = new XdbWriter();

    /**
     * Aligns an existing table with the configured columns one column at a time: a missing column
     * is added, a column whose existing varchar length is too short is modified, and the column
     * comment is rewritten in both cases. Returns true only when at least one ALTER succeeded
     * after the last one that failed, because a failure resets the counter to zero.
     */
    protected boolean modifyColumn(ConfigTable table, List<ConfigColumn> allColumns) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet res = null;
        ResultSetMetaData rsMeta = null;
        int n = 0;
        try {
            // The WHERE clause is always false, so the query returns no rows but still exposes the
            // table's current column names and types through the result metadata.
            pstmt = syncConnection.prepareStatement("select * from " + appendSchema(null) + table.tableName + " WHERE 1 =  2");
            res = pstmt.executeQuery();
            rsMeta = res.getMetaData();
            StringBuilder sql = new StringBuilder("alter table ");
            appendSchema(sql);
            sql.append(table.tableName);

            StringBuilder remarkSql = new StringBuilder("comment on column ");
            appendSchema(remarkSql);
            remarkSql.append(table.tableName).append(".");

            // Remembers the length of each fixed prefix, so every pass truncates both builders
            // back and builds one ALTER and one COMMENT for its column.
            int len = sql.length();
            int lenremark = remarkSql.length();
            List<String> arrSql = new ArrayList<String>();
            boolean needChange;    // 需要添加或修改该列
            boolean exists;        // 数据库中已有该列
            // This is the column count from before the loop; columns added during the loop are not
            // in this metadata.
            int count = rsMeta.getColumnCount();
            boolean opt;
            for (int index = 0; index < allColumns.size(); index++) {
                //alter table tablename add(colname varchar2(50),col2 varchar(20))
                //alter table tablename modify colname varchar2(40)
                sql.setLength(len);
                remarkSql.setLength(lenremark);
                opt = false;
                ConfigColumn column = allColumns.get(index);
                arrSql.clear();
                needChange = true;
                exists = false;
                String cName = column.getColumnName().toUpperCase();
                String cType = column.getDataType().toString().toUpperCase();
                // The report-id and id columns are compared in upper case and never altered here.
                if ("REPORT_ID".equals(cName) || "ID_".equals(cName)) // 忽略
                {
                    continue;
                }

                // The comparison starts at the second metadata column; createTable puts the id
                // column first. A matched column whose type parseVarcharLength cannot read counts
                // as an existing length of 0.
                for (int j = 2; j <= count; j++) {
                    String columnName = rsMeta.getColumnName(j).toUpperCase();
                    if (cName.equals(columnName)) {
                        exists = true;  //存在

                        String size = writer.getColumnType(rsMeta, j).toUpperCase();

                        // For example, an existing VARCHAR2(300) gives 300. A configured length of
                        // 200 leaves the column alone, while 500 leads to a modify with the type
                        // scaled by changeDataType.
                        int index1 = column.getVarcharLength(xdbConnection.getVarcharAutoScale());
                        int index2 = parseVarcharLength(size);
                        if (index1 <= index2) {
                            needChange = false;  //长度足够,不修改
                            break;
                        }
                        if (column.isVarchar()) {
                            cType = changeDataType(column, cType);
                        }
                    }
                }

                // An added column keeps its configured type, only upper-cased. Only a varchar
                // column that already exists goes through changeDataType scaling.
                if (needChange) {
                    opt = true;
                    if (exists) {  //确认是修改
                        sql.append(new StringBuilder(" modify ").append(cName).append(" ").append(cType));
                        remarkSql.append(cName).append(" IS '").append(StringUtils.replace(column.getColumnComment(), "'", "''")).append("'");
                    } else {  //数据库中没有的字段，进行添加
                        sql.append(new StringBuilder(" add ").append(cName).append(" ").append(cType));
                        remarkSql.append(cName).append(" IS '").append(StringUtils.replace(column.getColumnComment(), "'", "''")).append("'");
                    }
                    arrSql.add(remarkSql.toString());
                }

                //[ERD]添加导入版本号
                if (xdbContext != null && xdbContext.errorVersion) {
                    if (table.tableName.startsWith("ERD_")) {
                        boolean hasVesCol = false;
                        for (int j = 1; j <= count; j++) {
                            if ("ERD_VERSION".equals(rsMeta.getColumnName(j).toUpperCase())) {
                                hasVesCol = true;
                                break;
                            }
                        }
                        if (!hasVesCol) {
                            opt = true;
                            sql.append(" add ERD_VERSION NUMBER(5,0) DEFAULT 0");
                        }
                    }
                }

                // The ALTER runs first. On failure, its SQL, the sheet key and the table name are
                // logged, and n goes back to 0.
                if (opt) {
                    Statement statement = null;
                    try {
                        statement = syncConnection.createStatement();
                        statement.execute(sql.toString()); // build columns
                        recordExecutedSql(table.tableName, sql.toString());
                        n++;
                    } catch (Exception ex) {
                        n = 0;
                        StringBuilder excInfo = new StringBuilder();
                        excInfo.append(sql).append("\r\n");
                        excInfo.append(new StringBuilder("sheet：").append(table.sheetKey).toString()).append("\r\n");
                        excInfo.append(new StringBuilder("excel：").append(table.tableName).toString()).append("\r\n");
                        String excInfo1 = excInfo.toString();
                        log.warn(ex.getMessage());
                        log.warn(excInfo1);
                    } finally {
                        if (statement != null) {
                            statement.close(); // close database
                        }
                    }

                    // This block runs the column comment and then executes the same ALTER string a
                    // second time and records it. Exceptions thrown here are ignored.
                    try {
                        statement = syncConnection.createStatement();
                        for (String strSql : arrSql) {
                            statement.execute(strSql);
                            log.info(new StringBuilder("DDL: ").append(strSql).toString());
                            recordExecutedSql(table.tableName, strSql);
                        }
                        statement.execute(sql.toString());
                        recordExecutedSql(table.tableName, sql.toString());
                        log.info(new StringBuilder("DDL: ").append(sql.toString()).toString());
                    } catch (Exception ex) {
                    } finally {
                        if (statement != null) {
                            statement.close(); // close database
                        }
                    }
                }
            }
            return n > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (res != null) {
                res.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }


    /**
     * Name of the primary key column, used by CREATE TABLE and by the insert trigger.
     */
    String idColumnName() {
        return xdbConnection.getIdColumn();
    }

    /**
     * Multiplies the length in a VARCHAR2, VARCHAR or CHAR type by the connection's auto-scale
     * factor, capped at 4000. With factor 3, VARCHAR2(100) becomes VARCHAR2(300) and
     * VARCHAR2(2000) becomes VARCHAR2(4000). NVARCHAR types, types without parentheses and all
     * other types come back unchanged. Null or empty input gives an empty string.
     */
    public String changeDataType(ConfigColumn column, String str) {
        if (str == null || "".equals(str)) {
            return "";
        }
        int maxLen = 4000; // max len

        String upper = str.toUpperCase().trim();
        boolean nvarchar = (upper.startsWith("NVARCHAR2") || upper.startsWith("NVARCHAR"));
        if (!nvarchar && (upper.startsWith("VARCHAR2") || upper.startsWith("VARCHAR") || upper.startsWith("CHAR"))) {
            int start = str.indexOf('(');
            int end = str.indexOf(')');
            if (start > -1 && end > start) {
                int intStr = Integer.valueOf(str.substring(start + 1, end));
                intStr *= this.xdbConnection.getVarcharAutoScale();
                if (intStr > maxLen) {  //一般字节最长4000
                    intStr = maxLen;
                }
                // The text before the parenthesis keeps its original case, and anything after the
                // closing parenthesis is dropped.
                str = str.substring(0, start + 1) + intStr + ")";
            }
        }
        return str;
    }

    /**
     * Maps each long table name to its short substitute for the life of this instance, so the
     * index, sequence and trigger of one table all get the same name.
     */
    private Map<String, String> shortNames; // 长度过长的表名用简短的名称替代

    /**
     * Names of up to 20 characters are used as they are. A longer name gets "N" plus a fresh
     * IdBuilder system id the first time, and the cached value after that. createSequence and
     * createTrigger both build SEQ$ names through this method, so the trigger finds the sequence
     * only when both calls go through the same instance.
     */
    private String shortenName(String name) {
        if (name == null || name.length() <= 20) {
            return name;
        }
        if (shortNames == null) {
            shortNames = new HashMap<String, String>();
        }
        String nm = shortNames.get(name);
        if (StringUtils.isEmpty(nm)) {
            nm = "N" + String.valueOf(IdBuilder.nextSystemId());
            shortNames.put(name, nm);
        }
        return nm;
    }

    /**
     * Creates a table in this order: the NOT NULL primary key named by idColumnName, then the
     * given columns in list order, then the indexes, the table and column comments, the id
     * sequence and the insert trigger. A table marked as an error is logged and skipped, returning
     * false. An SQLException from the CREATE or comment statements stops the remaining steps and
     * returns false, so the table can end up without its comments, sequence or trigger.
     */
    protected boolean createTable(ConfigTable table, List<ConfigColumn> allColumns) {
        Statement st = null;
        try {
            if (table.isError()) {
                log.error(new StringBuilder("DDL ERROR: ").append(table.getTableName()).append(" - ").append(table.getTableComment()).toString());
                log.error(table.getErrorMessage());
                return false;
            }

            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE "); // first create table
            appendSchema(sql);
            // The id column comes first here, and modifyColumn depends on that when it starts
            // comparing at the second metadata column.
            sql.append(table.tableName).append("(").append(idColumnName()).append(" NUMBER NOT NULL PRIMARY KEY "); // 主键约束

            //[ERD]添加导入版本号
            if (xdbContext != null && xdbContext.errorVersion) {
                // ERD_ tables get a version column, and ERD_REPORT_INFO also gets a type column
                // and an import date column, but only for an error version.
                if (table.tableName.startsWith("ERD_")) {
                    sql.append(", ERD_VERSION NUMBER(5,0) DEFAULT 0");
                    if ("ERD_REPORT_INFO".equals(table.tableName)) {
                        sql.append(", ERD_TYPE VARCHAR2(30) DEFAULT 'E' ");
                        sql.append(", ERD_IMPORT_TIME DATE DEFAULT SYSDATE");//导入日期
                    }
                }
            }

            st = syncConnection.createStatement();
            for (ConfigColumn column : allColumns) {
                String columnName = column.getColumnName();
                String inf = column.getDataType();
                // Varchar lengths are scaled only when the writer's auto-scale factor is above 1,
                // but changeDataType multiplies by the factor from the connection settings.
                if (writer.getVarcharAutoScale() > 1) {
                    if (column.isVarchar()) {
                        inf = this.changeDataType(column, inf);
                    }
                }
                sql.append(new StringBuilder(",").append(columnName).append(" ").append(inf).toString());
            }
            sql.append(")");
            log.info(sql.toString());
            st.execute(sql.toString()); // 创建表 如CREATE TABLE xt53008(ID_ NUMBER NOT NULL PRIMARY KEY,T2 NUMBER NOT NULL)
            recordExecutedSql(table.tableName, sql.toString());

            sql.setLength(0);
            // Indexes are built as soon as the table exists. createIndex handles its own errors,
            // so a failed index does not stop the comments.
            createIndex(table, allColumns);

            // Single quotes in comments are doubled so they stay inside the SQL string literal;
            // for example, a'b becomes a''b.
            sql.append(" COMMENT ON TABLE "); // second create remark
            appendSchema(sql);
            sql.append(table.tableName).append(" IS '").append(StringUtils.replace(table.getTableComment(), "'", "''")).append("'"); // eg: COMMENT ON TABLE xt53008 IS '表3008'
            st.execute(sql.toString());
            recordExecutedSql(table.tableName, sql.toString());

            String concName;
            // Only configured columns get column comments; the id column and the ERD columns
            // receive none.
            for (ConfigColumn col : allColumns) {
                sql.setLength(0);
                concName = col.getColumnName();
                String coment = col.getColumnComment();
                sql.append(" COMMENT ON COLUMN "); // third create column remark
                appendSchema(sql);
                sql.append(table.tableName).append(".").append(concName)
                        .append(" IS '").append(StringUtils.replace(coment, "'", "''")).append("'"); // eg: COMMENT ON COLUMN xt53008.T2 IS '列2'
                st.execute(sql.toString());
                recordExecutedSql(table.tableName, sql.toString());
            }
            // The sequence is created before the trigger because the trigger body reads its
            // NEXTVAL to fill new ids.
            createSequence(table, allColumns);
            createTrigger(table, allColumns);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The schema qualifier: either empty or the schema name followed by a dot. Null means it has
     * not been computed yet.
     */
    private String schemaPrefix;

    /**
     * Returns the schema qualifier and also appends it to buff when buff is non-null. The prefix
     * is worked out once: schema XDB with user APP gives "XDB.", while schema xdb with user XDB,
     * or no schema at all, gives an empty prefix. Later changes to the connection settings are not
     * seen.
     */
    protected String appendSchema(StringBuilder buff) {
        if (this.schemaPrefix == null) {
            schemaPrefix = "";
            String xdbSchema = xdbConnection.getXdbSchema();
            String userName = xdbConnection.getUserName();
            if (!StringUtils.isEmpty(xdbSchema) && !xdbSchema.equalsIgnoreCase(userName)) {
                schemaPrefix = xdbSchema + ".";
            }
        }
        if (schemaPrefix.length() == 0 || buff == null) {
            return schemaPrefix;
        }
        buff.append(schemaPrefix);
        return schemaPrefix;
    }

    /**
     * 为报告ID列及配置的索引键创建索引
     *
     * @param newTab  要建索引的表
     * @param columns 表的列
     */
    protected void createIndex(ConfigTable newTab, List<ConfigColumn> columns) {
        Statement st = null;
        StringBuilder sql = new StringBuilder();

        try {
            // The report-id index is named I_ plus the possibly shortened table name; a table XT1
            // gets I_XT1 on its report-id column.
            if (xdbConnection.isReportIdNecessary()) {
                st = syncConnection.createStatement();
                sql.append("CREATE INDEX ");
                sql.append("I_").append(shortenName(newTab.tableName)).append(" ON  ");
                appendSchema(sql);
                sql.append(newTab.tableName).append("(").append(xdbConnection.getReportIdColumnName()).append(")");
                log.info(sql.toString());
                st.execute(sql.toString());
                recordExecutedSql(newTab.tableName, sql.toString());
            }

            // Each configured key becomes one index named I_key_table over its listed columns,
            // joined by commas in list order. The catch sits outside the loop, so the first CREATE
            // INDEX that fails ends the remaining ones.
            Map<String, List<String>> idxKeys = newTab.getIndexKeys();
            if (idxKeys == null) {
                return;
            }
            for (String keyName : idxKeys.keySet()) {
                st = syncConnection.createStatement();
                sql = new StringBuilder();
                sql.append("CREATE INDEX ");
                appendSchema(sql);
                sql.append("I_").append(keyName).append("_").append(shortenName(newTab.tableName)).append(" ON  ");
                appendSchema(sql);
                sql.append(newTab.tableName).append("(");
                List<String> ks = idxKeys.get(keyName);
                for (int k = 0; k < ks.size(); k++) {
                    if (k > 0) {
                        sql.append(",");
                    }
                    sql.append(ks.get(k));
                }
                sql.append(")");
                log.info(sql.toString());
                st.execute(sql.toString());
                recordExecutedSql(newTab.tableName, sql.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates SEQ$ plus the shortened table name with database defaults; the trigger from
     * createTrigger draws new ids from it.
     */
    private void createSequence(ConfigTable table, List<ConfigColumn> allColumns) {
        Statement st = null;
        StringBuilder sql = new StringBuilder();
        try {
            st = syncConnection.createStatement();
            sql.append("CREATE SEQUENCE ");
            appendSchema(sql);
            sql.append("SEQ$").append(shortenName(table.tableName));
            st.execute(sql.toString());
            recordExecutedSql(table.tableName, sql.toString());
        } catch (SQLException e) {
            // 955: 序列已存在
            if (e.getErrorCode() != 955) {
                e.printStackTrace();
            }
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Installs a before-insert row trigger that fills the id column from the table's sequence only
     * when an insert leaves the id null, so ids supplied by the insert are kept. CREATE OR REPLACE
     * makes a repeated call replace the trigger instead of failing.
     */
    void createTrigger(ConfigTable table, List<ConfigColumn> allColumns) {
        Statement st = null;
        StringBuilder sql = new StringBuilder();
        try {
            st = syncConnection.createStatement();
            // 如: CREATE OR REPLACE TRIGGER  BI$3008  BEFORE INSERT ON xt53008 FOR EACH ROW WHEN (NEW.ID_ is null)
            sql.append("CREATE OR REPLACE TRIGGER ");// create or replace trigger bi$CUST before insert on CUST for each row
            appendSchema(sql);
            sql.append("BI$").append(shortenName(table.tableName)).append("  BEFORE INSERT ON ");
            appendSchema(sql);
            sql.append(table.tableName).append(" FOR EACH ROW WHEN (NEW.").append(idColumnName()).append(" is null)  "); // row 主要控制使用哪种模式
            sql.append("BEGIN  SELECT ");

            //[ERD]表使用负数主键
            if (table.tableName.startsWith("ERD_")) {
                // The minus sign negates the sequence value; NEXTVAL 17 stores id -17.
                sql.append("-");
            }
            sql.append(" ");
            appendSchema(sql);
            sql.append("SEQ$").append(shortenName(table.tableName)).append(".NEXTVAL INTO :NEW.").append(idColumnName()).append(" FROM DUAL ;");
            sql.append("END;"); // IF用END IF结束, WHILE用END LOOP结束, 其它块用END结束
            st.execute(sql.toString());
            recordExecutedSql(table.tableName, sql.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A true result from checkTab means the table is absent, so it is created; otherwise its
     * columns are added or widened through modifyColumn.
     */
    public void syncTable(ConfigTable newTab, List<ConfigColumn> allColumns, ConfigColumn concol) throws SQLException {
        // -- check if table exists
        if (checkTab(newTab)) {
            createTable(newTab, allColumns);
        } else {
            modifyColumn(newTab, allColumns);
        }
    }

    /**
     * Wraps one source in a list and delegates to the multi-source sync.
     */
    public boolean sync(InputSource srcFile) {
        List<InputSource> inputs = new ArrayList<InputSource>();
        inputs.add(srcFile);
        return sync(inputs);
    }

    /**
     * 指定源文件, 初始化相关的配置并同步
     *
     * @param xlFiles 定义文件
     * @return 是否运行成功
     */
    public boolean sync(List<InputSource> xlFiles) {
        // A fresh context carries the input sources to the loader. The loaded config then goes
        // through syncConfig, which needs syncConnection to be open already.
        XdbContext ctx = new XdbContext();
        ctx.inputSources = xlFiles.toArray(new InputSource[xlFiles.size()]);
        XdbConfigLoader configLoader = new XdbConfigLoader();
        XdbConfig xdbConfig = configLoader.loadConfigFromSources(ctx);
        return syncConfig(xdbConfig);
    }

    /**
     * 检查表名在数据库中是否不存在
     *
     * @param table e.g xt_m53392_n310
     * @return 表不存在或查询失败时为true
     */
    protected boolean checkTab(ConfigTable table) {
        PreparedStatement ps = null;
        try {
            // Returns true both when no row matches and when the lookup throws, so a failed check
            // sends the caller down the CREATE TABLE path. The name is matched exactly after
            // trimming and upper-casing, and only against tables owned by the connected user.
            ps = syncConnection.prepareStatement("select count(1) cnt from user_tables where TABLE_NAME = ?");
            ps.setString(1, table.tableName.trim().toUpperCase());
            ResultSet res = ps.executeQuery();
            try {
                if (res.next()) {
                    return res.getInt("cnt") == 0;
                }
            } finally {
                res.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Reads the length from a type string that starts with VARCHAR; VARCHAR2(200) gives 200.
     * NVARCHAR2(50), NUMBER(19,2), lowercase text and types without parentheses give 0, which
     * modifyColumn treats as an existing length of zero.
     */
    static int parseVarcharLength(String size) {
        int sz = 0;
        if (size.startsWith("VARCHAR")) {
            int index = size.indexOf('(');
            int end = size.indexOf(')');
            if (index > -1 && end > index) {
                sz = Integer.valueOf(size.substring(index + 1, end));
            }
        }
        return sz;
    }
    //endregion

    public boolean isTableExists(String tableName, boolean logError) {
        // Probes the table with a query that returns no rows. Any SQLException yields false,
        // whether the table is missing or the query fails for another reason. With logError set,
        // the failure is logged at error level as a missing table.
        PreparedStatement ps = null;
        try {
            // Without an open connection the result is false, and a message goes to both console
            // streams.
            if (syncConnection == null) {
                System.out.println("数据库未连接");
                System.err.println("数据库未连接");
                return false;
            }
            String sql = new StringBuilder("SELECT * from ").append(this.appendSchema(null)).append(tableName).append(" WHERE 1 = 2").toString();
            ps = syncConnection.prepareStatement(sql);
            ps.executeQuery();
        } catch (SQLException e) {
            if (logError) {
                log.error(new StringBuilder("TABLE NOT FOUND: ").append(tableName).toString());
            }
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Works like isTableExists but puts the column in the select list, so false means the query
     * failed for any reason. Both names are written straight into the SQL text.
     */
    private boolean columnExists(String tableName, String columnName) {
        PreparedStatement ps = null;
        try {
            String sql = new StringBuilder("SELECT ").append(columnName).append(" from ").append(this.appendSchema(null)).append(tableName).append(" WHERE 1 = 2").toString();
            ps = syncConnection.prepareStatement(sql);
            ps.executeQuery();
        } catch (SQLException e) {
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }


    //region 扩展列

    public void syncExtColumns(TaxonomySet dts, XdbConfig config) {
        // A null taxonomy returns before anything is stored. Otherwise the taxonomy and config are
        // stored, and extension columns are added only when XDB_EXTEND_COLUMNS.ENABLED is true and
        // XDB_TABLE_COLUMNS can be queried.
        if (dts == null) {
            return;
        }
        this.taxonomySet = dts;
        this.config = config;

        // XmlBoolean.valueOf converts the property value; when the property is missing, extension
        // columns stay off.
        Object p = taxonomySet.getProperty("XDB_EXTEND_COLUMNS.ENABLED");
        if (p == null || !XmlBoolean.valueOf(p)) {
            return;
        }

        if (!isTableExists("XDB_TABLE_COLUMNS", false)) {
            return;
        }

        loadExtendedColumns();
    }

    /**
     * 同步对应表到数据库 - 准备好config
     */
    public void syncXdbTables(TaxonomySet dts) {
        // Needs a queryable XDB_TABLE_COLUMNS and a config already stored by syncConfig or
        // syncExtColumns. A null or empty taxonomy only triggers a warning, and the table records
        // are still written.
        if (!isTableExists("XDB_TABLE_COLUMNS", false)) {
            return;
        }
        this.taxonomySet = dts;

        if (dts == null || dts.getSchemas().length == 0) {
            log.warn("dts is null");
        }
        if (this.config == null) {
            log.warn("config is null");
            return;
        }

        // When the target column is P1_LABEL, the context switches every XDB_TABLE_COLUMNS
        // statement to the P1_ column set.
        Object p = this.taxonomySet == null ? null : taxonomySet.getProperty("XDB_TABLE_COLUMNS.TARGET_COL");
        String targetCol = p == null ? "" : p.toString().toUpperCase();
        String tableName;
        XdbSyncContext sctx;
        // All fragments of a name share one context, so the table record is read once and the
        // column records are loaded once per name.
        for (String name : this.config.getTableNames()) {
            tableName = name;
            sctx = new XdbSyncContext();
            sctx.setTableName(tableName);
            sctx.hasExtColumns = "P1_LABEL".equals(targetCol);
            for (ConfigTable table : this.config.getConfigTable(name)) {
                if (table.isError()) {
                    log.error(new StringBuilder("Table DDL ERROR：").append(table.getTableName()).append(" ").append(table.getTableComment()).toString());
                    log.error(table.getErrorMessage());
                    continue;
                }
                syncTableRecord(table, sctx);
            }
        }
    }

    /**
     * Loads every registered extension column from XDB_EXTEND_COLUMNS, keyed by concept name, and
     * records the highest numeric EXT_ suffix. It then runs addExtendedColumns for each configured
     * table fragment. Any Throwable is printed and ends the pass.
     */
    private void loadExtendedColumns() {
        Map<String, XdbSyncColumn> cachedColumns;
        int maxId = 0;
        try {
            maxId = 0;
            cachedColumns = new HashMap<String, XdbSyncColumn>();
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                pstmt = this.syncConnection.prepareStatement("select COLUMN_NAME, COLUMN_COMMENT, DATA_TYPE, CONCEPT_NAME from XDB_EXTEND_COLUMNS order by column_name");
                rs = pstmt.executeQuery();

                String colname;
                while (rs.next()) {
                    colname = rs.getString(1);
                    XdbSyncColumn col = new XdbSyncColumn();
                    col.setColumnName(colname);
                    col.setColumnComment(rs.getString(2));
                    col.setDataType(rs.getString(3));
                    col.setConceptQName(rs.getString(4));
                    // Rows without a concept name are skipped, so their column names do not count
                    // toward the highest id.
                    if (StringUtils.isEmpty(col.getConceptQName())) {
                        continue;
                    }
                    cachedColumns.put(col.getConceptQName(), col);
                    // EXT_0012 gives 12, and a suffix that parses to -1 is ignored. A later row
                    // for the same concept replaces the earlier one in the map.
                    if (colname.startsWith("EXT_")) {
                        int id = Int32.parse(colname.substring(4), -1);
                        if (id != -1 && id > maxId) {
                            maxId = id;
                        }
                    }
                }
            } catch (SQLException ex) {
                // After a query failure the connection is rolled back, and the method continues
                // with whatever rows were read before the failure.
                ex.printStackTrace();
                try {
                    this.syncConnection.rollback();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            String tableName;
            // The column cache is shared by all tables, so a concept gets at most one extension
            // column in a run. The id counter passes from table to table through the finally
            // block, even when a table fails.
            for (String name : this.config.getTableNames()) {
                tableName = name;
                XdbSyncContext sctx = new XdbSyncContext();
                try {
                    sctx.cachedColumns = cachedColumns;
                    sctx.setLastExtColumnId(maxId);
                    sctx.setTableName(tableName);
                    for (ConfigTable table : this.config.getConfigTable(name)) {
                        addExtendedColumns(table, sctx);
                    }
                } finally {
                    maxId = sctx.getLastExtColumnId();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Adds columns for concepts that the table's dominant presentation relationship set shows but
     * the table does not map. A first pass numbers the columns, collects the mapped concepts and
     * counts period references, separately for duration and instant concepts. It also counts how
     * many of the table's concepts each presentation set contains. New columns take the most
     * common period reference for their period type and are placed next to their siblings in the
     * presentation tree.
     */
    private void addExtendedColumns(ConfigTable table, XdbSyncContext sctx) {
        if (this.taxonomySet == null) {
            return;
        }
        WorkbookMapping workbookMapping = null;
        MapItemType instant = null;
        MapItemType duration = null;
        Set<String> existsConcepts = new HashSet<String>();
        Collection<RelationshipSet> relSets = this.taxonomySet.getPresentationRelationships();
        Map<RelationshipSet, Integer> relSetCounter = new HashMap<RelationshipSet, Integer>();
        Map<String, Integer> instantPeriods = new HashMap<String, Integer>();
        Map<String, Integer> durationPeriods = new HashMap<String, Integer>();
        int colOrder = 0;
        for (ConfigColumn column : table.getColumns()) {
            colOrder++;
            column.setColumnOrder(colOrder);
            // Only columns mapped to an item type with a concept take part. An abstract or unknown
            // concept is recorded as present but not counted.
            if (column.mapping == null || !(column.mapping instanceof MapItemType)) {
                continue;
            }
            MapItemType mi = (MapItemType) column.mapping;
            if (StringUtils.isEmpty(mi.getConcept())) {
                continue;
            }
            existsConcepts.add(mi.getConcept());
            XbrlConcept concept = this.taxonomySet.getConcept(mi.getConcept());
            if (concept == null || concept.isAbstract()) {
                continue;
            }
            // The first usable column's workbook mapping is reused for the MapItem of every new
            // column.
            if (workbookMapping == null) {
                workbookMapping = mi.getWorkbookMapping();
            }

            Map<String, Integer> periods = (concept.getPeriodType() == PeriodType.Duration) ? durationPeriods : instantPeriods;
            String period = mi.getPeriodRef() == null ? "" : mi.getPeriodRef();
            Integer c = periods.get(period);
            periods.put(period, c == null ? 1 : c + 1);
            for (RelationshipSet set : relSets) {
                if (set.contains(concept)) {
                    c = relSetCounter.get(set);
                    relSetCounter.put(set, c == null ? 1 : c + 1);
                }
            }
        }

        // Each maximum keeps the first entry that reaches the highest count, and HashMap order is
        // unspecified, so a tie picks an arbitrary key. Duration counts {P1: 5, P0: 3} choose P1.
        int c = 0;
        String maxPeriodRef = null;
        for (Map.Entry<String, Integer> en : durationPeriods.entrySet()) {
            if (en.getValue() > c) {
                c = en.getValue();
                maxPeriodRef = en.getKey();
            }
        }

        c = 0;
        String maxPeriodRef_instant = null;
        for (Map.Entry<String, Integer> en : instantPeriods.entrySet()) {
            if (en.getValue() > c) {
                c = en.getValue();
                maxPeriodRef_instant = en.getKey();
            }
        }

        c = 0;
        RelationshipSet maxRelSet = null;
        for (Map.Entry<RelationshipSet, Integer> en : relSetCounter.entrySet()) {
            if (en.getValue() > c) {
                c = en.getValue();
                maxRelSet = en.getKey();
            }
        }

        // If no presentation set contains a mapped concept, there is nothing to compare against
        // and no column is added.
        if (maxRelSet == null) {
            return;
        }

        // 展示关系中存在但表中还没有对应列的概念
        Set<XbrlConcept> lackingConcepts = null;
        // Targets are matched by prefixed name against the concepts already mapped, and abstract
        // targets never get a column.
        for (Object tgt : maxRelSet.getToTargets()) {
            if (tgt instanceof XbrlConcept) {
                XbrlConcept tconcept = (XbrlConcept) tgt;
                if (tconcept.isAbstract() || existsConcepts.contains(tconcept.getPrefixedName())) {
                    continue;
                }
                if (lackingConcepts == null) {
                    lackingConcepts = new HashSet<XbrlConcept>();
                }
                lackingConcepts.add(tconcept);

            }
        }

        if (lackingConcepts == null) {
            return;
        }

        // This pass looks for a mapped column whose period matches the chosen instant or duration
        // period, and stops once both are found.
        for (ConfigColumn column : table.getColumns()) {
            colOrder++;
            column.setColumnOrder(colOrder);
            if (column.mapping == null || !(column.mapping instanceof MapItemType)) {
                continue;
            }
            MapItemType mi = (MapItemType) column.mapping;
            if (StringUtils.isEmpty(mi.getConcept())) {
                continue;
            }
            existsConcepts.add(mi.getConcept());
            XbrlConcept concept = this.taxonomySet.getConcept(mi.getConcept());
            if (concept == null || concept.isAbstract()) {
                continue;
            }
            String period = mi.getPeriodRef() == null ? "" : mi.getPeriodRef();
            if (StringUtils.equals(maxPeriodRef_instant, period)) {
                instant = mi;
            } else if (StringUtils.equals(maxPeriodRef, period)) {
                duration = mi;
            }
            if (instant != null && duration != null) {
                break;
            }
        }

        XdbSyncColumn extColumn;
        String period;
        // A concept that already has a registered extension column is not added again, whether it
        // came from this table, another table or an earlier run. A failed registration skips the
        // concept.
        for (XbrlConcept concept : lackingConcepts) {
            String cn = concept.getPrefixedName();
            extColumn = sctx.cachedColumns.get(cn);
            if (extColumn != null) {
                continue;
            }
            extColumn = createExtColumn(concept, sctx);
            if (extColumn != null) {
                sctx.cachedColumns.put(cn, extColumn);
            }
            if (extColumn == null) {
                continue;
            }
            // The new column takes its name, comment and type from the registry entry and is
            // mapped to its concept with the dominant period of its type; a duration concept gets
            // the period chosen from durationPeriods.
            ConfigColumn column = new ConfigColumn();
            column.setColumnName(extColumn.getColumnName());
            column.setColumnComment(extColumn.getColumnComment());
            column.setDataType(extColumn.getDataType());
            period = (concept.getPeriodType() == PeriodType.Duration) ? maxPeriodRef : maxPeriodRef_instant;
            MapItem mapItem = new MapItem(workbookMapping);
            mapItem.setConcept(extColumn.getConceptQName());
            mapItem.setPeriodRef(period);
            column.mapping = mapItem;
            insertColumnByOrder(concept, column, table, maxRelSet);
        }
    }

    /**
     * Places the column next to a sibling under the same parent in the presentation set. A first
     * child goes before the nearest later sibling that has a column; any other child goes after
     * the nearest earlier sibling that has one. With siblings A, B and C, and A's column at index
     * 4, the new column for B is inserted at index 5. When no parent gives a position, for example
     * for an only child, the column is appended.
     */
    private void insertColumnByOrder(XbrlConcept concept, ConfigColumn column, ConfigTable table, RelationshipSet set) {
        for (Relationship rel : (Collection<Relationship>) (Collection) set.getParents(concept)) {
            List<Relationship> brothers = set.getChildren(rel.fromTarget());
            for (int i = 0; i < brothers.size(); i++) {
                // Siblings are matched against the concept by object identity.
                if (brothers.get(i).toConcept() == concept) {
                    if (i == 0 && brothers.size() > i + 1) { // 插在后面最近的已有兄弟列之前
                        for (int j = i + 1; j < brothers.size(); j++) {
                            Relationship rel2 = brothers.get(j);
                            if (rel2.toConcept() != null) {
                                int k = table.indexOfConcept(rel2.toConcept().getPrefixedName());
                                if (k != -1) {
                                    table.getColumns().add(k, column);
                                    return;
                                }
                            }
                        }
                    } else if (i > 0) { // 插在前面最近的已有兄弟列之后
                        for (int j = i - 1; j > -1; j--) {
                            Relationship rel2 = brothers.get(j);
                            if (rel2.toConcept() != null) {
                                int k = table.indexOfConcept(rel2.toConcept().getPrefixedName());
                                if (k != -1) {
                                    table.getColumns().add(k + 1, column);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        table.getColumns().add(column);
    }

    /**
     * Takes the next extension id from the context and names the column EXT_ plus the id padded to
     * four digits; a last id of 12 gives EXT_0013. The type follows the concept: NUMBER(19,2) for
     * numeric items, NUMBER(19,4) for percent and per-share items, DATE for date-time items, and
     * VARCHAR2(4000) otherwise. The comment is the concept's zh-CN label from XbrlHelper.
     */
    private XdbSyncColumn createExtColumn(XbrlConcept concept, XdbSyncContext sctx) {
        XdbSyncColumn col = new XdbSyncColumn();
        int maxId = sctx.getLastExtColumnId();
        maxId++;
        // The counter advances before the insert, so the id is used up even when the registration
        // below fails.
        sctx.setLastExtColumnId(maxId);
        // leftPad only pads and never truncates, so ids above 9999 give longer names.
        col.setColumnName("EXT_" + StringUtils.leftPad(Integer.toString(maxId), 4, '0'));
        col.setColumnComment(XbrlHelper.getLabel(concept, this.taxonomySet, LabelView.Label, "zh-CN"));
        if (concept.isSimpleNumeric()) {
            col.setDataType("NUMBER(19,2)");
            if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName()) || QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
                col.setDataType("NUMBER(19,4)");
            }
        } else if (concept.isDateTimeItem()) {
            col.setDataType("DATE");
        } else {
            col.setDataType("VARCHAR2(4000)");
        }
        col.setConceptQName(concept.getPrefixedName());
        System.out.println("Ext: " + col.getColumnName() + " " + col.getConceptQName() + " " + col.getColumnComment());

        // The registry row is inserted and committed on its own. On failure it is rolled back, and
        // the null return makes the caller skip the concept.
        PreparedStatement pstmt = null;
        try {
            String sql = new StringBuilder("insert into ").append(this.appendSchema(null)).append("XDB_EXTEND_COLUMNS( COLUMN_NAME, COLUMN_COMMENT, DATA_TYPE, CONCEPT_NAME)").append(
                    " values(?,?,?,?)").toString();
            pstmt = this.syncConnection.prepareStatement(sql);
            pstmt.setString(1, col.getColumnName());
            pstmt.setString(2, col.getColumnComment());
            pstmt.setString(3, col.getDataType());
            pstmt.setString(4, col.getConceptQName());
            pstmt.executeUpdate();
            this.syncConnection.commit();
        } catch (SQLException ex2) {
            log.error(new StringBuilder("create ext column:").append(col.getColumnName()).toString(), ex2);
            try {
                this.syncConnection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return col;
    }

    /**
     * The first fragment of a name writes the XDB_TABLES record. Later fragments rewrite it only
     * when the comment differs or their role URI is not yet listed. Role URIs accumulate joined by
     * "|", so r1 followed by r2 gives r1|r2. Because contains is a substring test, a URI that is
     * part of one already listed is not added. Column records and preferred labels are then synced
     * for every fragment.
     */
    private void syncTableRecord(ConfigTable table, XdbSyncContext sctx) {
        if (!sctx.exists) {
            // The record key is the upper-cased table name, the same form that updateColumnOrder
            // uses in column ids.
            sctx.setTableName(table.getTableName().toUpperCase());
            sctx.setTableComment(table.getTableComment());
            sctx.setRoleURIs(table.getRoleURI());
            saveTableRecord(sctx);
        } else if (!StringUtils.equals(sctx.getTableComment(), table.getTableComment()) ||
                !StringUtils.contains(sctx.getRoleURIs(), table.getRoleURI())
        ) {
            sctx.setTableName(table.getTableName().toUpperCase());
            sctx.setTableComment(table.getTableComment());
            if (StringUtils.isEmpty(sctx.getRoleURIs())) {
                sctx.setRoleURIs(table.getRoleURI());
            } else if (!StringUtils.isEmpty(table.getRoleURI()) && !StringUtils.contains(sctx.getRoleURIs(), table.getRoleURI())) {
                sctx.setRoleURIs(sctx.getRoleURIs() + "|" + table.getRoleURI());
            }
            saveTableRecord(sctx);
        }
        syncColumnRecords(table, sctx);
        applyPreferredLabels(table, sctx);
    }

    /**
     * Fills a preferred label role and label text for each mapped column when the taxonomy names a
     * TARGET_COL that exists in XDB_TABLE_COLUMNS. The columns are first renumbered 1..n in their
     * current list order, and updateColumnOrder writes these numbers for main config tables at the
     * end.
     */
    private void applyPreferredLabels(ConfigTable table, XdbSyncContext sctx) {
        if (this.taxonomySet == null) {
            return;
        }
        Object p = taxonomySet.getProperty("XDB_TABLE_COLUMNS.TARGET_COL");
        if (p == null || StringUtils.isEmpty(p.toString())) {
            return;
        }
        String targetCol = p.toString().toUpperCase();
        if (!columnExists("XDB_TABLE_COLUMNS", targetCol)) {
            return;
        }
        // This map counts the period references of all mapped columns, whatever their period type.
        int colOrder = 0;
        Map<String, Integer> instantPeriods = new HashMap<String, Integer>();
        for (ConfigColumn column : table.getColumns()) {
            colOrder++;
            column.setColumnOrder(colOrder);
            if (column.mapping == null || !(column.mapping instanceof MapItemType)) {
                continue;
            }
            MapItemType mi = (MapItemType) column.mapping;
            String period = mi.getPeriodRef() == null ? "" : mi.getPeriodRef();
            Integer c = instantPeriods.get(period);
            instantPeriods.put(period, c == null ? 1 : c + 1);
        }
        int c = 0;
        String maxPeriodRef_instant = null;
        for (Map.Entry<String, Integer> en : instantPeriods.entrySet()) {
            if (en.getValue() > c) {
                c = en.getValue();
                maxPeriodRef_instant = en.getKey();
            }
        }
        // Only tables whose most common period reference is empty go on; eight columns without a
        // reference and two with one pass. Otherwise no labels or column orders are written.
        if (!StringUtils.isEmpty(maxPeriodRef_instant)) {
            return;
        }
        Map<RelationshipSet, Integer> relSetCounter = new HashMap<RelationshipSet, Integer>();
        Collection<RelationshipSet> relSets = this.taxonomySet.getPresentationRelationships();
        for (ConfigColumn column : table.getColumns()) {
            if (column.mapping == null || !(column.mapping instanceof MapItemType)) {
                continue;
            }
            MapItemType mi = (MapItemType) column.mapping;
            if (StringUtils.isEmpty(mi.getConcept())) {
                continue;
            }
            XbrlConcept concept = this.taxonomySet.getConcept(mi.getConcept());
            if (concept == null) {
                continue;
            }
            for (RelationshipSet set : relSets) {
                if (set.contains(concept)) {
                    Integer c2 = relSetCounter.get(set);
                    relSetCounter.put(set, c2 == null ? 1 : c2 + 1);
                }
            }
        }
        c = 0;
        RelationshipSet maxRelSet = null;
        for (Map.Entry<RelationshipSet, Integer> en : relSetCounter.entrySet()) {
            if (en.getValue() > c) {
                c = en.getValue();
                maxRelSet = en.getKey();
            }
        }
        if (maxRelSet == null) {
            return;
        }
        Map<String, XdbSyncColumn> syncedColumns = sctx.getColumns();
        for (ConfigColumn column : table.getColumns()) {
            if (column.mapping == null || !(column.mapping instanceof MapItemType)) {
                continue;
            }
            MapItemType mi = (MapItemType) column.mapping;
            if (StringUtils.isEmpty(mi.getConcept())) {
                continue;
            }
            XbrlConcept concept = this.taxonomySet.getConcept(mi.getConcept());
            if (concept == null) {
                continue;
            }
            // A concept with one parent in the chosen set takes that arc's preferred label, or the
            // standard label role when the arc has none.
            Collection<Relationship> rels = (Collection<Relationship>) (Collection) maxRelSet.getParents(concept);
            if (rels.size() == 1) {
                Relationship rel = rels.iterator().next();
                // Each arc is checked to be a PresentationArc before its preferred label is read.
                if (((Object) rel.arc()) instanceof PresentationArc) {
                    PresentationArc arc = (PresentationArc) (Object) rel.arc();
                    String xrole = arc.getPreferredLabel();
                    if (StringUtils.isEmpty(xrole)) {
                        xrole = "http://www.xbrl.org/2003/role/label";
                    }
                    XdbSyncColumn syncCol = syncedColumns.get(column.getColumnName());
                    if (syncCol != null) {
                        syncCol.setPreferedLabel(xrole);
                        String label = XbrlHelper.getLabel(concept, this.taxonomySet, LabelView.Label, "zh-CN", xrole);
                        syncCol.setPxLabel(label);
                    }
                }
            } else if (rels.size() > 0) {
                // With several parents, the period decides. A reference containing 上年 or 上期 needs
                // a period-start label role, and any other reference needs a role that is not
                // period start. The first arc that fits wins.
                boolean matched = false;
                for (Relationship rel : rels) {
                    if (!(((Object) rel.arc()) instanceof PresentationArc)) {
                        continue;
                    }
                    PresentationArc arc = (PresentationArc) (Object) rel.arc();
                    String xrole = arc.getPreferredLabel();
                    if (StringUtils.isEmpty(xrole)) {
                        xrole = "http://www.xbrl.org/2003/role/label";
                    }
                    String myPeriodRef = mi.getPeriodRef();
                    if (myPeriodRef != null && (myPeriodRef.contains("上年") || myPeriodRef.contains("上期"))) {
                        if (!Label.isPeriodStartLabel(xrole)) {
                            continue;
                        }
                    } else if (Label.isPeriodStartLabel(xrole)) {
                        continue;
                    }
                    matched = true;
                    XdbSyncColumn syncCol = syncedColumns.get(column.getColumnName());
                    if (syncCol != null) {
                        syncCol.setPreferedLabel(xrole);
                        String label = XbrlHelper.getLabel(concept, this.taxonomySet, LabelView.Label, "zh-CN", xrole);
                        syncCol.setPxLabel(label);
                    }
                    break;
                }
                // If no arc fits, every presentation arc is applied in turn, so the last one's
                // role and label remain.
                if (!matched) {
                    for (Relationship rel : rels) {
                        if (!(((Object) rel.arc()) instanceof PresentationArc)) {
                            continue;
                        }
                        PresentationArc arc = (PresentationArc) (Object) rel.arc();
                        String xrole = arc.getPreferredLabel();
                        if (StringUtils.isEmpty(xrole)) {
                            xrole = "http://www.xbrl.org/2003/role/label";
                        }
                        matched = true;
                        XdbSyncColumn syncCol = syncedColumns.get(column.getColumnName());
                        if (syncCol != null) {
                            syncCol.setPreferedLabel(xrole);
                            String label = XbrlHelper.getLabel(concept, this.taxonomySet, LabelView.Label, "zh-CN", xrole);
                            syncCol.setPxLabel(label);
                        }
                    }
                }
            }
        }
        // Labels are set only on records present in the context map, so columns whose insert
        // failed get none.
        updateLabelColumns(sctx, syncedColumns.values(), targetCol);
        if (table.isMainConfig()) {
            updateColumnOrder(table);
        }
    }

    /**
     * Writes each column's order and indent level into XDB_TABLE_COLUMNS under the id
     * TABLE.COLUMN; table xt1 with column T2 gives XT1.T2. Columns whose order is still 0 are left
     * out. The whole batch is committed or rolled back together.
     */
    private void updateColumnOrder(ConfigTable table) {
        PreparedStatement pstmt = null;
        try {
            String sql = "update xdb_table_columns set column_order = ?, indent_level = ?  where column_id = ?";
            pstmt = this.syncConnection.prepareStatement(sql);
            for (ConfigColumn col : table.getColumns()) {
                if (col.getColumnOrder() == 0) {
                    continue;
                }
                pstmt.setInt(1, col.getColumnOrder());
                pstmt.setInt(2, col.getIndentLevel());
                // String.valueOf turns a null table name into "NULL" instead of throwing.
                pstmt.setString(3, new StringBuilder(String.valueOf(table.getTableName()).toUpperCase()).append(".").append(col.getColumnName()).toString());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            this.syncConnection.commit();
        } catch (SQLException ex2) {
            ex2.printStackTrace();
            try {
                this.syncConnection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the label text into the configured target column and the role into PREFERED_LABEL, or
     * into P1_PREFERED_LABEL when the context uses the P1_ set. Columns without label text are
     * skipped, and the batch is committed even when it is empty.
     */
    private void updateLabelColumns(XdbSyncContext sctx, Collection<XdbSyncColumn> columns, String targetCol) {
        PreparedStatement pstmt = null;
        try {
            // The target column name comes from the taxonomy property and is placed directly in
            // the SQL text.
            String sql = new StringBuilder("update xdb_table_columns set ").append(targetCol).append(" = ?, ").append("PREFERED_LABEL").append("=?  where column_id = ?").toString();
            if (sctx.hasExtColumns) {
                sql = new StringBuilder("update xdb_table_columns set ").append(targetCol).append(" = ?, ").append("P1_PREFERED_LABEL").append("=?  where column_id = ?").toString();
            }
            pstmt = this.syncConnection.prepareStatement(sql);
            for (XdbSyncColumn col : columns) {
                if (StringUtils.isEmpty(col.getPxLabel())) {
                    continue;
                }
                pstmt.setString(1, col.getPxLabel());
                pstmt.setString(2, col.getPreferedLabel());
                pstmt.setString(3, col.getColumnId());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            this.syncConnection.commit();
        } catch (SQLException ex2) {
            ex2.printStackTrace();
            try {
                this.syncConnection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the existing column records once per table name, then matches each configured column
     * by name. Comment and type are refreshed in memory, but only a new column or one whose
     * concept changed is written back: records without an id are inserted and the rest are
     * updated.
     */
    private void syncColumnRecords(ConfigTable table, XdbSyncContext sctx) {
        if (!sctx.created) {
            loadColumnRecords(sctx);
        }

        Map<String, XdbSyncColumn> columns = sctx.getColumns();
        List<XdbSyncColumn> needSyncColumns = new ArrayList<XdbSyncColumn>();
        for (ConfigColumn column : table.columns) {
            XdbSyncColumn col = columns.get(column.getColumnName());
            if (col == null) {
                // A new record has no column id yet, which sends it to the insert list below.
                col = new XdbSyncColumn();
                col.setColumnName(column.getColumnName());
                needSyncColumns.add(col);
            }
            col.setColumnComment(column.getColumnComment());
            col.setDataType(column.getDataType());
            if (column.mapping instanceof MapItemType) {
                MapItemType mi = (MapItemType) column.mapping;
                // The contains check keeps a new record from being listed twice.
                if (!StringUtils.equals(mi.getConcept(), col.getConceptQName()) && !needSyncColumns.contains(col)) {
                    needSyncColumns.add(col);
                }
                col.setConceptQName(mi.getConcept());
            }
        }
        Set<XdbSyncColumn> adds = new HashSet<XdbSyncColumn>();
        List<XdbSyncColumn> updates = new ArrayList<XdbSyncColumn>();
        for (XdbSyncColumn col : needSyncColumns) {
            if (StringUtils.isEmpty(col.getColumnId())) {
                adds.add(col);
            } else {
                updates.add(col);
            }
        }
        if (adds.size() > 0) {
            insertColumnRecords(sctx, adds);
        }
        if (updates.size() > 0) {
            updateColumnRecords(sctx, updates);
        }
    }

    /**
     * Rewrites every field of the given records in one batch, using the P1_ concept and label
     * columns when the context asks for them. A failure rolls back the whole batch.
     */
    private void updateColumnRecords(XdbSyncContext sctx, List<XdbSyncColumn> columns) {
        PreparedStatement pstmt = null;
        try {
            String sql = "update xdb_table_columns set COLUMN_COMMENT = ?,DATA_TYPE=?,CONCEPT_QNAME=?,PREFERED_LABEL=?,XBRL_LABEL=?,IS_AUTO_EXTEND=? where column_id = ?";
            if (sctx.hasExtColumns) {
                sql = "update xdb_table_columns set COLUMN_COMMENT = ?,DATA_TYPE=?,P1_CONCEPT_QNAME=?,P1_PREFERED_LABEL=?,P1_LABEL=?,IS_AUTO_EXTEND=? where column_id = ?";
            }
            pstmt = this.syncConnection.prepareStatement(sql);
            for (XdbSyncColumn col : columns) {
                pstmt.setString(1, col.getColumnComment());
                pstmt.setString(2, col.getDataType());
                pstmt.setString(3, col.getConceptQName());
                pstmt.setString(4, col.getPreferedLabel());
                pstmt.setString(5, col.getXbrlLabel());
                pstmt.setString(6, col.getAutoExtend());
                pstmt.setString(7, col.getColumnId());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            this.syncConnection.commit();
        } catch (SQLException ex2) {
            ex2.printStackTrace();
            try {
                this.syncConnection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gives each record the id TABLE.COLUMN, such as XT1.T2, and inserts them all in one batch.
     * Records join the context map only after the commit, so after a failure a later fragment sees
     * them as missing and tries again.
     */
    private void insertColumnRecords(XdbSyncContext sctx, Set<XdbSyncColumn> columns) {
        PreparedStatement pstmt = null;
        try {
            String sql = "insert into xdb_table_columns(COLUMN_ID,TABLE_NAME,COLUMN_NAME,COLUMN_COMMENT,DATA_TYPE,CONCEPT_QNAME,PREFERED_LABEL,XBRL_LABEL,IS_AUTO_EXTEND) values(?,?,?,?,?,?,?,?,?)";
            if (sctx.hasExtColumns) {
                sql = "insert into xdb_table_columns(COLUMN_ID,TABLE_NAME,COLUMN_NAME,COLUMN_COMMENT,DATA_TYPE,P1_CONCEPT_QNAME,P1_PREFERED_LABEL,P1_LABEL,IS_AUTO_EXTEND) values(?,?,?,?,?,?,?,?,?)";
            }
            pstmt = this.syncConnection.prepareStatement(sql);
            for (XdbSyncColumn col : columns) {
                col.setColumnId(new StringBuilder(String.valueOf(sctx.getTableName())).append(".").append(col.getColumnName()).toString());
                pstmt.setString(1, col.getColumnId());
                pstmt.setString(2, sctx.getTableName());
                pstmt.setString(3, col.getColumnName());
                pstmt.setString(4, col.getColumnComment());
                pstmt.setString(5, col.getDataType());
                pstmt.setString(6, col.getConceptQName());
                pstmt.setString(7, col.getPreferedLabel());
                pstmt.setString(8, col.getXbrlLabel());
                pstmt.setString(9, col.getAutoExtend());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            this.syncConnection.commit();
            for (XdbSyncColumn col : columns) {
                sctx.getColumns().put(col.getColumnName(), col);
            }
        } catch (SQLException ex2) {
            ex2.printStackTrace();
            try {
                this.syncConnection.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the table's column records into the context map, keyed by column name. The LIKE filter
     * keeps only ids that start with the table name and a dot. created is set only after a
     * successful read, so a failed load is retried for the next fragment.
     */
    private void loadColumnRecords(XdbSyncContext sctx) {
        PreparedStatement pstmt = null;
        try {
            String sql = "SELECT COLUMN_ID,COLUMN_NAME,COLUMN_COMMENT,DATA_TYPE,CONCEPT_QNAME,PREFERED_LABEL,XBRL_LABEL,IS_AUTO_EXTEND from xdb_table_columns where " + "TABLE_NAME = ?" + " AND COLUMN_ID LIKE TABLE_NAME || '.%' ";
            if (sctx.hasExtColumns) {
                sql = "SELECT COLUMN_ID,COLUMN_NAME,COLUMN_COMMENT,DATA_TYPE,P1_CONCEPT_QNAME,P1_PREFERED_LABEL,P1_LABEL,IS_AUTO_EXTEND from xdb_table_columns where " + "TABLE_NAME = ?" + " AND COLUMN_ID LIKE TABLE_NAME || '.%' ";
            }
            pstmt = this.syncConnection.prepareStatement(sql);
            pstmt.setString(1, sctx.getTableName());
            ResultSet rs = pstmt.executeQuery();
            try {
                Map<String, XdbSyncColumn> columns = sctx.getColumns();
                while (rs.next()) {
                    XdbSyncColumn col = new XdbSyncColumn();
                    col.setColumnId(rs.getString(1));
                    col.setColumnName(rs.getString(2));
                    col.setColumnComment(rs.getString(3));
                    col.setDataType(rs.getString(4));
                    col.setConceptQName(rs.getString(5));
                    col.setPreferedLabel(rs.getString(6));
                    col.setXbrlLabel(rs.getString(7));
                    col.setAutoExtend(rs.getString(8));
                    columns.put(col.getColumnName(), col);
                }
            } finally {
                rs.close();
            }
            sctx.created = true;
        } catch (SQLException ex2) {
            ex2.printStackTrace();
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the XDB_TABLES row when the context does not yet know the table exists, then updates
     * or inserts. An empty comment in the context is filled from the row, and a different
     * non-empty comment marks an update. A stored role list that already contains the context's
     * value is adopted: stored r1|r2 with context r2 gives r1|r2 and no update. Stored r1 with
     * context r3 marks an update that writes r3.
     */
    private void saveTableRecord(XdbSyncContext sctx) {
        boolean needUpdate = false;
        boolean exists = sctx.exists;
        if (!sctx.exists) {
            PreparedStatement pstmt = null;
            try {
                pstmt = this.syncConnection.prepareStatement("SELECT TABLE_COMMENT,PRE_ROLE_URI from XDB_TABLES where TABLE_NAME = ?");
                pstmt.setString(1, sctx.getTableName());
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (rs.next()) {
                        exists = true;
                        sctx.exists = true;
                        String comment = rs.getString(1);
                        String uris = rs.getString(2);
                        if (StringUtils.isEmpty(sctx.getTableComment())) {
                            sctx.setTableComment(comment);
                        }
                        if (!StringUtils.equals(comment, sctx.getTableComment()) && !StringUtils.isEmpty(sctx.getTableComment())) {
                            needUpdate = true;
                        }
                        if (StringUtils.isEmpty(sctx.getRoleURIs())) {
                            continue;
                        }

                        if (uris != null && uris.contains(sctx.getRoleURIs())) {
                            sctx.setRoleURIs(uris);
                        }
                        if (StringUtils.isEmpty(uris) || (uris != null && !uris.contains(sctx.getRoleURIs()))) {
                            needUpdate = true;
                        }
                    }
                } finally {
                    rs.close();
                }
            } catch (SQLException ex2) {
            } finally {
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // When the row was found, the only possible write is an update, and only if one is needed.
        // A failed lookup leaves exists false, so the insert path runs.
        if (exists) {
            if (needUpdate) {
                PreparedStatement pstmt = null;
                try {
                    pstmt = this.syncConnection.prepareStatement("update XDB_TABLES set TABLE_COMMENT = ?, PRE_ROLE_URI = ? where TABLE_NAME = ?");
                    pstmt.setString(1, sctx.getTableComment());
                    pstmt.setString(2, sctx.getRoleURIs());
                    pstmt.setString(3, sctx.getTableName());
                    pstmt.executeUpdate();
                    this.syncConnection.commit();
                } catch (SQLException ex2) {
                    ex2.printStackTrace();
                } finally {
                    if (pstmt != null) {
                        try {
                            pstmt.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return;
        }
        PreparedStatement pstmt = null;
        try {
            // The table name doubles as the table id. After the commit the context marks the table
            // as existing, so later fragments update the record instead of inserting it.
            pstmt = this.syncConnection.prepareStatement("insert into XDB_TABLES (table_id, table_name, table_comment, pre_role_uri) values (?,?,?,?)");
            pstmt.setString(1, sctx.getTableName());
            pstmt.setString(2, sctx.getTableName());
            pstmt.setString(3, sctx.getTableComment());
            pstmt.setString(4, sctx.getRoleURIs());
            pstmt.executeUpdate();
            this.syncConnection.commit();
            sctx.exists = true;
        } catch (SQLException ex2) {
            ex2.printStackTrace();
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //endregion
    public String getColumnTypeAsOracle(String dataType) {
        // Returns the given type unchanged.
        return dataType;
    }

    //region DDL ExecuteLog

    private boolean executeLog;
    /**
     * Per-table record of executed DDL, created lazily and filled only while executeLog is on.
     */
    Map<String, XdbSyncLog> syncLogs;

    public void setExecuteLog(boolean executeLog) {
        this.executeLog = executeLog;
    }

    /**
     * Creates the map on first access, so callers never get null.
     */
    public Map<String, XdbSyncLog> getSyncLog() {
        if (syncLogs == null) {
            syncLogs = new HashMap<String, XdbSyncLog>();
        }
        return syncLogs;
    }

    /**
     * Each DDL statement this class runs is passed here after it succeeds. It goes to the sync
     * result when one is set, and to the per-table log only while executeLog is on. The first
     * statement for a table creates its log entry, and later ones go to setExecuteSql on that
     * entry. The local variable log hides the class logger inside this method.
     */
    void recordExecutedSql(String tableName, String sql) {
        if (syncResult != null) {
            syncResult.addSyncMessage(tableName + ": " + sql);
        }
        if (!executeLog) {
            return;
        }
        if (syncLogs == null) {
            syncLogs = new HashMap<String, XdbSyncLog>();
        }
        XdbSyncLog log = syncLogs.get(tableName);
        if (log == null) {
            syncLogs.put(tableName, new XdbSyncLog(tableName, sql));
        } else {
            log.setExecuteSql(sql);
        }
    }

    /**
     * Empties the log map but keeps the map itself.
     */
    public void clearSyncLog() {
        if (syncLogs != null) {
            syncLogs.clear();
        }
    }
    //endregion

    private XdbConfig config;
}
