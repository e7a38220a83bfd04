/*
 * A link:arcroleType that is known by its arcroleURI attribute, which toString also returns.
 */
package net.obsavex.xbrl.core;

/**
 * A link:arcroleType of a schema's appinfo.
 */
public class ArcroleType extends UsedOnContainer {

	public ArcroleType(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getArcroleURI() {
		return getAttributeValue("arcroleURI");
	}

	@Override
	public String toString() {
		return getArcroleURI();
	}
}
