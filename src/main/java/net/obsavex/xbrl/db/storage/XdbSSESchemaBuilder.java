/*
 * Gathers spreadsheet configuration files under a directory, loads them through XdbConfigLoader
 * into an XdbContext, and writes a new two-sheet workbook back into that directory describing each
 * configured table and its columns. buildSchema drives the run: collectFiles picks the input
 * paths, and the loaded configuration supplies the sorted table names. initSheets must run before
 * any row is written, because it creates the workbook and both sheets. For each table, fillColumns
 * merges all of its configs into a ColumnList, and writeCell and writeNumberCell place the values.
 * The workbook, sheets and styles are instance fields that each initSheets call replaces.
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
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.io.Path;

/**
 * Build Excel file for schema information.
 */
class XdbSSESchemaBuilder {
	private Workbook workbook;
	private Sheet fieldSheet;
	private Sheet tableSheet;
	private CellStyle centerStyle;
	private CellStyle fontStyle; 
	
	/**
	 * List of columns that also keeps a name-to-column map, so name lookups avoid scanning the
	 * list; only add(Column) records an entry in that map.
	 */
	static class ColumnList extends ArrayList<Column> 
	{
		private static final long serialVersionUID = 1L;

		private Map<String, Column> cached = new HashMap<String,Column>();
		/**
		 * Check a column exists (case sensitive)
		 * @param col
		 * @return
		 */
		@Override
		public boolean contains(Object col) {
			// Membership is decided by name through the map, not by equals over the list; an
			// argument that is not a Column throws ClassCastException at the cast.
			Column column = (Column)col;
			return cached.containsKey(column.name);
		}
		
