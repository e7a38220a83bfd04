/*
 * Builds a document whose elements come out as typed model nodes. Every element creation goes
 * through createTyped, which first asks a process-wide registry of factories keyed by namespace
 * and local name, then falls back on fixed switches per XBRL namespace, and else makes a plain
 * XbrlElement. The static block fills that registry with the formula elements when the class
 * loads, before any document exists. Creating an xbrli:xbrl element switches the document into
 * instance mode, after which elements of non-specification namespaces become facts, so the order
 * of creation matters. Other helpers choose prefixes for new names, list typed nodes in document
 * order, and keep the modified, read-only and DTS state, which saving updates.
 */
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.TypedMember;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlNameTable;

/**
 * An XML document of a DTS or an instance (linkbase, instance, or a document built in memory). Its elements are
 * typed by name: {@code link:loc} is a {@link Loc}, {@code xbrli:context} a {@link Context}, an element under
 * {@code xbrli:xbrl} a {@link Fact} ... Other packages can register element types with
 * {@link #registerElementType(String, String, ElementFactory)}.
 */
public class XbrlDocument extends system.qizx.xdm.XdmDocument implements IXbrlDocument {

	/** Creates the typed node of an element name. */
	public interface ElementFactory {
		/**
		 * Called by createTyped with prefix and namespace already turned from null into empty
		 * strings, and with the document that is to own the element.
		 */
		XbrlElement create(String prefix, String localName, String namespaceURI, XbrlDocument doc);
	}

	/**
	 * Shared by all documents and threads; a later registration for the same name replaces the
	 * earlier one, and a registered factory takes priority over every built-in case in
	 * createTyped.
	 */
	private static final Map<QName, ElementFactory> registered = new ConcurrentHashMap<>();

	static {
		net.obsavex.xbrl.core.formula.FormulaElements.register();
	}

	/**
	 * The key leaves out the prefix, so one factory serves that name under any prefix.
	 */
	public static void registerElementType(String namespaceURI, String localName, ElementFactory factory) {
		registered.put(XbrlElement.QNameOf(namespaceURI, localName), factory);
	}

	/**
	 * Starts empty and grows only through addContentType; getContentType returns this same set,
	 * not a copy.
	 */
	private final EnumSet<XbrlContentType> contentType = EnumSet.noneOf(XbrlContentType.class);
	private final XmlNameTable nameTable;
	private boolean modified;
	private boolean readOnly;
	/**
	 * Set once an xbrli:xbrl element is created here or by createXbrlInstance, and never cleared;
	 * from then on the default branch of createTyped makes Fact nodes.
	 */
	private boolean instanceDocument;
	private TaxonomySet dts;

	/**
	 * The name table may be null, which is what the one-argument constructor passes.
	 */
	public XbrlDocument(String baseUri, XmlNameTable nameTable) {
		super(baseUri);
		this.nameTable = nameTable;
	}

	public XbrlDocument(String baseUri) {
		this(baseUri, null);
	}

	public XmlNameTable getNameTable() {
		return nameTable;
	}

	@Override
	public XdmElement createElement(String prefix, String localName, String ns) {
		// Null prefix and namespace become empty strings so the registry lookup works and the
		// string switch in createTyped does not throw on null.
		return createTyped(prefix == null ? "" : prefix, localName, ns == null ? "" : ns);
	}

