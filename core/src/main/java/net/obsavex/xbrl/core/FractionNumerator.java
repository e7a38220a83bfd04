package net.obsavex.xbrl.core;

/**
 * The xbrli:numerator of a fraction fact.
 */
public class FractionNumerator extends XbrlElement {

	public FractionNumerator(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The value as a whole number (the fraction of a decimal value is cut). */
	public long getInteger() {
		String s = getInnerText();
		// Blank or missing text gives 0. longValue drops the fraction, so "2.7" gives 2 and "-2.7"
		// gives -2. Text that is not a number throws NumberFormatException.
		return s == null || s.trim().isEmpty() ? 0 : new java.math.BigDecimal(s.trim()).longValue();
	}
}
