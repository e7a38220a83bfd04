package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.GenericArc;
import net.obsavex.xbrl.core.XbrlDocument;

/**
 * variable:variableSetFilterArc: from a variable set to a filter that applies to all its fact variables.
 */
public class VariableSetFilterArc extends GenericArc {

	/**
	 * Built with the arc's prefix, local name and namespace, like other generic arcs.
	 */
	public VariableSetFilterArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * Written as the text "true" or "false".
	 */
	public void setComplement(boolean value) {
		setAttribute("complement", Boolean.toString(value));
	}
}
