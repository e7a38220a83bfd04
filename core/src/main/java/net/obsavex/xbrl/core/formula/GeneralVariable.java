package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * variable:generalVariable: binds to the result of its select expression.
 */
public class GeneralVariable extends Variable {

	public GeneralVariable(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * A null select removes the attribute, as set does.
	 */
	public void setSelectExpression(String select) {
		set("select", select);
	}
}
