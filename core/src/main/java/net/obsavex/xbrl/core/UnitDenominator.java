package net.obsavex.xbrl.core;

/**
 * The xbrli:unitDenominator of a divide.
 */
public class UnitDenominator extends MeasureContainer {

	public UnitDenominator(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
