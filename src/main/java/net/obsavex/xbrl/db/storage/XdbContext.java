/*
 * Holds the per-report state of one XBRL-to-database import: named parameter values, derived
 * report attributes, cached facts and config dates, and compiled XQuery expressions. Values come
 * in through loadItems, loadStrings, putItem, setValue and putReportValue. They are read back
 * through getResolvedValue, which tries, in order, special names, stored items, config-table
 * period dates and report-level fallbacks. The getters for stock code, report type, year and ids
 * store what it returns in private fields. getCompiledExpression keeps one lazily created XQuery
 * session, declares the variables an expression names, binds the result to the XBRL instance and
 * caches it per config column. xdbReport must be set before values are loaded or dates read,
 * connection before the report-year or announcement-date fallbacks run, and getConfigDates must
 * have run for a loader before findConfigValue reads it.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.supplement.XfisFunctionPlugger;
import net.obsavex.xbrl.db.storage.template.XmtPeriodDate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XQueryContext;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.PredefinedModule;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.XQValue;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.ext.SqlConnection;
import system.xml.schema.XmlSchemaSet;
import system.xmlmind.util.ArrayUtil;

class XdbContext {

	/**
	 * Unprefixed variable names used as keys in itemValues and as declared XQuery variables.
	 * getResolvedValue tests ANDATE and ANNOUNCEMENT_DATE by reference (==) against these
	 * constants, so its extra fallbacks apply when callers pass these exact objects.
	 */
	final static QName reportEndDateName = IQName.get("REPORT_END_DATE");
	final static QName endDateName = IQName.get("END_DATE");
	final static QName reportMarkDateName = IQName.get("REPORT_MARK_DATE");
	final static QName stockCodeName = IQName.get("STOCK_CODE");
	final static QName fileIdName = IQName.get("FILE_ID");
	final static QName stockIdName = IQName.get("STOCK_ID");
	final static QName stockTypeName = IQName.get("STOCK_TYPE");
	final static QName entityIdentifierName = IQName.get("ENTITY_IDENTIFIER");
	final static QName reportTypeName = IQName.get("REPORT_TYPE");
	final static QName compReportIdName = IQName.get("COMP_REPORT_ID");
	/**
	 * Declared with an explicit empty namespace; getCompiledExpression declares it for every
	 * expression as the cell value being processed.
	 */
	final static QName valueName = IQName.get("", "value");
	final static QName anDateName = IQName.get("ANDATE");
	final static QName announcementDateName = IQName.get("ANNOUNCEMENT_DATE");
	final static QName commitTimeName = IQName.get("COMMIT_TIME");
	final static QName reportYearName = IQName.get("REPORT_YEAR");
	final static QName detailCodeName = IQName.get("DETAIL_CODE");
    final static QName dataSourceName = IQName.get("DATA_SOURCE");
	final static QName rebuildByName = IQName.get("REBUILD_BY");
	final static QName rebuildIdName = IQName.get("REBUILD_ID");
	final static QName customFactsName = IQName.get("CUSTOM_FACTS");
	final static QName deleteFlagName = IQName.get("_IS_DELETE");
	final static QName reportVersionName = IQName.get("REPORT_VERSION");
	final static QName buildToolsName = IQName.get("BUILD_TOOLS");
	final static QName buildToolVerName = IQName.get("BUILD_TOOL_VER");
	final static QName buildCoreVerName = IQName.get("BUILD_CORE_VER");
	final static QName buildTimeName = IQName.get("BUILD_TIME");
	final static QName buildDtsVerName = IQName.get("BUILD_DTS_VER");

	XbrlInput xbrlInput;
	String oldPrefix;
	String newPrefix;
	boolean errorVersion;
	boolean traceLeaking;
	TaxonomySet taxonomySet;
	XbrlInstance xbrlInstance;
	XdbReport xdbReport;
	XdbSetup xdbSetup;
	XdbConfig xdbConfig;
 
	/**
	 * Formatted once when the context is built, so every SYSDATE lookup during one run returns the
	 * same timestamp.
	 */
	private String sysDateTime = XdbLogic.sdfDateTime.format(new Date());

	/**
	 * itemValues is keyed by full QName and filled by loadItems, loadStrings, putItem, putString
	 * and setValue. stringValues is keyed by local name only, is filled by setReportType and
	 * putReportValue, and is consulted only for names with an empty namespace.
	 */
	private Map<QName, Item> itemValues = new HashMap<QName, Item>();
    private Map<String, String> stringValues = new HashMap<String, String>();
    
	XdbResults xdbResults;
	InputSource[] inputSources;
	String templateContexts; 
	boolean autoFix = true;
	
	private XbrlUrlResolver urlResolver = new XbrlUrlResolver(); 
	private String stockCodeValue;
	private String stockIdValue;
    // cached announcement date resolved by getResolvedValue
    private String announcementDateValue; 
    private String reportTypeValue; 
    private String compReportIdValue; 
    private String reportYearValue; 
    private String reportPeriodValue;
    
	XdbWriter xdbWriter;

	private static final Logger log = LoggerFactory.getLogger(XdbContext.class);

	ContextElementType contextElementType;
	private ProcessContext processContext;
	long reportId;
	int erdVersion;
	int rowCount;
	XdbConnection connection;
	String deleteFlag;
	String stockName;
	boolean strictMode;
	boolean directImport;

	/**
	 * Filled on the first getFactsByName call that finds an instance, then reused for the lifetime
	 * of this context.
	 */
	private Map<QName, List<Fact>> factsByName;

	/**
	 * Stays null while xbrlInstance is null; once built, the map is not rebuilt even if
	 * xbrlInstance is replaced later.
	 */
	Map<QName, List<Fact>> getFactsByName() {
		if (factsByName == null && xbrlInstance != null) {
			factsByName = xbrlInstance.getFacts(true);
		}
		return factsByName;
	}

	boolean isTraceWord() {
		return xdbSetup != null ? xdbSetup.isTraceWordCC() : false;
	}

	/**
	 * Requires xbrlInstance to be set on the first call, because the ProcessContext is built from
	 * its owning DTS and then kept.
	 */
	ProcessContext getProcessContext() {
		if (processContext == null) {
			processContext = new ProcessContext(this.xbrlInstance
					.getOwnerDTS());
		}
		return processContext;
	}

	private String reportStartDateValue;

	/**
	 * A non-empty start date from xdbReport is returned on every call without being cached.
	 * Otherwise a REPORT_START_DATE item is used only if it is a SingleMoment, and its moment
	 * string is cached. Any other item type, or a failed conversion, leaves the result null.
	 */
	String getReportStartDate() {
		if (StringUtils.isEmpty(reportStartDateValue)) {
			String v = this.xdbReport.getReportStartDate();
			if (!StringUtils.isEmpty(v)) {
				return v;
			}
			Item item = itemValues.get(IQName.get("REPORT_START_DATE"));
			if (item != null && item instanceof SingleMoment) {
				SingleMoment sMoment = (SingleMoment) item;
				try {
					reportStartDateValue = sMoment.getMoment().toString();
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
			return reportStartDateValue;
		}
		return reportStartDateValue;
	}

	void setReportStartDate(String reportStartDate) {
		reportStartDateValue = reportStartDate;
	}

	/**
	 * Resolves once while the cached value is empty, then maps both listed variant codes to
	 * "GB0101" on every call.
	 */
	String getReportType() {
		if (StringUtils.isEmpty(reportTypeValue)) {
			reportTypeValue = this.getResolvedValue(reportTypeName);
		}
		if ("GB0101NC".equals(reportTypeValue) || "TA1231".equals(reportTypeValue)) {
			reportTypeValue = "GB0101";
		}
		return reportTypeValue;
	}

	/**
	 * Empty input is ignored. The value is also written to stringValues so that lookupValue's
	 * REPORT_TYPE branch returns it.
	 */
	void setReportType(String v) {
		if (!StringUtils.isEmpty(v)) {
			reportTypeValue = v;
			stringValues.put("REPORT_TYPE", v);
		}
	}

	private String fileIdValue;
	
    void setReportPeriod(String v) {
    	reportPeriodValue = v;
    }

	/**
	 * fileIdValue is set only by loadItems and loadStrings; until then the id is "0".
	 */
	String getFileId() {
		return StringUtils.isEmpty(fileIdValue) ? "0" : fileIdValue;
	}

	/**
	 * When nothing resolves, "0" is returned but the cache stays empty, so the next call tries the
	 * lookup again.
	 */
	String getCompReportId() {
		if (StringUtils.isEmpty(compReportIdValue)) {
			compReportIdValue = this.getResolvedValue(compReportIdName);
		}
		return StringUtils.isEmpty(compReportIdValue) ? "0" : compReportIdValue;
	}

	String getStockCode() {
		if (StringUtils.isEmpty(stockCodeValue)) {
			stockCodeValue = this.getResolvedValue(stockCodeName);
		}
		return stockCodeValue;
	}

	/**
	 * When a stock type resolves, the combined STOCK_ID form is used; otherwise the plain stock
	 * code.
	 */
	String getStockIdentifier() {
		if (!StringUtils.isEmpty(getStockType())) {
			return getStockId();
		}
		return getStockCode();
	}

	/**
	 * Fallback order: the resolved REPORT_YEAR, which lookupValue takes from the report end date
	 * when one exists. When the connection keys report ids by report type, periodical reports use
	 * the end date's year and other reports use the announcement date's year. Last, the end date's
	 * first four characters are used if it is longer than four. The first four characters are the
	 * year because both dates are in yyyy-MM-dd form. connection must be non-null here.
	 */
	String getReportYear() {
		if (StringUtils.isEmpty(reportYearValue)) {
			reportYearValue = this.getResolvedValue(reportYearName);
			if (StringUtils.isEmpty(reportYearValue)) {
				String rt = getReportType();
				if (this.connection.isReportIdByReportType()) {
                    boolean isReportPeriodValid = this.connection.isReportIdByReportType()
                            && connection.isPeriodicalReport(rt);
                    if (isReportPeriodValid) {
                        String endDate = getReportEndDate();
                        if (!StringUtils.isEmpty(endDate)) {
                            reportYearValue = endDate.substring(0, 4);
                        }
                    } else {
						Date anDate = this.getAnnouncementDate();
						if (anDate != null) {
							reportYearValue = anDate.toString().substring(0, 4);
						}
					}
				}
				if (StringUtils.isEmpty(reportYearValue)) {
					String endDate = getReportEndDate();
					if (!StringUtils.isEmpty(endDate) && endDate.length() > 4) {
						reportYearValue = endDate.substring(0, 4);
					}
				}
			}
		}
		return reportYearValue;
	}

	/**
	 * Delegates to xdbReport, so xdbReport must be set before any date or year lookup.
	 */
	String getReportEndDate() {
		return xdbReport.getReportEndDate();
	}

	/**
	 * Defaults to Scenario on the first call and stores it, so later calls return the same value.
	 */
	ContextElementType getContextElementType() {
		if (this.contextElementType == null) {
			this.contextElementType = ContextElementType.Scenario;
		}
		return this.contextElementType;
	}

	private Map<WorkbookConfigLoader, List<XdbConfigDate>> configDatesByTable = new HashMap<WorkbookConfigLoader, List<XdbConfigDate>>();
	WorkbookConfigLoader configTable;

	/**
	 * Wraps each period date of the loader's template instance once. The list is kept in
	 * configDatesByTable, which is the only place findConfigValue looks.
	 */
	List<XdbConfigDate> getConfigDates(WorkbookConfigLoader configTable) {
		List<XdbConfigDate> dates = configDatesByTable.get(configTable);
		if (dates == null) {
			List<XmtPeriodDate> xmtDates = configTable.template.getInstance()
					.getContexts().getPeriodDates();
			dates = new ArrayList<XdbConfigDate>(xmtDates.size());
			for (XmtPeriodDate date : xmtDates) {
				dates.add(new XdbConfigDate(date));
			}
			this.configDatesByTable.put(configTable, dates);
		}
		return dates;
	}

	/**
	 * Linear scan that returns the value of the first period date whose name equals key. A null
	 * loader or no match gives null. The loader's list must already exist through getConfigDates.
	 */
	String findConfigValue(WorkbookConfigLoader loader, String key) {
		if (loader != null) {
			List<XdbConfigDate> dates = configDatesByTable.get(loader);
			for (XdbConfigDate date : dates) {
				if (date.periodDate.name != null
						&& date.periodDate.name.equals(key)) {
					return date.value;
				}
			}
		}
		return null;
	}

	/**
	 * Recreates a resolver if setUrlResolver stored null.
	 */
	XbrlUrlResolver getUrlResolver() {
		if (urlResolver == null) {
			urlResolver = new XbrlUrlResolver();
		}
		return urlResolver;
	}

	/**
	 * itemValues is checked first. If the name has no namespace and stringValues has its local
	 * part, the string is wrapped as a SingleString, and a stored null becomes XQValue.empty.
	 * Otherwise the result is null.
	 */
	Item getItem(QName name) {
		Item item = itemValues.get(name);
		if (item == null && this.stringValues != null
				&& StringUtils.isEmpty(name.getNamespaceURI())
				&& this.stringValues.containsKey(name.getLocalPart())) {
			String v = this.stringValues.get(name.getLocalPart());
			return (v != null) ? new SingleString(v) : XQValue.empty;
		}
		return item;
	}

	void putItem(QName name, Item item) {
		if (name != null) {
			itemValues.put(name, item);
		}
	}

	/**
	 * Unlike setValue, an empty or null value is still stored as a SingleString rather than
	 * removing the entry.
	 */
	void putString(QName name, String value) {
		if (name != null) {
			itemValues.put(name, new SingleString(value));
		}
	}

	/**
	 * Resolves a named value for templates. Only ANDATE and ANNOUNCEMENT_DATE get extra fallbacks:
	 * the cached announcementDateValue, then the other of the two names, then the report end date for
	 * non-periodical reports, then a single well-formed 10-character fact of concept
	 * clcid-gcd:BaoGaoPiLuShiJian.
	 */
	String getResolvedValue(QName name) {
		// The announcement-date fallbacks run only when the direct lookup is empty and the name is
		// one of the two constants.
		String value = lookupValue(name);
		if (StringUtils.isEmpty(value)
				&& (announcementDateName == name || anDateName == name)) {
			value = announcementDateValue;
			if (StringUtils.isEmpty(value)) {
				// Each of the two names falls back to the other: asking for ANNOUNCEMENT_DATE
				// looks up ANDATE, and the reverse.
				if (announcementDateName != name) {
					value = lookupValue(announcementDateName);
				} else if (anDateName != name) {
					value = lookupValue(anDateName);
				}
				if (StringUtils.isEmpty(value)
						&& this.connection.isReportIdByReportType()
						&& this.connection
								.isNonPeriodicalReport(this.getReportType())) {
					value = this.getReportEndDate();
				}
				// The intermediate result is stored before the fact search. Because the cache test
				// uses isEmpty, an empty result is computed again on the next call.
				this.announcementDateValue = value;
				if (StringUtils.isEmpty(announcementDateValue)
						&& this.xbrlInstance != null) {
					TaxonomySet dts = this.xbrlInstance.getOwnerDTS();
					if (dts != null) {
						XbrlConcept concept = dts.getConcept("clcid-gcd:BaoGaoPiLuShiJian");
						if (concept != null) {
							Map<QName, List<Fact>> factsByName = getFactsByName();
							List<Fact> facts = factsByName != null ? factsByName
									.get(concept.getQName()) : null;
							// Exactly one fact of that concept is required; zero or several facts
							// leave the value empty.
							if (facts != null && facts.size() == 1) {
								Fact f1 = facts.get(0);
								String s1 = f1.getInnerText();
								// Only a 10-character text that passes DataFixer.isValiateDate is
								// taken, matching the yyyy-MM-dd length that getAnnouncementDate
								// expects.
								if (!StringUtils.isEmpty(s1)
										&& s1.length() == 10
										&& DataFixer.isValiateDate(s1)) {
									announcementDateValue = s1;
									value = announcementDateValue;
								}
							}
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Special local names are matched on the local part only, in any namespace, and take
	 * precedence over stored items. If a special branch yields nothing, the lookup falls through
	 * to itemValues. Missing items then fall back to config dates, cached stock fields and
	 * stringValues. Found items are converted to strings.
	 */
	private String lookupValue(QName name) {
		String localPart = name.getLocalPart();
		if (localPart.equals("REPORT_START_DATE")) {
			String date = getReportStartDate();
			if (!StringUtils.isEmpty(date)) {
				return date;
			}
		} else if (localPart.equals("REPORT_END_DATE")
				|| localPart.equals("REPORT_MARK_DATE")) {
			String date = getReportEndDate();
			if (!StringUtils.isEmpty(date)) {
				return date;
			}
		} else if (localPart.equals("REPORT_YEAR")) {
			String date = getReportEndDate();
			if (!StringUtils.isEmpty(date)) {
				return date.substring(0, 4);
			}
		} else if (localPart.equals("REPORT_TYPE")) {
			// A REPORT_TYPE set through setReportType or putReportValue wins over items. The
			// variant code is normalised and written back, so later reads see "GB0101".
			String rt = this.stringValues.get("REPORT_TYPE");
			if (!StringUtils.isEmpty(rt)) { 
				if ("GB0101NC".equals(rt) || "TA1231".equals(reportTypeValue)) {
					rt = "GB0101";
					this.stringValues.put("REPORT_TYPE", rt);
				}
				return rt;
			}
			rt = this.stringValues.get("REPORT_TYPE");
			if ("GB0101".equals(rt) || "GB0101NC".equals(rt)  || "TA1231".equals(reportTypeValue)) {
				rt = "GB0101";
				this.stringValues.put("REPORT_TYPE", rt);
				return rt;
			}
		} else if (localPart.equals("REPORT_PERIOD_ID")) {
			// An explicit REPORT_PERIOD_ID is returned first. Otherwise the stored report type is
			// mapped to a fixed period id; for example, "GB0301" gives "1000". Other types fall
			// through to itemValues.
			String v = this.stringValues.get("REPORT_PERIOD_ID");
			if (!StringUtils.isEmpty(v)) { 
				return v;
			}		
            String rt = this.stringValues.get("REPORT_TYPE");
            if ("GB0101".equals(rt) || "GB0101NC".equals(rt) || "TA1231".equals(reportTypeValue)) {
                return "5000";
            } else if ("GB0301".equals(rt)) {
                return "1000";
            } else if ("GB0501".equals(rt)) {
                return "4000";
            } else if ("GB0701".equals(rt)) {
                return  "4400";
            }
		} else if ("SYSDATE".equals(localPart)) {
			return sysDateTime;
		}
		Object v = this.itemValues.get(name);
		if (v == null) {
			// These two are reached only when the special branch above found nothing, so they may
			// return null or empty.
			if (name.getLocalPart().equals("REPORT_START_DATE")) {
				return getReportStartDate();
			} else if (name.getLocalPart().equals("REPORT_END_DATE")) {
				return getReportEndDate();
			}
			// Unprefixed names try, in order: the active config table, the cached stock code, a
			// STOCK_ID derived by getStockId, and stringValues.
			if (name.getNamespaceURI().length() == 0) {
				if (this.configTable != null) {
					String cv = this.findConfigValue(this.configTable,
							name.getLocalPart());
					if (cv != null) {
						return cv;
					}
				}
				if ("STOCK_CODE".equals(name.getLocalPart())) {
					if (!StringUtils.isEmpty(this.stockCodeValue)) {
						return this.stockCodeValue;
					}
				} else if ("STOCK_ID".equals(name.getLocalPart())) {
					return getStockId();
				}
				String sv = this.stringValues.get(name.getLocalPart());
				if (!StringUtils.isEmpty(sv)) {
					return sv;
				}
			}
			// Also reached by namespaced names; findConfigValue returns null when configTable is
			// null.
			String cv = this.findConfigValue(configTable, name.getLocalPart());
			if (!StringUtils.isEmpty(cv)) {
				return cv;
			}
			return null;
		}
		// A single-item sequence returns that item's string. Several items are joined with commas,
		// so items a, b and c give "a,b,c". An empty sequence gives "".
		if (v instanceof ItemSequence) {
			ItemSequence seq = (ItemSequence) v;
			try {
				if (seq.countItems() == 1) {
					seq.moveToNextItem();
					return seq.getCurrentItem().getString();
				} else {
					StringBuilder sb = new StringBuilder();
					while (seq.moveToNextItem()) {
						if (sb.length() != 0) {
							sb.append(",");
						}
						sb.append(seq.getCurrentItem().getString());
					}
					return sb.toString();
				}
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
		} else if (v instanceof Item) {
			try {
				return ((Item) v).getString();
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
		}
		// Used for values that are not Items, and after a conversion above fails.
		return v.toString();
	}

	/**
	 * An empty value removes the key, so later lookups fall through to the other sources instead
	 * of seeing "".
	 */
	void setValue(QName key, String value) {
		if (key != null) {
			if (StringUtils.isEmpty(value)) {
				this.itemValues.remove(key);
			} else {
				this.itemValues.put(key, new SingleString(value));
			}
		}
	}

	/**
	 * Copies all entries into itemValues and logs each one. A single-item sequence is unwrapped to
	 * its item in both itemValues and the caller's map. Stock code, stock id and file id are then
	 * picked up. Finally the end date, year, stock code and report type are re-derived from
	 * everything loaded.
	 */
	void loadItems(Map<QName, Item> itemMap) {
		if (itemMap != null && itemMap.size() > 0) {
			for (Map.Entry<QName, Item> en : itemMap.entrySet()) {
				this.itemValues.put(en.getKey(), en.getValue());
				Item item = en.getValue();
				try {
					if (item instanceof ItemSequence) {
						ItemSequence seq = (ItemSequence) item;
						// Sequences are rewound before reading and again in finally, so the
						// entries left in the maps can be read from their start later.
						seq.moveTo(0);
						try {
							int c = 0;
							Item theItem = null;
							StringBuilder sb = new StringBuilder();
							while (seq.moveToNextItem()) {
								theItem = seq.getCurrentItem();
								c++;
								if (sb.length() == 0) {
									sb.append("[");
								} else {
									sb.append(", ");
								}
								sb.append(seq.getString());
							}
							if (sb.length() == 0) {
								sb.append("[");
							}
							sb.append("]");
							if (c == 1) {
								itemMap.put(en.getKey(), theItem);
								this.itemValues.put(en.getKey(), theItem);
							}
							log.debug(en.getKey().getLocalPart() + "="
									+ sb.toString());
						} finally {
							seq.moveTo(0);
						}
					} else {
						log.debug(en.getKey().getLocalPart() + "="
								+ item.getString());
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			try {
				for (Map.Entry<QName, Item> en : itemMap.entrySet()) {
					if (stockCodeName.equals(en.getKey())) {
						String c = (en.getValue() != null) ? en.getValue()
								.getString() : null;
						if (!StringUtils.isEmpty(c)) {
							this.stockCodeValue = c;
						}
					} else if (stockIdName.equals(en.getKey())) {
						String c = (en.getValue() != null) ? en.getValue()
								.getString() : null;
						if (!StringUtils.isEmpty(c)) {
							this.stockIdValue = c;
						}
					} else if (fileIdName.equals(en.getKey())) {
						String c = (en.getValue() != null) ? en.getValue()
								.getString() : null;
						if (!StringUtils.isEmpty(c)) {
							this.fileIdValue = c;
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// lookupValue tries getReportEndDate first; while xdbReport has no end date, this reads
		// the REPORT_END_DATE item instead and copies it into xdbReport.
		String re = this.getResolvedValue(reportEndDateName);
		if (StringUtils.isEmpty(this.xdbReport.getReportEndDate())
				&& !StringUtils.isEmpty(re)) {
			this.xdbReport.setReportEndDate(re);
		}
		
		// The fields are overwritten from the freshly loaded values, replacing anything cached
		// before.
		this.reportYearValue = this.getResolvedValue(reportYearName);
		this.stockCodeValue = this.getResolvedValue(stockCodeName);
		this.reportTypeValue = this.getResolvedValue(reportTypeName);
		if ("GB0101NC".equals(reportTypeValue) || "TA1231".equals(reportTypeValue)) {
			this.itemValues.put(reportTypeName, new SingleString("GB0101"));
			reportTypeValue = "GB0101";
		}
        // An entity identifier serves as the stock code when no STOCK_CODE resolves.
        if (StringUtils.isEmpty(stockCodeValue)) {
            stockCodeValue = this.getResolvedValue(entityIdentifierName);
        }
	}

	/**
	 * Every entry, null values included, is stored as a SingleString under an unprefixed name. The
	 * same post-load derivation as loadItems follows, except for the report year.
	 */
	void loadStrings(Map<String, String> map) {
		if (map != null) {
			for (Map.Entry<String, String> en : map.entrySet()) {
				if ("STOCK_CODE".equals(en.getKey())) {
					this.stockCodeValue = en.getValue();
				} else if ("STOCK_ID".equals(en.getKey())) {
					this.stockIdValue = en.getValue();
				}else if ("FILE_ID".equals(en.getKey())) {
					this.fileIdValue = en.getValue();
				}
				IQName name = IQName.get(en.getKey());
				SingleString value = new SingleString(en.getValue());
				this.itemValues.put(name, value);
			}
		}
		String re = this.getResolvedValue(reportEndDateName);
		if (StringUtils.isEmpty(this.xdbReport.getReportEndDate())
				&& !StringUtils.isEmpty(re)) {
			this.xdbReport.setReportEndDate(re);
		}
		this.stockCodeValue = this.getResolvedValue(stockCodeName);
		this.reportTypeValue = this.getResolvedValue(reportTypeName);
		if ("GB0101NC".equals(reportTypeValue) || "TA1231".equals(reportTypeValue)) {
			this.itemValues.put(reportTypeName, new SingleString("GB0101"));
			reportTypeValue = "GB0101";
		}
        if (StringUtils.isEmpty(stockCodeValue)) {
            stockCodeValue = this.getResolvedValue(entityIdentifierName);
        }
	}

	String getDefaultScheme() {
		return this.xdbReport.getDefaultScheme();
	}

	String getDefaultIdentifier() {
		return this.xdbReport.getDefaultIdentifier();
	}

	/**
	 * Resolves a prefix from the focus node's in-scope namespaces first, then from
	 * lookupNamespace's fixed table and the node's schemas.
	 */
	static class NamespaceCtx extends XdmNamespaceManager {
		private static final long serialVersionUID = 1L;
		public NamespaceCtx(Node focusNode) {
			super(focusNode);
		}

		@Override
		public String getNamespaceURI(String prefix) {
			String uri = super.getNamespaceURI(prefix);
			if (StringUtils.isEmpty(uri)) {
				return this.lookupNamespace(prefix);
			}
			return uri;
		}

		/**
		 * Order: the focus node's declarations, the five fixed function and instance prefixes,
		 * then the schema set of the focus node. An unknown prefix returns whatever empty value
		 * the first lookup gave.
		 */
		public String lookupNamespace(String prefix) { 
			String uri = super.getNamespaceURI(prefix);
			if (StringUtils.isEmpty(uri)) {
				if ("xbrli".equals(prefix)) {
					uri = "http://www.xbrl.org/2003/instance";
					return uri;
				} else if ("xfi".equals(prefix)) {
					uri = XfiFunctionPlugger.XFI_NS;
					return uri;
				} else if ("xff".equals(prefix)) {
					uri = XffFunctionPlugger.XFF_NS;
					return uri;
				} else if ("xfis".equals(prefix)) {
					uri = XfisFunctionPlugger.XFIS_NS;
					return uri;
				} else if ("nfi".equals(prefix)) {
					uri = NfiFunctionPlugger.NFI_NS;
					return uri;
				}
				Node node = this.getFocusNode();
				if (node != null) {
					XmlSchemaSet schemas = node.getSchemas();
					if (schemas != null) {
						uri = schemas.getNamespaceOfPrefix(prefix);
						if (!StringUtils.isEmpty(uri)) {
							return uri;
						}
					}
				}
			}
			return uri;
		}
	}

	/**
	 * Only expressions whose exact text is listed here are cached by text in cachedExpressions and
	 * shared across columns. The first entry is "substring($REPORT_MARK_DATE,1,4)".
	 */
	private static Set<String> knownExpressions = new HashSet<String>();
	static {
		knownExpressions
				.add(new StringBuilder(
						"substring($")
						.append(reportMarkDateName.getLocalPart()).append(",1,4)")
						.toString());
		knownExpressions.add("$value * 100");
		knownExpressions.add("$value*100");
	}

	/**
	 * Matches $ followed by a non-digit, up to whitespace, +, -, *, /, <, >, =, !, parentheses,
	 * comma or ]. In "$value*100" the match is "$value", and the caller strips the leading $.
	 */
	private final static Pattern variablePattern = Pattern
			.compile("\\$([^0-9][^\\s^\\+^\\-^\\*^/^<^>^=^!^\\(^\\)^,^\\]]*)");

	private Map<ConfigColumn, Object> columnExpressions; // Pair（表达式，表达式对象），Pair[]
	private Map<String, Expression> cachedExpressions;

	/**
	 * Lookup order: the by-text cache for known expressions, then the per-column cache, which
	 * holds one Pair or a Pair[] keyed by expression text. Only then is the expression compiled.
	 * It returns null when compilation fails or the namespace context cannot be built.
	 */
	Expression getCompiledExpression(String expr, ColumnContext cc) {
		if (this.columnExpressions == null) {
			this.columnExpressions = new HashMap<ConfigColumn, Object>();
		}
		if (this.cachedExpressions == null) {
			this.cachedExpressions = new HashMap<String, Expression>();
		}
		boolean isKnownExpression = knownExpressions.contains(expr);
		if (isKnownExpression) {
			Expression expression = this.cachedExpressions.get(expr);
			if (expression != null) {
				return expression;
			}
		}
		ConfigColumn column = cc.getColumn();
		if (column != null) {
			Object v = this.columnExpressions.get(column);
			if (v instanceof Pair) {
				Pair p = (Pair) v;
				if (StringUtils.equals(expr, (CharSequence) p.getKey())) {
					return (Expression) p.getValue();
				}
			} else if (v instanceof Pair[]) {
				for (Pair p : (Pair[]) v) {
					if (StringUtils.equals(expr, (CharSequence) p.getKey())) {
						return (Expression) p.getValue();
					}
				}
			}
		}

		try {
			// The session is created once per context, with the working directory as base URI, and
			// the xfi, xff, xfis and nfi function pluggers plus the SQL hook are registered on it.
			if (sessionManager == null) {
				sessionManager = new XQuerySessionManager(new File(".")
						.toURI().toURL());
				this.session = this.sessionManager.createSession();
				BasicStaticContext m = (session.getContext() instanceof BasicStaticContext) ? (BasicStaticContext) session
						.getContext() : null;
				if (m != null) {
					PredefinedModule preDefined = m.getPredefinedModule();
					preDefined.registerFunctionPlugger(XfiFunctionPlugger.Plugger);
					preDefined.registerFunctionPlugger(XffFunctionPlugger.Plugger);
					preDefined.registerFunctionPlugger(XfisFunctionPlugger.Plugger);
					preDefined.registerFunctionPlugger(NfiFunctionPlugger.Plugger);
					try {
						SqlConnection.plugHook(preDefined);
					} catch (EvaluationException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Expression ex2 = null;
		try {
			XQueryContext context = session.getContext();
			// One session context is shared by every compilation, so the previous expression's
			// variable declarations are removed before new ones are declared.
			QName[] names = context.getVariableNames();
			for (QName varName : names) {
				context.removeVariable(varName);
			}

			try {
				NamespaceCtx nsResolver = new NamespaceCtx(xbrlInstance);
				try {
					Matcher matcher = variablePattern.matcher(expr);
					while (matcher.find()) {
						String s = matcher.group();
						// A prefixed variable name is resolved through lookupNamespace; an
						// unresolved prefix gives the empty namespace.
						String v1 = (s.startsWith("$")) ? s.substring(1) : s;
						final IQName name;
						int p = v1.indexOf(":");
						if (p == -1) {
							name = IQName.get(v1);
						} else {
							String prefix = v1.substring(0, p);
							String localName = v1.substring(p + 1);
							String uri = nsResolver.lookupNamespace(prefix);
							name = IQName.get(uri == null ? "" : uri,
									localName);
						}
						context.declareVariable(name, XQItemType.ANY);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				LogWatch.error(ex);
				return null;
			}

			// These variables are declared for every expression, whether or not its text names
			// them.
			context.declareVariable(valueName, XQItemType.ANY);
			context.declareVariable(stockCodeName, XQItemType.ANY);
			context.declareVariable(reportEndDateName, XQItemType.ANY);
			context.declareVariable(reportTypeName, XQItemType.ANY);
			context.declareVariable(entityIdentifierName, XQItemType.ANY);
			context.declareVariable(customFactsName, XQItemType.ELEMENT.star);
			// The loop stops at the column itself, so only columns earlier in its table become
			// variables. For columns A, B and C, compiling for B declares A only.
			if (column != null) {
				for (ConfigColumn cl : column.getConfigTable().columns) {
					if (cl == column) {
						break;
					}
					QName name = IQName.create(cl.getColumnName(), "");
					context.declareVariable(name, XQItemType.ANY);
				}
			}

			ex2 = this.session.compileExpression(expr, new NamespaceCtx(
					xbrlInstance));
			ex2.setCurrentItem(this.xbrlInstance);
			// The first expression for a column is stored as a Pair, the second turns it into a
			// two-element array, and later ones are appended.
			if (column != null) {
				Object v = this.columnExpressions.get(column);
				if (v == null) {
					this.columnExpressions.put(column, new Pair(expr, ex2));
				} else {
					if (v instanceof Pair) {
						Pair v1 = (Pair) v;
						Pair[] pp = { v1, new Pair(expr, ex2) };
						this.columnExpressions.put(column, pp);
					} else if (v instanceof Pair[]) {
						Pair[] pp = ArrayUtil.append((Pair[]) v,
								new Pair(expr, ex2));
						this.columnExpressions.put(column, pp);
					}
				}
			}
			if (isKnownExpression) {
				this.cachedExpressions.put(expr, ex2);
			}
		} catch (CompilationException ce3) {
			log.error(expr);
			ce3.printStackTrace();
		}
		return ex2;
	}

	private XQuerySessionManager sessionManager;
	private XQuerySession session;

	/**
	 * Both name and value must be non-empty. A REPORT_TYPE in the variant code is stored as
	 * "GB0101".
	 */
	void putReportValue(String name, String value) {
		if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
			if ("REPORT_TYPE".equals(name)) {
				if ("GB0101NC".equals(value)  || "TA1231".equals(reportTypeValue)) {
					value = "GB0101";
				}
			}
			stringValues.put(name, value);
		}
	}

	/**
	 * Resolved again on every call; not cached.
	 */
	String getStockType() {
		return this.getResolvedValue(stockTypeName);
	}

	/**
	 * The stock id is derived from the instance document's file name when it contains the stock
	 * code with a ".SS" or ".SZ" suffix. For example, code "000001" and a file name containing
	 * "000001.SZ" give "000001.SZ". A non-empty stock type replaces this with code + "." + type.
	 * Without either, the plain stock code is used. The result is cached.
	 */
	String getStockId() {
		if (StringUtils.isEmpty(stockIdValue) && this.xbrlInstance != null) {
			try {
				String fileName = IOHelper.getFileName(this.xbrlInstance
						.getOwnerDocument().getBaseURI());
				String n;
				if (fileName.contains(n = stockCodeValue + ".SS")) {
					stockIdValue = n;
				} else if (fileName.contains(stockCodeValue + ".SZ")) {
					stockIdValue = stockCodeValue + ".SZ";
				}
				String stockType = getStockType();
				if(!StringUtils.isEmpty(stockType)){
					stockIdValue = stockCodeValue + "." + stockType;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (StringUtils.isEmpty(stockIdValue)) {
			stockIdValue = stockCodeValue;
		}
		return stockIdValue;
	}

	private Set<String> unknownEnumKeys;

	/**
	 * The key depends only on enumId, so each enumId produces one error per context. The method
	 * returns true when an error was added and false on repeats.
	 */
	boolean reportUnknownEnum(String enumId, int enumValue) {
		String key = new StringBuilder(String.valueOf(enumId)).append("@").append(1).toString();
		if (this.unknownEnumKeys == null) {
			this.unknownEnumKeys = new HashSet<String>();
			this.unknownEnumKeys.add(key);
			this.xdbResults.addError("枚举编码未找到：" + enumId + " " + enumValue);
			return true;
		}
		if (!this.unknownEnumKeys.contains(key)) {
			this.unknownEnumKeys.add(key);
			this.xdbResults.addError("枚举编码未找到：" + enumId + " " + enumValue);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Input is cut to 10 characters, dots become dashes, and the result is parsed as yyyy-MM-dd. A
	 * value like "yyyy.MM.dd HH:mm" is reduced to its date part. Any parse failure gives null.
	 */
	java.sql.Date getAnnouncementDate() {
		String v = getResolvedValue(anDateName);
		if (!StringUtils.isEmpty(v)) {
			if (v.length() > 10) {
				v = v.substring(0, 10);
			}
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd")
						.parse(StringUtils.replace(v, ".", "-"));
				if (date != null) {
					return new java.sql.Date(date.getTime());
				}
				return null;
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	String getReportVersion() {
		return getResolvedValue(reportVersionName);
	}

	/**
	 * Values longer than 10 characters after dots become dashes are parsed with a time part. The
	 * returned java.sql.Date keeps the full millisecond value.
	 */
	java.sql.Date getCommitTime() {
		String v = getResolvedValue(commitTimeName);
		if (StringUtils.isEmpty(v)) {
			return null;
		}
		try {
			String v1 = StringUtils.replace(v, ".", "-");
			SimpleDateFormat sdf = (v1.length() > 10) ? new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(v1);
			if (date != null) {
				return new java.sql.Date(date.getTime());
			}
			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Storing null makes the next getUrlResolver call create a fresh resolver.
	 */
	public void setUrlResolver(XbrlUrlResolver urlResolver) {
		this.urlResolver = urlResolver;
	}

	public XdbConnection getConnection() {
		return connection;
	}

	String getDetailCode() {
		return this.getResolvedValue(detailCodeName);
	}
	
	String getDataSource() {
        return this.getResolvedValue(dataSourceName);
    }
	
	/**
	 * Resolves DETAIL_CODE again on each call, so a later setValue or load is reflected.
	 */
	boolean hasDetailCode() {
		return !StringUtils.isEmpty(this.getDetailCode());
	}
}
