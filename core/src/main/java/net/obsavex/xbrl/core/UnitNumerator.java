package net.obsavex.xbrl.core;

/**
 * The xbrli:unitNumerator of a divide.
 */
public class UnitNumerator extends MeasureContainer {

	public UnitNumerator(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
