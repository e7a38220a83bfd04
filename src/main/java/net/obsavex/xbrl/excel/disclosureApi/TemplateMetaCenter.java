/*
 * Registry of TemplateMeta entries keyed by file name, saved to and loaded from one JSON file
 * through LogCenter's shared mapper. addMeta sets the changed flag, and nothing in this class
 * clears it.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import system.io.IOHelper;

public final class TemplateMetaCenter{
	private Map<String, TemplateMeta> metaInfos;
	
	private boolean changed;
	
	/**
	 * Creates the map on first access, so this never returns null.
	 */
	public Map<String, TemplateMeta> getMetaInfos() { 
		if (metaInfos == null){
			metaInfos = new HashMap<String, TemplateMeta>();
		}
		return metaInfos;
	}

	public void setMetaInfos(Map<String, TemplateMeta> metaInfos) {
		this.metaInfos = metaInfos;
	}
	
	public void addMeta(TemplateMeta meta){
		String fileName = meta.getFileName();
		if (metaInfos == null){
			metaInfos = new HashMap<String, TemplateMeta>();
		}
		// A meta whose file name is already present replaces the earlier entry.
		metaInfos.put(fileName, meta);
		changed = true;
	}
	
	/**
	 * Serializes the whole registry as UTF-8 JSON; returns false after printing any error.
	 */
	public boolean toFile(String filePath){
		FileOutputStream fos = null;
		try {
			String indexJson = LogCenter.objectMapping.writeValueAsString(this);
			fos = new FileOutputStream(filePath);
			fos.write(indexJson.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{ 
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A missing file yields an empty center, while a read or parse failure yields null, so callers
	 * can tell the two cases apart.
	 */
	public static TemplateMetaCenter fromFile(String filePath){
		try {
			if (new File(filePath).exists()){
				String json = IOHelper.toString(new FileInputStream(filePath)); 
				return LogCenter.objectMapping.readValue(json, TemplateMetaCenter.class);
			}
			
			return new TemplateMetaCenter();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isChanged() {
		return changed;
	}
}
