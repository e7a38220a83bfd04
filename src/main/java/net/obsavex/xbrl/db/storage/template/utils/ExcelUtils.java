/*
 * Builds the absolute, sheet-qualified address of a range's top-left cell.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.ss.util.CellReference;

/**
 * Excel辅助类。
 */
public class ExcelUtils
{

	/**
	 * 根据区域起始位置获取带Sheet名的Excel绝对坐标。
	 * 
	 * @param selection
	 * @return
	 */
	public static String GetAddressID(Range selection)
	{
		String tabName = selection.getWorkSheet().getSheetName();
		if (tabName.contains("'"))
		{
			// Each apostrophe in the sheet name is doubled before the reference is built.
			tabName = tabName.replace("'", "\'\'");
		}

		// Both row and column are absolute: row index 2, column index 1 on Sheet1 gives
		// Sheet1!$B$3.
		CellReference reference = new CellReference(tabName, selection.getRowIndex(), selection.getColumnIndex(), true,
				true);
		return reference.formatAsString();

	}
}
