package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A resource of a formula linkbase (variable set, variable, filter, precondition, assertion, message ...).
 */
public class FormulaResource extends Resource {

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

	protected boolean getBoolean(String name, boolean defaultValue) {
		String s = getAttributeValue(name);
		if (s == null || s.trim().isEmpty())
			return defaultValue;
		s = s.trim();
		return "true".equals(s) || "1".equals(s);
	}

	/** A new child element of this resource's namespace family (not attached). */
	protected XbrlElement newChild(String ns, String localName) {
		return FormulaElements.create(getOwnerDocument(), ns, localName);
	}

	/** The first child element of a name, or null. */
	public XdmElement firstChild(String ns, String localName) {
		return child(ns, localName);
	}

	/** The trimmed text of the first child element with a local name, or null. */
	public String childText(String localName) {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && localName.equals(n.getLocalName()))
				return n.getInnerText() == null ? "" : n.getInnerText().trim();
		return null;
	}

	@Override
	public String toString() {
		return getLocalName() + "[" + getLabel() + "]";
	}
}
