/*
 * Loads XBRL report data into relational tables through JDBC and keeps the report registry and the
 * import log in step with it. initConnection opens mainConnection with auto-commit off, works out
 * the database type, probes which optional tables and columns exist, and loads the measure and
 * property maps; the resulting has* flags then decide which columns and clauses the later SQL
 * contains. A report is located or registered in XDB_REPORT_INFO by findReportId and
 * insertReportInfo, and its status is refreshed by updateReportInfo. Table rows become prepared
 * INSERT texts and cached records in buildInsertStatements and are written by insertRecords, where
 * the table's transaction level chooses between per-row commit, rollback, repair through
 * fixInsert, or aborting. Import outcomes go to LOG_XBRL2DB, and toRMB converts amounts to CNY
 * with exchange rates cached per writer.
 */
package net.obsavex.xbrl.db.storage;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.lang.Int64;
import system.qizx.api.QName;
import system.xml.XmlBoolean;

public class XdbWriter extends AbstractDbReader implements XbrlDB {
    /**
     * JDBC connection used by nearly every query and update here; initConnection replaces it,
     * closing the old one first, and switches auto-commit off, so writes stay pending until one of
     * the commit paths runs.
     */
    Connection mainConnection;
    /**
     * Optional second connection: when it is not null, saveLogXbrl2Db, saveLogWithTransaction in
     * rollback mode and updateIsDelete use it in place of mainConnection, so their commits and
     * rollbacks are kept apart from the pending work on the main connection.
     */
    Connection secondaryConnection;
    // 配置
    XdbConnection connectionSetup;
    private final static Logger LOGGER = LoggerFactory.getLogger(XdbWriter.class);

    /**
     * Upper-cased report type code passed to initConnection, or null; getIdColumn uses its value
     * as the starting id column name, and loadRecordsFromTable passes it to every CacheRecord it
     * builds.
     */
    String reportType;
    /**
     * Name of the column that ties data rows to a report; every delete and load by report id and
     * every generated INSERT uses it, and initConnection replaces this default with the
     * connection's configured name.
     */
    String reportIdColumn = "REPORT_ID";

    // 当前上下文
    XdbContext currentContext;

    // 事务级别
    TransactionLevel transactionLevel = TransactionLevel.Field;
    // 文本归一化
    boolean normalizeText = true;

    private String reportInfoTable = "xdb_report_info";
    /**
     * Set by initColumnInfo from probing xdb_config_db.
     */
    boolean hasConfigDbTable;

    /**
     * Schema prefix cached by appendSchema: null means not yet computed, an empty string means
     * tables are named without a schema. Once set it is not recomputed, even when initConnection
     * later installs other settings.
     */
    private String schemaPrefix;
    // 是否有 ROW_COUNT 字段
    protected boolean hasRowCountColumn;
    /**
     * These column flags are set by initColumnInfo from the columns of XDB_REPORT_INFO;
     * updateReportInfo adds the matching SET clause only when a flag is true, so the same code
     * runs against tables with or without the optional columns.
     */
    boolean hasBuildToolsColumn;
    boolean hasBuildCoreVerColumn;
    boolean hasBuildToolVerColumn;
    boolean hasBuildTimeColumn;
    boolean hasBuildDtsVerColumn;
    /**
     * Existence flags for the optional stock tables, probed in initConnection; when false,
     * loadVarStockInfo, loadVarStockReportInfo and the announcement-date helpers return at once.
     */
    boolean hasVarStockInfoTable;
    boolean hasVarStockReportInfoTable;
    /**
     * Gates loadProperties.
     */
    boolean hasPropertiesTable;
    /**
     * Gates initMeasureMap; probed with logNotExists set, so a miss found by the fallback query is
     * logged.
     */
    boolean hasMeasureTable;
    /**
     * Last answer given by loadReportTypeHisFlag, that is whether XDB_REPORT_TYPE_HIS exists.
     */
    boolean reportTypeHisEnabled;

    /**
     * True only when the connection enables logical report ids and XDB_REPORT_INFO has
     * COMP_REPORT_ID; hasCompReportIdValue and the report-type lookup depend on it.
     */
    boolean compReportIdEnabled;
    /**
     * True only when the connection enables file ids and the FILE_ID column exists; when true,
     * useFileIdLookup answers true for every context, even one without a file id.
     */
    boolean fileIdEnabled;

    /**
     * Gates the LOG_XBRL2DB writes and scanXbrl2DBLog; saveWordXbrlLog runs before this check.
     */
    boolean hasLogTable;
    boolean hasLogErrorItemTable;
    /**
     * Probed only when the log table exists; when true and the context carries an xbrlInput,
     * saveLogXbrl2Db hands off to saveLogWithTransaction, which writes the batch columns.
     */
    boolean hasLogBatchIdColumn;
    /**
     * Boxed so that null can mean not yet probed; getEnumGroup checks for cr_datadict on first use
     * and reuses the answer.
     */
    Boolean hasCrDatadictTable;
    boolean hasAndateColumn;
    boolean hasCommitTimeColumn;
    boolean hasFileIdColumn;
    boolean hasCompReportIdColumn;
    boolean hasReportYearColumn;
    boolean hasReportVersionColumn;

    boolean hasDetailCodeColumn;
    boolean hasDataSourceColumn;
    boolean hasImportStatusColumn;
    boolean hasIsDeleteColumn;

    /**
     * Cache from enum type to its resolver, created on first use in getEnumGroup; a resolver is
     * stored before its rows are read, so a failed query leaves a resolver cached with only the
     * entries read so far.
     */
    Map<String, LabelResolver> enumGroups;

    /**
     * Fallback for isAutoCommit when reading the connection's flag throws; saveLogWithTransaction
     * also treats a true value as auto-commit and then skips its own commit and rollback.
     */
    protected boolean _autoCommit = false;
    /**
     * Column names per upper-cased table name for hasColumn; a table whose metadata cannot be read
     * is cached with an empty list, so later checks answer false without querying again.
     */
    private Map<String, List<String>> columnNameCache = new HashMap<>();

    /**
     * Divisor for stored rates in getExchangeRate: a MIDDLE_PRICE of 650 becomes a multiplier of
     * 6.5.
     */
    static BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Built on first use by getRepository and kept for the writer's lifetime.
     */
    private CurrencyCenter currencyCenter;
    /**
     * Currency or measure code to Chinese name, filled by initMeasureMap and extended by
     * getCurrencyChineseName as codes are resolved.
     */
    Map<String, String> currencyChineseNames = new HashMap<>();
    /**
     * Measure name to code, iterated in measure_order because it is a LinkedHashMap filled from an
     * ordered query.
     */
    Map<String, String> measureCodes = new LinkedHashMap<>();
    /**
     * Rates already divided by 100; keys are the currency code plus quote date for exact-date
     * hits, and the bare currency code for the latest-rate fallback.
     */
    Map<String, BigDecimal> exchangeRateCache = new HashMap<>();
    /**
     * Per-unit results of toChinese and, in the next field, getCurrencyCode2, so each unit's
     * measures are walked only once.
     */
    Map<Unit, String> unitChineseCache = new HashMap<>();
    Map<Unit, String> unitCurrencyCache = new HashMap<>();

    /**
     * Copied from the connection settings in initConnection and returned by isVarcharLengthInByte
     * and getVarcharAutoScale.
     */
    boolean varcharLengthInByte = true;
    int varcharAutoScale = 1;

    /**
     * Upper-cased column names from the TABLE_HEADER_COLUMNS property; setFieldValue binds real
     * values for these and the field's WordCC object for all other columns.
     */
    HashSet<String> tableHeaderColumns = new HashSet<>();
    /**
     * Values from xdb_properties keyed by trimmed, upper-cased property name; an empty
     * property_value falls back to property_default_value.
     */
    Map<String, String> properties = new HashMap<>();
    /**
     * ORACLE by default; initConnection changes it from the JDBC URL and sets it back to ORACLE
     * when the driver's product name says so.
     */
    private String dbType = "ORACLE";

    /**
     * Static, so every writer in the process shares the cached answer to whether
     * XDB_REPORT_TYPE_HIS exists.
     */
    private static TTLVariable<Boolean> reportTypeHisTtl;
    /**
     * Static cache of old-to-new report types, created only when the history table exists; it
     * holds at most 256 entries and drops each one 60 seconds after it was created, so a changed
     * mapping in the table takes effect within that time.
     */
    private static volatile Map<String, String> reportTypeHisMap;
    /**
     * Static default mapping, loaded once by initReportTypeHis and consulted by mapReportType
     * before the history table.
     */
    private static Map<String, String> reportTypeMap;


    /**
     * Returns the schema prefix, possibly empty, without appending it anywhere; used where a table
     * name is concatenated straight into SQL.
     */
    protected String schema() {
        return appendSchema(null);
    }

    /**
     * The prefix is worked out once from connectionSetup: a schema that is empty or equals the
     * login user ignoring case gives no prefix, any other schema gives the schema plus a dot.
     * Schema XDB with user APP gives "XDB."; schema app with user APP gives an empty prefix.
     */
    public String appendSchema(StringBuilder buff) {
        if (schemaPrefix == null) {
            schemaPrefix = "";
            String schema = connectionSetup.getXdbSchema();
            String user = connectionSetup.getUserName();
            if (!isEmpty(schema)) {
                if (!schema.equalsIgnoreCase(user)) {
                    schemaPrefix = schema + ".";
                }
            }
        }

        // Only a non-empty prefix is appended, and buff may be null when the caller only wants the
        // returned prefix.
        if (schemaPrefix.length() != 0)
        {
            if (buff != null) {
                buff.append(schemaPrefix);
            }
        }
        return schemaPrefix;
    }

    /**
     * Schema for metadata lookups: the context's xdbSetup schema when non-empty, else the context
     * connection's schema, else null. It reads currentContext, while appendSchema reads
     * connectionSetup.
     */
    protected String getXdbSchema() {
        if (currentContext != null && currentContext.xdbSetup != null) {
            if (!isEmpty(currentContext.xdbSetup.getXdbSchema())) {
                return currentContext.xdbSetup.getXdbSchema();
            }
        }
        if (currentContext != null && currentContext.connection != null) {
            return currentContext.connection.getXdbSchema();
        }
        return null;
    }

    @Override
    public Connection getConnection() {
        return mainConnection;
    }

