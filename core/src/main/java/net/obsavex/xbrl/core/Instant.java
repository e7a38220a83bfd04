/*
 * An xbrli:instant, adding nothing to DateUnionElement.
 */
package net.obsavex.xbrl.core;

/**
 * An xbrli:instant.
 */
public class Instant extends DateUnionElement {

	public Instant(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
