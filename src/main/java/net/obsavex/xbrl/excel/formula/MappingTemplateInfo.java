/*
 * Plain holder for four values: a source name, an IMapInfo, a sheet name and a cell reference.
 * Each is read and written through its own accessor with no checks or defaults, and all start
 * null.
 */
package net.obsavex.xbrl.excel.formula;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

class MappingTemplateInfo {

	private String sourceName;
	
	private IMapInfo mapInfo;
	
	private String sheetName;
	
	private String cellRef;

	String getSourceName() {
		return sourceName;
	}

	void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	IMapInfo getMapInfo() {
		return mapInfo;
	}

	void setMapInfo(IMapInfo mapInfo) {
		this.mapInfo = mapInfo;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	String getCellRef() {
		return cellRef;
	}

	void setCellRef(String cellRef) {
		this.cellRef = cellRef;
	}
}
