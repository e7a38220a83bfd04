/*
 * Base condition bean holding the numeric conType that subclasses set.
 */
package net.obsavex.xbrl.excel.spreadjs.validator;

public class SpreadBaseCondition {
	private Integer conType;

	public Integer getConType() {
		return conType;
	}

	public void setConType(Integer conType) {
		this.conType = conType;
	}

}
