package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * gf:general: facts for which its test holds.
 */
public class General extends Filter {

	/**
	 * Adds no members to Filter; only its element type differs.
	 */
	public General(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
