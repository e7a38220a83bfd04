package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * ea:existenceAssertion: its variables evaluate at least once (and its test, if any, holds on the count).
 */
public class ExistenceAssertion extends VariableSet implements Assertion {

	/**
	 * Extends VariableSet, so FormulaContext compiles it like a formula, with variables and
	 * filters.
	 */
	public ExistenceAssertion(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
