/*
 * Holds the inputs and settings of one v1-versus-v2 comparison: the two instances and their
 * preprocessors, captions, concept and fact-id white and black lists, tuple key items, the key
 * type, the period and unit mode, and output file names. Most members are plain accessors, but
 * several getters supply defaults. cmpType reads as Simple when unset, empty captions read as
 * fixed default texts, cmpKeyType is never null, and unset Boolean flags read as false.
 * setTemplateCmpType keeps only a small set of accepted values. The tuple key map is created on
 * the first addTuplePrimaryItems call.
 */
package net.obsavex.xbrl.versioning;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlPreprocessor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.QName;

/**
 * Each setter stores the given reference as is, so lists, sets and the map stay shared with the
 * caller.
 */
public class CompareContext {
	private static final Logger log = LoggerFactory.getLogger(CompareContext.class);

	private String outputFileName;
	private String copyPathOutPutFileName;
	private XbrlCmpType cmpType;
	private XbrlPreprocessor v1Preprocessor, v2Preprocessor;
	/**
	 * A Boolean object, so unset is null, and the getter returns it without a default; callers
	 * must allow for null.
	 */
	private Boolean onlyCompareNumericItems;
	private List<String> ignoreConcepts, whiteConcepts;
	private String linkToV1Function, linkToV2Function;
	private XbrlInstance v1Xbrl, v2Xbrl;
	private String v1Caption, v2Caption;
	private Set<String> v1WhiteFactIDs, v2WhiteFactIDs;
	/**
	 * Three states matter here: isSpedified folds null to false, while isCompareConceptQName
	 * returns null unchanged, and by its javadoc null means the report classification decides.
	 */
	private Boolean spedified;
	private boolean ignorePureShareUnit = false;
	private boolean minPrecision = false;
	private Set<String> v1BlackFactIDs, v2BlackFactIDs;
	/**
	 * Starts as No, and the setter maps null back to No, so getCmpKeyType never returns null.
	 */
	private CmpKeyType cmpKeyType = CmpKeyType.No;
	/**
	 * Maps a tuple concept to the item concepts that key its rows; null until it is set or the
	 * first add.
	 */
	private Map<QName, QName[]> tuplePrimaryItems; 

	private String reportEndDate, reportType;
	/**
	 * Defaults to true, unlike the other flags, which default to false or null.
	 */
	private boolean isHiddenV1 = true;
	private Boolean isComparisonPreviousPeriodData;

	private String templateCmpType;
	/** 指示周期和单位比较的模式：0不比较周期和单位、1比较周期和单位（现在用3来描述） 2比较周期不比较单位 3比较周期和单位 其它值：参照配置 */
	private int cmpMode = -1;
	private String ignoreComparison;

	public String getCopyPathOutPutFileName() {
		return copyPathOutPutFileName;
	}

	public void setCopyPathOutPutFileName(String copyPathOutPutFileName) {
		this.copyPathOutPutFileName = copyPathOutPutFileName;
	}

	public XbrlPreprocessor getV1Preprocessor() {
		return v1Preprocessor;
	}

	public void setV1Preprocessor(XbrlPreprocessor v1Preprocessor) {
		this.v1Preprocessor = v1Preprocessor;
	}

	public XbrlPreprocessor getV2Preprocessor() {
		return v2Preprocessor;
	}

	public void setV2Preprocessor(XbrlPreprocessor v2Preprocessor) {
		this.v2Preprocessor = v2Preprocessor;
	}

	public String getTemplateCmpType() {
		return templateCmpType;
	}

	public void setTemplateCmpType(String value) {
		// Keeps "id", "concept", null or ""; StringUtils.isEmpty is true for both null and "". Any
		// other value, such as "name", is logged and stored as null, so "" stays "" but a rejected
		// value becomes null.
		if ("id".equals(value) || "concept".equals(value)
				|| StringUtils.isEmpty(value)) {
			templateCmpType = value;
		} else {
			templateCmpType = null;
			log.error("template.ini error cmp-type = {}", value);
		}
	}

	public XbrlCmpType getCmpType() {
		// The setter may store null, and this getter turns that into Simple.
		return cmpType == null ? XbrlCmpType.Simple : cmpType;
	}

	public void setCmpType(XbrlCmpType cmpType) {
		this.cmpType = cmpType;
	}

	public List<String> getWhiteConcepts() {
		return whiteConcepts;
	}

	public void setWhiteConcepts(List<String> whiteConcepts) {
		this.whiteConcepts = whiteConcepts;
	}

	public Set<String> getV1WhiteFactIDs() {
		return v1WhiteFactIDs;
	}

	public void setV1WhiteFactIDs(Set<String> v1WhiteFactIDs) {
		this.v1WhiteFactIDs = v1WhiteFactIDs;
	}

	public Set<String> getV2WhiteFactIDs() {
		return v2WhiteFactIDs;
	}

	public void setV2WhiteFactIDs(Set<String> v2WhiteFactIDs) {
		this.v2WhiteFactIDs = v2WhiteFactIDs;
	}

	public Set<String> getV1BlackFactIDs() {
		return v1BlackFactIDs;
	}

	public void setV1BlackFactIDs(Set<String> v1BlackFactIDs) {
		this.v1BlackFactIDs = v1BlackFactIDs;
	}

	public Set<String> getV2BlackFactIDs() {
		return v2BlackFactIDs;
	}

	public void setV2BlackFactIDs(Set<String> v2BlackFactIDs) {
		this.v2BlackFactIDs = v2BlackFactIDs;
	}

