/*
 * Reads and creates the numerator and denominator of a unit division, both in the xbrli namespace.
 * The getters cast the matching child, so a child of that name with another class throws
 * ClassCastException.
 */
package net.obsavex.xbrl.core;

/**
 * An xbrli:divide of a unit: numerator and denominator measures.
 */
public class Divide extends XbrlElement {

	public Divide(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public UnitNumerator getUnitNumerator() {
		return (UnitNumerator) child(XbrlConstants.Xbrli, "unitNumerator");
	}

	public UnitDenominator getUnitDenominator() {
		return (UnitDenominator) child(XbrlConstants.Xbrli, "unitDenominator");
	}

	public UnitNumerator createUnitNumerator() {
		return (UnitNumerator) newElement(XbrlConstants.Xbrli, "unitNumerator");
	}

	public UnitDenominator createUnitDenominator() {
		return (UnitDenominator) newElement(XbrlConstants.Xbrli, "unitDenominator");
	}
}
