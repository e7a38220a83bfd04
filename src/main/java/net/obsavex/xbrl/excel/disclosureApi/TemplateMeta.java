/*
 * Metadata about one workbook: its file name, the role URIs and sheet names it covers, and whether
 * it is a template. It is saved and loaded as JSON with LogCenter's shared mapper, and
 * TemplateMetaCenter keeps instances keyed by file name.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import system.io.IOHelper;
import system.xmlmind.util.ArrayUtil;

public final class TemplateMeta {
	private String fileName;
	private String[] roleURIs;
	private String[] sheetNames;
	
	private boolean template;

	/**
	 * Returns null when the file cannot be read or parsed.
	 */
	public static TemplateMeta fromFile(String filePath){
		try {
			String json = IOHelper.toString(new FileInputStream(filePath)); 
			return LogCenter.objectMapping.readValue(json, TemplateMeta.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes UTF-8 JSON over the file's content; on any error it prints the error and returns
	 * false.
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
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String[] getSheetNames() {
		return sheetNames;
	}

	public void setSheetNames(String[] sheetNames) {
		this.sheetNames = sheetNames;
	}
	
	/**
	 * A null or empty array is replaced by a one-element array; otherwise the array is replaced by
	 * the result of ArrayUtil.append. No duplicate check is made; addRoleURI works the same way.
	 */
	public void addSheetName(String sheetName) {
		if (sheetNames == null || sheetNames.length == 0 ){
			sheetNames = new String[]{sheetName};
		}else{
			sheetNames = ArrayUtil.append(sheetNames, sheetName);
		}
	}
	
	public void addRoleURI(String roleURI){
		if (roleURIs == null || roleURIs.length == 0 ){
			roleURIs = new String[]{roleURI};
		}else{
			roleURIs = ArrayUtil.append(roleURIs, roleURI);
		}
	}
	
	public String[] getRoleURIs() {
		return roleURIs;
	}
	
	/**
	 * True as soon as one of the given URIs is found in roleURIs; a null argument gives false.
	 */
	public boolean containAnyRoleURI(String[] rus){
		if (rus != null){
			for (String ru : rus) {
				if (ArrayUtil.find(roleURIs, ru) > -1){
					return true;
				}
			}
		}
		
		return false;
	}

	public void setRoleURIs(String[] roleURIs) {
		this.roleURIs = roleURIs;
	}
	
	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}
}
