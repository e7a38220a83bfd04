/*
 * Rebuilds a spreadsheet workbook as a fresh HSSF (.xls) or XSSF (.xlsx) workbook. It copies each
 * sheet's merged regions, row heights, column widths, cell styles with their fonts, cell values
 * and defined names. saveAs2003 runs the conversion to HSSF, hands the result to an optional
 * listener from the ReportSetting, then writes it to the result's output stream. Formula cells
 * come across only as their cached values, so the copy holds no formulas. A small main times
 * writing an XSSF file loaded from disk.
 */
package net.obsavex.xbrl.excel.xl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.xbrl.excel.ReportSetting;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlConverter {



    /**
     * Errors reach the caller as thrown, and the listener runs before the workbook is written.
     */
    public void saveAs2003(Workbook workbook, StreamResult xlResult, ReportSetting reportSetting) throws IOException {
        try {
            // The true flag makes converter build an HSSFWorkbook; reportSetting must be non-null
            // because its listener is read right after the conversion.
            Workbook workbook2 = converter(workbook, true, reportSetting);
            // The listener gets the converted workbook, not the source, so any change it makes is
            // what gets written.
            if (reportSetting.getExcelProcessListener()!=null){
                reportSetting.getExcelProcessListener().afterTo2003Excel(workbook2);
            }
            // With a null result the workbook is still converted and the listener still runs, but
            // nothing is written; the output stream is not closed here and stays with the caller.
            if (xlResult!=null){
                workbook2.write(xlResult.getOutputStream());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 文件格式转换，复制工作表、样式、单元格值和名称定义
     *
     * @param workbook
     * @param is2003
     * @param reportSetting
     */
    public static Workbook converter(Workbook workbook, boolean is2003, ReportSetting reportSetting) {
        if (workbook instanceof HSSFWorkbook) {
            new HSSFFormulaEvaluator((HSSFWorkbook) workbook);
        } else if (workbook instanceof XSSFWorkbook) {
            new XSSFFormulaEvaluator((XSSFWorkbook) workbook);
        }
        Workbook wb = null;
        // The target format depends only on is2003, not on the source type, so an HSSF source with
        // is2003 set is rebuilt as HSSF again.
        if (is2003) {
            wb = new HSSFWorkbook();
        } else {
            wb = new XSSFWorkbook();
        }
        // These holders are declared outside all loops so the style cache in old_style and
        // newStyle carries over from one cell to the next, even across rows and sheets.
        CellStyle style = null;
        CellStyle old_style = null;
        CellStyle newStyle = null;
        Font newFont = null;
        Font font = null;
        Row newRow = null;
        Cell newCell = null;
        Row row = null;
        Cell cell = null;
        Name  newName = null;
        // 遍历sheet
        for (int sheetNum = 0; sheetNum < workbook.getNumberOfSheets(); sheetNum++) {
            Sheet sheet = workbook.getSheetAt(sheetNum);
            Sheet newSheet = wb.createSheet(sheet.getSheetName());
            // 处理表格合并单元格
            for (int j = 0; j < sheet.getNumMergedRegions(); j++) {
                newSheet.addMergedRegion(sheet.getMergedRegion(j));
            }
            // 遍历每一行，进行赋值
            for (int j = sheet.getFirstRowNum(); j <= sheet.getLastRowNum(); j++) {
                row = sheet.getRow(j);
                // A row with no cells reports a negative first cell number; such rows and missing
                // rows are not created in the copy, so their heights are not carried over.
                if (row==null || row.getFirstCellNum()<0){
                    continue;
                }
                newRow = newSheet.createRow(j);
                newRow.setHeightInPoints(row.getHeightInPoints());
                newRow.setHeightInPoints(row.getHeightInPoints());
                // 遍历每个单元格
                for (int k = row.getFirstCellNum(); k < row.getLastCellNum(); k++) {
                    newSheet.setColumnWidth(k,sheet.getColumnWidth(k));
                    cell = row.getCell(k);
                    // Missing cells are skipped, but the width of their column has already been
                    // copied.
                    if (cell == null) continue;

                    newCell = newRow.createCell(k);
                    //获取原有单元格的样式	
                    style = cell.getCellStyle();
                    // Only the previous cell's style is remembered: a run of cells sharing one
                    // style reuses one new style, but a style that comes back later gets a fresh
                    // copy. For source styles A, A, B, A this creates three new styles and three
                    // fonts. The first cell enters this branch because old_style starts null, so
                    // newStyle is set before it is used.
                    if (!style.equals(old_style)) {
                        old_style = style;
                        //创建新样式
                        newStyle = wb.createCellStyle();
                        // each new style gets its own font
                        newFont = wb.createFont();
                        // The font is looked up in the source workbook by the style's font index,
                        // and its properties are copied one by one into a font created in the
                        // target workbook.
                        font = workbook.getFontAt(old_style.getFontIndex());
                        newFont.setBold(font.getBold());
                        newFont.setCharSet(font.getCharSet());
                        newFont.setColor(font.getColor());
                        newFont.setFontHeight(font.getFontHeight());
                        newFont.setFontHeightInPoints(font.getFontHeightInPoints());
                        newFont.setFontName(font.getFontName());
                        newFont.setItalic(font.getItalic());
                        newFont.setStrikeout(font.getStrikeout());
                        newFont.setTypeOffset(font.getTypeOffset());
                        newFont.setUnderline(font.getUnderline());
                        // arial字体替换为宋体
                        if(font.getFontName().toLowerCase().equals("arial")){
                            newFont.setFontName("宋体");
                        }
                        newStyle.setFont(newFont);
                        newStyle.setBorderTop(old_style.getBorderTopEnum());
                        newStyle.setBorderBottom(old_style.getBorderBottomEnum());
                        newStyle.setBorderRight(old_style.getBorderRightEnum());
                        newStyle.setBorderLeft(old_style.getBorderLeftEnum());
                        newStyle.setTopBorderColor(old_style.getTopBorderColor());
                        newStyle.setBottomBorderColor(old_style.getBottomBorderColor());
                        newStyle.setRightBorderColor(old_style.getRightBorderColor());
                        newStyle.setLeftBorderColor(old_style.getLeftBorderColor());
                        // Fill colours and pattern are copied only when none of these listed index
                        // values match; otherwise the new style keeps its default fill.
                        if(!(old_style.getFillBackgroundColor()==9||old_style.getFillBackgroundColor()==26||old_style.getFillBackgroundColor()==43||old_style.getFillForegroundColor()==0)){
                            newStyle.setFillBackgroundColor(old_style.getFillBackgroundColor());
                            newStyle.setFillForegroundColor(old_style.getFillForegroundColor());
                            newStyle.setFillPattern(old_style.getFillPatternEnum());
                        }
                        newStyle.setAlignment(old_style.getAlignmentEnum());
                        // Only the numeric data format index is copied, so it is read against the
                        // target workbook's own format table.
                        newStyle.setDataFormat(old_style.getDataFormat());
                        newStyle.setHidden(old_style.getHidden());
                        newStyle.setIndention(old_style.getIndention());
                        newStyle.setLocked(old_style.getLocked());
                        newStyle.setRotation(old_style.getRotation());
                        newStyle.setVerticalAlignment(old_style.getVerticalAlignmentEnum());
                        newStyle.setWrapText(old_style.getWrapText());
                    }

                    //设置每个单元格的样式
                    newCell.setCellStyle(newStyle);

                    //遍历每个单元格，判断是哪种类型的单元格
                    if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
                        newCell.setCellValue("");
                    } else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                        newCell.setCellValue(cell.getNumericCellValue());
                    } else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                        newCell.setCellValue(cell.getStringCellValue());
                    } else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                        newCell.setCellValue(cell.getBooleanCellValue());
                    } else if (cell.getCellType() == Cell.CELL_TYPE_ERROR) {
                        newCell.setCellErrorValue(cell.getErrorCellValue());
                    } else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                        // A cached boolean or error result is copied as such; otherwise the cached
                        // numeric result is read first, and if that read throws, the cached string
                        // result is used. The formula itself is never copied, only its value.
                        if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
                            newCell.setCellValue(cell.getBooleanCellValue());
                        } else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_ERROR) {
                            newCell.setCellErrorValue(cell.getErrorCellValue());
                        } else {
                            try{
                                newCell.setCellValue(cell.getNumericCellValue());
                            }catch (Exception ee){
                                newCell.setCellValue(cell.getStringCellValue());
                            }
                        }

                    }
                }
            }
        }
        // 复制名称定义，直到取不到为止
        for(int y=-1;;){
            try{
                y++;
                Name name = workbook.getNameAt(y);
                newName = wb.createName();
                newName.setFunction(name.isFunctionName());
                newName.setNameName(name.getNameName());
                newName.setRefersToFormula(name.getRefersToFormula());
                // The sheet index is kept unchanged, which lines up because the sheets were
                // created above in the same order as the source.
                newName.setSheetIndex(name.getSheetIndex());
            }catch (Throwable t){
                break;
            }
        }

        return wb;

    }


    /**
     * Writes an XSSF workbook read from a fixed path to a file named after the current minutes and
     * seconds, then prints the elapsed time.
     */
    public static void main(String[] args) {
        // The raw offset is set to zero so the elapsed milliseconds format as a duration rather
        // than a local clock time; for example 1500 ms prints 00:00:01:500.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SS");
        TimeZone tz = format.getTimeZone();
        tz.setRawOffset(0);
        format.setTimeZone(tz);
        Long startTime = System.currentTimeMillis();
        String path = "D:\\style_2007.xlsx";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("mmss");
            FileOutputStream os = new FileOutputStream("D:\\" + sdf.format(new Date()) + ".xls");
            Workbook workbook = new XSSFWorkbook(new FileInputStream(path));
            workbook.write(os);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Long endTime = System.currentTimeMillis();
        System.out.println("用时：" + format.format(new Date((endTime - startTime))));
    }
}
