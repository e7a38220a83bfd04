/*
 * Loads XBRL reports from file paths, zip archives, loaded instances or caller-built inputs, and
 * sends each through XdbLogic to be saved to or deleted from the database. Each entry point fills
 * an XdbContext with the report, results, setup, connection and db-mapping sources.
 * checkReportPreprocess then checks the end date and identifier scheme, and the resolved delete
 * flag picks doSave or doDelete. Path-based saves then move the source file to the success or fail
 * directory and write a log there. Taxonomies are cached per instance and reset by save(String)
 * once five minutes pass, and the static columnTypesStale flag makes the next save clear column
 * types.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.obsavex.recognizer.RecFile;
import net.obsavex.recognizer.RecVariation;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.db.storage.template.XmtContexts;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.QName;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.extensions.XmlHelper;
import system.qizx.util.basic.FileUtil;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xmlmind.util.ArrayUtil;

/**
 * An instance keeps its recognizer, connection, setup and taxonomy caches between calls, so one
 * processor serves several reports in turn and each report can reuse the taxonomy loaded for the
 * one before it.
 */
public class XdbProcessor {
	/**
	 * Source of the recognition config. When it has no byte stream, getRecognizer fills one in on
	 * first use.
	 */
	private InputSource recognizeSource;
	private Recognizer recognizer;
	private XdbConnection connection;
	private XdbSetup setup;
	private static final Logger LOG = LoggerFactory
			.getLogger(XdbProcessor.class);
	/**
	 * clearMappingCache and clearAllCache set this flag. The next save(XbrlInput) or
	 * save(XdbReport) on any processor resets it and clears that processor's connection column
	 * types. It is volatile so a write from one thread is seen by saves on others.
	 */
	private static volatile boolean columnTypesStale = false;

	public XdbProcessor() {
	}

	public XdbProcessor(XdbSetup setup) {
		setSetup(setup);
	}

	public static void invalidateConfig(String uri) {
		XdbConfigLoader.invalidateByUri(uri);
	}

	public XdbProcessor(InputSource recogizeConfig) {
		setRecognizeConfig(recogizeConfig);
	}

	/**
	 * Must be set before any save or delete reaches the database, because both save paths call
	 * clearColumnTypes on it directly when the stale flag is set.
	 */
	public void setConnection(XdbConnection connection) {
		this.connection = connection;
	}

	/**
	 * Dropping the cached recognizer makes getRecognizer rebuild it from the new source on its
	 * next call.
	 */
	public void setRecognizeConfig(InputSource config) {
		recognizeSource = config;
		recognizer = null;
	}

