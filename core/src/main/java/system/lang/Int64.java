package system.lang;

/**
 * Parsing of 64-bit integers that does not throw.
 */
public final class Int64 {
	private Int64() {
	}

	/**
	 * The value of {@code s} (surrounding whitespace and a leading sign allowed), or {@code defaultValue}
	 * when it is empty or not an integer.
	 */
	public static long parse(String s, long defaultValue) {
		if (s == null)
			return defaultValue;
		s = CLRString.trim(s);
		try {
			// parseLong throws on overflow, so an out-of-range value also gives the default.
			return s.isEmpty() ? defaultValue : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
