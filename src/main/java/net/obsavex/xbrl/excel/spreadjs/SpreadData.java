/*
 * Holds a sheet's row data as a map sorted by row number, plus a default data node, for Jackson
 * serialization that leaves out default-valued properties. Rows get their sheet back-reference
 * from setDataTable when the sheet field is already set.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.SortedMap;
import java.util.TreeMap;

/*
 * SpreadJS Data对象
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SpreadData {

	private DefaultDataNode defaultDataNode;

	private SortedMap<Integer, SpreadRow> dataTable;

	SpreadSheet sheet;

	public SpreadData() {
	}

	public DefaultDataNode getDefaultDataNode() {
		return defaultDataNode;
	}

	public void setDefaultDataNode(DefaultDataNode defaultDataNode) {
		this.defaultDataNode = defaultDataNode;
	}

	public SortedMap<Integer, SpreadRow> getDataTable() {
		if (dataTable == null)
			dataTable = new TreeMap<>();
		return dataTable;
	}

	public void setDataTable(SortedMap<Integer, SpreadRow> dataTable) {
		this.dataTable = dataTable;
		// Rows that already carry a sheet keep it, and nothing is assigned when the map or this
		// object's sheet is null.
		if (dataTable == null || sheet == null)
			return;
		for (SpreadRow row : dataTable.values()) {
			if (row._sheet == null) {
				row._sheet = sheet;
			}
		}
	}

	/**
	 * 添加一行数据
	 * 
	 * @param row
	 */
	public void addRow(SpreadRow row) {
		// Putting a row whose number is already present replaces the earlier row.
		getDataTable().put(row.getRowNum(), row);
	}
}
