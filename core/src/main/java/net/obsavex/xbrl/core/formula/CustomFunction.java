package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;

/**
 * variable:function: the signature of a custom function.
 */
public class CustomFunction extends FormulaResource {

	/**
	 * FormulaContext pairs this signature with its cfi:implementation only through a
	 * function-implementation arc.
	 */
	public CustomFunction(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The function's name, resolved with the namespaces in scope. */
	public QName getFunctionName() {
		return resolveQName(getAttributeValue("name"));
	}
}
