/*
 * Holds a column's index and width.
 */
package net.obsavex.xbrl.excel.html;

/**
 * 列信息
 */
public class HtmlColumn {
	int colIndex;
	int width;
}
