package org.xbrl.word.common.protocol;

import java.util.ArrayList;

/**
 * The rows of a repeated group of report data.
 */
public class WdDataTable extends ArrayList<WdDataRow> {
	private static final long serialVersionUID = 1L;

	/**
	 * Not part of the list, so ArrayList's equals and hashCode ignore it.
	 */
	private String tableName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
