package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * ca:consistencyAssertion: the facts its formulas compute agree with the facts of the instance.
 */
public class ConsistencyAssertion extends FormulaResource implements Assertion {

	/**
	 * FormulaContext gathers its formulas into Entry.formulas through consistency-formula arcs.
	 */
	public ConsistencyAssertion(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
