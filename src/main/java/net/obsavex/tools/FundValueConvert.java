/*
 * Converts a wide Excel sheet of fund net values into a long CSV with one line per fund and date.
 * convert opens the CSV and writes its header, then readSheets streams each sheet's XML through
 * POI's SAX handler into one SheetHandler. SheetHandler takes fund codes from the second row and
 * fund names from the third. For each numeric cell below those rows, it emits the fund's code and
 * name, the row's date and the value. The same handler serves every sheet, so its date and record
 * counter carry across sheets, while startRow clears the columns at rows 0 and 1.
 */
package net.obsavex.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.report.DataFixer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import system.io.IOHelper;

/**
 * 处理Excel宽表形式的数据转换成标准格式（CSV)
 *
 */
public class FundValueConvert
{
  /**
   * Processes contents of a single sheet
   *
   */
  public class SheetHandler implements XSSFSheetXMLHandler.SheetContentsHandler
  {
    private CSVPrinter printer;

    /**
     * Indexed by zero-based column number; slots exist only up to the rightmost code seen in row
     * 1.
     */
    private List<FundColumn> columns = new ArrayList<FundColumn>();

    /**
     * Row whose column A cell was seen last; data cells of any other row are dropped, so a row
     * without a date cell writes nothing.
     */
    private int dataRow;

    private String date;

    SheetHandler(CSVPrinter printer)
    {
      this.printer = printer;
    }

    @Override
    public void startRow(int rowNum)
    {
      // Clearing at the header rows keeps the fund columns of a previous sheet out of this one.
      if (rowNum == 0 || rowNum == 1)
      {
        if (!columns.isEmpty())
          columns.clear();
      }
    }

    @Override
    public void endRow(int rowNum)
    {

    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment comment)
    {
      CellReference rc = new CellReference(cellReference);
      int rowIndex = rc.getRow();
      short colIndex = rc.getCol();
      // Rows from index 3 down are data rows, and their first column holds the date.
      if (rowIndex >= 3 && colIndex == 0)
      {
        dataRow = rowIndex;
        // 日期数据检查
        boolean isFullDate = false;
        // A part of four characters marks a full year, as in 2017/12/31, and the value is passed
        // to DataFixer unchanged.
        String[] arr = StringUtils.split(formattedValue, "/");
        for (String item : arr)
        {
          if (item.length() == 4)
          {
            isFullDate = true;
            break;
          }
        }
        String newValue = formattedValue;
        // 12/31/17 转换为标准日期格式
        if (!isFullDate && arr.length == 3)
        {
          // Two-digit years are read as month/day/year: 12/31/17 becomes 2017-12-31.
          newValue = "20" + arr[2] + "-" + arr[0] + "-" + arr[1];
        }
        // 2017/12/31 转换为标准日期格式
        this.date = DataFixer.fixDateValue(newValue);
        System.out.println(this.date);
        if (colIndex == 0)
          return; // 日期列不作为净值数据
      }
      else if (rowIndex == 0)
      {
        // 表格整体标题
        return;
      }
      if (rowIndex == 1)
      {
        // 基金代码标题行
        String content = formattedValue;
        // Pads the list to reach the column: a code in column D (index 3) on an empty list creates
        // four slots and fills the last one.
        for (int i = columns.size(); i <= colIndex; i++)
        {
          columns.add(new FundColumn());
        }

        FundColumn column = columns.get(colIndex);
        column.setCode(content);
        column.setIndex(colIndex);
      }
      else if (rowIndex == 2)
      {
        String content = formattedValue;
        // Names are taken only for columns that received a code in row 1.
        if (colIndex >= columns.size())
        {
          return;// 没有对应的代码列
        }
        FundColumn column = columns.get(colIndex);
        column.setName(content);
        CellReference.convertNumToColString(8583);
      }
      else if ("NULL".equals(formattedValue) || StringUtils.isEmpty(formattedValue) || dataRow != rowIndex)
        return;
      else
      {
        try
        {
          // 解析净值数据
          if (columns.size() <= colIndex)
          {
            return;
          }
          FundColumn column = columns.get(colIndex);
          if (column == null)
          {
            return;
          }
          if ("示例私募基金".equals(column.getName()))
            column = column;
          if (StringUtils.isEmpty(column.getCode()) || StringUtils.isEmpty(column.getName()))
          {
            column = column;
          }
          if (recordCount == 19)
            column = column;
          // Parsing only checks that the cell is numeric; a non-numeric value throws and the catch
          // drops the cell, while the record keeps the original formatted text.
          double value = Double.parseDouble(formattedValue);
          this.printer.printRecord(column.getCode(), column.getName(), this.date, formattedValue);
          // 批量提交
          if (recordCount++ > 100)
          {
            printer.flush();
            recordCount = 0;
          }
        }
        catch (Exception e)
        {
          return;
        }
      }
    }

