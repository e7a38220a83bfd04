package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * variable:precondition: an evaluation of a variable set is processed only when its test holds.
 */
public class Precondition extends FormulaResource {

	public Precondition(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getTestExpression() {
		return getAttributeValue("test");
	}

	public void setTestExpression(String test) {
		set("test", test);
	}
}
