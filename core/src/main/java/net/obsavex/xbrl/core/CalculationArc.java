/*
 * Adds the weight of a calculation arc to the general arc element.
 */
package net.obsavex.xbrl.core;

import java.math.BigDecimal;

/**
 * A link:calculationArc, with its weight.
 */
public class CalculationArc extends Arc {

	public CalculationArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public BigDecimal getWeight() {
		String s = getAttributeValue("weight");
		try {
			// Absent or unparsable weight gives 1. For example, "-1" gives -1, and both "" and
			// "abc" give 1.
			return s == null ? BigDecimal.ONE : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ONE;
		}
	}
}
