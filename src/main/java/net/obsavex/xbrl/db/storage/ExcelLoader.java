/*
 * Imports database tables from an Excel workbook. Configuration sheets describe tables and their
 * columns, and each data sheet whose name matches a described table is written row by row through
 * a DbWriter. save reads the workbook, collects ConfigTable definitions with loadConfigSheet,
 * optionally syncs table structures through the XdbConnection, then runs syncSheet for each
 * matching sheet and writes every row's outcome back into that sheet. setConnection must be called
 * before save, because both the structure sync and the row writes use the connection and writer it
 * sets up. Per-sheet insert, update, unchanged and error counts feed the logs returned by
 * getSyncLog.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.obsavex.xbrl.db.storage.template.utils.BaseRange;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

public class ExcelLoader {
  private final static Logger logger = LoggerFactory
      .getLogger(ExcelLoader.class);

  private Workbook workbook;

  private static org.apache.poi.ss.usermodel.DataFormatter formatter = new DataFormatter();;

  /**
   * Formula evaluator that never recalculates: formula cells report the result type cached in the
   * file, and the other methods do nothing or return null, so text comes from the stored values.
   */
  private static final FormulaEvaluator formulaEvaluator = new FormulaEvaluator() {
    @Override
    public void setupReferencedWorkbooks(
        Map<String, FormulaEvaluator> workbooks) {

    }

    @Override
    public void setIgnoreMissingWorkbooks(boolean ignore) {

    }

    @Override
    public void setDebugEvaluationOutputForNextEval(boolean value) {

    }

    @Override
    public int evaluateFormulaCell(Cell cell) {
      return cell.getCachedFormulaResultType();
    }

    @Override
    public void notifyUpdateCell(Cell cell) {

    }

    @Override
    public void notifySetFormula(Cell cell) {

    }

    @Override
    public void notifyDeleteCell(Cell cell) {

    }

    @Override
    public void evaluateAll() {

    }

    @Override
    public void clearAllCachedResultValues() {

    }

    @Override
    public CellValue evaluate(Cell cell) {
      return null;
    }

    @Override
    public Cell evaluateInCell(Cell cell) {
      return null;
    }

    @Override
    public CellType evaluateFormulaCellEnum(Cell cell) {
      return cell.getCachedFormulaResultTypeEnum();
    }
  };

  /**
   * Table definitions keyed by the prefixed, upper-cased table name; a later definition with the
   * same name replaces the earlier one.
   */
  private Map<String, ConfigTable> tables = new HashMap<String, ConfigTable>();

  private XdbSetup setup;

  private XdbConnection connection;

  DbWriter dbWriter;

  /**
   * Scans column 0 below startRow for the header marker. The row above the marker holds the table
   * name and comment, and each row after it holds one column (name, comment, type, primary key,
   * default). The method then recurses from the row that ended the list to find the next table.
   * Example: a marker at row 5 takes the table name from row 4 and columns from row 6; a blank
   * name at row 9 ends the list, and the next scan starts at row 10.
   */
  private void loadConfigSheet(Sheet sheet, int startRow) {

    int r = startRow;
    int idx = -1;
    int lastRowNum = sheet.getLastRowNum();
    while (++r <= lastRowNum) {
      Row row = sheet.getRow(r);
      if (row == null)
        continue;
      Cell cell = row.getCell(0);
      if (cell == null)
        continue;
      BaseRange cs = (BaseRange) RangeUtils.create(cell);
      String cellcontent = cs.getText(formatter, formulaEvaluator);
      if ("字段名".equals(cellcontent)) {
        idx = r - 1;
        break;
      }
      if (r > lastRowNum)
        break;
    }
    // No marker below startRow means there are no more tables, which also ends the recursion.
    if (idx == -1)
      return;
    int cc = 0;
    Cell cell = sheet.getRow(idx) == null ? null : sheet.getRow(idx).getCell(cc);
    // With no table name cell, scanning resumes below the marker and this block is skipped.
    if (cell == null) {
      loadConfigSheet(sheet, idx + 2);
      return;
    }
    String tableName = ((BaseRange) RangeUtils.create(cell))
        .getText(formatter,formulaEvaluator).trim()
        .toUpperCase();
    ConfigTable configTable = new ConfigTable();
    // The name is trimmed, upper-cased and prefixed the same way as sheet names in save, so the
    // two can be matched later.
    configTable.tableName = addPrefix(tableName.toUpperCase());
    cell = sheet.getRow(idx).getCell(cc + 1); // 表注释
    if (cell != null) {
      configTable
          .setTableComment(RangeUtils.create(cell).text());
    }

    r = idx + 1;
    while (true) {
      r++;
      Row row = sheet.getRow(r);
      if (row == null)
        break;
      cell = row.getCell(cc); // 字段名
      if (cell == null)
        break;
      String colname = RangeUtils.create(cell).text();
      // An empty name cell ends the column list, as does a missing row or cell.
      if (StringUtils.isEmpty(colname))
        break;
      ConfigColumn column = new ConfigColumn(configTable);
      column.setColumnName(colname);
      cell = row.getCell(cc + 1); // 字段注释
      if (cell != null) {
        column.setColumnComment(RangeUtils.create(cell).text());
        // The indentation of the comment cell's style is kept as the column's indent level.
        CellStyle cs = cell.getCellStyle();
        if (cs != null)
          column.setIndentLevel(cs.getIndention());
      }

      cell = row.getCell(cc + 2); // 字段类型
      if (cell != null) {
        column.setDataType(RangeUtils.create(cell).text().toUpperCase());
      }

      cell = row.getCell(cc + 3); // 主键
      if (cell != null) {
        // Only the text TRUE, in any case, marks a primary key; any other text gives false.
        column.setPrimaryKey("TRUE"
            .equalsIgnoreCase(((BaseRange) RangeUtils.create(cell))
                .getText(formatter, formulaEvaluator)));
      }
      
      cell = row.getCell(cc + 4); // 缺省值
      if (cell != null) {
        column.cellValue = ((BaseRange) RangeUtils.create(cell)).getText(formatter, formulaEvaluator);
      }
      configTable.columns.add(column);
    }

    // A table block without any column rows is not registered.
    if (configTable.columns.size() > 0) {
      tables.put(configTable.tableName, configTable);
    }
    loadConfigSheet(sheet, r);
  }

  /**
   * Created lazily so getSetup never returns null.
   */
  public XdbSetup getSetup() {
    if (setup == null)
      setup = new XdbSetup();
    return setup;
  }

  public void setSetup(XdbSetup setup) {
    this.setup = setup;
  }

  /**
   * 设置数据库连接配置，为空时关闭已有连接。
   * A connection that cannot be opened throws to the caller.
   */
  public void setConnection(XdbConnection conn) throws SQLException, ClassNotFoundException {
    connection = conn;
    // A null configuration closes the current writer's connection but keeps the writer object; a
    // non-null one replaces the writer with a freshly connected one.
    if(conn == null){
      if(dbWriter != null){
        dbWriter.closeConnection();
      }
    }else{
      dbWriter = new DbWriter();
      dbWriter.connect(conn);
    }
  }
  /**
   * Writes the data rows of one sheet into table. Row 0 holds the headers, every later row is one
   * record, and each record's outcome text goes into the first column after the headers.
   */
  private void syncSheet(ConfigTable table, Sheet sheet) 
      throws SQLException {
    String text;
    String line;
    int rowIndex;
    int columnIndex;
    rowIndex = 0;
    Map<String, Integer> csMap = new HashMap<String, Integer>();
    Cell cell;
    
    int firstEmptyCellIndex = -1;
    HashSet<String> dateColumns = new HashSet<String>();
    //===========提取表定义信息================
    for (ConfigColumn column : table.columns) {//时间类型字段名称
      if(column.getDataType().equals("DATE"))//日期字段单独处理
        dateColumns.add(column.getColumnName());
    }
    // The header scan stops at the first missing or blank cell, at most 1000 columns, and that
    // index is where results go. Headers that are column names of the table after trimming and
    // upper-casing are mapped to their column index; other headers are ignored. If all 1000 cells
    // are filled, firstEmptyCellIndex stays -1 and no results are written.
    for (columnIndex = 0; columnIndex < 1000; columnIndex++) {

      cell = sheet.getRow(rowIndex).getCell(columnIndex);
      if (cell == null) {
        firstEmptyCellIndex = columnIndex;
        break;
      }
      text = ((BaseRange) RangeUtils.create(cell)).getText(formatter, formulaEvaluator);

      line = text != null ? text.trim().toUpperCase() : null;

      if (StringUtils.isEmpty(line)) {
        firstEmptyCellIndex = columnIndex;
        break;
      }
      if (table.isColumnName(line))
        csMap.put(line, columnIndex);
    }
    // Uses the writer created by setConnection; the log flag and replacement map are set before
    // statements are prepared for this table.
    dbWriter.setResultFlag(executeLog);
    dbWriter.setReplaceMap(replaceMap);
    dbWriter.prepareStatements(table);
    try {
      Map<String, String> row = new HashMap<String, String>();
      int lastRowNum = sheet.getLastRowNum();
      Row excelRow;
      String statValue;
      String statString;
      String v1;
      for (rowIndex = 1; rowIndex <= lastRowNum; rowIndex++) {

        excelRow = sheet.getRow(rowIndex);
        // The first missing row ends the sheet.
        if (excelRow == null)
          break;
        row.clear();

        for (Map.Entry<String, Integer> entry : csMap.entrySet()) {
          cell = excelRow.getCell(entry.getValue());
          if (cell == null)
            continue;
          statValue = ((BaseRange) RangeUtils.create(cell)).getText(formatter,formulaEvaluator);

          // Empty cells are left out of the record rather than stored as empty strings.
          if (StringUtils.isEmpty(statValue))
            continue;
          statString = statValue.trim();
          row.put(entry.getKey(), statString);
          //对日期类型的字段处理（特殊处理）
          try {
            // For a date column whose cell has a date format, the text is replaced by the date
            // value formatted as yyyy-MM-dd; any failure here keeps the trimmed text already
            // stored.
            if(dateColumns.contains(entry.getKey()) && HSSFDateUtil.isCellDateFormatted(cell)){
              v1 = dateFormat.format(cell.getDateCellValue());
              if(!StringUtils.isEmpty(v1)){
                row.put(entry.getKey(), v1);
              }
            }
          } catch (Throwable e) { }
        }

        // A row with no mapped values ends the whole sheet, not just that row; the finally block
        // still closes the statements.
        if (row.size() == 0)
          return;
        String result = null;
        
        try{
          // A save failure is not thrown; its message becomes the row's result.
          result = dbWriter.saveRecord(table, row);
        }catch(Exception e){
          result = e.getMessage();
        }
        // With logging on, INSERT, UPDATE and NONE are counted and turned into null, so the cell
        // shows OK, while errors keep their message. With logging off, the writer's own result
        // text is written, or OK when it is empty.
        if(executeLog)
          result = countResult(result);//记录执行结果
        result = !StringUtils.isEmpty(result)? result : "OK";
        if(firstEmptyCellIndex != -1){//记录执行结果
          cell = excelRow.getCell(firstEmptyCellIndex);
          if(cell == null){
            cell = excelRow.createCell(firstEmptyCellIndex);
          }
          cell.setCellValue(result);
          // Marks the workbook as changed, which decides in save whether it is written back.
          modified = true;
        }
      }
    } finally {
      // Statements are closed even when a record throws out of the loop.
      dbWriter.closeStatements();
    }
  }

  /**
   * Set once any result cell is written; save uses it to choose between writing the workbook and
   * moving the source file.
   */
  private boolean modified;
  
  /**
   * FastDateFormat is thread-safe, so one shared instance serves all loaders.
   */
  private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
  
  private boolean syncEnabled;

  private boolean executeLog;

  /**
   * 
   * @param filename
   *        本地文件名或URL
   */
  public void save(String filename) {
    // An empty name does nothing; otherwise the name is used as the system id of an InputSource.
    if (StringUtils.isEmpty(filename))
      return;

      save(new InputSource(filename));

  }

  /**
   * A supplied byte stream takes precedence; otherwise the system id is treated as a local file
   * path that must exist.
   */
  public void save(InputSource uri) {
    File file = null;
    InputStream stream = uri.getByteStream();
    if (stream == null) {
      String s = uri.getSystemId();
      if (StringUtils.isEmpty(s))
        return;
      file = new File(s);
      if (!file.exists())
        return;
      stream = IOHelper.toInputStream(file);
    }
    if (stream == null)
      return;

    try {
      // All configuration sheets are read before any data sheet, so a data sheet can come before
      // or after the sheet that defines its table.
      workbook = WorkbookFactory.create(stream);
      for (int i = 0, count = workbook.getNumberOfSheets(); i < count; i++) {

        Sheet sheet = workbook.getSheetAt(i);
        String sn = sheet.getSheetName();
        if ("字典表".equals(sn))
          loadConfigSheet(sheet, 0);
      }
      // The structure sync needs a connection set by setConnection; the sync connection is closed
      // even if a table fails.
      if (syncEnabled) {
        if (tables.size() > 0) {
          XdbSync sync = this.connection.createSync();
          try {
            sync.setExecuteLog(executeLog);
            // 同步表结构
            for (ConfigTable table : tables.values()) {
              sync.syncTable(table, table.getColumns(), null);
            }
            if(executeLog)
              syncLogs = sync.getSyncLog();
          } finally {
            sync.closeSyncConnection();
          }
        }
      }

      if (tables.size() > 0) {
        for (int i = 0, count = workbook.getNumberOfSheets(); i < count; i++) {
          Sheet sheet = workbook.getSheetAt(i);
          String sn = sheet.getSheetName();
          // The sheet name gets the same upper-casing and prefix as table names, so a sheet named
          // orders with prefix T_ matches a table named orders, both keyed as T_ORDERS.
          sn = addPrefix(sn.toUpperCase());
          ConfigTable table = tables.get(sn);
          if (table != null) {
            // A failure on one sheet is printed and the remaining sheets still run; counts are
            // recorded only for sheets that finish.
            try {
              syncSheet(table, sheet);
              recordSyncLog(sn, table.getTableComment());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }
      }
      // For a byte-stream source, the modified workbook is serialised and handed back through the
      // same InputSource so the caller can read the results.
      if (modified && uri.getByteStream() != null) {

        FastByteArrayOutputStream os = new FastByteArrayOutputStream();
        workbook.write(os);
        uri.setByteStream(os.getInputStream());
      }
    } catch (Throwable e) {
      // Any failure while loading or syncing is printed rather than thrown, and the finally block
      // still runs.
      e.printStackTrace();
    } finally {
      // For a file source, a modified workbook is written into the Excel directory and the source
      // file is deleted once that copy is written. An unmodified file is moved there instead.
      if (modified) {
        if (file != null && getSetup().getExcelDirFile() != null
            && getSetup().getExcelDirFile().exists()) {
          FileOutputStream os = null;
          try {
            os = new FileOutputStream(getSetup().getExcelDir() + File.separator
                + file.getName());
            workbook.write(os);
            file.delete();
          } catch (Throwable e) {
            e.printStackTrace();
          } finally {
            try {
              if (os != null)
                os.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            os = null;
          }
        }// 报告xls文件存储到dir
      } else {
        if (getSetup().getExcelDirFile() != null
            && getSetup().getExcelDirFile().exists() && file != null) {
          try {
            getSetup().moveFileToDirectory(file, getSetup().getExcelDirFile(),
                null, null);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * 设置数据库表同步
   * @param syncTable 
   */
  public void setSyncTable(boolean syncTable) {
    syncEnabled = syncTable;
  }

  /**
   * 设置是否执行日志记录 如果为true，则会记录执行结果信息
   * @param isExecuteLog
   */
  public void setExecuteLog(boolean isExecuteLog) {
    executeLog = isExecuteLog;
  }

  private int insertNum = 0;//插入数量
  private int updateNum = 0;//更新数量
  private int noneNum = 0;//无更新的数量
  private int errorNum = 0;//提交数据库错误的数量
  Map<String, XdbSyncLog> syncLogs;//同步日志信息
  /**
   * 记录执行结果信息
   * @param result
   * @return
   */
  private String countResult(String result){
    if(StringUtils.isBlank(result))
      return result;
    if("INSERT".equals(result))
      insertNum++;
    else if("UPDATE".equals(result))
      updateNum++;
    else if("NONE".equals(result))
      noneNum++;
    else{
      errorNum++;
      return result;
    }
    return null;
  }
  
  /**
   * 重置统计数据
   */
  private void resetCounters(){
    this.insertNum = 0;
    this.updateNum = 0;
    this.noneNum = 0;
    this.errorNum = 0;
  }
  /**
   * 获取同步日志
   * @return
   */
  public Map<String, XdbSyncLog> getSyncLog(){
    // Lazy, so callers get an empty map when no sync has run.
    if(syncLogs == null)
      syncLogs = new HashMap<String, XdbSyncLog>();
    return syncLogs;
  }
  
  /**
   * 记录工作表执行信息
   * @param tableName
   * @param tableComment
   */
  private void recordSyncLog(String tableName, String tableComment){
    // Copies the current counters into the log entry for tableName, creating it with the comment
    // if the structure sync did not already add one; the counters are reset either way, so the
    // next sheet starts from zero.
    if(executeLog){
      if(syncLogs == null)
        syncLogs = new HashMap<String, XdbSyncLog>();
      XdbSyncLog sheetLog = syncLogs.get(tableName);
      if(sheetLog == null){
        sheetLog = new XdbSyncLog();
        sheetLog.setTableName(tableName);
        sheetLog.setTableComment(tableComment);
        syncLogs.put(tableName, sheetLog);
      }
      sheetLog.setErrorNum(errorNum);
      sheetLog.setInsertNum(insertNum);
      sheetLog.setUpdateNum(updateNum);
      sheetLog.setNoneNum(noneNum);
    }
    resetCounters();
  }
  
  private String concatPrefix;//连接前缀
  
  /**
   * 设置连接前缀，将加载连接后的数据
   * @param autoConcatPrefix
   */
  public void setAutoConcatPrefix(String autoConcatPrefix) {
    this.concatPrefix = autoConcatPrefix;
  }
  
  /**
   * Example: prefix T_ turns ORDERS into T_ORDERS; with no prefix the text is returned unchanged.
   */
  private String addPrefix(String text){
    if(concatPrefix == null)
      return text;
    return concatPrefix.concat(text);
  }

  /**
   * Replacement map handed to the writer before each sheet's statements are prepared.
   */
  private Map<String, String> replaceMap;
  public void setReplaceMap(Map<String, String> repMap) {
    replaceMap = repMap;
  }
}
