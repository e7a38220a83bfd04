/*
 * Compares the table and column definitions of an active XdbConfig against configurations loaded
 * from report folders, and writes the differences to an Excel workbook with index, change and
 * column-comment sheets. compareConfig drives the run: the active config becomes report 0, the
 * baseline, and a hash file in each folder lets an unchanged folder with no baseline tables be
 * skipped. compareTable then fills changedReports and changedTables for each table. buildWorkbook
 * lays out the headers, and the change rows, index rows and writeColumnComments follow. Report
 * column blocks follow changedReports order, so that list must be final before buildWorkbook runs,
 * and the per-report counters are shared state reset for each table.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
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

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.qizx.api.util.time.Date;
import system.security.Sm3Utils;
import system.web.HttpUtility;
import system.xmlmind.util.ArrayUtil;

/**
 * 配置表跨报告类型比较.
 */
public class XdbConfigTableCrossReportCmp {
	/**
	 * Baseline configuration. Its table names decide which tables are compared, and its columns
	 * back the lookups for the comment sheet.
	 */
	private XdbConfig activeConfig;
	/**
	 * Every source loaded in the current run, with the baseline at index 0 when an active config
	 * is set; compareConfig clears it at the start.
	 */
	private List<ReportSource> reports = new ArrayList<ReportSource>();
	/**
	 * Output workbook. buildWorkbook creates it as an XSSF workbook when none was supplied through
	 * setWorkbook.
	 */
	private Workbook workbook;
	private Sheet changeSheet;

	private Sheet commentSheet;
	/**
	 * Grey bold marks headers and yellow marks a value that differs from the previous report
	 * holding the column. Green marks a column that first appears in a report other than the
	 * baseline. Dark red with white text marks a baseline comment that differs in another report.
	 */
	private CellStyle headerStyle, changeStyle, newColumnStyle, commentStyle;

	private Sheet indexSheet;
	private CreationHelper creationHelper;

	/**
	 * Each report occupies four adjacent columns: name, type, concept and comment. Report k starts
	 * at column k*4 on the change sheet and at 2+k*4 on the index sheet, where the first two
	 * columns hold the table name and comment. The *_COL constants are offsets inside that block.
	 */
	final int COLUMN_SPAN = 4;
	final int NAME_COL = 0;
	final int TYPE_COL = 1;
	final int CONCEPT_COL = 2;
	final int COMMENT_COL = 3;

	public XdbConfig getActiveConfig() {
		return activeConfig;
	}

	public void setActiveConfig(XdbConfig activeConfig) {
		this.activeConfig = activeConfig;
	}

	/**
	 * Last row written on the index sheet. compareConfig resets it to 1, the caption row, and
	 * increments it before each table, so the first table lands on row 2.
	 */
	private int indexRow = 0; // zero based.

	/**
	 * A workbook set here is reused. If it already holds the change sheet, buildWorkbook creates
	 * no sheets or styles and leaves those fields as they were.
	 */
	public void setWorkbook(Workbook wb) {
		this.workbook = wb;
	}

