package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * validation:assertionSet: a named group of assertions (assertion-set arcs).
 */
public class AssertionSet extends FormulaResource {

	/**
	 * FormulaContext.getAssertionSets returns instances of this class for the assertions linked to
	 * them.
	 */
	public AssertionSet(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
