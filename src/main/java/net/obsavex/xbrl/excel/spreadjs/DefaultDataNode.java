/*
 * Wraps one SpreadStyle; because of NON_DEFAULT inclusion, JSON output leaves the style out while
 * it is null.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class DefaultDataNode {

	public SpreadStyle getStyle() {
		return style;
	}

	public void setStyle(SpreadStyle style) {
		this.style = style;
	}

	private SpreadStyle style;
}