	/**
	 * Builds the recognizer lazily and keeps it until setRecognizeConfig. A missing stream is
	 * looked up in order as a local file, then as a class resource by system id, then through an
	 * XbrlUrlResolver on the URI form. The result is null when there is no source or no stream is
	 * found, and a later call retries.
	 */
	private Recognizer getRecognizer() {
		if (recognizer == null && recognizeSource != null) {
			String base = HttpUtility.toUriString(recognizeSource
					.getSystemId());
			if (recognizeSource.getByteStream() == null) {
				String local = HttpUtility.toLocalPath(recognizeSource
						.getSystemId());
				File localFile = new File(local);
				if (localFile.exists()) {
					recognizeSource.setByteStream(IOHelper
							.toInputStream(localFile));
				} else {
					InputStream is = XdbProcessor.class
							.getResourceAsStream(recognizeSource
									.getSystemId());
					if (is != null) {
						recognizeSource.setByteStream(is);
					} else {
						// u 表示从默认加载路径解析，支持jar包
						XbrlUrlResolver u = new XbrlUrlResolver();
						// The resolver is closed in finally even when resolveEntity throws. An
						// IOException from close is printed, not rethrown.
						try {
							InputSource input = u.resolveEntity(base, base,
									base);
							recognizeSource.setByteStream(input
									.getByteStream());
						} finally {
							// 注意关闭资源
							try {
								u.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// If none of the three lookups produced a stream, recognizer stays null and the caller
			// sees null.
			if (recognizeSource.getByteStream() != null) {
				recognizer = new Recognizer(base,
						recognizeSource.getByteStream());
			}
		}
		return recognizer;
	}

	/**
	 * @param context
	 *            必须传入XBRL instance
	 */
	private boolean recognize(XdbContext context) {
		// A null recognizer means no config is set or it could not be found. That is thrown as a
		// state error instead of being reported as a failed report.
		Recognizer rec = getRecognizer();
		if (rec == null) {
			throw new IllegalStateException("Recognizer not initialized.");
		}
		// Clearing first means only db-mapping files from this recognition run are used, and any
		// sources already on the context are dropped.
		context.inputSources = null;
		RecognitionResult result = rec.process(context.xbrlInstance,
				context.xdbReport.getInstanceFileName());
		if (result != null) {
			List<ResultFile> files = result.getResultFiles();
			// Every result file typed "db-mapping" is appended in result order, so two such files
			// give a two-element array. With none, inputSources stays null.
			for (ResultFile file : files) {
				if ("db-mapping".equals(file.getType())) {
					String fileName = file.getFullName();
					if (context.inputSources == null) {
						context.inputSources = new InputSource[] { new InputSource(
								fileName) };
					} else {
						context.inputSources = ArrayUtil.append(
								context.inputSources, new InputSource(fileName),
								InputSource.class);
					}

				}
			}
			// Recognition metadata is loaded into the context before checkReportPreprocess runs,
			// so the checks see these items.
			context.loadItems(result.getMetaData());
			if (!checkReportPreprocess(context))
				return false;
			return true;
		} else {
			LOG.error("RecognitionResult is null.");
			return false;
		}
	}

	/**
	 * 检查报告的一些条件，如报告时间、标识
	 * 
	 * @param context
	 */
	private boolean checkReportPreprocess(XdbContext context) {
		// Each failure records its message on context.xdbResults and returns false. The end date
		// is checked before the scheme, so a report missing both reports only the end date.
		XdbReport xdbReport = context.xdbReport;
		if (StringUtils.isEmpty(xdbReport.getReportEndDate())) {
			LOG.error("REPORT_END_DATE is not specified. FileName: "
					+ IOHelper.getFileName(xdbReport.getInstanceFileName()));
			context.xdbResults
					.setFailMessage("REPORT_END_DATE is not specified.");
			return false;
		}

		// With no default scheme, the identifier scheme and value of the first context in the
		// instance are stored on the report before the scheme is checked again. An instance with
		// no contexts leaves it empty.
		if (StringUtils.isEmpty(context.getDefaultScheme())) {
			Iterator<Context> itor = context.xbrlInstance.getContexts()
					.iterator();
			if (itor.hasNext()) {
				Context t = itor.next();
				xdbReport.setDefaultScheme(t.getIdentifierScheme());
				xdbReport.setDefaultIdentifier(t.getIdentifierValue());
			}

		}
		// A report with no identifier scheme still passes when getResolvedValue gives "Y" for the
		// delete flag. Every other report fails here.
		if (StringUtils.isEmpty(context.getDefaultScheme())) {
			if (!"Y".equals(context.getResolvedValue(XdbContext.deleteFlagName))) {
				LOG.error("identifier scheme is not specified.");
				context.xdbResults
						.setFailMessage("identifier scheme is not specified.");
				return false;
			}
		}

		return true;
	}

	/**
	 * 根据删除标记保存或删除报告
	 */
	public XdbResults save(XbrlInput r) {
		// The flag is reset before clearing, so only the first save after a cache clear pays for
		// it. This needs connection set.
		if (columnTypesStale) {
			columnTypesStale = false;
			connection.clearColumnTypes();
		}
		XdbResults results = new XdbResults();
		if (r == null || r.getXbrlInstance() == null) {
			results.setFailMessage("XBRL instance is null, not setted.");
			return results;
		}

		if (r.getXbrlFileName() == null) {
			results.setFailMessage("XBRL instance fileName is null, not setted.");
			return results;
		}

		// Metadata counts as present when either map is non-empty. For example, an empty
		// getMetaData with one entry in getMetaData2 passes.
		if ((r.getMetaData() == null || r.getMetaData().size() == 0)
				&& (r.getMetaData2() == null || r.getMetaData2().size() == 0)) {
			results.setFailMessage("XBRL instance metaData is null, not setted.");
			return results;
		}

		// A db mapping is required unless the input asks for direct import.
		if (r.getDbMapping() == null && !r.isDirectImport()) {
			results.setFailMessage("XBRL instance db mapping is null, not setted.");
			return results;
		}

		XdbReport xdbReport = new XdbReport();
		xdbReport.setXbrlInstance(r.getXbrlInstance());
		// 其他一些输入参数
		xdbReport.setInstanceFileName(r.getXbrlFileName());
		xdbReport.addParameters(r.getMetaData());

		// The context carries what XdbConfigLoader and XdbLogic read. Here inputSources come from
		// the caller, whereas save(XdbReport) gets them from recognition.
		XdbContext context = new XdbContext();

		context.xdbResults = results;
		context.xdbReport = xdbReport;
		context.xdbSetup = getSetup();

		context.xbrlInstance = xdbReport.getXbrlInstance();
		context.connection = connection;
		context.inputSources = r.getDbMappings();
		context.templateContexts = r.getTemplateContexts();
		context.autoFix = r.isAutoFix();
		context.xbrlInput = r;
		context.strictMode = r.isStrictMode();
		context.deleteFlag = xdbReport.getParameterAsString("_IS_DELETE");
		context.stockName = xdbReport.getParameterAsString("STOCK_NAME");

		// Plain string metadata and item metadata are both loaded before preprocessing, so its
		// end-date, scheme and delete-flag checks can see them.
		context.loadStrings(r.getMetaData());
		context.loadItems(r.getMetaData2());

		// With _ERROR_VERSION set to "true", the old and new prefixes go into these context fields
		// and the context is marked as an error version.
		if (StringUtils.equals("true", r.getMetaValue("_ERROR_VERSION"))) {
			context.oldPrefix = r.getMetaValue("_OLD_PREFIX");
			context.newPrefix = r.getMetaValue("_NEW_PREFIX");
			context.errorVersion = true;
		}

		// When _ODT_VERSION parses as true, the context gets its own resolver whose sub home comes
		// from _SUB_HOME.
		if (XmlBoolean.valueOf(r.getMetaValue("_ODT_VERSION"))) {
			XbrlUrlResolver url = new XbrlUrlResolver();
			url.setSubHome(r.getMetaValue("_SUB_HOME"));
			context.setUrlResolver(url);
		}

		if (!checkReportPreprocess(context)) {
			results.setFailMessage("report preprocess fail.");
			return results;
		}

		context.connection = connection;
		// _IS_DELETE is read again after preprocessing. When it is empty, getResolvedValue decides
		// it.
		context.deleteFlag = xdbReport.getParameterAsString("_IS_DELETE");
		if (StringUtils.isEmpty(context.deleteFlag)) {
			context.deleteFlag = context.getResolvedValue(XdbContext.deleteFlagName);
		}

		XdbLogic logic = new XdbLogic();
		// The delete branch is taken when the flag is "Y" or XmlBoolean.valueOf reports it true.
		// Any other value goes to save.
		if (!"Y".equals(context.deleteFlag)
				&& !XmlBoolean.valueOf(context.deleteFlag)) {

			XdbConfigLoader xl = new XdbConfigLoader();
			// If no entry config loads, the report is tried as a single-table direct import before
			// failing. A successful direct import returns without setting a report id.
			if (!xl.loadConfig(context)) {
				if (saveDirectImport(context)) {
					return results;
				} 
				// A fail message already set while loading the config is kept. Otherwise a generic
				// not-found message is set.
				if (!results.isFail()) {
					results.setFailMessage("入口配置没有找到.");
				}
				return results;
			}
			logic.doSave(context);
			// The report id is taken from context.reportId, which the save logic is expected to
			// fill.
			results.setReportId(context.reportId);
		} else {
			// 符合删除条件
			context.connection = connection;
			logic.doDelete(context);
		}

		return results;
	}

	/**
	 * 判断企业请求的是否是常规报告
	 * 
	 * @param templateNo
	 */
	public boolean isRegularReport(String templateNo) {
		// Returns true only for the four listed template numbers. A null templateNo returns false
		// because StringUtils.equals is null-safe.
		if (!StringUtils.equals("GB0101", templateNo)
				&& !StringUtils.equals("GB0301", templateNo)
				&& !StringUtils.equals("GB0501", templateNo)
				&& !StringUtils.equals("GB07301", templateNo)) {
			return false;
		}
		return true;
	}

	// 保存错误信息 到error_info表
	public XdbResults saveErrorLog(XbrlInput r) {
		// Uses the same input checks and context setup as save(XbrlInput), except that it skips
		// the db-mapping check, the error-version and ODT handling, strictMode, and the stale
		// column-type flag. It then calls doSaveError instead of choosing between save and delete.
		XdbResults results = new XdbResults();
		if (r == null || r.getXbrlInstance() == null) {
			results.setFailMessage("XBRL instance is null, not setted.");
			return results;
		}

		if (r.getXbrlFileName() == null) {
			results.setFailMessage("XBRL instance fileName is null, not setted.");
			return results;
		}

		if ((r.getMetaData() == null || r.getMetaData().size() == 0)
				&& (r.getMetaData2() == null || r.getMetaData2().size() == 0)) {
			results.setFailMessage("XBRL instance metaData is null, not setted.");
			return results;
		}

		// The error-log mark is set before preprocessing, so a result that fails preprocessing is
		// still flagged as an error-log save.
		results.setSaveErrorLog(true);
		XdbReport xdbReport = new XdbReport();
		xdbReport.setXbrlInstance(r.getXbrlInstance());
		// 其他一些输入参数
		xdbReport.setInstanceFileName(r.getXbrlFileName());
		xdbReport.addParameters(r.getMetaData());

		XdbContext context = new XdbContext();

		context.xdbResults = results;
		context.xdbReport = xdbReport;
		context.xdbSetup = getSetup();

		context.xbrlInstance = xdbReport.getXbrlInstance();
		context.connection = connection;
		context.inputSources = r.getDbMappings();
		context.templateContexts = r.getTemplateContexts();
		context.autoFix = r.isAutoFix();
		context.xbrlInput = r;
		context.deleteFlag = xdbReport.getParameterAsString("_IS_DELETE");
		context.stockName = xdbReport.getParameterAsString("STOCK_NAME");

		context.loadStrings(r.getMetaData());
		context.loadItems(r.getMetaData2());

		if (!checkReportPreprocess(context)) {
			results.setFailMessage("report preprocess fail.");
			return results;
		}

		XdbLogic logic = new XdbLogic();
		logic.doSaveError(context);

		return results;
	}

	// 一些字典表等只有一张表的报表直接导入
	public static boolean canImportDirect(XbrlInstance xbrlInstance,
			MutableString tableName) {
		// Walks the instance's top-level children and returns true at the first tuple fact whose
		// concept names a table. The name comes from a tableName attribute (local name matched
		// case-insensitively) or from a db label containing "|". tableName may be null, and when
		// given it receives the name.
		TaxonomySet m = xbrlInstance.getOwnerDTS();
		for (XdmNode source = xbrlInstance.getFirstChild(); source != null; source = source
				.getNextSibling()) {
			if (source.isElement() && source instanceof Fact) {
				XbrlConcept conceptDefinition = ((Fact) source).getConcept();
				if (conceptDefinition != null && conceptDefinition.isTuple()) {
					if (conceptDefinition.getUnhandledAttributes() != null) {
						XdmAttribute[] attributes = conceptDefinition
								.getUnhandledAttributes();
						int length = attributes.length;

						for (int i = 0; i < length; ++i) {
							XdmAttribute attr = attributes[i];
							if (StringUtils.equalsIgnoreCase("tableName",
									attr.getLocalName())) {
								String value = attr.getInnerText();
								if (!StringUtils.isEmpty(value)) {
									// A value from the attribute gets "|" appended, so "T_DICT"
									// becomes "T_DICT|", matching the label form, which must
									// already contain "|".
									if (tableName != null)
										tableName.value = value + "|";
									return true;
								}
							}
						}
					}

					// The label fallback is used when the tuple has no unhandled attributes or
					// none of them is a non-empty tableName.
					String tl = XdbProcessor.findDbTableLabel(m,
							conceptDefinition);
					if (!StringUtils.isEmpty(tl) && tl.contains("|")) {
						if (tableName != null)
							tableName.value = tl;
						return true;
					}
				}
			}
		}
		// Non-tuple facts and tuples without a table name are skipped. False means no candidate in
		// the whole instance.
		return false;
	}

	private static String findDbTableLabel(TaxonomySet m, XbrlConcept c) {
		// Searches every label relationship set for an optional-use arc from the concept to a
		// Label whose role ends in "/db", and returns the first such label's text. It returns ""
		// rather than null when none matches, and callers test that with isEmpty.
		Iterator<RelationshipSet> it_LL = m.getLabelRelationships().iterator();
		while (it_LL.hasNext()) {
			RelationshipSet ls = it_LL.next();
			for (Relationship r : ls.getChildren(c)) {
				if (r.arc().getUse() == ArcUse.Optional) {
					Object to = r.toTarget();
					if (to == null || !(to instanceof Label))
						continue;
					Label l = (Label) to;
					if (l.getRole().endsWith("/db")) {
						return l.getInnerText();
					}
				}
			}
		}
		return "";
	}

	// 一些字典表，如简称代码只有一张简单的表，直接导入
	private boolean tryImportDirect(XdbContext context) {
		// Direct import needs both a tuple with a table name and a tuple config built from the
		// context. Only then are dates filled on the config's template.
		MutableString builder = new MutableString();
		if (XdbProcessor.canImportDirect(context.xbrlInstance, builder)) {
			XdbConfigLoader xl = new XdbConfigLoader();
			if (xl.buildTupleConfig(context)) {
				fillContextDates(context);
				return true;
			}
		}
		return false;
	}

	private void fillContextDates(XdbContext context) {
		// Precondition: buildTupleConfig left at least one entry in xdbConfig, because only the
		// first entry's template contexts are filled.
		XmtContexts tbl = context.xdbConfig.entries.get(0).template.getInstance()
				.getContexts();
		// Dates from the context are set first, so non-empty dates parsed from templateContexts
		// below override them.
		tbl.setReportStartDate(context.getReportStartDate());
		tbl.setReportEndDate(context.getReportEndDate());
		// company and scheme come from the first top-level context whose identifier value and
		// scheme are both non-empty. If there is none, they keep their earlier values.
		for (XdmNode source = context.xbrlInstance.getFirstChild(); source != null; source = source
				.getNextSibling()) {
			if (source instanceof Context) {
				Context ctx = (Context) source;
				String id = ctx.getIdentifierValue();
				String schema = ctx.getIdentifierScheme();
				if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(schema)) {
					tbl.company = id;
					tbl.scheme = schema;
					break;
				}
			}
		}
		//外部传入一些时间值补充 
		if (!StringUtils.isEmpty(context.templateContexts)) {
			// templateContexts is parsed by Jackson2Helper into XmtContexts. Non-empty start and
			// end dates replace those set above, while period dates and periods are added. Any
			// failure, such as unparsable text, is printed and ignored, and the dates from the
			// context remain.
			try {
				XmtContexts other = Jackson2Helper.parseObject(
						context.templateContexts, XmtContexts.class);
				if (other != null) {
					if (!StringUtils.isEmpty(other.getReportStartDate())) {
						tbl.setReportStartDate(other.getReportStartDate());
					}
					if (!StringUtils.isEmpty(other.getReportEndDate())) {
						tbl.setReportEndDate(other.getReportEndDate());
					}
					tbl.addPeriodDates(other.getPeriodDates());
					tbl.addPeriods(other.getPeriods());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 直接导入简单的参数表
	 */
	private boolean saveDirectImport(XdbContext context) {
		// directImport is set before doSave, so the save logic sees this run as a direct import of
		// a single table.
		if (tryImportDirect(context)) {
			context.directImport = true;
			XdbLogic logic = new XdbLogic();
			logic.doSave(context);
			return true;
		}
		return false;
	}

	/**
	 * 录入一份Xbrl文件
	 * 
	 * @param inputInstance
	 *            XBRL 实例
	 * @param fileName
	 *            XBRL 文件名
	 * @return 结果
	 */
	public XdbResults save(XbrlInstance inputInstance, String fileName) {
		// Wraps the instance in an XdbReport and delegates to save(XdbReport), so recognition
		// chooses the mapping. Any Throwable becomes a fail result carrying its message.
		XdbResults results = null;
		try {
			XdbReport report = new XdbReport();
			report.setInstanceFileName(fileName);
			report.setXbrlInstance(inputInstance);
			results = save(report);
			return results;
		} catch (Throwable e) {
			e.printStackTrace();
			results = new XdbResults();
			results.setFailMessage(e.getMessage());
			return results;
		} finally {
			// The finally block runs after either return, and results is set on both paths. When
			// the named file exists, it is moved to the fail or success directory with a log file,
			// and no zip is passed. An IOException while moving is logged, and the result already
			// chosen is still returned.
			if (results != null) {
				File file = new File(fileName);
				if (file.exists()) {
					// 移动到成功或失败目录
					try {
						if (results.isFail()) {
							getSetup().moveFileToDirectory(file,
									getSetup().getFailDirFile(), inputInstance,
									null);
							// 生成配置错误信息文件
							results.writeLogFile(file,
									getSetup().getFailDirFile(), false);
						} else {
							getSetup().moveFileToDirectory(file,
									getSetup().getSuccDirFile(), inputInstance,
									null);
							results.writeLogFile(file,
									getSetup().getSuccDirFile(), true);
						}
					} catch (IOException e) {
						LOG.error(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 删除一份XBRL
	 */
	public XdbResults delete(XbrlInstance inputInstance, String fileName) {
		Object is = null;
		try {
			// Every ".xml" in the name becomes ".del", so "a.xml" becomes "a.del". The normal save
			// path then runs, and the file move afterwards only happens if a file with the
			// rewritten name exists.
			fileName = StringUtils.replace(fileName, ".xml", ".del");

			XbrlInput xbrlInput = new XbrlInput();
			xbrlInput.setXbrlFileName(fileName);
			xbrlInput.setXbrlInstance(inputInstance);
			return save(inputInstance, fileName);
		} catch (Throwable e) {
			e.printStackTrace();
			XdbResults results = new XdbResults();
			results.setFailMessage(e.getMessage());
			return results;
		}
	}

	private String baseFileName(String fileName) {
		// Scans from the end for the last slash or backslash and returns what follows. For
		// example, "dir/sub\a.xml" gives "a.xml", a name with no separator comes back whole, and a
		// trailing separator gives "".
		for (int i = fileName.length() - 1; i > -1; i--) {
			char c = fileName.charAt(i);
			if (c == '\\' || c == '/') {
				return fileName.substring(i + 1);
			}
		}
		return fileName;
	}

	/**
	 * 启动最快速度
	 */
	public static final EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(
			AccelerateType.CopyRelationshipSet,
			AccelerateType.NoPresentationLinkProcess,
			AccelerateType.NoReferenceLinkProcess,
			AccelerateType.NoRelationshipSetPostProcess,
			AccelerateType.NoAttributeProcess,
			AccelerateType.NoGenericLinkChildValidate,
			AccelerateType.NoFormulaLoading);

	/**
	 * LRU map holding at most four entries. It maps an http taxonomy entry or schema import
	 * location to the TaxonomySet first seen for it, and save(String) clears it together with the
	 * other taxonomy caches after cacheTimeout.
	 */
	private LRUMap mappingCache = new LRUMap(4);
	/**
	 * System.nanoTime of the last cache reset. Zero means save(String) has not run yet.
	 */
	private long lastCacheCheck;

	private TaxonomySet findTaxonomySet(XbrlInstance _instance) {
		// Picks the TaxonomySet that the next load in save(String) builds on. An instance without
		// a schemaRef gives null.
		XdmElement ref = _instance.element(QNameConstants.schemaRef);
		if (ref == null)
			return null;
		SchemaRef schemaRef = ref instanceof SchemaRef ? (SchemaRef) ref : null;
		if (schemaRef == null)
			return null;
		String entryFile = schemaRef.getAbosoluteHref();

		TaxonomySet activeDts = _instance.getOwnerDTS();
		String activeEntry = activeDts.getEntryFile();
		// An http entry outside the zip.local prefix is looked up by its URL. The first DTS seen
		// for that URL is stored and returned again for later instances with the same entry, even
		// though this instance loaded its own.
		if (!StringUtils.isEmpty(activeEntry)
				&& activeEntry.startsWith("http://")
				&& !activeEntry.startsWith("http://zip.local/")) {
			TaxonomySet dts = (TaxonomySet) mappingCache.get(activeEntry);
			if (dts == null) {
				mappingCache.put(activeEntry, activeDts);
				return activeDts;
			} else {
				return dts;
			}
		}

		// Otherwise the entry schema's imports are checked in order, skipping XBRL specification
		// namespaces and the xbrl.org and w3.org namespaces. The first remaining import with a
		// non-zip http location is cached and looked up the same way.
		IXbrlDocument xdm = activeDts.getDocument(entryFile);
		if (xdm instanceof XbrlSchema) {

			for (XmlSchemaExternal e : ((XbrlSchema) xdm).getExternals()) {
				if (e instanceof XmlSchemaImport) {
					XmlSchemaImport xsi = (XmlSchemaImport) e;
					String n = xsi.getNamespace();
					if (XbrlConstants.XbrlSpecificationNamespaces.contains(n)
							|| n.startsWith("http://www.xbrl.org")
							|| n.startsWith("http://xbrl.org")
							|| n.startsWith("http://www.w3.org"))
						continue;

					String schemaLocation = xsi.getSchemaLocation();
					if (!StringUtils.isEmpty(schemaLocation)
							&& schemaLocation.startsWith("http://")
							&& !schemaLocation.startsWith("http://zip.local/")) {
						TaxonomySet dts = (TaxonomySet) mappingCache.get(schemaLocation);
						if (dts == null) {
							mappingCache.put(schemaLocation, activeDts);
							return activeDts;
						} else {
							return dts;
						}
					}
				}
			}
		}
		// Fallback: any cached entry is returned, the first in the map's key order. The result is
		// null only when the cache is empty.
		if (mappingCache.size() > 0) {
			Object k = mappingCache.keySet().iterator().next();
			return (TaxonomySet) mappingCache.get(k);
		}
		return null;
	}

	/**
	 * Five minutes in nanoseconds, to match the System.nanoTime differences checked in
	 * save(String).
	 */
	private long cacheTimeout = TimeUnit.MINUTES.toNanos(5);
	/**
	 * Passed to each loader made in save(String). prepare always loads with silence off.
	 */
	private boolean defaultSilence = true;

	public boolean isDefaultSilence() {
		return defaultSilence;
	}

	public void setDefaultSilence(boolean value) {
		defaultSilence = value;
	}

	/**
	 * @param xbrlFileName
	 *            XBRL入口文件路径
	 * @return XdbResults
	 */
	public XdbResults save(final String xbrlFileName) {
		// The first call only records the time. Later calls clear activeTaxonomy, baseTaxonomy and
		// mappingCache once more than cacheTimeout has passed since the last reset, so a call six
		// minutes after it clears all three. baseTaxonomy from prepare is dropped too, until
		// prepare runs again.
		if (lastCacheCheck == 0) {
			lastCacheCheck = System.nanoTime();
		} else {
			// 检查缓存情况
			long ticks = System.nanoTime();
			if (ticks - lastCacheCheck > cacheTimeout) {
				lastCacheCheck = ticks;
				activeTaxonomy = null;
				baseTaxonomy = null;
				mappingCache.clear();
			}
		}

		XdbResults results = null;
		XbrlInstance xbrlInstance = null;
		ZipStream zip = null;
		String fileName = xbrlFileName;
		StopWatch watch = new StopWatch();
		try {
			watch.start();
			try {
				XdbReport xdbReport = new XdbReport();
				// The loader builds on the previous report's taxonomy if there is one, else on the
				// base taxonomy from prepare, else starts fresh.
				TaxonomySet baseVersion = (activeTaxonomy != null) ? activeTaxonomy
						: baseTaxonomy;

				XbrlLoader loader = (baseVersion == null) ? new XbrlLoader()
						: XbrlLoader.create(baseVersion);
				// The cache home comes from setup, and validation, formula handling and the
				// AccelarateTypes steps are turned off for this load.
				loader.getHandlerContext().getXmlResolver()
						.setCacheBase(getSetup().getXbrlCacheHome());
				loader.getHandlerContext().getOptions().setValidate(false);
				loader.getHandlerContext().getOptions()
						.setValidateFormula(false);
				loader.getHandlerContext().getOptions().setVisitFormula(false);
				loader.getHandlerContext().getOptions()
						.setAccelerateType(AccelarateTypes);
				loader.getHandlerContext().setDefaultSilence(defaultSilence);

				// 只接受ZIP和纯XBRL
				if (fileName.toLowerCase().endsWith(".zip")) {
					// 解压缩ZIP
					XbrlUrlResolver urlResolver = loader.getHandlerContext()
							.getXmlResolver();
					// The whole zip is read into memory. Entries are tested in order by base name
					// against the setup filter, and the first whose bytes look like an XBRL
					// instance is loaded under the zip.local prefix. If none matches, fileName
					// stays the zip path.
					zip = new ZipStream(FileUtil.loadBytes(fileName));

					for (String strEnt : zip.getEntries()) {
						String ent = baseFileName(strEnt);
						if (getSetup().matchesFilter(ent)) {
							byte[] bytes = IOHelper.toBytes(zip.getEntry(strEnt));
							if (XbrlHelper.isXbrlInstance(bytes)) {
								fileName = new StringBuilder()
										.append("http://zip.local/")
										.append(strEnt).toString();
								// 仅在找到实例文件时映射ZIP
								urlResolver.addZipMapping("http://zip.local/", zip);
								break;
							}
						}
					}

				}

				// With a recognizer configured, it is given the file name and the loader's
				// resolver before the instance is loaded.
				Recognizer rec = getRecognizer();
				if (rec != null) {
					rec.setXbrlCacheHome(fileName, loader.getHandlerContext()
							.getXmlResolver());
				}

				// 检查是否为待删除报告
				if (fileName != null && StringUtils.endsWithIgnoreCase(fileName,
						".del")) {
					// A plain local path to a .del file is turned into a file URI when the file
					// exists, so the resolver can open it and read it as text.
					XbrlUrlResolver url = loader.getHandlerContext()
							.getXmlResolver();
					if (!fileName.startsWith("http://")
							&& !fileName.startsWith("file:/")) {
						File f = new File(fileName);
						if (f.exists()) {
							fileName = f.toURI().toASCIIString();
						}
					}
					InputSource input = url.resolveEntity("", fileName, null);
					String txt = IOHelper.toString(input.getByteStream());
					// A .del file whose trimmed text starts with an XML comment is turned into a
					// document by putting an XML declaration and an empty xbrl root element before
					// the text. It is then loaded from memory under the same name. Other .del
					// content is loaded as a file.
					if (txt != null && CLRString.trim(txt).startsWith("<!--")) {
						input = new InputSource(fileName);
						// 将删除标记文件转换为XBRL文档，以便兼容后续处理
						String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xbrl xmlns=\"http://www.xbrl.org/2003/instance\" />"
								+ CLRString.trim(txt);
						try {
							FastByteArrayInputStream is = new FastByteArrayInputStream(
									x.getBytes("UTF-8"));
							is.reset();
							input.setByteStream(is);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						loader.load(input);
					} else {
						loader.load(fileName);
					}
				} else {
					loader.load(fileName);
				}

				// activeTaxonomy first takes the loader's DTS and is replaced by findTaxonomySet
				// when an instance is found. This is what the next call builds on.
				activeTaxonomy = loader.getActiveDTS();

				// If the loaded document is not an XBRL instance, the report has no instance and
				// save(XdbReport) fails with "report is null.".
				IXbrlDocument xdm = loader.getDocument(fileName);
				if (xdm instanceof XbrlDocument) {
					XbrlDocument xd = (XbrlDocument) xdm;
					if (xd.getDocumentElement() instanceof XbrlInstance) {
						xbrlInstance = (XbrlInstance) xd.getDocumentElement();
						xdbReport.setXbrlInstance(xbrlInstance);
						if (xbrlInstance != null) {
							activeTaxonomy = this.findTaxonomySet(xbrlInstance);
						}

					}
				}
				results = save(xdbReport);
				return results;
			} catch (Throwable e) {
				e.printStackTrace();
				results = new XdbResults();
				results.setFailMessage(e.getMessage());
				return results;
			}

		} finally {
			// The original path is moved, not the zip.local name, and the zip stream goes along
			// with the instance so the move can use it.
			if (results != null) {
				File file = new File(xbrlFileName);
				// 移动到成功或失败目录
				try {
					if (results.isFail()) {
						getSetup().moveFileToDirectory(file,
								getSetup().getFailDirFile(), xbrlInstance, zip);
						// 生成配置错误信息文件
						results.writeLogFile(file, getSetup()
								.getFailDirFile(), false);
					} else {
						getSetup().moveFileToDirectory(file,
								getSetup().getSuccDirFile(), xbrlInstance, zip);
						results.writeLogFile(file, getSetup()
								.getSuccDirFile(), true);
					}
				} catch (IOException e) {
					LOG.error(e.getMessage());
				}
			}
			// Elapsed time for each call is printed to standard output with the original file
			// name.
			watch.split();
			System.out.println("Elapse: " + watch.toSplitString() + " <<<"
					+ xbrlFileName);
		}
	}

	/**
	 * 
	 * @param xdbReport
	 *            必须传入XBRL instance
	 * @return XdbResults
	 */
	public XdbResults save(XdbReport xdbReport) {
		// Same stale-flag handling as save(XbrlInput): it is reset first, then the connection's
		// column types are cleared.
		if (columnTypesStale) {
			columnTypesStale = false;
			connection.clearColumnTypes();
		}

		XdbResults results = new XdbResults();
		if (xdbReport == null || xdbReport.getXbrlInstance() == null) {
			results.setFailMessage("report is null.");
			return results;
		}

		XdbContext context = new XdbContext();
		context.xdbResults = results;
		context.xdbReport = xdbReport;
		context.xdbSetup = getSetup();
		context.traceLeaking = getSetup().isTraceLeaking();
		context.xbrlInstance = xdbReport.getXbrlInstance();
		// The context gets the base taxonomy from prepare, not the active taxonomy that
		// save(String) tracks.
		context.taxonomySet = baseTaxonomy;
		context.stockName = xdbReport.getParameterAsString("STOCK_NAME");
		context.strictMode = xdbReport.isStrictMode();
		// When no STOCK_NAME parameter is given, the name is read from the instance facts by
		// getStockName.
		if (StringUtils.isEmpty(context.stockName)) {
			context.stockName = getStockName(xdbReport.getXbrlInstance());
		}
        //识别入口配置
		if (!recognize(context)) {
			results.setFailMessage("report preprocess fail: "
					+ context.xdbReport.getInstanceFileName());
			return results;
		}
		// The delete flag is read only after recognition, and an empty flag falls back to the
		// resolved value, as in save(XbrlInput).
		context.deleteFlag = xdbReport.getParameterAsString("_IS_DELETE");
		context.connection = connection;

		XdbLogic logic = null;
		if (StringUtils.isEmpty(context.deleteFlag)) {
			context.deleteFlag = context.getResolvedValue(XdbContext.deleteFlagName);
		}
		// Unlike save(XbrlInput), no direct-import fallback is tried when loadConfig fails, and no
		// report id is copied to the results.
		if (!"Y".equals(context.deleteFlag)
				&& !XmlBoolean.valueOf(context.deleteFlag)) {

			XdbConfigLoader xl = new XdbConfigLoader();
			if (!xl.loadConfig(context)) {
				if (!results.isFail()) {
					results.setFailMessage("入口配置没有找到.");
				}
				return results;
			}

			logic = new XdbLogic();
			context.connection = connection;
			logic.doSave(context);
		} else {
			// 符合删除条件
			context.connection = connection;
			logic = new XdbLogic();
			logic.doDelete(context);
		}

		return results;
	}

	public String getStockName(XbrlInstance xbrlInstance) {
		// Tries neeq:ZhengQuanJianCheng first, then dis-core:ZhengQuanJianChen, and uses the first
		// concept the DTS defines. The result is null for null input, a missing DTS, neither
		// concept, or any Throwable.
		try {
			if (xbrlInstance == null)
				return null;
			TaxonomySet dts = xbrlInstance.getOwnerDTS();
			if (dts == null)
				return null;
			if (dts.getConcept("neeq:ZhengQuanJianCheng") != null) {
				return getFactValue(xbrlInstance, dts,
						xbrlInstance.getAllFacts(true),
						"neeq:ZhengQuanJianCheng", null);
			} else if (dts.getConcept("dis-core:ZhengQuanJianChen") != null) {
				return getFactValue(xbrlInstance, dts,
						xbrlInstance.getAllFacts(true),
						"dis-core:ZhengQuanJianChen", null);
			} else {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
	}

	private String getFactValue(XbrlInstance xbrlInstance, TaxonomySet ownerDTS,
			Map<QName, List<Fact>> items, String qname, String date) {
		// When the DTS lacks the concept, the QName is built from the namespace the instance binds
		// to the prefix. A name that does not split, or an unbound prefix, gives null.
		XbrlConcept concept = ownerDTS.getConcept(qname);
		QName tagName = null;
		if (concept == null) {
			PrefixLocalName dst = new PrefixLocalName();
			if (XmlHelper.split(qname, dst)) {
				String ns = xbrlInstance.getNamespaceOfPrefix(dst.prefix);
				if (!StringUtils.isEmpty(ns)) {
					tagName = xbrlInstance.getOwnerDocument().createQName(ns,
							dst.localName);
				}
			}
		} else {
			tagName = concept.getQName();
		}
		if (tagName == null)
			return null;
		List<Fact> all = items.get(tagName);
		if (all != null && all.size() > 0) {
			// With no date, a lone fact's text is returned directly. Otherwise the fact whose
			// period value compares greatest as a string wins, and ties keep the first:
			// "2023-06-30" beats "2022-12-31". Facts without a context are skipped, so if all lack
			// one the result is null.
			if (StringUtils.isEmpty(date)) {
				if (all.size() == 1)
					return all.get(0).getInnerText();
				String ret = null;
				String max = null;
				for (Fact t : all) {
					if (t.getContext() == null)
						continue;
					String endDate = t.getContext().getPeriodDuration()
							.getValue();
					if (ret == null) {
						ret = endDate;
						max = t.getInnerText();
					} else {
						if (endDate.compareTo(ret) > 0) {
							ret = endDate;
							max = t.getInnerText();
						}
					}
				}
				return max;

			}
			// With a date, the first fact whose period value equals it exactly is returned. With
			// no match, the result is null.
			for (Fact t : all) {
				if (t.getContext() == null)
					continue;
				if (date.compareTo(t.getContext().getPeriodDuration()
						.getValue()) == 0)
					return t.getInnerText();
			}
			return null;
		}

		return null;
	}

	public Connection getConn() {
		// Opens a new JDBC connection from the XdbConnection url and credentials on every call,
		// and the caller must close it. A SQLException is printed and null is returned.
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(connection.getUrl(),
					connection.getUserName(), connection.getPassword());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * 清除gbicc.recognizer.Recognizer 缓存。 缓存处于正常状态下不需要处理
	 */
	public static void clearMappingCache(String key) {
		// Drops one cached config by key and all recognizer caches. It also flags column types
		// stale, so the next save on any processor clears them on its connection.
		columnTypesStale = true;
		XdbConfigLoader.removeCachedConfig(key);
		Recognizer.doClearCache();
	}
	
	public static void clearAllCache() {
		// Same as clearMappingCache, but drops every cached config.
		columnTypesStale = true;
		XdbConfigLoader.clearAllCaches();
		Recognizer.doClearCache();
	}

	public static void setCheckConfigChanged(boolean value) {
		// Writes the loader's static cacheEnabled flag, so it affects every processor in the
		// process.
		XdbConfigLoader.cacheEnabled = value;
	}

	/**
	 * Set by prepare. save(String) uses it as the loader base when there is no active taxonomy,
	 * and save(XdbReport) passes it to each context.
	 */
	private TaxonomySet baseTaxonomy;
	/**
	 * The taxonomy found for the last report loaded by save(String), reused as the base for the
	 * next load until the cache timeout clears it.
	 */
	private TaxonomySet activeTaxonomy;

	public void prepare() {
		// getBaseTaxonomyLocation must not return null, since trim is called on it. The loaded DTS
		// is kept only when it has more than one schema, so a location that loads a single schema
		// leaves baseTaxonomy unchanged.
		String taxonomyLocation = getSetup().getBaseTaxonomyLocation().trim();
		if (!StringUtils.isEmpty(taxonomyLocation)) {
			XbrlLoader tx = new XbrlLoader();
			tx.getHandlerContext().getOptions().setValidate(false);
			tx.getHandlerContext().setDefaultSilence(false);
			tx.load(taxonomyLocation);
			TaxonomySet baseVersion = tx.getActiveDTS();
			if (baseVersion.getSchemas().length > 1)
				baseTaxonomy = baseVersion;
		}
	}

	public XdbSetup getSetup() {
		// Creates a default setup on first use, so callers never get null.
		if (setup == null) {
			setup = new XdbSetup();
		}
		return setup;
	}

	public void setSetup(XdbSetup setup) {
		this.setup = setup;
	}

	public XdbResults delete(long reportId, Map<String, String> params) {
		// Deletes by a known report id without an instance. Only REPORT_END_DATE and the string
		// params reach the context, which gets no setup or instance. params must be non-null.
		XdbResults results = new XdbResults();
		XdbReport xdbReport = new XdbReport();
		xdbReport.setReportEndDate(params.get("REPORT_END_DATE"));

		XdbContext context = new XdbContext();

		context.xdbResults = results;
		context.reportId = reportId;
		context.xdbReport = xdbReport;
		context.connection = connection;
		context.loadStrings(params);

		XdbLogic logic = new XdbLogic();
		logic.doDelete(context);

		return results;
	}

	public XdbResults delete(XbrlInput xbrlInput) {
		XdbResults results = new XdbResults();
		XdbContext context = new XdbContext();
		context.xdbResults = results;
		// _REPORT_ID is "id" or "id:version". "123:4" gives reportId 123 and erdVersion 4, "123"
		// or "123:" gives 123 and -1, and "" leaves reportId 0. A non-numeric part ends the call
		// with a fail message before anything is deleted.
		String value = xbrlInput.getMetaValue("_REPORT_ID", "");
		int p = value.indexOf(":");

		String str = (p != -1) ? value.substring(0, p) : value;
		context.reportId = 0;
		if (!StringUtils.isEmpty(str)) {
			try {
				context.reportId = Long.valueOf(str);
			} catch (Throwable e) {
				LOG.error("delete reportId:" + str, e);
				results.setFailMessage("报告ID错误：" + str);
				return results;
			}
		}
		context.erdVersion = -1;
		str = (p != -1) ? value.substring(p + 1) : "";
		if (!StringUtils.isEmpty(str)) {
			try {
				context.erdVersion = Integer.valueOf(str);
			} catch (Throwable e) {
				LOG.error("invalid versionId " + str, e);
				results.setFailMessage("错误版版本号错误：" + str);
				return results;
			}
		}
		XdbReport xdbReport = new XdbReport();
		xdbReport.setReportEndDate(xbrlInput.getMetaValue("REPORT_END_DATE"));

		xdbReport.setInstanceFileName(xbrlInput.getXbrlFileName());
		xdbReport.addParameters(xbrlInput.getMetaData());

		context.xdbReport = xdbReport;
		context.connection = connection;
		context.xbrlInput = xbrlInput;
		// Unlike the save paths, _IS_DELETE is taken from the metadata as given. getResolvedValue is
		// not consulted.
		context.deleteFlag = xbrlInput.getMetaValue("_IS_DELETE");
		context.loadStrings(xbrlInput.getMetaData());

		XdbLogic logic = new XdbLogic();
		// deleteByReportId receives the report explicitly as well as the context that already
		// holds it.
		logic.deleteByReportId(context, xdbReport);

		return results;
	}

	/**
	 * This and the next four methods delegate to a fresh checker or builder on each call and
	 * return its map or list unchanged.
	 */
	public Map<String, Object> validateConfig(List<String> dirs) {
		return new ConfigConsistencyChecker().checkConsistency(dirs);
	}

	public Map<String, Object> compareTableMetaCrossReport(List<String> dirs) {
		XdbConfigTableMetaCrossReport compare = new XdbConfigTableMetaCrossReport();
		return compare.compareConfig(dirs);
	}

	public Map<String, Object> compareConfig(String v1, String v2) {
		return new ConfigConsistencyChecker().compareDirectories(v1, v2);
	}

	public List<ConfigTable> readConfig(List<String> dirs) {
		return new ConfigConsistencyChecker().loadConfigTables(dirs);
	}

	public Map<String, Object> compareTableMeta(String v1, String v2) {
		return new XdbConfigTableMetaCmp().compareConfigs(v1, v2);
	}

	public Map<String, Object> buildSSESchema(String tplDir) {
		return new XdbSSESchemaBuilder().buildSchema(tplDir);
	}

	/**
	 * 根据识别配置中的数据映射配置表同步表结构
	 * 
	 * @param source
	 *            识别配置的地址
	 * @return
	 */
	public XdbSyncResult syncTables(String source) {
		// Uses a new default resolver.
		return syncTables(source, new XbrlUrlResolver());
	}

	public XdbSyncResult syncTables(String source, XbrlUrlResolver url) {
		// An empty source returns null rather than an empty result.
		if (StringUtils.isEmpty(source))
			return null;
		if (url == null) {
			url = new XbrlUrlResolver();
		}
		
		XdbSyncResult result = new XdbSyncResult();
		final InputSource input = new InputSource(source);
		// A fresh recognizer is built from the source, separate from the cached one used for
		// saves. A missing resource is reported as an error message in the result.
		Recognizer rec = createRecognizer(input);
		if (rec == null) {
			result.addErrorMessage("Resource not found: " + source);
			return result;
		}

		// The db-mapping view files of every variation are collected into a set, so a file shared
		// by several variations is synced once. Their order in inputSources follows the HashSet.
		Set<String> files = new HashSet<String>();
		for (RecVariation v : rec.getVariations()) {
			for (RecFile f : v.getResult().getFiles()) {
				if ("db-mapping".equals(f.getType())) {
					files.add(f.getViewFile());
				}
			}
		}
		if (files.size() == 0)
			return result;
		XdbContext context = new XdbContext();

		context.connection = connection;
		context.inputSources = new InputSource[files.size()];
		// c starts at -1 and is pre-incremented, so the sources fill indexes 0 to n-1.
		int c = -1;
		for (String file : files) {
			context.inputSources[++c] = new InputSource(file);
		}
		XdbConfigLoader xl = new XdbConfigLoader();
		// 生成配置
		if (!xl.loadConfig(context)) {
			result.addErrorMessage("read xbrl2db excel config error.");
			XdbConfigLoader.removeCachedConfig(context.xdbConfig.getKey());
			return result;
		}
		XdbLogic logic = new XdbLogic();
		logic.syncTables(context, result);
		XdbConfigLoader.removeCachedConfig(context.xdbConfig.getKey());

		return result;
	}

	private Recognizer createRecognizer(final InputSource input) {
		// Uses the same lookups as getRecognizer, with one addition: for non-http ids it tries the
		// context class loader, first by the id as given and then with a leading "/". A hit there
		// also replaces the system id and base with the resource URL. The resolver step still runs
		// afterwards, and its stream, when non-null, replaces any class-loader stream.
		String resolved = input.getSystemId();
		String base = HttpUtility.toUriString(resolved);
		if (input.getByteStream() == null) {
			String local = HttpUtility.toLocalPath(input.getSystemId());
			File localFile = new File(local);
			if (localFile.exists()) {
				input.setByteStream(IOHelper.toInputStream(localFile));
			} else {
				// 从本模块中尝试加载
				InputStream is = XdbProcessor.class.getResourceAsStream(input
						.getSystemId());
				if (is != null) {
					input.setByteStream(is);
				} else {
					if (!resolved.startsWith("http")) {
						ClassLoader cl = Thread.currentThread()
								.getContextClassLoader();
						URL netUrl = cl.getResource(resolved);
						is = cl.getResourceAsStream(resolved);
						if (is != null) {
							input.setByteStream(is);
							input.setSystemId(netUrl.toExternalForm());
							base = HttpUtility.toUriString(input.getSystemId());
						} else {
							if (!resolved.startsWith("/")) {
								String str = "/" + resolved;
								netUrl = cl.getResource(str);
								is = cl.getResourceAsStream(str);
								if (is != null) {
									input.setByteStream(is);
									input.setSystemId(netUrl.toExternalForm());
									base = HttpUtility.toUriString(input.getSystemId());
								}
							}
						}
					}

					// u 表示从默认加载路径解析，支持jar包
					XbrlUrlResolver u = new XbrlUrlResolver();
					try {
						InputSource i = u.resolveEntity(base, base, base);
						if (i.getByteStream() != null)
							input.setByteStream(i.getByteStream());
					} finally {
						// 注意关闭资源
						try {
							u.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Null when no stream was found, which syncTables reports as a missing resource.
		return (input.getByteStream() != null) ? new Recognizer(base,
				input.getByteStream()) : null;
	}

	public XdbSyncResult syncTables() {
		// Runs syncTables for each preprocessing source on the connection and merges non-null
		// results into the first non-null one. It returns null when there are none, and clears
		// column types whenever a connection is set, even with no sources.
		XdbSyncResult lastResult = null;
		if (connection != null && connection.getPreprocSyncTables() != null) {
			for (String source : connection.getPreprocSyncTables()) {
				XdbSyncResult result = syncTables(source);
				if (lastResult == null && result != null) {
					lastResult = result;
				} else if (lastResult != null && result != null) {
					lastResult.mergeFrom(result);
				}
			}
		}
		if (connection != null) {
			connection.clearColumnTypes();
		}

		return lastResult;
	}
}
