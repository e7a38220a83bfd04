/*
 * Wraps a POI AreaReference within a workbook. Every read and write goes to the area's first,
 * top-left cell on the sheet named by that reference, while the row and column counts cover the
 * whole area. The shared range behaviour (merge lookup, offsets, containment) comes from
 * BaseRange.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import java.math.BigDecimal;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

//区域
public class AreaRange extends BaseRange implements Range
{
	AreaReference area;
	Workbook workbook;

	public AreaRange(Workbook wk, AreaReference areaRef)
	{
		workbook = wk;
		area = areaRef;
	}


	/**
	 * Numbers go through BigDecimal.valueOf without rounding, so 1.0E7 becomes "10000000". This
	 * differs from text(), which rounds through BaseRange.toString.
	 */
	public String getRichStringCellValue()
	{
		Sheet sheet = workbook.getSheet(area.getFirstCell().getSheetName());
		Row row = sheet.getRow(area.getFirstCell().getRow());
		Cell cell = row.getCell(area.getFirstCell().getCol());
		if (cell == null)
			return null;
		switch (cell.getCellType())
		{
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_NUMERIC:
			BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
			return bd.toPlainString();
		case Cell.CELL_TYPE_FORMULA:
			switch ((cell).getCachedFormulaResultType())
			{
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case Cell.CELL_TYPE_NUMERIC:
				BigDecimal bn = BigDecimal.valueOf(cell.getNumericCellValue());
				return bn.toPlainString();
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_BLANK:
				return "";

			case Cell.CELL_TYPE_ERROR:
				return "";
			default:
				return "";
			}
		case Cell.CELL_TYPE_STRING:
			// String cells return the rich text's plain content, and error cells give an empty
			// string.
			return cell.getRichStringCellValue().toString();

		case Cell.CELL_TYPE_ERROR:
			return "";
		default:
			return cell.getStringCellValue();
		}

	}

	@Override
	public String text()
	{
		return this.getCellText(workbook.getSheet(area.getFirstCell().getSheetName())
				.getRow(area.getFirstCell().getRow()).getCell(area.getFirstCell().getCol()));
	}

	@Override
	public void setText(String value)
	{
		// Writes only to an existing cell. A missing cell is not created, so the write is silently
		// dropped.
		Cell cell = workbook.getSheet(area.getFirstCell().getSheetName()).getRow(area.getFirstCell().getRow())
				.getCell(area.getFirstCell().getCol());
		if (cell != null)
			cell.setCellValue(value);
		return;
	}


	@Override
	public void setValue(Object value)
	{
		setValue(workbook.getSheet(area.getFirstCell().getSheetName()).getRow(area.getFirstCell().getRow())
				.getCell(area.getFirstCell().getCol()), value);
	}


	@Override
	public int getRowIndex()
	{
		return area.getFirstCell().getRow();
	}


	@Override
	public int getColumnIndex()
	{
		return area.getFirstCell().getCol();
	}


	@Override
	public int getRowCount()
	{
		// Both ends are inclusive, so an area from A1 to C4 covers rows 0 to 3, which is 4 rows.
		return area.getLastCell().getRow() - area.getFirstCell().getRow() + 1;
	}


	@Override
	public int getColumnCount()
	{
		return area.getLastCell().getCol() - area.getFirstCell().getCol() + 1;
	}


	@Override
	public Sheet getWorkSheet()
	{
		return workbook.getSheet(area.getFirstCell().getSheetName());
	}
}
