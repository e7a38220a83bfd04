/*
 * Locates the worksheet cell for one mapped item on one row. The column comes from a range context
 * and the row from the stored row number. The first context given, through the constructor or the
 * first setActiveContext call, stays as initialContext and is the one findCell uses. Later
 * setActiveContext calls change only activeContext. The tuple key maps are only stored for
 * callers.
 */
package net.obsavex.xbrl.excel.report;

import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import system.qizx.api.QName;

public class TupleContext {

	XlRangeContext initialContext;
	private XlRangeContext activeContext;
	
	private Sheet sheet;
	private int rowNum;
	
	private Map<QName, Map<String, Fact>> tupleKeyMaps;
	
	public XlRangeContext getActiveContext() {
		return this.activeContext;
	}
	public void setActiveContext(XlRangeContext context) {
		this.activeContext = context;
		if(this.initialContext == null)
			this.initialContext = context;
	}
	
	TupleContext(){}
	
	
    public Map<QName, Map<String, Fact>> getTupleKeyMaps()
    {
    	return this.tupleKeyMaps;
    }
    
    public void setTupleKeyMaps(Map<QName, Map<String, Fact>> value)
    {
    	this.tupleKeyMaps = value;
    }
	
	TupleContext(Sheet sheet, int rowNum, XlRangeContext initialContext) {
		this.initialContext = initialContext;
		this.sheet = sheet;
		this.rowNum = rowNum;
	}
	
	/**
	 * Returns null when the sheet, the initial context, the item's range or the row is missing.
	 */
	Cell findCell(IMapInfo mapInfo) {
		if(this.sheet == null) return null;
		if(initialContext == null) return null;
		
		XlRange xlRange = initialContext.getXlRange(mapInfo);
		if(xlRange == null) return null;
		
		int colNum = xlRange.getColIndex();
		
		
		Row row = this.sheet.getRow(this.rowNum);
		if(row==null) return null;
		return row.getCell(colNum);
	}
}
