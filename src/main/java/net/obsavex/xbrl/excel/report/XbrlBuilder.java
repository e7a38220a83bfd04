/*
 * Converts an Excel workbook into facts of an XBRL instance by following a workbook mapping, then
 * validates the instance, runs formula assertions and reports conflicting duplicate values.
 * buildXbrl declares namespaces, creates the default contexts and units, and records scale and
 * measure cells in the root value group. It then walks each sheet mapping: plain items go through
 * createFact and buildFact, row tuples through mapTupleRows or fillTupleFacts, loops through
 * expandForEach, and axis tuples through mapAxisTuple. buildFact normalizes cell text by concept
 * type, attaches context and unit, and merges with existing facts through findExistingFact and
 * processFact; all of these share the factsByName registry, the value groups and the unit cache.
 * validate later compiles mapping rules into a formula linkbase and calls runValidation, whose
 * messages pass through sendMessage into validateResult; saveInstance writes the results through
 * XbrlStorage.
 */
package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.formula.AssertionSet;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.NamedRange;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.RangeControl;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.disclosureApi.FactHelper;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.BooleanEnum;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.KeyActionType;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMeasure;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.NamespaceDeclare;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.SimpleRuleExecutor;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.template.mapping.XbrlUsage;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.CellDummyRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.IniReader;
import net.obsavex.xbrl.excel.utils.ItemComparator;
import net.obsavex.xbrl.excel.utils.MeasureCellValue;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;
import net.obsavex.xbrl.excel.utils.SheetInfo;
import net.obsavex.xbrl.excel.utils.StrUtils;
import net.obsavex.xbrl.excel.utils.StringHelper;
import net.obsavex.xbrl.io.XbrlStorage;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.Internal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.ChinesePinYin;
import net.obsavex.xbrl.excel.utils.Decimal;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.api.util.time.Duration;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import net.obsavex.xbrl.filing.utils.CosineSimilarAlgorithm;
import system.text.Html2Text;
import system.web.HttpUtility;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xmlmind.util.ArrayUtil;

/**
 * 生成新一代XbrlDocument的类。Xbrl 报告实例构建器. Excel到xLWB转换器。
 * Turns a mapped Excel workbook into an XBRL instance, then validates it, runs formulas and
 * reports duplicate values. Holds per-run state (facts by name, rule cache, duplicate items,
 * formula contexts), so one instance serves one report.
 */
