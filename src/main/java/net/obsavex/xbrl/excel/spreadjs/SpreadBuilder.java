/*
 * Converts one Apache POI sheet into a SpreadSheet model: values or formulas, row heights, column
 * widths, merged spans, cell styles, borders, workbook names and single-cell data validations.
 * build is the entry point and runs fixed passes in order. fillSheetData creates rows, cells and
 * columns and records the last row and column in a FormatContext. applySpansAndCells then adds
 * merges and styles each cell, interning equal styles through the context's style cache. Names and
 * validators follow, then trailing empty rows can be trimmed. namedStyleMap is refilled at the end
 * of each build, and processNameInfo and saveDecimals resolve string style references through it,
 * so they are meant to run after build on the same instance.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.html.ExcelColor;
import net.obsavex.xbrl.excel.html.WriteOption;
import net.obsavex.xbrl.excel.spreadjs.validator.SpreadDataValidator;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ControlType;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint.ValidationType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPane;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetView;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetViews;

/**
 * Holds per-instance state that persists across calls: the named-style lookup, a DataFormatter and
 * the three-section format cache. A single builder therefore carries results from one build into
 * the next.
 */
public class SpreadBuilder {
	private Map<String, SpreadStyle> namedStyleMap = new HashMap<String, SpreadStyle>();
	/**
	 * Used by readCellText to render numeric cells as text through each cell's own Excel data
	 * format.
	 */
	private DataFormatter formatter = new DataFormatter();

