package system.xml;

/**
 * Character classes of XML 1.0 (fifth edition) names.
 */
public final class XmlChar {
	private XmlChar() {
	}

	/** True when {@code s} is a non-empty name without a colon (an NCName of the namespaces spec). */
	public static boolean isNCName(String s) {
		if (s == null || s.isEmpty())
			return false;
		int i = 0;
		boolean first = true;
		while (i < s.length()) {
			// Code points, not chars: a supplementary character is checked once and skipped by its
			// two chars.
			int c = s.codePointAt(i);
			// The colon must be rejected here because isNameStartChar allows it, as the XML Name
			// rule does.
			if (c == ':' || !(first ? isNameStartChar(c) : isNameChar(c)))
				return false;
			first = false;
			i += Character.charCount(c);
		}
		return true;
	}

	static boolean isNameStartChar(int c) {
		// The ranges leave out the surrogate block, so a lone surrogate never counts as a name
		// character.
		return c == ':' || (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}
}
