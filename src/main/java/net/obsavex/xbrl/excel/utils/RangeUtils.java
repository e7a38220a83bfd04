/*
 * Reads and interprets spreadsheet cells for the report code: text, dates, raw values and doubles
 * from POI cells, with formula cells read from their cached result. In the text, date and value
 * readers, SpreadCell instances skip the type switch and return their own string value. It also
 * builds Range objects for single cells, cell pairs and defined names, produces A1-style cell
 * names, and checks formatting such as percent style and table borders.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.report.DataFixer;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * 范围工具类。
 */
public class RangeUtils {

	/**
	 * Wraps one cell; create(start, end) below gives a multi-cell MergedRange instead.
	 */
	public static Range create(Cell cell) {
		return new SingleCellRange(cell);
	}

	/** 计数法表示的double值转换为字符串表示 */
	private static String formatDouble(double value) {
		// NaN and infinities have no text form here and come out empty.
		if (Double.isInfinite(value) || Double.isNaN(value))
			return "";
		String v = Double.toString(value);
		// Exponent form is expanded from the exact binary value, so 1.0E-5 becomes a long digit
		// string that the rounding below cuts back to '0.00001'.
		if (v.contains("e") || v.contains("E")) {
			v = new BigDecimal(value).toPlainString();
		}
		int dot = v.indexOf('.');
		if (dot != -1) {
			// Example: 1.50000001 rounds to '1.500000' and the trim loop gives '1.5'; 2.0000001
			// gives '2.000000' and also loses its dot, leaving '2'. '0.1234' has only four
			// decimals and is returned unchanged.
			if (v.length() - dot > 5) { // 小数点后超过4位时保留6位
				BigDecimal lv = new BigDecimal(v);
				lv = lv.setScale(6, RoundingMode.HALF_UP);
				v = lv.toPlainString();
				if (v.charAt(v.length() - 1) == '0') {
					StringBuilder sb = new StringBuilder(v);
					for (int f = v.length() - 1; f > -1; f--) {
						char ch = sb.charAt(f);
						if (ch == '.') {
							sb.deleteCharAt(f);
							break;
						}
						if (ch != '0') {
							break;
						}
						sb.deleteCharAt(f);
					}
					return sb.toString();
				}
			}
		}
		return v;
	}

	/**
	 * Numeric cells, including cached formula numbers, are Excel serial dates: 0 is treated as
	 * empty, and 1 becomes 1900-01-01 under the 1900 date system. Text goes through
	 * DataFixer.fixDateValue, and booleans come back as 'true' or 'false'.
	 */
	public static String getDate(Cell cell) {
		if (cell == null)
			return "";
		if (cell instanceof SpreadCell) {
			return ((SpreadCell) cell).getStringCellValue();
		}
		int ct = cell.getCellType();
		switch (ct) {
		case Cell.CELL_TYPE_NUMERIC:
			double d = cell.getNumericCellValue();
			if (d != 0) {
				java.util.Date jd = DateUtil.getJavaDate(d);
				return dateFormat.format(jd);
			}
			return "";
		case Cell.CELL_TYPE_STRING:
			return DataFixer.fixDateValue(cell.getStringCellValue());
		case Cell.CELL_TYPE_FORMULA:
			int fct = cell.getCachedFormulaResultType();
			switch (fct) {
			case Cell.CELL_TYPE_STRING:
				return DataFixer.fixDateValue(cell.getStringCellValue());
			case Cell.CELL_TYPE_NUMERIC:
				d = cell.getNumericCellValue();
				if (d != 0) {
					java.util.Date jd = DateUtil.getJavaDate(d);
					return dateFormat.format(jd);
				}
				return "";
			case Cell.CELL_TYPE_BLANK:
				return "";
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			default:
				return "";
			}
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_ERROR:
			return "";
		default:
			return (cell == null) ? "" : cell.getStringCellValue();
		}
	}

	/**
	 * Shared formatter for getDate; FastDateFormat.getInstance uses the JVM default time zone and
	 * locale.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Uses the same dispatch as getDate, but numbers are rendered by formatDouble instead of as
	 * dates, and strings are returned untouched.
	 */
	public static String getText(Cell cell) {
		if (cell == null)
			return "";
		if (cell instanceof SpreadCell) {
			return ((SpreadCell) cell).getStringCellValue();
		}
		int ct = cell.getCellType();
		switch (ct) {
		case Cell.CELL_TYPE_NUMERIC:
			double d = cell.getNumericCellValue();
			return formatDouble(d);
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_FORMULA:
			int fct = cell.getCachedFormulaResultType();
			switch (fct) {
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_NUMERIC:
				d = cell.getNumericCellValue();
				return formatDouble(d);
			case Cell.CELL_TYPE_BLANK:
				return "";
			case Cell.CELL_TYPE_BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			default:
				return "";
			}
		case Cell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		case Cell.CELL_TYPE_ERROR:
			return "";
		default:
			return (cell == null) ? "" : cell.getStringCellValue();
		}
	}

