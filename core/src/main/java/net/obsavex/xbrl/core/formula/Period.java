package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * pf:period: facts whose period passes its test.
 */
public class Period extends Filter {

	/**
	 * Adds no members to Filter; only its element type differs.
	 */
	public Period(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