	/**
	 * Creates the three sheets and the cell styles once, then writes two header rows on each
	 * sheet. Row 0 holds each report's display name merged across its block, and row 1 holds the
	 * column captions; freeze panes at row 2 keep both rows visible. Widths are in POI units of
	 * 1/256 of a character, so 4096 is 16 characters. The headers are laid out from
	 * changedReports, so this must run after that list is sorted and has the baseline inserted.
	 */
	private Workbook buildWorkbook() {
		if (this.workbook == null)
			this.workbook = new XSSFWorkbook();
		// The presence of the change sheet marks a workbook that is already set up.
		if (this.workbook.getSheet("跨报告类型检查（变更信息）") == null) {
			creationHelper = workbook.getCreationHelper();
			indexSheet = this.workbook.createSheet("跨报告类型检查（表格索引）");
			indexSheet.createFreezePane(0, 2);

			changeSheet = this.workbook.createSheet("跨报告类型检查（变更信息）");
			changeSheet.createFreezePane(0, 2);

			commentSheet = this.workbook.createSheet("跨报告类型检查（字段注释）");
			commentSheet.createFreezePane(0, 2);

			headerStyle = workbook.createCellStyle();
			Font font = workbook.createFont();
			font.setBold(true);
			headerStyle.setFont(font);
			headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			changeStyle = workbook.createCellStyle();
			changeStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			changeStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			commentStyle = workbook.createCellStyle();
			commentStyle.setFillForegroundColor(IndexedColors.DARK_RED.getIndex());
			commentStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			Font fontComm = workbook.createFont();
			fontComm.setColor(IndexedColors.WHITE.index);
			commentStyle.setFont(fontComm);
			
			newColumnStyle = workbook.createCellStyle();
			newColumnStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
			newColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			int row = 0, rIndex = -1, col = 0;

			for (ReportSource report : this.changedReports) { // 合并报告
				rIndex++;
				col = rIndex * COLUMN_SPAN;
				Cell cell = writeCell(this.changeSheet, row, col + 0, report.displayName());
				CellRangeAddress mergeRegion = new CellRangeAddress(row, row, col,
						col + COLUMN_SPAN - 1);
				this.changeSheet.addMergedRegion(mergeRegion);
			}
			
			
			// Comment sheet captions: columns 0-3 describe the baseline column, and columns 4-6
			// describe the matching column found in another report.
			writeCell(this.commentSheet, 0, 0, "当前（比较基准）" );
			writeCell(this.commentSheet, 0, 4, "其他报告" );
			writeCell(this.commentSheet, 1, 0, "表名" );
			writeCell(this.commentSheet, 1, 1, "中文表名" );
			writeCell(this.commentSheet, 1, 2, "字段注释" );
			writeCell(this.commentSheet, 1, 3, "字段名" );
			
			
			writeCell(this.commentSheet, 1, 4, "字段名" );
			writeCell(this.commentSheet, 1, 5, "版本信息" );
			writeCell(this.commentSheet, 1, 6, "配置文件" );
			
			rIndex = -1;
			row = 1; // current row number.
			for (ReportSource report : this.changedReports) {
				if (report == null)
					continue;
				
				rIndex++;
				col = rIndex * COLUMN_SPAN;
				Cell cell = writeCell(this.changeSheet, row, col + NAME_COL, "表名/字段名");
				cell.setCellStyle(headerStyle);
				cell = writeCell(this.changeSheet, row, col + TYPE_COL, "字段类型");
				cell.setCellStyle(headerStyle);

				cell = writeCell(this.changeSheet, row, col + CONCEPT_COL, "XBRL元素");
				cell.setCellStyle(headerStyle);

				cell = writeCell(this.changeSheet, row, col + COMMENT_COL, "注释");
				cell.setCellStyle(headerStyle);
				this.changeSheet.setColumnWidth(col + NAME_COL, 4096);
				this.changeSheet.setColumnWidth(col + TYPE_COL, 3584);
				this.changeSheet.setColumnWidth(col + CONCEPT_COL, 2560);
				this.changeSheet.setColumnWidth(col + COMMENT_COL, 6400);
			}

			///// 表格索引表 /////
			
			row = 0;
			col = 0;
			rIndex = -1;

			// Index sheet blocks are shifted right by two, leaving room for the table name and
			// table comment columns.
			for (ReportSource report : this.changedReports) { // 合并报告
				rIndex++;
				col = 2 + rIndex * COLUMN_SPAN;
				Cell cell = writeCell(this.indexSheet, row, col + 0, report.displayName());
				CellRangeAddress mergeRegion = new CellRangeAddress(row, row, col,
						col + COLUMN_SPAN - 1);
				this.indexSheet.addMergedRegion(mergeRegion);
			}

			rIndex = -1;
			row = 1; // current row number.

			writeCell(this.indexSheet, row, 0, "表名").setCellStyle(headerStyle);
			writeCell(this.indexSheet, row, 1, "中文名").setCellStyle(headerStyle);
			this.indexSheet.setColumnWidth(0, 4096);
			this.indexSheet.setColumnWidth(1, 5120);

			for (ReportSource report : this.changedReports) {
				if (report == null)
					continue;
				rIndex++;
				col = 2 + rIndex * COLUMN_SPAN;
				Cell cell = writeCell(this.indexSheet, row, col + 0, "新增字段");
				cell.setCellStyle(headerStyle);
				cell = writeCell(this.indexSheet, row, col + 1, "修改类型");
				cell.setCellStyle(headerStyle);

				cell = writeCell(this.indexSheet, row, col + 2, "元素调整");
				cell.setCellStyle(headerStyle);

				cell = writeCell(this.indexSheet, row, col + 3, "字段注释");
				cell.setCellStyle(headerStyle);
				this.indexSheet.setColumnWidth(col + 0, 2304);
				this.indexSheet.setColumnWidth(col + 1, 2304);
				this.indexSheet.setColumnWidth(col + 2, 2304);
				this.indexSheet.setColumnWidth(col + 3, 2304);
			}
		}
		return this.workbook;
	}

	/**
	 * Collects the baseline columns of one table. For each other report, it compares every
	 * baseline column that report also has (matched by name) on data type, concept and normalized
	 * comment. Any mismatch records the baseline column in diffCols, the report in changedReports,
	 * and that report's columns in columnsByTable. Columns that only one side has are not reported
	 * here. Example: VARCHAR(20) in the baseline against VARCHAR(50) elsewhere is a difference,
	 * while comments that differ only by the marker normalizeComment strips are not.
	 */
	private List<ColumnInfo> compareTable(String tableName) {
		ColumnList firstCols = new ColumnList(), // 第一份报告字段
				currCols; // 后续报告字段.

		// Index 0 is the baseline, so reports must not be empty. collectColumns also sets each
		// report's tables for this table name.
		ReportSource first = this.reports.get(0);
		first.collectColumns(tableName, firstCols);
		first.columns = firstCols;

		List<ColumnInfo> diffCols = new ArrayList<ColumnInfo>();
		for (int i = 1; i < this.reports.size(); i++) {
			ReportSource r = this.reports.get(i);
			currCols = new ColumnList();
			r.collectColumns(tableName, currCols);
			r.columns = currCols;

			if (currCols == null || currCols.size() == 0)
				continue;

			for (ColumnInfo col1 : firstCols) {
				ColumnInfo col2 = currCols.getColumn(col1.name);
				if (col2 == null)
					continue;
				boolean diff = false;
				if (!StringUtils.equals(col1.dataType, col2.dataType)) {
					diff = true;
				}
				if (!StringUtils.equals(col1.concept, col2.concept)) {
					diff = true;
				}
				if (!StringUtils.equals(normalizeComment(col1.comment),
						normalizeComment(col2.comment))) { //忽略 废弃
					diff = true;
				}
				if (!diff)
					continue;

				// ColumnInfo equality is by name, so a column that differs in several reports is
				// listed once.
				if (!diffCols.contains(col1))
					diffCols.add(col1);
				if (!changedReports.contains(r))
					changedReports.add(r);
				r.columnsByTable.put(tableName, currCols);
			}
		}

		// The baseline's columns are kept only for tables with differences, and those are what
		// columnsFor later returns.
		if (diffCols.size() > 0) {
			this.changedTables.put(tableName, diffCols);
			first.columnsByTable.put(tableName, firstCols);
		}
		return diffCols;
	}

