/*
 * Static helpers for Apache POI sheets: copying cells, rows, merged regions and whole sheets
 * inside one workbook, converting between column letters and zero-based indexes, undoing inserted
 * rows, and building list or formula data validations. copySheet drives the copy path: it creates
 * the sheet, then copies column widths, merged regions and each row through copyRow into copyCell.
 * The other helpers stand alone. setValidationData attaches the validation it builds, while
 * createtDataValidationCustomFormula leaves adding it to the caller.
 */
package net.obsavex.xbrl.excel.report;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaShifter;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作Excel工具
 */
public class ExcelUtils {
    static final private Logger log = LoggerFactory.getLogger(ExcelUtils.class);

    /**
     * 复制合并区域
     *
     * @param fromSheet 源Sheet
     * @param toSheet   目标Sheet
     */
    public static void mergerRegion(Sheet fromSheet, Sheet toSheet) {
        // Each source region is passed to the target as it is, so both sheets get merges at the
        // same coordinates.
        int num = fromSheet.getNumMergedRegions();
        for (int i = 0; i < num; i++)
            toSheet.addMergedRegion(fromSheet.getMergedRegion(i));
    }

    /**
     * 复制行
     *
     * @param wb            工作簿
     * @param fromRow       源行对象
     * @param toRow         目标行对象
     * @param copyValueFlag 是否复制值
     */
    public static void copyRow(Workbook wb, Row fromRow, Row toRow, boolean copyValueFlag) {
        Iterator<Cell> ci = fromRow.cellIterator();
        while (ci.hasNext()) {
            Cell c = ci.next();
            // The target cell is created at the same column index; columns with no cell in the
            // source row stay empty in the target.
            Cell d = toRow.createCell(c.getColumnIndex());
            copyCell(wb, c, d, copyValueFlag);
        }
    }

    /**
     * 复制单元格
     *
     * @param wb            工作簿
     * @param srcCell       源单元格对象
     * @param dstCell       目标单元格对象
     * @param copyValueFlag 是否复制值
     */
    public static void copyCell(Workbook wb, Cell srcCell, Cell dstCell, boolean copyValueFlag) {
        // 复制样式
        dstCell.setCellStyle(srcCell.getCellStyle());
        // The source's style and comment objects are set on the target directly, not rebuilt.
        dstCell.setCellComment(srcCell.getCellComment());

        // 复制值
        // (尽可能地复制值)
        switch (srcCell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC: {
                // Date-formatted numbers are read and written as Date values; other numbers are
                // copied as doubles.
                if (HSSFDateUtil.isCellDateFormatted(srcCell)) {
                    dstCell.setCellValue(srcCell.getDateCellValue());
                } else {
                    dstCell.setCellValue(srcCell.getNumericCellValue());
                }
                break;
            }
            case Cell.CELL_TYPE_STRING: {
                dstCell.setCellValue(srcCell.getRichStringCellValue());
                break;
            }
            case Cell.CELL_TYPE_FORMULA: {
                // The formula text is copied unchanged, so its relative references are not
                // adjusted for the target row.
                dstCell.setCellFormula(srcCell.getCellFormula());
                break;
            }
            case Cell.CELL_TYPE_BOOLEAN: {
                dstCell.setCellValue(srcCell.getBooleanCellValue());
                break;
            }
            case Cell.CELL_TYPE_ERROR: {
                dstCell.setCellErrorValue(srcCell.getErrorCellValue());
                break;
            }
            // Blank cells and any other type get only the style and the comment.
            default: {
                // nothing
            }
        }
    }

    /**
     * 调整公式
     *
     * @param row     行对象
     * @param formula 公式字符
     * @param fs      公式转换器
     * @return 返回调整后的公式
     */
    private static String shiftFormula(Row row, String formula, FormulaShifter fs) {
        // Parses the formula in the context of the row's sheet and row number, lets the
        // FormulaShifter adjust the tokens and renders them back. The workbook is cast to
        // XSSFWorkbook, so only .xlsx workbooks are accepted.
        Sheet sheet = row.getSheet();
        Workbook wb = sheet.getWorkbook();
        int sheetNo = wb.getSheetIndex(sheet);
        int rowNo = row.getRowNum();
        XSSFEvaluationWorkbook fpb = XSSFEvaluationWorkbook.create((XSSFWorkbook) wb);
        String shiftedfmla = null;
        try {
            Ptg ptgs[] = FormulaParser.parse(formula, fpb, FormulaType.CELL, sheetNo, rowNo);
            // When adjustFormula reports no change, the result stays null and null is returned.
            if (fs.adjustFormula(ptgs, sheetNo)) shiftedfmla = FormulaRenderer.toFormulaString(fpb, ptgs);
        } catch (FormulaParseException e) {
            // 表明改行公式未解析成功,  返回原本的字符串
            log.info("Error shifting formula on row ", row.getRowNum(), e);
            // A formula that fails to parse is returned as given.
            shiftedfmla = formula;
        }
        return shiftedfmla;
    }

    public static void copySheet(Sheet sheet, String newSheet) {
        Workbook wb = sheet.getWorkbook();
        Sheet target = wb.createSheet(newSheet);
        // Moves the new sheet to the position directly after the source sheet.
        wb.setSheetOrder(newSheet, sheet.getWorkbook().getSheetIndex(sheet) + 1);

        target.setDefaultColumnWidth(sheet.getDefaultColumnWidth());

        short maxCol = 0;
        int lastRow = sheet.getLastRowNum();
        // Finds the widest row by its last cell number to know how many column widths to copy; the
        // loop stops before the row at getLastRowNum.
        for (int i = 0; i < lastRow; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                short numCol = row.getLastCellNum();
                if (maxCol < numCol) {
                    maxCol = numCol;
                }
            }
        }

