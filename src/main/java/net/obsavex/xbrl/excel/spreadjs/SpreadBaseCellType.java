/*
 * Holds the type name that SpreadCellTypeDeserializer reads to pick a subclass.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class SpreadBaseCellType {

	private String typeName;

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