	/**
	 * Reports that differ from the baseline in at least one table. compareConfig later sorts this
	 * list and puts the baseline at index 0.
	 */
	List<ReportSource> changedReports = new ArrayList<ReportSource>();

	/**
	 * Maps a table name to its differing baseline columns. HashMap iteration order decides the
	 * order in which tables appear on the output sheets.
	 */
	Map<String, List<ColumnInfo>> changedTables = new HashMap<String, List<ColumnInfo>>();

	/**
	 * Loads every folder in files, compares each active-config table across all loaded reports,
	 * and writes the result workbook. Returns an empty map when files is null or empty. Returns
	 * null when no report differs, after writing a note on the index sheet. Otherwise it returns
	 * the same empty stat map once all sheets are written.
	 */
	public Map<String, Object> compareConfig(List<File> files) {
		this.reports.clear();
		this.changedReports.clear();

		this.indexRow = 1;
		Map<String, Object> stat = new HashMap<String, Object>();

		if (files == null || files.size() == 0)
			return stat;

		Set<String> tableNames = new HashSet<String>();
		// The active config becomes the baseline report. A null path makes displayName return the
		// baseline label and sorts the report first. Its table names are collected so that folders
		// can be filtered by them.
		if (this.activeConfig != null) {
			ReportSource r = new ReportSource();
			r.path = null;
			r.files = this.activeConfig.getFiles();
			r.context = new XdbContext();
			r.context.xdbResults = new XdbResults();
			r.context.xdbConfig = this.activeConfig;
			this.reports.add(r);

			for (WorkbookConfigLoader xlsConfig : r.context.xdbConfig.entries) {
				for (String table : xlsConfig.tables.keySet()) {
					tableNames.add(table);
				}
			}
		}

		for (File path : files) {
			if (!path.exists())
				continue;

			String rootPath = path.getAbsolutePath();

			List<String> xlsFiles = new ArrayList<String>();
			this.collectXlsxFiles(path, xlsFiles);
			ReportSource report = new ReportSource();
			report.path = path.getAbsolutePath();
			report.files = xlsFiles;

			// xls-hash.txt caches an SM3 hash of the folder's file list on its first line, then
			// one line per workbook in the form relative-path=TABLE1|TABLE2. newFile starts true
			// when the cache exists and turns false when its hash no longer matches, which forces
			// a rewrite.
			File sumFile = new File(path, "xls-hash.txt");
			boolean newFile = sumFile.exists();

			// Sorting makes the hash independent of listing order. Each line carries the path
			// relative to the folder, the size and the last-modified time, so adding, removing,
			// resizing or touching a workbook changes the hash.
			Collections.sort(xlsFiles);
			StringBuilder sb = new StringBuilder();
			for (String file : xlsFiles) {
				if (file.startsWith(rootPath)) {
					sb.append(file.substring(rootPath.length()));
				} else
					sb.append(file);
				sb.append(" ");
				File xls = new File(file);
				if (xls.exists()) {
					sb.append(xls.length());
					sb.append(" - ");
					sb.append(xls.lastModified());
				}

				sb.append("\n");
			}
			String hash = Sm3Utils.encrypt(sb.toString());
			if (newFile) {
				String text = IOHelper.readAllUtf8(sumFile.getAbsolutePath());
				String[] lines = StringUtils.split(text, "\r\n");
				// With a matching hash, workbooks whose cached tables include no baseline table
				// are dropped from the load list. If no cached line names a baseline table, the
				// whole folder is skipped without loading.
				if (lines.length > 0 && lines[0].equals(hash)) {
					boolean changed = false;
					for (int i = 1; i < lines.length; i++) {
						String line = lines[i];
						int pos = line.indexOf("=");
						if (pos == -1)
							continue;
						boolean cond = false;
						for (String name : StringUtils.split(line.substring(pos + 1), '|')) {
							if (tableNames.contains(name)) {
								cond = true;
							}
						}
						if (!cond) {
							String file = line.substring(0, pos);
							// Files are listed by absolute path, so the absolute form is removed
							// when that file exists; otherwise the cached relative text is tried.
							File xlsFile = new File(Path.combine(rootPath, file));
							if (xlsFile.exists()) {
								xlsFiles.remove(xlsFile.getAbsolutePath());
							} else {
								xlsFiles.remove(file);
							}
						}
						changed |= cond;
					}
					if (!changed) {
						continue;
					}
				} else
					newFile = false;
			}

			// Loads only the remaining workbooks. The folder's report is still added when the
			// cache matched and some files were dropped.
			report.loadContext();

			this.reports.add(report);
			// The cache is rewritten only when it was missing or stale; a matching cache is left
			// as it is.
			if (!newFile) {
				if (sumFile.exists())
					sumFile.delete();
				IOHelper.appendToFile(sumFile, hash + "\r\n");

				for (WorkbookConfigLoader xlsConfig : report.context.xdbConfig.entries) {
					String xlsPath = HttpUtility.toLocalPath(xlsConfig.getSourcePath());

					String name = xlsPath;
					if (name.startsWith(rootPath)) {
						name = name.substring(rootPath.length());
					}

					List<String> xlsTables = new ArrayList<String>();

					for (String xlsTable : xlsConfig.tables.keySet()) {
						if (!xlsTables.contains(xlsTable))
							xlsTables.add(xlsTable);
					}

					Collections.sort(xlsTables);
					String t = StringUtils.join(xlsTables.toArray(), '|');

					IOHelper.appendToFile(sumFile, name + "=" + t + "\r\n");
				}
			}
		}

		// Tables are taken from the active config, so it must be set by this point. Counters are
		// reset before each table because compareTable records per-table state.
		for (String table : activeConfig.getTableNames()) {
			for (ReportSource r : this.reports)
				r.resetCounts();
			this.compareTable(table);
		}

		if (this.changedReports.size() == 0) {
			buildWorkbook();
			Cell cell = writeCell(this.indexSheet, 2, 0, "无差异");
			return null;
		}

		// Sorted with compareReports, then the baseline is put first, so it is always the leftmost
		// block and the first reference for detectChange.
		Collections.sort(this.changedReports);
		this.changedReports.add(0, this.reports.get(0));

		buildWorkbook();

		// Row 1 is the caption row. Each table gets one header row, followed by one row per
		// differing column.
		int row = 1, col = 0;// 0-based row index.
		int rIndex;
		for (Map.Entry<String, List<ColumnInfo>> kv : this.changedTables.entrySet()) {
			String table = kv.getKey();

			List<ColumnInfo> cols = kv.getValue();
			if (cols == null || cols.size() == 0)
				continue;
			row++;
			int startRow = row;
			rIndex = -1;
			// Writes the table header in each report's block from its first config table with this
			// name; a report without the table leaves its block blank. The columns and tables set
			// here are read by the column loop and the index row below.
			for (ReportSource r : this.changedReports) {
				r.resetCounts();
				r.columns = r.columnsFor(table);
				r.tables = r.context.xdbConfig.getConfigTable(table);
				rIndex++;
				col = rIndex * COLUMN_SPAN;
				ConfigTable xTable = null;
				if (r.tables.size() > 0)
					xTable = r.tables.get(0);
				if (xTable != null) {
					Cell cell = writeCell(this.changeSheet, row, col + NAME_COL, xTable.getTableName());
					cell.setCellStyle(headerStyle);
					cell = writeCell(this.changeSheet, row, col + TYPE_COL, xTable.getTableComment());
					cell.setCellStyle(headerStyle);
					cell = writeCell(this.changeSheet, row, col + CONCEPT_COL, "");
					cell.setCellStyle(headerStyle);
					cell = writeCell(this.changeSheet, row, col + COMMENT_COL, xTable.getDumpExcelFileName());
					cell.setCellStyle(headerStyle);
				}
			}

			// change.
			for (ColumnInfo col1 : cols) {
				row++;

				col = 0;
				rIndex = -1;
				// Each row is compared left to right. prev is the nearest earlier report that has
				// the column, so a value turns yellow when it differs from that report, not
				// necessarily from the baseline. Example: a baseline VARCHAR(20), a second report
				// without the column and a third report with VARCHAR(50) give the third report a
				// yellow type cell and one type change.
				int count = changedReports.size();
				ColumnInfo prev = null; // column of the previous report that has it
				for (int x = 0; x < count; x++) {
					ReportSource r = changedReports.get(x);
					rIndex++;
					col = rIndex * COLUMN_SPAN;
					if (r.columns == null)
						continue;
					ColumnInfo col2 = r.columns.getColumn(col1.name);
					if (col2 == null)
						continue; // not exist.
					Cell cell = writeCell(this.changeSheet, row, col + NAME_COL, col2.name);
					// A column with no earlier holder in this row, outside the baseline block,
					// counts as added and is painted green.
					if (prev == null && x != 0) {
						cell.setCellStyle(newColumnStyle);
						r.addedCount++;
					}
					ChangeType t = detectChange(prev, col2, ChangeType.ColumnType);
					writeCell(this.changeSheet, row, col + TYPE_COL, col2.dataType, t);
					if (t != ChangeType.None)
						r.typeChangeCount++;
					t = detectChange(prev, col2, ChangeType.Concept);
					writeCell(this.changeSheet, row, col + CONCEPT_COL, col2.concept, t);
					if (t != ChangeType.None)
						r.conceptChangeCount++;
					t = detectChange(prev, col2, ChangeType.ColumnComment);
					cell = writeCell(this.changeSheet, row, col + COMMENT_COL, col2.comment, t);
					if (t != ChangeType.None)
						r.commentChangeCount++;
					if (col2.name.equals("SUITABLE_0081")) {
						int a = 2; // breakpoint anchor for debugging
					}
					// Only the first holder of the column in the row is checked against all other
					// changed reports. Its comment cell turns dark red when any of their
					// normalized comments differs.
					if (prev == null && hasCommentDifference(col2) && cell != null) {
						cell.setCellStyle(commentStyle);
					}
					prev = col2;
				}
			}
			indexRow++;

			// Column 1 starts as the table name and is overwritten with the table comment of each
			// report that has the table, so the last such report wins. Counts of zero stay blank
			// through the int overload of writeCell.
			Cell cell1 = writeCell(this.indexSheet, indexRow, 0, table);
			writeCell(this.indexSheet, indexRow, 1, table);
			boolean any = false;
			col = 0;
			rIndex = -1;
			for (ReportSource r : changedReports) {
				rIndex++;
				col = 2 + rIndex * COLUMN_SPAN;

				writeCell(this.indexSheet, indexRow, col + 0, r.addedCount);
				writeCell(this.indexSheet, indexRow, col + 1, r.typeChangeCount);
				writeCell(this.indexSheet, indexRow, col + 2, r.conceptChangeCount);
				writeCell(this.indexSheet, indexRow, col + 3, r.commentChangeCount);
				if (!any && r.tables.size() > 0) {
					writeCell(this.indexSheet, indexRow, 1, r.tables.get(0).getTableComment());
				}
			}

			// Links the index row to the table's header row on the change sheet. startRow is
			// 0-based, so one is added for A1 notation; startRow 2 gives cell A3.
			Hyperlink indexLink = creationHelper.createHyperlink(HyperlinkType.DOCUMENT);
			indexLink.setAddress("'跨报告类型检查（变更信息）'!A" + (startRow + 1));
			cell1.setHyperlink(indexLink);
		}

		writeColumnComments();
		return stat;
	}

