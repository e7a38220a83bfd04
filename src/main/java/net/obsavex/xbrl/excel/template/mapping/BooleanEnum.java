/*
 * Tri-state flag whose int value is its ordinal (None 0, True 1, False 2); forValue indexes
 * values().
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum BooleanEnum {
	None,

	True,

	False;

	public int getValue() {
		return this.ordinal();
	}

	public static BooleanEnum forValue(int value) {
		return values()[value];
	}
}
