/*
 * The link:loc element; all of its behaviour comes from Locator.
 */
package net.obsavex.xbrl.core;

/**
 * A link:loc element.
 */
public class Loc extends Locator {

	public Loc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
