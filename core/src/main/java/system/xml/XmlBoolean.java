package system.xml;

/**
 * The xs:boolean lexical forms "true", "false", "1" and "0" (surrounding whitespace and letter case
 * are ignored).
 */
public final class XmlBoolean {
	private XmlBoolean() {
	}

	/** True for "true" and "1"; false for anything else, null included. */
	public static boolean valueOf(String s) {
		if (s == null)
			return false;
		s = s.trim();
		// Case is ignored for "true" only: "TRUE" gives true; "yes", "0" and "" give false.
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/** {@link #valueOf(String)} of the text of {@code o}. */
	public static boolean valueOf(Object o) {
		return o != null && valueOf(o.toString());
	}

	/** True when {@code s} is a true form ("true" or "1"), as a flag attribute is read. */
	public static boolean isValid(String s) {
		// So "false" and "0", though xs:boolean forms, give false here.
		return valueOf(s);
	}
}
