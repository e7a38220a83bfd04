package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * va:valueAssertion: its test holds for every evaluation of its variables.
 */
public class ValueAssertion extends VariableSet implements Assertion {

	/**
	 * Adds no members to VariableSet; only its element type differs.
	 */
	public ValueAssertion(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