	public String getV1Caption() {
		// Both null and "" fall back to the default text; getV2Caption below follows the same rule
		// with its own text.
		return StringUtils.isEmpty(v1Caption) ? "基准数据" : v1Caption;
	}

	public void setV1Caption(String v1Caption) {
		this.v1Caption = v1Caption;
	}

	public String getV2Caption() {
		return StringUtils.isEmpty(v2Caption) ? "需要核对的数据" : v2Caption;
	}

	public void setV2Caption(String v2Caption) {
		this.v2Caption = v2Caption;
	}

	public XbrlInstance getV1Xbrl() {
		return v1Xbrl;
	}

	public void setV1Xbrl(XbrlInstance v1Xbrl) {
		this.v1Xbrl = v1Xbrl;
	}

	public XbrlInstance getV2Xbrl() {
		return v2Xbrl;
	}

	public void setV2Xbrl(XbrlInstance v2Xbrl) {
		this.v2Xbrl = v2Xbrl;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public Boolean getOnlyCompareNumericItems() {
		return onlyCompareNumericItems;
	}

	public void setOnlyCompareNumericItems(Boolean onlyCompareNumericItems) {
		this.onlyCompareNumericItems = onlyCompareNumericItems;
	}

	public List<String> getIgnoreConcepts() {
		return ignoreConcepts;
	}

	public void setIgnoreConcepts(List<String> ignoreConcepts) {
		this.ignoreConcepts = ignoreConcepts;
	}

	public String getLinkToV1Function() {
		return linkToV1Function;
	}

	public void setLinkToV1Function(String linkToV1Function) {
		this.linkToV1Function = linkToV1Function;
	}

	public String getLinkToV2Function() {
		return linkToV2Function;
	}

	public void setLinkToV2Function(String linkToV2Function) {
		this.linkToV2Function = linkToV2Function;
	}

	public CmpKeyType getCmpKeyType() {
		return cmpKeyType;
	}

	public void setCmpKeyType(CmpKeyType cmpKeyType) {
		// A null argument resets the field to No instead of storing null.
		this.cmpKeyType = (cmpKeyType == null) ? CmpKeyType.No : cmpKeyType;
	}

	public Map<QName, QName[]> getTuplePrimaryItems() {
		return tuplePrimaryItems;
	}

	@Deprecated
	public boolean isSpedified() {
		// Reads the same field that isCompareConceptQName returns, folding null to false.
		return this.spedified == null ? false : this.spedified;
	}
	
	/**
	 * Boxing means that after any call the field is never null again, so isCompareConceptQName no
	 * longer returns null.
	 */
	public void setSpedified(boolean spedified) {
		this.spedified = spedified;
	}

	public boolean isIgnorePureShareUnit() {
		return ignorePureShareUnit;
	}

	public void setIgnorePureShareUnit(boolean ignorePureShareUnit) {
		this.ignorePureShareUnit = ignorePureShareUnit;
	}

	public boolean isMinPrecision() {
		return minPrecision;
	}

	public void setMinPrecision(boolean minPrecision) {
		this.minPrecision = minPrecision;
	}

	public void setTuplePrimaryItems(Map<QName, QName[]> tuplePrimaryItems) {
		this.tuplePrimaryItems = tuplePrimaryItems;
	}

	public void addTuplePrimaryItems(QName tuple, QName[] items) {
		// Silently does nothing when either argument is null; a second call for the same tuple
		// replaces the earlier items.
		if (tuple == null || items == null)
			return;
		if (tuplePrimaryItems == null) {
			tuplePrimaryItems = new HashMap<QName, QName[]>();
		}
		tuplePrimaryItems.put(tuple, items);
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public boolean isHiddenV1() {
		return isHiddenV1;
	}

	public void setHiddenV1(boolean isHiddenV1) {
		this.isHiddenV1 = isHiddenV1;
	}
	
	public boolean isComparisonPreviousPeriodData() {
		// Null, meaning never set, reads as false.
		return isComparisonPreviousPeriodData == null ? false : isComparisonPreviousPeriodData;
	}

	public void setComparisonPreviousPeriodData(boolean isComparisonPreviousPeriodData) {
		this.isComparisonPreviousPeriodData = isComparisonPreviousPeriodData;
	}

	/**
	 * @return 
	 * 最外层是否采用完整匹配<br/><br/>
	 * [true]：完全相等, 
	 * [false]：使用to-dim( )函数名称作为concept的判断, 
	 * null:使用报表分类来分析
	 */
	public Boolean isCompareConceptQName(){
		// Returns the raw field, null included, so setSpedified(true) makes this return TRUE.
		return spedified;
	}

	/**
	 * @return the cmpMode <br/>
	 *         指示周期和单位比较的模式：0不比较周期和单位、1比较周期和单位（现在用3来描述） 2比较周期不比较单位 3比较周期和单位 其它值：参照配置
	 */
	public int getCmpMode() {
		return cmpMode;
	}

	/**
	 * @param cmpMode<br/>
	 *            指示周期和单位比较的模式：0不比较周期和单位、1比较周期和单位（现在用3来描述） 2比较周期不比较单位 3比较周期和单位 其它值：参照配置
	 */
	public void setCmpMode(int cmpMode) {
		// Any int is stored as given, with no check against the listed modes.
		this.cmpMode = cmpMode;
	}

	public String getIgnoreComparison() {
		return ignoreComparison;
	}

	public void setIgnoreComparison(String ignoreComparison) {
		this.ignoreComparison = ignoreComparison;
	}

}
