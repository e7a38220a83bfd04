/*
 * Presents the rectangular block between two cells as one range whose text and value are read and
 * written through the top-left cell.
 */
package net.obsavex.xbrl.excel.utils;

import net.obsavex.xbrl.excel.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

/** 合并说明: 合并单元格 */
public class MergedRange extends BaseRange implements Range {
	protected MergedRange(Cell start, Cell end) {
		startCell = start;
		endCell = end;
	}

	private Cell startCell;
	private Cell endCell;

	@Override
	public String text() {
		return getCellText(startCell);
	}
	
	@Override
	public void setText(String value) {
		startCell.setCellValue(value);
	}

	@Override
	public int getRowIndex() {
		return startCell.getRowIndex();
	}

	@Override
	public int getColumnIndex() {
		return startCell.getColumnIndex();
	}

	@Override
	public int getRowCount() {
		// Bounds are inclusive: start row 2 and end row 4 give 3 rows; the column count works the
		// same way.
		return endCell.getRowIndex() - startCell.getRowIndex() + 1;
	}

	@Override
	public int getColumnCount() {
		return endCell.getColumnIndex() - startCell.getColumnIndex() + 1;
	}

	@Override
	public Sheet getWorkSheet() {
		return startCell.getSheet();
	}

	@Override
	public void setValue(Object v) {
		setValue(startCell, v);
	}

}
