/*
 * Wraps an XML Schema as an XBRL taxonomy document: the base parser builds each element
 * declaration as an XbrlConcept, while readItem diverts each xs:annotation into a single typed
 * XbrlDocument whose role and arcrole types are then indexed into this schema's collections. Edits
 * to role types, linkbaseRefs and concepts go through this class so that the enclosing
 * TaxonomySet, when there is one, is kept in step, and the modified flag is set. On writing,
 * writeAnnotations serializes that document back under the schema element. Type facets are read
 * from a DOM copy of the schema, which is rebuilt when the number of items changes.
 */
package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlNameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaObject;

/**
 * A taxonomy schema: the element declarations (concepts) and, in its xs:annotation/xs:appinfo, the role types,
 * arcrole types and linkbaseRefs. The appinfo is kept as an {@link XbrlDocument} of typed nodes (its base URI
 * is the schema's), so role types and linkbaseRefs are edited like the other XBRL elements and written back.
 */
public class XbrlSchema extends XmlSchema implements IXbrlDocument {
	private static final String XS = XbrlConstants.XSD;

	/**
	 * May be null when the one-argument constructor is used; it is passed on to every appinfo
	 * document this schema creates.
	 */
	private final XmlNameTable nameTable;
	/**
	 * Stays null until an annotation is read or getAppinfoDocument is called; most readers here
	 * treat null as an empty appinfo.
	 */
	private XbrlDocument appinfoDoc;
	/**
	 * Covers this schema's own edits only; isModified also looks at the appinfo document's flag.
	 */
	private boolean modified;
	/**
	 * Copied onto the appinfo document each time that document is created, loaded or changed.
	 */
	private boolean readOnly;
	private final RoleTypeCollection roleTypes = new RoleTypeCollection();
	private final ArcroleTypeCollection arcroleTypes = new ArcroleTypeCollection();

	public XbrlSchema(String uri) {
		this(uri, null);
	}

	public XbrlSchema(String uri, XmlNameTable nameTable) {
		this.nameTable = nameTable;
		if (uri != null)
			setSourceURI(uri);
	}

	public XmlNameTable getNameTable() {
		return nameTable;
	}

	@Override
	protected XmlSchemaElement createElement(boolean topLevel) {
		// Every element declaration the parser reads becomes an XbrlConcept that knows its schema
		// and whether it is top-level.
		return new XbrlConcept(this, topLevel);
	}

	// ---- appinfo ----

	/** The document holding the xs:annotation of the schema (made when first needed). */
	public XbrlDocument getAppinfoDocument() {
		// The root declares the xs, link and xlink prefixes, so elements appended later are
		// serialized with these prefixes.
		if (appinfoDoc == null) {
			appinfoDoc = new XbrlDocument(getSourceURI(), nameTable);
			appinfoDoc.setReadOnly(readOnly);
			XdmElement annotation = appinfoDoc.createElement("xs", "annotation", XS);
			annotation.declareNamespace("xs", XS);
			annotation.declareNamespace("link", XbrlConstants.Link);
			annotation.declareNamespace("xlink", XbrlConstants.XLink);
			appinfoDoc.appendChild(annotation);
		}
		return appinfoDoc;
	}

	private XdmElement appinfo() {
		XdmElement annotation = getAppinfoDocument().getDocumentElement();
		XdmElement appinfo = annotation.element(XbrlElement.QNameOf(XS, "appinfo"));
		if (appinfo == null) {
			// appinfoDoc is already set here because getAppinfoDocument ran on the line above.
			appinfo = appinfoDoc.createElement("xs", "appinfo", XS);
			annotation.appendChild(appinfo);
		}
		return appinfo;
	}

