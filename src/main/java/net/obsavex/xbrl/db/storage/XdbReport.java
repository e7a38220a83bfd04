/*
 * Holds the settings for one report that must be in place before loading: ids, default scheme,
 * identifier and currency, period dates, a free-form parameter map, a default context element type
 * and an optional XbrlInstance. Some getters derive a missing value and cache it in its field: the
 * file name from the instance document's base URI, the start date from the REPORT_START_DATE
 * parameter, and strict mode from the instance's strict-mode attribute. The instance and
 * parameters should therefore be set before the first such get, because a cached value is not
 * recomputed. The date setters normalise an 8-character compact date to a dashed form.
 */
package net.obsavex.xbrl.db.storage;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.xml.XmlBoolean;

/**
 * 用于初始化报告的相关信息，在装载前就应该初始化。
 * 
 */
public class XdbReport {
	/**file_id varchar(100)  Y       用来区分多个报告。*/
	private String fileId;

	/**file_name varchar(200)  Y       实例文件名。*/
	private String instanceFileName;

	/**report_type Int  Y       报告类别.1 单基表 2 单附注表 3 多表 */
	private String reportType;
	
	/**DefaultScheme Varchar (100)  Y       缺省 Scheme*/
	private String defaultScheme;

	/**DefaultIdentifier Varchar (100)  Y       缺省 Identifier */
	private String defaultIdentifier;

	/**ReportStartDate Date  N       报告起始日期*/
	private String reportStartDate;

	/**ReportEndDate Date  N       报告止期*/
	private String reportEndDate;

	/**DefaultCurrencyCode Varchar (50)  Y       缺省货币代码 */
	private String defaultCurrencyCode;

	/**单基表和单附注表的参数，用于识别表类和表代码。 **/
	private Map<String,Object> parameters;
	/**目前只支持instant, duration, none 三种。*/
	private ContextElementType defaultContextElement;
	/** 原始的Xbrl实例，可选。**/
	private XbrlInstance xbrlInstance;
	/** 未设置时，从实例的 strict-mode 属性读取。**/
	private Boolean strictMode;
	
	
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public String getInstanceFileName() {
		// Falls back to the base URI of the instance's owner document only while the name is
		// empty; once a non-empty name is stored, a later setXbrlInstance no longer changes it.
		if(StringUtils.isEmpty(this.instanceFileName) && this.xbrlInstance != null){
			this.instanceFileName = this.xbrlInstance.getOwnerDocument().getBaseURI();
		}
		return instanceFileName;
	}
	public void setInstanceFileName(String instanceFileName) {
		this.instanceFileName = instanceFileName;
	}
	public String getDefaultScheme() {
		return defaultScheme;
	}
	public void setDefaultScheme(String defaultScheme) {
		this.defaultScheme = defaultScheme;
	}
	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}
	public void setDefaultIdentifier(String defaultIdentifier) {
		this.defaultIdentifier = defaultIdentifier;
	}
	public String getReportStartDate() {
		// Only an empty field triggers the parameter fallback, and the value is kept only when
		// DataFixer.isValiateDate accepts it; otherwise the empty value is returned and the lookup
		// is retried on the next call.
		if(StringUtils.isEmpty(this.reportStartDate)){
			String value = this.getParameterAsString("REPORT_START_DATE");
			if(!StringUtils.isEmpty(value) && DataFixer.isValiateDate(value))
				this.reportStartDate = value;
		}
		return reportStartDate;
	}
	public void setReportStartDate(String reportStartDate) {
		String xu = reportStartDate;
		// Exactly 8 characters are split as 4-2-2 with dashes, e.g. "12345678" becomes
		// "1234-56-78"; null, shorter and longer strings are stored unchanged.
		if(xu != null && xu.length() >= 8){
			if(xu.length() == 8)
				xu = xu.substring(0, 4) + "-" + xu.substring(4,6) + "-" + xu.substring(6);
		}
		this.reportStartDate = xu;
	}
	public String getReportEndDate() {
		return reportEndDate;
	}
	public void setReportEndDate(String reportEndDate) {
		String xu = reportEndDate;
		// Same 8-character normalisation as setReportStartDate, but getReportEndDate has no
		// parameter fallback.
		if(xu != null && xu.length() >= 8){
			if(xu.length() == 8)
				xu = xu.substring(0, 4) + "-" + xu.substring(4,6) + "-" + xu.substring(6);
		}
		this.reportEndDate = xu;
	}
	public String getDefaultCurrencyCode() {
		return defaultCurrencyCode;
	}
	public void setDefaultCurrencyCode(String defaultCurrencyCode) {
		this.defaultCurrencyCode = defaultCurrencyCode;
	}
	public Map<String,Object> getParameters() {
		// Created on demand, so callers always get a non-null map; the map itself is returned, so
		// changes made through it are kept.
		if(this.parameters == null)
			parameters = new HashMap<String,Object>();
		return parameters;
	}
	public String getParameterAsString(String key){
		// A null key is looked up as the empty string, and a stored non-null value of any type is
		// returned through toString.
		Object r = this.getParameters().get(key == null ? "" : key);
		return r == null ? null : r.toString();
	}
	public void setParameters(Map<String,Object> parameters) {
		// May store null, in which case the next getParameters replaces it with a fresh empty map.
		this.parameters = parameters;
	}
	public void addParameters(Map<String, String> params) {
		Map<String,Object> pp = getParameters();
		// A null or empty argument adds nothing but still creates the map; existing keys are
		// overwritten by the new String values.
		if(params != null && params.size() > 0){
			for(Map.Entry<String, String> mm : params.entrySet()){
				pp.put(mm.getKey(), mm.getValue());
			}
		}
	}
	public ContextElementType getDefaultContextElement() {
		// An unset element type reads as ContextElementType.None.
		return defaultContextElement == null ? ContextElementType.None : defaultContextElement;
	}
	public void setDefaultContextElement(ContextElementType defaultContextElement) {
		this.defaultContextElement = defaultContextElement;
	}
	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}
	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}
	public boolean isStrictMode() {
		// Runs only while no value is cached and an instance exists; false is cached first, so a
		// missing attribute or any exception during the scan yields false. If several attributes
		// are named strict-mode, the last one wins. With no instance the false result is not
		// cached, so an instance set later is still read.
		if(this.strictMode == null && getXbrlInstance() != null){
			this.strictMode = false;
			try {
				// 读取实例根元素上的 strict-mode 属性
				for(Node attr : getXbrlInstance().getAttributes()){
					if("strict-mode".equals(attr.getLocalName()))
						this.strictMode = XmlBoolean.valueOf(attr.getStringValue());
				}
			} catch (Exception ex) {
			}
		}
		return this.strictMode != null ? this.strictMode.booleanValue() : false;
	}
	public void setStrictMode(boolean strictMode) {
		// An explicit value is cached and takes priority over the instance attribute.
		this.strictMode = strictMode;
	}
}