        // Copies the widths of columns 0 to maxCol inclusive; getLastCellNum is already one past
        // the last cell, so one extra column is included.
        for (int i = 0; i <= maxCol; i++) {
            target.setColumnWidth(i, sheet.getColumnWidth(i));
        }

        mergerRegion(sheet, target);
        Iterator<Row> rows = sheet.rowIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            // Each row is recreated at the same index, so gaps between rows stay as they are.
            Row newRow = target.createRow(row.getRowNum());
            copyRow(wb, row, newRow, true);
        }
    }

    /**
     * 根据列名获取索引 (列如:A是0,B是1)
     *
     * @param columnName 列名
     * @return 返回索引
     */
    public static int getColumnIndex(String columnName) {
        // Reads the letters as base 26 with A=1 to Z=26, then makes the result zero-based: "AB"
        // gives 1*26 + 2 = 28 and returns 27. Letters are uppercased first, so "ab" gives the same
        // result.
        int number = 0;
        char[] chars = columnName.toUpperCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            number += ((int) chars[i] - 65 + 1) * ((int) Math.pow(26, chars.length - i - 1));
        }
        return number - 1;
    }

    /**
     * 根据索引获取列名 (列如:0是A,1是B)
     *
     * @param index 索引
     * @return 返回列名
     */
    public static String getColumnName(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("invalid parameter");
        }
        List<String> result = new ArrayList<String>();
        // 每次的商去掉26，作为下一次运算的被除数
        // 将余数转成字母（A-Z = 0-25）
        do {
            // After the first letter, each higher digit is decremented because letters have no
            // zero. For 27 the first pass gives 'B' and leaves 1, which becomes 0 and gives 'A',
            // so the result is "AB"; 26 gives "AA" and 25 gives "Z".
            if (result.size() > 0) index--;
            result.add(0, Character.toString((char) (index % 26 + 65)));
            index = (index - index % 26) / 26;
        } while (index > 0);
        return StringUtils.join(result.toArray());
    }

    /**
     * 重置Sheet
     *
     * @param sheet     源Sheet对象
     * @param addedRows 被新增的行对象列
     */
    public static void resetSheet(Sheet sheet, List<Row> addedRows) {
        if (addedRows == null || addedRows.size() == 0) return;
        // Removes rows from last to first; each removal moves every lower row up by one, so
        // working backwards keeps the remaining row numbers valid when addedRows is in ascending
        // row order.
        for (int i = addedRows.size() - 1; i > -1; i--) {
            Row row = addedRows.get(i);
            int rowNum = row.getRowNum();
            sheet.removeRow(row);
            // The two true flags move row heights along with the shifted rows and reset the
            // heights left behind.
            sheet.shiftRows(rowNum + 1, sheet.getLastRowNum(), -1, true, true);
        }
    }

    /**
     * Builds a custom-formula validation for the rectangle that allows empty cells and stops
     * invalid entries with an error box. It is returned without being added, so the caller must
     * pass it to addValidationData. The parameters come as row, column, row, column, while
     * CellRangeAddressList takes both rows before both columns.
     */
    public static XSSFDataValidation createtDataValidationCustomFormula(XSSFSheet sheet, int firstRow, int firstCol, int endRow,
                                                                        int endCol, String formula) {
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createCustomConstraint(formula);
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        dataValidation.createErrorBox("Error", "Repeating Date.");
        dataValidation.setShowErrorBox(true);
        dataValidation.setEmptyCellAllowed(true);
        dataValidation.setSuppressDropDownArrow(true);
        dataValidation.setShowPromptBox(true);
        dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
        return dataValidation;
    }

    public static void setValidationData(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, String explicitListValues[]) throws
            IllegalArgumentException {
        // Every index must be non-negative and no last index may come before its first; otherwise
        // an IllegalArgumentException is thrown.
        if (firstRow < 0 || lastRow < 0 || firstCol < 0 || lastCol < 0 || lastRow < firstRow || lastCol < firstCol) {
            throw new IllegalArgumentException("Wrong Row or Column index : " + firstRow + ":" + lastRow + ":" + firstCol + ":" + lastCol);
        }
        // Each file format needs its own validation classes; a sheet of any other type gets no
        // validation.
        if (sheet instanceof XSSFSheet) {
            XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(
                    (XSSFSheet) sheet);
            XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(explicitListValues);
            CellRangeAddressList addressList = new CellRangeAddressList(firstRow,
                    lastRow, firstCol, lastCol);
            XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
            sheet.addValidationData(dataValidation);

        } else if (sheet instanceof HSSFSheet) {
            CellRangeAddressList addressList = new CellRangeAddressList(firstRow,
                    lastRow, firstCol, lastCol);
            DVConstraint dvConstraint = DVConstraint.createExplicitListConstraint(explicitListValues);
            DataValidation dataValidation = new HSSFDataValidation(addressList, dvConstraint);
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
            sheet.addValidationData(dataValidation);
        }
    }

    /**
     * Prints 4 and "E", so the two column conversions undo each other for this value.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException, EncryptedDocumentException, InvalidFormatException {
        System.out.println(getColumnIndex("E"));
        System.out.println(getColumnName(4));
    }
}