	@Override
	protected boolean readItem(Element child) {
		// Anything other than an xs:annotation returns false and is left to the base parser.
		if (!XS.equals(child.getNamespaceURI()) || !"annotation".equals(child.getLocalName()))
			return false;
		boolean hasAppinfo = false;
		for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "appinfo".equals(n.getLocalName()))
				hasAppinfo = true;
		// The first annotation is taken even without an xs:appinfo, which creates the document;
		// later annotations without one go back to the base parser.
		if (!hasAppinfo && appinfoDoc != null)
			return false;
		// The namespace declarations of the schema root are copied onto a clone when the clone
		// lacks them, so the annotation still resolves its prefixes when parsed alone; for
		// example, an xmlns:link on the root becomes an attribute of the clone.
		Element copy = (Element) child.cloneNode(true);
		Element root = child.getOwnerDocument().getDocumentElement();
		NamedNodeMap attrs = root.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (XbrlConstants.XMLNS.equals(a.getNamespaceURI()) && !copy.hasAttributeNS(XbrlConstants.XMLNS, a.getLocalName()))
				copy.setAttributeNS(XbrlConstants.XMLNS, a.getName(), a.getValue());
		}
		try {
			XbrlDocument doc = new XbrlDocument(getSourceURI(), nameTable);
			doc.loadXml(toText(copy));
			// Later annotations are merged: their children are imported under the existing
			// xs:annotation root, so a single document holds every appinfo.
			if (appinfoDoc == null) {
				appinfoDoc = doc;
			} else {
				XdmElement target = appinfoDoc.getDocumentElement();
				for (XdmNode n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
					target.appendChild(appinfoDoc.importNode(n, true));
			}
			// Needed after the first load, since the freshly parsed document does not have the
			// schema's read-only state yet.
			appinfoDoc.setReadOnly(readOnly);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the annotation of " + getSourceURI() + ": " + e.getMessage(), e);
		}
		// Rescans the whole document after each annotation, so role types from the merged
		// annotations are found.
		indexAppinfo();
		return true;
	}

	private void indexAppinfo() {
		// The typed nodes are copied into an array before the loop; each one gets its
		// back-reference to this schema before it is added.
		for (RoleType rt : getAppinfoDocument().getTypedNodes(XbrlElementType.RoleType).stream()
				.map(RoleType.class::cast).toArray(RoleType[]::new)) {
			rt.schema = this;
			roleTypes.add(rt);
		}
		for (ArcroleType at : getAppinfoDocument().getTypedNodes(XbrlElementType.ArcroleType).stream()
				.map(ArcroleType.class::cast).toArray(ArcroleType[]::new)) {
			at.schema = this;
			arcroleTypes.add(at);
		}
	}

	@Override
	protected void writeAnnotations(Element schemaElement) {
		// Nothing is written when no appinfo exists or its annotation root is empty.
		if (appinfoDoc == null)
			return;
		XdmElement annotation = appinfoDoc.getDocumentElement();
		if (annotation == null || annotation.getFirstChild() == null)
			return;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// The appinfo is turned into text and parsed again with a namespace-aware DOM parser,
			// so it can be imported into the schema's own DOM document.
			org.w3c.dom.Document parsed = f.newDocumentBuilder()
					.parse(new ByteArrayInputStream(appinfoDoc.getOuterXml().getBytes(StandardCharsets.UTF_8)));
			Element copy = (Element) schemaElement.getOwnerDocument().importNode(parsed.getDocumentElement(), true);
			NamedNodeMap attrs = copy.getAttributes();
			// The loop runs backwards because removing an attribute shrinks the map; a declaration
			// is dropped when the schema already maps the same prefix to the same namespace, with
			// the default namespace attribute named "xmlns" and checked as prefix "".
			for (int i = attrs.getLength() - 1; i >= 0; i--) {
				Attr a = (Attr) attrs.item(i);
				if (XbrlConstants.XMLNS.equals(a.getNamespaceURI())) {
					String prefix = "xmlns".equals(a.getName()) ? "" : a.getLocalName();
					if (a.getValue().equals(getNamespaceOfPrefix(prefix)))
						copy.removeAttributeNode(a);
				}
			}
			schemaElement.appendChild(copy);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write the annotation of " + getSourceURI() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Identity transform without an XML declaration, so the text can be handed to loadXml.
	 */
	private static String toText(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	// ---- role types, arcrole types, linkbaseRefs ----

	public RoleTypeCollection getRoleTypes() {
		return roleTypes;
	}

	public ArcroleTypeCollection getArcroleTypes() {
		return arcroleTypes;
	}

	/** A new link:roleType of this schema (not added yet: see {@link #addRoleType(RoleType)}). */
	public RoleType createRoleType(String roleURI, String id) {
		// Created in the appinfo document but not attached; it stays out of roleTypes and the DTS
		// until addRoleType.
		RoleType rt = (RoleType) getAppinfoDocument().createElement(QNameConstants.roleType);
		rt.schema = this;
		rt.setRoleURI(roleURI);
		if (id != null)
			rt.setId(id);
		return rt;
	}

	/** Adds a role type to the appinfo of this schema and to the DTS. */
	public void addRoleType(RoleType rt) {
		rt.schema = this;
		// A role type that already has a parent stays where it is; otherwise it goes under
		// xs:appinfo, which is created when missing.
		if (rt.getParent() == null)
			appinfo().appendChild(rt);
		roleTypes.add(rt);
		TaxonomySet dts = dts();
		if (dts != null)
			dts.getRoleTypes().add(rt);
		setModified(true);
	}

	public boolean removeRoleType(RoleType rt) {
		// Only a role type attached inside this schema's appinfo document is removed; otherwise
		// false, and nothing changes.
		if (rt == null || rt.getParent() == null || rt.getOwnerDocument() != appinfoDoc)
			return false;
		rt.getParent().removeChild(rt);
		roleTypes.remove(rt);
		TaxonomySet dts = dts();
		if (dts != null)
			dts.getRoleTypes().remove(rt);
		setModified(true);
		return true;
	}

	/** The linkbases embedded in the appinfo of this schema. */
	public List<Linkbase> getEmbeddedLinkbases() {
		List<Linkbase> list = new ArrayList<>();
		if (appinfoDoc != null)
			for (XdmElement e : appinfoDoc.getTypedNodes(XbrlElementType.Linkbase))
				list.add((Linkbase) e);
		return list;
	}

	public List<LinkbaseRef> getLinkbaseRefs() {
		List<LinkbaseRef> list = new ArrayList<>();
		if (appinfoDoc != null)
			collectLinkbaseRefs(appinfoDoc.getDocumentElement(), list);
		return list;
	}

	private static void collectLinkbaseRefs(XdmNode node, List<LinkbaseRef> list) {
		// Depth-first in document order, going down through every element that is not a
		// LinkbaseRef; the contains check keeps each ref once.
		for (XdmNode n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof LinkbaseRef) {
				if (!list.contains(n))
					list.add((LinkbaseRef) n);
			} else if (n instanceof XdmElement)
				collectLinkbaseRefs(n, list);
		}
	}

	/** Adds a linkbaseRef to a linkbase (role by the kind of its links), after the other linkbaseRefs. */
	public LinkbaseRef addLinkbaseRef(XbrlDocument linkbase) {
		// When a ref already points at the linkbase's document URI, that ref is returned and
		// nothing changes.
		for (LinkbaseRef ref : getLinkbaseRefs()) {
			URI uri = ref.getDiscoveredUri(null);
			if (uri != null && uri.equals(linkbase.getDocUri()))
				return ref;
		}
		LinkbaseRef ref = (LinkbaseRef) getAppinfoDocument().createElement(QNameConstants.linkbaseRef);
		ref.setAttr(XbrlConstants.XLink, "type", "simple");
		ref.pointAt(linkbase.getBaseURI(), null);
		String role = XbrlHelper.linkbaseRefRole(linkbase);
		if (role != null)
			ref.setAttr(XbrlConstants.XLink, "role", role);
		ref.setAttr(XbrlConstants.XLink, "arcrole", XbrlConstants.LinkbaseRefArcrole);
		// Collected after the new ref is built but before it is attached, so the list holds only
		// the earlier refs; the new one goes right after the last of them, in that ref's parent.
		List<LinkbaseRef> refs = getLinkbaseRefs();
		if (refs.isEmpty())
			appinfo().appendChild(ref);
		else
			refs.get(refs.size() - 1).getParent().insertAfter(ref, refs.get(refs.size() - 1));
		setModified(true);
		return ref;
	}

	public void removeLinkbaseRef(LinkbaseRef ref) {
		// A null or detached ref is ignored and leaves the modified flag as it is.
		if (ref != null && ref.getParent() != null) {
			ref.getParent().removeChild(ref);
			setModified(true);
		}
	}

	/** An element of the appinfo by id (a role type, an arcrole type ...), or null. */
	public XdmElement getElementById(String id) {
		return appinfoDoc == null ? null : appinfoDoc.getElementById(id);
	}

	/** The concept or appinfo element with an id (the fragment of an href), or null. */
	public Object getTargetById(String id) {
		if (id == null)
			return null;
		// An element() pointer holding a bare id is reduced to that id, so "element(c1)" becomes
		// "c1"; a child-sequence form such as "element(/1/2)" is kept whole.
		if (id.startsWith("element(") && id.endsWith(")")) {
			String inner = id.substring(8, id.length() - 1);
			if (!inner.startsWith("/"))
				id = inner;
		}
		// Look-up order: the DTS first, then this schema's element declarations by id, then the
		// appinfo elements.
		TaxonomySet dts = dts();
		if (dts != null) {
			XbrlConcept c = dts.getConceptById(this, id);
			if (c != null)
				return c;
		}
		for (XmlSchemaElement e : getElements().values())
			if (id.equals(e.getId()))
				return e;
		return getElementById(id);
	}

	Object getConceptByFragment(String fragment) {
		return getTargetById(fragment);
	}

	// ---- type facets ----

	private org.w3c.dom.Document typesDom;
	/**
	 * -1 forces the first build; the copy is rebuilt whenever the number of items differs from the
	 * count stored here.
	 */
	private int typesDomItems = -1;

	/** The xs:simpleType or xs:complexType element of a named type of this schema, or null. */
	private Element typeElement(String name) {
		if (typesDom == null || typesDomItems != getItems().size()) {
			typesDom = toDocument();
			typesDomItems = getItems().size();
		}
		// Only the top-level children of the schema root are searched.
		for (Node n = typesDom.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && XS.equals(n.getNamespaceURI())
					&& ("simpleType".equals(n.getLocalName()) || "complexType".equals(n.getLocalName()))
					&& name.equals(((Element) n).getAttribute("name")))
				return (Element) n;
		return null;
	}

	/**
	 * The facets (enumeration, length, maxLength, totalDigits, fractionDigits ...) that a type and the types it
	 * restricts in the DTS set, the nearest first; facet name to values.
	 */
	public java.util.Map<String, List<String>> getFacets(QName typeName) {
		java.util.Map<String, List<String>> facets = new java.util.LinkedHashMap<>();
		java.util.Set<QName> seen = new java.util.HashSet<>();
		XbrlSchema schema = this;
		QName t = typeName;
		// The walk stops at a type in the XML Schema namespace, at a QName already seen (which
		// ends cycles), or at a type that cannot be found or has no restriction.
		while (t != null && seen.add(t) && !XS.equals(t.getNamespaceURI())) {
			XbrlSchema s = null;
			TaxonomySet dts = schema.dts();
			// The type is looked up in the schema reached so far when its namespace is that
			// schema's target namespace; otherwise the DTS is asked by namespace.
			if (t.getNamespaceURI().equals(schema.getTargetNamespace()))
				s = schema;
			else if (dts != null)
				s = dts.getSchema(t.getNamespaceURI());
			Element type = s == null ? null : s.typeElement(t.getLocalPart());
			if (type == null)
				break;
			Element restriction = findRestriction(type);
			if (restriction == null)
				break;
			// Values of the same facet accumulate in order, so a derived type's enumerations come
			// before its base's.
			for (Node f = restriction.getFirstChild(); f != null; f = f.getNextSibling())
				if (f instanceof Element && XS.equals(f.getNamespaceURI()) && ((Element) f).hasAttribute("value"))
					facets.computeIfAbsent(f.getLocalName(), k -> new ArrayList<>()).add(((Element) f).getAttribute("value"));
			String base = restriction.getAttribute("base");
			int i = base.indexOf(':');
			// A base without a colon looks up a null prefix, which gives the default namespace;
			// for base="xbrli:monetaryItemType" the prefix xbrli is resolved and the local part is
			// monetaryItemType.
			String ns = restriction.lookupNamespaceURI(i < 0 ? null : base.substring(0, i));
			// An empty base attribute sets t to null and ends the loop.
			t = base.isEmpty() ? null : system.qizx.xdm.IQName.get(ns == null ? "" : ns, base.substring(i + 1));
			// The next base type is resolved from the schema where this type was found.
			schema = s;
		}
		return facets;
	}

	/**
	 * Finds a direct xs:restriction, or one inside simpleContent or complexContent; other wrappers
	 * are not searched.
	 */
	private static Element findRestriction(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				if ("restriction".equals(n.getLocalName()))
					return (Element) n;
				if ("simpleContent".equals(n.getLocalName()) || "complexContent".equals(n.getLocalName())) {
					Element r = findRestriction((Element) n);
					if (r != null)
						return r;
				}
			}
		return null;
	}

	// ---- concepts ----

	/** Removes a concept from this schema and its relationships from the DTS; false when read-only. */
	public boolean removeConcept(TaxonomySet dts, XbrlConcept concept, boolean purgeRelationships) {
		// Returns false for a read-only schema, a null concept or a concept of another schema.
		if (isReadOnly() || concept == null || concept.getSchema() != this)
			return false;
		// Relationships to the concept are purged or prohibited before the concept leaves the
		// schema.
		if (purgeRelationships && dts != null)
			for (RelationshipSet rs : dts.getRelationshipSets())
				rs.purgeOrProhibitTarget(concept);
		removeItem(concept);
		if (dts != null)
			dts.conceptsChanged();
		setModified(true);
		return true;
	}

	public void removeConcepts(TaxonomySet dts, List<XbrlConcept> concepts, boolean purgeRelationships,
			List<XbrlConcept> removed) {
		// Only the concepts actually removed are added to the removed list, when one is given.
		for (XbrlConcept c : concepts)
			if (removeConcept(dts, c, purgeRelationships) && removed != null)
				removed.add(c);
	}

	@Override
	public void removeItem(XmlSchemaObject item) {
		super.removeItem(item);
		TaxonomySet dts = dts();
		if (dts != null && item instanceof XbrlConcept)
			dts.conceptsChanged();
		setModified(true);
	}

	/** Adds a concept (or another item) to the schema and the DTS look-ups. */
	public void addConcept(XbrlConcept concept) {
		// The concept is appended to the items and its parent is set; no duplicate check is made.
		getItems().add(concept);
		concept.setParent(this);
		TaxonomySet dts = dts();
		if (dts != null)
			dts.conceptsChanged();
		setModified(true);
	}

	/** Makes the look-ups of this schema again in its DTS (after concepts or role types were changed). */
	public void compile(ProcessContext context) {
		TaxonomySet dts = dts();
		// The DTS rebuilds its look-ups for this schema first, then each concept's cached state is
		// reset.
		if (dts != null)
			dts.reprocess(this);
		for (XmlSchemaElement e : getElements().values())
			if (e instanceof XbrlConcept)
				((XbrlConcept) e).reset();
	}

	/** A prefix for the target namespace: the declared one, else one made from the file name. */
	public String defaultPrefix() {
		// The declared prefix is used when it is non-empty; otherwise the file name is cut at the
		// first '-', else '_', else '.', so "gl-cor.xsd" gives "gl" and "tax_core.xsd" gives
		// "tax".
		String p = getPrefixOfNamespace(getTargetNamespace());
		if (p != null && !p.isEmpty())
			return p;
		String base = getBaseURI();
		if (base == null)
			return "ns";
		String name = base.substring(base.lastIndexOf('/') + 1);
		int cut = name.indexOf('-');
		if (cut < 0)
			cut = name.indexOf('_');
		if (cut < 0)
			cut = name.indexOf('.');
		name = cut > 0 ? name.substring(0, cut) : name;
		// A cut at position 0, an empty name or a first character that is not a letter all give
		// "ns".
		return name.isEmpty() || !Character.isLetter(name.charAt(0)) ? "ns" : name;
	}

	/** A name written prefix:local, resolved with the schema's namespaces. */
	public QName resolvePrefixedName(String prefixedName) {
		if (prefixedName == null)
			return null;
		// Without a colon the prefix is "" (the default namespace) and the whole string is the
		// local name, because substring(0) keeps it all.
		int i = prefixedName.indexOf(':');
		String prefix = i < 0 ? "" : prefixedName.substring(0, i);
		String ns = getNamespaceOfPrefix(prefix);
		// Falls back to the schema set's prefixes; a prefix still unresolved gives the empty
		// namespace.
		if (ns == null && getXmlSchemaSet() != null)
			ns = getXmlSchemaSet().getNamespaceOfPrefix(prefix);
		return new system.qizx.xdm.XQName(ns == null ? "" : ns, prefixedName.substring(i + 1), prefix);
	}

	TaxonomySet dts() {
		return getXmlSchemaSet() instanceof TaxonomySet ? (TaxonomySet) getXmlSchemaSet() : null;
	}

	/** The comments before the root element, as comment nodes. */
	public XdmNode[] getHeaderComments() {
		// Creates the appinfo document when it is missing; each call builds new comment nodes from
		// the stored texts.
		XbrlDocument appinfoDocument = getAppinfoDocument();
		List<XdmNode> list = new ArrayList<>();
		for (String text : getHeaderCommentTexts())
			list.add(appinfoDocument.createComment(text));
		return list.toArray(new XdmNode[list.size()]);
	}

	public void setHeaderComments(XdmNode[] comments) {
		// The stored texts are replaced by the comments' inner texts; null clears them all.
		getHeaderCommentTexts().clear();
		if (comments != null)
			for (XdmNode n : comments)
				getHeaderCommentTexts().add(n.getInnerText());
		setModified(true);
	}

	// ---- document ----

	@Override
	public String getBaseURI() {
		return getSourceURI();
	}

	@Override
	public void setSourceURI(String uri) {
		super.setSourceURI(uri);
		// Keeps the appinfo document's base URI in step, so hrefs written in the appinfo still
		// resolve against the schema's location.
		if (appinfoDoc != null)
			appinfoDoc.setBaseURI(uri);
	}

	@Override
	public URI getDocUri() {
		try {
			// Null when there is no source URI or it cannot be turned into a URI.
			return getSourceURI() == null ? null : XbrlUrlResolver.toUri(getSourceURI());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Set<XbrlContentType> getContentType() {
		return EnumSet.of(XbrlContentType.Schema);
	}

	@Override
	public boolean isModified() {
		// A change made only inside the appinfo document still counts as a change to the schema.
		return modified || (appinfoDoc != null && appinfoDoc.isModified());
	}

	@Override
	public void setModified(boolean value) {
		modified = value;
		// Clearing resets both flags; setting true marks only the schema's own flag.
		if (!value && appinfoDoc != null)
			appinfoDoc.setModified(false);
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		readOnly = value;
		if (appinfoDoc != null)
			appinfoDoc.setReadOnly(value);
	}

	@Override
	public void save(OutputStream out) throws IOException {
		write(out);
		// Cleared only after write returns, so a failed write leaves the schema marked modified.
		setModified(false);
	}

	@Override
	public void save(String path) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			save(out);
		}
	}

	/** Drops what is rebuilt on demand: the DOM copy used for type facets and the appinfo's query caches. */
	@Override
	public void shrink() {
		// The DOM copy of types is dropped and its count reset to -1, so the next getFacets call
		// rebuilds the copy.
		typesDom = null;
		typesDomItems = -1;
		if (appinfoDoc != null)
			appinfoDoc.shrink();
	}

	@Override
	public String toString() {
		return getSourceURI();
	}
}
