package system.io;

import java.io.File;

/**
 * File path helpers.
 */
public final class Path {
	private Path() {
	}

	/**
	 * Joins two path parts with one separator. An absolute second part (rooted by '/' or '\', or with a
	 * drive letter) is returned alone; an empty part yields the other.
	 */
	public static String combine(String path1, String path2) {
		if (path2 == null || path2.isEmpty())
			return path1;
		if (path1 == null || path1.isEmpty())
			return path2;
		if (path2.startsWith("/") || path2.startsWith("\\")
				|| (path2.length() > 1 && path2.charAt(1) == ':' && Character.isLetter(path2.charAt(0))))
			return path2;
		// path1 is non-empty here, so its last character exists.
		char last = path1.charAt(path1.length() - 1);
		// Either separator counts as trailing on any platform, so "a\" + "b" gives "a\b" and no
		// separator is doubled.
		if (last == '/' || last == '\\')
			return path1 + path2;
		return path1 + File.separator + path2;
	}
}
