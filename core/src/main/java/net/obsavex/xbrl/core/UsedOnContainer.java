package net.obsavex.xbrl.core;

import java.util.List;

import system.qizx.api.QName;
import system.xml.schema.XmlSchemaObject;

/**
 * A role or arcrole type, with the link:usedOn elements that say where its URI may be used.
 */
public class UsedOnContainer extends XbrlElement {
	XbrlSchema schema;

	public UsedOnContainer(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public List<UsedOn> getUsedOns() {
		return children(XbrlConstants.Link, "usedOn", UsedOn.class);
	}

	/** A new link:usedOn naming an element (not attached). */
	public UsedOn createUsedOn(QName elementName) {
		UsedOn u = (UsedOn) newElement(XbrlConstants.Link, "usedOn");
		u.setInnerText(prefixedName(elementName));
		return u;
	}

	/** Adds a link:usedOn for an element, after the last one, unless it is there. */
	public void addUsedOn(QName elementName) {
		// A name already listed is skipped, so repeated calls never add a duplicate.
		if (canUsedOn(elementName))
			return;
		UsedOn u = createUsedOn(elementName);
		List<UsedOn> list = getUsedOns();
		// New usedOn elements stay together: after the last existing one, or at the end when there
		// is none.
		if (list.isEmpty())
			appendChild(u);
		else
			insertAfter(u, list.get(list.size() - 1));
		touch();
	}

	public boolean canUsedOn(QName elementName) {
		for (UsedOn u : getUsedOns())
			if (elementName.equals(u.getQName()))
				return true;
		return false;
	}

	public Definition getDefinition() {
		return (Definition) child(XbrlConstants.Link, "definition");
	}

	public Definition createDefinition() {
		return (Definition) newElement(XbrlConstants.Link, "definition");
	}

	public String getDefinitionText() {
		Definition d = getDefinition();
		return d == null ? null : d.getInnerText();
	}

	public void setDefinitionText(String text) {
		Definition d = getDefinition();
		if (d == null) {
			d = createDefinition();
			// The new definition goes before the first usedOn, so it precedes them; with no usedOn
			// it is appended at the end.
			XbrlElement first = getUsedOns().isEmpty() ? null : getUsedOns().get(0);
			if (first == null)
				appendChild(d);
			else
				insertBefore(d, first);
		}
		d.setInnerText(text);
		touch();
	}

	/** The schema object (the schema) that holds this type. */
	public XmlSchemaObject getParentSchemaObject() {
		return schema;
	}

	public XbrlSchema getSchema() {
		return schema;
	}
}
