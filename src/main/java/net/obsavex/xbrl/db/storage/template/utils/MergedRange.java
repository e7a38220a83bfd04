/*
 * A range given by two corner cells, as produced by BaseRange.getMergeArea for a merged region or
 * by RangeUtils.create. Text and value writes go only to the first cell. The counts come from the
 * corners' indexes, so corners B2 and D5 give 4 rows and 3 columns. The sheet is taken from the
 * first cell.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

public class MergedRange extends BaseRange implements Range
{
	private Cell firstCell;
	private Cell lastCell;

	MergedRange(Cell c0, Cell c1)
	{
		this.firstCell = c0;
		this.lastCell = c1;

	}

	@Override
	public String text()
	{
		return getCellText(this.firstCell);
	}

	@Override
	public void setText(String text)
	{
		this.firstCell.setCellValue(text);
	}

	@Override
	public int getRowIndex()
	{
		return this.firstCell.getRowIndex();
	}

	@Override
	public int getColumnIndex()
	{
		return this.firstCell.getColumnIndex();
	}

	@Override
	public int getRowCount()
	{
		return this.lastCell.getRowIndex() - this.firstCell.getRowIndex() + 1;
	}

	@Override
	public int getColumnCount()
	{
		return this.lastCell.getColumnIndex() - this.firstCell.getColumnIndex()
				+ 1;
	}


	@Override
	public Sheet getWorkSheet()
	{
		return this.firstCell.getSheet();
	}

	@Override
	public void setValue(Object value)
	{
		setValue(this.firstCell, value);
	}
}
