/*
 * Records a block's position and size, its source Range and its offset from a parent block. It
 * compares blocks by coordinates and can produce the block directly below.
 */
package net.obsavex.xbrl.db.storage.template;

import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

// 代表映射关系所在坐标数据。
public class XlRange {
	private int rowIndex, colIndex, rowCount, colCount;
	private Range cellRange;
	/**
	 * Valid only after offset(parent) is called. Otherwise both are 0.
	 */
	private int rowOffset, colOffset;// rowIndex-parent.rowIndex

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public Range getCellRange() {
		return cellRange;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public int getColOffset() {
		return colOffset;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal ranges hash alike. For example, row 1,
		// column 2, rowCount 1, colCount 3 gives 13 + 14 + 9 + 3 = 39.
		return this.rowIndex * 13 + this.colIndex * 7 + this.rowCount * 9
				+ this.colCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof XlRange) {
			if (obj == this)
				return true;
			XlRange o = (XlRange) obj;
			if (this.rowIndex == o.rowIndex && this.colIndex == o.colIndex
					&& this.rowCount == o.rowCount
					&& this.colCount == o.colCount)
				return true;
			return false;
		} else {
			return false;
		}
	}

	public static XlRange Create(Range currRange) {
		XlRange inst = new XlRange();
		inst.cellRange = currRange;
		inst.rowIndex = currRange.getRowIndex();
		inst.colIndex = currRange.getColumnIndex();
		inst.rowCount = currRange.getRowCount();
		inst.colCount = currRange.getColumnCount();
		return inst;
	}

	public void offset(XlRange parent) {
		rowOffset = rowIndex - parent.rowIndex;
		colOffset = colIndex - parent.colIndex;
	}

	/**
	 * The far edges are exclusive sums, so a range contains itself.
	 */
	public boolean contains(XlRange o) {
		return this.rowIndex <= o.rowIndex && this.colIndex <= o.colIndex
				&& this.rowIndex + this.rowCount >= o.rowIndex + o.rowCount
				&& this.colIndex + this.colCount >= o.colIndex + o.colCount;
	}

	/**
	 * Builds the block starting at the first row below this one, with the same columns. Its height
	 * is the row count that RangeUtils reports for the leftmost cell. For example, rows 3-4 and
	 * columns 1-4, with a two-row left cell at row 5, give a range from row 5, column 1 to row 6,
	 * column 4. Missing rows and cells are created on the sheet.
	 */
	public XlRange nextLine() {
		int bottom = this.rowIndex + this.rowCount;
		Sheet ws = this.cellRange.getWorkSheet();

		Row row = ws.getRow(bottom);
		if (row == null) {
			row = ws.createRow(bottom);
		}
		Cell cell = row.getCell(this.colIndex);
		if (cell == null) {
			cell = row.createCell(this.colIndex);
		}
		Range rangeLeftCurr = RangeUtils.create(cell);
		int rcount = rangeLeftCurr.getRowCount();

		Row rowRight = ws.getRow(bottom + rcount - 1);
		if (rowRight == null) {
			rowRight = ws.createRow(bottom + rcount - 1);
		}
		Cell cellRight = rowRight.getCell(this.colIndex + this.colCount - 1);
		if (cellRight == null) {
			cellRight = rowRight.createCell(this.colIndex + this.colCount - 1);
		}

		return XlRange.Create(RangeUtils.create(cell, cellRight));
	}
}