	private XbrlElement createTyped(String prefix, String local, String ns) {
		ElementFactory f = registered.get(XbrlElement.QNameOf(ns, local));
		if (f != null)
			return f.create(prefix, local, ns, this);
		switch (ns) {
		case XbrlConstants.Link:
			switch (local) {
			case "linkbase":
				return new Linkbase(prefix, local, ns, this);
			case "presentationLink":
			case "calculationLink":
			case "definitionLink":
			case "referenceLink":
				return new ExtendedLink(prefix, local, ns, this);
			case "labelLink":
				return new LabelLink(prefix, local, ns, this);
			case "footnoteLink":
				return new FootnoteLink(prefix, local, ns, this);
			case "loc":
				return new Loc(prefix, local, ns, this);
			case "presentationArc":
				return new PresentationArc(prefix, local, ns, this);
			case "calculationArc":
				return new CalculationArc(prefix, local, ns, this);
			case "definitionArc":
				return new DefinitionArc(prefix, local, ns, this);
			case "labelArc":
			case "referenceArc":
			case "footnoteArc":
				return new Arc(prefix, local, ns, this);
			case "label":
				return new Label(prefix, local, ns, this);
			case "reference":
				return new Resource(prefix, local, ns, this);
			case "footnote":
				return new Footnote(prefix, local, ns, this);
			case "roleRef":
				return new RoleRef(prefix, local, ns, this);
			case "arcroleRef":
				return new ArcroleRef(prefix, local, ns, this);
			case "linkbaseRef":
				return new LinkbaseRef(prefix, local, ns, this);
			case "schemaRef":
				return new SchemaRef(prefix, local, ns, this);
			case "roleType":
				return new RoleType(prefix, local, ns, this);
			case "arcroleType":
				return new ArcroleType(prefix, local, ns, this);
			case "usedOn":
				return new UsedOn(prefix, local, ns, this);
			case "definition":
				return new Definition(prefix, local, ns, this);
			default:
				return new XbrlElement(prefix, local, ns, this);
			}
		case XbrlConstants.Generic:
			if ("link".equals(local))
				return new GenericLink(prefix, local, ns, this);
			if ("arc".equals(local))
				return new GenericArc(prefix, local, ns, this);
			return new XbrlElement(prefix, local, ns, this);
		case XbrlConstants.GenericLabel:
			if ("label".equals(local))
				return new GenericLabel(prefix, local, ns, this);
			return new XbrlElement(prefix, local, ns, this);
		case XbrlConstants.GenericReference:
			return new Resource(prefix, local, ns, this);
		case XbrlConstants.Xbrli:
			switch (local) {
			case "xbrl":
				// The flag is set as the root is made, so elements created after it in
				// non-specification namespaces become facts; those created earlier stay plain
				// elements.
				instanceDocument = true;
				return new XbrlInstance(prefix, local, ns, this);
			case "context":
				return new Context(prefix, local, ns, this);
			case "entity":
				return new Entity(prefix, local, ns, this);
			case "identifier":
				return new Identifier(prefix, local, ns, this);
			case "segment":
				return new Segment(prefix, local, ns, this);
			case "scenario":
				return new Scenario(prefix, local, ns, this);
			case "period":
				return new Period(prefix, local, ns, this);
			case "instant":
				return new Instant(prefix, local, ns, this);
			case "startDate":
				return new StartDate(prefix, local, ns, this);
			case "endDate":
				return new EndDate(prefix, local, ns, this);
			case "unit":
				return new Unit(prefix, local, ns, this);
			case "measure":
				return new Measure(prefix, local, ns, this);
			case "divide":
				return new Divide(prefix, local, ns, this);
			case "unitNumerator":
				return new UnitNumerator(prefix, local, ns, this);
			case "unitDenominator":
				return new UnitDenominator(prefix, local, ns, this);
			case "numerator":
				return new FractionNumerator(prefix, local, ns, this);
			case "denominator":
				return new FractionDenominator(prefix, local, ns, this);
			default:
				return new XbrlElement(prefix, local, ns, this);
			}
		case XbrlConstants.Xbrldi:
			if ("explicitMember".equals(local))
				return new ExplicitMember(prefix, local, ns, this);
			if ("typedMember".equals(local))
				return new TypedMember(prefix, local, ns, this);
			return new XbrlElement(prefix, local, ns, this);
		default:
			// Example: once xbrli:xbrl has been created, an element in a filer's own namespace
			// becomes a Fact, while in a linkbase the same name yields a plain XbrlElement.
			if (instanceDocument && !XbrlConstants.XbrlSpecificationNamespaces.contains(ns))
				return new Fact(prefix, local, ns, this);
			return new XbrlElement(prefix, local, ns, this);
		}
	}

	/** An element of this document for a name, with a prefix in scope (or the usual one). */
	@Override
	public XdmElement createElement(QName name) {
		// Prefix is chosen in this order: the one the root binds to the namespace, the name's own
		// non-empty prefix, the standard prefix, and finally one from suggestPrefix; no
		// declaration is added here.
		String ns = name.getNamespaceURI();
		String prefix = null;
		XdmNode root = getDocumentElement();
		if (root instanceof XdmElement)
			prefix = ((XdmElement) root).getPrefixOfNamespace(ns);
		if (prefix == null)
			prefix = name.getPrefix() != null && !name.getPrefix().isEmpty() ? name.getPrefix()
					: XbrlConstants.StandardPrefixes.get(ns);
		if (prefix == null)
			prefix = suggestPrefix(root instanceof XdmElement ? (XdmElement) root : null, ns);
		return createElement(prefix, name.getLocalPart(), ns);
	}

	/**
	 * Keeps the standard prefix, or "ns", when the scope leaves it unbound or binds it to this
	 * same namespace; otherwise tries p1, p2 and so on. Example: with "ns" bound elsewhere and
	 * "ns1" free, the result is "ns1".
	 */
	static String suggestPrefix(XdmElement scope, String ns) {
		String p = XbrlConstants.StandardPrefixes.get(ns);
		if (p == null)
			p = "ns";
		if (scope == null || scope.getNamespaceOfPrefix(p) == null
				|| ns.equals(scope.getNamespaceOfPrefix(p)))
			return p;
		for (int i = 1;; i++)
			if (scope.getNamespaceOfPrefix(p + i) == null)
				return p + i;
	}

