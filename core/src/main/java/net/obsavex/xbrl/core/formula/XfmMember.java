package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:member: the member of an explicit dimension rule (formula:qname or formula:qnameExpression).
 */
public class XfmMember extends XbrlElement {

	/**
	 * XfmFormula.createMember casts the new formula:member child to this class.
	 */
	public XfmMember(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
