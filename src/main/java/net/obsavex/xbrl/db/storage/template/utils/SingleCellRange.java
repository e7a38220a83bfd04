/*
 * A one-by-one range on a single POI cell. Reads and writes go to that cell.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

class SingleCellRange extends BaseRange implements Range
{
	Cell cell;

	SingleCellRange(Cell c)
	{
		cell = c;
	}

	/**
	 * Returns itself whatever offsets are given, and skips the creation and merge lookup that
	 * BaseRange.cells performs.
	 */
	@Override
	public Object cells(int row, int col)
	{
		return this;
	}

	@Override
	public int getRowIndex()
	{
		return cell.getRowIndex();
	}

	@Override
	public int getColumnIndex()
	{
		return cell.getColumnIndex();
	}

	@Override
	public int getRowCount()
	{
		return 1;
	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public Sheet getWorkSheet()
	{
		return cell.getSheet();
	}

	@Override
	public String text()
	{
		return getCellText(cell);
	}

	@Override
	public void setText(String text)
	{
		this.cell.setCellValue(text);
	}

	@Override
	public void setValue(Object value)
	{
		setValue(this.cell, value);
	}
}
