/*
 * Describes a rectangular block of cells on an Excel sheet through Apache POI types. It exposes
 * position and size, text and value access, containment tests and cell lookup, with row arguments
 * relative to the block start.
 */
package net.obsavex.xbrl.db.storage.template;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 区域块
 */
public interface Range
{
	/**
	 * 所处行
	 */
	public int getRowIndex();

	public int getColumnIndex();

	public int getRowCount();

	public int getColumnCount();

	/**
	 * 所在Excel工作表。
	 */
	public Sheet getWorkSheet();

	/**
	 * The merged area covering this block.
	 */
	public Range getMergeArea();

	/**
	 * 获取区域指定行的行对象。
	 * 
	 * @param childRow
	 *            相对于区域开始行的索引值。从0开始计数。
	 * @return 区域中指定序号的行。
	 */
	Row getRow(int childRow);

	/**
	 * 单元格字符串。
	 */
	public String text();

	public CellStyle getColumnStyle(int column);

	/**
	 * 是否包含指定区域。
	 */
	public boolean contains(Range range);

	public void setText(String value);

	/**
	 * 设置值。
	 */
	public void setValue(Object ti);

	/**
	 * 获取工作表的单元格对象。
	 * 
	 * @param row
	 *            0开始的所在行。
	 * @param cell
	 *            单元格索引。
	 */
	public Cell getCell(int row, int cell);

	public Cell getCell(int row, int cell, Row.MissingCellPolicy policy);

	public Object cells(int x, int y);
}
