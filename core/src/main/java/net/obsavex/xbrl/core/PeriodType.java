/*
 * Parses a period type from any object's trimmed text, ignoring case; null or any other text gives
 * None.
 */
package net.obsavex.xbrl.core;

/**
 * The xbrli:periodType of an item concept.
 */
public enum PeriodType {
	Instant, Duration, None;

	public static PeriodType tryParse(Object value) {
		String s = value == null ? null : value.toString().trim();
		if ("instant".equalsIgnoreCase(s))
			return Instant;
		if ("duration".equalsIgnoreCase(s))
			return Duration;
		return None;
	}
}
