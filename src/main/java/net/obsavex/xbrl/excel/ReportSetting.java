/*
 * Holds the mutable options read during report processing: typed flags, scales, dates, sheet
 * filters, listeners and the target XBRL instance. Free-form values live in two lazily created
 * maps: attributes, which also backs the typed setInt32/setBoolean/setString accessors, and
 * parameters. Date strings are kept in a separate map. Several getters create their collection or
 * fall back to a default on first read, so they do not return null, while others return null until
 * a setter runs. The custom namespace URI and prefix are looked up from the instance's schema
 * references on first request and cached in their fields.
 */
package net.obsavex.xbrl.excel;

import java.math.RoundingMode;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.disclosureApi.ExcelProcessType;
import net.obsavex.xbrl.excel.formula.FormulaPackage;
import net.obsavex.xbrl.excel.report.ILogTrace;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.txt.TxtProcessType;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.xbrl.word.common.protocol.ReportInfo;

import system.qizx.xdm.XdmNode;

/**
 * 报表（模板）中的数据
 */
public class ReportSetting implements ReportInfo
{
    /** 计数器：tuple条目计数 */
    public static final String TUPLE_COUNT = "tuple_count";

    /** 计数器：item条目计数 */
    public static final String ITEM_COUNT = "item_count";

    /** 计数器：(tuple及其下所有item)条目计数 */
    public static final String FACT_COUNT = "fact_count";

    /** 模板格式: regular:标准，其他:带参数 */
    public static final String REGULAR_TEMPLATE = "regular";

    /** 导入消息：导入导出消息 */
    public static final String IMPORT_MESSAGE = "import_message";

    /** 设置：配置文件  */
    public static final String KEY_CONFIG_INI = "config.ini";

    /** 设置：模板路径  */
    public static final String KEY_TEMPLATE_PATH = "template_path";

    /**
     * Backs setInt32, setBoolean, setString, addAttribute, getAttribute and getAttributes alike,
     * so a key written through one typed setter can be read back through another. It stays null
     * until the first write or getAttributes call.
     */
    private Map<String, Object> attributes;

    private String defaultScheme;

    private String defaultIdentifier;

    private String reportStartDate;

    private String reportEndDate;

    private String defaultCurrencyCode;

    /**
     * Holds either the caller's own collection, stored by setSheetNames(Collection), or a HashSet
     * created on the first getSheetNames call. The Iterable overload and addSheetNames both mutate
     * whichever one is held.
     */
    private Collection<String> sheetNames;

    private Collection<String> hideSheetNames;

    private Map<String, Object> parameters;

    /**
     * Formula evaluation is the only flag switched on here. overrideExcelValue and outputZero
     * start true from their initializers, and the other booleans start false.
     */
    public ReportSetting()
    {
        this.needFormulaEvaluator = true;
    }

    private boolean overrideExcelValue = true;

    private boolean overrideXbrlValue = false;

    private ContextElementType defaultContextElement;

    private boolean saveAsXl2003;

    private boolean ignoreFromSheet;

    private boolean ignoreToSheet;

    private boolean needFormulaEvaluator;

    /**
     * This instance's top-level schema references are what getCustomNamespceURI scans.
     */
    private XbrlInstance xbrlInstance;

    /**
     * Date strings by key, kept apart from attributes and parameters; created by the first write
     * or getDateValues call.
     */
    private Map<String, String> dateValues;

    private boolean removeErrorMapping;

    /**
     * Filled either by its setter or by the first successful schema lookup in
     * getCustomNamespceURI, after which lookups stop.
     */
    private String customNamespceURI;

    private String customNamespacePrefix;

    private FormulaPackage formulaPackage;

    /** 是否强制输出模板provide中指定的内容 */
    private boolean optionValue;

    /** 名称标签 (extraId,label) */
    private Map<String, String> aliasLabels;

    /**
     * Not created here; getDataAlias returns null until setDataAlias runs.
     */
    private ReportDataAlias dataAlias;

    /** 是否宽表生成入库 */
    private boolean clientApiCall;
    private String reportType;
    /**
     * Created eagerly, so getRecommandSetting is non-null unless null is passed to its setter.
     */
    private RecommandSetting recommandSetting = new RecommandSetting();
    public boolean isStrictAsSource() {
        return strictAsSource;
    }