	/**
	 * Returns a boxed Double, Boolean or String. Blank cells and blank formula results give null,
	 * while a null cell, an error cell or an unknown cached type gives an empty string.
	 */
	public static Object getValue(Cell cell) {
		if (cell == null)
			return "";
		if (cell instanceof SpreadCell) {
			return ((SpreadCell) cell).getStringCellValue();
		}
		int ct = cell.getCellType();
		switch (ct) {
		case Cell.CELL_TYPE_BLANK:
			return null;
		case Cell.CELL_TYPE_NUMERIC:
			return cell.getNumericCellValue();
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_FORMULA:
			int fct = cell.getCachedFormulaResultType();
			switch (fct) {
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_NUMERIC:
				return cell.getNumericCellValue();
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue();
			default:
				return "";
			}
		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue();
		case Cell.CELL_TYPE_ERROR:
			return "";
		default:
			return (cell == null) ? "" : cell.getStringCellValue();
		}
	}

	/**
	 * Unlike the readers above, this has no SpreadCell shortcut. Text is parsed with
	 * Double.parseDouble, so '1e3' gives 1000.0 and '1,000' gives null; booleans map to 1 or 0.
	 */
	public static Double getDouble(Cell cell) {
		if (cell == null)
			return null;
		int ct = cell.getCellType();
		Double value;
		switch (ct) {
		case Cell.CELL_TYPE_NUMERIC:
			return cell.getNumericCellValue();
		case Cell.CELL_TYPE_STRING:
			try {
				value = Double.parseDouble(cell.getStringCellValue());
				return value;
			} catch (Throwable _ex) {
				return null;
			}
		case Cell.CELL_TYPE_FORMULA:
			int fct = cell.getCachedFormulaResultType();
			switch (fct) {
			case Cell.CELL_TYPE_STRING:
				try {
					value = Double.parseDouble(cell.getStringCellValue());
					return value;
				} catch (Throwable _ex) {
					return null;
				}
			case Cell.CELL_TYPE_NUMERIC:
				return cell.getNumericCellValue();
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return (cell.getBooleanCellValue()) ? 1d : 0d;
			default:
				return null;
			}
		case Cell.CELL_TYPE_BOOLEAN:
			return (cell.getBooleanCellValue()) ? 1d : 0d;
		case Cell.CELL_TYPE_ERROR:
			return null;
		default:
			try {
				value = Double.parseDouble(cell.getStringCellValue());
				return value;
			} catch (Throwable _ex) {
				return null;
			}
		}
	}

	/**
	 * Chosen over getText(Cell) only when the argument's static type is SpreadCell; it formats the
	 * raw value with String.valueOf, and a missing value gives an empty string.
	 */
	public static String getText(SpreadCell cell) {
		if (cell == null)
			return "";
		return (cell.getValue() == null) ? "" : String.valueOf(cell.getValue());
	}

	/**
	 * start should be the top-left cell and end the bottom-right, because MergedRange counts rows
	 * and columns as end minus start plus one.
	 */
	public static Range create(Cell start, Cell end) {
		return new MergedRange(start, end);
	}

	/**
	 * rangeName must be a defined name in the workbook; its formula is parsed under Excel 97
	 * limits and wrapped as an AreaRange over that workbook.
	 */
	@Deprecated
	public static Range getRange(Workbook hwb, String rangeName) {
		Name nd = hwb.getNameAt(hwb.getNameIndex(rangeName));
		String reference = nd.getRefersToFormula();
		AreaReference ref = new AreaReference(reference, SpreadsheetVersion.EXCEL97);
		return new AreaRange(hwb, ref);
	}

	/**
	 * A1-style name: column index 27 and row index 4 give 'AB5', since rows are shown one-based.
	 */
	public static String getCellName(Cell cell) {
		if (cell != null)
			return CellReference.convertNumToColString(cell.getColumnIndex()) + (cell.getRowIndex() + 1);
		return "";
	}

	public static String getCellName(SpreadCell cell) {
		if (cell != null)
			return CellReference.convertNumToColString(cell.getColumnIndex()) + (cell.getRowIndex() + 1);
		return "";
	}

