/*
 * Carries one report value with its code and label, the compare type and compared value, an HTML
 * reference, a level and a priority. Every property is a plain getter and setter pair that does no
 * checks or conversion, so values are read back exactly as they were set.
 */
package org.xbrl.word.common.protocol;

/**
 * A value of the report document with its code, and the result of comparing it.
 */
public class WordItem {
	private String code;
	private String label;
	/**
	 * Typed Object, so the value keeps whatever type it was set with, while the compared value
	 * below is always held as text.
	 */
	private Object wordValue;
	private String compareType;
	private String compareValue;
	private String htmlRef;
	private String level;
	/**
	 * A primitive int, so it reads 0 until set and is never null, unlike the other properties.
	 */
	private int priority;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getWordValue() {
		return wordValue;
	}

	public void setWordValue(Object wordValue) {
		this.wordValue = wordValue;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public String getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	public String getHtmlRef() {
		return htmlRef;
	}

	public void setHtmlRef(String htmlRef) {
		this.htmlRef = htmlRef;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
