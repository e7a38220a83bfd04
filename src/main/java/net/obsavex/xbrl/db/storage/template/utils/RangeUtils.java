/*
 * Factory helpers for the Range types: single cells, two-corner ranges and ranges resolved from
 * workbook defined names.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public class RangeUtils
{
	public static Range create(Cell cell)
	{
		return new SingleCellRange(cell);
	}

	public static Range create(Cell firstCell, Cell lastCell)
	{
		return new MergedRange(firstCell, lastCell);
	}

	@Deprecated
	public static Range getRange(Workbook workbook, String name)
	{
		// The name is found by workbook-wide index, and its refers-to formula is parsed as an area
		// reference checked against the 2007 grid size.
		int col = workbook.getNameIndex(name);
		String addr = workbook.getNameAt(col).getRefersToFormula();
		AreaReference area = new AreaReference(addr, SpreadsheetVersion.EXCEL2007);
		return new AreaRange(workbook, area);
	}

	@Deprecated
	public static Range getRange(Sheet sheet, String name)
	{
		Workbook workbook = sheet.getWorkbook();
		// Despite the Sheet parameter, the name is looked up across the whole workbook, and the
		// formula is parsed against the smaller 97 grid size.
		int col = workbook.getNameIndex(name);
		Name xlsName = workbook.getNameAt(col);
		String addr =xlsName.getRefersToFormula();
		AreaReference area = new AreaReference(addr, SpreadsheetVersion.EXCEL97);
		return new AreaRange(sheet.getWorkbook(), area);
	}

}
