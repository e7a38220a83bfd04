/*
 * Holds the per-sheet state shared while formatting a sheet: the active SpreadSheet, the font and
 * style caches, the cell-to-IMapInfo map, the protection flag and the write options. initCaches
 * sizes the row and cell style arrays from the table's row and column counts and creates the style
 * maps. It must run before putCellStyle, putRowStyle or getStyleClassName, which index or read
 * those structures. Style maps are turned into CSS text, and each distinct text gets one class
 * name that later requests reuse.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.html.WriteOption;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class FormatContext {

	SpreadSheet activeTable;

	int lastRowIndex = -1;
	int lastColumnIndex = -1;

	Map<SpreadFont, SpreadFont> fontCache = new HashMap<SpreadFont, SpreadFont>();
	SpreadFont defaultFont = new SpreadFont();
	Map<SpreadStyle, SpreadStyle> styleCache = new HashMap<SpreadStyle, SpreadStyle>();

	private boolean useMapInfo;
	private Map<Cell, IMapInfo> mapInfos;
	private boolean protectSheet;

	boolean isProtectSheet() {
		return protectSheet;
	}

	void setProtectSheet(boolean protectSheet) {
		this.protectSheet = protectSheet;
	}

	public SpreadSheet getActiveTable() {
		return activeTable;
	}

	/**
	 * Answers true only when useMapInfo is on and the map holds the cell; getMapInfo below ignores
	 * the flag and looks the cell up whenever a map is set.
	 */
	boolean hasMapInfo(Cell c) {
		if (useMapInfo && mapInfos != null) {
			if (mapInfos.containsKey(c)) {
				return true;
			}
		}
		return false;
	}

	IMapInfo getMapInfo(Cell c) {
		if (mapInfos != null) {
			return mapInfos.get(c);
		}
		return null;
	}

	boolean isUseMapInfo() {
		return useMapInfo;
	}

	void setUseMapInfo(boolean useMapInfo) {
		this.useMapInfo = useMapInfo;
	}

	Map<Cell, IMapInfo> getMapInfos() {
		return mapInfos;
	}

	void setMapInfos(Map<Cell, IMapInfo> mapInfos) {
		this.mapInfos = mapInfos;
	}

	Map<String, String>[][] cellStyles;
	private Workbook workbook;

	Workbook getWorkbook() {
		return workbook;
	}

	void setWorkbook(Workbook workbook) {
		this.workbook = workbook;
	}

	Map<String, String> cellStyleDefaults;
	Map<String, String>[] rowStyles;
	Map<String, String> columnStyles;

	Map<String, String> defaultStyles;

	Map<String, String> borderStyles;

	EnumSet<WriteOption> writeOptions;

	String sheetKey;
	Sheet sheet;
	String sheetName;

	/**
	 * sheetName is refreshed only when a different non-null sheet is given; passing null clears
	 * sheet but keeps the old name.
	 */
	void setSheet(Sheet sheet) {
		if (this.sheet != sheet && sheet != null)
			this.sheetName = sheet.getSheetName();
		this.sheet = sheet;
	}

	Map<String, String> styleClassNames;

	/**
	 * The arrays are sized from the table, so later row and column indexes must stay below these
	 * counts or putCellStyle and putRowStyle throw ArrayIndexOutOfBoundsException. Calling it
	 * again drops all earlier styles and class names.
	 */
	void initCaches(SpreadSheet activeTable) {
		int rowCount = activeTable.getRowCount();
		int colCount = activeTable.getColumnCount();
		rowStyles = new Map[rowCount];
		cellStyles = new Map[rowCount][colCount];
		cellStyleDefaults = new HashMap<String, String>();
		columnStyles = new HashMap<String, String>();
		defaultStyles = new HashMap<String, String>();
		borderStyles = new HashMap<String, String>();
		styleClassNames = new HashMap<String, String>();

		// Baseline CSS values: black text on white, normal weight and style, 11pt, no decoration.
		defaultStyles.put("color", "#000000");
		defaultStyles.put("background-color", "#FFFFFF");
		defaultStyles.put("font-weight", "normal");
		defaultStyles.put("font-style", "normal");
		defaultStyles.put("font-size", "11pt");
		defaultStyles.put("text-decoration", "none");
	}

	/**
	 * Joins the entries as key:value; pairs and drops the final semicolon, e.g. {color=#000000}
	 * gives "color:#000000", and an empty map gives "". Pair order follows the map's iteration
	 * order.
	 */
	private String toCssText(Map<String, String> styles) {
		StringBuilder css = new StringBuilder();
		for (Map.Entry<String, String> kvp : styles.entrySet()) {
			css.append(kvp.getKey()).append(":").append(kvp.getValue()).append(";");
		}
		if (css.length() != 0) {
			css.delete(css.length() - 1, css.length());
		}
		return css.toString();
	}

	/**
	 * The same CSS text keeps the first name built for it: asking with cate "c" and index "1",
	 * then later with "c" and "7" for the same styles, returns "c1" both times. Null or empty
	 * styles return "".
	 */
	String getStyleClassName(String cate, Map<String, String> styles, String index) {
		String result = "";
		if (styles != null) {
			String key = toCssText(styles);
			if (!StringUtils.isEmpty(key)) {
				if (!styleClassNames.containsKey(key)) {
					styleClassNames.put(key, cate + index);
				}
				result = styleClassNames.get(key);
			}
		}
		return result;
	}

	/**
	 * Records each style key in cellStyleDefaults with "0" the first time it appears; the cell's
	 * own map is created on first use.
	 */
	void putCellStyle(int row, int col, String k, String value) {
		if (!cellStyleDefaults.containsKey(k)) {
			cellStyleDefaults.put(k, "0");
		}
		if (cellStyles[row][col] == null) {
			cellStyles[row][col] = new HashMap<String, String>();
		}
		cellStyles[row][col].put(k, value);
	}

	/**
	 * Creates the row's map on first use, then sets or replaces the key.
	 */
	void putRowStyle(int row, String k, String value) {
		Map<String, String> map = rowStyles[row];
		if (map == null) {
			map = new HashMap<>();
			rowStyles[row] = map;
		}
		map.put(k, value);
	}

}
