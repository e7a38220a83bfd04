/*
 * One HTML table cell, with its source range, its spans and its style, plus one shared placeholder
 * for positions covered by another cell's span.
 */
package net.obsavex.xbrl.excel.html;

import net.obsavex.xbrl.excel.Range;

import org.apache.commons.lang3.StringUtils;

/**
 * 单元格
 */
public class HtmlCell implements Cloneable {
	/**
	 * spanedCell:占位单元格<br>
	 * 所有占位单元格是同一个实例HtmlCell.spanedCell.<br>
	 */
	public static final HtmlCell spanedCell = new SpanedCell();

	Range range;

	public int colSpan = 1;

	public int rowSpan = 1;

	String styleClass;

	String styleText;

	public void incRowSpan() {
		this.rowSpan++;
	}

	@Override
	public HtmlCell clone() {
		// Shallow copy; the clone shares the Range.
		HtmlCell cell = null;
		try {
			cell = (HtmlCell) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cell;
	}

	public Range getRange() {
		return this.range;
	}

	/**
	 * Ampersands, < and > are escaped; quotes pass through, and newlines become line breaks.
	 */
	public String formatValue(String value, FormatContext context) {
		if (value != null) {
			// & goes first so the entities added for < and > are not escaped again; null stays
			// null.
			value = value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			value = StringUtils.replace(value, "\n", "<br />");

		}
		return value;
	}

	/**
	 * These overrides keep the single placeholder unchanged and shared when rows are cloned.
	 */
	static class SpanedCell extends HtmlCell {

		@Override
		public void incRowSpan() {
		}

		@Override
		public HtmlCell clone() {
			return this;
		}
	}
}
