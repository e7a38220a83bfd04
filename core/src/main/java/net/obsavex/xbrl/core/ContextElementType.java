package net.obsavex.xbrl.core;

/**
 * The xbrldt:contextElement of a hypercube arc: where dimension members are put in a context.
 */
public enum ContextElementType {
	Segment, Scenario, None;

	/**
	 * Case-insensitive. Null or any other text gives None, never an exception.
	 */
	public static ContextElementType parse(String value) {
		if ("segment".equalsIgnoreCase(value))
			return Segment;
		if ("scenario".equalsIgnoreCase(value))
			return Scenario;
		return None;
	}
}
