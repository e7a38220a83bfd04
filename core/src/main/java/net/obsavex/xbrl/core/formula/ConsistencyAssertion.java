package net.obsavex.xbrl.core.formula;

import java.math.BigDecimal;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * ca:consistencyAssertion: the facts its formulas compute agree with the facts of the instance.
 */
public class ConsistencyAssertion extends FormulaResource implements Assertion {

	public ConsistencyAssertion(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public boolean isStrict() {
		return getBoolean("strict", false);
	}

	public String getAbsoluteAcceptanceRadius() {
		return getAttributeValue("absoluteAcceptanceRadius");
	}

	public String getProportionalAcceptanceRadius() {
		return getAttributeValue("proportionalAcceptanceRadius");
	}

	/** A fixed radius written as a number, else null (an expression is evaluated by the processor). */
	static BigDecimal number(String s) {
		try {
			return s == null ? null : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
