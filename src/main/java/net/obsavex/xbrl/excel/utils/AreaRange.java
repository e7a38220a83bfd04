/*
 * Adapts a POI AreaReference to the Range interface. Reading and writing touch only the area's
 * first cell, which is looked up each time by sheet name, row and column in the workbook. The row
 * and column counts come from the distance between the first and last cells. Offsets, merge lookup
 * and text formatting are inherited from BaseRange.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;

import net.obsavex.xbrl.excel.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

public class AreaRange extends BaseRange implements Range {
	AreaReference area;
	Workbook workbook;

	public AreaRange(Workbook wk, AreaReference area) {
		this.workbook = wk;
		this.area = area;
	}

	/**
	 * Returns null when the first cell does not exist and otherwise turns its value into a string,
	 * without the exception handling of getCellText. Numbers go through BigDecimal rather than
	 * BaseRange.toString, so they are not rounded to six places.
	 */
	public String getRichStringCellValue() {

		Cell cell = workbook.getSheet(area.getFirstCell().getSheetName()).getRow(area.getFirstCell().getRow())
				.getCell(area.getFirstCell().getCol());
		if (cell == null)
			return null;
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_NUMERIC:
			// BigDecimal.valueOf(double) uses the shortest decimal form of the double, so 0.1
			// comes out as "0.1", and 100 as "100" once the trailing zeros are stripped.
			return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().toString();
		case Cell.CELL_TYPE_ERROR:
			return "";
		// For a formula cell the cached result is read; the formula is never
		// re-evaluated here.
		case Cell.CELL_TYPE_FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_NUMERIC:
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BLANK:
				return "";
			case Cell.CELL_TYPE_ERROR:
				return "";
			default:
				return "";
			}

		default:
			return cell == null ? "" : cell.getStringCellValue();
		}
	}

	@Override
	public String text() {
		// Goes through BaseRange.getCellText, so numbers are formatted by BaseRange.toString: 1.0
		// stays "1.0" here but becomes "1" in getRichStringCellValue.
		return getCellText(workbook.getSheet(area.getFirstCell().getSheetName())
				.getRow(area.getFirstCell().getRow()).getCell(area.getFirstCell().getCol()));
	}

	@Override
	public void setText(String text) {

		Cell cell = workbook.getSheet(area.getFirstCell().getSheetName()).getRow(area.getFirstCell().getRow())
				.getCell(area.getFirstCell().getCol());
		// A missing cell is skipped silently rather than created, so nothing is written at an
		// empty position.
		if (cell != null)
			cell.setCellValue(text);
	}

	@Override
	public void setValue(Object v) {
		setValue(workbook.getSheet(area.getFirstCell().getSheetName()).getRow(area.getFirstCell().getRow())
				.getCell(area.getFirstCell().getCol()), v);
	}

	@Override
	public int getRowIndex() {
		return area.getFirstCell().getRow();
	}

	@Override
	public int getColumnIndex() {
		return area.getFirstCell().getCol();
	}

	@Override
	public int getRowCount() {
		// For an area A2:C5 the zero-based rows are 1 and 4, giving 4 - 1 + 1 = 4 rows; columns 0
		// to 2 give 3.
		return area.getLastCell().getRow() - area.getFirstCell().getRow() + 1;
	}

	@Override
	public int getColumnCount() {
		return area.getLastCell().getCol() - area.getFirstCell().getCol() + 1;
	}

	@Override
	public Sheet getWorkSheet() {
		return workbook.getSheet(area.getFirstCell().getSheetName());
	}
}
