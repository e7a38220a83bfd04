package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * pf:instantDuration: instant facts at the start or end of the duration of a variable's fact.
 */
public class InstantDuration extends Filter {

	public InstantDuration(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** "start" or "end". */
	public String getBoundary() {
		// Returns the attribute as written, or null when it is absent; it is not checked to be
		// start or end.
		return getAttributeValue("boundary");
	}
}