	/**
	 * Delegates the name lookup to the sheet's workbook, the same way as the Workbook overload.
	 */
	@Deprecated
	public static Range getRange(Sheet wb, String rangeName) {
		Workbook hwb = wb.getWorkbook();
		Name nd = hwb.getNameAt(hwb.getNameIndex(rangeName));
		String reference = nd.getRefersToFormula();
		AreaReference ref = new AreaReference(reference, SpreadsheetVersion.EXCEL97);
		return new AreaRange(wb.getWorkbook(), ref);
	}

	/**
	 * Only the exact format string '0.00%' on the top-left cell counts; '0%' or '0.0%' return
	 * false.
	 */
	public static boolean isPercent(Range area) {
		Cell cell = area.getCell(0, 0);
		CellStyle style = cell.getCellStyle();
		return "0.00%".equals(style.getDataFormatString());
	}

	public static boolean isLeftCell(Cell cell, SheetInfo sheetInfo) {
		Sheet sheet = cell.getSheet();
		List<CellRangeAddress> ranges = sheet.getMergedRegions();
		// TODO 待实现
		return true;
	}

	/**
	 * Treats the range's top-left cell as inside a table when it has both a left and a right
	 * border. A missing side can be supplied by the neighbouring cell's facing edge, since the
	 * border may be stored on either cell. Only when that fails are merged regions checked: the
	 * first region containing the cell decides, using the left edge of its first cell and the
	 * right edge of its last.
	 */
	public static boolean inTable(Range range) {
		Cell cell = range.getCell(0, 0);
		if (cell != null) {
			// 边框检测位置：左上(7)，右上(10)
			boolean complete = false;
			// Border positions: xlEdgeLeft (7) is top-left, xlEdgeRight (10) is top-right.
			boolean left = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeLeft);
			boolean right = ExcelUtils.hasBorder(cell, ExcelUtils.xlEdgeRight);
			complete = left && right;
			// With no border on either side, the neighbours are not consulted.
			if (left || right) {
				// 左列不在范围时,相邻格有则可以认为是的
				if (!left) {
					int col = cell.getColumnIndex() - 1;
					if (col > -1) {
						Cell leftCell = cell.getRow().getCell(col);
						if (leftCell != null) { // 相邻单元格有边框
							left = ExcelUtils.hasBorder(leftCell, ExcelUtils.xlEdgeRight);
							complete = left && right;
						}
					}
				}
				else if(!right){
					// 右列不在范围时,相邻格有则可以认为是的
					int col = cell.getColumnIndex() + 1;
					if (col > -1) {
						Cell rightCell = cell.getRow().getCell(col);
						if (rightCell != null) { // 相邻单元格有边框
							right = ExcelUtils.hasBorder(rightCell, ExcelUtils.xlEdgeLeft);
							complete = left && right;
						}
					}
				}
			}
			if(complete)
				return complete; 
			// 检查区域合并
			Sheet sheet = cell.getSheet();
			for (int n = 0, counts = sheet.getNumMergedRegions(); n < counts; n++) {
				CellRangeAddress merge = sheet.getMergedRegion(n);
				if (merge.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {
					// 在合并范围
					Cell lcell = sheet.getRow(merge.getFirstRow()).getCell(merge.getFirstColumn());
					Cell rcell = sheet.getRow(merge.getLastRow()).getCell(merge.getLastColumn());
					left = ExcelUtils.hasBorder(lcell, ExcelUtils.xlEdgeLeft);
					right = ExcelUtils.hasBorder(rcell, ExcelUtils.xlEdgeRight);
					complete = left && right;
					if (left || right) {
						// 左列不在范围时,相邻格有则可以认为是的
						if (!left) {
							int col = lcell.getColumnIndex() - 1;
							if (col > -1) {
								Cell leftCell = cell.getRow().getCell(col);
								if (leftCell != null) { // 相邻单元格有边框
									left = ExcelUtils.hasBorder(leftCell, ExcelUtils.xlEdgeRight);
									complete = left && right;
								}
							}
						}
						else if(!right){
							// 右列不在范围时,相邻格有则可以认为是的
							int col = rcell.getColumnIndex() + 1;
							if (col > -1) {
								Cell rightCell = cell.getRow().getCell(col);
								if (rightCell != null) { // 相邻单元格有边框
									right = ExcelUtils.hasBorder(rightCell, ExcelUtils.xlEdgeLeft);
									complete = left && right;
								}
							}
						}
					}
					return complete;
				}
				
			}
			// No merged region holds the cell, so the earlier single-cell result, false at this
			// point, stands.
			return complete;
		}
		return false;
	}
}
