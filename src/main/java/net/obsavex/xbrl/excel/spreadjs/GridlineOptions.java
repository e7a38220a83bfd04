/*
 * Carries a gridline colour and flags for vertical and horizontal gridlines. The flags are Boolean
 * objects, so null means unset, and NON_DEFAULT inclusion leaves unset fields out of the JSON.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class GridlineOptions {

	private String color;
	private Boolean showVerticalGridline;
	private Boolean showHorizontalGridline;

	public GridlineOptions() {

	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Boolean getShowVerticalGridline() {
		return showVerticalGridline;
	}

	public void setShowVerticalGridline(Boolean showVerticalGridline) {
		this.showVerticalGridline = showVerticalGridline;
	}

	public Boolean getShowHorizontalGridline() {
		return showHorizontalGridline;
	}

	public void setShowHorizontalGridline(Boolean showHorizontalGridline) {
		this.showHorizontalGridline = showHorizontalGridline;
	}

}
