package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;

/**
 * variable:parameter: a named value, from its select expression or supplied to the processor.
 */
public class Parameter extends Variable {

	public Parameter(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The parameter's name (resolved). */
	public QName getParameterName() {
		// Resolved with the namespaces in scope on this element.
		return resolveQName(getAttributeValue("name"));
	}

	/**
	 * Stored as a prefixed name in this element's scope; getParameterName resolves it back.
	 */
	public void setParameterName(QName name) {
		set("name", prefixedName(name));
	}

	/**
	 * A null select removes the attribute.
	 */
	public void setSelect(String select) {
		set("select", select);
	}
}