    /**
     * Makes sure xdb_config_db has one row per listed table for this report type and end date,
     * inserting and committing each missing row on its own. A failed check or insert is rolled
     * back and the loop moves on to the next table without reporting the error.
     */
    void ensureConfigRecords(XdbConfig config, XdbContext context) {
        String reportType = context.getReportType();
        String endDate = context.getReportEndDate();

        if (context.connection != null) {
            // Non-periodical report types are recorded under one fixed far-future end date, so all
            // their reports share a single set of config rows per type.
            if (context.connection.isNonPeriodicalReport(reportType)) {
                endDate = "4000-01-01";
            }
        }

        final String sql1 = "select 1 from xdb_config_db where type_code=? and report_end_date=? and  table_name=?";
        final String sql = "insert into xdb_config_db (id,type_code,report_end_date,table_name) values(?,?,?,?)";
        Connection conn = mainConnection;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        for (String tableName : config.getListedTables()) {
            try {
                stmt = conn.prepareStatement(sql1);
                stmt.setString(1, reportType);
                stmt.setString(2, endDate);
                stmt.setString(3, tableName);
                rs = stmt.executeQuery();
                // The existence query comes first so repeated runs for the same report do not
                // insert duplicate rows.
                if (!rs.next()) {

                    // The query's statement and result set are closed before the variables are
                    // reused for the insert; the finally block closes them again, which JDBC
                    // allows on already closed objects.
                    stmt.close();
                    rs.close();

                    stmt = conn.prepareStatement(sql);
                    // The new id is a random UUID with its dashes removed, giving 32 hex
                    // characters.
                    stmt.setString(1, UUID.randomUUID().toString().replace("-", ""));
                    stmt.setString(2, reportType);
                    stmt.setString(3, endDate);
                    stmt.setString(4, tableName);
                    stmt.execute();
                    conn.commit();
                }
            }
            catch (SQLException sqle) {
                try {
                    conn.rollback();
                }
                catch (SQLException ex) {
                }
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (SQLException e) {
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException ex1) {
                    }
                }
            }
        }
    }

    /**
     * Refreshes the report's XDB_REPORT_INFO row, without touching import_date, when the stored
     * announcement date or identifying value differs from the context. It acts only when the
     * context has an announcement date and FILE_ID exists with a file id other than "0"; a null
     * file id also passes that test. It compares report_version when that column exists and the
     * context has a version, else file_id when the context has one, else the announcement date
     * alone.
     */
    void checkReportChanged(long reportId, int rows,String buildTools, XdbContext context) {

        if (context != null && context.getAnnouncementDate() != null) {
            if (hasFileIdColumn && !"0".equals(context.getFileId()))
            {
                // This text only appears in the error log; the statements actually run are the
                // selects below and the update built by updateReportInfo.
                String sql = "UPDATE xdb_report_info SET andate = ? WHERE report_id = ?";
                PreparedStatement stmt = null;
                ResultSet rs = null;

                try {
                    // Pending work on the main connection is committed first, so the rollback in
                    // the catch block can only undo this method's own changes.
                    tryCommit(false);

                    if (hasReportVersionColumn && !isEmpty(context.getReportVersion()))
                    {
                        stmt = mainConnection.prepareStatement("select andate, report_version from xdb_report_info where report_id = ?");
                        stmt.setLong(1, reportId);
                        rs = stmt.executeQuery();
                        // StringUtils.equals treats two nulls as equal, so a null stored version
                        // matches a null context version; an update happens when either the date
                        // or the version differs.
                        if (rs.next() && (!context.getAnnouncementDate().equals(rs.getDate(1)) || !StringUtils.equals(rs.getString(2), context.getReportVersion()))) {
                            updateReportInfo(reportId, rows, buildTools, context, false);
                        }
                    }
                    else if (hasFileIdColumn && !isEmpty(context.getFileId()))
                    {
                        stmt = mainConnection.prepareStatement("select andate, file_id from xdb_report_info where report_id = ?");
                        stmt.setLong(1, reportId);
                        rs = stmt.executeQuery();
                        if (rs.next() && (!context.getAnnouncementDate().equals(rs.getDate(1)) || !StringUtils.equals(rs.getString(2), context.getFileId()))) {
                            updateReportInfo(reportId, rows, buildTools, context, false);
                        }
                    }
                    else {
                        stmt = mainConnection.prepareStatement("select andate from xdb_report_info where report_id = ?");
                        stmt.setLong(1, reportId);
                        rs = stmt.executeQuery();
                        if (rs.next() && !context.getAnnouncementDate().equals(rs.getDate(1))) {
                            updateReportInfo(reportId, rows, buildTools, context, false);
                        }
                    }
                }
                catch (SQLException sqle) {
                    LOGGER.error(sql);
                    LOGGER.error(sqle.getMessage());
                    tryRollback();
                }
                finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        }
                        catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (stmt != null) {
                        try {
                            stmt.close();
                        }
                        catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * Same as updateReportInfo with import_date set to the current time; the returned timestamp is
     * the value written.
     */
    Timestamp updateReportInfoWithTimestamp(long reportId, int rows, String buildTools,XdbContext context) {
        return updateReportInfo(reportId, rows, buildTools,  context, true);
    }


    /**
     * Reads the connection's own auto-commit flag; only when that read throws does _autoCommit
     * decide. A null connection counts as not auto-committing.
     */
    public boolean isAutoCommit()
    {
        try {
            if (mainConnection != null && mainConnection.getAutoCommit()) {
                return true;
            }
        }
        catch (SQLException sqlException) {
            if (_autoCommit) {
                return true;
            }
        }

        return false;
    }

    /**
     * 更新 XDB报表统计信息
     *
     * @param reportId 报表ID
     * @param rows 行数
     */
    private Timestamp updateReportInfo(long reportId, int rows,String buildTools, XdbContext context, boolean hasImportDate) {
        // One timestamp serves as the import_date value, the argument to onImportTimestamp and the
        // return value; it is returned even when the update fails.
        final Timestamp importTime = new Timestamp(new Date().getTime());
        // params must stay in step with the placeholders: each clause appended to buff is paired
        // with one params.add in the same order, and the report id goes last for the WHERE clause.
        List params = new ArrayList();
        StringBuilder buff = new StringBuilder();
        if (hasImportDate) {
            buff.append("UPDATE xdb_report_info SET import_date = ?");
            params.add(importTime);
        }
        else {
            // The no-op assignment lets every later clause start with a comma whether or not
            // import_date is being set.
            buff.append("UPDATE xdb_report_info SET import_date = import_date");
        }
        // A row count of -1 means unknown and leaves row_count unchanged.
        if (hasRowCountColumn && rows != -1) {
            buff.append(", row_count = ?");
            params.add(rows);
        }

        if (hasAndateColumn && context.getAnnouncementDate()!=null)
        {
            buff.append(", andate = ?");
            params.add(context.getAnnouncementDate());
        }

        if (hasImportStatusColumn && context.xdbResults!=null)
        {
            // import_status becomes "2" when the results failed and "1" otherwise; it is written
            // only when the context has results.
            String value = context.xdbResults.isFail()?"2":"1";
            buff.append(", import_status = ?");
            params.add(value);
        }
        if (hasReportVersionColumn && !isEmpty(context.getReportVersion()))
        {
            buff.append(", report_version = ?");
            params.add(context.getReportVersion());
        }

        if (hasCommitTimeColumn) {
            buff.append(", commit_time = ?");
            java.sql.Date value = context.getCommitTime();
            // A missing commit time is added as Timestamp(0), which the binding loop turns into
            // SQL NULL.
            params.add(value == null ? new Timestamp(0) : new Timestamp(value.getTime()));
        }

        // An explicit buildTools argument wins over the context's resolved value; a value longer
        // than 20 characters is cut, so a 25-character string keeps its first 20.
        if (hasBuildToolsColumn) {
            if (buildTools == null)
            {
                buildTools = context.getResolvedValue(XdbContext.buildToolsName);
            }
            if (!isEmpty(buildTools)) {
                buff.append(", BUILD_TOOLS = ?");
                String value = buildTools;
                if (!isEmpty(value)) {
                    params.add(value.length() > 20 ? value.substring(0, 20) : value);
                }
                else {
                    params.add("");
                }
            }
        }
        // Same rule as BUILD_TOOLS: written only when the resolved value is non-empty, cut to 20
        // characters.
        if (hasBuildCoreVerColumn) {
            String buildCoreVer = context.getResolvedValue(XdbContext.buildCoreVerName);
            if (!isEmpty(buildCoreVer)) {
                buff.append(", BUILD_CORE_VER = ?");
                if (!isEmpty(buildCoreVer)) {
                    params.add(buildCoreVer.length() > 20 ? buildCoreVer.substring(0, 20) : buildCoreVer);
                }
                else {
                    params.add("");
                }
            }
        }
        if (hasBuildToolVerColumn) {
            String buildToolVer = context.getResolvedValue(XdbContext.buildToolVerName);
            if (!StringUtils.isEmpty(buildToolVer)) {
                buff.append(", BUILD_TOOL_VER = ?");
                if (!StringUtils.isEmpty(buildToolVer)) {
                    params.add(buildToolVer.length() > 20 ? buildToolVer.substring(0, 20) : buildToolVer);
                }
                else {
                    params.add("");
                }
            }
        }
        if (hasBuildDtsVerColumn) {
            String buildDtsVer = context.getResolvedValue(XdbContext.buildDtsVerName);
            if (!StringUtils.isEmpty(buildDtsVer)) {
                buff.append(", BUILD_DTS_VER = ?");
                if (!StringUtils.isEmpty(buildDtsVer)) {
                    params.add(buildDtsVer.length() > 20 ? buildDtsVer.substring(0, 20) : buildDtsVer);
                }
                else {
                    params.add("");
                }
            }
        }

        // The clause and its parameter are appended only after parsing succeeds, so text that does
        // not fit the pattern drops the column instead of breaking the placeholder count. The
        // parsed java.util.Date is bound by the java.util.Date branch of the loop below.
        if (hasBuildTimeColumn) {
            String builtTime = context.getResolvedValue(XdbContext.buildTimeName);
            if(!StringUtils.isEmpty(builtTime)){
                if (!StringUtils.isEmpty(builtTime)) {
                    try{
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        java.util.Date builtTimeD = sdf.parse(builtTime);
                        buff.append(", BUILD_TIME = ?");
                        params.add(builtTimeD);
                    }catch (ParseException pe){
                        pe.printStackTrace();
                    }

                }
            }
        }

        // Skipped only for the literal "0"; a null file id passes and is bound as NULL by the
        // final branch of the loop.
        if (hasFileIdColumn && !"0".equals(context.getFileId()))
        {
            buff.append(", file_id = ?");
            params.add(context.getFileId());
        }

        // The detail code is written only when it is non-empty and not "0".
        if (hasDetailCodeColumn && !"0".equals(context.getDetailCode()) && !StringUtils.isEmpty(context.getDetailCode()))
        {
            buff.append(", detail_code = ?");
            params.add(context.getDetailCode());
        }

        if (hasDataSourceColumn && !isEmpty(context.getDataSource()))
        {
            buff.append(", data_source = ?");
            params.add(context.getDataSource());
        }

        String compReportId  = context.getCompReportId();
        // Same rule for comp_report_id: "0" and empty values leave the stored value alone.
        if (hasCompReportIdColumn && !"0".equals(compReportId) && !StringUtils.isEmpty(compReportId))
        {
            buff.append(", comp_report_id = ?");
            params.add(compReportId);
        }

        if (hasReportYearColumn)
        {
            // Int32.parse is given 0 as its default, and a result of 0 leaves report_year
            // unchanged.
            int year = Int32.parse(context.getReportYear(), 0);
            if (year != 0) {
                buff.append(", report_year = ?");
                params.add(year);
            }
        }

        // Only the file-name part of the instance path is stored, cut to 100 characters.
        if (context.xdbReport.getInstanceFileName() != null) {
            String fileName = IOHelper.getFileName(context.xdbReport.getInstanceFileName());
            buff.append(", FILE_NAME = ?");
            params.add(fileName.length() > 100 ? fileName.substring(0, 100) : fileName);
        }

        if (hasIsDeleteColumn)
        {
            // The delete flag comes from the resolved context value, or from the context's deleteFlag when that
            // is empty. Y, T and true in any case, or exactly "1", map to "Y". Anything else,
            // including empty, maps to "N".
            String flag = context.getResolvedValue(XdbContext.deleteFlagName);
            if (isEmpty(flag))
            {
                flag = context.deleteFlag;
            }

            String val;
            if (!StringUtils.isEmpty(flag)) {
                if ("Y".equalsIgnoreCase(flag) || "T".equalsIgnoreCase(flag) || "true".equalsIgnoreCase(flag) || "1".equals(flag)) {
                    val = "Y";
                }
                else {
                    val = "N";
                }
            }
            else {
                val = "N";
            }
            buff.append(", IS_DELETE = ?");
            params.add(val);
        }

        // The WHERE clause goes last so the report id is the last parameter.
        buff.append(" WHERE report_id = ?");
        params.add(reportId);
        PreparedStatement stmt = null;
        try {
            int index;
            stmt = mainConnection.prepareStatement(buff.toString());
            // index is incremented before binding, turning the zero-based list position into
            // JDBC's one-based parameter index: params.get(0) is bound at position 1.
            for (index = 0; index < params.size(); ) {
                Object value = params.get(index++);
                if (value instanceof String) {
                    String str = value != null ? value.toString() : null;
                    // Empty strings are stored as NULL rather than as empty text.
                    if (str != null && str.length() == 0)
                        str = null;
                    stmt.setString(index, str);
                }
                else if (value instanceof Long) {
                    stmt.setLong(index, (Long)value);
                }
                else if (value instanceof Timestamp) {
                    Timestamp ts = (Timestamp)value;
                    // Timestamp(0) marks a missing time and becomes NULL.
                    stmt.setTimestamp(index, ts.getTime() == 0 ? null : ts);
                }
                else if (value instanceof Integer) {
                    stmt.setInt(index, (Integer)value);
                }
                else if (value instanceof java.sql.Date) {
                    stmt.setDate(index, (java.sql.Date)value);
                }
                else if (value instanceof Date) {
                    Date date = (Date) value;
                    stmt.setDate(index, new java.sql.Date(date.getTime()));
                }
                else if (value instanceof BigDecimal) {
                    stmt.setBigDecimal(index, (BigDecimal) value);
                }
                else {
                    stmt.setString(index, value != null ? value.toString() : null);
                }
            }

            stmt.execute();
            // A commit failure is rethrown into the catch below, which logs and rolls back;
            // onImportTimestamp runs only after a successful commit.
            tryCommit(true);

            onImportTimestamp(importTime);
        }
        catch (SQLException sqle) {
            LOGGER.error(buff.toString());
            LOGGER.error(sqle.getMessage());
            tryRollback();
        }
        finally {
            if (stmt != null)
                try {
                    stmt.close();
                }
                catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
        }

        return importTime;
    }

    /**
     * Hook called with the import time after a successful report info update; empty here.
     */
    void onImportTimestamp(Timestamp importTime) {
        // 供子类覆盖
    }

    /**
     * 扫描日志表
     */
    public void scanXbrl2DBLog() {
        // Scans the configured log view and keeps, per report, the last result that is not fixed;
        // the unfixed results are appended to fix_log.txt in the working directory and timeout
        // details to a monthly error file. Any failure is printed and the scan ends without
        // rethrowing.
        if (!hasLogTable) return;

        String table = connectionSetup.getViewLogXbrl2DB();
        if (isEmpty(table))
            return;

        Connection conn = mainConnection;
        StringBuilder buff = new StringBuilder("select report_id, trans_id, log_text from ");
        buff.append(table);
        buff.append(" order by report_id, trans_id");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FileOutputStream fos = null;
        try {
            stmt = conn.prepareStatement(buff.toString());
            rs = stmt.executeQuery();

            // Rows arrive ordered by report and transaction, so a later fixed transaction removes
            // an earlier failure: report 7 failing in transaction 1 and fixed in transaction 2
            // ends up absent from the map.
            Map<Long, XdbResults> map = new HashMap<Long, XdbResults>();
            List<String> timeoutLines = new ArrayList<String>();
            while (rs.next()) {
                long reportId = rs.getLong(1);
                long transId = rs.getLong(2);
                String log = rs.getString(3);
                XdbResults results = new XdbResults();
                results.setReportId(reportId);
                results.setTransId(transId);
                results.parseLogText(log);
                collectTimeoutErrors(timeoutLines, log);

                if (results.isFixed()) {
                    map.remove(reportId);
                }
                else {
                    map.put(reportId, results);
                }
            }

            // Opened in append mode, so each scan adds a separator and its findings after those of
            // earlier runs.
            fos = new FileOutputStream("fix_log.txt", true);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write("\n===========================\n".getBytes());
            StringBuilder buff2 = new StringBuilder();
            for (XdbResults results : map.values()) {
                results.writeFixTo(bos, true, buff2);
            }
            // The total counts reports whose last entry is still unfixed, and is printed to
            // standard output as well as written to the file.
            String info = "Total error report count: " + map.size();
            System.out.println(info);
            bos.write(info.getBytes(CLRString.UTF8));
            bos.flush();

            // Timeout entries go to their own monthly file only after the fix log has been
            // flushed.
            writeErrorLogFile(timeoutLines);

        }
        catch (Exception sqle) {
            sqle.printStackTrace();

        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception sqlex) {
                    sqlex.printStackTrace();
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
            }
        }
    }

    /**
     * Condenses the log text of an import into one '|'-joined entry per group: a TABLE: line
     * starts a group, and following lines that start with a space add " column=value " items. For
     * "TABLE: T1", "  a.COL1 value 12" and "done", the second line drops the part before the dot
     * and keeps its first and last words, and the third line closes the group, giving "T1| COL1=12
     * ". Logs without the word timeout are skipped.
     */
    private void collectTimeoutErrors(List<String> timeoutLines, String log) {
        if (!log.contains("timeout")) {
            return;
        }

        List<String> errorLines = new ArrayList<String>();
        // StringUtils.split drops empty tokens, so blank lines never reach the loop.
        String[] lines = StringUtils.split(log, '\n');
        for (int i = 0; i < lines.length; i++) {
            boolean config = lines[i].contains("Config:");
            boolean table = lines[i].startsWith("TABLE:");
            // A group is flushed when a non-indented line that is not a Config: line arrives, or
            // on the final line; the flush happens before the current line itself is handled.
            if ((!config && !lines[i].startsWith(" ") && !errorLines.isEmpty()) || (i == lines.length -1)) {
                String errorLine = StringUtils.join(errorLines, '|');
                timeoutLines.add(errorLine);
                errorLines.clear();
            }

            if (table) {
                errorLines.add(lines[i].replace("TABLE:", "").trim());
            }

            // Table headers, Config: lines and lines outside any group add nothing further.
            if (table || config || errorLines.size() <= 0) {
                continue;
            }
            String info = lines[i].replace("\n", "").trim();
            // Only the text after the first dot is kept, so "a.COL1 value 12" becomes "COL1 value
            // 12".
            if (info.contains(".")) {
                String[] parts = StringUtils.split(info, '.');
                if (parts.length > 1) {
                    info = parts[1].trim();
                }
            }
            // Multi-word text shrinks to its first and last words: "COL1 value 12" becomes "
            // COL1=12 ".
            if (info.contains(" ")) {
                String[] ss = StringUtils.split(info, ' ');
                if (ss.length > 1) {
                    info = " " + ss[0] + "=" + ss[ss.length - 1] + " ";
                }
            }

            errorLines.add(info);
        }
    }

    /**
     * Appends the collected entries to a file named from the current year and month plus
     * _error_log.txt in the working directory, in UTF-8, under a timestamp header line; a null or
     * empty list writes nothing.
     */
    private void writeErrorLogFile(List<String> errorList) {
        if (errorList == null || errorList.size() == 0) {
            return;
        }

        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
        String fileName = format.format(now) + "_error_log" + ".txt";
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8))) {
            writer.write("\n");

            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            writer.write(format.format(now) + "\n");

            for (String error : errorList) {
                writer.write(error + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one LOG_XBRL2DB row for the report including the batch columns: it updates the row of
     * a known transaction id, or inserts a new row when none is known. The id comes from the
     * _TRANS_ID input value, else from findTransId, and is stored on the results. Errors are
     * printed and, on non-auto-commit connections, rolled back; nothing is rethrown.
     */
    void saveLogWithTransaction(long reportId, XdbContext context, XdbResults results, boolean isRollback)
    {
        if (!hasLogTable) return;

        // 回滚模式下优先使用二级连接
        Connection conn = isRollback ? (secondaryConnection != null ? secondaryConnection : mainConnection) : mainConnection;

        // A secondary connection is treated as auto-committing, so no commit or rollback is issued
        // on it here.
        boolean autoCommit = _autoCommit || conn != mainConnection;
        XbrlInput input = context.xbrlInput;
        // Int64.parse falls back to -1, which means no transaction id was supplied.
        long transId = Int64.parse(input.getMetaValue("_TRANS_ID"), -1L);
        if (transId == -1) {
            transId = findTransId(context);
        }
        results.setTransId(transId);
        // Both statements bind the same 21 values in the same order, so one block of binding code
        // serves both; only the update has a 22nd placeholder, for the transaction id.
        String sql = (transId == -1)
                ? "INSERT INTO LOG_XBRL2DB(report_id, stock_code " +
                ", report_type, report_end_date, xbrl_file_name,WORD_FILE_NAME,WORD_FILE_ID, import_start_time, import_end_time, insert_rows" +
                ", update_rows, delete_rows, error_count, table_count, log_text" +
                ", batch_id, batch_action, error_code, op_user, batch_message, xbrl_message" +
                ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                : "update LOG_XBRL2DB set report_id = ?, stock_code =?" +
                ", report_type=?, report_end_date=?, xbrl_file_name=?,WORD_FILE_NAME=?,WORD_FILE_ID=?, import_start_time=?, import_end_time=?, insert_rows=?" +
                ", update_rows=?, delete_rows=?, error_count=?, table_count=?, log_text=?" +
                ", batch_id=?, batch_action=?, error_code=?, op_user=?, batch_message=?, xbrl_message=?" +
                " WHERE trans_id = ?";

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, reportId);
            stmt.setString(2, context.getStockCode());
            stmt.setString(3, context.getReportType());
            stmt.setString(4, context.getReportEndDate());

            // The full instance file name is stored here, whereas saveLogXbrl2Db stores only its
            // file-name part.
            stmt.setString(5, context.xdbReport.getInstanceFileName());

            // WORD_FILE_NAME and WORD_FILE_ID come from the report parameters and are NULL when
            // absent; a present WORD_FILE_ID must be a whole number, since Long.valueOf throws
            // NumberFormatException otherwise and the SQLException handler does not catch it.
            Object wordFileName = context.xdbReport.getParameters().get("WORD_FILE_NAME");
            if(wordFileName == null)
            {
                stmt.setNull(6, Types.VARCHAR);
            }
            else
            {
                stmt.setString(6, wordFileName.toString());
            }

            Object wordFileId = context.xdbReport.getParameters().get("WORD_FILE_ID");
            if(wordFileId == null)
            {
                stmt.setNull(7, Types.VARCHAR);
            }
            else
            {
                stmt.setLong(7, Long.valueOf(wordFileId.toString()));
            }

            stmt.setTimestamp(8, results.createTime);
            stmt.setTimestamp(9, results.getFixTime());

            stmt.setInt(10, results.getInsertCount());
            stmt.setInt(11, results.getUpdateCount());
            stmt.setInt(12, results.getDeleteCount());

            stmt.setInt(13, results.getErrorRowCount());
            stmt.setInt(14, results.getTableCount());

            // The log text is capped at 1000 characters plus a truncation note: a 1500-character
            // message is stored as its first 1000 characters followed by the note.
            String info = results.getTotalMessage();
            if (info.length() > 1000) {
                stmt.setString(15, info.substring(0, 1000) + " 消息已截断.");
            }
            else {
                stmt.setString(15, results.getTotalMessage());
            }

            setValue(stmt, 16, input.getMetaValue("_BATCH_ID"), Types.VARCHAR);
            // The batch action defaults to U; an action of U or F becomes E when the
            // _ERROR_VERSION input value reads as true.
            String action = input.getMetaValue("_BATCH_ACTION", "U");
            if (("U".equals(action) || "F".equals(action)) && XmlBoolean.valueOf(input.getMetaValue("_ERROR_VERSION"))) {
                action = "E";
            }

            setValue(stmt, 17, action, Types.VARCHAR);
            setValue(stmt, 18, input.getMetaValue("_ERROR_CODE"), Types.VARCHAR);
            setValue(stmt, 19, input.getMetaValue("_OP_USER"), Types.VARCHAR);
            setValue(stmt, 20, input.getMetaValue("_BATCH_MESSAGE"), Types.VARCHAR);
            setValue(stmt, 21, input.getMetaValue("_XBRL_MESSAGE"), Types.CLOB);

            // Must run after positions 6, 7, 18, 20 and 21 are bound, because it can overwrite
            // them and the last binding wins.
            fillLogStatusParams(stmt, info,  context,  results);

            // Position 22 exists only in the update form.
            if (transId != -1) {
                stmt.setLong(22, transId);
            }

            // The saved flag is set only when a row was affected; an update whose transaction id
            // matches no row leaves it false and commits nothing.
            if (stmt.executeUpdate() > 0) {
                results.setLogXbrl2DbSaved(true);
                if (!autoCommit)
                    conn.commit();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            try {
                if (!autoCommit)
                    conn.rollback();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Overrides some log values for instances whose taxonomy set contains either of two named
     * concepts: the word file columns become NULL and, unless results.isSaveErrorLog() is true,
     * the error code and batch message are rewritten from the outcome. A failure with a message
     * gives XE_0600 and that message cut to 2000 characters, a success with warnings gives
     * OK|WARN, and anything else gives OK.
     */
    private void fillLogStatusParams(PreparedStatement stmt, String info, XdbContext context, XdbResults results) throws SQLException 
    {
        if (context.xbrlInstance != null) {
            if (context.xbrlInstance.getOwnerDTS() != null) {
                TaxonomySet dts = context.xbrlInstance.getOwnerDTS();
                boolean hasDis = dts.getConcept("neeq:ZhengQuanJianCheng") != null || dts.getConcept("dis-core:ZhengQuanJianChen") != null;
                if (hasDis) {
                    stmt.setNull(6, Types.VARCHAR);
                    stmt.setNull(7, Types.VARCHAR);

                    // 根据采集成功失败将错误批次更改
                    if (!results.isSaveErrorLog()) {
                        String failInfo = results.getFailMessage();
                        if (results.isFail() && !StringUtils.isEmpty(failInfo)) {
                            setValue(stmt, 18, ("XE_0600"), Types.VARCHAR);
                            // A 2500-character failure message is cut to its first 2000 characters
                            // before the prefix is added.
                            if (failInfo.length() > 2000) {
                                failInfo = failInfo.substring(0, 2000);
                            }
                            setValue(stmt, 20, ("入库失败： " + failInfo), Types.VARCHAR);
                        }
                        else if (!results.isFail() && results.isWarn()) {
                            setValue(stmt, 18, ("OK|WARN"), Types.VARCHAR);
                            setValue(
                                    stmt,
                                    20,
                                    ("入库成功,但是发现XBRL中有警告信息：\r\n" + failInfo.substring(0, Math.min(failInfo.length(),
                                            2000))), Types.VARCHAR);
                        }
                        else {
                            setValue(stmt, 18, ("OK"), Types.VARCHAR);
                            setValue(stmt, 20, ("入库成功"), Types.VARCHAR);
                        }
                        // The XBRL message column gets the full log text passed in by the caller,
                        // not the 1000-character cut stored in log_text.
                        setValue(stmt, 21, info, Types.CLOB);
                    }
                }
            }
        }
    }

    /**
     * Records timing and identity for a rebuild run in XDB_WORD_XBRL_LOG, matched by PROC_ID, when
     * the context resolves a rebuild id and the table is found in Oracle's ALL_TABLES. No commit
     * is issued here, so the update takes effect with the next commit on mainConnection. Every
     * failure, including a rebuild id that is not a number, is logged and ignored.
     */
    private void saveWordXbrlLog(long reportId, XdbContext context, XdbResults results) {
        PreparedStatement stmt = null;
        try {
            String procId = context.getResolvedValue(XdbContext.rebuildIdName);
            if (StringUtils.isEmpty(procId)) {
                return;
            }

            if (!isOraTableExists("XDB_WORD_XBRL_LOG", false)) {
                return;
            }

            long rebuildId = Long.parseLong(procId);
            stmt = mainConnection.prepareStatement("update XDB_WORD_XBRL_LOG set REBUILD_BY=?,XBRL2DB_START_TIME=?,XBRL2DB_END_TIME=?" +
                    ",ENTITY_CODE=?,REPORT_TYPE=?,REPORT_END_DATE=?,REPORT_ID=?" + " WHERE PROC_ID = ?");
            stmt.setString(1, context.getResolvedValue(XdbContext.rebuildByName));
            stmt.setTimestamp(2, results.createTime);
            stmt.setTimestamp(3, results.fixTime);
            stmt.setString(4, context.getStockCode());
            stmt.setString(5, context.getReportType());
            stmt.setString(6, context.getReportEndDate());
            stmt.setLong(7, reportId);
            stmt.setLong(8, rebuildId);
            stmt.execute();
        }
        catch (Throwable sqle) {
            LOGGER.error("save XDB_WORD_XBRL_LOG fail:", sqle);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * 保存XDB日志
     *
     * @param reportId 报表ID
     * @param context 上下文
     * @param results 结果
     */
    void saveLogXbrl2Db(long reportId, XdbContext context, XdbResults results)
    {
        // The rebuild log is updated before the log-table check, so it runs even when LOG_XBRL2DB
        // is absent.
        saveWordXbrlLog(reportId, context, results);

        if (!hasLogTable) return;

        // With batch columns and an input the fuller transaction-aware writer is used instead, in
        // rollback mode, so it prefers the secondary connection.
        if (hasLogBatchIdColumn && context.xbrlInput != null) {
            saveLogWithTransaction(reportId, context, results, true);
            return;
        }

        // 使用二级连接进行保存
        Connection conn = secondaryConnection != null ? secondaryConnection : mainConnection;
        // On a secondary connection auto-commit is switched on, so the log row is kept whatever
        // happens later on the main connection; a failure to switch is ignored.
        boolean brief = conn != mainConnection;
        if (brief) {
            try {
                conn.setAutoCommit(true);
            }
            catch (SQLException ex) {
            }
        }
        // The insert runs between begin and commit of a PGSavePoint named savepoint_logxbrl2db,
        // and a failure calls its rollback.
        PGSavePoint savePoint = new PGSavePoint(conn, "savepoint_logxbrl2db");

        String sql = "INSERT INTO LOG_XBRL2DB(report_id, stock_code " +
                ", report_type, report_end_date, xbrl_file_name,WORD_FILE_NAME,WORD_FILE_ID, import_start_time, import_end_time, insert_rows" +
                ", update_rows, delete_rows, error_count, table_count, log_text)" +
                " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement stmt = null;
        try {
            savePoint.begin();

            stmt = conn.prepareStatement(sql);

            stmt.setLong(1, reportId);
            stmt.setString(2, context.getStockCode());
            stmt.setString(3, context.getReportType());
            stmt.setString(4, context.getReportEndDate());
            stmt.setString(5, IOHelper.getFileName(context.xdbReport.getInstanceFileName()));

            Object wordFileName = context.xdbReport.getParameters().get("WORD_FILE_NAME");
            if(wordFileName == null)
            {
                stmt.setNull(6, Types.VARCHAR);
            }
            else
            {
                stmt.setString(6, wordFileName.toString());
            }

            Object wordFileId = context.xdbReport.getParameters().get("WORD_FILE_ID");
            if(wordFileId == null)
            {
                stmt.setNull(7, Types.VARCHAR);
            }
            else
            {
                stmt.setLong(7, Long.valueOf(wordFileId.toString()));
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
            savePoint.commit();
        }
        catch (SQLException sqle) {
            savePoint.rollback();
            sqle.printStackTrace();
            return;
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Hook with no behaviour here.
     */
    void afterLogSaved(long reportId, XdbContext context, XdbResults results) {
    }

    /**
     * 获取标识符最大长度
     *
     * @return 默认：30
     */
    @Override
    public int getIdentifierMaxLen() {
        return 30;
    }

    /**
     * 初始化 Writer
     *
     * @param conn 连接配置
     * @param reportTypeCode 报告类型编码
     * @param context      上下文
     * @return 写入器
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    XdbWriter initConnection(XdbConnection conn, String reportTypeCode, XdbContext context)
            throws SQLException, ClassNotFoundException {
        // Setup runs in a fixed order: the context is stored, any previous main connection is
        // closed, settings are copied, the driver is loaded, the database type is worked out, the
        // Oracle session is adjusted, auto-commit is switched off, and only then are tables and
        // columns probed, since every probe uses mainConnection.
        currentContext = context;

        if (mainConnection != null)
            mainConnection.close();

        connectionSetup = conn;
        transactionLevel = conn.getTransactionLevel();
        varcharLengthInByte = conn.isVarcharLengthInByte();
        varcharAutoScale = conn.getVarcharAutoScale();

        // Null stays null; any other code is upper-cased.
        reportType = reportTypeCode != null ? reportTypeCode.toUpperCase() : null;
        reportIdColumn = conn.getReportIdColumnName();

        // 装载驱动程序
        Class.forName(conn.getDriverClass());

        // A URL containing postgresql or mysql sets the type; any other URL keeps the current
        // value, which starts as ORACLE.
        if (conn.getUrl() != null && conn.getUrl().toLowerCase().contains("postgresql")) {
            dbType = "POSTGRESQL";
        }else if(conn.getUrl() != null && conn.getUrl().toLowerCase().contains("mysql")){
            dbType = "MYSQL";
        }

        // 获取数据库连接
        mainConnection = DriverManager.getConnection(conn.getUrl(), conn.getUserName(), conn.getPassword());
        // The product name reported by the driver overrides the URL guess for Oracle.
        if (mainConnection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
            dbType = "ORACLE";
            Statement statement = mainConnection.createStatement();
            try {
                // Fixes the session's date format to year-month-day with 24-hour time, so date
                // values converted to or from text in this session use that layout.
                statement.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
            }
            finally {
                statement.close();
            }

            // 获取服务器字符集, 如果是 GBK 或 GB2312, 则将空格进行归一处理
            Statement statement1 = mainConnection.createStatement();
            try {
                ResultSet rs = statement1.executeQuery("SELECT value from nls_database_parameters where parameter = 'NLS_CHARACTERSET' ");
                try {
                    if (rs.next()) {
                        String charset = rs.getString(1);
                        if (charset != null && (charset.contains("GBK") || charset.contains("GB2312"))) {
                            normalizeText = true;
                        }
                    }
                }
                finally {
                    rs.close();
                }
            }
            catch (Throwable sqle) {
                // A failed character-set query is logged and setup continues.
                LOGGER.error("判断Oracle数据库字符集:", sqle);
            }
            finally {
                statement1.close();
            }
        }
        // From here on writes stay pending until a commit; the helpers below commit their own
        // changes.
        mainConnection.setAutoCommit(false);

        // Done before the probes; the history flag also checks a table through mainConnection.
        initReportTypeHis();

        hasVarStockInfoTable = isTableExists("VAR_STOCK_INFO");
        hasVarStockReportInfoTable = isTableExists("VAR_STOCK_REPORT_INFO");
        hasPropertiesTable = isTableExists("xdb_properties");
        hasMeasureTable = isTableExists("xdb_measure", true);
        hasLogTable = isTableExists("LOG_XBRL2DB");
        hasLogErrorItemTable = isTableExists("LOG_XBRL2DB_ERROR_ITEM");
        // hasLogBatchIdColumn is probed only when the log table exists; otherwise it keeps
        // whatever value it had before.
        if (hasLogTable) {
            hasLogBatchIdColumn = hasColumn("LOG_XBRL2DB", "BATCH_ID");
        }

        // The measure map is loaded before the properties; both read tables whose existence was
        // just probed.
        initMeasureMap();
        loadProperties();

        initColumnInfo(conn);
        return this;
    }

    /**
     * Probes XDB_REPORT_INFO columns through hasColumn; the first call reads the table's column
     * list once and the rest hit columnNameCache, which is not cleared, so a later initConnection
     * reuses lists read earlier.
     */
    protected void initColumnInfo(XdbConnection conn) {
        hasCompReportIdColumn = hasColumn("XDB_REPORT_INFO", "COMP_REPORT_ID");
        hasReportYearColumn = hasColumn("XDB_REPORT_INFO", "REPORT_YEAR");
        // Enabled only when the connection allows it and the column exists; fileIdEnabled below
        // follows the same rule.
        compReportIdEnabled = conn.isCompReportIdEnabled() && hasCompReportIdColumn;

        hasRowCountColumn = hasColumn("XDB_REPORT_INFO", "ROW_COUNT");
        hasBuildToolsColumn = hasColumn("XDB_REPORT_INFO", "BUILD_TOOLS");
        hasBuildToolVerColumn = hasColumn("XDB_REPORT_INFO", "BUILD_TOOL_VER");
        hasBuildCoreVerColumn = hasColumn("XDB_REPORT_INFO", "BUILD_CORE_VER");
        hasBuildTimeColumn = hasColumn("XDB_REPORT_INFO", "BUILD_TIME");
        hasBuildDtsVerColumn = hasColumn("XDB_REPORT_INFO", "BUILD_DTS_VER");
        hasAndateColumn = hasColumn("XDB_REPORT_INFO", "ANDATE");
        hasCommitTimeColumn = hasColumn("XDB_REPORT_INFO", "COMMIT_TIME");
        hasFileIdColumn = hasColumn("XDB_REPORT_INFO", "FILE_ID");
        hasDetailCodeColumn = hasColumn("XDB_REPORT_INFO", "DETAIL_CODE");
        hasDataSourceColumn = hasColumn("XDB_REPORT_INFO", "DATA_SOURCE");
        hasIsDeleteColumn = hasColumn("XDB_REPORT_INFO", "IS_DELETE");
        fileIdEnabled = conn.isFileIdEnabled() && hasFileIdColumn;
        hasReportVersionColumn = hasColumn("XDB_REPORT_INFO", "REPORT_VERSION");
        hasImportStatusColumn = hasColumn("XDB_REPORT_INFO", "IMPORT_STATUS");

        hasConfigDbTable = isTableExists("xdb_config_db");
    }

    /**
     * 是否存在有效的 逻辑报告Id
     *
     * @param context XDb上下文
     * @return 逻辑报告Id是否有效
     */
    boolean hasCompReportIdValue(XdbContext context) {
        // A value of "0" counts as absent, the same as an empty one.
        String compReportId = context.getCompReportId();
        // 公司逻辑主键是否指定
        if (!compReportIdEnabled || isEmpty(compReportId) || "0".equals(compReportId)) {
            return false;
        }

        return true;
    }

    /**
     * 判断表是否存在
     *
     * @param tableName 表名称
     * @return 是否存在
     */
    public boolean isTableExists(String tableName) {
        // Delegates without logging a miss.
        return isTableExists(tableName, false);
    }

    /**
     * Looks the table up through DatabaseMetaData.getTables, first folding name and schema to the
     * case the database uses for unquoted identifiers: where upper case is stored, xdb_measure is
     * searched as XDB_MEASURE. It returns TRUE when found, FALSE when not found under a known case
     * rule, and null when the case rule is mixed or unknown, telling the caller to check another
     * way.
     */
    public Boolean isTableExists2(String tableName, boolean logError) throws SQLException {
        DatabaseMetaData dmd = mainConnection.getMetaData();
        String schema = getXdbSchema();
        boolean storeUpper = dmd.storesUpperCaseIdentifiers();
        boolean storeLower = dmd.storesLowerCaseIdentifiers();
        Boolean caseBreak = Boolean.FALSE;
        if (storeUpper && !storeLower) {
            tableName = tableName.toUpperCase();
            if (schema != null) {
                schema = schema.toUpperCase();
            }
        }
        else if (!storeUpper && storeLower) {
            tableName = tableName.toLowerCase();
            if (schema != null) {
                schema = schema.toLowerCase();
            }
        }
        else {
            caseBreak = null;
        }

        // An empty schema is passed as null, which does not restrict the search to any schema.
        ResultSet rs = dmd.getTables(null, StringUtils.isEmpty(schema) ? null : schema, tableName, null);
        try {
            if (rs.next()) {
                return true;
            }
            else {
                return caseBreak;
            }
        }
        finally {
            rs.close();
        }
    }

    /**
     * Tries the metadata lookup first; when it returns null or throws, a query that can return no
     * rows (WHERE 1 = 2) is run against the name, and any SQLException counts as missing.
     * logNotExists only affects that fallback.
     */
    public boolean isTableExists(String tableName, boolean logNotExists) {
        try {
            Boolean breakFlag = isTableExists2(tableName, false);
            if (breakFlag != null)
                return breakFlag;
        }
        catch (Throwable ex) {
            LOGGER.error("check table exists: " + tableName, ex);
        }

        PreparedStatement stmt = null;
        try {
            // The name is concatenated into the SQL text, so it must be a plain table name.
            stmt = mainConnection.prepareStatement("SELECT * from " + tableName + " WHERE 1 = 2");
            stmt.executeQuery();
        }
        catch (SQLException sqlex) {
            if (logNotExists)
                LOGGER.error("TABLE NOT FOUND: " + tableName);
            return false;
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Oracle-only check against ALL_TABLES with the upper-cased name, matching a table in any
     * schema the user can see; on other databases the query fails and the answer is false. A null
     * name is searched as an empty string and matches nothing.
     */
    public boolean isOraTableExists(String tableName, boolean logNotExists) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = mainConnection.prepareStatement("SELECT 1 from ALL_TABLES WHERE TABLE_NAME = ?");
            stmt.setString(1, tableName != null ? tableName.toUpperCase() : "");
            boolean result = false;
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }

            return result;
        }
        catch (SQLException sqlex) {
            if (logNotExists)
                LOGGER.error("TABLE NOT FOUND: " + tableName);
            return false;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Metadata is read from the prepared statement without executing it, so no rows are fetched;
     * column names are stored upper-cased.
     */
    private boolean hasColumn(String tableName, String columnName)
    {
        tableName = tableName.toUpperCase();
        List<String> columns = columnNameCache.get(tableName);
        if (columns == null) {
            columns = new ArrayList<String>();
            // The list is cached before the query runs, so a failed query leaves an empty list
            // behind and all of that table's columns read as absent.
            columnNameCache.put(tableName, columns);

            PreparedStatement stmt = null;
            try {
                stmt = mainConnection.prepareStatement("SELECT * from " + tableName );
                ResultSetMetaData metaData = stmt.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    columns.add(metaData.getColumnName(i).toUpperCase());
                }
            }
            catch (SQLException sqlex) {
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // A null column name is searched as an empty string, which never matches.
        return columns.contains(columnName != null ? columnName.toUpperCase() : "");
    }

    /**
     * Binds the field's bytes as a stream of exactly their length, or SQL NULL of the column type
     * when there are none.
     */
    protected void setBlob(PreparedStatement stmt, int colIndex, CacheFieldMem col, ConfigColumn column) throws SQLException {
        byte[] imgData = col.getBytes2();
        if (imgData == null) {
            stmt.setNull(colIndex, column.getType());
        }
        else {
            stmt.setBinaryStream(colIndex, new FastByteArrayInputStream(imgData, imgData.length), imgData.length);
        }
    }

    /**
     * first chooses between the initial binding and the stricter rebinding used by fixColValues.
     * The first pass trims decimals, normalizes varchar text, accepts three date forms and binds
     * decimals as text; the second pass binds decimals as BigDecimal and accepts only two date
     * forms.
     */
    protected void setValue(PreparedStatement stmt, int colIndex, CacheFieldMem col, ConfigColumn column, boolean first)
            throws SQLException {
        if (first) {
            String value = col.valueAsString();
            if (column.isDecimal() && value != null) {
                value = value.trim();
            }
            else if (normalizeText && value != null && column.isVarchar()) {
                String later = CLRString.normalizeWhitespace(value);
                // An identity comparison: the value is replaced and trimmed only when
                // normalizeWhitespace returned a different string object.
                if (later != value && later != null) {
                    value = later.trim();
                }
            }

            // Null or empty values become SQL NULL of the column's type.
            if (value == null || StringUtils.isEmpty(value)) {
                stmt.setNull(colIndex, column.getType());
                return;
            }

            if (column.isDate()) {
                // Text with a colon is read by Timestamp.valueOf, which expects yyyy-mm-dd
                // hh:mm:ss; ten-character text is read by Date.valueOf as yyyy-mm-dd.
                if (value.contains(":")) {
                    stmt.setTimestamp(colIndex, Timestamp.valueOf(value));
                }
                else if (value.length() == 10) {
                    stmt.setDate(colIndex, java.sql.Date.valueOf(value));
                }
                else {
                    // Other forms go through DataFixer.fixDateValue; an empty result binds a null
                    // date.
                    String date = DataFixer.fixDateValue(value);
                    if (isNotEmpty(date)) {
                        stmt.setDate(colIndex, java.sql.Date.valueOf(date));
                    }
                    else {
                        stmt.setDate(colIndex, null);
                    }
                }
            }
            else if (column.isClob()) {
                if (normalizeText) {
                    value = CLRString.normalizeWhitespace(value);
                }
                // The reader length is the character count of the normalized text.
                stmt.setCharacterStream(colIndex, new StringReader(value), value.length());
            }
            else if (column.isBlob()) {
                setBlob(stmt, colIndex, col, column);
            }
            else {
                // Decimal columns also end up here in the first pass, so they are bound as trimmed
                // text rather than as numbers.
                stmt.setString(colIndex, (!normalizeText ? value : CLRString.normalizeWhitespace(value)).toString());
            }
            return;
        }

        // Rebinding pass: fixColValues has already run convertValue on the field.
        String value = col.valueAsString();
        if (normalizeText && value != null && column.isVarchar()) {
            value = CLRString.normalizeWhitespace(value);
        }
        if (value == null || StringUtils.isEmpty(value)) {
            stmt.setNull(colIndex, column.getType());
            return;
        }

        if (column.isDecimal()) {
            if (StringUtils.isEmpty(value)) {
                stmt.setNull(colIndex, column.getType());
            }
            else {
                // Text that is not a number throws NumberFormatException here, which fixInsert
                // catches as a failed repair.
                stmt.setBigDecimal(colIndex, new BigDecimal(value));
            }
        }
        else if (column.isClob()) {
            if (normalizeText) {
                value = CLRString.normalizeWhitespace(value);
            }
            stmt.setCharacterStream(colIndex, new StringReader(value), value.length());
        }
        else if (column.isBlob()) {
            setBlob(stmt, colIndex, col, column);
        }
        else if (column.isDate()) {
            // Only the timestamp form and Date.valueOf's yyyy-mm-dd form are accepted here; any
            // other text throws IllegalArgumentException.
            if (value.contains(":")) {
                stmt.setTimestamp(colIndex, Timestamp.valueOf(value));
            }
            else {
                stmt.setDate(colIndex, java.sql.Date.valueOf(value));
            }
        }
        else {
            stmt.setString(colIndex,
                           !normalizeText ? value : CLRString.normalizeWhitespace(value));
        }
    }

    /**
     * Closes both connections; a failure closing one is printed and does not stop the other from
     * being closed.
     */
    public void close() {
        if (mainConnection != null) {
            try {
                mainConnection.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        if (secondaryConnection != null) {
            try {
                secondaryConnection.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 查找报表ID
     *
     * @param context XDB上下文
     * @return 报表ID
     * @throws SQLException 异常
     */
    long findReportId(XdbContext context)
            throws SQLException {
        // 按报告类型查找报告ID
        if (context.connection.isReportIdByReportType()) {
            // Finds the id of the newest XDB_REPORT_INFO row for the context's stock, end date and
            // report type, or 0. When the connection asks for it, matching is done by
            // findReportIdByReportType; otherwise one of four query shapes is chosen in priority
            // order: file id, logical report id, detail code, then plain. The newest import wins
            // because each query sorts by IMPORT_DATE descending.
            return findReportIdByReportType(context);
        }
        
        // hasCompReportId holds context.hasDetailCode() and selects the detail-code query shape
        // below.
        boolean hasCompReportId = context.hasDetailCode();
        String detailCode = context.getDetailCode();
        
        PreparedStatement stmt = null;
        String sql = null;
        boolean hasFileId = useFileIdLookup(context);
        try {
            if (hasFileId) {
                // Rows whose FILE_ID equals the context's, or that have none, qualify; sorting by
                // file_id first decides between those two kinds before import date does.
                sql = hasCompReportIdValue(context)
                        ? "select REPORT_ID,COMP_REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " and (FILE_ID = ? or file_id is null or file_id='') " +
                        " and REPORT_ID is not null " + " order by file_id, IMPORT_DATE desc"
                        : "select REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " and (FILE_ID = ? or file_id is null or file_id='') " +
                        " and REPORT_ID is not null " + " order by file_id, IMPORT_DATE desc";
                stmt = mainConnection.prepareStatement(sql);
            }
            else if (hasCompReportIdValue(context)) {
                // sql keeps the text only for the error printout; the statement is prepared from
                // the same literal.
                sql = "select REPORT_ID, COMP_REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " AND (COMP_REPORT_ID = ? OR COMP_REPORT_ID IS NULL OR COMP_REPORT_ID = '0')" +
                        " and REPORT_ID is not null " + " order by IMPORT_DATE desc";
                stmt = mainConnection.prepareStatement("select REPORT_ID, COMP_REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " AND (COMP_REPORT_ID = ? OR COMP_REPORT_ID IS NULL OR COMP_REPORT_ID = '0')" +
                        " and REPORT_ID is not null " + " order by IMPORT_DATE desc");
            }
            else if (hasCompReportId){
                StringBuilder buff = new StringBuilder("select REPORT_ID from XDB_REPORT_INFO " +
                "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                " and REPORT_ID is not null  ");

                // The DETAIL_CODE condition is added only when the context has a detail code and
                // the column exists; the binding below applies the same test.
                if (!StringUtils.isEmpty(detailCode) && hasDetailCodeColumn)
                {
                    buff.append(" AND DETAIL_CODE = ?");
                }

                buff.append(" order by IMPORT_DATE desc");
                sql = buff.toString();
                stmt = mainConnection.prepareStatement(sql);
            }
            else {
                sql = "select REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " and REPORT_ID is not null " + " order by IMPORT_DATE desc";
                stmt = mainConnection.prepareStatement("select REPORT_ID from XDB_REPORT_INFO " +
                        "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                        " and REPORT_ID is not null " + " order by IMPORT_DATE desc");
            }
            // 添加参数
            stmt.setString(1, context.getStockIdentifier());
            // Positions 1 to 3 are shared by every shape, and the branches for position 4 repeat
            // the tests that chose the SQL, in the same order, so the parameters match the text.
            // The end date must be in Date.valueOf's yyyy-mm-dd form.
            stmt.setDate(2, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(3, context.getReportType());
            if (hasFileId) {
                stmt.setString(4, context.getFileId());
            }
            else if (hasCompReportIdValue(context)) {
                stmt.setString(4, context.getCompReportId());
            }
            else if (hasCompReportId)
            {
                // Starting at 3 makes the detail code position 4.
                int index = 3;
                if (!StringUtils.isEmpty(detailCode) && hasDetailCodeColumn)
                {
                    stmt.setString(++index, detailCode);
                }
            }

            // 查询记录
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    long reportId = rs.getLong(1);
                    // A NULL REPORT_ID reads as 0, which insertReportInfo treats as not found.
                    if (rs.wasNull())
                    {
                        reportId= 0;
                    }

                    // When logical ids are in use and the matched row has none, the row is given
                    // the context's value before returning.
                    if (reportId != 0 && hasCompReportIdValue(context) && StringUtils.isEmpty(rs.getString(2))) {
                        updateCompReportId(context, reportId);
                    }
                    LOGGER.info("report_info[O] = "+reportId);
                    return reportId;
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            // A failed query is printed and the method returns 0; closing the statement in finally
            // can still throw to the caller.
            System.out.println(sql);
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return 0;
    }

    /**
     * Loads every non-null report id for the stock, end date and report type in REPORT_ID order,
     * then picks one. Optional columns that do not exist are selected as null so columns 2 to 5
     * keep fixed positions. Periodical reports take the first row whose detail code matches;
     * others first look for an exact file id or logical id match and then claim the first row
     * lacking one, writing the context's value into it. It returns 0 when nothing qualifies or the
     * query fails.
     */
    private long findReportIdByReportType(XdbContext context) throws SQLException {
        String reportTypeCode = context.getReportType();
        boolean isPeriodicalReport = context.connection.isPeriodicalReport(reportTypeCode);
        StringBuilder buff = new StringBuilder();
        buff.append("select REPORT_ID");
        buff.append(hasCompReportIdColumn ? ", COMP_REPORT_ID" : ", null as COMP_REPORT_ID");
        buff.append(hasFileIdColumn ? ", FILE_ID" : ", null as FILE_ID");
        buff.append(hasDetailCodeColumn ? ", DETAIL_CODE" : ", null as DETAIL_CODE");
        buff.append(hasDataSourceColumn ? ", DATA_SOURCE" : ", null as DATA_SOURCE");
        buff.append(" from XDB_REPORT_INFO " +
                "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?" +
                " and REPORT_ID is not null ");
        
        buff.append("ORDER BY REPORT_ID");
        
        PreparedStatement stmt = null;
        String sql = buff.toString();
        boolean hasFileId = useFileIdLookup(context);
        try {
            stmt = mainConnection.prepareStatement(sql);
            // 添加参数
            stmt.setString(1, context.getStockIdentifier());
            stmt.setDate(2, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(3, context.getReportType());

            // 查询记录
            ResultSet rs = stmt.executeQuery();
            List<XdbReportInfo> list = new ArrayList<XdbReportInfo>();
            try {
                while (rs.next()) {
                    long reportId = rs.getLong(1);
                    // getLong returns 0 for NULL, so 0 marks a missing id.
                    if (reportId == 0) // null
                    {
                        continue;
                    }
                    String compReportId = rs.getString(2);
                    String fileId = rs.getString(3);
                    String detailCode = rs.getString(4);
                    String dataSource = rs.getString(5);
                    XdbReportInfo info = new XdbReportInfo();
                    info.setReportId(reportId);
                    info.setCompReportId(compReportId);
                    info.setFileId(fileId);
                    info.setDetailCode(detailCode);
                    info.setDataSource(dataSource);
                    list.add(info);

                    // While reading, rows whose logical id is empty or "0" are given the context's
                    // value when logical ids are used without file ids; every such row is updated,
                    // not just the first.
                    if (reportId != 0 && hasCompReportIdValue(context) && !hasFileId) {
                        compReportId = rs.getString(2);
                        if (!StringUtils.isEmpty(compReportId) && !"0".equals(compReportId)) {
                            continue;
                        }
                        if ("0".equals(context.getCompReportId())) {
                            continue;
                        }

                        updateCompReportId(context, reportId);
                    }
                }
            }
            finally {
                rs.close();
            }

            // For periodical reports the lowest matching REPORT_ID wins, and its FILE_ID is
            // overwritten when file ids are used and the two differ.
            if (isPeriodicalReport) {
                for (XdbReportInfo info : list) {
                    if (!matchesDetailCode(info, context)) {
                        continue;
                    }

                    if (hasFileId && !StringUtils.equals(info.getFileId(), context.getFileId())) {
                        updateFileId(context, info.getReportId());
                    }
                    LOGGER.info("report_info[O] = "+info.getReportId());
                    return info.getReportId();
                }
                return 0;
            }
            
            // First pass: with file ids, any detail-matching row qualifies for the four regular
            // report types and otherwise only a row with the same file id does; without file ids,
            // a row with the same logical id qualifies when logical ids are enabled.
            for (XdbReportInfo info : list) {
                if (!matchesDetailCode(info, context)) {
                    continue;
                }

                if (hasFileId) {
                    if (isRegularReport(context.getReportType())) {
                        LOGGER.info("report_info[O] = "+info.getReportId());
                        return info.getReportId();
                    }
                    else if (StringUtils.equals(info.getFileId(), context.getFileId())) {
                        LOGGER.info("report_info[O] = "+info.getReportId());
                        return info.getReportId();
                    }
                }
                else if (compReportIdEnabled && StringUtils.equals(info.getCompReportId(), context.getCompReportId())) {
                    LOGGER.info("report_info[O] = "+info.getReportId());
                    return info.getReportId();
                }
            }

            // Second pass claims an unassigned row: with file ids in use, rows 5 (file A) and 9
            // (no file), context file B and a non-regular type, the first pass finds nothing and
            // row 9 is returned after its FILE_ID is set to B.
            for (XdbReportInfo info : list) {
                if (!matchesDetailCode(info, context)) {
                    continue;
                }

                if (hasFileId) {
                    if (StringUtils.isEmpty(info.getFileId())) {
                        updateFileId(context, info.getReportId());
                        LOGGER.info("report_info[O] = "+info.getReportId());
                        return info.getReportId();
                    }
                }
                else if (compReportIdEnabled) {
                    if (StringUtils.isEmpty(info.getCompReportId()) || "0".equals(info.getCompReportId())) {
                        // A context logical id of "0" is not written into the claimed row.
                        if (!"0".equals(context.getCompReportId()))
                            updateCompReportId(context, info.getReportId());
                        LOGGER.info("report_info[O] = "+info.getReportId());
                        return info.getReportId();
                    }
                }
            }
        }
        catch (SQLException sqle) {
            System.out.println(sql);
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return 0;
    }

    /**
     * Every row passes when the column is absent or the context has no detail code; otherwise an
     * exact match is required, so a stored null never matches a non-empty context code.
     */
    boolean matchesDetailCode(XdbReportInfo info, XdbContext context) {
        if (!hasDetailCodeColumn || StringUtils.isEmpty(context.getDetailCode())) {
            return true;
        }
        
        return StringUtils.equals(context.getDetailCode(), info.getDetailCode())?true:false;
    }

    /**
     * The four listed codes count as regular; a null code is not regular.
     */
    public boolean isRegularReport(String report) {
        if (StringUtils.equals("GB0101", report) || StringUtils.equals("GB0301", report) || 
            StringUtils.equals("GB0501", report) || StringUtils.equals("GB0701", report)) {
            return true;
        }

        return false;
    }
    
    /**
     * Reads the highest ERD version stored for context.reportId; with no rows MAX gives NULL,
     * which getInt returns as 0, and a failed query also gives 0.
     */
    int getErdVersion(XdbContext context) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            sql = "select max(erd_version) from erd_report_info where report_id = ?";
            stmt = mainConnection.prepareStatement(sql);
            // The report id is taken from context.reportId.
            stmt.setLong(1, context.reportId);

            rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            System.out.println(sql);
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return 0;
    }

    /**
     * True whenever file ids are enabled; otherwise true only when the column exists and the
     * context's file id is neither empty nor "0". With file ids disabled and a file id of "0",
     * lookups ignore file ids.
     */
    boolean useFileIdLookup(XdbContext context) {
        boolean hasFileId = false;
        if (fileIdEnabled) {
            hasFileId = true;
        }
        else if (hasFileIdColumn && !isEmpty(context.getFileId()) && !"0".equals(context.getFileId())) {
            hasFileId = true;
        }

        return hasFileId;
    }

    /**
     * 插入报表信息
     *
     * @param context XDB 上下文
     * @return 报告ID
     * @throws SQLException 异常时抛出
     */
    long insertReportInfo(XdbContext context)
                throws SQLException {
        // Registers the report in XDB_REPORT_INFO unless findReportId already finds it, returning
        // the report id. The stock tables are read first and their non-empty values passed to the
        // context under upper-cased names; VAR_STOCK_REPORT_INFO is read second, so its value
        // replaces a same-named one from VAR_STOCK_INFO. After inserting, it commits, reads the
        // generated key when the connection allows fast key retrieval, and otherwise looks the new
        // row up again with findReportId.
        Map<String, String> params = new HashMap<String, String>();
        loadVarStockInfo(context, params);
        loadVarStockReportInfo(context, params);

        if (params.size() > 0)
        {
            for(Map.Entry<String, String> entry : params.entrySet())
            {
                context.putReportValue(entry.getKey().toUpperCase(), entry.getValue());
            }
        }

        long reportId = findReportId(context);
        if (reportId != 0) return reportId;

        boolean hasFileId = useFileIdLookup(context);
        // Unlike updateReportInfo, which maps the flag to Y or N, the insert stores deleteFlag as
        // given.
        boolean hasIsDelete = isNotEmpty(context.deleteFlag) && hasIsDeleteColumn;

        PreparedStatement stmt = null;
        try {
            StringBuilder stb1 = new StringBuilder();
            StringBuilder stb2 = new StringBuilder();

            stb1.append("insert into XDB_REPORT_INFO(STOCK_CODE, STOCK_NAME,REPORT_END_DATE, REPORT_TYPE, FILE_NAME,REPORT_YEAR");
            // Six fixed placeholders, then optional ones appended in the order FILE_ID, IS_DELETE,
            // COMP_REPORT_ID, DETAIL_CODE, DATA_SOURCE; the bindings below repeat those tests in
            // the same order. With only a file id and a data source, they take positions 7 and 8.
            stb2.append(" values(?,?,?,?,?,?");
            
            if (hasFileId) {
                stb1.append(", FILE_ID");
                stb2.append(",?");
            }

            if (hasIsDelete) {
                stb1.append(", IS_DELETE");
                stb2.append(",?");
            }

            if (hasCompReportIdValue(context)) {
                stb1.append(", COMP_REPORT_ID");
                stb2.append(",?");
            }

            if (hasDetailCodeColumn && !StringUtils.isEmpty(context.getDetailCode()))
            {
                stb1.append(", DETAIL_CODE");
                stb2.append(",?");
            }
            
            if (hasDataSourceColumn && !isEmpty(context.getDataSource()))
            {
                stb1.append(", DATA_SOURCE");
                stb2.append(",?");
            }

            stb1.append(")").append(stb2.toString()).append(")");
            String sql = stb1.toString();
            // The column-name array asks the driver to return REPORT_ID as the generated key.
            stmt = mainConnection.prepareStatement(sql, new String[]{"REPORT_ID"});
            stmt.setString(1, context.getStockIdentifier());
            if (!StringUtils.isEmpty(context.stockName)) {
                stmt.setString(2, context.stockName);
            }
            else {
                stmt.setNull(2, Types.VARCHAR);
            }

            stmt.setDate(3, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(4, context.getReportType());
            stmt.setString(5, IOHelper.getFileName(context.xdbReport.getInstanceFileName()));
            // REPORT_YEAR is bound as text.
            stmt.setString(6, context.getReportYear());

            int index = 6;
            if (hasFileId) {
                stmt.setString(++index, context.getFileId());
            }
            if (hasIsDelete) {
                stmt.setString(++index, context.deleteFlag);
            }
            if (hasCompReportIdValue(context)) {
                stmt.setString(++index, context.getCompReportId());
            }

            if (hasDetailCodeColumn && !StringUtils.isEmpty(context.getDetailCode()))
            {
                stmt.setString(++index, context.getDetailCode());
            }

            if (hasDataSourceColumn && !isEmpty(context.getDataSource()))
            {
                stmt.setString(++index, context.getDataSource());
            }

            stmt.executeUpdate();
            // The row is committed before the key is read, so it persists even if key retrieval
            // fails.
            mainConnection.commit();

            // 获取自动生成的主键
            ResultSet rs = null;
            try {
                // The key mode is read from currentContext, not from the context argument.
                if( currentContext.connection.isFastGetKey()) {
                    rs = stmt.getGeneratedKeys();
                    if (rs.next()) {
                        reportId = rs.getLong(1);
                        // A generated key of 0 counts as missing and falls through to the lookup
                        // at the end.
                        if (reportId != 0) {
                            LOGGER.info("report_id[N] = " + reportId);
                            return reportId;
                        }
                    }
                }
            } catch (SQLException oracleError){
                oracleError.printStackTrace();
            } finally {
                if (rs != null){
                    rs.close();
                }
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            // After a failed insert the method still falls through to the final lookup; a failing
            // rollback throws to the caller instead.
            mainConnection.rollback();
        } finally {
            if (stmt != null){
                stmt.close();
            }
        }

        // Fallback lookup for the row just inserted; it returns 0 if the row still cannot be
        // found.
        return findReportId(context);
    }

    /**
     * Commits only when the connection is not auto-committing; raiseException decides whether a
     * commit failure is rethrown or ignored.
     */
    protected void tryCommit(boolean raiseException) throws SQLException {
        try {
            if (!isAutoCommit()) {
                mainConnection.commit();
            }
        }
        catch (SQLException sqle) {
            if (raiseException) {
                throw sqle;
            }
        }
    }

    /**
     * Rolls back only when not auto-committing and ignores any failure.
     */
    protected void tryRollback() {
        try {
            if (!isAutoCommit()) {
                mainConnection.rollback();
            }
        }
        catch (SQLException sqle) {
        }
    }

    /**
     * Pending work is committed first, errors ignored, so the later rollback only affects this
     * update; the update's own commit is strict, and its failure is printed and rolled back rather
     * than thrown.
     */
    void updateCompReportId(XdbContext context, long reportId)throws SQLException {
        PreparedStatement stmt = null;
        try {
            tryCommit(false);
            stmt = mainConnection.prepareStatement("UPDATE XDB_REPORT_INFO SET comp_report_id = ? where report_id = ?");
            stmt.setString(1, context.getCompReportId());
            stmt.setLong(2, reportId);
            stmt.executeUpdate();
            tryCommit(true);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            tryRollback();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Same pattern as updateCompReportId, written with direct auto-commit checks; a rollback
     * failure here does throw to the caller.
     */
    void updateFileId(XdbContext context, long reportId) throws SQLException {
        PreparedStatement stmt = null;
        try {
            if (!isAutoCommit()) {
                mainConnection.commit();
            }
            stmt = mainConnection.prepareStatement("UPDATE XDB_REPORT_INFO SET file_id = ? where report_id = ?");
            stmt.setString(1, context.getFileId());
            stmt.setLong(2, reportId);
            stmt.executeUpdate();

            if (!isAutoCommit()) {
                mainConnection.commit();
            }
        }
        catch (SQLException sqle) {
            if (!isAutoCommit()) {
                mainConnection.rollback();
            }
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 更新 是否删除标记
     *
     * @param context XDb上下文
     * @throws SQLException 异常时抛出
     */
    void updateIsDelete(XdbContext context) throws SQLException {
        // Writes the delete flag to the report row, on the secondary connection when there is one.
        // Only Y and N are written: O is skipped silently and any other value is logged as a
        // warning.
        boolean hasIsDelete = isNotEmpty(context.deleteFlag) && hasIsDeleteColumn;
        if (!hasIsDelete) return;

        // 使用二级连接保存
        Connection conn = secondaryConnection != null ? secondaryConnection : mainConnection;

        // 更新 删除标志
        PreparedStatement stmt = null;
        try {
            if ("O".equals(context.deleteFlag) || isEmpty(context.deleteFlag)) {
                return;
            }
            else if (!"Y".equals(context.deleteFlag) && !"N".equals(context.deleteFlag)) {
                LOGGER.warn("Error isDelete Value: " + context.deleteFlag);
                return;
            }

            stmt = conn.prepareStatement("update XDB_REPORT_INFO set IS_DELETE = ? WHERE REPORT_ID = ?");
            stmt.setString(1, context.deleteFlag);
            // The report id comes from context.reportId.
            stmt.setLong(2, context.reportId);
            stmt.executeUpdate();
            conn.commit();
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            conn.rollback();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Copies every non-empty column of the first VAR_STOCK_INFO row for the stock code into
     * params, keyed by the column name the driver reports. A failed query is ignored and leaves
     * params as it was.
     */
    void loadVarStockInfo(XdbContext context, Map<String, String> params) throws SQLException {
        if (!hasVarStockInfoTable) return;

        PreparedStatement stmt = null;
        try {
            stmt = mainConnection.prepareStatement("SELECT * from VAR_STOCK_INFO where STOCK_CODE = ? ");
            stmt.setString(1, context.getStockCode());
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    {
                        String val = rs.getString(i);
                        if (!StringUtils.isEmpty(val)) {
                            params.put(rs.getMetaData().getColumnName(i), val);
                        }
                    }
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException ex) {
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Copies the stock's report row from VAR_STOCK_REPORT_INFO into params the same way and keeps
     * its announcement date in step with the context: an existing row is updated when the resolved
     * date differs, and for periodical reports a missing row is inserted when a date is known.
     * Query failures are ignored.
     */
    void loadVarStockReportInfo(XdbContext context, Map<String, String> params) throws SQLException {
        if (!hasVarStockReportInfoTable) return;

        PreparedStatement stmt = null;
        try {
            stmt = mainConnection.prepareStatement("SELECT * from VAR_STOCK_REPORT_INFO " +
                "where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?");
            stmt.setString(1, context.getStockCode());
            stmt.setDate(2, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(3, context.getReportType());
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        String val = rs.getString(i);
                        if (!StringUtils.isEmpty(val)) {
                            params.put(rs.getMetaData().getColumnName(i), val);
                        }
                    }
                    // 发布日期
                    String ad1 = params.get("ANNOUNCEMENT_DATE");
                    // The stored date is compared as text with the resolved value, so any
                    // difference in the text triggers the update.
                    String ad2 = context.getResolvedValue(XdbContext.announcementDateName);
                    if (!StringUtils.isEmpty(ad2) && !ad2.equals(ad1)) {
                        updateVarStockAnnouncementDate(context, ad2);
                    }
                }
                else if (context.connection.isPeriodicalReport(context.getReportType())) {
                    if (!StringUtils.isEmpty(context.getResolvedValue(XdbContext.announcementDateName))) {
                        // The resolved date must be in Date.valueOf's yyyy-mm-dd form; otherwise
                        // IllegalArgumentException escapes, since only SQLException is caught
                        // along the way.
                        insertVarStockReportInfo(context, context.getResolvedValue(XdbContext.announcementDateName));
                    }
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException ex) {
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Inserts and commits the stock report row with its announcement date; insert failures are
     * ignored.
     */
    private void insertVarStockReportInfo(XdbContext context, String date) {
        if (!hasVarStockReportInfoTable) return;

        PreparedStatement stmt = null;
        try {
            stmt = mainConnection.prepareStatement("insert into VAR_STOCK_REPORT_INFO " +
                "(STOCK_CODE, REPORT_END_DATE, REPORT_TYPE, ANNOUNCEMENT_DATE) values(?,?,?,?)");
            stmt.setString(1, context.getStockCode());
            stmt.setDate(2, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(3, context.getReportType());
            stmt.setDate(4, java.sql.Date.valueOf(date));

            stmt.executeUpdate();
            mainConnection.commit();
        }
        catch (SQLException sqle) {
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates and commits the announcement date of the existing stock report row; failures are
     * ignored.
     */
    private void updateVarStockAnnouncementDate(XdbContext context, String date) {
        if (!hasVarStockReportInfoTable) return;

        PreparedStatement stmt = null;
        try {
            stmt = mainConnection
                    .prepareStatement("update VAR_STOCK_REPORT_INFO set ANNOUNCEMENT_DATE = ? where STOCK_CODE = ? and REPORT_END_DATE = ? and REPORT_TYPE = ?");
            stmt.setDate(1, java.sql.Date.valueOf(date));
            stmt.setString(2, context.getStockCode());
            stmt.setDate(3, java.sql.Date.valueOf(context.getReportEndDate()));
            stmt.setString(4, context.getReportType());

            stmt.executeUpdate();
            mainConnection.commit();
        }
        catch (SQLException sqle) {
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes every row of the table for the report inside a savepoint named
     * savepoint_delete_rows; a failure is rolled back through the savepoint and swallowed, and
     * nothing is committed here.
     */
    void deleteRowsByReportId(String table, long reportId, TransactionLevel level)
            throws SQLException {
        if (level == null) {
            level = connectionSetup.getTransactionLevel();
        }

        PGSavePoint point = new PGSavePoint(mainConnection, "savepoint_delete_rows");
        PreparedStatement stmt = null;
        try {
            point.begin();
            StringBuilder stb = new StringBuilder("delete from ");
            appendSchema(stb);
            stb.append(table).append(" WHERE ").append(reportIdColumn);
            stb.append(" = ?");

            stmt = mainConnection.prepareStatement(stb.toString());
            stmt.setLong(1, reportId);
            stmt.execute();
            point.commit();
        }
        catch (SQLException sqle) {
            point.rollback();
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 删除表报告行
     *
     * @param context 上下文
     * @param table   表名
     * @return 删除行数
     * @throws SQLException 数据库操作异常时抛出
     */
    int deleteReportRows(XdbContext context, String table) throws SQLException {
        // Deletes the report's rows from the table, limited to the context's ERD version unless
        // that version is -1, and returns the deleted count. A failure is printed, added to the
        // results as an error and reported as -1; nothing is committed here.
        PreparedStatement stmt = null;
        try {
            if (context.erdVersion == -1) {
                StringBuilder stb = new StringBuilder("delete from ");
                appendSchema(stb);
                stb.append(table).append(" WHERE ").append(reportIdColumn);
                stb.append(" = ?");

                stmt = mainConnection.prepareStatement(stb.toString());
                stmt.setLong(1, context.reportId);
                return stmt.executeUpdate();
            }
            else {
                StringBuilder stb = new StringBuilder("delete from ");
                appendSchema(stb);
                stb.append(table).append(" WHERE ").append(reportIdColumn);
                stb.append(" = ? and erd_version = ?");
                stmt = mainConnection.prepareStatement(stb.toString());
                stmt.setLong(1, context.reportId);
                stmt.setInt(2, context.erdVersion);
                return stmt.executeUpdate();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            context.xdbResults.addError("删除表[" + table + "]失败:" + sqle.getMessage());
            return -1;
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 读取值
     *
     * @param rs     结果集
     * @param index  索引
     * @param type   类型: use java.sql,Types
     * @return 值
     * @throws SQLException 数据库操作异常时抛出
     */
    @Override
    Object readValue(ResultSet rs, int index, int type) throws SQLException {
        // CLOB and BLOB columns are read completely into a String or byte array, with the length
        // cast to int; NULL is detected with wasNull after the get. Every other type is read as
        // text.
        switch (type) {
            case Types.CLOB:
                Clob cl = rs.getClob(index);
                if (rs.wasNull()) {
                    return null;
                }
                return cl.getSubString(1, (int)cl.length());
            case Types.BLOB:
                Blob blob = rs.getBlob(index);
                if (rs.wasNull()) {
                    return null;
                }
                return blob.getBytes(1, (int)blob.length());
            default:
                return rs.getString(index);
        }
    }

    /**
     * 获取数据库类型
     *
     * @param meta  结果集元数据
     * @param index 索引
     * @return 类型
     * @throws SQLException 数据库操作异常时抛出
     */
    public String getColumnType(ResultSetMetaData meta, int index) throws SQLException {
        // Builds a column type description from result metadata, such as a NUMERIC of precision 18
        // and scale 2 giving its type name followed by (18,2). Character types get their precision
        // as length only when the display size is non-zero; decimal types get precision and scale
        // only when precision is non-zero. The base name is whatever the driver reports.
        StringBuilder stb = new StringBuilder(meta.getColumnTypeName(index));
        switch (meta.getColumnType(index)) {
            case Types.CHAR:
            case Types.VARCHAR: {
                int size = meta.getColumnDisplaySize(index);
                int len = meta.getPrecision(index);
                if (size != 0)
                    stb.append("(").append(len).append(")");
            }
            break;

            case Types.DECIMAL:
            case Types.NUMERIC: {
                int len = meta.getPrecision(index);
                int scale = meta.getScale(index);
                if (len != 0)
                    stb.append("(").append(len).append(",").append(scale).append(")");
            }
            break;
        }

        return stb.toString();
    }

    protected void addColumnType(CacheTable table, String columnName, int colIndex
            , ResultSetMetaData meta) {
        // A type already configured for this table and column in the connection settings wins, and
        // the metadata type is then not added. Failures are logged as warnings.
        try {
            columnName = columnName.toUpperCase();
            if (!StringUtils.isEmpty(getConnectionSetup().getColumnType(table.getTableName(), columnName))) {
                return;
            }
            table.addColumnType(columnName, getColumnType(meta, colIndex));
        }
        catch (SQLException sqlex) {
            LOGGER.warn("add column type " + table.getTableName() + "." + columnName, sqlex);
        }
    }

    /**
     * Reads every row of the table for the report into CacheRecords, keeping upper-cased column
     * names and JDBC types and recording each column's type description. On failure the error goes
     * into the table's messages and the results, the main connection is rolled back, and the
     * exception is rethrown.
     */
    void loadRecordsFromTable(long reportId, CacheTable table)throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder buff = new StringBuilder("SELECT * FROM ");
            appendSchema(buff);
            buff.append(table.getTableName()).append(" WHERE ").append(reportIdColumn).append(" = ?");
            stmt = mainConnection.prepareStatement(buff.toString());
            stmt.setLong(1, reportId);
            rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            String[] colNames = new String[columnCount];
            int[] colTypes = new int[columnCount];
            for (int i = 1; i <= columnCount; i++) {
                colNames[i - 1] = meta.getColumnName(i).toUpperCase();
                colTypes[i - 1] = meta.getColumnType(i);
                addColumnType(table, colNames[i - 1], i, meta);
            }

            while (rs.next()) {
                CacheRecord rec = new CacheRecord(reportType);
                for (int i = 1; i <= columnCount; i++) {
                    CacheField field = new CacheField().setColumName(colNames[i - 1]).setValueType(colTypes[i - 1]);
                    field.setValue(readValue(rs, i, colTypes[i - 1]));
                    rec.addField(field);
                }
                table.getRows().add(rec);
            }
        }
        catch (SQLException sqlex) {
            table.addMessage(sqlex.getMessage());
            currentContext.xdbResults.addError("TABLE: " + table.getTableName() + " REPORT_ID: " + reportId + " " + sqlex.getMessage());
            LOGGER.error("TABLE: " + table.getTableName() + " REPORT_ID: " + reportId + " " + sqlex.getMessage());
            try {
                mainConnection.rollback();
            }
            catch (SQLException ex) {
            }

            throw sqlex;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                }
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * DELETE by the column getIdColumn chooses, with one placeholder for the id.
     */
    protected String getDeleteSQL(CacheTable cache) {
        String column = getIdColumn(cache);
        StringBuilder stb2 = new StringBuilder("DELETE FROM ");
        appendSchema(stb2);
        stb2.append(cache.getTableName()).append(" WHERE ").append(column);
        stb2.append(" = ?");
        return stb2.toString();
    }

    /**
     * Starts from the upper-cased report type and, when the first cached row lacks that field,
     * swaps ID# for ID_ or the reverse if the row has the other: ID# with a row holding ID_ gives
     * ID_. With no rows the name is returned unchanged.
     */
    protected String getIdColumn(CacheTable cache) {
        String column = reportType.toUpperCase();
        if (cache != null) {
            List<CacheRecord> rows = cache.getRows();
            if (rows != null && !rows.isEmpty()) {
                CacheRecord row = rows.get(0);
                if (!row.hasField(column)) {
                    if ("ID#".equals(column) && row.hasField("ID_")) {
                        column = "ID_";
                    }
                    else if ("ID_".equals(column) && row.hasField("ID#")) {
                        column = "ID#";
                    }
                }
            }
        }

        return column;
    }

    /**
     * 删除表内容
     *
     * @param table 表信息
     * @param level 事务级别
     */
    void deleteTableRows(CacheTable table, TransactionLevel level)throws SQLException {
        // Deletes the root records of the cached table in one batch, one parameter set per root
        // id. Row-commit levels commit or roll back right here; other levels leave the work
        // pending and wrap a failure in TransactionException for the caller.
        if (level == null || level == TransactionLevel.Inherited) {
            level = transactionLevel;
        }

        PreparedStatement stmt = null;
        try {
            int deleted = 0;
            String sql = getDeleteSQL(table);
            stmt = mainConnection.prepareStatement(sql);
            for (CacheRecord record : table.getRows()) {
                if (record.isRoot()) {
                    stmt.setLong(1, record.getId());
                    stmt.addBatch();
                    deleted++;
                }
            }
            stmt.executeBatch();
            if (level.isRowCommit()) {
                mainConnection.commit();
            }
            // The delete count is the number of roots queued, not the number of rows the database
            // reports as deleted.
            table.setDelCount(deleted);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            if (level.isRowCommit()) {
                mainConnection.rollback();
            }
            else
                throw new TransactionException(level, sqle);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 追踪语义标签信息
     *
     * @param table   表信息
     * @param context 缓存上下文
     */
    void traceWordCC(CacheTable table, XdbRecordBuffer context) {

    }

    /**
     * Aligns auto-commit with the level: row-commit levels run with auto-commit on, all others
     * with it off. Failures to switch are ignored.
     */
    protected void syncAutoCommit(TransactionLevel level) {
        if (isAutoCommit() && !level.isRowCommit()) {
            try {
                mainConnection.setAutoCommit(false);
            } catch (SQLException sqlex) {
            }
            return;
        }
        if (!isAutoCommit() && level.isRowCommit()) {
            try {
                mainConnection.setAutoCommit(true);
            } catch (SQLException sqlex) {
            }
            return;
        }
    }

    /** 提交 */
    public void commit(){
        // Skipped when auto-commit is on; a commit failure is rethrown wrapped in
        // RuntimeException.
        try{
            if(!mainConnection.getAutoCommit()){
                mainConnection.commit();
            }
        }catch (SQLException sqle){
            throw new RuntimeException(sqle);
        }
    }

    /** 回滚 */
    public void rollback(){
        // Rolls back whatever is pending and prints a failure instead of throwing.
        try{
            mainConnection.rollback();
        }catch (SQLException sqle){
            sqle.printStackTrace();
        }
    }

    /**
     * 插入数据
     *
     * @param table   表信息
     * @param context 缓存上下文
     * @throws TransactionException 事务异常时抛出
     */
    void insertRecords(CacheTable table, XdbRecordBuffer context)
                throws TransactionException {
        // Writes the buffered records of one table in two passes over the same record clones:
        // records without a row id use the plain INSERT stored in context.tableName, and records
        // with one use the INSERT in context.alias, which also binds the id. Records that have an
        // old record are skipped in both passes. A failing record is handled by the table's level:
        // Field rolls back then tries fixInsert, Row logs and rolls back, Table tries fixInsert
        // without rollback, and any other level logs and throws TransactionException.
        PreparedStatement stmt = null;
        // This local shadows the writer-wide field, so commits and error handling follow the
        // table's own level.
        TransactionLevel transactionLevel = table.getTransactionLevel();
        try {
            // The plain INSERT is prepared once and re-executed for every record; a failure to
            // prepare it lands in the outer SQLException handler.
            stmt = mainConnection.prepareStatement(context.tableName);
            List<CacheRecordMem> records = context.getRecordClones();
            for (CacheRecordMem record : records) {
                if (record.oldRecord != null || record.rowId != 0L)
                    continue;
                try {
                    for (CacheField field : record.getFields()) {
                        CacheFieldMem fld = (CacheFieldMem)field;
                        // Each field carries its one-based parameter position from
                        // buildInsertStatements.
                        setValue(stmt, fld.columnIndex, fld, fld.getColumn(), true);
                    }

                    // REPORT_ID
                    if (context.keyIndex != -1)
                        stmt.setLong(context.keyIndex + 1, context.context.reportId);

                    // 删改标记
                    if (context.labelIndex != -1)
                        stmt.setString(context.labelIndex + 1, "E");

                    // 支持 ERD
                    if (context.valueIndex != -1)
                        stmt.setLong(context.valueIndex + 1, context.context.erdVersion);

                    // Before execution the REPORT_ID, ERD_TYPE and ERD_VERSION slots, stored as
                    // zero-based indexes, are bound at index plus one when present; ERD_TYPE gets
                    // the letter E here.
                    stmt.execute();
                    if (transactionLevel.isRowCommit()) {
                        mainConnection.commit();
                    }
                    table.incrementInsCount();
                }
                catch (Exception sqle) {
                    // Non-SQL exceptions, such as a failed value conversion, are logged with their
                    // stack trace before the level decides what happens.
                    if (!(sqle instanceof SQLException)) {
                        LOGGER.error("XdbWriter catch exception when trying flush @ insertRows: ", sqle);
                    }
                    if (transactionLevel == TransactionLevel.Field) {
                        try {
                            mainConnection.rollback();
                        }
                        catch (SQLException ex2) {
                            ex2.printStackTrace();
                        }
                        fixInsert(stmt, record, table, context, sqle);
                    }
                    else if (transactionLevel == TransactionLevel.Row) {
                        logRecordFailure(table, record, context, sqle, false);
                        try {
                            mainConnection.rollback();
                        }
                        catch (SQLException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    else if (transactionLevel == TransactionLevel.Table) {
                        fixInsert(stmt, record, table, context, sqle);
                    }
                    else {
                        logRecordFailure(table, record, context, sqle, false);
                        throw new TransactionException(transactionLevel, sqle);
                    }
                }
            }

            if (currentContext.xdbSetup != null) {
                if (currentContext.xdbSetup.isTraceWordCC()) {
                    traceWordCC(table, context);
                }
            }
        }
        catch (TransactionException sqle) {
            // TransactionException is rethrown unchanged, ahead of the SQLException handler below.
            throw sqle;
        }
        catch (SQLException sqle) {
            // A statement-level failure is recorded and rolled back; it is rethrown only when
            // isLogicProcess holds for the table's level.
            currentContext.xdbResults.addError(sqle.getMessage());
            sqle.printStackTrace();
            try {
                mainConnection.rollback();
            }
            catch (SQLException ex2) {
                ex2.printStackTrace();
            }
            if (transactionLevel.isLogicProcess()) {
                throw new TransactionException(this.transactionLevel, sqle);
            }
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // 带ID的记录
        if (!context.hasPendingRecord())
            return;
        // The second pass runs only when the buffer reports pending records, and reuses stmt for
        // the id-carrying INSERT.
        try {
            stmt = mainConnection.prepareStatement(context.alias);
            List<CacheRecordMem> records = context.getRecordClones();
            for (CacheRecordMem record : records) {
                if (record.oldRecord != null || record.rowId == 0L)
                    continue;
                try {
                    for (CacheField field : record.getFields()) {
                        CacheFieldMem fld = (CacheFieldMem)field;
                        setValue(stmt, fld.columnIndex, fld, fld.getColumn(), true);
                    }
                    // REPORT_ID
                    if (context.keyIndex != -1)
                        stmt.setLong(context.keyIndex + 1, context.context.reportId);

                    // 删改标记
                    if (context.labelIndex != -1)
                        stmt.setString(context.labelIndex + 1, "E");

                    // 支持 ERD
                    if (context.valueIndex != -1)
                        stmt.setLong(context.valueIndex + 1, context.context.erdVersion);

                    // Id
                    if (context.idIndex != -1)
                        stmt.setLong(context.idIndex + 1, record.getId());

                    // Binds the same three slots as the first pass plus the record's own id at
                    // idIndex plus one.
                    stmt.execute();
                    if (transactionLevel.isRowCommit()) {
                        mainConnection.commit();
                    }
                    table.incrementInsCount();
                }
                catch (Exception sqle) {
                    if (!(sqle instanceof SQLException)) {
                        LOGGER.error("XdbWriter catch exception when trying flush & insertRows: ", sqle);
                    }
                    if (transactionLevel == TransactionLevel.Field) {
                        try {
                            mainConnection.rollback();
                        }
                        catch (SQLException ex2) {
                            ex2.printStackTrace();
                        }
                        fixInsert(stmt, record, table, context, sqle);
                    }
                    else if (transactionLevel == TransactionLevel.Row) {
                        logRecordFailure(table, record, context, sqle, false);
                        try {
                            mainConnection.rollback();
                        }
                        catch (SQLException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    else if (transactionLevel == TransactionLevel.Table) {
                        fixInsert(stmt, record, table, context, sqle);
                    }
                    else {
                        logRecordFailure(table, record, context, sqle, false);
                        throw new TransactionException(this.transactionLevel, sqle);
                    }
                }
            }
            if (currentContext.xdbSetup != null) {
                if (currentContext.xdbSetup.isTraceWordCC()) {
                    traceWordCC(table, context);
                }
            }
        }
        catch (SQLException sqle) {
            currentContext.xdbResults.addError(sqle.getMessage());
            sqle.printStackTrace();
            try {
                mainConnection.rollback();
            }
            catch (SQLException ex2) {
                ex2.printStackTrace();
            }
            if (transactionLevel.isLogicProcess()) {
                throw new TransactionException(this.transactionLevel, sqle);
            }
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 记录错误
     *
     * @param table 表信息
     * @param rec 记录
     * @param context 上下文
     * @param sqle 数据库异常
     * @param fixed 是否自动修复
     */
    void logRecordFailure(CacheTable table, CacheRecordMem rec
            , XdbRecordBuffer context, Exception sqle, boolean fixed) {
        // Builds a dump of the INSERT text, the trimmed exception message and the record, logs it,
        // stores it in the table's messages and counts the error, and the fix when fixed. A fixed
        // record that rec.appendDump confirms becomes a warning; anything else becomes an error
        // line of the form "reportId [stock endDate type] [level] table message".
        StringBuilder stb = new StringBuilder();
        stb.append(context.tableName).append("\r\n");
        String message = sqle.getMessage();
        stb.append(message != null ? message.trim() : "").append("\r\n");
        boolean fixedDumped = rec.appendDump(table, stb);
        String msg = stb.toString();
        LOGGER.warn(msg);
        table.addMessage(msg);
        table.incrementErrCount();
        if (fixed)
            table.incrementFixCount();
        if (fixed && fixedDumped) {
            currentContext.xdbResults.addWarning(table.getTableName() + " " + sqle.getMessage());
        }
        else {
            String level = "";
            // The label follows the writer-wide level, not the table's; any level without a case
            // here gets an empty label.
            switch (transactionLevel) {
            case Field:
                level = "[字段]";
                break;

            case Row:
                level = "[记录]";
                break;

            case Table:
                level = "[表]";
                break;

            case File:
                level = "[报告]";
                break;
            }

            StringBuilder stb2 = new StringBuilder();
            stb2.append(currentContext.reportId);
            stb2.append(" [");
            stb2.append(currentContext.getStockCode()).append(" ");
            // The end date loses its dashes, so yyyy-mm-dd becomes yyyymmdd.
            stb2.append(StringUtils.replace(currentContext.getReportEndDate(), "-", "")).append(" ");
            stb2.append(currentContext.getReportType());
            stb2.append("] ");
            stb2.append(level).append(" ");
            stb2.append(table.getTableName()).append(" ");
            stb2.append(sqle.getMessage());
            currentContext.xdbResults.addError(stb2.toString());
        }
    }

    /**
     * 修复插入
     *
     * @param stmt Statement
     * @param rec        记录
     * @param cache      缓存
     * @param saveContext 上下文
     * @param sourceException 原始异常
     */
    protected void fixInsert(PreparedStatement stmt, CacheRecordMem rec, CacheTable cache
            , XdbRecordBuffer saveContext, Exception sourceException) {
        // Stores the original message in rec.hash2, tries fixColValues, and logs the failure with
        // whether the repair worked. Any exception during repair, not only SQL errors, counts as
        // not fixed.
        boolean fixed = false;
        try {
            rec.hash2 = sourceException != null ? sourceException.getMessage() : null;
            if (fixColValues(stmt, rec, cache, saveContext))
                fixed = true;
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        logRecordFailure(cache, rec, saveContext, sourceException, fixed);
    }

    protected boolean fixColValues(PreparedStatement stmt, CacheRecordMem rec, CacheTable cache
            , XdbRecordBuffer saveContext) {
        // Converts every field with convertValue and rebinds it with the strict second pass of
        // setValue; a binding that fails is printed and the earlier value for that position stays
        // bound. Parameters not rebound, such as the ERD slots and the id, keep the values set for
        // the failed attempt, since JDBC keeps them until they are changed.
        for (CacheField field : rec.getFields()) {
            CacheFieldMem fld = (CacheFieldMem)field;
            fld.convertValue(saveContext);
            try {
                setValue(stmt, fld.columnIndex, fld, fld.getColumn(), false);
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }

        // The retry runs inside a savepoint named fix_col_values; on success any returned key is
        // also read into the record.
        PGSavePoint point = new PGSavePoint(mainConnection, "fix_col_values");
        try {
            point.begin();

            // 设置报告ID
            if (saveContext.keyIndex != -1)
                stmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);

            stmt.execute();
            fetchGeneratedKey(stmt, rec);
            point.commit();
            return true;
        }
        catch (SQLException ex2) {
            point.rollback();
            ex2.printStackTrace();
            return false;
        }
    }

    /**
     * Fills a test configuration table: the records, facts per column, row count and a first-row
     * map keyed by column config. The column index advances only for non-null values, so a null
     * entry does not use up a column.
     */
    private void fillConfigTable(ConfigTable table, XdbRecord[] records) {
        table.setRecords(records);
        HashMap factMap = new HashMap();
        int index;
        for (XdbRecord record : records) {
            index = -1;
            for (XdbValue value : record.getValues()) {
                if (value == null)
                    continue;
                ++index;
                value.applyFacts(factMap, table.getColumnAt(index));
            }
        }

        table.setFacts(factMap);
        table.setRowCount(records.length);
        Map firstRow = new HashMap();
        if (records.length > 0) {
            for (XdbValue value : records[0].getValues()) {
                if (value != null && value.getColumnConfig() != null) {
                    firstRow.put(value.getColumnConfig(), value);
                }
            }
        }
        table.setFirstRow(firstRow);
    }

    /**
     * 生成插入语句
     *
     * @param table   ConfigTable
     * @param records 记录
     * @param context XDB 上下文
     * @param cache   CacheTable
     */
    void buildInsertStatements(ConfigTable table, XdbRecord[] records
            , XdbContext context, CacheTable cache) {
        // Prepares a table's records for writing without running any SQL. It builds the plain
        // INSERT, a variant adding the id column from getIdColumn, and, when word tracing is on
        // for a table named DATA*, a matching INSERT for the TRC* trace table; it then wraps each
        // record's values in CacheRecordMem fields numbered by parameter position and queues them
        // in the cache and a new XdbRecordBuffer.
        if (records == null || records.length == 0) return;
        // Test reports also fill the configuration table with the records.
        if (context.xdbSetup.getTestReport() != null)
            fillConfigTable(table, records);

        String mappedReportIdColumn = getIdColumn(cache);
        boolean reportIdCreateKey = false;
        int reportIdValueKey = -1, erdVersionIndex = -1, erdTypeIndex = -1;
        StringBuilder stb = new StringBuilder(), stb2 = new StringBuilder();
        boolean hasWordCC = context.isTraceWord();
        StringBuilder stb3 = hasWordCC ? new StringBuilder() : null;
        stb.append("insert into ");
        appendSchema(stb);
        stb.append(table.tableName);
        stb.append(" (");
        stb2.append("insert into ");
        appendSchema(stb2);
        stb2.append(table.tableName);
        stb2.append(" (");
        String traceTable = table.tableName;
        if (hasWordCC) {
            // Only tables named DATA* have a trace table, DATA_X mapping to TRC_X; for other
            // tables tracing is turned off for this call.
            if (traceTable.startsWith("DATA")) {
                traceTable = "TRC" + traceTable.substring(4);
                stb3.append("insert into ");
                appendSchema(stb3);
                stb3.append(traceTable);
                stb3.append(" (");
            }
            else {
                hasWordCC = false;
                stb3.setLength(0);
            }
        }
        boolean fillLabelKey = hasWordCC;

        // add columns
        int index = -1;
        // index counts zero-based placeholder positions across all names of all non-internal
        // columns; the values loop below walks the same columns in the same order so the positions
        // match.
        for (int i = 0; i < table.columns.size(); i++) {
            ConfigColumn column = table.columns.get(i);
            if (column.isInternal())
                continue;

            int count = column.getColumnCount();
            for (int j = 0; j < count; j++) {
                ++index;
                if (index != 0) {
                    stb.append(",");
                    stb2.append(",");
                    if (fillLabelKey)
                        stb3.append(",");
                }
                String colName = column.getColumnNameAt(j);
                stb.append(colName);
                stb2.append(colName);
                if (fillLabelKey)
                    stb3.append(colName);

                // 添加 REPORT_ID 字段
                if (!reportIdCreateKey && reportIdColumn.equalsIgnoreCase(colName)) {
                    reportIdValueKey = index;
                    reportIdCreateKey = true;
                }
            }
        }

        // 添加 ERD 版本字段
        if (currentContext.errorVersion && table.tableName.startsWith("ERD_")) {
            // ERD_ tables get ERD_VERSION, plus ERD_TYPE for ERD_REPORT_INFO, when the current
            // context carries an error version; these columns are not added to the trace INSERT.
            ++index;
            erdVersionIndex = index;
            stb.append(", ERD_VERSION");
            stb2.append(", ERD_VERSION");

            if ("ERD_REPORT_INFO".equals(table.tableName)) {
                index++;
                erdTypeIndex = index;
                stb.append(", ERD_TYPE");
                stb2.append(", ERD_TYPE");
            }
        }

        // idIndex is the zero-based slot after the last listed column, where the variant SQL
        // places the id; appending REPORT_ID moves it one further. For non-internal columns A with
        // one name and B with two, no REPORT_ID column and no ERD columns, the plain SQL lists A,
        // B1, B2, REPORT_ID with REPORT_ID at position 4, and the variant adds the id column at
        // position 5.
        int idIndex = index + 1;
        // 添加 REPORT_ID 字段
        if (!reportIdCreateKey) {
            index++;
            stb.append(", ").append(reportIdColumn);
            stb2.append(", ").append(reportIdColumn);
            if (fillLabelKey)
                stb3.append(", ").append(reportIdColumn);
            reportIdValueKey = index;
            idIndex = index + 1;
        }

        stb.append(") values (");
        // Only the variant SQL and the trace SQL get the mapped id column.
        stb2.append(",").append(mappedReportIdColumn).append(") values (");
        if (fillLabelKey)
            stb3.append(",").append(mappedReportIdColumn).append(") values (");

        // values
        index = -1;
        // Placeholders are emitted in the same order as the names, one per name.
        for (int i = 0; i < table.columns.size(); i++) {
            ConfigColumn column = table.columns.get(i);
            if (column.isInternal())
                continue;
            int count = column.getColumnCount();
            for (int j = 0; j < count; j++) {
                ++index;
                if (index != 0) {
                    stb.append(",");
                    stb2.append(",");
                    if (fillLabelKey)
                        stb3.append(",");
                }

                stb.append("?");
                stb2.append("?");
                if (fillLabelKey)
                    stb3.append("?");
            }
        }

        if (currentContext.errorVersion && table.tableName.startsWith("ERD_")) {
            stb.append(", ?");
            stb2.append(", ?");
            if (erdTypeIndex != -1) {
                stb.append(",?");
                stb2.append(",?");
            }
        }

        // 添加 REPORT_ID
        if (!reportIdCreateKey) {
            // Without a configured REPORT_ID column one more placeholder is added for it, plus one
            // for the id in the variant and trace SQL.
            stb.append(",?)");
            stb2.append(",?,?)");
            if (fillLabelKey)
                stb3.append(",?,?)");
        }
        else {
            stb.append(")");
            stb2.append(",?)");
            if (fillLabelKey)
                stb3.append(",?)");
        }
        
        // Nothing is added here; fetchGeneratedKey only finds a key when such a clause makes the
        // executed statement return rows.
        appendInsertSQLReturningClause(stb, cache);
        appendInsertSQLReturningClause(stb2, cache);

        // The buffer's fields carry this table's write plan: tableName holds the plain INSERT,
        // alias the id variant, schemaName the trace table name, valueIndex and labelIndex the
        // ERD_VERSION and ERD_TYPE slots, keyIndex the REPORT_ID slot and idIndex the id slot, all
        // zero-based.
        XdbRecordBuffer saveBuffer = new XdbRecordBuffer(this);
        saveBuffer.tableName = stb.toString();
        saveBuffer.alias = stb2.toString();
        saveBuffer.schemaName = traceTable;
        saveBuffer.valueIndex = erdVersionIndex;
        saveBuffer.labelIndex = erdTypeIndex;
        if (fillLabelKey) {
            saveBuffer.tableComment = stb3.toString();
            if (cache.alias == null) {
                // build delete SQL
                stb3.setLength(0);
                // The trace DELETE by mapped id is built once per cache and reused by later calls
                // for the same cache.
                stb3.append("DELETE FROM ");
                appendSchema(stb3);
                stb3.append(traceTable).append(" WHERE ").append(mappedReportIdColumn).append(" = ?");
                cache.alias = stb3.toString();
            }
            saveBuffer.ownerName = cache.alias;
        }
        saveBuffer.keyIndex = reportIdValueKey;
        saveBuffer.idIndex = idIndex;
        saveBuffer.table = table;
        saveBuffer.context = context;
        saveBuffer.writer = this;

        // build records
        CacheFieldMem field;
        // Each record becomes one CacheRecordMem whose state points at the shared buffer.
        for (XdbRecord record : records) {
            CacheRecordMem cacheRecord = new CacheRecordMem();
            cacheRecord.state = saveBuffer;

            // add custom values
            int columnIndex = 0;
            // columnIndex starts at 0 and is incremented before use, so the first field gets
            // position 1; record.getValue(i) takes configured column position i, which still
            // counts internal columns.
            for (int i = 0; i < table.columns.size(); i++) {
                ConfigColumn column = table.columns.get(i);
                if (column.isInternal())
                    continue;

                XdbValue value = record.getValue(i);
                int count = column.getColumnCount();
                if (count == 1) {
                    // add value
                    ++columnIndex;
                    // A missing value gives a field holding null, which binds as SQL NULL.
                    field = new CacheFieldMem(column);
                    field.setColumName(column.getColumnName());
                    field.columnIndex = columnIndex;
                    Object fldValue = value != null ? value.getValueAt(0) : null;
                    try {
                        // With an encoder configured, even encode types go through encodeString
                        // and odd ones through encodeBytes, so type 2 yields text and type 3
                        // bytes. A failing encoder is logged and the unencoded value is kept.
                        if( column.isEncodeValue() && connectionSetup.getDataEncoder() != null) {
                            IDataEncoder encoder = connectionSetup.getDataEncoder();
                            int encodeType = encoder.getEncodeType(table.tableName, column.getColumnName());
                            if(encodeType % 2 == 0) {
                                fldValue = encoder.encodeString(fldValue, encodeType);
                            }else{
                                fldValue = encoder.encodeBytes(fldValue, encodeType);
                            }
                        }
                    }catch (Throwable e){
                        LOGGER.error("encode col value error", e);
                    }

                    field.setValue(fldValue);
                    if (hasWordCC && value != null)
                        field.category = value.getWordCc();
                    cacheRecord.addField(field);
                }
                else {
                    // A column with several names contributes one field per name, taking the
                    // value's j-th part under the same encoding rule.
                    for (int j = 0; j < count; j++) {
                        ++columnIndex;
                        field = new CacheFieldMem(column);
                        field.setColumName(column.getColumnNameAt(j));
                        field.columnIndex = columnIndex;
                        Object fldValue = value != null ? value.getValueAt(j) : null;
                        try {
                            if( column.isEncodeValue() && connectionSetup.getDataEncoder() != null) {
                                IDataEncoder encoder = connectionSetup.getDataEncoder();
                                int encodeType = encoder.getEncodeType(table.tableName, column.getColumnName());
                                if(encodeType % 2 == 0) {
                                    fldValue = encoder.encodeString(fldValue, encodeType);
                                }else{
                                    fldValue = encoder.encodeBytes(fldValue, encodeType);
                                }
                            }
                        }catch (Throwable e){
                            LOGGER.error("encode col value error", e);
                        }

                        field.setValue(fldValue);
                        if (hasWordCC && value != null)
                            field.category = value.getWordCc();
                        cacheRecord.addField(field);
                    }
                }
            }

            // Each record goes both into the cache's new rows and into the buffer that
            // insertRecords later reads.
            cache.getNewRows().add(cacheRecord);
            saveBuffer.addRecord(cacheRecord);
        }
    }
        

    protected void appendInsertSQLReturningClause(StringBuilder sql, CacheTable cache)
    {
    }

    /**
     * 计算 舍入值 转人民币
     *
     * @param fact 事实
     * @return 人民币值
     */
    @Override
    public BigDecimal toRMB(Fact fact) {
        // Converts a fact's rounded value to CNY: empty or nil facts give null, plain numbers are
        // multiplied by the rate for the fact's currency, and text that is not a plain number is
        // split by CurrencyValue.parse and summed by convertCurrencyValues. The currency comes
        // from the unit's iso4217 measure; none, or CNY, returns the number unchanged. Any
        // exception gives null.
        String value = fact.getDecimalRoundedValue();
        // 非数字要进行处理
        if (StringUtils.isEmpty(value) || fact.isNil()) {
            return null;
        }

        Context context = fact.getContext();
        String currencyCode = getCurrencyCode2(fact.getUnit());
        // The period's value is cast to String and used as the exchange-rate quote date.
        Pair period = context.getPeriodDuration();

        try {
            BigDecimal number;
            try {
                number = new BigDecimal(value);
            }catch (Throwable e){
                System.out.println("toRMB:" + value);
                CurrencyValue[] currencyValues = CurrencyValue.parse(value,getRepository().getCurrencyCodes(),getRepository());
                if(currencyValues == null || currencyValues.length == 0){
                    return null ;
                }

                return convertCurrencyValues(currencyValues, currencyCode, context);
            }

            // 计算汇率
            if (isEmpty(currencyCode) || "CNY".equals(currencyCode)) {
                return number;
            }
            // 换算汇率
            BigDecimal exchangeRate;
            // With a stored rate of 650 for USD the multiplier is 6.5, so 100 becomes 650.
            exchangeRate = getExchangeRate(currencyCode, (String) period.getValue());
            // Only when getExchangeRate finds no rate at all is the amount returned unconverted,
            // with an error added to the current results.
            if (exchangeRate == null) {
                String err = "XDB_EXCH_RATE RECORD NOT FOUND (use latest): " + currencyCode + " @" + (String) period.getValue();
                LOGGER.warn(err);

                if (currentContext != null)
                    currentContext.xdbResults.addError(err);
            }
            else if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
                number = number.multiply(exchangeRate);
            }

            return number;
        }
        catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Sums currency parts into one CNY amount. A part uses its own currency when its text names
     * one, looked up through the repository for the period value, and the base currency otherwise;
     * its scale is applied before conversion. Parts worth 100 in USD at a multiplier of 6.5 and 50
     * with no currency under base CNY give 650 + 50 = 700. Any invalid part makes the whole result
     * null, as does any exception.
     */
    private BigDecimal convertCurrencyValues(CurrencyValue[] values, String baseCurrencyCode, Context ctx){
        if(values == null || values.length == 0)
            return null;

        Pair period = ctx != null ? ctx.getPeriodDuration() : null;
        try {
            BigDecimal amount = null;

            String year = period != null ? (String) period.getValue() : null;
            for (CurrencyValue cv : values){
                if(!cv.isValid()){
                    return null;
                }
                BigDecimal number = new BigDecimal(cv.value);

                String currCode = cv.currency();
                String currencyCode = baseCurrencyCode;
                if(!StringUtils.isEmpty(currCode)){
                    Object obj_currencyCode = this.getRepository().getCurrencyCode(currCode,year);
                    currencyCode = obj_currencyCode != null ? obj_currencyCode.toString() : baseCurrencyCode;
                }

                if(cv.containScale()){
                    number = number.multiply(cv.scale());
                }

                if (StringUtils.isEmpty(currencyCode) || "CNY".equals(currencyCode)) {
                    if(amount == null){
                        amount = number;
                    }else{
                        amount = amount.add(number);
                    }
                }else{
                    // 换算汇率
                    BigDecimal exchangeRate;
                    exchangeRate = getExchangeRate(currencyCode, year);
                    if (exchangeRate == null) {
                        String err = "XDB_EXCH_RATE RECORD NOT FOUND (use latest): " + baseCurrencyCode + " @" + (period != null ? (String) period.getValue() : null);
                        LOGGER.warn(err);

                        if (currentContext != null)
                            currentContext.xdbResults.addError(err);
                    }
                    else if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
                        number = number.multiply(exchangeRate);
                    }
                    if(amount == null){
                        amount = number;
                    }else{
                        amount = amount.add(number);
                    }
                }

            }
            return amount;
        }catch (Throwable ex){
            return null;
        }
    }

    /**
     * 转人民币
     *
     * @param text 数值
     * @param currCode 货币
     * @param ctx 上下文
     * @return 人民币金额
     */
    @Override
    public BigDecimal toRMB(String text, String currCode, Context ctx) {
        // Same conversion as the fact version, for given text and currency code; a null context
        // leaves the quote date null.
        if( isEmpty(text))
            return null;

        Pair period = ctx != null ? ctx.getPeriodDuration() : null;
        try {
            BigDecimal number = null;
            try {
                number = new BigDecimal(text);
            }catch (Throwable e){
                System.out.println("toRMB:" + text);
                CurrencyValue[] currencyValues = CurrencyValue.parse(text,getRepository().getCurrencyCodes(),getRepository());
                if(currencyValues == null || currencyValues.length == 0){
                    return null ;
                }

                return convertCurrencyValues(currencyValues, currCode, ctx);
            }

            if (isEmpty(currCode) || "CNY".equals(currCode)) {
                return number;
            }
            // 换算汇率
            BigDecimal exchangeRate;
            exchangeRate = getExchangeRate(currCode, period != null ? (String) period.getValue() : null);
            if (exchangeRate == null) {
                String err = "XDB_EXCH_RATE RECORD NOT FOUND (use latest): " + currCode + " @" + (period != null ? (String)period.getValue() : null);
                LOGGER.warn(err);

                if (currentContext != null)
                    currentContext.xdbResults.addError(err);
            }
            else if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
                number = number.multiply(exchangeRate);
            }

            return number;
        }
        catch (Throwable ex) {
            return null;
        }
    }

    /**
     * 提取生成的Key值
     *
     * @param stmt 执行 SQL
     * @param record 记录
     */
    void fetchGeneratedKey(PreparedStatement stmt, CacheRecordMem record) {
        // Reads the key from the statement's own result set, which exists only when the executed
        // INSERT returned rows; the first column of the first row becomes the record id. A failure
        // is logged and the statement's connection is rolled back.
        try {
            ResultSet rs = stmt.getResultSet();
            try {
                if (rs != null && rs.next()) {
                    long keyValue = rs.getLong(1);
                    record.setId(keyValue);
                }
            }
            finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
        catch (SQLException sqlex) {
            LogWatch.error(sqlex);
            try {
                stmt.getConnection().rollback();
            }
            catch (SQLException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    @Override
    public CurrencyCenter getRepository()
    {
        // The center is created and cached before its currencies are read, so a failed read leaves
        // an unloaded center that is not retried.
        if (currencyCenter == null) {
            currencyCenter = new CurrencyCenter();

            PreparedStatement stmt = null;
            try {
                ArrayList<ICurrency> currencyList = new ArrayList<ICurrency>();
                stmt = mainConnection.prepareStatement( "SELECT currency_code, currency_zh FROM xdb_currency");
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        XdbCurrency currency = new XdbCurrency();
                        currency.setCurrencyCode(rs.getString(1));
                        currency.setCurrencyZh(rs.getString(2));
                        currencyList.add(currency);
                    }
                }
                finally {
                    rs.close();
                }

                // An empty xdb_currency table gets three defaults, CNY, USD and HKD, each with
                // Chinese names and symbols separated by semicolons.
                if (currencyList.size() == 0)
                {
                    XdbCurrency currency = new XdbCurrency();
                    currency.setCurrencyCode("CNY");
                    currency.setCurrencyZh("人民币;￥;元");
                    currencyList.add(currency);

                    currency = new XdbCurrency();
                    currency.setCurrencyCode("USD");
                    currency.setCurrencyZh("美元;$;美金");
                    currencyList.add(currency);

                    currency = new XdbCurrency();
                    currency.setCurrencyCode("HKD");
                    currency.setCurrencyZh("港元;港币");
                    currencyList.add(currency);
                }
                currencyCenter.load(currencyList);
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return currencyCenter;
    }

    /**
     * 获取汇率
     *
     * @param currencyCode 货币
     * @param quoteDate 汇率日期
     * @return 汇率
     */
    BigDecimal getExchangeRate(String currencyCode, String quoteDate) {
        // Returns a multiplier, already divided by 100, that converts the currency to CNY, trying
        // the exact quote date first and then the latest rate. Empty or CNY codes give 1, and null
        // comes back only when neither query finds a rate.
        if (isEmpty(currencyCode) || "CNY".equals(currencyCode))
            return BigDecimal.ONE;
        // Exact-date results are cached under the code followed by the date text; a null date
        // yields the code with null appended.
        String key = currencyCode + quoteDate;
        BigDecimal value = exchangeRateCache.get(key);
        if (value != null)
            return value;

        // 查询指定日期汇率
        PreparedStatement stmt = null;
        try {
            stmt =
                    mainConnection.prepareStatement("SELECT MIDDLE_PRICE FROM XDB_EXCH_RATE WHERE CURRENCY_CODE = ? AND QUOTE_DATE = ?");
            stmt.setString(1, currencyCode);
            // A missing date matches no row, so the latest rate is used. A malformed date throws
            // IllegalArgumentException here, which the SQLException handler does not catch.
            stmt.setDate(2, isEmpty(quoteDate) ? null : java.sql.Date.valueOf(quoteDate));
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    value = rs.getBigDecimal(1);
                    // Dividing by 100 always terminates, so BigDecimal.divide needs no rounding
                    // mode.
                    value = value.divide(HUNDRED);
                    exchangeRateCache.put(key, value);
                    return value;
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The latest rate is cached under the bare code, so once cached it answers every later
        // date that misses, without another latest-rate query and without repeating the warning.
        key = currencyCode;
        value = exchangeRateCache.get(key);
        if (value != null)
            return value;

        try {
            stmt =  mainConnection.prepareStatement("SELECT MIDDLE_PRICE FROM XDB_EXCH_RATE WHERE CURRENCY_CODE = ? order by  QUOTE_DATE desc ");
            stmt.setString(1, currencyCode);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    value = rs.getBigDecimal(1);
                    value = value.divide(HUNDRED);
                    exchangeRateCache.put(key, value);
                    // Falling back is reported only when a date was asked for.
                    if( isEmpty(quoteDate) == false) {
                        String err = "XDB_EXCH_RATE RECORD NOT FOUND (use latest): " + currencyCode + " @" + quoteDate;
                        LOGGER.warn(err);

                        if (currentContext != null)
                            currentContext.xdbResults.addError(err);
                    }
                    return value;
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return value;
    }

    /**
     * 获取计量单位名称与编码映射
     *
     * @return 映射
     */
    Map<String, String> getMeasureCodes() {
        // Returns the live map, not a copy.
        return measureCodes;
    }

    /**
     * 获取中文币种
     *
     * @param currencyCode 币种代码
     * @return 中文名称
     */
    private String getCurrencyChineseName(String currencyCode) {
        // Resolves a measure code to a Chinese name: the cache first, then six built-in
        // currencies, then the xdb_measure table, which gives back the code itself when it has no
        // row; every non-null result is cached. A null code gives an empty string, and a code
        // known to neither, such as CHF, comes back as CHF.
        if (currencyCode == null)
            return "";

        String currency = currencyChineseNames.get(currencyCode);
        if (currency != null)
            return currency;
        
        if ("USD".equals(currencyCode)) {
            currency = "美元";
        }
        else if ("CNY".equals(currencyCode)) {
            currency = "元";
        }
        else if ("EUR".equals(currencyCode)) {
            currency = "欧元";
        }
        else if ("GBP".equals(currencyCode)) {
            currency = "英镑";
        }
        else if ("HKD".equals(currencyCode)) {
            currency = "港元";
        }
        else if ("JPY".equals(currencyCode)) {
            currency = "日元";
        }
        if (currency != null) {
            currencyChineseNames.put(currencyCode, currency);
        }

        if (currency != null)
            return currency;

        currency = getChineseFromIso4217(currencyCode);
        if (currency != null) {
            currencyChineseNames.put(currencyCode, currency);
        }

        return currency;
    }

    /**
     * Looks the code up in xdb_measure; a miss or an error returns the code itself, while a row
     * with a NULL name returns null.
     */
    protected String getChineseFromIso4217(String code) {
        PreparedStatement stmt = null;
        try {
            stmt =
                    mainConnection.prepareStatement("SELECT measure_name FROM xdb_measure WHERE measure_code = ?");
            stmt.setString(1, code);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return code;
    }

    /**
     * Loads all properties, using property_default_value when property_value is empty; keys are
     * trimmed and upper-cased, so a later row with the same key overrides an earlier one. The
     * TABLE_HEADER_COLUMNS value is then split on commas, trimmed and upper-cased into
     * tableHeaderColumns: "a, b" gives A and B.
     */
    void loadProperties() {
        if (!hasPropertiesTable) return;

        PreparedStatement stmt = null;
        try {
            stmt = mainConnection.prepareStatement("SELECT property_name, property_value, property_default_value FROM xdb_properties");
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String key = rs.getString(1);
                    if(StringUtils.isEmpty(key))
                        continue;
                    String iPropertyValue = rs.getString(2);
                    String value = StringUtils.isEmpty(iPropertyValue) ? rs.getString(3) : iPropertyValue;

                    properties.put(key.trim().toUpperCase(), value);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        String headers = properties.get("TABLE_HEADER_COLUMNS");
        if (!StringUtils.isEmpty(headers)) {
            String [] ss = StringUtils.split(headers, ',');
            for (String s : ss) {
                tableHeaderColumns.add(s.trim().toUpperCase());
            }
        }
    }

    /**
     * 初始化计量单位名称映射
     */
    protected void initMeasureMap() {
        // Fills both measure maps from xdb_measure in measure_order. A repeated name keeps its
        // first position in measureCodes but its last code, because re-putting a LinkedHashMap key
        // keeps the original order.
        if (!hasMeasureTable) return;

        PreparedStatement stmt = null;

        //读取单位数据字典表
        try {
            stmt = mainConnection.prepareStatement("SELECT measure_code, measure_name FROM xdb_measure order by measure_order");
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    String measureCode = rs.getString(1);
                    String measureName = rs.getString(2);
                    currencyChineseNames.put(measureCode, measureName);
                    measureCodes.put(measureName, measureCode);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the local part of the first numerator measure in the iso4217 namespace, such as USD,
     * and caches it per unit; a unit without one gives an empty string that is not cached, and a
     * null unit gives an empty string too.
     */
    private String getCurrencyCode2(Unit unit) {
        if (unit == null)
            return "";

        String isoCode = unitCurrencyCache.get(unit);
        if (isoCode != null) {
            return isoCode;
        }

        QName[] numerators = unit.getNumeratorMeasures();
        String isoNamespace = "http://www.xbrl.org/2003/iso4217";
        for (QName q : numerators) {
            if (q.getNamespaceURI().equals(isoNamespace)) {
                isoCode = q.getLocalPart();
                unitCurrencyCache.put(unit, isoCode);
                return isoCode;
            }
        }

        return "";
    }

    @Override
    public String toChinese(Unit unit) {
        // Builds a Chinese unit label: numerators joined by *, a slash, then denominators joined
        // by *, with parentheses around a side only when it has more than one measure. A unit of
        // USD per share becomes the Chinese name for USD, a slash and the name resolved for the
        // share measure. Results are cached per unit.
        if (unit == null)
            return "";

        String value = unitChineseCache.get(unit);
        if (value != null) {
            return value;
        }

        QName[] numerators = unit.getNumeratorMeasures();
        QName[] denominators = unit.getDenominatorMeasures();
        StringBuilder stb = new StringBuilder();
        if (numerators.length > 1)
            stb.append("(");

        int index = 0;
        for (QName q : numerators) {
            String tx = getCurrencyChineseName(q.getLocalPart());
            index++;
            if (index > 1)
                stb.append("*");
            stb.append(tx);
        }

        if (numerators.length > 1)
            stb.append(")");

        // print denominators
        if (denominators.length > 0) {
            stb.append("/");

            if (denominators.length > 1)
                stb.append("(");

            index = 0;
            for (QName q : denominators) {
                String str = getCurrencyChineseName(q.getLocalPart());
                index++;
                if (index > 1)
                    stb.append("*");
                stb.append(str);
            }

            if (denominators.length > 1)
                stb.append(")");
        }

        value = stb.toString();
        unitChineseCache.put(unit, value);
        return value;
    }

    @Override
    public boolean isVarcharLengthInByte() {
        return varcharLengthInByte;
    }

    @Override
    public int getVarcharAutoScale() {
        return varcharAutoScale;
    }

    /**
     * 获取枚举编码
     *
     * @param type 枚举 类型
     * @param name 枚举 名称
     * @param level 层级
     * @return 枚举编码
     */
    @Override
    public String getEnumCode(String type, String name, int level) {
        // Delegates to the enum type's resolver; an unknown or empty type gives null.
        LabelResolver group = getEnumGroup(type);
        if (group != null) {
            return group.resolve(name, level);
        }
        return null;
    }

    @Override
    public String getEnumCode(String type, String name, int level, String subType) {
        LabelResolver group = getEnumGroup(type);
        if (group != null) {
            return group.resolveFor(name, level, subType);
        }
        return null;
    }

    /**
     * 获取枚举组
     *
     * @param enumType 枚举类型
     * @return 枚举组
     */
    @Override
    public LabelResolver getEnumGroup(String enumType) {
        // Loads the enum entries for a type from cr_datadict once and caches the resolver; the
        // table's existence is checked only on first use. Columns land in ConfigSetting fields as
        // they stand: enum_code in sheetName, enum_name in name, sort_index in priority,
        // parent_enum_code in tableName, enum_subtype in label, enum_alias in remarks and
        // enum_level in position. A failed query is ignored.
        if (isEmpty(enumType)) return null;
        if (hasCrDatadictTable == null) {
            this.hasCrDatadictTable = isTableExists("cr_datadict");
        }
        if (hasCrDatadictTable == false)
            return null;

        if (this.enumGroups == null)
            enumGroups = new HashMap<String, LabelResolver>();

        LabelResolver group = enumGroups.get(enumType);
        if (group != null)
            return group;

        PreparedStatement stmt = null;
        try {
            group = new LabelResolver();
            enumGroups.put(enumType, group);

            List<ConfigSetting> enumsItems = new ArrayList<ConfigSetting>();
            group.setEntries(enumsItems);
            stmt = mainConnection.prepareStatement("select enum_code, enum_name, sort_index,parent_enum_code, enum_subtype, enum_alias, enum_level from cr_datadict where enum_type = ? order by sort_index ");
            stmt.setString(1, enumType);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    ConfigSetting enums = new ConfigSetting();
                    enums.setSheetName(rs.getString(1));
                    enums.setName(rs.getString(2));
                    enums.setPriority(rs.getInt(3));
                    enums.setTableName(rs.getString(4));
                    enums.setLabel(rs.getString(5));
                    enums.setRemarks(rs.getString(6));
                    enums.setPosition(rs.getInt(7));
                    enumsItems.add(enums);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return group;
    }

    /**
     * Looks up a measure code by name with one query per call and no caching; a miss or an error
     * returns the name itself.
     */
    public String getMeasure(String measureName){
        PreparedStatement stmt = null;
        try {
            stmt = mainConnection.prepareStatement("select MEASURE_CODE from xdb_measure t where MEASURE_NAME=? ");
            stmt.setString(1, measureName);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException sqle) {

        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return measureName;
    }

    /**
     * Header columns get their real value through setValue, with strict passed as its first flag;
     * every other column gets the field's WordCC object, or NULL typed as OTHER when there is
     * none.
     */
    void setFieldValue(
            PreparedStatement stmt
            , int colIndex
            , CacheFieldMem fld
            , ConfigColumn column
            , boolean strict
            ) throws SQLException {

        String columnName = fld.columnName.toUpperCase();
        if (tableHeaderColumns.contains(columnName)) {
            setValue(stmt, colIndex, fld, column, strict);
            return;
        }

        // 设置标签追踪
        WordCC wordCC = fld.category;
        if (wordCC == null) {
            stmt.setNull(colIndex, Types.OTHER);
        }
        else {
            stmt.setObject(colIndex, wordCC);
        }
    }

    /**
     * Builds an INSERT with one placeholder per given column, then reads the real table's column
     * types and stores them on the matching ConfigColumns; columns not found keep their type. A
     * failure reading types is printed and the statement is still returned.
     */
    @Override
    public PreparedStatement prepareStatement(String tableName, List<ConfigColumn> columns) throws SQLException {
        Connection conn = getConnection();

        StringBuilder buff = new StringBuilder();
        buff.append("INSERT INTO ");
        appendSchema(buff);
        buff.append(tableName);
        buff.append("(");
        for(int i = 0; i< columns.size(); i++)
        {
            if(i > 0)
            {
                buff.append(",");
            }
            buff.append(columns.get(i).getColumnName());
        }
        buff.append(") VALUES (");
        for(int i = 0; i< columns.size(); i++)
        {
            if(i > 0)
            {
                buff.append(",");
            }
            buff.append("?");
        }
        buff.append(")");

        PreparedStatement retVal = conn.prepareStatement(buff.toString());
        PreparedStatement stmt = null;
        try {
            Map<String, Integer> columnTypes = new HashMap<String, Integer>();
            // Column names are matched upper-cased on both sides.
            stmt = mainConnection.prepareStatement("SELECT * from " + schema() + tableName);
            ResultSetMetaData meta = stmt.getMetaData();
            int columnCount = meta.getColumnCount();

            for (int i = 1; i <= columnCount; i++) {
                columnTypes.put(meta.getColumnName(i).toUpperCase(), meta.getColumnType(i));
            }
            columnCount = columns.size();
            for (int i = 0; i < columnCount; i++) {
                ConfigColumn configColumn = columns.get(i);
                Integer val = columnTypes.get(configColumn.getColumnName().toUpperCase());
                if(val != null)
                {
                    configColumn.setDataType(val);
                }
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Null becomes SQL NULL of the column type; decimal text is trimmed; CLOBs are streamed with
     * the text length; values for columns that are neither CLOB nor BLOB are bound as text.
     */
    @Override
    public void setValue(PreparedStatement stmt, int colIndex, ConfigColumn column, Object colValue) throws SQLException {
        String value = colValue == null ? null : colValue.toString();
        if (column.isDecimal() && value != null) {
            value = value.trim();
        }

        if (value == null) {
            stmt.setNull(colIndex, column.getType());
        }
        else if (column.isClob()) {
            stmt.setCharacterStream(colIndex, new StringReader(value), value.length());
        }
        else if (column.isBlob()) {

        }
        else {
            stmt.setString(colIndex, value.toString());
        }
    }

    /**
     * Binds by explicit SQL type: BIGINT takes a Number's long value or parses the text, so "42"
     * binds 42; CLOB streams non-empty text and stores empty text as NULL; any other type is bound
     * as text.
     */
    protected void setValue(PreparedStatement stmt, int colIndex, Object colValue, int sqlType) throws SQLException {
        if (colValue == null) {
            stmt.setNull(colIndex, sqlType);
        }
        else {
            switch (sqlType) {
                case Types.BIGINT:
                    if (colValue instanceof Number) {
                        stmt.setLong(colIndex, ((Number)colValue).longValue());
                    }
                    else {
                        stmt.setLong(colIndex, Long.valueOf(colValue.toString()));
                    }
                    break;

                case Types.CLOB:
                    String text = colValue.toString();
                    if (isEmpty(text)) {
                        stmt.setNull(colIndex, sqlType);
                    }
                    else {
                        stmt.setCharacterStream(colIndex, new StringReader(text), text.length());
                    }
                    break;
                default:
                    stmt.setString(colIndex, colValue.toString());
                    break;
            }
        }
    }

    /**
     * Returns true when the first result is a result set, as Statement.execute reports; the
     * statement is closed before returning.
     */
    @Override
    public boolean executeSQL(String cmdSQL)throws SQLException {
        Statement stmt = null;
        try {
            stmt = mainConnection.createStatement();
            return stmt.execute(cmdSQL);
        }
        finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * The statement stays open for the returned result set, which the caller owns.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        Statement stmt = null;
        stmt = mainConnection.createStatement();
        return stmt.executeQuery(query);
    }

    /**
     * 创建同步类
     *
     * @return 同步类
     * @throws SQLException 数据库异常
     * @throws ClassNotFoundException 数据库驱动错误时抛出
     * @throws IOException IO错误时抛出
     */
    public XdbSync createSync() throws SQLException, ClassNotFoundException, IOException {
        // Opens the sync's connection before returning it; null when no connection settings are
        // set.
        if (connectionSetup != null) {
            XdbSync sync = connectionSetup.createSync();
            sync.openConnection();
            return sync;
        }
        return null;
    }

    /**
     * 返回当前连接设置
     *
     * @return 连接设置
     */
    public XdbConnection getConnectionSetup() {
        return connectionSetup;
    }

    /**
     * 是否采用调试模式
     *
     * @return 是否采用调试模式
     */
    @Override
    public boolean isDebug() {
        if (connectionSetup != null && connectionSetup.isDebug()) {
            return true;
        }
        return false;
    }

    /**
     * Copies the report's rows from each CLN_ table into its ERD_ counterpart under the context's
     * ERD version, using only columns both tables share and leaving out ID_. Table names come from
     * xdb_tables and shared columns from Oracle's user_tab_columns; tables without a shared
     * REPORT_ID column are skipped. ERD_REPORT_INFO also gets ERD_TYPE T and SYSDATE as import
     * time. Row counts are collected and written as one log row, with input values and instance
     * name changed for that save and restored afterwards.
     */
    void copyClnToErdVersion(XdbContext context) {
        XdbResults results = new XdbResults();
        long reportId = context.reportId;
        Connection conn = mainConnection;

        List<String> tables = getErdTableNames();
        StringBuilder buff3 = null;
        for (String table : tables) {
            List<String> columns = getCommonColumns(table);
            if (columns == null || columns.size() == 0 || !columns.contains("REPORT_ID"))
                continue;
            StringBuilder buff = new StringBuilder();
            for (String column : columns) {
                if ("ID_".equals(column))
                    continue; // 跳过主键列
                if( buff.length() > 0)
                    buff.append(",");
                buff.append(column);
            }

            // StringUtils.replace swaps every ERD_ in the name, giving the source table name.
            String cln = StringUtils.replace(table, "ERD_", "CLN_");

            buff3 = new StringBuilder(buff.length() * 2 + 10);
            buff3.append("INSERT INTO ");
            appendSchema(buff3);
            buff3.append(table).append("(").append(buff);
            if(table.equals("ERD_REPORT_INFO")) {
                buff3.append(",ERD_VERSION,ERD_TYPE,ERD_IMPORT_TIME)");
                buff3.append(" SELECT ").append(buff);
                // The ERD version is written into the SQL text as a literal, not bound.
                buff3.append(",").append(context.erdVersion).append(",'T',SYSDATE").append(" FROM ");
                appendSchema(buff3);
                buff3.append(cln).append(" WHERE report_id = ?");
            }else {
                buff3.append(",ERD_VERSION)");
                buff3.append(" SELECT ").append(buff);
                buff3.append(",").append(context.erdVersion).append(" FROM ");
                appendSchema(buff3);
                buff3.append(cln).append(" WHERE report_id = ?");
            }
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement(buff3.toString());
                stmt.setLong(1, reportId);

                // A failing copy is printed and the loop moves on to the next table.
                int rowCount = stmt.executeUpdate();
                CacheTable cache = new CacheTable(table, null);
                cache.setNewCount(rowCount);
                results.addTable(cache);

            }
            catch (SQLException sqlex) {
                sqlex.printStackTrace();
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        results.fixTime = new Timestamp(new Date().getTime());

        // The log row is written whenever any ERD table is listed, even if every copy failed.
        if (tables != null && tables.size() > 0) {
            XbrlInput input  = context.xbrlInput;
            // 保存日志信息
            String act = input.getMetaValue("_BATCH_ACTION", "U");
            String ec = input.getMetaValue("_ERROR_CODE");
            String bm = input.getMetaValue("_BATCH_MESSAGE");
            String xm = input.getMetaValue("_XBRL_MESSAGE");
            String tid = context.xbrlInput.getMetaValue("_TRANS_ID");
            String instance = context.xdbReport.getInstanceFileName();
            try {
                // The values changed here are restored in the finally block, so the caller's input
                // is unchanged after the save.
                input.setMetaValue("_BATCH_ACTION", "T");
                input.setMetaValue("_ERROR_CODE", "OK");
                int total = 0;
                for (CacheTable table : results.getTables()) {
                    total += table.getNewCount();
                }
                // The message counts all copied rows: copies of 10, 0 and 5 rows give 转存15条记录.
                input.setMetaValue("_BATCH_MESSAGE", "转存" + total + "条记录");
                input.setMetaValue("_XBRL_MESSAGE", null);
                // Clearing _TRANS_ID makes saveLogWithTransaction look the transaction id up with
                // findTransId instead of reusing the input's value.
                input.setMetaValue("_TRANS_ID", null);

                String file = instance;
                if (file != null) {
                    // A leading bracketed tag is replaced: "[X]a.xml" becomes "[错数版]a.xml".
                    if (file.startsWith("[")) {
                        int pos = file.indexOf("]");
                        if (pos != -1) {
                            file = file.substring(pos + 1);
                        }
                    }
                    file = "[错数版]" + file;
                }
                context.xdbReport.setInstanceFileName(file);

                // Called with isRollback false, so the main connection is used and, when
                // _autoCommit is false, its commit also commits the copied rows.
                saveLogWithTransaction(reportId, context, results, false);
            }
            finally {
                input.setMetaValue("_BATCH_ACTION", act);
                input.setMetaValue("_ERROR_CODE", ec);
                input.setMetaValue("_BATCH_MESSAGE", bm);
                input.setMetaValue("_XBRL_MESSAGE", xm);
                input.setMetaValue("_TRANS_ID", tid);
                context.xdbReport.setInstanceFileName(instance);
            }
        }
    }

    /**
     * Returns names of columns present in both the ERD table and its CLN_ counterpart, read from
     * Oracle's user_tab_columns; the join is symmetric, so which name fills which placeholder does
     * not change the result. A name without ERD_ gives an empty list.
     */
    private List<String> getCommonColumns(String table) {
        List<String> columns = new ArrayList<String>();
        Connection conn = mainConnection;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String cln = StringUtils.replace(table, "ERD_", "CLN_");
        if(StringUtils.equals(cln, table))return columns;
        try {
            stmt = conn.prepareStatement("select cln.column_name from user_tab_columns cln, user_tab_columns erd where cln.table_name = ? and  erd.table_name = ? and cln.column_name = erd.column_name");
            stmt.setString(1, table);
            stmt.setString(2, cln);
            rs = stmt.executeQuery();
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
        }
        catch (SQLException sqlex) {
            sqlex.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return columns;
    }

    /**
     * Lists the distinct names in xdb_tables matching the LIKE pattern 'ERD_%'; an error is
     * printed and the names read so far are returned.
     */
    private List<String> getErdTableNames() {
        List<String> tables = new ArrayList<String>();
        Connection conn = mainConnection;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("select distinct table_name from xdb_tables where table_name like 'ERD_%'");
            rs = stmt.executeQuery();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        catch (SQLException sqlex) {
            sqlex.printStackTrace();
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return tables;
    }

    /**
     * 获取 TRANSACTION ID 值
     *
     * @param context XDB 上下文
     * @return TRANSACTION ID 值
     */
    private long findTransId(XdbContext context) {
        // Returns the TRANS_ID of a log row for the same stock, report type and end date, or -1
        // when none exists or the query fails. The query has no ORDER BY, so with several rows the
        // database decides which one comes first.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = mainConnection.prepareStatement("SELECT TRANS_ID from log_xbrl2db WHERE stock_code = ? and report_type = ? and report_end_date = ? and TRANS_ID is not null");
            stmt.setString(1, context.getStockCode());
            stmt.setString(2, context.getReportType());
            stmt.setString(3, context.getReportEndDate());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        catch (SQLException sqlex) {
            LOGGER.error("getLogXbrl2DbTransId: " + sqlex.getMessage());
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Creates the shared expiring history cache only when the history table exists and the cache
     * is not yet there, and loads the default report type map once for the process.
     */
    protected void initReportTypeHis() {
        if (loadReportTypeHisFlag()) {
            if (reportTypeHisMap == null) {
                reportTypeHisMap = ExpiringMap.builder()
                        .maxSize(256)
                        .expirationPolicy(ExpirationPolicy.CREATED)
                        .expiration(60, TimeUnit.SECONDS)
                        .build();
            }
        }

        if (reportTypeMap == null) {
            reportTypeMap = new ReportTypeMap().loadDefault();
        }
    }
    
    /**
     * Reuses the shared cached answer when it holds a value; otherwise probes XDB_REPORT_TYPE_HIS,
     * stores the result for other writers and records it in reportTypeHisEnabled.
     */
    private boolean loadReportTypeHisFlag() {
        if (reportTypeHisTtl != null) {
            Boolean flag = reportTypeHisTtl.get();
            if (flag != null) {
                reportTypeHisEnabled = flag;
                return reportTypeHisEnabled;
            }
        }

        reportTypeHisEnabled = isTableExists("XDB_REPORT_TYPE_HIS", false);
        if (reportTypeHisTtl == null) {
            reportTypeHisTtl = new TTLVariable<Boolean>();
        }
        reportTypeHisTtl.set(reportTypeHisEnabled);
        
        return reportTypeHisEnabled;
    }
    
    /**
     * Maps an old report type code to its current one: the default map is consulted first, then
     * the history cache, then the history table, and a later hit replaces an earlier one. If the
     * default map gives B and the history table gives C for code A, the result is C; an unmapped
     * code is returned unchanged. Table hits are cached for 60 seconds.
     */
    String mapReportType(String oldReportType) {
        String value = null;
        if (reportTypeMap != null) {
            String typeV = reportTypeMap.get(oldReportType);
            if (!StringUtils.isEmpty(typeV)) {
                value = typeV;
            }
        }

        if (reportTypeHisMap != null) {
            String typeV = reportTypeHisMap.get(oldReportType);
            if (!StringUtils.isEmpty(typeV)) {
                value = typeV;
            }
            else {
                String sql = null;
                PreparedStatement stmt = null;
                try {
                    stmt = mainConnection.prepareStatement("SELECT new_report_type from XDB_REPORT_TYPE_HIS where old_report_type = ?");
                    stmt.setString(1, oldReportType);
                    ResultSet rs = stmt.executeQuery();
                    try {
                        if (rs.next()) {
                            String newReportType = rs.getString(1);
                            if (!StringUtils.isEmpty(newReportType)) {
                                value = newReportType;
                                reportTypeHisMap.put(oldReportType, newReportType);
                            }
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                catch (SQLException sqlex) {
                    System.out.println(sql);
                    sqlex.printStackTrace();
                }
                finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        }
                        catch (SQLException ex) {
                        }
                    }
                }
            }
        }
        
        return !StringUtils.isEmpty(value) ? value : oldReportType;
    }

    @Override
    public String getDBType() {
        return dbType;
    }
}
