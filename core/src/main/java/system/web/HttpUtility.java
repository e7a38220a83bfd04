package system.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between local paths and URIs, and URI component decoding.
 */
public final class HttpUtility {
	private HttpUtility() {
	}

	/**
	 * Decodes the %XX escapes of a URI component as UTF-8 ("%E4%B8%AD%20a" gives "中 a"); a '+' stays a
	 * '+', and a '%' that starts no escape is kept. Null for null.
	 */
	public static String decodeURIComponent(String s) {
		// Without a '%', the same instance is returned.
		if (s == null || s.indexOf('%') == -1)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < n && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				bytes.reset();
				// A run of adjacent escapes is decoded as one byte sequence, so multi-byte UTF-8
				// characters decode whole. Malformed bytes become U+FFFD.
				while (i + 2 < n && s.charAt(i) == '%' && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
					bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
					i += 3;
				}
				sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static int hex(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	/**
	 * The decoded file name that a URI or path ends with, without query or fragment:
	 * "file:/a/b%20c.xsd?x=1" gives "b c.xsd". Null for null.
	 */
	public static String getFileName(String uri) {
		if (uri == null)
			return null;
		String s = uri;
		// Query and fragment are cut only from a URI with a scheme; in a plain path, '?' and '#'
		// belong to the name.
		if (hasScheme(s)) {
			int q = indexOfAny(s, '?', '#');
			if (q != -1)
				s = s.substring(0, q);
		}
		int k = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
		return decodeURIComponent(k == -1 ? s : s.substring(k + 1));
	}

	private static int indexOfAny(String s, char a, char b) {
		int i = s.indexOf(a);
		int j = s.indexOf(b);
		return i == -1 ? j : (j == -1 ? i : Math.min(i, j));
	}

	/** True when {@code s} starts with a URI scheme of two or more letters ("C:\" is a path). */
	private static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		// A colon at index 0 or 1 is no scheme, so the drive letter in "C:\x" is not taken for
		// one.
		if (colon < 2)
			return false;
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			// isLetterOrDigit accepts letters of any script, so non-ASCII characters are rejected
			// separately.
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.') || c > 0x7F)
				return false;
		}
		return Character.isLetter(s.charAt(0));
	}

	/**
	 * The local path of a file: URI ("file:/a%20b/c.xml" gives "/a b/c.xml"; a URI with a host gives a
	 * UNC path). Anything else (a local path, another scheme) comes back
	 * unchanged. Null for null.
	 */
	public static String toLocalPath(String uri) {
		if (uri == null)
			return null;
		if (!uri.regionMatches(true, 0, "file:", 0, 5))
			return uri;
		try {
			// Spaces and backslashes are not legal in a URI; they are escaped or turned into '/'
			// so a pasted Windows path parses.
			URI u = new URI(uri.replace(" ", "%20").replace('\\', '/'));
			if (u.getAuthority() != null && !u.getAuthority().isEmpty())
				return "\\\\" + u.getAuthority() + u.getPath().replace('/', '\\');
			// new File(URI) accepts only this shape; otherwise the path alone is used, dropping
			// query and fragment.
			if (u.getRawQuery() == null && u.getRawFragment() == null && u.isAbsolute() && !u.isOpaque())
				return new File(u).getPath();
			return new File(u.getPath()).getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			String p = uri.substring(5);
			while (p.startsWith("//"))
				p = p.substring(1);
			return new File(decodeURIComponent(p)).getPath();
		}
	}

	public static String toLocalPath(URI uri) {
		return uri == null ? null : toLocalPath(uri.toString());
	}

	public static String toLocalPath(CharSequence uri) {
		return uri == null ? null : toLocalPath(uri.toString());
	}

	/**
	 * The URI of a location: a URI (with a scheme) comes back unchanged, a local path becomes the
	 * absolute file: URI of that path ("a folder" that exists gets a trailing '/'). Null for null.
	 */
	public static String toUriString(String path) {
		if (path == null)
			return null;
		if (hasScheme(path))
			return path;
		// A relative path is resolved against the working directory.
		return new File(path).getAbsoluteFile().toURI().toString();
	}

	/**
	 * The relative reference that leads from {@code base} to {@code target}: "file:/a/b/x.xsd" to
	 * "file:/a/c/y.xsd" gives "../c/y.xsd". When the two have another scheme or authority, or either is
	 * opaque, {@code target} is returned whole.
	 */
	public static String relativize(URI base, URI target) {
		if (target == null)
			return null;
		if (base == null || base.isOpaque() || target.isOpaque() || !eq(base.getScheme(), target.getScheme())
				|| !eq(base.getRawAuthority(), target.getRawAuthority()))
			return target.toString();
		String bp = base.normalize().getRawPath();
		String tp = target.normalize().getRawPath();
		if (bp == null || tp == null)
			return target.toString();
		String[] b = bp.split("/", -1);
		String[] t = tp.split("/", -1);
		// Common folders: every segment of base but its last (the file name) may be shared.
		int common = 0;
		// For "/a/b/x.xsd" against "/a/c/y.xsd", the segments are ["", a, b, x.xsd] and ["", a, c,
		// y.xsd]. Two are common, giving one "../" then "c/y.xsd".
		while (common < b.length - 1 && common < t.length - 1 && b[common].equals(t[common]))
			common++;
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < b.length - 1; i++)
			sb.append("../");
		for (int i = common; i < t.length; i++) {
			sb.append(t[i]);
			if (i < t.length - 1)
				sb.append('/');
		}
		if (target.getRawQuery() != null)
			sb.append('?').append(target.getRawQuery());
		if (target.getRawFragment() != null)
			sb.append('#').append(target.getRawFragment());
		return sb.toString();
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
