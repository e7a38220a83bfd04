package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;

/**
 * Helpers over the XBRL model.
 */
public final class XbrlHelper {
	private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)$");

	private XbrlHelper() {
	}

	// ---- URIs ----

	/** The path of {@code target} relative to the document {@code base} (absolute when they share no root). */
	static String relativize(String base, String target) {
		if (target == null)
			return null;
		if (base == null)
			return target;
		try {
			URI b = XbrlUrlResolver.toUri(base), t = XbrlUrlResolver.toUri(target);
			// Different schemes or authorities have no relative path between them, so the target
			// is returned unchanged.
			if (b.getScheme() == null || !b.getScheme().equals(t.getScheme())
					|| (b.getAuthority() != null && !b.getAuthority().equals(t.getAuthority())))
				return target;
			String[] bp = b.getPath().split("/", -1), tp = t.getPath().split("/", -1);
			int i = 0;
			while (i < bp.length - 1 && i < tp.length - 1 && bp[i].equals(tp[i]))
				i++;
			StringBuilder sb = new StringBuilder();
			for (int j = i; j < bp.length - 1; j++)
				sb.append("../");
			for (int j = i; j < tp.length; j++) {
				sb.append(tp[j]);
				if (j < tp.length - 1)
					sb.append('/');
			}
			return sb.toString();
		} catch (Exception e) {
			// Any parse failure returns the target unchanged.
			return target;
		}
	}

	/** The element of a document an href fragment names (a bare id or element(id)). */
	static XdmElement elementByFragment(XbrlDocument doc, String fragment) {
		if (fragment.startsWith("element(") && fragment.endsWith(")")) {
			// 8 is the length of "element(". Only element(id) is unwrapped; a form starting with
			// "/" is passed on whole.
			String inner = fragment.substring(8, fragment.length() - 1);
			if (!inner.startsWith("/"))
				fragment = inner;
		}
		return doc.getElementById(fragment);
	}

	/** The instance of the document of a link, when the link is in an instance. */
	static XbrlInstance instanceOf(ExtendedLink link) {
		XbrlDocument doc = link == null ? null : link.getOwnerDocument();
		XdmElement root = doc == null ? null : doc.getDocumentElement();
		return root instanceof XbrlInstance ? (XbrlInstance) root : null;
	}

	// ---- documents ----

	public static Linkbase getLinkbase(IXbrlDocument doc) {
		if (doc instanceof XbrlDocument) {
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (root instanceof Linkbase)
				return (Linkbase) root;
		}
		return null;
	}

	public static XbrlInstance getXbrlInstance(IXbrlDocument doc) {
		if (doc instanceof XbrlDocument) {
			XdmElement root = ((XbrlDocument) doc).getDocumentElement();
			if (root instanceof XbrlInstance)
				return (XbrlInstance) root;
		}
		return null;
	}

	/** The xml:lang of the first resource of a linkbase that has one. */
	public static String getXmlLang(IXbrlDocument doc) {
		Linkbase lb = getLinkbase(doc);
		if (lb != null)
			for (ExtendedLink l : lb.getExtendedLinks()) {
				String lang = l.getFirstResourceLang();
				if (lang != null && !lang.isEmpty())
					return lang;
			}
		return null;
	}

	/** True when a linkbase holds formula resources (variable sets, assertions). */
	public static boolean isFormulaLinkbase(IXbrlDocument doc) {
		Linkbase lb = getLinkbase(doc);
		if (lb == null)
			return false;
		for (ExtendedLink l : lb.getExtendedLinks())
			for (XdmNode n = l.getFirstChild(); n != null; n = n.getNextSibling()) {
				String ns = n.getNamespaceURI();
				if (XbrlConstants.Formula.equals(ns) || XbrlConstants.Variable.equals(ns)
						|| XbrlConstants.ValueAssertion.equals(ns) || XbrlConstants.ExistenceAssertion.equals(ns)
						|| XbrlConstants.ConsistencyAssertion.equals(ns))
					return true;
			}
		return false;
	}

	/** True when the stream holds an XBRL instance (its root is xbrli:xbrl). */
	public static boolean isXbrlInstance(InputStream in) {
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			// DTD processing is off. Only the first start element is read; the stream is not
			// closed.
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader r = f.createXMLStreamReader(in);
			while (r.hasNext())
				if (r.next() == XMLStreamConstants.START_ELEMENT)
					return XbrlConstants.Xbrli.equals(r.getNamespaceURI()) && "xbrl".equals(r.getLocalName());
		} catch (Exception e) {
			// An unreadable stream counts as "not an instance"; the cause is logged at debug level
			// only.
			LogWatch.debug(e);
		}
		return false;
	}

	public static boolean isXbrlInstance(byte[] bytes) {
		return bytes != null && isXbrlInstance(new ByteArrayInputStream(bytes));
	}

	/** Documents whose schemas or linkbases come from a base taxonomy are read-only. */
	public static boolean isReadOnly(RoleType roleType) {
		XbrlDocument doc = roleType.getOwnerDocument();
		return doc == null || doc.isReadOnly();
	}

	public static boolean isStandardArcrole(String arcrole) {
		return arcrole != null && XbrlConstants.StandardArcroles.contains(arcrole);
	}

	// ---- linkbases ----

	/** The xlink:role of a linkbaseRef to linkbases of a link name. */
	public static String getStandardLinkbaseRefRole(QName linkName) {
		switch (LinkbaseType.getType(linkName)) {
		case Calculation:
			return XbrlConstants.CalculationLinkbaseRef;
		case Presentation:
			return XbrlConstants.PresentationLinkbaseRef;
		case Definition:
			return XbrlConstants.DefinitionLinkbaseRef;
		case Label:
			return XbrlConstants.LabelLinkbaseRef;
		case Reference:
			return XbrlConstants.ReferenceLinkbaseRef;
		default:
			return null;
		}
	}

	/** The linkbaseRef role of a linkbase whose links are all of one standard kind, else null. */
	static String linkbaseRefRole(XbrlDocument doc) {
		Linkbase lb = getLinkbase(doc);
		if (lb == null)
			return null;
		String role = null;
		for (ExtendedLink l : lb.getExtendedLinks()) {
			String r = getStandardLinkbaseRefRole(l.getNodeName());
			// A single non-standard link, or two links of different kinds, gives null. A linkbase
			// with no links also gives null, since role is never set.
			if (r == null || (role != null && !role.equals(r)))
				return null;
			role = r;
		}
		return role;
	}

	public static String getStandardSchemaLocation(String ns) {
		return XbrlConstants.StandardSchemaLocations.get(ns);
	}

	public static String getSchemaLocation(String ns) {
		return getStandardSchemaLocation(ns);
	}

	/** The linkbases of a DTS that may be changed and hold links of a name (or are of that kind by name). */
	public static List<Linkbase> getEditableLinkbases(TaxonomySet dts, QName linkName) {
		List<Linkbase> list = new ArrayList<>();
		LinkbaseType type = LinkbaseType.getType(linkName);
		for (IXbrlDocument d : dts.getDocuments()) {
			if (d.isReadOnly())
				continue;
			Linkbase lb = getLinkbase(d);
			if (lb == null)
				continue;
			boolean match = !lb.getExtendedLinks(linkName).isEmpty();
			// A linkbase that holds no link of this name still counts when its file name ends with
			// the kind's default suffix.
			if (!match && type != LinkbaseType.None && d.getBaseURI() != null)
				match = d.getBaseURI().endsWith(type.getDefaultSuffix());
			if (match)
				list.add(lb);
		}
		return list;
	}

	/** Removes namespace declarations of an element that an ancestor declares alike. */
	public static void removeRedundanceNamespaceDecl(XdmElement element) {
		XdmElement parent = element.getParent();
		if (parent == null)
			return;
		List<String> drop = new ArrayList<>();
		// Prefixes are gathered first and removed afterwards, so the namespace chain is not
		// changed while it is being walked.
		for (XdmNSAttribute ns = element.getFirstNS(); ns != null; ns = (XdmNSAttribute) nextNS(ns)) {
			String prefix = ns.getLocalName();
			// The default namespace declaration is named xmlns and is compared under the empty
			// prefix.
			if ("xmlns".equals(prefix))
				prefix = "";
			String uri = ns.getInnerText();
			if (uri != null && uri.equals(parent.getNamespaceOfPrefix(prefix)))
				drop.add(prefix);
		}
		for (String p : drop)
			element.removeNamespace(p);
	}

	private static XdmNode nextNS(XdmNSAttribute ns) {
		XdmNode n = ns.getNextSibling();
		return n instanceof XdmNSAttribute ? n : null;
	}

	// ---- labels ----

	/** The text of a concept's label of a role and language (a language prefix matches too), or null. */
	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view, String lang, String role) {
		if (concept == null)
			return null;
		if (view == LabelView.Name)
			return concept.getPrefixedName();
		String wantedRole = role == null ? XbrlConstants.LabelRole : role;
		// With no language given, the DTS default is used, or the process default when there is no
		// DTS.
		String wantedLang = lang == null ? (dts == null ? XbrlEnviroment.DefaultLang : dts.getHandlerContext().getDefaultLang())
				: lang;
		Label best = null;
		for (Label l : concept.getLabels(dts)) {
			if (!wantedRole.equals(l.getRole()))
				continue;
			String ll = l.getLang() == null ? "" : l.getLang();
			// An exact match (ignoring case) wins at once. Otherwise the first label whose
			// language is a prefix either way is kept: "en" matches "en-US" and the reverse. A
			// label without xml:lang reads as "" and so is always a fallback.
			if (ll.equalsIgnoreCase(wantedLang)) {
				best = l;
				break;
			}
			if (best == null && (ll.startsWith(wantedLang) || wantedLang.startsWith(ll)))
				best = l;
		}
		if (best == null)
			return view == LabelView.LabelAndName ? concept.getPrefixedName() : null;
		String text = best.getInnerText();
		return view == LabelView.LabelAndName ? text + " (" + concept.getPrefixedName() + ")" : text;
	}

	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view, String lang) {
		return getLabel(concept, dts, view, lang, null);
	}

	public static String getLabel(XbrlConcept concept, TaxonomySet dts, LabelView view) {
		return getLabel(concept, dts, view, null, null);
	}

	/** The standard label (role label) of a concept in a language; the prefixed name when it has none. */
	public static String getStandardLabel(TaxonomySet dts, XbrlConcept concept, String lang) {
		String label = getLabel(concept, dts, LabelView.Label, lang, XbrlConstants.LabelRole);
		return label == null || label.isEmpty() ? concept.getPrefixedName() : label;
	}

	// ---- concepts ----

	/** Makes a concept's derived properties again after its declaration changed, and refreshes the DTS look-ups. */
	public static void processConcept(XbrlConcept concept) {
		concept.reset();
		TaxonomySet dts = concept.dts();
		if (dts != null)
			dts.conceptsChanged();
	}

	// ---- instances ----

	/** The highest number that ends an id in a document (0 when none). */
	public static int getMaxFactId(XbrlDocument doc) {
		// Every id counts, not only fact ids: a context "c12" makes the result at least 12.
		int max = 0;
		XdmElement root = doc.getDocumentElement();
		if (root != null)
			max = maxId(root, max);
		return max;
	}

	private static int maxId(XdmElement e, int max) {
		String id = e.getAttributeValue("id");
		if (id != null) {
			Matcher m = TRAILING_NUMBER.matcher(id);
			if (m.find()) {
				try {
					max = Math.max(max, Integer.parseInt(m.group(1)));
				} catch (NumberFormatException ignore) {
					// too long to be a counter
				}
			}
		}
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				max = maxId((XdmElement) n, max);
		return max;
	}

	/** Gives a fact an id (f + a number not used in its document) when it has none; returns the id. */
	public static String setFactId(Fact fact) {
		String id = fact.getId();
		if (id != null && !id.isEmpty())
			return id;
		XbrlDocument doc = fact.getOwnerDocument();
		// Numbering starts past the highest trailing number, and the loop still steps over any id
		// already taken. A fact without a document gets "f1".
		int n = doc == null ? 1 : getMaxFactId(doc) + 1;
		id = "f" + n;
		while (doc != null && doc.getElementById(id) != null)
			id = "f" + (++n);
		fact.setId(id);
		return id;
	}

	/** Orders the children of a tuple as its content model lists their concepts; nested tuples too. */
	public static void normalizeTuple(Fact tuple) {
		XbrlConcept concept = tuple.getConcept();
		if (concept == null || !concept.isTuple())
			return;
		XbrlConcept[] order = concept.getChildConcepts();
		List<Fact> children = tuple.getFacts();
		// Nested tuples are ordered first, so the whole subtree is normalized in one call.
		for (Fact f : children)
			if (f.isTuple())
				normalizeTuple(f);
		if (order.length == 0)
			return;
		List<Fact> sorted = new ArrayList<>();
		// Concepts are compared by identity. Facts whose concept is not in the content model keep
		// their relative order after the listed ones.
		for (XbrlConcept c : order)
			for (Fact f : children)
				if (f.getConcept() == c)
					sorted.add(f);
		for (Fact f : children)
			if (!sorted.contains(f))
				sorted.add(f);
		// When the order is already right, nothing is rewritten and the document is not marked
		// modified.
		if (sorted.equals(children))
			return;
		for (Fact f : children)
			tuple.removeChild(f);
		for (Fact f : sorted)
			tuple.appendChild(f);
		tuple.touch();
	}

	/** Removes from a tuple the empty children (nil-less items without value, empty tuples), deepest first. */
	public static void optimizeTuple(Fact tuple) {
		for (Fact f : tuple.getFacts()) {
			if (f.isTuple()) {
				// The nested tuple is cleaned first, so one emptied only by this pass is removed
				// as well.
				optimizeTuple(f);
				if (f.getFacts().isEmpty())
					tuple.removeChild(f);
			} else if (!f.isNil() && (f.getInnerText() == null || f.getInnerText().trim().isEmpty())) {
				tuple.removeChild(f);
			}
		}
		// The document is marked modified even when nothing was removed.
		tuple.touch();
	}

	/** Removes the contexts no fact refers to; returns them. */
	public static List<Context> removeUnusedContexts(XbrlInstance instance) {
		Set<String> used = new HashSet<>();
		for (Fact f : instance.getAllFactList())
			if (f.getContextRef() != null)
				used.add(f.getContextRef().trim());
		List<Context> removed = new ArrayList<>();
		for (Context c : instance.getContexts())
			if (!used.contains(c.getId())) {
				// Contexts are removed as direct children of the instance.
				instance.removeChild(c);
				removed.add(c);
			}
		return removed;
	}

	/** Removes the units no fact refers to; returns them. */
	public static List<Unit> removeUnusedUnits(XbrlInstance instance) {
		Set<String> used = new HashSet<>();
		for (Fact f : instance.getAllFactList())
			if (f.getUnitRef() != null)
				used.add(f.getUnitRef().trim());
		List<Unit> removed = new ArrayList<>();
		for (Unit u : instance.getUnits())
			if (!used.contains(u.getId())) {
				instance.removeChild(u);
				removed.add(u);
			}
		return removed;
	}
}
