package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * cf:concept of a concept name filter: holds a cf:qname or a cf:qnameExpression.
 */
public class ConceptNameConcept extends XbrlElement {

	/**
	 * Filters resolves each cf:qname child with that qname element's in-scope prefixes.
	 */
	public ConceptNameConcept(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
