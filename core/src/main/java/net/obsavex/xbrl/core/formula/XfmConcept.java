package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:concept: the concept of the output fact (formula:qname or formula:qnameExpression).
 */
public class XfmConcept extends XbrlElement {

	/**
	 * XfmFormula.createConcept casts the new formula:concept child to this class.
	 */
	public XfmConcept(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
