package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * df:member as the builders create it.
 */
public class ExplicitDimensionMember extends MemberModel {

	/**
	 * Filters expands it along its arcrole only when linkrole, arcrole and axis are all present.
	 */
	public ExplicitDimensionMember(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
