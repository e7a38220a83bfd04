/*
 * Holds one concept rename request: an old name, a new name and an optional new English label. An
 * empty new name means the name is unchanged. isChangeName reports false for it, and
 * getNewConceptName replaces it with the old name. The Pair constructor turns a null new name into
 * empty and strips spaces from it. setNewEnglishLabel strips CSV quoting, and isChangeLabel is
 * true only when that label is non-empty.
 */
package net.obsavex.xbrl.cleaner;

import org.apache.commons.lang3.StringUtils;

import system.util.Pair;

public class ChangeConceptInfo {
	public ChangeConceptInfo() {

	}

	public boolean isChangeLabel() {
		return !StringUtils.isEmpty(newEnglishLabel);
	}

	public ChangeConceptInfo(String old, String newName) {
		this.oldConceptName = old;
		this.newConceptName = newName;
	}

	public ChangeConceptInfo(Pair<String, String> pair) {
		this.oldConceptName = pair.key;

		if (pair.value == null) {
			this.newConceptName = "";
		} else {
			// Only space characters are removed, so "Cash And Bank" becomes "CashAndBank", while
			// tabs survive.
			this.newConceptName = pair.value.replace(" ", "");
		}
	}

	public String getOldConceptName() {
		return oldConceptName;
	}

	public void setOldConceptName(String oldConceptName) {
		this.oldConceptName = oldConceptName;
	}

	/**
	 * Requires a non-null oldConceptName. The getter call also writes the old name into an empty
	 * new name. For example, old "A" with new "" compares "A" with "A" and returns false.
	 */
	public boolean isChangeName() {
		if (this.oldConceptName.equals(this.getNewConceptName())
				|| StringUtils.isEmpty(newConceptName)) {
			return false;
		}

		return true;
	}

	public String getNewConceptName() {
		if (StringUtils.isEmpty(this.newConceptName)) {
			this.newConceptName = this.oldConceptName;
		}
		return this.newConceptName;
	}

	public void setNewConceptName(String newConceptName) {
		this.newConceptName = newConceptName;
	}

	public String getNewEnglishLabel() {
		return newEnglishLabel;
	}

	/**
	 * CSV文件的列值转成正常字符串
	 * 
	 * @param row
	 *            csv的一行或一列数据
	 */
	private String unquote(String row) {
		if (!StringUtils.isEmpty(row)) {
			if (row.startsWith("\"")) {
				row = StringUtils.removeStart(row, "\"");
			}
			if (row.endsWith("\"")) {
				row = StringUtils.removeEnd(row, "\"");
			}
			// Example: "say ""hi""" loses its outer quotes to give say ""hi"", then doubled quotes
			// collapse to give say "hi".
			row = StringUtils.replace(row, "\"\"", "\"");
		}
		return row;
	}

	public void setNewEnglishLabel(String label) {
		this.newEnglishLabel = unquote(label);
	}

	private String oldConceptName;
	private String newConceptName;// 等于oldConceptName则表示名称没有变化
	private String newEnglishLabel;
}
