/*
 * Value object for a border line, holding a colour string and a short style code and compared on
 * both.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class LineBorder {

	private String color;
	private short style;

	/**
	 * Uses only style, which stays consistent with equals because equal borders always share a
	 * style; borders that differ only in colour share a hash.
	 */
	@Override
	public int hashCode() {
		return style;
	}

	/**
	 * Null-safe comparison: two nulls are equal, and exactly one null is not.
	 */
	public static boolean equals(LineBorder src, LineBorder dest) {
		if (src == dest) {
			return true;
		}
		if (src == null || dest == null) {
			return false;
		}
		return src.equals(dest);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof LineBorder)) {
			return false;
		}
		LineBorder lb = (LineBorder) obj;
		if (this.style != lb.style) {
			return false;
		}
		if (!StringUtils.equals(this.color, lb.color)) {
			return false;
		}
		return true;
	}

	public LineBorder() {

	}

	public LineBorder(String color, short style) {
		super();
		this.color = color;
		this.style = style;
	}

	/**
	 * The int overloads cast to short, so values outside the short range wrap.
	 */
	public LineBorder(String color, int style) {
		super();
		this.color = color;
		this.style = (short) style;
	}

	public LineBorder(short style) {
		this.style = style;
	}

	public LineBorder(int style) {
		this.style = (short) style;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public short getStyle() {
		return style;
	}

	/**
	 * Returns the same value as getStyle but is marked to be ignored for JSON.
	 */
	@JsonIgnore
	public short getBorderStyle() {
		return style;
	}

	public void setStyle(short style) {
		this.style = style;
	}

	/**
	 * Style 0 counts as no border.
	 */
	boolean hasStyle() {
		return this.style != 0;
	}
}
