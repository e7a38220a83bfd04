/*
 * Holds the settings for one database table read from a spreadsheet sheet: its name and comment,
 * its ordered columns and the data produced for it at run time. validateAndInit binds the table to
 * its WorkbookConfigLoader and checks name lengths, duplicate, required and forbidden columns and
 * period references, adding problems to errorMessage. It also collects dimension columns and
 * parses item axes. checkDimensions and hasDynamicOccFor run that setup lazily the first time they
 * are called. Facts, records, the first row and the row count are cached results that
 * clearTestCache resets. Markers in the table comment and bracketed tokens in the cell comment set
 * modes and attributes.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapDimension;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.MapTable;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.CLRString;
import system.qizx.api.QName;
import system.web.HttpUtility;
import system.xmlmind.util.ArrayUtil;

public class ConfigTable
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigTable.class);

    String tableName;
    private String tableComment;
    String rowConcept;

    String sheetName;
    String configExcelFile;
    String sheetKey;
    String roleURI;
    WorkbookConfigLoader configFile;

    /**
     * Filled by setFacts: the first non-null map is kept as the object itself, and later maps are
     * merged into it.
     */
    private Map<Fact, Object> facts;
    private XdbRecord[] records;

    private int rowCount;
    /**
     * Cached first data row keyed by column; cleared together with facts and records in
     * clearTestCache.
     */
    private Map<ConfigColumn, XdbValue> firstRow;
    /**
     * Sheet cell this table was declared in; setCell also reads its comment, and validateAndInit
     * uses its row for error text.
     */
    private Cell cell;
    /**
     * Newline-separated messages; isError does not count lines starting with [CW] as errors.
     */
    String errorMessage;
    private MapTable mapTable;

    // 删除整表后插入
    private boolean deleteInsertMode;

    // 写入数据库时的批量提交级别
    private TransactionLevel transactionLevel;

    ConfigColumn[] extraColumns;
    private ConfigTable nextSibling;
    // 值列位于第几列(从0开始)
    private int valueColIndex = 3;

    private boolean serialConcept;

    boolean mainConfig;

    private String displayName;

    public boolean isSerialConcept()
    {
        return serialConcept;
    }

    public void setSerialConcept(boolean serialConcept)
    {
        this.serialConcept = serialConcept;
    }

    public String getRowConcept()
    {
        return rowConcept;
    }

    public void setRowConcept(String rowConcept)
    {
        this.rowConcept = rowConcept;
    }


    public String getDumpExcelFileName()
    {
        return getTersePath(configExcelFile, 4);
    }

    public String getDumpExcelFileName(int level)
    {
        return getTersePath(configExcelFile, level);
    }

    public static void main(String[] args)
    {
       // Manual demonstration that prints the shortened form of a deep temporary path at level 5.
       System.out.println(getTersePath("C:\\Users\\user\\AppData\\Local\\Temp\\xbrl-check\\20210331-204651\\91.挂牌公司（增加）触发降层情形的风险提示公告\\2019\\recognizer.config.xml",5));

    }

    /**
     * Keeps the last level+1 path segments, joined with '/'. For "a/b/c/d/e" at level 2 the start
     * index is max(0, 5-3) = 2, giving "c/d/e". Levels of 1 or less are raised to 1, so at least
     * two segments are kept when the path has them.
     */
    public static String getTersePath(String s, int level)
    {
        if (level <= 1)
            level = 1;
        s = HttpUtility.toLocalPath(s);
        // Tries File.pathSeparator first, then '/', then '\\', and keeps the first split that
        // yields more than one piece.
        String[] ss = StringUtils.split(s, File.pathSeparator);
        if (ss.length == 1)
            ss = StringUtils.split(s, '/');
        if (ss.length == 1)
            ss = StringUtils.split(s, '\\');
        StringBuilder sb = new StringBuilder();
        int index = Math.max(0, ss.length - (level + 1));
        for (int i = index; i < ss.length; ++i)
        {
            // A "xbrl-check" segment is dropped together with the segment after it, because the
            // extra i++ plus the loop increment skip two entries.
            if(ss[i].equals("xbrl-check")){
                i++;
                continue;
            }
            if (sb.length() != 0)
                sb.append("/");
            sb.append(ss[i]);
        }
        // Removes "Temp/" wherever it occurs in the joined result.
        return StringUtils.replace(sb.toString(), "Temp/", "");
    }

    public WorkbookConfigLoader getConfigFile()
    {
        return this.configFile;
    }

    public Cell getCell()
    {
        return cell;
    }

    /**
     * Besides storing the cell, scans its comment for bracketed tokens and records each one as an
     * attribute with value "true". For "x [A] y [B]" the keys are "[A]" and "[B]", brackets
     * included.
     */
    public void setCell(Cell cell)
    {
        this.cell = cell;
        if (cell == null)
            return;
        try
        {
            Comment comment = cell.getCellComment();
            if (comment != null)
            {
                RichTextString r = comment.getString();
                String s = r.getString();
                if (s == null)
                    return;
                for (int i = s.indexOf("["); i != -1; i = s.indexOf("[", i + 1))
                {
                    // The closing bracket is searched from the opening one, so a '[' with no later
                    // ']' adds nothing.
                    int index = s.indexOf("]", i);
                    if (index > i)
                    {
                        String key = s.substring(i, index + 1);
                        setUnhandlerAttribute(key, "true");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            logger.warn("read tab comment", e);
        }
    }

    /**
     * Merges instead of replacing, so the map from the first call is itself modified by later
     * calls. A null map passed later is ignored.
     */
    public void setFacts(Map<Fact, Object> facts)
    {
        if (this.facts == null)
            this.facts = facts;
        else if (facts != null)
        {
            this.facts.putAll(facts);
        }
    }

    /**
     * Also drops the loader's cell-style cache, which getCellStyle and setCellStyle share through
     * configFile.
     */
    public void clearTestCache()
    {
        this.firstRow = null;
        this.rowCount = 0;
        this.facts = null;
        this.records = null;
        if (this.configFile != null)
            this.configFile.cellStyles = null;
    }

    public Map<Fact, Object> getFacts()
    {
        // An empty map returned here is not stored, so entries put into it are lost.
        return facts == null ? new HashMap<Fact, Object>() : facts;
    }

    public boolean isMainConfig()
    {
        return mainConfig;
    }

    public String getConfigExcelFile()
    {
        return configExcelFile;
    }

    /**
     * Builds the name once and caches it. The name starts at "http" or "xbrl2db" when the path
     * contains them; otherwise it is the last two segments. For "/a/b/c.xlsx" that gives
     * "/b/c.xlsx".
     */
    private String getDisplayName()
    {
        if (StringUtils.isEmpty(displayName) && !StringUtils.isEmpty(getConfigExcelFile()))
        {
            String value = getConfigExcelFile();
            displayName = value;
            if (value.contains("http"))
            {
                displayName = value.substring(value.indexOf("http"));
            }
            else if (value.contains("xbrl2db"))
            {
                displayName = value.substring(value.indexOf("xbrl2db"));
            }
            else
            {
                // 取最后两段路径
                int iStart = value.lastIndexOf("/");
                if (iStart == -1)
                    iStart = value.lastIndexOf("\\");
                if (iStart != -1)
                {
                    // Looks for the previous separator before the last one. If there is only one
                    // separator, the whole value is kept.
                    int iPrev = value.lastIndexOf("/", iStart - 1);
                    if (iPrev == -1)
                        iPrev = value.lastIndexOf("\\", iStart - 1);
                    if (iPrev != -1)
                        displayName = value.substring(iPrev);
                }
            }
            if (displayName.startsWith("http"))
            {
                displayName = StringUtils.replace(displayName, "\\", "/");
                displayName = StringUtils.replace(displayName, "http/", "http://");
            }
        }
        return this.displayName;
    }

    public void setMainConfig(boolean mainConfig)
    {
        this.mainConfig = mainConfig;
    }

    public String getRoleURI()
    {
        return roleURI;
    }

    public void setRoleURI(String roleURI)
    {
        this.roleURI = roleURI;
    }

    /**
     * Defaults to true; loadMapInfo replaces it with the MapTable setting.
     */
    boolean implicitFilter = true;


    

    
    static class ColumnList extends ArrayList<ConfigColumn>{
        private static final long serialVersionUID = 1L;
        @Override
        public boolean remove(Object o){
            return super.remove(o);
        }
        

    }
    /**
     * Column order matters: getColumnAt and indexOfConcept use positions, and validateAndInit may
     * move REPORT_MARK_DATE.
     */
    final List<ConfigColumn> columns = new ColumnList();
    /**
     * Null means not yet computed. validateAndInit sets it, and checkDimensions uses null to
     * decide whether to run that method.
     */
    private Boolean hasDimensions;
    QName qname;
    Set<QName> qnames;
    private PeriodRefConfig periodRefConfig;
    /**
     * Null until parseDynamicOcc runs; then true only if some item column produced dynamic
     * entries.
     */
    private Boolean hasDynamicOcc;
    private Boolean hasFallback; // 是否有列配置了回退值
    /**
     * Created lazily by setUnhandlerAttribute; setCell fills it with bracketed comment tokens.
     */
    protected HashMap<String, String> _unhandleredAttributes;

    public List<ConfigColumn> getColumns()
    {
        return columns;
    }


    /**
     * Returns a copy with the table-name prefix replaced and each column imaged. The source table
     * is passed to each column's createImage. Fields not set here, such as configFile, facts,
     * periodRefConfig, transactionLevel, mapTable and valueColIndex, keep their defaults in the
     * copy.
     */
    public ConfigTable createImage(String fromPrefix, String toPrefix)
    {
        ConfigTable copy = new ConfigTable();
        copy.tableName = WorkbookConfigLoader.replacePrefix(this.tableName, fromPrefix, toPrefix);
        copy.tableComment = this.tableComment;
        copy.deleteInsertMode = this.deleteInsertMode;
        copy.rowConcept = this.rowConcept;
        copy.sheetName = this.sheetName;
        copy.sheetKey = this.sheetKey;
        copy.implicitFilter = this.implicitFilter;
        for (ConfigColumn column : columns)
        {
            copy.columns.add(column.createImage(this, fromPrefix, toPrefix));
        }
        copy.qname = this.qname;
        copy.hasDimensions = this.hasDimensions;
        copy.hasDynamicOcc = this.hasDynamicOcc;
        copy.hasFallback = this.hasFallback;
        return copy;
    }

    /**
     * Maps a name starting with DATA to the matching TRC name, for example "data_x" to "TRC_X".
     * Any other name gives null.
     */
    String getTrcTableName()
    {
        String name = tableName.toUpperCase().trim();
        if (name.startsWith("DATA"))
            return new StringBuilder("TRC").append(name.substring(4)).toString();
        return null;
    }

    /**
     * Returns null, not an empty list, when no column is a primary key; getPrimaryColumns returns
     * an empty list in that case.
     */
    public List<String> getPrimaryKeys()
    {
        List<String> result = null;
        for (ConfigColumn column : columns)
        {
            if (column != null && column.isPrimaryKey())
            {
                if (result == null)
                    result = new ArrayList<String>();
                result.add(column.getColumnName());
            }
        }
        return result;
    }

    /**
     * Combines the terse file path at level 2, the sheet key and the table name, for example
     * "dir/file.xlsx!key@TABLE".
     */
    String getUniqueKey()
    {
        return new StringBuilder().append(this.getDumpExcelFileName(2)).append("!").append(this.sheetKey).append("@")
                .append(this.tableName).toString();
    }

    /**
     * Exact, case-sensitive match on the first column name; a null name always gives null.
     */
    public ConfigColumn getColumn(String columnName)
    {
        for (ConfigColumn col : this.columns)
        {
            if (columnName != null && columnName.equals(col.getColumnName()))
                return col;
        }
        return null;
    }

    public ConfigColumn getColumnAt(int jCol)
    {
        if (jCol > -1 && jCol < this.columns.size())
            return this.columns.get(jCol);
        return null;
    }

    public List<String> getPrimaryColumns()
    {
        List<String> columns = new ArrayList<String>();
        for (ConfigColumn col : this.columns)
        {
            if (col.isPrimaryKey())
                columns.add(col.getColumnName());
        }
        return columns;
    }

    public boolean isColumnName(String col)
    {
        if (StringUtils.isEmpty(col))
            return false;
        for (ConfigColumn axis : columns)
        {
            if (col.equals(axis.getColumnName()))
                return true;
        }
        return false;
    }

    public PeriodRefConfig getPeriodRefConfig()
    {
        return periodRefConfig;
    }

    /**
     * Splits on CR and LF, so empty lines are skipped. The table is in error only if some line
     * does not start with [CW]; a message made only of [CW] lines gives false.
     */
    public boolean isError()
    {
        if (!StringUtils.isEmpty(this.errorMessage))
        {
            String[] ss = StringUtils.split(errorMessage, "\r\n");
            for (String s : ss)
            {
                if (!s.startsWith("[CW]"))
                    return true;
            }
            return false;
        }
        return false;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Must run before the style methods, because it assigns configFile. The valid flag only
     * decides whether the collected messages are logged. The return value is true whenever the
     * table has at least one column.
     */
    boolean validateAndInit(WorkbookConfigLoader excelFile)
    {
        this.configFile = excelFile;
        MapDimension[] dims = null;
        boolean valid = false;
        // Starts a new line when earlier messages exist, so messages from separate calls stay
        // apart.
        this.errorMessage = this.errorMessage == null ? "" : this.errorMessage + "\r\n";
        if (getTableName().length() > 30){
            this.errorMessage += "表名长度不能超过30个字符" + "[" + getTableName() + "]" + getTableComment() + "\r\n";
        }
        Set<String> cols = new HashSet<String>();
        for (int i = 0, columnCount = columns.size(); i < columnCount; i++)
        {
            ConfigColumn column = columns.get(i);
            // Names are checked for every physical column a config column expands to. Length and
            // duplicate problems add messages but do not clear valid.
            for(int j=0;j<column.getColumnCount();j++){
                String columnName = column.getColumnNameAt(j);
                if(columnName.length() > 30){
                    this.errorMessage += "字段名长度不能超过30个字符" + "[" + columnName + "]" + columnName + "\r\n";
                }
                if(cols.contains(columnName)){
                    this.errorMessage += "字段名不能重复" + "[" + columnName + "]" + columnName + "\r\n";
                }else{
                    cols.add(columnName);
                }
            }
            // The table counts as configured once any column has a mapping or a cell value
            // starting with "$".
            if (!valid && (column.mapping != null || column.cellValue != null && column.cellValue.startsWith("$")))
                valid = true;
            if (column.mapping instanceof MapDimension)
            {
                MapDimension dim = (MapDimension) column.mapping;
                // Only dimension columns without a member concept are collected; they are later
                // passed to parseAxis.
                if (StringUtils.isEmpty(dim.MemberConcept))
                {
                    if (dims == null)
                        dims = new MapDimension[] { dim };
                    else
                        dims = ArrayUtil.append(dims, dim, MapDimension.class);
                }
            }
            if (column.mapping instanceof MapItemType)
            {
                MapItemType item = (MapItemType) column.mapping;
                String periodRef = item.getPeriodRef();
                // A "$"-prefixed period reference names another column. For "$data_period@x" the
                // lookup name becomes "DATA_PERIOD".
                if (periodRef != null && periodRef.startsWith("$"))
                {
                    String s = periodRef.substring(1).toUpperCase();
                    int p = s.indexOf("@");
                    if (p != -1)
                        s = s.substring(0, p);
                    ConfigColumn dpColumn = getColumn(s);
                    if (dpColumn == null)
                    {
                        logger.error(new StringBuilder().append(column.getLineNo()).append(sheetKey)
                                .append("@").append(getDumpExcelFileName())
                                .append(" ").append(this.getTableName()).append(".")
                                .append(column.getColumnName())
                                .append(" ").append(getTableComment())
                                .append(" ↓").toString());
                        logger.error(new StringBuilder().append(column.getColumnName()).append(" ")
                                .append(column.toString())
                                .append(" -> periodRef = ").append(periodRef).append(" not found.").toString());
                        valid = false;
                    }
                    else
                    {
                        // Only one period column is allowed per table. The first reference fixes
                        // it, matching references add their item, and a different column is logged
                        // as a conflict.
                        if (periodRefConfig == null)
                        {
                            periodRefConfig = new PeriodRefConfig();
                            periodRefConfig.setDataPeriod(s);
                            periodRefConfig.addItem(item);
                        }
                        else if (!StringUtils.equals(s, periodRefConfig.getDataPeriod()))
                        {
                            logger.error(
                                    new StringBuilder().append(column.toString())
                                            .append(" -> periodRef = ").append(periodRef)
                                            .append(" conflict, one table one DATA_PERIOD config.").toString());
                            valid = false;
                        }
                        else
                            periodRefConfig.addItem(item);
                    }
                }
                String concept = item.getConcept();
                if (StringUtils.isEmpty(concept))
                {
                    String procExpr = item.getProcessExpr();
                    if (!StringUtils.isEmpty(procExpr))
                    {
                        if (procExpr.contains("$__"))
                        {
                            String trimmed = CLRString.trimAll(procExpr);
                            // 检查是否有类似 ($__BS1,$__BS1)[1] 这种重复依赖的表达式
                            if (trimmed.startsWith("(") && trimmed.endsWith(")[1]"))
                            {
                                String allItems = trimmed.substring(1, trimmed.indexOf(")"));
                                String[] columnNames = StringUtils.split(allItems, ',');
                                if (new HashSet<String>(Arrays.asList(columnNames)).size() != columnNames.length)
                                    logger.error(new StringBuilder().append(getTableName()).append(".")
                                            .append(column.getColumnName())
                                            .append(" ").append(column.toString())
                                            .append(" -> procExpr = ").append(procExpr)
                                            .append(" may error.").toString());
                            }
                        }
                    }
                }
            }
        }

        // A table without REPORT_TYPE is marked invalid. The message includes the 1-based sheet
        // row when the cell is known.
        if (cols.contains("REPORT_TYPE") == false){
            valid = false;
            this.errorMessage += "未配置REPORT_TYPE字段，很可能配置错误，错误的将字段标记为Table";
            if(cell != null)
                this.errorMessage += ", Row: " + (1+cell.getRowIndex());
            this.errorMessage += "\r\n";
        }
        
        if(cols.contains("ID") || cols.contains("ID#") || cols.contains("ID_")){
            valid = false;
            this.errorMessage += "不要配置ID（ID#、ID_）字段，可能和数据表的主键字段冲突，主键字段自动创建，无需配置\r\n";
        }


        if (!valid)
        {
            logger.error("Table config error : " + toString() + " ======");
            logger.error(this.errorMessage);
            logger.error(new StringBuilder().append(this.sheetKey).append("@").append(getDisplayName()).toString());
        }

        // The dimension array is built only when at least one matching column exists.
        this.hasDimensions = dims != null && dims.length > 0;
        if (this.hasDimensions)
        { // 有维度配置
            for (int i = 0, columnCount = columns.size(); i < columnCount; i++)
            {
                ConfigColumn column = columns.get(i);
                if (column.mapping instanceof MapItemType)
                    ((MapItemType) column.mapping).parseAxis(excelFile.template, tableName, dims);
            }
        }
        // REPORT_MARK_DATE需排在第3列
        for (int i = 0, columnCount = columns.size(); i < columnCount; i++)
        {
            ConfigColumn column = columns.get(i);
            // Only a REPORT_MARK_DATE found after index 3 is moved to index 2. The loop stops
            // after the move, since the list positions have shifted.
            if (column.getColumnName().equals("REPORT_MARK_DATE") && i > 3)
            {
                columns.remove(i);
                columns.add(2, column);
                break;
            }
        }
        if (columns.size() > 0)
            return true;
        return false;
    }


    /**
     * Each message ends with CRLF so that isError can split it into lines.
     */
    void appendError(String msg)
    {
        if (StringUtils.isEmpty(msg))
            return;
        if (!msg.endsWith("\r\n"))
            msg += "\r\n";
        if (this.errorMessage == null){
            this.errorMessage = msg;
        }else{
            this.errorMessage += msg;
        }
    }

    /**
     * Resets the flag to false and sets it to true when any item column with axis values produces
     * dynamic non-dimension entries after parsing. Returns true when the table has columns.
     */
    boolean parseDynamicOcc(WorkbookConfigLoader excelFile)
    {
        this.hasDynamicOcc = false;
        MapDimension[] dims = null;

        for (int i = 0, columnCount = columns.size(); i < columnCount; i++)
        {
            ConfigColumn column = columns.get(i);
            if (column.mapping instanceof MapItemType)
            {
                MapItemType item = (MapItemType) column.mapping;
                if (item.getAxisValues() != null)
                {
                    item.parseDynamicOCC(excelFile.template, tableName, dims);
                    if (item.getDynamicNonXDT().length > 0)
                        hasDynamicOcc = true;
                }
            }
        }
        if (columns.size() > 0)
            return true;
        return false;
    }

    /**
     * Runs validateAndInit and parseDynamicOcc only when their cached flags are still null.
     * Neither runs again after its flag is set.
     */
    boolean checkDimensions(WorkbookConfigLoader excelFile)
    {
        if (hasDimensions == null)
            validateAndInit(excelFile);
        if (hasDynamicOcc == null)
            parseDynamicOcc(excelFile);
        return hasDimensions;
    }

    boolean hasDynamicOccFor(WorkbookConfigLoader excelFile)
    {
        if (hasDynamicOcc == null)
            parseDynamicOcc(excelFile);
        return hasDynamicOcc != null ? hasDynamicOcc.booleanValue() : false;
    }

    void loadMapInfo(IMapInfo info)
    {
        if (info instanceof MapTable)
        {
            MapTable mt = (MapTable) info;
            this.mapTable = mt;
            this.rowConcept = mt.getRowConcept();
            this.implicitFilter = mt.isImplicitFilter();
        }
    }

    /**
     * The default value column, index 3, is left out of the text. Any other index is shown
     * 1-based, so 5 gives "NAME-comment@6".
     */
    @Override
    public String toString()
    {
        if (this.valueColIndex == 3)
            return new StringBuilder().append(this.tableName).append("-").append(getTableComment()).toString();
        return new StringBuilder().append(this.tableName).append("-").append(getTableComment())
                .append("@").append(this.valueColIndex + 1).toString();
    }

    public String getTableComment()
    {
        return tableComment;
    }

    /**
     * Removes single quotes, then strips one full-width or ASCII "(DI)" marker to turn on
     * delete-insert mode and one "(TAB)" marker to set table-level commits. For "Bal(DI)(TAB)" the
     * result is "Bal". Neither flag is ever cleared here.
     */
    public void setTableComment(String value)
    {
        this.tableComment = value != null ? StringUtils.replace(value, "'", "") : value;
        if (StringUtils.contains(tableComment, "（DI）"))
        {
            tableComment = StringUtils.replace(tableComment, "（DI）", "");
            this.deleteInsertMode = true;
        }
        else if (StringUtils.contains(tableComment, "(DI)"))
        {
            tableComment = StringUtils.replace(tableComment, "(DI)", "");
            this.deleteInsertMode = true;
        }
        if (StringUtils.contains(tableComment, "（TAB）"))
        {
            tableComment = StringUtils.replace(tableComment, "（TAB）", "");
            this.transactionLevel = TransactionLevel.Table;
        }
        else if (StringUtils.contains(tableComment, "(TAB)"))
        {
            tableComment = StringUtils.replace(tableComment, "(TAB)", "");
            this.transactionLevel = TransactionLevel.Table;
        }
    }

    boolean hasSequenceBinding()
    {
        for (ConfigColumn col : columns)
        {
            if (!StringUtils.isEmpty(col.getLineSeperator()) || col.isBindAsSequence())
                return true;
        }
        return false;
    }
    
    /**
     * createImage copies this cached value, so a copy keeps the source table's answer even if its
     * columns differ.
     */
    boolean hasFallbackValue(){
        if(hasFallback == null){
            hasFallback = false;
            for (ConfigColumn col : columns)
            {
                if(col != null && col.mapping instanceof MapItemType){
                    // Only item-mapped columns are checked; other mapping types are skipped.
                    // The result is cached after the first call.
                    if(!StringUtils.isEmpty(((MapItemType)col.mapping).getFallbackValue())){
                        hasFallback = true;
                        break;
                    }
                }
            }
        }
        return hasFallback;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Returns the position in the columns list of the first item column whose concept equals the
     * given one. Because StringUtils.equals is used, a null concept matches an item with a null
     * concept.
     */
    int indexOfConcept(String concept)
    {
        int index = -1;
        for (ConfigColumn col : this.getColumns())
        {
            index++;
            if (col.mapping != null && col.mapping instanceof MapItemType)
            {
                if (StringUtils.equals(((MapItemType) col.mapping).getConcept(), concept))
                    return index;
            }
        }
        return -1;
    }

    /**
     * Groups column names by index group in column order, for example two columns in group "I1"
     * give {"I1": [A, B]}. Returns null when no column has a group.
     */
    public Map<String, List<String>> getIndexKeys()
    {
        Map<String, List<String>> result = null;
        for (ConfigColumn column : this.columns)
        {
            if (column != null)
            {
                String key = column.getIndexKeyGroup();
                if (StringUtils.isEmpty(key))
                    continue;
                if (result == null)
                    result = new HashMap<String, List<String>>();
                List<String> columns = result.get(key);
                if (columns == null)
                {
                    columns = new ArrayList<String>();
                    result.put(key, columns);
                }
                columns.add(column.getColumnName());
            }
        }
        return result;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

    public Map<ConfigColumn, XdbValue> getFirstRow()
    {
        return firstRow;
    }

    public void setFirstRow(Map<ConfigColumn, XdbValue> firstRow)
    {
        this.firstRow = firstRow;
    }

    public XdbRecord[] getRecords()
    {
        return records;
    }

    public void setRecords(XdbRecord[] records)
    {
        this.records = records;
    }

    /**
     * Delegates to the loader, so all tables bound to the same loader see one cache. Before
     * configFile is set this returns null, and setCellStyle does nothing.
     */
    public CellStyle getCellStyle(String key)
    {
        if (this.configFile != null)
            return this.configFile.getCellStyle(key);
        return null;
    }

    public void setCellStyle(String key, CellStyle style)
    {
        if (this.configFile != null)
            this.configFile.addCellStyle(key, style);
    }

    public MapTable getMapTable()
    {
        return mapTable;
    }

    /**
     * Null columns are ignored; the first column creates a one-element array.
     */
    void addExtraColumn(ConfigColumn col)
    {
        if (col == null)
            return;
        if (extraColumns == null)
            extraColumns = new ConfigColumn[] { col };
        else
        {
            extraColumns = ArrayUtil.append(extraColumns, col);
        }
    }

    public boolean isDeleteInsertMode()
    {
        return deleteInsertMode;
    }

    public void setDeleteInsertMode(boolean deleteInsertMode)
    {
        this.deleteInsertMode = deleteInsertMode;
    }

    public TransactionLevel getTransactionLevel()
    {
        // Reports Inherited until setTableComment or the setter assigns a level.
        return this.transactionLevel == null ? TransactionLevel.Inherited : this.transactionLevel;
    }

    public void setTransactionLevel(TransactionLevel transactionLevel)
    {
        this.transactionLevel = transactionLevel;
    }

    public ConfigTable getNextSibling()
    {
        return nextSibling;
    }

    public void setNextSibling(ConfigTable nextSibling)
    {
        this.nextSibling = nextSibling;
    }

    public int getValueColIndex()
    {
        return valueColIndex;
    }

    public void setValueColIndex(int valueColIndex)
    {
        this.valueColIndex = valueColIndex;
    }

    /**
     * An empty value removes the name instead of storing it. An empty name is ignored.
     */
    public void setUnhandlerAttribute(String name, String value)
    {
        if (StringUtils.isEmpty(name))
            return;
        if (StringUtils.isEmpty(value))
        {
            if (_unhandleredAttributes != null)
                _unhandleredAttributes.remove(name);
        }
        else
        {
            if (_unhandleredAttributes == null)
                _unhandleredAttributes = new HashMap<String, String>();
            _unhandleredAttributes.put(name, value);
        }
    }

    public String getUnhandlerAttribute(String name)
    {
        if (_unhandleredAttributes == null || name == null)
            return null;
        return _unhandleredAttributes.get(name);
    }
}
