package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * variable:factVariable: binds to facts of the instance that pass its filters.
 */
public class FactVariable extends Variable {

	public FactVariable(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * Stored as the fallbackValue attribute text. It is not evaluated here.
	 */
	public void setFallbackValue(String expression) {
		set("fallbackValue", expression);
	}
}
