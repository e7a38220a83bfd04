/*
 * Describes one TXT data file: its name and full path, its template and dictionary names and full
 * paths, and whether it is selected. Setting a template or dictionary full name also overwrites
 * the matching short name with HttpUtility.getFileName of that path. The template full name
 * accessors are package-private and are used by TxtChannel and the sessions in this package.
 */
package net.obsavex.xbrl.excel.txt;

import system.web.HttpUtility;

public class TxtFile {
	private String fileName;
	private String fullName;
	private String identifier;
	// 模板文件；
	private String templateFile;
	private String dictionaryFile;
	// 模板文件对应的路径；
	private String templateFullName;
	private String dictionaryFullName;
	private boolean selected;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	String getTemplateFullName() {
		return templateFullName;
	}

	void setTemplateFullName(String templateFullName) {
		this.templateFullName = templateFullName;
		// The short template name is overwritten on every call, so any name set earlier through
		// setTemplateFile is replaced.
		this.templateFile = HttpUtility.getFileName(this.templateFullName);
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDictionaryFile() {
		return dictionaryFile;
	}

	public void setDictionaryFile(String dictionaryFile) {
		this.dictionaryFile = dictionaryFile;
	}

	public String getDictionaryFullName() {
		return dictionaryFullName;
	}

	public void setDictionaryFullName(String dictionaryFullName) {
		this.dictionaryFullName = dictionaryFullName;
		// As with the template, any dictionary name set earlier is replaced.
		this.dictionaryFile = HttpUtility.getFileName(this.dictionaryFullName);
	}

}
