package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.supplement.XfisFunctionPlugger;
import net.obsavex.xbrl.db.storage.template.XPathDateSpan;
import net.obsavex.xbrl.db.storage.template.XmtPeriodDate;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.IVariableScope;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.XdmNodeType;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.PredefinedModule;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.ext.SqlConnection;
import system.qizx.xquery.op.GlobalVariable;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchema;
import system.xmlmind.util.ArrayUtil;

/**
 * XdbLogic is a logic class for converting XBRL documents to XDB records.
 */
public class XdbLogic extends NamespaceContext implements IVariableScope {
	private static final long serialVersionUID = 1L;
	
	/// BASIC INFO
	private XdbContext ctx;
	private XdbConfig config;
	private XdbWriter writer;
	private XdbValue[] columnValues; // [columnIndex](all available values for that column)
		
	/// TRANSIENT INFO, UPDATED on pushing an XBRL instance. 
	private XbrlInstance instance;
	private NamespaceContext nsContext;
	private WorkbookConfigLoader activeConfigFile;
	private WorkbookMapping activeMapping;

	private TaxonomySet dts;
	private Map<QName, List<Fact>> _allFacts; // k=conceptName, v=all
	private ContextBuilder _contextBuilder;

	private List<XdmNode> _rootFocus = new ArrayList<XdmNode>(1);
		
	String ctxIdThisPeriod;
	String ctxIdThisPeriodEnd;

	private static final Logger log = LoggerFactory.getLogger(XdbLogic.class);
	
	WorkbookConfigLoader getActiveConfig() {
		return activeConfigFile;
	}
	
	XbrlDB getXbrlDB() {
		return writer;
	}
	
	XdbContext getContext() {
		return ctx;
	}

	private void syncDefault() {
		sync(null);
	}

	private void sync(final XdbSyncResult res) {
		XdbSync sync = null;
		try {
			sync = ctx.connection.createSync(res);
			if (writer != null) {
				sync.writer = writer;
			}
			sync.xdbContext = ctx;
			sync.traceWordCC = ctx.isTraceWord();
			sync.syncExtColumns(instance != null ? instance.getOwnerDTS() : null, config);// 设置附加信息
			sync.syncConfig(config);
			sync.syncXdbTables(instance != null ? instance.getOwnerDTS() : null);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			config.setDerived(true);
			if (sync != null) {
				sync.closeSyncConnection();
			}
		}
	}

