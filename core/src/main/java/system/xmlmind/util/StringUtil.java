package system.xmlmind.util;

/**
 * String trimming by given characters or words.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/** {@code s} without the runs of {@code c} at its start and end: trim("032.500", '0') gives "32.5". */
	public static String trim(String s, char c) {
		if (s == null)
			return null;
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == c)
			start++;
		while (end > start && s.charAt(end - 1) == c)
			end--;
		return s.substring(start, end);
	}

	/** {@code s} without the repeats of {@code prefix} at its start. */
	public static String trimStart(String s, String prefix) {
		if (s == null || prefix == null || prefix.isEmpty())
			return s;
		int start = 0;
		while (s.startsWith(prefix, start))
			start += prefix.length();
		return s.substring(start);
	}

	/** {@code s} without the repeats of {@code suffix} at its end. */
	public static String trimEnd(String s, String suffix) {
		if (s == null || suffix == null || suffix.isEmpty())
			return s;
		int end = s.length();
		while (end >= suffix.length() && s.startsWith(suffix, end - suffix.length()))
			end -= suffix.length();
		return s.substring(0, end);
	}
}