	/** A QName of a namespace, with the prefix that this document declares for it. */
	public QName createQName(String ns, String localName) {
		// Unlike createElement, this asks the DTS before the standard table, and it falls back to
		// an empty prefix instead of inventing one.
		String prefix = null;
		XdmNode root = getDocumentElement();
		if (root instanceof XdmElement)
			prefix = ((XdmElement) root).getPrefixOfNamespace(ns);
		if (prefix == null && dts != null)
			prefix = dts.getPrefixOfNamespaceURI(ns);
		if (prefix == null)
			prefix = XbrlConstants.StandardPrefixes.get(ns);
		return new system.qizx.xdm.XQName(ns, localName, prefix == null ? "" : prefix);
	}

	/** A new link:linkbase root (not attached) with the usual namespace declarations. */
	public Linkbase createLinkbase() {
		// The root is created but not attached; the declarations sit on it so its descendants can
		// resolve these prefixes.
		Linkbase lb = (Linkbase) createElement("link", "linkbase", XbrlConstants.Link);
		lb.declareNamespace("link", XbrlConstants.Link);
		lb.declareNamespace("xlink", XbrlConstants.XLink);
		lb.declareNamespace("xsi", XbrlConstants.XSI);
		return lb;
	}

	/** A new xbrli:xbrl root (not attached) with the usual namespace declarations. */
	public XbrlInstance createXbrlInstance() {
		// The flag is set before the element is created, so it holds even when a registered
		// factory handles xbrli:xbrl instead of the built-in case.
		instanceDocument = true;
		XbrlInstance x = (XbrlInstance) createElement("xbrli", "xbrl", XbrlConstants.Xbrli);
		x.declareNamespace("xbrli", XbrlConstants.Xbrli);
		x.declareNamespace("link", XbrlConstants.Link);
		x.declareNamespace("xlink", XbrlConstants.XLink);
		x.declareNamespace("iso4217", XbrlConstants.Iso4217);
		x.declareNamespace("xbrldi", XbrlConstants.Xbrldi);
		return x;
	}

	public XdmNode firstChild() {
		return getFirstChild();
	}

	/** The typed nodes of a kind, in document order. */
	public List<XdmElement> getTypedNodes(XbrlElementType type) {
		// Depth-first walk from the document element, parent before children, which gives document
		// order; the list is empty when there is no document element.
		List<XdmElement> list = new ArrayList<>();
		XdmNode root = getDocumentElement();
		if (root instanceof XdmElement)
			collect((XdmElement) root, type, list);
		return list;
	}

	private static void collect(XdmElement e, XbrlElementType type, List<XdmElement> list) {
		boolean match;
		// The kinds with null names are matched by Java class, so subclasses also count; the other
		// kinds are matched by namespace and local name. Children of a match are still searched,
		// so nested matches are listed too.
		switch (type) {
		case ExtendedLink:
			match = e instanceof ExtendedLink;
			break;
		case Arc:
			match = e instanceof Arc;
			break;
		case Resource:
			match = e instanceof Resource;
			break;
		case Fact:
			match = e instanceof Fact;
			break;
		default:
			match = type.localName.equals(e.getLocalName()) && type.namespaceURI.equals(e.getNamespaceURI());
		}
		if (match)
			list.add(e);
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				collect((XdmElement) n, type, list);
	}

	@Override
	public Set<XbrlContentType> getContentType() {
		return contentType;
	}

	public void addContentType(XbrlContentType type) {
		contentType.add(type);
	}

	@Override
	public URI getDocUri() {
		// Returns null both when there is no base URI and when converting it throws.
		String base = getBaseURI();
		if (base == null)
			return null;
		try {
			return XbrlUrlResolver.toUri(base);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean value) {
		modified = value;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		readOnly = value;
	}

	/** The DTS this document belongs to (for an instance: its DTS). */
	public TaxonomySet getOwnerDTS() {
		return dts;
	}

	/**
	 * Sets the same field that getOwnerDTS and getSchemas read; createQName uses it to look up
	 * prefixes.
	 */
	public void setSchemas(TaxonomySet dts) {
		this.dts = dts;
	}

	public TaxonomySet getSchemas() {
		return dts;
	}

	@Override
	public void save(OutputStream out) throws IOException {
		// The flag is cleared only when the superclass write returns without throwing.
		super.save(out);
		modified = false;
	}

	@Override
	public void save(String path) throws IOException {
		super.save(path);
		modified = false;
	}

	@Override
	public String toString() {
		return getBaseURI();
	}
}
