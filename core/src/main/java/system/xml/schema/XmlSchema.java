package system.xml.schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * A schema document: target namespace, namespace declarations, imports and includes, global
 * element declarations, types, and the parts the model does not know, which are kept and written
 * back. It is read from a file, URL or DOM and written with {@link #write(OutputStream)}.
 */
public class XmlSchema extends XmlSchemaObject {
	private String sourceURI;
	private String targetNamespace;
	private XmlSchemaForm elementFormDefault = XmlSchemaForm.NONE;
	private XmlSchemaForm attributeFormDefault = XmlSchemaForm.NONE;
	private final XmlSchemaObjectList<XmlSchemaExternal> externals = new XmlSchemaObjectList<XmlSchemaExternal>(this);
	private final XmlSchemaObjectList<XmlSchemaObject> items = new XmlSchemaObjectList<XmlSchemaObject>(this);
	private final List<String> headerComments = new ArrayList<String>();
	private XmlSchemaSet schemaSet;

	private int version;
	private int builtVersion = -1;
	private Map<QName, XmlSchemaElement> elements;
	private Map<QName, XmlSchemaType> types;
	private Map<QName, XmlSchemaObject> attributes;

	public XmlSchema() {
	}

	// ---- reading ----

	/** Reads the schema document from stream; systemId is its location, for relative imports. */
	public void read(InputStream stream, String systemId) throws IOException {
		InputSource source = new InputSource(stream);
		source.setSystemId(systemId);
		read(source);
	}

	public void read(InputSource source) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// External entities, external DTDs and XInclude are switched off, so parsing reads
			// only the given document and never fetches other files.
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			doc = f.newDocumentBuilder().parse(source);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot read schema " + source.getSystemId() + ": " + e.getMessage(), e);
		}
		// Only comments before the root element become header comments; comments after the root
		// are not kept.
		for (Node n = doc.getFirstChild(); n != null && n != doc.getDocumentElement(); n = n.getNextSibling()) {
			if (n.getNodeType() == Node.COMMENT_NODE)
				headerComments.add(n.getNodeValue());
		}
		read(doc.getDocumentElement(), source.getSystemId());
	}

	/** Reads the schema from its xs:schema element; systemId is the location of the document. */
	public void read(Element schemaElement, String systemId) {
		// The root must be xs:schema in the XML Schema namespace, else nothing is read.
		if (!SchemaReader.isXs(schemaElement, "schema"))
			throw new IllegalArgumentException("Not an XML Schema: " + schemaElement.getNodeName());
		// A null systemId keeps the location already set, if any.
		if (systemId != null)
			this.sourceURI = systemId;
		readAttributes(schemaElement, "targetNamespace", "elementFormDefault", "attributeFormDefault");
		targetNamespace = SchemaReader.attr(schemaElement, "targetNamespace");
		elementFormDefault = XmlSchemaForm.parse(SchemaReader.attr(schemaElement, "elementFormDefault"));
		attributeFormDefault = XmlSchemaForm.parse(SchemaReader.attr(schemaElement, "attributeFormDefault"));
		for (Node c = schemaElement.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.COMMENT_NODE) {
				// Comments inside xs:schema are kept as items so they are written back in their
				// place among the declarations.
				items.add(new XmlSchemaUnknown(c));
				continue;
			}
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) c;
			// A subclass that takes the element stops it from also being kept as an item or
			// external here.
			if (readItem(e))
				continue;
			if (SchemaReader.isXs(e, "import")) {
				XmlSchemaImport imp = new XmlSchemaImport(this);
				externals.add(imp);
				imp.read(e);
			} else if (SchemaReader.isXs(e, "include")) {
				XmlSchemaInclude inc = new XmlSchemaInclude(this);
				externals.add(inc);
				inc.read(e);
			} else if (SchemaReader.isXs(e, "element")) {
				XmlSchemaElement element = createElement(true);
				items.add(element);
				element.read(e, this);
			} else if (SchemaReader.isXs(e, "complexType")) {
				XmlSchemaComplexType type = new XmlSchemaComplexType(this, true);
				items.add(type);
				type.read(e, this);
			} else if (SchemaReader.isXs(e, "simpleType")) {
				XmlSchemaType type = new XmlSchemaType(this, true);
				items.add(type);
				type.read(e, this);
			} else {
				// Elements the model does not hold are kept as cleaned copies and written back in
				// document order.
				items.add(new XmlSchemaUnknown(SchemaReader.clean(e)));
			}
		}
		// The name tables must be rebuilt after a read, since the items have changed.
		touch();
	}

	/** Makes the declaration object of an element read from the document; subclasses give their own kind. */
	protected XmlSchemaElement createElement(boolean topLevel) {
		return new XmlSchemaElement(this, topLevel);
	}

	/**
	 * Called for each child element of xs:schema before it is read; a subclass returns true when
	 * it has taken the element (for example an xs:annotation it holds in its own members).
	 */
	protected boolean readItem(Element child) {
		return false;
	}

	// ---- writing ----

	/** Builds the DOM of the schema as it stands now. */
	public Document toDocument() {
		return toDocument(true);
	}

	private Document toDocument(boolean withHeaderComments) {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		SchemaWriter w = new SchemaWriter(doc, this);
		// The existing prefix of the XSD namespace is reused; else "xsd" is used, or "xs" if "xsd"
		// is already bound. A new prefix is declared on the schema itself, so the choice stays the
		// same on later writes.
		String xs = lookupPrefix(XSD_NS);
		if (xs == null) {
			xs = getNamespaceContext().isDeclared("xsd") ? "xs" : "xsd";
			getNamespaceContext().add(xs, XSD_NS);
		}
		w.xsPrefix = xs;
		// write(Writer) prints the header comments itself and asks for a DOM without them.
		if (withHeaderComments) {
			for (String text : headerComments)
				doc.appendChild(doc.createComment(text));
		}
		Element root = w.create(null, "schema");
		doc.appendChild(root);
		w.root = root;
		if (targetNamespace != null)
			root.setAttribute("targetNamespace", targetNamespace);
		if (elementFormDefault.getValue() != null)
			root.setAttribute("elementFormDefault", elementFormDefault.getValue());
		if (attributeFormDefault.getValue() != null)
			root.setAttribute("attributeFormDefault", attributeFormDefault.getValue());
		writeCommon(w, root);
		writeAnnotations(root);
		// kept annotations and comments that lead the items stay before the imports
		int first = 0;
		while (first < items.size() && items.get(first) instanceof XmlSchemaUnknown
				&& !(((XmlSchemaUnknown) items.get(first)).node instanceof Element
						&& !SchemaReader.isXs(((XmlSchemaUnknown) items.get(first)).node, "annotation")))
			items.get(first++).write(w, root);
		// XML Schema allows only annotations before xs:import and xs:include, so all externals go
		// ahead of every declaration, whatever their place when read.
		for (XmlSchemaExternal ext : externals)
			ext.write(w, root);
		for (int i = first; i < items.size(); i++)
			items.get(i).write(w, root);
		return doc;
	}

	/**
	 * Called when the xs:schema element is made, before the imports are written: a subclass
	 * appends here the annotations it holds in its own members.
	 */
	protected void writeAnnotations(Element schemaElement) {
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		// A schema is always the root document, never a child of another element.
		throw new UnsupportedOperationException("A schema is written with toDocument()");
	}

	public void write(OutputStream out) throws IOException {
		// UTF-8 here matches the encoding named in the declaration that write(Writer) prints. The
		// stream is flushed, not closed, so the caller still owns it.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		write(writer);
		writer.flush();
	}

	public void write(Writer out) throws IOException {
		// the declaration and the header comments are written here, so each stands on its own line
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (String text : headerComments)
			out.write("<!--" + text + "-->\n");
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The declaration has already been printed above; letting the transformer write it too
			// would give two.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// This indent width is an Apache property; other transformers may ignore it.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(toDocument(false)), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Cannot write schema " + sourceURI + ": " + e.getMessage(), e);
		}
		out.flush();
	}

	// ---- members ----

	/** The location the schema was read from, null for a schema made in memory. */
	public String getSourceURI() {
		return sourceURI;
	}

	public void setSourceURI(String sourceURI) {
		this.sourceURI = sourceURI;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
		touch();
	}

	public XmlSchemaForm getElementFormDefault() {
		return elementFormDefault;
	}

	public void setElementFormDefault(XmlSchemaForm elementFormDefault) {
		this.elementFormDefault = elementFormDefault == null ? XmlSchemaForm.NONE : elementFormDefault;
		touch();
	}

	public void setAttributeFormDefault(XmlSchemaForm attributeFormDefault) {
		this.attributeFormDefault = attributeFormDefault == null ? XmlSchemaForm.NONE : attributeFormDefault;
	}

	/** Texts of the comments before the xs:schema element. */
	public List<String> getHeaderCommentTexts() {
		// The live list: changes to it appear in the next write.
		return headerComments;
	}

	/** Returns the prefix the schema declares for namespaceURI, or null. */
	public String getPrefixOfNamespace(String namespaceURI) {
		return getNamespaceContext().getPrefix(namespaceURI);
	}

	/** Returns the namespace the schema declares for prefix, or null. */
	public String getNamespaceOfPrefix(String prefix) {
		// The isDeclared check lets an undeclared prefix give null.
		return getNamespaceContext().isDeclared(prefix) ? getNamespaceContext().getNamespaceURI(prefix) : null;
	}

	public QName createQName(String namespaceURI, String localName) {
		// A null namespace becomes "", the empty namespace.
		return IQName.get(namespaceURI == null ? "" : namespaceURI, localName);
	}

	/** Imports and includes, in document order; adding one here makes it part of the written schema. */
	public List<XmlSchemaExternal> getExternals() {
		return externals;
	}

	/** The global items (element declarations, types, kept parts) in document order. */
	public List<XmlSchemaObject> getItems() {
		return items;
	}

	/** Removes an item or an import/include. */
	public void removeItem(XmlSchemaObject item) {
		if (!items.remove(item))
			externals.remove(item);
	}

	/** The global element declarations by name, as the items stand now. */
	public Map<QName, XmlSchemaElement> getElements() {
		build();
		return elements;
	}

	public XmlSchemaElement getElementByName(QName name) {
		return name == null ? null : getElements().get(name);
	}

	/** Returns the global element of this name in the target namespace. */
	public XmlSchemaElement getElementByName(String localName) {
		if (localName == null)
			return null;
		// First the name in the target namespace is tried (no namespace when there is none). Then
		// the first global element in document order with that local name in any namespace is
		// used.
		XmlSchemaElement found = getElements().get(createQName(targetNamespace, localName));
		if (found != null)
			return found;
		for (XmlSchemaElement e : getElements().values()) {
			if (localName.equals(e.getName()))
				return e;
		}
		return null;
	}

	/** The named global types by name. */
	public Map<QName, XmlSchemaType> getSchemaTypes() {
		build();
		return types;
	}

	/** The global attribute declarations by name (kept as read). */
	public Map<QName, XmlSchemaObject> getAttributes() {
		build();
		return attributes;
	}

	public XmlSchemaType getTypeByName(QName name) {
		return name == null ? null : getSchemaTypes().get(name);
	}

	/** The set this schema belongs to, or null. */
	public XmlSchemaSet getXmlSchemaSet() {
		return schemaSet;
	}

	void setXmlSchemaSet(XmlSchemaSet schemaSet) {
		this.schemaSet = schemaSet;
	}

	/** Notes a change of the items or of a name, so the tables are made again. */
	void touch() {
		version++;
	}

	private void build() {
		// The tables are reused while the version is unchanged. Changes that do not call touch()
		// leave them stale. The null check covers the first call.
		if (builtVersion == version && elements != null)
			return;
		Map<QName, XmlSchemaElement> e = new LinkedHashMap<QName, XmlSchemaElement>();
		Map<QName, XmlSchemaType> t = new LinkedHashMap<QName, XmlSchemaType>();
		Map<QName, XmlSchemaObject> a = new LinkedHashMap<QName, XmlSchemaObject>();
		for (XmlSchemaObject item : items) {
			if (item instanceof XmlSchemaElement) {
				QName name = ((XmlSchemaElement) item).getQName();
				// When two declarations share a name, the first in document order is kept in the
				// table. The later one stays in the items.
				if (name != null && !e.containsKey(name))
					e.put(name, (XmlSchemaElement) item);
			} else if (item instanceof XmlSchemaType) {
				QName name = ((XmlSchemaType) item).getQName();
				if (name != null && !t.containsKey(name))
					t.put(name, (XmlSchemaType) item);
			} else if (item instanceof XmlSchemaUnknown && SchemaReader.isXs(((XmlSchemaUnknown) item).node, "attribute")) {
				String name = ((Element) ((XmlSchemaUnknown) item).node).getAttribute("name");
				if (!name.isEmpty())
					a.put(createQName(targetNamespace, name), item);
			}
		}
		// The tables are read-only; edits go through the items.
		elements = Collections.unmodifiableMap(e);
		types = Collections.unmodifiableMap(t);
		attributes = Collections.unmodifiableMap(a);
		builtVersion = version;
	}

	/** Turns a file name into a system id; URLs are kept. */
	static String toSystemId(String uri) {
		if (uri == null)
			return null;
		if (uri.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !uri.matches("^[a-zA-Z]:[\\\\/].*"))
			return uri;
		return new java.io.File(uri).toURI().toString();
	}
}
