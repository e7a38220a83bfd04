package system.xml.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import system.xml.schema.utils.NamespacePrefixList;

/**
 * A node of the schema object model: a schema, an element declaration, a type, an import ... It
 * knows its parent, the namespaces declared on it and the attributes the model does not hold in
 * members (attributes of other namespaces, such as xbrli:periodType, and unknown plain ones), so
 * that they are written back.
 */
public abstract class XmlSchemaObject {
	/**
	 * The XML Schema namespace; XmlSchemaSet.getTypeCode stops at the first type name in it.
	 */
	static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private XmlSchemaObject parent;
	/** The schema given at construction; it answers getSchema() while the object is not attached. */
	XmlSchema ownerSchema;
	private NamespacePrefixList namespaces;
	private Map<javax.xml.namespace.QName, String> otherAttributes;
	/** Child nodes the model does not know (annotations, identity constraints ...), written first. */
	List<Node> extraNodes;

	public XmlSchemaObject getParent() {
		return parent;
	}

	public void setParent(XmlSchemaObject parent) {
		this.parent = parent;
	}

	/** Returns the schema that holds this object. */
	public XmlSchema getSchema() {
		return findOwnerSchema();
	}

	/**
	 * Walks up the parents. A detached object answers the schema given at construction. An
	 * attached one follows its parent instead, so moving it under another schema changes the
	 * answer. Null when neither leads to a schema.
	 */
	final XmlSchema findOwnerSchema() {
		for (XmlSchemaObject o = this; o != null; o = o.parent) {
			if (o instanceof XmlSchema)
				return (XmlSchema) o;
			if (o.ownerSchema != null && o.parent == null)
				return o.ownerSchema;
		}
		return null;
	}

	/** The namespaces declared on this node (xmlns attributes); never null. */
	public NamespacePrefixList getNamespaceContext() {
		if (namespaces == null)
			namespaces = new NamespacePrefixList();
		return namespaces;
	}

	/** Declares on this node every namespace declared in other. */
	public void addNamespaces(NamespacePrefixList other) {
		if (other == null)
			return;
		for (String prefix : other.getDeclaredPrefixes())
			getNamespaceContext().add(prefix, other.getNamespaceURI(prefix));
	}

	/** Attributes that no member holds, keyed by name (the prefix of the key is only a hint for writing). */
	public Map<javax.xml.namespace.QName, String> getOtherAttributes() {
		if (otherAttributes == null)
			otherAttributes = new LinkedHashMap<javax.xml.namespace.QName, String>();
		return otherAttributes;
	}

	public String getOtherAttribute(String namespaceURI, String localName) {
		if (otherAttributes == null)
			return null;
		// An empty namespace stands for none, as in the keys readAttributes builds. The prefix
		// plays no part in QName equality, so a lookup without a prefix finds a stored prefixed
		// key.
		return otherAttributes.get(new javax.xml.namespace.QName(namespaceURI == null ? "" : namespaceURI, localName));
	}

	/** Sets an attribute that no member holds; a null value removes it. */
	public void setOtherAttribute(String namespaceURI, String localName, String value) {
		javax.xml.namespace.QName key = new javax.xml.namespace.QName(namespaceURI == null ? "" : namespaceURI,
				localName);
		if (value == null) {
			if (otherAttributes != null)
				otherAttributes.remove(key);
			return;
		}
		// an attribute already there keeps its place and its prefix
		getOtherAttributes().put(key, value);
	}

	/** Returns the prefix bound to namespaceURI here or in an ancestor, or null. */
	String lookupPrefix(String namespaceURI) {
		// Declarations nearer this object win. A detached object goes on at its owner schema; the
		// ownerSchema != o test ends the walk at a schema that owns itself, so it does not loop.
		for (XmlSchemaObject o = this; o != null; o = o.parent != null ? o.parent
				: (o.ownerSchema != o ? o.ownerSchema : null)) {
			if (o.namespaces != null) {
				String p = o.namespaces.getPrefix(namespaceURI);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	/** Returns the namespace bound to prefix here or in an ancestor, or null. */
	String lookupNamespace(String prefix) {
		// Uses isDeclared because getNamespaceURI answers "" for an undeclared prefix too. The
		// nearest declaration hides those of the ancestors.
		for (XmlSchemaObject o = this; o != null; o = o.parent != null ? o.parent
				: (o.ownerSchema != o ? o.ownerSchema : null)) {
			if (o.namespaces != null && o.namespaces.isDeclared(prefix))
				return o.namespaces.getNamespaceURI(prefix);
		}
		return null;
	}

	/**
	 * Reads the xmlns declarations and the attributes not in handled (local names of no-namespace
	 * attributes) of e; nested nodes are read by the subclasses.
	 */
	void readAttributes(Element e, String... handled) {
		NamedNodeMap attrs = e.getAttributes();
		outer: for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			String ns = a.getNamespaceURI();
			// Nodes built without namespace support have no local name, so the qualified name
			// stands in.
			String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns)) {
				// xmlns="..." is stored under the empty prefix, xmlns:p="..." under p.
				getNamespaceContext().add("xmlns".equals(a.getName()) ? "" : local, a.getValue());
				continue;
			}
			// Only no-namespace attributes can be held by members. A namespaced attribute with a
			// handled local name, such as p:name, is still kept.
			if (ns == null || ns.isEmpty()) {
				for (String h : handled) {
					if (h.equals(local))
						continue outer;
				}
			}
			String prefix = a.getPrefix();
			getOtherAttributes().put(new javax.xml.namespace.QName(ns == null ? "" : ns, local,
					prefix == null ? "" : prefix), a.getValue());
		}
	}

	/** Keeps a child node the model does not know. */
	void addExtraNode(Node n) {
		if (extraNodes == null)
			extraNodes = new ArrayList<Node>();
		extraNodes.add(n);
	}

	/** Writes this object as a child of parentElement. */
	abstract Element write(SchemaWriter w, Element parentElement);

	/** Writes the namespaces, other attributes and unknown children common to all objects. */
	void writeCommon(SchemaWriter w, Element e) {
		// Order is namespace declarations, then other attributes, then unknown children. The kept
		// children thus come before anything the subclass appends after this call, as
		// xs:annotation must come first.
		if (namespaces != null) {
			for (String prefix : namespaces.getDeclaredPrefixes()) {
				String ns = namespaces.getNamespaceURI(prefix);
				e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
						prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, ns);
			}
		}
		if (otherAttributes != null) {
			for (Map.Entry<javax.xml.namespace.QName, String> a : otherAttributes.entrySet())
				w.setAttribute(this, e, a.getKey(), a.getValue());
		}
		if (extraNodes != null) {
			for (Node n : extraNodes)
				e.appendChild(w.doc.importNode(n, true));
		}
	}
}
