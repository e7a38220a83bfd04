/*
 * Holds one table setting: a table name, a name (trimmed, with null stored as ""), a label, a
 * position and a priority that starts at Integer.MAX_VALUE. The remarks getter and setter use the
 * field remarks2, while the sheet-name getter and setter use the field remarks, so the two values
 * are kept apart.
 */
package net.obsavex.xbrl.db.storage;

/**
 * 表配置项.
 */
class ConfigSetting {
	private String remarks;

	public String getRemarks() {
		return remarks2;
	}

	public void setRemarks(String remarks) {
		this.remarks2 = remarks;
	}

	private String tableName;

	private String remarks2;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	private String name;

	private String label;

	private int priority = Integer.MAX_VALUE;

	private int position; // 输出Position..

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSheetName() {
		return remarks;
	}

	public void setSheetName(String sheetName) {
		this.remarks = sheetName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name.trim() : "";
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
