/*
 * Fills an Excel template with database results. process loads the workbook from the request's
 * byte stream or file path. A sheet named "查询设置" is read by parseSheet into tableModel, after
 * which its procedures and queries run against the connection; a sheet named "表结构" is handed to
 * the connection's sync step. chooseExecutor then picks the jxls 1 or jxls 2 filler, and the
 * finally block writes the workbook to the response unless the filler already supplied a stream.
 * request, response and workbook stay on the instance until reset2 clears them, so one process
 * call must finish before the next starts on the same instance.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.db.storage.template.utils.BaseRange;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.xml.XmlBoolean;

public class Db2Excel
{
    /**
     * Date helper exposed to templates under the name "dateFormat". Without a pattern it prints
     * yyyy-MM-dd. With a pattern it reuses a FastDateFormat cached per pattern string, so
     * format(d, "yyyyMMdd") builds the formatter on the first call and only looks it up on later
     * calls.
     */
    public static class DateFormat
    {
        private static FastDateFormat defaultFormat = FastDateFormat.getInstance("yyyy-MM-dd");

        private Map<String, FastDateFormat> formatCache = new ConcurrentHashMap<String, FastDateFormat>();

        public String format(Date date)
        {
            return defaultFormat.format(date);
        }

        public String format(Timestamp date)
        {
            return defaultFormat.format(date);
        }

        public String format(Date date, String format)
        {
            if (StringUtils.isEmpty(format))
                return format(date);
            FastDateFormat formater = formatCache.get(format);
            if (formater == null)
            {
                formater = FastDateFormat.getInstance(format);
                formatCache.put(format, formater);
            }
            return formater.format(date);
        }

        /**
         * Works like the Date variant, but returns null for a null date once a non-empty pattern
         * is given.
         */
        public String format(Timestamp date, String format)
        {
            if (StringUtils.isEmpty(format))
                return format(date);
            FastDateFormat formater = formatCache.get(format);
            if (formater == null)
            {
                formater = FastDateFormat.getInstance(format);
                formatCache.put(format, formater);
            }
            if (date == null)
                return null;
            return formater.format(date);
        }
    }

    /**
     * Source of the reader used by parseSheet and of the sync used for the "表结构" sheet. It may be
     * null only when process receives non-empty params.
     */
    private XdbConnection connection;

    public Db2Excel(XdbConnection connection)
    {
        this.connection = connection;
    }

    public Db2Excel()
    {
    }

    public XdbConnection getConnection()
    {
        return connection;
    }

    public void setConnection(XdbConnection connection)
    {
        this.connection = connection;
    }

    private static final Logger logger = LoggerFactory.getLogger(ExcelLoader.class);

    /**
     * The workbook being filled: set by process, read and changed by the executors, and cleared by
     * reset2.
     */
    Workbook workbook;

    /**
     * Shared formatter that turns cell contents into the text that parseSheet compares and stores.
     */
    private static DataFormatter dataFormatter = new DataFormatter();

    // Evaluator that never recalculates and only reports the cached formula result type
    private static final FormulaEvaluator formulaEvaluator = new FormulaEvaluator()
    {

        @Override
        public void clearAllCachedResultValues()
        {
        }

        @Override
        public void notifySetFormula(Cell cell)
        {
        }

        @Override
        public void notifyDeleteCell(Cell cell)
        {
        }

        @Override
        public void notifyUpdateCell(Cell cell)
        {
        }

        @Override
        public CellValue evaluate(Cell cell)
        {
            return null;
        }

        @Override
        public Cell evaluateInCell(Cell cell)
        {
            return null;
        }

        @Override
        public void evaluateAll()
        {
        }

        // Reporting the cached result type makes getText read a formula cell as the value last
        // saved in the file, without recalculating it.
        @Override
        public int evaluateFormulaCell(Cell cell)
        {
            return cell.getCachedFormulaResultType();
        }

        @Override
        public void setDebugEvaluationOutputForNextEval(boolean value)
        {
        }

        @Override
        public void setIgnoreMissingWorkbooks(boolean ignore)
        {
        }

        @Override
        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> evaluators)
        {
        }

        @Override
        public CellType evaluateFormulaCellEnum(Cell cell)
        {
            return cell.getCachedFormulaResultTypeEnum();
        }
    };

    /**
     * Rebuilt on each process call. parseSheet fills it with parameter entries, procedure names
     * and result-set definitions, which chooseExecutor and the executors then read.
     */
    DbRegistry tableModel;

    private Db2ExcelRequest request;

    private Db2ExcelResponse response;

    /**
     * Walks the rows from startRow to the last row, switching mode whenever column 0 holds one of
     * three header texts, then runs the collected procedures and queries. Returns false, after
     * recording the failure in response, when any database step throws.
     */
    private boolean parseSheet(Sheet sheet, int startRow)
    {
        int rowIndex = startRow;
        Row row;
        Cell cell;
        boolean isParameterTitle = false;
        boolean isDynaClassTitle = false;
        boolean isNameTitle = false;
        // getLastRowNum is zero-based. With rows 0 to 4, lastRow is 5: reading row 4 leaves
        // rowIndex at 5 and the row is processed, while reading row 5 leaves it at 6 and ends the
        // loop.
        int lastRow = sheet.getLastRowNum() + 1;
        while (true)
        {
            row = sheet.getRow(rowIndex++);
            if (rowIndex > lastRow)
                break;
            if (row == null)
                continue;
            cell = row.getCell(0);
            if (cell == null)
                continue;
            String key = ((BaseRange) RangeUtils.create(cell)).getText(dataFormatter, formulaEvaluator);
            // Column 0 is trimmed and upper-cased before use, so a parameter written as "jxls2" is
            // stored as "JXLS2", and result-set labels are stored in upper case.
            String headKey = key == null ? key : key.trim().toUpperCase();
            if ("参数名".equals(headKey))
            {
                isParameterTitle = true;
                isDynaClassTitle = false;
                isNameTitle = false;
                continue;
            }
            else if ("结果集名称".equals(headKey))
            {
                isDynaClassTitle = true;
                isParameterTitle = false;
                isNameTitle = false;
                continue;
            }
            else if ("数据准备".equals(headKey))
            {
                isDynaClassTitle = false;
                isParameterTitle = false;
                isNameTitle = true;
                continue;
            }
            else
            {
                // Blank first cells are skipped. Rows before any header row are read but add
                // nothing, because every mode flag is still false.
                if (StringUtils.isEmpty(headKey))
                    continue;
                String name1 = headKey, name2 = null, name3 = null, name4 = null, name5 = null;
                cell = row.getCell(1);
                if (cell != null)
                    name2 = ((BaseRange) RangeUtils.create(cell)).getText(dataFormatter, formulaEvaluator);
                cell = row.getCell(2);
                if (cell != null)
                    name3 = ((BaseRange) RangeUtils.create(cell)).getText(dataFormatter, formulaEvaluator);
                cell = row.getCell(3);
                if (cell != null)
                    name4 = ((BaseRange) RangeUtils.create(cell)).getText(dataFormatter, formulaEvaluator);
                cell = row.getCell(4);
                if (cell != null)
                    name5 = ((BaseRange) RangeUtils.create(cell)).getText(dataFormatter, formulaEvaluator);

                // In the parameter section, columns 0 to 2 give the name, database type and
                // remark.
                if (isParameterTitle)
                {
                    ColumnSpec param = new ColumnSpec();
                    param.setName(name1);
                    param.setDbType(name2);
                    param.setRemark(name3);
                    tableModel.addEntry(param);
                }
                // In the "数据准备" section only column 0 is used, as the name of a procedure to call
                // below.
                if (isNameTitle)
                {
                    tableModel.addName(name1);
                }
                // A result-set row counts only if column 2 holds query text. Column 1 is read as a
                // boolean (empty means false), column 3 names a table to sync, and column 4 gives
                // the key column count.
                if (isDynaClassTitle && !StringUtils.isEmpty(name3))
                {
                    RowSyncer dynaType = new RowSyncer();
                    dynaType.label = name1;
                    dynaType.enabled = XmlBoolean.valueOf(StringUtils.isEmpty(name2) ? "false" : name2.toLowerCase());
                    dynaType.description = name3;
                    dynaType.tableName = name4;
                    dynaType.setKeyColumnCount(name5);
                    tableModel.addDynaClass(dynaType);
                }
            }
        }
        try
        {
            // Without a connection this line throws. The catch then records a failure, and process
            // goes on anyway, because its early return needs a connection.
            IDbReader session = this.connection.createReader();
            // Procedures run first, in the order listed, with the request parameters. A failed
            // call is only logged, so the queries still run.
            for (String name : tableModel.getNames())
            {
                if (!session.callProcedure(name, request.getParameters()))
                {
                    logger.error("CALL " + name);
                }
            }
            for (RowSyncer dynaClass : tableModel.getDynaClasses())
            {
                // The query text kept in description runs with the same parameters. A result set
                // that has a table name then syncs its rows through the same reader.
                dynaClass.rowSet = session.queryByParams(dynaClass.description, request.getParameters());
                if (!StringUtils.isEmpty(dynaClass.tableName))
                    dynaClass.syncRows(session);
                if (dynaClass.rowSet == null)
                    logger.info(String.valueOf(dynaClass.tableName) + "  " + dynaClass.label + " querey exception");
            }
            return true;
        }
        catch (Exception e)
        {
            // An exception from the reader, a call, a query or a sync stops the remaining steps
            // and marks the response failed.
            logger.error("buildTable", e);
            e.printStackTrace();
            this.response.success = false;
            this.response.message = "连接数据库失败, \n\r" + e.getMessage();
            return false;
        }
    }

    /**
     * Passes no extra template variables, so a connection must be set.
     */
    public Db2ExcelResponse process(Db2ExcelRequest request)
    {
        return process(request,null);
    }

    /**
     * Returns the response in every case; on failure, success is false and message names the
     * failing step. Entries in params become template variables, and they also let the run proceed
     * without a connection.
     */
    public Db2ExcelResponse process(Db2ExcelRequest request, Map<String, Object> params)
    {
        this.request = request;
        this.tableModel = new DbRegistry();
        Db2ExcelResponse response = new Db2ExcelResponse();
        this.response = response;
        if (this.connection == null && (params == null || params.size() ==0))
        {
            response.success = false;
            response.message = "没有设置数据库连接";
            return response;
        }
        // A byte stream takes precedence over the system id; the system id is opened as a file
        // path only when the byte stream is absent.
        InputSource inputSource = request.getExcelInputSource();
        InputStream excelInputStream = inputSource.getByteStream();
        if (excelInputStream == null)
        {
            String excelFile = inputSource.getSystemId();
            if (StringUtils.isEmpty(excelFile))
            {
                response.success = false;
                response.message = "没有设置Excel文件!";
                return response;
            }
            File file = new File(excelFile);
            if (!file.exists())
            {
                response.success = false;
                response.message = StringUtils.join("Excel文件没有找到：", excelFile);
                return response;
            }
            excelInputStream = IOHelper.toInputStream(file);
        }
        if (excelInputStream == null)
        {
            response.success = false;
            response.message = "Excel文件内容为空";
            return response;
        }
        // Errors from here on are caught below, and the finally block still writes whatever
        // workbook was loaded.
        try
        {
            boolean hasQuerySheet = false;
            this.workbook = WorkbookFactory.create(excelInputStream);
            Sheet sheet;
            for (int k = 0; k < workbook.getNumberOfSheets(); k++)
            {
                sheet = workbook.getSheetAt(k);
                if ("查询设置".equals(sheet.getSheetName()))
                {
                    hasQuerySheet = true;
                    // A parse failure ends the run only when a connection exists; without one, the
                    // run continues on params alone.
                    if (!parseSheet(sheet, 0) && this.connection != null )
                        return response;
                }
                else if ("表结构".equals(sheet.getSheetName()))
                {
                    if (this.connection != null)
                    {
                        XdbSync syncDb = this.connection.createSync();
                        try
                        {
                            // WorkbookFactory has already read the request's byte stream, so the
                            // stream is rewound for the sync to read the workbook again from the
                            // start.
                            if (request.getExcelInputSource().getByteStream() != null)
                                request.getExcelInputSource().getByteStream().reset();
                            // A failed sync returns with success still false, which is its
                            // default.
                            if (!syncDb.sync(request.getExcelInputSource()))
                                return response;
                        }
                        finally
                        {
                            syncDb.closeSyncConnection();
                        }
                    }
                }
            }
            // The run succeeds from here unless a step below fails.
            response.success = true;
            // A connection with neither a query sheet nor params marks the run failed, yet the
            // template is still filled and returned.
            if (!hasQuerySheet &&  this.connection != null && (params == null || params.size() == 0))
            {
                response.success = false;
                response.message = "必须在Sheet[查询设置], 设置查询参数和查询语句";
            }

            // Formulas are recalculated only when the executor reports success; the jxls 2
            // executor reports false when writing its output fails.
            Db2ExcelAction executor = chooseExecutor();
            if (executor.execute(this, response,params))
                // 重新计算模板中的公式
                resetCellFormula(workbook);
        }
        catch (Throwable e)
        {
            response.success = false;
            response.message = e.getMessage();
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (this.workbook != null)
                {
                    // The jxls 2 executor has already set excelStream with its own output, so the
                    // workbook is written here only after the jxls 1 path or an early failure.
                    // Write errors are printed and leave the response unchanged.
                    if (response.excelStream == null)
                    {
                        FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
                        this.workbook.write(outputStream);
                        response.excelStream = outputStream;
                    }
                }
            }
            catch (Throwable ignore)
            {
                ignore.printStackTrace();
            }
            // Clears the per-call fields, so the instance holds no workbook between calls.
            reset2();
        }
        return response;
    }

    private Db2ExcelAction createExecutor()
    {
        return new Db2ExcelExecutorImpV1();
    }

    private Db2ExcelAction createSxssfExecutor(boolean sxssf)
    {
        return new Db2ExcelExecutorImpV2(sxssf);
    }

    /**
     * Parameter names from the "参数名" section choose the filler. A "JXLS2" entry selects jxls 2,
     * which also streams when "SXSSF" is listed; otherwise jxls 1 is used.
     */
    private Db2ExcelAction chooseExecutor()
    {
        if (this.tableModel.hasEntry("JXLS2"))
            return createSxssfExecutor(tableModel.hasEntry("SXSSF"));
        return createExecutor();
    }

    /**
     * Recomputes every formula cell in every sheet, and through evaluateInCell replaces each
     * formula with its computed value. The workbook must be XSSF (.xlsx); any other kind fails at
     * the cast.
     */
    public static void resetCellFormula(Workbook wb)
    {
        XSSFWorkbook xWB = (XSSFWorkbook) wb;
        if (xWB == null )
            return;
        XSSFFormulaEvaluator formulaEvaluator = new XSSFFormulaEvaluator((XSSFWorkbook) wb);
        int nums = wb.getNumberOfSheets();
        for (int i = 0; i < nums; i++)
        {
            Sheet curSheet = wb.getSheetAt(i);
            int rowNums = curSheet.getLastRowNum() + 1;
            for (int j = 0; j < rowNums; j++)
            {
                Row curRow = curSheet.getRow(j);
                if (curRow == null)
                {
                    continue;
                }
                short colNums = curRow.getLastCellNum();
                for (short k = 0; k < colNums; k++)
                {
                    Cell curCell = curRow.getCell(k);
                    if (null == curCell)
                    {
                        continue;
                    }
                    // Only formula cells are touched; missing rows, missing cells and other cell
                    // types are skipped.
                    if (curCell.getCellType() == Cell.CELL_TYPE_FORMULA)
                    {
                        curCell.setCellFormula(curCell.getCellFormula());
                        formulaEvaluator.evaluateInCell(curCell);
                    }
                }
            }
        }
    }

    private void reset2()
    {
        this.request = null;
        this.response = null;
        this.workbook = null;
    }
}
