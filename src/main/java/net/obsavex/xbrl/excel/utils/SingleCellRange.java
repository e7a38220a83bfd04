/*
 * Adapts one POI cell to the Range interface as a 1-by-1 range whose position and sheet come from
 * the cell, with text and values read and written through inherited helpers.
 */
package net.obsavex.xbrl.excel.utils;

import net.obsavex.xbrl.excel.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 单元格的范围对象，对一个单元格的抽象描述
 * 
 */
class SingleCellRange extends BaseRange implements Range {
	Cell cell;

	SingleCellRange(Cell cell) {
		this.cell = cell;
	}

	@Override
	public Object cells(int ri, int ci) {
		return this;
	}

	@Override
	public int getRowIndex() {
		return cell.getRowIndex();
	}

	@Override
	public int getColumnIndex() {
		return cell.getColumnIndex();
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Sheet getWorkSheet() {
		return cell.getSheet();
	}

	// 读取单元格中的文本
	@Override
	public String text() {
		return getCellText(cell);
	}

	@Override
	public void setText(String value) {
		cell.setCellValue(value);
	}

	@Override
	public void setValue(Object value) {
		setValue(cell, value);
	}

}