/// 表示一个Xbrl实例构建器。
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {

	/**
	 * Holds the cell values of one XBRL element, keyed by value name, and copies its identity
	 * fields from a template group. Groups form a chain through parentId, which findCellValue
	 * climbs towards the root. A null template gives the empty id, which is the key buildXbrl uses
	 * to register rootGroup in groupsById.
	 */
	private static class ValueGroup extends CellGroup {
		ValueGroup(CellGroup template) {
			if (template != null) {
				setConceptName(template.getConceptName());
				setGroupType(template.getGroupType());
				setId(template.getId());
				setName(template.getName());
				setParentId(template.getParentId());
				setAction(template.getAction());
			} else {
				this.setId("");
			}
		}

		/**
		 * valuesByName receives values added directly, such as the scale and measure cells
		 * gathered by collectSheetMappings. otherValues starts as null and is created on first use
		 * to cache values found later in facts by lookupCellValue and getCellValue.
		 */
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValues;

		/**
		 * Only a group whose type is "tuple" reports its concept name; every other group type
		 * gives the empty string.
		 */
		String getTupleName() {
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();

			return "";
		}

		void addValue(CellValue v) {
			this.valuesByName.put(v.getName(), v);
		}

		Fact fact;

		String groupKey;
	}

    /**
     * 矩形范围组.
     */
    static class IndexedMergedRange extends MergedRange {
        /**
         * The inclusive bounds of one merged region, kept as plain ints so that getMergeArea can
         * test whether a cell falls inside with four integer comparisons.
         */
        final int firstRow;
        final int endRow;
        final int colStart;
        final int colEnd;

        /**
         * @param row0
         *            起始行.
         * @param row1
         *            结束行.
         * @param col0
         *            起始列.
         * @param col1
         *            结束列.
         */
        IndexedMergedRange(Cell c0, Cell c1, int row0, int row1, int col0, int col1) {
            super(c0, c1);
            this.firstRow = row0;
            this.colStart = col0;

            this.endRow = row1;
            this.colEnd = col1;
        }

        @Override
        public int getRowIndex() {
            return firstRow;
        }

        @Override
        public int getColumnIndex() {
            return colStart;
        }

        @Override
        public int getRowCount() {
            // Both bounds are inclusive, so a region covering rows 3 to 5 reports three rows;
            // getColumnCount works the same way for columns.
            return endRow - firstRow + 1;
        }

        @Override
        public int getColumnCount() {
            return colEnd - colStart + 1;
        }
    }

    /**
     * 处理器上下文.<br>
     * 主要用于事件处理,如：错误,信息等.
     */
    private class BuilderHandlerContext extends HandlerContext {
        /**
         * Forwards every loader or processor message to the builder, so that messages raised
         * during instance validation get the same level mapping as the builder's own and end up in
         * validateResult.
         */
        public void sendMessage(XbrlMessage message) {
            XbrlBuilder.this.sendMessage(message);
        }
    }

	/**
	 * Acceleration options that runValidation hands to the handler for instance validation:
	 * relationship sets are copied, and presentation links, reference links, relationship
	 * post-processing and generic link child checks are skipped.
	 */
	public static EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(AccelerateType.CopyRelationshipSet,
			AccelerateType.NoPresentationLinkProcess, AccelerateType.NoReferenceLinkProcess,
			AccelerateType.NoRelationshipSetPostProcess, AccelerateType.NoGenericLinkChildValidate);

	/**
	 * Keyed by the fact that survives a merge. processFact adds a sub item each time another fact
	 * with the same concept, parent and context carries a conflicting value, and reportDuplicates
	 * turns each entry into an Error message.
	 */
	protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();
	private ProcessContext officialProcessContext;
	private boolean saveControlInfo;
	private WorkbookMapping mapping;
	private TaxonomySet taxonomySet;
	private ExcelReport report;
	private ReportSetting reportSetting;
	private ProcessContext contextProcess;
	/**
	 * Set in buildXbrl when the mapping is a regular template. When set, buildFact keeps facts
	 * with empty values and writes the control attributes on every fact.
	 */
	private boolean built = false;
	/**
	 * Created on first registration. Holds every unit known to the builder, keyed by id, so the
	 * find* unit helpers can reuse a matching unit instead of creating a second one with the same
	 * measures.
	 */
	private Map<String, Unit> unitsById;
	/**
	 * Group with the empty id that stands for the instance root. buildXbrl registers it under ""
	 * before collecting sheet mappings, so scale and measure values added there can be reached
	 * from every child group.
	 */
	private ValueGroup rootGroup = new ValueGroup(null);
	private Map<String, ValueGroup> groupsById = new HashMap<String, ValueGroup>();
	private XbrlStorage storage;
	private ProcessContext formulaProcessContext;
	/**
	 * Index from complex rule id to rule, built in full on the first call to findComplexRule.
	 */
	private Map<String, ComplexRule> complexRules;
	/**
	 * Items that carry complex rules, collected by cacheChildRules. buildComplexRules builds a
	 * rule for an item only if the item is in this set or contains a general rule.
	 */
	private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();
	private SimpleRuleExecutor ruleExecutor;
	private boolean inProcess;

	boolean enabled;
	ServerContext serverContext;
	protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();
	String priorDurationContextId;
	String priorInstantContextId;
	String openingInstantContextId;
	String periodStartDate;
	/**
	 * Currency QName in the iso4217 namespace. setReportSetting rebuilds it from defaultCurrency,
	 * and the per-share unit uses it as the numerator over shares.
	 */
	QName currencyQName;
	/**
	 * Shared formatter that readCellValue uses, together with the cached-value evaluator, to turn
	 * cells into their displayed text.
	 */
	DataFormatter dataFormatter = new DataFormatter();
	// evaluator that only reads the cached formula results
	private static final FormulaEvaluator formulaEvaluator = new FormulaEvaluator() {
		public void clearAllCachedResultValues() {
		}

		public void notifySetFormula(Cell cell) {
		}

		public void notifyDeleteCell(Cell cell) {
		}

		public void notifyUpdateCell(Cell cell) {
		}

		// Returning null, together with evaluateFormulaCell below, means nothing is ever
		// recalculated; POI's DataFormatter formats whatever result the file stored for a formula
		// cell.
		public org.apache.poi.ss.usermodel.CellValue evaluate(Cell cell) {
			return null;
		}

		public Cell evaluateInCell(Cell cell) {
			return null;
		}

		public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {
		}

		public void setDebugEvaluationOutputForNextEval(boolean value) {
		}

		public void setIgnoreMissingWorkbooks(boolean ignore) {
		}

		@Override
		public void evaluateAll() {
		}

		// Reports the stored result type, so a formula cell is formatted as its cached number or
		// string and not as the formula text.
		public int evaluateFormulaCell(Cell cell) {
			return cell.getCachedFormulaResultType();
		}

		@Override
		@Internal(since = "POI 3.15 beta 3")
		public CellType evaluateFormulaCellEnum(Cell cell) {
			return cell.getCachedFormulaResultTypeEnum();
		}
	};
	/**
	 * Content types of integer-valued concepts. readCellValue cuts the fractional part for these
	 * when it imports displayed text, so "12.00" becomes "12".
	 */
	List<Integer> numericTypeIds = Arrays.asList(new Integer[] { ConceptType.IntegerItem.value(),
			ConceptType.IntItem.value(), ConceptType.LongItem.value(), ConceptType.ShortItem.value(),
			ConceptType.NegativeIntegerItem.value(), ConceptType.NonNegativeIntegerItem.value(),
			ConceptType.NonPositiveIntegerItem.value(), ConceptType.PositiveInteger.value(),
			ConceptType.UnsignedIntItem.value(), ConceptType.UnsignedLongItem.value(),
			ConceptType.UnsignedShortItem.value() });
	/**
	 * Separator set made of an ASCII semicolon, a full-width semicolon and a pipe.
	 */
	static final String SEPARATORS = ";\uff1b|";
	XmtTemplate template;
	private int currentIndex;
	int offset;
	boolean validating;
	ValidateResult validateResult;
	private ExtendBuilder extendBuilder;
	/**
	 * Facts of serial concepts that belong to the target extension schema, recorded by
	 * processFact. runValidation moves each one to its create location before formula processing
	 * and back to its target in a finally block.
	 */
	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();
	int counter;
	static final String WHITESPACE = " \t\n\r";
	/**
	 * Buffer shared with itemComparator, which processFact uses to compare two values of one
	 * duplicate.
	 */
	StringBuilder comparatorBuffer = new StringBuilder();
	private ItemComparator itemComparator = new ItemComparator(comparatorBuffer);

	/**
	 * The taxonomy set is read from the report before the null test on report. setXbrlInstance
	 * loads the facts already in the instance into factsByName, so mapped cells merge with
	 * existing data instead of adding second copies.
	 */
	XbrlBuilder(ExcelReport report, XbrlInstance instance) {
		this.report = report;
		this.setXbrlInstance(instance);
		this.taxonomySet = report.getTaxonomySet();
		if (report != null) {
			reportSetting = report.getReportSetting();
		}
	}

	Map<Fact, DuplicateItem> getDuplicateItems() {
		return _duplicateItems;
	}

	private UnitBuilder unitBuilder;

	/**
	 * Created on first use and bound to instance2 and the report at that moment; a later
	 * setXbrlInstance call does not rebind an existing unit builder.
	 */
	private UnitBuilder getUnitBuilder() {
		if (this.unitBuilder == null) {
			this.unitBuilder = new UnitBuilder(this, this.instance2, this.report);
		}
		return this.unitBuilder;
	}

	@Override
	public XbrlInstance getXbrlInstance() {
		return this.instance;
	}

	@Override
	public void setXbrlInstance(XbrlInstance value) {
		this.instance = value;
		this.instance2 = this.instance == null ? null : value;
		if (value == null) {
			this.factsByName = new HashMap<QName, List<Fact>>();
		} else {
			this.factsByName = this.instance2.getAllFacts(true);
		}
	}

	private XbrlInstance instance;
	private XbrlInstance instance2;
	/**
	 * Registry of facts by concept QName. Merging, duplicate detection, split items, cell-value
	 * lookups and the validation checks all read it, and registerFact is how new facts are added.
	 */
	private Map<QName, List<Fact>> factsByName;

	private boolean outputZero = true; // 默认输出0元素
	/**
	 * Used by buildFact: when true, a non-empty cell replaces the text of an existing
	 * equal-context fact, and an empty cell removes both facts; when false, only pending
	 * attributes are applied to the existing fact, and empty cells are dropped unless the builder
	 * is building a regular template.
	 */
	private boolean overrideXbrlValue = true; // 默认覆盖xbrl数据
	private boolean overrideExcelValue = false; // 默认不覆盖外部数据

	private IniReader configReader;
	/**
	 * Sheet names that limit which sheet mappings are imported; a null or empty collection means
	 * every sheet is included (see isSheetIncluded).
	 */
	Collection<String> pendingNames;

	/**
	 * collectSheetMappings skips a sheet that is missing from pendingNames only when this flag is
	 * also true; otherwise the name list has no effect there.
	 */
	private boolean ignoreFromSheet;

	private String defaultIdentifier;
	private String defaultScheme;
	private String periodEndDate;

	String currentName;

	private ContextBuilder contextBuilder;

	private Workbook dataWorkbook;

	private boolean dirty2;

	void setSheetNames(Collection<String> names) {
		this.pendingNames = names;
	}

	@Override
	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}

	public void setDefaultIdentifier(String value) {
		defaultIdentifier = value;
	}

	@Override
	public String getDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(String value) {
		defaultScheme = value;
	}

	@Override
	public String getPeriodEndDate() {
		return periodEndDate;
	}

	/**
	 * Ids of the whole-period duration context and the period-end instant context made by
	 * buildContexts. buildFact uses them, by the concept's period type, when ContextBuilder
	 * returned an empty context id.
	 */
	String durationContextId;
	String instantContextId;

	/**
	 * Splits a possibly incomplete date into year, month and day texts, without checking that the
	 * result is a real date. 年 and 月 become '-', 日 is dropped, and '.' and the full-width dash
	 * become '-'. Text longer than ten characters also has its Chinese numerals turned into
	 * digits; every other character that is not a digit or '-' is removed. completeDate fills in
	 * the parts that are missing.
	 */
	static String[] splitDateParts(String k) {

		k = StringUtils.replace(k, "年", "-");
		k = StringUtils.replace(k, "月", "-");
		k = StringUtils.replace(k, "日", "");
		k = StringUtils.replace(k, ".", "-");
		k = StringUtils.replace(k, "－", "-");
		k = k.trim();
		int z = -1;
		if (k.length() > 10) {
			//需要转换中文数字大写
			StringBuilder sb = new StringBuilder(k);
			int i = 0;
			for (i = sb.length() - 1; i > -1; i--) {
				char cc = sb.charAt(i);
				char ccc;
				if ((cc >= '0' && cc <= '9') || cc == '-') {
					continue;
				}

				// A numeral's row index in chineseNumerals is its digit, so "壹" gives 1 and
				// becomes '1'. (char) -1 marks no match; it is neither a digit nor '-', so that
				// character is deleted.
				int c = findNumeralIndex(new StringBuilder().append(cc).toString());
				if (c != -1) {
					ccc = Integer.toString(c).charAt(0);

				} else {
					ccc = (char) -1;
				}
				//如果存在变换的大写数字，替换该位数字。
				if (Character.isDigit(ccc) || ccc == '-') {
					sb.setCharAt(i, ccc);
				} else {
					sb.deleteCharAt(i);
				}
			}
			k = sb.toString();
		}

		String[] parts = StringUtils.split(k, '-');
		// A single run of digits is split by position. For "20161231" the year is "2016" and
		// "1231" is left; its first digit is 1, which is below 2, so two digits "12" are tried and
		// accepted because 12 ≤ 12. The result is ["2016","12"], and the day digits are not kept.
		// "20169" gives month "09", since a leading digit of 2 or more is a whole month by itself.
		if (parts.length < 3) {
			if (parts.length == 1) {
				String yyyymmdd = parts[0];
				String yyyy = "", mm = "";
				if (yyyymmdd.length() > 4) {
					yyyy = yyyymmdd.substring(0, 4);
					yyyymmdd = yyyymmdd.substring(4);
					parts[0] = yyyy;
				} else {
					yyyymmdd = "";
				}
				if (yyyymmdd.length() > 0) {
					mm = yyyymmdd.substring(0, 1);
					z = parseIntOrNegative(mm);
					if (z >= 2) {
						mm = padLeft(mm, 2);
						yyyymmdd = yyyymmdd.substring(1);
						parts = ArrayUtil.append(parts, mm);
					} else {
						if (z != -1) {
							mm = yyyymmdd.substring(0, 2);
							z = parseIntOrNegative(mm);
							if (z <= 12) {
								mm = padLeft(mm, 2);
								yyyymmdd = yyyymmdd.substring(2);
								parts = ArrayUtil.append(parts, mm);
							} else {
								mm = yyyymmdd.substring(0, 1);
								mm = padLeft(mm, 2);
								yyyymmdd = yyyymmdd.substring(1);
								parts = ArrayUtil.append(parts, mm);
							}
						}

					}
				}

			}
		}
		// With fewer or more than three parts, the pieces are only padded (year to four digits,
		// the rest to two) so that completeDate can fill in month and day.
		if (parts.length != 3) {
			//无法补全日期
			for (int i = 0; i < parts.length; ++i) {
				parts[i] = padLeft(parts[i], (i == 0) ? 4 : 2);
			}
			return parts;
		}

		parts[0] = padLeft(parts[0], 4);
		parts[1] = padLeft(parts[1], 2);
		parts[2] = padLeft(parts[2], 2);
		return parts;
	}

	/**
	 * Manual check: prints several date normalizations, then the text of one cell of a local
	 * workbook as read through the cached-value evaluator.
	 */
	public static void main(String[] args) throws EncryptedDocumentException, InvalidFormatException, IOException {
		System.out.println(normalizeDate("57099"));
		System.out.println(normalizeDate("2016-12-31"));
		System.out.println(normalizeDate("2016/12/31"));
		System.out.println(normalizeDate("20161231"));
		System.out.println(completeDate(splitDateParts("20161231"), false));

		Workbook workbook = WorkbookFactory.create(new File("D:\\temp\\1.xlsx"));
		Sheet sheet = workbook.getSheetAt(0);
		Row row = sheet.getRow(1);
		Range range = RangeUtils.create(row.getCell(2));
		System.out.println(range.text());
		BaseRange baseRange = (BaseRange) range;
		DataFormatter fmt = new DataFormatter();
		System.out.println(baseRange.getText(fmt, formulaEvaluator));
	}

	/**
	 * Gives a strict yyyy-MM-dd form or null. It applies the same separator rules as
	 * splitDateParts and also maps '/' to '-'. An eight-character compact date is split first, so
	 * "20161231" becomes "2016-12-31", and "2016/1/5" becomes "2016-01-05". Text that does not end
	 * up in exactly three parts, such as "57099", gives null.
	 */
	static String normalizeDate(String k) {

		k = StringUtils.replace(k, "年", "-");
		k = StringUtils.replace(k, "月", "-");
		k = StringUtils.replace(k, "日", "");
		k = StringUtils.replace(k, ".", "-");
		k = StringUtils.replace(k, "/", "-");

		k = StringUtils.replace(k, "－", "-");

		k = k.trim();
		if (k.length() == 8) {
			k = k.substring(0, 4) + "-" + k.substring(4, 6) + "-" + k.substring(6);
		}

		if (k.length() > 10) {
			//需要转换中文数字大写
			StringBuilder sb = new StringBuilder(k);
			int i = 0;
			for (i = sb.length() - 1; i > -1; i--) {
				char cc = sb.charAt(i);
				char ccc;
				if ((cc >= '0' && cc <= '9') || cc == '-') {
					continue;
				}

				int c = findNumeralIndex(new StringBuilder().append(cc).toString());
				if (c != -1) {
					ccc = Integer.toString(c).charAt(0);

				} else {
					ccc = (char) -1;
				}
				//如果存在变换的大写数字，替换该位数字。
				if (Character.isDigit(ccc) || ccc == '-') {
					sb.setCharAt(i, ccc);
				} else {
					sb.deleteCharAt(i);
				}
			}
			k = sb.toString();
		}

		String[] parts = StringUtils.split(k, '-');
		if (parts.length == 3) {
			parts[0] = padLeft(parts[0], 4);
			parts[1] = padLeft(parts[1], 2);
			parts[2] = padLeft(parts[2], 2);
			String s = new StringBuilder().append(parts[0]).append("-").append(parts[1]).append("-").append(parts[2])
					.toString();
			try {
				// padLeft only adds zeros, so this check rejects a year part longer than four
				// characters; Date.parseDate then rejects impossible days such as "2016-02-30".
				if (parts[0].length() != 4) {
					// doesn't look like real date
					return null;
				}
				Date.parseDate(s);
				return s;
			} catch (DateTimeException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Any parse failure, including null or text with letters, gives -1, which callers treat as
	 * "not a number"; a literal "-1" also yields -1.
	 */
	static int parseIntOrNegative(String s) {
		try {
			return Integer.valueOf(s);
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * The list index is the digit value, and each row lists the accepted writings of that digit,
	 * so findNumeralIndex can return the digit directly.
	 */
	private static List<String[]> chineseNumerals = new ArrayList<String[]>();
	static {
		chineseNumerals.add(new String[] { "零", "O", "○" });
		chineseNumerals.add(new String[] { "一", "壹" });
		chineseNumerals.add(new String[] { "二", "贰" });
		chineseNumerals.add(new String[] { "三", "叁" });
		chineseNumerals.add(new String[] { "四", "肆" });
		chineseNumerals.add(new String[] { "五", "伍" });
		chineseNumerals.add(new String[] { "六", "陆" });
		chineseNumerals.add(new String[] { "七", "柒" });
		chineseNumerals.add(new String[] { "八", "捌" });
		chineseNumerals.add(new String[] { "九", "玖" });
	}
	/**
	 * Chinese amount words with their multipliers, such as 万 = 10000 and 亿 = 100000000, listed
	 * from the largest to the smallest, with compound words such as 千万 ahead of the single words
	 * they end with.
	 */
	static List<DecimalValue> chineseUnits = new ArrayList<DecimalValue>();
	static {
		chineseUnits.add(new DecimalValue("万亿", BigDecimalConstants.valueOf("1000000000000")));
		chineseUnits.add(new DecimalValue("千亿", BigDecimalConstants.valueOf("100000000000")));
		chineseUnits.add(new DecimalValue("亿", BigDecimalConstants.valueOf("100000000")));
		chineseUnits.add(new DecimalValue("千万", BigDecimalConstants.valueOf("10000000")));
		chineseUnits.add(new DecimalValue("百万", BigDecimalConstants.valueOf("1000000")));
		chineseUnits.add(new DecimalValue("十万", BigDecimalConstants.valueOf("100000")));
		chineseUnits.add(new DecimalValue("万", BigDecimalConstants.valueOf("10000")));
		chineseUnits.add(new DecimalValue("千", BigDecimalConstants.valueOf("1000")));
		chineseUnits.add(new DecimalValue("百", BigDecimalConstants.valueOf("100")));
		chineseUnits.add(new DecimalValue("十", BigDecimalConstants.valueOf("10")));
		chineseUnits.add(new DecimalValue("元", BigDecimalConstants.valueOf("1")));
	}

	static class DecimalValue {
		final String name;
		final BigDecimal value;

		DecimalValue(String name, BigDecimal value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Returns the digit for a single numeral character by scanning every row, or -1 when no row
	 * lists it.
	 */
	static int findNumeralIndex(String s) {
		for (int i = 0; i < chineseNumerals.size(); i++) {
			String[] nums = chineseNumerals.get(i);
			for (String x : nums) {
				if (x.equals(s))
					return i;

			}
		}
		return -1;
	}

	/**
	 * Never shortens: "3" padded to 2 gives "03", while "2016" padded to 2 is returned unchanged.
	 */
	private static String padLeft(String k, int count) {
		for (int z = count - k.length(); z > 0; z--) {
			k = "0" + k;
		}
		return k;
	}

	/**
	 * Completes a date from splitDateParts. A start date gets missing parts as 01, so ["2016"]
	 * gives "2016-01-01". An end date gets December 31, or the last day of the given month:
	 * ["2016","02"] gives "2016-02-29" because 2016 is a leap year, and ["2016","04"] gives
	 * "2016-04-30". A month that does not parse falls to the default of 31. Any count other than
	 * three after filling gives "".
	 */
	static String completeDate(String[] parts, boolean isBegin) {

		if (isBegin) {
			if (parts.length == 1) {
				parts = ArrayUtil.append(parts, new String[] { "01", "01" });
			} else if (parts.length == 2) {
				parts = ArrayUtil.append(parts, "01");
			}
		} else {
			if (parts.length == 1) {
				parts = ArrayUtil.append(parts, new String[] { "12", "31" });
			} else if (parts.length == 2) {
				//3月有31天 /4月有30天 /5月有31天/6月有30天/7月有31天/8月有31天/
				//9月有30天/10月有31天/11月有30天/12月有31天
				String last = null;
				switch (parseIntOrNegative(parts[1])) {
				case 4:
				case 6:
				case 9:
				case 11:
					last = "30";
					break;
				case 2:
					//判断闰年
					last = Date.isLeapYear(parseIntOrNegative(parts[0])) ? "29" : "28";
					break;
				default:
					last = "31";
				}
				parts = ArrayUtil.append(parts, last);
			}
		}
		if (parts.length == 3) {
			return new StringBuilder().append(parts[0]).append("-").append(parts[1]).append("-").append(parts[2])
					.toString();
		}
		return "";
	}

	/**
	 * True only if Date.parseDate accepts the whole text; every exception is treated as false.
	 */
	static boolean isParsableDate(String d) {
		try {
			Date.parseDate(d);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	final Set<String> knownCurrencies = new HashSet<String>();
	private String fiscalPeriodEnd;

	/**
	 * Reads the text as a number of days and returns it as an XML day-time duration; "1.5" is 1.5
	 * × 24 × 60 × 60 × 1000 = 129600000 milliseconds. Text that does not parse prints a stack
	 * trace and gives null.
	 */
	public String numberToDuration(String source) {
		try {
			Object duration = null;
			double timeInterval = Double.valueOf(source);
			Duration df = null;
			df = Duration.newDayTime(timeInterval * 24 * 60 * 60 * 1000);
			return df.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the import flags from the setting and takes the default currency code, dropping
	 * everything up to the first colon, so "iso4217:USD" becomes "USD". currencyQName is rebuilt
	 * at the end even when the setting is null. Call this before initUnits and before any
	 * per-share unit is created, since both read the currency.
	 */
	public void setReportSetting(ReportSetting value) {
		this.reportSetting = value;
		if (this.reportSetting != null) {
			this.outputZero = reportSetting.isOutputZero();
			this.pendingNames = this.reportSetting.getSheetNames();
			this.overrideXbrlValue = this.reportSetting.isOverrideXbrlValue();
			this.overrideExcelValue = this.reportSetting.isOverrideExcelValue();
			this.ignoreFromSheet = this.reportSetting.isIgnoreFromSheet();
			this.saveControlInfo = this.reportSetting.isSaveControlInfo();
			if (!StringUtils.isEmpty(value.getDefaultCurrencyCode())) {
				defaultCurrency = value.getDefaultCurrencyCode().trim();
				int idx = defaultCurrency.indexOf(":");
				if (idx != -1) {
					this.defaultCurrency = defaultCurrency.substring(idx + 1);
				}
			}
		} else {
			this.pendingNames = null;
		}
		this.currencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", this.defaultCurrency);

	}

	@Override
	public ContextElementType getDefaultContextElement() {
		return (this.reportSetting == null) ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
	}

	/**
	 * No sheet filter (null or empty) means every sheet is included.
	 */
	private boolean isSheetIncluded(String name) {
		return (this.pendingNames == null || this.pendingNames.size() == 0) ? true : this.pendingNames.contains(name);
	}

	String defaultCurrency = "CNY";
	/**
	 * Shares the cached-value evaluator. buildFact first asks it whether a cell only contributes
	 * an attribute, and applyAttributes later takes the attributes it collected for an item.
	 */
	private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder(formulaEvaluator);
	/**
	 * Cache of each concept's label texts, without the "[member]" suffix, used in similarity
	 * matching.
	 */
	private Map<XbrlConcept, String[]> conceptParts;

	/**
	 * Concepts already scored during the current findMatchingConcept search; it is cleared at the
	 * start of each search so each concept's labels are compared once per search.
	 */
	private Set<XbrlConcept> conceptSet;
	/**
	 * Reused by getRange to build suffixed range names without allocating a new builder each time.
	 */
	private StringBuilder messageBuffer = new StringBuilder();
	private WorkbookFile workbookFile;
	/**
	 * Copied from the report setting in buildXbrl; when true, buildFact runs translateOption on
	 * items that name a select list.
	 */
	private boolean optionValue;

	/**
	 * One summary per extended link, so repeated arc and label additions to the same link share
	 * its relationship set and its label counter.
	 */
	private Map<ExtendedLink, ExtendedLinkSummary> linkSummaries;

	private Map<Sheet, SheetInfo> sheetInfos = new HashMap<Sheet, SheetInfo>();
	/**
	 * Merged regions of each sheet, read once by getMergeArea and reused for every later lookup on
	 * that sheet.
	 */
	private Map<Sheet, List<IndexedMergedRange>> mergeAreas = new HashMap<Sheet, List<IndexedMergedRange>>();

	@Override
	public String getCurrentPeriodDurationContextId() {
		return this.durationContextId;
	}

	@Override
	public String getCurrentPeriodInstantContextId() {
		return this.instantContextId;
	}
	private UnitsRegistryPlugin unitsPlugin;
	/**
	 * Namespace URIs that registerNamespace has already declared on the instance, so each is
	 * declared once.
	 */
	private HashSet<String> processedSheets = new HashSet<String>();
	boolean initialized;
	/**
	 * Unit ids created by initUnits: defaultUnitRef is the shares unit, pureUnitRef the pure unit,
	 * and cnyUnitRef the unit of the default currency code, whatever that code is.
	 */
	String defaultUnitRef;
	String pureUnitRef;
	String cnyUnitRef;
	static final String OPTION_SEPARATORS = ";；|";

	/**
	 * Returns the stored start date. When none is stored and an end date is known, it derives and
	 * stores January 1 of the end year, so an end of "2016-06-30" gives "2016-01-01".
	 */
	@Override
	public String getPeriodStartDate() {
		if(StringUtils.isEmpty(fiscalPeriodEnd) && !StringUtils.isEmpty(periodEndDate)){
			fiscalPeriodEnd = periodEndDate.substring(0,4)+"-01-01";
		}
		return fiscalPeriodEnd;
	}

	/**
	 * Derives the January 1 start only while no start date is stored, so a start set earlier
	 * through setPeriodStartDate is kept.
	 */
	public void setPeriodEndDate(String periodEndDate) {
		this.periodEndDate = periodEndDate;
		if(StringUtils.isEmpty(fiscalPeriodEnd) && !StringUtils.isEmpty(periodEndDate)){
			fiscalPeriodEnd = periodEndDate.substring(0,4)+"-01-01";
		}
	}

	public void setPeriodStartDate(String periodStartDate) {
		this.fiscalPeriodEnd = periodStartDate;
	}

	/**
	 * An empty or null code resets the currency to CNY. Only defaultCurrency changes here;
	 * currencyQName keeps the value from setReportSetting.
	 */
	public void setDefaultCurrencyCode(String code){
		defaultCurrency = StringUtils.isEmpty(code) ? "CNY" : code;
	}

	
	
	/**
	 * Creates the shares, pure and default-currency units, then registers every unit already in
	 * the instance, so the find* helpers reuse them. It reads defaultCurrency, so the currency
	 * must be set before buildXbrl reaches this call.
	 */
	void initUnits(){				
		defaultUnitRef = getUnitBuilder().createStdUnit("shares");
		pureUnitRef = getUnitBuilder().createStdUnit("pure");
		
		cnyUnitRef = getUnitBuilder().createStdUnit("iso4217:"+defaultCurrency);
		for(Unit unit : (List<Unit>) (List) instance2.getUnits()){
			registerUnit(unit);
		}
	}

	/**
	 * Builds a fresh process context over the instance's DTS on every call and keeps only the
	 * latest one in contextProcess.
	 */
	@Override
	public ProcessContext getProcessContext() {
		contextProcess = new ProcessContext(instance2.getOwnerDTS());
		return contextProcess;
	}	

	

	/**
	 * The duration context runs from getPeriodStartDate to the end date; the instant context has
	 * no start, so it sits at the end date.
	 */
	void buildContexts(WorkbookMapping mapping) {
		ContextBuilder builder = getContextBuilder(mapping);
		durationContextId = builder.build(getPeriodStartDate(), getPeriodEndDate());
        instantContextId = builder.build(null, getPeriodEndDate());
    }

	
	/**
	 * 根据概念类型，取得单元格对应的文本值;
	 * @param range
	 * @param concept
	 * @return
	 */
	private String readCellValue(Range range, XbrlConcept concept){		
		
		// Produces the text of a cell for the given concept. Without a concept, or for non-numeric
		// concepts, rich text is used when the range is a BaseRange. Any failure is printed and
		// gives "".
		try {
		 if(concept ==null){
		      if (range instanceof BaseRange)
		          return  ((BaseRange)range).getRichText(this.dataFormatter, formulaEvaluator);
		      else  return range.text();
		    }

		    // For numeric concepts, the excelImportActualValue parameter decides whether the
		    // displayed text is used as it is. That applies only when the cell has a real number
		    // format, not General or "@"; integer-typed concepts then lose their fraction, so
		    // "1234.00" becomes "1234".
		    if(concept.isNumeric()){
		      String v = null;
		      Object o = this.report.getReportSetting().getParameter("excelImportActualValue");
		      String dataFmtStr = range.getCell(0, 0).getCellStyle().getDataFormatString();
		      String[] dataFmtStrLst = new String[]{"General", "@"};
		      if (("true".equals(o)) && (!Arrays.asList(dataFmtStrLst).contains(dataFmtStr))) {
		        v = range.text();
		        if ((this.numericTypeIds.contains(concept.getContentType())) && 
		          (v.contains(".")))
		          v = v.substring(0, v.indexOf("."));
		        return v;
		      }
		      else if (range instanceof BaseRange) {
		        // Otherwise the cached-value text is read with all spaces removed; "—" and "-"
		        // count as no value and are handled after this block.
		        v = ((BaseRange)range).getText(this.dataFormatter, formulaEvaluator);
		        v = v != null ? v.replace(" ", "") : "";
		        if (!(StringUtils.isEmpty(v)) && !(("—".equals(v))) && !(("-".equals(v)))) {
		        	// Commas are removed and a trailing 元 is dropped, so "34,56元" becomes "3456".
		        	// If the result is still not numeric, the range's plain text is returned, or
		        	// "" when that is also a dash.
		        	String rev = v != null ? v.replace(",", "") : ""; // 处理34,56元这样的文本;	        	
		        	if(rev.endsWith("元")){
		        		rev = rev.substring(0, rev.length()-1);
		        	}
		        	if(this.isNumericText(rev))
		        		return rev;
		        	
		        	v = range.text();
		        	if (!(StringUtils.isEmpty(v)) && !(("—".equals(v))) &&(!("-".equals(v)))) {
		        		return v;
		        	}		          
		          return "";
		        }
		        // A dash becomes a zero only when the isOutPutZero parameter is "yes": "0.00" for
		        // monetary and decimal concepts, "0" otherwise. An empty cell or a dash without
		        // that parameter gives "".
		        Object o2 = reportSetting.getParameter("isOutPutZero");
		        if (("-".equals(v)) && (null != o2) && ("yes".equalsIgnoreCase(o2.toString()))) {
		          if (concept.isMonetaryItem()) return "0.00";
		          if (concept.isTypeOf(ConceptType.DecimalItem)) return "0.00";
		          return "0";
		        }
		        return "";
		      }
		      else {
		        return range.text();
		      }
		    }
		    if (range instanceof BaseRange)
		      return ((BaseRange)range).getRichText(this.dataFormatter, formulaEvaluator);
		    return range.text();
		}catch (Throwable e) {
		      e.printStackTrace();
		   }
		 return "";
	}

	/**
	 * Keeps one ContextBuilder and replaces it whenever a different mapping object is passed; a
	 * new builder starts without the dimension values set on the old one.
	 */
	private ContextBuilder getContextBuilder(WorkbookMapping mapping) {
		if(contextBuilder==null){
			contextBuilder =  new ContextBuilder(this, instance, report, mapping);
		}else{
			if( contextBuilder.getWorkBookMapping()!=mapping){
				contextBuilder =  new ContextBuilder(this, instance, report, mapping);	
			}
		}
		return contextBuilder;
	}

	
	/**
	 * 增强对数字内容有效性的判断
	 * @param text
	 * @return
	 */
	private boolean isNumericText(String text){
		// Empty or null text is not numeric. Text made only of digits, '.' and '-' is accepted by
		// the character scan alone, without parsing, so "1-2" passes. Any other text must parse as
		// a BigDecimal, which accepts forms such as "1E5" or "+5".
		try {
			boolean td = StringUtils.isEmpty(text) ? false : true;
			if(!td){
				return false;
			}
			
			if(text!=null){
				int size = text.length();
				for(int i=0;i<size;i++){
					char ch = text.charAt(i);
					if(!((ch>='0'&&ch<='9')||(ch=='.')||(ch=='-'))){
						td = false;
						break;
					}
				}
			}
			
			if(td){
				return true;
			}else{
				new BigDecimal(text);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	
	/**
	 * A concept counts as a date if its schema type is the instance dateTimeItemType or it is
	 * typed as a date or date-time item. The non-short-circuit '|' evaluates both tests.
	 */
	private static boolean isDateConcept(XbrlConcept concept){
		return IQName.get("http://www.xbrl.org/2003/instance", "dateTimeItemType").equals(concept.getSchemaTypeName()) |
				(concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
	}

	
	/**
	 * Plain entry point without primary-key tracking or tuple context, used for single cells, loop
	 * cells, split items and scale or measure cells.
	 */
	private Fact createFact(Range range, MapItemType item,	WorkbookMapping mapping, XdmElement parent) {
	    return buildFact(range, item, mapping, parent, null, null);
	}

	
	/**
	 * Maps cell text through the template's select list named by the item. The value 空 maps to the
	 * empty string. Text is returned unchanged when it is empty, when there is no template or
	 * select id, or when the select list is not found.
	 */
	private String translateOption(String value, MapItemType item) {
	      if ((StringUtils.isEmpty(value)) || (this.template == null) || (StringUtils.isEmpty(item.getSelectOptions()))) {
	        return value;
	      }
	      XmtSelect sel = this.template.getOptions().getSelectById(item.getSelectOptions());
	      if (sel == null) {
	        return value;
	      }
	      String v = sel.getValue(value);
	      if (v.equals("空")) {
	        v = "";
	      }

	      // The reference test is true only when getValue handed back the very string it was
	      // given. In that case the text is split on each of ; ； | in turn, and each piece is
	      // translated; the joined result is returned only if at least one piece changed, so "A;B"
	      // with A→1 gives "1;B".
	      if ((v == value) && (!(StringUtils.isEmpty(v)))) {
	        for (int i = 0; i < ";；|".length(); i++) {
	          char sp = ";；|".charAt(i);
	          if (v.indexOf(sp) != -1) {
	            boolean ok = false;
	            String[] ss = StringUtils.split(v, sp);
	            StringBuilder sb = new StringBuilder();
	            for (String s : ss) {
	              String s2 = sel.getValue(s);
	              if (!(StringUtils.equals(s2, s))) {
	                ok = true;
	              }
	              if (sb.length() > 0) {
	                sb.append(sp);
	              }
	              sb.append(s2);
	            }
	            if (ok) {
	              return sb.toString();
	            }
	          }
	        }
	        return v;
	      }
	      return v;
	    }
	HashSet<QName> qnames = new HashSet<QName>();

    private static final Logger log = LoggerFactory.getLogger(XbrlBuilder.class);


	/**
	 * Running total of facts over all sheet mappings in buildXbrl; it is written to the report
	 * setting as fact_count.
	 */
	int factCount;

    /**
     * Cursor over one ForEach loop. It holds the loop's range, its spans and the current iteration
     * number in step, so getOffsetRange can place each child cell relative to the loop start.
     */
    class RangeLocator {
        /**
         * 外部容器的矩形范围.
         */
        Range range;

        /**
         * 容器所在的工作表.
         */
        Sheet sheet;

        /**
         * 外部容器的矩形范围.
         */
        XlRange xlRange;

        /**
         * 容器的矩形范围的行跨度.
         */
        int rowSpan;

        /**
         * 容器的矩形范围的列跨度.
         */
        int colSpan;

        MapTuple tuple;

        ForEach forEach;

        WorkbookMapping mapping;

        List<Fact> facts;

        XlRangeContext rangeContext;

        /**
         * 当前范围.
         */
        Range currentRange;

        /**
         * 循环步进.
         */
        int step;

        /**
         * Returns null when the row or cell does not exist, so callers skip cells that were never
         * written.
         */
        private Range cellAt(int row, int col) {
            Row xrow = sheet.getRow(row);
            if (xrow != null) {
                Cell cell = xrow.getCell(col);
                if (cell != null) {
                    return RangeUtils.create(cell);
                }
            }
            return null;
        }

        /**
         * 是否网格布局类型的ForEach. <br>
         * 如果为真即是网格布局类型，否则为多个不相连的行或列布局的类型.
         * 
         * @return 如果为真即是网格布局类型，否则为多个不相连的行或列布局的类型.
         */
        private boolean isGridLayout() {
            // Only a block taller than one row and exactly one column wide counts as non-grid; a
            // single row, or a block spanning several rows and columns, is a grid.
            if (rowSpan > 1) {
                if (colSpan > 1)
                    return true;
                return false;
            }
            return true;
        }

        /**
         * 范围偏移量.
         * 
         * @param x
         *            X 相对偏移量.
         * @param y
         *            Y 相对偏移量.
         * @return 位于 {偏移位置 + 相对偏移}的定位.
         */
        Range getOffsetRange(int x, int y) {
            // x is the row offset and y the column offset. In a grid, each step moves down by
            // rowSpan, so start row 5 with x = 0, step 2 and rowSpan 1 gives row 7. A non-grid
            // block moves right by step × colSpan instead.
            int row = xlRange.getRowIndex() + x;
            int col = xlRange.getColIndex() + y;
            if (!isGridLayout()) {
                col += (this.step * this.colSpan);
            } else {
                row += (this.step * this.rowSpan);
            }
            return cellAt(row, col);
        }
    }

	/** SplitItemValues中的一个拆分项配置 */
	static class FactRecord {
		/**
		 * One entry of the SplitItemValues setting. key is the text to match in the cell, label
		 * the concept name, text the value to write, fact the fact already present under the same
		 * parent, and changed marks that the cell named this key.
		 */
		String key;
		String label;
		String text;
		XbrlConcept concept;

		Fact fact;
		Fact targetFact;
		boolean changed;
	}

	/**
	 * 创建一个Fact
	 */
	private Fact buildFact(Range range, MapItemType mapItem,
						   WorkbookMapping mapping,
						   XdmElement context,
						   Map<QName, Map<String, Fact>> primaryConceptTrace, TupleContext tupleContext) {
		// Builds one fact from one cell. In order: it caches the cell when asked, stops for
		// attribute-only items, resolves the concept, reads and normalizes the text by type
		// (dates, percentages, scales, enumerations), creates the fact with its addr attribute,
		// and attaches context and unit. The fact is then appended and merged with an existing
		// equal-context fact, or passed to processFact. Null means nothing was kept.
		if (this.reportSetting.isCacheMappedCell()) {
			Cell mappedCell = range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			this.reportSetting.cacheCell(mappedCell, mapItem);
		}
		// When the attribute builder takes the cell, it only adds an attribute to another fact,
		// and no fact is created here.
		if (this.attributeBuilder.addAttribute(range, mapItem)) { //处理只需要添加属性的Fact
			return null;
		}
		if (!StringUtils.isEmpty(mapItem.getConcept())) {
			String conceptQName = mapItem.getConcept();
			// Prefix replace:
			XbrlConcept concept = this.taxonomySet.getConcept(conceptQName);
			if (concept == null) {
				// Falls back from the short ifrs prefix to ifrs-full once, so "ifrs:Revenue" is
				// retried as "ifrs-full:Revenue". Still not found, the cell is reported by name
				// and skipped.
				if (!StringUtils.isEmpty(conceptQName) && conceptQName.startsWith("ifrs:")) {
					String replacedName = StringUtils.replaceOnce(conceptQName, "ifrs:", "ifrs-full:");
					concept = this.taxonomySet.getConcept(replacedName);
				}
				if (concept == null) { //未找到Concept跳出
					logError("concept not found:" + mapItem.getConcept());
					traceError("单元格[" + RangeUtils.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]映射错误，元素未找到: " + mapItem.getConcept());
					return null;
				}
			}
			QName conceptQname = concept.getQName();
			boolean importActualValue = false;

			boolean numeric = concept.isNumeric();
			boolean percentItemType = QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName());

			boolean dateItemType = concept.isTypeOf(ConceptType.DateItem);
			String cellValue = this.readCellValue(range, concept);

			String originalText = cellValue;
			if (cellValue != null) {
				cellValue = cellValue.trim();
			}
			if (!StringUtils.isEmpty(cellValue) && !StringUtils.isEmpty(mapItem.getTrimSuffix()))
				cellValue = StringUtils.removeEndIgnoreCase(cellValue, mapItem.getTrimSuffix());
			// A zero whose number format hides zeros is treated as blank: an empty format, the
			// accounting blank-zero pattern, the [=0]"" format, or a four-section format whose
			// zero section is the accounting dash pattern.
			if ("0.0".equals(cellValue)) {
				Cell cell = range.getCell(0, 0);
				if (cell != null && cell.getCellStyle() != null) {
					String format = cell.getCellStyle().getDataFormatString();
					if (StringUtils.isEmpty(format) || format.contains("_ * \"\"??_") || "[=0]\"\"".equals(format)) {
						cellValue = "";
					} else {
						String[] fs = StringUtils.split(format, ';');
						if (fs.length == 4 && (StringUtils.isEmpty(fs[2]) || fs[2].contains("_ * \"-\"??_"))) {
							cellValue = "";
						}
					}
				}
			}

			if (this.optionValue && !StringUtils.isEmpty(mapItem.getSelectOptions())) {
				cellValue = translateOption(cellValue, mapItem);
			}

			// 设置tuple的PrimaryConcept值
			XdmElement contextToUse = null;
			MapTuple tuple = null;

			if (mapItem.getParent() instanceof MapTuple) {
				tuple = (MapTuple) mapItem.getParent();
			}
			// Primary-key tracking for tuples, keyed by tuple element name. Each map goes from key
			// value to the first tuple fact that holds it. The key item runs first in each row
			// (moveKeyToFront) and records the row's key value. A value seen before makes the row
			// reuse the earlier tuple and remove the one just created, so rows keyed "A", "B", "A"
			// put the third row's facts into the first tuple.
			if (tuple != null && primaryConceptTrace != null && tuple.getPrimaryConcept() != null) {
				if (primaryConceptTrace.containsKey(context.getNodeName())) {
					Map<String, Fact> dict = primaryConceptTrace.get(context.getNodeName());
					String pValue = tuple.getPrimaryConceptValue();
					if (pValue != null) {
						// The key was recorded as empty for this row, so the other items of the
						// row are not built.
						if (pValue.equals("")) { // PrimaryConcept值为空
							return null;
						}
						contextToUse = (XdmElement) dict.get(pValue);
						if (context.getParent() != null && contextToUse != context) {
							context.getParent().removeChild(context);
						}
					} else {
						tuple.setPrimaryConceptValue(cellValue);
						if (StringUtils.isEmpty(cellValue)) {
							if (context.getParent() != null && contextToUse != context)
								context.getParent().removeChild(context);
						}
						if (!dict.containsKey(cellValue)) {
							dict.put(cellValue, (Fact) context);
						} else {
							contextToUse = (XdmElement) dict.get(cellValue);
							if (context.getParent() != null) {
								context.getParent().removeChild(context);
							}
						}
					}

				} else {
					HashMap<String, Fact> dict1 = new HashMap<String, Fact>();
					dict1.put(cellValue, (Fact) context);
					primaryConceptTrace.put(context.getNodeName(), dict1);
					tuple.setPrimaryConceptValue(cellValue);
				}
			}
			if (contextToUse == null) {
				contextToUse = context;
			}
			// Strict mode keeps the text unless normalizeDate produces a full date; otherwise the
			// parts are split and completed. Any exception leaves the text as it was.
			if (dateItemType) { // 是日期类型
				try {
					if (this.reportSetting != null && this.reportSetting.isStrictAsSource()) {
						String normalizedDate = normalizeDate(cellValue);
						if (!StringUtils.isEmpty(normalizedDate)) {
							cellValue = normalizedDate;
						}
					} else {
						boolean isCurrencyCode = this.knownCurrencies.contains(conceptQname);
						cellValue = completeDate(splitDateParts(cellValue), isCurrencyCode);
					}
				} catch (Throwable ignored) {
				}
			}
			// ASCII commas, full-width commas and spaces are removed, so "1，234 5" becomes
			// "12345".
			if (numeric && cellValue != null) {
				cellValue = cellValue.replaceAll("(?:,|，| )", "");
				concept.isMonetaryItem();
			}

			// A percentage is re-read as displayed text, so a cell holding 0.15 with a percent
			// format gives "15%". The excelImportActualValue parameter switches to the plain range
			// text. Commas are removed, and a dash becomes a zero under isOutPutZero = yes.
			if (percentItemType && !StringUtils.isEmpty(cellValue)) {
				cellValue = formatCellValue(range, concept);
				if("true".equals(this.report.getReportSetting().getParameter("excelImportActualValue"))) {
					//实际值导入时使用原始值
					cellValue = range.text();
				}

				//去千分位
				if(cellValue != null) {
					cellValue = cellValue.replaceAll("(?:,|，| )", "");
				}

				if("-".equals(cellValue)&&"yes".equals(reportSetting.getParameter("isOutPutZero"))) {
					if(concept!=null&&(concept.isMonetaryItem()||concept.isTypeOf(ConceptType.DecimalItem)))
						cellValue = "0.00";
					else {
						cellValue = "0";
					}
				}

			}

			// factScale becomes the decimals attribute of a non-nil numeric fact.
			int factScale = 0;// 小数位数
			// A trailing % or ％ is divided out: "15.5%" gives 15.5 × 0.01 = 0.155 with scale 3, so
			// decimals is "3". importActualValue then stops the plain-number block below from
			// changing the value again.
			if (percentItemType && cellValue != null && cellValue.length() > 1 && (cellValue.endsWith("%") || cellValue.endsWith("％"))) {
				try {
					String temp = cellValue.substring(0, cellValue.length() - 1);
					BigDecimal d = new BigDecimal(temp).multiply(new BigDecimal("0.01"));
					factScale = d.scale();
					cellValue = d.toPlainString();
					importActualValue = true;
				} catch (Throwable ignored) {
				}
			}
			// Text that is not a number, for a numeric concept, drops the cell, except in
			// strict-as-source mode, where the text is kept as it is.
			boolean cellIsNumeric = concept != null && numeric && isNumericText(cellValue);
			if (numeric && !cellIsNumeric && !StringUtils.isEmpty(cellValue)) {
				if (!this.reportSetting.isStrictAsSource()) {
					return null;
				}
			}

			// Rewrites numbers in plain form and records their scale, so "1234.50" keeps decimals
			// 2. A percentage item with a base scale of ±0.01 is divided by 100 here, so "15"
			// becomes 0.15 with scale 2.
			if (cellIsNumeric && !importActualValue) {
				try {
					BigDecimal reader = new BigDecimal(cellValue);
					if(percentItemType&&mapItem.hasBaseScale()) {
						BigDecimal baseScale = mapItem.getBaseScale();
						if(baseScale.compareTo(BigDecimalConstants.valueOf("0.01")) == 0
								|| baseScale.compareTo(BigDecimalConstants.valueOf("-0.01")) == 0) {
							reader = new BigDecimal(cellValue).multiply(new BigDecimal("0.01"));
						}

					}
					factScale = reader.scale();
					cellValue = reader.toPlainString();
				} catch (Throwable e) {
					System.out.println("无效数值：" + cellValue+" "+mapItem.toString()+" @"+mapItem.getName());
				}
			}

			// Applies the item's base scale. For percentages, 0.01 was already applied above and
			// -0.01 only negates; for other items, -1 negates and any other factor multiplies, so
			// "12.3" × 1000 gives "12300.0". factScale is not recomputed here.
			if(!StringUtils.isEmpty(cellValue) && mapItem.hasBaseScale()) {
				BigDecimal _baseScale = mapItem.getBaseScale();
				if(percentItemType) {
					if(_baseScale.compareTo(BigDecimalConstants.valueOf("0.01"))==0) {

					}else if(_baseScale.compareTo(BigDecimalConstants.valueOf("-0.01"))==0) {
						cellValue = new BigDecimal(cellValue).multiply(BigDecimalConstants.MinusOne).toPlainString();
					}
				}else {
					if(_baseScale.compareTo(BigDecimalConstants.valueOf("-1"))==0){
						try {
							cellValue = new BigDecimal(cellValue).multiply(BigDecimalConstants.MinusOne).toPlainString();

						} catch (Exception e) {
							log.info("XbrlBuilder  BigDecimal   cellText:"+cellValue);
						}
					}else {
						try {
							cellValue = new BigDecimal(cellValue).multiply(_baseScale).toPlainString();

						} catch (Throwable e) {

						}
					}
				}

			}

			// An empty value becomes a nil fact. It is dropped instead when existing XBRL values
			// must not be overridden, the mapping is not a regular template, and no attribute is
			// pending for the item.
			boolean nil = false;
			if (StringUtils.isEmpty(cellValue)) {
				cellValue = "";
				if (!this.overrideXbrlValue && !built && !attributeBuilder.hasAttribute(mapItem))
					return null;
				nil = true;
			} else if(!StringUtils.isEmpty(mapItem.getMulRef())) {
				IMapInfo mapGroup = mapping.tryGetMapping(mapItem.getMulRef());
				if(mapGroup==null) {
					logError(mapItem.getMulRef() + " mulRef not found. return.");
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度不存在: " + mapItem.getMulRef());
					return null;
				}if(! (mapGroup instanceof MapMultiple)) {
					logError(mapItem.getMulRef() + " mulRef is not a multiple Node. return.");
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度无效: " + mapItem.getMulRef());
					return null;
				}else {
					CellValue cv = lookupCellValue(contextToUse.getAttributeValue(QNameConstants.id),mapGroup.getName());
					if(cv == null) {
						traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度值不存在: " + mapItem.getMulRef());
					}else {
						ScaleCellValue sc =  (ScaleCellValue) cv;
						if(!sc.isValid()) {
							logError(mapItem.getMulRef() + " mulRef is not valid. return.");
							traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]引用刻度值无效: " + mapItem.getMulRef());
							return null;
						}
						Number scale = sc.getScale();
						try {
							//scale.intValue() == 1 单位是元的刻度处理
							if(!(scale instanceof Integer)|| scale.intValue()!=1) {
								// An Integer scale multiplies and lowers decimals by its power of
								// ten: "12.34" × 10000 gives 123400.00, factScale 2 − 4 = −2, so
								// the text becomes "123400" and decimals "-2". Double and Long
								// scales multiply without changing decimals.
								if(scale instanceof Integer) {
									BigDecimal bigDecimal = new BigDecimal(cellValue);
									BigDecimal bigDecimal2 = bigDecimal.multiply(new BigDecimal(scale.intValue()));
									//小数位数调整
									factScale = bigDecimal.scale() - (int) Math.log10(scale.intValue());

									if(factScale>=0)
										bigDecimal2 = bigDecimal2.setScale(factScale);
									else
										bigDecimal2 = bigDecimal2.setScale(0);

									cellValue = bigDecimal2.toPlainString();
								}else if(scale instanceof Double) {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.doubleValue())).toPlainString();
								}else if(scale instanceof Long) {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.longValue())).toPlainString();
								}else {
									cellValue = new BigDecimal(cellValue).multiply(new BigDecimal(scale.doubleValue())).toPlainString();
								}
							}
						} catch (Throwable e) {
							logError(mapItem.getMulRef() + " mulRef * baseValue error. return.");
							logError(e.getMessage());
							// In strict mode, or with no setting, a failed multiplication keeps
							// the unscaled text; otherwise the cell is dropped.
							if(this.reportSetting==null||this.reportSetting.isStrictAsSource()) {

							}else {
								return null;
							}
						}
					}
				}
			}else if(concept.isMonetaryItem()) {
				//处理刻度问题
				try {
					// Monetary cells with no mulRef use the setting's default scale. A scale of 1
					// or non-numeric text leaves the value alone; otherwise "5.5" with 10000
					// becomes "55000.0" and factScale is 1 − 4 = −3.
					int scale = reportSetting.getDefaultScale();
					if(scale==1||!cellIsNumeric) {

					}else {
						BigDecimal bigDecimal = new BigDecimal(cellValue);
						BigDecimal bigDecimal2 = bigDecimal.multiply(new BigDecimal(scale));
						//小数位数调整
						factScale = bigDecimal.scale() - (int) Math.log10(scale);
						if(factScale>=0)
							bigDecimal2.setScale(factScale);
						else
							bigDecimal2.setScale(0);
						cellValue = bigDecimal2.toPlainString();
					}
				} catch (Exception e) {
					if(this.reportSetting==null||this.reportSetting.isStrictAsSource()) {

					}else {
						return null;
					}
				}
			}

			// Enumeration concepts get their text matched to one of their code|name values (see
			// transferToEnumValue).
			cellValue = transferToEnumValue(cellValue, concept);
			// create Fact element
			this.registerNamespace(conceptQname.getNamespaceURI());
			// The namespace is declared on the instance first, so the new fact's prefix resolves
			// when it is written.
			Fact fact = instance.createFact(conceptQname);
			// 增加报告模板填充后添加addr标识
			int idxColumn = range.getColumnIndex();
			int idxRow = range.getRowIndex();
			// Row and column indexes are zero-based, hence the +1; column index 2 and row index 4
			// give the address "Sheet!C5".
			String colLetter = toColumnName(idxColumn + 1);
			String rowNum = String.valueOf(idxRow + 1);
			// 获取sheet的名称
			String wsName = range.getWorkSheet().getSheetName();
			fact.setAttribute(IQName.get("http://www.report-builder.example", "addr"), wsName + "!" + colLetter + rowNum);
			// Control attributes (cell id and mapping tag) are written when control info is kept
			// or when building a regular template.
			if (this.saveControlInfo || this.built) {
				this.setFactAttributes(fact, range, mapItem);
			}

			boolean isDateConcept = isDateConcept(concept);
			Object month = null;
			String dateString = null;
			boolean isCurrencyCode = this.knownCurrencies.contains(conceptQname);
			// The completed date string is used as the text only if Date.parseDate accepts it.
			if (isDateConcept) {
				String string = cellValue;
				try {
					if (this.reportSetting != null && this.reportSetting.isStrictAsSource()) {
						dateString = normalizeDate(string);

					} else {
						dateString = completeDate(splitDateParts(string), isCurrencyCode);
					}

				} catch (Throwable ignored) {
				} // Ignored exception
			}
			// A scale-type mapping has its text normalized by MapMultiple; an invalid scale keeps
			// the text as it is.
			if (mapItem.getMapType() == MapType.Multiple) {
				try {
					MapMultiple mulNode = new MapMultiple(null);
					mulNode.setMultiple(cellValue);
					if (mulNode.isValid()) {
						cellValue = mulNode.getMultiple().toString();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			String dateToUse = dateString;
			if (!StringUtils.isEmpty(dateToUse) && isParsableDate(dateToUse)) {
				fact.setInnerText(dateToUse);
				this.markModified();
			} else {
				fact.setInnerText(cellValue);
			}
			String dateTimeString = null;
			// A duration concept reads the text as a number of days (numberToDuration), so "30"
			// becomes a 30-day duration.
			if (concept.isTypeOf(ConceptType.DurationItem)) {
				dateTimeString = this.numberToDuration(cellValue);
				fact.setInnerText(dateTimeString);
				this.markModified();
			} else if (concept.getContentType() == ConceptType.BooleanItem.value() && !StringUtils.isEmpty(cellValue)) {
				// 是, 适用 or any text XmlBoolean accepts as true give "true"; any other non-empty
				// text gives "false".
				boolean isTrue = XmlBoolean.valueOf(cellValue) || ("是".equals(cellValue)) || ("适用".equals(cellValue));
				fact.setInnerText(isTrue ? "true" : "false");
			} else {
				fact.setInnerText(cellValue);
			}

			// 关联上下文
			if (concept != null) {
				if(dirty2) {
					acceptsFact(fact, concept, range);
				}
				// ContextBuilder.build returns null when this fact must not be output, so the cell
				// is dropped, and the empty string when no context was decided. A build error is
				// reported against the cell, and the cell is dropped.
				ContextBuilder cb = this.getContextBuilder(mapping);
				String ctxRef = null;
				try {
					ctxRef = cb.build(concept, mapItem, range);
				} catch (Exception e) {
					e.printStackTrace();
					traceError("单元格[" + this.getCellName(range.getCell(0, 0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)) + "]创建上下文失败: " + e.getMessage());
					return null;
				}
				if (!StringUtils.isEmpty(ctxRef)) {
					fact.setAttribute("contextRef", ctxRef);
				} else if (ctxRef == null) {
					// 不可以输出Fact值
					return null;
				}
				try {
					// Without a contextRef, the default duration or instant context is chosen by
					// the concept's period type.
					if (fact.getAttribute(QNameConstants.contextRef) == null) {
						switch (concept.getPeriodType()) {
						case Instant:
							fact.setContextRef(this.instantContextId);
							break;
						case Duration:
							fact.setContextRef(this.durationContextId);
							break;
						}
					}
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				// decimals is written only for non-nil values, while a unit is given to every
				// numeric fact, nil ones included.
				if (concept.isNumeric()) {
					if (!nil) {
						fact.setAttribute("decimals", Integer.toString(factScale));
					}
					this.assignUnit(fact, mapItem, concept, contextToUse);
				}
				if (nil) {
					fact.setNil(true);
				}
			}

			//设置报表刻度信息
			int reportScale = this.reportSetting.getReportScale();
			// A report scale above 1 rounds monetary values to that unit: scale 10000 sets
			// decimals to −4, and "123456789" becomes "123460000" under a half-up mode. The
			// rounding mode comes from the setting.
			if(reportScale>1&&concept!=null&&concept.isMonetaryItem()) {
				String s = fact.getInnerText().trim();
				if (!StringUtils.isEmpty(s)) {
					try {
						BigDecimal val = new BigDecimal(s);
						BigDecimal val2 = val ;
						int reportDecimals = -(int) Math.log10(reportScale);
						fact.setDecimals(Integer.toString(reportDecimals));
						fact.setInnerText(val2.setScale(reportDecimals, reportSetting.getReportRoundingMode()).toPlainString());
					} catch (Throwable ignored) {
					}
				}
			}
			// The fact is appended before the search so that it has a parent and context to
			// compare; when an existing fact wins, it is removed again below.
			contextToUse.appendChild(fact);

			Fact existFact = findExistingFact(fact, contextToUse);
			// Whitespace-only text counts as no value.
			boolean hasValue = fact.getInnerText() != null && !"".equals(fact.getInnerText().trim());

			if (existFact == null) {
				// 不存在使用
				boolean hasJustAttributes = applyAttributes(fact, mapItem);
				// A new fact is kept when it has a value, when building a regular template, or
				// when attributes were applied; it then goes through processFact and is counted as
				// mapped. Otherwise the fact stays appended and null is returned.
				if (hasValue || this.built || hasJustAttributes) {
					this.processFact(fact, mapItem, concept, range, originalText);
					this.markModified();
					if (log.isDebugEnabled()) {
						logDebug("put Fact: " + fact);
					}
					this.workbookFile.mappedCount++;
					return fact;
				} else {
					markModified();
					return null;
				}
			} else {
				// In override mode, a locked existing fact is only counted as skipped. A changed
				// value overwrites the existing fact's text, and also its decimals and unit when
				// numeric; errorCount counts these updates for the import summary. An empty cell
				// without attributes removes both facts and counts a deletion.
				if (this.overrideXbrlValue) { // 覆盖模式
					boolean hasJustAttributes = applyAttributes(existFact, mapItem);
					if (FactHelper.isLocked(existFact)) {
						this.workbookFile.skippedCount++;
					} else
						if (hasValue || hasJustAttributes) {
							if (!StringUtils.equals(existFact.getInnerText(), fact.getInnerText())) {
								existFact.setInnerText(fact.getInnerText());
								if(cellIsNumeric) {
									existFact.setDecimals(Integer.toString(factScale));
									if(!StringUtils.isEmpty(fact.getUnitRef()))
										existFact.setUnitRef(fact.getUnitRef());
								}
								this.workbookFile.errorCount++;
								if (mapItem.hasKeyAction(KeyActionType.SplitItemValues)) {
									applySplitItemValues(range, existFact, contextToUse, mapItem);
								}
							}
						} else {
							if (mapItem.hasKeyAction(KeyActionType.SplitItemValues)) {
								applySplitItemValues(range, fact, contextToUse, mapItem);
							}
							contextToUse.removeChild(fact);
							contextToUse.removeChild(existFact);
							workbookFile.warningCount++;
							return null;
						}
				} else {
					applyAttributes(existFact, mapItem);
				}
			}
			// The new fact only carried the value; the existing fact stays in the document and is
			// returned.
			contextToUse.removeChild(fact);
			return existFact;
		}
		return null;
	}
	boolean processed;

	// 上下文
	ExcelProcessContext processContext;

    String perShareUnitId;
	static final String separators = ";；|";

	
	
	/** 配置“SplitItemValues”，以支持分类捆绑处理 */
	private void applySplitItemValues(Range baseRange, Fact currentFact, XdmElement parentElement, MapItemType mapItem) {
		// The setting is entries separated by '|', each "key=prefix:name" or
		// "key=prefix:name:value", such as "1=band:ON_DISAG:Y". A two-part target writes "true". A
		// malformed entry or an unknown concept stops the whole split without changing anything.
		try {
			String text = mapItem.getKeyCode(KeyActionType.SplitItemValues); //aa=band:ON_DISAG|bb=band:ON_DIS_MATURITY_DATE
			if (StringUtils.isEmpty(text)) {
				return;
			}
			String[] ss = StringUtils.split(text, '|');
			
			List<FactRecord> items = new ArrayList<>(); //支持任意数量
			for (String item : ss) {
				String[] cs = StringUtils.split(item, '=');
				if(cs.length!=2) {
					log.error("错误的SplitItemValues配置：" + text + " @" + mapItem.toString());
					return;
				}
				
				FactRecord fr = new FactRecord();				
				fr.key = cs[0];
				
				String[] qnameVal = StringUtils.split(cs[1], ':');
				if (qnameVal.length == 3) {
					//1=band:ON_DISAG:Y
					//2=band:ON_DISAG:N
					fr.label = qnameVal[0] + ":" + qnameVal[1];
					fr.text = qnameVal[2];
					fr.concept = getTaxonomySet().getConcept(fr.label);
					items.add(fr);
					if(fr.concept == null) {
						log.error("错误的SplitItemValues配置（元素未找到）：" + text + " @" + mapItem.toString());
						return;
					}
				} else if (qnameVal.length == 2) {
					//aa=band:ON_DISAG
					fr.label = cs[1];
					fr.text = null;
					fr.concept = getTaxonomySet().getConcept(fr.label);
					if(StringUtils.isEmpty(fr.text)) {
						//是否使用默认值
						fr.text = "true";
					}
					if(fr.concept == null) {
						log.error("错误的SplitItemValues配置（元素未找到）：" + text + " @" + mapItem.toString());
						return;
					}
					items.add(fr);
				} else {
					log.error("错误的SplitItemValues配置：" + text + " @" + mapItem.toString());
					return;
				}
			}
			
			if (items.isEmpty()) {
				return;
			}
			
			// Finds each target's fact already under the same parent; if several exist, the last
			// one in the registry wins.
			for (FactRecord item3 : items) {
				List<Fact> existingFacts = factsByName.get(item3.concept.getQName());
				if(existingFacts !=null) {
					for (Fact existsFact : existingFacts) {
						if (existsFact.getParent() == parentElement) {
							item3.fact = existsFact;
						}
					}
				}
			}

			// An empty source value removes every split fact under this parent.
			String rangeText = currentFact.getInnerText();
			if (StringUtils.isEmpty(rangeText)) {
				//移除这些
				for(FactRecord item3 : items) {
					if(item3.fact != null) { 
						parentElement.removeChild(item3.fact);
					}
				}
				return;
			}

			// 单元格文本可能包含多个选项，需拆分后逐一匹配
			String[] rangeList = null;
			// The cell may list several keys. A Dummy key code "SplitChar=x" with one character
			// sets the separator; otherwise 、 or the full-width ； is used when it yields more than
			// one piece; otherwise the whole text is one key.
			String dummyKeyCode = mapItem.getKeyCode(KeyActionType.Dummy);

			//指定“SplitChar=;”是单字符
			if (StringUtils.startsWith(dummyKeyCode, "SplitChar=")) {
				String sepa =dummyKeyCode.substring("SplitChar=".length());
				if (sepa.length() == 1) {
					rangeList = StringUtils.split(rangeText, sepa);
				}
			}
			
			if (rangeList == null) {
				String[] v2 = StringUtils.split(rangeText, '、');
				String[] v3 = StringUtils.split(rangeText, '；');
				if (v2.length > 1) {
					rangeList = v2;
				} else if (v3.length > 1) {
					rangeList = v3;
				}
			}
			
			if (rangeList == null) {
				rangeList = new String[]{rangeText};
			}

			// Pieces are trimmed and must equal a key exactly; pieces that match no key are logged
			// and ignored.
			for (String rangeItem : rangeList) {
				rangeItem = CLRString.trim(rangeItem);
				boolean isIt = false;
				for (FactRecord item3 : items) {
					if( StringUtils.equals(item3.key, rangeItem)) {
						isIt = true;
						item3.changed = true;
						break;
					}
				}
				if (!isIt) {
					log.warn("未找到对应的配置："+rangeItem+" @" + mapItem.toString());
				}
			}

			// Facts of keys the cell did not name are removed from the parent and the registry.
			// Named keys update an existing fact's text, or create one when none exists.
			for (FactRecord item3 : items) {
				if (!item3.changed) {
					if (item3.fact != null) { 
						parentElement.removeChild(item3.fact);
						List<Fact> existingFacts = factsByName.get(item3.concept.getQName());
						if(existingFacts!=null) {
							existingFacts.remove(item3.fact);
						}
					}
					continue;
				}
				
				if(item3.fact != null) {
					item3.fact.setInnerText(item3.text);
				} else {
					//无法创建：不同的时间类型或为数值
					if(currentFact.getConcept().isSimpleNumeric() || item3.concept.isSimpleNumeric() ||
							currentFact.getConcept().getPeriodType() != item3.concept.getPeriodType()) {
					} else {
						// Created directly only when neither concept is plain numeric and both
						// share a period type; it copies the source fact's contextRef.
						Fact existingFact2 = getXbrlInstance().createFact(item3.concept.getQName());
						existingFact2.setInnerText(item3.text);
						existingFact2.setContextRef(currentFact.getContextRef());
						registerFact(existingFact2);
						parentElement.appendChild(existingFact2);
					}
					//为拆分项创建映射项并处理
					MapItem item4 = new MapItem(mapping);
					// A synthetic mapping named "<item>-<key>" carries the same period reference
					// and axis values, so the context built through createFact matches the source
					// cell's.
					item4.setConcept(item3.label);
					item4.setName(mapItem.getName() + "-" + item3.key);
					item4.setPeriodRef(mapItem.getPeriodRef());
					if (mapItem.getAxisValues() != null) {
						for(AxisValue ax : mapItem.getAxisValues()) {
							item4.addAxisValue(ax);
						}
					}
					// The split value is fed back through createFact using a dummy range
					// anchored at the source cell's top-left, with the record's text in place of
					// the cell text.
					Range tmpRange = new CellDummyRange(baseRange.getCell(0, 0)); 
					tmpRange.setText(item3.text);
					createFact(tmpRange, item4, mapping, parentElement);
				}
			}
		} catch (Throwable e) {
			log.error("split item values", e);
		}
	}

	private void assignUnit(Fact fact, MapItemType mapItem, XbrlConcept xsdElement, XdmElement parentElement) {
		// Becomes true once a unit is chosen from the unitRef cell; otherwise the defaults below
		// decide.
		boolean assigned = false;

		// The unit cell is looked up relative to the parent element's id. If the currency lookup
		// fails, the defaults below take over.
		if (!StringUtils.isEmpty(mapItem.getUnitRef())) {
			// The unit cell is either "iso4217:XXX" or a bare currency code that Currencies
			// accepts. Monetary and decimal facts get that currency as unit; per-share facts get
			// currency per share.
			net.obsavex.xbrl.excel.utils.CellValue cell = lookupCellValue(parentElement.getAttributeValue("id"),mapItem.getUnitRef());
			if (cell != null) {
				QName currencyQName = parseCurrencyQName(cell.getValue());
				if (xsdElement.isMonetaryItem()) {
					if (currencyQName != null) {
						String unitId = findIso4217Unit(currencyQName);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned = true;
						}
					}
				} else if (QNameConstants.numPerShareItemType.equals(xsdElement.getSchemaTypeName())) {
					// 与上一个最好能一致
					if (currencyQName != null) {
						fact.setUnitRef(findSharesUnit(currencyQName));
						assigned = true;
					}
				} else if (QNameConstants.decimalItemType.equals(xsdElement.getSchemaTypeName())) {
					if (currencyQName != null) {
						String unitId = findIso4217Unit(currencyQName);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned = true;
						}
					}
				}
			}
		}
		// 无货币等信息
		if (!assigned) {
			// Defaults: monetary facts take the default-currency unit, shares facts the id held in
			// currentName, per-share facts the currency-per-share unit. Any other type asks the
			// units plugin for measures and otherwise falls back to defaultUnitRef, the shares
			// unit from initUnits.
			if (xsdElement.isMonetaryItem()) {
				fact.setUnitRef(cnyUnitRef); // 不应省略，以版本符合规则
			} else if (xsdElement.isSharesItem()) {
				fact.setUnitRef(currentName);
			} else if (QNameConstants.numPerShareItemType.equals(xsdElement
					.getSchemaTypeName())) {
				// 默认均为元/股，以和金额单位一致
				fact.setUnitRef(defaultSharesUnit());
			} else {
				UnitsRegistryPlugin unitsPlugin = getUnitsPlugin();
				if (unitsPlugin != null) {
					UnitMeasures measures = unitsPlugin.getMeasures(
							taxonomySet, xsdElement.getSchemaTypeName(),
							null);
					if (measures != null && measures.getNumeratorMeasures()!=null
							&& measures.getNumeratorMeasures().length>0) {
						String unitId = findOrCreateUnit(measures);
						if (unitId != null) {
							fact.setUnitRef(unitId);
							assigned=true;
						}
					}
				}
				
				if (!assigned) {
					fact.setUnitRef(defaultUnitRef);
				}
			}
		}

	}

	/**
	 * Returns the first registered unit whose measures equal the requested ones. Otherwise it
	 * creates the unit, registers it when the id resolves to a Unit element, and returns the new
	 * id; empty numerators give null.
	 */
	private String findOrCreateUnit(UnitMeasures measures) {
		if (measures == null || measures.getNumeratorMeasures()==null 
				||measures.getNumeratorMeasures().length==0) {
			return null;
		}
		
		if(unitsById!=null) {
			for(Unit u : unitsById.values()) {
				if(measures.isEquals(u)) {
					return u.getId();
				}
			}
		}
		
		String unitId = getUnitBuilder().createUnit(measures);
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit)unit);
		}
		return unitId;
	}

	/**
	 * Returns the displayed text from a fresh formatter with the cached-value evaluator, so 0.15
	 * in a percent format gives "15%". Any failure is printed and gives "".
	 */
	private String formatCellValue(Range valueCell, XbrlConcept xsdElement) {
		try {
			Cell cell = valueCell.getCell(0, 0);

			DataFormatter formatter = new DataFormatter();
			String text = formatter.formatCellValue(cell, formulaEvaluator);
			return (text);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only currencies in the iso4217 namespace are handled, otherwise null. CNY maps straight to
	 * cnyUnitRef. Other codes reuse a registered unit with exactly that single numerator and no
	 * denominator, or a new one is created and registered.
	 */
	private String findIso4217Unit(QName currencyQName) {
		if(!currencyQName.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217")) {
			return null;
		}
		
		if("CNY".equals(currencyQName.getLocalPart())) {
			return this.cnyUnitRef;
		}
		
		if (unitsById != null) {
			for (Unit unit : unitsById.values()) {
				if (unit.getDenominatorMeasures().length == 0) {
					QName[] m1 = unit.getNumeratorMeasures();
					if (m1.length == 1 && m1[0].equals(currencyQName)) {
						return unit.getId();
					}
				}
			}
		}

		String unitId = getUnitBuilder().createStdUnit(currencyQName);
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit) unit);
		}
		return unitId;
	}

	private String findSharesUnit(QName currencyQName) {
		// A null currency or CNY uses the cached perShareUnitId unit built from the field currencyQName
		// over shares. This unit is not added to unitsById.
		if (currencyQName == null || currencyQName.getLocalPart().equals("CNY")) {
			if(StringUtils.isEmpty(perShareUnitId)) {
				perShareUnitId = getUnitBuilder()
						.createUnit(this.currencyQName, QNameConstants.shares); 
				
			}
			return perShareUnitId;
		}
		
		// Other currencies reuse a registered unit of exactly one currency over exactly shares, or
		// get a new one that is then registered.
		for (Unit unit : unitsById.values()) {
			QName[] m1 = unit.getDenominatorMeasures();
			if (m1.length == 1 && m1[0].equals(QNameConstants.shares)) {
				QName[] even = unit.getNumeratorMeasures();
				if (even.length == 1 && even[0].equals(currencyQName)) {
					return unit.getId();
				}
			}
		}

		String unitId = getUnitBuilder().createUnit(currencyQName, QNameConstants.shares); 
		XdmElement unit = instance2.getOwnerDocument().getElementById(unitId);
		if (unit instanceof Unit) {
			registerUnit((Unit) unit);
		}
		return unitId;
	}

	/**
	 * Column index 2 and row index 4 give "C5"; a null cell gives "".
	 */
	public static String getCellName(Cell cell) {
		if (cell != null) {
			String column = CellReference.convertNumToColString(cell
					.getColumnIndex());
			return column + (cell.getRowIndex() + 1);
		}
		return "";
	}

	/**
	 * Keyed by id, so registering a second unit with the same id replaces the first.
	 */
	private void registerUnit(Unit unit) {
		if(unit == null) {
			return ;
		}
		if (unitsById == null) {
			unitsById = new HashMap<String, Unit>();
		}
		if (unit != null) {
			unitsById.put(unit.getId(), unit);
		}
	}

	/**
	 * A prefixed value must use the iso4217 prefix, in any letter case, and its code is then not
	 * checked, so "ISO4217:XYZ" is accepted. A bare value must be a known currency code: "HKD"
	 * gives a QName, while "abc:HKD" or "dollars" gives null.
	 */
	private QName parseCurrencyQName(String value) {

		if (StringUtils.isEmpty(value)) {
			return null;
		}
		int index = value.indexOf(":");
		boolean qnameFind = false;
		if (index != -1) {
			String prefix = value.substring(0, index);
			if (!prefix.equalsIgnoreCase("iso4217")) {
				return null;
			}
			qnameFind = true;
			value = value.substring(index + 1);
		}

		if (!qnameFind) {
			if (!Currencies.IsValidCode(value)) {
				return null;
			}
		}

		return IQName.get("http://www.xbrl.org/2003/iso4217", value);
	}

	/**
	 * Lazily creates the currency-per-share unit once and caches its id in perShareUnitId, which
	 * findSharesUnit shares.
	 */
	private String defaultSharesUnit() {
		if (StringUtils.isEmpty(perShareUnitId)) {
			perShareUnitId = getUnitBuilder()
					.createUnit(currencyQName, QNameConstants.shares); 
		}
		return perShareUnitId;
	}

	/**
	 * Adds the fact to its concept's list, creating the list on first use; it does not check
	 * whether the fact is already listed.
	 */
	private void registerFact(Fact fact) {
		List<Fact> groupsets = factsByName.get(fact.getNodeName());
		if (groupsets == null) {
			groupsets = new ArrayList<Fact>();
			factsByName.put(fact.getNodeName(), groupsets);
		}
		groupsets.add(fact);
	}

	private Fact findExistingFact(Fact targetFact, XdmElement startElement) {
		// 查找已存在的同名Fact
		if (startElement.getParent() != null) {
			// The start element has a parent, so it is a nested element such as a tuple. Its
			// direct children are scanned for a fact of the same element name, compared by
			// reference, whose context wrapper hash matches or is absent and that ContextBuilder
			// judges the same context.
			Fact firstFact = null;
			{
				ContextWrapper targetWrapper = null;
				ContextBuilder cbs = null;
				for (XdmNode node = startElement.firstChild(); node != null; node = node.nextSibling()) {
					if (node instanceof Fact) {
						Fact childFact = (Fact) node;
						if (childFact == null || targetFact.getNodeName() != childFact.getNodeName() || targetFact==childFact) {
							continue;
						}
						if (targetWrapper == null) {
							targetWrapper = targetFact.getContext().getContextWrapper();
							cbs = getContextBuilder(mapping);
						}

						Context ctx2 = childFact.getContext();
						ContextWrapper childWrapper = ctx2.getContextWrapper();
						// The first non-nil match is returned; nil matches met before it are
						// removed from the document on the way.
						if ((childWrapper == null || childWrapper.hashCode() == targetWrapper.hashCode())
								&& cbs.isSameContext(targetWrapper, ctx2)) {
							if (!childFact.isNil()) {
								firstFact = childFact;
								break;
							} else {
								childFact.getParent().removeChild(childFact);
							}
						}
					}
				}
			}

			if (firstFact != null) {
				logDebug("find exists fact in instance: " + firstFact);
				return (firstFact);
			}
			return (null);
		} else {
			// At the instance root, the registry list for the name is searched instead of the
			// children, limited to facts whose parent is the start element. The target context
			// gets a wrapper first if it has none.
			Fact firstFact = null;
			List<Fact> groupsets = factsByName.get(targetFact.getNodeName());
			if (groupsets != null && groupsets.size() > 0) {
				Context ctx = targetFact.getContext();
				ContextWrapper targetWrapper = ctx.getContextWrapper();
				if (targetWrapper == null) {
					targetWrapper = new ContextWrapper(ctx);
					ctx.setContextWrapper(targetWrapper);
				}
				ContextBuilder cbs = getContextBuilder(mapping);

				for (Fact groupChild : groupsets) {
					ctx = groupChild.getContext();
					ContextWrapper childWrapper = ctx.getContextWrapper();
					if ((childWrapper == null || childWrapper.hashCode() == targetWrapper.hashCode())
							&& groupChild.getParent() == startElement && cbs.isSameContext(targetWrapper, ctx)) {
						if (!groupChild.isNil()) {
							firstFact = groupChild;
							break;
						} else {
							groupChild.getParent().removeChild(groupChild);
						}
					}
				}
			}
			if (firstFact != null) {
				logDebug("find exists fact in instance: " + firstFact);
				return (firstFact);
			}
			return (null);
		}
	}

	boolean isEnabled() {
		return (true);
	}

	private boolean acceptsFact(XdmElement parentItem,
			XbrlConcept conceptFilter, net.obsavex.xbrl.excel.Range currentRange) {
		// TODO 检查是否满足
		// 1、部分元素需单例
		// 2、期间/时点类型之外的元素在tuple内只能唯一
		return (true);
	}

	/**
	 * Marks the instance document as changed, which lets saveInstance write it when not forced.
	 */
	private void markModified() {
		instance2.getOwnerDocument().setModified(true);
	}

	String primaryText;

	String secondaryText;

	/**
	 * 获取Sheet集合
	 * 
	 * @param mapping
	 *            the workbook mapping
	 * @param book
	 *            the book
	 * @return the sheet mapping item list
	 */
	private List<SheetMapping> collectSheetMappings(WorkbookMapping mapping,
			Workbook book) {
		// First pass over the sheet mappings. It stores the mapping, skips mappings with no
		// children or excluded sheets, and resolves each sheet. Only scale (Multiple) and Measure
		// items are read here, into rootGroup, so that items processed later can refer to them
		// through mulRef and unitRef. Sheet mappings that were kept are returned in order.
		this.mapping = mapping;

		List<SheetMapping> sheets = new ArrayList<SheetMapping>();
		for (SheetMapping sm : mapping.getSheetMappings()) {

			if (sm.getChildren() == null || sm.getChildren().size() == 0)
				continue;

			if (!this.isSheetIncluded(sm.getName()) && this.ignoreFromSheet) {
				this.logDebug("build xbrl ignore sheet: " + sm.getName());
				continue;
			}

			Sheet sheet = null;
			try {
				sheet = book.getSheet(sm.getName());

				// A renamed sheet is found through the workbook range of one of its items; the
				// first item whose range resolves decides the sheet.
				if (sheet == null) {
					for (IMapInfo item2 : sm.getMapItems())
					{
						try {
							Range ra = getRange(book, item2.getName());
							if (ra != null) {

								sheet = ra.getWorkSheet();
								log
										.info("Sheet名字已修改:" + sm.getName()
												+ " -> " + sheet.getSheetName());

								sm.setActiveSheet(sheet);
								break;
							}
						} catch (Exception e) {
							log.error("映射节点可能已删除，不同步造成！");
							log.error(e.toString());
						}
					}

				}

				sm.setActiveSheet(sheet);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sheet == null) {
				if (log.isDebugEnabled())
					log.debug("工作表没有找到：" + sm.getName());
				continue;
			}

			sheets.add(sm);

			ArrayList<IMapInfo> removeList = new ArrayList<IMapInfo>();

			for (IMapInfo item : sm.getMapItems()) {
				if (item == null)
					continue;

				if (item.getMapType() == MapType.Multiple) {
					MapMultiple multiple = item instanceof MapMultiple ? (MapMultiple) item
							: null;
					if (multiple != null) {
						Range r = getRangeSafely(sheet, item, removeList);
						if (r != null)
						{
							if (!StringUtils.isEmpty(multiple.getConcept())) {
								try {
									// A scale cell mapped to a concept also becomes a fact, and
									// the fact's text is used as the scale; an unmapped scale cell
									// uses its raw text.
									Fact f = this.createFact(r, multiple, this.mapping, instance2);
									if (f != null) {
										String scale = f.getInnerText().trim();
										ScaleCellValue v = new ScaleCellValue();
										v.setName(multiple.getName());
										v.setScale(scale);
										rootGroup.addValue(v);
									}
								} catch (Throwable e) {
									LogWatch.warn(multiple.getConcept());
									LogWatch.warn("Build scale item: " + e.getMessage());

								}
							} else {
								ScaleCellValue v = new ScaleCellValue();
								v.setName(multiple.getName());
								v.setScale(r.text());
								rootGroup.addValue(v);
							}
						} else {
							logDebug("multiple cell missing.");
						}
					}
				} else if (item.getMapType() == MapType.Measure) {
					MapMeasure measure = item instanceof MapMeasure ? (MapMeasure) item
							: null;
					if (measure != null) {
						Range r = getRangeSafely(sheet, item, removeList);
						if (r != null) {
							if (!StringUtils.isEmpty(measure.getConcept())) {
								Fact f = this.createFact(r, measure, this.mapping, instance2);
								if (f != null) {
									String scale = f.getInnerText().trim();
									MeasureCellValue v = new MeasureCellValue();
									v.setName(measure.getName());
									v.setValue(measure.getMeasure(scale,this.report.getTemplate()));
									rootGroup.addValue(v);
								}
							} else {
								MeasureCellValue v = new MeasureCellValue();
								v.setName(measure.getName());
								v.setValue(measure.getMeasure(r.text(),this.report.getTemplate()));
								rootGroup.addValue(v);
							}
						} else {
							logError(sheet.getSheetName() + "!"
									+ item.getName() + " measure cell missing.");
						}
					}
				}
			}

			// Items whose range lookup threw are removed from the sheet mapping only when the
			// setting asks for it; this happens after the loop over the same list.
			if (reportSetting != null && reportSetting.isRemoveErrorMapping()) {
				for (IMapInfo item : removeList) {
					sm.getMapItems().remove(item);
				}
			}
		}
		return sheets;
	}

	/**
	 * Looks in the group's own values, then its cached values, then climbs to the parent group.
	 * The root has id "" and a null parentId, which is read as "", so the climb stops there.
	 */
	private CellValue findCellValue(ValueGroup group, String name) {
		CellValue val = group.valuesByName.get(name);
		if (val != null)
			return val;
		
		if(group.otherValues != null)
		{
			val = group.otherValues.get(name);
			if (val != null)
				return val;
		}
		
		String parentId = group.getParentId();
		if (parentId == null)
			parentId = "";
		
		if (!parentId.equals( group.getId())) {
			ValueGroup g = groupsById.get(parentId);
			if (g != null)
				return this.findCellValue(g, name);
		}
		return null;
	}

	/**
	 * Looks through the chain of the group with the given id (null means the root). On a miss, an
	 * item mapping of that name is answered from a registered fact of its concept whose parent is
	 * the element with this id, or the instance for the root. The answer is cached in otherValues.
	 * There is no answer when the group is unknown.
	 */
	private CellValue lookupCellValue(String parentId, String name) {
		if (parentId == null)
			parentId = "";
		ValueGroup group = groupsById.get(parentId);
		CellValue val = null;
		if (group != null) {
			val = findCellValue(group, name);
			if (val != null)
				return val;
		}

		IMapInfo tmplItem = this.mapping.tryGetMapping(name);
		if (group != null && tmplItem != null && tmplItem instanceof MapItemType) {
			MapItemType itemType = (MapItemType) tmplItem;
			XbrlConcept targetConcept = instance2.getOwnerDTS().getConcept(
					itemType.getConcept());
			if (targetConcept != null) {
				List<Fact> list = this.factsByName.get(targetConcept
						.getQName());
				if (list != null && list.size() > 0) {
					XdmElement parentE = StringUtils.isEmpty(parentId) ? this.instance2
							: this.instance2.getOwnerDocument()
									.getElementById(parentId);
					if (parentE != null) {
						for (Fact f : list) {
							if (f.getParent() == parentE) {
								ScaleCellValue scaleCellValue = new ScaleCellValue();
								scaleCellValue.setName(name);
								scaleCellValue.setValue(f.getInnerText());
								scaleCellValue.setScale(f.getInnerText());
								scaleCellValue.setGroupId(parentId);
								if (group.otherValues == null) {
									group.otherValues = new HashMap<String, CellValue>();
								}
								group.otherValues.put(name, scaleCellValue);
								return scaleCellValue;
							}
						}
					}
				}
			}
		}

		return null;

	}

	/**
	 * A failing lookup is logged and the item is added to the caller's removal list; the caller
	 * then gets null.
	 */
	private Range getRangeSafely(Sheet sheet, IMapInfo item,
			ArrayList<IMapInfo> removeList) {
		String name = item.getName();

		Range r = null;

		try {
			r = getRange(sheet, name);
		} catch (Exception e) {
			log.error(e.toString());
			if (removeList == null)
				removeList = new ArrayList<IMapInfo>();
			removeList.add(item);
		}

		return r;
	}

	/**
	 * Label texts with a trailing "[member]" (any case) removed and trimmed, computed once per
	 * concept and cached.
	 */
	private String[] getLabelTexts(TaxonomySet taxonomySet,
			XbrlConcept concept2) {
		if (this.conceptParts == null) {
			this.conceptParts = new HashMap<XbrlConcept, String[]>();
		}
		String[] ret = this.conceptParts.get(concept2);
		if (ret == null) {

			List<Label> linkLabels = concept2.getLabels(taxonomySet);
			List<String> labels = new ArrayList<String>();
			for (Label label : linkLabels) {
				String t = label.getInnerText().trim();
				t = StringUtils.removeEndIgnoreCase(t, "[member]");
				t = t.trim();
				labels.add(t);
			}

			ret = labels.toArray(new String[labels.size()]);
			this.conceptParts.put(concept2, ret);
		}

		return ret;
	}

	/**
	 * Looks for the member of dimension c whose label best fits a cell text. Every DRS that holds
	 * c is searched, first its direct children, then their descendants through searchChildConcept.
	 * The first concept with any label whose cosine similarity to the text is above 0.9 is
	 * returned, or null.
	 */
	private XbrlConcept findMatchingConcept(TaxonomySet taxonomySet,
			XbrlConcept c, String name, String role) {
		if (this.conceptSet == null)
			this.conceptSet = new HashSet<XbrlConcept>();
		else
			this.conceptSet.clear();
		XbrlConcept result = null;

		for (final XdtDRS drs : taxonomySet.getAllDRS().values()) {
			XdtComponent component = drs.tryGetComponent(c);
			if (component != null) {
				for (XdtComponent child : component.getChildren()) {
					XbrlConcept concept2 = child.getConcept();
					if (!this.conceptSet.contains(concept2)) {
						this.conceptSet.add(concept2);
						String[] labels = this.getLabelTexts(taxonomySet,
								concept2);
						if (labels != null) {
							for (String le : labels) {
								double d = CosineSimilarAlgorithm
										.getSimilarity(le, name);
								if (d > 0.9) {
									return concept2;
								}
							}
						}
					}

					if (child.getChildSize() != 0) {
						result = this.searchChildConcept(taxonomySet, child,
								name, 0);
						if (result != null)
							return result;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Depth-first search below one component; level stops the descent after ten further levels
	 * below the first call.
	 */
	private XbrlConcept searchChildConcept(TaxonomySet taxonomySet,
			XdtComponent parent, String name, int level) {
		for (XdtComponent child : parent.getChildren()) {
			XbrlConcept concept2 = child.getConcept();
			if (!this.conceptSet.contains(concept2)) {
				this.conceptSet.add(concept2);
				String[] labels = this.getLabelTexts(taxonomySet, concept2);
				if (labels != null) {
					for (String le : labels) {
						double d = CosineSimilarAlgorithm.getSimilarity(le,
								name);
						if (d > 0.9) {
							return concept2;
						}
					}
				}
			}

			if (child.getChildSize() != 0 && level < 10) {
				XbrlConcept result = this.searchChildConcept(taxonomySet, child,
						name, level + 1);
				if (result != null)
					return result;
			}
		}

		return null;
	}

	private int currentSheetIndex;

	/*
	 * Looks up the range by name, suffixed with the current sheet index when it is not 0.
	 */
	@Override
	public Range getRange(Sheet sheet, String name) {
		// On sheet copy 0 the range name is used as it is; copy n looks up "<name>_n", such as
		// "Revenue_2", the naming that addLinkedSheets detects.
		if (this.currentSheetIndex == 0) {
			return super.getRange(sheet, name);
		}

		this.messageBuffer.setLength(0);
		this.messageBuffer.append(name).append("_").append(currentSheetIndex);

		return super.getRange(sheet, this.messageBuffer.toString());
	}

	/**
	 * Sets one sheet-level dimension from its cell. The old value is cleared first, so a missing
	 * range or an unmatched label leaves the dimension at its default. A leading "机构：" prefix,
	 * three characters, is cut before the member is matched by label similarity.
	 */
	private void applyDimension(IMapInfo itemInfo, ContextBuilder context,
			Sheet sheet) {
		MapDimension dimension = (MapDimension) itemInfo;
		context.removeDimensionValue(dimension);

		Range range = null;
		try {
			range = getRange(sheet, itemInfo.getName());
		} catch (Exception e) {
			log.error(e.toString());
			return;
		}
		if (null == range) {
			return;
		}

		String textExtent = range.text().trim();
		if (textExtent.startsWith("机构：")) {
			textExtent = textExtent.substring(3);
		}

		TaxonomySet taxonomySet = this.instance2.getOwnerDTS();
		XbrlConcept c = taxonomySet.getConcept(dimension.getConcept());
		if (c != null) {
			XbrlConcept ch = this.findMatchingConcept(taxonomySet, c,
					textExtent, dimension.getPresentationRole());
			if (ch != null)
				context.setDimensionValue(dimension, ch.getPrefixedName());
		}
	}
	boolean active;
	String title;
	String caption;
	String code;
	String note;
	Collection<String> names;
	private boolean singleSheet;

	
	/**
	 * Main import for one workbook. It loads template and mapping, checks the workbook and
	 * mapping, and fixes namespace prefixes. Default contexts and units are created, and the root
	 * group registered, before collectSheetMappings reads scale cells. Each sheet mapping is then
	 * mapped by item type, and per-sheet counts are summed into the report setting.
	 */
	void buildXbrl(WorkbookFile workbookFile, boolean forceControlInfo, ExcelProcessContext xpc) {
		this.workbookFile = workbookFile;
		this.optionValue = this.reportSetting.isOptionValue();
		this.saveControlInfo = this.reportSetting.isSaveControlInfo();

        this.template = workbookFile.getTemplate();
		if (this.template == null) this.template = this.report.getTemplate();

        if (this.mapping == null) this.mapping = workbookFile.getMapping();

        // A regular template sets built, which keeps empty facts and writes control attributes in
        // buildFact.
        if (this.mapping != null && this.mapping.isRegularTemplate()) this.built = true;

		logDebug("build xbrl for excel: " + workbookFile.getFileName());
		if (forceControlInfo)
			this.saveControlInfo = true;
		if (workbookFile.getWorkbook() == null) {
			logError("build xbrl without workbook.");
			traceError("缺Excel数据文件，无法导入.");
			return;
		}
		Workbook wk = workbookFile.getWorkbook();
		this.dataWorkbook = wk;
		WorkbookMapping mapping = workbookFile.getMapping();
		if (mapping == null) {
			log.error("build xbrl without mapping.");
			traceError("缺Excel映射信息，无法导入.");
			return;
		}

		// singleSheet is true when at most one sheet is visible, or when the mapping has at most
		// one sheet mapping; setFactAttributes uses it to choose the cell id format.
		int sheetCount = 0;
		for (int i = 0, size = wk.getNumberOfSheets(); i < size; i++) {
			if (wk.isSheetHidden(i) == false && wk.isSheetVeryHidden(i) == false)
				sheetCount++;
		}
		
		this.singleSheet = sheetCount > 1? false : true;
		
		if (this.singleSheet == false) this.singleSheet = this.mapping.getSheetMappings().size() > 1? false : true;

		if (forceControlInfo) {
			instance2.setAttribute("xmlns:gbc", "http://www.obsavex.net");
		}

        // 确保使用的命名空间前缀 与 模板中使用的前缀一致.
        for(NamespaceDeclare nd : mapping.getNamespaceDeclares()) {
            // An empty prefix declares the default namespace. A prefix the instance lacks is
            // copied from the DTS. When the actual URI differs from the mapping's and shares at
            // most the scheme-and-host part (up to the first '/' after position 8), or at most one
            // character for other schemes, the mapping declaration is rewritten to the actual URI.
            if (nd.IsEmpty()) continue;
            if (StringUtils.isEmpty(nd.Prefix)) {
                instance2.setAttribute("xmlns", nd.NamespaceURI);
                continue;
            }

            String ns = instance2.getNamespaceOfPrefix(nd.Prefix);
            if (StringUtils.isEmpty(ns)) {
                ns = instance2.getOwnerDTS().getNamespaceOfPrefix(nd.Prefix);
                if (!StringUtils.isEmpty(ns))
                    instance2.setAttribute("xmlns:" + nd.Prefix, ns);
            }

            if (!StringUtils.isEmpty(ns)) {
                String ref = null;

                if (ns.startsWith("http://")) {
                    int p = ns.indexOf("/", 8);
                    if (p != -1) ref = ns.substring(0, p + 1);
                }

                if (!ns.equals(nd.NamespaceURI) && StringUtils.getCommonPrefix(new String[]{nd.NamespaceURI, ns}).length() <= (ref == null ? 1 : ref.length())) {
                    this.traceDebug("change mapping ns "+ nd.NamespaceURI +" -> " + ns);
                    nd.NamespaceURI = ns;
                }
            } else {
                String qname = "xmlns:" + nd.Prefix;
                instance2.setAttribute(qname, nd.NamespaceURI);
            }
        }

		// Order matters: default contexts first, then units (which read the currency), then the
		// root group under "" so that collectSheetMappings can add scale values to it.
		buildContexts(mapping);
		
		initUnits();

		this.report.getReportSetting().setXbrlInstance(this.instance);
		
		this.groupsById.put("", this.rootGroup);

		ContextBuilder cb = getContextBuilder(mapping);
		TaxonomySet ts = instance2.getOwnerDTS();

		int fact_count = 0, tuple_count = 0, item_count = 0;
		StringBuilder import_message = new StringBuilder();
		
		List<SheetMapping> sheets = this.collectSheetMappings(mapping, wk);
		for(SheetMapping sm : sheets) {
			this.currentSheetIndex = 0;
			Sheet sheet = sm.getActiveSheet();
			if (sheet == null) continue;
			
			List<Sheet> sheetList = new ArrayList<Sheet>();
			sheetList.add(sheet);
			// A sheet mapping with its own concept can be spread over several sheets whose ranges
			// are named "<item>_n"; each copy is mapped with currentSheetIndex set, which changes
			// the range names getRange looks up.
			if (!StringUtils.isEmpty(sm.getConcept()))
				this.addLinkedSheets(wk, sm, sheetList);
			
			int size = sheetList.size();
			
			for (int s = 0; s < size; s++) {
				this.currentSheetIndex = s;
				
				// dimension handled first.
				for (IMapInfo item : sm.getMapItems()) {
					// Dimension values are set on the shared ContextBuilder before any item, so
					// every context built for this sheet copy includes them.
					if (item.getMapType() != MapType.Dimension) continue;
					if (item instanceof MapDimension == false) continue;
					this.applyDimension(item, cb, sheet);
				}
				
				XbrlElement parent = instance2;
				// A sheet-level concept becomes a wrapper tuple appended to the instance, and this
				// copy's facts are built inside it; an unknown concept skips the copy.
				if (!StringUtils.isEmpty(sm.getConcept())) {
					XbrlConcept c = ts.getConcept(sm.getConcept());
					if (c == null) {
						log.error("Sheet.concept is not found: " + sm.getConcept());
						continue;
					}
					Fact pi = instance2.createFact(c.getQName());
					instance2.appendChild(pi);
					parent = pi;
				}

				List<IMapInfo> err_mappings = null;
				// Shared by every tuple mapping of this sheet copy, so rows with equal key values
				// in different tuple mappings can merge into one tuple per key.
				HashMap tupleKeyMaps = new HashMap();

				for (IMapInfo mi : sm.getMapItems()) {
					String name = mi.getName();
					Range range = null;
					try {
						range = this.getRange(sheet, name);
					} catch (Exception ex) {
						log.error(ex.toString());
						if (err_mappings == null)
							err_mappings = new ArrayList<IMapInfo>();
						err_mappings.add(mi);
					}
					if (range != null) {
						switch (mi.getMapType()) {
						
						case Item:
							MapItem item = mi instanceof MapItem ? (MapItem) mi : null;
							if (item != null)
								createFact(range, item, mapping, parent);
							break;
						case Tuple:
							MapTuple tuple = mi instanceof MapTuple ? (MapTuple) mi : null;
							if (tuple != null) {
								try {
									TupleContext tc = new TupleContext();
		                            tc.setTupleKeyMaps(tupleKeyMaps);
									mapTupleRows(range.getRowIndex(), range.getWorkSheet(), tuple, mapping, parent, 0, tc);
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
							break;
						case Loop:
							ForEach fe = mi instanceof ForEach ? (ForEach) mi : null;
							if (fe != null) {
								try {
									expandForEach(range, fe, mapping);
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
							break;
	                        case AxisTuple:
	                            MapAxisTuple at = mi instanceof MapAxisTuple ? (MapAxisTuple) mi : null;
	                            if (at != null) {
	                                try {
	                                    mapAxisTuple(range.getRowIndex(), range.getWorkSheet(), at, mapping, parent, 0, tupleKeyMaps);
	                                } catch (Throwable ex) {
	                                    ex.printStackTrace();
	                                }
	                            }
						default:
							break;
						}
					}
					// After each item the wrapper tuple is tidied with optimizeTuple when the
					// sheet has a concept.
					if (parent instanceof Fact)
					   XbrlHelper.optimizeTuple((Fact) parent);
					
				}
				// Removal happens after the loop over the same map items, so that iteration is not
				// disturbed.
				if (this.reportSetting != null && this.reportSetting.isRemoveErrorMapping() && err_mappings != null) {
					for (IMapInfo mp : err_mappings)
						sm.getMapItems().remove(mp);
				}
			} // end for every-sheet.
			// Summary for the sheet mapping: new facts, updates (errorCount) and deletions
			// (warningCount), as "导入新增：N，更新：M，删除：K，计T个数据项;". Counters are reset only after the
			// message is traced, so without a log trace they carry over into the next sheet's
			// figures.
			this.factCount += this.workbookFile.totalCount();
			tuple_count += this.workbookFile.ignoredCount;
			item_count += this.workbookFile.mappedCount + this.workbookFile.errorCount;
			
			StringBuilder sb = new StringBuilder();
			if (sheets.size() > 1) {
				if (sb.length() > 0) sb.append("\r\n");
				sb.append(sheet.getSheetName()).append(" ");
			}
			sb.append("导入新增：").append(this.workbookFile.mappedCount);
			if (this.workbookFile.errorCount > 0) sb.append("，更新：").append(this.workbookFile.errorCount);
			if (this.workbookFile.warningCount > 0) sb.append("，删除：").append(this.workbookFile.warningCount);
			if (this.workbookFile.errorCount > 0 || this.workbookFile.warningCount > 0) sb.append("，计").append(this.workbookFile.totalCount()).append("个数据项;");
			else sb.append("个数据项;");
			
			String msg = sb.toString();
			import_message.append(msg);
			if (this.workbookFile.totalCount() > 0  && this.reportSetting.getLogTrace() != null) {
				this.traceMessage(msg);
				this.workbookFile.resetCounts();
			}
		} // end for every-sheet
		
		// The totals are published through the report setting as fact_count, tuple_count,
		// item_count and import_message.
		this.reportSetting.setInt32("fact_count", this.factCount);
		this.reportSetting.setInt32("tuple_count", tuple_count);
		this.reportSetting.setInt32("item_count", item_count);
		this.reportSetting.setString("import_message", import_message.toString());
	}

	
	/*
	 * 当前表在A,B,C 多个不连续的区域, 分别映射部分Fact数据。
	 */
	private void addLinkedSheets(Workbook wk, SheetMapping sm, List<Sheet> sheetList) {
		
		// Tries the suffixes _1, _2, … in turn. For each n, the first item whose "<item>_n" name
		// lies on a sheet not yet listed adds that sheet, and the search moves to n + 1. It stops
		// at the first n that adds nothing, so names on Sheet2 for _1 and Sheet3 for _2 give
		// [Sheet1, Sheet2, Sheet3].
		int n = 0;
		boolean linkedNext = false;
		do {
			n++;
			linkedNext = false;
			
			for (IMapInfo mp : sm.getMapItems()) {
				Name name = this.getName(mp.getName() + "_" + n);
				if (name == null) continue;
				Sheet sheet = wk.getSheetAt(name.getSheetIndex());
				if (sheet == null) continue;
				if (!sheetList.contains(sheet)) {
					sheetList.add(sheet);
					
					linkedNext = true;
					break;
				}
			}// end for;
		} while(linkedNext);
	}

	/**
	 * The trace helpers write to the report setting's log trace and do nothing without one;
	 * logDebug and logError write to the class logger instead.
	 */
	private void traceDebug(String message) {
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().debug(message.toString());
	}

	static void logDebug(Object object) {
		if (object != null)
			log.debug(object.toString());
	}

	
	void traceError(String message)
	{
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().error(message.toString());
	}

	
	void traceMessage(String message)
	{
		if (message != null && this.reportSetting != null && this.reportSetting.getLogTrace() != null)
			this.reportSetting.getLogTrace().message(message.toString());
	}

	void logError(Object m) {
		if (m != null)
			log.error(m.toString());
	}

	/**
	 * Finds a concept from a Chinese label: a zh label whose text equals the given label or the
	 * label plus " [member]". The result is the source concept of its first parent relationship
	 * that is optional; null when nothing matches.
	 */
	private XbrlConcept findLabelConcept(String label) {
		TaxonomySet ts = this.instance2.getOwnerDTS();
		Collection<RelationshipSet> rs = (Collection<RelationshipSet>) (Collection) ts.getLabelRelationships();
		XbrlConcept result = null;
		String title2 = null;
		for (RelationshipSet s : rs) {
			for (Object o : s.getToTargets()) {
				if (!(o instanceof Label))
					continue;
				Label lab = (Label) o;
				if (!lab.getLang().startsWith("zh"))
					continue;
				if (lab.getInnerText().startsWith(label)) {
					String s2 = lab.getInnerText();
					if (title2 == null)
						title2 = label + " [member]";
					if (s2.equals(label) || s2.equals(title2)) {
						Collection<Relationship> parents = s.getParents(lab);
						for (Relationship r : parents) {
							if (!r.isOptional())
								continue;
							if (r.fromConcept() != null)
								return r.fromConcept();
						}
					}
				}
			}
		}
		return result;
	}

	private XbrlConcept getOrCreateDimensionMember(MapDimension md, String ns, String label) {
		if (StringUtils.isEmpty(ns))
			return null;
		// The member name is the pinyin of the label plus "Member". The first schema of the
		// namespace is tried, then a Chinese label match. If both fail, a new abstract, nillable
		// domain-item concept with duration period is created, along with zh and en labels. The
		// schema is marked modified.
		String pinyin = ChinesePinYin.getPinyin(label, true);
		String name = pinyin + "Member";
		String label2 = label + " [member]";

		XmlSchema[] list = this.instance2.getOwnerDTS().getSchemas(ns);
		if (list == null || list.length == 0)
			return null;

		XbrlSchema schema = (XbrlSchema) list[0];
		XbrlConcept result = null;
		XmlSchemaElement ele = schema.getElementByName(name);
		if (ele == null) {
			ele = findLabelConcept(label);
		}
		if (ele == null) {
			String prefix = schema.getPrefixOfNamespace(ns);
			result = new XbrlConcept(schema, true);
			result.setName(name);

			result.setId(prefix + "_" + name);
			result.setNillable(true);
			result.setAbstract(true);
			result.setSubstitutionGroup(QNameConstants.Item);
			result.setSchemaTypeName(QNameConstants.nonnumDomainItemType);
			result.setPeriodType(PeriodType.Duration);
			result.getSchema().setModified(true);
			importSchemaForName(instance.getOwnerDTS(), schema, QNameConstants.nonnumDomainItemType);

			setConceptLabel(result, instance.getOwnerDTS(), label2, "zh");
			String en = ChinesePinYin.getPinyinWord(label, false);
			String label_en = StringUtils.capitalize(en) + " [member]";
			setConceptLabel(result, instance.getOwnerDTS(), label_en, "en");
		} else {
			result = (XbrlConcept) ele;
		}

		// Links the member under the dimension in the presentation set of the mapping's role and
		// in the first definition set whose role starts with it. When that role has no
		// presentation set, this is done instead for every presentation set that holds the
		// dimension.
		final TaxonomySet ts = instance.getOwnerDTS();
		XbrlConcept hc = ts.getConcept(md.getConcept());
		if (hc != null) {
			String role = md.presentationRole;
			RelationshipSet rs = ts.getPresentationRelationships(role);
			if (rs == null) { // 不存在的角色?
				// 查找实际存在的角色
				Collection<RelationshipSet> rsall = (Collection<RelationshipSet>) (Collection) ts.getPresentationRelationships();
				for (RelationshipSet rs2 : rsall) {
					if (rs2.contains(hc)) {
						String role2 = rs2.getRoleURI();
						addPresentationArc(hc, result, ts, rs2);
						Collection<RelationshipSet> dimRs = ts.getDefinitionRelationships();
						for (RelationshipSet rsd : dimRs) {
							if (!rsd.getRoleURI().startsWith(role2))
								continue;
							if (!rsd.contains(hc))
								continue;
							addDimensionArc(hc, result, ts, rsd);
							break;
						}
					}
				} // loop for all roles.
			} // no define role.
			else {
				addPresentationArc(hc, result, ts, rs);
				Collection<RelationshipSet> dimRs = ts.getDefinitionRelationships();
				for (RelationshipSet rsd : dimRs) {
					if (!rsd.getRoleURI().startsWith(role))
						continue;
					if (!rsd.contains(hc))
						continue;
					addDimensionArc(hc, result, ts, rsd);
					break;
				}
			} // ensure relation to dimension.
		} // end if check relation.
		return result;
	}

    /**
     * Adds member under the dimension's domain in a definition network, returning true if the link
     * is already there. No dimension-domain child, or several, makes the dimension itself the
     * parent; exactly one makes that domain the parent. The new arc's order is the last child's
     * order plus 1, or 1 for the first child, so after order 3 comes 4.
     */
    private boolean addDimensionArc(XbrlConcept dimension, XbrlConcept member, TaxonomySet ts, RelationshipSet rs) {
        String arcrole = "http://xbrl.org/int/dim/arcrole/dimension-domain";
        Collection<?> rels = rs.getChildren(dimension, arcrole);
        XbrlConcept domain = null;
        if (rels == null || rels.size() == 0) {
            domain = dimension;
        } else if (rels.size() > 1) {
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == member)
                    return true;
            }
            domain = dimension;
        } else {
            // 是否已包含.
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == member)
                    return true; // 已包含.
                domain = rel.toConcept();
            }
        }

        if (domain == null)
            return false;

        List<Relationship> rels2 = rs.getChildren(domain);
        // 是否已包含
        for (Relationship rel : rels2) {
            if (rel.toTarget() == member)
                return true; // 已包含.
        }
        BigDecimal order = BigDecimal.ONE;
        if (rels2.size() > 0) {
            Relationship rel = rels2.get(rels2.size() - 1);
            order = rel.arc().getOrder().add(BigDecimal.ONE);
        }

        String roleURI = rs.getRoleURI();
        ExtendedLink el = null;

        Linkbase lb = null;
        // An editable definition linkbase that already has an extended link for the role is
        // preferred; otherwise the first editable linkbase gets a new link, with a roleRef and
        // usedOn added when the role is not the standard link role. Without an editable linkbase,
        // nothing is added.
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.definitionLink);
        for (Linkbase l : lbs) {
            for (ExtendedLink t2 : l.getExtendedLinks(QNameConstants.definitionLink, roleURI)) {
                lb = l;
                el = t2;
                break;
            }
            if (lb != null)
                break;
        }

        if (lb == null) {
            Iterator<Linkbase> it = lbs.iterator();
            if (it.hasNext())
                lb = it.next();
        }
        if (lb == null) {
            log.error("Build Xbrl Instance --> create definitionLink, not found linkbase.");
            return false;
        }

        if (el == null) {
            XbrlDocument linkbaseDoc = lb.getOwnerDocument();
            el = lb.addExtendedLink(QNameConstants.definitionLink, roleURI);
            if (!"http://www.xbrl.org/2003/role/link".equals(roleURI)) {
                if (lb.getRoleRef(roleURI) == null) {
                    RoleType[] rts = ts.getRoleTypes().get(roleURI);
                    if (rts.length > 0) {
                        lb.addRoleRef(rts[0]);
                    }
                }

                // 配置信息没有配置使用范围，添加标准链接使用范围.
                RoleType t = ts.getRoleTypes().getSingle(roleURI);
                if (t != null && !t.canUsedOn(QNameConstants.definitionLink)) {
                    t.addUsedOn(QNameConstants.definitionLink);
                }
            }

            linkbaseDoc.setModified(true);
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        String arcroleURI;
        Map arcAttributes = null;

        // A dimension parent takes the dimension-domain arcrole and any other parent takes
        // domain-member; an arcroleRef is prepended when the linkbase lacks one.
        if (domain.isDimension())
            arcroleURI = "http://xbrl.org/int/dim/arcrole/dimension-domain";
        else
            arcroleURI = "http://xbrl.org/int/dim/arcrole/domain-member";

        if (lb.getArcroleRef(arcroleURI) == null) {
            ArcroleType arcroletype = ts.getArcroleTypes().getSingle(arcroleURI);
            if (arcroletype != null) {
                ArcroleRef arcroleref = lb.createArcroleRef();
                arcroleref.setArcroleType(arcroletype);
                lb.prependChild(arcroleref);
            }
        }

        summary.addRelationship(domain, member, QNameConstants.definitionArc, arcroleURI, order.toPlainString(), 0,
                ArcUse.Optional, arcAttributes);

        // Once it has a parent, the member is no longer a root of the set.
        rs.removeRoot(member);

        return true;
    }

    /**
     * Same steps as addDimensionArc for a presentation network: it chooses the parent, skips links
     * already present, orders the new arc after the last sibling, and finds or creates an editable
     * presentation link. The arc uses the parent-child arcrole, and no arcroleRef is needed.
     */
    private boolean addPresentationArc(XbrlConcept abstracter, XbrlConcept concept, TaxonomySet ts, RelationshipSet rs) {
        Collection<?> rels = rs.getChildren(abstracter, false, false);
        XbrlConcept domain = null;
        if (rels == null || rels.size() == 0) {
            domain = abstracter;
        } else if (rels.size() > 1) {
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == concept)
                    return true;
            }
            domain = abstracter;
        } else {
            // 是否已包含
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == concept)
                    return true; // 已包含.
                domain = rel.toConcept();
            }
        }

        if (domain == null)
            return false;

        List<Relationship> rels2 = rs.getChildren(domain);
        // 是否已包含
        for (Relationship rel : rels2) {
          if (rel.toTarget() == concept)
              return true; // 已包含.
        }
        BigDecimal order = BigDecimal.ONE;
        if (rels2.size() > 0) {
            Relationship rel = rels2.get(rels2.size() - 1);
            order = rel.arc().getOrder().add(BigDecimal.ONE);
        }

        String roleURI = rs.getRoleURI();
        ExtendedLink el = null;

        Linkbase lb = null;
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.presentationLink);
        for (Linkbase l : lbs) {
            for (ExtendedLink t2 : l.getExtendedLinks(QNameConstants.presentationLink, roleURI)) {
                lb = l;
                el = t2;
                break;
            }
            if (lb != null)
                break;
        }

        if (lb == null) {
            Iterator<Linkbase> it = lbs.iterator();
            if (it.hasNext())
                lb = it.next();
        }
        if (lb == null) {
            log.error("Build Xbrl Instance --> create presentation, not found linkbase.");
            return false;
        }

        if (el == null) {
            XbrlDocument linkbaseDoc = lb.getOwnerDocument();
            el = lb.addExtendedLink(QNameConstants.presentationLink, roleURI);
            if (!"http://www.xbrl.org/2003/role/link".equals(roleURI)) {
                if (lb.getRoleRef(roleURI) == null) {
                    RoleType[] rts = ts.getRoleTypes().get(roleURI);
                    if (rts.length > 0) {
                        lb.addRoleRef(rts[0]);
                    }
                }

                // 配置信息没有配置使用范围，添加标准链接使用范围.
                RoleType t = ts.getRoleTypes().getSingle(roleURI);
                if (t != null && !t.canUsedOn(QNameConstants.presentationLink)) {
                    t.addUsedOn(QNameConstants.presentationLink);
                }
            }

            linkbaseDoc.setModified(true);
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        String arcroleURI = "http://www.xbrl.org/2003/arcrole/parent-child";

        summary.addRelationship(domain, concept, QNameConstants.presentationArc, arcroleURI, order.toPlainString(), 0,
                ArcUse.Optional, null);

        rs.removeRoot(concept);

        return true;
    }

    /**
     * 设置指定概念的标签.
     * 
     * @param c
     *            指定的概念.
     * @param ts
     *            分类标准.
     * @param labelText
     *            标签文本.
     * @param _lang
     *            标签语言.
     */
    private boolean setConceptLabel(XbrlConcept c, TaxonomySet ts, String labelText, String _lang) {
        String rt = "http://www.xbrl.org/2003/role/link";
        String lr = "http://www.xbrl.org/2003/role/label";

        ExtendedLink el = null;
        Linkbase lb = null;
        String lang = _lang;

        // Chooses an editable label linkbase whose first label link resource has the requested
        // language; otherwise one whose file name ends with "<lang>.xml", or with "cn.xml" for zh.
        // Without either, the label is not set.
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.labelLink);

        // 查找已存在对应语言的标签.
        for (Linkbase l : lbs) {
            for (ExtendedLink x2 : l.getExtendedLinks(QNameConstants.labelLink)) {
                String lang2 = x2.getFirstResourceLang();
                if (lang2.startsWith(lang)) {
                    lb = l;
                    break;
                }
            }
            if (lb != null)
                break;
        }

        // 没有找到，设置成指定语言的标签文件.
        if (lb == null) {
            for (Linkbase l : lbs) {
                String u = l.getOwnerDocument().getBaseURI();
                if (u.endsWith(lang + ".xml") || (lang.equals("zh") && u.endsWith("cn.xml"))) {
                    lb = l;
                    break;
                }
            }
        }

        if (lb == null) {
            log.error("Build Xbrl Instance --> create label, not found label linkbase.");
            return false;
        }

        el = lb.getExtendedLink(QNameConstants.labelLink, rt);
        if (el == null) {
            el = lb.addExtendedLink(QNameConstants.labelLink, rt);
        }

        if (!"http://www.xbrl.org/2003/role/link".equals(rt)) {
            if (lb.getRoleRef(rt) == null) {
                RoleType[] rts = ts.getRoleTypes().get(rt);
                if (rts.length > 0) {
                    lb.addRoleRef(rts[0]);
                }
            }
        }

        Loc loc = null;

        // 查找LINK中是否已存在标签配置.
        for (RelationshipSet rs : ts.getLabelRelationships()) {
            // An existing standard label in the same language is handled in place: the same text
            // returns at once, empty text purges that label, and any other text replaces it.
            List<Relationship> tmprs = new ArrayList<Relationship>(rs.getChildren(c));

            // 查找标签.
            for (Relationship r : tmprs) {
                if (r.toTarget() instanceof Label) {
                    Label l = (Label) (r.toTarget());
                    if (l.getRole().equals(lr)) {
                        if (l.getLang().startsWith(lang)) {
                            // 相同语言的标签文本.
                            String txt = l.getInnerText();
                            if (lang.startsWith(lang)) {
                                Loc tmploc = (Loc) r.fromPoint();

                                if (txt.equals(labelText))
                                    return true; // 相同的标签文本.

                                // 标签文本为空，在关系集中清除该对象.
                                if (StringUtils.isEmpty(labelText)) {
                                    rs.purgeRelationships(l);
                                } else {
                                    // 在原有的连接中替换标签文本.
                                    l.setInnerText(labelText);
                                }

                                l.getOwnerDocument().setModified(true);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        if (StringUtils.isEmpty(lr)) {
            lr = "http://www.xbrl.org/2003/role/label"; // 默认标签.
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        if (StringUtils.isEmpty(labelText)) {
            // 添加的标签文本为空，在已有的关系集中删除同语言的该标签对象.
            RelationshipSet rs = summary.getRelationshipSet();
            // Empty text removes same-language standard labels from this link's set, except
            // read-only relationships.
            List<Relationship> rels = rs.getChildren(c);
            if (rels == null || rels.size() == 0)
                return true;
            for (Relationship r : rels) {
                Object o = r.toTarget();
                if (o instanceof Label) {
                    Label l = (Label) o;
                    if (!l.getLang().startsWith(lang))
                        continue;
                    if (!l.getRole().equals(lr))
                        continue;
                    if (!r.isReadOnly()) {
                        rs.purgeRelationship(r);
                    }
                }
            }

            return true;
        }

        XbrlDocument linkbaseDoc = el.getOwnerDocument();

        // 创建一个在链接级别唯一的地址标签.
        String lab_from = summary.getNextLabel(c.getName());
        // A new loc, label resource and concept-label arc are added. Their xlink labels come from
        // the summary's counter, so they stay unique within the link.
        if (loc == null) {
            // 链接添加一个针对指定概念的地址.
            loc = el.createLoc(c, lab_from);
            el.appendChild(loc);
        }

        // 链接级别唯一的标签资源标签.
        String lab_lr = summary.getNextLabel("label_" + c.getName());
        Resource lrc = el.createResource(QNameConstants.label, lab_lr, lr);
        lrc.setAttribute(QNameConstants.xmlLang, lang);
        lrc.appendChild(linkbaseDoc.createTextNode(labelText)); // 设置标签值.
        el.appendChild(lrc);// 添加标签资源到EL中.

        // linkArc
        Arc linkArc = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
        linkArc.setAttribute(QNameConstants.xlinkFrom, lab_from);
        linkArc.setAttribute(QNameConstants.xlinkTo, lab_lr);
        el.appendChild(linkArc);// 添加标签Arc到EL中.

        summary.addRelationship(loc, lrc, linkArc);

        linkbaseDoc = summary.getExtendedLink().getOwnerDocument();
        linkbaseDoc.setModified(true);

        return true;
    }

    /**
     * One summary per extended link, created on first use and reused afterwards.
     */
    private ExtendedLinkSummary getExtendedLinkSummary(ExtendedLink el, TaxonomySet ts) {
        if (linkSummaries == null)
            linkSummaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
        else {
            ExtendedLinkSummary es = linkSummaries.get(el);
            if (es != null)
                return es;
        }
        ExtendedLinkSummary es = new ExtendedLinkSummary(el, ts);
        linkSummaries.put(el, es);
        return es;
    }

    private void importSchemaForName(TaxonomySet ts, XbrlSchema schema, QName qname) {
        // Ensures the schema imports the namespace of a type it uses. The XBRL instance namespace
        // and namespaces already imported are skipped. The location comes from the DTS's first
        // schema for that namespace, or else the loader's core schema.
        if (qname == null || qname.isEmpty() || qname.getNamespaceURI().equals("http://www.xbrl.org/2003/instance"))
            return;
        String ns = qname.getNamespaceURI();
        List<XmlSchemaExternal> ext = schema.getExternals();
        if (ext != null) {
            for (Object o : ext) {
                if (!(o instanceof XmlSchemaImport))
                    continue;
                XmlSchemaImport t = (XmlSchemaImport) o;
                if (ns.equals(t.getNamespace()))
                    return;
            }
        }
        XmlSchema tns = null;
        XmlSchema[] tmpSchemas = ts.getSchemas(ns);
        if (tmpSchemas == null || tmpSchemas.length == 0)
            tns = XbrlLoader.getCoreSchema(ns);// 查找系统标准架构
        else
            tns = tmpSchemas[0];
        if (tns != null)
            ts.importCoreSchema(schema, ns, tns.getSourceURI());
    }

    /**
     * 从循环的ForEach范围中提取事实.
     */
    private void expandForEach(Range range, ForEach fe, WorkbookMapping mapping) {
        // Maps a ForEach block that repeats by rows. computeXY finds each child's offset inside
        // the block. Iteration 0 is the block itself; each later one moves one line down until the
        // row reaches the block's last index. In each iteration, dimension cells are applied
        // first, then item cells become facts at the instance root.
        if (fe == null)
            return;
        
        ContextBuilder cb = this.getContextBuilder(mapping);

        XlRange feR = XlRange.create(range);
        XlRangeContext rc = new XlRangeContext();
        rc.currRange = feR;

        // 计算所有节点的定位.
        fe.computeXY(this, rc);

        RangeLocator ml = new RangeLocator();
        ml.rangeContext = rc;

        // 子节点相对于Sheet的定位区域.
        ml.step = 0; // 起始步进值为0.
        // range is the absolute position of the block and xlRange its relative position; both stay
        // fixed, and only step moves the child cells.
        ml.range = range; // 父级节点的绝对位置.
        ml.xlRange = feR; // 父级节点的相对位置.
        ml.rowSpan = range.getRowCount();
        ml.colSpan = range.getColumnCount();
        ml.mapping = mapping;
        ml.currentRange = range; // 当前循环范围.
        ml.sheet = range.getWorkSheet();
        ml.forEach = fe;
        XlRange tmp = feR;

        for (int i = 0;;) {
            if (i == 0) {
                tmp = feR;
                ml.currentRange = range;
            } else {
                tmp = tmp.nextLine();

                if (tmp.getRowIndex() >= rc.getLastIndex(fe))
                    break; // 超出循环范围.
                ml.step = i;
                tmp.getCellRange();
            }

            XbrlInstance xbrl = this.instance2;

            if (fe.getChildren() != null) {
                // 维度成员设置.
                for (IMapInfo child : fe.getChildren()) {
                    if (child.getMapType() != MapType.Dimension)
                        continue;
                    MapDimension md = (MapDimension) child;
                    // The old member is cleared first. The cell text becomes a member in the
                    // report's custom namespace, created when missing, and that member is then set
                    // on the shared context.
                    cb.removeDimensionValue(md);
                    XlRange childXY = rc.getXlRange(child);
                    // 单元格偏移量.
                    int col = childXY.getColOffset();
                    int row = childXY.getRowOffset();
                    Range cell = ml.getOffsetRange(row, col);
                    if (cell == null)
                        continue;
                    String dimensionMember = cell.text().trim(); // 维度值.
                    XbrlConcept m = getOrCreateDimensionMember(md, report.getReportSetting().getCustomNamespceURI(), dimensionMember);
                    if (m != null) {
                        cb.setDimensionValue(md, m.getPrefixedName());
                    }
                }

                for (IMapInfo child : fe.getChildren()) {
                    XlRange childXY = rc.getXlRange(child);

                    // 单元格偏移量.
                    int col = childXY.getColOffset();
                    int row = childXY.getRowOffset();
                    Range cell = ml.getOffsetRange(row, col);
                    if (cell == null) {
                        continue;
                    }
                    switch (child.getMapType()) {
                    case Item:
                        MapItem item = (MapItem) child;
                        createFact(cell, item, mapping, xbrl);
                        break;
                    default:
                        break;
                    }
                }
            }
            
            ++i; // 递增.
        }
    }
	boolean flag;
	String text;

	// 表格映射到Tuple，可能有多行。
	private void mapTuple(int rowIndex, Sheet sheet, MapTuple tuple, WorkbookMapping mapping, XbrlElement parent,
			int count) {
		// Starts a tuple mapping without an existing TupleContext, so a new context is made inside
		// mapTupleRows.
		mapTupleRows(rowIndex, sheet, tuple, mapping, parent, count, null);
	}

	/**
	 * One SheetInfo per sheet, created on first request; null for a null sheet.
	 */
	private SheetInfo getSheetInfo(Sheet sheet) {
		if (sheet == null)
			return null;
		SheetInfo sheetInfo = sheetInfos.get(sheet);
		if (sheetInfo == null) {
			sheetInfo = new SheetInfo(sheet);
			sheetInfos.put(sheet, sheetInfo);
		}

		return sheetInfo;
	}

	/// 表格映射到多行的Tuple
	private void mapTupleRows(int rowIndex, Sheet sheet, MapTuple tuple, WorkbookMapping mapping, XbrlElement parent,
			int count, TupleContext tupleContext) {
		// Maps a tuple block that repeats by rows: one tuple fact per data row. An unknown concept
		// falls back to the mapping's namespace for the name. A block that expands by columns goes
		// to fillTupleFacts instead.
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) // 映射内容不能为空。
		{
			// 已经创建的Key集合。
			Map<QName, Map<String, Fact>> keyMaps = (tupleContext != null ? tupleContext.getTupleKeyMaps() : null);

			XbrlConcept concept = taxonomySet.getConcept(tuple.getConcept());
			QName qn = (concept != null ? concept.getQName() : mapping.tryNamespaceURI(tuple.getConcept()));

			// 创建Xlr范围
			XlRangeContext context = new XlRangeContext();

			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			if (tupleContext == null)
				tupleContext = new TupleContext();

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			if (direction == ExpandDirection.Column) {
				fillTupleFacts(rowIndex, tupleRange.getColumnIndex(), sheet, tuple, mapping, parent, count);
				return;
			}

			// 行优先
			moveKeyToFront(tuple); // key放到前面。
			context.currRange = tupleXlRange;
			context.setActiveTuple(tuple);
			// The key item is moved first (moveKeyToFront) before positions are computed, so it is
			// built first in each row and sets the row's primary value.
			tuple.computeXY(this, context, getSheetInfo(sheet));
			// The first call becomes the root context. A child of the active tuple stops at the
			// end of its parent's row span: a parent row 10 spanning 3 merged rows limits the
			// child to rows below 13. Re-entering the same tuple takes the active context's
			// parent.
			if (tupleContext.initialContext == null) {
				tupleContext.initialContext = context;
				tupleContext.setActiveContext(context);
			} else {
				if (tuple.getParent() == tupleContext.getActiveContext().getActiveTuple()) // 父子关系。
				{
					context.setParentContext(tupleContext.getActiveContext());
					context.setLastIndex(tuple, rowIndex + tupleContext.getActiveContext().getMergeRowCount());
					tupleContext.setActiveContext(context);
				} else if (tuple == tupleContext.getActiveContext().getActiveTuple()) {
					context.setParentContext(tupleContext.getActiveContext().getParentContext());
					context.setLastIndex(tuple, rowIndex + context.getParentContext().getMergeRowCount());
					tupleContext.setActiveContext(context);
				} else {
					System.out.println("不应该走到这里");
				}
			}

			int emptyCount = 0; // 连续空的数据行个数。

			// Regular templates keep empty rows but stop after five empty rows in a row.
			boolean ignoreAllEmpty = tuple.isRegularTemplate(true);
			int tupleCount = 1;
			int maxRows = 0;
			boolean isAdjunct = "true".equals(report.getReportSetting().getParameter("isDbStorage"));

			while (true) {
				// Stops after 25000 rows, except in database storage mode, where it continues past
				// that until five rows in a row are empty. Other stops are the count limit, the
				// sheet's last row and the block's last index.
				if ((++maxRows > 25000) && (!isAdjunct || emptyCount >= 5))
					break;

				if (count > 0 && tupleCount > count)
					break;

				if (rowIndex > sheet.getLastRowNum()) // 超过了最大行号：返回。
					break;

				if (rowIndex >= context.getLastIndex(tuple)) // 超过数据行末尾：返回。
					break;

				if (ignoreAllEmpty && (emptyCount >= 5)) // 规则模板：连续空行过多
					break;

				Fact fact = instance.createFact(qn);
				parent.appendChild(fact);
				// Each row's tuple is counted as imported now and uncounted below if it turns out
				// empty.
				workbookFile.ignoredCount++;
				int maxRowSpan = 1;
				// Clears the primary value, so the key item of this row starts a new lookup in
				// buildFact.
				tuple.setPrimaryConceptValue(null);
				// 先处理值类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Item: // 处理值类型
						{
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							if (cell == null)
								break;

							Range valueRange = RangeUtils.create(cell);
							if (valueRange == null) {
								break;
							}

							// The tallest merged cell among the row's items decides how far the
							// next row moves.
							maxRowSpan = expandRowCount(valueRange, maxRowSpan);

							buildFact(valueRange, (MapItem) mapInfo, mapping, fact, keyMaps, null);

							break;
						}
					}
				}

				context.setMergeRowCount(maxRowSpan);

				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;

					// 处理子节点
					switch (mapInfo.getMapType()) {
						case Tuple:
						case AxisTuple: {
							Range rg = getRange(sheet, mapInfo.getName());
							if (rg == null)
								break;
							// A nested tuple starts at the same offset from this row as its
							// template has from the tuple's template row.
							int iChildTupleRow = rowIndex + (rg.getRowIndex() - tupleRange.getRowIndex());
							mapTupleRows(iChildTupleRow, sheet, (MapTuple) mapInfo, mapping, fact, 0, tupleContext);
							break;
						}
					}
				}

				boolean isEmptyFact = isEmptyFact(fact);
				if (isEmptyFact)
					emptyCount++;
				else
					emptyCount = 0;

				// Regular templates register and keep even empty tuples but do not count them;
				// otherwise an empty tuple is removed from the parent.
				if (ignoreAllEmpty || !isEmptyFact) {
					registerFact(fact);
					XbrlHelper.normalizeTuple(fact);
					markModified();
					if (ignoreAllEmpty && isEmptyFact)
						workbookFile.ignoredCount--;
				} else {
					parent.removeChild(fact);
					workbookFile.ignoredCount--;
				}

				if (maxRowSpan > 1) // 合并单元格当做一行处理
					rowIndex += maxRowSpan;
				else
					rowIndex++;

				tupleCount++;
			}
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	/// 判断 Fact 里是否全为空值。
	boolean isEmptyFact(Fact fact) {
		// An item is empty when its text is empty. A tuple is empty only when every child fact is
		// empty, checked recursively. A fact without a concept falls back to its text.
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			if (concept.isItem())
			{
				return StringUtils.isEmpty(fact.getInnerText());
			}

			XdmNode child = fact.getFirstChild();
			while (child != null) {
				if (child.isElement() && child instanceof Fact) {
					if (!isEmptyFact((Fact) child))
						return false;
				}
				child = child.getNextSibling();
			}
			return true;
		}

		return StringUtils.isEmpty(fact.getInnerText());
	}

	/// 返回指定范围所在的合并后的单元格区域。
	public Range getMergeArea(Range range) {
		final Sheet theSheet = range.getWorkSheet();
		if (theSheet == null)
			return range;

		// Merged regions are read once per sheet. Missing corner rows and cells are created in the
		// sheet so each region has real cells at both ends.
		List<IndexedMergedRange> areas = mergeAreas.get(theSheet);
		if (areas == null) {
			areas = new ArrayList<IndexedMergedRange>();
			mergeAreas.put(theSheet, areas);

			int count = theSheet.getNumMergedRegions();
			for (int i = 0; i < count; i++) {
				CellRangeAddress r = theSheet.getMergedRegion(i);
				if (r != null) {
					int firstRow = r.getFirstRow();
					Row row1 = theSheet.getRow(firstRow);
					if (row1 == null)
						row1 = theSheet.createRow(firstRow);
					int firstColumn = r.getFirstColumn();
					Cell cell1 = row1.getCell(firstColumn);
					if (cell1 == null)
						cell1 = row1.createCell(firstColumn);

					Row row2 = row1;
					int lastRow = r.getLastRow();
					if (firstRow != lastRow) {
						row2 = theSheet.getRow(lastRow);
						if (row2 == null)
							row2 = theSheet.createRow(lastRow);
					}

					int lastColumn = r.getLastColumn();
					Cell cell2 = row2.getCell(lastColumn);
					if (cell2 == null)
						cell2 = row2.createCell(lastColumn);

					areas.add(new IndexedMergedRange(cell1, cell2, firstRow, lastRow, firstColumn, lastColumn));
				}
			}
		}

		// 查找匹配。
		int rowIndex = range.getRowIndex();
		int columnIndex = range.getColumnIndex();
		int size = areas.size();
		// Returns the first region containing the cell, or the range itself when the cell is not
		// merged.
		for (int i = 0; i < size; i++) {
			IndexedMergedRange r = areas.get(i);
			if (r.firstRow <= rowIndex && rowIndex <= r.endRow)
				if (r.colStart <= columnIndex && columnIndex <= r.colEnd)
					return r;
		}

		return range;
	}

	/// 扩展当前个数
	/// <param name="currCount">当前已有个数。</param>
	private int expandRowCount(Range range, int currCount) {
		// 判断区域范围
		Range mrg = getMergeArea(range);
		// Only merged regions can raise the count, so the result is the larger of the current
		// count and the region's height.
		if (mrg != null && (mrg instanceof MergedRange)) {
			MergedRange rmg = (MergedRange) mrg;
			if (currCount < rmg.getRowCount())
				currCount = rmg.getRowCount();
		}
		return currCount;
	}

	/**
	 * Maps a tuple whose rows carry dimension cells. Each row sets its dimension values on the
	 * shared context, then builds the item facts straight under parent (no tuple fact is created),
	 * then maps child tuples. Nested layouts go to mapNestedAxisTuple; column layouts are not
	 * mapped.
	 */
	private void mapAxisTuple(int rowIndex, Sheet sheet, MapAxisTuple tuple, WorkbookMapping mapping,
			XbrlElement parent, int count, Map<QName, Map<String, Fact>> keyMaps) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) // 映射内容不能为空。
		{
			if (tuple.isNestedAxisTuple()) // 嵌套的AxisTuple类型处理。
			{
				mapNestedAxisTuple(rowIndex, sheet, tuple, mapping, parent, count, keyMaps);
				return;
			}

			XbrlConcept concept = taxonomySet.getConcept(tuple.getConcept());
			QName qn = (concept != null ? concept.getQName() : mapping.tryNamespaceURI(tuple.getConcept()));

			// 创建Xlr范围
			XlRangeContext context = new XlRangeContext();

			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			RangeUtils.inTable(tupleRange);

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			if (direction == ExpandDirection.Column)
				return; // 当前不支持纵向的AxisTuple

			// 行优先
			context.currRange = tupleXlRange;
			tuple.computeXY(this, context);

			int tupleCount = 1;
			int maxRows = 0;
			while (true) {
				// Stops after 20000 rows, at the count limit, at the sheet's last row, or at the
				// block's last index.
				if (++maxRows > 20000)
					break;

				if (count > 0 && tupleCount > count)
					break;

				if (rowIndex > sheet.getLastRowNum()) // 超过了最大行号：返回。
					break;

				if (rowIndex >= context.getLastIndex(tuple)) // 超过数据行末尾：返回。
					break;

				TupleContext tc = new TupleContext(sheet, rowIndex, context);

				// 先处理枚举类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Dimension:
						{
							if (!(mapInfo instanceof MapDimension))
								break;

							MapDimension dim = (MapDimension) mapInfo;
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							// A missing dimension cell sets the empty value, so that row's facts
							// use the default member.
							if (cell != null) {
								ContextBuilder cb = getContextBuilder(this.mapping);
								cb.setDimensionValue(dim, RangeUtils.getText(cell));
							} else {
								ContextBuilder cb = getContextBuilder(this.mapping);
								cb.setDimensionValue(dim, "");
							}
						}
					}
				}

				int maxRowSpan = 1;

				// 处理值类型
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Item: {
							XlRange chRange = context.getXlRange(mapInfo);
							if (chRange == null)
								break;

							int index = chRange.getColIndex();
							Row row = sheet.getRow(rowIndex);
							if (row == null)
								break;

							org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
							if (cell == null)
								break;

							Range valueRange = RangeUtils.create(cell);
							if (valueRange == null)
								break;

							Range mrg = valueRange.getMergeArea();
							if (mrg != null && (mrg instanceof MergedRange)) {
								MergedRange rmg = (MergedRange) mrg;
								if (maxRowSpan < rmg.getRowCount())
									maxRowSpan = rmg.getRowCount();
							}
							buildFact(valueRange, (MapItem) mapInfo, mapping, parent, keyMaps, tc);
							break;
						}
					}
				}

				// 处理子节点
				for (Object o : tuple.getChildren()) {
					IMapInfo mapInfo = (IMapInfo) o;
					switch (mapInfo.getMapType()) {
						case Tuple:
						case AxisTuple: {
							Range rg = getRange(sheet, mapInfo.getName());
							if (rg == null)
								break;
							int iChildTupleRow = rowIndex + (rg.getRowIndex() - tupleRange.getRowIndex());
							// Child tuples are mapped under parent with no row limit, starting at
							// their template offset from this row.
							mapTuple(iChildTupleRow, sheet, (MapTuple) mapInfo, mapping, parent, 0);
							break;
						}
					}
				}

				if (maxRowSpan > 1) // 合并单元格当做一行处理
					rowIndex += maxRowSpan;
				else
					rowIndex++;

				tupleCount++;
			}
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	// 嵌套的AxisTuple类型处理。
	private void mapNestedAxisTuple(int rowIndex, Sheet sheet, MapAxisTuple tuple, WorkbookMapping mapping,
			XbrlElement parent, int count, Map<QName, Map<String, Fact>> keyMaps) {
		// For nested axis layouts: computeNestedXY builds a tree of named ranges. For each
		// top-level group, the dimension cells are applied, and when the flag stays true every
		// child range is mapped through mapNamedRange.
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept()))// 映射内容不能为空。
		{
			Range tupleRange = getRange(sheet, tuple.getName());
			if (tupleRange == null)
				return;

			XlRange tupleXlRange = XlRange.create(tupleRange);
			ExpandDirection direction = tuple.getEffectiveExpandDirection(tupleXlRange);
			if (direction == ExpandDirection.Column)
				return; // 当前不支持纵向的AxisTuple

			XlRangeContext context = new XlRangeContext();
			context.setSheet(sheet);

			context.currRange = tupleXlRange;
			tuple.computeNestedXY(this, context);

			// 查找布局中的根节点，并按顺序生成Fact。
			if (context.getNamedRanges() == null)
				return;

			// 验证维度成员。
			ContextBuilder cb = getContextBuilder(this.mapping);
			for (NamedRange parentNamedRange : context.getNamedRanges()) {
				if (parentNamedRange.getChildren() == null)
					continue;

				// A non-empty dimension value sets the flag to true and an empty or missing one to
				// false, so the flag ends as the result of the last dimension child checked.
				boolean validMapping = true;
				for (NamedRange namedRange : parentNamedRange.getChildren()) {
					IMapInfo mapInfo = namedRange.getMapInfo();
					if (mapInfo.getMapType() != MapType.Dimension)
						continue;

					if (!(mapInfo instanceof MapDimension))
						continue;

					MapDimension dim = (MapDimension) mapInfo;
					NamedRange chRange = parentNamedRange.getChildRange(mapInfo);
					if (chRange == null) {
						validMapping = false;
						continue;
					}

					int index = chRange.getColIndex();
					Row row = sheet.getRow(chRange.getRowIndex());
					if (row == null) {
						validMapping = false;
						continue;
					}

					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					String value = RangeUtils.getText(cell);
					if (!StringUtils.isEmpty(value)) {
						validMapping = true;
						cb.setDimensionValue(dim, value); // 设置上下文
					} else {
						cb.setDimensionValue(dim, ""); // 默认上下文
						validMapping = false;
					}
				}

				// 创建Facts
				if (!validMapping) {
					continue;
				}

				for (NamedRange namedRange : parentNamedRange.getChildren()) {
					mapNamedRange(namedRange, sheet, mapping, parent);
				}

			}

			return;
		} else {
			logDebug("tuple映射为空：" + tuple);
		}
	}

	// 映射Context+Fact
	private void mapNamedRange(NamedRange namedRange, Sheet sheet, WorkbookMapping mapping, XbrlElement parent) {
		// Maps one node of the tree: a node without a mapping only passes on to its children. An
		// AxisTuple node applies its own dimension cells first and stops on an invalid one. An
		// Item node builds its fact at the node's cell, and children are then mapped recursively.
		IMapInfo mapInfo = namedRange.getMapInfo();
		if (mapInfo == null) {
			if (namedRange.getChildren() != null) {
				for (NamedRange chNamedRange : namedRange.getChildren()) {
					mapNamedRange(chNamedRange, sheet, mapping, parent);
				}
			}
			return;
		}

		ContextBuilder cb = getContextBuilder(this.mapping);
		// 先设置上下文，然后才能创建Fact
		if (mapInfo.getMapType() == MapType.AxisTuple) {
			if (mapInfo.getChildren() != null && namedRange.getChildren() != null) {
				// 设置Context
				boolean validMapping = true;
				for (NamedRange chNamedRange : namedRange.getChildren()) {
					IMapInfo chMapInfo = chNamedRange.getMapInfo();
					if (chMapInfo.getMapType() != MapType.Dimension)
						continue;

					if (!(chMapInfo instanceof MapDimension))
						continue;

					MapDimension dim = (MapDimension) chMapInfo;
					NamedRange chRange = namedRange.getChildRange(chMapInfo);
					if (chRange == null) {
						validMapping = false;
						continue;
					}

					int index = chRange.getColIndex();
					Row row = sheet.getRow(chRange.getRowIndex());
					if (row == null) {
						validMapping = false;
						continue;
					}

					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					String value = RangeUtils.getText(cell);
					if (!StringUtils.isEmpty(value)) {
						validMapping = true;
						cb.setDimensionValue(dim, value); // 设置上下文
					} else {
						cb.setDimensionValue(dim, ""); // 默认上下文
						validMapping = false;
					}
				}

				// 创建Facts
				if (!validMapping) {
					return;
				}
			}
		}
		switch (mapInfo.getMapType()) {
			case Item: // 值类型
			{
				int index = namedRange.getColIndex();
				Row row = sheet.getRow(namedRange.getRowIndex());
				if (row != null) {
					org.apache.poi.ss.usermodel.Cell cell = row.getCell(index);
					if (cell != null) {
						Range valueRange = RangeUtils.create(cell);
						if (valueRange != null) {
							buildFact(valueRange, (MapItemType) mapInfo, mapping, parent, null, null);
						}
					}
				}
				break;
			}
		}

		if (mapInfo.getChildren() != null && namedRange.getChildren() != null) {
			for (NamedRange chNamedRange : namedRange.getChildren()) {
				mapNamedRange(chNamedRange, sheet, mapping, parent);
			}
			return;
		}
	}
  String savedPath;

  /**
   * Maps a tuple block that repeats by columns: one tuple per column, starting at column. Items
   * are read on their own row in the current column, and nested tuples are mapped with colSpan as
   * their row limit. Stops at the block's last column index, or after maxRowSpan tuples when that
   * is above 0.
   */
  private void fillTupleFacts(int r1, int column, Sheet sheet,
      MapTuple tuple, WorkbookMapping mapping, XbrlElement p,
      int maxRowSpan) {
    if (tuple == null || StringUtils.isEmpty(tuple.getConcept())) {
      logDebug("tuple映射为空：" + tuple);
      return;
    }

    int colSpan = 1;
    int loop = 0;

    Fact fact;

    // 扩展dts
    XQName tn = mapping.tryNamespaceURI(tuple.getConcept());

    // 获取元素子相对区域
    XlRangeContext context = new XlRangeContext();
    Range range2 = getRange(sheet, tuple.getName());
    if (range2 == null)
      return;
    context.currRange = XlRange.create(range2);
    context.setRowMode(false);

    tuple.computeXY(this, context);

    int rowspan = 1;
    for (;;) {
      loop++;
      // The rowspan counter counts tuples made so far and is compared against the limit passed in.
      if (maxRowSpan > 0 && rowspan > maxRowSpan) {
        break;
      }

      if (column >= context.getLastIndex(tuple)) {
        break;
      }

      fact = instance.createFact(tn);
      colSpan = 1;
      for (IMapInfo element : tuple.getChildren()) {
        XlRange xr = context.getXlRange(element);
        if (xr == null)
          continue;

        switch (element.getMapType()) {
        case Item:
          Row row = sheet.getRow(xr.getRowIndex());

          if (row != null) {
            Cell cell = row.getCell(column);
            if (cell != null) {
              Range cell2 = RangeUtils.create(cell);
              if (cell2 == null) {
                continue;
              }

              // A merged item cell widens this tuple to the merged width, and the next tuple
              // starts after it.
              Range ma = cell2.getMergeArea();
              if (ma != null) {
                if (ma instanceof MergedRange) {
                  MergedRange mr = (MergedRange) ma;
                  if (colSpan < mr.getColumnCount()) {
                    colSpan = mr.getColumnCount();
                  }
                }
              }

              createFact(cell2, (MapItem) element, mapping, fact);
            }
          }
          break;
        default:
          break;
        }
      }

      for (IMapInfo element : tuple.getChildren()) {
        switch (element.getMapType()) {
        case Tuple:
          MapTuple t2 = (MapTuple) element;
          this.mapTuple(r1, sheet, t2, mapping, fact, colSpan);
          break;
        default:
          break;
        }
      }

      // A tuple is kept only if its text is non-empty, and is dropped again when it duplicates a
      // registered fact of the same name.
      if (!StringUtils.isEmpty(fact.getInnerText())) {
        p.appendChild(fact);
        if (isDuplicateFact(fact)) {
          p.removeChild(fact);
        } else {
          XbrlHelper.optimizeTuple(fact);
          markModified();
        }
      }

      if (colSpan > 1) {
        column += colSpan;
      } else {
        column++;
      }
      rowspan++;
    }
  }

  /**
   * True when Fact.isDuplicate matches any registered fact of the same name; false when none is
   * registered.
   */
  private boolean isDuplicateFact(Fact f0) {
    List<Fact> list = factsByName.get(f0.getNodeName());
    if (list == null || list.size() == 0)
      return false;

    for (Fact f : list) {
      if (f0.isDuplicate(f)) {
        return true;
      }
    }

    return false;
  }

  String getSavedPath() {
    return savedPath;
  }

  /**
   * Writes the instance straight to a file under path, creating the directories and using
   * "instance.xbrl" when no name is given; the path used is kept for getSavedPath.
   */
  boolean saveInstance(String path, String name) throws IOException {
    if (StringUtils.isEmpty(path)) {
      return false;
    }

    File f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }

    if (StringUtils.isEmpty(name)) {
      name = "instance.xbrl";
    }

    savedPath = path + File.separator + name;
    instance2.getOwnerDocument().save(savedPath);

    return true;
  }

  // 记录各tuple映射所在的行号
  public List<IMapInfo> sortMappingAsc(Sheet sheet, // 要排序映射元素所在表
      List<IMapInfo> items) {
    List<IMapInfo> list = new ArrayList<IMapInfo>();
    Map<IMapInfo, Integer> map = new HashMap<IMapInfo, Integer>();
    for (IMapInfo m : items) {
      String address = m.getName();

      Range range = null;
      try {
        range = getRange(sheet, address);
      } catch (Exception e) {
        // 映射名称无法解析为区域时忽略
      }

      if (range == null) {
        continue;
      }

      switch (m.getMapType()) {
      case Tuple:
        MapTuple tuple;
        if (m instanceof MapTuple) {
          tuple = (MapTuple) m;
        } else {
          tuple = null;
        }

        if (tuple != null) {
          map.put(m, range.getRowIndex());
        }
        break;
      default:
        break;
      }
    }

    return list;
  }

  /**
   * Matches cell text to an enumeration value written as "code|name". Pass one matches the code
   * part or the whole name, so with "01|是" both "01" and "是" give "01|是". Pass two matches the
   * name after '|' in text such as "x|是". Pass three accepts text containing a name, or a number
   * inside a range name. Otherwise the text is returned unchanged.
   */
  public static String transferToEnumValue(String text,
      XbrlConcept concept) {
    String newMember = text;
    if (concept.getEnumValues() != null && StringUtils.isNotEmpty(text)) {
      // 1.扫描'|'两边完全匹配
      for (String v : concept.getEnumValues()) {
        String[] arr1 = StringUtils.split(v, '|');

        String[] arr2 = StringUtils.split(text, '|');
        if (StringUtils.equals(arr1[0], arr2[0])) {
          newMember = v;
          return newMember;
        }

        if (arr1.length == 2) {
          if (StringUtils.equals(arr1[1], text)) {
            newMember = v;
            return newMember;
          }
        }

      }

      // 2.扫描名称模式
      for (String v : concept.getEnumValues()) {
        String v2 = text;
        if (text.contains("|")) { // eg: x|y
          v2 = text.split("\\|")[1].trim();
        }

        if (v.contains("|")) {
          if (v2.equals(v.split("\\|")[1].trim())) {
            newMember = v;
            return newMember;
          }
        }
      }

      // 3.扫描'|'后的名称包含及范围模式
      for (String v : concept.getEnumValues()) {
        // In pass three, an enumeration value without '|' ends the search at once and the text is
        // returned unchanged.
        if (!v.contains("|")) {
          log.info("分类标准枚举值定义中没有'|',name" + concept.getQName());
          return text;
        }

        String valueName = v.split("\\|")[1];
        if (text.contains(valueName)) {
          return v;
        }

        // 未找到, 则扫描范围模式(含%)
        if (valueName.contains("≥") || valueName.contains(">")
            || valueName.contains("≤") || valueName.contains("<")) {
          // A percentage range needs numeric text: "35" becomes 0.35 before StrUtils.isInRange
          // tests it, and text that is not a number skips that value.
          if (valueName.contains("%")) {
            // For percentage ranges the text must be a plain number; "15" becomes 0.15 before the
            // range test, and non-numeric text does not match this value.
            double percent;
            try {
              percent = Double.valueOf(text) * 0.01;
            } catch (NumberFormatException e) {
              continue;
            }
            if (StrUtils.isInRange(percent, valueName)) {
              return v;
            }
          } else if (StrUtils.isInRange(text, valueName)) {
            return v;
          }

        }
      }
    }

    // 4.都未命中, 则返回原值
    return newMember;
  }

  /**
   * Moves the item whose concept's local name equals the part after the colon of the primary
   * concept to the front of the children, so it is built first in each row; nothing changes if it
   * is already first.
   */
  private void moveKeyToFront(MapTuple t) {
    if (t.getPrimaryConcept() == null) {
      return;
    }
    String primaryConcept = t.getPrimaryConcept();
    for (int i = 0; i < t.getChildren().size(); i++) {
      IMapInfo child = t.getChildren().get(i);
      if (child.getMapType() == MapType.Item) {
        MapItem mapItem = (MapItem) child;
        QName conceptName = taxonomySet
            .getConcept(mapItem.getConcept()).getQName();
        String primaryName = primaryConcept.split(":")[1];
        if (primaryName.equals(conceptName.getLocalPart())) {
          if (i == 0) {
            return;
          } else {
            Collections.swap(t.getChildren(), i, 0);
            return;
          }
        }
      }
      if (i == t.getChildren().size()) {
        log.info("未找到主键元素,请先改tupleName:" + t.getName());
      }
    }
  }

  public UnitsRegistryPlugin getUnitsPlugin() {
    return unitsPlugin;
  }

  public void setUnitsPlugin(UnitsRegistryPlugin unitsPlugin) {
    this.unitsPlugin = unitsPlugin;
  }

  /**
   * Declares xmlns:prefix for each schema of the namespace, once per URI.
   */
  private void registerNamespace(String nsUri) {
    if (!processedSheets.contains(nsUri)) {
      XmlSchema[] schemas = taxonomySet.getSchemas(nsUri);
      if (schemas != null) {
        for (XmlSchema x : schemas) {
          String prefix = x.getPrefixOfNamespace(nsUri);
          if (!StringUtils.isEmpty(nsUri)) {
            instance2.setAttribute("xmlns:" + prefix, nsUri);
          }
        }
      }

      processedSheets.add(nsUri);
    }
  }

  /**
   * id is the cell address, with "_" as separator when the workbook counts as single-sheet. tag is
   * the mapping name. Both go in the builder's control namespace, which buildXbrl declares with
   * prefix gbc when control info is forced.
   */
  private void setFactAttributes(Fact fact, Range cell,
      IMapInfo mapping) {
    if (cell == null && fact == null) {
      return;
    }

    if (cell != null) {
      String id = "";
      if (!singleSheet) {
        id = net.obsavex.xbrl.excel.utils.ExcelUtils.GetAddressID(cell);
      } else {
        id = net.obsavex.xbrl.excel.utils.ExcelUtils.GetAddressID(cell,
            "_");
      }

      fact.setAttribute("id", "http://www.obsavex.net", id);
    }
    if (mapping != null) {
      fact.setAttribute("tag", "http://www.obsavex.net", mapping.getName());
    }
  }

  /**
   * Takes the attributes collected for the item and writes them on the fact. Each attribute name
   * maps through the setting's parameters to a prefix key and on to a namespace URI; the prefix is
   * declared on the instance when missing. Returns true when any attribute was written.
   */
  private boolean applyAttributes(Fact fact, MapItemType type) {
    boolean updated = false;
    Map<String, String> map = attributeBuilder.removeAttribute(type);
    if (map != null) {
      for (String name : map.keySet()) {
        String value = map.get(name);
        String key = (String) reportSetting.getParameter(name);
        String uri = null;
        if (key != null) {
          uri = (String) reportSetting.getParameter(key);
        }

        if (instance != null && uri != null
            && StringUtils.isEmpty(instance.getPrefixOfNamespace(uri))) {
          instance.setAttribute("xmlns:" + key, uri);
        }

        fact.setAttribute(name, uri, value);
        updated = true;
      }
    }

    return updated;
  }

  // ============================implement IXbrlBuilder
  // -------------------------- getters
  @Override
  public XmtTemplate getActiveTemplate() {
    return this.template;
  }

  
  @Override
  public Map<QName, List<Fact>> getAllFacts() {
    return factsByName;
  }

  @Override
  public WorkbookMapping getMapping() {
    return mapping;
  }

  // ================implement Xbrl builder
  @Override
  public XbrlStorage getStorage() {
    // Created on first use as an in-memory storage with a local zip base address.
    if (this.storage == null) {
      this.storage = XbrlStorage.createStorage(0,
          "http://zip.local/");
    }

    return this.storage;
  }

  void setStorage(XbrlStorage storage) {
    this.storage = storage;
  }

  @Override
  public Set<Fact> getInapplicableFacts() {
    return __inapplicableFacts;
  }

  @Override
  public TupleKey getTupleKey(ITuple tuple) {
    return null;
  }

  @Override
  public void sendMessage(XbrlMessage msg) {
    sendMessage(msg, true);
  }

  /**
   * Records messages of level Note and above into validateResult, adjusting their level first. The
   * threshold is tested on the incoming level, so a message lowered to Info below is still
   * recorded.
   */
  @Override
  public void sendMessage(XbrlMessage msg, boolean changeLevelFirst) {
    if (validateResult == null) {
      validateResult = new ValidateResult();
    }

    if (msg.getLevel().intValue() >= MsgLevel.Note.intValue()) {
      String id = msg.getId();
      String ruleItemId = null; // 信息项规则项对应映射树规则

      // 公式验证消息
      if ("90000".equals(id) || "90002".equals(id)
          || "Formula".equals(msg.getCatalog())) {
        // For formula messages, the tag is the rule id. Its single assertion set id is recorded as
        // a failed rule, and a complex rule from the mapping also records its rule item and sets
        // the message level.
        String ruleId = msg.getTag() instanceof String
            ? (String) msg.getTag()
            : null;
        if (!StringUtils.isEmpty(ruleId)) {
          // 判断断言集
          String t2 = this.getAssertionId(ruleId);
          if (!StringUtils.isEmpty(t2)) {
            validateResult.addErrorRule(t2, msg);
          }

          // 通过complexRule模式配置而来
          ComplexRule rule = findComplexRule(ruleId);
          if (rule != null) {
            if (!StringUtils.isEmpty(rule.getRuleItem())) {
              validateResult.addErrorRule(rule.getRuleItem(), msg);
            }

            MsgLevel msgLevel = rule.getMsgLevel();
            // In downgrade mode (changed), Prohibit and Critical become Warning; otherwise the
            // rule's configured level is applied.
            if (changeLevelFirst && changed) {
              switch (msg.getLevel()) {
              case Prohibit:
              case Critical:
                msgLevel = MsgLevel.Warning; // 关键错误也视为警告
                break;
              }
            }

            // 降级处理
            msg.setLevel(msgLevel);

            // 映射树规则项
            MapItemType t1 = (rule
                .getParent() instanceof MapItemType)
                    ? rule.getParent()
                    : null;
            if (t1 != null) {
              ruleItemId = t1.getName();
            }
          } else {
            // Without a mapped rule, the id prefix sets the level: GLOBAL_ERROR gives Error,
            // GLOBAL_WARN Warning, GLOBAL_NOTE Note, GLOBAL_INFO Info, GLOBAL_FATAL Fatal, and any
            // other id Warning.
            if (ruleId.startsWith("GLOBAL_ERROR")) {
              msg.setLevel(MsgLevel.Error);
            } else if (ruleId.startsWith("GLOBAL_WARN")) {
              msg.setLevel(MsgLevel.Warning);
            } else if (ruleId.startsWith("GLOBAL_NOTE")) {
              msg.setLevel(MsgLevel.Note);
            } else if (ruleId.startsWith("GLOBAL_INFO")) {
              msg.setLevel(MsgLevel.Info);
            } else if (ruleId.startsWith("GLOBAL_FATAL")) {
              msg.setLevel(MsgLevel.Fatal);
            } else {
              msg.setLevel(MsgLevel.Warning);
            }
          }
        } else {
          if (changeLevelFirst && changed) {
            msg.setLevel(MsgLevel.Warning);
          }

          // 针对计算而来的验证消息, 按断言ID前缀设置级别
          CalcDetail detail = msg.getTag() instanceof CalcDetail
              ? (CalcDetail) msg.getTag()
              : null;
          // Calculation messages carry a CalcDetail, and its assertion id prefix sets the level by
          // the same table, with no fallback level.
          if (detail != null
              && !StringUtils.isEmpty(detail.getAssertionId())) {
            String assertionId = detail.getAssertionId();
            if (assertionId.startsWith("GLOBAL_ERROR")) {
              msg.setLevel(MsgLevel.Error);
            } else if (assertionId.startsWith("GLOBAL_WARN")) {
              msg.setLevel(MsgLevel.Warning);
            } else if (assertionId.startsWith("GLOBAL_NOTE")) {
              msg.setLevel(MsgLevel.Note);
            } else if (assertionId.startsWith("GLOBAL_INFO")) {
              msg.setLevel(MsgLevel.Info);
            } else if (assertionId.startsWith("GLOBAL_FATAL")) {
              msg.setLevel(MsgLevel.Fatal);
            }
          }
        }
      } else {
        // Other messages are downgraded from Prohibit or Critical to Warning in downgrade mode,
        // except those of the REPORT catalog, which keep their level.
        if (changeLevelFirst && changed
            && !"REPORT".equals(msg.getCatalog())) {
          switch (msg.getLevel()) {
          case Prohibit:
          case Critical:
            msg.setLevel(MsgLevel.Warning);
            break;
          default:
            break;
          }
        }
      }

      if (validateResult != null) {
        validateResult.addError(msg, ruleItemId);
      }
    }
  }

  /**
   * Returns the assertion set id only when exactly one set matches the rule id; no set, several
   * sets, no formula context or an error all give null.
   */
  private String getAssertionId(String id) {
    if (formulaProcessContext == null)
      return null;

    try {
      AssertionSet[] all = formulaProcessContext.formula()
          .getAssertionSets(id);
      if (all == null)
        return null;

      if (all.length == 1) {
        AssertionSet s = all[0];
        return s.getId();
      }

      // 忽略多于1个断言集
      if (all.length > 1) {
        StringBuilder ids = new StringBuilder();
        for (AssertionSet s : all) {
          String t2 = s.getId();
          if (!StringUtils.isEmpty(t2)) {
            if (ids.length() > 0) {
              ids.append("|");
            }

            ids.append(t2);
          }
        }

        return null;
      }

    } catch (Throwable e) {
      // 未知异常
    }

    return null;
  }

  private ComplexRule findComplexRule(String id) {
    // Built in full on the first call. Each rule's parent is set to its item so sendMessage can
    // name the rule item; later changes to the mapping are not picked up.
    if (complexRules == null) {
      complexRules = new HashMap<String, ComplexRule>();
      if (mapping != null) {
        for (IMapInfo info : mapping.getAllMapping().values()) {
          if (!(info instanceof MapItem))
            continue;

          MapItem it = (MapItem) info;
          if (it == null || it.getComplexRules() == null)
            continue;

          for (ComplexRule rule : it.getComplexRules()) {
            String id2 = rule.getId();
            if (!StringUtils.isEmpty(id2)) {
              rule.setParent(it);
              complexRules.put(id2, rule);
            }
          }
        }
      }
    }

    return complexRules.get(id);
  }

  /**
   * Downgrade mode, set by validate and updateDegradeState; sendMessage uses it to lower Prohibit
   * and Critical messages to Warning.
   */
  boolean changed;

  // ------------------getter setter
  @Override
  public void setTaxonomySet(TaxonomySet dts) {
    taxonomySet = dts;
    _dts = dts;
  }

  @Override
  public XbrlUsage getXbrlUsage() {
    return null;
  }

  @Override
  public TaxonomySet getTaxonomySet() {
    // The value given to setTaxonomySet wins over the taxonomy set taken from the report.
    return _dts != null ? _dts : taxonomySet;
  }

  /**
   * Only items with at least one complex rule are cached.
   */
  protected void cacheRuleItem(MapItemType x) {
    if (x != null && x.getComplexRules() != null
        && x.getComplexRules().length > 0) {
      cachedRuleItems.add(x);
    }
  }
	String identifierScheme;
	String identifier;
	String currency = "CNY";

	
 
	/**
	 * Caches the complex-rule items of every sheet mapping.
	 */
	private void cacheSheetRules(WorkbookMapping mapping)
	{
        for(IMapInfo info : mapping.getSheetMappings())
        {
        	cacheChildRules(info);
        }
	}

	
	/**
	 * Depth-first walk that caches complex-rule items at every level below info.
	 */
	private void cacheChildRules(IMapInfo info)
	{
		if(info.getChildren() != null && info.getChildren().size() > 0)
		{
			for (IMapInfo child : info.getChildren()) 
			{
				if(child instanceof MapItemType)
				{
					MapItemType r = (MapItemType)child;
					if(r != null)
					  cacheRuleItem(r);
				}
				
				if(child.getChildren() != null)
					cacheChildRules(child);
			}
		}
	}

	
  
	void prepareMapping()
	{
		try {
			// Counts registered facts (total and per name) for a console line. It then caches rule
			// items, and creates the extend builder and its formula builder before building one
			// formula linkbase per sheet mapping.
			int n = 0;
			for(List<Fact> list : factsByName.values())
			{
				n += list.size();
			}
			
			System.out.println("fact count: "+n + " --> "+factsByName.size());
			
			if(mapping != null)
			{
				for(IMapInfo info : mapping.getSheetMappings())
		        {
		        	cacheChildRules(info);
		        }
			}
			
			// Creates the extend builder first so the formula builder exists before the rules are
			// built.
			getExtendBuilder();
			mapping.setTaxonomySet(instance.getOwnerDTS());
			getExtendBuilder().getFormulaBuilder();
        	
			for(IMapInfo info : mapping.getSheetMappings())
	        {
				buildFormulaLinkbase(info);
	        }
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds rules depth-first for items that contain a general rule or were cached by
	 * cacheChildRules.
	 */
	private void buildComplexRules(IMapInfo info)
	{
		if(info == null || info.getChildren() == null)
			return;
		
		for(IMapInfo child : info.getChildren())
		{
			MapItemType r = null;
			if(child instanceof MapItemType)
			{
                r = (MapItemType)child;
			}
			if(r != null && r.getComplexRules() != null && r.getComplexRules().length > 0)
			{
				if(r.containsGeneralRule() || this.cachedRuleItems.contains(r))
				 getExtendBuilder().buildRule(r);
			}
			
			if(child.getChildren() != null && child.getChildren().size() > 0)
				buildComplexRules(child);
		}
	}

	Linkbase buildFormulaLinkbase(IMapInfo info)
	{
        // The finally block clears the extend builder after every sheet mapping, even when the
        // linkbase is returned.
        buildComplexRules(info);	
        try
        {
        	return getExtendBuilder().getFormulaBuilder().getFormulaLinkbase();
        }
        catch (Exception e) {
			 e.printStackTrace();
        }
        finally
        {
        	getExtendBuilder().clear();
        }
        return null;
	}

	
	/**
	 * Chinese label plus value; values of 20 or more characters show their first 18 followed by
	 * "...".
	 */
	private String describeFact(Fact fact)
	{
		if(fact.getConcept() != null)
		{
			String name = XbrlHelper.getLabel(fact.getConcept(), instance2.getOwnerDTS(), LabelView.Label, "zh-CN");
			String v = fact.getInnerText();
			if(v.length() < 20)
			{
				name += " = " + v;
			}
			else
			{
				name += " = " + v.substring(0, 18)+"...";
			}
			return name;
		}

		return "";
	}

	/**
	 * Created on first use with the builder's taxonomy set and instance.
	 */
	public ExtendBuilder getExtendBuilder() {
		if(extendBuilder == null)
			extendBuilder = new ExtendBuilder(taxonomySet, this.instance, this);
		return extendBuilder;
	}

	void setExtendBuilder(ExtendBuilder extendBuilder) {
		this.extendBuilder = extendBuilder;
	}

	SimpleRuleExecutor getRuleExecutor() {

		// Created on first use; scenario conditions are copied from the process context only at
		// that time.
		if(this.ruleExecutor == null)
		{
			this.ruleExecutor = new SimpleRuleExecutor(this);
			if(this.processContext != null)
				this.ruleExecutor.setScenarioConditions(this.processContext.getScenarioCondition());
		}
		return ruleExecutor;
	}

	/**
	 * Validates the built instance. It reports duplicates, runs the identifier, length and
	 * repeated-name checks, and validates the instance with formulas off. When formulas exist and
	 * are enabled, it then runs the mapping formulas and any official template assertions. Finally
	 * it reports duplicates again and detaches the handler from the taxonomy chain.
	 */
	private void runValidation(ExcelProcessContext processContext) 
	{
		if(this.instance == null) {
			return;
		}

		// The passed context wins over the stored one, and validateResult comes from it, or a new
		// one is made, only when none exists yet.
		ExcelProcessContext context = processContext == null ? this.processContext : processContext;

		if(this.validateResult == null)
		{
			this.validateResult = context != null ? context.getValidateResult() : null;
		}
		if(this.validateResult == null)
			this.validateResult = new ValidateResult();
		this.validateResult.setStarted(true);

		if(extendBuilder != null)
		  extendBuilder.compileExtendedSchema();

		// The first duplicate report covers conflicts found while building, before formula
		// processing changes any values.
		reportDuplicates();
		XbrlLoader loader = XbrlLoader.create(this.report.getTaxonomySet());
		this.report.getTaxonomySet().getNameTable().setReadOnly(false);
		BuilderHandlerContext handler = new BuilderHandlerContext();
		// The first pass checks the instance only: calculation and formula validation are off, and
		// tuples are checked in optimized mode.
		handler.getOptions().setValidateCalculation(false);

		handler.setDefaultLang("zh-CN");
		handler.getOptions().setValidateFormula(false);//公式先不验证
		handler.getOptions().setValidateXmlAttributeValue(false);
		handler.getOptions().setTraceLoading(false);
		handler.getOptions().setAccelerateType(AccelarateTypes);
		handler.getOptions().setOptimizeTupleValidate(true);
		handler.getOptions().setValidateTupleModel(false);
		handler.getOptions().setLabelView(LabelView.Label);

		this.instance.getOwnerDTS().getHandlerContext();

		loader.setHandlerContext(handler);

		getRuleExecutor().checkLast();

        List<IMapInfo> list = new ArrayList<IMapInfo>();
		for (IMapInfo info : this.getMapping().getAllMapping().values()) {
			if(info.hasKeyAction(KeyActionType.NoAllowRepeat))
				list.add(info);
		}

		Map<IMapInfo, List<Fact>> map = new HashMap<IMapInfo, List<Fact>>();
		// Facts of each no-repeat tuple mapping are gathered when at least one carries that
		// mapping's tag; the whole concept list is stored, and checkDuplicateNames filters it by
		// tag again.
		for (IMapInfo item : this.getMapping().getNoAllowRepeatTuple()) {
            if(!(item instanceof MapConcept)) {
                continue;
            }
            String c = ((MapConcept)item).getConcept();
			XbrlConcept concept = this.instance2.getOwnerDTS().getConcept(c);
			if(concept == null) {
				continue;
			}

			List<Fact> facts = this.factsByName.get(concept.getQName());
			if(facts == null || facts.size() == 0)
				continue;

			for (Fact f : facts) {
                if(StringUtils.equals(f.getAttributeValue("tag", "http://www.obsavex.net"), item.getName())) {
                    if (!map.containsKey(item))
                        map.put(item, facts);
                }
			}

		}

		// Business checks run before instance validation, and their messages go through
		// sendMessage like the loader's.
		checkIdentifier();
		checkColumnLengths();

		checkDuplicateNames(map);
		resolveDuplicateFacts();

		loader.validateInstance(this.instance);

		boolean bValidateF = true;
		if(context != null) {
			bValidateF = context.isValidateFormula();
		}
		handler.getOptions().setValidateFormula(bValidateF);
		handler.getOptions().setIgnoreFormulaException(true);
		handler.getOptions().setTraceFormula(false);
		// Report types starting with "GB", or a template flag, ask the formula processor for
		// calculation detail on all facts.
		if(template != null && (template.getReportType().startsWith("GB") ||
				template.isOutputCalcDetailAllFacts())) {
			handler.getOptions().setOption("OUTPUT_CALC_DETAIL_ALL_FACTS", true);
		     
		}
		
		// Formulas run only when the extend builder holds some and formula validation is on.
		// Serial facts are moved to their create locations for the run and restored in the finally
		// block.
		if(extendBuilder != null && extendBuilder.isContainFormula() && bValidateF) {
			try {
				if(factLocations != null) {
					for(FactLocation fl : factLocations.values()) {
						fl.GotoCreateLocation();
					}
				}

				instance.getOwnerDTS().setHandlerContext(handler);
				this.formulaProcessContext = new ProcessContext(instance.getOwnerDTS());

				FormulaProcessor fp = new FormulaProcessor(this.formulaProcessContext);
				// External parameters are copied first; request values are added under fixed
				// parameter names: disclosure date (repaired through DataFixer when not valid),
				// bond codes split on '|', and period code and name as single strings.
				Map<QName, ItemSequence> param = mergeParams(new HashMap<QName, ItemSequence>(),
						context != null ? context.getFormulaParams() : null);

				if(context != null && context.getValidateRequest() != null) {
					try {
						if(!StringUtils.isEmpty(context.getValidateRequest().getDisclosureDate())) {
							SingleMoment date = null;
							String val = context.getValidateRequest().getDisclosureDate();
							if(DataFixer.isValiateDate(val))
								date = SingleMoment.date(Date.parseDate(val));
							else {
								val = DataFixer.fixDateValue(val);
								if(DataFixer.isValiateDate(val))
									date = SingleMoment.date(Date.parseDate(val));
							}

							if(date != null)
							  param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosureDate"), new ResultSequence(date));
						}

						String codes = context.getValidateRequest().getBondCodes();
						if(StringUtils.isNotEmpty(codes)) {
							String[] values = StringUtils.split(codes, "|");
							if(values != null) {
								ResultSequence val = new ResultSequence();
								for(String s : values) {
									val.addItem(new SingleString(s));
								}

								param.put(IQName.get("http://www.sse.com.cn/cbm", "bondCodes"), val);
							}
						}

						codes = context.getValidateRequest().getDisclosurePeriodCode();
						if(StringUtils.isNotEmpty(codes)) {
							SingleString[] values = new SingleString[1];
							values[0] = new SingleString(codes);
							ResultSequence val = new ResultSequence();
							for(SingleString s : values) {
								val.addItem(s);
							}

							param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosurePeriodCode"), val);
						}

						codes = context.getValidateRequest().getDisclosurePeriodName();
						if(StringUtils.isNotEmpty(codes)) {
							SingleString[] values = new SingleString[1];
							values[0] = new SingleString(codes);
							ResultSequence val = new ResultSequence();
							for(SingleString s : values) {
								val.addItem(s);
							}

							param.put(IQName.get("http://www.sse.com.cn/cbm", "disclosurePeriodName"), val);
						}
					}
					catch (Throwable e)
					{
						log.error("bind request params:", e);
					}
				}

				fp.process(this.instance,  param);
                this.formulaProcessContext.clear();

                FormulaBuilder formulaBuilder = this.getExtendBuilder().getFormulaBuilder();
                //公布公式检查
                if(formulaBuilder != null && formulaBuilder.getUsedAssertionIds() != null && formulaBuilder.getUsedAssertionIds().size() > 0 )
				{
					// When template assertions were reused, a second processor runs only those ids
					// against the official taxonomy, with a cloned formula context and the period
					// date parameters added. Its handler is replaced and its context cleared
					// afterwards.
					TaxonomySet templateDTS = this.extendBuilder.getOfficialTaxonomySet();
					this.officialProcessContext = new ProcessContext(templateDTS);
					this.officialProcessContext.setHandlerContext(handler);
					this.officialProcessContext.setFormulaContext(templateDTS.getFormulaContext() != null?
							templateDTS.getFormulaContext().clone() : null);
					this.officialProcessContext.getHandlerContext().setDefaultLang("zh-CN");
					FormulaProcessor fp1 = new FormulaProcessor(this.officialProcessContext);
					formulaBuilder.addPeriodDateParameters(param);
                    fp1.process(this.instance, formulaBuilder.getUsedAssertionIds(), param);


					StringBuilder sb = new StringBuilder();
					sb.append("[").append(this.getDefaultIdentifier()).append(" ").append(this.template.getReportType());
					sb.append(" ").append(this.getPeriodEndDate()).append("]");
					sb.append(" Reuse template formula: ").append(formulaBuilder.getUsedAssertionIds().size());
					log.info(sb.toString());
					this.officialProcessContext.setHandlerContext(new HandlerContext());
					this.officialProcessContext.clear();
                }

			} catch (Throwable e) {
				log.error(e.getMessage());
			}
			finally
			{
				if(factLocations != null) {
					for(FactLocation fl : factLocations.values()) {
						fl.GotoTarget();
					}
				}
			}
		}

		// Second duplicate report, for conflicts left after formula processing.
		reportDuplicates();

		// Detaches the handler from every taxonomy set in the base chain and from each one's
		// process context, so they no longer refer to this builder.
		TaxonomySet taxonomySet1 = this.instance.getOwnerDTS();
		while (taxonomySet1 != null)
		{
			taxonomySet1.setHandlerContext(null);

			ProcessContext pctt = taxonomySet1.getProcessContext();
			if(pctt != null)
				pctt.setHandlerContext(null);

			taxonomySet1 = taxonomySet1.getBaseTaxonomySet();
		}
	}

    /**
     * Copies each external sequence item by item into a new ResultSequence, which reads the
     * external sequence to its end; a null external map returns the original unchanged.
     */
    private Map<QName, ItemSequence> mergeParams(Map<QName, ItemSequence> original, Map<QName, ItemSequence> external)
	{
		if(external == null)
			return original;
		if(original == null)
			original = new HashMap<>();
		for(Map.Entry<QName, ItemSequence> e : external.entrySet()) {
			ResultSequence seq = new ResultSequence();
			ItemSequence ss = e.getValue();
			try {
				while (ss.moveToNextItem())
				{
					seq.addItem(ss.getCurrentItem());
				}
			}
			catch (EvaluationException e1)
			{
				e1.printStackTrace();
			}
			original.put(e.getKey(), seq);
		}
		return original;
	}

	/**
	 * Extension point called by runValidation before instance validation; here it does nothing.
	 */
	protected void resolveDuplicateFacts() {
	}

	void reportDuplicates()
	{
		// Some conflicts are not reported. String values that match once HTML is turned to text
		// and all whitespace removed are skipped. Numeric duplicates are skipped when every
		// non-empty value parses to zero, so "0" and "0.00" stay silent, while "1,000" and "0" are
		// reported; a value that does not parse counts as non-zero.
		for(DuplicateItem duplicateItem : this._duplicateItems.values()) {
			Set<String> values = duplicateItem.getDistictValues();

			MapItemType mapInfo = duplicateItem.getMapInfo() instanceof MapItemType ?
					(MapItemType) duplicateItem.getMapInfo() : null;
			if(mapInfo != null && duplicateItem.getConcept() != null) {
				if(duplicateItem.getConcept().isStringItem())
				{
                    Set<String> sets = new HashSet<>();
					for(String v : values)
					{
						sets.add(CLRString.trimAll(Html2Text.toText(v)));
						if(sets.size() > 1)
							break;
					}
					if(sets.size() == 1 )
						continue;
				}
				if(duplicateItem.getConcept().isSimpleNumeric())
				{
					boolean found = false;
					for(String v : values) {
                        if(StringUtils.isEmpty(v))
                            continue;
						Decimal dv = Decimal.parse(StringUtils.replace(v, ",", ""));
						if(dv == null || BigDecimal.ZERO.compareTo(dv) != 0) {
							found = true;
							break;
						}
					}

					//重复值全部为0时不报告
					if(!found)
						continue;
				}
			}

			// The message names the mapping, or else the concept label plus "@" and the period,
			// followed by each distinct value, for example "“X”出现2个不同取值，1、2。".
			String mapInfoName = null;
			if(duplicateItem.getMapInfo() != null)
				mapInfoName = duplicateItem.getMapInfo().toString();

			if(StringUtils.isEmpty(mapInfoName)) {
				XbrlConcept concept = duplicateItem.getFirstFact().getConcept();

				mapInfoName = getLabel(getTaxonomySet(), concept);

				Context context = duplicateItem.getFirstFact().getContext();
				if(context != null) {
					Pair pp = context.getPeriodDuration();
					mapInfoName += "@" + (String)pp.getValue();
				}
			}


            StringBuilder sb = new StringBuilder();
			sb.append("“").append(mapInfoName).append("”出现").append(duplicateItem.getDistinctValueCount()).append("个不同取值，");
			int idx = 0;
			for(String v : values)
			{
				sb.append(v).append(++idx == values.size() ? "。" : "、");
			}

			String msgText = sb.toString();
			XbrlMessage msg = new XbrlMessage("DUPLICATE", msgText, MsgLevel.Error, null);
			msg.setTag(duplicateItem);
			sendMessage(msg);


			duplicateItem.PostClear();
		}
	}

	
	
	/**
	 * Turns a 1-based column number into letters, or null for 0 and below. For 28: s = 27 gives
	 * remainder 1, 'B', and 27 − 1 = 26, then 26 / 26 = 1. The next pass decrements s to 0, giving
	 * 'A', so the result is "AB"; 26 gives "Z" and 27 gives "AA".
	 */
	private String toColumnName(int col)
	{
	  if(col <= 0)
		  return null;
	  
	  int r;
	  int s;
	  
	  int b = 26;
	  String cols = "";
	  s = col - 1;
	  while(true)
	  {
		  if(cols.length() > 0)
			  --s;
		  r = s % b;
		  cols = (char)(65 + r) + cols;
		  s -= r;
		  s /= 26;
		  
		  if(s <= 0)
			  break;
	  }
	  
	 return cols;
	}

	
	/**
	 * Does nothing once downgrade mode is on, or without a server context and template. A report
	 * type in the server's downgrade list turns it on. A template check of True or False then
	 * overrides, and False turns it off again.
	 */
	void updateDegradeState()
	{
		if(changed)
			return ;
		
		if(this.serverContext != null)
		{
		   if(this.template != null)
		   {
			  String[] degrades = this.serverContext.getRunningParams().getDowngradeReportTypes();
			  String rpt = this.template.getReportType();
			  if(!StringUtils.isEmpty(rpt)) {
				  boolean b = ArrayUtils.contains(degrades, rpt);
				  if(b) {
					  changed = true;
				  }
			  }
			   
			   if(this.template.getDegradeCheck() != BooleanEnum.None)
			   {
				   switch (this.template.getDegradeCheck()) {
				   case True:
					   changed = true;
					   break;
				   case False:
					   changed = false;
					   break;
				   }
			   }
		   }
		}
		
	}
	int idCounter;

	/**
	 * The request's downgrade flag is applied first. When formulas are validated, rules are cached
	 * and built for every sheet mapping and compiled into the formula linkbase; on Windows the
	 * compiled linkbase is then loaded into the taxonomy by its URI. runValidation follows, and
	 * the result always ends with a data response.
	 */
	void validate(ExcelProcessContext param) {
		if (param == null || param.getValidateRequest() == null) {
			updateDegradeState();
		}
		else {
			changed = param.getValidateRequest().isDowngradeVerify();
			updateDegradeState();
		}

		try {
			if (this.mapping != null && (param == null || param.isValidateFormula())) {
				mapping.setTaxonomySet(_dts);

				for (IMapInfo map : mapping.getSheetMappings()) {
					this.cacheChildRules(map);
					this.buildComplexRules(map);
				}

				try {
					this.getExtendBuilder().getFormulaBuilder()
							.compileFormulas();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				this.getExtendBuilder().clear();
				if (SystemUtils.IS_OS_WINDOWS) {
					String formulaFile = this.extendBuilder.getFormulaBuilder().getLinkbaseUri();
					this.getTaxonomySet().getDocument(formulaFile);
				}
			}
			this.runValidation(param);
		}
		catch (Exception er) {
			er.printStackTrace();
		}
		finally {
			if (this.validateResult.getDataResponse() == null) {
				this.validateResult.setDataReponse(new org.xbrl.word.common.protocol.WdDataResponse());
			}
		}
	}

	/**
	 * Removes id from every registered fact except those whose id starts with "f", the ids that
	 * processFact gives facts referenced by "ST=" comments.
	 */
	void removeFactIds() {
		for (List<Fact> facts : this.factsByName.values()) {
			for (Fact item : facts) {
				String id = item.getId();
				if (!StringUtils.isEmpty(id) && "f".equals(id.subSequence(0, 1)))
					continue;
				item.removeAttributeNode(QNameConstants.id);
			}
		}
	}

	/**
	 * 清除gbc标签属性
	 * */
	void removeTagAttributes() {
		// Removes the control attributes (tag, other tags, cell id, scale reference) from every
		// registered fact, and ids except those starting with "f"; the document is marked modified
		// first so saveInstance writes it.
		if (this.instance == null)
			return;
		this.instance.getOwnerDocument().setModified(true);
		for (List<Fact> list : this.factsByName.values()) {
			for (Fact item : list) {
				if (item.getAttributeValue(ReportConstants.obsavexTag) != null) {
					item.removeAttributeNode(ReportConstants.obsavexTag);
					item.removeAttributeNode(ReportConstants.gbcOtherTags);
				}
				item.removeAttributeNode(ReportConstants.gbcId);
				item.removeAttributeNode(ReportConstants.gbcScaleRef);
				String id = item.getId();
				if (!StringUtils.isEmpty(id) && "f".equals(id.subSequence(0, 1)))
					continue;
				item.removeAttributeNode(QNameConstants.id);
			}
		}
	}

	/**
	 * 获取需要删除的文档实例
	 * @return IXbrlDocument集合
	 * */
	private List<IXbrlDocument> getRemovableDocuments() {
		boolean replaceHref = false;
		List<IXbrlDocument> documents = new ArrayList<IXbrlDocument>();
		// 目标架构
		XbrlSchema targetSchema = this.getExtendBuilder().getTargetSchema();

		// Applies when official schemas are configured and the target extension schema exists but
		// declares no elements. The instance's single schemaRef must point at the target schema;
		// it is then replaced by refs to each official schema, and the target schema plus the
		// extend builder's removable files are returned. Any official href that is not a schema
		// leaves everything unchanged.
		if (this.getExtendBuilder().getOfficialSchemas() != null
				&& this.getExtendBuilder().getOfficialSchemas().length > 0) {
			if (targetSchema == null || targetSchema.getElements().size() == 0) {
				List<?> schemaRefs = this.instance2.elements(QNameConstants.schemaRef);
				if (schemaRefs.size() == 1 && schemaRefs.get(0) instanceof SchemaRef) {
					SchemaRef schemaRef = (SchemaRef) schemaRefs.get(0);
					if (targetSchema == null || !schemaRef.getAbosoluteHref().equals(targetSchema.getBaseURI())) {
						return documents;
					}

					List<XbrlSchema> officialSchemaList = new ArrayList<XbrlSchema>();
					for (String href : this.getExtendBuilder().getOfficialSchemas()) {
						IXbrlDocument document = this._dts.getDocument(href);
						if (!(document instanceof XbrlSchema))
							return documents;
						officialSchemaList.add((XbrlSchema) document);
					}

					replaceHref = true;
					for (XbrlSchema document : officialSchemaList) {
						SchemaRef newRef = this.instance2.createSchemaRef(document.getBaseURI());
						this.instance2.insertBefore(newRef, schemaRef);
					}
					this.instance2.removeChild(schemaRef);
					documents.add(targetSchema);
				}
			}
		}
		if (replaceHref) {
			for (String url : this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument document = this._dts.getDocument(url);
				if (document != null) {
					documents.add(document);
				}
			}
		}

		return documents;
	}

	/**
	 * 保存实例文档
	 * */
	boolean saveInstance(String path, String entryName, boolean force) {
		// Removes the entries of dropped documents, then writes the instance as path + "/" +
		// entry. Every other taxonomy document whose local path lies under path is written too.
		// Writing happens only when forced or modified, and the modified flag is cleared
		// afterwards. An IO error writing any of them gives false.
		if (StringUtils.isEmpty(path))
			return false;

		List<IXbrlDocument> removeDocs = this.getRemovableDocuments();
		for (IXbrlDocument document : removeDocs) {
			try {
				this.getStorage().removeEntry(document.getBaseURI());
			}
			catch (IOException er) {
				er.printStackTrace();
			}
		}

		if (StringUtils.isEmpty(entryName)) {
			entryName = "instance.xbrl";
		}
		this.savedPath = path + "/" + entryName;

		try {
			if (force || this.instance2.getOwnerDocument().isModified()) {
				this.getStorage().putEntry(this.savedPath, this.instance2.getOwnerDocument());
				this.instance2.getOwnerDocument().setModified(false);
			}
		}
		catch (IOException er) {
			er.printStackTrace();
			return false;
		}

		for (IXbrlDocument document : this.getTaxonomySet().getDocuments()) {
			if (removeDocs.contains(document))
				continue;
			String localPath = HttpUtility.toLocalPath(document.getDocUri());
			if (localPath.startsWith(path)) {
				try {
					if (force || document.isModified()) {
						this.getStorage().putEntry(document.getBaseURI(), document);
						document.setModified(false);
					}
				}
				catch (IOException er) {
					er.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	// 校验同一组时期下Fact名称不能重复
	void checkDuplicateNames(Map<IMapInfo, List<Fact>> groupbyRule) {
		// Within each no-repeat mapping, only facts still in the document and tagged with that
		// mapping are compared; a trimmed text that appears again raises a Warning on that fact,
		// so "A", "B", "A" warns once.
		for (Map.Entry<IMapInfo, List<Fact>> entry : groupbyRule.entrySet()) {
			List<String> names = new ArrayList<String>();
			for (Fact fact : entry.getValue()) {
				if (fact != null && fact.isRooted() && StringUtils.equals(
						fact.getAttributeValue("tag",
								"http://www.obsavex.net"),
						entry.getKey().getName())) {
					if (fact != null && !names.contains(fact.getInnerText().trim())) {
						names.add(fact.getInnerText().trim());
					}
					else if (fact != null && names.contains(fact.getInnerText().trim())) {
						XbrlMessage msg = new XbrlMessage("COMMON",
								"“" + getLabel(fact) + "”同一组时期下，名称不可重复，请重新填写:" + fact.getInnerText().trim(),
								MsgLevel.Warning, null);
						msg.setTargetFact(fact);
						this.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Returns the first Chinese label with the standard role or no role, using the fact's DTS or
	 * else the builder's; falls back to the prefixed name.
	 */
	public String getLabel(Fact fact) {
		XbrlConcept concept = fact.getConcept();
		if (concept != null) {
			TaxonomySet ownerDTS = fact.getOwnerDTS();
			if (ownerDTS == null)
				ownerDTS = this._dts;
			List<Label> labels = (List<Label>) (List) concept.getLabels(ownerDTS);
			for (Label label : labels) {
				String lang = label.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					String role = label.getRole();
					if (!StringUtils.isEmpty(role) && !"http://www.xbrl.org/2003/role/label".equals(role)) {
						continue;
					}
					return label.getInnerText();
				}
			}
		}
		return fact.getPrefixedName();
	}

	/**
	 * Reads config.ini from the template folder and keeps the reader once loaded; a missing file
	 * or a failed load gives null, and the load is tried again on the next call.
	 */
	IniReader loadConfig() {
		if (this.configReader != null)
			return this.configReader;
		if (this.template == null)
			return null;
		// 模板路径
		String path = StorageGate.makePath(this.template.getTemplateFullPath(this.processContext), "config.ini");
		if (!new File(path).exists())
			return null;
		try {
			this.configReader = new IniReader(path);
		}
		catch (Exception er) {
		}
		return this.configReader;
	}

	/**
	 * 核对Excel中所填写的公司代码
	 * */
	void checkIdentifier() {
		// The common/identifier setting lists concepts separated by '|'. The check passes when any
		// non-empty value of those facts equals the default identifier. Otherwise, if any value
		// was seen, a Fatal REPORT message lists them joined by 、. The report year is checked
		// afterwards against common/reportYear.
		try {
			IniReader ini = this.loadConfig();
			if (ini == null)
				return;
			String identifierTags = ini.getValue("common", "identifier");
			String reportYear = ini.getValue("common", "reportYear");

			if (StringUtils.isEmpty(identifierTags))
				return;

			String defaultIdentifier = this.getDefaultIdentifier();
			String excelCodes = null;
			boolean passed = false;

			for (String tag : StringUtils.split(identifierTags, '|')) {
				XbrlConcept concept = this._dts.getConcept(tag);
				if (concept == null)
					continue;
				List<Fact> facts = this.factsByName.get(concept.getQName());
				if (facts == null)
					continue;
				for (Fact fact : facts) {
					String value = fact.getInnerText().trim();
					if (StringUtils.isEmpty(value))
						continue;
					excelCodes = excelCodes == null ? value : excelCodes + "、" + value;
					if (StringUtils.equals(value, defaultIdentifier)) {
						passed = true;
						break;
					}
				}
				if (passed)
					break;
			}
			if (!passed && excelCodes != null) {
				String desc = "Excel报告属性（或参数传递）中公司代码（" + defaultIdentifier + "）和Excel中所填写公司代码（" + excelCodes
						+ "）不一致。";
				XbrlMessage msg = new XbrlMessage("REPORT", desc, MsgLevel.Fatal, null);
				this.sendMessage(msg);
			}
			this.checkReportYear(reportYear, this.getReportPeriod());
		}
		catch (Throwable er) {
			er.printStackTrace();
		}
	}

	/**
	 * 获取报告期末日期，并记下其中的年份
	 */
	String getReportPeriod() {
		// As a side effect, fiscalPeriodEnd becomes the four-character year of the end date, such
		// as "2016", and getPeriodStartDate returns that stored value from then on.
		String date = this.periodEndDate;
		if (!StringUtils.isEmpty(date)) {
			fiscalPeriodEnd = date.substring(0, 4);
		}
		return date;
	}

	/**
	 * Compares the first four characters of each year fact, with whitespace removed (so "2016年度"
	 * gives "2016"), against the end date's year. The first match passes; otherwise a Fatal
	 * message tagged with the last fact seen lists the years found.
	 */
	private void checkReportYear(String reportYears, String reportEnd) {
		if (StringUtils.isEmpty(reportYears))
			return;
		try {
			String[] ss = StringUtils.split(reportYears, '|');
			reportEnd = reportEnd.substring(0, 4);

			boolean passed = false;
			String excelCodes = null;
			Fact tag = null;

			for (String item : ss) {
				XbrlConcept concept = instance2.getOwnerDTS().getConcept(item);
				if (concept == null)
					continue;
				QName key = concept.getQName();
				if (key == null)
					continue;
				if (!factsByName.containsKey(key))
					continue;
				List<Fact> fList = factsByName.get(key);
				for (Fact fact : fList) {
					String value = CLRString.trimAll(fact.getInnerText());
					if (StringUtils.isEmpty(value))
						continue;
					value = value.substring(0, Math.min(value.length(), 4));

					excelCodes = excelCodes == null ? value : excelCodes + "、" + value;
					tag = fact;
					if (StringUtils.equals(value, reportEnd)) {
						passed = true;
						break;
					}
				}
				if (passed)
					break;
			}

			if (!passed && excelCodes != null) {
				String desc = "Excel报告属性（参数传递）中报告年份(" + reportEnd + ")和Excel中所填写报告年份(" + excelCodes + ")不一致。";
				XbrlMessage msg = new XbrlMessage("REPORT", desc, MsgLevel.Fatal, null);
				msg.setTag(tag);
				this.sendMessage(msg);
			}
		}
		catch (Exception ex) {
			XbrlBuilder.log.error("年度比较", ex);
		}
	}

	/**
	 * 核对数据库字段长度
	 * */
	void checkColumnLengths() {
		// Compares fact values with the database column sizes in the template's store metadata.
		// Strings longer than the column raise a warning. For numbers, integer digits plus decimal
		// digits, capped at the allowed decimals, must fit: length 10 with 2 decimals makes
		// "123456789.123" count 9 + 2 = 11, a warning, and three decimals raise a second warning.
		try {
			if (this.template == null)
				return;
			StoreMeta meta = this.template.getStoreMeta(this.processContext);
			if (meta == null || meta.getStoreDates() == null || meta.getStoreDates().size() == 0)
				return;
			TaxonomySet taxonomySet = instance2.getOwnerDTS();

			for (StoreMeta storeDate : meta.getStoreDates()) {
				if (StringUtils.isEmpty(storeDate.getConcept()) || storeDate.getTypeLength() <= 0)
					continue;
				XbrlConcept concept = taxonomySet.getConcept(storeDate.getConcept());
				if (concept == null)
					continue;
				QName qName = concept.getQName();
				List<Fact> facts = this.factsByName.get(qName);
				if (facts == null)
					continue;
				boolean isString = concept.isStringItem();
				boolean simpleNumeric = concept.isSimpleNumeric();
				for (Fact fact : facts) {
					String value = fact.getInnerText();
					if (value != null)
						value = value.trim();
					if (value == null || StringUtils.isEmpty(value))
						continue;
					if (isString) {
						if (storeDate.getTypeLength() == -1 || storeDate.getTypeLength() >= value.length())
							continue;
						XbrlMessage msg = new XbrlMessage("SELECT_VALUE", "“" + this.getLabel(fact)
								+ "”的内容长度超过数据库指定长度(" + storeDate.getTypeLength() + ")",
								MsgLevel.Warning, null);
						msg.setTargetFact(fact);
						this.sendMessage(msg);
					}
					else {
						if (simpleNumeric && storeDate.getTypeLength() > 0) {
							String[] values = StringUtils.split(value, '.');
							int digitsPos = values[0].length();
							int decimalPos = values.length == 2 ? values[1].length() : 0;
							if (decimalPos > storeDate.getTypeDecimals())
								decimalPos = storeDate.getTypeDecimals();
							if (digitsPos + decimalPos > storeDate.getTypeLength()) {
								XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
										"“" + this.getLabel(fact) + "”的内容长度超过数据库指定长度("
												+ storeDate.getNumberLength() + ")" + value, MsgLevel.Warning, null);
								msg.setTargetFact(fact);
								this.sendMessage(msg);
							}
							if (values.length == 2) {
								if (values[1].length() > storeDate.getTypeDecimals()) {
									XbrlMessage msg = new XbrlMessage("SELECT_VALUE",
											"“" + this.getLabel(fact) + "”的小数位数超过数据库指定长度("
													+ storeDate.getNumberLength() + ")" + value,
											MsgLevel.Warning, null);
									msg.setTargetFact(fact);
									this.sendMessage(msg);
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable er) {
			XbrlBuilder.log.error("compare db col length", er);
		}
	}

	@Override
	public CellValue getCellValue(String sheetNo, XdmElement holder, RangeControl code) {
		// A holder without an id, other than the instance, gets "T" plus a counter as id. The
		// tagged value is first looked up in the group named by sheetNo, then the holder's own
		// group is asked.
		if (holder != null && StringUtils.isEmpty(holder.getAttributeValue(QNameConstants.id))
				&& holder != this.instance) {
			String id = "T" + (++this.idCounter);
			holder.setAttribute(QNameConstants.id, id);
		}
		if (code != null) {
			CellValue value = this.lookupCellValue(sheetNo, code.getTag());
			if (value != null)
				return value;
		}
		if (holder != null)
			return this.getCellValue(holder.getAttributeValue(QNameConstants.id), sheetNo, holder);
		return null;
	}
    private static final char DEFAULT_SEPARATOR = '、';


    /**
     * Finds or creates the value group of an element. Elements other than the instance and
     * documents get a "T" id if they have none. The instance maps to rootGroup. A new group copies
     * its nearest ancestor group, found recursively, and records that group's id as parentId.
     */
    private ValueGroup resolveGroup(XdmElement node) {
        if (node == null)
            return null;
        String id = node.getAttributeValue(QNameConstants.id);
        if (StringUtils.isEmpty(id) && node != instance && !((Object) node instanceof XdmDocument)) {
            id = "T" + (++idCounter);
            node.setAttribute(QNameConstants.id, id);
        }

        if (node == instance) { // root
            return rootGroup;
        } else {// child
            ValueGroup existingGroup = groupsById.get(id);
            if (existingGroup != null) {
                return existingGroup;
            }
            // 追溯到根
            ValueGroup g = resolveGroup(node.getParent());
            if (g != null) {
                ValueGroup newGroup = new ValueGroup(g);
                newGroup.setId(id);
                newGroup.setParentId(g.getId());
                groupsById.put(id, newGroup);
                return newGroup;
            }
            return null;
        }
    }

    Fact findFact(MapItemType field) {
        // Only fields outside tuples are looked up. Their workbook range is built through
        // createFact, so the fact is merged and registered like any imported cell.
        if (!field.isTupleChild(true, true)) {
            {
                Range range = getRange(this.dataWorkbook, field.getName());
                if(range !=null)
                	return createFact(range, field, this.mapping, instance);
            }
        }

        return null;
    }

    /**
     * 报表动态数据项填值时调用
     *
     * @param gid   概念或记录的唯一标识
     * @param name  数据项的Id或Name
     * @param group 概念或记录的Xml数据源
     * @return 数据项的值，未找到时返回 null
     */
    public CellValue getCellValue(String gid, String name, XdmElement group) {
        // Answers a value for a named field within a group. In order: cached and chained values, a
        // child fact of the group tagged with the name, the field's own workbook cell, and finally
        // registered facts of its concept, narrowed to the one nearest the group. Every answer is
        // cached in the group's otherValues.
        if (gid == null)
            gid = "";

        ValueGroup ag = groupsById.get(gid);
        if (ag != null) {
            CellValue cv = findCellValue(ag, name);
            if (cv != null) {
                return cv;
            }
        }
        if (ag == null) {
            resolveGroup(group);
            ag = groupsById.get(gid);
        }

        IMapInfo mapField = mapping.getMapping(name);

        // 字段属于当前分组的概念：从分组元素的子事实中取值
        if (ag != null && (mapField != null) && (mapField.getParent() != null) && (mapField.getParent() instanceof MapConcept) && (((MapConcept) mapField.getParent()).getConcept()).equals(group.getPrefixedName())) {
            // The field belongs to the group's own concept, so the value comes from the group's
            // child fact tagged with this field name.
            XdmNode child = group.getFirstChild();
            while (child != null) {
                if (child instanceof Fact) {

                    Fact fact = (Fact) child;
                    if (fact != null && name != null && name.equals(fact.getAttributeValue(ReportConstants.obsavexTag))) {
                        ScaleCellValue cv2 = new ScaleCellValue();
                        cv2.setName(name);
                        cv2.setValue(fact.getInnerText());
                        cv2.setScale(fact.getInnerText());
                        cv2.setGroupId(gid);
                        if (ag.otherValues == null) {
                            ag.otherValues = new HashMap<String, CellValue>();
                        }
                        ag.otherValues.put(name, cv2);
                        return cv2;
                    }
                }
                child = child.getNextSibling();
            }

        }

        if (ag != null && mapField != null && (mapField instanceof MapItemType)) {
            MapItemType field = (MapItemType) mapField;
            XbrlConcept urConcept = instance2.getOwnerDTS().getConcept(field.getConcept());
            if (urConcept != null) {
                // The range-based lookup applies only to fields outside any tuple and without a
                // parent concept; results are cached per group in otherValues keyed by field
                // name.
                if (StringUtils.isEmpty(field.getParentConcept()) && !(field.getParent() instanceof MapTuple)) {
                    if (ag.otherValues == null) {
                        ag.otherValues = new HashMap<String, CellValue>();
                    }
                    CellValue cv = ag.otherValues.get(name);
                    if (cv == null) {
                        // 第一种：按字段在工作簿中的区域查找事实
                        String value = null;
                        Fact fact = findFact(field);
                        if (fact != null)
                            value = fact.getInnerText();
                        // When the cell merged into a fact of another mapping, the sub item
                        // recorded for this field gives the field's own value.
                        if (fact != null && !StringUtils.equals(fact.getAttributeValue(ReportConstants.obsavexTag), field.getName())) {
                            DuplicateItem item = _duplicateItems.get(fact);
                            if (item != null) {
                                for (DuplicateSubItem sub : item.getSubItems()) {
                                    if (StringUtils.equals(sub.getObsavexTag(), field.getName())) {
                                        value = sub.getInnerText();
                                        break;
                                    }
                                }
                            }
                        }
                        if (!StringUtils.isEmpty(value)) {
                            ScaleCellValue cv2 = new ScaleCellValue();
                            cv2.setName(name);
                            cv2.setValue(value);
                            cv2.setScale(value);
                            cv2.setGroupId(gid);
                            ag.otherValues.put(name, cv2);
                            return cv2;
                        }
                    }

                    if (cv != null) {
                        return cv;
                    }
                }
                QName qname = urConcept.getQName();
                // 第二种：按概念名查找事实
                List<Fact> facts = factsByName.get(qname);

                // An empty registry entry makes collectFacts try to build the fact from the
                // field's range.
                if (facts == null || facts.size() == 0) {
                    // 未找到时重新收集
                    facts = collectFacts(qname, name, field, group);
                }
                if (facts != null && facts.size() > 1) {
                    facts = new ArrayList<Fact>(facts);

                    List<Fact> matchedFacts = new ArrayList<Fact>();
                    // Among several facts, those tagged with this name are kept when the group is
                    // the instance; fields with axis values must also produce the same contextRef.
                    if (group != null && group == instance) {
                        for (Fact f : facts) {
                            String tag = f.getAttributeValue(ReportConstants.obsavexTag);
                            if (tag != null && tag.contains(name)) {
                                if (field.getAxisValues() != null && field.getAxisValues().size() > 0) {
                                    String context = getContextBuilder(getMapping()).build(f.getConcept(), field);
                                    if (StringUtils.equals(context, f.getContextRef())) {
                                        matchedFacts.add(f);
                                    }
                                } else {
                                    matchedFacts.add(f);
                                }
                            }
                        }
                    }


                    // Fall back to the nearest fact when the tag/context match is not exactly one:
                    // walk up from the group element and keep the first fact whose parent is that
                    // ancestor. A copy of the list from factsByName is narrowed, so the registry
                    // keeps all facts of the concept.
                    if(matchedFacts.size()!=1)
                    {
                        // Otherwise the search walks up from the group element and keeps the first
                        // fact whose parent is the nearest ancestor.
                        Fact closestFact=null;
                        // 从分组元素开始逐层向上追溯：
                        for(XdmElement parent=group; parent!=null ;parent=parent.getParent())
                        {
                            // 是否存在于facts中
                            for(Fact n: facts)
                            {
                                if(n.getParent()==parent){
                                    closestFact=n;
                                    break;
                                }
                            }
                            if(closestFact!=null)
                                break;
                        }
                        if(closestFact instanceof Fact)
                        {
                            facts.clear();
                            facts.add(closestFact);
                        }
                    }
                    else
                    {
                        // 仅1个匹配的
                        facts.clear();
                        facts.add(matchedFacts.get(0));
                    }
                }

                if (facts != null && facts.size() > 0) {
                    Fact f = facts.get(0);

                    // A fact directly under the element with id gid is preferred; otherwise an
                    // answer is given only when exactly one fact is left.
                    XdmElement context = StringUtils.isEmpty(gid) ? instance2 : instance2.getOwnerDocument().getElementById(gid);
                    if (context != null) {
                        for (Fact k : facts) {
                            if (k.getParent() == context) {
                                f = k;
                                ScaleCellValue cv2 = new ScaleCellValue();
                                cv2.setName(name);
                                cv2.setValue(f.getInnerText());
                                cv2.setScale(f.getInnerText());
                                cv2.setGroupId(gid);
                                if (ag.otherValues == null) {
                                    ag.otherValues = new HashMap<String, CellValue>();
                                }
                                ag.otherValues.put(name, cv2);
                                return cv2;
                            }
                        }
                    }
                    if (facts.size() == 1) {
                        ScaleCellValue cv2 = new ScaleCellValue();
                        cv2.setName(name);
                        cv2.setValue(f.getInnerText());
                        cv2.setScale(f.getInnerText());
                        cv2.setGroupId(gid);
                        if (ag.otherValues == null) {
                            ag.otherValues = new HashMap<String, CellValue>();
                        }
                        ag.otherValues.put(name, cv2);
                        return cv2;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Builds a fact from the field's workbook range when one exists; the result is read back from
     * factsByName, so the returned list depends on createFact having registered the new fact
     * there, and may be null.
     */
    List<Fact> collectFacts(QName qName, String name, MapItemType field, XdmElement group) {
        Range range = null;
        Fact fact = null;

        range = getRange(dataWorkbook, name);
        boolean bFound = false;
        if (bFound == false) {
            bFound = false;

            if (field.getParent() instanceof MapTuple && group instanceof Fact) {
                Fact element = group instanceof Fact ? (Fact) group : null;
                MapTuple tuple = field.getParent() instanceof MapTuple ? (MapTuple) field.getParent() : null;
                if (element != null && tuple != null && element.isTuple() && StringUtils.equals(element.getPrefixedName(), tuple.getConcept())) {
                    log.error("未实现，有问题.");
                }
            }
        }
        if (bFound == false) {
            if (range != null) {
                bFound = true;
                fact = createFact(range, field, field.getOwnerDocument(), null);
            } else {
                log.error(name + " -> " + field.toString() + " ContentControl not found.");
            }
        }
        return factsByName.get(qName);
    }


    private boolean matchesValue(Fact fact, String value, XbrlConcept concept, MapItemType field) {
        // Tells whether the cell's original text agrees with the fact's value. For numeric
        // concepts the text must be a decimal number or "true". For combo boxes and radio buttons,
        // values must match after all whitespace is removed, with some accepted pairs: 1 with 元 or
        // 股, CNY with 人民币, false with 否, true with 是, and built-in scale options by translation.
        // Other controls always match.
        if (concept.isSimpleNumeric()) {
            if (StringHelper.isDecimal(value.trim()) || "true".equals(value))
                return true;
            else
                return false;
        }
        switch (field.getControlType()) {
            case Combobox:
            case Radio:
                String factValue = fact.getInnerText();
                if (!CLRString.trimAll(factValue).equals(CLRString.trimAll(value))) {
                    // 货币
                    if ("1".equals(factValue) && ("元".equals(value) || "股".equals(value))) {
                        return true;
                    }
                    if ("CNY".equals(factValue) && "人民币".equals(value)) {
                        return true;
                    }
                    if ("false".equals(factValue) && "否".equals(value) || "true".equals(factValue) && "是".equals(value)) {
                        return true;
                    }
                    String ops = field.getSelectOptions();
                    if ("_buildInScales".equals(ops))
                    {
                        XmtSelect select = template.getOptions().getSelectById(field.getSelectOptions());
                        if(select!=null)
                        {
                            String opValue=select.getValue(value);
                            if(StringUtils.equals(opValue, factValue))
                            {
                                return true;
                            }
                        }
                    }
                    
                    
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    public static String formatToken(String value) {
        // Collapses each run of whitespace to one space and trims, so "a  b\n c" becomes "a b c";
        // text with no whitespace is returned as it is.
        if (CLRString.indexOfAny(value, CLRString.whitespaceChars) < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (String k : StringUtils.split(value.trim(), " \t\n\r")) {
            if (k.length() == 0) {
                continue;
            }
            sb.append(k).append(" ");
        }
        value = sb.toString();
        sb.setLength(0);
        value = CLRString.trim(value);
        return value;
    }

    // 去掉括号中的内容，按分隔符拆分后去掉冒号前缀，再以顿号连接

    public static String formatEntityName(String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        char sp = DEFAULT_SEPARATOR;
        // Full-width brackets are made ASCII, then each "(...)" pair is cut out repeatedly; an
        // unmatched '(' stops the loop, so "甲公司（北京）、乙公司" becomes "甲公司、乙公司".
        value = StringUtils.replace(value, "（", "(");
        value = StringUtils.replace(value, "）", ")");
        int index = value.indexOf("(");

        while (index != -1) {
            int index2 = value.indexOf(")", index + 1);
            if (index2 <= index)
                break;
            value = value.substring(0, index) + value.substring(index2 + 1);
            index = value.indexOf("(");
        }
        // Splits on spaces, full-width spaces, newlines, commas, 、 and semicolons; a label before
        // ':' or '：' is dropped, so "简称：甲" becomes "甲". Empty tokens and two fixed exchange names
        // are skipped, and the rest are joined with 、.
        String[] tokens = StringUtils.split(value, " \u3000\n\r，,、；\t;；");

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < tokens.length; i++) {

            String token = tokens[i];
            index = token.indexOf(":");
            if (index != -1) {
                tokens[i] = token.substring(index + 1).trim();
            } else {
                index = token.indexOf("：");
                if (index != -1) {
                    tokens[i] = token.substring(index + 1).trim();
                }
            }

            String item = tokens[i];

            if (StringUtils.isEmpty(item) || "银行间市场".equals(item) || "上海证券交易所".equals(item))
                continue;

            list.add(item);

        }

        return StringUtils.join(list.toArray(new String[0]), sp);
    }

	String currentText;

	/**
	 * Shared buffer for trim and trimNumber.
	 */
	StringBuilder buffer = new StringBuilder();

	/**
	 * Removes whitespace at both ends as CLRString defines it, returning the source itself when
	 * nothing was removed and "" for null.
	 */
	public String trim(String source) {
		if (source == null)
			return "";
		buffer.setLength(0);
		buffer.append(source);

		for (int i = buffer.length() - 1; i > -1; i--) {
			if (CLRString.isWhitespace(buffer.charAt(i)))
				buffer.delete(i, i + 1);
			else
				break;
		}

		while (buffer.length() > 0) {
			if (CLRString.isWhitespace(buffer.charAt(0)))
				buffer.delete(0, 1);
			else
				break;
		}

		if (buffer.length() == source.length())
			return source;
		return buffer.toString();
	}

	/**
	 * Removes whitespace anywhere in the text, not only at the ends, so "1 234 " becomes "1234".
	 */
	public String trimNumber(String source) {
		if (source == null)
			return "";
		buffer.setLength(0);
		buffer.append(source);

		for (int i = buffer.length() - 1; i > -1; i--) {
			if (CLRString.isWhitespace(buffer.charAt(i)))
				buffer.delete(i, i + 1);
		}

		if (buffer.length() == source.length())
			return source;
		return buffer.toString();
	}

	/**
	 * Finishes a newly kept fact: marks cell text that does not match the value, enforces the
	 * length limit, and writes the priority attribute. It then registers the fact or merges it
	 * with an equal-context duplicate, recording conflicts in _duplicateItems. Returns the
	 * surviving fact.
	 */
	private Fact processFact(Fact fact, MapItemType map, XbrlConcept concept, Range range, String lcid) {
		// 错误内容，用注释标记
		if (!StringUtils.isEmpty(lcid) && fact.getParent() != null) {
			// Cell text that does not match the value is kept as an "ST=<id> text" comment after
			// the fact; the fact gets an id "f" plus a counter, which removeFactIds keeps. Text
			// ending in '-' or containing "--" is not written as a comment.
			if (!matchesValue(fact, lcid, concept, map)) {
				String comment = CLRString.trim(lcid);
				if (!StringUtils.isEmpty(comment) && !comment.endsWith("-") && !comment.contains("--")) {
					String id = fact.getId();
					if (StringUtils.isEmpty(id)) {
						fact.setId(id = "f" + String.valueOf(++idCounter));
					}
					XdmComment c = fact.getOwnerDocument().createComment("ST=" + id + " " + comment);
					fact.getParent().insertAfter(c, fact);
				}
			}
		}

		boolean in_p = inProcess;
		inProcess = false;
		int p = 0;
		if (map != null) {
			// A MaxLength key code trims the value and raises an Error when it is still too long,
			// quoting the label and the first 24 characters.
			int maxLength = Int32.parse(map.getKeyCode(KeyActionType.MaxLength), 0);
			if (maxLength > 0) {
				String text = fact.getInnerText();
				String trimText = CLRString.trim(text);
				if (!StringUtils.equals(trimText, text)) {
					fact.setInnerText(trimText);
					text = trimText;
				}
				if (text.length() > maxLength) {
					String caption = null;
					if (concept != null)
						caption = XbrlHelper.getStandardLabel(_dts, concept, "zh-CN");
					if (StringUtils.isEmpty(caption))
						caption = StringUtils.isEmpty(map.getLabel()) ? fact.getPrefixedName() : map.getLabel();
					text = formatToken(text);
					String excerpt = text.substring(0, Math.min(24, text.length()));
					sendMessage(new XbrlMessage("XBRL", caption + "不能超过" + maxLength + "个字:" + excerpt + "...",
							MsgLevel.Error, fact), false);
				}
			}

			p = map.getContentPriority();
			if (p != 0)
				fact.setAttribute(ReportConstants.obsavexPriority, Integer.toString(p));
		}
		// A nil numeric fact must not carry decimals.
		if (concept != null && concept.isSimpleNumeric() && fact.isNil()) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}
		// Facts of serial concepts in the target schema are tracked so runValidation can move them
		// to their create location during formula processing.
		if (map != null && map.isSerialConcept() && concept.getSchema() == getExtendBuilder().getTargetSchema()) {
			FactLocation locat = new FactLocation();
			locat.setTargetFact(fact);
			factLocations.put(fact, locat);
		}
		boolean fisnil = fact.isNil();
		// A duplicate has the same name, the same parent and an equal context, and for numeric
		// concepts an equal unit as well.
		Fact dup = findDuplicate(fact);
		if (dup == null) { // 新增
			registerFact(fact);
			if (dirty2 && (map.hasSimpleRules())) {
				fact.setAttribute("tag", "http://www.obsavex.net", map.name);
			}
			// A new fact is checked against the item's simple rules, and a key item (pickName) is
			// handed to the process context's KeyContent, whose warning, if any, is sent.
			if (map.hasSimpleRules()) {
				// 按预定义的简单规则校验
				try {
					RangeControl rc = new RangeControl(range, map);
					getRuleExecutor().check(map, fact, rc);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// 关键数据（pickName）交给处理上下文的 KeyContent
			KeyContent keyContent = processContext != null ? processContext.getKeyContent() : null;
			if (keyContent != null && !StringUtils.isEmpty(map.getPickName())) {
				keyContent.setXbrlBuilder(this);
				String message = keyContent.addKeyValue(map, fact, range);
				if (message != null)
					sendMessage(new XbrlMessage("REPORT", message, MsgLevel.Warning, fact));
			}
		} else { // 重复事实，可能有两次不同内容
			// The existing fact has a value and the new one does not: the new one is only recorded
			// as a sub item and removed.
			if (fact.isNil() && !dup.isNil()) {
				// 此事实没有值，要放到序列项生成专门的注释供人工确认
				DuplicateItem ud = _duplicateItems.get(dup);
				if (ud == null) {
					ud = new DuplicateItem(dup, map);
					_duplicateItems.put(dup, ud);
				}
				ud.getSubItems().add(new DuplicateSubItem(fact));
				if ((fact.getParent() != null))
					fact.getParent().removeChild(fact);
				mergeOtherTags(dup, fact);
			} else if (dup.isNil()) { // 原事实没有值，用此事实代替

				// 空值，没有其他信息来源则丢弃
				if (fisnil && StringUtils.isEmpty(fact.getAttributeValue("sourceText", "http://www.obsavex.net"))) {
					// Both nil, and the new fact has no source text: it is simply dropped.
					if (fact.getParent() != null) {
						fact.getParent().removeChild(fact);
					}
				} else {
					if (fact.getParent() != null)
						fact.getParent().removeChild(fact);
					mergeOtherTags(dup, fact);
					// The existing fact is nil: it takes the new text, nil state and decimals, and
					// a non-empty new value is also recorded as a sub item.
					String newValue = fact.getInnerText();
					if (map.hasSimpleRules()) {
						try {
							RangeControl rc = new RangeControl(range, map);
							getRuleExecutor().check(map, fact, rc);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					if (!StringUtils.equals(newValue, "") && !StringHelper.isEqualNumber(newValue, "")) {
						DuplicateItem ud = _duplicateItems.get(dup);
						if (ud == null) {
							ud = new DuplicateItem(dup, map);
							_duplicateItems.put(dup, ud);
						}
						ud.getSubItems().add(new DuplicateSubItem(fact));
					}

					dup.setInnerText(newValue);
					dup.setNil(fisnil);
					dup.setDecimals(fact.getDecimals());
				}
			} else { // 重复项
				// Both have values. Equal text needs nothing more; otherwise priorities or
				// precision decide which value stays and whether the conflict is recorded.
				boolean equalValue = StringUtils.equals(fact.getInnerText(), dup.getInnerText());
				if (!equalValue) {
					if (map.hasSimpleRules()) {
						try {
							RangeControl rc = new RangeControl(range, map);
							getRuleExecutor().check(map, fact, rc);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					int dup_p = 0;
					String attr = dup.getAttributeValue(ReportConstants.obsavexPriority);
					if (!StringUtils.isEmpty(attr)) {
						dup_p = Int32.parse(attr, 0);
					}
					String dupVal = trim(dup.getInnerText());
					String val = trim(fact.getInnerText());

					// Different priorities: the higher one is stored. The conflict is recorded for
					// monetary items or a CMP key code unless NO_CMP is set. The new value is
					// taken when the comparator finds the same value and prefers the new one, or
					// when the values differ, the new fact has higher priority and is non-empty.
					if (dup_p != p) {
						dup.setAttribute(ReportConstants.obsavexPriority, Integer.toString(Math.max(dup_p, p)));
						itemComparator.compare(concept, dup, fact);
						if (!map.hasKeyCode(KeyActionType.Dummy, "NO_CMP")) {
							if (map.hasKeyCode(KeyActionType.Dummy, "CMP")
									|| (concept != null && concept.isMonetaryItem())) {
								// 存在历史的差异内容需要输出
								if (!itemComparator.isSameValue()) {
									DuplicateItem ud = _duplicateItems.get(dup);
									if (ud == null) {
										ud = new DuplicateItem(dup, map);
										_duplicateItems.put(dup, ud);
									}
									ud.getSubItems().add(new DuplicateSubItem(fact));
								}
							}
						}

						if ((itemComparator.isSameValue() && itemComparator.isSelectNew())
								|| (!itemComparator.isSameValue() && dup_p < p && !StringUtils.isEmpty(val))) {
							// 复制前次的内容，使用新值
							dup.setInnerText(fact.getInnerText());
							String para = fact.getDecimals();
							if (!StringUtils.isEmpty(para))
								dup.setDecimals(para);
							para = fact.getUnitRef();
							if (!StringUtils.isEmpty(para))
								dup.setUnitRef(para);
						}

					} else if (!dupVal.equals(val)) {
						// Equal priority and an existing value that is only whitespace: the new
						// value is taken, with its decimals for numeric facts.
						if (StringUtils.isEmpty(trimNumber(dupVal))) {
							// 新值有效
							dup.setInnerText(fact.getInnerText());
							if (concept != null && concept.isNumeric()) {
								dup.setDecimals(fact.getDecimals());
							}
						} else {
							if (concept != null && concept.isNumeric()) {
								// Numeric values are compared at the coarser precision. With
								// existing "1234.56" and new "1234.6" (inferred decimals 2 and 1),
								// rounding half-up to 1 decimal gives 1234.6, so nothing is
								// recorded. Reversed, the finer "1234.56" replaces "1234.6"
								// together with its decimals.
								int dupValDec = dup.inferredDecimals();
								int valDec = fact.inferredDecimals();
								if (dupValDec == valDec) {
									String dupV = Fact.getDecimalRoundedValue(dup.getInnerText(), dupValDec);
									String v = Fact.getDecimalRoundedValue(fact.getInnerText(), dupValDec);
									if (!StringUtils.equals(dupV, v)) {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}

								} else if (dupValDec > valDec) {
									String dupV = Fact.getDecimalRoundedValue(dupVal, valDec);
									if (!StringUtils.equals(dupV, val)) {
										try {
											BigDecimal d1 = new BigDecimal(dupVal);
											d1 = d1.setScale(valDec, RoundingMode.HALF_UP);
											BigDecimal d2 = new BigDecimal(val);
											if (d1.compareTo(d2) == 0) {
												// 大精度转后等于低精度值
												dupV = val;
											}
										} catch (NumberFormatException e) {
										}
									}
									if (!dupV.equals(val)) {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}
								} else {
									String v = Fact.getDecimalRoundedValue(val, dupValDec);
									if (!StringUtils.equals(v, dupVal)) {
										try {
											BigDecimal d1 = new BigDecimal(val);
											d1 = d1.setScale(dupValDec, RoundingMode.HALF_UP);
											BigDecimal d2 = new BigDecimal(dupVal);
											if (d1.compareTo(d2) == 0) {
												// 大精度转后等于低精度值
												v = dupVal;
											}
										} catch (NumberFormatException e) {
										}
									}
									if (v.equals(dupVal)) {
										// 需要取大精度值
										dup.setInnerText(fact.getInnerText());
										dup.setDecimals(fact.getDecimals());
									} else {
										DuplicateItem ud = _duplicateItems.get(dup);
										if (ud == null) {
											ud = new DuplicateItem(dup, map);
											_duplicateItems.put(dup, ud);
										}
										ud.getSubItems().add(new DuplicateSubItem(fact));
									}
								}
							} else {
								int addDup = 1;
								try {
									// Two non-numeric values both marked as footnotes are joined
									// with 、 instead of being reported as a conflict.
									boolean dupTag = "true".equals(dup.getAttributeValue(ReportConstants.obsavexFootnote));
									boolean factTag = "true".equals(fact.getAttributeValue(ReportConstants.obsavexFootnote));

									if (dupTag && factTag) {
										dup.setInnerText(dupVal + "、" + val);
										addDup = 0;
									}
								} catch (Exception e) {
									log.error("get footnote attibute true or false", e);
								}
								if (addDup == 1) {
									DuplicateItem ud = _duplicateItems.get(dup);
									if (ud == null) {
										ud = new DuplicateItem(dup, map);
										_duplicateItems.put(dup, ud);
									}
									ud.getSubItems().add(new DuplicateSubItem(fact));
								}
							}
						}
					}
				}
				// 重复项
				appendOtherTag(dup, fact);
				// The new fact's tag is kept on the surviving one (appendOtherTag and
				// mergeOtherTags) before the new fact is removed.
				if ((fact.getParent() != null))
					fact.getParent().removeChild(fact);
				mergeOtherTags(dup, fact);
			}
		}

		// Split items are applied to the surviving fact under its current parent.
		Fact tf = dup == null ? fact : dup;
		// 拆分事实值
		if (map.hasKeyAction(KeyActionType.SplitItemValues)) {
			applySplitItemValues(range, tf, tf.getParent(), map);
		}
		return tf;
	}

	/**
	 * Returns the first registered fact of the same name and parent whose dimensional context
	 * equals the fact's, with an equal unit also required for numeric concepts; null when none.
	 */
	Fact findDuplicate(Fact fact) {
		Fact factType = null;
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list != null && !list.isEmpty()) {
			XbrlConcept concept = null;
			for (Fact old : list) {
				if (old != null) {
					if (fact != old && old.getParent() == fact.getParent() && old.XdtEqual(fact)) {
						if (concept == null)
							concept = fact.getConcept();
						if (concept != null && concept.isNumeric()) {
							if (old.UEqual(fact)) {
								factType = old;
								break;
							}
						} else {
							factType = old;
							break;
						}
					}
				}
			}
		}
		return factType;
	}

	/**
	 * Adds the new fact's tag to the surviving fact's other-tag list, separated by '|', unless the
	 * text already contains it.
	 */
	private void appendOtherTag(Fact dup, Fact fact) {
		if (dup == null || fact == null)
			return;
		String newTag = fact.getAttributeValue(ReportConstants.obsavexTag);
		if (StringUtils.isEmpty(newTag))
			return;

		String oldOthr = dup.getAttributeValue(ReportConstants.gbcOthr);
		if (StringUtils.isEmpty(oldOthr)) {
			dup.setAttribute(ReportConstants.gbcOthr, newTag);
		} else {
			if (!oldOthr.contains(newTag)) {
				dup.setAttribute(ReportConstants.gbcOthr, oldOthr + "|" + newTag);
			}
		}
	}

	/**
	 * Appends the new fact's tag, and the other tags it already carried, to the surviving fact's
	 * other-tags attribute; the same tag as the survivor's own is skipped.
	 */
	private void mergeOtherTags(Fact dup, Fact fact) {
		if (dup == null || fact == null)
			return;
		String newTag = fact.getAttributeValue(ReportConstants.obsavexTag);
		if (StringUtils.isEmpty(newTag))
			return;
		if (newTag.equals(dup.getAttributeValue(ReportConstants.obsavexTag)))
			return;

		String oldTags = dup.getAttributeValue(ReportConstants.gbcOtherTags);
		String newTags = fact.getAttributeValue(ReportConstants.gbcOtherTags);

		String val = StringUtils.isEmpty(oldTags) ? newTag : oldTags + "|" + newTag;
		if (!StringUtils.isEmpty(newTags))
			val += "|" + newTags;
		dup.setAttribute(ReportConstants.gbcOtherTags, val);
	}
}
