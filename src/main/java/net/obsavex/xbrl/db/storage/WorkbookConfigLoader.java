/*
 * Reads a mapping workbook into ConfigTable definitions, grouped by upper-cased table name. load
 * indexes the workbook's defined names first, then reads the TABLES alias sheet and the
 * start-element sheet. It then walks each sheet mapping and builds a table from every named
 * m:Table block, and from each m:tuple whose name sits in column A. Sibling tables are added to
 * the right when confirm cells hold shared options. Tables are then validated, and over a
 * MySQL-type sync their combined row size is estimated; the workbook and name indexes are dropped
 * at the end, so names resolve only during load.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.db.storage.template.Range;
import net.obsavex.xbrl.db.storage.template.XmtTemplate;
import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapTable;
import net.obsavex.xbrl.db.storage.template.mapping.MapTuple;
import net.obsavex.xbrl.db.storage.template.mapping.MapType;
import net.obsavex.xbrl.db.storage.template.mapping.SheetMapping;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.db.storage.template.utils.AreaRange;
import net.obsavex.xbrl.db.storage.template.utils.BaseRange;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;
import system.web.HttpUtility;

class WorkbookConfigLoader {
	WorkbookMapping workbookMapping;
	XmtTemplate template;
	Workbook workbook;

	/**
	 * Keyed by upper-cased table name; the value is a list because several blocks and their
	 * sibling tables can share one name, and cloneWithPrefix renames the keys.
	 */
	final java.util.Map<String, List<ConfigTable>> tables = new java.util.HashMap<String, List<ConfigTable>>();
	// name-range
	private java.util.Map<String, org.apache.poi.ss.usermodel.Name> nameRefs;
	/**
	 * First cell of each defined name, mapped to that name; built by indexNames and cleared when
	 * load finishes.
	 */
	private java.util.Map<org.apache.poi.ss.usermodel.Cell, String> cellNames;
	private java.util.Map<String, String> configValues;
	private String sourcePath;
	private String localPath;
	/**
	 * File timestamp taken in setSourcePath; zero means unknown, which makes isModified report
	 * false.
	 */
	private long lastModified;
	private static final Logger logger = LoggerFactory.getLogger(WorkbookConfigLoader.class);
	private XdbConnection connection;

	/**
	 * Swaps a leading prefix only: replacePrefix("A_T1", "A_", "B_") gives "B_T1", while a text
	 * without the prefix comes back unchanged.
	 */
	public static String replacePrefix(String text, String oldPrefix, String newPrefix) {
		if (StringUtils.startsWith(text, oldPrefix)) {
			return new StringBuilder(String.valueOf(newPrefix)).append(text.substring(oldPrefix.length())).toString();
		}
		return text;
	}

	public String getPath() {
		return (localPath == null) ? sourcePath : localPath;
	}

	/**
	 * The clone shares the name, cell and config maps and the workbook with this loader, but gets
	 * new table lists whose keys and tables are rewritten through the prefix. lastModified is not
	 * copied, so the clone's isModified returns false; aliases, start concepts, cell styles and
	 * the connection start empty or null.
	 */
	WorkbookConfigLoader cloneWithPrefix(String oldPrefix, String newPrefix) {
		WorkbookConfigLoader clone = new WorkbookConfigLoader();
		clone.nameRefs = nameRefs;
		clone.cellNames = cellNames;
		clone.configValues = configValues;
		clone.sourcePath = sourcePath;
		clone.localPath = localPath;
		clone.workbookMapping = workbookMapping;
		clone.template = template;
		clone.workbook = workbook;
		for (java.util.Map.Entry<String, List<ConfigTable>> eachEntry : this.tables.entrySet()) {
			List<ConfigTable> items = new ArrayList<ConfigTable>(eachEntry.getValue().size());
			String key = replacePrefix(eachEntry.getKey(), oldPrefix, newPrefix);
			clone.tables.put(key, items);
			for (ConfigTable each : eachEntry.getValue()) {
				items.add(each.createImage(oldPrefix, newPrefix));
			}
		}
		return clone;
	}

	String getSourcePath() {
		return sourcePath;
	}

	void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
		if (!StringUtils.isEmpty(sourcePath)) {
			// The timestamp is taken now as the baseline for isModified; File.lastModified yields
			// 0 for a missing file, which turns the change check off.
			localPath = HttpUtility.toLocalPath(sourcePath);
			try {
				File f = new File(localPath);
				this.lastModified = f.lastModified();
			} catch (Throwable ignored) {
			}
		} else {
			this.localPath = null;
			this.lastModified = 0;
		}
	}

	boolean isModified() {
		// Only a recorded timestamp on an existing file can report a change; the baseline is not
		// refreshed here, so the result stays true while the file's time differs.
		if (this.lastModified == 0 || this.localPath == null) {
			return false;
		}
		try {
			File f = new File(localPath);
			if (!f.exists()) {
				return false;
			}
			if (f.lastModified() != this.lastModified) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	String getConfigValue(String key) {
		if (this.configValues == null || key == null) {
			return null;
		}
		return this.configValues.get(key);
	}

	private static DataFormatter formatter = new DataFormatter();

	private static final FormulaEvaluator evaluator = new FormulaEvaluator() {
		public void clearAllCachedResultValues() {

		}

		public void notifySetFormula(org.apache.poi.ss.usermodel.Cell cell) {

		}

		public void notifyDeleteCell(org.apache.poi.ss.usermodel.Cell cell) {

		}

		public void notifyUpdateCell(org.apache.poi.ss.usermodel.Cell cell) {

		}

		public org.apache.poi.ss.usermodel.CellValue evaluate(org.apache.poi.ss.usermodel.Cell cell) {
			return null;
		}

		public org.apache.poi.ss.usermodel.Cell evaluateInCell(org.apache.poi.ss.usermodel.Cell cell) {
			return null;
		}

		public void evaluateAll() {

		}

		public int evaluateFormulaCell(org.apache.poi.ss.usermodel.Cell cell) {
			return cell.getCachedFormulaResultType();
		}

		public void setDebugEvaluationOutputForNextEval(boolean value) {

		}

        public void setIgnoreMissingWorkbooks(boolean ignore) {
        }

        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {

        }

        public CellType evaluateFormulaCellEnum(Cell cell) {
            return cell.getCachedFormulaResultTypeEnum();
        }

    };

	private void readSheets() {
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			Sheet sheet = workbook.getSheetAt(i);
			// Sheet names are compared upper-cased, so "tables" or "Tables" also count as the
			// alias sheet; other sheets are left to the sheet mappings.
			if ("TABLES".equals(sheet.getSheetName().toUpperCase())) {
				readTableNames(sheet);
				continue;
			}
            if ("起始日元素".equals(sheet.getSheetName().toUpperCase())) {
                readStartElements(sheet);
                continue;
            }
		}
	}

    private void readStartElements(Sheet sheet) {
        // Row 0 is a header: reading starts at row 1 and stops at the first missing row, missing
        // column-A cell or empty text, so a blank line ends the list.
        int rowNo = 0;
        while (true) {
            rowNo++;
            Row r = sheet.getRow(rowNo);
            if (r == null) {
                return;
            }
            org.apache.poi.ss.usermodel.Cell c = r.getCell(0);
            if (c == null) {
                return;
            }
            String key = RangeUtils.create(c).text();
            if (StringUtils.isEmpty(key)) {
                return;
            }
            // Keys are trimmed and kept in a set, so repeats collapse.
            startConcepts.add(key.trim());
        }
    }

    Set<String> startConcepts = new HashSet<>();

    private void readTableNames(Sheet sheet) {
		// Same row scan as readStartElements: from row 1 until the first missing row, missing
		// column-A cell or empty name.
		int rowNo = 0;
		while (true) {
			rowNo++;
			Row r = sheet.getRow(rowNo);
			if (r == null) {
				break;
			}
			org.apache.poi.ss.usermodel.Cell c = r.getCell(0);
			if (c == null) {
				break;
			}
			String key = RangeUtils.create(c).text();
			if (StringUtils.isEmpty(key)) {
				break;
			}
			String alias = null;
			c = r.getCell(2);
			if (c != null) {
				// A trailing ".0" is stripped, so a number read as "12.0" becomes "12".
				alias = StringUtils.removeEnd(RangeUtils.create(c).text(), ".0"); // excel的问题
			}
			// Keys are upper-cased and trimmed; the alias is null when column C has no cell, and a
			// repeated key keeps the last row's alias.
			tableAliases.put(key.toUpperCase().trim(), alias);
		}
	}

	final java.util.Map<String, String> tableAliases = new java.util.HashMap<String, String>();

	void load(XdbContext db) {
		// The connection is kept even when there is nothing to load. Tables are cleared before the
		// guard, so a second call after the workbook was dropped leaves tables empty.
		connection = db.getConnection();
		tables.clear();
		if (this.workbookMapping == null || this.workbook == null) {
			return;
		}
		try {
			// Names must be indexed first, since resolveRange, findSheet and the value-cell
			// lookups all read nameRefs and cellNames.
			indexNames();
			readSheets();

			String filePath = this.localPath;
			for (SheetMapping sheetMapping : this.workbookMapping.getSheetMappings()) {
				processSheetMapping(sheetMapping, filePath);
			}

			for (final List<ConfigTable> items : tables.values()) {
				// Walks backwards so that removing a rejected table does not shift the entries
				// still to be visited.
				for (int i = items.size() - 1; i > -1; i--) {
					ConfigTable table = items.get(i);
					if (!table.validateAndInit(this)) {
						items.remove(i);
					}
					if (db.xdbSetup == null || db.xdbSetup.getTestReport() == null) {
						// Outside a test report the source cell is dropped once validation is
						// done, including on removed tables.
						table.setCell(null);// 节约内存
					}
				}
			}

			if (connection != null) {
				XdbSync sync = null;
				try {
					sync = connection.createSync();
					XdbMySQLSync mysql = (sync instanceof XdbMySQLSync) ? (XdbMySQLSync) sync : null;
					if (mysql != null) {
						for (List<ConfigTable> items : this.tables.values()) {
							// Columns of all tables sharing one name are merged, keeping the first
							// column of each name, so the size estimate covers the whole group
							// once.
							List<ConfigColumn> columns = new ArrayList<ConfigColumn>();
							Map<String, ConfigColumn> cols = new HashMap<String, ConfigColumn>();
							for (ConfigTable table : items) {
								for (ConfigColumn col : table.getColumns()) {
									String name = col.getColumnName();
									if (!cols.containsKey(name)) {
										cols.put(name, col);
										columns.add(col);
									}
								}
							}

							// Every table of the group gets the same message when the SQL-layer
							// estimate reaches 65535 bytes or the InnoDB estimate reaches 8000
							// bytes; a failure here is printed and does not stop the load.
							int rowSize = mysql.getSQLLayerRowSize(columns);
							int innoDBRowSize = mysql.getInnoDBRowSize(columns);

							if (rowSize >= 65535) {
								String message = new StringBuilder("测算行大小为").append(rowSize).append("字节大于65355（SQL层限制）\r\n").toString();
								for (ConfigTable table : items) {
									table.appendError(message);
								}
							}
							if (innoDBRowSize >= 8000) {
								String message = new StringBuilder("测算行大小为 ").append(innoDBRowSize).append("字节可能触发大于8126限制（InnoDB存储引擎制）\r\n").toString();
								for (ConfigTable table : items) {
									table.appendError(message);
								}
							}

						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// The sync connection is closed even when the size check fails.
					if (sync != null) {
						sync.closeSyncConnection();
					}
				}
			}
		} finally {
			// Dropped in all cases, so the workbook and name indexes are usable only during this
			// call.
			this.workbook = null;
			nameRefs = null;
			cellNames = null;
		}
	}

	/**
	 * Decides on the first matching entry in cellNames, in hash-map order, and returns true only
	 * if that cell sits in column A.
	 */
	private boolean isNameInFirstColumn(String name) {
		if (cellNames != null) {
			for (java.util.Map.Entry<org.apache.poi.ss.usermodel.Cell, String> each : cellNames.entrySet()) {
				if (StringUtils.equals(name, each.getValue())) {
					if (each.getKey() != null && each.getKey().getColumnIndex() == 0) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	private void processSheetMapping(SheetMapping sheetMapping, String filePath) {
		Sheet sheet = findSheet(sheetMapping);
		if (sheet == null) {
			return;
		}
		int idx = -1;
		// Iterates over a copy because the tuple branch edits the live child list, and idx follows
		// the copy's order. Inserting the new table at idx pushes the tuple one place right, and
		// removing the tuple leaves the table in the tuple's old slot.
		for (IMapInfo item : new ArrayList<IMapInfo>(sheetMapping.getChildren())) {
			idx++;
			if (item.getMapType() == MapType.Table) {
				this.createConfigTable(sheetMapping, sheet, item, filePath);
				continue;
			}
			// 尝试解析m:Tuple数据模型
			if (item.getMapType() == MapType.Tuple) {
				// A tuple named at a column-A cell is laid out like a table block. It is rebuilt
				// as a table that uses the tuple's concept as its row concept, and it is flagged
				// with an error text; any other tuple is only logged.
				if (isNameInFirstColumn(item.getName())) {
					MapTuple tuple = (MapTuple) item;
					MapTable table = new MapTable(tuple.getWorkbookMapping());
					table.setName(item.getName());
					table.setRowConcept(tuple.getConcept());
					sheetMapping.getChildren().add(idx, table);
					sheetMapping.removeChild(tuple);
					ConfigTable ct = this.createConfigTable(sheetMapping, sheet, table, filePath);
					if (ct != null) {
						ct.appendError("[CW]错误的配置成m:tuple");
					}
				} else {
					MapTuple tuple = (MapTuple) item;
					logger.error(new StringBuilder("m:tuple 错误的设置：").append(item.getName()).append(" ").append(tuple.getLabel()).append(" @").append(IOHelper.getFileName(filePath)).toString());
				}
			}
		}
		return;
	}

    private ConfigTable createConfigTable(SheetMapping sheetMapping, Sheet sheet, IMapInfo item, String filePath) {
		// Layout around the named cell at (ri, ci): name text, with the comment at ci+1 and flags
		// at ci+2 on the same row. The next row is skipped as a header, and column rows follow,
		// each with name, comment, data type, value and confirm in ci to ci+4. Example: a name at
		// B5 has its first column on row 7, with the value in E7.
		Range range = resolveRange(item.getName());
		if (range == null) {
			return null;
		}

		int ri = range.getRowIndex();
		int ci = range.getColumnIndex();
		String name = range.text(); // 名称

		ConfigTable table = new ConfigTable();
        table.loadMapInfo(item);

        table.tableName = name.toUpperCase().trim();
		table.sheetKey = sheet.getSheetName();
		table.sheetName = IOHelper.getFileName(filePath);
		table.configExcelFile = filePath;
		table.setCell(range.getCell(0, 0));
		// The value column is ci+3; createSiblingTable steps right from it.
		table.setValueColIndex(ci + 3);
		org.apache.poi.ss.usermodel.Cell c = sheet.getRow(ri).getCell(range.getColumnIndex() + 1);
		if (c != null) {
			table.setTableComment(RangeUtils.create(c).text());
		}
		// 表级标志：主配置、先删除后插入
		c = sheet.getRow(ri).getCell(range.getColumnIndex() + 2);
		if (c != null) {
			String flags = RangeUtils.create(c).text();
			if (!StringUtils.isEmpty(flags)) {
				// Flags are applied only when the cell has text, and either marker may appear
				// anywhere in it.
				table.setMainConfig(flags.contains("主配置"));
				table.setDeleteInsertMode(flags.contains("DI") || flags.contains("先删除后插入"));
			}
		}
		Set<String> appends = new HashSet<String>();// 非空选项
		// ri is advanced twice before the first read, skipping the header row under the name row.
		ri++;
		List<ConfigColumn> plItems = null;
		while (true) {
			ri++;
			Row r = sheet.getRow(ri);
			if (r == null) {
				break;
			}
			c = r.getCell(ci);
			if (c == null) {
				break;
			}
			String colName = RangeUtils.create(c).text(); // 名称
			if (StringUtils.isEmpty(colName)) {
				break;
			}
			// Names are upper-cased before the _PL check and the base-column lookup.
			colName = colName.toUpperCase();
			ConfigColumn col = new ConfigColumn(table);
			col.setColumnName(colName);
			// lineNo is 1-based; createSiblingTable subtracts 1 to revisit the same row.
			col.setLineNo(r.getRowNum() + 1); // 0-base

			if (colName.endsWith("_PL")) {
				if (plItems == null) {
					plItems = new ArrayList<ConfigColumn>();
				}
				plItems.add(col);
			}

			c = r.getCell(ci + 1);
			if (c != null) {
				String colComment = RangeUtils.create(c).text();
				col.setColumnComment(colComment);
				CellStyle style = c.getCellStyle();
				if (style != null) {
					col.setIndentLevel(style.getIndention());
				}
			}

			c = r.getCell(ci + 2); // DATA_TYPE
			if (c != null) {
				String dataType = RangeUtils.create(c).text();
				col.setDataType(dataType);
			}

			IMapInfo mi = null;
			// CELL_VALUE -item.Name
			c = r.getCell(ci + 3, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (c != null) {
                col.setCellValue(((BaseRange) RangeUtils.create(c)).getText(formatter, evaluator));
                String cellName = cellNames.get(c);
				if (cellName != null) {
					mi = sheetMapping.getMapInfo(cellName);
					col.mapping = mi;
				}
				Comment comment = c.getCellComment();
				if (comment != null) {
					String text = comment.getString().getString();
					// SC_CONFIRM
					if (StringUtils.contains(text, "!")) {
						// A comment containing "!" becomes the confirm text; option markers in the
						// comment are applied to the mapped item either way.
						col.setConfirm(text);
					}
					applyCommentOptions(text, mi);
				}
			}

			c = r.getCell(ci + 4); // CONFIRM
			if (c != null) {
				String confirm = RangeUtils.create(c).text();
				// Text with "!" is a confirm and overrides one taken from the comment; other
				// non-empty text is collected as an option that can trigger a sibling table.
				if (StringUtils.contains(confirm, "!")) {
					col.setConfirm(confirm);
				} else if (!StringUtils.isEmpty(confirm)) {
					appends.add(confirm);
				}
			}

			table.columns.add(col);
		}// end of while

		// Done after all rows are read, so a base column placed below its _PL column is also
		// found: an unmapped AMOUNT_PL takes the mapping of AMOUNT when that column exists.
		if (plItems != null) {
			for (ConfigColumn each : plItems) {
				if (each.mapping != null) {
					continue;
				}
				ConfigColumn source = table.getColumn(each.getColumnName().substring(0, each.getColumnName().length() - 3));
				if (source != null) {
					each.mapping = source.mapping;
				}
			}
		}

		// A block without columns is not registered, but it is still returned and may still get
		// siblings.
		if (table.columns.size() > 0) {
			List<ConfigTable> stList = tables.get(table.tableName);
			if (stList == null) {
				stList = new ArrayList<ConfigTable>();
				tables.put(table.tableName, stList);
			}
			stList.add(table);
		}

		// Any of these three options in a confirm cell means a second table sits in the next
		// column to the right.
		if (appends.contains("$STOCK_CODE") || appends.contains("$REPORT_TYPE") || appends.contains("$REPORT_END_DATE")) {
			createSiblingTable(table, range, sheetMapping, sheet, item, filePath);
		}

		return table;
	}

	private void createSiblingTable(ConfigTable table, Range range, SheetMapping sheetMapping, Sheet sheet, IMapInfo item, String filePath) {
		// The sibling's values sit one column right of the previous value column, which for the
		// first table is its confirm column; the sibling's own confirms sit one further right.
		// Example: first values in E and confirms in F give sibling values in F and confirms in G.
		int ci = table.getValueColIndex() + 1; // 第二个表格配置取值列

		ConfigTable table2 = new ConfigTable();
        table2.loadMapInfo(item);
		table2.tableName = table.tableName; // 同名名称
		table2.sheetKey = table.sheetKey;
		table2.sheetName = table.sheetName;
		table2.configExcelFile = filePath;
		table2.setCell(table.getCell());
		table2.setTableComment(table.getTableComment());
		// Name, sheet, cell, comment and delete-insert mode are copied; the main-config flag is
		// not.
		table2.setDeleteInsertMode(table.isDeleteInsertMode());
		table2.setValueColIndex(ci); // 第二个表格配置取值列
		table.setNextSibling(table2);
		// The cell on the name row in the sibling's value column sets its row concept. Empty text
		// or "固定项" clears it; "动态行@" or "系列元素@" sets the text after the "@", and the latter also
		// marks it serial. Other text leaves what loadMapInfo gave.
		Row r = sheet.getRow(range.getRowIndex());
		Cell c = r != null ? r.getCell(ci) : null;
		if (c != null) {
			String str = RangeUtils.create(c).text();
			if (!StringUtils.isEmpty(str) && !"固定项".equals(str)) {
				if (StringUtils.startsWith(str, "动态行@")) {
					table2.setRowConcept(str.substring(4));
				} else if (StringUtils.startsWith(str, "系列元素@")) {
					table2.setRowConcept(str.substring(5));
					table2.setSerialConcept(true);
				}
			} else {
				table2.setRowConcept(null);
			}
		}
		Set<String> appends = new HashSet<String>();// 涉及到的共享配置选项
		List<ConfigColumn> plItems = null;
        // Rows are revisited through the first table's column lines, so the sibling has the same
        // columns in the same order; a missing row ends it early.
        for (ConfigColumn col : table.columns) {
			int lineIndex = col.getLineNo() - 1;
			r = sheet.getRow(lineIndex);
			if (r == null) {
				break;
			}
			ConfigColumn col2 = new ConfigColumn(table2);
			col2.setColumnName(col.getColumnName());
			col2.setLineNo(lineIndex + 1);
			col2.setDataType(col.getDataType());
			col2.setColumnComment(col.getColumnComment());
			if (col2.getColumnName().endsWith("_PL")) {
				if (plItems == null) {
					plItems = new ArrayList<ConfigColumn>();
				}
				plItems.add(col2);
			}

			IMapInfo mi = null;
			c = r.getCell(ci, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			if (c != null) {
                col2.setCellValue(((BaseRange) RangeUtils.create(c)).getText(formatter, evaluator));
				String cellName = cellNames.get(c);
				if (cellName != null) {
					mi = sheetMapping.getMapInfo(cellName);
					col2.mapping = mi;
				}
                // 继承左侧同一列设置
                if ("$COPY_LEFT".equals(col2.getCellValue())) {
                    col2.mapping = col.mapping;
                    col2.cellValue = col.cellValue;
                }
				Comment comment = c.getCellComment();
				if (comment != null) {
					String text = comment.getString().getString();
					// SC_CONFIRM
					if (StringUtils.contains(text, "!")) {
						col2.setConfirm(text);
					}
					applyCommentOptions(text, mi);
				}
			}

			c = r.getCell(ci + 1); // CONFIRM
			if (c != null) {
				String confirm = RangeUtils.create(c).text();
				// Only text without "!" is collected here; a "!" confirm in this column is not
				// stored on the sibling column.
				if (!StringUtils.contains(confirm, "!") && !StringUtils.isEmpty(confirm)) {
					appends.add(confirm);
				}
			}

			table2.columns.add(col2);
		}
		if (plItems != null) {
			for (ConfigColumn each : plItems) {
				if (each.mapping != null) {
					continue;
				}
				ConfigColumn source = table2.getColumn(each.getColumnName().substring(0, each.getColumnName().length() - 3));
				if (source != null) {
					each.mapping = source.mapping;
				}
			}
		}

		if (table2.columns.size() > 0) {
			List<ConfigTable> stList = tables.get(table2.tableName);
			if (stList == null) {
				stList = new ArrayList<ConfigTable>();
				tables.put(table2.tableName, stList);
			}
			stList.add(table2);
		}
		// Recurses one column further right for as long as the confirm column keeps holding one of
		// the three options.
		if (appends.contains("$STOCK_CODE") || appends.contains("$REPORT_TYPE") || appends.contains("$REPORT_END_DATE")) {
			createSiblingTable(table2, range, sheetMapping, sheet, item, filePath);
		}
	}

	void addTable(ConfigTable table) {
		List<ConfigTable> stList = tables.get(table.tableName);
		if (stList == null) {
			stList = new ArrayList<ConfigTable>();
			tables.put(table.tableName, stList);
		}
		stList.add(table);
	}

	private Sheet findSheet(SheetMapping sheetMapping) {
		// Looks the sheet up by mapping name. If it is absent, the sheet of the first map item
		// whose name resolves is used, and items that throw are logged and skipped.
		Sheet sheet = workbook.getSheet(sheetMapping.getName());
		if (sheet == null) {
			for (IMapInfo i : sheetMapping.getMapItems()) {
				try {
					Range range = resolveRange(i.getName());
					if (range != null) {
						sheet = range.getWorkSheet();
						return sheet;
					}
				} catch (Exception e) {
					LogWatch.error("映射节点可能已删除，不同步造成！");
					LogWatch.error(e);
				}
			}
		}
		return sheet;
	}

	// 索引名称与其首个单元格
	private void indexNames() {
		cellNames = new HashMap<org.apache.poi.ss.usermodel.Cell, String>();
		Map<String, org.apache.poi.ss.usermodel.Name> refs = new HashMap<String, org.apache.poi.ss.usermodel.Name>();
		int count = workbook.getNumberOfNames();
		for (int i = 0; i < count; i++) {
			org.apache.poi.ss.usermodel.Name name = workbook.getNameAt(i);
			try {
				String areaReference = name.getRefersToFormula();
				// Names with a broken reference are skipped and never resolve.
				if ("#REF!".equals(areaReference)) {
					continue;
				}

				// Stored before the reference is parsed, so a later parse failure only skips the
				// cell entry.
				refs.put(name.getNameName(), name);

				AreaReference rf = new AreaReference(areaReference, SpreadsheetVersion.EXCEL2007);
				// A sheet-scoped name uses its own sheet index; a workbook-scoped one takes the
				// sheet named in the reference.
				int idx = name.getSheetIndex();
				org.apache.poi.ss.usermodel.Sheet sheet = null;
				if (idx != -1) {
					sheet = workbook.getSheetAt(idx);
				} else {
					sheet = workbook.getSheet(rf.getFirstCell().getSheetName());
				}
				// Only the first cell of the area is indexed, so cellNames lookups match top-left
				// cells only.
				CellReference ref = rf.getFirstCell();
				Row r = sheet.getRow(ref.getRow());
				if (r != null) {
					org.apache.poi.ss.usermodel.Cell c = r.getCell(ref.getCol(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					if (c != null) {
						cellNames.put(c, name.getNameName());
					}
				}
			} catch (Throwable ignored) {
			}
		}
		nameRefs = refs;
	}// end indexNames

	private Range resolveRange(String nameOrRef) {
		// Only defined names are looked up: any other text, including a plain cell reference,
		// returns null, as does a name whose reference fails to parse. nameRefs exists only
		// between indexNames and the end of load.
		org.apache.poi.ss.usermodel.Name name = nameRefs.get(nameOrRef);
		if (name != null) {
			try {
				String areaReference = name.getRefersToFormula();
				AreaReference rf = new AreaReference(areaReference, SpreadsheetVersion.EXCEL2007);
				return new AreaRange(workbook, rf);
			} catch (Throwable ignored) {
				return null;
			}
		}
		return null;
	}

	XmtTemplate getTemplate() {
		return template;
	}

	Map<String, CellStyle> cellStyles;

	CellStyle getCellStyle(String name) {
		if (cellStyles == null || name == null) {
			return null;
		}
		return this.cellStyles.get(name);
	}

	void addCellStyle(String name, CellStyle style) {
		// The map is created on the first call even when the pair is rejected; null names or
		// styles are not stored.
		if (cellStyles == null) {
			cellStyles = new HashMap<String, CellStyle>();
		}
		if (name != null && style != null) {
			this.cellStyles.put(name, style);
		}
	}

	// 批注中的处理标记，如[disable_xpath_optimize]
	private void applyCommentOptions(String comment, IMapInfo mi) {
		// Only MapInfo items take attributes; a null or other item is ignored.
		if (!(mi instanceof MapInfo)) {
			return;
		}
		if (StringUtils.contains(comment, "[disable_xpath_optimize]")) {
			((MapInfo) mi).setUnhandlerAttribute("[disable_xpath_optimize]", "true");
		}
	}
}
