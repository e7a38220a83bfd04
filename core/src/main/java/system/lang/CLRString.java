package system.lang;

/**
 * String helpers with the whitespace rules of the CLR: a whitespace character is any Unicode space
 * separator (the no-break and ideographic spaces included) or a control character that separates
 * text (tab, line feed, vertical tab, form feed, carriage return, next line).
 */
public final class CLRString {
	public static final String UTF8 = "UTF-8";

	public static final char[] whitespaceChars = { '\t', '\n', '\u000B', '\f', '\r', ' ', '\u0085', '\u00A0',
			'\u1680', '\u2000', '\u2001', '\u2002', '\u2003', '\u2004', '\u2005', '\u2006', '\u2007', '\u2008',
			'\u2009', '\u200A', '\u2028', '\u2029', '\u202F', '\u205F', '\u3000' };

	private CLRString() {
	}

	public static boolean isWhitespace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u0085';
	}

	/**
	 * Index of the first character of {@code s} that is one of {@code chars}, or -1.
	 */
	public static int indexOfAny(String s, char[] chars) {
		if (s == null || chars == null)
			return -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			for (char x : chars) {
				if (c == x)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Removes leading and trailing whitespace; returns the same string when there is none, null for null.
	 */
	public static String trim(String s) {
		if (s == null)
			return null;
		int start = 0;
		int end = s.length();
		while (start < end && isWhitespace(s.charAt(start)))
			start++;
		while (end > start && isWhitespace(s.charAt(end - 1)))
			end--;
		return start == 0 && end == s.length() ? s : s.substring(start, end);
	}

	/**
	 * Removes every whitespace character, wherever it stands: "1 234 " gives "1234". Returns the same
	 * string when there is none, null for null.
	 */
	public static String trimAll(String s) {
		if (s == null)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (isWhitespace(c)) {
				if (sb == null)
					sb = new StringBuilder(s.length()).append(s, 0, i);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * Replaces each run of whitespace by one space, without trimming the ends. Returns the same string
	 * when nothing changes, null for null.
	 */
	public static String normalizeWhitespace(String s) {
		if (s == null)
			return null;
		StringBuilder sb = null;
		boolean inSpace = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (isWhitespace(c)) {
				if (sb == null && (c != ' ' || inSpace))
					sb = new StringBuilder(s.length()).append(s, 0, i);
				if (sb != null && !inSpace)
					sb.append(' ');
				inSpace = true;
			} else {
				if (sb != null)
					sb.append(c);
				inSpace = false;
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * Cuts off the leading and trailing characters that cannot belong to a number (anything but digits,
	 * signs and the decimal point) and drops the grouping commas: "(1,234.50)元" gives "1234.50". Returns
	 * the same string when nothing changes, null for null.
	 */
	public static String trimToNumber(String s) {
		if (s == null)
			return null;
		int start = 0;
		int end = s.length();
		while (start < end && !isNumberChar(s.charAt(start)))
			start++;
		while (end > start && !isNumberChar(s.charAt(end - 1)))
			end--;
		String r = start == 0 && end == s.length() ? s : s.substring(start, end);
		if (r.indexOf(',') != -1 || r.indexOf('，') != -1)
			r = r.replace(",", "").replace("，", "");
		return r;
	}

	private static boolean isNumberChar(char c) {
		return (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+' || c == '－';
	}
}
