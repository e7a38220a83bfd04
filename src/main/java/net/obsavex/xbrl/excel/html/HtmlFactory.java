/*
 * Creates the cells, rows and tables of the HTML output and holds the page title, CSS and script
 * lists. createTable passes the factory itself to each table.
 */
package net.obsavex.xbrl.excel.html;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.Range;

import org.apache.commons.lang3.StringUtils;

/**
 *  HTML表格生成工厂
 */
public class HtmlFactory {

	private String title;

	private List<String> cssStyles;

	private List<String> javaScripts;

	public HtmlCell createCell() {
		return new HtmlCell();
	}

	public HtmlRow createRow(int colCount) {
		return new HtmlRow(colCount);
	}

	/**
	 * 创建一个HtmlTable
	 */
	public HtmlTable createTable(Range range, String tableId) {
		return new HtmlTable(this, range, tableId);
	}

	public List<String> getCssStyles() {
		// The lists are created on first access, so these getters never return null, even after a
		// setter is given null.
		if (this.cssStyles == null)
			this.cssStyles = new ArrayList<String>();
		return cssStyles;
	}

	public void setCssStyles(List<String> cssStyles) {
		this.cssStyles = cssStyles;
	}

	public List<String> getJavaScripts() {
		if (this.javaScripts == null)
			this.javaScripts = new ArrayList<String>();
		return javaScripts;
	}

	public void setJavaScripts(List<String> javaScripts) {
		this.javaScripts = javaScripts;
	}

	public String getTitle() {
		// A null or empty title falls back to "Html Table".
		return StringUtils.isEmpty(this.title) ? "Html Table" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
