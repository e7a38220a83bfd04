/*
 * Holds a named value with a group id and an optional display text. getText falls back to the
 * value when the text is null, empty or the literal "null".
 */
package net.obsavex.xbrl.excel.utils;

import org.apache.commons.lang3.StringUtils;

public class CellValue {
	private String name;

	private String value;

	private String groupId;
	
	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getText() {
		// With value "12" and text "null", getText returns "12".
		if (StringUtils.isEmpty(text) || "null".equals(text)) {
			return this.value;
		}
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
