/*
 * Holds the JDBC settings, naming defaults and table-building switches for loading data into a
 * database, and uses the driver class name to create the matching writer, reader or sync object,
 * each of which is given this object. A string property map carries free-form settings: keys under
 * the build-tool prefix are parsed lazily into a cached map of name to string array, and keys
 * under the preproc sync prefix append table names to an array. Several getters replace empty or
 * out-of-range values with defaults. A per-table cache of column types is filled by addColumnType
 * and read by getColumnType. The driver class is read on each create call, so it should be set
 * before one is made.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

/**
 * 数据库批量建表参数、构建请求
 */
public class XdbConnection {
	/**
	 * Property keys starting with this prefix are collected by hasBuildToolConfig, and the rest of
	 * the key becomes the tool name, so "xdb.build.tool.x" is stored under "x".
	 */
	public static final String BUILD_TOOL_PREFIX = "xdb.build.tool.";
	private String driverClass;
	private String url;
	private String userName;
	private String password;
	private String idColumn;
	/**
	 * The setter trims and upper-cases the name, and the getter falls back to "REPORT_ID" when the
	 * stored name is empty.
	 */
	private String reportIdColumnName = "REPORT_ID";
	/**
	 * Both accessors map null to Field, so getTransactionLevel never returns null.
	 */
	private TransactionLevel transactionLevel = TransactionLevel.Field;
	private String xdbProdSchema;
	private boolean syncTables;
	private boolean reportIdNecessary = true;
	private boolean varcharLengthInByte = true;// 创建表字段时，字段varchar长度单位为字节；否则为字符
	private String xdbSchema;
	private String prodSchema;

	private boolean defaultUpperCase;
	private boolean catalogUpperCase;

	private boolean ignoreErrorWithSourceColumn = true;
	private boolean compReportIdEnabled = true;

	private boolean fastGetKey = true;// 是否使用主键生成规则模式
	private boolean fileIdEnabled;

	private int varcharAutoScale = 1;// varchar自动调整模式

	/**
	 * Built by hasBuildToolConfig; getBuildToolsConfig returns it only while buildToolConfigFound
	 * is true.
	 */
	private ReadOnlyMap buildToolsConfig;

	/**
	 * Tri-state cache: null means not yet computed. setProperty resets it to null, so the next
	 * hasBuildToolConfig call rescans the properties.
	 */
	private Boolean buildToolConfigFound;

	private String compReportIdConcept;// 文件编号对应的概念全名（含:）

	/**
	 * Stays null until the first getProperties or setProperty call creates it; getProperty and
	 * hasBuildToolConfig treat null as no properties.
	 */
	private Map<String, String> properties;// 外部参数
	private boolean reportIdByReportType;  // 是否按文件类型动态创建REPORT_ID生成规则
	private String periodicalReportTypes;  // 按报告周期的文件类型，以|分隔
	private List<String> periodicalReportTypeList;// 按报告周期的文件类型集合
	
	/**
	 * 配置数据库中xxx_N_所有表公用1个REPORTID
	 */
	private boolean reuseSingleRowId;
	
	// 数据同步预处理需要处理的表名称
	private String[] preprocSyncTables;
	
	private boolean debug;//调试模式
	private boolean logConceptNotFound;//报错概念不在模板中的控制台提示，默认关闭
	private String mySQLRowFormat;//MySQL创建表时row_format
	
	private String viewLogXbrl2DB;
	
	private int varcharLengthAsText;//短文本字段超过该长度时改为使用大文本类型（Clob/Text）存储

	private IDataEncoder dataEncoder;// 数据编码解码适配器
	
	/**
	 * tableName to (columnName to columnType)
	 */
	private Map<String, Map<String, String>> columnTypes = new ConcurrentHashMap<String, Map<String, String>>();

	public IDataEncoder getDataEncoder() {
		return dataEncoder;
	}

	public void setDataEncoder(IDataEncoder dataEncoder) {
		this.dataEncoder = dataEncoder;
	}

	public static void main(String[] args) {
		System.out.println(1);
		System.out.println(0);
		System.out.println(1);
	}
	
	public int getVarcharLengthAsText() {
		return varcharLengthAsText;
	}

	public void setVarcharLengthAsText(int varcharLengthAsText) {
		this.varcharLengthAsText = varcharLengthAsText;
	}

