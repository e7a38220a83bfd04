/*
 * Holds one label: its language, text and role, plus the name and prefix of its concept, and label
 * and title values that setProperty fills.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import org.apache.commons.lang3.StringUtils;

public class ImportLabel {
	private String label;
	// 语言标识
	private String lang;
	// 标签对应的值
	private String value;
	// 标签所属角色
	private String role;
	// 标签的标题
	private String title;
	// 标签所属元素的名称
	private String name;
	private String prefix;
	public ImportLabel() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRole() {
		// A null or empty role falls back to a fixed standard label role, so labels read without a
		// role cell still get one.
		if (StringUtils.isEmpty(role)) {
			return "http://www.xbrl.org/2003/role/label";
		}
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Copies the concept's name and prefix and sets both label and title to label followed by the
	 * name, so Assets gives labelAssets. A null concept changes nothing.
	 */
	public void setProperty(ImportConcept concept) {
		if (concept != null) {
			this.name = concept.getName();
			this.prefix = concept.getPrefix();
			this.label = new StringBuilder("label").append(concept.getName()).toString();
			this.title = new StringBuilder("label").append(concept.getName()).toString();
		}

	}
}
