/*
 * Carries the settings for importing one XBRL instance: the parsed instance and its file name,
 * string and QName-keyed metadata, database mapping sources, and flags such as autoFix, direct
 * import and strict mode. Most members are plain accessors; the string metadata map, the mapping
 * array and the strict-mode flag are filled in on first read.
 */
package net.obsavex.xbrl.db.storage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.xml.XmlBoolean;

public class XbrlInput {
	private XbrlInstance xbrlInstance;
	private String xbrlFileName;
	private Map<String, String> metaData;	
	private Map<QName,Item> metaData2;
    /**
     * Defaults to true until setAutoFix changes it.
     */
    private boolean autoFix = true;
    private XdbResults xdbResults;
	/**
	 * Null means not yet determined; isStrictMode fills it from the instance attributes.
	 */
	private  Boolean strictMode;
	private String templateContexts;
    /** 提供数据库相关的定制. */
    private InputSource dbMapping;
    
    private InputSource[] dbMappings;
    private boolean directImport;
    
    private boolean oldDtsVersion;
    public String sub_cachehome;

    public XdbResults getXdbResults() {
		return xdbResults;
	}

	public void setXdbResults(XdbResults results) {
		this.xdbResults = results;
	}	
	
	
	/**
	 * @return the autoFix
	 */
	public boolean isAutoFix() {
		return autoFix;
	}

	/**
	 * @param autoFix the autoFix to set
	 */
	public void setAutoFix(boolean autoFix) {
		this.autoFix = autoFix;
	}
    

	public Map<QName,Item> getMetaData2() {
		return metaData2;
	}
	
	public String getTemplateContexts() {
		return templateContexts;
	}

	public void setTemplateContexts(String templateContexts) {
		this.templateContexts = templateContexts;
	}

	public void setMetaData2(Map<QName,Item> metaData) {
		this.metaData2 = metaData;
	}

	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	public String getXbrlFileName() {
		return xbrlFileName;
	}

	public void setXbrlFileName(String xbrlFileName) {
		this.xbrlFileName = xbrlFileName;
	}

	/**
	 * 在文件名中加上标识：0：原始文件，1：分析版文件2：错误版文件
	 * @param flag
	 */
	public void updateFileName(int flag){
		// Flag 0 strips a leading bracketed tag, 1 and 2 replace it with the analysis or error
		// tag, and any other flag changes nothing. For example "[分析版]a.xbrl" becomes "a.xbrl" with
		// 0 and "[错误版]a.xbrl" with 2.
		if(this.getXbrlFileName()==null)
			return;
		if(flag==0){
			String fname=this.getXbrlFileName();	
			// Everything up to the first ']' is dropped; a name starting with '[' but lacking ']'
			// is kept whole.
			if(fname.startsWith("[")){
				int endIndex=fname.indexOf("]");
				if(endIndex>-1){
					fname=fname.substring(endIndex+1);
					this.setXbrlFileName(fname);
				}					    
			}
		}
		else if(flag==1)
		{
			String fname=this.getXbrlFileName();	
			if(fname.startsWith("[")){
				int endIndex=fname.indexOf("]");
				if(endIndex>-1)
					fname=fname.substring(endIndex+1);    				   
			}
			this.setXbrlFileName("[分析版]"+fname);
		}else if(flag==2){
			String fname=this.getXbrlFileName();	
			if(fname.startsWith("[")){
				int endIndex=fname.indexOf("]");
				if(endIndex>-1)
					fname=fname.substring(endIndex+1);    				   
			}
			this.setXbrlFileName("[错误版]"+fname);			
		}
	}
	
	public Map<String, String> getMetaData() {
		if(metaData == null)
			metaData = new HashMap<String, String>();
		
		return metaData;
	}
	
	public String getMetaValue(String key) {
		return key != null ? getMetaData().get(key) : null;
	}
	
	/**
	 * A null value removes the key; the previous value is returned either way, or null if there
	 * was none.
	 */
	public String setMetaValue(String key, String value) {
		String orgValue = getMetaValue(key);
		if (value != null) {
			getMetaData().put(key, value);
		}
		else
			getMetaData().remove(key);
		
		return orgValue;
	}

	public String getMetaValue(String key, String defaultValue) {
		String value = getMetaValue(key);
		// An empty stored value also yields the default.
		return StringUtils.isEmpty(value) ? defaultValue : value;
	}
	
	public Long getMetaLongValue(String key) {
		String value = getMetaValue(key);
		// Missing, empty or non-numeric values all give null; a bad number is printed, not thrown.
		if (StringUtils.isEmpty(value)) return null;
		
		try{
			return Long.valueOf(value);
		}catch(Throwable e){
			e.printStackTrace();
			System.out.print("invalid " + key + " = " + value);
		}
		return null;		
	}
	
	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}

	public InputSource getDbMapping() {
		return dbMapping;
	}

	public void setDbMapping(InputSource dbMapping) {
		this.dbMapping = dbMapping;
	}
	
	public void setDbMappings(InputSource[] dbMappings) {
		// Arrays.copyOf keeps later element changes in the caller's array out of this object; the
		// first element also becomes dbMapping, while a null or empty array leaves dbMapping as it
		// was.
		this.dbMappings = dbMappings != null
				? Arrays.copyOf(dbMappings, dbMappings.length)
				: null;
		if (this.dbMappings != null && this.dbMappings.length > 0) {
			dbMapping = this.dbMappings[0];
		}
	}

	public boolean isDirectImport() {
		return directImport;
	}

	public void setDirectImport(boolean directImport) {
		this.directImport = directImport;
	}

    /** 未设置 dbMappings 时, 返回只含 dbMapping 的数组. */
    public InputSource[] getDbMappings() {
		// The one-element array is kept, so a later setDbMapping no longer changes what this
		// returns.
		if (dbMappings == null && dbMapping != null)
			dbMappings = new InputSource[] { dbMapping };
		return dbMappings;
	}

	public boolean isOldDtsVersion() {
		return oldDtsVersion;
	}

	public void setOldDtsVersion(boolean oldDtsVersion) {
		this.oldDtsVersion = oldDtsVersion;
	}

	/**
	 * @return the sub_cachehome
	 */
	public String getSub_cachehome() {
		return sub_cachehome;
	}

	/**
	 * @param sub_cachehome the sub_cachehome to set
	 */
	public void setSub_cachehome(String sub_cachehome) {
		this.sub_cachehome = sub_cachehome;
	}

	public boolean isStrictMode() {	         
	        // The attribute is read once an instance is present and the answer is cached; until
	        // then false is returned uncached, so a later call looks again. A missing attribute or
	        // any exception while reading leaves false, and if several attributes match, the last
	        // one wins.
	        if(strictMode==null){
	        	if(getXbrlInstance()!=null){
	        		  strictMode=false;
	        		  try{
		        		  for(Node n:getXbrlInstance().getAttributes())
		        		  {
		        			  if("strict-mode".equals(n.getLocalName())){
		        				  strictMode=XmlBoolean.valueOf(n.getStringValue());		        				 
		        			  }
		        		  }
	        		  }catch(Exception ex)
	        		  {
	        			  
	        		  }
	        	}
	        }
			return strictMode!=null?strictMode:false;
	}
	
	/**
	 * A value set here takes precedence over the instance attribute, because isStrictMode only
	 * reads the attribute while the flag is null.
	 */
	public void setStrictMode(boolean strictMode) {		 
			this.strictMode=strictMode;
	}
  
}
