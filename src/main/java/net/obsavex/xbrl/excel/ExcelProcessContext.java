/*
 * Carries the settings and shared state for one Excel-to-XBRL processing run: the instance,
 * storage, taxonomies, server context, formula parameters, scenario filters, flags and an open
 * property map. Several getters fall back to the server context (cache manager, database reader)
 * or fill in defaults on first use (validation result, usage, scenario list). setServerContext
 * copies the save-control-info and formula-validation flags from the server's running parameters,
 * so flags set before that call may be overwritten. Scenario checks read a condition list derived
 * from the formula parameter named by SCENARIO_CONDITION.
 */
package net.obsavex.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.KeyContent;
import net.obsavex.xbrl.excel.report.ValidateResult;
import net.obsavex.xbrl.excel.report.XbrlError;
import net.obsavex.xbrl.excel.template.mapping.XbrlUsage;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.db.DbReader;
import org.xbrl.word.common.protocol.ValidateRequest;

import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class ExcelProcessContext {
	private XbrlInstance instance;

	public String getTemplateRelativePath() {
		return templateRelativePath;
	}

	public void setTemplateRelativePath(String templateRelativePath) {
		this.templateRelativePath = templateRelativePath;
	}

	private String templateRelativePath;

	public XbrlInstance getInstance() {
		return instance;
	}

	public void setInstance(XbrlInstance xbrlInstance) {
		this.instance = xbrlInstance;
	}

	// 条件 转换公式
	public static final QName SCENARIO_CONDITION = IQName.get("scenarioCondition");

	// 文档中的名字 ，使用规则
	private String xbrlFileNamingRule;
	//控制标签
	private String actions;

	/**
	 * Free-form settings keyed by name; the map stays null until the first setProperty call.
	 */
	private Map<String, Object> properties;

	/**
	 * A null name is ignored; a null value is stored and reads back the same as an absent key.
	 */
	public void setProperty(String propName, Object propValue) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		if (propName != null) {
			properties.put(propName, propValue);
		}
	}

	public Object getProperty(String propName) {
		if (properties != null && propName != null)
			return properties.get(propName);
		return null;
	}
	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean value) {
		interactive = value;
	}
	/**
	 * Tri-state: null means not set, which lets setServerContext supply the configured value and
	 * makes isSaveControlInfo return false.
	 */
	private Boolean saveControlInfo = null;
	private CacheManager cacheManager;
	private ServerContext serverContext;
	private ValidateResult validateResult;
	public boolean isIncludeDisclosure() {
		return includeDisclosure;
	}

	public void setIncludeDisclosure(boolean value) {
		includeDisclosure = value;
	}
	public boolean isIncludeInner() {
		return includeInner;
	}

	public void setIncludeInner(boolean value) {
		includeInner = value;
	}
	public boolean isValidateInstance() {
		return validateInstance;
	}

    private boolean includeDisclosure = true;
	private boolean includeInner = true;
	private boolean interactive = true;
	private String[] scenarioConditions;
	private ExcelReport excelReport;
	public boolean isValidateFormula() {
		return validateFormula;
	}

	public void setValidateFormula(boolean validateFormula) {
		this.validateFormula = validateFormula;
	}
	public void setValidateInstance(boolean value) {
		this.validateInstance = value;
	}
	/**
	 * Defaults to false, which makes getXbrlUsage fall back to Validate rather than
	 * ExportValidate.
	 */
	private boolean validateInstance;
	private boolean validateFormula = true;
	private XbrlUsage xbrlUsage;
	private XbrlStorage storage;
	private TaxonomySet officalTaxonomySet;
	private boolean saveWordDecimals;
	private DbReader dbReader;

	/**
	 * Formula parameters by qualified name; getScenarioCondition reads the SCENARIO_CONDITION
	 * entry from here.
	 */
	private Map<QName,ItemSequence> formulaParams;
	private boolean usingTemplateFormula;
	private String inlinePath;
	private boolean singlePageInline;
	private boolean outputLeftTOC;
	/**
	 * 部署代码，可以为空的
	 */
	private String deptCode;
	private String sourceSystem;

	public XbrlUsage getXbrlUsage() {
		// A missing or None usage is derived from validateInstance: true gives ExportValidate,
		// false gives Validate.
		if (xbrlUsage == null || xbrlUsage == XbrlUsage.None) {
			return this.isValidateInstance() ? XbrlUsage.ExportValidate : XbrlUsage.Validate;
		}
		return xbrlUsage;
	}

	public void setXbrlUsage(XbrlUsage value) {
		xbrlUsage = value;
	}

	public ExcelReport getExcelReport() {
		return this.excelReport;
	}

	public void setExcelReport(ExcelReport excelReport) {
		this.excelReport = excelReport instanceof ExcelReport ? excelReport : null;
	}

	public XbrlStorage getStorage() {
		return storage;
	}

	public void setStorage(XbrlStorage storage) {
		this.storage = storage;
	}
	/**
	 * Created on first use, so callers always get a non-null result and addError works without a
	 * prior setValidateResult.
	 */
	public ValidateResult getValidateResult() {
		if (validateResult == null) {
			validateResult = new ValidateResult();
		}

		return validateResult;
	}


	public void addError(XbrlError err){
		if (err != null){
			this.getValidateResult().addError(err);
		}
	}

	public void setValidateResult(ValidateResult validateResult) {
		this.validateResult = validateResult;
	}


	public ServerContext getServerContext() {
		return serverContext;
	}

	/**
	 * An earlier explicit setSaveControlInfo is kept, but validateFormula is always replaced by
	 * the running parameters' value, so call setValidateFormula after this method to override it.
	 */
	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
		// 使用配置文件中的信息.
		if (this.serverContext != null) {
			if (saveControlInfo == null) {
				saveControlInfo = this.serverContext.getRunningParams().isSaveControlInfo();
			}
			validateFormula = this.serverContext.getRunningParams().isValidateFormula();
		}
	}

	public void setSaveControlInfo(Boolean value) {
		saveControlInfo = value;
	}
	/**
	 * A non-null cache manager on the server context takes precedence; the locally set one is used
	 * only when there is no server context or it has none.
	 */
	public CacheManager getCacheManager() {
		if (this.getServerContext() != null) {
			CacheManager cacheManager = this.getServerContext().getCacheManager();
			if (cacheManager != null)
				return cacheManager;
		}
		return this.cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public TaxonomySet getOfficalTaxonomySet() {
		return officalTaxonomySet;
	}
	public void setOfficalTaxonomySet(TaxonomySet officalTaxonomySet) {
		this.officalTaxonomySet = officalTaxonomySet;
	}

	private ValidateRequest validateRequest;

	public ValidateRequest getValidateRequest() {
		return validateRequest;
	}

	public void setValidateRequest(ValidateRequest validateRequest) {
		this.validateRequest = validateRequest;
	}

	/**
	 * An unset flag (null) reads as false.
	 */
	public boolean isSaveControlInfo() {
		return saveControlInfo == null ? false : saveControlInfo.booleanValue();
	}

	public boolean isSaveWordDecimals() {
		return saveWordDecimals;
	}

	public void setSaveWordDecimals(boolean saveWordDecimals) {
		this.saveWordDecimals = saveWordDecimals;
	}

	/** The reader set here, else the one on the server context's database settings ("db.*"). */
	public DbReader getDbReader() {
		if (dbReader == null && this.getServerContext() != null)
			return this.getServerContext().getDbReader();
		return dbReader;
	}
	public void setDbReader(DbReader keyValue) {
		this.dbReader = keyValue;
	}

	public Map<QName, ItemSequence> getFormulaParams() {
		return formulaParams;
	}

	/**
	 * Null names or values are ignored and a repeated name replaces the earlier sequence;
	 * parameters added after the first getScenarioCondition call do not change the cached
	 * condition list.
	 */
	public void addFormulaParam(QName fqName, ItemSequence value) {
		if (fqName != null && value != null) {
			if (formulaParams == null) {
				formulaParams = new HashMap<QName,ItemSequence>();
			}
			formulaParams.put(fqName, value);
		}
	}

	public boolean isUsingTemplateFormula() {
		return usingTemplateFormula;
	}

	public void setUsingTemplateFormula(boolean usingTemplateFormula) {
		this.usingTemplateFormula = usingTemplateFormula;
	}

	public void setInlinePath(String path) {
		this.inlinePath = path;
	}

	public String getInlinePath() {
		return inlinePath;
	}
	public boolean isSinglePageInline() {
		return singlePageInline;
	}

	public void setSinglePageInline(boolean singlePageInline) {
		this.singlePageInline = singlePageInline;
	}

	public boolean isOutputLeftTOC() {
		return outputLeftTOC;
	}

	public void setOutputLeftTOC(boolean outputLeftTOC) {
		this.outputLeftTOC = outputLeftTOC;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	/**
	 * Built once and cached: every string item of the SCENARIO_CONDITION parameter is joined with
	 * '|' and split again, so an item like 'A|B' counts as two conditions and empty pieces are
	 * dropped. With no parameter or no items the result is an empty array, never null. An
	 * evaluation error is printed and the items read so far are kept.
	 */
	public String[] getScenarioCondition(){
		if (scenarioConditions == null){
			scenarioConditions = new String[0];
			String vals = "";
			if (formulaParams != null){
				ItemSequence itemSeq = formulaParams.get(SCENARIO_CONDITION);
				if (itemSeq != null){
					try {
						while (itemSeq.moveToNextItem()) {
							String strVal = itemSeq.getString();
							if (vals.length() == 0){
								vals = strVal;
							}else{
								vals += "|" + strVal;
							}
						}
					} catch (EvaluationException e) {
						e.printStackTrace();
					}
				}
			}
			if (vals.length() > 0) {
				scenarioConditions = StringUtils.split(vals, '|');
			}
		}
		return scenarioConditions;
	}

	/**
	 * Treats the text as '|'-separated alternatives and returns true as soon as one holds: a plain
	 * segment holds when it is among the conditions, and a segment starting with '!' holds when
	 * the rest is not. Empty text or an empty condition list matches everything. For conditions A
	 * and B, 'C|!D' is true through !D, while '!A|C' is false.
	 */
	public boolean isScenarioOf(String scenarioText) {
		if (scenarioText == null || scenarioText.length() == 0) {
			return true;
		}

		String[] valids = getScenarioCondition();
		if (valids == null || valids.length == 0) {
			return true;
		}

		String[] textConditions = StringUtils.split(scenarioText, '|');
		for (int i = 0; i < textConditions.length; i++) {
			boolean checkOpposite = textConditions[i].startsWith("!");

			String seg = checkOpposite ? textConditions[i].substring(1) : textConditions[i];
			boolean actionResult = false;
			// 找到就是真
			for (int j = 0; j < valids.length; j++) {
				if (StringUtils.equals(seg, valids[j])) {
					actionResult = true;
					break;
				}
			}
			if (!checkOpposite) {
				if (actionResult){
					return true;
				}
			}else{
				if (!actionResult){ // 没找到合法的
					return true;
				}
			}
		}
		return false;
	}

	public String getXbrlFileNamingRule() {
		return xbrlFileNamingRule;
	}

	public void setXbrlFileNamingRule(String xbrlFileNamingRule) {
		this.xbrlFileNamingRule = xbrlFileNamingRule;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	private KeyContent keyContent;

	/**
	 * Points the key content back at this context on every read, so it follows whichever context
	 * fetched it last.
	 */
	public KeyContent getKeyContent() {
		if (keyContent != null){
			keyContent.setContext(this);
		}
		return keyContent;
	}

	public void setKeyContent(KeyContent keyContent) {
		this.keyContent = keyContent;
	}

}