	/**
	 * Formula evaluator that never recalculates. The two evaluateFormulaCell variants return the
	 * cell's cached result type, so DataFormatter formats formula cells from their cached values.
	 * All notification and setup methods do nothing.
	 */
	private static final FormulaEvaluator NO_OP_FORMULA_EVALUATOR = new FormulaEvaluator() {
		@Override
		public CellType evaluateFormulaCellEnum(Cell cell) {
			return cell.getCachedFormulaResultTypeEnum();
		}

		@Override
		public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {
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

		// evaluate and evaluateInCell return null. Only the cached-type methods above give
		// DataFormatter anything to work with.
		@Override
		public CellValue evaluate(Cell cell) {
			return null;
		}

		@Override
		public void clearAllCachedResultValues() {
		}

		@Override
		public Cell evaluateInCell(Cell cell) {
			return null;
		}
	};

	/**
	 * Edge selectors that applyBorder passes down and applyBorderSide matches in its switches.
	 * They must stay distinct and non-zero, because applyBorderSide treats an edge of 0 as "use
	 * sjsEdge".
	 */
	static final int TOP = 8;
	static final int LEFT = 7;
	static final int BOTTOM = 9;
	static final int RIGHT = 10;
	/**
	 * Border width ranks from toBorderWidth. They are compared to keep the widest border per row
	 * and column; THICK and DOUBLE rank as WIDTH_MEDIUM + WIDTH_THIN = 3.
	 */
	static final int WIDTH_NONE = 0;
	static final int WIDTH_THIN = 1;
	static final int WIDTH_MEDIUM = 2;

	/**
	 * 创建SpreadSheet
	 * 
	 * @param options
	 * @return
	 */
	public SpreadSheet build(BuildOptions options) {
		SpreadWorkbook book = options.getBook();
		Sheet sheet = options.getSheet();

		// Overflow and row/column resizing are allowed on every converted sheet. Protection is
		// switched on further down, and only when the options ask for it.
		SpreadSheet spreadSheet = book.createSheet();
		spreadSheet.setAllowCellOverflow(true);
		spreadSheet.getProtectionOption().setAllowResizeColumns(true);
		spreadSheet.getProtectionOption().setAllowResizeRows(true);
		spreadSheet.setDisplayGridlines(sheet.isDisplayGridlines());

		if (sheet instanceof XSSFSheet) {
			try {
				CTSheetViews sheetViews = ((XSSFSheet) sheet).getCTWorksheet().getSheetViews();
				// A missing sheetViews element counts as zero views, which leaves the frozen
				// counts untouched. Only the last view's pane is read, and its xSplit/ySplit are
				// truncated to int to become frozen column and row counts.
				int size = sheetViews == null ? 0 : sheetViews.sizeOfSheetViewArray();
				if (size > 0) {
					CTSheetView ctSheetView = sheetViews.getSheetViewArray(size - 1);
					CTPane pane = ctSheetView.getPane();
					if (pane != null) {
						int colSplit = (int) pane.getXSplit();
						int rowSplit = (int) pane.getYSplit();
						spreadSheet.setFrozenColCount(colSplit);
						spreadSheet.setFrozenRowCount(rowSplit);
					}
				}
			} catch (Throwable ex) {
				// Any failure while reading the pane is printed and swallowed, so the conversion
				// goes on without frozen panes.
				ex.printStackTrace();
			}
		}

		final FormatContext context = new FormatContext();

		// copy existing named styles
		if (book.getNamedStyles() != null) {
			for (SpreadStyle namedStyle : book.getNamedStyles()) {
				// Each existing named style maps to itself. A cell style equal to one of them then
				// reuses that instance instead of getting a new xf name, and these entries count
				// toward the cache size that numbers new xf names.
				context.styleCache.put(namedStyle, namedStyle);
			}
		}

		context.setProtectSheet(options.isProtectSheet());
		// Mapping entries for cells to unlock. applyCellFormat looks each POI cell up in them
		// through context.getMapInfo.
		context.setMapInfos(options.getUnlockedCells());
		context.setWorkbook(sheet.getWorkbook());
		context.setSheet(sheet);
		context.writeOptions = WriteOption.WH_DEFAULTS.clone();
		context.activeTable = spreadSheet;

		if (options.isProtectSheet()) {
			spreadSheet.setIsProtected(true);
		}

		// PASS1: transfer values and formulas from workbook to sheet
		fillSheetData(context, spreadSheet, options.isUseFormula());

		// fillSheetData has already set lastRowIndex, lastColumnIndex and the column array.
		// applySpansAndCells reads all three, so the data pass must stay ahead of the formatting
		// pass.
		context.activeTable = spreadSheet;

		// PASS2: compute the last data column & row, and the start data column & row
		computeDataBounds(context);

		// PASS3: apply spans and cell format
		applySpansAndCells(context);

		// 恢复已有的NamedStyles
		book.setNamedStyles(new ArrayList<SpreadStyle>(context.styleCache.values()));

		// 拷贝Excel的name信息
		copyNamedRanges(context, spreadSheet, options);

		// Trimming runs after names are copied, because hasNameOnRow checks the workbook's names
		// to keep any row where a name starts.
		if (options.isTrimTailEmptyRows()) {
			trimTailEmptyRows(spreadSheet);
		}

		// namedStyleMap is rebuilt from the book's named styles, which were just replaced by the
		// style cache contents. It must be filled before applyValidators, which resolves string
		// style references through it.
		namedStyleMap.clear();
		if (book.getNamedStyles() != null) {
			for (SpreadStyle namedStyle : book.getNamedStyles()) {
				namedStyleMap.put(namedStyle.getName(), namedStyle);
			}
		}
		// Validators go last, so they attach to the final, deduplicated cell styles.
		applyValidators(context);
		return spreadSheet;
	}

	/**
	 * 将Excel中的Name拷贝到SpreadSheet(作为属性存在)
	 * 
	 * @param context
	 * @param spreadSheet
	 * @param option
	 */
	private void copyNamedRanges(FormatContext context, SpreadSheet spreadSheet, BuildOptions option) {
		Sheet poiSheet = context.sheet;
		Workbook poiWorkbook = context.getWorkbook();
		SpreadWorkbook spreadWorkbook = spreadSheet.getWorkbook();
		String sheetName = poiSheet.getSheetName();
		// The copied names are scoped by this sheet's position in the target workbook, not by its
		// POI index.
		int sheetIndex = spreadWorkbook.getSheetIndex(spreadSheet);

		// 子板块名称
		if (option.namesBySheet != null) {
			// When a per-sheet name map is supplied, it replaces the workbook scan entirely. Only
			// names listed under this sheet's name are copied, and the method returns even when
			// the map has no list for the sheet.
			List<Name> sheetBoxNameList = option.namesBySheet.get(sheetName);
			if (sheetBoxNameList != null) {
				for (Name excelName : sheetBoxNameList) {
					try {
						// A name whose copy throws IllegalArgumentException is skipped silently,
						// and the remaining names are still copied.
						Name createName = spreadWorkbook.createName();
						createName.setNameName(excelName.getNameName());
						createName.setRefersToFormula(excelName.getRefersToFormula());
						createName.setSheetIndex(sheetIndex);
					} catch (IllegalArgumentException ex) {
					}
				}
			}
			return;
		}

		// 工作簿名称
		if (poiWorkbook.getNumberOfNames() > 0) {
			// The fallback path scans every workbook name, copying a name only when POI reports
			// this sheet's name for it.
			int namedCount = poiWorkbook.getNumberOfNames();
			for (int i = 0; i < namedCount; i++) {
				Name nameItem = poiWorkbook.getNameAt(i);
				try {
					// Names scoped to this sheet, and workbook-global names whose reference lies on
					// it (POI gives them that sheet's name), are copied as names of this sheet.
					if (StringUtils.equals(sheetName, nameItem.getSheetName())) {
						Name createName = spreadWorkbook.createName();
						createName.setNameName(nameItem.getNameName());
						createName.setRefersToFormula(nameItem.getRefersToFormula());
						createName.setSheetIndex(sheetIndex);
					}
				} catch (IllegalArgumentException ex) {
				}
			}
			return;
		}
	}

	@SuppressWarnings({ "unchecked" })
	private boolean hasNameOnRow(SpreadSheet sheet, SpreadRow spreadRow) {
		// Returns false as soon as any workbook name starts on this row, and true otherwise,
		// including when the workbook has no names. trimTailEmptyRows removes an empty row only on
		// true.
		List<NameInfo> nameList = sheet.getWorkbook().getNames();
		if (CollectionUtils.isNotEmpty(nameList)) {
			for (NameInfo item : nameList) {
				if (item.getFirstRow() == spreadRow.getRowNum()) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	private void trimTailEmptyRows(SpreadSheet spreadSheet) {
		// Walks upward from the last row and stops at the first row that is non-empty or has a
		// name starting on it. A missing row only caps the row count at i + 1 and the walk goes
		// on. An empty row is removed from the data table and the count is capped at i + 1 in the
		// same way.
		for (int i = spreadSheet.getRowCount() - 1; i > -1; --i) {
			SpreadRow row = spreadSheet.getRow(i);
			if (row == null) {
				if (spreadSheet.getRowCount() > (i + 1)) {
					spreadSheet.setRowCount(i + 1);
				}
				continue;
			}
			if (row.isEmptyRow() && hasNameOnRow(spreadSheet, row)) {
				spreadSheet.getData().getDataTable().remove(i);
				int rowCount = spreadSheet.getRowCount();
				if (rowCount > (i + 1)) {
					spreadSheet.setRowCount(i + 1);
				}
			} else {
				break;
			}
		}
		if (spreadSheet.getRows() == null) {
			return;
		}

		// Row-height entries exist only when fillSheetData found non-default heights. Entries past
		// the final row count are dropped from the end so the list matches the trimmed rows.
		int headerRowCount = spreadSheet.getRowCount();
		if (headerRowCount < spreadSheet.getRows().size()) {
			for (int i = spreadSheet.getRows().size() - 1; i >= headerRowCount; --i) {
				spreadSheet.getRows().remove(i);
			}
		}
	}

	/**
	 * Sets the SpreadCell value and returns the displayed text. Formula cells are read by their
	 * cached result type. Blank, error and other types return null and leave the value untouched.
	 */
	private String readCellText(Cell cell, SpreadCell spreadCell) {

		int type;
		type = cell.getCellType();

		if (type == CellType.FORMULA.getCode()) {
			type = cell.getCachedFormulaResultType();
		}

		if (type == CellType.STRING.getCode()) {
			String text = cell.getRichStringCellValue().getString();
			spreadCell.setValue(text);
			return text;
		} else if (type == CellType.NUMERIC.getCode()) {
			String text = null;
			try {
				// The formatted text is parsed back to a double so the cell keeps a number. Text
				// the parser rejects, such as "1,234.50" or "12%", is stored as the string
				// instead.
				text = formatter.formatCellValue(cell, NO_OP_FORMULA_EVALUATOR);

				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					Date dateCellValue = cell.getDateCellValue();
					// Date-formatted numbers become ISO-style text: a cell showing 3/15 of some
					// year is stored as "yyyy-MM-dd" text, not as a serial number.
					text = new SimpleDateFormat("yyyy-MM-dd").format(dateCellValue);
					spreadCell.setValue(text);
				} else {
					try {
						spreadCell.setValue(Double.parseDouble(text));
					} catch (NumberFormatException ex) {
						spreadCell.setValue(text);
					}
				}
			} catch (Exception e) {
				// If formatting throws, the raw double is returned as text, and the cell value may
				// stay unset.
				text = String.valueOf(cell.getNumericCellValue());
			}
			return text;
		} else if (type == CellType.BOOLEAN.getCode()) {
			// Booleans are stored and returned as "TRUE" or "FALSE".
			String text = String.valueOf(cell.getBooleanCellValue()).toUpperCase();
			spreadCell.setValue(text);
			return text;
		}
		return null;
	}

	/**
	 * Look through all the poiSheet's validators, if any, and create a Map with key=rowNum:colNum
	 * and value={@link DataValidation} containing constraints. Only validations that have a single cell
	 * region and non-list constraints will be processed.
	 *
	 * @param poiSheet
	 * @return Map of cell rows and columns to data validations, or an empty Map if none
	 */
	private Map<String, DataValidation> getDataValidationMap(Sheet poiSheet) {
		// Keys are "row:column", 0-based. A validation on B3 is keyed "2:1", which is the same
		// format applyValidators builds for lookup. When two validations cover the same cell, the
		// later one wins.
		Map<String, DataValidation> cellValidatorMap = new HashMap<String, DataValidation>();
		List<? extends DataValidation> dataValidationList = poiSheet.getDataValidations();
		if (dataValidationList == null) {
			return cellValidatorMap;
		}
		for (DataValidation dataValidation : dataValidationList) {
			// Validations with several ranges, and list validations, are skipped.
			if (dataValidation.getRegions() != null && dataValidation.getRegions().countRanges() == 1) {
				if (dataValidation.getValidationConstraint().getValidationType() == ValidationType.LIST) {
					continue;
				}
				CellRangeAddressList regions = dataValidation.getRegions();
				CellRangeAddressBase range = regions.getCellRangeAddress(0);
				// 确保范围内为一个Cell
				if (range.getFirstColumn() == range.getLastColumn() && range.getFirstRow() == range.getLastRow()) {
					String key = String.valueOf(range.getFirstRow()) + ":" + String.valueOf(range.getFirstColumn());
					cellValidatorMap.put(key, dataValidation);
				}
			}
		}

		return cellValidatorMap;
	}

	/**
	 * Transfer data from POI workbook to SpreadJS workbook
	 *
	 * @param context
	 * @param spreadSheet
	 * @param includeFormulas true of formulas on cells should be transferred, false to just
	 *           transfer cached formula values only.
	 */
	private void fillSheetData(FormatContext context, SpreadSheet spreadSheet, boolean includeFormulas) {
		Sheet poiSheet = context.sheet;

		spreadSheet.setName(poiSheet.getSheetName());
		// One SpreadRow is created for every index up to POI's last row number, including indexes
		// with no POI row, so row indexes match between the two models.
		int maxRowNum = poiSheet.getLastRowNum() + 1;
		short maxColumnNum = 0;
		int lastRowWithData = 0;
		boolean hasRowsWithNonStandardHeights = false;
		float defaultHeight = poiSheet.getDefaultRowHeightInPoints();
		new SheetDefaults().setRowHeight(OfficeMeasure.pointToPx(defaultHeight));
		List<SpreadRowProperties> rows = new ArrayList<SpreadRowProperties>();
		for (int i = 0; i < maxRowNum; i++) {
			SpreadRow spreadRow = new SpreadRow(i);
			spreadSheet.addRow(spreadRow);
			// A missing POI row still adds an empty properties entry in the else branch, which
			// keeps the height list aligned with the row indexes.
			Row poiRow = poiSheet.getRow(i);
			if (poiRow != null) {
				float rowHeight = poiRow.getHeightInPoints();

				if (rowHeight != defaultHeight) {
					hasRowsWithNonStandardHeights = true;
				}

				SpreadRowProperties rowProperties = new SpreadRowProperties();
				rowProperties.setSize(OfficeMeasure.pointToPx(rowHeight));
				rows.add(rowProperties);
				lastRowWithData = i;
				// getLastCellNum is one past the last cell index, so it equals the column count
				// for this row. For a row without cells it is -1: the cell loop then does not run
				// and the maximum is not raised.
				short lastColumnNum = poiRow.getLastCellNum();

				if (lastColumnNum > maxColumnNum) {
					maxColumnNum = lastColumnNum;
				}

				// Every column up to the row's last cell gets a SpreadCell, even where the POI
				// cell is null. applyCellFormat later styles those from the column style.
				for (int j = 0; j < lastColumnNum; j++) {
					Cell cell = poiRow.getCell(j);

					SpreadCell spreadCell = new SpreadCell();

					// With formulas enabled, a formula cell carries only its formula and no cached
					// value. Otherwise the value comes from RangeUtils.getValue and is set only
					// when non-null.
					if (includeFormulas && cell != null && cell.getCellType() == CellType.FORMULA.getCode()) {
						String formula = cell.getCellFormula();

						if (!StringUtils.isEmpty(formula)) {
							spreadCell.setFormula(formula);
						}
					} else {
						Object cellValue = RangeUtils.getValue(cell);
						if (cellValue != null) {
							spreadCell.setValue(cellValue);
						}
					}

					spreadRow.setCell(j, spreadCell);
				}
			} else {
				rows.add(new SpreadRowProperties());
			}
		}

		// The last column index is the widest row's count minus one, so it is -1 when no row has
		// cells. lastRowIndex is the last index with a POI row, or 0 when there is none.
		context.lastColumnIndex = maxColumnNum - 1;
		context.lastRowIndex = lastRowWithData;
		spreadSheet.setColumnCount(maxColumnNum);
		spreadSheet.setRowCount(maxRowNum);

		// Row sizes are written only when some row height differs from the sheet default.
		// Otherwise the sheet keeps default heights.
		if (hasRowsWithNonStandardHeights) {
			spreadSheet.setRows(rows);
		}

		SpreadColumn[] spreadColumns = new SpreadColumn[maxColumnNum];
		for (int i = 0; i < maxColumnNum; i++) {
			spreadColumns[i] = new SpreadColumn();
			// One column per index up to the widest row, each sized from the POI width in pixels.
			int widthInPixels = getColumnWidthInPixels(context.sheet, i)
					- (spreadColumns[i].startIndex - spreadColumns[i].endIndex) / 2;
			// 边框宽度在列边缘占用一半
			spreadColumns[i].setSize(widthInPixels);
		}
		spreadSheet.setColumns(spreadColumns);
	}

	/**
	 * capture various column widths for use in rendering columns
	 * 
	 * @param poiSheet
	 * @param column
	 */
	public int getColumnWidthInPixels(Sheet poiSheet, int column) {
		if (poiSheet instanceof XSSFSheet) {
			XSSFSheet xSheet = (XSSFSheet) poiSheet;
			CTCol ctCol = xSheet.getColumnHelper().getColumn(column, false);
			// The XSSF path uses the column's width in characters, or the sheet default when the
			// column has no explicit width.
			double width = (ctCol == null || !ctCol.isSetWidth()) ? getDefaultColumnWidth(xSheet) : ctCol.getWidth();

			// 字符宽度换算为像素
			double pixels = (width - 1.0) * 7.75 + 12.0 - 5.0;

			// Characters are converted with (w - 1) * 7.75 + 7. The usual 8.43 gives 7.43 * 7.75 +
			// 7 ≈ 64.58, rounded to 65.
			return (int) Math.round(pixels);
		}

		double widthPixel = 36.56;
		double px = poiSheet.getColumnWidth(column);
		// The other path reads width in 1/256-character units and divides by 36.56, or by 32 when
		// the width equals the sheet default. For example, a default of 8 characters is 2048
		// units, giving 64 px, and 2560 units gives ≈ 70.02, rounded to 70.
		if (px == poiSheet.getDefaultColumnWidth() * 256) {
			widthPixel = 32.0;
		}
		double s = px / widthPixel;
		return Math.round((float) s);
	}

	public double getDefaultColumnWidth(XSSFSheet sheet) {
		double UNIT_OFFSET_LENGTH = 7;
		CTSheetFormatPr pr = sheet.getCTWorksheet().getSheetFormatPr();
		if (pr != null) {
			// A positive defaultColWidth wins. Otherwise the baseColWidth is used, and 8
			// characters when the sheet has no format properties.
			double defaultColWidth = pr.getDefaultColWidth();
			if (Double.compare(defaultColWidth, 0) > 0) {
				return defaultColWidth;
			}
			return pr.getBaseColWidth();
		}
		return UNIT_OFFSET_LENGTH + 1;
	}

	/**
	 * Apply features found on a POI cell (format, merges, etc) to SpreadJS workbook
	 *
	 * @param context
	 */
	void applySpansAndCells(FormatContext context) {
		SpreadSheet spreadSheet = context.getActiveTable();
		Sheet poiSheet = context.sheet;

		// apply MergeAreas
		int mergedCount = poiSheet.getNumMergedRegions();

		for (int i = 0; i < mergedCount; i++) {
			CellRangeAddress mergedRegion = poiSheet.getMergedRegion(i);

			SpreadSpan span = new SpreadSpan();
			span.setRow(mergedRegion.getFirstRow());
			span.setCol(mergedRegion.getFirstColumn());
			// Merge bounds are inclusive, so the spans add one. For example, A1:C2 becomes row 0,
			// col 0, 2 rows, 3 columns.
			span.setRowCount((mergedRegion.getLastRow() - mergedRegion.getFirstRow()) + 1);
			span.setColCount((mergedRegion.getLastColumn() - mergedRegion.getFirstColumn()) + 1);

			spreadSheet.addSpan(span);
		}

		// apply formatting to cell and row
		for (int r = 0; r < poiSheet.getLastRowNum() + 1; r++) {
			// Rows missing on either side are skipped. Only rows present in both models get
			// styled.
			SpreadRow spreadRow = spreadSheet.getRow(r);

			if (spreadRow == null) {
				continue;
			}
			Row poiRow = poiSheet.getRow(r);
			if (poiRow == null) {
				continue;
			}

			// Each existing SpreadCell is passed with its POI cell. A null POI cell makes
			// applyCellFormat fall back to the column style.
			for (int c = 0; c < spreadRow.size(); c++) {
				SpreadCell spreadCell = spreadRow.get(c);
				if (spreadCell != null) {
					Cell poiCell = poiRow.getCell(c);
					applyCellFormat(context, r, c, spreadCell, poiCell);
				}
			}

		}
	}

	private void applyValidators(FormatContext context) {
		SpreadSheet spreadSheet = context.getActiveTable();
		Map<String, DataValidation> cellValidatorMap = getDataValidationMap(context.sheet);
		if (cellValidatorMap == null) {
			return;
		}
		for (int r = 0; r < spreadSheet.getRowCount(); r++) {
			SpreadRow spreadRow = spreadSheet.getRow(r);

			if (spreadRow == null) {
				continue;
			}

			for (int c = 0; c < spreadRow.size(); c++) {
				SpreadCell spreadCell = spreadRow.get(c);
				if (spreadCell == null) {
					continue;
				}
				// The lookup key is built in the same "row:column" form as getDataValidationMap.
				DataValidation dataValidation = cellValidatorMap
						.get(new StringBuilder(String.valueOf(r)).append(":").append(String.valueOf(c)).toString());
				if (dataValidation == null) {
					continue;
				}
				SpreadStyle toStyle = null;
				Object s = spreadCell.getStyle();
				SpreadStyle style = null;
				// A named-style reference is replaced by a new child style of that name, so the
				// validator does not land on the shared named style. A SpreadStyle object is
				// modified in place, and after applyCellFormat that may be the instance shared
				// through the style cache.
				if (s instanceof String) {
					style = namedStyleMap.get(s);
					toStyle = new SpreadStyle();
					toStyle.setParentName((String) s);
					if (style != null) {
						toStyle.setParentStyle(style);
					}
				} else if (s instanceof SpreadStyle) {
					toStyle = (SpreadStyle) s;
				} else {
					toStyle = new SpreadStyle();
				}

				// Only formula1 of the constraint is carried over. The error text, title and error
				// style are copied from the POI validation.
				SpreadDataValidator spreadDataValidator = SpreadDataValidator
						.createFormulaValidator(dataValidation.getValidationConstraint().getFormula1());

				spreadDataValidator.setErrorMessage(dataValidation.getErrorBoxText());
				spreadDataValidator.setErrorStyle(dataValidation.getErrorStyle());
				spreadDataValidator.setErrorTitle(dataValidation.getErrorBoxTitle());

				toStyle.setValidator(spreadDataValidator);
				spreadCell.setStyle(toStyle);
			}
		}
	}

	/**
	 * 为了提速添加缓存
	 */
	private Map<String, Boolean> threeSectionCache = new HashMap<String, Boolean>();

	private boolean isThreeSectionFormat(String formatText) {
		if (!StringUtils.isEmpty(formatText)) {
			Boolean item = threeSectionCache.get(formatText);
			if (item == null) {
				int n = 0;
				int i = formatText.indexOf(" ;");
				while (i != -1) {
					n++;
					i = formatText.indexOf(" ;", i + 1);
				}
				if (n == 3) {
					threeSectionCache.put(formatText, true);
					return true;
				}
				threeSectionCache.put(formatText, false);
				return false;
			}
			return item;
		}
		return false;
	}

	/**
	 * Style building order matters. Colors, fonts, alignment and borders are all set on the cell's
	 * style first. Only then is the finished style deduplicated through context.styleCache, so equal
	 * styles share one instance and name.
	 */
	private void applyCellFormat(FormatContext context, int r, int c, SpreadCell spreadCell, Cell poiCell) {
		// Cells missing in POI take only wrap and background from their column's style, with no
		// font, alignment or border.
		if (poiCell == null) {
			CellStyle columnStyle = context.sheet.getColumnStyle(c);
			applyColumnFormat(context, r, c, spreadCell, columnStyle);
			return;
		}
		// The context's single default font is reset and reused for each cell, so it must not be
		// stored directly. The interning step below stores a clone.
		SpreadFont cellFont = context.defaultFont.reset();
		CellStyle poiCellStyle = poiCell.getCellStyle();
		if (poiCellStyle.getWrapText()) {
			spreadCell.getOrCreateStyle().setWordWrap(true);
		}

		ExcelColor excelBackColor = ExcelColor.getBackgroudColor(context.getWorkbook(), poiCellStyle);
		String bg = null;
		if (excelBackColor != null) {
			bg = excelBackColor.toHtmlColor();
			spreadCell.backColor(bg);
		}
		// Excel indent levels are scaled by 4, so an indent of 2 becomes 8.
		short offset = poiCellStyle.getIndention();
		if (offset > 0) {
			spreadCell.textIndent((short) (offset * 4));
		}

		short fontIndex = poiCellStyle.getFontIndex();
		Font poiFont = context.getWorkbook().getFontAt(fontIndex);
		if (poiFont != null) {

			// A non-white font color is always copied. White is copied only when the cell has a
			// background that is not also white, so white text on no background is left unset.
			ExcelColor fontColor = ExcelColor.getColor(context.getWorkbook(), poiFont);
			if (fontColor != null) {
				String fontColorString = fontColor.toHtmlColor();
				// 白色字体仅在与背景色不同时设置
				if (!"#ffffff".equals(fontColorString)) {
					spreadCell.foreColor(fontColorString);
				} else if (bg != null && !bg.equals(fontColorString)) {
					spreadCell.foreColor(fontColorString);
				}
			}

			String fontName = poiFont.getFontName();
			if (!StringUtils.isEmpty(fontName)) {
				cellFont.setFontName(fontName);
			}

			cellFont.setFontSize(poiFont.getFontHeightInPoints());

			cellFont.setBold(poiFont.getBold());

			cellFont.setItalic(poiFont.getItalic());

			// Any underline style other than none turns text decoration on.
			switch (poiFont.getUnderline()) {
			case Font.U_NONE:
				spreadCell.textDecoration(false);
				break;
			default:
				spreadCell.textDecoration(true);
			}
		}

		// SpreadJS水平对齐：0 左对齐，1 居中，2 右对齐
		boolean complexFormat = false;
		// Number formats are copied only for non-string cells. A formula cell is not STRING, so it
		// gets its format even when its cached result is text.
		if (poiCell.getCellType() != CellType.STRING.getCode()) {
			// step 1, formatting
			String formatText = poiCellStyle.getDataFormatString();
			if (!StringUtils.isEmpty(formatText)) {
				spreadCell.getOrCreateStyle().setFormatter(formatText);
				// A three-section format forces right alignment, and the horizontal-alignment step
				// below is skipped.
				if (isThreeSectionFormat(formatText)) {
					complexFormat = true;
					spreadCell.hAlign(SpreadStyle.hAlignRight);
				}
			}
		}
		// step 2, horizontal alignment
		if (!complexFormat) {
			// Alignments not listed in the switch, such as JUSTIFY or FILL, end up left-aligned.
			// GENERAL is right-aligned only for numbers and formulas with a cached numeric result.
			int hAlign = SpreadStyle.hAlignLeft;
			HorizontalAlignment hAlignmentEnum = poiCellStyle.getAlignmentEnum();
			switch (hAlignmentEnum) {
			case LEFT:
				hAlign = SpreadStyle.hAlignLeft;
				break;
			case RIGHT:
				hAlign = SpreadStyle.hAlignRight;
				break;
			case CENTER:
				hAlign = SpreadStyle.hAlignCenter;
				break;
			case GENERAL:
				// 如果是数字，默认右对齐
				if (poiCell.getCellType() == CellType.NUMERIC.getCode()
						|| (poiCell.getCellType() == CellType.FORMULA.getCode()
								&& poiCell.getCachedFormulaResultType() == CellType.NUMERIC.getCode())) {
					hAlign = SpreadStyle.hAlignRight;
				}
				break;
			default:
				break;
			}
			spreadCell.hAlign(hAlign);
		}

		// step 3, vertical alignment
		VerticalAlignment verticalAlignmentEnum = poiCellStyle.getVerticalAlignmentEnum();
		// The POI enum's code is sent as the vertical alignment. JUSTIFY is sent with CENTER's
		// code, while other values such as DISTRIBUTED keep their own code.
		switch (poiCellStyle.getVerticalAlignmentEnum()) {
		case CENTER:
		case JUSTIFY:
			verticalAlignmentEnum = VerticalAlignment.CENTER;
			break;
		case TOP:
		case BOTTOM:
		default:
			break;
		}
		spreadCell.vAlign(verticalAlignmentEnum.getCode());

		applyBorder(spreadCell, context, SpreadBuilder.TOP, "top", poiCell, r, c);
		applyBorder(spreadCell, context, SpreadBuilder.LEFT, "left", poiCell, r, c);
		applyBorder(spreadCell, context, SpreadBuilder.RIGHT, "right", poiCell, r, c);
		applyBorder(spreadCell, context, SpreadBuilder.BOTTOM, "bottom", poiCell, r, c);

		if (c == context.lastColumnIndex) {
			applyBorder(spreadCell, context, SpreadBuilder.RIGHT, "right", poiCell, r, c);
		}

		if (r == context.lastRowIndex) {
			applyBorder(spreadCell, context, SpreadBuilder.BOTTOM, "bottom", poiCell, r, c);
		}
		// update border for row and column
		SpreadRow spreadRow = context.activeTable.getRow(r);

		// The widest borders are tracked with toBorderWidth ranks from 0 to 3: top and bottom on
		// the SpreadRow, left and right in the column's startIndex and endIndex. For example, a
		// THICK bottom border raises the row's bottomBorder to 3, and a later THIN one cannot
		// lower it.
		int borderTop = toBorderWidth(poiCellStyle.getBorderTopEnum());
		if (borderTop > spreadRow.topBorder) {
			spreadRow.topBorder = borderTop;
		}

		int borderBottom = toBorderWidth(poiCellStyle.getBorderBottomEnum());
		if (borderBottom > spreadRow.bottomBorder) {
			spreadRow.bottomBorder = borderBottom;
		}

		int borderLeft = toBorderWidth(poiCellStyle.getBorderLeftEnum());
		// Indexes the column array that fillSheetData built for this sheet.
		SpreadColumn spreadColumn = context.getActiveTable().getColumns()[c];
		if (borderLeft > spreadColumn.startIndex) {
			spreadColumn.startIndex = borderLeft;
		}

		int borderRight = toBorderWidth(poiCellStyle.getBorderRightEnum());
		if (borderRight > spreadColumn.endIndex) {
			spreadColumn.endIndex = borderRight;
		}

		visitCell(r, c, poiCell);
		// Non-default fonts are interned through context.fontCache. The shared copy is cloned from the
		// reused cellFont, because context.defaultFont is reset for every cell.
		if (!cellFont.isDefault()) {
			SpreadFont oldFont = context.fontCache.get(cellFont);
			if (oldFont == null) {
				oldFont = cellFont.clone();
				context.fontCache.put(oldFont, oldFont);
			}
			spreadCell.getOrCreateStyle().setFontStyle(oldFont.getFont());
		}
		IMapInfo mapInfo = context.getMapInfo(poiCell);
		if (mapInfo != null) {
			// On protected sheets, mapped cells are unlocked and shaded. A mapped cell is tagged
			// with its mapping name whether or not the sheet is protected.
			if (context.isProtectSheet()) {
				spreadCell.getOrCreateStyle().setLocked(false);
				spreadCell.getOrCreateStyle().setBackColor("#92D050");
			}
			spreadCell.setTag(mapInfo.getName());
		}

		// Deduplication comes last so every change above is part of the cache key. Editing the
		// style after this point could alter a cached instance that other cells share.
		SpreadStyle cellStyle = spreadCell.getCellStyle();
		if (cellStyle != null) {
			SpreadStyle oldStyle = context.styleCache.get(cellStyle);
			if (oldStyle != null) {
				spreadCell.setSpreadStyle(oldStyle);
			} else {
				context.styleCache.put(cellStyle, cellStyle);
				// New styles are named from the cache size after insertion. With 3 named styles
				// already cached, the first new cell style becomes "xf4".
				cellStyle.setName("xf" + (context.styleCache.size()));
			}
		}
	}

	private void applyColumnFormat(FormatContext context, int r, int c, SpreadCell cell, CellStyle poiCellStyle) {
		// A column without its own style leaves the cell unstyled.
		if (poiCellStyle == null) {
			return;
		}

		if (poiCellStyle.getWrapText()) {
			cell.getOrCreateStyle().setWordWrap(true);
		}

		ExcelColor excelBackColor = null;
		excelBackColor = ExcelColor.getBackgroudColor(context.getWorkbook(), poiCellStyle);
		if (excelBackColor != null) {
			cell.backColor(excelBackColor.toHtmlColor());
		}
		// Column-derived styles go through the same cache and xf naming as cell styles, so they
		// share instances with equal cell styles.
		SpreadStyle fontCellStyle = cell.getCellStyle();
		if (fontCellStyle != null) {
			SpreadStyle oldStyle = context.styleCache.get(fontCellStyle);
			if (oldStyle != null) {
				cell.setSpreadStyle(oldStyle);
			} else {
				context.styleCache.put(fontCellStyle, fontCellStyle);
				fontCellStyle.setName("xf" + (context.styleCache.size()));
			}
		}
	}

	private int toBorderWidth(BorderStyle poiBorderStyle) {
		// Styles not listed below keep the initial width of 1.
		int width = 1;
		switch (poiBorderStyle) {
		case NONE:
			width = WIDTH_NONE;
			break;
		case THIN:
		case DASHED:
		case DOTTED:
		case HAIR:
		case DASH_DOT:
		case DASH_DOT_DOT:
			width = WIDTH_THIN;
			break;
		case MEDIUM:
		case MEDIUM_DASHED:
		case MEDIUM_DASH_DOT:
		case MEDIUM_DASH_DOT_DOT:
		case SLANTED_DASH_DOT:
			width = WIDTH_MEDIUM;
			break;
		case THICK:
		case DOUBLE:
			width = WIDTH_MEDIUM + WIDTH_THIN;
			break;
		}
		return width;
	}

	private void applyBorder(SpreadCell spreadCell, FormatContext context, int sjsEdge, String sjsEdgeName, Cell poiCell,
			int r, int c) {
		// Reads the border from the cell itself, with the POI edge equal to the target edge.
		applyBorderSide(spreadCell, context, sjsEdge, sjsEdgeName, poiCell, r, c, null, sjsEdge);
	}

	private void applyBorderSide(SpreadCell spreadCell, FormatContext context, int sjsEdge, String sjsEdgeName,
			Cell poiCell, int r, int c, Cell adjacentCell, int poiEdge) {

		// An edge of 0 means "same as the target edge". An adjacent cell of null means "read the
		// cell itself", and applyBorder always passes null.
		if (poiEdge == 0) {
			poiEdge = sjsEdge;
		}

		if (adjacentCell == null) {
			adjacentCell = poiCell;
		}
		CellStyle poiCellStyle = adjacentCell.getCellStyle();
		BorderStyle poiBorderStyle = BorderStyle.NONE;
		switch (poiEdge) {
		case LEFT:
			poiBorderStyle = poiCellStyle.getBorderLeftEnum();
			break;
		case TOP:
			poiBorderStyle = poiCellStyle.getBorderTopEnum();
			break;
		case BOTTOM:
			poiBorderStyle = poiCellStyle.getBorderBottomEnum();
			break;
		case RIGHT:
			poiBorderStyle = poiCellStyle.getBorderRightEnum();
			break;
		}

		// This width is replaced below for XSSF styles, so the toBorderWidth result decides only
		// for other style types.
		int width = toBorderWidth(poiBorderStyle);

		// try to get border color from the style directly
		XSSFColor xssfColor = null;

		if (poiCellStyle instanceof XSSFCellStyle) {

			XSSFCellStyle xssfCellStyle = (XSSFCellStyle) poiCellStyle;
			BorderStyle xssfBorderStyle = BorderStyle.THIN;

			switch (poiEdge) {
			case LEFT:
				xssfBorderStyle = xssfCellStyle.getBorderLeftEnum();
				xssfColor = xssfCellStyle.getBorderColor(XSSFCellBorder.BorderSide.LEFT);
				break;
			case TOP:
				xssfBorderStyle = xssfCellStyle.getBorderTopEnum();
				xssfColor = xssfCellStyle.getBorderColor(XSSFCellBorder.BorderSide.TOP);
				break;
			case BOTTOM:
				xssfBorderStyle = xssfCellStyle.getBorderBottomEnum();
				xssfColor = xssfCellStyle.getBorderColor(XSSFCellBorder.BorderSide.BOTTOM);
				break;
			case RIGHT:
				xssfBorderStyle = xssfCellStyle.getBorderRightEnum();
				xssfColor = xssfCellStyle.getBorderColor(XSSFCellBorder.BorderSide.RIGHT);
				break;
			}

			// toBorderWeight gives the same numbers for the listed styles, but 0 rather than 1 for
			// unlisted ones, so such an edge is drawn on other style types but not on XSSF.
			width = toBorderWeight(xssfBorderStyle);
		}
		// apply width
		if (width > WIDTH_NONE) {

			// shortcut to poi color index if no xssfcolor
			short poiBorderColor = 0;

			// The indexed border color is read only when no XSSF color was found. Otherwise
			// poiBorderColor stays 0.
			if (xssfColor == null) {
				switch (poiEdge) {
				case LEFT:
					poiBorderColor = poiCellStyle.getLeftBorderColor();
					break;
				case TOP:
					poiBorderColor = poiCellStyle.getTopBorderColor();
					break;
				case BOTTOM:
					poiBorderColor = poiCellStyle.getBottomBorderColor();
					break;
				case RIGHT:
					poiBorderColor = poiCellStyle.getRightBorderColor();
					break;
				}
			}

			ExcelColor borderColor = ExcelColor.getColor(context.getWorkbook(), xssfColor, poiBorderColor);
			// Black is used when neither an XSSF color nor an indexed color resolves.
			String color = borderColor == null ? "#000000" : borderColor.toHtmlColor();

			if (width > WIDTH_NONE) {
				switch (poiEdge) {
				case LEFT:
					// Each drawn edge is written as a thin line (style 1) with no color.
					spreadCell.borderLeft(new LineBorder(null, SpreadStyle.LineStyle_thin));
					break;
				case TOP:
					spreadCell.borderTop(new LineBorder(null, SpreadStyle.LineStyle_thin));
					break;
				case BOTTOM:

					spreadCell.borderBottom(new LineBorder(null, SpreadStyle.LineStyle_thin));
					break;
				case RIGHT:
					spreadCell.borderRight(new LineBorder(null, SpreadStyle.LineStyle_thin));
					break;
				}
			}
		}

	}

	private int toBorderWeight(BorderStyle poiBorderStyle) {
		int weight = 0;
		switch (poiBorderStyle) {
		case NONE:
			// 边框线样式：无线条
			weight = 0;
			break;
		case DOTTED:
			// 边框线样式：线宽为1磅的虚线
			weight = 1;
			break;
		case DASHED:
		case DASH_DOT:
		case DASH_DOT_DOT:
			// 边框线样式：线宽为1磅的点线/划线/点划线/双点划线
			weight = 1;
			break;
		case THIN:
			// 边框线样式：线宽为1磅的实线
			weight = 1;
			break;
		case HAIR:
			// 边框线样式：线宽为1磅的细线
			weight = 1;
			break;
		case DOUBLE:
			// 边框线样式：线宽为3磅的双线
			weight = 3;
			break;
		case THICK:
			// 边框线样式：线宽为3磅的实线
			weight = 3;
			break;
		case MEDIUM:
			// 边框线样式：线宽为2磅的实线
			weight = 2;
			break;
		case SLANTED_DASH_DOT:
			// 边框线样式：线宽为2磅的点划线
		case MEDIUM_DASHED:
			// 边框线样式：线宽为2磅的点线/划线/双点划线
		case MEDIUM_DASH_DOT:
		case MEDIUM_DASH_DOT_DOT:
			// 边框线样式：线宽为2磅的点划线
			weight = 2;
			break;
		// Unlisted styles weigh 0 and so count as no border.
		default:
			break;
		}
		return weight;
	}

	private String toCssBorderStyle(BorderStyle poiBorderStyle) {
		// Maps POI border styles to CSS border-style keywords. NONE gives an empty string, all
		// dash and dash-dot variants give "dashed", and unlisted styles give "solid".
		String style = "";
		switch (poiBorderStyle) {
		case NONE:
			style = "";
			break;
		case DASHED:
			style = "dashed";
			break;
		case DASH_DOT:
			style = "dashed";
			break;
		case DASH_DOT_DOT:
			style = "dashed";
			break;
		case DOTTED:
			style = "dotted";
			break;
		case DOUBLE:
			style = "double";
			break;
		case HAIR:
			style = "dotted";
			break;
		case MEDIUM:
			style = "solid";
			break;
		case MEDIUM_DASH_DOT:
			style = "dashed";
			break;
		case MEDIUM_DASH_DOT_DOT:
			style = "dashed";
			break;
		case MEDIUM_DASHED:
			style = "dashed";
			break;
		case SLANTED_DASH_DOT:
			style = "dashed";
			break;
		case THICK:
			style = "solid";
			break;
		case THIN:
			style = "solid";
			break;
		default:
			style = "solid";
			break;
		}
		return style;
	}

	private void visitCell(int r, int c, Cell poiCell) {
	}

	/**
	 * walk the sheet and find boundaries of interesting data on the sheet for compact view, skip
	 * trivial columns and rows (empty, hidden, etc.)
	 *
	 * @param context
	 */
	void computeDataBounds(FormatContext context) {
		// Finds the largest row and column index holding a POI cell whose row is not hidden by its
		// row style. The cell's column must have a column style that is not hidden, so columns
		// without a column style never count.
		int maxRowWithData = -1;
		int maxColumnWithData = -1;

		SpreadSheet spreadSheet = context.activeTable;

		Sheet poiSheet = context.sheet;

		int rowCount = spreadSheet.getRowCount();
		int columnCount = spreadSheet.getColumnCount();
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				Row poiRow = poiSheet.getRow(r);
				CellStyle columnStyle = poiSheet.getColumnStyle(c);
				if (poiRow == null) {
					continue;
				}

				boolean hiddenRow = poiRow.getRowStyle() != null ? poiRow.getRowStyle().getHidden() : false;
				if (null == columnStyle || hiddenRow || columnStyle.getHidden()) {
					continue;
				}

				Cell poiCell = poiRow.getCell(c);
				if (poiCell == null) {
					continue;
				}

				if (r > maxRowWithData) {
					maxRowWithData = r;
				}

				if (c > maxColumnWithData) {
					maxColumnWithData = c;
				}
			}
		}

		// With no qualifying cell, both bounds fall back to 0, so the window below still covers
		// one row and one column.
		if (maxRowWithData == -1) {
			maxRowWithData = 0;
		}

		if (maxColumnWithData == -1) {
			maxColumnWithData = 0;
		}

		// The window sizes are the inclusive maxima plus one. For example, a last qualifying cell
		// at row 4, column 2 gives 5 rows and 3 columns.
		int startDataRow = 0; // 0-based
		int startDataColumn = 0; // 0-based
		/** 输出的列数 */
		int finalDataColumn = maxColumnWithData + 1;

		/** 输出的行数 */
		int finalDataRow = maxRowWithData + 1;

		// Walks the window row by row, skipping missing rows, columns without a column style, and
		// hidden rows.
		for (int r = startDataRow; r < finalDataRow; r++) {
			Row poiRow = poiSheet.getRow(r);
			SpreadRow spreadRow = spreadSheet.getRow(r);
			for (int c = startDataColumn; c < finalDataColumn; c++) {
				CellStyle columnStyle = poiSheet.getColumnStyle(c);
				if (poiRow == null || columnStyle == null) {
					continue;
				}

				boolean hiddenRow = poiRow.getRowStyle() != null ? poiRow.getRowStyle().getHidden() : false;

				if (hiddenRow) {
					continue;
				}

				boolean hiddenColumn = columnStyle.getHidden();
			}
		}
	}

	/**
	 * Cell tag holding a mapping name. processNameInfo sets it on cells for dimension and item
	 * names, while applyCellFormat tags cells with the plain string instead.
	 */
	public class ExcelTag {
		public String name;

		public ExcelTag() {
		}

		public ExcelTag(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * 处理Excel的name信息
	 * 
	 * @param nameInfo
	 */
	public void processNameInfo(SpreadSheet sheet, SheetMapping sheetMapping, XmtTemplate xmtTemplate,
			NameInfo nameInfo) {
		// Names without a mapping entry are ignored.
		IMapInfo mapInfo = sheetMapping.getMapInfo(nameInfo.getNameName());
		if (mapInfo == null) {
			return;
		}
		if (mapInfo.getMapType() == MapType.Tuple) {
			MapTuple mapTuple = (MapTuple) mapInfo;
			// A one-column range is treated as vertical: from and to are the first and last row.
			// For example, B3:B7 gives rows 2 to 6. Any wider range is horizontal: B3:E4 gives
			// columns 1 to 4 with a row count of 2.
			if (nameInfo.getFirstColumn() == nameInfo.getLastColumn()) {
				mapTuple.setColumn(true);
				mapTuple.setFrom(nameInfo.getFirstRow());
				mapTuple.setTo(nameInfo.getLastRow());
			} else {
				mapTuple.setFrom(nameInfo.getFirstColumn());
				mapTuple.setTo(nameInfo.getLastColumn());
				mapTuple.setRowCount(nameInfo.getLastRow() - nameInfo.getFirstRow() + 1);
			}
			return;
		}

		if (mapInfo.getMapType() == MapType.AxisTuple) {
			MapAxisTuple mapTuple = (MapAxisTuple) mapInfo;
			if (nameInfo.getFirstColumn() == nameInfo.getLastColumn()) {
				mapTuple.setColumn(true);
				mapTuple.setFrom(nameInfo.getFirstRow());
				mapTuple.setTo(nameInfo.getLastRow());
			} else {
				mapTuple.setFrom(nameInfo.getFirstColumn());
				mapTuple.setTo(nameInfo.getLastColumn());
				mapTuple.setRowCount(nameInfo.getLastRow() - nameInfo.getFirstRow() + 1);
			}
			return;
		}

		// Dimensions only tag their top-left cell. A name whose first cell does not exist in the
		// sheet is ignored.
		if (mapInfo.getMapType() == MapType.Dimension) {
			SpreadCell spreadCell = sheet.getCell(nameInfo.getFirstRow(), nameInfo.getFirstColumn());
			if (spreadCell == null) {
				return;
			}
			spreadCell.setTag(new ExcelTag(nameInfo.getNameName()));
			return;
		}

		// Item, measure and multiple names tag their top-left cell. A drop-down is added only when
		// the mapping has a select id that the template's options resolve.
		if (mapInfo.getMapType() == MapType.Item || mapInfo.getMapType() == MapType.Measure
				|| mapInfo.getMapType() == MapType.Multiple) {
			MapItemType itemType = (MapItemType) mapInfo;
			SpreadCell spreadCell = sheet.getCell(nameInfo.getFirstRow(), nameInfo.getFirstColumn());
			if (spreadCell == null) {
				return;
			}

			spreadCell.setTag(new ExcelTag(nameInfo.getNameName()));

			String selectId = itemType.getSelectOptions();
			if (StringUtils.isEmpty(selectId)) {
				return;
			}

			// Both combo-box control types count as multiple, which makes the drop-down
			// non-editable. Any other control type gives an editable drop-down.
			boolean multiple = (itemType.getControlType() == ControlType.Combobox)
					|| (itemType.getControlType() == ControlType.MultipleCombobox);

			// Select
			XmtSelect select = xmtTemplate.getOptions().getSelectById(selectId);
			if (select != null) {
				SpreadStyle style = null;
				Object s = spreadCell.getStyle();
				// A named-style reference is wrapped in a new child style resolved through
				// namedStyleMap. A cell with no style at all gets no drop-down.
				if (s instanceof String) {
					SpreadStyle style1 = namedStyleMap.get(s);
					style = new SpreadStyle();
					style.setParentName((String) s);
					if (style1 != null) {
						style.setParentStyle(style1);
					}
				} else if (s instanceof SpreadStyle) {
					style = (SpreadStyle) s;
				}
				if (style != null) {
					SpreadComboBoxCellType cellType = new SpreadComboBoxCellType();
					// Only root options, those with an empty parent value, become drop-down
					// entries. The "@" formatter makes the chosen values display as text.
					for (XmtOption item : select.getOptions()) {
						// 选择根节点可选
						if (StringUtils.isEmpty(item.getParentValue())) {
							cellType.addItem(item.getValue(), item.getText());
						}
					}
					cellType.setEditable(!multiple);
					style.setCellType(cellType);
					// 处理下拉选项，统一按照字符串对待
					style.setFormatter("@");
					spreadCell.setStyle(style);
				}
			}
		}
	}

	/**
	 * 根据Excel的单元格格式获取小数位数
	 * 
	 * @param sheet
	 * @param sheetMapping
	 * @param nameInfo
	 */
	public void saveDecimals(SpreadSheet sheet, SheetMapping sheetMapping, NameInfo nameInfo) {
		IMapInfo mapInfo = sheetMapping.getMapInfo(nameInfo.getNameName());
		if (mapInfo == null) {
			return;
		}

		// Only Item mappings receive a decimal count, read from the format of the name's top-left
		// cell.
		if (mapInfo.getMapType() == MapType.Item) {
			MapItemType itemType = (MapItemType) mapInfo;
			SpreadCell spreadCell = sheet.getCell(nameInfo.getFirstRow(), nameInfo.getFirstColumn());
			if (spreadCell == null) {
				return;
			}
			String formatter = "";
			Object s = spreadCell.getStyle();
			// A style name is resolved through namedStyleMap, so this depends on a prior build
			// filling the map.
			if (s instanceof String) {
				SpreadStyle style = namedStyleMap.get(s);
				formatter = style.getFormatter();
			} else if (s instanceof SpreadStyle) {
				formatter = ((SpreadStyle) s).getFormatter();
			}

			if (StringUtils.isEmpty(formatter)) {
				return;
			}

			// Percentage formats are skipped.
			if (formatter.indexOf("%") >= 0) {
				return;
			}

			// Counts the zeros immediately after the first dot. "#,##0.00" gives 2 and "0.0#"
			// gives 1, while a format with no dot or no zeros leaves the decimals unchanged.
			int p = formatter.indexOf(".");
			if (p < 0) {
				return;
			}

			int zeroCount = 0;
			for (int i = p + 1; i < formatter.length(); ++i) {
				char ch = formatter.charAt(i);
				if (ch == '0') {
					zeroCount++;
				} else {
					break;
				}
			}

			if (zeroCount > 0) {
				itemType.setDecimals(String.valueOf(zeroCount));
			}
		}

	}
}