    /**
     * Records written since the last flush.
     */
    private int recordCount;

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName)
    {

    }

    public void endSheet()
    {
      System.out.println("解析完成");
    }
  }

  /**
   * One fund column of the wide table: its code comes from row 1 and its name from row 2.
   */
  static class FundColumn
  {
    private int index;
    private String code;
    private String abbreviation;
    private String name;

    public int getIndex()
    {
      return index;
    }

    public void setIndex(int index)
    {
      this.index = index;
    }

    public String getCode()
    {
      return code;
    }

    public void setCode(String code)
    {
      this.code = code;
    }

    public String getAbbreviation()
    {
      return abbreviation;
    }

    public void setAbbreviation(String abbreviation)
    {
      this.abbreviation = abbreviation;
    }

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
      if ("1.659".equals(name))
      {
        name = name;
      }
    }

  }

  private void readSheets(String file, CSVPrinter printer) throws Exception
  {
    InputStream input = IOHelper.toInputStream(new File(file));
    try (OPCPackage opcPackage = OPCPackage.open(input))
    {
      XSSFReader xssfReader = new XSSFReader(opcPackage);
      ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(opcPackage);
      StylesTable styles = xssfReader.getStylesTable();
      XMLReader parser = XMLReaderFactory.createXMLReader();

      SheetHandler sheetHandler = new SheetHandler(printer);
      // False makes the handler pass formula results rather than formula text.
      ContentHandler handler = new XSSFSheetXMLHandler(styles, strings, sheetHandler, false);
      parser.setContentHandler(handler);

      XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
      // POI 3.16's iterator returns a sheet once more for each attribute after r:id, so each sheet is read once.
      java.util.Set<String> read = new java.util.HashSet<String>();
      while (sheets.hasNext())
      {
        InputStream stream = sheets.next();
        if (!read.add(sheets.getSheetName()))
          continue;
        InputSource sheetSource = new InputSource(stream);
        parser.parse(sheetSource);
      }
    }
  }

  public void convert(String file) throws Exception
  {
    // The extension after the last dot is replaced, so funds.xlsx gives funds.csv; a path with no
    // dot makes substring throw.
    String newFile = file.substring(0, file.lastIndexOf("."));
    newFile += ".csv";
    try (final CSVPrinter printer = new CSVPrinter(new FileWriter(newFile), CSVFormat.EXCEL))
    {
      // The header row is written before any sheet is read; an IOException is printed here, while
      // other failures propagate to the caller.
      printer.printRecord("内部代码", "基金名称", "净值日期", "单位净值");
      readSheets(file, printer);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception
  {

    System.out.println("--value-file 净值Excel文件（.xlsx）");
    System.out.println("或者将文件放在  D:\\\\temp\\\\基金净值.xlsx");
    String fileName = "D:\\temp\\基金净值-2.xlsx";
    // Stops one short of the end, so a trailing --value-file without a value is ignored; the first
    // flag found wins.
    for (int i = 0; i < args.length - 1; i++)
    {
      if (args[i].equals("--value-file"))
      {
        fileName = args[i + 1];
        break;
      }
    }
    if (!new File(fileName).exists())
    {
      System.out.println(fileName + "文件不存在");
      return;
    }
    FundValueConvert c = new FundValueConvert();
    c.convert(fileName);
  }
}
