/*
 * Describes a rectangular selection by its top-left row and column plus its row and column counts.
 * Both counts start at 1, so a selection with no counts set covers a single cell.
 */
package net.obsavex.xbrl.excel.spreadjs;

/**
 * 选中区域对象。
 * 
 */
public class SpreadSelection {

	private int row;
	private int rowCount = 1;
	private int col;
	private int colCount = 1;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
}
