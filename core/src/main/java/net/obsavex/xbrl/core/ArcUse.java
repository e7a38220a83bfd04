package net.obsavex.xbrl.core;

/**
 * The xlink use attribute of an arc.
 */
public enum ArcUse {
	Optional, Prohibited;

	public static ArcUse parse(String value) {
		// Trimmed and case-sensitive; null or any other value is Optional.
		return "prohibited".equals(value == null ? null : value.trim()) ? Prohibited : Optional;
	}
}