	/**
	 * 判断字段列表中，某字段的注释是否与其他不同.
	 */
	private boolean hasCommentDifference(ColumnInfo col2) {
		// Starts at index 1, skipping the baseline at index 0. Reports without the table, or
		// without a column of the same name, are ignored, and the first normalized mismatch
		// returns true.
		String normComment = normalizeComment(col2.comment), 
			temp = null;
		ReportSource r;
		for(int x=1, n= this.changedReports.size(); x < n; x++){
			r = this.changedReports.get(x);
			if(r.columns==null)
				continue;
			ColumnInfo c = r.columns.getColumn(col2.name);
			if(c==null)
				continue;
			temp = normalizeComment(c.comment);
			if(!StringUtils.equals(normComment, temp))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the first config table with this name in the active config, or null when there is
	 * none.
	 */
	private ConfigTable firstConfigTable(String tableName) {
		List<ConfigTable> tables = this.activeConfig.getConfigTable(tableName);
		if (tables != null && tables.size() > 0)
			return tables.get(0);
		return null;
	}

	/**
	 * Searches every active-config table sharing the name and returns the first column with that
	 * column name, or null.
	 */
	private ConfigColumn findConfigColumn(String tableName, String columnName) {
		List<ConfigTable> tables = this.activeConfig.getConfigTable(tableName);
		if (tables != null) {
			for (ConfigTable table : tables) {
				ConfigColumn col = table.getColumn(columnName);
				if (col != null)
					return col;
			}
		}
		return null;
	}

	/**
	 * Fills the comment sheet with baseline columns whose comment appears in another report under
	 * a different column name. For each differing column with a non-empty comment and each changed
	 * report (baseline included), columns sharing that comment are looked up on both sides. A
	 * baseline column is written only when neither it nor any other baseline column with the same
	 * comment has a same-named match in the report. Example: baseline A and report column B, both
	 * commented X, with no A in the report, give X and A, then B with the report name and
	 * workbook.
	 */
	private void writeColumnComments() {
		// Row 1 is the caption row. When a table's first mismatch is written, a header row with
		// its name and its active-config table comment is added.
		int row = 1;
		ReportSource cmpReport = this.reports.get(0);
		for (Map.Entry<String, List<ColumnInfo>> kv : this.changedTables.entrySet()) {
			String table = kv.getKey();

			List<ColumnInfo> cols = kv.getValue();
			if (cols == null || cols.size() == 0)
				continue;
			ColumnList otherCols;
			Cell cell;
			List<ReportSource> reports = this.changedReports;
			ConfigTable xTable = this.firstConfigTable(table);
			boolean tableWritten = false;
			boolean first;
			int rIndex;
			ColumnList firstCols = cmpReport.columnsFor(table);
			ColumnInfo[] cc1, cc2;
			ConfigColumn cc, otherCc;
			for (ColumnInfo col1 : cols) {
				first = true;
				for (ReportSource r : reports) {
					otherCols = r.columnsFor(table);
					if (StringUtils.isEmpty(col1.comment))
						continue; // not compare.
					// The lookup includes the normalized form of the comment, so a comment
					// carrying the stripped marker still finds its plain counterpart.
					cc1 = firstCols.getColumnWithComment(col1.comment);
					cc2 = otherCols.getColumnWithComment(col1.comment);
					if (cc2.length == 0)
						continue; // column not found.
					for (ColumnInfo c11 : cc1) {
						boolean exists = false;
						for (ColumnInfo c22 : cc2) {
							if (StringUtils.equals(c11.name, c22.name)) {
								exists = true;
								break;
							}
						}
						if (!exists && cc1.length > 0) { // 查找其他匹配的元素
							for (ColumnInfo c11n : cc1) {
								if (c11n == c11)
									continue;
								for (ColumnInfo c22 : cc2) {
									if (StringUtils.equals(c11n.name, c22.name)) {
										exists = true;
										break;
									}
								}
							}
						}
						if (exists)
							continue;
						
						cc = findConfigColumn(table, c11.name);
						if (!tableWritten) {
							tableWritten = true;
							row++;
							cell = this.writeCell(this.commentSheet, row, NAME_COL, table);
							cell = this.writeCell(this.commentSheet, row, TYPE_COL, xTable.getTableComment());
						}

						int colIndex = 4;
						// The first mismatch for a column opens a new row with the baseline
						// column's dump file name, comment and name, and the report's first match
						// shares that row. Every further matching column, and every later
						// mismatch, adds a row filled only in columns 4-6.
						if (first) {
							first = false;
							row++;
							cell = this.writeCell(this.commentSheet, row, 1, cc.getConfigTable().getDumpExcelFileName());
							cell = this.writeCell(this.commentSheet, row, 2, c11.comment);
							cell = this.writeCell(this.commentSheet, row, 3, c11.name);
							rIndex = -1;
							for (ColumnInfo c2 : cc2) {
								// the first match shares the row of the base column
								if (++rIndex != 0)
									row++;
								otherCc = r.findConfigColumn(table, c2.name);
								cell = this.writeCell(this.commentSheet, row, colIndex, c2.name);
								cell = this.writeCell(this.commentSheet, row, colIndex+1, r.displayName());
								cell = this.writeCell(this.commentSheet, row, colIndex+2, otherCc.getConfigTable().getDumpExcelFileName());
							}
							continue;
						}

						for (ColumnInfo c2 : cc2) {
							row++;
							otherCc = r.findConfigColumn(table, c2.name);
							cell = this.writeCell(this.commentSheet, row, colIndex, c2.name);
							cell = this.writeCell(this.commentSheet, row, colIndex+1, r.displayName());
							cell = this.writeCell(this.commentSheet, row, colIndex+2, otherCc.getConfigTable().getDumpExcelFileName());
						}
					}
				}
			}
		}
	}

	/**
	 * (废弃), &#124;#去除.
	 */
	static String normalizeComment(String comment) {
		// Removes the literal （废弃） marker, applies CLRString.trimAll, then splits on '|'.
		// StringUtils.split merges adjacent separators, so empty segments vanish. Repeated
		// segments keep their first occurrence: "a|b|a" loses index 2 and becomes "a|b". A single
		// segment returns the cleaned text unchanged.
		comment = CLRString.trimAll(StringUtils.replace(comment, "（废弃）", ""));
		String[] ss = StringUtils.split(comment, '|');
		if (ss.length == 1) // 最常规情况.
			return comment;

		// Walks from the end, so removing ss[i] leaves the lower indices still to be checked
		// valid.
		for (int i = ss.length - 1; i > 0; i--) {
			for (int j = i - 1; j > -1; j--) {
				if (StringUtils.equals(ss[i], ss[j])) { // 去掉属性名有重复注释
					ss = ArrayUtil.removeAt(ss, i);
					break;
				}
			}
		}
		comment = StringUtils.join(ss, '|');

		return comment;
	}

	/**
	 * detectChange tests only ColumnType, Concept and ColumnComment; any other value yields None.
	 */
	enum ChangeType {
		None, ColumnType, Concept, ColumnComment, NewColumn;
	}

	/**
	 * Returns type when the two columns differ in the selected field, with comments compared after
	 * normalizeComment. A null column yields None, so the first holder of a column in a row is
	 * never flagged.
	 */
	private ChangeType detectChange(ColumnInfo col1, ColumnInfo col2, ChangeType type) {
		if (col1 == null || col2 == null || type == null)
			return ChangeType.None;
		boolean diff = false;
		switch (type) {
		case ColumnType:
			if (!StringUtils.equals(col1.dataType, col2.dataType)) {
				diff = true;
			}
			break;
		case Concept:
			if (!StringUtils.equals(col1.concept, col2.concept)) {
				diff = true;
			}
			break;
		case ColumnComment:
			if (!StringUtils.equals(normalizeComment(col1.comment), normalizeComment(col2.comment))) {
				diff = true;
			}
			break;
		default:
			break;
		}

		if (diff)
			return type;

		return ChangeType.None;
	}

	/**
	 * String cells written this way carry no change type, so their style stays whatever callers
	 * set before or after.
	 */
	private Cell writeCell(Sheet sheet, int row, int col, String value) {
		return writeCell(sheet, row, col, value, ChangeType.None);
	}

	/**
	 * Reuses an existing row and cell, so repeated writes overwrite in place.
	 */
	private Cell writeCell(Sheet sheet, int row, int col, int value) {
		Row r = sheet.getRow(row);
		if (r == null)
			r = sheet.createRow(row);
		Cell cell = r.getCell(col);
		if (cell == null)
			cell = r.createCell(col);
		if (value != 0) // zero counts stay blank
			cell.setCellValue(value);
		return cell;
	}

	/**
	 * Only a real change type applies the yellow style; None leaves the cell's style untouched so
	 * callers can set their own.
	 */
	private Cell writeCell(Sheet sheet, int row, int col, String value, ChangeType type) {
		Row r = sheet.getRow(row);
		if (r == null)
			r = sheet.createRow(row);
		Cell cell = r.getCell(col);
		if (cell == null)
			cell = r.createCell(col);
		cell.setCellValue(value);
		if (type != null && type != ChangeType.None)
			cell.setCellStyle(changeStyle);
		return cell;
	}

	/**
	 * Merged view of one column across every config table of the same name in a report. Its
	 * multi-valued fields hold sorted, distinct entries joined by '|'.
	 */
	static class ColumnInfo {
		String name;
		String comment;
		String dataType;
		String concept;

		@Override
		public String toString() {
			return name + " " + comment;
		}

		/**
		 * Adds a value to the joined set. Empty input is ignored, and a value already contained in
		 * the text is skipped. Example: concept "b" plus "a" becomes "a|b".
		 */
		void addConcept(String concept) {
			if (StringUtils.isEmpty(concept))
				return;

			if (this.concept == null)
				this.concept = concept;
			else if (!this.concept.contains(concept)) {
				String[] items = StringUtils.split(this.concept, '|');
				items = ArrayUtil.append(items, concept);

				List<String> temp = new ArrayList<String>(items.length);
				for (String s : items)
					temp.add(s);
				Collections.sort(temp);
				this.concept = StringUtils.join(temp, '|');
			}
		}

		void addComment(String comment) {
			if (StringUtils.isEmpty(comment))
				return;

			if (this.comment == null)
				this.comment = comment;
			else if (!this.comment.contains(comment)) {
				String[] items = StringUtils.split(this.comment, '|');
				items = ArrayUtil.append(items, comment);

				List<String> temp = new ArrayList<String>(items.length);
				for (String s : items)
					temp.add(s);
				Collections.sort(temp);
				this.comment = StringUtils.join(temp, '|');
			}
		}

		void addDataType(String type) {
			if (StringUtils.isEmpty(type))
				return;

			if (this.dataType == null)
				this.dataType = type;
			else if (!this.dataType.contains(type)) {
				String[] items = StringUtils.split(this.dataType, '|');
				items = ArrayUtil.append(items, type);

				List<String> temp = new ArrayList<String>(items.length);
				for (String s : items)
					temp.add(s);
				Collections.sort(temp);
				this.dataType = StringUtils.join(temp, '|');
			}
		}

		/**
		 * Equality and hash use the name only, which matches ColumnList's name-keyed lookups.
		 */
		@Override
		public int hashCode() {
			return this.name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ColumnInfo) {
				ColumnInfo col = (ColumnInfo) obj;
				return StringUtils.equals(this.name, col.name);
			}
			return false;
		}
	}

	/**
	 * ArrayList of columns with two lookups that add keeps in step: one by name, where a later
	 * duplicate replaces the earlier entry, and one by raw comment, holding an array of columns.
	 * Other ArrayList mutators do not update these maps.
	 */
	static class ColumnList extends ArrayList<ColumnInfo> {
		/**
		 * Shared empty fallback returned by columnsFor; nothing should be added to it.
		 */
		public final static ColumnList EMPTY = new ColumnList();
		public final static ColumnInfo[] EMPTY_COLS = new ColumnInfo[0];
		private static final long serialVersionUID = 1L;
		private Map<String, ColumnInfo> cached = new HashMap<String, ColumnInfo>();
		private Map<String, ColumnInfo[]> commentColumns = new HashMap<String, ColumnInfo[]>();

		/**
		 * Membership is checked by column name through the name map, not by scanning the list.
		 */
		@Override
		public boolean contains(Object obj) {
			ColumnInfo col = (ColumnInfo) obj;
			return cached.containsKey(col.name);
		}

		public boolean containsComment(Object obj) {
			ColumnInfo col = (ColumnInfo) obj;
			if (col.comment != null && commentColumns.containsKey(col.name))
				return true;
			return false;
		}

		public ColumnInfo getColumn(String name) {
			return cached.get(name);
		}

		/**
		 * Returns the columns under the raw comment, followed by those under its normalized form
		 * when that differs, and never returns null. Example: "x|x" normalizes to "x", so columns
		 * keyed by either text are returned.
		 */
		public ColumnInfo[] getColumnWithComment(String comment) {
			ColumnInfo[] cc = commentColumns.get(comment);

			String norm = XdbConfigTableCrossReportCmp.normalizeComment(comment);
			if (!StringUtils.equals(comment, norm)) {
				ColumnInfo[] cc2 = commentColumns.get(norm);
				if (cc2 == null)
					return cc == null ? EMPTY_COLS : cc;
				if (cc == null)
					return cc2 == null ? EMPTY_COLS : cc2;
				return ArrayUtil.append(cc, cc2);
			}

			return cc == null ? EMPTY_COLS : cc;
		}

		@Override
		public boolean add(ColumnInfo col) {
			if (super.add(col)) {
				this.cached.put(col.name, col);
				// Only the comment present at add time is indexed; comments merged in later
				// through addComment are not.
				String comment = col.comment;
				if (!StringUtils.isEmpty(comment)) {
					ColumnInfo[] cc = commentColumns.get(comment);
					if (cc == null)
						commentColumns.put(comment, new ColumnInfo[] { col });
					else
						commentColumns.put(comment, ArrayUtil.append(cc, col));
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * One loaded configuration source: the baseline when path is null, otherwise a report folder.
	 * The four counters hold the added and changed counts for the current table, columns and
	 * tables hold that table's data, and columnsByTable keeps columns for tables with differences.
	 */
	static class ReportSource implements Comparable {
		String label;
		boolean changed;
		int addedCount;
		int typeChangeCount;
		int conceptChangeCount;
		int commentChangeCount;
		String path;
		List<String> files;
		XdbContext context;
		ColumnList columns;
		List<ConfigTable> tables;
		Map<String, ColumnList> columnsByTable = new HashMap<String, ColumnList>();

		@Override
		public String toString() {
			return this.displayName();
		}

		void resetCounts() {
			this.changed = false;
			this.addedCount = 0;
			this.typeChangeCount = 0;
			this.conceptChangeCount = 0;
			this.commentChangeCount = 0;
		}

		/**
		 * Caches a label built from the backslash-separated path. Scanning segments from the
		 * deepest down to index 1, the first one starting with a listed report code becomes the
		 * name, and the first ten-character segment that parses as a date becomes the date. The
		 * label is the name followed by the date when present; without a code it is the last two
		 * segments joined by '/'.
		 */
		String displayName() {
			if (path == null)
				return "当前（比较基准）";
			if (label == null) {
				String[] ss = StringUtils.split(path, '\\');
				String name = null, date = null;
				for (int i = ss.length - 1; i > 0; i--) {
					String s = ss[i];
					if (name == null && (s.startsWith("GB") | s.startsWith("NB") || s.startsWith("NC") | s.startsWith("NG")
							| s.startsWith("NT") | s.startsWith("SK") | s.startsWith("NA") | s.startsWith("BG") || s.startsWith("SG")))
						name = s;
					else if (date == null && s.length() == 10 && Date.tryParseDate(s) != null)
						date = s;
				}
				if (name != null)
					label = name + (date != null ? " " + date : "");
				else
					label = ss[ss.length - 2] + "/" + ss[ss.length - 1];
			}
			return label;
		}

		/**
		 * Returns the columns stored for the table, or the shared empty list when this report had
		 * no differences in it.
		 */
		ColumnList columnsFor(String tableName) {
			ColumnList r = this.columnsByTable != null ? this.columnsByTable.get(tableName) : ColumnList.EMPTY;
			return r == null ? ColumnList.EMPTY : r;
		}

		ConfigColumn findConfigColumn(String tableName, String columnName) {
			List<ConfigTable> tables = this.context.xdbConfig.getConfigTable(tableName);
			if (tables != null) {
				for (ConfigTable table : tables) {
					ConfigColumn col = table.getColumn(columnName);
					if (col != null)
						return col;
				}
			}
			return null;
		}

		/**
		 * Builds input sources from the report's files, skipping paths that contain the folder
		 * name collectXlsxFiles also excludes, and loads them into a fresh context; later code
		 * reads context.xdbConfig from it.
		 */
		void loadContext() {
			List<InputSource> list = new ArrayList<InputSource>();
			for (String path : files) {
				if (path.contains("自测报告"))
					continue;
				list.add(new InputSource(path));
			}

			XdbContext context = new XdbContext();
			context.xdbResults = new XdbResults();
			context.inputSources = list.toArray(new InputSource[list.size()]);

			new XdbConfigLoader().loadConfig(context);
			this.context = context;
		}

		/**
		 * Merges the columns of every config table with this name into cols, skipping names that
		 * start with "__". The first occurrence keeps its comment and data type as found, and
		 * later duplicates add their concept, comment and data type to the merged sets. Also sets
		 * tables for this report.
		 */
		void collectColumns(final String tableName, final ColumnList cols) {
			this.tables = context.xdbConfig.getConfigTable(tableName);
			for (ConfigTable xTable : this.tables) {
				for (ConfigColumn col : xTable.getColumns()) {
					if (col.getColumnName().startsWith("__"))
						continue;

					ColumnInfo c = new ColumnInfo();
					c.name = col.getColumnName();
					c.comment = col.getColumnComment();
					c.dataType = col.getDataType();
					ColumnInfo oldCol = cols.getColumn(c.name);
					if (oldCol == null) {
						cols.add(c);
						c.addConcept(col.getConcept(true));
					} else {
						oldCol.addConcept(col.getConcept(true));
						oldCol.addComment(col.getColumnComment());
						oldCol.addDataType(col.getDataType());
					}
				}
			}
		}

		/**
		 * Puts the baseline first, then rewrites some report codes into digit strings to fix their
		 * relative order. When both labels have a name and a date, only the dates are compared,
		 * later first. A label with more space-separated parts comes first, and equal counts
		 * otherwise fall back to plain string order.
		 */
		public int compareReports(ReportSource other) {
			String s1 = this.displayName(), s2 = other.displayName();

			String n = "当前（比较基准）";
			if (n.equals(s1))
				return -1;
			if (n.equals(s2))
				return 1;

			s1 = StringUtils.replace(s1, "GB0101", "000000");
			s2 = StringUtils.replace(s2, "GB0101", "000000");
			s1 = StringUtils.replace(s1, "GB0301", "000001");
			s2 = StringUtils.replace(s2, "GB0301", "000001");
			s1 = StringUtils.replace(s1, "GB0501", "000004");
			s2 = StringUtils.replace(s2, "GB0501", "000004");
			s1 = StringUtils.replace(s1, "GB0701", "000004");
			s2 = StringUtils.replace(s2, "GB0701", "000004");

			String[] ss1 = StringUtils.split(s1, ' '), ss2 = StringUtils.split(s2, ' ');

			if (ss1.length == ss2.length && ss1.length == 2) { // newer dates first
				return -ss1[ss1.length - 1].compareTo(ss2[ss2.length - 1]);
			} else if (ss1.length != ss2.length) {
				return -(ss1.length - ss2.length);
			}
			return s1.compareTo(s2);
		}

		/**
		 * Raw Comparable, so the argument must be a ReportSource.
		 */
		public int compareTo(Object o) {
			return this.compareReports((ReportSource) o);
		}
	}

	/**
	 * Recursively gathers the absolute paths of .xlsx files, skipping the excluded folder and any
	 * child whose name contains Archive or Dev in any case. Office lock files starting with '~'
	 * and workbooks whose names contain the listed fixed phrases are left out.
	 */
	private void collectXlsxFiles(File path, List<String> list) {
		if (path.isDirectory()) {
			if (path.getName().equals("自测报告"))
				return;
			for (File child : path.listFiles()) {
				if (StringUtils.containsIgnoreCase(child.getName(), "Archive")
						|| StringUtils.containsIgnoreCase(child.getName(), "Dev"))
					continue;
				collectXlsxFiles(child, list);
			}
		}

		// Directories fall through to these checks and are dropped here unless their name ends
		// with .xlsx.
		if (!path.getName().endsWith(".xlsx"))
			return;
		if (path.getName().startsWith("~"))
			return;
		if (path.getName().contains("入库配置自测报告"))
			return;
		if (path.getName().contains("表更新日志"))
			return;
		if (path.getName().contains("临时公告类型编码"))
			return;
		if (path.getName().contains("影响分析报告"))
			return;
		if (path.getName().contains("详细修订日志"))
			return;
		if (path.getName().contains("上下文统计"))
			return;
		list.add(path.getAbsolutePath());
	}

	/**
	 * Loads every workbook under a fixed root folder and prints the source workbook of each
	 * XBRL_PROFIT_MERGE config table that has column PRME1000.
	 */
	public static void main(String[] args) {
		String rootConfigPath = "E:\\CoFiles\\Works\\CSharp\\NEEQ_WORD\\doc\\2.开发管理\\2.业务文档\\入库配置";

		XdbConfigTableCrossReportCmp cmp = new XdbConfigTableCrossReportCmp();

		List<String> list = new ArrayList<String>();
		cmp.collectXlsxFiles(new File(rootConfigPath), list);

		XdbConfigLoader loader = new XdbConfigLoader();
		XdbContext context = new XdbContext();
		InputSource[] sources = new InputSource[list.size()];
		for (int i = 0; i < list.size(); i++) {
			String path = list.get(i);
			sources[i] = new InputSource(path);
		}
		context.inputSources = sources;
		XdbConfig config = loader.loadConfigFromSources(context);

		List<ConfigTable> tables = config.getConfigTable("XBRL_PROFIT_MERGE");
		for (ConfigTable tbl : tables) {
			ConfigColumn col = tbl.getColumn("PRME1000");
			if (col != null) {
				System.out.println(tbl.configExcelFile);
			}
		}

		System.out.println("查找完毕");

	}

}
