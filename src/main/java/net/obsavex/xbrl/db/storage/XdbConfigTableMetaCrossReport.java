/*
 * Compares table metadata across several versions of spreadsheet configuration folders and writes
 * the differences into one Excel workbook. compareConfig resolves the version folders, loads each
 * folder's .xlsx files into a ConfigVersion, then for every table name found in any version asks
 * findChangedColumns which columns differ. It writes those columns to a change sheet and adds one
 * summary row, with per-version counts and a hyperlink, to an index sheet. Each version owns a
 * block of four columns, in folder order. getWorkbook builds the sheets and header rows from the
 * loaded versions, so it must run after loading, and no file is written when no table changed.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.InputSource;

import system.io.Path;
import system.xmlmind.util.ArrayUtil;

public class XdbConfigTableMetaCrossReport {
	private List<ConfigVersion> versions = new ArrayList<ConfigVersion>();
	private Workbook workbook;
	private Sheet changeSheet;
	/**
	 * Bold text on a grey fill, used for both sheets' headings and for each table's heading row on
	 * the change sheet.
	 */
	private CellStyle headerStyle;
	/**
	 * Yellow fill that writeChangeCell puts on a value differing from the previous version holding
	 * the same column.
	 */
	private CellStyle changedStyle;
	private CellStyle addedStyle; // 增加的列

	private Sheet indexSheet;
	private CreationHelper creationHelper;
	/**
	 * A field's column is blockStart + OFFSET_*, where blockStart is i*4 on the change sheet and
	 * 2+i*4 on the index sheet. For example, version 1's concept column is 4+2=6 on the change
	 * sheet and 2+4+2=8 on the index sheet.
	 */
	final int COLUMNS_PER_VERSION = 4;
	final int OFFSET_NAME = 0;
	final int OFFSET_TYPE = 1;
	final int OFFSET_CONCEPT = 2;
	final int OFFSET_COMMENT = 3;

	/**
	 * Adds the absolute path of every .xlsx file at any depth below dir, skipping names that start
	 * with "~".
	 */
	private void collectXlsxFiles(File dir, List<String> result) {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				collectXlsxFiles(file, result);
			}
		}
		if (!dir.getName().endsWith(".xlsx"))
			return;
		if (dir.getName().startsWith("~"))
			return;
		result.add(dir.getAbsolutePath());
	}

	/**
	 * A folder that directly holds any .xlsx file counts as one version, and its subfolders are
	 * not searched. listFiles order is unspecified, and the order found here becomes the
	 * comparison order.
	 */
	private void collectVersionDirs(File configDir, List<String> result) {
		if (!configDir.exists() || !configDir.isDirectory())
			return;
		for (File f : configDir.listFiles()) {
			if (f.getName().endsWith(".xlsx")) {
				result.add(configDir.getAbsolutePath());
				return;
			}
		}

		for (File f : configDir.listFiles()) {
			if (f.isDirectory()) { // 子目录
				collectVersionDirs(f, result);
			}
		}
	}

	/**
	 * Built on first call only, so the version headers reflect the versions loaded by then; later
	 * calls just return the same workbook.
	 */
	private Workbook getWorkbook() {
		if (this.workbook == null) {
			this.workbook = new XSSFWorkbook();
			this.creationHelper = this.workbook.getCreationHelper();
			this.indexSheet = this.workbook.createSheet("表格索引");
			// Both sheets freeze their top two rows: the version names and the field headings.
			this.indexSheet.createFreezePane(0, 2);
			this.changeSheet = this.workbook.createSheet("变更信息");
			this.changeSheet.createFreezePane(0, 2);
			this.headerStyle = workbook.createCellStyle();
			Font font = workbook.createFont();
			font.setBold(true);
			headerStyle.setFont(font);
			headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			this.changedStyle = workbook.createCellStyle();
			changedStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			changedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			this.addedStyle = workbook.createCellStyle();
			addedStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
			addedStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			int row, headerRow2;
			// Row 0 holds each version's folder name, merged across its four columns (version 1
			// spans columns 4 to 7).
			row = headerRow2 = 0;
			int i = -1;
			// write Version row
			for (ConfigVersion v : this.versions) {
				i++;
				int col = i * COLUMNS_PER_VERSION;
				writeCell(changeSheet, row, col + OFFSET_NAME, v.getName2());
				CellRangeAddress region = new CellRangeAddress(row, row, col, col + COLUMNS_PER_VERSION - 1);
				changeSheet.addMergedRegion(region);
			}

			i = -1;
			row++;
			// write column headers: columnName, columnType, concept, comment
			for (ConfigVersion v : this.versions) {
				if(v == null) {
					continue;
				}
				i++;
				int col = i * COLUMNS_PER_VERSION;
				writeCell(changeSheet, row, col + OFFSET_NAME, "表名/字段名").setCellStyle(headerStyle);
				writeCell(changeSheet, row, col + OFFSET_TYPE, "字段类型").setCellStyle(headerStyle);
				writeCell(changeSheet, row, col + OFFSET_CONCEPT, "XBRL元素").setCellStyle(headerStyle);
				writeCell(changeSheet, row, col + OFFSET_COMMENT, "注释").setCellStyle(headerStyle);

				// Widths are in 1/256 of a character, so 32*128 = 4096 gives about 16 characters.
				changeSheet.setColumnWidth(col + OFFSET_NAME, 32 * 128);
				changeSheet.setColumnWidth(col + OFFSET_TYPE, 28 * 128);
				changeSheet.setColumnWidth(col + OFFSET_CONCEPT, 20 * 128);
				changeSheet.setColumnWidth(col + OFFSET_COMMENT, 50 * 128);
			}

			headerRow2 = 0;
			i = -1;
			// write Version row
			for (ConfigVersion v : this.versions) {
				i++;
				// Columns 0 and 1 of the index sheet hold the table name and its description, so
				// version blocks start at column 2.
				int col = 2 + i * COLUMNS_PER_VERSION;
				writeCell(indexSheet, headerRow2, col + OFFSET_NAME, v.getName2());
				CellRangeAddress region = new CellRangeAddress(headerRow2, headerRow2, col, col + COLUMNS_PER_VERSION - 1);
				indexSheet.addMergedRegion(region);
			}
			i = -1;
			row = headerRow2 + 1;
			writeCell(indexSheet, row, 0, "表名").setCellStyle(this.headerStyle);
			writeCell(indexSheet, row, 1, "中文名").setCellStyle(this.headerStyle);
			indexSheet.setColumnWidth(0, 32 * 128);
			indexSheet.setColumnWidth(1, 40 * 128);
			for (ConfigVersion v : this.versions) {
				if(v == null) {
					continue;
				}
				i++;
				int col = 2 + i * COLUMNS_PER_VERSION;
				// These headings match the four counters compareConfig writes per version: new
				// columns, type changes, concept changes and comment changes.
				writeCell(indexSheet, row, col + OFFSET_NAME, "新增字段").setCellStyle(this.headerStyle);
				writeCell(indexSheet, row, col + OFFSET_TYPE, "修改类型").setCellStyle(this.headerStyle);
				writeCell(indexSheet, row, col + OFFSET_CONCEPT, "元素调整").setCellStyle(this.headerStyle);
				writeCell(indexSheet, row, col + OFFSET_COMMENT, "字段注释").setCellStyle(this.headerStyle);
				indexSheet.setColumnWidth(col + OFFSET_NAME, 18 * 128);
				indexSheet.setColumnWidth(col + OFFSET_TYPE, 18 * 128);
				indexSheet.setColumnWidth(col + OFFSET_CONCEPT, 18 * 128);
				indexSheet.setColumnWidth(col + OFFSET_COMMENT, 18 * 128);
			}
		}
		return this.workbook;
	}

	/**
	 * Merges each version's columns of one table and returns those that differ. Side effect: every
	 * version's columns, and through collectColumns its tables, are replaced with this table's
	 * data, which compareConfig reads next.
	 */
	private List<Column> findChangedColumns(String tableName) {
		this.onlyLastHasColumns = null;
		ColumnList list = new ColumnList();
		int i = -1;
		int firstHasColumns = -1;
		for (ConfigVersion v : this.versions) {
			i++;
			ColumnList dirColumns = new ColumnList();
			v.collectColumns(tableName, dirColumns);
			v.columns = dirColumns;
			if (this.onlyLastHasColumns == null) {
				if(i != this.versions.size() - 1) {
					if(dirColumns.size() > 0) {
						this.onlyLastHasColumns = false;
					}
				}else if(this.onlyLastHasColumns == null && dirColumns.size() > 0){
					this.onlyLastHasColumns = true;
				}
			}
			// Index of the first version with any column for this table, or -1 when none has one
			// (the union is then empty).
			if (firstHasColumns == -1 && dirColumns.size() > 0) {
				firstHasColumns = i;
			}
			if (dirColumns == null || dirColumns.size() == 0)
				continue;
			for (Column col : dirColumns) {
				// The union keeps the Column from the first version that has the name, in
				// first-seen order.
				if (list.getColumn(col.columnName) == null) {
					list.add(col);
				}
			}
		}
		if (this.onlyLastHasColumns == null) {
			this.onlyLastHasColumns = false;
		}
		List<Column> result = new ArrayList<Column>();
		ArrayList<Column> sub = new ArrayList<Column>();
		Set<String> types = new HashSet<String>();
		Set<String> comments = new HashSet<String>();
		Set<String> concepts = new HashSet<String>();
		int j = this.versions.size(); // 跳过无该字段第一个目录
		for (Column col : list) {
			sub.clear();
			types.clear();
			comments.clear();
			concepts.clear();
			for (ConfigVersion v : this.versions) {
				Column current = v.columns.getColumn(col.columnName);
				if (current != null) {
					sub.add(current);
					types.add(current.dataType);
					// The sets also accept null, so a null comment in one version and text in
					// another count as two values.
					comments.add(current.comment);
					concepts.add(current.concept);
				}
			}
			// Example: with 3 versions and the table first present in version 1, a column is
			// expected in 3-1=2 versions; one found only in version 2 gives 1 and is reported.
			if (sub.size() != j - firstHasColumns) { // 部分配置有此字段,部分没有
				result.add(col);
				continue;
			} else if (types.size() > 1) { // 类型不一致
				result.add(col);
				continue;
			} else if (concepts.size() > 1) {
				result.add(col);
				continue;
			} else if (comments.size() > 1) { // 注释不一致
				result.add(col);
				continue;
			}
		}
		return result;
	}

	/** 对比配置 */
	public Map<String, Object> compareConfig(List<String> verDirs) {
		// Result keys: "error" when fewer than two version folders are found, "result" with the
		// output path, or "cmpError" when writing fails. The map is empty when nothing changed.
		this.summaryRow = 1;
		Map<String, Object> result = new HashMap<String, Object>();
		if (verDirs == null || verDirs.size() == 0) {
			return result;
		} else if (verDirs.size() == 1) {
			String dir = verDirs.get(0);
			// The caller's list is cleared and refilled with the folders found under the single
			// given directory.
			verDirs.clear();
			this.collectVersionDirs(new File(dir), verDirs);
		}
		if (verDirs.size() < 2) {
			result.put("error", "只有一个版本的配置");
			return result;
		}
		for (String verDir : verDirs) {
			File pathVerDir = new File(verDir);
			// Missing folders are skipped, so versions may have fewer entries than verDirs.
			if (!pathVerDir.exists())
				continue;
			List<String> configFiles = new ArrayList<String>();
			this.collectXlsxFiles(pathVerDir, configFiles);
			ConfigVersion v = new ConfigVersion();
			v.dirPath = verDir;
			v.xlsxFiles = configFiles;
			v.load();
			this.versions.add(v);
		}

		Set<String> tableNames = new HashSet<String>();
		for (ConfigVersion v : this.versions) {
			// Table names come from a HashSet, so the order in which tables appear in the report
			// is unspecified.
			tableNames.addAll(v.context.xdbConfig.getTableNames());
		}

		// Row 1 holds the field headings; each changed table starts at the next row and takes one
		// heading row plus one row per changed column.
		int row1 = 1;
		for (String tableName : tableNames) {
			for (ConfigVersion v : this.versions) {
				// The counters are per table and feed this table's index row.
				v.resetCounts();
			}
			List<Column> list = this.findChangedColumns(tableName);
			if (list.size() > 0) {
				this.getWorkbook();

				row1++;
				int hyperLinkRow = row1;
				int colIndex = 0;
				int i = -1;
				for (ConfigVersion v : this.versions) {
					i++;
					int col = i * COLUMNS_PER_VERSION;
					// v.tables was set for this table by findChangedColumns; its first entry
					// supplies the heading, and a version without the table leaves its block
					// blank.
					ConfigTable configTable = v.tables.size() > 0 ? v.tables.get(0) : null;
					if (configTable != null) {
						writeCell(changeSheet, row1, col + OFFSET_NAME, configTable.getTableName()).setCellStyle(this.headerStyle);
						writeCell(changeSheet, row1, col + OFFSET_TYPE, configTable.getTableComment()).setCellStyle(this.headerStyle);
						writeCell(changeSheet, row1, col + OFFSET_CONCEPT, "").setCellStyle(this.headerStyle);
						writeCell(changeSheet, row1, col + OFFSET_COMMENT, configTable.getDumpExcelFileName()).setCellStyle(this.headerStyle);
					}
				}

				for (Column col : list) {
					row1++;
					colIndex = 0;
					int j = -1;
					Column prev = null;
					for (ConfigVersion v : this.versions) {
						j++;
						int col2 = j * COLUMNS_PER_VERSION;
						Column current = v.columns.getColumn(col.columnName);
						if (current != null) {
							Cell cell = writeCell(changeSheet, row1, col2 + OFFSET_NAME, current.columnName);
							// prev is null only until this column is first met; meeting it after
							// version 0 marks it as added in this version.
							if (prev == null && j != 0) {
								cell.setCellStyle(this.addedStyle);
								v.newColumnCount++;
							}
							// Compared with the most recent earlier version holding the column,
							// not necessarily the adjacent one; the first occurrence is never
							// marked.
							ChangeType type = detectChange(prev, current, ChangeType.ColumnType);
							this.writeChangeCell(changeSheet, row1, col2 + OFFSET_TYPE, current.dataType, type);
							if (type != ChangeType.None) {
								v.typeChangeCount++;
							}

							type = detectChange(prev, current, ChangeType.Concept);
							this.writeChangeCell(changeSheet, row1, col2 + OFFSET_CONCEPT, current.concept, type);
							if (type != ChangeType.None) {
								v.conceptChangeCount++;
							}

							type = detectChange(prev, current, ChangeType.ColumnComment);
							this.writeChangeCell(changeSheet, row1, col2 + OFFSET_COMMENT, current.comment, type);
							if (type != ChangeType.None) {
								v.commentChangeCount++;
							}
							prev = current;
						}
					}
				}
				// The first summary row is 2, below the two header rows.
				summaryRow++;

				// write to TOC sheet
				Cell cell = writeCell(indexSheet, summaryRow, 0, tableName);
				// Column 1 starts as the table name and is replaced below by a table comment when
				// one exists.
				writeCell(indexSheet, summaryRow, 1, tableName);
				colIndex = 0;
				int versionIndex = -1;
				for (ConfigVersion v : this.versions) {
					versionIndex++;
					int col = 2 + versionIndex * COLUMNS_PER_VERSION;
					writeIntCell(indexSheet, summaryRow, col + OFFSET_NAME, v.newColumnCount);
					writeIntCell(indexSheet, summaryRow, col + OFFSET_TYPE, v.typeChangeCount);
					writeIntCell(indexSheet, summaryRow, col + OFFSET_CONCEPT, v.conceptChangeCount);
					writeIntCell(indexSheet, summaryRow, col + OFFSET_COMMENT, v.commentChangeCount);
					// colIndex stays 0, so every version that has the table overwrites column 1;
					// the last such version's comment remains.
					if (colIndex == 0 && v.tables.size() > 0) {
						writeCell(indexSheet, summaryRow, 1, v.tables.get(0).getTableComment());
					}
				}
				// 文档（引用同一工作簿中的其他工作表）
				Hyperlink hyperLink = this.creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
				// Rows are zero-based in code but one-based in the address: a table heading at row
				// index 2 links to A3.
				hyperLink.setAddress("'变更信息'!A" + (hyperLinkRow + 1)); // 地址格式与Excel一致
				cell.setHyperlink(hyperLink);

			}

		}

		// The workbook exists only if some table had a changed column.
		if (this.workbook != null) {
			FileOutputStream os = null;
			try {
				// Written into the newest (last) version's folder, as compareTableMeta writes into its new version's.
				String path = Path.combine(verDirs.get(verDirs.size() - 1), "表更新日志.xlsx");
				os = new FileOutputStream(path);
				this.workbook.write(os);
				result.put("result", "文件已输出：" + path);
			} catch (IOException e) {
				result.put("cmpError", "文件表更新日志失败：" + e.getMessage());
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the requested kind when that attribute differs between the two columns (null-safe
	 * text comparison), otherwise None; None also when either side or the kind is null.
	 */
	private ChangeType detectChange(Column prev, Column current, ChangeType type) {
		if (prev == null || current == null || type == null)
			return ChangeType.None;
		switch (type) {
		case ColumnType:
			if (!StringUtils.equals(prev.dataType, current.dataType)) {
				return type;
			}
			break;
		case Concept:
			if (!StringUtils.equals(prev.concept, current.concept)) {
				return type;
			}
			break;
		case ColumnComment:
			if (!StringUtils.equals(prev.comment, current.comment)) {
				return type;
			}
			break;
		default:
			break;
		}
		return ChangeType.None;

	}

	/**
	 * Plain write with no change styling; returns the cell so callers can chain setCellStyle.
	 */
	private Cell writeCell(Sheet sheet, int row, int col, String value) {
		return writeChangeCell(sheet, row, col, value, ChangeType.None);
	}

	/**
	 * Gets or creates the row and cell; a zero count leaves the cell blank so the index shows only
	 * non-zero counts.
	 */
	private Cell writeIntCell(Sheet sheet, int row, int col, int value) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell cell = r.getCell(col);
		if (cell == null) {
			cell = r.createCell(col);
		}
		if (value != 0)
			cell.setCellValue(value);
		return cell;
	}

	/**
	 * Gets or creates the row and cell and sets the text. The style is set only for a real change,
	 * so a style set earlier on the same cell remains otherwise.
	 */
	private Cell writeChangeCell(Sheet sheet, int row, int col, String value, ChangeType type) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell cell = r.getCell(col);
		if (cell == null) {
			cell = r.createCell(col);
		}
		cell.setCellValue(value);
		if (type != null && type != ChangeType.None) {
			cell.setCellStyle(changedStyle);
		}
		return cell;
	}

	/**
	 * Holds one version folder: its loaded configuration, the current table's columns and tables,
	 * and that table's change counters.
	 */
	static class ConfigVersion {
		boolean changed;
		String name;
		int newColumnCount; // 新增字段个数
		int typeChangeCount;
		int conceptChangeCount;
		int commentChangeCount;
		String dirPath;
		List<String> xlsxFiles;
		XdbContext context;
		ColumnList columns;
		List<ConfigTable> tables;

		void resetCounts() {
			this.changed = false;
			this.newColumnCount = 0;
			this.typeChangeCount = 0;
			this.conceptChangeCount = 0;
			this.commentChangeCount = 0;
		}

		/**
		 * The folder name is the last backslash-separated segment of dirPath, cached in name. A
		 * path without backslashes yields the whole path.
		 */
		String getName2() {
			// 取目录最后一段
			String[] dirNames = StringUtils.split(dirPath, '\\');
			String tail = dirNames[dirNames.length - 1];
			for (int i = dirNames.length - 1; i > -1; i--) {
			}
			if (this.name == null) {
				this.name = tail;
			}
			return this.name;
		}

		/**
		 * Wraps each .xlsx path as an InputSource and loads them all into a new XdbContext, which
		 * later supplies table names and table metadata.
		 */
		void load() {
			List<InputSource> list = new ArrayList<InputSource>();
			for (String path : this.xlsxFiles) {
				InputSource s = new InputSource(path);
				list.add(s);
			}
			XdbContext ctx = new XdbContext();
			ctx.xdbResults = new XdbResults();
			ctx.inputSources = list.toArray(new InputSource[list.size()]);
			XdbConfigLoader loader = new XdbConfigLoader();
			loader.loadConfig(ctx);
			this.context = ctx;
		}

		/**
		 * A table name may map to several ConfigTable entries; their columns are merged by name,
		 * keeping the first comment and data type and combining concepts.
		 */
		void collectColumns(String tableName, ColumnList list) {
			this.tables = this.context.xdbConfig.getConfigTable(tableName);
			for (ConfigTable table : this.tables) {
				for (ConfigColumn c : table.getColumns()) {
					// Columns whose names start with "__" are left out of the comparison.
					if (c.getColumnName().startsWith("__"))
						continue;
					Column nc = new Column();
					nc.columnName = c.getColumnName();
					nc.comment = c.getColumnComment();
					nc.dataType = c.getDataType();
					Column exist = list.getColumn(nc.columnName);
					if (exist == null) {
						list.add(nc);
						nc.addConcept(c.getConcept(true));
					} else {
						exist.addConcept(c.getConcept(true));
					}
				}
			}
		}
	}

	/**
	 * detectChange returns None or the kind it was asked to check.
	 */
	enum ChangeType {
		None, ColumnType, Concept, ColumnComment, NewColumn
	}

	static class Column {
		String columnName;
		String comment;
		String dataType;
		String concept;

		/**
		 * Keeps all concepts sorted and joined by '|', so the same set yields the same text in
		 * every version. For example, "b" plus "a" gives "a|b". A value is skipped when it is
		 * empty or when the existing text already contains it.
		 */
		void addConcept(String c) {
			if (StringUtils.isEmpty(c))
				return;
			if (this.concept == null) {
				this.concept = c;
			} else if (!this.concept.contains(c)) {
				String[] concepts = StringUtils.split(this.concept, '|');
				concepts = ArrayUtil.append(concepts, c);
				List<String> list = new ArrayList<String>(concepts.length);
				for (String s : concepts)
					list.add(s);
				Collections.sort(list);
				this.concept = StringUtils.join(list, '|');
			}
		}

		/**
		 * Equality and hash use only columnName.
		 */
		public int hashCode() {
			return this.columnName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Column) {
				Column other = (Column) obj;
				return StringUtils.equals(this.columnName, other.columnName);
			}
			return false;
		}
	}

	/**
	 * An ArrayList kept in step with a name-to-Column map. The map is updated only in add(Column),
	 * so getColumn and contains see only elements inserted through it.
	 */
	static class ColumnList extends java.util.ArrayList<Column> {
		private static final long serialVersionUID = 1L;
		private Map<String, Column> cached = new HashMap<String, Column>();

		public boolean contains(Object o) {
			Column col = (Column) o;
			return cached.containsKey(col.columnName);
		}

		public Column getColumn(String columnName) {
			return this.cached.get(columnName);
		}

		@Override
		public boolean add(Column e) {
			if (super.add(e)) {
				cached.put(e.columnName, e);
				return true;
			}
			return false;
		}
	}

	private Boolean onlyLastHasColumns;

	/**
	 * Last index-sheet row written. compareConfig sets it to 1 and increments it before each
	 * table's summary row.
	 */
	private int summaryRow = 0;
}
