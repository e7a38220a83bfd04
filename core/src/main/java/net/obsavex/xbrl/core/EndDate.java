/*
 * An end date element whose behavior all comes from its date-union base class.
 */
package net.obsavex.xbrl.core;

/**
 * An xbrli:endDate.
 */
public class EndDate extends DateUnionElement {

	public EndDate(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
