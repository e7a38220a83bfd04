package system.lang;

/**
 * Parsing of 32-bit integers that does not throw.
 */
public final class Int32 {
	private Int32() {
	}

	/**
	 * The value of {@code s} (surrounding whitespace and a leading sign allowed), or {@code defaultValue}
	 * when it is empty or not an integer.
	 */
	public static int parse(String s, int defaultValue) {
		// v is read only when tryParse succeeded.
		MutableInteger v = new MutableInteger();
		return tryParse(s, v) ? v.value : defaultValue;
	}

	/**
	 * Writes the value of {@code s} into {@code result} and returns true; returns false and leaves
	 * {@code result} alone when {@code s} is not an integer.
	 */
	public static boolean tryParse(String s, MutableInteger result) {
		if (s == null)
			return false;
		// CLR whitespace is trimmed, so no-break or ideographic spaces around the digits are
		// accepted.
		s = CLRString.trim(s);
		if (s.isEmpty())
			return false;
		try {
			// parseInt allows one leading + or - and throws on overflow, so values outside the int
			// range give false.
			int v = Integer.parseInt(s);
			if (result != null)
				result.value = v;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
