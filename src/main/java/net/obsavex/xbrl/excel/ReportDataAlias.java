/*
 * Loads an INI file into per-section maps from escaped key to value, then answers lookups from one
 * chosen section. Call loadFromIni first and then setSheetName to pick a section; get reads only
 * that section and returns null before both steps have run or when the section does not exist.
 */
package net.obsavex.xbrl.excel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.utils.IniReader;
import net.obsavex.xbrl.excel.utils.StrUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 宽表方案中 key值映射
 */
public class ReportDataAlias 
{
	
	private String version;
	private Map<String, Map> sections;
	public final static String TOP_PREFIX = "@con_top:"; 
	
	/**
	 * Returns without reparsing when a non-empty version is cached and equals the argument.
	 * Otherwise all state is cleared first, so a missing file or a parse exception leaves no
	 * sections at all. A null version is never cached, so every call with null reloads the file.
	 */
	public void loadFromIni(String iniFile,Object version) 
	{
		if(!StringUtils.isEmpty(this.version))
		{
			if( this.version.equals(version) ) return;
		}
		this.version = null; // 清理索引
		this.sections = null;
		
		if( version != null )
		{
			this.version = version.toString();
		}
		if( new File(iniFile).exists() )
		{
			try {
				this.sections = parseIni( iniFile );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private Map<String, Map> parseIni(String iniFile) throws IOException 
	{
		IniReader ini = new IniReader( iniFile );
		if (ini == null) return null;
		
		Map<String, Map> newSections = new HashMap<String, Map>();
		for( String sectionKey : ini.getSections() )
		{
		    Map<String, String> aliasMapping = new HashMap<String, String>();
			for( String key : ini.getKeys(sectionKey) )
			{
				String value = ini.getValue(sectionKey, key);
				if( StringUtils.isEmpty(value) ) continue;
			
				key = StrUtils.getTextEscapeSeq( key );
				aliasMapping.put(key, value);
				
				//若有@con_,需拆分
				int pos = key.indexOf("@con_");
				// pos > 0 needs text before the marker. For example, "A1@con_top:x" also maps "A1"
				// to "@con_top:x", and a later "A1@con_y" turns that value into
				// "@con_top:x|@con_y". A key that starts with "@con_" is not split.
				if( pos > 0 ) {
					String keyCell = key.substring(0,pos);
					String keyEx = key.substring(pos, key.length());
					
					String exKeys = aliasMapping.get( keyCell ) ;
					if( exKeys != null ) { //多个扩展信息项？
						exKeys = exKeys + "|" + keyEx;
					} else {
						exKeys = keyEx;
					}
					aliasMapping.put(keyCell, exKeys);
				}
			}
			if( aliasMapping.size() > 0 ) {
				newSections.put(sectionKey, aliasMapping);
			}
		}
		if (newSections.size() == 0) {
			return null;
		}
		return newSections;
	}


	/**
	 * 设置要解析的ROLE_ID
	 * @param sheetName
	 */
	public void setSheetName( String sheetName ) {
		sheetAliases = null;
		if( this.sections == null ) return;
		sheetAliases = this.sections.get(sheetName);
	}
	
	private Map<String, String> sheetAliases = null;
	
	public String get( String aliasName )
	{
		if( sheetAliases == null ) return null;
		return this.sheetAliases.get(aliasName);
	}
}
