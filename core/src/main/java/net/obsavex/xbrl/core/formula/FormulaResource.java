package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * A resource of a formula linkbase (variable set, variable, filter, precondition, assertion, message ...).
 */
public class FormulaResource extends Resource {

	/**
	 * Only the element identity goes up to Resource; this class keeps no state of its own.
	 */
	public FormulaResource(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** Marks the element as an XLink resource. */
	public void setXlinkType() {
		setXlink("type", "resource");
	}

	/** Sets an attribute (no namespace), or removes it with null. */
	protected void set(String name, String value) {
		setAttr("", name, value);
	}

	/** A new child element of this resource's namespace family (not attached). */
	protected XbrlElement newChild(String ns, String localName) {
		// The child is created in the owner document but left detached, so the caller must append
		// it.
		return FormulaElements.create(getOwnerDocument(), ns, localName);
	}

	@Override
	public String toString() {
		// Shows the local name and the XLink label, so an unlabelled resource reads like
		// "name[null]".
		return getLocalName() + "[" + getLabel() + "]";
	}
}
