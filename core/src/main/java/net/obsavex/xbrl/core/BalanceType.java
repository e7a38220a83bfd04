package net.obsavex.xbrl.core;

/**
 * The xbrli:balance of a monetary item concept.
 */
public enum BalanceType {
	None, Debit, Credit;

	public static BalanceType tryParse(Object value) {
		// Trimmed and case-insensitive; null or any other value gives None.
		String s = value == null ? null : value.toString().trim();
		if ("debit".equalsIgnoreCase(s))
			return Debit;
		if ("credit".equalsIgnoreCase(s))
			return Credit;
		return None;
	}
}
