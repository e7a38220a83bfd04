package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * An element of an XBRL document (instance, linkbase or the appinfo of a schema). The typed nodes of the model
 * (facts, contexts, links, arcs ...) extend it; {@link XbrlDocument} creates them by element name.
 */
public class XbrlElement extends XdmElement {

	public XbrlElement(String prefix, String localName, String namespaceURI, XbrlDocument doc) {
		super(prefix, localName, namespaceURI, doc);
	}

	@Override
	public XbrlDocument getOwnerDocument() {
		// Null when the element belongs to a plain XdmDocument; callers of getOwnerDocument must
		// allow for that.
		XdmDocument doc = super.getOwnerDocument();
		return doc instanceof XbrlDocument ? (XbrlDocument) doc : null;
	}

	/** The DTS the owning document belongs to. */
	public TaxonomySet getOwnerDTS() {
		XbrlDocument doc = getOwnerDocument();
		return doc == null ? null : doc.getOwnerDTS();
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public void setId(String id) {
		// A null id removes the attribute rather than writing an empty one.
		if (id == null)
			removeAttributeNode("id");
		else
			setAttribute("id", id);
	}

	@Override
	public system.qizx.xdm.XdmAttribute getAttribute(QName name) {
		// A data model error reads as an absent attribute.
		try {
			return super.getAttribute(name);
		} catch (system.qizx.api.DataModelException e) {
			return null;
		}
	}

	@Override
	public system.qizx.api.Node[] getAttributes() {
		try {
			// A data model error reads as an element without attributes.
			return super.getAttributes();
		} catch (system.qizx.api.DataModelException e) {
			return new system.qizx.api.Node[0];
		}
	}

	/** The value of an attribute in a namespace, or null. */
	protected String attr(String ns, String localName) {
		return getAttributeValue(system.qizx.xdm.IQName.get(ns, localName));
	}

	/** Sets (or, with null, removes) an attribute in a namespace, and marks the document modified. */
	protected void setAttr(String ns, String localName, String value) {
		// The document is marked modified in every branch, including a removal.
		if (value == null) {
			removeAttributeNode(localName, ns);
		} else if (ns == null || ns.isEmpty() || XbrlConstants.XML.equals(ns)) {
			setAttribute(localName, ns, value);
		} else {
			setAttribute(new system.qizx.xdm.XQName(ns, localName, prefixFor(ns)), value);
		}
		touch();
	}

	/**
	 * The prefix of a namespace for an attribute or a name of this element: the one in scope, else the document
	 * element's, else a new declaration on the document element (on this element when there is none).
	 */
	protected String prefixFor(String ns) {
		String p = getPrefixOfNamespace(ns);
		// An empty prefix is rejected: under XML Namespaces the default namespace does not apply
		// to attributes, so an attribute in a namespace needs a real prefix.
		if (p != null && !p.isEmpty())
			return p;
		XbrlDocument doc = getOwnerDocument();
		XdmElement root = doc == null ? null : doc.getDocumentElement();
		XdmElement target = root != null ? root : this;
		p = target.getPrefixOfNamespace(ns);
		if (p == null || p.isEmpty()) {
			p = XbrlDocument.suggestPrefix(target, ns);
			// The declaration goes on the root, so it is in scope for every element of the
			// document.
			target.declareNamespace(p, ns);
		}
		return p;
	}

	protected String xlink(String localName) {
		return attr(XbrlConstants.XLink, localName);
	}

	protected void setXlink(String localName, String value) {
		setAttr(XbrlConstants.XLink, localName, value);
	}

	/** Marks the owning document modified. */
	protected void touch() {
		XbrlDocument doc = getOwnerDocument();
		if (doc != null)
			doc.setModified(true);
	}

	/** The first child element of the given name, or null. */
	protected XdmElement child(String ns, String localName) {
		// ns and localName must not be null.
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (XdmElement) n;
		return null;
	}

	/** The child elements of the given name. */
	protected <T> List<T> children(String ns, String localName, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (type.isInstance(n) && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				list.add(type.cast(n));
		return list;
	}

	/** The child elements of a type. */
	protected <T> List<T> children(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (type.isInstance(n))
				list.add(type.cast(n));
		return list;
	}

	/** Creates an element of the owning document (typed by its name) without attaching it. */
	protected XdmElement newElement(String ns, String localName) {
		// The element must belong to an XbrlDocument, or getOwnerDocument() returns null here.
		return getOwnerDocument().createElement(QNameOf(ns, localName));
	}

	static QName QNameOf(String ns, String localName) {
		return system.qizx.xdm.IQName.get(ns, localName);
	}

	/** Resolves a prefixed name (prefix:local or local) with the namespaces in scope here. */
	public QName resolveQName(String prefixedName) {
		if (prefixedName == null)
			return null;
		// "a:b" resolves prefix a. A bare "b" uses the default namespace (prefix ""). An unbound
		// prefix gives namespace "". With no colon, substring(i + 1) is the whole name, since i is
		// -1.
		prefixedName = prefixedName.trim();
		int i = prefixedName.indexOf(':');
		String prefix = i < 0 ? "" : prefixedName.substring(0, i);
		String ns = getNamespaceOfPrefix(prefix);
		return new system.qizx.xdm.XQName(ns == null ? "" : ns, prefixedName.substring(i + 1), prefix);
	}

	/** The prefixed name of a QName with a prefix declared in scope here (declaring one on the root if needed). */
	public String prefixedName(QName name) {
		if (name == null)
			return null;
		String ns = name.getNamespaceURI();
		if (ns == null || ns.isEmpty())
			return name.getLocalPart();
		String prefix = getPrefixOfNamespace(ns);
		// With no prefix in scope, the name's own prefix is reused when it is not bound here;
		// otherwise a new one is suggested. The declaration goes on the root so later uses find
		// it.
		if (prefix == null) {
			prefix = name.getPrefix();
			if (prefix == null || prefix.isEmpty() || getNamespaceOfPrefix(prefix) != null)
				prefix = XbrlDocument.suggestPrefix(this, ns);
			XdmElement root = getOwnerDocument() == null ? null : getOwnerDocument().getDocumentElement();
			(root == null ? this : root).declareNamespace(prefix, ns);
		}
		// An empty prefix in scope means the namespace is the default one, so the local part alone
		// is right.
		return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}
}