	public TransactionLevel getTransactionLevel() {
		return transactionLevel==null ? TransactionLevel.Field : transactionLevel;
	}

	public void setTransactionLevel(TransactionLevel transactionLevel) {
		this.transactionLevel = transactionLevel==null ?TransactionLevel.Field : transactionLevel;
	}

	/**
	 * 适配外部属性
	 * @return
	 */
	public Iterable<String> getProperties() {
		// Creating the map here means the caller gets the key set view of the same map that later
		// setProperty calls fill.
		if (properties == null)
			properties = new HashMap<String, String>();
		return properties.keySet();
	}

	/**
	 * put, putAll, remove and clear throw UnsupportedOperationException. Lookups, size and the
	 * keySet, values and entrySet views go straight to the wrapped map.
	 */
	private static class ReadOnlyMap implements Map {
		private final Map delegate;

		public ReadOnlyMap(Map delegate) {
			this.delegate = delegate;
		}

		public void clear() {
			throw new UnsupportedOperationException();
		}

		public boolean containsKey(Object key) {
			return delegate.containsKey(key);
		}

		public boolean containsValue(Object value) {
			return delegate.containsValue(value);
		}

		public Set entrySet() {
			return delegate.entrySet();
		}

		public Object get(Object key) {
			return delegate.get(key);
		}

		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		public Set keySet() {
			return delegate.keySet();
		}

		public Object put(Object key, Object value) {
			throw new UnsupportedOperationException();
		}

		public void putAll(Map m) {
			throw new UnsupportedOperationException();
		}

		public Object remove(Object key) {
			throw new UnsupportedOperationException();
		}

		public int size() {
			return delegate.size();
		}

		public Collection values() {
			return delegate.values();
		}
	}

	public Map<String, String[]> getBuildToolsConfig() {
		// Returns null when no property key carries the build-tool prefix, even if an earlier scan
		// had built a map.
		if (hasBuildToolConfig())
			return buildToolsConfig;
		return null;
	}

