package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * A variable of Variables 1.0 (fact variable, general variable, parameter).
 */
public class Variable extends FormulaResource {

	public Variable(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * Always written as "true" or "false", never removed.
	 */
	public void setBindAsSequence(boolean value) {
		set("bindAsSequence", Boolean.toString(value));
	}
}
