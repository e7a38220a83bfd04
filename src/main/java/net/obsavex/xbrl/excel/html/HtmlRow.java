/*
 * One row of the HTML table, held as a fixed-length cell array sized by column count, with height
 * and style. clone copies the array and every non-null cell, so span edits on the copy stay local.
 * The placeholder cell stays shared, because its clone returns itself.
 */
package net.obsavex.xbrl.excel.html;

import net.obsavex.xbrl.excel.Range;

/**
 * HTML行
 */
public class HtmlRow implements Cloneable {

	int rowIndex;

	HtmlCell[] cells;

	int height;

	String styleClass;

	String styleText;

	
	@Override
	public HtmlRow clone() {
		HtmlRow row = null;
		try {
			row = (HtmlRow) super.clone();
			row.cells=new HtmlCell[this.cells.length];
			for (int i = 0; i < this.cells.length; i++) {
				if(this.cells[i]!=null){	
					row.cells[i] = this.cells[i].clone();
				}else{
					row.cells[i] =null;
				}
				
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return row;
	}
	
	public int getColumnSize() {
		return this.cells.length;
	}

	public int size() {
		// Unlike getColumnSize, a null cells array gives 0.
		return this.cells == null ? 0 : this.cells.length;
	}

	public HtmlRow(int colCount) {
		this.cells = new HtmlCell[colCount];
	}

	public HtmlCell getHtmlCell(int columnIndex) {
		return this.cells[columnIndex];
	}

	public void setHtmlCell(int columnIndex, HtmlCell cell) {
		this.cells[columnIndex] = cell;
	}

	/**
	 * 按照列序列获取原始单元格Range(不考虑行列合并)
	 * 
	 * @param columnIndex
	 * @return
	 */
	public Range getRange(int columnIndex) {
		HtmlCell cell = this.cells[columnIndex];
		// An empty slot gives null.
		return cell != null ? cell.range : null;
	}

}