		/**
		 * Returns column by name (case sensitive) or null. 
		 * @param name
		 * @return
		 */
		public Column getColumn(String name) {
			return cached.get(name);
		}
		/**
		 * Adds the column and caches it by name.
		 */
		@Override
		public boolean add(Column col) {
			// ArrayList.add always returns true, so a second column with the same name would
			// replace the map entry while both stay in the list; fillColumns avoids this by
			// calling getColumn first.
			if (super.add(col)) {
				cached.put(col.name, col);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Recursively collects absolute paths of workbook files under file. A directory whose name
	 * contains the first marker is skipped with everything inside it, and a child whose name
	 * contains "Archive" in any letter case is not visited. A file is kept only if it ends in
	 * .xlsx, does not begin with "~", contains neither excluded name fragment and does not start
	 * with the excluded prefix.
	 */
	private void collectFiles(File file, List<String> fileList) {
		if (file.isDirectory()) {
			if (file.getName().contains("自测报告"))
				return;
			File[] files = file.listFiles();
			for (File f : files) {
				if (StringUtils.containsIgnoreCase(f.getName(), "Archive")) {
					continue;
				}
				this.collectFiles(f, fileList);
			}
		}

		if (file.getName().endsWith(".xlsx") && 
			!file.getName().startsWith("~") && 
			!file.getName().contains("入库配置自测报告") &&
			!file.getName().contains("表更新日志")
		){
			if (file.getName().startsWith("临时公告类型编码")) {
				return;
			}
			fileList.add(file.getAbsolutePath());
		}
		
	}
	
	/**
	 * One column gathered for a table name; notNull starts true, so every collected column shows
	 * "Y" as non-null, and primaryKey is set only on the added ID_ column.
	 */
	static class Column {
		String name;
		String comment;
		String dataType;
		boolean notNull = true;
		boolean primaryKey;
		
		private List<String> valueList;
		
		/**
		 * Records a distinct sample value, ignoring empty values, values starting with "$" and the
		 * literal SYSDATE. The list is created on first use and re-sorted after each insert, so
		 * adding "B", then "A", then "B" leaves [A, B].
		 */
		public void addValue(String value) {
			if (StringUtils.isEmpty(value) || StringUtils.startsWith(value, "$") || "SYSDATE".equals(value))
			{
				return;
			}
			
			if (valueList == null) {
				valueList = new ArrayList<String>();
			}
			if ( !valueList.contains(value)) {
				valueList.add(value);
				Collections.sort(valueList);
			}
		}
		
		/**
		 * Folds another column's values in through addValue, so the same filtering, de-duplication
		 * and ordering apply; a null source or one with no values changes nothing.
		 */
		public void mergeValues(Column srcCol) {
			if ((srcCol == null) || srcCol.valueList == null) {
				return;
			}
			
			for (String v : srcCol.valueList) {
				this.addValue(v);
			}
		}
		
		/**
		 * Hash and equality use only name, matching ColumnList's name-based lookup.
		 */
		@Override
		public int hashCode() {
			return name.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Column) {
				Column rhs = (Column)obj;
				return StringUtils.equals(name, rhs.name);
			}
			return false;
		}
	}
	
	/**
	 * Merges every config of one table into columnList in first-seen order. The first occurrence
	 * of a name fixes its comment and data type, and later occurrences only add sample values.
	 * Example: configs giving A with value 1, then B, then A with value 2 yield columns [A, B],
	 * with A holding [1, 2].
	 */
	private void fillColumns(List<ConfigTable> tableConfigs, ColumnList columnList) {
		for (ConfigTable tableConfig : tableConfigs) {
			for (ConfigColumn config : tableConfig.getColumns()) {
				Column column = new Column();
				column.name = config.getColumnName();
				column.comment = config.getColumnComment();
				column.dataType = config.getDataType();
				column.addValue(config.cellValue);
				Column existsColumn = columnList.getColumn(column.name);
				if (existsColumn == null) {
					columnList.add(column);
				} else {
					existsColumn.mergeValues(column);
				}
			}
		}
		
		// When both STOCK_ID and REPORT_TYPE are present, an ID_ primary-key column is inserted at
		// position 0 and a REPORT_ID column at position 1, each only if absent, and both are
		// marked nullable.
		if ((columnList.getColumn("STOCK_ID") != null) && (columnList.getColumn("REPORT_TYPE") != null)) {
			if (columnList.getColumn("ID_") == null) {
				Column c = new Column();
				c.name = "ID_";
				c.comment = "主键字段";
				c.dataType = "NUMBER";
				c.primaryKey = true;
				c.notNull = false;
				columnList.add(0, c);
			}
			if (columnList.getColumn("REPORT_ID") == null) {
				Column c = new Column();
				c.name = "REPORT_ID";
				c.comment = "报告ID";
				c.dataType = "NUMBER";
				c.primaryKey = false;
				c.notNull = false;
				columnList.add(1, c);
			}
		}
	}

	private CellStyle headerStyle = null;
	private CellStyle greyStyle = null;
	
	/**
	 * Creates a fresh workbook with the table sheet first and the field sheet second, writes their
	 * header rows at row 0, and creates the cell styles.
	 */
	private void initSheets() {
		workbook = new XSSFWorkbook();
		
		tableSheet = workbook.createSheet("表元数据信息");
		// Starting at -1 lets each ++c write columns 0, 1, 2 in order, so inserting a header line
		// shifts the later ones automatically.
		int c = -1; //column index;
		writeCell(tableSheet, 0, ++c, "系统标识");
		writeCell(tableSheet, 0, ++c, "库名");
		writeCell(tableSheet, 0, ++c, "表名");
		writeCell(tableSheet, 0, ++c, "表类型");
		writeCell(tableSheet, 0, ++c, "表备注");
		
		c = -1;
		// POI column widths are in 1/256 of a character, so 12 * 512 is about 24 characters wide.
		tableSheet.setColumnWidth(++c, 12 * 512);
		tableSheet.setColumnWidth(++c, 12 * 512);
		tableSheet.setColumnWidth(++c, 20 * 512);
		tableSheet.setColumnWidth(++c, 10 * 512);
		tableSheet.setColumnWidth(++c, 15 * 512);
		// Freezes the first column and the header row so they stay visible while scrolling.
		tableSheet.createFreezePane(1, 1);//冻结
		
		
		fieldSheet = workbook.createSheet("字段元数据信息");
		int r = 0;
		c = 0;
		writeCell(fieldSheet, r, c, "系统标识");
		writeCell(fieldSheet, r, ++c, "库名");
		writeCell(fieldSheet, r, ++c, "表名");
		writeCell(fieldSheet, r, ++c, "表类型");
		writeCell(fieldSheet, r, ++c, "字段序号");
		writeCell(fieldSheet, r, ++c, "字段名"); 
		writeCell(fieldSheet, r, ++c, "字段备注"); 
		writeCell(fieldSheet, r, ++c, "字段类型");
		writeCell(fieldSheet, r, ++c, "PK标志");
		writeCell(fieldSheet, r, ++c, "非空标志");
		
		c = -1;
		fieldSheet.setColumnWidth(++c, 12 * 512);
		fieldSheet.setColumnWidth(++c, 12 * 512);
		fieldSheet.setColumnWidth(++c, 20 * 512);
		fieldSheet.setColumnWidth(++c, 10 * 512);
		fieldSheet.setColumnWidth(++c, 15 * 512);
		fieldSheet.setColumnWidth(++c, 12 * 512);
		fieldSheet.setColumnWidth(++c, 30 * 512);
		fieldSheet.setColumnWidth(++c, 20 * 512);
		fieldSheet.setColumnWidth(++c, 10 * 512);
		fieldSheet.setColumnWidth(++c, 15 * 512);
		fieldSheet.createFreezePane(1, 1);//冻结
		
		centerStyle = workbook.createCellStyle();
		centerStyle.setVerticalAlignment(VerticalAlignment.TOP);
		centerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		centerStyle.setAlignment(HorizontalAlignment.CENTER); 
		
		fontStyle = workbook.createCellStyle();
		Font f = workbook.createFont();
		f.setColor(Font.COLOR_RED);
		fontStyle.setFont(f);
		fontStyle.setVerticalAlignment(VerticalAlignment.TOP);
		
		greyStyle = workbook.createCellStyle();
		greyStyle.setVerticalAlignment(VerticalAlignment.TOP);
		
		Font f2 = workbook.createFont();
		f2.setColor(Font.COLOR_RED);
		greyStyle.setFont(f2);
		
		greyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		greyStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		
		
		headerStyle = workbook.createCellStyle();
		headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	}
	
	/**
	 * Returns an empty map on success, or one holding the key cmpError when writing the workbook
	 * fails. The output workbook is written into cmpDir itself. A missing cmpDir yields no input
	 * sources.
	 */
	public Map<String, Object> buildSchema(String cmpDir) {
		Map<String, Object> m = new HashMap<String, Object>();
		
		File dir = new File(cmpDir);
		List<String> files = new ArrayList<String>();
		if (dir.exists()) {
			this.collectFiles(dir, files);
		}

		List<InputSource> sources = new ArrayList<InputSource>();
		for (String file: files) {
			// Each path becomes a SAX InputSource whose system ID is the file path.
			InputSource is = new InputSource(file);
			sources.add(is);
		}
		
		// Results and input sources must be on the context before loadConfig runs, because it
		// fills the xdbConfig that the loop below reads.
		XdbContext xdbContext = new XdbContext();
		xdbContext.xdbResults = new XdbResults();
		xdbContext.inputSources = sources.toArray(new InputSource[sources.size()]);
		XdbConfigLoader configLoader = new XdbConfigLoader();
		configLoader.loadConfig(xdbContext);
		List<String> tableNames = xdbContext.xdbConfig.getTableNames();
		// Sorting gives ascending table-name order in both sheets.
		Collections.sort(tableNames);
		
		this.initSheets();
		
		// Row 0 holds the headers, and both indexes are pre-incremented, so data starts at row 1;
		// fieldRowIndex continues across tables, so the field rows of all tables are contiguous.
		int fieldRowIndex = 0;
		int tableRowIndex = 0;
		for (String tableName : tableNames) {
			List<ConfigTable> tableConfigs = xdbContext.xdbConfig == null ? new ArrayList<ConfigTable>() : xdbContext.xdbConfig.getConfigTable(tableName);
			if (tableConfigs.isEmpty())
				continue;
			
			// The table comment comes only from the first config of the table.
			ConfigTable tableConfig = tableConfigs.get(0);
			ColumnList columns = new ColumnList();
			this.fillColumns(tableConfigs, columns);
			
			//Add table info
			tableRowIndex++;
			int tableColIndex = -1;
			CellStyle style = centerStyle;
			writeCell(tableSheet, tableRowIndex, ++tableColIndex, "XBRL应用系统").setCellStyle(style);
			writeCell(tableSheet, tableRowIndex, ++tableColIndex, "XBRL").setCellStyle(style);
			writeCell(tableSheet, tableRowIndex, ++tableColIndex, tableName).setCellStyle(style);
			writeCell(tableSheet, tableRowIndex, ++tableColIndex, "表").setCellStyle(style);
			writeCell(tableSheet, tableRowIndex, ++tableColIndex, tableConfig.getTableComment()).setCellStyle(style);
			
			int seq = 0;
			for (Column column : columns) {
				// Names starting with "__" are left out without using up a sequence number, so
				// columns A, __X, B are numbered 1 and 2.
				if (column.name.startsWith("__"))
					continue;
				
				fieldRowIndex++;
				int c = -1;
				style = centerStyle;
				
				writeCell(fieldSheet, fieldRowIndex, ++c, "XBRL应用系统").setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, "XBRL").setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, tableName).setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, "表").setCellStyle(style);
				writeNumberCell(fieldSheet, fieldRowIndex, ++c, ++seq).setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, column.name).setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, column.comment).setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, column.dataType).setCellStyle(style);
				
				// The PK column shows "Y" or blank, and the non-null column shows "Y" or "N".
				writeCell(fieldSheet, fieldRowIndex, ++c, column.primaryKey ? "Y" : "").setCellStyle(style);
				writeCell(fieldSheet, fieldRowIndex, ++c, column.notNull ? "Y" : "N").setCellStyle(style);
			}
		}
		
		if (workbook != null) {
			FileOutputStream fos = null;
			try {
				// The output uses a fixed name inside cmpDir, and FileOutputStream overwrites any
				// existing file with that name.
				String newFileName = Path.combine(cmpDir, "XBRL业务表元数据信息.xlsx");
				fos = new FileOutputStream(newFileName);
				workbook.write(fos);
			} catch (IOException e) {
				m.put("cmpError", "文件表更新日志失败：" + e.getMessage() );
			} finally {
                // Closing in finally releases the stream even when the write fails; errors while
                // closing are only printed.
                try {
                	if (fos != null) {
                		fos.close();
                	}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }	
		}
		
		return m;
	}
	
	
	
	/**
	 * Returns the cell at the position, creating the row and cell when absent, so writing to the
	 * same position again overwrites it; callers chain setCellStyle on the result.
	 */
	private Cell writeCell(Sheet sheet, int rowIndex, int colIndex, String value) {
		Row row = sheet.getRow(rowIndex);
		if (row == null) row = sheet.createRow(rowIndex);
		
		Cell cell = row.getCell(colIndex);
		if (cell == null) {
			cell = row.createCell(colIndex);
		}
		cell.setCellValue(value);
		return cell;
	}
	
	/**
	 * Same as writeCell, but stores a numeric cell so the sequence numbers are numbers in the
	 * sheet rather than text.
	 */
	private Cell writeNumberCell(Sheet sheet, int rowIndex, int colIndex, int value) {
		Row row = sheet.getRow(rowIndex);
		if (row == null) row = sheet.createRow(rowIndex);
		
		Cell cell = row.getCell(colIndex);
		if (cell == null) {
			cell = row.createCell(colIndex);
		}
		cell.setCellValue(value);
		return cell;
	}
}
