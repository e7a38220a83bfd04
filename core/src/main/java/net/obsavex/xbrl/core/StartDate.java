/*
 * A startDate element of a period; all behavior but construction comes from DateUnionElement.
 */
package net.obsavex.xbrl.core;

/**
 * An xbrli:startDate.
 */
public class StartDate extends DateUnionElement {

	public StartDate(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