	private void initNamespaces() {
		nsContext = new XdbContext.NamespaceCtx(instance);
		// first query with std ns
		if (ctx != null && ctx.taxonomySet != null) {
			for (XmlSchema schema : ctx.taxonomySet.getSchemas()) {
				String ns = schema.getTargetNamespace();
				String pfx = schema.getPrefixOfNamespace(ns);
				if (!StringUtils.isEmpty(pfx)) {
					nsContext.addMapping(pfx, ns);
				}
			}
		}
		
		for (XmlSchema schema : instance.getOwnerDTS().getSchemas()) {
			String ns = schema.getTargetNamespace();
			String pfx = schema.getPrefixOfNamespace(ns);
			if (!StringUtils.isEmpty(pfx)) {
				nsContext.addMapping(pfx, ns);
			}
		}
		nsContext.addMapping("xbrli", "http://www.xbrl.org/2003/instance");
	}

	
	/**
	 * 根据注释信息，判断使用的是什么编制工具生成的报文
	 */
	private String detectBuildTool(XdbContext ctx) {
		try {
			if (instance == null || ctx == null || ctx.connection == null) {
				return null;
			}
			// Only top-level comments of the document are read for the Rebuild markers.
			XdmNode cn = instance.getOwnerDocument().firstChild();
			while (cn != null) {
				if (cn.getNodeType() == XdmNodeType.Comment) {
					String text = cn.getInnerText().trim();
					if (!text.startsWith("Rebuild")) {
						cn = cn.getNextSibling();
						continue; 
					}
					String marker = "Rebuild by ";
					if (text.startsWith(marker)) {
						text = text.substring(marker.length()).trim();
						ctx.putString(XdbContext.rebuildByName, text);
					} else {
						marker = "Rebuild id";
						if (text.startsWith(marker)) {
							text = text.substring(marker.length()).trim();
							// Both an ASCII and a full-width colon may follow the marker.
							if (text.startsWith(":") || text.startsWith("：")) {
								text = text.substring(1).trim();
							}
							ctx.putString(XdbContext.rebuildIdName, text);
						} else {
							marker = "Rebuild fileId";
							if (text.startsWith(marker)) {
								text = text.substring(marker.length()).trim();
								if (text.startsWith(":") || text.startsWith("：")) {
									text = text.substring(1).trim();
								}
								if (StringUtils.isEmpty(ctx.getResolvedValue(XdbContext.fileIdName))) {
									ctx.putString(XdbContext.fileIdName, text);
								}
							}
						}
					}
				}
				cn = cn.getNextSibling();
			}
			
			if (ctx.connection.hasBuildToolConfig() == false || ctx.connection.getBuildToolsConfig() == null) {
				return null;
			}
			XdbConnection conn = ctx.connection;
			List<String> comments = null;
			XdmNode cn2 = instance.getOwnerDocument().getFirstChild();
			while (cn2 != null) {
				if (cn2.getNodeType() == XdmNodeType.Comment) {
					if (comments == null) {
						comments = new ArrayList<String>();
					}
					comments.add(cn2.getInnerText());
				} else if (cn2.isElement()) {
					// comments inside the root element
					XdmNode cn3 = cn2.getFirstChild();
					while (cn3 != null) {
						if (cn3.getNodeType() == XdmNodeType.Comment) {
							if (comments == null) {
								comments = new ArrayList<String>();
							}
							comments.add(cn3.getInnerText());
						}
						cn3 = cn3.getNextSibling();
					}
				}
				cn2 = cn2.getNextSibling();
			}
			
			if (null == comments || comments.size() == 0) {
				return null;
			}
			
			// search
			Set<String> hits = null;
			for (Map.Entry<String, String[]> entry : conn.getBuildToolsConfig().entrySet()) {
				String[] filters = entry.getValue();
				// A tool matches when any of its filter strings appears in any comment, whether it
				// has one filter or several. When several tools match, their names are
				// concatenated in set order with no separator.
				if (filters.length == 1) {
					for (String comment : comments) {
						if (comment.contains(filters[0])) {
							if (hits == null) {
								hits = new HashSet<String>();
							}
							hits.add(entry.getKey());
						}
					}
				} else {
					for (String comment : comments) {
						for (String filter : filters) {
							if (comment.contains(filter)) {
								if (hits == null) {
									hits = new HashSet<String>();
								}
								hits.add(entry.getKey());
								break;
							}
						}
					}
				}
			}
			
			if (hits != null) {
				if (hits.size() == 1) {
					return hits.iterator().next();
				} else {
					String val = "";
					for (String item : hits) {
						val += item;
					}
					return val;
				}
			}
			
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * 解析报文中的编制工具、时间及版本注释
	 */
	private void parseBuildComments() {
		try {
			// "hh" is the 12-hour field, so parse only checks the text's shape. The text itself is
			// stored as BUILD_TIME.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			for (XdmNode cn = ((XdmDocument) instance.getOwnerDocument())
					.getFirstChild(); cn != null; cn = cn.getNextSibling()) {
				if (cn.getNodeType() == XdmNodeType.Comment) {
					String comment = cn.getInnerText();
					if (!StringUtils.isEmpty(comment)) {
						// Full-width colons are normalized so both colon forms match the markers
						// below.
						String text = StringUtils.replace(CLRString.normalizeWhitespace(comment), "：", ":");
						String utext = text.toUpperCase();
						
						String marker = "Build by";
						int pos = utext.indexOf(marker.toUpperCase());
						if (pos != -1) {
							text = text.substring(pos + marker.length()).trim();
							int pos2 = text.indexOf(" ");
							if (pos2 != -1) {
								String tmp = text.substring(0, pos2);
								ctx.putString(XdbContext.buildToolsName, tmp);
								tmp = text.substring(pos2).trim();
								if (tmp.startsWith("V") || tmp.startsWith("v")) {
									ctx.putString(XdbContext.buildToolVerName, tmp.substring(1));
								}
							} else {
								ctx.putString(XdbContext.buildToolsName, text);
							}
						} else {
							// create time comment
							if (text.contains("Create time")) {
								String tmp = StringUtils.replace(text,
										"Create time:", "");
								tmp = StringUtils.replace(tmp,
										"Taxonomy version:", "");
								String[] arr = StringUtils.split(tmp, ' ');
								// The expected form is "Create time: <date> <time> Taxonomy
								// version: V<x> V<y>". The leading V is dropped from the stored
								// taxonomy version.
								if (arr.length == 4
										&& arr[2].toUpperCase()
												.startsWith("V")
										&& arr[3].toUpperCase()
												.startsWith("V")) {
									String timeText = arr[0] + " " + arr[1];
									try {
										sdf.parse(timeText);
										ctx.putString(XdbContext.buildTimeName, timeText);
										ctx.putString(XdbContext.buildDtsVerName,
												arr[2].substring(1));
										// A valid "Create time" comment skips the "Build time"
										// check for the same comment.
										continue;
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}
							
							// build time comment
							if (text.contains("Build time")) {
								final String TOOLS_TXT = "ToolsVersion:";
								String tmp = StringUtils.replace(text,
										"Build time:", "");
								tmp = StringUtils.replace(tmp,
										"Taxonomy version:", "");
								tmp = StringUtils.replace(tmp, TOOLS_TXT, "");
								String[] arr = StringUtils.split(tmp, ' ');
								if (arr.length == 4
										&& arr[2].toUpperCase()
												.startsWith("V")) {
									String timeText = arr[0] + " " + arr[1];
									try {
										sdf.parse(timeText);
										ctx.putString(XdbContext.buildTimeName, timeText);
										ctx.putString(XdbContext.buildDtsVerName,
												arr[2].substring(1));
										ctx.putString(XdbContext.buildCoreVerName,
												arr[3].substring(1));
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			log.error("init report comment variable", e);
		}
	}

	/**
	 * doSave runs the order that later steps depend on. Namespaces and facts are set up first,
	 * then comments and source text. Empty-report detection comes next, followed by writer
	 * creation, report id and dates, standard contexts and tables. The finally block always
	 * records report info and the log, closes the writer, and restores fact values.
	 */
	void doSave(XdbContext ctx) {
		this.ctx = ctx;
		config = ctx.xdbConfig;
		instance = ctx.xbrlInstance;

		// detectBuildTool runs before parseBuildComments and also fills REBUILD_BY, REBUILD_ID and
		// FILE_ID from "Rebuild" comments. An existing FILE_ID is never overwritten.
		String editorTypeFromComments = detectBuildTool(ctx);
		initNamespaces();

		_rootFocus.clear();
		_rootFocus.add(instance);
		dts = instance.getOwnerDTS();

		_allFacts = instance.getAllFacts(true);
		
		// now parse build comments
		parseBuildComments();
		initCompReportId();
		
		prepareSourceText(instance); // initialize source text ASAP

		// A report counts as empty when it has no facts, or when its only concept has one nil or
		// empty fact. With several concepts, the report is empty only when the instance's first
		// fact is blank and no second fact exists.
		if (_allFacts == null || _allFacts.size() == 0) {
			// 空实例
			this.ctx.xdbResults.setEmptyReport(true);
		} else if (_allFacts.size() == 1) {
			List<Fact> col = _allFacts.values().iterator()
					.next();
			if (col == null || col.size() == 0) {
				// 空实例
				this.ctx.xdbResults.setEmptyReport(true);
			} else if (col.size() == 1
					&& (col.get(0).isNil() || col.get(0).isEmpty())) {
				// 空实例
				this.ctx.xdbResults.setEmptyReport(true);
			}
		} else {
			int totalCount = 0;
			boolean allEmpty = true;
			XdmNode cn = instance.getFirstChild();
			while (cn != null) {
				if (cn instanceof Fact) {
					++totalCount;
					if (!StringUtils.isEmpty(((Fact) cn).getInnerText())) {
						allEmpty = false;
						break;
					} else if (totalCount > 1) {
						break;
					}
				}
				cn = cn.getNextSibling();
			}
			if (totalCount == 1 && allEmpty) {
				this.ctx.xdbResults.setEmptyReport(true);
			}
		}
		
		try {
			writer = ctx.connection.createWriter(ctx);
			
			if (this.ctx.autoFix) {
				FactNormalizer normalizer = new FactNormalizer();
				normalizer.fixFacts(instance, ctx);
			}
			
			// Table sync runs once per config. sync marks the config derived even when it fails.
			if (ctx.connection.isSyncTables() && !config.isDerived()) {
				syncDefault();

				// 为每类配置文件插入一个配置纪录
				if (writer.isTableExists("xdb_config_db")) {
					writer.ensureConfigRecords(config, ctx);
				}
			}
			
			if (this.ctx.xdbSetup.getTestReport() != null) {
				// need clear cache info
				List<String> tblNames = config.getTableNames();
				for (String tblName : tblNames) {
					List<ConfigTable> mapTables = config
							.getConfigTable(tblName);
					for (ConfigTable cmt : mapTables) {
						cmt.clearTestCache();
					}
				}
			}

			// 生成报告ID或已赋值
			if (!assignReportId()) {
				return;
			}

			try {
				transferClnToErd();
				// The ERD version is bumped here only when the CLN transfer did not already set
				// it.
				if (ctx.errorVersion && ctx.erdVersion == 0) {
					ctx.erdVersion = writer.getErdVersion(ctx) + 1;
				}
			} catch (Throwable e) {
				log.error("transfer cln to erd", e);
			}

			createStdContexts();

			boolean result = true;
			int totalCount = 0;
			boolean importAll = config.isImportAllTables();
			List<String> tblNames = config.getTableNames();
			for (String tblName : tblNames) {
				if (!importAll
						&& !config.isPropertyEnabled(tblName)) {
					continue;
				}
				// All enabled tables are processed even after one fails. The commit at file level
				// happens only when every table succeeded.
				result = processTable(tblName) && result;
				totalCount++;
			}
			
			if (result && ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.commit();
			} else if (!result && ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}

			writer.updateIsDelete(ctx);

			// "OK" is appended to any existing error code, so a report ends with "...|OK" when
			// earlier stages left a code.
			if (result && ctx.xdbReport != null && totalCount > 0) {
				String errorCode = ctx.xdbReport.getParameterAsString("_ERROR_CODE");
				if (StringUtils.isEmpty(errorCode)) {
					errorCode = "OK";
				} else {
					errorCode += "|OK";
				}
				ctx.xdbReport.getParameters().put("_ERROR_CODE", errorCode);
			}
			
			if (this.ctx.xdbSetup.getTestReport() != null) {
				ITestReport report = this.ctx.xdbSetup.getTestReport();
				report.setWriter(writer);
				report.setXdbConfig(config);
				report.createReport();
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}
		} finally {
			try {
				Timestamp finishedTime;
				if (ctx.xdbResults.isDbChanged()) {
					// The report info timestamp is updated only when the database changed.
					// Otherwise the current time is reported and a change check is run instead.
					finishedTime = writer.updateReportInfoWithTimestamp(ctx.reportId, ctx.rowCount, editorTypeFromComments, ctx);
				} else {
					finishedTime = new Timestamp(new Date().getTime());
					writer.checkReportChanged(ctx.reportId, ctx.rowCount, editorTypeFromComments, ctx);
				}
				
				this.ctx.xdbResults.fixTime = finishedTime;

				// last step
				ctx.xdbWriter.saveLogXbrl2Db(ctx.reportId, ctx,
						ctx.xdbResults);
				ctx.xdbWriter.afterLogSaved(ctx.reportId, ctx,
						ctx.xdbResults);
				if (!ctx.xdbWriter.isAutoCommit()) {
					writer.commit();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			if (writer != null) {
				writer.close();
			}
			// Values that normalization rewrote are put back, so the in-memory instance matches
			// its source after saving.
			restoreFactValues();
		}
	}

	/**
	 * 恢复Fact原始值
	 */
	private void restoreFactValues() {
		try {
			if (instance == null)
				return;
			// The map stores each fact's original text as the key of its pair. Entries with a null
			// fact or a null original are skipped.
			Object obj = instance.getProperty("_cache_changed_facts");
			if (obj instanceof Map) {
				Map<Fact, Pair<String, String>> map = (Map<Fact, Pair<String, String>>) obj;
				for (Map.Entry<Fact, Pair<String, String>> entry : map
						.entrySet()) {
					Fact fact = entry.getKey();
					String origin = entry.getValue().getKey();
					if (fact != null && origin != null) {
						fact.setInnerText(origin);
					}
				}
			}
		} catch (Throwable e) {
			// 不重要信息，可以不抛异常，打印日志即可。
			log.warn("restore xbrl fact value", e);
		}
	}

	String getSourceText(Fact factNode) {
		if (factNode == null) {
			return null;
		}
		if (_factSourceText != null) {
			String sourceText = _factSourceText.get(factNode);
			if (sourceText != null) {
				return sourceText;
			}
		}
		return factNode.getAttributeValue("sourceText", "http://www.obsavex.net");
	}
	
	private Map<Fact, String> _factSourceText;

	/**
	 * 读取以"ST"开头的注释，记录对应Fact的原始文本
	 */
	private void prepareSourceText(XdmElement parent) {
		try {
			if (parent == null) {
				return;
			}
			XdmNode cn = parent.getFirstChild();
			while (cn != null) {
				if (cn.getNodeType() == XdmNodeType.Comment) {
					String text = cn.getInnerText();
					// A comment "ST<x><id> <text>" maps fact <id> to its source text. The id
					// starts at index 3, so one character after "ST" is skipped.
					if (text.startsWith("ST")) {
						int pos = text.indexOf(" ");
						if (pos != -1) {
							String id = text.substring(3, pos);
							XdmElement el = instance.getOwnerDocument().getElementById(id);
							if (el instanceof Fact) {
								Fact fact = (Fact) el;
								
								// source text
								if (_factSourceText == null) {
									_factSourceText = new HashMap<Fact, String>();
								}
								
								String st = text.substring(pos + 1);
								_factSourceText.put(fact, st);
							}
						}
					}
				}
				cn = cn.getNextSibling();
			}
		} catch (Throwable e) {
			log.error("prepare source text", e);
		}
	}

	void syncTables(XdbContext ctx, final XdbSyncResult res) {
		this.ctx = ctx;
		this.config = ctx.xdbConfig;
		try {
			writer = ctx.connection.createWriter(ctx);
			
			sync(res);
		} catch (Throwable e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	void doSaveError(XdbContext ctx) {
		this.ctx = ctx;
		this.config = ctx.xdbConfig;
		this.instance = ctx.xbrlInstance;
		
		try {
			writer = ctx.connection.createWriter(ctx);
			
			// 生成报告ID或已赋值
			if (ctx.reportId == 0) {
				assignReportId();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}
		} finally {
			try {
				Timestamp finishedTime = new Timestamp(new Date().getTime());
				this.ctx.xdbResults.fixTime = finishedTime;
				
				ctx.xdbWriter.saveLogXbrl2Db(ctx.reportId, ctx,
						ctx.xdbResults);
				ctx.xdbWriter.afterLogSaved(ctx.reportId, ctx,
						ctx.xdbResults);
				if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
					writer.commit();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	private boolean assignReportId() {
		try {
			// The report type is mapped before insertion. When the mapping changes it, the old
			// type is kept as the report period.
			normalizeReportId(ctx);
			ctx.reportId = writer.insertReportInfo(ctx);
			if (ctx.reportId == 0) {
				// 输出错误日志,单独记录一下
				log.error("REPORT_ID  = 0 " + ctx.getStockCode() + " "
						+ ctx.getReportType() + " " + ctx.getReportEndDate());
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}

		if (config == null || config.entries == null) {
			return true;
		}

		// Period dates are computed per config file once a report id exists, because resolved
		// variables may depend on it.
		for (WorkbookConfigLoader configFile : config.entries) {
			calculateDates(configFile);
		}

		return true;
	}

	/**
	 * 根据REPORT_PERIOD，计算开始和结束日期
	 * 计算所有期间值放入ctx中，方便后续使用
	 */
	void calculateDates(WorkbookConfigLoader cf) {
		List<XdbConfigDate> rows = ctx.getConfigDates(cf);
		String repEndDate = ctx.getReportEndDate();
		String repStartDate = ctx.getReportStartDate();
		if (cf != null && cf.template != null) {
			Pair<String, String> range = cf.template.getInstance().getContexts()
					.updateReportPeriod(repStartDate, repEndDate);
			repStartDate = range.getKey();
			repEndDate = range.getValue();
		}
		// A missing report end date defaults to Dec 31 of the current year, and a missing start
		// date to Jan 1. resolveDateRef falls back to the previous year instead.
		if (StringUtils.isEmpty(repEndDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			repEndDate = Integer.toString(year) + "-12-31";
		}
		if (StringUtils.isEmpty(repStartDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			repStartDate = Integer.toString(year) + "-01-01";
		}
		ctx.setReportStartDate(repStartDate);

		for (XdbConfigDate row : rows) {
			row.value = null;
			XmtPeriodDate pd = row.periodDate;
			// REPORT_END_DATE and others
			if (StringUtils.isEmpty(pd.refDate)
					&& pd.calcMethod == XPathDateSpan.Default
					&& StringUtils.isEmpty(pd.calcXPath)) {
				// Plain dates with no value, and REPORT_END_DATE itself, take the report end date.
				if (StringUtils.isEmpty(pd.value)
						|| "REPORT_END_DATE".equals(pd.name)) {
					pd.value = repEndDate;
				} else if ("REPORT_START_DATE".equals(pd.name)) {
					pd.value = repStartDate;
				}
			} else {
				if (pd.isAnyTime()) {
					pd.value = "ANY";
				} else {
					pd.value = null;
				}
			}
		}

		// round 2
		for (XdbConfigDate row : rows) {
			if (StringUtils.isEmpty(row.value)) {
				resolveDateRef(row, cf, rows);
			}
		}

		// imply by template
		for (XdbConfigDate row : rows) {
			String name = row.getName();
			if (StringUtils.isEmpty(name)) {
				continue;
			}
			String mappedValue = ctx.getResolvedValue(IQName.get(name));
			if (StringUtils.isEmpty(mappedValue) || !isValidDate(mappedValue)) {
				continue;
			}
			row.value = mappedValue;
		}
	}

	/**
	 * 校验日期格式合法性
	 */
	private boolean isValidDate(String mappedValue) {
		try {
			// Only the 10-character, dash-containing form is accepted. For example, "2023-12-31"
			// passes and "20231231" fails.
			if (mappedValue == null || mappedValue.length() != "yyyy-MM-dd".length()) {
				return false;
			}
			if (mappedValue.contains("-") == false) {
				return false;
			}
			system.qizx.api.util.time.Date date = system.qizx.api.util.time.Date.parseDate(mappedValue);
			if (date == null) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private void resolveDateRef(XdbConfigDate configDate,
			WorkbookConfigLoader cf, List<XdbConfigDate> rows) {
		String repEndDate = ctx.getReportEndDate();
		if (StringUtils.isEmpty(repEndDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			repEndDate = Integer.toString(year - 1) + "-12-31";
		}
		String repStartDate = ctx.getReportStartDate();
		if (StringUtils.isEmpty(repStartDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			repStartDate = Integer.toString(year - 1) + "-01-01";
		}

		String refDate = repEndDate;
		// 查找被引用日期的日期
		if (!StringUtils.isEmpty(configDate.getRefDate())) {
			String refName = configDate.getRefDate();
			// References resolve recursively on demand. A reference cycle recurses until the stack
			// overflows.
			for (XdbConfigDate row : rows) {
				if (StringUtils.equals(row.getName(), refName)) {
					if (!StringUtils.isEmpty(row.value)) {
						refDate = row.value;
					} else {
						resolveDateRef(row, cf, rows);
						refDate = row.value;
					}
					break;
				}
			}
		}

		if (StringUtils.isEmpty(refDate)) {
			log.error("ref Date may error: " + configDate.getRefDate());
			refDate = repEndDate;
		}

		configDate.value = XPathDateSpan.calcDate(configDate,
				configDate.getName(), configDate.getCalcMethod(),
				repStartDate, refDate, configDate.getCalcXPath(), this);
	}

	/**
	 * XPATH SUPPORT BEGIN=========================================
	 */
	static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
	static final FastDateFormat sdfDateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	private XQuerySessionManager _manager;
	private XQuerySession _session;

	@Override
	public String getBaseURI() {
		return ".";
	}

	@Override
	public Item getVariableValue(QName varName) {
		Item obj = ctx.getItem(varName);
		if (obj == null) {
			// Unknown variables fall back to config values parsed as xs:date. The first one that
			// parses is returned.
			for (WorkbookConfigLoader xl : ctx.xdbConfig.entries) {
				String val = ctx.findConfigValue(xl, varName.getLocalPart());
				if (!StringUtils.isEmpty(val)) {
					try {
						system.qizx.api.util.time.Date date = system.qizx.api.util.time.Date.parseDate(val);
						return new SingleMoment(date, XQItemType.DATE);
					} catch (DateTimeException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (obj != null) {
			return obj;
		}
		return null;
	}

	public XQuerySession createSession() {
		if (_manager == null) {
			try {
				_manager = new XQuerySessionManager(new File(".")
						.getAbsoluteFile().toURI().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		if (_manager != null) {
			_session = _manager.createSession();
			final BasicStaticContext scc = (_session.getContext() instanceof BasicStaticContext) ? (BasicStaticContext) _session
					.getContext() : null;
			if (scc != null) {
				final PredefinedModule module = scc.getPredefinedModule();
				module.registerFunctionPlugger(XfiFunctionPlugger.Plugger);
				module.registerFunctionPlugger(XffFunctionPlugger.Plugger);
				module.registerFunctionPlugger(XfisFunctionPlugger.Plugger);
				module.registerFunctionPlugger(NfiFunctionPlugger.Plugger);
				try {
					SqlConnection.plugHook(module);
				} catch (EvaluationException e) {
					// not mandatory
					e.printStackTrace();
				}
			}
		}
		return _session;
	}

	private Map<QName, GlobalVariable> _gvs = null;

	@Override
	public GlobalVariable lookupVariable(QName varName) {
		Item obj = ctx.getItem(varName);
		// Only names known to the context or defined as template period dates get a variable. Each
		// name is created once and cached so repeated lookups share it.
		boolean dfndByTemp = obj != null;
		if (obj == null) {
			for (WorkbookConfigLoader xl : ctx.xdbConfig.entries) {
				if (xl.template.getPeriodDate(varName.getLocalPart()) != null) {
					dfndByTemp = true;
				}
			}
		}

		if (dfndByTemp) {
			if (_gvs == null) {
				_gvs = new HashMap<QName, GlobalVariable>();
			}
			GlobalVariable var = _gvs.get(varName);
			if (var == null) {
				var = new GlobalVariable(varName, XQItemType.ANY_ATOMIC_TYPE.opt,
						null);
				_gvs.put(varName, var);
			}
			return var;
		}

		return null;
	}

	/**
	 * XPATH SUPPORT END=========================================
	 */

	private boolean processTable(String tblName) {
		if ("XDB_REPORT_INFO".equals(tblName) || "XDB_MEASURE".equals(tblName)) {
			return true;
		}
		// Table names over 30 characters are rejected before any database access.
		if (tblName.length() > 30) {
			System.out.println("表名太长：" + tblName);
			log.error("Table DDL ERROR：" + tblName);
			return false;
		}
		CacheTable cacheTable = new CacheTable(tblName, ctx.connection);
		cacheTable.setTransactionLevel(config.getTransactionLevel2(tblName));
		// A delete before save removes all rows for this report id before existing rows are loaded
		// into the cache.
		if (ctx.directImport || config.isDeleteInsertTable(tblName)) {
			deleteTableRows(tblName, cacheTable.getTransactionLevel());
		}
		if (!loadExistingRows(cacheTable)) {
			return false;
		}
		for (WorkbookConfigLoader configFile : config.entries) {
			activeConfigFile = configFile;
			ctx.configTable = configFile;
			activeMapping = configFile.workbookMapping;
			List mapTables = configFile.tables.get(tblName);
			if (mapTables != null && mapTables.size() > 0) {
				// Primary keys from every mapping of the table are registered before any mapping
				// fills rows.
				for (ConfigTable mapTable : (List<ConfigTable>) mapTables) {
					List primaryKeys = mapTable.getPrimaryKeys();
					if (primaryKeys != null) {
						cacheTable.addPrimaryKeys(primaryKeys);
					}
				}
				for (ConfigTable mapTable : (List<ConfigTable>) mapTables) {
					if (mapTable.isError() && SystemUtils.IS_OS_WINDOWS) {
						log.warn("Table DDL ERROR：" + mapTable.getTableName()
								+ " " + mapTable.getTableComment());
						log.warn(mapTable.getErrorMessage());
					}
					fillTable(mapTable, configFile, cacheTable);
				}
			}
		}
		if (!saveCacheTable(cacheTable)) {
			ctx.xdbResults.addTable(cacheTable);
			return false;
		}
		ctx.xdbResults.addTable(cacheTable);
		return true;
	}

	private boolean saveCacheTable(CacheTable cacheTable) {
		cacheTable.process();
		// Cached rows that were not reproduced are deleted only for reports that are not
		// error versions.
		if (!ctx.errorVersion && cacheTable.hasUnmatchedRows()) {
			try {
				writer.deleteTableRows(cacheTable, cacheTable.getTransactionLevel());
			} catch (Throwable e) {
				ctx.xdbResults.addError("删除记录失败：" + e.getMessage());
				if (e instanceof TransactionException) {
					TransactionException te = (TransactionException) e;
					if (te.getLevel() == TransactionLevel.Table) {
						writer.rollback();
						return false;
					}
					if (te.getLevel() == TransactionLevel.File) {
						writer.rollback();
						return false;
					}
				}
			}
		}
		if (cacheTable.hasNewRows()) {
			List<XdbRecordBuffer> records = new ArrayList<XdbRecordBuffer>();
			for (CacheRecordMem mem : cacheTable.getNewRows()) {
				// Rows that matched an existing record are not reinserted. Each record buffer
				// is inserted once.
				if (mem.oldRecord == null && !records.contains(mem.state)) {
					records.add(mem.state);
				}
			}
			for (XdbRecordBuffer record : records) {
				try {
					record.prepareBaseColumns();
					writer.insertRecords(cacheTable, record);
				} catch (TransactionException e) {
					if (e.getLevel() == TransactionLevel.Table) {
						writer.rollback();
						return false;
					}
					if (e.getLevel() == TransactionLevel.File) {
						writer.rollback();
						return false;
					}
				}
			}
		}
		XdbConnection conn = ctx.connection;
		// Table-level transactions commit after each table, so a later failure cannot roll back
		// tables that were already saved.
		if (cacheTable.getTransactionLevel() == TransactionLevel.Table
				|| conn.getTransactionLevel() == TransactionLevel.Table) {
			writer.commit();
		}
		return true;
	}

	private boolean deleteTableRows(String tblName, TransactionLevel level) {
		try {
			writer.deleteRowsByReportId(tblName, ctx.reportId, level);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean loadExistingRows(CacheTable cacheTable) {
		try {
			writer.loadRecordsFromTable(ctx.reportId, cacheTable);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private Map<String/* conceptName */, XbrlConcept> _concepts = new HashMap<String, XbrlConcept>();

	private XbrlConcept findConcept(String conceptName) {
		if (conceptName == null) {
			return null;
		}
		
		XbrlConcept cnp = _concepts.get(conceptName);
		if (cnp != null) {
			return cnp;
		}
		
		cnp = dts.getConcept(conceptName);
		if (cnp != null) {
			_concepts.put(conceptName, cnp);
			return cnp;
		}
		
		return null;
	}

	private ResultSequence _customFacts;
	private String _targetNS;

	/**
	 * 1. FactItemValue或者FactValue
	 */
	private XdbValue resolveColumnValue(ConfigColumn column, MapItemType map,
			ConfigTable table, WorkbookConfigLoader configFile, XdmNode factNode) {
		if (StringUtils.isEmpty(map.getConcept())) {
			return null;
		}
		
		String origin = map.getConcept();
		String conceptName = map.getConcept();
		int pos = conceptName.lastIndexOf("/");
		boolean isSeries = false;
		if (table.isSerialConcept() && StringUtils.endsWith(conceptName, "1")
				&& StringUtils.endsWith(table.getRowConcept(), "1")
				&& factNode instanceof Fact) {
			String nodeName = ((Fact) factNode).getPrefixedName();
			
			// 根据nodeName修改conceptName，提取纪录序号
			for (int i = nodeName.length() - 1; i > 1; i--) {
				if (!Character.isDigit(nodeName.charAt(i))) {
					if (i < nodeName.length() - 1) { // 以数字结尾
						String digital = nodeName.substring(i + 1);
						String tmp = conceptName.substring(0, conceptName.length() - 1) + digital;
						String np0 = null;
						String np1 = tmp;
						if (pos != -1) {
							np0 = tmp.substring(0, pos);
							np1 = tmp.substring(pos + 1);
						}
						
						int tmpPos = nodeName.indexOf(":");
						int tmpPos2 = np1.indexOf(":");
						if (tmpPos != -1 && tmpPos2 != -1) {
							String prefix = nodeName.substring(0, tmpPos);
							if (!StringUtils.equals(np1.substring(0, tmpPos2), prefix)) {
								np1 = prefix + np1.substring(tmpPos2);
							}
						}
						
						conceptName = StringUtils.isEmpty(np0) ? np1 : (np0 + "/" + np1);
						origin = conceptName;
						isSeries = true;
					}
					break;
				}
			}
		}
		
		// A '/', ']' or '.' in the mapping marks a relative path evaluated against the row node,
		// not a plain concept name.
		boolean parentRefing = pos != -1;
		parentRefing = parentRefing || conceptName.contains("]") || conceptName.contains(".");
		if (pos != -1) {
			conceptName = conceptName.substring(pos + 1);
		}
		
		// "||" separates alternative concepts. They are tried in order, and the first one that
		// yields a value is returned.
		String[] arrConcepts = (conceptName.indexOf("||") == -1) ? new String[] { conceptName } : StringUtils.split(conceptName, "||");
		for (String pn : arrConcepts) {
			XbrlConcept cnp = this.findConcept(pn);

			QName qname = null;
			if (cnp == null && !parentRefing) {
				// 节点可能是外延或添加了自定义前缀
				PrefixLocalName pl = new PrefixLocalName();
				if (XmlHelper.split(pn, pl)) {
					String nsUri = dts.getNamespaceOfPrefix(pl.prefix);
					if (!StringUtils.isEmpty(nsUri)) {
						XmlSchema[] schemas = dts.getSchemas(nsUri);
						if (schemas != null && schemas.length > 0) {
							qname = schemas[0]
									.createQName(nsUri, pl.localName);
							XbrlConcept pt = dts.getConcept(qname);
							if (pt != null) {
								cnp = pt;
							} else if (_allFacts.get(qname) == null) {
								qname = null;
								log.error(column.getConfigTable()
										.getTableName() + "."
										+ column.getColumnName() + "@"
										+ table.getDumpExcelFileName()
										+ " Concept: " + pn + " not found.");
							}
						}
					}
				}
			} else if (cnp != null) {
				qname = cnp.getQName();
			}

			if (qname == null) {
				if (parentRefing) { // 引用相邻单元格的值
					List<Item> items = findChildFacts(origin, factNode,
							isSeries);
					if (column.getItem() instanceof MapItemType && column.getItem().isXbrlFilter()) {
						items = this.filterByContext(items, map, column);
					}
					return new FactItemValue(items, new ColumnContext(this, column));
				} else {
					if (ctx.connection.isLogConceptNotFound()) {
						log.debug("concept not found: " + pn + " @" + dts.getEntryFile());
					}
				}
			} else {
				List<Fact> facts = _allFacts.get(qname);
				if (facts == null || facts.size() == 0) {
					// next round
				} else {
					PeriodType pt = PeriodType.Duration;
					for (Fact fact : facts) {
						if (fact.getContext() != null) {
							pt = fact.getContext().getPeriodType();
							break;
						}
					}

					boolean parentWorking = false;
					// Only a mapping that starts with exactly "../", so the last '/' is at index
					// 2, looks among siblings of the row node instead of its children.
					if (pos == 2
							&& map.getConcept().startsWith("../")) {
						parentWorking = true;
					}

					if (cnp != null && cnp.isTuple()) {
						if (parentRefing) {
							List<Item> items = findChildFacts(origin, factNode, false);
							return new FactItemValue(items, new ColumnContext(this, column));
						} else {
							return new FactValue(facts, new ColumnContext(
									this, column));
						}
					}

					ContextBuilder cb = getContextBuilder();
					String contextId;
					try {
						contextId = cb.getContextId(cnp, map,
								pt);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					
					// Context options or a wildcard let facts be matched by context pattern before
					// the single built context id is tried.
					if (cb.hasOptions || cb.wildcard) {
						XdbValue v = this.resolveNamedValue(column, qname, map, factNode, parentRefing, parentWorking);
						if (v != null) {
							return v;
						}
					}
					
					if (StringUtils.isEmpty(contextId)) {
						continue;
					}
					Context ccn = cb.findContext(contextId);
					
					if (parentRefing == false || parentWorking == true) {
						List<Fact> rows;
						if (map.getDynamicAxis().length == 0) {
							rows = findFactsInContext(qname, ccn, factNode, parentWorking, table);
						} else {
							// 子元素
							rows = findChildFactsInContext(qname, ccn, factNode, map);
						}
						
						if (rows != null && rows.size() > 0) {
							return new FactValue(rows, new ColumnContext(this, column));
						}
					} else {
						List<Item> items = null;
						if (map.getDynamicAxis().length == 0) {
							items = selectContextItems(column, map, origin, ccn, factNode, isSeries);
						} else {
							items = selectItemsInContext(origin, ccn, factNode, map);
						}
						return new FactItemValue(items, new ColumnContext(this, column));
					}
				}
			}
		}

		return null;
	}

	private List<Item> filterByContext(List<Item> list, MapItemType map, ConfigColumn column) {
		for (int i = list.size() - 1; i > -1; --i) {
			Item item = list.get(i);
			try {
				if (item.isNode() == false || (item.getNode() instanceof Fact) == false) {
					continue;
				}
				Fact fact = (Fact) item.getNode();
				if (fact == null || fact.getConcept() == null) {
					continue;
				}
				
				XbrlConcept concept = fact.getConcept();
				ContextBuilder cb = getContextBuilder();
				
				String contextId;
				try {
					contextId = cb.getContextId(concept, map, concept.getPeriodType());
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				if (StringUtils.isEmpty(contextId)) {
					list.remove(i);
					continue;
				}
				
				Context ccn = cb.findContext(contextId);
				
				// check context
				if (fact.isNil()) { // 置空值
					continue;
				}
				
				if (fact.getContext() == null) {
					list.remove(i);
					continue;
				}
				
				if (!dimensionsMatch(fact.getContext(), ccn, map.getDynamicAxis(), map.getFixedAxis())) {
					list.remove(i);
					continue;
				}
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private XdbValue resolveNamedValue(ConfigColumn column, QName qname, MapItemType map, XdmNode factNode, boolean parentRefing, boolean parentWorking) {
		String origin = map.getConcept();
		List<Fact> rows = null;
		List<Item> rows2 = null;
		boolean mixed = false;
		if (parentRefing == false || parentWorking == true) { // 参照同级Fact节点
			if (map.getDynamicAxis().length == 0) {
				rows = findFacts(qname, factNode, parentWorking);
			} else {
				rows = findChildFacts(qname, factNode);
			}
		} else { // 带相对路径时也需要向下查找
			List<Item> items = findChildFacts(origin, factNode);
			if (items != null && items.size() > 0) {
				rows2 = items;
				for (Item item : items) {
					if (item instanceof Fact) {
						if (rows == null) {
							rows = new ArrayList<Fact>();
						}
						rows.add((Fact) item);
					}
				}
				
				// mixed is set when the path also returned non-fact items. Those items are
				// appended after the filtered facts, so the column keeps both.
				if (rows == null || rows.size() < rows2.size()) {
					mixed = true;
				}
			}
		}
		
		if (rows == null && rows2 == null) {
			return new FactValue(null, new ColumnContext(this, column));
		}
		
		// Without options, only the wildcard pattern from the last context lookup filters the
		// rows. With options, each expanded pattern is tried in order, and the first one that
		// matches any fact decides the result.
		if (_contextBuilder.hasOptions == false) {
			if (_contextBuilder.wildcard == false) {
				return null;
			} else {
				List<Fact> rows2_ = null;
				ContextAbstract absc = _contextBuilder.lastAbstract;
				for (Fact fact : rows) {
					if (absc.matches(fact)) {
						if (rows2_ == null) {
							rows2_ = new ArrayList<Fact>();
						}
						rows2_.add(fact);
					}
				}
				rows = rows2_;
			}
		} else {
			List<Fact> rows2_ = null;
			for (ContextAbstract absc : _contextBuilder.lastAbstract.expanded) {
				for (Fact fact : rows) {
					if (absc.matches(fact)) {
						if (rows2_ == null) {
							rows2_ = new ArrayList<Fact>();
						}
						rows2_.add(fact);
					}
				}
				if (rows2_ != null) {
					break;
				}
			}
			
			rows = rows2_;
		}
		
		if (rows == null) {
			return new FactValue(null, new ColumnContext(this, column));
		}
		
		if (mixed) {
			List<Item> mixed2 = new ArrayList<Item>();
			mixed2.addAll(rows);
			for (Item item : rows2) {
				if (item instanceof Fact == false) {
					mixed2.add(item);
				}
			}
			
			return new FactItemValue(mixed2, new ColumnContext(this, column));
		} else {
			return new FactValue(rows, new ColumnContext(this, column));
		}
	}

	/**
	 * 子元素
	 */
	private List<Item> findChildFacts(String origin, XdmNode factNode,
			boolean isSeries) {
		List<Item> list = new ArrayList<Item>();
		try {
			String xpath = origin;
			boolean matchParent = false;
			QName qname = null;
			if (isSeries) {
				int pos = origin.lastIndexOf("/");
				if (pos != -1) {
					String nop = xpath.substring(0, pos);
					String np1 = origin.substring(pos + 1);
					XbrlConcept pc = findConcept(np1);
					if (pc != null) {
						xpath = nop;
						qname = pc.getQName();
						matchParent = true;
					}
				}
			}

			Expression expr = ctx.getCompiledExpression(xpath,
					new ColumnContext(this, null));
			if (expr != null) {
				ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(expr);
				for (QName var : vars) {
					if (var.equals(XdbContext.valueName)) {
						// 通用表达式，该变量不允许。
					} else if (XdbContext.endDateName.equals(var)
							|| XdbContext.reportEndDateName.equals(var)) {
						expr.bindVariable(var, new SingleString(ctx.getReportEndDate()));
					} else if (XdbContext.reportTypeName.equals(var)) {
						expr.bindVariable(var, new SingleString(ctx.getReportType()));
					} else if (XdbContext.stockCodeName.equals(var)) {
						expr.bindVariable(var, new SingleString(ctx.getStockCode()));
					} else if (XdbContext.customFactsName.equals(var)) {
						expr.bindVariable(var, getCustomFacts());
					} else {
						ItemSequence seq = null;
						Item obj = ctx.getItem(var);
						if (obj != null) {
							if (obj instanceof ItemSequence) {
								seq = (ItemSequence) obj;
							} else {
								ResultSequence rs = new ResultSequence();
								rs.addItem(obj);
								seq = rs;
							}
						}
						if (seq == null) {
							seq = new ResultSequence();
						}
						expr.bindVariable(var, seq);
					}
				}
				expr.setCurrentItem(factNode);
				ItemSequence ss = expr.evaluate();
				while (ss.moveToNextItem()) {
					if (ss.isNode()) {
						Node node = ss.getNode();
						if (node instanceof Fact) {
							Fact fact = (Fact) node;
							if (!fact.isNil()) {
								list.add(fact);
							}
						} else {
							list.add(node);
						}
					} else {
						Item item = ss.getCurrentItem();
						list.add(item);
					}
				}
			}

			// For series columns, only facts of the concept whose parent is among the nodes the
			// path selected are kept, and at most one fact is taken. When the concept has no facts
			// the result is empty.
			if (matchParent && qname != null) {
				List<Fact> facts = _allFacts.get(qname);
				if (facts != null && !facts.isEmpty()) {
					// With "../../" the match is looser: a selected element may be the fact's
					// parent or share the fact's parent.
					if (origin.startsWith("../../")) {
						List<Item> tmpFacts = new ArrayList<Item>();
						for (Fact fact : facts) {
							if (list.contains(fact.getParent())) {
								tmpFacts.add(fact);
								break;
							}
							
							XdmElement tmpParent = fact.getParent();
							for (Item value : list) {
								if (value.isNode() == false) {
									continue;
								}
								
								if (value instanceof XdmElement == false) {
									continue;
								}
								
								XdmElement ve = (XdmElement) value;
								if (ve == tmpParent
										|| ve.getParent() == tmpParent) {
									tmpFacts.add(fact);
									break;
								}
							}
						}
						return tmpFacts;
					} else {
						List<Item> tmpFacts = new ArrayList<Item>();
						for (Fact fact : facts) {
							if (list.contains(fact.getParent())) {
								tmpFacts.add(fact);
								break;
							}
						}
						return tmpFacts;
					}
				} else {
					list.clear();
				}
			}
		} catch (Exception e) {
			log.error("XdbLogic.selectItems(xpath, node) xpath:" + origin, e);
		}
		return list;
	}

	private List<Item> findChildFacts(String item, XdmNode factNode) {
		List<Item> rows = null;
		try {
			ItemSequence rs = factNode.selectItems(item, nsContext);
			while (rs.moveToNextItem()) {
				if (rs.isNode()) {
					Node node = rs.getNode();
					if (node instanceof Fact) {
						Fact fact = (Fact) node;
						if (!fact.isNil()) {
							if (rows == null) {
								rows = new ArrayList<Item>();
							}
							rows.add(fact);
						}
					} else {
						if (rows == null) {
							rows = new ArrayList<Item>();
						}
						rows.add(node);
					}
				} else {
					if (rows == null) {
						rows = new ArrayList<Item>();
					}
					rows.add(rs.getCurrentItem());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	// 通过concept_name又成为elementName，找到对应的fact元素，并简化XPath
	private String optimizeXPath(String item, List<XdmNode> root,
			XdmNode ifLocalNode) {
		// Alternatives, wildcards and arithmetic are left untouched because the rewrite only
		// handles a leading "//concept" step.
		if (item.contains("||")
				|| item.contains("*")
				|| item.contains("+")
				|| item.contains(" - ")) {
			return item;
		}

		if (!item.startsWith("//")) {
			return item;
		}

		item = item.substring(2);
		int pos = StringUtils.indexOfAny(item, new char[] { '[', '/' });
		if (pos == -1) {
			return "//" + item;
		}
		String ld = item.substring(0, pos);
		XbrlConcept concept = dts.getConcept(ld);
		if (concept != null) {
			List<Fact> facts = _allFacts.get(concept.getQName());
			if (facts == null) {
				return "//" + item;
			}
			if (facts.isEmpty()) {
				return "//" + item;
			}
			// "//c[pred]" becomes ".[pred]" and "//c/rest" becomes "rest". In both cases the
			// evaluation roots are replaced by the existing facts of c, which avoids a descendant
			// scan of the whole instance.
			switch (item.charAt(pos)) {
			case '[':
				item = "." + item.substring(pos);
				break;
			case '/':
				item = item.substring(pos + 1);
				break;
			default:
				return "//" + item;
			}
			
			root.clear();
			for (Fact fact : facts) {
				root.add(fact);
			}

			return item;
		} else {
			return "//" + item;
		}
	}

	private List<Item> selectContextItems(ConfigColumn column, MapItemType map, String origin,
			Context ccn, XdmNode factNode, boolean isSeries) {
		List<Item> list = new ArrayList<Item>();
		if (ccn == null) {
			return list;
		}
		
		try {
			if (isSeries) {
				List<Item> items = findChildFacts(origin, factNode, isSeries);
				for (Item item : items) {
					list.add(item);
				}
			}

			if (list.isEmpty()) {
				String xpath = origin;
				List<XdmNode> rootNode = new ArrayList<XdmNode>();
				rootNode.add(factNode);
				if (column != null && column.supportXPathOptimize(map)
						&& xpath.startsWith("//") && factNode == instance) {
					// 通过concept_name又成为elementName，找到对应的fact元素，并简化XPath
					xpath = optimizeXPath(xpath, rootNode, factNode);
				}

				for (XdmNode fn : rootNode) {
					ItemSequence rs = fn.selectItems(xpath, nsContext);
					while (rs.moveToNextItem()) {
						if (rs.isNode()) {
							Node node = rs.getNode();
							if (node instanceof Fact) {
								list.add(node);
							} else {
								list.add(node);
							}
						} else {
							Item item = rs.getCurrentItem();
							list.add(item);
						}
					}
				}
			}

			// 过滤context
			for (int i = list.size() - 1; i > -1; i--) {
				Item item = list.get(i);
				if (item instanceof Fact) {
					Fact fact = (Fact) item;
					if (fact.getContext() != null) {
						if (!fact.getContext().XdtEqual2(ccn)) {
							list.remove(i);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private List<Item> selectItemsInContext(String item, Context ccn,
			XdmNode factNode, MapItemType rule) {
		List<Item> items = new ArrayList<Item>();
		if (ccn == null) {
			return items;
		}
		
		try {
			ItemSequence rs = factNode.selectItems(item, nsContext);
			while (rs.moveToNextItem()) {
				if (rs.isNode()) {
					Node node = rs.getNode();
					if (node instanceof Fact) {
						Fact fact = (Fact) node;
						if (fact.getContext() != null) {
							if (dimensionsMatch(fact.getContext(), ccn, rule.getDynamicAxis(), rule.getFixedAxis())) {
								if (!fact.isNil()) {
									items.add(fact);
								}
							}
						}
					} else {
						items.add(node);
					}
				} else {
					Item obj = rs.getCurrentItem();
					items.add(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return items;
	}

	private List<Fact> findFacts(QName conceptName, XdmNode factNode,
			boolean parentWorking) {
		List<Fact> rows = _allFacts.get(conceptName);
		List<Fact> rows2 = null;
		if (parentWorking == false) {
			if (rows == null || rows.size() <= 0) {
				return rows2;
			}

			for (Fact fact : rows) {
				if (fact.getParent() == factNode
						|| fact.getParent().getParent() == factNode) {
					if (!fact.isNil()) {
						if (rows2 == null) {
							rows2 = new ArrayList<Fact>();
						}
						rows2.add(fact);
					}
				}
			}
		} else {
			if (rows == null || rows.size() <= 0) {
				return rows2;
			}

			for (Fact fact : rows) {
				XdmElement pe = factNode.getParent();
				if (fact.getParent() == pe
						|| (pe != null && fact.getParent() == pe.parent())) {
					if (!fact.isNil()) {
						if (rows2 == null) {
							rows2 = new ArrayList<Fact>();
						}
						rows2.add(fact);
					}
				}
			}
		}

		return rows2;
	}

	private List<Fact> findFactsInContext(QName qname, Context ccn,
			XdmNode factNode, boolean parentOnSame, ConfigTable table) {
		if (ccn == null) {
			return null;
		}
		
		List<Fact> rows = _allFacts.get(qname);
		List<Fact> rows2 = null;
		if (parentOnSame == false) {
			if (rows == null || rows.size() <= 0) {
				return rows2;
			}

			// For concepts with at least 100 facts, the row node's direct children are scanned
			// instead of every fact of the concept. This path then finds only direct children, not
			// grandchildren.
			if (rows.size() >= 100 && factNode.getParent() != null) {
				for (XdmNode cn = factNode.firstChild(); cn != null; cn = cn.nextSibling()) {
					if (cn instanceof Fact) {
						Fact fact = (Fact) cn;
						if (fact == null) {
							continue;
						}
						if (qname.equals(fact.getNodeName()) == false) {
							continue;
						}
						
						if (fact.getContext() == null) {
							continue;
						}
						
						if (fact.getContext().isXdtEqual(ccn) == false) {
							continue;
						}
						
						if (!fact.isNil()) {
							if (rows2 == null) {
								rows2 = new ArrayList<Fact>();
							}
							rows2.add(fact);
						}
					}
				}
			} else {
				for (Fact fact : rows) {
					if (fact.getParent() == factNode
							|| fact.getParent().getParent() == factNode) {
						if (fact.getContext() == null) {
							continue;
						}

						if (fact.getContext().isXdtEqual(ccn)) {
							if (!fact.isNil()) {
								if (rows2 == null) {
									rows2 = new ArrayList<Fact>();
								}
								rows2.add(fact);
							}
						}
					}
				}
			}
		} else {
			if (rows == null || rows.size() <= 0) {
				return rows2;
			}

			for (Fact fact : rows) {
				XdmElement pe = factNode.getParent();
				// For serial tables, facts whose grandparent is the row node's parent also match.
				if (fact.getParent() == pe
						|| (pe != null && fact.getParent() == pe.parent())
						|| (table != null && table.isSerialConcept() && (((fact
								.getParent() != null && fact.getParent()
								.getParent() == pe) || fact.getParent() == pe)))) {
					if (fact.getContext() == null) {
						continue;
					}

					if (fact.getContext().isXdtEqual(ccn)) {
						if (!fact.isNil()) {
							if (rows2 == null) {
								rows2 = new ArrayList<Fact>();
							}
							rows2.add(fact);
						}
					}
				}
			}
		}

		return rows2;
	}

	private List<Fact> findChildFacts(QName conceptName, XdmNode factNode) {
		List<Fact> rows = _allFacts.get(conceptName);
		List<Fact> rows2 = null;

		if (rows == null || rows.size() <= 0) {
			return rows2;
		}

		for (Fact fact : rows) {
			if (!fact.isNil() && fact.getParent() == factNode) {
				if (rows2 == null) {
					rows2 = new ArrayList<Fact>();
				}
				rows2.add(fact);
			}
		}
		return rows2;
	}

	private List<Fact> findChildFactsInContext(QName qname, Context ccn,
			XdmNode factNode, MapItemType rule) {
		if (ccn == null) {
			return null;
		}
		
		List<Fact> rows = _allFacts.get(qname);
		List<Fact> rows2 = null;
		if (rows == null || rows.size() <= 0) {
			return rows2;
		}

		for (Fact fact : rows) {
			if (fact.isNil() || fact.getParent() != factNode) {
				continue;
			}
			
			if (fact.getContext() == null) {
				continue;
			}
			
			if (dimensionsMatch(fact.getContext(), ccn, rule.getDynamicAxis(), rule.getFixedAxis())) {
				if (rows2 == null) {
					rows2 = new ArrayList<Fact>();
				}
				rows2.add(fact);
			}
		}
		return rows2;
	}

	/**
	 * ctx1 must carry exactly the dimensions required by ctx2. Dimensions listed in allowed are
	 * not checked. A dimension in ctx2 with no members is skipped. Only the first member of each
	 * dimension is compared. After removing allowed and ignored dimensions, ctx1 must have no
	 * dimensions left over.
	 */
	private boolean dimensionsMatch(Context ctx1, Context ctx2, QName[] allowed,
			QName[] ignored) {
		if (ctx1 == ctx2) {
			return true;
		}
		
		// Non-dimensional parts such as entity and period must be equal before dimensions are
		// compared.
		if (ctx1.nonXdtEqual(ctx2) == false) {
			return false;
		}
		
		Map<QName, MemberElement[]> dc = new HashMap<QName, MemberElement[]>(ctx1.getDimensionContents());
		
		for (Map.Entry<QName, MemberElement[]> item: ctx2.getDimensionContents().entrySet()) {
			if (ArrayUtil.indexOf(allowed, item.getKey()) != -1) {
				continue;
			}
			
			if (item.getValue() == null || item.getValue().length == 0) {
				continue;
			}
			
			MemberElement[] tmp = dc.get(item.getKey());
			if (tmp == null || tmp.length == 0) {
				return false;
			}
			
			if (tmp[0].SEqual2(item.getValue()[0])) {
				continue;
			}
			
			return false;
		}
		
		for (QName qname : allowed) {
			dc.remove(qname);
		}
		
		for (QName qname : ignored) {
			dc.remove(qname);
		}
		
		if (dc.size() == 0) {
			return true;
		}
		
		return false;
	}

	void createStdContexts() {
		ContextBuilder cb = getContextBuilder();
		ctxIdThisPeriod = cb.createPeriodContext(ctx.getReportStartDate(),
				ctx.getReportEndDate());
		ctxIdThisPeriodEnd = cb
				.createPeriodContext(null, ctx.getReportEndDate());
	}

	/**
	 * 系列元素：按父节点路径及序号后缀(1,2,3...)收集行
	 */
	private void collectSerialRows(ConfigTable table, List<Item> rows) {
		rows.clear();
		// rowConcept is split at its last '/'. The part before it selects parent elements, always
		// searched descendant-wise from the instance. The part after it names the row concept.
		// With no '/', the instance itself is the only parent.
		int pos = table.rowConcept.lastIndexOf("/");
		List<Object> parents = new ArrayList<Object>();
		parents.add(instance);
		if (pos != -1) {
			try {
				String xpath = table.rowConcept.substring(0, pos);
				if (!StringUtils.startsWith(xpath, ".//")) {
					xpath = ".//" + xpath;
				}
				Expression expr = ctx.getCompiledExpression(xpath, new ColumnContext(this, null));
				if (expr != null) {
					try {
						ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(expr);
						for (QName var : vars) {
							if (var.equals(XdbContext.valueName)) {
								// 通用表达式，该变量不允许。
							} else if (XdbContext.endDateName.equals(var)
									|| XdbContext.reportEndDateName.equals(var)) {
								expr.bindVariable(var, new SingleString(ctx.getReportEndDate()));
							} else if (XdbContext.reportTypeName.equals(var)) {
								expr.bindVariable(var, new SingleString(ctx.getReportType()));
							} else if (XdbContext.stockCodeName.equals(var)) {
								expr.bindVariable(var, new SingleString(ctx.getStockCode()));
							} else if (XdbContext.customFactsName.equals(var)) {
								expr.bindVariable(var, getCustomFacts());
							} else {
								ItemSequence seq = null;
								Item obj = ctx.getItem(var);
								if (obj != null) {
									if (obj instanceof ItemSequence) {
										seq = (ItemSequence) obj;
									} else {
										ResultSequence rs = new ResultSequence();
										rs.addItem(obj);
										seq = rs;
									}
								}
								if (seq == null) {
									seq = new ResultSequence();
								}
								expr.bindVariable(var, seq);
							}
						}
						List<Object> found = new ArrayList<Object>();
						for (Object focus : parents) {
							expr.setCurrentItem(focus instanceof XdmNode ? (XdmNode) focus : instance);
							ItemSequence ss = expr.evaluate();
							while (ss.moveToNextItem()) {
								if (ss.isNode()) {
									XdmNode node = (XdmNode) ss.getNode();
									if (node instanceof XdmElement) {
										found.add((XdmElement) node);
									} else {
										log.warn("系列元素父节点提取失败：" + ss + " xpath=" + xpath);
									}
								} else {
									log.warn("系列元素父节点提取失败：" + ss + " xpath=" + xpath);
								}
							}
						}
						parents = found;
					} catch (CompilationException e) {
						log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
					} catch (EvaluationException e) {
						log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
					}
				} else {
					log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		String conceptName = table.rowConcept.substring(pos + 1);
		XbrlConcept cnp = findConcept(conceptName);
		QName qname = cnp != null ? cnp.getQName() : null;
		if (qname == null) {
			XQName xname = activeConfigFile.workbookMapping.tryNamespaceURI(conceptName);
			qname = xname != null ? xname.getIQName() : null;
		}
		if (qname == null) {
			return;
		}
		List<Fact> facts = _allFacts.get(qname);
		if (facts == null) {
			return;
		}
		if (rows == null) {
			rows = new ArrayList<Item>();
		}
		for (Fact fact : facts) {
			if (parents.contains(fact.getParent())) {
				rows.add(fact);
			}
		}
		// A row concept ending in "1" is treated as the first of a numbered series. Siblings "2",
		// "3", … are probed until one is not found. For example, ending in "1" leads to a probe of
		// "…2", then "…3".
		if (conceptName.endsWith("1")) {
			String baseName = conceptName.substring(0, conceptName.length() - 1);
			int seqNo = 2;
			while (true) {
				String seqName = baseName + seqNo;
				XbrlConcept seqConcept = findConcept(seqName);
				// When a series member is not found under its given prefix, the prefix of the
				// extension target namespace is tried in its place.
				if (seqConcept == null && !StringUtils.isEmpty(getTargetNamespace())) {
					String prefix = instance.getPrefixOfNamespace(getTargetNamespace());
					int colon = seqName.indexOf(":");
					seqConcept = findConcept(colon != -1 && !StringUtils.isEmpty(prefix)
							? prefix + seqName.substring(colon) : null);
				}
				if (seqConcept == null) {
					return;
				}
				List<Fact> seqFacts = _allFacts.get(seqConcept.getQName());
				if (seqFacts != null) {
					for (Fact fact : seqFacts) {
						if (parents.contains(fact.getParent())) {
							rows.add(fact);
							continue;
						}
						XdmElement parent = fact.getParent();
						// A series member whose parent is itself a fact is also kept when that
						// parent contains the parent of any other member of the same series.
						if (parent instanceof Fact) {
							for (Fact other : seqFacts) {
								if (parent.contains(other.getParent())) {
									rows.add(fact);
									break;
								}
							}
						}
					}
				}
				seqNo++;
			}
		}
	}

	/**
	 * 按配置表逐行计算各列的值并写入缓存表
	 */
	private void fillTable(ConfigTable table, WorkbookConfigLoader configFile, CacheTable cacheTable) {
		cacheTable.addSysDateColumns(table);
		List rows = new ArrayList(_rootFocus);
		if (table.isSerialConcept() && !StringUtils.isEmpty(table.getRowConcept())) {
			collectSerialRows(table, rows);
		} else if (!StringUtils.isEmpty(table.getRowConcept())) {
			if (!table.rowConcept.contains("/") && !table.rowConcept.contains("[")) {
				XbrlConcept cnp = findConcept(table.rowConcept);
				QName qname = cnp != null ? cnp.getQName() : null;
				if (qname == null) {
					XQName xname = activeConfigFile.workbookMapping.tryNamespaceURI(table.rowConcept);
					qname = xname != null ? xname.getIQName() : null;
				}
				if (qname == null) {
					return;
				}
				List<Fact> facts = _allFacts.get(qname);
				if (facts == null) {
					return;
				}
				rows = new ArrayList();
				rows.addAll(facts);
			} else {
				List found = new ArrayList();
				try {
					Expression expr = ctx.getCompiledExpression(table.rowConcept, new ColumnContext(this, null));
					if (expr != null) {
						try {
							ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(expr);
							for (QName var : vars) {
								if (var.equals(XdbContext.valueName)) {
									// 通用表达式，该变量不允许。
								} else if (XdbContext.endDateName.equals(var)
										|| XdbContext.reportEndDateName.equals(var)) {
									expr.bindVariable(var, new SingleString(ctx.getReportEndDate()));
								} else if (XdbContext.reportTypeName.equals(var)) {
									expr.bindVariable(var, new SingleString(ctx.getReportType()));
								} else if (XdbContext.stockCodeName.equals(var)) {
									expr.bindVariable(var, new SingleString(ctx.getStockCode()));
								} else if (XdbContext.customFactsName.equals(var)) {
									expr.bindVariable(var, getCustomFacts());
								} else {
									ItemSequence seq = null;
									Item obj = ctx.getItem(var);
									if (obj != null) {
										if (obj instanceof ItemSequence) {
											seq = (ItemSequence) obj;
										} else {
											ResultSequence rs = new ResultSequence();
											rs.addItem(obj);
											seq = rs;
										}
									}
									if (seq == null) {
										seq = new ResultSequence();
									}
									expr.bindVariable(var, seq);
								}
							}
							for (Object focus : rows) {
								expr.setCurrentItem(focus instanceof XdmNode ? (XdmNode) focus : instance);
								ItemSequence ss = expr.evaluate();
								while (ss.moveToNextItem()) {
									if (ss.isNode()) {
										found.add((XdmNode) ss.getNode());
									} else {
										found.add(ss.getCurrentItem());
									}
								}
							}
							rows = found;
						} catch (CompilationException e) {
							log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
						} catch (EvaluationException e) {
							log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
						}
					} else {
						log.error(table.getUniqueKey() + "." + " Expr:" + table.rowConcept);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		int periodCount = 1;
		PeriodRefConfig periodRefConfig = table.getPeriodRefConfig();
		PeriodRefContext periodContext = null;
		if (periodRefConfig != null) {
			periodContext = new PeriodRefContext(periodRefConfig);
			for (String itemConcept : periodContext.getItemConcepts()) {
				XbrlConcept cnp = dts.getConcept(itemConcept);
				if (cnp != null) {
					List<Fact> facts = _allFacts.get(cnp.getQName());
					if (facts != null) {
						for (Fact fact : facts) {
							Context factContext = fact.getContext();
							if (factContext != null) {
								Pair<String, String> period = factContext.getPeriodDuration();
								if (period != null) {
									if (!StringUtils.isEmpty(period.getKey())) {
										// Duration facts register their end date together with the
										// fact. Instant facts register their date alone.
										periodContext.addPeriodEndDate(period.getValue(), fact);
										continue;
									}
									periodContext.addPeriodDate(period.getValue());
								}
							}
						}
					}
				}
			}
			periodContext.parse();
			// Each row is emitted once per period date found, and at least once when no dates are
			// found.
			periodCount = Math.max(1, periodContext.getPeriodDates().size());
		}

		boolean traceEnabled = ctx.traceLeaking;
		for (Item item : (List<Item>) rows) {
			XdmNode node = item instanceof XdmNode ? (XdmNode) item : instance;
			ctx.putItem(IQName.get("ROW_VALUE"), item);
			for (int p = 0; p < periodCount; p++) {
				if (periodContext != null) {
					if (p < periodContext.getPeriodDates().size()) {
						ctx.putString(IQName.get(periodContext.getDataPeriod()), periodContext.getPeriodDates().get(p));
					} else {
						ctx.putString(IQName.get(periodContext.getDataPeriod()), (String) null);
					}
				}
				// columnValues is rebuilt for every row and period and read by writeRecords,
				// expandDimensions and expandOptionalDimensions. It must not be reused across
				// iterations.
				columnValues = new XdbValue[table.columns.size()];
				int columnCount = table.columns.size();
				for (int c = 0; c < columnCount; c++) {
					ConfigColumn column = table.columns.get(c);
					if (column.getItem() != null) {
						if (column.getItem() instanceof MapItemType) {
							MapItemType mapItem = column.getItem();
							column.setLineSeperator(mapItem.getRowSeparator());
							XdbValue value = resolveColumnValue(column, mapItem, table, configFile, node);
							XdbValue resolved;
							if (value == null) {
								resolved = new FactValue(null, new ColumnContext(this, column));
							} else {
								if (traceEnabled && value != null) {
									value.applyResults(ctx.xdbResults);
								}
								resolved = resolveBlobValue(value, column);
							}
							columnValues[c] = resolved;
						} else {
							System.out.println(column.getColumnName() + "-- " + column.toString()
									+ " 配置错误: " + column.getItem().getMapType());
							columnValues[c] = new StringValue(null).setColumn(column);
						}
					} else if (column.cellValue != null && column.cellValue.startsWith("$")) {
						String varName = column.cellValue.substring(1).trim();
						String varValue = ctx.getResolvedValue(IQName.get(varName));
						columnValues[c] = new StringValue(varValue).setColumn(column);
					} else if (column.cellValue != null && column.cellValue.startsWith("#")) {
						String rowNum = column.cellValue.substring(1).trim();
						columnValues[c] = new StringValue(rowNum).setColumn(column);
						cacheTable.initRowNum(column.getColumnName(), Int32.parse(rowNum, 990));
					} else {
						String text = column.cellValue;
						// SYSDATE and TRUNC(SYSDATE) are evaluated per row, as the local date-time
						// or the local date.
						if ("SYSDATE".equalsIgnoreCase(text)) {
							Date date = new Date();
							text = sdfDateTime.format(date);
						} else if ("TRUNC(SYSDATE)".equalsIgnoreCase(text)) {
							Date date = new Date();
							text = sdf.format(date);
						}
						columnValues[c] = new StringValue(text).setColumn(column);
					}
				}
				writeRecords(table, configFile, cacheTable);
			}
		}
	}

	private ResultSequence getCustomFacts() {
		if (_customFacts == null) {
			_customFacts = new ResultSequence();
			try {
				String targetNS = getTargetNamespace();
				if (!StringUtils.isEmpty(targetNS)) {
					NamespaceContext nc = new NamespaceContext();
					nc.addMapping("user", targetNS);
					nc.addMapping("xbrli", "http://www.xbrl.org/2003/instance");
					ItemSequence rs = instance.selectItems("/xbrli:xbrl//user:*", nc);
					while (rs.moveToNextItem()) {
						if (rs.isNode()) {
							Node node = rs.getNode();
							if (node instanceof Fact) {
								_customFacts.addItem(node);
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("get customFacts:", e);
			}
		}
		return _customFacts;
	}

	/**
	 * 查找与实体标识匹配的扩展分类标准命名空间
	 */
	private String getTargetNamespace() {
		if (_targetNS != null) {
			return _targetNS;
		}
		String targetNS = null;
		String scheme = null;
		String identifier = null;
		Iterator<Context> it = getContexts().iterator();
		if (it.hasNext()) {
			Context context = it.next();
			scheme = context.getIdentifierScheme();
			identifier = context.getIdentifierValue();
		}
		// The extension namespace is the schemaRef target namespace that starts with the first
		// context's identifier scheme and contains its identifier. Only the leading schemaRef
		// elements are examined.
		if (scheme != null) {
			for (XdmNode cn = instance.getFirstChild(); cn != null; cn = cn.getNextSibling()) {
				if (cn.isElement()) {
					if (!(cn instanceof SchemaRef)) {
						break;
					}
					String href = ((SchemaRef) cn).getAbosoluteHref();
					TaxonomySet ownerDTS = instance.getOwnerDTS();
					if (ownerDTS != null) {
						IXbrlDocument document = ownerDTS.getDocument(href);
						if (document instanceof XbrlSchema) {
							String ns = ((XbrlSchema) document).getTargetNamespace();
							if (!StringUtils.isEmpty(ns) && ns.startsWith(scheme)
									&& ns.contains(identifier)) {
								targetNS = ns;
								break;
							}
						}
					}
				}
			}
		}
		// A miss is cached as "" so the search runs once, yet this call returns null and later
		// calls return "".
		_targetNS = targetNS == null ? "" : targetNS;
		return targetNS;
	}

	/**
	 * BLOB列：按值解析引用的文件并读取内容
	 */
	private XdbValue resolveBlobValue(XdbValue value, ConfigColumn column) {
		if (value != null && column != null && column.isBlob()) {
			String href = value.getTextAt(0);
			if (StringUtils.isEmpty(href)) {
				return new BinaryValue(null).withColumn(column);
			}
			XbrlUrlResolver resolver = ctx.xbrlInstance.getOwnerDTS().getHandlerContext().getXmlResolver();
			URI uri;
			URI base;
			try {
				uri = resolver.resolveUri(ctx.xbrlInstance.getOwnerDocument().getDocUri(), href);
				base = resolver.resolveUri(ctx.xbrlInstance.getOwnerDocument().getDocUri(), ".");
			} catch (Throwable e) {
				return value;
			}
			// BLOB references are read only from the instance document's folder or below it.
			// Anything else yields an empty BLOB instead of file contents.
			if (!isUnderBase(base, uri)) {
				log.warn("BLOB href outside of document folder: " + href);
				return new BinaryValue(null).withColumn(column);
			}
			String location = uri.toString();
			InputSource source = resolver.resolveEntity("", location, location);
			if (source != null) {
				byte[] bytes = IOHelper.toBytes(source.getByteStream());
				return new BinaryValue(bytes).withColumn(column);
			}
			return new BinaryValue(null).withColumn(column);
		}
		return value;
	}

	/**
	 * 判断引用的地址是否位于报文所在目录之下
	 */
	private static boolean isUnderBase(URI base, URI target) {
		if (base == null || target == null) {
			return false;
		}
		// relativize returns the target unchanged when it is not under the base, so an absolute or
		// opaque result means the reference points outside the document folder.
		URI rel = base.normalize().relativize(target.normalize());
		if (rel.isAbsolute() || rel.isOpaque()) {
			return false;
		}
		String path = rel.getPath();
		if (path == null || path.startsWith("/") || path.startsWith("\\")) {
			return false;
		}
		// Any ".." segment, split on either slash kind, counts as escaping the base. For example,
		// "a/../../x" is rejected even if it would normalize back inside.
		for (String seg : path.split("[/\\\\]")) {
			if ("..".equals(seg)) {
				return false;
			}
		}
		return true;
	}

	private void writeRecords(ConfigTable table, WorkbookConfigLoader configFile, CacheTable cacheTable) {
		RecordContext context = new RecordContext(this, table);
		if (table.checkDimensions(configFile)) {
			XdbRecord[] recs = expandDimensions(table, configFile);
			// Every emitted record adds to rowCount, which later goes to the report info update.
			if (recs != null && recs.length > 0) {
				if (table.hasFallbackValue()) {
					applyFallbacks(table, configFile, recs);
				}
				ctx.rowCount += recs.length;
				writer.buildInsertStatements(table, recs, ctx, cacheTable);
			}
		} else if (!table.hasDynamicOccFor(configFile)) {
			XdbRecord rec = new XdbRecord(this.columnValues.length);
			for (XdbValue value : this.columnValues) {
				if (value != null) {
					value.bindRow(rec);
				}
				rec.values.add(value);
			}
			if (rec.isValid(context)) {
				ctx.rowCount++;
				XdbRecord[] recs = { rec };
				// Row splitting applies only to the non-dimensional path. The separator split runs
				// before sequence expansion because both address records by colIndex and
				// rowIndex.
				if (table.hasSequenceBinding()) {
					recs = splitRows(recs, table);
				}
				if (table.hasFallbackValue()) {
					applyFallbacks(table, configFile, recs);
				}
				writer.buildInsertStatements(table, recs, ctx, cacheTable);
			}
		} else {
			XdbRecord[] recs = expandOptionalDimensions(table, configFile);
			if (recs != null && recs.length > 0) {
				if (table.hasFallbackValue()) {
					applyFallbacks(table, configFile, recs);
				}
				ctx.rowCount += recs.length;
				writer.buildInsertStatements(table, recs, ctx, cacheTable);
			}
		}
	}

	/**
	 * 将绑定为序列的列值展开为多行
	 */
	private XdbRecord[] expandBoundSequences(XdbRecord[] recs, ConfigTable table, ConfigColumn column) {
		List<XdbRecord> result = new ArrayList<XdbRecord>();
		int columnIndex = table.columns.indexOf(column);
		if (columnIndex == -1) {
			return recs;
		}
		String ref = "$" + column.getColumnName();
		for (int r = 0; r < recs.length; r++) {
			XdbRecord rec = recs[r];
			XdbValue value = rec.getValue(columnIndex);
			if (value != null) {
				ItemSequence seq = value.getItems();
				try {
					if (seq == null || seq.countItems() == 0L) {
						result.add(rec);
						continue;
					}
				} catch (EvaluationException e) {
					log.error("no bindSequence is empty?", e);
				}
				List<Item> items = new ArrayList<Item>();
				if (seq != null) {
					try {
						while (seq.moveToNextItem()) {
							items.add(seq.getCurrentItem());
						}
						seq.moveTo(0L);
					} catch (EvaluationException e) {
						log.error("no bindSequence rows", e);
					}
				}
				// Row r of the bound sequence goes to the record with the same group and rowIndex
				// r, created as a copy when missing. In copies, other computed columns are blanked
				// so their values are not repeated.
				for (int row = 0; row < items.size(); row++) {
					XdbRecord target = null;
					for (XdbRecord candidate : recs) {
						if (candidate.colIndex == rec.colIndex && candidate.rowIndex == row) {
							target = candidate;
							break;
						}
					}
					if (target == null) {
						for (XdbRecord candidate : result) {
							if (candidate.colIndex == rec.colIndex && candidate.rowIndex == row) {
								target = candidate;
								break;
							}
						}
					}
					if (target == null) {
						if (row != 0) {
							target = rec.copy();
							target.rowIndex = row;
							for (int c = 0; c < table.columns.size(); c++) {
								ConfigColumn other = table.columns.get(c);
								MapItemType type = other.getItem() instanceof MapItemType ? other.getItem() : null;
								if (type != null && type.getProcessExpr() != null && !type.isBindAsSequence()
										&& !type.getProcessExpr().equals(ref)) {
									target.setValue(c, new StringValue(""));
								}
							}
						} else {
							target = rec;
						}
					}
					if (!result.contains(target)) {
						result.add(target);
					}
					for (int c = 0; c < table.columns.size(); c++) {
						ConfigColumn other = table.columns.get(c);
						MapItemType type = other.getItem() instanceof MapItemType ? other.getItem() : null;
						if (type != null && type.getProcessExpr() != null && !type.isBindAsSequence()
								&& type.getProcessExpr().equals(ref)) {
							try {
								String text = items.get(row).getString();
								target.setValue(c, new StringValue(text));
							} catch (EvaluationException e) {
								log.error("no bindSequence col.setValue", e);
							}
						}
					}
				}
			} else {
				result.add(rec);
			}
		}
		if (result.size() == 0) {
			return recs;
		}
		return result.toArray(new XdbRecord[result.size()]);
	}

	/**
	 * 按行分隔符和列分隔符拆分列值
	 */
	private XdbRecord[] splitBySeparator(XdbRecord[] recs, ConfigTable table, ConfigColumn column) {
		List<XdbRecord> result = new ArrayList<XdbRecord>();
		int columnIndex = table.columns.indexOf(column);
		if (columnIndex == -1) {
			return recs;
		}
		String ref = "$" + column.getColumnName() + "[";
		MapItemType mapItem = column.getItem();
		for (int r = 0; r < recs.length; r++) {
			XdbRecord rec = recs[r];
			XdbValue value = rec.getValue(columnIndex);
			if (value == null) {
				result.add(rec);
			} else {
				String text = value.toString();
				if (!StringUtils.isEmpty(text)) {
					for (char sep : mapItem.getRowSeparator().toCharArray()) {
						// Trailing separators are trimmed before splitting, so "a;b;" yields 2
						// lines, not 3. The outer loop trims at most one occurrence per separator
						// character.
						if (text.charAt(text.length() - 1) == sep) {
							text = text.substring(0, text.length() - 1);
							if (StringUtils.isEmpty(text)) {
								break;
							}
						}
					}
					if (StringUtils.isEmpty(text)) {
						result.add(rec);
						continue;
					}
					String[] lines = StringUtils.splitPreserveAllTokens(text, mapItem.getRowSeparator());
					for (int row = 0; row < lines.length; row++) {
						XdbRecord target = null;
						for (XdbRecord candidate : recs) {
							if (candidate.colIndex == rec.colIndex && candidate.rowIndex == row) {
								target = candidate;
								break;
							}
						}
						if (target == null) {
							for (XdbRecord candidate : result) {
								if (candidate.colIndex == rec.colIndex && candidate.rowIndex == row) {
									target = candidate;
									break;
								}
							}
						}
						if (target == null) {
							if (row != 0) {
								target = rec.copy();
								target.rowIndex = row;
								for (int c = 0; c < table.columns.size(); c++) {
									ConfigColumn other = table.columns.get(c);
									MapItemType type = other.getItem() instanceof MapItemType ? other.getItem() : null;
									if (type != null && type.getProcessExpr() != null) {
										String processExpr = type.getProcessExpr();
										if (processExpr.startsWith("$__") && !processExpr.startsWith(ref)
												&& processExpr.endsWith("]")) {
											target.setValue(c, new StringValue(""));
										}
									}
								}
							} else {
								target = rec;
							}
						}
						if (!result.contains(target)) {
							result.add(target);
						}
						String[] cells;
						if (!StringUtils.isEmpty(mapItem.getColumnSeparator())) {
							cells = StringUtils.splitPreserveAllTokens(lines[row], mapItem.getColumnSeparator());
						} else {
							cells = new String[] { lines[row] };
						}
						for (int c = 0; c < table.columns.size(); c++) {
							ConfigColumn other = table.columns.get(c);
							MapItemType type = other.getItem() instanceof MapItemType ? other.getItem() : null;
							if (type != null && type.getProcessExpr() != null && type.getProcessExpr().startsWith(ref)) {
								// A column expression "$COL[n]" takes the 1-based cell n of each
								// line. For example, "$COL[2]" on "x,y,z" with separator "," gives
								// "y". When n ≤ 0 or the cell is missing, the result is "".
								int cellIndex = Int32.parse(type.getProcessExpr()
										.substring(ref.length(), type.getProcessExpr().length() - 1).trim(), -1);
								if (cellIndex > 0) {
									cellIndex--;
									String cell = cellIndex < cells.length ? cells[cellIndex] : null;
									String cellText = cell != null ? cell.trim() : "";
									target.setValue(c, new StringValue(cellText));
								} else {
									target.setValue(c, new StringValue(""));
								}
							}
						}
					}
					continue;
				}
				result.add(rec);
			}
		}
		if (result.size() == 0) {
			return recs;
		}
		return result.toArray(new XdbRecord[result.size()]);
	}

	private XdbRecord[] splitRows(XdbRecord[] recs, ConfigTable table) {
		// Records without a group each become their own group, with row 0 as the original record.
		for (int r = 0; r < recs.length; r++) {
			if (recs[r].colIndex == -1) {
				recs[r].colIndex = r;
				recs[r].rowIndex = 0;
			}
		}
		for (ConfigColumn column : table.columns) {
			if (column.getItem() != null && column.getItem() instanceof MapItemType
					&& !StringUtils.isEmpty(column.getItem().getRowSeparator())) {
				recs = splitBySeparator(recs, table, column);
			}
		}
		List<ConfigColumn> boundColumns = null;
		for (ConfigColumn column : table.columns) {
			if (column.getItem() != null && column.getItem() instanceof MapItemType && !column.getItem().isBindAsSequence()) {
				String processExpr = column.getItem().getProcessExpr();
				if (!StringUtils.isEmpty(processExpr) && processExpr.startsWith("$")) {
					ConfigColumn bound = table.getColumn(processExpr.substring(1));
					if (bound != null) {
						if (boundColumns == null) {
							boundColumns = new ArrayList<ConfigColumn>();
						}
						if (!boundColumns.contains(bound)) {
							boundColumns.add(bound);
						}
					}
				}
			}
		}
		if (boundColumns != null) {
			for (ConfigColumn column : boundColumns) {
				recs = expandBoundSequences(recs, table, column);
			}
			return recs;
		}
		return recs;
	}

	/**
	 * 按维度成员组合展开纪录
	 */
	private XdbRecord[] expandDimensions(ConfigTable table, WorkbookConfigLoader configFile) {
		RecordContext context = new RecordContext(this, table);
		QName[] dims = QName.EmptyArray;
		for (ConfigColumn column : table.columns) {
			QName[] colDims = column.getDynamicAxis2();
			if (colDims != null && colDims.length > 0) {
				for (QName dim : colDims) {
					if (ArrayUtil.indexOf(dims, dim) == -1) {
						dims = ArrayUtil.append(dims, dim, QName.class);
					}
				}
			}
		}
		List<XdbRecord> records = new ArrayList<XdbRecord>();
		int columnCount = table.columns.size();
		for (QName dim : dims) {
			HashSet<XdbFilter> members = new HashSet<XdbFilter>();
			for (int i = 0; i < columnCount; i++) {
				XdbValue value = columnValues[i];
				if (value != null && !value.isReadOnly() && table.columns.get(i).hasDynamicAxis(dim)) {
					value.collectNames(dim, members);
				}
			}
			if (members.size() != 0) {
				// Records form the cross product of dimension members. The first dimension seeds
				// one record per member. Each later dimension sets its first member on the
				// existing record and adds copies for the rest. For example, 2 members × 3 members
				// gives 6 records.
				if (records.size() == 0) {
					for (XdbFilter member : members) {
						XdbRecord rec = new XdbRecord(columnCount);
						rec.putOccurrence(dim, member);
						records.add(rec);
					}
					continue;
				}
				int recordCount = records.size();
				for (int r = 0; r < recordCount; r++) {
					XdbRecord rec = records.get(r);
					int index = -1;
					for (XdbFilter member : members) {
						if (++index == 0) {
							rec.putOccurrence(dim, member);
							continue;
						}
						XdbRecord copy = rec.copy();
						copy.putOccurrence(dim, member);
						records.add(copy);
					}
				}
			}
		}
		for (int i = 0; i < columnCount; i++) {
			XdbValue value = columnValues[i];
			if (value != null && !value.isReadOnly()) {
				ConfigColumn column = table.columns.get(i);
				if (column.getDynamicAxis2().length == 0) {
					for (int r = 0; r < records.size(); r++) {
						XdbRecord rec = records.get(r);
						XdbValue cellValue = value;
						// Fact values are cloned per record because bindRow binds a value to a
						// single record.
						if (value instanceof FactValue || value instanceof FactItemValue) {
							cellValue = (XdbValue) value.clone();
						}
						rec.setValue(i, cellValue);
						if (cellValue != null) {
							cellValue.bindRow(rec);
						}
					}
					continue;
				}
				int recordCount = records.size();
				for (int r = 0; r < recordCount; r++) {
					XdbRecord rec = records.get(r);
					XdbValue cellValue = value.withColumn(rec, column);
					rec.setValue(i, cellValue);
					if (cellValue != null) {
						cellValue.bindRow(rec);
					}
				}
			} else {
				for (int r = 0; r < records.size(); r++) {
					XdbRecord rec = records.get(r);
					XdbValue cellValue = value;
					if (value instanceof FactValue || value instanceof FactItemValue) {
						cellValue = (XdbValue) value.clone();
					}
					rec.setValue(i, cellValue);
					if (cellValue != null) {
						cellValue.bindRow(rec);
					}
				}
			}
		}
		for (int r = records.size() - 1; r > -1; r--) {
			if (!records.get(r).isValid(context)) {
				records.remove(r);
			}
		}
		for (int r = records.size() - 1; r > -1; r--) {
			records.get(r).fillColumns(ctx, table);
		}
		return records.toArray(new XdbRecord[records.size()]);
	}

	/**
	 * 按可选维度成员组合展开纪录，无成员时保留一条空纪录
	 */
	private XdbRecord[] expandOptionalDimensions(ConfigTable table, WorkbookConfigLoader configFile) {
		RecordContext context = new RecordContext(this, table);
		QName[] dims = QName.EmptyArray;
		for (ConfigColumn column : table.columns) {
			QName[] colDims = column.getDynamicNonXDT2();
			if (colDims != null && colDims.length > 0) {
				for (QName dim : colDims) {
					if (ArrayUtil.indexOf(dims, dim) == -1) {
						dims = ArrayUtil.append(dims, dim, QName.class);
					}
				}
			}
		}
		List<XdbRecord> records = new ArrayList<XdbRecord>();
		int columnCount = table.columns.size();
		for (QName dim : dims) {
			HashSet<XdbFilter> members = new HashSet<XdbFilter>();
			for (int i = 0; i < columnCount; i++) {
				XdbValue value = columnValues[i];
				if (value != null && !value.isReadOnly() && table.columns.get(i).hasDynamicNonXDT(dim)) {
					value.collectRefs(dim, members);
				}
			}
			if (members.size() != 0) {
				if (records.size() == 0) {
					for (XdbFilter member : members) {
						XdbRecord rec = new XdbRecord(columnCount);
						rec.putOccurrence(dim, member);
						records.add(rec);
					}
					continue;
				}
				int recordCount = records.size();
				for (int r = 0; r < recordCount; r++) {
					XdbRecord rec = records.get(r);
					int index = -1;
					for (XdbFilter member : members) {
						if (++index == 0) {
							rec.putOccurrence(dim, member);
							continue;
						}
						XdbRecord copy = rec.copy();
						copy.putOccurrence(dim, member);
						records.add(copy);
					}
				}
			} else if (records.size() == 0) {
				records.add(new XdbRecord(columnCount));
			}
		}
		for (int i = 0; i < columnCount; i++) {
			XdbValue value = columnValues[i];
			if (value != null && !value.isReadOnly()) {
				ConfigColumn column = table.columns.get(i);
				if (column.getDynamicNonXDT2().length == 0) {
					for (int r = 0; r < records.size(); r++) {
						XdbRecord rec = records.get(r);
						XdbValue cellValue = value;
						if (value instanceof FactValue || value instanceof FactItemValue) {
							cellValue = (XdbValue) value.clone();
						}
						rec.setValue(i, cellValue);
						// Unlike expandDimensions, there is no null check here. This works only
						// because the enclosing branch requires a non-null value.
						cellValue.bindRow(rec);
					}
					continue;
				}
				int recordCount = records.size();
				for (int r = 0; r < recordCount; r++) {
					XdbRecord rec = records.get(r);
					XdbValue cellValue = value.withColumn(rec, column);
					rec.setValue(i, cellValue);
					if (cellValue != null) {
						cellValue.bindRow(rec);
					}
				}
			} else {
				for (int r = 0; r < records.size(); r++) {
					XdbRecord rec = records.get(r);
					XdbValue cellValue = value;
					if (value instanceof FactValue || value instanceof FactItemValue) {
						cellValue = (XdbValue) value.clone();
					}
					rec.setValue(i, cellValue);
					if (cellValue != null) {
						cellValue.bindRow(rec);
					}
				}
			}
		}
		for (int r = records.size() - 1; r > -1; r--) {
			if (!records.get(r).isValid(context)) {
				records.remove(r);
			}
		}
		for (int r = records.size() - 1; r > -1; r--) {
			records.get(r).fillColumns(ctx, table);
		}
		return records.toArray(new XdbRecord[records.size()]);
	}

	// =====================打包纪录
	private Map<WorkbookMapping, ContextBuilder> _builders = new HashMap<WorkbookMapping, ContextBuilder>();
	private List<Context> contexts;

	List<Context> getContexts() {
		if (contexts == null) {
			contexts = instance.getContexts();
			if (contexts == null) {
				contexts = new ArrayList<Context>();
			}
		}
		return contexts;
	}
	
	private ContextBuilder getContextBuilder() {
		if (_contextBuilder == null) {
			_contextBuilder = new ContextBuilder(this, instance, ctx, activeMapping, getContexts());
			_contextBuilder.setReuseContexts(false);
			_builders.put(activeMapping, _contextBuilder);
		} else if (_contextBuilder.getWorkbookMapping() != activeMapping) {
			ContextBuilder cb = _builders.get(activeMapping);
			if (cb != null) {
				_contextBuilder = cb;
			} else {
				ContextBuilder cb2 = new ContextBuilder(this, instance, ctx, activeMapping, getContexts());
				cb2.setReuseContexts(false);
				_builders.put(activeMapping, cb2);
				_contextBuilder = cb2;
			}
		}
		return _contextBuilder;
	}

	String getCurrentPeriodDurationContextId() {
		return ctxIdThisPeriod;
	}

	String getCurrentPeriodInstantContextId() {
		return ctxIdThisPeriodEnd;
	}

	private void applyFallbacks(ConfigTable table, WorkbookConfigLoader loader, XdbRecord[] recs) {
		int rowCount = recs.length;
		for (int i = 0; i < rowCount; ++i) {
			XdbRecord rec = recs[i];
			try {
				applyFallbackRecord(table, rec);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void applyFallbackRecord(ConfigTable table, XdbRecord rec) {
		List<ConfigColumn> cols = table.columns;
		int columnCount = cols.size();
		
		for (int c = 0; c < columnCount; ++c) {
			
			ConfigColumn col = cols.get(c);
			if (col.getItem() == null) {
				continue;
			}
			
			if (col.getItem().hasFallbackValue() == false) {
				continue;
			}
			
			XdbValue value = rec.values.get(c);
			if (value == null) {
				XdbValue value2 = this.evaluateFallback(c, value, col, table, rec);
				if (value2 != null) {
					rec.values.set(c, value2);
				}
			} else {
				// A read-only value is not replaced. Only its items are swapped for the fallback
				// result.
				if (value.isReadOnly()) {
					XdbValue value2 = this.evaluateFallback(c, value, col, table, rec);
					if (value2 != null && value2 != value) {
						value.items = value2.items;
					}
				}
			}
		}
	}

	private XdbValue evaluateFallback(int columnIndex, XdbValue value, ConfigColumn col,
			ConfigTable table, XdbRecord rec) {
		ColumnContext ctx = new ColumnContext(this, col);
		if (col.getItem() instanceof MapItemType == false) {
			return value;
		}
		
		String origin = col.getItem().getFallbackValue();
		if (StringUtils.isEmpty(origin)) {
			return value;
		}
		
		Expression expr = this.ctx.getCompiledExpression(origin, ctx);
		if (expr == null) {
			log.error(col.getConfigTable().getUniqueKey()
					+ "." + col.getColumnName() + " Compile Expr:" + origin);
		} else {
			try {
				ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(expr);
				for (QName var : vars) {
					if (var.equals(XdbContext.valueName)) {
						// 通用表达式，该变量不允许。
						continue;
					} else if (XdbContext.endDateName.equals(var)
							|| XdbContext.reportEndDateName.equals(var)) {
						expr.bindVariable(var, new SingleString(this.ctx.getReportEndDate()));
					} else if (XdbContext.reportTypeName.equals(var)) {
						expr.bindVariable(var, new SingleString(this.ctx.getReportType()));
					} else if (XdbContext.stockCodeName.equals(var)) {
						expr.bindVariable(var, new SingleString(this.ctx.getStockCode()));
					}
					
					if (rec == null) {
						continue;
					}
					
					// A variable named after a column binds that column's sequence in this record.
					// When the column has no sequence, a resolved context value of the same name
					// is used.
					ItemSequence seq = rec.getSequenceByColumn(var.getLocalPart());
					if (seq == null) {
						// 没有其他有效值时，尝试从行的序号查找
						String tmpValue = this.ctx.getResolvedValue(var);
						if (!StringUtils.isEmpty(tmpValue)) {
							ResultSequence rs = new ResultSequence();
							rs.addItem(new SingleString(tmpValue));
							seq = rs;
						}
					} else if (seq.countItems() == 1) { // 有同把范围的数据时，只有一个值参与多次计算
						seq.moveToNextItem();
						Item item = seq.getCurrentItem();
						if (item == null || StringUtils.isEmpty(item.getString())) {
							seq = null;
						} else {
							if (seq instanceof ResultSequence) {
								((ResultSequence) seq).reset();
							} else {
								seq.moveTo(0);
							}
						}
					}
					
					if (seq == null) {
						seq = new ResultSequence();
					}
					expr.bindVariable(var, seq);
				}

				List<Item> items = new ArrayList<Item>();
				ItemSequence ss = expr.evaluate();
				while (ss.moveToNextItem()) {
					Item item = ss.getCurrentItem();
					String value2 = item.getString();
					if (StringUtils.isEmpty(value2)) {
						continue;
					}
					items.add(item);
				}
				
				if (items == null || items.size() == 0) {
					return value;
				}
				// evaluateFallback mutates the passed value. When value is null and the expression
				// yields items, a new value holding those items is returned instead.
				if (value == null) {
					value = new FactItemValue(items, ctx);
					value.bindRow(rec);
					return value;
				}
				value.items = items;
			} catch (CompilationException e) {
				log.warn(e.getMessage());
				log.error(col.getConfigTable().getUniqueKey()
						+ "." + col.getColumnName() + " Expr:" + origin);
			} catch (EvaluationException e) {
				log.warn(e.getMessage());
				log.warn(col.getConfigTable().getUniqueKey()
						+ "." + col.getColumnName() + " Expr:" + origin);
			}
		}
		
		return value;
	}

	boolean doDelete(XdbContext ctx) {
		this.ctx = ctx;
		try {
			// The delete flag is set before the writer is created, so the writer sees the delete
			// mode.
			ctx.deleteFlag = "Y";
			writer = ctx.connection.createWriter(ctx);

			// 生成报告ID或已赋值
			if (ctx.reportId == 0) {
				if (!assignReportId()) {
					ctx.xdbResults.setFailMessage("未获取到REPORT_ID");
					return false;
				}
			}
			
			if (!writer.hasConfigDbTable) {
				log.error("table xdb_config_db MUST exists.");
				return false;
			}
			
			String TYPE_CODE = ctx.getResolvedValue(IQName.get("TYPE_CODE"));
			String reportEndDate = ctx.getResolvedValue(IQName.get("REPORT_END_DATE"));
			if (StringUtils.isEmpty(TYPE_CODE)) {
				TYPE_CODE = ctx.getReportType();
			}
			if (StringUtils.isEmpty(reportEndDate)) {
				reportEndDate = ctx.getReportEndDate();
			}
			
			Map<String, Object> params4 = new HashMap<String, Object>();
			params4.put("typeCode", TYPE_CODE);
			
			RowSetDynaClass rsdc = ctx.xdbWriter.queryByParams(
					" select distinct table_name from xdb_config_db" + " where type_code = :typeCode",
					params4);
			
			List<?> rows = rsdc.getRows();
			if (rows == null || rows.isEmpty()) {
				ctx.xdbResults.addError(String.format("根据参数[%s]查找不到入库配置", TYPE_CODE));
			}
			DynaProperty[] dynaProperties = rsdc.getDynaProperties();
			for (Object obj0 : rows) {
				DynaBean bean = (DynaBean) obj0;
				Object val = bean.get(dynaProperties[0].getName());
				String tname = val == null ? "" : val.toString();
				if (!ctx.xdbWriter.isTableExists(tname)) {
					ctx.xdbResults.addWarning("删除前检查：数据表[" + tname
							+ "]不存在！");
					continue;
				}
				ctx.xdbWriter.deleteRowsByReportId(tname, ctx.reportId, TransactionLevel.Table);
			}
			
			// A row count of -1 marks the report info as a deletion.
			writer.updateReportInfoWithTimestamp(ctx.reportId, -1, null, ctx);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			return false;
		} finally {
			if (ctx.xdbWriter != null) {
				ctx.xdbWriter.close();
			}
		}
	}
	
	private boolean deleteErdTables(XdbContext ctx,
			XdbReport report) {
		this.ctx = ctx;
		try {
			writer = ctx.connection.createWriter(ctx);
			int total = 0;

			Map<String, Object> params = new HashMap<String, Object>();
			RowSetDynaClass rsdc = ctx.xdbWriter.queryByParams("select distinct table_name from xdb_tables where table_name like 'ERD%' ", params);
			List<?> rows = rsdc.getRows();
			if (rows == null || rows.isEmpty()) {
				ctx.xdbResults.addError("未找到需要删除的表");
				return false;
			} else {
				boolean result = true;
				for (Object obj : rows) {
					DynaBean dyBean = (DynaBean) obj;
					Object val = dyBean.get("table_name");
					if (val == null) {
						continue;
					}

					String tableName = val.toString();
					if (!ctx.xdbWriter.isTableExists(tableName)) {
						ctx.xdbResults.addWarning("删除前检查：数据表[" + tableName
								+ "]不存在！");
						continue;
					}
					// 删
					int delCount = ctx.xdbWriter.deleteReportRows(ctx, tableName);
					if (delCount == -1) {
						result = false;
					} else {
						CacheTable ct = new CacheTable(tableName, ctx.connection);
						ct.setDelCount(delCount);
						ctx.xdbResults.addTable(ct);
					}
					++total;
				}
				
				if (result) {
					writer.commit();
				} else {
					writer.rollback();
				}
				
				if (result && ctx.xdbReport != null && total > 0) {
					String errorCode = ctx.xdbReport.getParameterAsString("_ERROR_CODE");
					if (StringUtils.isEmpty(errorCode)) {
						errorCode = "OK";
					} else {
						errorCode += "|OK";
					}
					ctx.xdbReport.getParameters().put("_ERROR_CODE", errorCode);
				}
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return false;
	}
	
	boolean deleteByReportId(final XdbContext ctx,
			final XdbReport report) {
		// DELETE_ERD switches to deleting the ERD tables only. Otherwise the tables not starting
		// with ERD are cleared.
		String del_erd = report.getParameterAsString("DELETE_ERD");
		if ("true".equals(del_erd)) {
			return deleteErdTables(ctx, report);
		}
		
		this.ctx = ctx;

		try {
			writer = ctx.connection.createWriter(ctx);
			int total = 0;

			Map<String, Object> params = new HashMap<String, Object>();
			RowSetDynaClass rsdc = ctx.xdbWriter
					.queryByParams(
							"select distinct table_name from xdb_tables where table_name not like 'ERD%' ",
							params);
			List<?> rows = rsdc.getRows();
			if (rows == null || rows.isEmpty()) {
				ctx.xdbResults.addError("未找到需要删除的表");
				return false;
			} else {
				boolean result = true;
				for (Object obj : rows) {
					DynaBean dyBean = (DynaBean) obj;
					Object val = dyBean.get("table_name");
					if (val == null) {
						continue;
					}

					String tableName = val.toString();
					if (!ctx.xdbWriter.isTableExists(tableName)) {
						ctx.xdbResults.addWarning("删除前检查：数据表[" + tableName
								+ "]不存在！");
						continue;
					}
					// 删
					int delCount = ctx.xdbWriter.deleteReportRows(ctx, tableName);
					if (delCount == -1) {
						result = false;
					} else {
						CacheTable ct = new CacheTable(tableName, ctx.connection);
						ct.setDelCount(delCount);
						ctx.xdbResults.addTable(ct);
					}
					++total;
				}
				
				if (result) {
					writer.commit();
				} else {
					writer.rollback();
				}

				writer.updateIsDelete(ctx);

				if (result && ctx.xdbReport != null && total > 0) {
					String errorCode = ctx.xdbReport.getParameterAsString("_ERROR_CODE");
					if (StringUtils.isEmpty(errorCode)) {
						errorCode = "OK";
					} else {
						errorCode += "|OK";
					}
					ctx.xdbReport.getParameters().put("_ERROR_CODE", errorCode);
				}
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ctx.xdbResults.setFailMessage(e.getMessage());
			if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
				writer.rollback();
			}
		} finally {
			try {
				Timestamp finishedTime = writer.updateReportInfoWithTimestamp(ctx.reportId, ctx.rowCount, "", ctx);
				ctx.xdbResults.fixTime = finishedTime;

				ctx.xdbWriter.saveLogXbrl2Db(ctx.reportId, ctx, ctx.xdbResults);
				ctx.xdbWriter.afterLogSaved(ctx.reportId, ctx, ctx.xdbResults);
				if (ctx.connection.getTransactionLevel() == TransactionLevel.File) {
					writer.commit();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (writer != null) {
				writer.close();
			}
		}

		return false;
	}
	
	private void transferClnToErd() throws SQLException {
		if (ctx == null || ctx.xdbReport == null) {
			return;
		}

		String val = ctx.xdbReport.getParameterAsString("_CLN2ERD");
		if (!XmlBoolean.valueOf(val)) {
			return;
		}

		String errVersion = ctx.xdbReport.getParameterAsString("_ERROR_VERSION");
		if (XmlBoolean.valueOf(errVersion)) {
			return;
		}

		// The transfer runs only for a saved report, and not while a source prefix is already
		// active, which prevents nested transfers.
		if (ctx.reportId == 0 || !StringUtils.isEmpty(ctx.oldPrefix)) {
			return;
		}

		ctx.erdVersion = writer.getErdVersion(ctx) + 1;

		XdbConfig savedConfig = ctx.xdbConfig;
		String savedOldPrefix = ctx.oldPrefix;
		String savedNewPrefix = ctx.newPrefix;
		// The config and prefixes are swapped to CLN_ → ERD_ for the copy and always restored in
		// finally.
		try {
			ctx.oldPrefix = "CLN_";
			ctx.newPrefix = "ERD_";
			XdbConfigLoader ll = new XdbConfigLoader();
			boolean br = ll.loadConfig(ctx);
			if (br == false) {
				log.error("配置文件没有读取OK");
				return;
			}
			if (ctx.xdbConfig.isDerived() == false) {
				this.config = ctx.xdbConfig;
				syncDefault();
			}
			writer.copyClnToErdVersion(ctx);
		} finally {
			config = savedConfig;
			ctx.xdbConfig = savedConfig;
			ctx.oldPrefix = savedOldPrefix;
			ctx.newPrefix = savedNewPrefix;
		}
	}
	
	private void initCompReportId() {
		try {
			if (ctx.connection != null && ctx.connection.isCompReportIdEnabled() && instance != null) {
				if (StringUtils.isEmpty(ctx.connection.getCompReportIdConcept())) {
					return;
				}
				
				String reportYear = ctx.getReportYear();
	
				// Periodical report types, and reports that already carry a non-zero report year,
				// keep their existing identifier and skip this lookup.
				if (isPeriodicalType(ctx.connection.getPeriodicalReportTypes())) {
					return;
				}
	
				if (!StringUtils.isEmpty(reportYear) && !"0".equals(reportYear)) {
					return;
				}
	
				TaxonomySet dts = instance.getOwnerDTS();
				if (dts == null) {
					return;
				}
	
				// 取所有
				for (String cptNm : StringUtils.split(ctx.connection.getCompReportIdConcept(), '|')) {
					cptNm = cptNm.trim();
					if (StringUtils.isEmpty(cptNm)) {
						continue;
					}
	
					XbrlConcept cnp = dts.getConcept(cptNm);
					if (cnp == null) {
						continue;
					}
					
					List<Fact> facts = _allFacts.get(cnp.getQName());
					if (facts == null) {
						continue;
					}
	
					if (facts.size() == 1) {
						String compReportId = facts.get(0).getInnerText().trim();
						ctx.putString(XdbContext.compReportIdName, compReportId);
						return;
					}
	
					List<Fact> facts2 = new ArrayList<Fact>();
					for (Fact fact : facts) {
						if (fact.getParent() == instance) {
							facts2.add(fact);
						}
					}
	
					if (facts2.size() == 1) {
						String compReportId = facts2.get(0).getInnerText().trim();
						ctx.putString(XdbContext.compReportIdName, compReportId);
						return;
					}
	
					// Context中不存在Scenario与Segment
					List<Fact> facts3 = new ArrayList<Fact>();
					for (Fact fact : facts2) {
						if (fact.getContext() == null) {
							continue;
						}
	
						if (fact.getContext().getScenario() != null
								|| fact.getContext().getSegment() != null) {
							continue;
						}
	
						facts3.add(fact);
					}
	
					if (facts3.size() == 1) {
						String compReportId = facts3.get(0).getInnerText().trim();
						ctx.putString(XdbContext.compReportIdName, compReportId);
						return;
					}
	
					// 取期间值最大的Fact
					List<Fact> facts4 = new ArrayList<Fact>();
					String documentDate = null;
					// The first fact seeds documentDate without a null check on its period. Period
					// ends are compared as strings, which orders ISO "yyyy-MM-dd" values
					// correctly. For example, "2023-12-31" beats "2023-06-30" because compareTo
					// returns less than zero.
					for (Fact fact : facts3) {
						Pair<String, String> pair = fact.getContext()
								.getPeriodDuration();
						if (documentDate == null) {
							documentDate = pair.getValue();
							facts4.clear();
							facts4.add(fact);
							
							continue;
						}
						
						if (pair == null || pair.getValue() == null) {
							continue;
						}
						
						int compareTo = documentDate.compareTo(pair.getValue());
						if (compareTo == 0) {
							facts4.add(fact);
						} else if (compareTo < 0) {
							documentDate = pair.getValue();
							facts4.clear();
							facts4.add(fact);
						}
					}
	
					if (facts4.size() == 1) {
						String compReportId = facts4.get(0).getInnerText().trim();
						ctx.putString(XdbContext.compReportIdName, compReportId);
						return;
					}
					
					// When several facts tie on the latest period, nothing is stored and the loop
					// moves on to the next configured concept name.
					if (facts4.size() > 1) {
						log.error("include more than one "
								+ cptNm + " data");
					}
				}
			}
		} catch (Throwable e) {
			log.error("init compReportId", e);
		}
	}
	
	private boolean isPeriodicalType(String periodicalReportTypes) {
		if (StringUtils.isEmpty(periodicalReportTypes)) {
			return false;
		}
		
		if (ArrayUtil.indexOf(StringUtils.split(periodicalReportTypes, "|"),
				ctx.getReportType()) != -1) {
			return true;
		}
		
		return false;
	}

	private void normalizeReportId(XdbContext ctx) {
		String reportType = ctx.getReportType();
		String newReportType = writer.mapReportType(reportType);
		if (StringUtils.isEmpty(newReportType) == false) {
			if (StringUtils.equals(newReportType, reportType) == false) {
				ctx.setReportPeriod(reportType);
				ctx.setReportType(newReportType);
			}
		}
	}

	private Map<String, MeasureType> measureTypes;

	Map<String, MeasureType> getMeasureTypes() {
		return measureTypes;
	}

	void setMeasureTypes(Map<String, MeasureType> measureType) {
		this.measureTypes = measureType;
	}

	private boolean dumped;
	void dumpInstance() {
		if (dumped) {
			return;
		} else {
			dumped = true;
		}
		
		// A dump is written at most once per instance, and only when the dump folder already
		// exists.
		File dir = new File("/tmp/xbrl2db/dump");
		if (!dir.exists()) {
			return;
		}
		
		try {
			File out = new File(dir, IOHelper.getFileName(instance.getOwnerDocument().getBaseURI()));
			instance.getOwnerDocument().save(out.getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
