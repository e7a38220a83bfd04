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

	@Override
	public String toString() {
		// Gives the lexical value, not the constant name.
		return value;
	}
}
