package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.GenericArc;
import net.obsavex.xbrl.core.XbrlDocument;

/**
 * variable:variableFilterArc: from a fact variable to a filter, complemented or not, covering its aspects or not.
 */
public class VariableFilterArc extends GenericArc {

	public VariableFilterArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public void setComplement(boolean value) {
		// Always written explicitly as "true" or "false", even for the default value.
		setAttribute("complement", Boolean.toString(value));
	}

	public void setCover(boolean value) {
		setAttribute("cover", Boolean.toString(value));
	}
}
