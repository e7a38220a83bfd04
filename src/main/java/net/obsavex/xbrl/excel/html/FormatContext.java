/*
 * Holds the per-table state used while a range is written as HTML: the factory, the active table,
 * the workbook and sheet, the write options, and maps of cell, row, default and pending styles.
 * initForTable must run first, because it sizes the style arrays from the table and creates every
 * map. putCellStyle and putRowStyle then fill those arrays lazily, and getStyleClass turns a style
 * map into a shared CSS class name.
 */
package net.obsavex.xbrl.excel.html;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 格式化过的信息内容,传递到输出HTML的时候使用
 */
public class FormatContext {

	public final HtmlFactory getHtmlFactory() {
		return factory;
	}

	public HtmlTable getActiveTable() {
		return activeTable;
	}

	HtmlFactory factory;

	Range range;

	HtmlTable activeTable;

	/**
	 * 单元格样式,矩阵数组
	 */
	Map<String, String>[][] cellStyles;

	public Workbook Workbook_;

	/**
	 * 样式表的Key
	 */
	Map<String, String> styleKeys;

	/**
	 * 行样式
	 */
	Map<String, String>[] rowStyles;

	/**
	 * 所有样式
	 */
	Map<String, String> pendingStyles;

	Map<String, String> defaultStyle;

	/**
	 * 所有生成的CSS缓存表
	 */
	Map<String, String> cssCache;

	EnumSet<WriteOption> writeOptions;

	String tableName;

	Sheet sheet;

	String label;

	Map<String, String> styleClassNames;

	void initForTable(HtmlTable table) {
		int rowCount = table.rowCount;
		int colCount = table.columnCount;
		// These sizes fix the valid indexes; putCellStyle and putRowStyle throw
		// ArrayIndexOutOfBoundsException outside them.
		this.rowStyles = new Map[rowCount];
		this.cellStyles = new Map[rowCount][colCount];

		this.styleKeys = new HashMap<String, String>();
		this.pendingStyles = new HashMap<String, String>();
		this.defaultStyle = new HashMap<String, String>();
		this.cssCache = new HashMap<String, String>();

		this.styleClassNames = new HashMap<String, String>();

		// 缺省样式
		Map<String, String> styleMap = this.defaultStyle;
		styleMap.put("color", "#000000");
		styleMap.put("background-color", "#FFFFFF");
		styleMap.put("font-weight", "normal");
		styleMap.put("font-style", "normal");
		styleMap.put("font-size", "11pt");
		styleMap.put("text-decoration", "none");
	}

	private String toCssString(Map<String, String> style) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : style.entrySet()) {
			builder.append(entry.getKey()).append(":")
					.append(entry.getValue()).append(";");
		}
		// Drops the final ";", so {color=#000000} becomes "color:#000000"; an empty map gives "".
		if (builder.length() != 0) {
			builder.delete(builder.length() - 1, builder.length());
		}
		return builder.toString();
	}

	String getStyleClass(String cellRef, Map<String, String> style,
			String preffix) {
		String styleClass = "";
		if (style != null) {
			String key = this.toCssString(style);
			if (StringUtils.isEmpty(key) == false) {
				// The first cellRef plus prefix seen for a given CSS text names every later
				// identical style, e.g. A1 with "_c" gives "A1_c" and B2 reuses it; null or empty
				// styles give "".
				if (this.styleClassNames.containsKey(key) == false)
					this.styleClassNames.put(key, cellRef + preffix);
				styleClass = this.styleClassNames.get(key);
			}
		}
		return styleClass;
	}

	/**
	 * 新建一个单元格样式
	 * 
	 * @param rowIndex
	 * @param colIndex
	 * @param styleName
	 * @param styleValue
	 */
	void putCellStyle(int rowIndex, int colIndex, String styleName,
			String styleValue) {
		// styleKeys only records which names occur; its value is always "0".
		if (this.styleKeys.containsKey(styleName) == false)
			this.styleKeys.put(styleName, "0");
		if (this.cellStyles[rowIndex][colIndex] == null) {
			this.cellStyles[rowIndex][colIndex] = new HashMap<String, String>();//创建一个单元格的样式对象
		}
		this.cellStyles[rowIndex][colIndex].put(styleName, styleValue);//添加样式(属性和值)
	}

	/**
	 * 新建一个行样式
	 * 
	 * @param rowIndex
	 * @param styleName
	 * @param styleValue
	 */
	void putRowStyle(int rowIndex, String styleName, String styleValue) {
		Map<String, String> style = this.rowStyles[rowIndex];
		if (style == null) {
			style = new HashMap<String, String>();
			this.rowStyles[rowIndex] = style;
		}
		style.put(styleName, styleValue);
	}

}
