/*
 * Compares two directories of Excel table configurations, the previous release and the current
 * one, and writes two Excel reports into the current directory. compareConfigs gathers each
 * directory's .xlsx files recursively and reads version labels from each ReleaseNotes.txt. It
 * loads both sets through XdbConfigLoader, merges same-named tables into ColumnList summaries, and
 * writes a full column list, a change list and counters into the workbook set up by initWorkbook.
 * It then calls writeDetailLog, which swaps in a fresh workbook via resetWorkbook and has
 * compareTable pair each new table with its best old counterpart and write side-by-side column
 * diffs. The workbook, sheet, style and counter fields are shared instance state, so the two
 * passes must run in this order within one compareConfigs call.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;
import system.xmlmind.util.ArrayUtil;

/**
 * 比较配置表差异：表调整、字段调整
 */
class XdbConfigTableMetaCmp
{
	private String sourceDir;//上一个版本的配置路径
	/**
	 * Set at the start of compareConfigs; writeDetailLog saves its report into targetDir.
	 */
	private String targetDir;//当前版本的配置路径
	/**
	 * Filled from the first line of ReleaseNotes.txt and stripped of colons before it is used in
	 * sheet names.
	 */
	private String oldVersion;//上一个版本的标识
	private String newVersion;//当前版本的标识
	private String oldVersionNote;//上一个版本的描述
	private String newVersionNote;//当前版本的描述
	
	/**
	 * Replaced by resetWorkbook before the detail pass, so every style field has to be recreated
	 * with it.
	 */
	private Workbook workbook;//新版本差异对比结果
	private Sheet detailSheet;//表差异详细表
	private Sheet summarySheet;//汇总表
	private Sheet fullSheet;//全量表清单表
	private CellStyle plainStyle;//普通单元格样式
	private CellStyle redStyle;//标红单元格样式

	/**
	 * 收集excel文件，递归搜索
	 * @param f
	 * @param files
	 */
	private void collectExcelFiles(File f, List<String> files)
	{
		// Recurses into directories, skipping report folders and any entry whose name contains
		// Archive in any case. A directory then falls through to the name checks below, which
		// reject it unless its name ends in .xlsx.
		if (f.isDirectory())
		{
			if (f.getName().contains("自测报告") || f.getName().contains("影响分析报告"))
				return;
			
			for (File sf : f.listFiles())
			{
				if (StringUtils.containsIgnoreCase(sf.getName(), "Archive"))
					continue;
				collectExcelFiles(sf, files);
			}
		}
		// Lock files starting with ~ are excluded, as are self-test reports.
		if (!f.getName().endsWith(".xlsx") || f.getName().startsWith("~")
				|| f.getName().contains("入库配置自测报告"))
			return;//不是EXCEL得略过
		
		if (f.getName().contains("临时公告类型编码") || f.getName().contains("影响分析报告"))
			return;
		
		// compareConfigs writes its report under this name into the new directory, so skipping it
		// keeps a later run from loading its own output as configuration.
		if (f.getName().contains("表更新日志"))
			return;
				
		if (f.getAbsolutePath().contains("NG\\2019\\Dev\\自测报告"))
		{
			int a = 2;
		}
		// Absolute paths are stored; compareConfigs wraps each one in an InputSource.
		files.add(f.getAbsolutePath());
	}

	/**
	 * Merged view of one column name across all same-named tables. Equality and hash use only the
	 * name, so two infos for the same column compare equal whatever their types or values.
	 */
	static class ColumnInfo
	{
		String name;
		String comment;//字段注释
		String dataType;//数据类型
		String oldDataType;//原始数据类型
		boolean isNew;//是否新增字段
		boolean isTypeChanged;//类型是否改变了
		private List<String> enumValues;//该字段枚举值
		private List<String> oldEnumValues;//该字段原始枚举值
		
		/**
		 * 获取枚举值
		 * @return
		 */
		public String getEnumValues()
		{
			// addEnumValue keeps the values sorted and unique, so the joined form is order
			// independent and can be compared as a string; inputs B then A give A|B.
			if (enumValues != null && enumValues.size() > 0)
				return StringUtils.join(enumValues, '|');
			
			return null;
		}
		
		/**
		 * 获取原始枚举值
		 * @return
		 */
		public String getOldEnumValues()
		{
			if (this.oldEnumValues != null && this.oldEnumValues.size() > 0)
				return StringUtils.join(this.oldEnumValues, '|');
			
			return null;
		}
		
		/**
		 * 枚举值是否变化
		 * @return
		 */
		public boolean isEnumChanged()
		{
			// Null counts as no values: null against null gives false, and null against A|B gives
			// true.
			return !StringUtils.equals(getOldEnumValues(), getEnumValues());
		}
		
		/**
		 * 添加枚举值
		 * @param val
		 */
		public void addEnumValue(String val)
		{
			// Placeholder values beginning with $ and the SYSDATE keyword are not treated as fixed
			// values.
			if (StringUtils.isEmpty(val) 
					|| StringUtils.startsWith(val, "$") 
					|| "SYSDATE".equals(val))
				return;
			
			if (enumValues == null)
				enumValues = new ArrayList<String>();
			if (!enumValues.contains(val))
			{
				enumValues.add(val);
				// Re-sorting on every insert keeps the list ordered for the joined comparison
				// string.
				Collections.sort(enumValues);
			}
		}
		
		/**
		 * 合并另一个列信息
		 * @param info
		 */
		public void addEnumValuesFrom(ColumnInfo info)
		{
			if (info == null || info.enumValues == null)
				return;
			
			for (String val : info.enumValues)
			{
				addEnumValue(val);
			}
		}
		
		@Override
		public int hashCode()
		{
			// Uses the name only, matching equals, so the name must be set before the info goes
			// into a hashed collection.
			return name.hashCode();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ColumnInfo)
			{
				ColumnInfo info = (ColumnInfo)obj;				
				return StringUtils.equals(this.name, info.name);
			}
			
