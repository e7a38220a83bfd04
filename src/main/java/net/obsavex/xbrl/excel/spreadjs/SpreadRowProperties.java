/*
 * Holds a row's size; getSize gives 20 when none is set.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class SpreadRowProperties {

	private Float size;

	public Float getSize() {
		if (size == null)
			return 20.0F;
		else
			return size;
	}

	public void setSize(Float size) {
		this.size = size;
	}
}
