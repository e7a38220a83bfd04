package net.obsavex.xbrl.core.extensions;

import java.math.BigDecimal;

import net.obsavex.xbrl.core.XEqual;
import net.obsavex.xbrl.core.dimension.MemberElement;
import system.qizx.xdm.XdmElement;

/**
 * The equality predicates of XBRL 2.1 4.10 on elements.
 */
public final class EqualExtensions {
	private EqualExtensions() {
	}

	/** s-equal elements: same name, attributes and s-equal content. */
	public static boolean SEqual(XdmElement a, XdmElement b) {
		return XEqual.sEqual(a, b);
	}

	/** s-equal, with dimension members compared by dimension and member. */
	public static boolean SEqual2(XdmElement a, XdmElement b) {
		if (a instanceof MemberElement && b instanceof MemberElement)
			return ((MemberElement) a).SEqual2((MemberElement) b);
		return XEqual.sEqual(a, b);
	}

	/** x-equal values: numerically equal numbers, else equal trimmed text. */
	public static boolean XEqual(XdmElement a, XdmElement b) {
		// Two nulls are equal; one null against a value is not.
		if (a == null || b == null)
			return a == b;
		String x = a.getInnerText() == null ? "" : a.getInnerText().trim();
		String y = b.getInnerText() == null ? "" : b.getInnerText().trim();
		try {
			// Numbers compare by value, so "1.0" and "1" are equal; compareTo ignores scale where
			// BigDecimal.equals would not.
			return new BigDecimal(x).compareTo(new BigDecimal(y)) == 0;
		} catch (NumberFormatException e) {
			// When either side is not a number, the trimmed texts must match exactly.
			return x.equals(y);
		}
	}
}