			return false;
		}
	}
	
	/**
	 * Keeps a name index beside the list, so lookups by column name do not scan the list.
	 */
	static class ColumnList extends ArrayList<ColumnInfo>
	{
		private static final long serialVersionUID = 1L;
		private Map<String, ColumnInfo> cached = new HashMap<String, ColumnInfo>();

		@Override
		public boolean contains(Object obj)
		{
			// Membership is tested by name through the index, not by equals, and the argument must
			// be a ColumnInfo or the cast fails.
			ColumnInfo col = (ColumnInfo)obj;
			return cached.containsKey(col.name);
		}

        public ColumnInfo getColumn(String colName)
        {
			return cached.get(colName);
		}
        
        @Override
        public boolean add(ColumnInfo e)
        {
			// ArrayList.add returns true, so every added info is indexed. A second info with the
			// same name replaces the index entry while both stay in the list, which is why
			// collectColumns checks getColumn first.
			if (super.add(e))
			{
				cached.put(e.name, e);
				return true;
			}
			return false;
		}
	}
	
	// 收集多张同名表的所有字段及其枚举值
	private void collectColumns(List<ConfigTable> tables, ColumnList columns)
	{
		// Each column of each same-named table adds its cell value as a candidate enum value. The
		// first table to show a name supplies the comment and type, and later tables only add
		// values. Two tables whose column X holds 01 and 02 give one X with values 01|02.
		for (ConfigTable tb : tables)
		{
			for (ConfigColumn col : tb.getColumns())
			{
				ColumnInfo info = new ColumnInfo();
				info.name = col.getColumnName();
				info.comment = col.getColumnComment();
				info.dataType = col.getDataType();
				info.addEnumValue(col.cellValue);
				
				ColumnInfo tmp = columns.getColumn(info.name);				
				if (tmp == null)
					columns.add(info);
				else
					tmp.addEnumValuesFrom(info);
			}
		}
	}
	
	private CellStyle greyStyle = null;
	private CellStyle greyFontStyle = null;
	
	private void initWorkbook()
	{
		// Must run after compareConfigs has read the version labels, because the sheet names and
		// summary rows include them.
		workbook = new XSSFWorkbook();
		fullSheet = workbook.createSheet("全量");
		
		int colIndex = -1;
		Cell cell = writeCell(fullSheet, 0, ++colIndex, "表名");
		cell = writeCell(fullSheet, 0, ++colIndex, "字段名");
		cell = writeCell(fullSheet, 0, ++colIndex, "注释");
		cell = writeCell(fullSheet, 0, ++colIndex, "类型");
		cell = writeCell(fullSheet, 0, ++colIndex, "枚举值");
		
		colIndex = -1;
		// Widths are in 1/256 of a character, so 256 * 24 is 24 characters wide.
		fullSheet.setColumnWidth(++colIndex, 256 * 24);
		fullSheet.setColumnWidth(++colIndex, 256 * 24);
		fullSheet.setColumnWidth(++colIndex, 256 * 40);
		fullSheet.setColumnWidth(++colIndex, 256 * 20);
		fullSheet.setColumnWidth(++colIndex, 256 * 30);		
		
		// Keeps the table name column and the header row visible while scrolling.
		fullSheet.createFreezePane(1, 1);
		
		// Colons of either width are removed and null becomes empty, so the sheet names built
		// below hold no colon.
		oldVersion = StringUtils.replace(oldVersion, ":", "");
		oldVersion = StringUtils.replace(oldVersion, "：", "");
		oldVersion = oldVersion != null ? oldVersion.trim() : "";
		
		newVersion = StringUtils.replace(newVersion, ":", "");
		newVersion = StringUtils.replace(newVersion, "：", "");
		newVersion = newVersion != null ? newVersion.trim() : "";

		//创建汇总表
		summarySheet = workbook.createSheet(newVersion + "上线概要信息");
		// Row labels sit in column 0 at rows 0 to 6; writeSummary fills the matching counts into
		// column 1 of the same rows.
		writeCell(summarySheet, 0, 0, "项目");
		writeCell(summarySheet, 1, 0, "涉及表");
		writeCell(summarySheet, 2, 0, "新增表");
		writeCell(summarySheet, 3, 0, "新增字段");
		writeCell(summarySheet, 4, 0, "调整字段类型");
		writeCell(summarySheet, 5, 0, "调整枚举值");		
		writeCell(summarySheet, 6, 0, "或有影响分析");
		summarySheet.setColumnWidth(0, 20 * 256);
		// Rows 10 and 11 record both version labels with their notes.
		writeCell(summarySheet, 10, 0, "上一版本 " + oldVersion + ": " + oldVersionNote);
		writeCell(summarySheet, 11, 0, "当前版本 " + newVersion + ": " + newVersionNote);
		
		//创建明细清单表
		detailSheet = workbook.createSheet(newVersion + "上线修订列表");
		// These headers match what the change loop in compareConfigs writes: table, field, old
		// type, new type, kind, comment, old values, new values, remark.
		colIndex = 0;
		Cell cel = writeCell(detailSheet, 0, colIndex, "表名");
		cel = writeCell(detailSheet, 0, ++colIndex, "字段名");
		cel = writeCell(detailSheet, 0, ++colIndex, "原类型");
		cel = writeCell(detailSheet, 0, ++colIndex, "新类型");
		cel = writeCell(detailSheet, 0, ++colIndex, "类型");
		cel = writeCell(detailSheet, 0, ++colIndex, "注释");
		cel = writeCell(detailSheet, 0, ++colIndex, "原枚举值");
		cel = writeCell(detailSheet, 0, ++colIndex, "现枚举值");
		cel = writeCell(detailSheet, 0, ++colIndex, "备注");
		
		// Styles belong to this workbook, so resetWorkbook must create its own copies for the next
		// one.
		plainStyle = workbook.createCellStyle();
		plainStyle.setVerticalAlignment(VerticalAlignment.TOP);
		redStyle = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setColor(Font.COLOR_RED);
		redStyle.setFont(font);
		redStyle.setVerticalAlignment(VerticalAlignment.TOP);		
		
		colIndex = 0;
		detailSheet.setColumnWidth(colIndex, 20 * 256);
		detailSheet.setColumnWidth(++colIndex, 20 * 256);
		detailSheet.setColumnWidth(++colIndex, 12 * 256);
		detailSheet.setColumnWidth(++colIndex, 12 * 256);
		detailSheet.setColumnWidth(++colIndex, 6 * 256);
		detailSheet.setColumnWidth(++colIndex, 42 * 256);
		detailSheet.setColumnWidth(++colIndex, 18 * 256);		
		detailSheet.setColumnWidth(++colIndex, 18 * 256);
		detailSheet.setColumnWidth(++colIndex, 20 * 256);
		
		detailSheet.createFreezePane(1, 1);
		
		// Grey fill with red text marks the header cells of a table that has new or retyped
		// columns.
		greyFontStyle = workbook.createCellStyle();
		greyFontStyle.setVerticalAlignment(VerticalAlignment.TOP);
		font = workbook.createFont();
		font.setColor(Font.COLOR_RED);
		greyFontStyle.setFont(font);
		greyFontStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		greyFontStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		
		greyStyle = workbook.createCellStyle();
		greyStyle.setVerticalAlignment(VerticalAlignment.TOP);
		greyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		greyStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	}
	
	private void resetWorkbook()
	{
		// Starts the workbook for the detailed log. sheetsByTable is cleared because its sheets
		// belong to the replaced workbook.
		workbook = new XSSFWorkbook();
		sheetsByTable.clear();
		
		plainStyle = workbook.createCellStyle();
		plainStyle.setVerticalAlignment(VerticalAlignment.TOP);
		redStyle = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setColor(Font.COLOR_RED);
		redStyle.setFont(font);
		redStyle.setVerticalAlignment(VerticalAlignment.TOP);
		
		greyFontStyle = workbook.createCellStyle();
		greyFontStyle.setVerticalAlignment(VerticalAlignment.TOP);
		font = workbook.createFont();
		font.setColor(Font.COLOR_RED);
		greyFontStyle.setFont(font);
		greyFontStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		greyFontStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		
		greyStyle = workbook.createCellStyle();
		greyStyle.setVerticalAlignment(VerticalAlignment.TOP);
		greyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		greyStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	}
	
	/**
	 * Filled by the comparison loop in compareConfigs and written out by writeSummary.
	 */
	private int newTableCount, newColumnCount, changedTypeCount, changedTableCount, changedEnumCount, changedDetailCount;
	
	/**
	 * 写汇总日志
	 */
	private void writeSummary()
	{
		// Header for the count column; each count row lines up with a label written by
		// initWorkbook.
		writeCell(summarySheet, 0, 1, "涉及数量");
		writeIntCell(summarySheet, 1, 1, changedTableCount);
		writeIntCell(summarySheet, 2, 1, newTableCount);
		writeIntCell(summarySheet, 3, 1, newColumnCount);
		writeIntCell(summarySheet, 4, 1, changedTypeCount);
		writeIntCell(summarySheet, 5, 1, changedEnumCount);
		writeIntCell(summarySheet, 6, 1, changedDetailCount);
	}
	
	/**
	 * 比较两个配置
	 * @param oldConfigPath 旧版本配置（上一次上线版本配置目录）
	 * @param newConfigPath 新版本配置（当前待上线的版本配置目录）
	 * @return
	 */
	public Map<String, Object> compareConfigs(String oldConfigPath, String newConfigPath)
	{
		// The map receives cmpError holding the change log, or the error message if saving the
		// report fails.
		Map<String, Object> results = new HashMap<String, Object>();
		changedTypeCount = 0;newColumnCount=0;newTableCount=0;changedTableCount=0;changedEnumCount=0;
		
		this.sourceDir = oldConfigPath;
		this.targetDir = newConfigPath;
		
		XdbContext config = new XdbContext();
		config.xdbResults = new XdbResults();
		
		File cfg = new File(oldConfigPath);
		List<String> files = new ArrayList<String>();
		if (cfg.exists())
		{
			// 收集所有入库文件
			collectExcelFiles(cfg, files);
			
			// 收集版本号和版本说明
			String readmeFile = new File(cfg, "ReleaseNotes.txt").getAbsolutePath();
			// ReleaseNotes.txt is optional. Without it, or with fewer than two lines, the version
			// fields keep their earlier values.
			String readme = new File(readmeFile).exists() ? IOHelper.readAllUtf8(readmeFile) : null;
			if (!StringUtils.isEmpty(readme))
			{
				String[] lines = StringUtils.split(readme, '\n');
				if (lines.length >= 2)
				{
					oldVersion = lines[0];
					this.oldVersionNote = lines[1];
					// A first line of V2.1:说明 splits into V2.1 and 说明, which replace the
					// second-line note. If the part after the colon is blank, the whole first line
					// stays the version and the second line stays the note.
					String[] parts = StringUtils.split(oldVersion, ':');
					// A single part means there is no ASCII colon, so the full-width colon is
					// tried next.
					if (parts.length == 1)
						parts = StringUtils.split(oldVersion, '：');//中文冒号
					
					if (parts.length >= 2)
					{
						if (!StringUtils.isEmpty(parts[1].trim()))
						{
							oldVersion = parts[0];
							this.oldVersionNote = parts[1];
						}
					}
					// Removes leftover colons, such as the trailing one in V2.1:.
					oldVersion = StringUtils.replace(oldVersion, ":", "");
            		oldVersion = StringUtils.replace(oldVersion, "：", "");
				}
			}
		}

		List<String> targetFiles = new ArrayList<String>();
		cfg = new File(newConfigPath);
		if (cfg.exists())
		{
			collectExcelFiles(cfg, targetFiles);
			
			// 收集版本号和版本说明
			String readmeFile = new File(cfg, "ReleaseNotes.txt").getAbsolutePath();
			String readme = new File(readmeFile).exists() ? IOHelper.readAllUtf8(readmeFile) : null;
			if (!StringUtils.isEmpty(readme))
			{
				String[] lines = StringUtils.split(readme, '\n');
				if (lines.length >= 2)
				{
					newVersion = lines[0];
					this.newVersionNote = lines[1];
					String[] parts = StringUtils.split(newVersion, ':');
					if (parts.length == 1)
						parts = StringUtils.split(newVersion, '：');//中文冒号
					
					if (parts.length >= 2)
					{
						if (!StringUtils.isEmpty(parts[1].trim()))
						{
							newVersion = parts[0];
							this.newVersionNote = parts[1];
						}
					}
					oldVersion = StringUtils.replace(oldVersion, ":", "");
           		 	oldVersion = StringUtils.replace(oldVersion, "：", "");
				}
			}
		}
		
		List<InputSource> inputs = new ArrayList<InputSource>();
		for (String f : files)
		{
			//如果旧版本在新版本中存在，则略过
			if (targetFiles.contains(f))
				continue;
			
			inputs.add(new InputSource(f));
		}
		
		// The old files load into config, whose xdbConfig may stay null; the table loop allows for
		// that.
		config.inputSources = inputs.toArray(new InputSource[inputs.size()]);
		
		XdbConfigLoader loader = new XdbConfigLoader();
		loader.loadConfig(config);
		
		XdbContext targetConfig = new XdbContext();
		targetConfig.xdbResults = new XdbResults();
		
		inputs = new ArrayList<InputSource>();
		for (String f : targetFiles)
		{
			inputs.add(new InputSource(f));
		}
		
		targetConfig.inputSources = inputs.toArray(new InputSource[inputs.size()]);
		loader = new XdbConfigLoader();
		loader.loadConfig(targetConfig);
		
		StringBuilder logs = new StringBuilder();
		
		// Iteration follows the new configuration, so tables that exist only in the old one are
		// not listed.
		List<String> tableNames = targetConfig.xdbConfig.getTableNames();
		
		initWorkbook();
		
		int idx = 0, fullLineIdx = 0;
		List<TableSheet> changedTables = new ArrayList<TableSheet>();
		
		for (String tn : tableNames)
		{
			// Several tables may share a name across files, and all of them are gathered.
			List<ConfigTable> tables = config.xdbConfig == null ? new ArrayList<ConfigTable>() : config.xdbConfig.getConfigTable(tn);
			List<ConfigTable> targetTables = targetConfig.xdbConfig.getConfigTable(tn);
			
			// A name with no old tables counts as a new table.
			if (tables.size() == 0 && targetTables.size() > 0)
				newTableCount++;
			
			ColumnList columns = new ColumnList();
			ColumnList targetColumns = new ColumnList();
			collectColumns(tables, columns);
			collectColumns(targetTables, targetColumns);
			
			// Each table starts with a grey header row in the full sheet holding the name and the
			// first new table's comment. This relies on each listed name having at least one new
			// table.
			fullLineIdx++;
			int colIndex = -1;
			Cell cel = writeCell(fullSheet, fullLineIdx, ++colIndex, tn);
			cel.setCellStyle(greyStyle);
			cel = writeCell(fullSheet, fullLineIdx, ++colIndex, null);
			cel.setCellStyle(greyStyle);
			cel = writeCell(fullSheet, fullLineIdx, ++colIndex, targetTables.get(0).getTableComment());
			cel.setCellStyle(greyStyle);
			cel = writeCell(fullSheet, fullLineIdx, ++colIndex, null);
			cel.setCellStyle(greyStyle);
			cel = writeCell(fullSheet, fullLineIdx, ++colIndex, null);
			cel.setCellStyle(greyStyle);
			
			for (ColumnInfo col : targetColumns)
			{
				// Columns whose names begin with __ are left out of the full list and of change
				// detection.
				if (col.name.startsWith("__"))
					continue;				
				// 写全量清单
				fullLineIdx++;
				colIndex = -1;
				cel = writeCell(fullSheet, fullLineIdx, ++colIndex, tn);
				cel = writeCell(fullSheet, fullLineIdx, ++colIndex, col.name);
				cel = writeCell(fullSheet, fullLineIdx, ++colIndex, col.comment);
				cel = writeCell(fullSheet, fullLineIdx, ++colIndex, col.dataType);
				cel = writeCell(fullSheet, fullLineIdx, ++colIndex, col.getEnumValues());
			}
			
			// 先收集所有变化，再写入（合并单元格用）
			fullLineIdx++;
			List<ColumnInfo> changedColumns = new ColumnList();
			List<ColumnInfo> changedEnumColumns = new ColumnList();//枚举值调整的字段列表
			for (ColumnInfo targetCol : targetColumns)
			{
				if (targetCol.name.startsWith("__"))
					continue;
				// Columns are matched by name only. A column missing from the old side is new, and
				// a different type string means retyped.
				ColumnInfo sourceCol = columns.getColumn(targetCol.name);
				if (sourceCol == null)
				{
					targetCol.isNew = true;
					changedColumns.add(targetCol);
					newColumnCount++;
				}
				else if (!StringUtils.equals(targetCol.dataType, sourceCol.dataType))
				{
					targetCol.oldDataType = sourceCol.dataType;
					targetCol.isTypeChanged = true;
					changedColumns.add(targetCol);
					changedTypeCount++;
				}
				
				// Old values are copied even for new or retyped columns, so their rows show both
				// value lists.
				if (sourceCol != null)
					targetCol.oldEnumValues = sourceCol.enumValues;
				
				//没有枚举值 或者 只有1个枚举值，那肯定没有发生变化
				if (targetCol.enumValues != null && targetCol.enumValues.size() > 1)
				{
					// Columns already in changedColumns are not listed again, because that loop
					// also shows their values.
					if (!changedColumns.contains(targetCol) && targetCol.isEnumChanged())
						changedEnumColumns.add(targetCol);
				}
			}
			
			if (changedColumns.size() > 0 || changedEnumColumns.size() > 0)
			{
				//有字段信息变化的表格数量
				changedTableCount++;
				
				//等于0，纯枚举值变化；大于0有枚举值变化，也有其他字段变化
				if (changedColumns.size() > 0 || changedEnumColumns.size() > 0)
				{
					CellStyle style = greyStyle;
					// Detail cells stay plain grey for enum-only changes and get red text when
					// columns were added or retyped. In that case the table name cell itself is
					// red too.
					CellStyle nonRedStyle = changedColumns.size() > 0 ? greyFontStyle : greyStyle;
					// The log line gets the 表有变化： prefix only when columns were added or retyped.
					logs.append(changedColumns.size() > 0 ? "表有变化：" : "").append(targetTables.get(0).getTableComment()).append("[").append(targetTables.get(0).getTableName()).append("]\r\n");
					
					ConfigTable tableEx = targetTables.get(0);
					// lastLineIdx remembers the header row so column A can be merged from it down
					// to the last detail row.
					idx++;
					int lastLineIdx = idx;
					// 先写一个汇总的字段变化行。
					colIndex = -1;
					cel = writeCell(detailSheet, idx, ++colIndex, tableEx.getTableName());
					cel.setCellStyle(changedColumns.size() > 0 ? redStyle : plainStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, null);
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, null);
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, null);
					cel.setCellStyle(nonRedStyle);
					// 新增 marks a table that has no old counterpart.
					cel = writeCell(detailSheet, idx, ++colIndex, tables.size() == 0 ? "新增" : "");
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, tableEx.getTableComment());
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, tableEx.getDumpExcelFileName());
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, null);//空白，
					cel.setCellStyle(nonRedStyle);
					cel = writeCell(detailSheet, idx, ++colIndex, null);//备注信息
					cel.setCellStyle(nonRedStyle);
			
					// Rows start at column 1 because column 0 is merged with the table name above.
					for (ColumnInfo col : changedEnumColumns)
					{
						idx++;
						colIndex = 0;
						cel = writeCell(detailSheet, idx, ++colIndex, col.name);
						cel = writeCell(detailSheet, idx, ++colIndex, col.oldDataType);
						cel = writeCell(detailSheet, idx, ++colIndex, col.dataType);
						cel = writeCell(detailSheet, idx, ++colIndex, col.isNew ? "新增" : "");
						cel = writeCell(detailSheet, idx, ++colIndex, col.comment);
						cel = writeCell(detailSheet, idx, ++colIndex, col.getOldEnumValues());
						cel = writeCell(detailSheet, idx, ++colIndex, col.getEnumValues());
						// The enum cell turns red and is counted when the enum values differ
						// from the old version.
						if (col.isEnumChanged())
						{
							cel = detailSheet.getRow(idx).getCell(colIndex);
							cel.setCellStyle(redStyle);//枚举值调整
							changedEnumCount++;
							// The remark column after the new values gets 有.
							cel = writeCell(detailSheet, idx, ++colIndex, "有");
							
							changedDetailCount++;
						}
					}
					for (ColumnInfo col : changedColumns)
					{
						idx++;
						colIndex = 0;
						cel = writeCell(detailSheet, idx, ++colIndex, col.name);
						cel = writeCell(detailSheet, idx, ++colIndex, col.oldDataType);
						cel = writeCell(detailSheet, idx, ++colIndex, col.dataType);
						cel = writeCell(detailSheet, idx, ++colIndex, col.isNew ? "新增" : (col.isTypeChanged ? "调整" : ""));
						cel = writeCell(detailSheet, idx, ++colIndex, col.comment);
						cel = writeCell(detailSheet, idx, ++colIndex, col.getOldEnumValues());
						cel = writeCell(detailSheet, idx, ++colIndex, col.getEnumValues());
						// cellIndex is the remark column, 8, where appendCellComma joins the
						// reasons with a full-width comma: a retyped column whose values also
						// changed gets 类型调整，枚举值调整.
						int cellIndex = colIndex + 1;
						boolean hasChange = false;
						if (col.isTypeChanged)
						{
							cel = appendCellComma(detailSheet, idx, cellIndex, "类型调整");
							hasChange = true;
						}
						// New columns have no oldDataType, so only retyped columns count as enum
						// adjustments here.
						if (col.isEnumChanged() && !StringUtils.isEmpty(col.oldDataType))
						{
							cel = detailSheet.getRow(idx).getCell(colIndex);
							cel.setCellStyle(redStyle);//枚举值调整
							changedEnumCount++;
							cel = appendCellComma(detailSheet, idx, cellIndex, "枚举值调整");
							hasChange = true;
						}
						if (col.isNew)
						{
							cel = appendCellComma(detailSheet, idx, cellIndex, "新增字段");
							hasChange = true;
						}
						// changedDetailCount counts rows with at least one reason, not the reasons
						// themselves.
						if (hasChange)
							changedDetailCount++;
					}
					
					// POI rows are zero-based and A1 references one-based, so header row 3 with
					// last row 7 gives A4:A8. Each column in either list adds a row, so the block
					// has the header plus at least one detail row.
					CellRangeAddress cra = CellRangeAddress.valueOf("A" + (lastLineIdx + 1) + ":A" + (idx + 1));//A1:A12
			        detailSheet.addMergedRegion(cra);
				}
			}
		}
		
		// The change log is returned as cmpError; a failed save below replaces it with the error
		// message.
		if (logs.length() > 0)
			results.put("cmpError", logs.toString());
		
		if (workbook != null)
		{
			FileOutputStream out = null;
			try
			{
				// Counts are written just before saving, so they cover the whole loop.
				writeSummary();
				// Saved into the new configuration directory.
				out = new FileOutputStream(Path.combine(newConfigPath, "表更新日志.xlsx"));
				workbook.write(out);
			}
			catch (IOException e)
			{
				results.put("cmpError", "文件表更新日志失败：" + e.getMessage());
			}
			finally
			{
				try
				{
					if (out != null)
						out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// 写详细修订日志
		try
		{
			// Runs after the change workbook is saved, because it replaces the workbook and style
			// fields. Any failure is printed and does not reach the returned map.
			writeDetailLog(config, targetConfig);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return results;
	}
	
	/**
	 * One detail sheet per table key and config file. rowIndex is the last row written and starts
	 * at -1 before any block.
	 */
	class TableSheet
	{
		String tableName;
		Sheet sheet;
		int rowIndex = -1;
		String configFile;
	}
	
	/**
	 * Keyed by sheetKey; the array holds one entry per config file that has a table with that key.
	 */
	private Map<String, TableSheet[]> sheetsByTable = new HashMap<String, TableSheet[]>();
	
	private boolean isTableChanged(ConfigTable oldTable, ConfigTable table)
	{
		// No counterpart means changed. Columns are compared by position, so the same columns in
		// another order count as changed.
		if (oldTable == null)
			return true;
		
		if (oldTable.getColumns().size() != table.getColumns().size())
			return true;
		
		for (int i = 0; i < oldTable.getColumns().size(); i++)
		{
			ConfigColumn col1 = oldTable.getColumnAt(i);			
			if (!col1.isEqual(table.getColumnAt(i)))
				return true;
		}
		
		return false;
	}
	
	// 比较两个上线表格之间每一张表的差异
	private void compareTable(ConfigTable table, List<ConfigTable> oldTables, XdbContext oldConfig, XdbContext targetConfig)
	{
		if ("XBRL_14GQZYSSJGD_DETAIL".equals(table.getTableName()))
		{
			int ss = 2;
		}

		// Without old configuration data, nothing is written for the table.
		if (oldConfig != null && oldConfig.xdbConfig != null)
        {
			// oldTables holds the new tables sharing this name. The narrowing below runs only
			// while the old list has the same count.
			List<ConfigTable> oldTableList = oldConfig.xdbConfig.getConfigTable(table.getTableName());

			// First narrowing: if some old table has the same comment, old tables with a different
			// comment are dropped.
			if (oldTables.size() == oldTableList.size())
			{
				for (int i = 0; i < oldTableList.size(); i++)
				{
					ConfigTable t1 = oldTableList.get(i);
					if (StringUtils.equals(table.getTableComment(), t1.getTableComment()))
					{
						//注释名一样，则移除其他表名注释不一样的。
						for (int j = oldTableList.size() - 1; j > -1; j--)
						{
							t1 = oldTableList.get(j);
							if (!StringUtils.equals(table.getTableComment(), t1.getTableComment()))
							{
								oldTableList.remove(j);
							}
						}
						break;
					}
				}
			}
			// Second narrowing, applied only if the counts still match: keep the old tables whose
			// config file has the same file name.
			if (oldTables.size() == oldTableList.size())
			{
				String tableFile = IOHelper.getFileName(table.getConfigExcelFile());
				for (int i = 0; i < oldTableList.size(); i++)
				{
					ConfigTable t1 = oldTableList.get(i);
					if (StringUtils.equals(tableFile, IOHelper.getFileName(t1.getConfigExcelFile())))
					{
						//配置文件名一样，则移除其他配置文件名不一样的。
						for (int j = oldTableList.size() - 1; j > -1; j--)
						{
							t1 = oldTableList.get(j);
							if (!StringUtils.equals(tableFile, IOHelper.getFileName(t1.getConfigExcelFile())))
							{
								oldTableList.remove(j);
							}
						}
						break;
					}
				}
			}
				
			// One remaining candidate is the match. None leaves null, and every column is then
			// reported as new.
			ConfigTable oldTable = oldTableList.size() == 1 ? oldTableList.get(0) : null;
			String relateName = null;//同名关联表
			// Several candidates are scored by fixed cell values; null values and values beginning
			// with $ are ignored. The horizontal-table column (comment starting with 横表),
			// DATA_TYPE_NAME and the context column are kept as keys.
			if (oldTableList.size() > 1)
			{
				ConfigColumn colHorizontal = null, colDataType = null, colContext = null;
				List<String> oldValues = new ArrayList<String>();
				for (ConfigColumn col : table.getColumns())
				{
					if (col.getCellValue() == null || col.getCellValue().startsWith("$"))
						continue;
					
					oldValues.add(col.getCellValue());
					if (col.getColumnComment() != null && col.getColumnComment().startsWith("横表"))
						colHorizontal = col;
					else if ("DATA_TYPE_NAME".equals(col.getColumnName()))
						colDataType = col;
					else if ("CONTEXTREF".equals(col.getColumnName()) || "上下文信息".equals(col.getColumnComment()))
						colContext = col;
				}
				
				int matchCount = 0, fieldCount = 0, matchValueCount = 0, matchedValueSize = 0, matchFieldCount = 0;
				List<String> matchedValues = new ArrayList<String>();
				// Per candidate, matchCount counts its columns whose fixed value occurs among the
				// new table's values, and matchedValues collects the distinct ones. fieldCount
				// counts its columns whose name also exists in the new table.
				for (ConfigTable tableTemp : oldTableList)
				{
					matchedValues.clear();
					matchCount = 0;
					fieldCount = 0;
					
					// A key field missing from either table does not exclude the candidate; only a
					// key present in both with a different value does.
					boolean cond1 = colHorizontal == null, cond2 = colDataType == null, cond3 = colContext == null;
					boolean hasField1 = false, hasField2 = false, hasField3 = false;
					for (ConfigColumn col : tableTemp.getColumns())
					{
						if (col.getCellValue() != null && !col.getCellValue().startsWith("$"))
						{
							if (oldValues.contains(col.getCellValue()))
							{
								if (!matchedValues.contains(col.getCellValue()))
									matchedValues.add(col.getCellValue());
								matchCount++;
							}
						}
						
						if (colHorizontal != null && StringUtils.equals(colHorizontal.getColumnName(), col.getColumnName()))
						{
							hasField1 = true;
							cond1 = StringUtils.equals(colHorizontal.getCellValue(), col.getCellValue());
						}
						if (colDataType != null && StringUtils.equals(colDataType.getColumnName(), col.getColumnName()))
						{
							hasField2 = true;
							cond2 = StringUtils.equals(colDataType.getCellValue(), col.getCellValue());
						}
						if (colContext != null && StringUtils.equals(colContext.getColumnName(), col.getColumnName()))
						{
							hasField3 = true;
							cond3 = StringUtils.equals(colContext.getCellValue(), col.getCellValue());
						}
						
						if (table.getColumn(col.getColumnName()) != null)
							fieldCount++;
					}
					
					// 横表、数据类型或上下文字段取值不一致的表不参与匹配
					if ((hasField1 && !cond1) || (hasField2 && !cond2) || (hasField3 && !cond3))
						continue;
					
					// A candidate wins with more matching values, or with equal matches and more
					// distinct values: A with 3 matches over 2 distinct values loses to B with 3
					// over 3. Zero matches never win, so oldTable stays null if nothing matches.
					if (matchCount > matchValueCount
							|| (matchCount == matchValueCount && matchedValues.size() > matchedValueSize))
					{
						oldTable = tableTemp;
						relateName = null;
						matchValueCount = matchCount;
						matchFieldCount = fieldCount;
						matchedValueSize = matchedValues.size();
					}
					else if (matchCount == matchValueCount && matchCount > 0)
					{
						// At equal counts, more shared column names win. Otherwise the tie is
						// recorded in relateName and the earlier pick stays.
						if (fieldCount > matchFieldCount)
						{
							oldTable = tableTemp;
							relateName = null;
							matchValueCount = matchCount;
							matchFieldCount = fieldCount;
							matchedValueSize = matchedValues.size();
						}
						else
							relateName = "找到多个匹配表格";
					}
				}
			}
			
			// Unchanged tables produce no block.
			if (!isTableChanged(oldTable, table))
            {
				return;
            }
			
			// Each config file of a new table gets its own sheet, and later tables with the same
			// key and file append to it.
			String tableKey = table.sheetKey, filePath = table.getConfigExcelFile();
			TableSheet[] sheets = sheetsByTable.get(tableKey);
			TableSheet ts = null;
			if (sheets != null)
			{
				for (TableSheet tt : sheets)
				{
					if (StringUtils.equals(tt.configFile, filePath))
					{
						ts = tt;
						break;
					}
 				}
			}
			
			if (ts == null)
			{
				ts = new TableSheet();
				ts.tableName = tableKey;
				ts.configFile = filePath;
				
				if (sheets == null)
				{
					sheets = new TableSheet[] {ts};
					sheetsByTable.put(tableKey, sheets);
				}
				else
				{
					sheets = ArrayUtil.append(sheets, ts);
					sheetsByTable.put(tableKey, sheets);
				}
				
				// The sheet name is key@file name without .xlsx. createSafeSheetName replaces
				// illegal characters and truncates to 31 characters, and if that name is taken a
				// default-named sheet is created instead.
				String sheetName = tableKey + "@" + StringUtils.replace(IOHelper.getFileName(filePath), ".xlsx", "");
				sheetName = WorkbookUtil.createSafeSheetName(sheetName);
				ts.sheet = workbook.getSheet(sheetName) == null ? workbook.createSheet(sheetName) : workbook.createSheet();
				initDetailLayout(ts.sheet);				
			}
			
			detailSheet = ts.sheet;
			// From -1 the first block starts at row 0. After a block ending at row 9 the next one
			// starts at row 11, leaving one blank row.
			ts.rowIndex++;
			if (ts.rowIndex != 0)
				ts.rowIndex++;
			
			int lineNo = ts.rowIndex;
			
			try
			{
				// Grey block header: columns 0 to 3 describe the old table, column 4 holds the
				// ambiguity note, and columns 6 and 7 hold the new table.
				Cell rangeCell = writeCell(detailSheet, lineNo, 0, table.getTableName());
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 1, oldTable != null ? oldTable.getTableComment() : "");
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 2, "");
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 3, oldTable != null ? IOHelper.getFileName(oldTable.getConfigExcelFile()) : "");
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 4, relateName);
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 5, "");
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 6, table.getTableName());
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 7, table.getTableComment());
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 8, "");
				rangeCell.setCellStyle(greyStyle);
				rangeCell = writeCell(detailSheet, lineNo, 9, "");
				rangeCell.setCellStyle(greyStyle);
				
				// A label row follows, then one row per column: old side in columns 0 to 3, mark
				// in 4, details in 5, new side in 6 to 9.
				lineNo++;
				writeCell(detailSheet, lineNo, 0, "字段名");
				writeCell(detailSheet, lineNo, 1, "注释");
				writeCell(detailSheet, lineNo, 2, "数据类型");
				writeCell(detailSheet, lineNo, 3, "取值");
				writeCell(detailSheet, lineNo, 4, "修订");
				writeCell(detailSheet, lineNo, 5, "详情");
				writeCell(detailSheet, lineNo, 6, "字段名");
				writeCell(detailSheet, lineNo, 7, "注释");
				writeCell(detailSheet, lineNo, 8, "数据类型");
				writeCell(detailSheet, lineNo, 9, "取值");
				
				for (ConfigColumn col : table.getColumns())
				{
					lineNo++;
					// Columns are paired by name, so a reorder shows no row difference here even
					// though isTableChanged counted it as a change.
					ConfigColumn oldCol = oldTable != null ? oldTable.getColumn(col.getColumnName()) : null;
					
					if (oldCol == null)
					{
						writeCell(detailSheet, lineNo, 4, "新增");
						writeColumn(col, lineNo, 6);
					}
					else
					{
						writeColumnDiff(oldCol, col, lineNo);
					}
				}
				// Old columns with no new counterpart follow as deleted rows on the old side.
				if (oldTable != null)
				{
					for (ConfigColumn oldCol : oldTable.getColumns())
					{
						ConfigColumn col = table.getColumn(oldCol.getColumnName());
						if (col == null)
						{
							lineNo++;
							Cell cell = writeCell(detailSheet, lineNo, 4, "删除");
							cell.setCellStyle(redStyle);
							writeColumn(oldCol, lineNo, 0);
						}
					}
				}
			}
			finally
			{
				// Stored in finally, so the next block on this sheet starts after whatever was
				// written, even if writing fails.
				ts.rowIndex = lineNo;
			}
		}
	}
	
	private Cell styledCell(Sheet detailSheet2, int row, int col, CellStyle style)
	{
		// Gets or creates the row and cell, then sets only the style, keeping any value already
		// written.
		org.apache.poi.ss.usermodel.Row rowObj = detailSheet2.getRow(row);
		if (rowObj == null)
			rowObj = detailSheet2.createRow(row);
		
		Cell c = rowObj.getCell(col);
		if (c == null)
			c = rowObj.createCell(col);
		
		c.setCellStyle(style);
		return c;
	}

	/**
	 * Shared by writeColumnDiff and cleared on each call.
	 */
	private StringBuilder diffBuffer = new StringBuilder();
	
	private void writeColumnDiff(ConfigColumn oldCol, ConfigColumn col, int lineNo)
	{
		// Writes the old column on the left and the new one from column 6, then marks differences
		// on the new side.
		int colIndex = 0; 
		//写原始列信息
		writeCell(detailSheet, lineNo, colIndex + 0, oldCol.getColumnName());
		writeCell(detailSheet, lineNo, colIndex + 1, oldCol.getColumnComment());
		writeCell(detailSheet, lineNo, colIndex + 2, oldCol.getDataType());
		writeCell(detailSheet, lineNo, colIndex + 3, oldCol.getCellValue());
		
		colIndex = 6;
		//写新列信息
		writeCell(detailSheet, lineNo, colIndex + 0, col.getColumnName());
		writeCell(detailSheet, lineNo, colIndex + 1, col.getColumnComment());
		writeCell(detailSheet, lineNo, colIndex + 2, col.getDataType());
		writeCell(detailSheet, lineNo, colIndex + 3, col.getCellValue());
		
		boolean hasDiff = false;
		// Comment, type and value differences each turn the matching new-side cell red.
		if (!StringUtils.equals(oldCol.getColumnComment(), col.getColumnComment()))
		{
			styledCell(detailSheet, lineNo, colIndex + 1, redStyle);
			hasDiff = true;
		}
		if (!StringUtils.equals(oldCol.getDataType(), col.getDataType()))
		{
			styledCell(detailSheet, lineNo, colIndex + 2, redStyle);
			hasDiff = true;
		}
		if (!StringUtils.equals(oldCol.getCellValue(), col.getCellValue()))
		{
			styledCell(detailSheet, lineNo, colIndex + 3, redStyle);
			hasDiff = true;
		}
		
		diffBuffer.setLength(0);
		// describeChange may add details even when these three fields match; either case marks the
		// row 调整.
		oldCol.describeChange(col, diffBuffer);
		if (hasDiff || diffBuffer.length() > 0)
		{
			Cell c = writeCell(detailSheet, lineNo, 4, "调整");
			c.setCellStyle(redStyle);
			writeCell(detailSheet, lineNo, 5, diffBuffer.toString());
		}
		else
		{
			writeCell(detailSheet, lineNo, 4, "-");
		}
	}

	private void writeColumn(ConfigColumn col, int lineNo, int colIndex)
	{
		// Writes name, comment, type and value into four cells starting at colIndex: 0 for the old
		// side, 6 for the new.
		writeCell(detailSheet, lineNo, colIndex + 0, col.getColumnName());
		writeCell(detailSheet, lineNo, colIndex + 1, col.getColumnComment());
		writeCell(detailSheet, lineNo, colIndex + 2, col.getDataType());
		writeCell(detailSheet, lineNo, colIndex + 3, col.getCellValue());
	}
	
	private void initDetailLayout(Sheet sheet)
	{
		int colIndex = 0;
		sheet.setColumnWidth(colIndex, 20 * 256);//表名称
		sheet.setColumnWidth(++colIndex, 30 * 256);//表注释
		sheet.setColumnWidth(++colIndex, 16 * 256);//数据类型
		sheet.setColumnWidth(++colIndex, 20 * 256);//文件名称
		sheet.setColumnWidth(++colIndex, 6 * 256);//修订标记
		sheet.setColumnWidth(++colIndex, 10 * 256);//修订说明
		sheet.setColumnWidth(++colIndex, 20 * 256);//表名称
		sheet.setColumnWidth(++colIndex, 30 * 256);//表注释
		sheet.setColumnWidth(++colIndex, 16 * 256);//数据类型
		sheet.setColumnWidth(++colIndex, 20 * 256);//取值
	}

	/**
	 * 写详细修订日志
	 * @param config 旧配置
	 * @param newConfig 新配置
	 */
	private void writeDetailLog(XdbContext config, XdbContext newConfig)
	{
		List<String> tableNames = newConfig.xdbConfig.getTableNames();
		
		// Uses a new workbook; the change report has already been saved by then.
		resetWorkbook();
		
		for (String tn : tableNames)
		{
			// Every table with this name is passed as the one to compare and also as the sibling
			// list, which compareTable uses for its count check.
			List<ConfigTable> tables = newConfig.xdbConfig.getConfigTable(tn);
			
			for (ConfigTable table : tables)
			{
				compareTable(table, tables, config, newConfig);
			}
		}
		
		if (workbook != null)
		{
			FileOutputStream out = null;
			try
			{
				writeSummary();
				// Saved into the new configuration directory given to compareConfigs.
				out = new FileOutputStream(Path.combine(targetDir, "详细修订日志.xlsx"));
				workbook.write(out);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (out != null)
						out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private Cell writeCell(Sheet sheet1, int idx, int colIndex, String s)
	{
		// Get-or-create, so repeated writes to one row keep the cells written earlier.
		org.apache.poi.ss.usermodel.Row row = sheet1.getRow(idx);
		if (row == null)
			row = sheet1.createRow(idx);
		Cell cel = row.getCell(colIndex);
		if (cel == null)
			cel = row.createCell(colIndex);
		
		cel.setCellValue(s);
		return cel;
	}

	private Cell appendCellComma(Sheet sheet1, int idx, int colIndex, String changeDesc)
	{
		// Joins with a full-width comma to match the Chinese report text.
		return appendCell(sheet1, idx, colIndex, changeDesc, "，");
	}

	private Cell appendCell(Sheet sheet1, int idx, int colIndex, String changeDesc, String changeText)
	{
		org.apache.poi.ss.usermodel.Row row = sheet1.getRow(idx);
		if (row == null)
			row = sheet1.createRow(idx);
		Cell cel = row.getCell(colIndex);
		if (cel == null)
			cel = row.createCell(colIndex);
		// A fresh cell reads as an empty string, so the first reason is written alone and later
		// ones are appended after the separator.
		if (!StringUtils.isEmpty(changeDesc))
		{
			String s = cel.getStringCellValue();
			cel.setCellValue(StringUtils.isEmpty(s) ? changeDesc : (s + changeText + changeDesc));
		}
		return cel;
	}
	
	private void writeIntCell(Sheet sheet1, int idx, int colIndex, int value)
	{
		// Numeric counterpart of writeCell, so counts are stored as numbers rather than text.
		org.apache.poi.ss.usermodel.Row row = sheet1.getRow(idx);
		if (row == null)
			row = sheet1.createRow(idx);
		Cell cel = row.getCell(colIndex);
		if (cel == null)
			cel = row.createCell(colIndex);
		
		cel.setCellValue(value);
	}
}
