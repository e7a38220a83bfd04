package system.xml.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/** Small helpers to read the DOM of a schema document. */
final class SchemaReader {
	private SchemaReader() {
	}

	/** Returns whether n is the XML Schema element localName. */
	static boolean isXs(Node n, String localName) {
		return n.getNodeType() == Node.ELEMENT_NODE && XmlSchemaObject.XSD_NS.equals(n.getNamespaceURI())
				&& localName.equals(n.getLocalName());
	}

	/** Returns the value of the no-namespace attribute name, or null when absent. */
	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** Reads a QName-valued attribute, resolving its prefix in the scope of e; null when absent. */
	static QName qnameAttr(Element e, String name) {
		String value = attr(e, name);
		if (value == null)
			return null;
		value = value.trim();
		int p = value.indexOf(':');
		String prefix = p < 0 ? null : value.substring(0, p);
		// With no prefix, lookupNamespaceURI(null) gives the default namespace. An unbound prefix
		// gives no namespace.
		String ns = e.lookupNamespaceURI(prefix);
		// With no colon, p is -1, so the whole value is the local name.
		return IQName.get(ns == null ? "" : ns, value.substring(p + 1));
	}

	static Boolean boolAttr(Element e, String name) {
		String value = attr(e, name);
		if (value == null)
			return null;
		value = value.trim();
		// Null only when the attribute is absent; "TRUE" or any other text gives false.
		return "true".equals(value) || "1".equals(value);
	}

	/** Removes whitespace-only text between elements, so kept parts indent well when written. */
	static Node clean(Node n) {
		// Whitespace-only text is removed only next to element children; text-only content keeps
		// its spaces.
		boolean hasElement = false;
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				hasElement = true;
		}
		Node c = n.getFirstChild();
		while (c != null) {
			// The next sibling is read first, since removeChild detaches c from the list.
			Node next = c.getNextSibling();
			if (hasElement && c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
				n.removeChild(c);
			else if (c.getNodeType() == Node.ELEMENT_NODE)
				clean(c);
			c = next;
		}
		return n;
	}
}
