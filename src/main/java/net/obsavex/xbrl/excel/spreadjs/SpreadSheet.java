/*
 * Adapts a JSON-serialisable spreadsheet model to the Apache POI Sheet interface. Cell content
 * sits in three SpreadData tables keyed by row index: the body, the column header and the row
 * header. The setValue-style writers create missing rows and cells and grow rowCount, columnCount
 * and the header counts so that they cover every index written. Comments are kept twice, as a list
 * that is serialised and as a map by CellAddress that is built lazily and patched on each update.
 * Many Sheet methods keep no state and return false, zero or null. Jackson's NON_DEFAULT omits any
 * property that equals its value on a freshly constructed instance.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.PaneInformation;
import org.apache.poi.ss.usermodel.AutoFilter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellRange;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SpreadSheet implements Sheet {
	/**
	 * Null on sheets built with the no-argument constructor until setWorkbook runs; setName,
	 * getIndex and getTag consult it.
	 */
	private SpreadWorkbook workbook;

	private List<SpreadRowProperties> rowProperties;

	private SheetDefaults defaults;

	public SheetDefaults getDefaults() {
		return this.defaults;
	}

	public void setDefaults(SheetDefaults defaults) {
		this.defaults = defaults;
	}

	/**
	 * The JSON property named rows maps to this per-row list, which is separate from the SpreadRow
	 * objects held in data and returned by getRow.
	 */
	public List<SpreadRowProperties> getRows() {
		return rowProperties;
	}

	public void setRows(List<SpreadRowProperties> rows) {
		this.rowProperties = rows;
	}

	/**
	 * Binds the owning workbook at creation so that renames can check for duplicate names and the
	 * index can be looked up live.
	 */
	SpreadSheet(SpreadWorkbook wb) {
		this.workbook = wb;
	}

	/**
	 * Leaves workbook null; getIndex and getTag then fall back to their stored values.
	 */
	public SpreadSheet() {
	}

	/**
	 * An empty or null name is reported as the text NULL, so callers never receive null here.
	 */
	public String getName() {
		if (StringUtils.isEmpty(this.sheetName)) {
			return "NULL";
		}
		return this.sheetName;
	}

	/**
	 * Raw name, possibly null; ignored by Jackson, so only the name property is written.
	 */
	@JsonIgnore
	public String getSheetName() {
		return this.sheetName;
	}

	public void setName(String value) {
		// Setting the current name again is a no-op, which also covers two nulls before the empty
		// check could throw.
		if (StringUtils.equals(value, this.sheetName)) {
			return;
		}
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("sheet name is null.");
		}
		// The duplicate check and cache reset run only on a rename; the first naming of a sheet
		// skips both, so it needs no workbook.
		if (!(StringUtils.isEmpty(this.sheetName))) {
			if (this.workbook.getSheet(value) != null)
				throw new IllegalArgumentException(
						new StringBuilder().append(value)
								.append(" sheet is already exists.").toString());
			this.sheetName = value;
			// invalidate the workbook's cached sheet lookup after a rename
			this.workbook.sheetCache = null;
		} else {
			this.sheetName = value;
		}
	}

	private String sheetName;
	/**
	 * Defaults to Office, and NON_DEFAULT leaves that value out of the JSON; setTheme reads the
	 * property through SpreadThemeDeserializer.
	 */
	private Object theme = "Office";

	public Object getTheme() {
		return this.theme;
	}

	@JsonDeserialize(using = SpreadThemeDeserializer.class)
	public void setTheme(Object theme) {
		this.theme = theme;
	}

	/**
	 * One past the highest body or row-header row written through the setters below, unless set
	 * directly.
	 */
	private int rowCount;

	public int getRowCount() {
		return this.rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	private int columnCount;

	public int getColumnCount() {
		return this.columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	private int activeRow;

	public int getActiveRow() {
		return this.activeRow;
	}

	public void setActiveRow(int activeRow) {
		this.activeRow = activeRow;
	}

	private int activeCol;

	public int getActiveCol() {
		return this.activeCol;
	}

	public void setActiveCol(int activeCol) {
		this.activeCol = activeCol;
	}

	private SpreadColumn[] columns;

	public SpreadColumn[] getColumns() {
		return this.columns;
	}

	public void setColumns(SpreadColumn[] columns) {
		this.columns = columns;
	}

	private int index;

	/**
	 * While attached, the live position in the workbook wins over the stored index, so setIndex
	 * only matters for a detached sheet.
	 */
	public int getIndex() {
		if (this.workbook != null)
			return this.workbook.indexOf(this);
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	private SpreadData data;

	/**
	 * Creates an empty table on first access, so callers never see null here; as a result any
	 * getter that goes through it never returns null either.
	 */
	public SpreadData getData() {
		if (this.data == null) {
			this.data = new SpreadData();
		}
		return this.data;
	}

	public void setData(SpreadData data) {
		this.data = data;
		// Gives the table a back-reference to this sheet; the header setters below do the same.
		if (data != null)
			data.sheet = this;
	}

	private SpreadData colHeaderData;

	public SpreadData getColHeaderData() {
		return colHeaderData;
	}

	public void setColHeaderData(SpreadData colHeaderData) {
		this.colHeaderData = colHeaderData;
		if (colHeaderData != null)
			colHeaderData.sheet = this;
	}

	private SpreadData rowHeaderData;

	public SpreadData getRowHeaderData() {
		return rowHeaderData;
	}

	public void setRowHeaderData(SpreadData rowHeaderData) {
		this.rowHeaderData = rowHeaderData;
		if (rowHeaderData != null)
			rowHeaderData.sheet = this;
	}

	public void addRow(SpreadRow row) {
		getData().addRow(row);
	}

	public void addColHeaderRow(SpreadRow row) {
		getColHeaderData().addRow(row);
	}

	/**
	 * Example on an empty sheet: setValue(4, 2, v) creates row 4 and its cell at column 2, then
	 * raises rowCount from 0 to 5 and columnCount from 0 to 3. Lower indexes leave the counts
	 * alone.
	 */
	public void setValue(int row, int col, Object value) {
		SpreadRow r = getData().getDataTable().get(row);
		if (r == null) {
			r = new SpreadRow(row);
			r._sheet = this;
			getData().addRow(r);
		}
		SpreadCell cell = r.get(col);
		if (cell == null) {
			cell = new SpreadCell();
		}
		// The put runs even when the cell already existed, which re-stores the same object under
		// the same column.
		r.put(col, cell);
		cell.setValue(value);

		if (this.rowCount <= row)
			this.rowCount = (row + 1);
		if (this.columnCount <= col)
			this.columnCount = (col + 1);
	}

	/**
	 * Writes into the column-header table, creating it if absent; it grows colHeaderRowCount
	 * rather than rowCount, while header columns share columnCount with the body.
	 */
	public void setColHeaderValue(int row, int col, Object value) {
		if (this.colHeaderData == null) {
			this.colHeaderData = new SpreadData();
		}
		SpreadRow r = this.colHeaderData.getDataTable().get(row);
		if (r == null) {
			r = new SpreadRow(row);
			this.colHeaderData.addRow(r);
		}
		SpreadCell cell = r.get(col);
		if (cell == null) {
			cell = new SpreadCell();
		}
		r.put(col, cell);
		cell.setValue(value);

		if (this.colHeaderRowCount <= row)
			this.colHeaderRowCount = (row + 1);
		if (this.columnCount <= col)
			this.columnCount = (col + 1);
	}

	/**
	 * Row-header cells share rowCount with the body but grow rowHeaderColCount. Example:
	 * setRowHeaderValue(9, 1, v) makes rowCount at least 10 and rowHeaderColCount at least 2.
	 */
	public void setRowHeaderValue(int row, int col, Object value) {
		if (this.rowHeaderData == null) {
			this.rowHeaderData = new SpreadData();
		}
		SpreadRow r = this.rowHeaderData.getDataTable().get(row);
		if (r == null) {
			r = new SpreadRow(row);
			this.rowHeaderData.addRow(r);
		}
		SpreadCell cell = r.get(col);
		if (cell == null) {
			cell = new SpreadCell();
		}
		r.put(col, cell);
		cell.setValue(value);

		if (this.rowCount <= row)
			this.rowCount = (row + 1);
		if (this.rowHeaderColCount <= col)
			this.rowHeaderColCount = (col + 1);
	}

	/**
	 * Starts at 1, and NON_DEFAULT omits the value 1 from JSON; colHeaderRowCount below behaves
	 * the same.
	 */
	private int rowHeaderColCount = 1;

	public int getRowHeaderColCount() {
		return this.rowHeaderColCount;
	}

	public void setRowHeaderColCount(int rowHeaderColCount) {
		this.rowHeaderColCount = rowHeaderColCount;
	}

	private int colHeaderRowCount = 1;

	public int getColHeaderRowCount() {
		return this.colHeaderRowCount;
	}

	public void setColHeaderRowCount(int colHeaderRowCount) {
		this.colHeaderRowCount = colHeaderRowCount;
	}

	/**
	 * Mirrors setValue but stores a formula; rowCount and columnCount grow in the same way.
	 */
	public void setFormula(int row, int col, String formula) {
		SpreadRow r = getData().getDataTable().get(row);
		if (r == null) {
			r = new SpreadRow(row);
			getData().addRow(r);
		}
		SpreadCell cell = r.get(col);
		if (cell == null) {
			cell = new SpreadCell();
		}
		r.put(col, cell);
		cell.setFormula(formula);

		if (this.rowCount <= row)
			this.rowCount = (row + 1);
		if (this.columnCount <= col)
			this.columnCount = (col + 1);
	}

	private List<SpreadSpan> spans;

	public List<SpreadSpan> getSpans() {
		return this.spans;
	}

	public void setSpans(List<SpreadSpan> spans) {
		this.spans = spans;
	}

	private SortedMap<Integer, SpreadSelection> selections;

	public SortedMap<Integer, SpreadSelection> getSelections() {
		return this.selections;
	}

	public void setSelections(SortedMap<Integer, SpreadSelection> selections) {
		this.selections = selections;
	}

	/**
	 * A null span or one whose isValid is false is dropped silently; the list is created only when
	 * something is added.
	 */
	public void addSpan(SpreadSpan span) {
		if ((span == null) || (!(span.isValid())))
			return;
		if (this.spans == null) {
			this.spans = new ArrayList<SpreadSpan>();
		}
		this.spans.add(span);
	}

	public void addSpan(int row, int rowCount, int col, int colCount) {
		// Negative start positions or counts of zero or less are ignored; for example addSpan(0,
		// 0, 1, 2) adds nothing because rowCount is 0.
		if ((row <= -1) || (col <= -1) || (colCount <= 0) || (rowCount <= 0))
			return;
		SpreadSpan span = new SpreadSpan();
		span.setRow(row);
		span.setRowCount(rowCount);
		span.setCol(col);
		span.setColCount(colCount);

		if (this.spans == null) {
			this.spans = new ArrayList<SpreadSpan>();
		}
		this.spans.add(span);
	}

	public SpreadRow getRow(int rowIndex) {
		return getData().getDataTable().get(rowIndex);
	}

	public SpreadRow getColHeaderRow(int rowIndex) {
		if (this.colHeaderData == null)
			return null;
		return getColHeaderData().getDataTable().get(rowIndex);
	}

	/**
	 * For each missing row in the range this adds an empty SpreadRow to the sheet, but it never
	 * creates cells: only cells that already exist are collected. On an empty sheet getCells(0, 0,
	 * 2, 3) adds rows 0 and 1 and returns an empty collection.
	 */
	public SpreadCells getCells(int row, int col, int rowCount, int colCount) {
		SpreadCells cells = new SpreadCells();
		for (int i = 0; i < rowCount; ++i) {
			SpreadRow r = getRow(row + i);
			if (r == null) {
				r = new SpreadRow(row + i);
				addRow(r);
			}
			for (int j = 0; j < colCount; ++j) {
				SpreadCell cell = r.get(col + j);
				if (cell != null)
					cells.add(cell);
			}
		}

		return cells;
	}

	public SpreadCell getCell(int rowIndex, int columnIndex) {
		return getCell(rowIndex, columnIndex, false);
	}

	public SpreadCell getColHeaderCell(int rowIndex, int columnIndex) {
		return getColHeaderCell(rowIndex, columnIndex, false);
	}

	/**
	 * With nullAsBlank true a missing row and cell are created and stored, so the result is never
	 * null; with false nothing is added and null marks an absent row or cell.
	 */
	public SpreadCell getCell(int rowIndex, int columnIndex,
			boolean nullAsBlank) {
		SpreadRow row = getRow(rowIndex);
		if ((row == null) && (nullAsBlank)) {
			row = new SpreadRow(rowIndex);
			addRow(row);
		}
		if (row != null) {
			SpreadCell cell = row.get(columnIndex);
			if (cell != null) {
				return cell;
			}
			if (nullAsBlank) {
				cell = new SpreadCell();
				row.put(Integer.valueOf(columnIndex), cell);
				return cell;
			}
		}
		return null;
	}

	public SpreadCell getColHeaderCell(int rowIndex, int columnIndex,
			boolean nullAsBlank) {
		SpreadRow row = getColHeaderRow(rowIndex);
		if ((row == null) && (nullAsBlank)) {
			// Creates the header table through setColHeaderData so that the new table gets its
			// sheet back-reference before the row is added.
			if (this.colHeaderData == null)
				setColHeaderData(new SpreadData());
			row = new SpreadRow(rowIndex);
			addColHeaderRow(row);
		}
		if (row != null) {
			SpreadCell cell = row.get(columnIndex);
			if (cell != null) {
				return cell;
			}
			if (nullAsBlank) {
				cell = new SpreadCell();
				row.put(Integer.valueOf(columnIndex), cell);
				return cell;
			}
		}
		return null;
	}

	/**
	 * There is no setter; callers change the returned map in place.
	 */
	private Map<String, Object> supportInfo = new HashMap<String, Object>();

	public Map<String, Object> getSupportInfo() {
		return this.supportInfo;
	}

	public boolean isAllowCellOverflow() {
		return this.allowCellOverflow;
	}

	public void setAllowCellOverflow(boolean value) {
		this.allowCellOverflow = value;
	}

	private boolean allowCellOverflow;

	/**
	 * Column visibility is not recorded: the setter keeps nothing and isColumnHidden reports
	 * false.
	 */
	public void setColumnHidden(int columnIndex, boolean hidden) {
	}

	public boolean isColumnHidden(int columnIndex) {
		return false;
	}

	public void setRightToLeft(boolean value) {
	}

	@JsonIgnore
	public boolean isRightToLeft() {
		return false;
	}

	/**
	 * The columns array grows to exactly columnIndex + 1 when needed. Example: with 3 slots,
	 * setColumnWidth(5, 80) copies slots 0 to 2 into a 6-slot array and stores a new column of
	 * size 80 in slot 5, leaving slots 3 and 4 null.
	 */
	public void setColumnWidth(int columnIndex, int width) {
		if (columns == null) {
			columns = new SpreadColumn[columnIndex + 1];
		} else if (columnIndex >= columns.length) {
			SpreadColumn[] nc = new SpreadColumn[columnIndex + 1];
			System.arraycopy(this.columns, 0, nc, 0, columns.length);
			columns = nc;
		}
		SpreadColumn column = this.columns[columnIndex];
		if (column == null) {
			column = new SpreadColumn();
			columns[columnIndex] = column;
		}
		column.setSize(width);
	}

	/**
	 * A sheet without columns, an empty slot or an index beyond the array returns 0.
	 */
	public int getColumnWidth(int columnIndex) {
		if (columns != null && columnIndex < columns.length) {
			SpreadColumn column = columns[columnIndex];
			return column == null ? 0 : column.getSize();
		}
		return 0;
	}

	public float getColumnWidthInPixels(int columnIndex) {
		return 0;
	}

	public void setDefaultColumnWidth(int width) {
	}

	@JsonIgnore
	public int getDefaultColumnWidth() {
		return 0;
	}

	@JsonIgnore
	public short getDefaultRowHeight() {
		return 0;
	}

	public float getDefaultRowHeightInPoints() {
		return 0;
	}

	public void setDefaultRowHeight(short height) {
	}

	public void setDefaultRowHeightInPoints(float height) {
	}

	public CellStyle getColumnStyle(int column) {
		return null;
	}

	/**
	 * The region is not stored and 0 is returned; merges are recorded only as spans, added through
	 * addSpan.
	 */
	public int addMergedRegion(CellRangeAddress region) {
		return 0;
	}

	public void setVerticallyCenter(boolean value) {
	}

	public void setHorizontallyCenter(boolean value) {
	}

	public boolean getHorizontallyCenter() {
		return false;
	}

	public boolean getVerticallyCenter() {
		return false;
	}

	public void removeMergedRegion(int index) {
	}

	/**
	 * Counts spans, so the index range of getMergedRegion is 0 to this count minus 1, in the order
	 * the spans were added.
	 */
	@JsonIgnore
	public int getNumMergedRegions() {
		if (spans != null)
			return spans.size();
		return 0;
	}

	/**
	 * Returns null; the count and indexed forms above and below read the spans instead.
	 */
	public List<CellRangeAddress> getMergedRegions() {
		return null;
	}

	/**
	 * Converts a span's first and last row and column into a POI range address.
	 */
	public CellRangeAddress getMergedRegion(int index) {
		SpreadSpan sp = spans.get(index);
		return new CellRangeAddress(sp.getFirstRow(), sp.getLastRow(),
				sp.getFirstColumn(), sp.getLastColumn());
	}

	@JsonIgnore
	public Iterator<Row> rowIterator() {
		return iterator();
	}

	/**
	 * Sets the back-reference before adding, as setValue does, so the row can reach its sheet once
	 * stored.
	 */
	public SpreadRow createRow(int firstRow) {
		SpreadRow row = new SpreadRow(firstRow);
		row._sheet = this;
		addRow(row);
		return row;
	}

	@JsonIgnore
	public int getLastRowNum() {
		// An empty sheet reports 0, the same as a sheet whose only row is 0;
		// getPhysicalNumberOfRows tells the two apart.
		return (getData().getDataTable().isEmpty() ? 0
				: getData().getDataTable().lastKey());
	}

	@JsonIgnore
	public int getFirstRowNum() {
		return (getData().getDataTable().isEmpty() ? 0
				: getData().getDataTable().firstKey());
	}

	@JsonIgnore
	public int getPhysicalNumberOfRows() {
		return getData().getDataTable().size();
	}

	/**
	 * Formula recalculation and the print and layout flags through setPrintGridlines keep no
	 * state: each setter discards its argument and each getter returns false.
	 */
	public void setForceFormulaRecalculation(boolean value) {
	}

	public boolean getForceFormulaRecalculation() {
		return false;
	}

	public void setAutobreaks(boolean value) {
	}

	public void setDisplayGuts(boolean value) {
	}

	public void setDisplayZeros(boolean value) {
	}

	public boolean isDisplayZeros() {
		return false;
	}

	public void setFitToPage(boolean value) {
	}

	public void setRowSumsBelow(boolean value) {
	}

	public void setRowSumsRight(boolean value) {
	}

	public boolean getAutobreaks() {
		return false;
	}

	public boolean getDisplayGuts() {
		return false;
	}

	public boolean getFitToPage() {
		return false;
	}

	public boolean getRowSumsBelow() {
		return false;
	}

	public boolean getRowSumsRight() {
		return false;
	}

	public boolean isPrintGridlines() {
		return false;
	}

	public void setPrintGridlines(boolean show) {
	}

	public PrintSetup getPrintSetup() {
		return null;
	}

	public Header getHeader() {
		return null;
	}

	public Footer getFooter() {
		return null;
	}

	public void setSelected(boolean value) {
	}

	public double getMargin(short margin) {
		return 0.0D;
	}

	public void setMargin(short margin, double size) {
	}

	@JsonIgnore
	public boolean getProtect() {
		// A null flag counts as unprotected. getIsProtected exposes the raw Boolean, so an unset
		// flag stays out of the JSON.
		return (this.protectFlag == null ? false : this.protectFlag
				.booleanValue());
	}

	public void protectSheet(String password) {
	}

	public boolean getScenarioProtect() {
		return false;
	}

	public void setZoom(int numerator, int denominator) {
	}

	public void setZoom(int scale) {
	}

	public short getTopRow() {
		return 0;
	}

	public short getLeftCol() {
		return 0;
	}

	public void showInPane(int toprow, int leftcol) {
	}

	@JsonIgnore
	public Iterator<Row> iterator() {
		// Iterates over a copy of the row values, so removeRow during iteration changes the table
		// without disturbing the iterator. Rows come in the data table's own order.
		return new ArrayList<Row>(getData().getDataTable().values())
				.iterator();
	}

	public void removeRow(Row row) {
		if (row == null) {
			return;
		}
		// Rows are removed by row number, and removing a number that is not present leaves the
		// table as it was.
		getData().getDataTable().remove(row.getRowNum());
	}

	public void shiftRows(int startRow, int endRow, int n) {
	}

	public void shiftRows(int startRow, int endRow, int n,
			boolean copyRowHeight, boolean resetOriginalRowHeight) {
	}

	public void createFreezePane(int colSplit, int rowSplit, int leftmostColumn,
			int topRow) {
	}

	public void createFreezePane(int colSplit, int rowSplit) {
	}

	public void createSplitPane(int xSplitPos, int ySplitPos, int leftmostColumn,
			int topRow, int activePane) {
	}

	public PaneInformation getPaneInformation() {
		return null;
	}

	public void setDisplayFormulas(boolean show) {
	}

	public boolean isDisplayFormulas() {
		return false;
	}

	public void setDisplayRowColHeadings(boolean show) {
	}

	public boolean isDisplayRowColHeadings() {
		return false;
	}

	public void setRowBreak(int row) {
	}

	public boolean isRowBroken(int row) {
		return false;
	}

	public void removeRowBreak(int row) {
	}

	public int[] getRowBreaks() {
		return null;
	}

	public int[] getColumnBreaks() {
		return null;
	}

	public void setColumnBreak(int column) {
	}

	public boolean isColumnBroken(int column) {
		return false;
	}

	public void removeColumnBreak(int column) {
	}

	public void setColumnGroupCollapsed(int columnNumber, boolean collapsed) {
	}

	public void groupColumn(int fromColumn, int toColumn) {
	}

	public void ungroupColumn(int fromColumn, int toColumn) {
	}

	public void groupRow(int fromRow, int toRow) {
	}

	public void ungroupRow(int fromRow, int toRow) {
	}

	public void setRowGroupCollapsed(int row, boolean collapse) {
	}

	public void setDefaultColumnStyle(int column, CellStyle style) {
	}

	public void autoSizeColumn(int column) {
	}

	public void autoSizeColumn(int column, boolean useMergedCells) {
	}

	public Comment getCellComment(int row, int column) {
		CellAddress ref = new CellAddress(row, column);
		// The call builds the lookup map from the comment list if needed; the field is read only
		// after that.
		if (getCellComments() != null)
			return this.cellCommentMap.get(ref);
		return null;
	}

	public Comment getCellComment(CellAddress ref) {
		if ((getCellComments() != null) && (ref != null))
			return this.cellCommentMap.get(ref);
		return null;
	}

	public Drawing getDrawingPatriarch() {
		return null;
	}

	public Drawing createDrawingPatriarch() {
		return null;
	}

	@Override
	@JsonIgnore
	public SpreadWorkbook getWorkbook() {
		return this.workbook;
	}

	public void setWorkbook(SpreadWorkbook workbook) {
		this.workbook = workbook;
	}

	public boolean isSelected() {
		return false;
	}

	public CellRange<? extends Cell> setArrayFormula(String formula,
			CellRangeAddress range) {
		return null;
	}

	public CellRange<? extends Cell> removeArrayFormula(Cell cell) {
		return null;
	}

	public DataValidationHelper getDataValidationHelper() {
		return null;
	}

	public List<? extends DataValidation> getDataValidations() {
		return null;
	}

	public void addValidationData(DataValidation dataValidation) {
	}

	public AutoFilter setAutoFilter(CellRangeAddress range) {
		return null;
	}

	public SheetConditionalFormatting getSheetConditionalFormatting() {
		return null;
	}

	public CellRangeAddress getRepeatingRows() {
		return null;
	}

	public CellRangeAddress getRepeatingColumns() {
		return null;
	}

	public void setRepeatingRows(CellRangeAddress rowRangeRef) {
	}

	public void setRepeatingColumns(CellRangeAddress columnRangeRef) {
	}

	public int getColumnOutlineLevel(int columnIndex) {
		return 0;
	}

	public Hyperlink getHyperlink(int row, int column) {
		return null;
	}

	public List<? extends Hyperlink> getHyperlinkList() {
		return null;
	}

	public CellAddress getActiveCell() {
		return null;
	}

	public void setActiveCell(CellAddress address) {
	}

	/**
	 * Any nonzero visibility reads as FALSE, and visible sheets yield null, which NON_DEFAULT
	 * leaves out of the JSON.
	 */
	public Boolean getVisible() {
		return ((this.visibility == 0) ? null : (Boolean.FALSE));
	}

	public void setVisible(Boolean visible) {
		// Null and true both mean visible and store 0; false stores 1.
		this.visibility = (((visible == null) || (visible.booleanValue())) ? 0
				: 1);
	}

	@JsonIgnore
	public void setHidden(int hidden) {
		// Stores the given number as is. Example: setHidden(2) makes getVisible return FALSE, and
		// setVisible(true) later resets it to 0.
		this.visibility = hidden;
	}

	private int visibility;

	public Boolean getIsProtected() {
		return this.protectFlag;
	}

	public void setIsProtected(Boolean protect) {
		this.protectFlag = protect;
	}

	private Boolean protectFlag;

	public ProtectionOption getProtectionOption() {
		// Calling the getter creates a default option object, so from then on the sheet always
		// holds and serialises one.
		if (this.protectionOption == null) {
			this.protectionOption = new ProtectionOption();
		}
		return this.protectionOption;
	}

	public void setProtectionOption(ProtectionOption protectionOption) {
		this.protectionOption = protectionOption;
	}

	private ProtectionOption protectionOption;
	private int frozenRowCount;

	public int getFrozenRowCount() {
		return this.frozenRowCount;
	}

	public void setFrozenRowCount(int value) {
		this.frozenRowCount = value;
	}

	private int frozenColCount;

	public int getFrozenColCount() {
		return this.frozenColCount;
	}

	public void setFrozenColCount(int value) {
		this.frozenColCount = value;
	}

	private Object tag;

	public Object getTag() {
		// Computed once from the workbook position as a 1-based number and then kept; a sheet at
		// index 0 gets tag 1. A later reorder does not change a cached tag, and a detached sheet
		// keeps a null tag.
		if (this.tag == null && this.workbook != null) {
			int idx = this.workbook.indexOf(this);
			if (idx != -1) {
				tag = idx + 1;
			}
		}
		return this.tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	private List<SpreadComment> comments;

	public List<SpreadComment> getComments() {
		return this.comments;
	}

	public void setComments(List<SpreadComment> comments) {
		this.comments = comments;
		// The lookup map is rebuilt only when it has already been built; otherwise it stays null
		// and getCellComments builds it on first use. A later comment at the same address replaces
		// an earlier one in the map.
		if (this.cellCommentMap != null) {
			this.cellCommentMap = new HashMap<CellAddress, SpreadComment>();
			for (SpreadComment cm : this.comments) {
				this.cellCommentMap.put(
						new CellAddress(cm.getRow(), cm.getColumn()), cm);
			}
		}
	}

	private Map<CellAddress, SpreadComment> cellCommentMap;

	@JsonIgnore
	public Map<CellAddress, ? extends Comment> getCellComments() {
		// Built lazily from the list on first call, keyed by each comment's row and column; with
		// no list the result is null.
		if ((this.cellCommentMap == null) && (this.comments != null)) {
			this.cellCommentMap = new HashMap<CellAddress, SpreadComment>();
			for (SpreadComment cm : this.comments)
				this.cellCommentMap.put(
						new CellAddress(cm.getRow(), cm.getColumn()), cm);
		}
		return this.cellCommentMap;
	}

	public void setCellComment(CellAddress addr, SpreadComment comment) {
		// The first call allocates both the list and the map, even when the arguments turn out to
		// be null.
		if (this.comments == null) {
			this.comments = new ArrayList<SpreadComment>();
			this.cellCommentMap = new HashMap<CellAddress, SpreadComment>();
		}
		if ((addr == null) || (comment == null))
			return;
		// Going through getCellComment makes sure the map exists before it is changed. Any
		// previous comment at the address is removed from both the list and the map, so each
		// address keeps at most one comment.
		SpreadComment old = (SpreadComment) getCellComment(addr);
		if (old != null) {
			this.comments.remove(old);
			this.cellCommentMap.remove(addr);
		}
		this.comments.add(comment);
		this.cellCommentMap.put(addr, comment);
	}

	private boolean displayGridlines;

	/**
	 * Ignored by Jackson, so the gridline object carries this setting in JSON. Setting it forces
	 * the horizontal and vertical gridlines to the same value, creating the options object if
	 * absent.
	 */
	@JsonIgnore
	public void setDisplayGridlines(boolean show) {
		displayGridlines = show;
		if (this.gridline == null)
			gridline = new GridlineOptions();
		gridline.setShowHorizontalGridline(displayGridlines);
		gridline.setShowVerticalGridline(displayGridlines);
	}

	@JsonIgnore
	public boolean isDisplayGridlines() {
		return displayGridlines;
	}

	private GridlineOptions gridline = null;

	public GridlineOptions getGridline() {
		return gridline;
	}

	public void setGridline(GridlineOptions gridLineOptions) {
		this.gridline = gridLineOptions;
		// The flag becomes true when either direction is shown; for example, horizontal on and
		// vertical off gives true. A null argument leaves the flag unchanged.
		if (gridLineOptions != null) {
			displayGridlines = (gridLineOptions.getShowHorizontalGridline() || gridLineOptions
					.getShowVerticalGridline());
		}
	}

	/**
	 * Delegates to addMergedRegion, which stores nothing, and returns 0 in the same way.
	 */
	public int addMergedRegionUnsafe(CellRangeAddress region) {
		this.addMergedRegion(region);
		return 0;
	}

	public void validateMergedRegions() {
	}

	public void removeMergedRegions(Collection<Integer> indices) {
	}

	public boolean isPrintRowAndColumnHeadings() {
		return false;
	}

	public void setPrintRowAndColumnHeadings(boolean show) {
	}

	public Hyperlink getHyperlink(CellAddress addr) {
		return null;
	}
}
