/*
 * Gives the shared behaviour of every Range kind on top of five abstract hooks: sheet, start row
 * and column, and row and column count. Offsets passed to getRow, getCell and cells are relative
 * to the range's top-left cell. getCell and cells create missing rows and cells, so reading
 * through them changes the sheet. Cell values become strings through getCellText and toString, and
 * are written through setValue(Cell, Object). The lt/le/gt/ge helpers compare indexes where -1
 * counts as unbounded, and contains() relies on them.
 */
package net.obsavex.xbrl.db.storage.template.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import net.obsavex.xbrl.db.storage.template.Range;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public abstract class BaseRange implements Range
{
	// 比较行号，列号大小
	protected static boolean lt(int next, int major)
	{
		// An index of -1 acts as unbounded: it is never less than anything, and anything real is
		// less than it.
		if (next == -1)
			return false;

		if (major == -1)
			return true;

		return next < major;
	}

	@Override
	public Row getRow(int offset)
	{
		return getWorkSheet().getRow(this.getRowIndex() + offset);
	}

	@Override
	public Range getMergeArea()
	{
		// Uses the first merged region that contains this range's top-left cell. Missing corner
		// rows and cells are created, so a MergedRange always has two real cells. With no match,
		// the range itself is returned.
		Sheet sheet = this.getWorkSheet();
		int count = sheet.getNumMergedRegions();
		for (int i = 0; i < count; i++)
		{
			CellRangeAddress addr = sheet.getMergedRegion(i);
			if (addr.getFirstRow() <= this.getRowIndex() && this.getRowIndex() <= addr.getLastRow()
					&& addr.getFirstColumn() <= this.getColumnIndex() && this.getColumnIndex() <= addr.getLastColumn())
			{
				Row row0 = sheet.getRow(addr.getFirstRow());
				Row row1 = null;
				if (row0 == null)
				{
					row0 = sheet.createRow(addr.getFirstRow());
				}
				Cell c0 = row0.getCell(addr.getFirstColumn());
				if (c0 == null)
				{
					c0 = row0.createCell(addr.getFirstColumn());
				}
				if (addr.getFirstRow() == addr.getLastRow())
				{
					row1 = row0;
				}
				else
				{
					row1 = sheet.getRow(addr.getLastRow());
					if (row1 == null)
						row1 = sheet.createRow(addr.getLastRow());
				}
				Cell c1 = row1.getCell(addr.getLastColumn());
				if (c1 == null)
				{
					c1 = row1.createCell(addr.getLastColumn());
				}
				return new MergedRange(c0, c1);
			}
		}

		return this;
	}

	@Override
	public CellStyle getColumnStyle(int offset)
	{
		return getWorkSheet().getColumnStyle(getColumnIndex() + offset);
	}


	@Override
	public Object cells(int row, int col)
	{
		// Unlike getCell, the result is widened to the whole merged area when the target cell is
		// part of one.
		Sheet sheet = this.getWorkSheet();
		Row r = sheet.getRow(this.getRowIndex() + row);
		if (r == null)
		{
			r = sheet.createRow(this.getRowIndex() + row);
		}
		Cell cell = r.getCell(this.getColumnIndex() + col);
		if (cell == null)
		{
			cell = r.createCell(this.getColumnIndex() + col);
		}
		return new SingleCellRange(cell).getMergeArea();
	}

	@Override
	public Cell getCell(int row, int col)
	{
		Sheet sheet = this.getWorkSheet();
		Row r = sheet.getRow(this.getRowIndex() + row);
		if (r == null)
		{
			r = sheet.createRow(this.getRowIndex() + row);
		}
		Cell cell = r.getCell(this.getColumnIndex() + col);
		if (cell == null)
		{
			cell = r.createCell(this.getColumnIndex() + col);
		}
		return cell;
	}

	@Override
	public Cell getCell(int row, int col, Row.MissingCellPolicy policy)
	{
		// The row is always created, but whether a missing cell is created depends on the given
		// policy.
		Sheet sheet = this.getWorkSheet();
		Row r = sheet.getRow(this.getRowIndex() + row);
		if (r == null)
		{
			r = sheet.createRow(this.getRowIndex() + row);
		}
		return r.getCell(this.getColumnIndex() + col, policy);
	}

	public static String toString(double value)
	{
		// 数据非法，返回空串
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			return "";
		}

		// 转为字符串，科学计数法时展开
		String result = Double.toString(value);
		// Scientific notation is expanded: 1.0E-5 becomes "0.000010".
		if (result.contains("e") || result.contains("E"))
		{
			result = BigDecimal.valueOf(value).toPlainString();
		}

		int dot = result.indexOf('.');
		// 小数位数达到5位及以上时，四舍五入保留6位小数
		if (dot != -1)
		{
			// True when there are five or more decimal digits. For 0.1+0.2, the text
			// "0.30000000000000004" rounds to "0.300000", then the loop trims it to "0.3". Values
			// such as "1.5" stay as they are.
			if (result.length() - dot > 5)
			{
				result = new BigDecimal(result).setScale(6, RoundingMode.HALF_UP).toPlainString();
				char ch = result.charAt(result.length() - 1);
				if (ch == '0')
				{
					// 删除无效0
					StringBuilder sb = new StringBuilder(result);
					// Trailing zeros are removed, and then a bare trailing dot, so "2.000000"
					// becomes "2".
					for (int i = result.length() - 1; i > -1; i--)
					{
						ch = sb.charAt(i);
						if (ch == '0')
						{
							sb.deleteCharAt(i);
							continue;
						}
						if (ch == '.')
							sb.deleteCharAt(i);
						break;
					}
					result = sb.toString();
				}
			}
		}
		return result;

	}


	public String getCellText(Cell cell)
	{
		// A null cell gives an empty string. Blank cells reach the default branch, where POI's
		// getStringCellValue returns "".
		if (cell == null)
			return "";
		String s;
		switch (cell.getCellType())
		{
		case Cell.CELL_TYPE_BOOLEAN:
			s = Boolean.toString(cell.getBooleanCellValue());
			break;
		// Date cells are numeric too, so they come back as serial numbers rather than formatted
		// dates.
		case Cell.CELL_TYPE_NUMERIC:
			// getNumericCellValue方法读取的数值可能具有多位小数（甚至小数位数可能都不相同）。这些小数位数的差异有时并不是直接来自该方法，而是由于进行的运算操作导致的。
			double value = cell.getNumericCellValue();
			s = toString(value);
			break;
		case Cell.CELL_TYPE_FORMULA:
			switch ((cell).getCachedFormulaResultType())
			{
			case Cell.CELL_TYPE_BOOLEAN:
				s = Boolean.toString(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_NUMERIC:
				// 数值带有太多小数位数
				double value1 = cell.getNumericCellValue();
				s = toString(value1);
				break;
			case Cell.CELL_TYPE_STRING:
				s = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_BLANK:
				s = "";
				break;
			case Cell.CELL_TYPE_ERROR:
			default:
				s = "";
			}
			break;
		case Cell.CELL_TYPE_STRING:
			s = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_ERROR:
			s = "";
			break;
		default:
			s = cell.getStringCellValue();
			break;
		}
		return s;
	}

	public String getText(DataFormatter formatter, FormulaEvaluator eval)
	{
		// Reads the top-left cell and creates it if missing. Formula cells use their cached result
		// type, and blank or error cells give null.
		Cell cell = this.getCell(0, 0);
		int cellType = cell.getCellType();
		if (cellType == Cell.CELL_TYPE_FORMULA)
			cellType = cell.getCachedFormulaResultType();

		if (cellType == Cell.CELL_TYPE_STRING)
		{
			return cell.getRichStringCellValue().getString();
		}
		else if (cellType == Cell.CELL_TYPE_NUMERIC)
		{
			String txt = null;

			if (HSSFDateUtil.isCellDateFormatted(cell))
			{
				cell.getDateCellValue();
			}

			try
			{
				// DataFormatter applies the cell's number format. If it throws, the raw double is
				// used instead.
				txt = formatter.formatCellValue(cell, eval);
			}
			catch (Exception e)
			{
				txt = String.valueOf(cell.getNumericCellValue());
			}
			return txt;
		}
		else if (cellType == Cell.CELL_TYPE_BOOLEAN)
		{
			// Booleans are upper-cased to "TRUE" or "FALSE", which differs from getCellText's
			// lower-case form.
			return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
		}
		return null;
	}


	// 裁剪后的行号<=major
	protected static boolean le(int next, int major)
	{
		return next == major || lt(next, major);
	}

	// 裁剪后的行号>major
	protected static boolean gt(int next, int major)
	{
		return lt(major, next);
	}

	// 裁剪后的行号>=major
	protected static boolean ge(int next, int major)
	{
		return !lt(next, major);
	}

	public int getLastColumn()
	{
		return this.getColumnIndex() + this.getColumnCount() - 1;
	}

	public void setValue(Cell cell, Object value)
	{
		if (cell != null)
		{
			if (value == null)
			{
				// A null value only blanks the cell, because none of the branches below match
				// null.
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			}
			// Only Double counts as numeric, so an Integer 5 goes to the last branch and is stored
			// as the text "5".
			if (value instanceof Double)
			{
				cell.setCellValue((Double) value);
			}
			else if (value instanceof Boolean)
			{
				cell.setCellValue((boolean) value);
			}
			else if (value instanceof Date)
			{
				cell.setCellValue((Date) value);
			}
			else if (value instanceof String)
			{
				cell.setCellValue((String) value);
			}
			else if (value instanceof Calendar)
			{
				cell.setCellValue((Calendar) value);
			}
			else if (value instanceof RichTextString)
			{
				cell.setCellValue((RichTextString) value);
			}
			else
			{
				if (value != null)
					cell.setCellValue(value.toString());
			}
		}
	}

	@Override
	public boolean contains(Range range)
	{
		// Both ranges are turned into inclusive bounds. For example, A1:C3 (rows 0-2, columns 0-2)
		// contains B2:B3 (rows 1-2, column 1).
		int rows, rowe, cols, cole;

		rows = range.getRowIndex();
		rowe = range.getRowIndex() + range.getRowCount() - 1;
		cols = range.getColumnIndex();
		cole = range.getColumnIndex() + range.getColumnCount() - 1;

		if (le(this.getRowIndex(), rows) && ge(this.getRowIndex() + this.getRowCount() - 1, rowe)
				&& le(this.getColumnIndex(), cols) && ge(this.getLastColumn(), cole))
			return true;
		return false;

	}


}