	/**
	 * Scans the properties once and caches the outcome. The flag turns true as soon as any key has
	 * the prefix, even when its value is null or yields no pieces; such a key is simply left out
	 * of the map.
	 */
	public boolean hasBuildToolConfig() {
		if (buildToolConfigFound == null) {
			final String buildToolsPrefix = BUILD_TOOL_PREFIX;
			buildToolConfigFound = false;
			if (properties != null) {
				Map map = null;
				String key, v;
				for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
					key = (String) it.next();
					if (key.startsWith(buildToolsPrefix)) {
						buildToolConfigFound = true;
						if (map == null)
							map = new HashMap();

						v = properties.get(key);
						if (v != null) {
							// 值格式为 [a]|[b]|[c]
							String[] splits = StringUtils.splitByWholeSeparator(v, "]|[");
							List list = new ArrayList(splits.length);
							for (String s : splits) {
								// One-character pieces are kept as they are. A single-piece value
								// "[a]" loses its leading bracket and then its trailing one, and
								// becomes "a".
								if (s.length() > 1) {
									s = s.charAt(0) == '[' ? s.substring(1) : s;
									s = s.length() > 1 && s.charAt(s.length()-1) == ']' ? s.substring(0, s.length()-1) : s;
									list.add(s);
								} else {
									list.add(s);
								}
							}
							// An empty value splits into no pieces, so that key gets no entry.
							if (list.size() == 0)
								continue;
							map.put(key.substring(buildToolsPrefix.length()), list.toArray(new String[list.size()]));
						}
					}
				}
				// map is non-null whenever the flag is true, because it is created on the first
				// matching key.
				if (buildToolConfigFound && map != null)
					buildToolsConfig = new ReadOnlyMap(map);
			}
		}
		return buildToolConfigFound;
	}

	/**
	 * 获取外部参数
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		if (name != null && properties != null)
			return properties.get(name);
		return null;
	}

	/**
	 * 设置外部参数
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value) {
		// The cache is cleared before the null check, so even a call with a null name forces a
		// rescan.
		buildToolConfigFound = null;
		if (name == null)
			return;
		if (properties == null)
			properties = new HashMap<String, String>();
		properties.put(name, value);
		// Any key beginning with this text adds its |-separated names to preprocSyncTables. Names
		// only accumulate, so setting the key again does not remove tables added earlier.
		if (name.startsWith("xdb.preproc.sync_tables") && !StringUtils.isEmpty(value)) {
			this.addPreprocSyncTables(value);
		}
	}

	/**
	 * REPORT_ID列名，默认值REPORT_ID
	 * @return
	 */
	public String getReportIdColumnName() {
		return StringUtils.isEmpty(reportIdColumnName) ? "REPORT_ID" : reportIdColumnName;
	}

	/**
	 * REPORT_ID列名，默认值REPORT_ID
	 * @param reportIdColumnName
	 */
	public void setReportIdColumnName(String reportIdColumnName) {
		// A null name is stored as "", which the getter turns back into "REPORT_ID"; " report_no "
		// is stored as "REPORT_NO".
		this.reportIdColumnName = reportIdColumnName == null ? "" : reportIdColumnName.trim().toUpperCase();
	}

	/**
	 * 是否自动添加“文件编号”字段
	 * @return
	 */
	public boolean isFileIdEnabled() {
		return fileIdEnabled;
	}

	/**
	 * 设置是否自动添加“文件编号”字段
	 * @param fileIdEnabled
	 */
	public void setFileIdEnabled(boolean fileIdEnabled) {
		this.fileIdEnabled = fileIdEnabled;
	}

	/**
	 * 是否启用“文件编号”字段值更新和匹配方式
	 * @return
	 */
	public boolean isCompReportIdEnabled() {
		return compReportIdEnabled;
	}

	/**
	 * 设置是否启用“文件编号”字段值更新和匹配方式
	 * @param compReportIdEnabled
	 */
	public void setCompReportIdEnabled(boolean compReportIdEnabled) {
		this.compReportIdEnabled = compReportIdEnabled;
	}

	/**
	 * 获取文件编号对应的概念名称，用于从事例文件中获取文件编号值
	 * @return
	 */
	public String getCompReportIdConcept() {
		return compReportIdConcept;
	}

	/**
	 * 设置文件编号对应的概念名称，用于从事例文件中获取文件编号值
	 * @param compReportIdConcept
	 */
	public void setCompReportIdConcept(String compReportIdConcept) {
		this.compReportIdConcept = compReportIdConcept;
	}

	public boolean isIgnoreErrorWithSourceColumn() {
		return ignoreErrorWithSourceColumn;
	}

	public void setIgnoreErrorWithSourceColumn(boolean ignoreErrorWithSourceColumn) {
		this.ignoreErrorWithSourceColumn = ignoreErrorWithSourceColumn;
	}

	/**
	 * 数据库名、数据架构名、...字母大写或小写，默认小写
	 * @return
	 */
	public boolean isCatalogUpperCase() {
		return catalogUpperCase;
	}

	/**
	 * 数据库名、数据架构名、...字母大写或小写，默认小写
	 */
	public void setCatalogUpperCase(boolean catalogUpperCase) {
		this.catalogUpperCase = catalogUpperCase;
	}

	/**
	 * 表名、列名大写或小写，默认小写
	 * @param defaultUpperCase
	 */
	public void setDefaultUpperCase(boolean defaultUpperCase) {
		this.defaultUpperCase = defaultUpperCase;
	}

	/**
	 * 表名、列名大写或小写，默认小写
	 * @return
	 */
	public boolean isDefaultUpperCase() {
		return defaultUpperCase;
	}

	/**
	 * 自动列名，默认ID_
	 * @return
	 */
	public String getIdColumn() {
		// A null or empty value falls back to "ID_", while the setter stores its argument
		// unchanged. The resolved name is passed to each writer's initConnection.
		return StringUtils.isEmpty(idColumn) ? "ID_" : this.idColumn;
	}

	/**
	 * 自动列名，默认ID_
	 * @param idColumnName
	 */
	public void setIdColumn(String idColumnName) {
		this.idColumn = idColumnName;
	}

	/**
	 * 得到驱动类名
	 * @return
	 */
	public String getDriverClass() {
		return driverClass;
	}

	/**
	 * 根据参数创建默认客户端(不包括sync)
	 * @return
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public XdbWriter createDefaultWriter() throws ClassNotFoundException, SQLException {
		// The new context gets the writer linked into it by createWriter.
		return this.createWriter(new XdbContext());
	}

	/**
	 * 根据参数创建客户端(不包括sync)
	 * @param ctx
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public XdbWriter createWriter(XdbContext ctx) throws SQLException, ClassNotFoundException {
		XdbWriter writer = null;
		// Matching is a case-insensitive substring test on the driver class; a null driver becomes
		// "" and falls through to the generic XdbWriter.
		String s = this.driverClass != null ? this.driverClass.toUpperCase() : "";
		// The checks run in order, so "DM" is tested only after PostgreSQL and MySQL. Any other
		// driver name containing those two letters, in any case, gets DmXdbWriter.
		if (s.contains("POSTGRESQL")) {
			writer = new PostgresXdbWriter();
		} else if (s.contains("MYSQL")) {
			writer = new MysqlXdbWriter();
		} else if (s.contains("DM")) {
			writer = new DmXdbWriter();
		} else {
			writer = new XdbWriter();
		}
		writer.initConnection(this, this.getIdColumn(), ctx);
		
		// Linking the writer into the context lets code that holds only the context reach it.
		if (ctx != null)
			ctx.xdbWriter = writer;
		
		return writer;
	}

	public IDbReader createReader() throws SQLException, ClassNotFoundException {
		IDbReader reader = null;
		// Uses the same matching as createWriter but has no DM branch, so DM drivers get the
		// generic XdbWriter. The later cast holds because each branch creates XdbWriter or a type
		// that createWriter assigns to XdbWriter.
		String s = this.driverClass != null ? this.driverClass.toUpperCase() : "";
		if (s.contains("POSTGRESQL")) {
			reader = new PostgresXdbWriter();
		} else if (s.contains("MYSQL")) {
			reader = new MysqlXdbWriter();
		} else {
			reader = new XdbWriter();
		}
		((XdbWriter)reader).initConnection(this, this.getIdColumn(), null);		
		
		return reader;
	}

	public XdbSync createSync() throws SQLException, ClassNotFoundException, IOException {
		return createSync(null);
	}
	
	public XdbSync createSync(XdbSyncResult syncResult) throws SQLException, ClassNotFoundException, IOException {
		XdbSync sync = null;
		// Unlike the writer there is no generic fallback: a name containing none of ORACLE,
		// POSTGRESQL, MYSQL or DM, or a null driver, leaves sync null.
		String s = this.driverClass != null ? this.driverClass.toUpperCase() : "";
		if (s.contains("ORACLE")) {
			sync = new XdbSync(this);
		} else if (s.contains("POSTGRESQL")) {
			sync = new XdbPostgreSqlSync(this);
		} else if (s.contains("MYSQL")) {
			sync = new XdbMySQLSync(this);
		} else if (s.contains("DM")) {
			sync = new XdbDmSync(this);
		}
		// If openConnection fails, the object is still returned with the result attached. For an
		// unknown driver, null is returned after the message, so callers must check both cases.
		if (sync != null) {
			if (!sync.openConnection())
				System.err.println("数据库未连接，连接失败：" + s);
			sync.setSyncResult(syncResult);
		} else {
			System.err.println("数据库未连接，不支持的数据库类型：" + s);
		}
		return sync;
	}

	/**
	 * 设置JDBC驱动类
	 * @param driverClass
	 */
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	/**
	 * JDBC连接串
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * JDBC连接串
	 * @param jdbcUrl
	 */
	public void setUrl(String jdbcUrl) {
		this.url = jdbcUrl;
	}

	/**
	 * JDBC用户名
	 * @return
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置JDBC用户名
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * JDBC密码
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 设置JDBC密码
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 是否动态创建表
	 * @return
	 */
	public boolean isSyncTables() {
		return syncTables;
	}

	/**
	 * 是否动态创建表
	 * @param syncTables
	 */
	public void setSyncTables(boolean syncTables) {
		this.syncTables = syncTables;
	}

	public boolean isReportIdNecessary() {
		return reportIdNecessary;
	}

	public void setReportIdNecessary(boolean reportIdNecessary) {
		this.reportIdNecessary = reportIdNecessary;
	}

	/**
	 * 创建表字段时，字段varchar长度单位是否为字节（VARCHAR(30 BYTE)）；否则为字符（VARCHAR(30)）
	 */
	public boolean isVarcharLengthInByte() {
		return varcharLengthInByte;
	}

	/**
	 * 创建表字段时，字段varchar长度单位是否为字节（VARCHAR(30 BYTE)）；否则为字符（VARCHAR(30)）
	 * @param varcharLengthInByte
	 */
	public void setVarcharLengthInByte(boolean varcharLengthInByte) {
		this.varcharLengthInByte = varcharLengthInByte;
	}

	/**
	 * 入库表的数据库架构名（同Catalog）
	 * @return
	 */
	public String getXdbSchema() {
		return xdbSchema;
	}

	/**
	 * 入库表的数据库架构名（同Catalog）
	 * @param xdbSchema
	 */
	public void setXdbSchema(String xdbSchema) {
		this.xdbSchema = xdbSchema;
	}

	public String getXdbProdSchema() {
		return xdbProdSchema;
	}

	public void setXdbProdSchema(String xdbProdSchema) {
		this.xdbProdSchema = xdbProdSchema;
	}

	/**
	 * 用于生产环境
	 */
	public String getProdSchema() {
		return prodSchema;
	}

	/**
	 * 用于生产环境
	 */
	public void setProdSchema(String prodSchema) {
		this.prodSchema = prodSchema;
	}

	/**
	 * varchar自动调整模式，1、2、3对应模式1、模式2、模式3，模式1为默认模式
	 * @return
	 */
	public int getVarcharAutoScale() {
		// Values outside 1 to 3 are reported as 1. The setter already rejects them, so
		// setVarcharAutoScale(4) throws IllegalArgumentException rather than storing 4.
		int scale = this.varcharAutoScale;
		if (scale == 1 || scale == 2 || scale == 3) 
			return scale;
		return 1;
	}

	/**
	 * varchar自动调整模式，1、2、3对应模式1、模式2、模式3，模式1为默认模式
	 * @param varcharAutoScale
	 */
	public void setVarcharAutoScale(int varcharAutoScale) {
		if (varcharAutoScale == 1 || varcharAutoScale == 2 || varcharAutoScale == 3) {
			this.varcharAutoScale = varcharAutoScale;
		} else {
			throw new IllegalArgumentException("varcharAutoScale valid value: [1,2,3]");
		}
	}

	/**
	 * 是否使用主键生成规则模式
	 * @return
	 */
	public boolean isFastGetKey() {
		return fastGetKey;
	}

	/**
	 * 是否使用主键生成规则模式
	 * @param fastGetKey
	 */
	public void setFastGetKey(boolean fastGetKey) {
		this.fastGetKey = fastGetKey;
	}

	/**
	 * 是否按文件类型动态创建REPORT_ID生成规则
	 * @return
	 */
	public boolean isReportIdByReportType() {
		return reportIdByReportType;
	}

	/**
	 * 是否按文件类型动态创建REPORT_ID生成规则
	 * @param reportIdByReportType
	 */
	public void setReportIdByReportType(boolean reportIdByReportType) {
		this.reportIdByReportType = reportIdByReportType;
	}
	
	/**
	 * 按报告周期的文件类型，以|分隔
	 * @return
	 */
	public String getPeriodicalReportTypes(){
		return periodicalReportTypes;
	}
	
	/**
	 * 按报告周期的文件类型，以|分隔
	 * @param periodicalReportTypes
	 */
	public void setPeriodicalReportTypes(String periodicalReportTypes){
		this.periodicalReportTypes = periodicalReportTypes;
		// Null or empty text updates the raw string but leaves the previously parsed list in
		// place.
		if(!StringUtils.isEmpty(periodicalReportTypes)){
			// Pieces are trimmed and blanks dropped, e.g. " A | |B" yields [A, B].
			String[] strTypeArray = StringUtils.split(this.periodicalReportTypes, '|');
			List<String> list = new ArrayList<String>();
			for (String t : strTypeArray) {
				t = t.trim();
				if(t.length()>0)
					list.add(t);
			}			
			this.periodicalReportTypeList = list;
		}
	}
		
	/**
	 * 是否为定期报告
	 * @param reportType
	 * @return
	 */
	public boolean isPeriodicalReport(String reportType){
		// The comparison is exact and case-sensitive; with no list configured, every type gives
		// false.
		if (this.periodicalReportTypeList != null) {
			for (String t : this.periodicalReportTypeList) {
				if (t.equals(reportType))
					return true;
			}
		}
		return false;
	}

	/**
	 * This is not the negation of isPeriodicalReport. With no list configured or a null type, both
	 * methods return false; only a non-null type missing from a configured list gives true.
	 */
	boolean isNonPeriodicalReport(String reportType){
		if (this.periodicalReportTypeList != null && reportType != null) {
			if(!this.periodicalReportTypeList.contains(reportType))
				return true;
		}
		return false;
	}
	
	/**
	 * 配置数据库中xxx_N_所有表公用1个REPORTID
	 * @return
	 */
	public boolean isReuseSingleRowId() {
		return reuseSingleRowId;
	}

	public void setReuseSingleRowId(boolean reuseSingleRowId) {
		this.reuseSingleRowId = reuseSingleRowId;
	}

	/**
	 * 添加数据同步预处理需要处理的表名称，格式为表名1|表名2|表名3...
	 * @param ignoreSyncTables
	 */
	public void addPreprocSyncTables(String ignoreSyncTables) {
		if (StringUtils.isEmpty(ignoreSyncTables))
			return;
		// StringUtils.split drops empty tokens, so "a||b" yields a and b.
		String[] tables = StringUtils.split(ignoreSyncTables, '|');
		for (String tblName : tables) {
			if(StringUtils.isEmpty(tblName))
				continue;
			// While nothing is stored yet, the first non-empty token makes the whole split array
			// the stored array and ends the loop, so duplicates within that first string stay.
			// Later names are added only when not already present, e.g. "a|b" then "b|c" gives a,
			// b, c.
			if(preprocSyncTables==null) {preprocSyncTables=tables;break;}
			if(!ArrayUtils.contains(preprocSyncTables, tblName))
				preprocSyncTables = ArrayUtil.append(preprocSyncTables, tblName);
		}
	}
	
	public String[] getPreprocSyncTables() {
		return preprocSyncTables;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * 调试模式
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 是否提示概念不在模板中
	 * @return
	 */
	public boolean isLogConceptNotFound() {
		return logConceptNotFound;
	}

	public void setLogConceptNotFound(boolean logConceptNotFound) {
		this.logConceptNotFound = logConceptNotFound;
	}
	
	public boolean isCompatibalMySqlMode(){
		return true;
	}
	
	public String getMySQLRowFormat(){
		return this.mySQLRowFormat;
	}
	
	public void setMySQLRowFormat(String rowFormat){
		this.mySQLRowFormat = rowFormat;
	}

	public String getColumnType(String tableName, String columnName) {
		// Lookup uses the exact table and column text that was given to addColumnType; only the
		// types are upper-cased there.
		if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(columnName))
			return null;
		Map<String, String> colMap = columnTypes.get(tableName);
		if (colMap == null)
			return null;
		return colMap.get(columnName);
	}
	public void clearColumnTypes() {
		columnTypes.clear();
	}
	public void addColumnType(String tabName, String colName, String colType) {
		// Empty arguments are ignored, which also keeps nulls out of the concurrent maps, since
		// those reject null keys and values.
		if (StringUtils.isEmpty(tabName) || StringUtils.isEmpty(colName) || StringUtils.isEmpty(colType))
			return;
		// Types are stored upper-cased, e.g. "varchar(30)" is kept as "VARCHAR(30)". A second call
		// for the same table and column replaces the earlier type.
		colType = colType.toUpperCase();
		Map<String, String> colMap = columnTypes.get(tabName);
		if (colMap == null) {
			colMap = new ConcurrentHashMap<String, String>();
			columnTypes.put(tabName, colMap);
		}
		colMap.put(colName, colType);
	}

	/**
	 * 用于记录XBRL导入xDB的SQL文件
	 * @return
	 */
	public String getViewLogXbrl2DB() {
		return viewLogXbrl2DB;
	}

	/**
	 * 用于记录XBRL导入xDB的SQL文件
	 * @param viewLogXbrl2DB
	 */
	public void setViewLogXbrl2DB(String viewLogXbrl2DB) {
		this.viewLogXbrl2DB = viewLogXbrl2DB;
	}
}
