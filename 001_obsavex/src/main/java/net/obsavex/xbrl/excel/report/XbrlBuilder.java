package net.obsavex.xbrl.excel.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.SimpleRuleExecutor;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.BaseRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.ItemComparator;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.SheetInfo;
import net.obsavex.xbrl.io.XbrlStorage;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.Internal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.util.IniReader;

import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.api.util.time.Duration;
import system.qizx.xdm.IQName;
import system.xmlmind.util.ArrayUtil;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {

	// Walks the cells of one repeated block of a for-each mapping.
	class ForEachCursor {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan;
		int columnSpan;
		MapTuple mapTuple;
		ForEach forEach;
		WorkbookMapping mapping;
		List<Fact> facts;
		XlRangeContext rangeContext;
		Range currentRange;
		int index;

		/**
		 * Returns null when either the row or the cell was never created in the sheet, so callers
		 * must handle gaps inside a block.
		 */
		private Range getCellRange(int rowIndex, int columnIndex) {
			Row row = sheet.getRow(rowIndex);
			if (row != null) {
				Cell cell = row.getCell(columnIndex);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		// a block taller than one row and at most one column wide repeats sideways
		private boolean stepsByRow() {
			if (rowSpan > 1) {
				if (columnSpan > 1) {
					return true;
				}
				return false;
			}
			return true;
		}

		/**
		 * Offsets are relative to the block's top-left cell. The block index is then added along
		 * the repeat direction. For example, with the block at row 5, column 2, rowSpan 1 and
		 * index 3, offset (0, 0) lands on row 8, column 2.
		 */
		Range getOffsetRange(int rowOffset, int columnOffset) {
			int rowIndex = xlRange.getRowIndex() + rowOffset;
			int columnIndex = xlRange.getColIndex() + columnOffset;
			if (!stepsByRow()) {
				columnIndex += index * columnSpan;
			} else {
				rowIndex += index * rowSpan;
			}
			return getCellRange(rowIndex, columnIndex);
		}
	}

	private static class ValueGroup extends CellGroup {
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> cellValues = new HashMap<String, net.obsavex.xbrl.excel.utils.CellValue>();
		Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
		Fact fact;
		String text;

		/**
		 * Without a source group this is the root, with an empty id and no other properties.
		 */
		ValueGroup(CellGroup group) {
			if (group != null) {
				setConceptName(group.getConceptName());
				setGroupType(group.getGroupType());
				setId(group.getId());
				setName(group.getName());
				setParentId(group.getParentId());
				setAction(group.getAction());
			} else {
				setId("");
			}
		}

		/**
		 * Only groups of type "tuple" report a concept name. All others give "".
		 */
		String tupleConceptName() {
			if ("tuple".equals(getGroupType())) {
				return getConceptName();
			}
			return "";
		}

		void putValue(net.obsavex.xbrl.excel.utils.CellValue value) {
			cellValues.put(value.getName(), value);
		}
	}

	static class IndexedMergedRange extends MergedRange {
		final int firstRow;
		final int lastRow;
		final int firstColumn;
		final int lastColumn;

		IndexedMergedRange(Cell firstCell, Cell lastCell, int firstRow, int lastRow, int firstColumn, int lastColumn) {
			super(firstCell, lastCell);
			this.firstRow = firstRow;
			this.firstColumn = firstColumn;
			this.lastRow = lastRow;
			this.lastColumn = lastColumn;
		}

		@Override
		public int getRowIndex() {
			return firstRow;
		}

		@Override
		public int getColumnIndex() {
			return firstColumn;
		}

		/**
		 * Bounds are inclusive, so rows 3 to 5 give a count of 3.
		 */
		@Override
		public int getRowCount() {
			return lastRow - firstRow + 1;
		}

		@Override
		public int getColumnCount() {
			return lastColumn - firstColumn + 1;
		}
	}

	private class BuilderHandlerContext extends HandlerContext {
		/**
		 * Routes handler messages to the owning builder so they share one message stream.
		 */
		public void sendMessage(XbrlMessage xbrlMessage) {
			XbrlBuilder.this.sendMessage(xbrlMessage);
		}
	}

	static class FactMatch {
		String key;
		String value;
		String text;
		XbrlConcept concept;
		Fact fact;
		Fact otherFact;
		boolean matched;
	}

	public static EnumSet<AccelerateType> AccelarateTypes = EnumSet.of(AccelerateType.CopyRelationshipSet,
			AccelerateType.NoPresentationLinkProcess, AccelerateType.NoReferenceLinkProcess,
			AccelerateType.NoRelationshipSetPostProcess, AccelerateType.NoGenericLinkChildValidate);

	protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();
	private ProcessContext officialProcessContext;
	private boolean saveControlInfo;
	private WorkbookMapping mapping;
	private TaxonomySet taxonomySet;
	private ExcelReport report;
	private ReportSetting reportSetting;
	private ProcessContext contextProcess;
	private boolean built = false;
	private Map<String, Unit> unitsById;
	private ValueGroup rootGroup = new ValueGroup(null);
	private Map<String, ValueGroup> groupsById = new HashMap<String, ValueGroup>();
	private XbrlStorage storage;
	private ProcessContext formulaProcessContext;
	private Map<String, ComplexRule> complexRules;
	private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();
	private SimpleRuleExecutor ruleExecutor;
	private boolean inProcess;

	boolean enabled;
	ExcelProcessContext excelContext;
	ServerContext serverContext;
	Repository repository;
	protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();
	HashSet<QName> conceptQNames = new HashSet<QName>();
	String priorDurationContextId;
	String priorInstantContextId;
	String openingInstantContextId;
	String periodStartDate;
	QName currencyQName;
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

		public CellValue evaluate(Cell cell) {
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
	 * Concept types treated as integers. A type missing from this list would not be handled as an
	 * integer item.
	 */
	List<Integer> integerItemTypes = Arrays.asList(new Integer[] { ConceptType.IntegerItem.value(),
			ConceptType.IntItem.value(), ConceptType.LongItem.value(), ConceptType.ShortItem.value(),
			ConceptType.NegativeIntegerItem.value(), ConceptType.NonNegativeIntegerItem.value(),
			ConceptType.NonPositiveIntegerItem.value(), ConceptType.PositiveInteger.value(),
			ConceptType.UnsignedIntItem.value(), ConceptType.UnsignedLongItem.value(),
			ConceptType.UnsignedShortItem.value() });
	/**
	 * Accepts both the ASCII and the full-width semicolon, as well as '|'.
	 */
	static final String SEPARATORS = ";\uff1b|";
	XmtTemplate template;
	private int currentIndex;
	int offset;
	private static final Logger logger = LoggerFactory.getLogger(XbrlBuilder.class);
	boolean validating;
	ValidateResult validateResult;
	private ExtendBuilder extendBuilder;
	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();
	int counter;
	static final String WHITESPACE = " \t\n\r";
	StringBuilder comparatorBuffer = new StringBuilder();
	private ItemComparator itemComparator = new ItemComparator(comparatorBuffer);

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

	/**
	 * A null instance gets an empty fact map, so later lookups by name never see a null map.
	 */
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
	private Map<QName, List<Fact>> factsByName;

	private boolean outputZero = true; // 默认输出0元素
	private boolean overrideXbrlValue = true; // 默认覆盖xbrl数据
	private boolean overrideExcelValue = false; // 默认不覆盖外部数据

	private IniReader configReader;
	Collection<String> pendingNames;

	private boolean ignoreFromSheet;

	private String defaultIdentifier;
	private String defaultScheme;
	private String periodEndDate;

	String currentName;

	private ContextBuilder contextBuilder;

	private Workbook workbook3;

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

	String durationContextId;
	String instantContextId;

	/**
	 * Unlike normalizeDate, '/' is not treated as a separator here.
	 */
	static String[] splitDateParts(String k) {

		k = StringUtils.replace(k, "年", "-");
		k = StringUtils.replace(k, "月", "-");
		k = StringUtils.replace(k, "日", "");
		k = StringUtils.replace(k, ".", "-");
		k = StringUtils.replace(k, "－", "-");
		k = k.trim();
		int z = -1;
		// Strings longer than ten characters are scanned from the end. Chinese numerals are turned
		// into their digits and any other non-digit, non-dash character is removed. Going
		// backwards keeps the remaining indexes valid while deleting.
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

		// A single run of digits with no separators is split by hand. The first four characters
		// become the year and the next one or two become the month. Anything after the month, such
		// as the day, is dropped.
		String[] parts = StringUtils.split(k, '-');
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
					// A leading month digit of 2 to 9 can only be a one-digit month, so "20163"
					// gives month "03".
					if (z >= 2) {
						mm = padLeft(mm, 2);
						yyyymmdd = yyyymmdd.substring(1);
						parts = (String[]) ArrayUtil.append(parts, mm);
					} else {
						if (z != -1) {
							mm = yyyymmdd.substring(0, 2);
							z = parseIntOrNegative(mm);
							// If the two leading digits form a month of 12 or less, both are
							// taken, so "201612" gives "12". Otherwise only one digit is taken, so
							// "201615" gives "01".
							if (z <= 12) {
								mm = padLeft(mm, 2);
								yyyymmdd = yyyymmdd.substring(2);
								parts = (String[]) ArrayUtil.append(parts, mm);
							} else {
								mm = yyyymmdd.substring(0, 1);
								mm = padLeft(mm, 2);
								yyyymmdd = yyyymmdd.substring(1);
								parts = (String[]) ArrayUtil.append(parts, mm);
							}
						}

					}
				}

			}
		}
		// Whatever is left is still padded, with the year to four digits and the rest to two.
		// Callers such as completeDate fill in the missing month or day.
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
	 * Returns yyyy-MM-dd, or null when the text does not yield exactly three parts, when the year
	 * is longer than four digits, or when the result does not parse as a date. For example,
	 * "2016/1/5" gives "2016-01-05".
	 */
	static String normalizeDate(String k) {

		k = StringUtils.replace(k, "年", "-");
		k = StringUtils.replace(k, "月", "-");
		k = StringUtils.replace(k, "日", "");
		k = StringUtils.replace(k, ".", "-");
		k = StringUtils.replace(k, "/", "-");

		k = StringUtils.replace(k, "－", "-");

		k = k.trim();
		// Any eight-character string is taken as yyyyMMdd, so "20161231" gives "2016-12-31".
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
				// padLeft only adds zeros. A year part longer than four characters keeps its
				// length and is rejected here.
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
	 * Any failure, including null or non-numeric text, gives -1. Callers treat -1 as "not a
	 * number", although a parsed "-1" is indistinguishable from it.
	 */
	static int parseIntOrNegative(String s) {
		try {
			return Integer.valueOf(s);
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * The position in this list is the digit value, because findNumeralIndex returns the index.
	 * Reordering the entries would change the parsed digits.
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
	 * The entries run from largest to smallest, and the two-character names such as "万亿" come
	 * before the single characters they contain.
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
	 * Returns the digit 0 to 9 for a matching numeral and -1 when none matches. Only whole-string
	 * matches count.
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
	 * Never truncates. Strings already at or over the requested length are returned unchanged.
	 */
	private static String padLeft(String k, int count) {
		for (int z = count - k.length(); z > 0; z--) {
			k = "0" + k;
		}
		return k;
	}

	/**
	 * Fills in a missing month or day. For a period start the fill is 01-01 or day 01. For a
	 * period end the fill is 12-31 or the last day of the month. Anything other than three parts
	 * after filling gives "".
	 */
	static String completeDate(String[] parts, boolean isBegin) {

		if (isBegin) {
			if (parts.length == 1) {
				parts = (String[]) ArrayUtil.append(parts, new String[] { "01", "01" });
			} else if (parts.length == 2) {
				parts = (String[]) ArrayUtil.append(parts, "01");
			}
		} else {
			if (parts.length == 1) {
				parts = (String[]) ArrayUtil.append(parts, new String[] { "12", "31" });
			} else if (parts.length == 2) {
				//3月有31天 /4月有30天 /5月有31天/6月有30天/7月有31天/8月有31天/
				//9月有30天/10月有31天/11月有30天/12月有31天
				String last = null;
				// An unparsable month gives -1, which falls to the default of 31.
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
				parts = (String[]) ArrayUtil.append(parts, last);
			}
		}
		if (parts.length == 3) {
			return new StringBuilder().append(parts[0]).append("-").append(parts[1]).append("-").append(parts[2])
					.toString();
		}
		return "";
	}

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
	 * The source is a number of days, converted to milliseconds. For example, "1.5" gives
	 * 129600000 ms, which is 36 hours. Returns null when the text is not a number.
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
	 * A null setting clears the sheet filter but keeps the other flags as they were.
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
				// A prefixed code keeps only the part after the first colon, so "iso4217:USD"
				// becomes "USD".
				int idx = defaultCurrency.indexOf(":");
				if (idx != -1) {
					this.defaultCurrency = defaultCurrency.substring(idx + 1);
				}
			}
		} else {
			this.pendingNames = null;
		}
		// This is rebuilt on every call, even without a setting, from whatever currency is current
		// at that point. The default is "CNY".
		this.currencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", this.defaultCurrency);

	}

	@Override
	public ContextElementType getDefaultContextElement() {
		return (this.reportSetting == null) ? ContextElementType.None : this.reportSetting.getDefaultContextElement();
	}

	/**
	 * A null or empty name list means every sheet is included.
	 */
	private boolean isSheetIncluded(String name) {
		return (this.pendingNames == null || this.pendingNames.size() == 0) ? true : this.pendingNames.contains(name);
	}

	String defaultCurrency = "CNY";
	private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder(formulaEvaluator);
	private Map<XbrlConcept, String[]> conceptParts;

	private Set<XbrlConcept> conceptSet;
	private StringBuilder messageBuffer = new StringBuilder();
	private WorkbookFile workbookFile;
	private boolean optionValue;

	private Map<ExtendedLink, ExtendedLinkSummary> linkSummaries;

	private Map<Sheet, SheetInfo> sheetInfos = new HashMap<Sheet, SheetInfo>();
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
	private HashSet<String> processedSheets = new HashSet<String>();

}
