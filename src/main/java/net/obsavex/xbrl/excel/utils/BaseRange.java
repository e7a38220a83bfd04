/*
 * Shared logic for Range implementations over a POI sheet. Subclasses supply the worksheet, the
 * top-left row and column, and the row and column counts. Every cell access here adds those as
 * offsets, so getCell(0, 0) is the range's own first cell. getCell, cells and getMergeArea create
 * missing rows and cells, so reading can grow the sheet. getCellText gives raw values, getText
 * gives displayed values through a DataFormatter, and getRichText also renders multi-run XSSF
 * strings as HTML.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRange implements Range {
    private static final Logger log = LoggerFactory.getLogger(BaseRange.class);

    // -1 stands for an open end and sorts after every other index
    protected static boolean lt(int a, int b) {
        // lt(-1, 3) and lt(-1, -1) are false, while lt(3, -1) and lt(2, 3) are true.
        if (a == -1) {
            return false;
        }
        if (b == -1) {
            return true;
        }
        return a < b;
    }

    @Override
    public Row getRow(int rowIndex) {
        // Unlike getCell, this creates nothing: Sheet.getRow gives null for a row that was never
        // written.
        return getWorkSheet().getRow(getRowIndex() + rowIndex);
    }

    @Override
    public Range getMergeArea() {
        // Only the range's top-left cell is tested against each merged region, and the first
        // region that holds it wins. That region's corner rows and cells are created when absent,
        // so the MergedRange always gets two real cells. With no match, the range itself is
        // returned.
        final Sheet sheet = getWorkSheet();
        final int numMergedRegions = sheet.getNumMergedRegions();

        for (int i = 0; i < numMergedRegions; i++) {
            final CellRangeAddress mergedRegion = sheet.getMergedRegion(i);
            if (mergedRegion.getFirstRow() <= getRowIndex() && getRowIndex() <= mergedRegion.getLastRow() &&
                    mergedRegion.getFirstColumn() <= getColumnIndex() && getColumnIndex() <= mergedRegion.getLastColumn()) {
                Row row = sheet.getRow(mergedRegion.getFirstRow());
                if (row == null) {
                    row = sheet.createRow(mergedRegion.getFirstRow());
                }
                Cell from = row.getCell(mergedRegion.getFirstColumn());
                if (from == null) {
                    from = row.createCell(mergedRegion.getFirstColumn());
                }
                Cell to;
                if (mergedRegion.getFirstRow() == mergedRegion.getLastRow()) {
                    // A one-row merge ends in the row where it starts, so the row already fetched
                    // is reused for the end corner.
                    row = row;
                } else {
                    row = sheet.getRow(mergedRegion.getLastRow());
                    if (row == null) {
                        row = sheet.createRow(mergedRegion.getLastRow());
                    }
                }
                to = row.getCell(mergedRegion.getLastColumn());

                if (to == null) {
                    to = row.createCell(mergedRegion.getLastColumn());
                }
                return new MergedRange(from, to);
            }
        }
        return this;
    }

    @Override
    public CellStyle getColumnStyle(int columnIndex) {
        return getWorkSheet().getColumnStyle(getColumnIndex() + columnIndex);
    }

    @Override
    public Object cells(int rowIndex, int columnIndex) {

        // Creates the target row and cell if needed, then widens the result to its merged region.
        // A cell inside a merge B2:C3 returns the MergedRange for all of B2:C3; any other cell
        // gives its own SingleCellRange.
        final Sheet sheet = getWorkSheet();
        Row row = sheet.getRow(getRowIndex() + rowIndex);
        if (row == null) {
            row = sheet.createRow(getRowIndex() + rowIndex);
        }
        Cell from = row.getCell(getColumnIndex() + columnIndex);
        if (from == null) {
            from = row.createCell(getColumnIndex() + columnIndex);
        }
        return new SingleCellRange(from).getMergeArea();
    }

    @Override
    public Cell getCell(int rowIndex, int columnIndex) {
        // Creates a missing row and cell, so it does not return null for an existing sheet, and a
        // pure read can write empty cells into the sheet.
        final Sheet sheet = getWorkSheet();
        Row row = sheet.getRow(getRowIndex() + rowIndex);
        if (row == null) {
            row = sheet.createRow(getRowIndex() + rowIndex);
        }
        Cell cell = row.getCell(getColumnIndex() + columnIndex);
        if (cell == null) {
            cell = row.createCell(getColumnIndex() + columnIndex);
        }
        return cell;
    }

    @Override
    public Cell getCell(int rowIndex, int columnIndex, Row.MissingCellPolicy policy) {
        // The row is always created, but the policy decides whether a missing cell is created or
        // returned as null; RETURN_NULL_AND_BLANK gives null.
        final Sheet sheet = getWorkSheet();
        Row row = sheet.getRow(getRowIndex() + rowIndex);
        if (row == null) {
            row = sheet.createRow(getRowIndex() + rowIndex);
        }
        return row.getCell(getColumnIndex() + columnIndex, policy);
    }

    /**
     * NaN and infinities become "" and scientific forms are expanded. Values with five or more
     * fraction digits are rounded half-up to six places and trimmed. 1.0E-5 expands to a long
     * exact decimal, rounds to "0.000010" and trims to "0.00001". 3.0000001 gives "3.000000" and
     * then "3", and 0.1234567 gives "0.123457". Shorter values such as 1.5 and 1.0 pass through
     * unchanged.
     */
    public static String toString(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return "";
        }
        String s = Double.toString(value);
        if (s.contains("e") || s.contains("E")) {
            s = new BigDecimal(value).toPlainString();
        }
        // s.length() - dot counts the point plus the fraction digits, so "0.1234" (5) is kept and
        // "0.12345" (6) is rounded.
        int dot = s.indexOf('.');
        if (dot != -1 && s.length() - dot > 5) {
            s=new BigDecimal(s).setScale(6, RoundingMode.HALF_UP).toPlainString();
            if(s.charAt(s.length()-1)=='0'){
                // strip trailing zeros and a dangling decimal point
                StringBuilder ss=new StringBuilder(s);
                for(int i=s.length()-1;i>-1;i--){
                    switch (ss.charAt(i)){
                        case '0':
                            ss.deleteCharAt(i);
                            break;
                        case '.':
                            ss.deleteCharAt(i);
                            return ss.toString();
                        default:
                            return ss.toString();
                    }
                }
                return ss.toString();
            }
            return s;
        }
        return s;
    }

    public String getCellText(Cell cell) {
        try {
            return readCellText(cell);
        } catch (Throwable ex) {
            log.error("invalid value", ex);
            return "";
        }
    }

    /**
     * A null cell gives "", and a SpreadCell's own string is taken before any type check. Numbers
     * go through toString, and formula cells use their cached result. Booleans come out lower
     * case, as in "true".
     */
    private String readCellText(Cell cell) {

        if (cell == null) {
            return "";
        }
        if (cell instanceof SpreadCell) {
        	return ((SpreadCell)cell).getStringCellValue();
        }
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN:
                return Boolean.toString(cell.getBooleanCellValue());
            case Cell.CELL_TYPE_NUMERIC:
                return toString(cell.getNumericCellValue());
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_ERROR:
                return "";

            case Cell.CELL_TYPE_FORMULA: {
                switch (cell.getCachedFormulaResultType()) {
                    case Cell.CELL_TYPE_BOOLEAN:
                        return Boolean.toString(cell.getBooleanCellValue());
                    case Cell.CELL_TYPE_NUMERIC:
                        return toString(cell.getNumericCellValue());
                    case Cell.CELL_TYPE_STRING:
                        return cell.getStringCellValue();
                    case Cell.CELL_TYPE_BLANK:
                        return "";
                    default:
                        return "";
                }
            }

            default:
                return cell == null ? "" : cell.getStringCellValue();
        }
    }

    /**
     * Always reads the range's top-left cell, creating it if missing. Exceptions become "", but a
     * blank or error cell yields null.
     */
    public String getText(DataFormatter dataFormatter, FormulaEvaluator evaluator) {
        try {
            return readFormattedText(dataFormatter, evaluator);
        } catch (Throwable ex) {
            log.error("invalid value:", ex);
            return "";
        }
    }

    private String readFormattedText(DataFormatter dataFormatter, FormulaEvaluator evaluator) {
        Cell cell = getCell(0, 0);
        String returnStr = null;
        CellType cellType = cell.getCellTypeEnum();
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultTypeEnum();
        }
        // 字符串类型
        if (cellType == CellType.STRING) {
            try {
                returnStr = cell.getRichStringCellValue().getString();
            } catch (Throwable e) {
                returnStr = "";
            }
            return returnStr;
        // 数值类型
        } else if (cellType == CellType.NUMERIC) {
            String result = null;
            try {
                // The text follows the cell's number format, so 1234.5 under "#,##0.00" shows as
                // "1,234.50".
                result = dataFormatter.formatCellValue(cell, evaluator);
                if ("- 0".equals(result)) {
                    result = "-";
                }
                // Only a leading ¥ is dropped, so "¥1,200" becomes "1,200"; other currency symbols
                // are kept.
                if (result.length() > 0 && result.charAt(0) == '¥') {
                    result = result.substring(1);
                }
                // Date-formatted numbers discard the formatted text and are rewritten with the
                // fixed pattern yyyy-MM-dd in the JVM's default time zone.
                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    Date d = cell.getDateCellValue();
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    result = formatter.format(d);
                }
            } catch (Exception e) {
                // When formatting throws, a SpreadCell gives its own string and any other cell its
                // raw number through String.valueOf, so 1200 shows as "1200.0".
                if (cell instanceof SpreadCell) {
                    result = ((SpreadCell) cell).getStringCellValue();
                } else {
                    result = String.valueOf(cell.getNumericCellValue());
                }
            }
            return result;
        } else if (cellType == CellType.BOOLEAN) {
            // Booleans come out upper case, "TRUE" or "FALSE", unlike readCellText, which gives
            // lower case.
            return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
        }
        // Blank and error cells reach this point with returnStr still null, so the caller gets
        // null rather than "".
        return returnStr;
    }

    public String getRichText(DataFormatter dataFormatter, FormulaEvaluator evaluator) {
        try {
            return readRichText(dataFormatter, evaluator);
        } catch (Throwable ex) {
            log.error("invalid value:", ex);
            return "";
        }
    }

    /**
     * Follows the same flow as readFormattedText, with two additions. String cells with several
     * formatting runs become HTML. Numbers under the two year-style text formats lose a trailing
     * ".0".
     */
    private String readRichText(DataFormatter dataFormatter, FormulaEvaluator evaluator) {
        Cell cell = getCell(0, 0);
        String sourceDataFormat = cell.getCellStyle().getDataFormatString();
        String returnStr = null;
        CellType cellType = cell.getCellTypeEnum();
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultTypeEnum();
        }
        // 字符串类型
        if (cellType == CellType.STRING) {
            try {
                RichTextString rts = cell.getRichStringCellValue();
                String richText = rts.getString();
                if (richText.contains("example")) {
                    int i = 2;
                }
                // Text with at most one run, or not from an XSSF workbook, is returned plain. An
                // empty HTML conversion also falls back to the plain string.
                if (rts.numFormattingRuns() <= 1 || !(rts instanceof XSSFRichTextString)) {
                    return richText;
                }
                XSSFRichTextString x = (XSSFRichTextString) rts;
                XSSFRichTextString2Html xsshtml = new XSSFRichTextString2Html(x);
                String html = xsshtml.toHtml();
                if (StringUtils.isEmpty(html)) {
                    return richText;
                }
                return html;
            } catch (Throwable e) {
                returnStr = "";
            }
            return returnStr;
        // 数值类型
        } else if (cellType == CellType.NUMERIC) {
            String result = null;
            try {
                result = dataFormatter.formatCellValue(cell, evaluator);
                // Under these two text formats, a value formatted as "12.0" is cut at its last
                // point to "12"; other formats keep their decimals.
                if ((StringUtils.equals(sourceDataFormat, "@\"年\"") ||
                        StringUtils.equals(sourceDataFormat, "@\"年\"\"末\""))
                        && !StringUtils.isEmpty(result) && result.endsWith(".0")) {
                    result = result.substring(0, result.lastIndexOf("."));
                }
                if ("- 0".equals(result)) {
                    result = "-";
                }
                if (result.length() > 0 && result.charAt(0) == '¥') {
                    result = result.substring(1);
                }

                if (HSSFDateUtil.isCellDateFormatted(cell)) {
                    Date d = cell.getDateCellValue();
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    result = formatter.format(d);
                }
            } catch (Exception e) {
                if (cell instanceof SpreadCell) {
                    result = ((SpreadCell) cell).getStringCellValue();
                } else {
                    result = String.valueOf(cell.getNumericCellValue());
                }
            }
            return result;
        } else if (cellType == CellType.BOOLEAN) {
            return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
        }
        return returnStr;
    }

    /**
     * le(-1, -1) is true through the equality check, and le(5, -1) is true because an open end
     * sorts last.
     */
    protected static boolean le(int a, int b) {
        if (a == b)
            return true;
        return lt(a, b);
    }

    protected static boolean gt(int a, int b) {
        return lt(b, a);
    }

    /**
     * ge is the negation of lt, so ge(-1, 7) is true and ge(3, -1) is false.
     */
    protected static boolean ge(int a, int b) {
        return !lt(a, b);
    }

    /**
     * A range starting at column 2 with 3 columns ends at column 2 + 3 - 1 = 4.
     */
    public int getLastColumn() {
        return getColumnIndex() + getColumnCount() - 1;
    }

    /**
     * A null cell is ignored and a null value blanks the cell. Types not listed, such as Integer
     * or Long, are stored as text through toString, so Integer 5 becomes the string "5", not a
     * number.
     */
    public void setValue(Cell cell, Object value) {
        if (cell == null)
            return;
        if (value == null) {
            cell.setCellType(Cell.CELL_TYPE_BLANK);
            return;
        }
        if (value instanceof Double)
            cell.setCellValue(((Double) value).doubleValue());
        else if (value instanceof Boolean)
            cell.setCellValue(((Boolean) value).booleanValue());
        else if (value instanceof Date)
            cell.setCellValue(((Date) value));
        else if (value instanceof String)
            cell.setCellValue(((String) value));
        else if (value instanceof Calendar)
            cell.setCellValue(((Calendar) value));
        else if (value instanceof RichTextString)
            cell.setCellValue(((RichTextString) value));
        else
            cell.setCellValue(value.toString());
    }

    @Override
    public boolean contains(Range crB) {
        // Checks that this range's rows and columns enclose those of crB, using the -1-aware
        // comparisons. If this range covers rows 1-4 and columns 0-2, a crB at rows 2-3 and column
        // 1 is contained, while one reaching column 3 is not.
        int srBrowIndex = crB.getRowIndex();
        int srBlastrow = crB.getRowIndex() + crB.getRowCount() - 1;

        int srBcolIndex = crB.getColumnIndex();
        int srBlastcol = crB.getColumnIndex() + crB.getColumnCount() - 1;

        if (le(getRowIndex(), srBrowIndex) && ge(getRowIndex() + getRowCount() - 1, srBlastrow) &&
                le(getColumnIndex(), srBcolIndex) && ge(getLastColumn(), srBlastcol)) {
            return true;
        }
        return false;
    }
}
