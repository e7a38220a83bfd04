package net.obsavex.xbrl.core.formula;

/**
 * The aspect model of a variable set (Variables 1.0, 2.1.2).
 */
public enum AspectModel {
	Dimensional("dimensional"), NonDimensional("non-dimensional");

	private final String value;

	AspectModel(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static AspectModel parse(String s) {
		return "non-dimensional".equals(s == null ? null : s.trim()) ? NonDimensional : Dimensional;
	}

	@Override
	public String toString() {
		return value;
	}
}
