/*
 * Fills an Excel workbook from an XBRL instance, driven by a workbook mapping that ties named
 * ranges to taxonomy concepts. The entry point is buildWorkbook. It builds the period contexts and
 * standard units, then resolves each sheet mapping to a real sheet and applies multiplier and
 * parameter nodes. After that it walks each element (the instance, or each tuple fact when a sheet
 * maps a tuple concept) and fills items, row tuples, column tuples and axis tuples. Row tuples
 * insert rows and copy styles, merges, formulas and data validations. Formula cells recorded along
 * the way are rewritten once every sheet is done. The shared state (factsByName, multipleValues,
 * touchedRows, the cached context builder, formulaNote) ties these steps together, so the order of
 * calls inside buildWorkbook matters.
 */
package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.DefaultKeyAction;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SequenceType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.StringHelper;
import net.obsavex.xbrl.excel.utils.XdmHelper;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.DataValidationRowShifter;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class ExcelBuilder extends BaseBuilder implements IBuilder {
	private final static Logger logger = LoggerFactory.getLogger(ExcelBuilder.class);

	/**
	 * Source instance; fillItem compares the element it is given against this object by identity
	 * to tell a top-level pass from a pass over one tuple fact.
	 */
	private XbrlInstance xbrlInstance;

	/**
	 * Set to the same instance in setXbrlInstance; the unit builder, the process context,
	 * findFacts and saveInstance all read this field rather than xbrlInstance.
	 */
	private XbrlInstance workingInstance;

	private ContextBuilder contextBuilder;

	private UnitBuilder unitBuilder;

	private ReportSetting reportSetting;

	private WorkbookMapping workbookMapping;

	private TaxonomySet taxonomySet;

	/**
	 * Facts of the instance keyed by concept QName. setXbrlInstance sets it to an empty map when
	 * there is no instance, so lookups return null instead of failing.
	 */
	private Map<QName, List<Fact>> factsByName;

	/**
	 * Sheet names taken from the report setting; a null or empty collection means every sheet
	 * counts as included in isSheetIncluded.
	 */
	Collection<String> sheetNames;

	/**
	 * Defaults to true. When false, an item whose cell already holds non-blank text keeps that
	 * text: fillItem does so only on the top-level instance pass, while fillFromFact and
	 * fillFromFacts do so for every tuple item.
	 */
	private boolean overrideExcelValue = true;

	/**
	 * When set, resolveSheets removes from the workbook any mapped sheet that isSheetIncluded
	 * rejects, instead of filling it.
	 */
	private boolean ignoreToSheet;

	/**
	 * Cells that hold a formula or whose mapping carries an EXCEL= formula, recorded by fillItem
	 * and rewritten in one pass by applyCellFormulas at the end of buildWorkbook. A later mapping
	 * for the same cell replaces the earlier one.
	 */
	private Map<Cell, IMapInfo> cellMappings;

	/**
	 * Multiplier per MapMultiple node, created lazily by putMultipleValue; convertValue divides
	 * values of items with a mulRef by the number stored here.
	 */
	private Map<IMapInfo, Number> multipleValues;
	/**
	 * Count of tuple facts per table key, written by expandRowTuple when an item carries a Dummy
	 * key action whose code starts with "TableName:".
	 */
	private Map<String, Integer> tableRefs = new HashMap<String, Integer>();

	private ExcelReport report;

	public Map<String, Integer> getTableRefs() {
		return tableRefs;
	}

	/**
	 * Copies the sheet filter and both flags from the setting. Passing null clears only
	 * sheetNames; overrideExcelValue and ignoreToSheet keep whatever values they had before.
	 */
	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
		if (this.reportSetting != null) {
			sheetNames = this.reportSetting.getSheetNames();
			overrideExcelValue = this.reportSetting.isOverrideExcelValue();
			ignoreToSheet = this.reportSetting.isIgnoreToSheet();
		} else
			sheetNames = null;
	}

	@Override
	public ContextElementType getDefaultContextElement() {
		// Falls back to ContextElementType.None when no report setting has been given.
		return this.reportSetting == null ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
	}

	private boolean isSheetIncluded(String sheetName) {
		if (sheetNames == null || sheetNames.size() == 0)
			return true;
		return sheetNames.contains(sheetName);
	}

	/**
	 * Created on first use with the working instance and report current at that moment; a later
	 * setXbrlInstance call does not rebuild it.
	 */
	private UnitBuilder getUnitBuilder() {
		if (this.unitBuilder == null) {
			this.unitBuilder = new UnitBuilder(this, this.workingInstance, this.report);
		}
		return this.unitBuilder;
	}

	@Override
	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	/**
	 * Both instance fields point to the same object, and the fact index is rebuilt on every call
	 * so later lookups match the new instance.
	 */
	void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
		this.workingInstance = this.xbrlInstance == null ? null : this.xbrlInstance;
		if (xbrlInstance == null) {
			factsByName = new HashMap<QName, List<Fact>>();
		} else {
			factsByName = workingInstance.getAllFacts(true);
		}
	}

	/**
	 * setXbrlInstance runs first so factsByName exists before any fill; the taxonomy used to
	 * resolve concept names comes from the report, not from the instance.
	 */
	ExcelBuilder(ExcelReport report, XbrlInstance xbrlInstance) {
		this.report = report;
		setXbrlInstance(xbrlInstance);
		taxonomySet = report.getTaxonomySet();
	}

	private String defaultIdentifier;
	private String defaultScheme;

	/**
	 * Default entity identifier and scheme, exposed through the builder interface for context
	 * building.
	 */
	@Override
	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}

	public void setDefaultIdentifier(String defaultIdentifier) {
		this.defaultIdentifier = defaultIdentifier;
	}

	@Override
	public String getDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(String defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	private String periodEndDate;
	private String periodStartDate;

	@Override
	public String getPeriodEndDate() {
		return periodEndDate;
	}

	@Override
	public String getPeriodStartDate() {
		// Derives January 1st of the end date's year when no start date was set. For example, an
		// end date of "2023-06-30" gives "2023-01-01", which is also cached in the field. The end
		// date needs at least four characters.
		if (StringUtils.isEmpty(periodStartDate)) {
			if (!StringUtils.isEmpty(periodEndDate)) {
				periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
			}
		}
		return periodStartDate;
	}

	public void setPeriodEndDate(String periodEndDate) {
		// Applies the same January 1st rule as getPeriodStartDate, but only when no start date
		// exists yet. A later setPeriodStartDate call still overrides the derived value.
		this.periodEndDate = periodEndDate;
		if (StringUtils.isEmpty(periodStartDate)) {
			if (!StringUtils.isEmpty(periodEndDate)) {
				periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
			}
		}
	}

	public void setPeriodStartDate(String periodStartDate) {
		this.periodStartDate = periodStartDate;
	}

	/**
	 * Context ids for the current period, built by initContextIds; unit ids come from
	 * createStdUnits.
	 */
	String durationContextId, instantContextId;
	String sharesUnit, pureUnit, currencyUnit;
	/**
	 * ISO 4217 code used to form the currency unit, e.g. "CNY" becomes "iso4217:CNY". It must be
	 * set before buildWorkbook calls createStdUnits.
	 */
	String currencyCode = "CNY";

	public void setDefaultCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	private ProcessContext processContext;

	void createStdUnits() {
		// Registers the shares, pure and currency units through the lazily created unit builder
		// and keeps their ids.
		sharesUnit = getUnitBuilder().createStdUnit("shares");
		pureUnit = getUnitBuilder().createStdUnit("pure");
		currencyUnit = getUnitBuilder().createStdUnit(new StringBuilder("iso4217:").append(currencyCode).toString());
	}

	@Override
	public ProcessContext getProcessContext() {
		// Builds a fresh ProcessContext over the working instance's DTS on every call and
		// overwrites the field with it.
		processContext = new ProcessContext(workingInstance.getOwnerDTS());
		return processContext;
	}

	void initContextIds(WorkbookMapping workbookMapping) {
		// The duration context spans from the derived or given start date to the end date; passing
		// null as the start produces the instant context at the end date.
		ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
		durationContextId = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
		instantContextId = contextBuilder.build(null, getPeriodEndDate());
	}

	private String readRangeText(Range range, XbrlConcept concept) {
		// Every branch reads range.text(); any Throwable is printed and turned into "", so callers
		// can always call trim on the result.
		String text;
		try {
			if (concept == null)
				text = range.text();
			else if (concept.isNumeric()) {
				text = range.text();
			} else
				text = range.text();
		} catch (Throwable t) {
			t.printStackTrace();

			return "";
		}
		return text;
	}

	private void writeValue(Range range, XbrlConcept concept, String value) {
		// Counts each non-empty value into factCount before conversion; buildWorkbook uses that
		// count to decide whether an empty sheet copy is removed.
		try {
			if (!StringUtils.isEmpty(value)) {
				factCount++;
			}

			int pos = value.length();
			while (--pos >= 0) {
				char c = value.charAt(pos);
				if (!Character.isDigit(c))
					break;
			}

			// Numeric concepts are parsed as double first. Text that fails to parse throws
			// NumberFormatException, which the catch below swallows silently, so the cell is left
			// unchanged.
			if (concept.isSimpleNumeric()) {
				double d = Double.parseDouble(value);
				Cell cell = range.getCell(0, 0);
				if (cell != null) {
					CellStyle cellStyle = cell.getCellStyle();
					// A cell styled with the text format "@" receives the comma-formatted string
					// rather than a number, so Excel keeps showing it as text.
					if (cellStyle != null && "@".equals(cellStyle.getDataFormatString())) {
						// 文本格式单元格按文本写入
						range.setValue(StringHelper.formatComma(value));
						return;
					}
				}
				range.setValue(d);
			} else {
				// Dates are written as Date values only when the cell has a specific format that
				// is neither text nor General. Otherwise the yyyy-MM-dd string is written as text.
				if (concept.isDateItem()) {
					Date dateValue = null;
					Cell cell = range.getCell(0, 0);
					if (cell != null) {
						CellStyle cellStyle = cell.getCellStyle();
						if (cellStyle != null) {
							String dataFormatString = cellStyle.getDataFormatString();
							if (!StringUtils.isEmpty(dataFormatString) && !"@".equals(dataFormatString)
								&& !dataFormatString.toLowerCase().contains("general")) {
								// Only the yyyy-MM-dd pattern is tried; a parse failure leaves
								// dateValue null and falls back to writing the raw text.
								DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								try {
									dateValue = sdf.parse(value);
								} catch (Exception err) {

								}
							}
						}
					}
					if (dateValue != null) {
						range.setValue(dateValue);
					} else {
						range.setText(value);
					}
				} else if (concept.isNonNumeric()) {
					// 如果不是日期，默认就是文本。
					range.setText(value);
				} else {
					range.setText(value);
				}
			}
		} catch (Throwable t) {
			// Parse failures of numeric values are expected and not printed; any other error is
			// printed and the write is abandoned.
			if (!(t instanceof NumberFormatException)) {
				t.printStackTrace();
			}
		}
	}

	private ContextBuilder getContextBuilder(WorkbookMapping workbookMapping) {
		// One builder is kept and reused while the same mapping object is passed. Passing a
		// different mapping, compared by identity, replaces it. Each new builder gets
		// setBuildNew(false).
		if (contextBuilder == null) {
			contextBuilder = new ContextBuilder(this, xbrlInstance, report, workbookMapping);
			contextBuilder.setBuildNew(false);
		} else {
			if (contextBuilder.getWorkBookMapping() != workbookMapping) {
				contextBuilder = new ContextBuilder(this, xbrlInstance, report, workbookMapping);
				contextBuilder.setBuildNew(false);
			}
		}
		return contextBuilder;
	}

	@Override
	public String getCurrentPeriodDurationContextId() {
		return durationContextId;
	}

	@Override
	public String getCurrentPeriodInstantContextId() {
		return instantContextId;
	}

	private void writeDefaultOption(Range range, MapItemType mapOption, XbrlConcept concept) {
		// Looks the select up by id in the report template and writes the text of the first option
		// flagged as default. Nothing is written when there is no template, select or default
		// option.
		if (!StringUtils.isEmpty(mapOption.getSelectOptions()) && report != null) {
			// 使用默认选项
			XmtTemplate xmtTemplate = report.getTemplate();
			if (xmtTemplate == null)
				return;
			XmtSelect xmtSelect = xmtTemplate.getOptions().getSelectById(mapOption.getSelectOptions());
			if (xmtSelect == null)
				return;
			for (XmtOption opt : xmtSelect.getOptions()) {
				if (opt.isDefault()) {
					writeValue(range, concept, opt.getText());
					break;
				}
			}
		}
	}

	/**
	 * 填充数据
	 */
	Fact fillItem(Range range, MapItemType item, WorkbookMapping workbookMapping, XbrlElement element) {
		// 记录含公式的单元格，最后统一处理
		Cell first = range.getCell(0, 0);
		// The first cell is recorded before any concept check, so formula cells of unmapped or
		// unknown concepts are still processed by applyCellFormulas.
		if (first != null && (first.getCellTypeEnum() == CellType.FORMULA || !StringUtils.isEmpty(getExcelFormula(item)))) {
			putCellMapping(first, item);
		}

		if (StringUtils.isEmpty(item.getConcept())) {
			return null;
		}
		String writeValue;
		// Concept lookup with a fallback for the older ifrs prefix. For example, "ifrs:Revenue"
		// that is not found is retried as "ifrs-full:Revenue"; still unknown returns null.
		XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
		if (concept == null) {
			if (item.getConcept() != null && item.getConcept().startsWith("ifrs:")) {
				concept = taxonomySet.getConcept(StringUtils.replaceOnce(item.getConcept(), "ifrs:", "ifrs-full:"));
			}
			if (concept == null) {
				return null;
			}
		}

		// True only on the top-level pass; tuple passes hand in a fact, so existing cell text can
		// be overwritten and cells can be cleared in that case.
		boolean fromInstance = element == xbrlInstance;
		boolean allowClear = overrideExcelValue || !fromInstance;

		// 从工作表找
		QName mappedConcept = concept.getQName();
		writeValue = readRangeText(range, concept);
		// On the top-level pass with overriding off, a non-blank cell keeps its template value and
		// nothing else is done.
		if (writeValue.trim().length() != 0) {
			// 使用表格的数据
			if (!overrideExcelValue && fromInstance) {
				return null;
			}
		}

		// from fact
		List<Fact> facts = factsByName.get(mappedConcept);

		// 在实例文档里找不到，直接返回。
		if (fromInstance) {
			// A top-level concept with no facts at all only gets the select default, and only when
			// the cell is empty; the cell is never cleared on this path.
			if (facts == null || facts.size() == 0) {
				if (StringUtils.isEmpty(writeValue)) {
					// 使用默认选项
					if (!StringUtils.isEmpty(item.getSelectOptions()) && report != null) {
						writeDefaultOption(range, item, concept);
					}
				}
				return null;
			}
		} else {
			// 在实例文档里按标准方法查找，在模板中查找需要检查是否是嵌套事实的子孙事实
			if (facts != null) {
				// Inside a tuple pass only facts nested under the current tuple fact count, so
				// sibling tuples do not leak values into each other's sheet.
				List<Fact> fs = new ArrayList<>();
				for (Fact f : facts) {
					if (XdmHelper.isDecedantOf(f, element)) {
						fs.add(f);
					}
				}
				facts = fs;
			}
		}
		ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
		String contextId = null;
		try {
			// The context id is derived from the concept, the mapping item and the cell position;
			// a failure or an empty id skips the item.
			contextId = contextBuilder.build(concept, item, range);
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		}
		if (StringUtils.isEmpty(contextId))
			return null;
		// Facts are matched by dimensional context equality. Nil facts are kept only for items
		// with select options, so that convertValue can map them to an option text.
		List<Fact> foundFacts = filterFactsByContext(facts, contextBuilder.getContext(contextId), item);
		if (foundFacts != null && foundFacts.size() > 0) {
			// Exactly one match is written after conversion and returned, which marks the sheet as
			// holding data. Several matches are ambiguous: the cell is left as it is and the
			// candidates are logged.
			if (foundFacts.size() == 1) {
				try {
					Fact f = foundFacts.get(0);
					writeValue = convertValue(concept, item, workbookMapping, f.getStringValue(), RangeUtils.isPercent(range));
					writeValue(range, concept, writeValue);
					return foundFacts.get(0);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				if (StringUtils.isEmpty(writeValue)) {
					// 使用默认选项
					if (!StringUtils.isEmpty(item.getSelectOptions()) && report != null) {
						writeDefaultOption(range, item, concept);
					}
				}
				logger.debug(new StringBuilder("ExcelBuilder: ").append(item.toString()).append(", found items:")
						.append(foundFacts.size()).toString());
				for (Fact fi : foundFacts) {
					logger.debug(new StringBuilder("fact: ").append(fi).toString());
				}
			}
		} else {
			// No matching fact: the cell is blanked, keeping formula cells, when clearing is
			// allowed, and then the select default is applied if the cell text was empty.
			if (allowClear) {
				clearRange(range);
				if (StringUtils.isEmpty(writeValue)) {
					// 使用默认选项
					if (!StringUtils.isEmpty(item.getSelectOptions()) && report != null) {
						writeDefaultOption(range, item, concept);
					}
				}
			}
		}
		// Every path except a single written fact returns null.
		return null;
	}

	private void clearRange(Range range) {
		// Formula cells are kept so that template calculations survive clearing. If a cell is
		// missing or any other error occurs, the whole range falls back to setText("").
		try {
			// 保留公式单元格
			for (int rows = 0; rows < range.getRowCount(); rows++) {
				for (int cols = 0; cols < range.getColumnCount(); cols++) {
					if (range.getCell(rows, cols).getCellType() != CellType.FORMULA.getCode()) {
						// 设置为空
						range.getCell(rows, cols).setCellType(CellType.BLANK);
					}
				}
			}
		} catch (Exception e) {
			range.setText("");
		}
	}

	private String convertValue(XbrlConcept concept, MapItemType item, WorkbookMapping workbookMapping, String value, boolean isPercent) {
		// Conversion runs in a fixed order: base scale, then the mulRef multiplier or the default
		// monetary scale, then the select option mapping, then the suffix, then HTML cleanup.
		if (!StringUtils.isEmpty(value)) {
			// 数据刻度转换
			if (item.hasBaseScale()) {
				value = CLRString.trim(value);
				BigDecimal scale = item.getBaseScale();
				// Percent cells only handle the -0.01 scale, by negating the value: "307.08"
				// becomes "-307.08". Other scales on percent cells are left unchanged.
				if (isPercent) {
					if (scale.compareTo(BigDecimalConstants.valueOf("-0.01")) == 0) {
						// transform -0.01=307.08 to -307.08
						BigDecimal bd = new BigDecimal(value);
						bd = bd.multiply(BigDecimalConstants.MinusOne);
						value = bd.toPlainString();
					}
				} else {
					try {
						BigDecimal bd = new BigDecimal(value);
						// Exact BigDecimal division: with scale 1000, "1234000" becomes "1234". A
						// quotient that does not terminate, such as dividing by 3, throws; the
						// error is logged and the original value is kept.
						bd = bd.divide(scale);
						value = bd.toPlainString();
					} catch (Exception er) {
						logger.error(new StringBuilder("not a number: ").append(value).toString());
					}
				}
			}
		}
		if (!StringUtils.isEmpty(item.getMulRef())) {
			// The mulRef must name a MapMultiple node of the same workbook mapping. Otherwise the
			// value is returned unscaled and skips the option, suffix and HTML steps.
			IMapInfo mapInfo = workbookMapping.tryGetMapping(item.getMulRef());
			if (mapInfo == null) {
				logger.error(new StringBuilder(item.getMulRef()).append(" mulRef not found. return.").toString());
				return value;
			} else if (!(mapInfo instanceof MapMultiple)) {
				logDebug(new StringBuilder(item.getMulRef()).append(" mulRef is not a multiple Node. return.").toString());
				return value;
			}
			MapMultiple mapRef = (MapMultiple) mapInfo;
			// No multiplier recorded for the node returns null straight away; fillItem then passes
			// that null to writeValue.
			Number multiple = multipleValues.get(mapRef);
			if (multiple == null) {
				logDebug(new StringBuilder(item.getMulRef()).append(" mulRef is not valid. return.").toString());
				return null;
			}
			Number baseValue = multipleValues.get(mapRef);
			try {
				if (baseValue == null) {
					logError(new StringBuilder(item.getMulRef()).append(" mulRef missing value.").toString());
				} else if (baseValue instanceof Integer && baseValue.intValue() == 1) {
					// NO divide
				} else {
					if (baseValue instanceof Integer) {
						BigDecimal bd = new BigDecimal(value);
						bd = bd.divide(new BigDecimal(baseValue.intValue()));
						value = bd.toPlainString();
					} else if (baseValue instanceof Double) {
						BigDecimal bd = new BigDecimal(value);
						bd = bd.divide(new BigDecimal(baseValue.doubleValue()));
						value = bd.toPlainString();
					} else if (baseValue instanceof Long) {
						BigDecimal bd = new BigDecimal(value);
						bd = bd.divide(new BigDecimal(baseValue.longValue()));
						value = bd.toPlainString();
					} else {
						// OTHER
						BigDecimal bd = new BigDecimal(value);
						bd = bd.divide(new BigDecimal(baseValue.doubleValue()));
						value = bd.toPlainString();
					}
				}
			} catch (Exception ne) {
				logDebug(new StringBuilder(item.getMulRef()).append(" mulRef * baseValue error. return.").toString());
				logDebug(ne.getMessage());
				return value;
			}
		} else if (concept.isMonetaryItem() && this.reportSetting.getDefaultScale() != 1) {
			try {
				BigDecimal bd = new BigDecimal(value);
				bd = bd.divide(new BigDecimal(this.reportSetting.getDefaultScale()));
				value = bd.toPlainString();
			} catch (Exception e1) {
				logDebug(e1.getMessage());
			}
		}

		// 转换选项值
		if (!StringUtils.isEmpty(item.getSelectOptions()) && getActiveTemplate() != null) {
			XmtSelect xmtSelect = getActiveTemplate().getOptions().getSelectById(item.getSelectOptions());
			if (xmtSelect == null) {
				for (XmtSelect s : getActiveTemplate().getOptions().getSelects()) {
					if (StringUtils.equals(s.getName(), item.getSelectOptions())) {
						xmtSelect = s;
						break;
					}
				}
			}
			if (xmtSelect != null) {
				boolean match = false;
				for (XmtOption opt : xmtSelect.getOptions()) {
					if (StringUtils.equals(opt.getValue(), value)) {
						match = true;
						value = opt.getText();
						break;
					}
				}
				if (!match && StringUtils.isEmpty(value)) {
					// 没有对应的值
					for (XmtOption opt : xmtSelect.getOptions()) {
						if (StringUtils.equals(opt.getValue(), "-")) {
							match = true;
							value = opt.getText();
							break;
						}
					}
				}
			}
		}

		if (value == null)
			value = "";

		// 补齐指定的后缀
		if (!StringUtils.isEmpty(item.getTrimSuffix()) && !StringUtils.endsWith(value, item.getTrimSuffix())) {
			value += item.getTrimSuffix();
		}
		if (!StringUtils.isEmpty(value)) {
			// 去掉html标签
			value = StringHelper.removeHtmlTag(value);
			value = value.replaceAll("&nbsp;", " ");
			value = value.replaceAll("<br>", "\n");
		}
		return value;
	}

	private void putMultipleValue(IMapInfo multipleNode, String multipleValue) {
		// Reduces scale text to the scale words, digits, '.', '+' and '-', then maps the result to
		// a number. For example, "（人民币千元）" keeps only "千" and stores 1000; "单位：万元" keeps "万" and
		// stores 10000.
		if (multipleValues == null)
			multipleValues = new HashMap<IMapInfo, Number>();
		Number valueNum = null;
		if (!StringUtils.isEmpty(multipleValue)) {
			StringBuilder sb = new StringBuilder(multipleValue);
			for (int pos = sb.length() - 1; pos > -1; pos--) {
				char c = sb.charAt(pos);
				if (c == '十' || c == '百' || c == '千' || c == '万' || c == '亿' || c == '.' || c == '+' || c == '-'
					|| Character.isDigit(c))
					continue;
				sb.delete(pos, pos + 1);
			}
			String text = sb.toString();
			if ("万".equals(text))
				valueNum = 10000;
			else if ("百万".equals(text))
				valueNum = 1000000;
			else if ("千万".equals(text))
				valueNum = 10000000;
			else if ("亿".equals(text))
				valueNum = 100000000;
			else if ("十亿".equals(text))
				valueNum = 1000000000;
			else if ("百亿".equals(text))
				valueNum = 10000000000l;
			else if ("百".equals(text))
				valueNum = 100;
			else if ("千".equals(text))
				valueNum = 1000;
			else if ("十".equals(text))
				valueNum = 10;
			else {
				// Text with no scale word left, or null and empty input, stores Integer 1, which
				// convertValue treats as no division. Plain numbers are parsed as Integer, then as
				// Double, and unparseable text stores null.
				if (text.length() == 0)
					valueNum = 1;
				else {
					try {
						valueNum = Integer.parseInt(text);
					} catch (NumberFormatException ne) {
						try {
							valueNum = Double.parseDouble(text);
						} catch (NumberFormatException ne2) {
							valueNum = null;
							System.err.println(new StringBuilder(toString()).append(" set invalid multiple: ").append(text).toString());
							logger.error(new StringBuilder(toString()).append(" set invalid multiple: ").append(text).toString());
						}
					}
				}
			}
		} else {
			valueNum = 1;
		}
		this.multipleValues.put(multipleNode, valueNum);
	}

	private List<Fact> findFacts(QName name, Context context) {
		// Only non-nil facts that sit directly under the working instance and have an equal
		// dimensional context count. Null is returned instead of an empty list when there are
		// none.
		if (context == null) {
			return null;
		}

		List<Fact> facts = factsByName.get(name);

		List<Fact> foundFacts = null;
		if (facts != null && facts.size() > 0) {
			for (Fact f : facts) {
				if (f.getParent() == workingInstance && f.getContext() != null && f.getContext().XdtEqual2(context)) {
					if (!f.isNil()) {
						if (foundFacts == null) {
							foundFacts = new ArrayList<Fact>();
						}
						foundFacts.add(f);
					}
				}
			}
		}
		return foundFacts;
	}

	private List<Fact> filterFactsByContext(List<Fact> facts, Context context, MapItemType item) {
		// Returns null when the context or the matches are missing, so callers check for both null
		// and empty.
		if (context == null) {
			return null;
		}

		List<Fact> foundFacts = null;
		if (facts != null && facts.size() > 0) {
			for (Fact f : facts) {
				if (f.getContext() != null && f.getContext().XdtEqual2(context)) {
					if (!StringUtils.isEmpty(item.getSelectOptions()) || !f.isNil()) {
						if (foundFacts == null) {
							foundFacts = new ArrayList<Fact>();
						}
						foundFacts.add(f);
					}
				}
			}
		}
		return foundFacts;
	}

	boolean isReady() {
		return true;
	}

	private boolean canWriteConcept(XdmElement parent, XbrlConcept concept, Range range) {
		return true;
	}

	// 从元组事实的子事实中查找并填充
	private boolean fillFromFact(Range range, MapItemType item, WorkbookMapping workbookMapping, Fact fact) {
		if (StringUtils.isEmpty(item.getConcept())) {
			return false;
		}
		String valueText;
		XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
		if (concept == null) {
			if (item.getConcept() != null && item.getConcept().startsWith("ifrs:")) {
				// 兼容ifrs
				concept = taxonomySet.getConcept(StringUtils.replaceOnce(item.getConcept(), "ifrs:", "ifrs-full:"));
			}
			if (concept == null) {
				return false;
			}
		}

		// 从工作表找
		QName mappedConcept = concept.getQName();
		valueText = readRangeText(range, concept);
		// A non-blank cell is kept whenever overriding is off, regardless of which element is
		// being filled.
		if (valueText.trim().length() != 0) {
			// 使用表格的数据
			if (!overrideExcelValue) {
				return false;
			}
		}
		List<Fact> facts = fact.getFacts();
		if (facts == null || facts.size() == 0) {
			return false;
		}
		ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
		String contextId = null;
		try {
			contextId = contextBuilder.build(concept, item, range);
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
		if (StringUtils.isEmpty(contextId))
			return false;
		Context ctx = contextBuilder.getContext(contextId);
		List<Fact> foundFacts = null;
		if (facts != null && facts.size() > 0) {
			for (Fact f : facts) {
				// getFacts returns every child of the tuple, so children are filtered by concept
				// as well as by context.
				if (mappedConcept.equals(f.getConcept().getQName())) {
					if (f.getContext() != null && f.getContext().XdtEqual2(ctx)) {
						if (!f.isNil()) {
							if (foundFacts == null) {
								foundFacts = new ArrayList<Fact>();
							}
							foundFacts.add(f);
						}
					}
				}
			}
		}
		if (foundFacts != null && foundFacts.size() > 0) {
			if (foundFacts.size() == 1) {
				try {
					Fact f = foundFacts.get(0);
					// Percent handling is always off here, so a -0.01 base scale on a tuple item
					// divides instead of negating.
					String value = convertValue(concept, item, workbookMapping, f.getStringValue(), false);
					writeValue(range, concept, value);
					return true;
				} catch (Throwable e) {
					// 格式问题，忽略掉
					e.printStackTrace();
				}
			} else {
				logger.debug(new StringBuilder("ExcelBuilder: ").append(item.toString()).append(", found items:")
						.append(foundFacts.size()).toString());
				for (Fact fi : foundFacts) {
					logger.debug(new StringBuilder("fact: ").append(fi).toString());
				}
			}
		}
		return false;
	}

	// 从实例文档的全部事实中查找并填充，找不到时清空单元格
	private boolean fillFromFacts(Range range, MapItemType item, WorkbookMapping workbookMapping) {
		if (StringUtils.isEmpty(item.getConcept())) {
			return false;
		}
		String valueText;
		XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
		if (concept == null) {
			if (item.getConcept() != null && item.getConcept().startsWith("ifrs:")) {
				concept = taxonomySet.getConcept(StringUtils.replaceOnce(item.getConcept(), "ifrs:", "ifrs-full:"));
			}
			if (concept == null) {
				return false;
			}
		}

		// 从工作表找
		QName mappedConcept = concept.getQName();
		valueText = readRangeText(range, concept);
		if (valueText.trim().length() != 0) {
			// 使用表格的数据
			if (!overrideExcelValue) {
				return false;
			}
		}

		List<Fact> facts = factsByName.get(mappedConcept);
		if (facts == null || facts.size() == 0) {
			writeValue(range, concept, "");
			return false;
		}
		ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
		String contextId = null;
		try {
			contextId = contextBuilder.build(concept, item, range);
		} catch (Exception err) {
			err.printStackTrace();
			writeValue(range, concept, "");
			return false;
		}
		if (StringUtils.isEmpty(contextId)) {
			writeValue(range, concept, "");
			return false;
		}
		Context ctx = contextBuilder.getContext(contextId);
		List<Fact> foundFacts = null;
		// The first pass matches facts by context id string, which is cheap. The dimensional
		// equality pass runs only when the id finds nothing, e.g. when an equal context exists
		// under another id.
		if (facts != null && facts.size() > 0) {
			for (Fact f : facts) {
				if (mappedConcept.equals(f.getConcept().getQName())) {
					if (StringUtils.equals(contextId, f.getContextRef())) {
						if (!f.isNil()) {
							if (foundFacts == null) {
								foundFacts = new ArrayList<Fact>();
							}
							foundFacts.add(f);
						}
					}
				}
			}
			if (foundFacts == null) {
				for (Fact f : facts) {
					if (mappedConcept.equals(f.getConcept().getQName())) {
						if (f.getContext() != null && f.getContext().XdtEqual2(ctx)) {
							if (!f.isNil()) {
								if (foundFacts == null) {
									foundFacts = new ArrayList<Fact>();
								}
								foundFacts.add(f);
							}
						}
					}
				}
			}
		}
		if (foundFacts != null && foundFacts.size() > 0) {
			if (foundFacts.size() == 1) {
				try {
					Fact f = foundFacts.get(0);
					String value = convertValue(concept, item, workbookMapping, f.getStringValue(), false);
					writeValue(range, concept, value);
					return true;
				} catch (Throwable e) {
					// 格式问题，忽略掉
					e.printStackTrace();
				}
			} else {
				writeValue(range, concept, "");
				logger.debug(new StringBuilder("ExcelBuilder: ").append(item.toString()).append(", found items:")
						.append(foundFacts.size()).toString());
				for (Fact fi : foundFacts) {
					logger.debug(new StringBuilder("fact: ").append(fi).toString());
				}
			}
		} else {
			writeValue(range, concept, "");
		}
		return false;
	}

	/**
	 * Values written for the element being filled; reset per element in buildWorkbook and
	 * incremented by writeValue.
	 */
	private int factCount;

	void buildWorkbook(WorkbookFile workbookFile) {
		// Requires an XSSF workbook, since the cast and the formula and validation helpers that
		// follow work only on .xlsx files.
		if (workbookFile.getWorkbook() == null) {
			return;
		}
		Workbook workbook = workbookFile.getWorkbook();
		xssfWorkbook = (XSSFWorkbook) workbook;
		WorkbookMapping workbookMapping = workbookFile.getMapping();
		if (workbookMapping == null) {
			// 无映射文件
			return;
		}
		this.workbookMapping = workbookMapping;

		// Contexts and units must exist before any cell is filled, and resolveSheets must run
		// before the fill loop so that multipliers are known to convertValue.
		initContextIds(workbookMapping);
		createStdUnits();

		TaxonomySet taxonomySet = xbrlInstance.getOwnerDTS();

		// 多报表关联的处理
		List<SheetMapping> tempMapping = resolveSheets(workbookMapping, workbook);

		for (SheetMapping mapping : tempMapping) {
			Sheet sheet = mapping.getActiveSheet();
			if (sheet == null) {
				continue;
			}
			List<XbrlElement> xbrlElements = new ArrayList<XbrlElement>();

			// A sheet mapped to a tuple concept is repeated once per tuple fact. When there are no
			// such facts, the sheet is removed from the workbook.
			if (!StringUtils.isEmpty(mapping.getConcept())) {
				XbrlConcept tupleConcept = taxonomySet.getConcept(mapping.getConcept());
				// 元组概念
				List<Fact> facts = tupleConcept == null ? null : getAllFacts().get(tupleConcept.getQName());
				if (facts == null || facts.size() <= 0) {
					// 没有填充数据，删除该工作表
					int sheetIdx = sheet.getWorkbook().getSheetIndex(sheet);
					if (sheetIdx != -1) {
						sheet.getWorkbook().removeSheetAt(sheetIdx);
					}
					continue;
				}
				xbrlElements.addAll(facts);
			} else {
				xbrlElements.add(xbrlInstance);
			}

			// With one element, the sheet keeps its name; with several, every copy gets a "-n"
			// suffix and the sheet counts as having data.
			boolean useDefaultName = true;
			if (xbrlElements.size() > 1) {
				useDefaultName = false;
			}
			boolean hasFactInSheet = !useDefaultName;

			// 倒序填充
			for (int i = xbrlElements.size() - 1; i > -1; i--) {
				factCount = 0;
				XbrlElement element = xbrlElements.get(i);
				// Cleared so that resetSheet only undoes the rows inserted or filled for this
				// element.
				touchedRows = null;
				if (!useDefaultName) {
					// 为每一个元组分配一个Sheet
					fillMappedItems(mapping, workbook, sheet, element);
				}

				String targetName = useDefaultName ? sheet.getSheetName() : new StringBuilder(sheet.getSheetName())
						.append("-").append(Integer.toString(i + 1)).toString();
				try {
					ArrayList<IMapInfo> errorColl = null;
					for (IMapInfo root : mapping.getMapItems()) {
						Range range = null;
						String cellName = root.getName();
						try {
							// A named range that cannot be resolved is logged and skipped; the
							// rest of the sheet is still filled.
							range = getRange(sheet, cellName);
						} catch (Exception e) {
							// sheet已存在，但是单元格区域名称可能并未同步造成
							logger.error(new StringBuilder(String.valueOf(mapping.getName())).append("!").append(cellName).toString());
							logger.error(e.getMessage());
							if (errorColl == null)
								errorColl = new ArrayList<IMapInfo>();
							errorColl.add(root);
						}
						if (range == null)
							continue;
						MapType rootType = root.getMapType();
						switch (rootType) {
						case Item:
						case Measure:
							MapItemType item = root instanceof MapItemType ? (MapItemType) root : null;
							if (item != null) {
								Fact fact = fillItem(range, item, workbookMapping, element);
								if (fact != null) {
									hasFactInSheet = true;
								}
							}
							break;

						case Tuple:
							MapTuple tuple = root instanceof MapTuple ? (MapTuple) root : null;
							if (tuple != null) {
								// Local fact count returned by the tuple fill, distinct from the
								// factCount field that the removal check below reads.
								int factCount;
								// The tuple's active direction picks row or column expansion. Each
								// root tuple gets a fresh BuildContext, so the formula and
								// validation handling treats it as the outermost tuple.
								if (tuple.getActiveDirection(range) == ExpandDirection.Row) {
									BuildContext buildContext = new BuildContext();
									factCount = fillRowTuple(range.getRowIndex(), range.getWorkSheet(), tuple, workbookMapping, element,
											buildContext);
								} else {
									BuildContext buildContext = new BuildContext();
									factCount = fillColumnTuple(range.getColumnIndex(), range.getWorkSheet(), tuple, workbookMapping,
											element, buildContext);
								}
								if (factCount > 0)
									hasFactInSheet = true;
							}
							break;
						case AxisTuple:
							MapAxisTuple axisTuple = root instanceof MapAxisTuple ? (MapAxisTuple) root : null;
							if (axisTuple != null) {
								// 坐标元组只支持扩展行，而不支持扩展列。
								int factCount = fillAxisTuple(range.getRowIndex(), range.getWorkSheet(), axisTuple, workbookMapping, element);
								if (factCount > 0)
									hasFactInSheet = true;
							}
							break;
						default:
							break;
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Runs even after an error, so a partly filled template is still copied and
					// reset, and later elements start from a clean template.
					if (i > 0) {
						ExcelUtils.copySheet(sheet, targetName);
						ExcelUtils.resetSheet(sheet, touchedRows);
						clearMappedCells(sheet, mapping);
					} else if (!useDefaultName && !sheet.getSheetName().equals(targetName)) {
						int sheetIdx = xssfWorkbook.getSheetIndex(sheet);
						if (sheetIdx != -1) {
							xssfWorkbook.setSheetName(sheetIdx, targetName);
						}
					}
					// An element that wrote no values loses its own sheet (the copy, or the template
					// sheet for the last pass), so the template stays for the elements still to come.
					if (factCount == 0 && mapping.isRemoveEmpty()) {
						int sheetIdx = xssfWorkbook.getSheetIndex(targetName);
						if (sheetIdx != -1) {
							xssfWorkbook.removeSheetAt(sheetIdx);
						}
					}
				}
			}
			// 如果没有任何数据填充
			if (!hasFactInSheet) {
				// Parameter holding pipe-delimited sheet names; for example "|Notes|Cover|"
				// deletes an empty "Notes". A report setting must be present here.
				Object strSheet = reportSetting.getParameter("DeleteEmptySheet");
				if (strSheet != null && ((String) strSheet).contains(new StringBuilder("|").append(sheet.getSheetName()).append("|").toString())) {
					int sheetIdx = xssfWorkbook.getSheetIndex(sheet);
					if (sheetIdx != -1) {
						xssfWorkbook.removeSheetAt(sheetIdx);
					}
				}
			}
		}// for

		// Runs after every sheet has been filled or removed, so only cells of sheets still present
		// are rewritten.
		applyCellFormulas();
	}

	private void clearMappedCells(Sheet sheet, IMapInfo mapping) {
		// Blanks every mapped item range and recurses into container nodes. Errors on a single
		// range are printed and the walk continues with the next child.
		for (IMapInfo child : mapping.getChildren()) {
			String cellName = child.getName();
			Range range = null;
			try {
				range = getRange(sheet, cellName);
				if (child instanceof MapItemType) {
					MapItemType item = (MapItemType) child;
					range.setText("");
				} else {
					if (child.getChildren() != null && child.getChildren().size() > 0) {
						clearMappedCells(sheet, child);
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	private List<SheetMapping> resolveSheets(WorkbookMapping workbookMapping, Workbook workbook) {
		// Returns only the sheet mappings that found a sheet and were not filtered out. As a side
		// effect, it applies multiplier and parameter nodes to the template cells.
		List<SheetMapping> tempMapping = new ArrayList<SheetMapping>();
		for (SheetMapping sheet : workbookMapping.getSheetMappings()) {
			Sheet targetSheet = null;
			try {
				targetSheet = workbook.getSheet(sheet.getName());

				// When a sheet was renamed, the first mapped range that still resolves in the
				// workbook identifies it.
				if (targetSheet == null) {
					for (IMapInfo root : sheet.getMapItems()) {
						try {
							Range range = getRange(workbook, root.getName());
							if (range != null) {
								targetSheet = range.getWorkSheet();
								logger.info(new StringBuilder("Sheet名字已修改:").append(sheet.getName()).append(" -> ")
										.append(targetSheet.getSheetName()).toString());
								sheet.setActiveSheet(targetSheet);
								break;
							}
						} catch (Exception e) {
							logger.error("映射节点可能已删除，不同步造成！");
							logger.error(e.toString());
						}
					}
				}
				// Called again after the search, so a mapping whose sheet was not found gets a
				// null active sheet and buildWorkbook skips it.
				sheet.setActiveSheet(targetSheet);
			} catch (Exception err) {
				err.printStackTrace();
			}

			if (targetSheet == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("工作表没有找到：").append(sheet.getName()).toString());
				}
				continue;
			}
			// Excluded sheets are deleted only when ignoreToSheet is set; otherwise they are still
			// filled.
			if (!isSheetIncluded(sheet.getName()) && ignoreToSheet) {
				// 处理toSheet
				logDebug(new StringBuilder("build xbrl ignore sheet: ").append(sheet.getName()).toString());
				// 移除
				workbook.removeSheetAt(workbook.getSheetIndex(targetSheet));
				continue;
			}
			tempMapping.add(sheet);

			// 处理mapProperty
			// 修改模板值
			ArrayList<IMapInfo> errorColl = new ArrayList<IMapInfo>();
			for (IMapInfo root : sheet.getMapItems()) {
				if (root == null)
					continue;

				if (root.getMapType() == MapType.Multiple) {
					// 乘数字段
					MapMultiple item = root instanceof MapMultiple ? (MapMultiple) root : null;
					if (item != null) {
						Range range = findRange(targetSheet, root, errorColl);

						if (range == null) {
							continue;
						}
						if (!StringUtils.isEmpty(item.getConcept())) {
							// This uses the mapping argument, so the same context builder is
							// reused.
							Fact fact = fillItem(range, item, workbookMapping, xbrlInstance);
							if (fact != null) {
								putMultipleValue(item, fact.getInnerText().trim());
							}
						} else {
							// scale patten: 【千元】|【百万元】|【亿亿】|【人民币千元】|【（人民币亿）】
							putMultipleValue(item, range.text());
						}
					}
				} else if (root.getMapType() == MapType.Parameter) {
					MapParameter mapParameter = root instanceof MapParameter ? (MapParameter) root : null;
					if (mapParameter != null) {
						if (!StringUtils.isEmpty(mapParameter.getParamId())) {
							Range range = findRange(targetSheet, root, errorColl);

							// A missing named range gives a null range, and the node is skipped.
							if (range == null) {
								continue;
							}
							if (this.reportSetting != null) {

								String replaceText = range.text();
								String replaceParam = mapParameter.getParamId();
								// Parameter ids may be separated by ASCII commas, full-width
								// commas, semicolons or full-width semicolons; all of them are
								// turned into ';' before splitting.
								replaceParam = replaceParam.replace(',', ';');
								replaceParam = replaceParam.replace('，', ';');
								replaceParam = replaceParam.replace('；', ';');

								String[] ss = StringUtils.split(replaceParam, ";");
								for (String substr : ss) {
									Object value = this.reportSetting.getParameters().get(substr);
									// With several ids, a missing parameter becomes "", so its
									// placeholder is still consumed and the following ids fill the
									// following placeholders.
									if (ss.length > 1 && value == null) {
										value = "";
									}
									if (value != null) {
										boolean hadplace = false;
										// The first run of the first placeholder character is
										// replaced by the value. For example, "20__年" with value
										// "23" drops both underscores and gives "2023年"; with ids
										// "y;m", "??年?月" fills "??" first and then "?".
										if ((!StringUtils.isEmpty(replaceText)) && (replaceText.contains("?") || replaceText.contains("_"))) {
											int insertPos = 0;
											char t = '?';
											for (int i = 0; i < replaceText.length(); i++) {
												if (replaceText.charAt(i) == '?' || replaceText.charAt(i) == '_') {
													t = replaceText.charAt(i);
													break;
												}
											}
											insertPos = replaceText.indexOf(t);
											StringBuilder builder = new StringBuilder(replaceText);
											builder.deleteCharAt(insertPos);
											while (insertPos < builder.length() && builder.charAt(insertPos) == t) {
												builder.deleteCharAt(insertPos);
											}
											builder.insert(insertPos, value.toString());
											hadplace = true;
											replaceText = builder.toString();
										}
										if (hadplace) {
											range.setValue(replaceText);
										} else {
											// Without a placeholder, the whole cell is replaced by
											// the raw parameter value, so with several ids the
											// last one wins.
											range.setValue(value);
										}
									}
								}

							}
						}
					}
				}
			}
			// Mappings whose range failed to resolve are removed from the sheet mapping, so the
			// fill loop never meets them.
			if (this.reportSetting != null && this.reportSetting.isRemoveErrorMapping()) {
				for (IMapInfo item : errorColl) {
					sheet.getMapItems().remove(item);
				}
			}
		}
		return tempMapping;
	}

	/**
	 * Repeats the multiplier and parameter handling of resolveSheets for one element. It reads
	 * multiplier facts from that element and uses the workbookMapping field. The error list is
	 * local and is not applied.
	 */
	private void fillMappedItems(SheetMapping mapping, Workbook workbook, Sheet sheet, XbrlElement element) {
		ArrayList<IMapInfo> errorColl = new ArrayList<IMapInfo>();
		for (IMapInfo root : mapping.getMapItems()) {
			if (root == null)
				continue;

			if (root.getMapType() == MapType.Multiple) {
				// 乘数字段
				MapMultiple item = root instanceof MapMultiple ? (MapMultiple) root : null;
				if (item != null) {
					Range range = findRange(sheet, root, errorColl);

					if (range == null) {
						continue;
					}
					if (!StringUtils.isEmpty(item.getConcept())) {
						Fact fact = fillItem(range, item, workbookMapping, element);
						if (fact != null) {
							putMultipleValue(item, fact.getInnerText().trim());
						}
					} else {
						putMultipleValue(item, range.text());
					}
				}
			} else if (root.getMapType() == MapType.Parameter) {
				MapParameter mapParameter = root instanceof MapParameter ? (MapParameter) root : null;
				if (mapParameter != null) {
					if (!StringUtils.isEmpty(mapParameter.getParamId())) {
						Range range = findRange(sheet, root, errorColl);

						if (range == null) {
							continue;
						}
						if (this.reportSetting != null) {

							String replaceText = range.text();
							String replaceParam = mapParameter.getParamId();
							replaceParam = replaceParam.replace(',', ';');
							replaceParam = replaceParam.replace('，', ';');
							replaceParam = replaceParam.replace('；', ';');

							String[] ss = StringUtils.split(replaceParam, ";");
							for (String substr : ss) {
								Object value = this.reportSetting.getParameters().get(substr);
								if (ss.length > 1 && value == null) {
									value = "";
								}
								if (value != null) {
									boolean hadplace = false;
									if ((!StringUtils.isEmpty(replaceText)) && (replaceText.contains("?") || replaceText.contains("_"))) {
										int insertPos = 0;
										char t = '?';
										for (int i = 0; i < replaceText.length(); i++) {
											if (replaceText.charAt(i) == '?' || replaceText.charAt(i) == '_') {
												t = replaceText.charAt(i);
												break;
											}
										}
										insertPos = replaceText.indexOf(t);
										StringBuilder builder = new StringBuilder(replaceText);
										builder.deleteCharAt(insertPos);
										while (insertPos < builder.length() && builder.charAt(insertPos) == t) {
											builder.deleteCharAt(insertPos);
										}
										builder.insert(insertPos, value.toString());
										hadplace = true;
										replaceText = builder.toString();
									}
									if (hadplace) {
										range.setValue(replaceText);
									} else {
										range.setValue(value);
									}
								}
							}

						}
					}
				}
			}
		}
	}

	static void logDebug(Object message) {
		logger.debug(message.toString());
	}

	static void logError(Object message) {
		logger.error(message.toString());
	}

	/**
	 * Returns null when the range cannot be resolved and adds the node to the given list, which
	 * the caller may use to remove broken mappings.
	 */
	private Range findRange(Sheet sheet, IMapInfo root, ArrayList<IMapInfo> errorColl) {
		String cellName = root.getName();
		Range range = null;
		try {
			range = getRange(sheet, cellName);
		} catch (Exception e) {
			logger.error(e.toString());
			// 修改工作表名称时，mappingTree地址可能未同步造成,视为无效数据，不保存
			if (errorColl == null)
				errorColl = new ArrayList<IMapInfo>();
			errorColl.add(root);
		}
		return range;
	}

	/**
	 * Walks the lines of a loop region from the parent range until a line's row index reaches the
	 * loop's last index. For each line it reads dimension values from the cells at the children's
	 * offsets.
	 */
	private void fillLoop(Range parent, ForEach forEach, WorkbookMapping workbookMapping) {
		if (forEach == null)
			return;
		Range template;
		XlRange xlRange = XlRange.create(parent);
		forEach.computeXY(this, xlRange);
		XlRange range = xlRange;
		for (int i = 0;; i++) {
			Range copy = null;
			if (i == 0) {
				copy = parent;
			} else {
				XlRange newRange = range.nextLine();
				if (newRange.getRowIndex() >= forEach.getLastIndex()) {
					break; // end of cursor
				}
				range = newRange;
				copy = range.getCellRange();
			}

			XbrlInstance element = workingInstance;
			if (forEach.getChildren() != null) {
				for (IMapInfo root : forEach.getChildren()) {
					if (root.getMapType() == MapType.Dimension) {
						MapDimension dim = (MapDimension) root;
						ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
						// The dimension value is cleared before reading the new line, so a failing
						// read does not keep the previous line's member.
						contextBuilder.setDimensionValue(dim, null);
						MapInfo mapInfo = (MapInfo) root;
						template = (Range) (mapInfo == null ? null : copy.cells(mapInfo.getXyRange().getRowOffset() + 1, mapInfo.getXyRange()
								.getColOffset() + 1));
						contextBuilder.setDimensionValue(dim, template.text().trim());
					}
				}

				for (IMapInfo root : forEach.getChildren()) {
					MapInfo mapInfo = root instanceof MapInfo ? (MapInfo) root : null;
					template = (Range) (mapInfo == null ? null : copy.cells(mapInfo.getXyRange().getRowOffset() + 1, mapInfo.getXyRange()
							.getColOffset() + 1));
				}
			}
		}
	}

	/**
	 * 为空的序号单元格填入序号
	 * 
	 * @return 是否含有序号列
	 */
	private boolean fillSequenceNumbers(Sheet sheet, Row row, XlRangeContext rangeContext, List<IMapInfo> childs, boolean isLast) {
		boolean result = false;
		for (IMapInfo item : childs) {
			if (item.getMapType() != MapType.Item)
				continue;
			MapItem mapItem = (MapItem) item;
			if (mapItem.getSequenceType() != null && mapItem.getSequenceType() != SequenceType.None) {
				result = true;
				XlRange range = rangeContext.getXlRange(item);
				if (range.getColIndex() < 0)
					continue;
				Cell sequenceCell = row.getCell(range.getColIndex());
				if (sequenceCell != null) {
					if (StringUtils.isEmpty(RangeUtils.getText(sequenceCell))) {
						if (isLast && mapItem.getSequenceType() == SequenceType.DotLast) {
							sequenceCell.setCellValue("…");
						} else {
							// 自增
							Cell cellAbove = sheet.getRow(sequenceCell.getRowIndex() - 1).getCell(range.getColIndex());
							if (cellAbove != null) {
								String lastText = RangeUtils.getText(cellAbove);
								if (!StringUtils.isEmpty(lastText)) {
									if (lastText.endsWith(".0")) {
										// 整数
										lastText = lastText.substring(0, lastText.length() - 2);
									}
									int wValue = 0;
									try {
										// Text above that is not an integer leaves the cell empty
										// and is ignored silently.
										wValue = Integer.valueOf(lastText) + 1;
										sequenceCell.setCellValue(wValue);
									} catch (Exception err) {
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	private void logMergeError(Sheet sheet, String address, Exception e) {
		// Logs at most the first two stack frames, then the sheet and the address that could not
		// be merged.
		StackTraceElement[] stackArray = e.getStackTrace();
		for (int i = 0; i < stackArray.length; i++) {
			if (i > 1)
				break;
			StackTraceElement element = stackArray[i];
			logger.error(new StringBuilder(String.valueOf(element.getFileName())).append(":").append(element.getLineNumber()).append(" -> ")
					.append(element.getClassName()).append(".").append(element.getMethodName()).append("()").toString());
		}
		logger.error(new StringBuilder("addMergeError: ").append(sheet.getSheetName()).append(" -> ").append(address).toString());
	}

	/**
	 * Inserts one row at toRow by shifting everything below down one, and copies the template row
	 * into it. Merged regions below are re-added one row lower unless a region already starts at
	 * that row. Used by axis tuples.
	 */
	private Row insertRowCopy(Sheet sheet, int toRow, Row orgRow, Set<Cell> addressSet, XlRange xlRange) {
		Row toRowObj = null;
		int lastRowIdx = sheet.getLastRowNum();
		if (toRow <= lastRowIdx) {
			List<CellRangeAddress> arrayList = sheet.getMergedRegions();
			sheet.shiftRows(toRow, lastRowIdx, 1);
			if (arrayList != null && arrayList.size() > 0) {
				List<CellRangeAddress> arrayedList = sheet.getMergedRegions();
				// 将移动的区域重新添加
				for (CellRangeAddress regionAddr : arrayList) {
					if (regionAddr.getFirstRow() >= toRow) {
						int fromRow = regionAddr.getFirstRow() + 1;
						if (arrayedList != null && arrayedList.size() > 0) {
							boolean ignored = false;
							for (CellRangeAddress addr : arrayedList) {
								if (addr.getFirstRow() == fromRow) {
									ignored = true;
									break;
								}
							}
							if (ignored)
								continue;
						}
						regionAddr = new CellRangeAddress(fromRow, fromRow + (regionAddr.getLastRow() - regionAddr.getFirstRow()),
								regionAddr.getFirstColumn(), regionAddr.getLastColumn());
						try {
							sheet.addMergedRegion(regionAddr);
						} catch (IllegalStateException ise) {
							logMergeError(sheet, regionAddr.formatAsString(), ise);
						}
					}
				}
			}
		}
		toRowObj = sheet.createRow(toRow);
		if (touchedRows == null) {
			touchedRows = new ArrayList<Row>();
		}
		touchedRows.add(toRowObj);
		short colCount = orgRow.getLastCellNum();
		for (int i = 0; i < colCount; i++) {
			Cell org = orgRow.getCell(i);
			Cell desc = toRowObj.getCell(i);
			if (desc == null)
				desc = toRowObj.createCell(i);
			if (org == null)
				continue;
			// Cells not in the mapped set either belong to the tuple's columns, whose constant
			// values are copied, or lie outside them and are merged vertically with the source.
			// Mapped cells get only the style.
			if (addressSet != null && !addressSet.contains(org)) {
				// The right bound is inclusive of colIndex + columns, so that column counts as
				// inside the tuple.
				if (xlRange != null && (org.getColumnIndex() < xlRange.getColIndex() || org.getColumnIndex() > xlRange.getColIndex() + xlRange.getColumns())) {
					// 元组区域以外的单元格
					if (Math.abs(org.getRowIndex() - desc.getRowIndex()) != 1) {
						// 单元格多行合并，转换成merged
						for (int r = 0; r < sheet.getNumMergedRegions(); r++) {
							CellRangeAddress address = sheet.getMergedRegion(r);
							if (address.getFirstRow() == org.getRowIndex() && address.getFirstColumn() == org.getColumnIndex()) {
								address = new CellRangeAddress(org.getRowIndex(), desc.getRowIndex(), org.getColumnIndex(), desc.getColumnIndex());
								sheet.removeMergedRegion(r);
								try {
									sheet.addMergedRegion(address);
								} catch (IllegalStateException ise) {
									logMergeError(sheet, address.formatAsString(), ise);
								}
								break;
							}
						}
					} else {
						CellRangeAddress address = new CellRangeAddress(org.getRowIndex(), desc.getRowIndex(), org.getColumnIndex(), desc
								.getColumnIndex());
						try {
							sheet.addMergedRegion(address);
						} catch (IllegalStateException ise) {
							logMergeError(sheet, address.formatAsString(), ise);
						}
					}
				} else {
					// Only numeric, string and boolean values are copied; formulas and other types
					// are left to the formula update passes.
					switch (org.getCellTypeEnum()) {
					case NUMERIC:
						desc.setCellValue(org.getNumericCellValue());
						break;
					case STRING:
						try {
							RichTextString rts = org.getRichStringCellValue();
							if (rts != null) {
								desc.setCellValue(rts);
							} else {
								desc.setCellValue(org.getStringCellValue());
							}
						} catch (Throwable t) {
							desc.setCellValue(org.getStringCellValue());
							t.printStackTrace();
						}
						break;
					case BOOLEAN:
						desc.setCellValue(org.getBooleanCellValue());
						break;
					default:
						break;
					}
				}
			}
			desc.setCellStyle(org.getCellStyle());
		}
		return toRowObj;
	}

	/**
	 * Like insertRowCopy but without shifting. It reuses the rows that insertRowsWithStyle created
	 * beforehand, or creates missing ones, and records each row only once in touchedRows.
	 */
	private Row getOrCreateRowCopy(Sheet sheet, int toRow, Row orgRow, Set<Cell> addressSet, XlRange xlRange) {
		Row toRowObj = sheet.getRow(toRow);
		if (toRowObj == null)
			toRowObj = sheet.createRow(toRow);
		if (touchedRows == null) {
			touchedRows = new ArrayList<Row>();
		}
		if (!touchedRows.contains(toRowObj)) {
			touchedRows.add(toRowObj);
		}
		short colCount = orgRow.getLastCellNum();
		for (int i = 0; i < colCount; i++) {
			Cell org = orgRow.getCell(i);
			Cell desc = toRowObj.getCell(i);
			if (desc == null)
				desc = toRowObj.createCell(i);
			if (org == null)
				continue;
			if (addressSet != null && !addressSet.contains(org)) {
				if (xlRange != null && (org.getColumnIndex() < xlRange.getColIndex() || org.getColumnIndex() > xlRange.getColIndex() + xlRange.getColumns())) {
					// 元组区域以外的单元格
					if (Math.abs(org.getRowIndex() - desc.getRowIndex()) == 1) {
						// 相邻行，扩展已有的合并区域
						boolean added = false;
						for (int r = 0; r < sheet.getNumMergedRegions(); r++) {
							CellRangeAddress regionAddr = sheet.getMergedRegion(r);
							if (regionAddr.getFirstRow() <= org.getRowIndex() && regionAddr.getLastRow() >= org.getRowIndex()
									&& regionAddr.getFirstColumn() <= org.getColumnIndex() && regionAddr.getLastColumn() >= org.getColumnIndex()) {
								// Extends the region containing the source cell to cover the new
								// row. If the computed end lies inside the region, the end grows
								// by one: region rows 5–7, source 5, target 6 become rows 5–8.
								int firstRow = Math.min(regionAddr.getFirstRow(), Math.min(org.getRowIndex(), desc.getRowIndex()));
								int lastRow = Math.max(org.getRowIndex(), desc.getRowIndex());
								if (lastRow < regionAddr.getLastRow()) {
									lastRow = regionAddr.getLastRow() + 1;
								}
								regionAddr = new CellRangeAddress(firstRow, lastRow, regionAddr.getFirstColumn(), regionAddr.getLastColumn());
								sheet.removeMergedRegion(r);
								try {
									sheet.addMergedRegion(regionAddr);
									added = true;
								} catch (IllegalStateException ise) {
									logMergeError(sheet, regionAddr.formatAsString(), ise);
								}
								break;
							}
						}
						// When no existing region contains the source, a new two-row merge of
						// source and target is added.
						if (!added) {
							CellRangeAddress address = new CellRangeAddress(org.getRowIndex(), desc.getRowIndex(), org.getColumnIndex(), desc
									.getColumnIndex());
							try {
								sheet.addMergedRegion(address);
							} catch (IllegalStateException ise) {
								logMergeError(sheet, address.formatAsString(), ise);
							}
						}
					} else {
						for (int r = 0; r < sheet.getNumMergedRegions(); r++) {
							CellRangeAddress regionAddr = sheet.getMergedRegion(r);
							if (regionAddr.getFirstRow() <= org.getRowIndex() && regionAddr.getLastRow() >= org.getRowIndex()
									&& regionAddr.getFirstColumn() <= org.getColumnIndex() && regionAddr.getLastColumn() >= org.getColumnIndex()) {
								int firstRow = Math.min(regionAddr.getFirstRow(), Math.min(org.getRowIndex(), desc.getRowIndex()));
								int lastRow = Math.max(org.getRowIndex(), desc.getRowIndex());
								if (lastRow < regionAddr.getLastRow()) {
									lastRow = regionAddr.getLastRow() + 1;
								}
								regionAddr = new CellRangeAddress(firstRow, lastRow, regionAddr.getFirstColumn(), regionAddr.getLastColumn());
								sheet.removeMergedRegion(r);
								try {
									sheet.addMergedRegion(regionAddr);
									break;
								} catch (IllegalStateException ise) {
									logMergeError(sheet, regionAddr.formatAsString(), ise);
									break;
								}
							} else if (regionAddr.getFirstRow() == org.getRowIndex() && regionAddr.getFirstColumn() == org.getColumnIndex()) {
								regionAddr = new CellRangeAddress(org.getRowIndex(), desc.getRowIndex(), org.getColumnIndex(), desc.getColumnIndex());
								sheet.removeMergedRegion(r);
								try {
									sheet.addMergedRegion(regionAddr);
									break;
								} catch (IllegalStateException ise) {
									logMergeError(sheet, regionAddr.formatAsString(), ise);
									break;
								}
							}
						}
					}
				} else {
					switch (org.getCellTypeEnum()) {
					case NUMERIC:
						desc.setCellValue(org.getNumericCellValue());
						break;
					case STRING:
						try {
							RichTextString rts = org.getRichStringCellValue();
							if (rts != null) {
								desc.setCellValue(rts);
							} else {
								desc.setCellValue(org.getStringCellValue());
							}
						} catch (Throwable t) {
							desc.setCellValue(org.getStringCellValue());
							t.printStackTrace();
						}
						break;
					case BOOLEAN:
						desc.setCellValue(org.getBooleanCellValue());
						break;
					default:
						break;
					}
				}
			}
			desc.setCellStyle(org.getCellStyle());
		}
		return toRowObj;
	}

	/**
	 * After a successful merge, the top-left cell's style is painted onto every cell of the
	 * region, creating missing rows and cells. The result is true even if painting fails, since
	 * the merge itself held.
	 */
	private boolean mergeAndCopyStyle(Sheet sheet, CellRangeAddress regionAddr) {
		if (mergeRegion(sheet, regionAddr)) {
			Row row = sheet.getRow(regionAddr.getFirstRow());
			if (row != null) {
				try {
					Cell firstCell = row.getCell(regionAddr.getFirstColumn());
					if (firstCell != null && firstCell.getCellStyle() != null) {
						CellStyle style = firstCell.getCellStyle();
						for (int r = regionAddr.getFirstRow(); r <= regionAddr.getLastRow(); r++) {
							Row rowApply = sheet.getRow(r);
							if (rowApply == null) {
								rowApply = sheet.createRow(r);
							}
							for (int c = regionAddr.getFirstColumn(); c <= regionAddr.getLastColumn(); c++) {
								Cell copyCell = rowApply.getCell(c);
								if (copyCell != firstCell) {
									if (copyCell == null) {
										copyCell = rowApply.createCell(c);
									}
									copyCell.setCellStyle(style);
								}
							}
						}
						return true;
					}
				} catch (Throwable t) {
					logger.error("copy cell style", t);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A region with the same top-left corner and the same size counts as already merged. One with
	 * a different size is removed and replaced. Overlaps are logged and reported as false.
	 */
	private boolean mergeRegion(Sheet sheet, CellRangeAddress regionAddr) {
		for (int r = 0; r < sheet.getNumMergedRegions(); r++) {
			CellRangeAddress address = sheet.getMergedRegion(r);
			if (address.getFirstRow() == regionAddr.getFirstRow() && address.getFirstColumn() == regionAddr.getFirstColumn()) {
				if (address.getLastRow() != regionAddr.getLastRow() || address.getLastColumn() != regionAddr.getLastColumn())
					sheet.removeMergedRegion(r);
				else
					return true;
				try {
					sheet.addMergedRegion(regionAddr);
					return true;
				} catch (IllegalStateException ise) {
					logMergeError(sheet, regionAddr.formatAsString(), ise);
					break;
				}
			}
		}
		try {
			sheet.addMergedRegion(regionAddr);
			return true;
		} catch (IllegalStateException ise) {
			logMergeError(sheet, regionAddr.formatAsString(), ise);
			return false;
		}
	}

	/**
	 * Shifts the rows from toRow down by newRows in one step, moving row heights and data
	 * validations with them. It then prepares each new row with template heights and column
	 * styles, and returns newRows.
	 */
	private int insertRowsWithStyle(Sheet sheet, int newRows, int toRow, Row orgRow, Set<Cell> addressSet, XlRange xlRange) {
		// 返回用于渲染的行数量
		int lastRowIdx = sheet.getLastRowNum();
		if (toRow <= lastRowIdx) {
			sheet.shiftRows(toRow, lastRowIdx, newRows, true, true);
			Sheet workSheet = sheet;
			XSSFSheet xssfSheet = (XSSFSheet) workSheet;
			DataValidationRowShifter validationRowShifter = new DataValidationRowShifter(xssfSheet);
			validationRowShifter
					.updateDataValidations(FormulaShifter.createForRowShift(sheet.getWorkbook().getSheetIndex(sheet), sheet.getSheetName(), toRow,
							lastRowIdx, newRows, SpreadsheetVersion.EXCEL2007));
		}
		Map<Integer, CellStyle> columnStyles = new HashMap<Integer, CellStyle>();
		Map<Integer, Short> rowHeights = new HashMap<Integer, Short>();
		// Heights are read from the tuple's template rows, which lie above toRow and are untouched
		// by the shift.
		for (int r = 0; r < xlRange.getRows(); r++) {
			Row orgRowTemplate = sheet.getRow(xlRange.getRowIndex() + r);
			rowHeights.put(r, orgRowTemplate.getHeight());
		}
		short colCount = orgRow.getLastCellNum();
		for (int i = 0; i < colCount; i++) {
			Cell org = orgRow.getCell(i);
			if (org != null) {
				columnStyles.put(i, org.getCellStyle());
			}
		}
		int incRows = 0;
		for (int r = 0; r < newRows; r++) {
			incRows++;
			int newRowIndex = toRow + r;
			Row toRowObj = sheet.getRow(newRowIndex);
			if (toRowObj == null) {
				toRowObj = sheet.createRow(newRowIndex);
			}
			// Each new row takes the height of its row in the tuple's template rows.
			toRowObj.setHeight(rowHeights.get(r % xlRange.getRows()));
			for (int i = 0; i < colCount; i++) {
				CellStyle copyStyle = null;
				copyStyle = columnStyles.get(i);
				if (copyStyle == null) {
					continue;
				}
				Cell oCell = toRowObj.getCell(i);
				if (oCell == null) {
					oCell = toRowObj.createCell(i);
				}
				oCell.setCellStyle(copyStyle);
			}
			if (touchedRows == null) {
				touchedRows = new ArrayList<Row>();
			}
			if (!touchedRows.contains(toRowObj)) {
				touchedRows.add(toRowObj);
			}
		}
		return incRows;
	}

	/**
	 * Whether copied custom validations share one validation with a grown region list (true) or
	 * get one validation each with a shifted formula. Read from a system property once and then
	 * cached; an absent or empty property means true.
	 */
	private Boolean shareDataValidation;

	public boolean isShareDataValidation() {
		if (shareDataValidation == null) {
			String value = System.getProperty("EXCEL_BUILDER_SHARE_VALIDATION");
			if (StringUtils.isEmpty(value)) {
				shareDataValidation = true;
			} else {
				shareDataValidation = XmlBoolean.valueOf(value);
			}
		}
		return shareDataValidation;
	}

	/**
	 * Returns the formula after an "EXCEL=" prefix, from the key action title first and then from
	 * the other actions. For example, "EXCEL=SUM(B5:B5)//ROWSPAN(A5)" returns "SUM(B5:B5)" and
	 * puts "ROWSPAN(A5)" into formulaNote. formulaNote is changed only when such a formula is
	 * found.
	 */
	private String getExcelFormula(IMapInfo mapInfo) {
		if (mapInfo == null) {
			return null;
		}
		if (mapInfo != null && mapInfo instanceof MapInfo) {
			MapInfo mapInfo2 = (MapInfo) mapInfo;
			String formulaHolder = mapInfo2.getKeyActionTitle();
			if (formulaHolder != null) {
				formulaHolder = formulaHolder.trim();
				if (formulaHolder.startsWith("EXCEL=")) {
					String formula = formulaHolder.substring("EXCEL=".length());
					return splitFormulaNote(formula);
				}
			}
			for (DefaultKeyAction act : mapInfo2.getOtherActions()) {
				formulaHolder = act.getKeyActionTitle();
				if (formulaHolder != null) {
					formulaHolder = formulaHolder.trim();
					if (formulaHolder.startsWith("EXCEL=")) {
						String formula = formulaHolder.substring("EXCEL=".length());
						return splitFormulaNote(formula);
					}
				}
			}
		}
		return null;
	}

	private void updateColumnFormulas(int toColumn, int newTimes, Sheet sheet, MapTuple tuple, WorkbookMapping workbookMapping,
			XbrlElement element, BuildContext buildContext) {
		// Only the outermost tuple with more than one copy is processed; nested tuples return
		// early because the active context differs from the root context.
		if (newTimes <= 1 || buildContext.getRangeContext() != buildContext.getActiveContext()) {
			return;
		}
		// 更新动态公式
		try {
			XSSFWorkbook wb = (XSSFWorkbook) sheet.getWorkbook();
			XlRange range = buildContext.getRangeContext();
			// 按行处理
			for (int r = range.getRowIndex(); r <= range.getLastRowIndex(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				int fromColIdx = range.getColIndex();
				Cell orgCell = row.getCell(fromColIdx);
				if (orgCell == null) {
					continue;
				}
				boolean hasSelfFormula = false;
				// The mapping formula of a row's first column wins over the cell's own formula.
				// When it is present, it is also written into that first cell.
				String formula = getExcelFormula(buildContext.getMapping(orgCell));
				String formulaNote1 = formulaNote;
				if (!StringUtils.isEmpty(formula)) {
					hasSelfFormula = true;
					orgCell.setCellFormula(formula);
				}
				// 没有映射公式时使用单元格原有公式
				if (StringUtils.isEmpty(formula) && orgCell.getCellTypeEnum() == CellType.FORMULA) {
					formula = orgCell.getCellFormula();
				}
				if (StringUtils.isEmpty(formula))
					continue;
				logDebug(formula);
				int offset = hasSelfFormula ? 0 : 1;
				// Copy c of the column gets the formula re-parsed and moved by c columns from
				// fromColIdx; c is 0 only in the write-back case and changes nothing.
				for (int c = offset; c < newTimes; c++) {
					Cell toCell = row.getCell(fromColIdx + c);
					if (toCell == null) {
						continue;
					}
					String newFormula = null;
					XSSFEvaluationWorkbook evaluationWorkbook = getEvaluationWorkbook();
					int sheetIndex = wb.getSheetIndex(sheet);
					// 公式引用
					Ptg[] ptgs = FormulaParser.parse(formula, evaluationWorkbook, FormulaType.CELL, sheetIndex, r);
					if (c != 0) {
						FormulaShifterX shifter = FormulaShifterX.createForColShift(sheetIndex, sheet.getSheetName(), fromColIdx, fromColIdx, c);
						if (shifter.adjustFormula(ptgs, sheetIndex)) {
							newFormula = FormulaRenderer.toFormulaString(evaluationWorkbook, ptgs);
							setFormula(toCell, newFormula);
							logDebug(new StringBuilder("==>").append(newFormula).toString());
						} else {
							System.err.println(new StringBuilder("unchanged =>").append(toCell.getAddress().toString()).append(" = ").append(formula).toString());
						}
					}

				}
			}
		} catch (Throwable t) {
			logger.error("updateCellFormula", t);
		}
	}

	/**
	 * Rewrites the recorded formula cells once at the end. The set of sheets still in the workbook
	 * filters out cells of removed sheets, and each cell's error is logged separately.
	 */
	private void applyCellFormulas() {
		if (cellMappings == null || cellMappings.isEmpty())
			return;
		try {
			HashSet<Sheet> sheetSet = new HashSet<Sheet>();
			for (int i = 0; i < xssfWorkbook.getNumberOfSheets(); i++) {
				sheetSet.add(xssfWorkbook.getSheetAt(i));
			}

			Iterator<Map.Entry<Cell, IMapInfo>> iterator = cellMappings.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Cell, IMapInfo> next = iterator.next();
				Cell cell = next.getKey();
				IMapInfo mapInfo = next.getValue();
				Sheet sheet = cell.getSheet();
				// 只处理仍存在于工作簿中的工作表
				if (sheet != null && sheetSet.contains(sheet)) {
					try {
						fixSumIndirect(sheet, cell, mapInfo);
					} catch (Throwable t) {
						logger.error("update single cell formula: ", t);
					}
				}
			}
		} catch (Throwable t) {
			logger.error("updateCellFormulaSingle", t);
		}
	}

	/**
	 * 将SUM(INDIRECT(ADDRESS(...)))公式换算为对应区域的SUM公式
	 */
	private void fixSumIndirect(Sheet sheet, Cell originCell, IMapInfo mapInfo) {
		Cell targetCopy = originCell;
		String formula = getExcelFormula(mapInfo);
		String formulaNote1 = formulaNote;
		String selfFormula = formula;
		String originFormula = null;
		if (originCell.getCellTypeEnum() == CellType.FORMULA) {
			originFormula = originCell.getCellFormula();
		}
		if (StringUtils.isEmpty(formula)) {
			formula = originFormula;
		}
		if (StringUtils.isEmpty(formula))
			return;
		if (StringUtils.isEmpty(originFormula))
			return;
		String oFormula = originFormula.toUpperCase();
		oFormula = CLRString.trimAll(oFormula);
		// SUM(INDIRECT(ADDRESS(行号, 列号, , ,%)))
		if (oFormula.startsWith("SUM(INDIRECT(") && oFormula.contains("ADDRESS") && selfFormula != null) {
			String dFormula = selfFormula.toUpperCase();
			dFormula = CLRString.trimAll(dFormula);
			if (isSumRange(dFormula)) {
				FormulaEvaluator evaluator = getFormulaEvaluator();
				Double srcValue = RangeUtils.getDouble(targetCopy);
				// Strips the "SUM(INDIRECT(" prefix and the two closing brackets so that only the
				// address expression is evaluated in place.
				targetCopy.setCellFormula(originFormula.substring("SUM(INDIRECT(".length(), originFormula.length() - 2));
				evaluator.evaluateFormulaCellEnum(targetCopy);
				String part = RangeUtils.getText(targetCopy);
				oFormula = new StringBuilder("SUM(").append(part).append(")").toString();
				oFormula = StringUtils.replace(oFormula, "$", "");
				targetCopy.setCellFormula(oFormula);
				targetCopy.setCellValue(srcValue == null ? 0d : srcValue);
			}
		}
	}

	/**
	 * Created lazily against xssfWorkbook, so they stay bound to the workbook of the first build
	 * that used them.
	 */
	private FormulaEvaluator formulaEvaluator;
	private XSSFEvaluationWorkbook evaluationWorkbook;

	private FormulaEvaluator getFormulaEvaluator() {
		if (formulaEvaluator == null) {
			formulaEvaluator = xssfWorkbook.getCreationHelper().createFormulaEvaluator();
		}
		return formulaEvaluator;
	}

	private XSSFEvaluationWorkbook getEvaluationWorkbook() {
		if (evaluationWorkbook == null) {
			evaluationWorkbook = XSSFEvaluationWorkbook.create(xssfWorkbook);
		}
		return evaluationWorkbook;
	}

	private XSSFWorkbook xssfWorkbook;
	/**
	 * Rows inserted or filled for the current element; ExcelUtils.resetSheet receives them when
	 * the template is reset between tuple facts.
	 */
	private List<Row> touchedRows;
	/**
	 * Note text after "//" in the last formula returned by getExcelFormula. Callers copy it right
	 * after the call because the next call replaces it.
	 */
	private String formulaNote;

	/**
	 * Clears the note first. Text after the first "//" becomes the note and the rest is the
	 * formula; empty input returns null.
	 */
	private String splitFormulaNote(String formulaExp) {
		formulaNote = "";
		if (StringUtils.isEmpty(formulaExp))
			return null;
		int pos = formulaExp.indexOf("//");
		formulaNote = pos != -1 ? formulaExp.substring(pos + 2) : "";
		formulaExp = pos != -1 ? formulaExp.substring(0, pos) : formulaExp;
		return formulaExp;
	}

	// 被SUM引用多次的字段rowSpan,或者公式指定了“ROWSPAN”
	private boolean needsRowspan(Cell orgCell, String formula, String defaultNote) {
		// Callers pass a formula already stripped by getExcelFormula, so the note usually comes
		// from defaultNote.
		int pos = formula.indexOf("//");
		String note = pos != -1 ? formula.substring(pos + 2) : "";
		if (!StringUtils.isEmpty(defaultNote) && StringUtils.isEmpty(note)) {
			note = defaultNote;
		}
		formula = pos != -1 ? formula.substring(0, pos) : formula;
		if (formula.startsWith("SUM(") && formula.endsWith(")")) {
			formula = formula.substring("SUM(".length(), formula.length() - 1);
			String[] ss = StringUtils.split(formula, ":");
			if (ss.length == 2 && ss[0].contentEquals(ss[1])) {
				// SUM单引用
				CellAddress add1 = new CellAddress(ss[0]);
				if (add1.getColumn() != orgCell.getColumnIndex()) {
					if (add1.getRow() == orgCell.getRowIndex() || note.contains("ROWSPAN")) {
						return true;
					}
				}
			}
		}
		return note.contains("ROWSPAN");
	}

	/**
	 * True only for a SUM over one cell written as a range: "SUM(B5:B5)" is true, "SUM(B5:B9)" is
	 * false. The last character is assumed to be the closing bracket.
	 */
	private boolean isSumRange(String formula) {
		if (formula != null && formula.startsWith("SUM(")) {
			formula = formula.substring("SUM(".length(), formula.length() - 1);
			String[] ss = StringUtils.split(formula, ":");
			if (ss.length == 2 && ss[0].contentEquals(ss[1])) {
				// SUM单引用
				return true;
			}
		}
		return false;
	}

	/**
	 * After a new formula, a nonzero cached number read from the cell is reset to 0, so a stale
	 * result is not shown before recalculation.
	 */
	private void setFormula(Cell cell, String f) {
		// 设置公式后清零缓存的计算值
		Double n = RangeUtils.getDouble(cell);
		cell.setCellFormula(f);
		if (n != null && n != 0d) {
			cell.setCellValue(0d);
		}
	}

	/**
	 * Per column of the outermost tuple's first row, one of three rules applies.
	 * SUM(INDIRECT(ADDRESS)) cells become plain SUMs in every copy; row-span formulas are adjusted
	 * to the merged region around an anchor cell; anything else is copied down with its references
	 * moved by the copy offset.
	 */
	private void updateRowFormulas(int fromRow, int newTimes, Sheet sheet, MapTuple tuple, WorkbookMapping workbookMapping,
			XbrlElement element, BuildContext buildContext) {
		if (newTimes <= 1 || buildContext.getRangeContext() != buildContext.getActiveContext()) {
			return;
		}
		// 更新动态公式
		try {
			XSSFWorkbook wb = (XSSFWorkbook) sheet.getWorkbook();
			XlRange range = buildContext.getRangeContext();
			int fromRowIdx = range.getRowIndex();
			// 按列处理
			for (int c = range.getColIndex(); c <= range.getLastColIndex(); c++) {
				Row row = sheet.getRow(fromRowIdx);
				if (row == null) {
					continue;
				}
				Cell orgCell = row.getCell(c);
				if (orgCell == null) {
					continue;
				}
				// 如果映射公式存在，则清除原有的计算值
				String formula = getExcelFormula(buildContext.getMapping(orgCell));
				String formulaNote1 = formulaNote;
				String selfFormula = formula;
				String originFormula = null;
				if (orgCell.getCellTypeEnum() == CellType.FORMULA) {
					originFormula = orgCell.getCellFormula();
				}
				if (StringUtils.isEmpty(formula)) {
					formula = originFormula;
				}
				if (StringUtils.isEmpty(formula))
					continue;
				// The mapping formula is written into the first row before the copies, so copies
				// and template agree.
				if (!StringUtils.isEmpty(selfFormula)) {
					setFormula(orgCell, formula);
				}
				if (originFormula != null)
					originFormula = originFormula.toUpperCase();
				else
					originFormula = "";
				originFormula = CLRString.trimAll(originFormula);
				// SUM(INDIRECT(ADDRESS(行号, 列号, , ,%)))
				if (originFormula.startsWith("SUM(INDIRECT(") && originFormula.contains("ADDRESS")) {
					// 行合并区引用同一个单元格
					if (selfFormula != null) {
						String dFormula = selfFormula.toUpperCase();
						dFormula = CLRString.trimAll(dFormula);
						if (isSumRange(dFormula)) {
							for (int nr = 0; nr < newTimes; nr++) {
								row = sheet.getRow(fromRowIdx + nr);
								if (row == null) {
									continue;
								}
								Cell targetCell = row.getCell(c);
								if (targetCell == null)
									continue;
								FormulaEvaluator evaluator = getFormulaEvaluator();
								Double srcValue = RangeUtils.getDouble(targetCell);
								targetCell.setCellFormula(originFormula.substring("SUM(INDIRECT(".length(), originFormula.length() - 2));
								evaluator.evaluateFormulaCellEnum(targetCell);
								String part = RangeUtils.getText(targetCell);
								String sumFormula = new StringBuilder("SUM(").append(part).append(")").toString();
								sumFormula = StringUtils.replace(sumFormula, "$", "");
								targetCell.setCellFormula(sumFormula);
								targetCell.setCellValue(srcValue == null ? 0d : srcValue);
							}
							continue;
						}
					}
				} else if (selfFormula != null && needsRowspan(orgCell, CLRString.trimAll(selfFormula.toUpperCase()), formulaNote1)) {
					// 未被SUM单元格引用时，处理area，rowspan
					for (int nr = 0; nr < newTimes; nr++) {
						row = sheet.getRow(fromRowIdx + nr);
						if (row == null)
							continue;
						Cell targetCell = row.getCell(c);
						if (targetCell == null)
							continue;
						Cell firstCellOfMergeRegion = targetCell;
						// 如果公式指定了ROWSPAN，使用按ROWSPAN(A3)来处理
						int pos = formulaNote1.indexOf("ROWSPAN(");
						if (pos != -1) {
							int pos2 = formulaNote1.indexOf(")", pos);
							if (pos2 > pos) {
								String cellAddr = formulaNote1.substring(pos + "ROWSPAN(".length(), pos2);
								CellAddress add1 = new CellAddress(cellAddr);
								firstCellOfMergeRegion = row.getCell(add1.getColumn());
								if (firstCellOfMergeRegion == null) {
									firstCellOfMergeRegion = row.createCell(add1.getColumn());
								}
							}
						}
						CellRangeAddress insideRanges = null;
						for (CellRangeAddress mergedAddress : sheet.getMergedRegions()) {
							if (mergedAddress.containsRow(firstCellOfMergeRegion.getRowIndex())
									&& mergedAddress.containsColumn(firstCellOfMergeRegion.getColumnIndex())) {
								insideRanges = mergedAddress;
								break;
							}
						}
						// Without a merged region around the anchor, a single-cell region stands
						// in, so the adjustment still runs.
						if (insideRanges == null) {
							insideRanges = new CellRangeAddress(firstCellOfMergeRegion.getRowIndex(), firstCellOfMergeRegion.getRowIndex(),
									firstCellOfMergeRegion.getColumnIndex(), firstCellOfMergeRegion.getColumnIndex());
						}
						if (insideRanges != null) {
							String newFormula = null;
							XSSFEvaluationWorkbook evaluationWorkbook = getEvaluationWorkbook();
							int sheetIndex = wb.getSheetIndex(sheet);
							// 公式引用
							Ptg[] ptgs = FormulaParser.parse(formula, evaluationWorkbook, FormulaType.CELL, sheetIndex, c);
							FormulaShifterX shifter = FormulaShifterX.createForRowShift(sheetIndex, sheet.getSheetName(), c, c, 1, null);
							if (shifter.adjustFormulaRowspan(ptgs, sheetIndex, insideRanges.getFirstRow(), insideRanges.getLastRow(),
									row.getRowNum())) {
								newFormula = FormulaRenderer.toFormulaString(evaluationWorkbook, ptgs);
								setFormula(targetCell, newFormula);
								logDebug(newFormula);
							}
						}
					}
					continue;
				}
				// 向下复制公式
				logDebug(formula);
				// Copies start at offset 1, since the first row keeps the template formula. Each
				// copy is re-parsed and moved by nr rows within the tuple's row span.
				for (int nr = 1; nr < newTimes; nr++) {
					row = sheet.getRow(fromRowIdx + nr);
					if (row == null) {
						continue;
					}
					Cell targetCell = row.getCell(c);
					if (targetCell == null) {
						continue;
					}
					String newFormula = null;
					XSSFEvaluationWorkbook evaluationWorkbook = getEvaluationWorkbook();
					int sheetIndex = wb.getSheetIndex(sheet);
					// 公式引用
					Ptg[] ptgs = FormulaParser.parse(formula, evaluationWorkbook, FormulaType.CELL, sheetIndex, c);
					FormulaShifterX shifter = FormulaShifterX.createForRowShift(sheetIndex, sheet.getSheetName(), fromRowIdx,
							range.getLastRowIndex(), nr, SpreadsheetVersion.EXCEL97);
					if (shifter.adjustFormula(ptgs, sheetIndex)) {
						newFormula = FormulaRenderer.toFormulaString(evaluationWorkbook, ptgs);
						setFormula(targetCell, newFormula);
						logDebug(newFormula);
					}
				}
			}
		} catch (Throwable t) {
			logger.error("updateCellFormula", t);
		}
	}

	/**
	 * Null cells are ignored; the map is created on the first record.
	 */
	private void putCellMapping(Cell targetCopy, IMapInfo mapInfo) {
		if (targetCopy != null) {
			if (cellMappings == null)
				cellMappings = new HashMap<Cell, IMapInfo>();
			cellMappings.put(targetCopy, mapInfo);
		}
	}

	/**
	 * Expands the tuple across columns, then widens formulas and data validations for the added
	 * columns. This is done only for the outermost tuple and when more than one column was filled.
	 */
	private int fillColumnTuple(int fromCol, Sheet sheet, MapTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element,
			BuildContext buildContext) {
		int newTimes = expandColumnTuple(fromCol, sheet, mapTuple, workbookMapping, element, buildContext);
		if (newTimes > 1 && buildContext.getRangeContext() == buildContext.getActiveContext()) {
			// 更新Tuple内的动态公式
			updateColumnFormulas(fromCol, newTimes, sheet, mapTuple, workbookMapping, element, buildContext);
			// 补充增加的数据验证
			List<DataValidation> valids = new ArrayList<DataValidation>(sheet.getDataValidations());
			if (valids != null && valids.size() > 0) {
				XSSFWorkbook wb = (XSSFWorkbook) sheet.getWorkbook();
				XlRange range = buildContext.getRangeContext();
				// Validations are widened only when the root tuple has no child tuples.
				if (!buildContext.getRangeContext().hasChildTuple()) {
					// 批量的新元组中，只处理最上一层
					List<Integer> colValidSet = new ArrayList<Integer>();
					for (DataValidation validation : valids) {
						if (validation.getValidationConstraint().getValidationType() == 7) {
							// 自定义验证，换成相对引用公式
							String formula1 = validation.getValidationConstraint().getFormula1();
							String formula2 = validation.getValidationConstraint().getFormula2();
							if (!StringUtils.isEmpty(formula2) || StringUtils.isEmpty(formula1))
								continue;
							CellRangeAddressList addressList = validation.getRegions();
							int n = addressList.countRanges();
							boolean hasNewRange = false;
							CellRangeAddress rangeAddress = null;
							for (int i = 0; i < n; i++) {
								CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
								if (range.includeAddress(errRangeAddress)) {
									hasNewRange = true;
									rangeAddress = errRangeAddress;
									break;
								}
							}
							if (!hasNewRange)
								continue;
							boolean shareFormula = isShareDataValidation();
							// Shared mode adds a copy of each region inside the tuple, moved by 1
							// to newTimes-1 columns, and adds one validation over the grown list
							// with the same constraint.
							if (shareFormula) {
								for (int i = 0; i < n; i++) {
									CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
									if (range.includeAddress(errRangeAddress) == false)
										continue;
									// 不在新复制列内，不修改该验证
									int firstRow = errRangeAddress.getFirstRow();
									int lastRow = errRangeAddress.getFirstRow();
									for (int nCopied = 1; nCopied < newTimes; nCopied++) {
										int firstCol = errRangeAddress.getFirstColumn() + nCopied;
										int lastCol = errRangeAddress.getLastColumn() + nCopied;
										addressList.addCellRangeAddress(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));// 增加新区域到DataValidation
									}
								}
								DataValidationHelper dvHelper = sheet.getDataValidationHelper();
								DataValidationConstraint constraint = validation.getValidationConstraint();
								DataValidation errValidate = dvHelper.createValidation(constraint, validation.getRegions());
								sheet.addValidationData(errValidate);
							} else {
								// Separate mode creates one validation per copied column, with
								// formula1 moved by nCopied columns and the error, prompt and
								// blank settings copied from the source.
								for (int i = 0; i < n; i++) {
									CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
									if (range.includeAddress(errRangeAddress) == false)
										continue;
									int firstRow = errRangeAddress.getFirstRow();
									int lastRow = errRangeAddress.getFirstRow();
									for (int nCopied = 1; nCopied < newTimes; nCopied++) {
										XSSFEvaluationWorkbook evaluationWorkbook = getEvaluationWorkbook();
										int sheetIndex = wb.getSheetIndex(sheet);
										Ptg[] ptgs = FormulaParser.parse(formula1, evaluationWorkbook, FormulaType.CELL, sheetIndex, range
												.getRowIndex());
										FormulaShifterX shifter = FormulaShifterX.createForColShift(sheetIndex, sheet.getSheetName(), range
												.getColIndex(), range.getColIndex(), nCopied);
										if (shifter.adjustFormula(ptgs, sheetIndex)) {
											String newFormula = FormulaRenderer.toFormulaString(evaluationWorkbook, ptgs);

											int firstCol = rangeAddress.getFirstColumn() + nCopied;
											int lastCol = rangeAddress.getLastColumn() + nCopied;
											XSSFDataValidation dataValidation = ExcelUtils.createtDataValidationCustomFormula((XSSFSheet) sheet,
													firstRow, firstCol, lastRow, lastCol, newFormula);
											dataValidation.setShowErrorBox(validation.getShowErrorBox());
											dataValidation.createErrorBox(validation.getErrorBoxTitle(), validation.getErrorBoxText());
											dataValidation.setEmptyCellAllowed(validation.getEmptyCellAllowed());
											dataValidation.setSuppressDropDownArrow(validation.getSuppressDropDownArrow());
											dataValidation.setShowPromptBox(validation.getShowPromptBox());
											dataValidation.createPromptBox(validation.getPromptBoxTitle(), validation.getPromptBoxText());
											dataValidation.setErrorStyle(validation.getErrorStyle());
											sheet.addValidationData(dataValidation);
										}
									}
								}
							}
						} else {
							CellRangeAddressList addressList = validation.getRegions();
							int n = addressList.countRanges();
							boolean newRange = false;
							for (int i = 0; i < n; i++) {
								CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
								if (range.includeAddress(errRangeAddress)) {
									newRange = true;
									break;
								}
							}
							if (newRange) {
								boolean noOverlap = true;
								for (int i = 0; i < n; i++) {
									CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
									// A validation is skipped when one of its regions starts in a
									// column already handled. Otherwise each region is widened in
									// place to newTimes columns, e.g. C5:C5 with 3 copies becomes
									// C5:E5.
									if (!colValidSet.add(errRangeAddress.getFirstColumn())) {
										noOverlap = false;
										break;
									}
									errRangeAddress.setLastColumn(errRangeAddress.getFirstColumn() + newTimes - 1);
								}
								if (!noOverlap)
									continue;
								DataValidationHelper dvHelper = sheet.getDataValidationHelper();
								DataValidationConstraint constraint = validation.getValidationConstraint();
								DataValidation errValidate = dvHelper.createValidation(constraint, validation.getRegions());
								sheet.addValidationData(errValidate);
							}
						}
					}// end for
				}
			}
		}
		return newTimes;
	}

	/**
	 * Writes one tuple fact per column from fromCol, or as many columns as the widest child tuple
	 * used. It returns the number of facts that passed the prefilter, not the number of columns.
	 */
	private int expandColumnTuple(int fromCol, Sheet sheet, MapTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element,
			BuildContext buildContext) {
		if (mapTuple == null || StringUtils.isEmpty(mapTuple.getConcept())) {
			logDebug(new StringBuilder("tuple映射为空：").append(mapTuple).toString());
			return 0;
		}
		XlRangeContext rangeContext = new XlRangeContext();
		Range parentRange = getRange(sheet, mapTuple.getName());
		if (parentRange == null) {
			return 0;
		}

		RangeUtils.inTable(parentRange);
		XlRange tupleRange = XlRange.create(parentRange);
		rangeContext.currRange = tupleRange;
		mapTuple.computeXY(this, rangeContext, null);

		if (buildContext.getActiveContext() != null) {
			buildContext.getActiveContext().addChildTuple(tupleRange);
		}
		// 更新元组的区域
		buildContext.setActiveContext(tupleRange);
		if (buildContext.getRangeContext() == null) {
			buildContext.setRangeContext(tupleRange);
		}

		if (buildContext.getFromColIndex() == -1) {
			buildContext.setFromColIndex(fromCol);
		}
		// 当前填充的列号
		int newColumns = fromCol;
		XbrlConcept tupleConcept = taxonomySet.getConcept(mapTuple.getConcept());
		if (tupleConcept == null) {
			if (mapTuple.getConcept() != null && mapTuple.getConcept().startsWith("ifrs:")) {
				tupleConcept = taxonomySet.getConcept(StringUtils.replaceOnce(mapTuple.getConcept(), "ifrs:", "ifrs-full:"));
			}
		}
		if (tupleConcept == null || !tupleConcept.isTuple()) {
			return 0;
		}
		QName tupleName = tupleConcept.getQName();
		List<Fact> tuples = null;
		if (element == null || element instanceof XbrlInstance) {
			tuples = factsByName.get(tupleName);
		} else {
			if (element instanceof Fact) {
				Fact fact = (Fact) element;
				tuples = fact.getFacts(tupleName);
			}
		}
		// With a regular template every fact passes. Otherwise a fact passes when some item child
		// has a child fact whose context id equals the id built for that item's cell.
		boolean allowEmpty = mapTuple.isRegularTemplate(true);
		List<Fact> facts = tuples == null ? new ArrayList<Fact>() : tuples;
		List<Fact> newFacts = new ArrayList<Fact>();

		Fact fi;
		Map<Object, CellStyle> styleMap = new HashMap<Object, CellStyle>();
		Map<Integer, Integer> cacheColumnWidth = new HashMap<Integer, Integer>();

		// 预处理：检测元组内有数据的情况
		for (Iterator<Fact> iterator = facts.iterator(); iterator.hasNext();) {
			fi = iterator.next();
			boolean pass = allowEmpty;
			for (IMapInfo mapInfo : mapTuple.getChildren()) {
				switch (mapInfo.getMapType()) {
				case Item:
					MapItemType item = (MapItemType) mapInfo;
					XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
					if (concept != null) {
						String contextId = null;
						ContextBuilder contextBuilder = getContextBuilder(this.workbookMapping);
						try {
							XlRange range = rangeContext.getXlRange(mapInfo);
							Row row = parentRange.getWorkSheet().getRow(range.getRowIndex());
							if (row == null) {
								row = parentRange.getWorkSheet().createRow(range.getRowIndex());
							}
							int colIndex = range.getColOffset();
							Cell cell = row.getCell(fromCol + colIndex);
							if (cell == null) {
								cell = row.createCell(fromCol + colIndex);
							}
							Range tRange = RangeUtils.create(cell);
							contextId = contextBuilder.build(concept, (MapItemType) mapInfo, tRange);
							buildContext.setMapping(cell, mapInfo);

						} catch (Exception err) {
							err.printStackTrace();
						}
						List<Fact> facts2 = fi.getFacts(concept.getQName());
						for (Fact f2 : facts2) {
							if (StringUtils.equals(f2.getContextRef(), contextId)) {
								pass = true;
								break;
							}
						}
					}
					break;
				}
				if (pass)
					break;
			}
			if (pass) {
				newFacts.add(fi);
			}
		}

		// 根据映射文件关系填充
		if (newFacts == null || newFacts.size() == 0) {
			if (mapTuple.getMinRows() <= 1) {
				return 0;
			}
			int colIndex = fromCol + 1;

			Sheet newWorkSheet = parentRange.getWorkSheet();
			// 最小行数
			for (int i = 1; i < mapTuple.getMinRows(); i++) {
				colIndex++;
			}
			return mapTuple.getMinRows();
		}
		// 从元组关系递归填充
		Sheet newWorkSheet = parentRange.getWorkSheet();
		int rowIndex = -1;
		for (Fact fact : newFacts) {
			if (++rowIndex == 0) {
				// The first fact caches the widths of the tuple's columns by offset; later columns
				// reuse them so copies match the template.
				for (int c = 0; c < tupleRange.getColumns(); c++) {
					cacheColumnWidth.put(c, sheet.getColumnWidth(c + tupleRange.getColIndex()));
				}
			}

			int maxChildReps = 0;
			// Child tuples are filled first so that their width is known before the items are
			// merged. The active context is restored after each child.
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Tuple) {
					MapTuple childTuple = (MapTuple) root;
					int incColumns = fillColumnTuple(newColumns, sheet, childTuple, workbookMapping, fact, buildContext);
					if (maxChildReps < incColumns) {
						maxChildReps = incColumns;
					}
					buildContext.setActiveContext(tupleRange);
				}
			}
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Item) {
					MapItemType item = (MapItemType) root;

					XlRange range = rangeContext.getXlRange(root);
					Row row = newWorkSheet.getRow(range.getRowIndex());
					if (row == null) {
						row = newWorkSheet.createRow(range.getRowIndex());
					}
					int colIndex = range.getColOffset();
					Cell cell = row.getCell(newColumns + colIndex);
					if (cell == null) {
						cell = row.createCell(newColumns + colIndex);
					}
					// The first fact records each item cell's style by mapping name; later facts
					// apply that style and the cached width to their column.
					if (rowIndex == 0) {
						styleMap.put(root.getName(), cell.getCellStyle());
					} else {
						CellStyle style = styleMap.get(root.getName());
						if (style != null) {
							cell.setCellStyle(style);
						}
						Integer toColIdx = newColumns + colIndex;
						if (!cacheColumnWidth.containsKey(toColIdx)) {
							Integer width = cacheColumnWidth.get(colIndex);
							if (width != null) {
								cacheColumnWidth.put(toColIdx, width);
								sheet.setColumnWidth(toColIdx, width);

							}
						}
					}
					buildContext.setMapping(cell, root);

					Range rangeX = RangeUtils.create(cell);
					// When a child tuple repeated, the item cell is merged down over maxChildReps
					// rows.
					if (maxChildReps > 1) {
						CellRangeAddress newRegion = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex() + maxChildReps - 1,
								cell.getColumnIndex(), cell.getColumnIndex());
						try {
							sheet.addMergedRegion(newRegion);
						} catch (IllegalStateException ise) {
							logMergeError(sheet, newRegion.formatAsString(), ise);
						}
					}

					fillFromFact(rangeX, item, workbookMapping, fact);
				}
			}

			// 补回没有传递到的序号
			int[] emptyColumns = rangeContext.getEmtpyRows();
			// Rows reported empty by the range context get the text and style of the first column
			// copied into the new column when the target is empty.
			if (emptyColumns.length > 0) {
				for (int ecol : emptyColumns) {
					Row row = sheet.getRow(ecol);
					if (row == null)
						continue;
					Cell orgSourceCell = row.getCell(fromCol);
					if (orgSourceCell == null)
						continue;
					Cell targetCopy = row.getCell(newColumns);
					if (targetCopy == null) {
						targetCopy = row.createCell(newColumns);
					}
					if (StringUtils.isEmpty(targetCopy.getStringCellValue())) {
						// 行号
						targetCopy.setCellValue(orgSourceCell.getStringCellValue());
						targetCopy.setCellStyle(orgSourceCell.getCellStyle());
					}
				}
			}
			if (maxChildReps > 1) {
				// 如果子元组有重复，那么元组列号递增重复次数
				newColumns += maxChildReps;
			} else {
				newColumns++;
			}

		}

		return newFacts.size();
	}

	/**
	 * Expands the tuple down the sheet, then copies formulas and widens data validations for the
	 * new rows. This is done only for the outermost tuple with more than one row filled, and for
	 * validations only when the tuple is one row high.
	 */
	private int fillRowTuple(int fromRow, Sheet sheet, MapTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element,
			BuildContext buildContext) {
		int newTimes = expandRowTuple(fromRow, sheet, mapTuple, workbookMapping, element, buildContext);
		if (newTimes > 1 && buildContext.getRangeContext() == buildContext.getActiveContext()) {
			// 更新Tuple内的动态公式
			updateRowFormulas(fromRow, newTimes, sheet, mapTuple, workbookMapping, element, buildContext);
			// 补充增加的数据验证
			List<DataValidation> valids = new ArrayList<DataValidation>(sheet.getDataValidations());
			if (valids != null && valids.size() > 0) {
				XSSFWorkbook wb = (XSSFWorkbook) sheet.getWorkbook();
				XlRange range = buildContext.getRangeContext();
				if (buildContext.getRangeContext().getRows() == 1) {
					List<Integer> colValidSet = new ArrayList<Integer>();
					for (DataValidation validation : valids) {
						if (validation.getValidationConstraint().getValidationType() == 7) {
							// 自定义验证，共享时扩展验证区域
							String formula1 = validation.getValidationConstraint().getFormula1();
							String formula2 = validation.getValidationConstraint().getFormula2();
							if (!StringUtils.isEmpty(formula2) || StringUtils.isEmpty(formula1))
								continue;
							CellRangeAddressList addressList = validation.getRegions();
							int n = addressList.countRanges();
							boolean hasNewRange = false;
							CellRangeAddress rangeAddress = null;
							for (int i = 0; i < n; i++) {
								CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
								if (range.includeAddress(errRangeAddress)) {
									hasNewRange = true;
									rangeAddress = errRangeAddress;
									break;
								}
							}
							if (!hasNewRange)
								continue;
							boolean shareFormula = isShareDataValidation();
							// Shared mode only: each custom validation region inside the tuple
							// gets copies moved down 1 to newTimes-1 rows.
							if (shareFormula) {
								for (int i = 0; i < n; i++) {
									CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
									if (range.includeAddress(errRangeAddress) == false)
										continue;
									int firstCol = errRangeAddress.getFirstColumn();
									int lastCol = errRangeAddress.getLastColumn();
									for (int nCopied = 1; nCopied < newTimes; nCopied++) {
										int firstRow = errRangeAddress.getFirstRow() + nCopied;
										int lastRow = errRangeAddress.getLastRow() + nCopied;
										addressList.addCellRangeAddress(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));// 增加新区域到DataValidation
									}
								}
								DataValidationHelper dvHelper = sheet.getDataValidationHelper();
								DataValidationConstraint constraint = validation.getValidationConstraint();
								DataValidation errValidate = dvHelper.createValidation(constraint, validation.getRegions());
								sheet.addValidationData(errValidate);
							}
						} else {
							CellRangeAddressList addressList = validation.getRegions();
							int n = addressList.countRanges();
							boolean newRange = false;
							for (int i = 0; i < n; i++) {
								CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
								if (range.includeAddress(errRangeAddress)) {
									newRange = true;
									break;
								}
							}
							if (newRange) {
								boolean noOverlap = true;
								for (int i = 0; i < n; i++) {
									CellRangeAddress errRangeAddress = addressList.getCellRangeAddress(i);
									// Same column guard as in the column case. Regions are widened
									// in place to newTimes rows, e.g. B5:D5 with 4 copies becomes
									// B5:D8.
									if (!colValidSet.add(errRangeAddress.getFirstColumn())) {
										noOverlap = false;
										break;
									}
									errRangeAddress.setLastRow(errRangeAddress.getFirstRow() + newTimes - 1);
								}
								if (!noOverlap)
									continue;
								DataValidationHelper dvHelper = sheet.getDataValidationHelper();
								DataValidationConstraint constraint = validation.getValidationConstraint();
								DataValidation errValidate = dvHelper.createValidation(constraint, validation.getRegions());
								sheet.addValidationData(errValidate);
							}
						}
					}// end for
				}
			}
		}
		return newTimes;
	}

	/**
	 * Writes one tuple fact per row from fromRow, or per block of rows when child tuples repeat,
	 * padding up to minRows. It returns the number of rows consumed.
	 */
	private int expandRowTuple(int fromRow, Sheet sheet, MapTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element,
			BuildContext buildContext) {
		if (mapTuple == null || StringUtils.isEmpty(mapTuple.getConcept())) {
			logDebug(new StringBuilder("tuple映射为空：").append(mapTuple).toString());
			return 0;
		}
		XlRangeContext rangeContext = new XlRangeContext();
		Range parentRange = getRange(sheet, mapTuple.getName());
		if (parentRange == null) {
			return 0;
		}

		XlRange tupleRange = XlRange.create(parentRange);
		rangeContext.currRange = tupleRange;
		mapTuple.computeXY(this, rangeContext, null);

		if (buildContext.getActiveContext() != null) {
			buildContext.getActiveContext().addChildTuple(tupleRange);
		}
		// 更新元组的区域
		buildContext.setActiveContext(tupleRange);
		if (buildContext.getRangeContext() == null) {
			buildContext.setRangeContext(tupleRange);
		}

		// 当前填充的行号
		int newRows = fromRow;
		if (buildContext.getFromRowIndex() == -1) {
			buildContext.setFromRowIndex(fromRow);
		}
		XbrlConcept tupleConcept = taxonomySet.getConcept(mapTuple.getConcept());
		if (tupleConcept == null) {
			if (mapTuple.getConcept() != null && mapTuple.getConcept().startsWith("ifrs:")) {
				tupleConcept = taxonomySet.getConcept(StringUtils.replaceOnce(mapTuple.getConcept(), "ifrs:", "ifrs-full:"));
			}
		}
		if (tupleConcept == null || !tupleConcept.isTuple()) {
			return 0;
		}
		QName tupleName = tupleConcept.getQName();
		List<Fact> tuples = null;
		if (element == null || element instanceof XbrlInstance) {
			tuples = factsByName.get(tupleName);
		} else {
			if (element instanceof Fact) {
				Fact fact = (Fact) element;
				tuples = fact.getFacts(tupleName);
			}
		}
		boolean allowEmpty = mapTuple.isRegularTemplate(true);
		List<Fact> facts = tuples == null ? new ArrayList<Fact>() : tuples;
		List<Fact> newFacts = new ArrayList<Fact>();

		boolean hasRendered = true;
		Fact fi;

		// 预处理：检测元组内有数据的情况
		for (Iterator<Fact> iterator = facts.iterator(); iterator.hasNext();) {
			fi = iterator.next();
			boolean pass = allowEmpty;
			for (IMapInfo mapInfo : mapTuple.getChildren()) {
				switch (mapInfo.getMapType()) {
				case Item:
					MapItemType item = (MapItemType) mapInfo;
					XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
					if (concept != null) {
						String contextId = null;
						ContextBuilder contextBuilder = getContextBuilder(this.workbookMapping);
						try {
							XlRange range = rangeContext.getXlRange(mapInfo);
							// The prefilter builds contexts from cells on the template row, so
							// every fact is checked against the same cell positions.
							Row row = parentRange.getWorkSheet().getRow(fromRow);
							if (row == null) {
								row = parentRange.getWorkSheet().createRow(fromRow);
							}
							int colIndex = range.getColIndex();
							Cell cell = row.getCell(colIndex);
							if (cell == null) {
								cell = row.createCell(colIndex);
							}
							Range tRange = RangeUtils.create(cell);
							contextId = contextBuilder.build(concept, (MapItemType) mapInfo, tRange);
							buildContext.setMapping(cell, mapInfo);

						} catch (Exception err) {
							err.printStackTrace();
						}
						List<Fact> facts2 = fi.getFacts(concept.getQName());
						for (Fact f2 : facts2) {
							if (StringUtils.equals(f2.getContextRef(), contextId)) {
								pass = true;
								break;
							}
						}
					}
					break;
				}
				if (pass)
					break;
			}
			if (pass) {
				newFacts.add(fi);
			}
		}

		// Only the outermost tuple inserts rows. It measures the total first, then inserts all
		// extra rows below the template in one shift. Nested calls run with a higher depth and
		// write into those pre-inserted rows.
		if (buildContext.getDepth() == 0) {
			// 在模板中一次插入元组需要的全部行
			int size = measureTupleRows(fromRow, sheet, mapTuple, workbookMapping, element, buildContext);
			if (size > 1) {
				Sheet workSheet = parentRange.getWorkSheet();
				Row fromRowObj = workSheet.getRow(fromRow);
				// Example: 3 passing facts and a one-row template at row 10 give a size of 3, so 2
				// rows are inserted at 11 and the facts land in rows 10 to 12.
				insertRowsWithStyle(workSheet, size - 1, fromRow + parentRange.getRowCount(), fromRowObj, this.getRowCells(fromRowObj,
						rangeContext, mapTuple, true), rangeContext.getXlRange(mapTuple));
			}
		}
		// 根据映射文件关系填充
		if (newFacts == null || newFacts.size() == 0) {
			if (mapTuple.getMinRows() <= 1) {
				return 0;
			}
			int fromRowIdx = fromRow;
			newRows++;

			Sheet newWorkSheet = parentRange.getWorkSheet();
			Row firstRow = newWorkSheet.getRow(fromRowIdx);
			for (int r = 1; r < mapTuple.getMinRows(); r++) {
				Row newRow = getOrCreateRowCopy(newWorkSheet, newRows, firstRow, this.getRowCells(firstRow, rangeContext, mapTuple, true), rangeContext
						.getXlRange(mapTuple));
				if (hasRendered) {
					hasRendered = fillSequenceNumbers(newWorkSheet, newRow, rangeContext, mapTuple.getChildren(), r + 1 == mapTuple.getMinRows());
				}
				newRows++;
			}
			return mapTuple.getMinRows();
		}
		// 从元组关系递归填充
		Sheet newWorkSheet = parentRange.getWorkSheet();
		Row firstRow = newWorkSheet.getRow(fromRow);
		int rowIndex = -1;
		// Records the count of all tuple facts found, before prefiltering, under the item's
		// "TableName:" key.
		for (IMapInfo root : mapTuple.getChildren()) {
			if (root.getMapType() == MapType.Item) {
				MapItem item = (MapItem) root;
				if (item.hasKeyAction(KeyActionType.Dummy)) {
					if (StringUtils.startsWithIgnoreCase(item.getKeyCode(KeyActionType.Dummy), "TableName:")) {
						// 记录表格的元组数量
						tableRefs.put(item.getKeyCode(KeyActionType.Dummy), facts.size());
					}
				}
			}
		}
		for (Fact fact : newFacts) {
			rowIndex++;

			int maxChildReps = 0;
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Tuple) {
					MapTuple childTuple = (MapTuple) root;
					// Child tuples start at the current row with depth raised, so they do not
					// insert rows again. The largest child row count decides how far this tuple
					// advances.
					buildContext.incDepth();
					int incRows = fillRowTuple(newRows, sheet, childTuple, workbookMapping, fact, buildContext);
					if (maxChildReps < incRows) {
						maxChildReps = incRows;
					}
					buildContext.setActiveContext(tupleRange);
					buildContext.decDepth();
				}
			}
			Row newRow = null;
			// The first fact writes into the template row itself. Later facts without child tuples
			// first copy the template row into the current row.
			if (maxChildReps == 0 && rowIndex != 0) {
				// 拷贝第一行
				newRow = getOrCreateRowCopy(newWorkSheet, newRows, firstRow, this.getRowCells(firstRow, rangeContext, mapTuple, true),
						rangeContext.getXlRange(mapTuple));
			}
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Item) {
					XlRange range = rangeContext.getXlRange(root);
					Row row2 = parentRange.getWorkSheet().getRow(newRows);
					if (row2 == null) {
						row2 = parentRange.getWorkSheet().createRow(newRows);
					}
					int colIndex = range.getColIndex();
					Cell cell = row2.getCell(colIndex);
					if (cell == null) {
						cell = row2.createCell(colIndex);
					}
					Range tRange = RangeUtils.create(cell);
					if (maxChildReps > 1) {
						// 子元组有重复时，合并本行单元格
						CellRangeAddress newRegion = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex() + maxChildReps - 1, cell
								.getColumnIndex(), cell.getColumnIndex());
						try {
							mergeAndCopyStyle(sheet, newRegion);
						} catch (IllegalStateException ise) {
							logMergeError(sheet, newRegion.formatAsString(), ise);
						}
					}
					fillFromFact(tRange, (MapItem) root, workbookMapping, fact);
					buildContext.setMapping(cell, root);
				}
			}
			// Sequence numbers are written only into copied rows, and stop once
			// fillSequenceNumbers reports that the tuple has no sequence column.
			if (newRow != null && hasRendered) {
				hasRendered = fillSequenceNumbers(newWorkSheet, newRow, rangeContext, mapTuple.getChildren(), false);
			}

			if (maxChildReps > 1) {
				// 如果子元组有重复，那么元组行号递增重复次数
				newRows += maxChildReps;
			} else {
				newRows++;
			}

		}
		// Pads the tuple with copies of the template row until minRows rows exist.
		for (int i = newFacts.size(); i < mapTuple.getMinRows(); i++) {
			Row newRow = getOrCreateRowCopy(newWorkSheet, newRows, firstRow, this.getRowCells(firstRow, rangeContext, mapTuple, true), rangeContext
					.getXlRange(mapTuple));
			if (hasRendered) {
				hasRendered = fillSequenceNumbers(newWorkSheet, newRow, rangeContext, mapTuple.getChildren(), i + 1 == mapTuple.getMinRows());
			}
			newRows++;
		}
		return newRows - fromRow;
	}

	/**
	 * 计算当前元组需要的正确行数
	 * 
	 * @return 元组实际占用的行数
	 */
	private int measureTupleRows(int fromRow, Sheet sheet, MapTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element,
			BuildContext buildContext) {
		if (mapTuple == null || StringUtils.isEmpty(mapTuple.getConcept())) {
			logDebug(new StringBuilder("tuple映射为空：").append(mapTuple).toString());
			return 0;
		}
		XlRangeContext rangeContext = new XlRangeContext();
		Range parentRange = getRange(sheet, mapTuple.getName());
		if (parentRange == null) {
			return 0;
		}

		XlRange tupleRange = XlRange.create(parentRange);
		rangeContext.currRange = tupleRange;
		mapTuple.computeXY(this, rangeContext, null);

		XbrlConcept tupleConcept = taxonomySet.getConcept(mapTuple.getConcept());
		if (tupleConcept == null) {
			if (mapTuple.getConcept() != null && mapTuple.getConcept().startsWith("ifrs:")) {
				tupleConcept = taxonomySet.getConcept(StringUtils.replaceOnce(mapTuple.getConcept(), "ifrs:", "ifrs-full:"));
			}
			if (tupleConcept == null) {
				return 0;
			}
		}
		if (!tupleConcept.isTuple()) {
			return 0;
		}
		QName tupleName = tupleConcept.getQName();
		List<Fact> tuples = null;
		if (element == null || element instanceof XbrlInstance) {
			tuples = factsByName.get(tupleName);
		} else {
			if (element instanceof Fact) {
				Fact fact = (Fact) element;
				tuples = fact.getFacts(tupleName);
			}
		}
		boolean allowEmpty = mapTuple.isRegularTemplate(true);
		List<Fact> facts = tuples == null ? new ArrayList<Fact>() : tuples;
		List<Fact> newFacts = new ArrayList<Fact>();

		// 预处理：检测元组内有数据的情况
		for (Iterator<Fact> iterator = facts.iterator(); iterator.hasNext();) {
			Fact fi = iterator.next();
			boolean pass = allowEmpty;
			for (IMapInfo mapInfo : mapTuple.getChildren()) {
				switch (mapInfo.getMapType()) {
				case Item:
					MapItemType item = (MapItemType) mapInfo;
					XbrlConcept concept = taxonomySet.getConcept(item.getConcept());
					if (concept != null) {
						String contextId = null;
						ContextBuilder contextBuilder = getContextBuilder(this.workbookMapping);
						try {
							XlRange range = rangeContext.getXlRange(mapInfo);
							Row row = parentRange.getWorkSheet().getRow(fromRow);
							if (row == null) {
								row = parentRange.getWorkSheet().createRow(fromRow);
							}
							int colIndex = range.getColIndex();
							Cell cell = row.getCell(colIndex);
							if (cell == null) {
								cell = row.createCell(colIndex);
							}
							Range tRange = RangeUtils.create(cell);
							contextId = contextBuilder.build(concept, (MapItemType) mapInfo, tRange);

						} catch (Exception err) {
							err.printStackTrace();
						}
						List<Fact> facts2 = fi.getFacts(concept.getQName());
						for (Fact f2 : facts2) {
							if (StringUtils.equals(f2.getContextRef(), contextId)) {
								pass = true;
								break;
							}
						}
					}
					break;
				}
				if (pass)
					break;
			}
			if (pass) {
				newFacts.add(fi);
			}
		}

		if (newFacts == null || newFacts.size() == 0) {
			if (mapTuple.getMinRows() <= 1) {
				return 0;
			}
			return mapTuple.getMinRows();
		}
		int fromRowIdx = fromRow;
		for (Fact fact : newFacts) {
			int maxChildReps = 0;
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Tuple) {
					MapTuple childTuple = (MapTuple) root;
					int incRows = measureTupleRows(fromRowIdx, sheet, childTuple, workbookMapping, fact, buildContext);
					if (maxChildReps < incRows) {
						maxChildReps = incRows;
					}
				}
			}

			if (maxChildReps > 1) {
				// 如果子元组有重复，那么元组行号递增重复次数
				fromRowIdx += maxChildReps;
			} else {
				fromRowIdx++;
			}

		}
		for (int i = newFacts.size(); i < mapTuple.getMinRows(); i++) {
			fromRowIdx++;
		}
		return fromRowIdx - fromRow;
	}

	/**
	 * Cache of the mapped cells per row, kept for the builder's lifetime and keyed by the Row
	 * object.
	 */
	private Map<Row, Set<Cell>> rowCellSets;

	/**
	 * 取得行内属于映射的单元格集合
	 */
	private Set<Cell> getRowCells(Row row, XlRangeContext rangeContext, IMapInfo root, boolean append) {
		Set<Cell> cells = rowCellSets == null ? null : rowCellSets.get(row);
		if (cells != null && append) {
			return cells;
		}
		if (cells == null) {
			cells = new HashSet<Cell>();
			if (rowCellSets == null) {
				rowCellSets = new HashMap<Row, Set<Cell>>();
			}
			rowCellSets.put(row, cells);
		}
		if (root != null) {
			if (root.getChildren() != null) {
				for (IMapInfo child : root.getChildren()) {
					XlRange xlRange = rangeContext.getXlRange(child);
					if (xlRange != null) {
						int colIndex = xlRange.getColIndex();
						Cell cell = row.getCell(colIndex);
						if (cell == null) {
							cell = row.createCell(colIndex);
						}
						cells.add(cell);
					}
					if (child.getChildren() != null) {
						getRowCells(row, rangeContext, child, false);
					}
				}
			}
		}
		return cells;
	}

	/**
	 * Collects distinct axis values from the facts of the item children, in discovery order, and
	 * sorts them for typed dimensions. For each value it sets the dimension in the context
	 * builder, copies the tuple rows, and fills nested axis tuples, items and the dimension cell.
	 * It returns the number of distinct values.
	 */
	private int fillAxisTuple(int fromRow, Sheet sheet, MapAxisTuple mapTuple, WorkbookMapping workbookMapping, XbrlElement element) {
		if (mapTuple == null || StringUtils.isEmpty(mapTuple.getConcept())) {
			logDebug(new StringBuilder("tuple映射为空：").append(mapTuple).toString());
			return 0;
		}
		XlRangeContext rangeContext = new XlRangeContext();
		rangeContext.setBuilder(this);
		rangeContext.setSheet(sheet);
		Range parentRange = getRange(sheet, mapTuple.getName());
		if (parentRange == null) {
			return 0;
		}

		XlRange tupleRange = XlRange.create(parentRange);
		rangeContext.currRange = tupleRange;
		mapTuple.computeXYCascade(this, rangeContext);
		MapDimension dimension = mapTuple.getDimension(mapTuple.getConcept());
		if (dimension == null) {
			logger.error(new StringBuilder("axis-tuple.@concept = ").append(mapTuple.getConcept()).append(" NOT FOUND child MapDimension, ").append(
					mapTuple.getName()).toString());
		}

		// 当前填充的行号
		int newRows = fromRow;
		XbrlConcept tupleConcept = taxonomySet.getConcept(mapTuple.getConcept());
		if (tupleConcept == null) {
			if (mapTuple.getConcept() != null && mapTuple.getConcept().startsWith("ifrs:")) {
				tupleConcept = taxonomySet.getConcept(StringUtils.replaceOnce(mapTuple.getConcept(), "ifrs:", "ifrs-full:"));
			}
		}
		if (tupleConcept == null || !tupleConcept.isDimension()) {

			return 0;
		}
		boolean childTupleNextRow = rangeContext.isChildTupleNextRow(mapTuple);
		ContextBuilder contextBuilder = getContextBuilder(workbookMapping);
		Map<Object, Object> dimensionValues = new LinkedHashMap<Object, Object>();
		for (IMapInfo ch : mapTuple.getChildren()) {
			if (!(ch instanceof MapItemType))
				continue;
			MapItemType chItem = (MapItemType) ch;
			XbrlConcept chConcept = taxonomySet.getConcept(chItem.getConcept());
			if (chConcept == null)
				continue;
			QName qnAxis = chConcept.getQName();
			List<Fact> axisFacts = factsByName.get(qnAxis);
			if (axisFacts != null && axisFacts.size() > 0) {
				for (Fact axis : axisFacts) {
					// The context builder decides whether a fact belongs to this axis and returns
					// its member value; the LinkedHashMap drops duplicates while keeping their
					// first order.
					Object axisValue = contextBuilder.isDynamicMatch(chItem, axis, tupleConcept);
					if (axisValue != null) {
						dimensionValues.put(axisValue, axisValue);
					}
				}
			}
		}
		Collection<Object> dimensionValueCollection = dimensionValues.keySet();
		if (tupleConcept.isTypedDimension()) {
			if (dimensionValueCollection.size() > 0) {
				dimensionValueCollection = mapTuple.sortTypedAxisValue(dimensionValueCollection);
			}
		}
		int idx = -1;
		Row firstRow;

		int _fromRow = fromRow;
		Sheet newWorkSheet = parentRange.getWorkSheet();
		firstRow = newWorkSheet.getRow(_fromRow);
		for (Object axisValue : dimensionValueCollection) {
			logDebug(dimension.getName() + " " + axisValue);
			// Setting the dimension value here makes fillFromFacts build contexts carrying this
			// member for the items below.
			contextBuilder.setDimensionValue(dimension, axisValue.toString());
			idx++;
			if (childTupleNextRow) {
				// 第一组行不用插入拷贝
				if (idx != 0) {
					// 插入新的一组行（拷贝原始行样式）
					for (int r = 0; r < tupleRange.getRows(); r++) {
						insertRowCopy(newWorkSheet, newRows + r, newWorkSheet.getRow(_fromRow + r), this.getRowCells(firstRow, rangeContext, mapTuple,
								true), rangeContext.getXlRange(mapTuple));
					}
				}
			} else {
				// 第一组行不用插入拷贝
				if (idx != 0) {
					// 插入新的一组行（拷贝原始行样式）
					for (int r = 0; r < tupleRange.getRows(); r++) {
						insertRowCopy(newWorkSheet, newRows + r, newWorkSheet.getRow(_fromRow + r), this.getRowCells(firstRow, rangeContext, mapTuple,
								true), rangeContext.getXlRange(mapTuple));
					}
				}
			}

			int maxChildReps = 0;
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.AxisTuple) {
					XlRange range2 = rangeContext.getXlRange(root);
					int rowOffset = range2.getRowIndex() - tupleRange.getRowIndex();
					int incRows = fillAxisTuple(newRows + rowOffset, sheet, (MapAxisTuple) root, workbookMapping, element);
					if (childTupleNextRow) {
						if (maxChildReps < incRows) {
							maxChildReps = incRows;
						}
					} else {
						if (maxChildReps < incRows) {
							maxChildReps = incRows;
						}
					}
				}
			}
			for (IMapInfo root : mapTuple.getChildren()) {
				if (root.getMapType() == MapType.Item) {
					XlRange range2 = rangeContext.getXlRange(root);
					Row row = newWorkSheet.getRow(newRows);
					if (row == null) {
						row = newWorkSheet.createRow(newRows);
					}
					int colIndex = range2.getColIndex();
					Cell cell = row.getCell(colIndex);
					if (cell == null) {
						cell = row.createCell(colIndex);
					}
					Range tRange = RangeUtils.create(cell);
					if (!childTupleNextRow && maxChildReps > 1) {
						// 主列行号，合并子元组占用的行
						CellRangeAddress newRegion = new CellRangeAddress(cell.getRowIndex(), cell.getRowIndex() + maxChildReps - 1, cell
								.getColumnIndex(), cell.getColumnIndex());
						try {
							sheet.addMergedRegion(newRegion);
						} catch (IllegalStateException ise) {
							logMergeError(sheet, newRegion.formatAsString(), ise);
						}
					}
					fillFromFacts(tRange, (MapItemType) root, workbookMapping);
				} else if (root.getMapType() == MapType.Dimension) {
					if (root == dimension) {
						// 找到匹配的字段，填入那一行的字段
						XlRange range2 = rangeContext.getXlRange(root);
						Row row = newWorkSheet.getRow(newRows);
						if (row == null) {
							row = newWorkSheet.createRow(newRows);
						}
						int colIndex = range2.getColIndex();
						Cell cell = row.getCell(colIndex);
						if (cell == null) {
							cell = row.createCell(colIndex);
						}
						Range tRange = RangeUtils.create(cell);
						// The axis value itself is written into the dimension's cell using the
						// dimension concept.
						writeValue(tRange, tupleConcept, axisValue.toString());
					}
				}
			}
			// 如果子元组有重复，那么元组行号递增重复次数
			if (childTupleNextRow) {
				// With child tuples on following rows, the advance is the tuple's height plus the
				// child rows minus one, e.g. a height of 2 with a child using 3 rows advances 4.
				// Otherwise it advances by the child rows when there are more than one, or by one.
				if (maxChildReps == 0) {
					newRows += tupleRange.getRows();
				} else {
					newRows += (tupleRange.getRows() - 1) + maxChildReps;
				}
			} else {
				if (maxChildReps > 1) {
					newRows += maxChildReps;
				} else {
					newRows++;
				}
			}
		}
		return dimensionValues.size();
	}

	/**
	 * 按概念名称匹配概念
	 */
	private XbrlConcept resolveConcept(WorkbookMapping mapping, String name) {
		String prefix = null, localName = null, ns = null;
		// 在DTS内部查找
		XbrlConcept concept = taxonomySet.getConcept(name);
		if (concept != null) {
			return concept;
		}
		XQName xqName = mapping.tryNamespaceURI(name);
		if (xqName != null) {
			prefix = xqName.getPrefix();
			localName = xqName.getLocalPart();
			ns = xqName.getNamespaceURI();
		}
		if (StringUtils.isEmpty(ns) && !StringUtils.isEmpty(prefix)) {
			ns = taxonomySet.getNamespaceOfPrefix(prefix);
		}
		QName qName = xbrlInstance.getOwnerDocument().createQName(ns, localName);
		concept = taxonomySet.getConcept(qName);
		return concept;
	}

	/**
	 * Groups mapping tuples by concept, primary concept, element and parent mapping. Tuples
	 * without a primary concept return null. A new group loads the tuple facts from the instance,
	 * or from the children of the given fact.
	 */
	private TupleGroup groupTuple(ITuple tuple, XbrlConcept tupleConcept, XdmElement elementContext) {
		if (StringUtils.isEmpty(tuple.getPrimaryConcept())) {
			// 无主键
			return null;
		}
		TupleKey key = tupleKeys.get(tuple);
		if (key == null) {
			key = TupleKey.parse(tuple, null);
			tupleKeys.put(tuple, key);
		}
		TupleGroup newInfo = new TupleGroup(tuple.getConcept(), tuple.getPrimaryConcept(), elementContext, tuple.getParent());
		TupleGroup group = tupleGroups.get(newInfo);
		if (group == null) {
			tupleGroups.put(newInfo, newInfo);
			newInfo.tupleKeys.add(key);
			newInfo.tuples.add(tuple);
			// 初始化数据,判断Element范围
			List<Fact> tuples = null;
			if (elementContext == null || elementContext instanceof XbrlInstance) {
				tuples = factsByName.get(tupleConcept.getQName());
			} else {
				if (elementContext instanceof Fact) {
					Fact fact = (Fact) elementContext;
					tuples = fact.getFacts(tupleConcept.getQName());
				}
			}
			if (tuples != null) {
				newInfo.facts.addAll(tuples);
			}
			return newInfo;
		} else {
			if (!group.tuples.contains(tuple)) {
				group.tuples.add(tuple);
			}
		}
		return group;
	}

	private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();
	private Map<TupleGroup, TupleGroup> tupleGroups = new HashMap<TupleGroup, TupleGroup>();

	/**
	 * Equality requires the same mapping parent and element objects plus equal concept strings.
	 * hashCode uses only the strings, which is consistent with equals because equal groups always
	 * share them.
	 */
	class TupleGroup {
		final List<TupleKey> tupleKeys = new ArrayList<TupleKey>();
		final ArrayList<Fact> facts = new ArrayList<Fact>();

		/**
		 * Compares by identity with the most recently added tuple; the group must hold at least
		 * one tuple.
		 */
		boolean isLastTuple(ITuple tuple) {
			ITuple tupleL = tuples.get(tuples.size() - 1);
			if (tupleL == tuple) {
				return true;
			}
			return false;
		}

		/**
		 * 事实是否与首个有值的主键项匹配
		 */
		boolean matchesFact(Fact fact, WorkbookMapping mapping) {
			List<TupleKeyItem> keyItems = tupleKeys.get(0).getParsedPrimaryItems();

			for (TupleKeyItem ki : keyItems) {
				MapItemType mi = ki.getMapItem();
				String keyText = mi.getWordText();
				if (StringUtils.isEmpty(keyText))
					continue;
				String sConcept = mi.getConcept();
				XbrlConcept itemConcept = resolveConcept(mapping, sConcept);
				if (itemConcept == null) {
					return false;
				}
				List<Fact> items = fact.getFacts(itemConcept.getQName());
				for (Fact i : items) {
					if (StringUtils.equals(i.getInnerText().trim(), keyText)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		final String concept;
		final String primaryConcept;
		final XdmElement element;
		final IMapInfo mapInfo;
		/** 已归入该组的映射元组 */
		final List<ITuple> tuples = new ArrayList<ITuple>();

		TupleGroup(String conceptString, String primaryConcept, XdmElement contextElement, IMapInfo _mapInfo) {
			concept = conceptString;
			this.primaryConcept = primaryConcept;
			this.element = contextElement;
			this.mapInfo = _mapInfo;
		}

		@Override
		public int hashCode() {
			return concept.hashCode() + 13 * primaryConcept.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TupleGroup) {
				TupleGroup other = (TupleGroup) obj;
				if (mapInfo != other.mapInfo)
					return false;
				if (this.element != other.element)
					return false;
				if (!(StringUtils.equals(this.concept, other.concept) && StringUtils.equals(this.primaryConcept, other.primaryConcept))) {
					return false;
				}

				return true;
			}
			return false;
		}
	}

	String savedPath;

	String getSavedPath() {
		return savedPath;
	}

	/**
	 * Creates the directory when needed, defaults the file name to "instance.xbrl", and records
	 * the full path in savedPath before saving the working instance's document. Returns false only
	 * for an empty directory.
	 */
	boolean saveInstance(String savePath, String saveFileName) throws IOException {
		if (StringUtils.isEmpty(savePath))
			return false;
		File dir = new File(savePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (StringUtils.isEmpty(saveFileName)) {
			saveFileName = "instance.xbrl";
		}
		savedPath = new StringBuilder(savePath).append(File.separator).append(saveFileName).toString();
		workingInstance.getOwnerDocument().save(savedPath);
		return true;
	}

	@Override
	public XmtTemplate getActiveTemplate() {
		return report.getTemplate();
	}

	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		// factsByName is set by every setXbrlInstance call, including the one in the constructor,
		// so the fallback only applies if it is cleared elsewhere.
		if (factsByName != null)
			return factsByName;
		return xbrlInstance == null ? null : xbrlInstance.getAllFacts(true);
	}

	@Override
	public WorkbookMapping getMapping() {
		return workbookMapping;
	}

	private XbrlStorage storage;

	@Override
	public XbrlStorage getStorage() {
		// Created on first use with a fixed local base URI and then reused.
		if (storage == null) {
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}

	@Override
	public Set<Fact> getInapplicableFacts() {
		return inapplicableFacts;
	}

	@Override
	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	@Override
	public Object getParameterValue(String parameterId) {
		return null;
	}

	/**
	 * Exposed through getInapplicableFacts; no method in this class adds to it, so it stays empty
	 * here.
	 */
	private Set<Fact> inapplicableFacts = new HashSet<Fact>();

}
