package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.GenericArc;
import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;

/**
 * variable:variableArc: from a variable set to a variable, naming it.
 */
public class VariableArc extends GenericArc {

	public VariableArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The variable's name (resolved with the namespaces in scope). */
	public QName getVariableName() {
		// Resolved with this element's namespaces in scope.
		return resolveQName(getAttributeValue("name"));
	}

	/** Sets the variable's name (a prefixed name, or a local name in no namespace). */
	public void setVariableName(String name) {
		// Stored as given, unlike Parameter's name, so any prefix must already be declared in
		// scope.
		setAttribute("name", name);
	}
}