    public void setStrictAsSource(boolean strictAsSource) {
        this.strictAsSource = strictAsSource;
    }

    private boolean strictAsSource; // 严格按照原文输出

    public Map<String, String> getAliasLabels() {
        return aliasLabels;
    }

    public void setAliasLabels(Map<String, String> aliasLabels) {
        this.aliasLabels = aliasLabels;
    }

    public boolean isOptionValue() {
        return optionValue;
    }

    public void setOptionValue(boolean optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * reportScale and defaultScale both start at 1, and their setters accept any int without
     * checking it.
     */
    private int reportScale = 1;

    private boolean outputZero = true;

    private int defaultScale = 1;

    private boolean previousPeriod = false; // 是否返填上一期

    private ILogTrace logTrace;

    private ExcelProcessListener excelProcessListener;

    private String menuName;

    private String templateFlag;

    private boolean singlePageImport;

    private boolean singlePageExport;

    private boolean exportPresentationTree;

    private RoundingMode reportRoundingMode;

    public ILogTrace getLogTrace()
    {
        return this.logTrace;
    }

    public void setLogTrace(ILogTrace logTrace)
    {
        this.logTrace = logTrace;
    }

    /**
     * A null key is ignored. The int is boxed to Integer and replaces any value of any type
     * already stored under that key in attributes.
     */
    public void setInt32(String key, int value)
    {
        if (key == null) return;
        if (attributes == null)
        {
            attributes = new HashMap<String, Object>();
        }
        attributes.put(key, value);
    }

    public void setBoolean(String key, boolean value)
    {
        if (key == null) return;
        if (attributes == null)
        {
            attributes = new HashMap<String, Object>();
        }
        attributes.put(key, value);
    }

    public void setString(String key, String value)
    {
        if (key == null) return;
        if (attributes == null)
        {
            attributes = new HashMap<String, Object>();
        }
        attributes.put(key, value);
    }

    /**
     * Returns -1 when the key is null, absent, or holds a non-Number; a stored Long or Double is
     * narrowed by intValue. For example, setString("n", "5") followed by getInt32("n") gives -1,
     * since a String is not a Number. A stored -1 cannot be told apart from a missing key.
     */
    public int getInt32(String key)
    {
        if (key == null || attributes == null) return -1;
        Object v = attributes.get(key);
        if (v != null && (v instanceof Number))
        {
            return ((Number) v).intValue();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Converts whatever is stored with toString, so a value from setInt32("n", 5) reads back as
     * "5" and one from setBoolean as "true" or "false".
     */
    public String getString(String key)
    {
        if (key == null || attributes == null) return null;
        Object v = attributes.get(key);
        if (v != null)
        {
            return v.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the boxed Boolean, or null when the key is missing or holds any other type; a stored
     * string "true" gives null. Callers that unbox the result must check for null first.
     */
    public Boolean getBoolean(String key)
    {
        if (key == null || attributes == null) return null;
        Object v = attributes.get(key);
        if (v != null && (v instanceof Boolean))
        {
            return (Boolean) v;
        }
        else
        {
            return null;
        }
    }

    /**
     * A plain lookup: unlike getDateValues, it does not create the map.
     */
    public String getDateValue(String key)
    {
        if (dateValues != null && key != null)
        {
            return dateValues.get(key);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates the map on the first call and returns it directly, so callers' puts and removes
     * change this object's dates.
     */
    public Map<String, String> getDateValues()
    {
        if (dateValues == null)
        {
            dateValues = new HashMap<String, String>();
        }
        return dateValues;
    }

    /**
     * The map is created even when the key is null and the value is then dropped. A null value is
     * stored as a key mapped to null.
     */
    public void setDateValue(String key, String value)
    {
        if (dateValues == null)
        {
            dateValues = new HashMap<String, String>();
        }
        if (key != null)
        {
            dateValues.put(key, value);
        }
    }

    /**
     * Copies every entry into the existing map, overwriting matching keys. A null argument changes
     * nothing and does not create the map.
     */
    public void putDateValues(Map<String, String> dates)
    {
        if (dates != null)
        {
            if (dateValues == null)
            {
                dateValues = new HashMap<String, String>();
            }
            dateValues.putAll(dates);
        }
    }

    public boolean isNeedFormulaEvaluator()
    {
        return this.needFormulaEvaluator;
    }

    public void setNeedFormulaEvaluator(boolean needFormulaEvaluator)
    {
        this.needFormulaEvaluator = needFormulaEvaluator;
    }

    public boolean isIgnoreFromSheet()
    {
        return this.ignoreFromSheet;
    }

    public boolean isIgnoreToSheet()
    {
        return this.ignoreToSheet;
    }

    public void setIgnoreToSheet(boolean value)
    {
        ignoreToSheet = value;
    }

    public void setIgnoreFromSheet(boolean value)
    {
        ignoreFromSheet = value;
    }

    /**
     * A HashSet, so duplicate names collapse and iteration order is not insertion order.
     */
    public Collection<String> getHideSheetNames()
    {
        if (hideSheetNames == null)
        {
            hideSheetNames = new HashSet<String>();
        }
        return hideSheetNames;
    }

    /**
     * Clearing comes first, so a null argument leaves the hidden-sheet set empty rather than
     * unchanged.
     */
    public void setHideSheetNames(Iterable<String> sheetNames)
    {
        getHideSheetNames().clear();
        if (sheetNames == null)
        {
            return;
        }
        getHideSheetNames().clear();
        for (String name : sheetNames)
        {
            getHideSheetNames().add(name);
        }
    }

    /**
     * Splits on ';', trims each piece and skips blanks, so "Sheet1; ;Sheet2" adds Sheet1 and
     * Sheet2 to the names already held. A null or empty argument clears the whole set instead of
     * adding nothing.
     */
    public void addHideSheetNames(String names)
    {
        if (!StringUtils.isEmpty(names))
        {
            for (String n : StringUtils.split(names, ';'))
            {
                n = n.trim();
                if (StringUtils.isEmpty(n)) continue;
                getHideSheetNames().add(n);
            }
        }
        else
        {
            getHideSheetNames().clear();
        }
    }

    /**
     * Keeps the caller's collection itself, so later addSheetNames or setSheetNames(Iterable)
     * calls clear and fill that same object. Java picks this overload over the Iterable one for
     * any argument typed as a Collection, including a bare null.
     */
    public void setSheetNames(Collection<String> sheetNames)
    {
        this.sheetNames = sheetNames;
    }

    public boolean isSinglePageImport()
    {
        return this.singlePageImport;
    }

    public void setSinglePageImport(boolean value)
    {
        this.singlePageImport = value;
    }

    public boolean isSinglePageExport()
    {
        return this.singlePageExport;
    }

    public void setSinglePageExport(boolean value)
    {
        this.singlePageExport = value;
    }

    public String getTemplateFlag()
    {
        return this.templateFlag;
    }

    public void setTemplateFlag(String value)
    {
        this.templateFlag = value;
    }

    public String getMenuName()
    {
        return this.menuName;
    }

    public void setMenuName(String value)
    {
        this.menuName = value;
    }

    public boolean isOverrideExcelValue()
    {
        return this.overrideExcelValue;
    }

    public void setOverrideExcelValue(boolean overrideExcelValue)
    {
        this.overrideExcelValue = overrideExcelValue;
    }

    public String getDefaultScheme()
    {
        return this.defaultScheme;
    }

    /**
     * Creates an empty HashSet when none is held, including after a null was stored, so the result
     * is never null.
     */
    public Collection<String> getSheetNames()
    {
        if (sheetNames == null)
        {
            sheetNames = new HashSet<String>();
        }
        return sheetNames;
    }

    /**
     * Only reached with an argument typed as a plain Iterable. It empties the held collection
     * first, so null leaves no sheet names, and otherwise copies each element in.
     */
    public void setSheetNames(Iterable<String> sheetNames)
    {
        getSheetNames().clear();
        if (sheetNames == null)
        {
            return;
        }
        getSheetNames().clear();
        for (String name : sheetNames)
        {
            getSheetNames().add(name);
        }
    }

    /**
     * Applies the same splitting rules as addHideSheetNames to the sheet-name collection:
     * semicolon-separated, trimmed, blanks skipped, and null or empty input clears everything.
     */
    public void addSheetNames(String names)
    {
        if (!StringUtils.isEmpty(names))
        {
            for (String n : StringUtils.split(names, ';'))
            {
                n = n.trim();
                if (StringUtils.isEmpty(n)) continue;
                getSheetNames().add(n);
            }
        }
        else
        {
            getSheetNames().clear();
        }
    }

    public void setDefaultScheme(String defaultScheme)
    {
        this.defaultScheme = defaultScheme;
    }

    public String getDefaultIdentifier()
    {
        return this.defaultIdentifier;
    }

    public void setDefaultIdentifier(String defaultIdentifier)
    {
        this.defaultIdentifier = defaultIdentifier;
    }

    public String getReportStartDate()
    {
        return this.reportStartDate;
    }

    public void setReportStartDate(String reportStartDate)
    {
        this.reportStartDate = reportStartDate;
    }

    public String getReportEndDate()
    {
        return this.reportEndDate;
    }

    public void setReportEndDate(String reportEndDate)
    {
        this.reportEndDate = reportEndDate;

    }

    public String getDefaultCurrencyCode()
    {
        return this.defaultCurrencyCode;
    }

    public void setDefaultCurrencyCode(String defaultCurrencyCode)
    {
        this.defaultCurrencyCode = defaultCurrencyCode;
    }

    /**
     * Created lazily and returned directly, so edits made by callers change the stored parameters.
     */
    public Map<String, Object> getParameters()
    {
        if (parameters == null)
        {
            parameters = new HashMap<String, Object>();
        }
        return parameters;
    }

    /**
     * A null name gives null; otherwise the lookup goes through getParameters and so may create
     * the empty map.
     */
    public Object getParameter(String name)
    {
        if (name == null) return null;
        return getParameters().get(name);
    }

    /**
     * Same pattern as getParameter, but over the attributes map that the typed setters also write.
     */
    public Object getAttribute(String name)
    {
        if (name == null) return null;
        return getAttributes().get(name);
    }

    /**
     * Replaces the reference outright; passing null resets to an empty map on the next
     * getParameters call.
     */
    public void setParameters(Map<String, Object> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * When no map exists yet, the caller's map is adopted by reference, so later addParameter
     * calls write into it. Otherwise its entries are copied over existing ones.
     */
    public void addParameters(Map<String, Object> parameters)
    {
        if (this.parameters == null)
        {
            this.parameters = parameters;
        }
        else
        {
            this.parameters.putAll(parameters);
        }
    }

    /**
     * A null value removes the name instead of storing null. A null name is ignored, though the
     * map is still created first.
     */
    public void addParameter(String name, Object o)
    {
        if (this.parameters == null) this.parameters = new HashMap<String, Object>();
        if (name == null) return;
        if (o == null)
        {
            parameters.remove(name);
        }
        else
        {
            parameters.put(name, o);
        }
    }

    public Map<String, Object> getAttributes()
    {
        if (attributes == null)
        {
            attributes = new HashMap<String, Object>();
        }
        return attributes;
    }

    /**
     * Writes the same map as setInt32, setBoolean and setString, with a null value removing the
     * key.
     */
    public void addAttribute(String name, Object o)
    {
        if (this.attributes == null) this.attributes = new HashMap<String, Object>();
        if (name == null) return;
        if (o == null)
        {
            this.attributes.remove(name);
        }
        else
        {
            this.attributes.put(name, o);
        }
    }

    public ContextElementType getDefaultContextElement()
    {
        // 没设置时默认为NONE
        return this.defaultContextElement == null ? ContextElementType.None
                : this.defaultContextElement;
    }

    public void setDefaultContextElement(ContextElementType defaultContextElement)
    {
        this.defaultContextElement = defaultContextElement;
    }

    public boolean isOverrideXbrlValue()
    {
        return this.overrideXbrlValue;
    }

    public void setOverrideXbrlValue(boolean overrideXbrlValue)
    {
        this.overrideXbrlValue = overrideXbrlValue;
    }

    /**
     * Reads the same field as isOverrideXbrlValue.
     */
    public boolean getOverrideXbrlValue()
    {
        return this.overrideXbrlValue;
    }

    public boolean isSaveAsXl2003()
    {
        return this.saveAsXl2003;
    }

    public void setSaveAsXl2003(boolean value)
    {
        this.saveAsXl2003 = value;
    }

    public boolean isExportPresentationTree()
    {
        return this.exportPresentationTree;
    }

    public void setExportPresentationTree(boolean value)
    {
        this.exportPresentationTree = value;
    }

    public ExcelProcessListener getExcelProcessListener()
    {
        return this.excelProcessListener;
    }

    public void setExcelProcessListener(ExcelProcessListener l)
    {
        this.excelProcessListener = l;
    }

    public XbrlInstance getXbrlInstance()
    {
        return this.xbrlInstance;
    }

    public void setXbrlInstance(XbrlInstance instance)
    {
        this.xbrlInstance = instance;
    }

    public boolean isRemoveErrorMapping()
    {
        return this.removeErrorMapping;
    }

    public void setRemoveErrorMapping(boolean value)
    {
        this.removeErrorMapping = value;
    }

    /**
     * When the prefix is empty, it runs the namespace lookup only for its side effect of filling
     * both fields. If a URI was already set through setCustomNamespceURI, that lookup returns
     * early and the prefix stays empty.
     */
    public String getCustomNamespacePrefix()
    {
        if (StringUtils.isEmpty(this.customNamespacePrefix))
        {
            getCustomNamespceURI();
        }
        return this.customNamespacePrefix;
    }

    public void setCustomNamespacePrefix(String value)
    {
        this.customNamespacePrefix = value;
    }

    /**
     * Walks the instance's top-level children in order and stops at the first SchemaRef whose
     * discovered URI resolves in the owner DTS to a non-read-only XbrlSchema. It then caches that
     * schema's target namespace and the prefix bound to it. With no instance or no such schema the
     * field stays empty and the scan repeats on every call; once the field is filled, later
     * changes to the instance are not picked up.
     */
    public String getCustomNamespceURI()
    {
        if (StringUtils.isEmpty(this.customNamespceURI) && this.xbrlInstance != null)
        {
            XdmNode node = this.xbrlInstance.getFirstChild();
            while (node != null)
            {
                if (node instanceof SchemaRef)
                {
                    SchemaRef ref = (SchemaRef) node;
                    URI u = ref.getDiscoveredUri(this.xbrlInstance);
                    if (u != null)
                    {
                        IXbrlDocument doc = this.xbrlInstance.getOwnerDTS().getDocument(u);

                        if (doc != null && (doc instanceof XbrlSchema) && !doc.isReadOnly())
                        {
                            XbrlSchema schema = (XbrlSchema) doc;
                            this.customNamespceURI = schema.getTargetNamespace();
                            this.customNamespacePrefix = schema
                                    .getPrefixOfNamespace(this.customNamespceURI);
                            break;
                        }
                    }
                }
                node = node.getNextSibling();
            }
        }

        return this.customNamespceURI;
    }

    public void setCustomNamespceURI(String value)
    {
        this.customNamespceURI = value;
    }

    public int getReportScale()
    {
        return reportScale;
    }

    /**
     * HALF_UP is stored as the default on first read, and again after setReportRoundingMode(null).
     */
    public RoundingMode getReportRoundingMode()
    {
        if (reportRoundingMode == null) reportRoundingMode = RoundingMode.HALF_UP;
        return reportRoundingMode;
    }

    public void setReportRoundingMode(RoundingMode value)
    {
        this.reportRoundingMode = value;
    }

    public void setReportScale(int reportScale)
    {
        this.reportScale = reportScale;
    }

    public boolean isOutputZero()
    {
        return outputZero;
    }

    public void setOutputZero(boolean outputZero)
    {
        this.outputZero = outputZero;
    }

    public int getDefaultScale()
    {
        return defaultScale;
    }

    public void setDefaultScale(int defaultScale)
    {
        this.defaultScale = defaultScale;
    }

    public boolean isPreviousPeriod()
    {
        return this.previousPeriod;
    }

    public void setPreviousPeriod(boolean value)
    {
        this.previousPeriod = value;
    }

    /**
     * The field starts as Default, and a null passed to the setter is replaced by Default on the
     * next read; getTxtProcessType follows the same rule.
     */
    public ExcelProcessType getExcelProcessType()
    {
        if (this.excelProcessType == null) this.excelProcessType = ExcelProcessType.Default;
        return this.excelProcessType;
    }

    public void setExcelProcessType(ExcelProcessType excelProcessType)
    {
        this.excelProcessType = excelProcessType;
    }

    public TxtProcessType getTxtProcessType()
    {
        if (this.txtProcessType == null) this.txtProcessType = TxtProcessType.Default;
        return txtProcessType;
    }

    public void setTxtProcessType(TxtProcessType txtProcessType)
    {
        this.txtProcessType = txtProcessType;
    }

    public FormulaPackage getFormulaPackage()
    {
        return formulaPackage;
    }

    public void setFormulaPackage(FormulaPackage formulaPackage)
    {
        this.formulaPackage = formulaPackage;
    }

    private ExcelProcessType excelProcessType = ExcelProcessType.Default;

    private TxtProcessType txtProcessType = TxtProcessType.Default;

    private boolean cacheMappedCell;

    /**
     * Keyed by POI Cell objects, so lookups depend on Cell equality. It stays null until
     * setCacheMappedCell or setMappedCells runs, so getMappedCells can return null.
     */
    private Map<Cell, IMapInfo> mappedCells;

    /** 将所有表当成一张表 */
    private boolean asSingleSet;

    private boolean validate;

    private boolean saveControlInfo;

    private boolean buildFormula;

    private UnitsRegistryPlugin unitPlugin;

    public UnitsRegistryPlugin getUnitPlugin()
    {
        return unitPlugin;
    }

    public void setUnitPlugin(UnitsRegistryPlugin plugin)
    {
        this.unitPlugin = plugin;
    }

    public boolean isCacheMappedCell()
    {
        return this.cacheMappedCell;
    }

    /**
     * Creates the map even when caching is being turned off, and never clears existing entries;
     * turning caching off only stops cacheCell from adding more.
     */
    public void setCacheMappedCell(boolean value)
    {
        this.cacheMappedCell = value;
        if (mappedCells == null)
        {
            mappedCells = new HashMap<Cell, IMapInfo>();
        }
    }

    public Map<Cell, IMapInfo> getMappedCells()
    {
        return mappedCells;
    }
    
    /**
     * Records nothing unless caching is on and the cell is non-null. A second call for the same
     * cell replaces its mapping, and a null mapping is stored as it is.
     */
    public void cacheCell(Cell cell,IMapInfo mappedCell)
    {
        if(this.cacheMappedCell && cell != null)
        {
            this.mappedCells.put(cell, mappedCell);
        }
    }
    /**
     * Replaces the cache map without touching the flag, so cacheCell afterwards writes into the
     * map passed here.
     */
    public void setMappedCells( Map<Cell, IMapInfo> value )
    {
        this.mappedCells = value;
    }

    public boolean isAsSingleSet()
    {
        return this.asSingleSet;
    }

    public void setAsSingleSet(boolean value)
    {
        this.asSingleSet = value;
    }

    public boolean isValidate()
    {
        return this.validate;
    }

    public void setValidate(boolean value)
    {
        this.validate = value;
    }

    public boolean isSaveControlInfo()
    {
        return saveControlInfo;
    }

    public void setSaveControlInfo(boolean saveControlInfo)
    {
        this.saveControlInfo = saveControlInfo;
    }

    public boolean isBuildFormula()
    {
        return buildFormula;
    }

    public void setBuildFormula(boolean buildFormula)
    {
        this.buildFormula = buildFormula;
    }
    
    public ReportDataAlias getDataAlias()
    {
        return this.dataAlias;
    }
    public void setDataAlias(ReportDataAlias obj)
    {
        this.dataAlias  = obj;
    }
    
    public RecommandSetting getRecommandSetting()
    {
        return this.recommandSetting;
    }
    public void setRecommandSetting( RecommandSetting obj )
    {
        this.recommandSetting = obj;
    }
    
    /** 是否宽表生成入库 */
    public boolean isClientApiCall()
    {
        return this.clientApiCall;
    }
    public void setClientApiCall( boolean obj )
    {
        this.clientApiCall = obj;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
