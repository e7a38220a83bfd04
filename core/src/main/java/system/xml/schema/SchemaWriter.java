package system.xml.schema;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import system.qizx.api.QName;

/** Builds the DOM of a schema being written: element creation and the prefixes of names. */
final class SchemaWriter {
	final Document doc;
	final XmlSchema schema;
	Element root;
	String xsPrefix;

	SchemaWriter(Document doc, XmlSchema schema) {
		this.doc = doc;
		this.schema = schema;
	}

	/** Creates an element of the XML Schema namespace and appends it to parent (when not null). */
	Element create(Element parent, String localName) {
		Element e = doc.createElementNS(XmlSchemaObject.XSD_NS,
				xsPrefix.isEmpty() ? localName : xsPrefix + ":" + localName);
		if (parent != null)
			parent.appendChild(e);
		return e;
	}

	/** Returns the lexical form (prefix:local) of name, declaring a prefix on the schema when none is in scope. */
	String toLexical(XmlSchemaObject scope, QName name) {
		String ns = name.getNamespaceURI();
		if (ns == null || ns.isEmpty())
			return name.getLocalPart();
		String prefix = prefixFor(scope, ns, name.getPrefix());
		return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
	}

	void setAttribute(XmlSchemaObject scope, Element e, javax.xml.namespace.QName name, String value) {
		String ns = name.getNamespaceURI();
		if (ns == null || ns.isEmpty()) {
			e.setAttribute(name.getLocalPart(), value);
			return;
		}
		if (XMLConstants.XML_NS_URI.equals(ns)) {
			e.setAttributeNS(ns, "xml:" + name.getLocalPart(), value);
			return;
		}
		String prefix = prefixFor(scope, ns, name.getPrefix());
		// A default namespace does not apply to attributes, so an unprefixed name would be in no
		// namespace; a non-empty prefix is declared.
		if (prefix.isEmpty()) // attributes need a prefix to be in a namespace
			prefix = declare(ns, name.getPrefix(), true);
		e.setAttributeNS(ns, prefix + ":" + name.getLocalPart(), value);
	}

	private String prefixFor(XmlSchemaObject scope, String ns, String hint) {
		String prefix = scope != null ? scope.lookupPrefix(ns) : schema.lookupPrefix(ns);
		if (prefix != null)
			return prefix;
		return declare(ns, hint, false);
	}

	/** Declares a prefix for ns on the schema (and its namespace context), using hint when it is free. */
	private String declare(String ns, String hint, boolean nonEmpty) {
		if (nonEmpty) {
			// An existing non-empty prefix for ns is reused rather than declaring another.
			for (String p : schema.getNamespaceContext().getDeclaredPrefixes()) {
				if (!p.isEmpty() && ns.equals(schema.getNamespaceContext().getNamespaceURI(p)))
					return p;
			}
		}
		String prefix = hint;
		// The hint is used only when free; otherwise the first undeclared of "ns1", "ns2", ... is
		// taken.
		if (prefix == null || prefix.isEmpty() || schema.getNamespaceContext().isDeclared(prefix)) {
			int i = 1;
			do {
				prefix = "ns" + i++;
			} while (schema.getNamespaceContext().isDeclared(prefix));
		}
		schema.getNamespaceContext().add(prefix, ns);
		// Before root is set, the prefix goes only into the namespace context.
		if (root != null)
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
		return prefix;
	}
}
