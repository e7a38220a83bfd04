package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

/**
 * An XLink extended link (presentationLink, calculationLink, definitionLink, labelLink, referenceLink,
 * footnoteLink, gen:link ...): locators, resources and the arcs between them.
 */
public class ExtendedLink extends XbrlElement {
	/** The relationships of this link's arcs, filled when the DTS processes the link. */
	final List<Relationship> relationships = new ArrayList<>();
	/**
	 * Read only through isSyntaxError, which has the DTS process the link first.
	 */
	boolean syntaxError;

	public ExtendedLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getRole() {
		String role = xlink("role");
		// Without xlink:role, the link has the default link role.
		return role == null ? XbrlConstants.LinkRoleDefault : role;
	}

	public void setRole(String role) {
		setXlink("role", role);
	}

	public void setTitle(String title) {
		setXlink("title", title);
	}

	/** The linkbase holding the link; for a link not appended yet, the linkbase of its document. */
	public Linkbase getOwnerLinkbase() {
		if (getParent() instanceof Linkbase)
			return (Linkbase) getParent();
		// Only a detached link falls back to the document root. A link whose parent is not a
		// linkbase gets null.
		XbrlDocument doc = getParent() == null ? getOwnerDocument() : null;
		return doc != null && doc.getDocumentElement() instanceof Linkbase ? (Linkbase) doc.getDocumentElement() : null;
	}

	/** A new arc of this link (not attached). */
	public Arc createArc(QName arcName, String arcrole, String order) {
		// The cast fails when the document does not create arcName as an Arc.
		Arc arc = (Arc) getOwnerDocument().createElement(arcName);
		arc.setXlink("type", "arc");
		if (arcrole != null)
			arc.setArcrole(arcrole);
		if (order != null)
			arc.setOrder(order);
		return arc;
	}

	/**
	 * A new link:loc of this link (not attached) pointing at a concept, a fact, or where another locator points;
	 * with null it has no href yet.
	 */
	public Loc createLoc(Object target, String label) {
		Loc loc = (Loc) getOwnerDocument().createElement(QNameConstants.loc);
		loc.setXlink("type", "locator");
		loc.setLabel(label);
		if (target instanceof XbrlConcept)
			loc.setTarget((XbrlConcept) target);
		else if (target instanceof Fact)
			loc.setTarget((Fact) target);
		else if (target instanceof Locator)
			loc.setHref(((Locator) target).getHref());
		else if (target instanceof XbrlElement) {
			XbrlElement e = (XbrlElement) target;
			String id = e.getId();
			// An element without an id leaves the locator with no href.
			if (id != null) {
				// An element of this document gets a bare fragment href. Any other element gets an
				// href relative to this document's base URI.
				String base = e.getOwnerDocument() == getOwnerDocument() ? ""
						: XbrlHelper.relativize(getOwnerDocument().getBaseURI(), e.getOwnerDocument().getBaseURI());
				loc.setHref(base + "#" + id);
			}
		}
		return loc;
	}

	/** A new resource of this link (not attached). */
	public Resource createResource(QName name, String label, String role) {
		XbrlElement e = (XbrlElement) getOwnerDocument().createElement(name);
		e.setXlink("type", "resource");
		if (label != null)
			e.setXlink("label", label);
		if (role != null)
			e.setXlink("role", role);
		if (e instanceof Resource)
			return (Resource) e;
		// Throws rather than returning a non-resource element, which is left created but
		// unattached.
		throw new IllegalArgumentException(name + " is not a resource element");
	}

	/** The relationships of this link's arcs. */
	public List<Relationship> getRelationships() {
		TaxonomySet dts = getOwnerDTS();
		// Has the DTS fill the list before it is read.
		if (dts != null)
			dts.ensureProcessed(this);
		return relationships;
	}

	/** Registers the relationship of an arc between two ends of this link with the DTS. */
	public Relationship addRelationship(Arc arc, Object fromPoint, Object toPoint) {
		// Arcs whose ends are not elements are not recorded, and null is returned.
		if (arc == null || !(fromPoint instanceof XbrlElement) || !(toPoint instanceof XbrlElement))
			return null;
		Relationship r = new Relationship(this, arc, (XbrlElement) fromPoint, (XbrlElement) toPoint);
		relationships.add(r);
		TaxonomySet dts = getOwnerDTS();
		if (dts != null)
			dts.registerRelationship(r);
		return r;
	}

	/** The targets of the locators of this link. */
	public List<Object> getTargets() {
		List<Object> list = new ArrayList<>();
		for (Locator l : children(Locator.class)) {
			Object t = l.getFinalTarget();
			// Duplicates are dropped by equals. Locators sharing a target give one entry, in
			// document order.
			if (t != null && !list.contains(t))
				list.add(t);
		}
		return list;
	}

	/** The xml:lang of the first resource that has one. */
	public String getFirstResourceLang() {
		for (Resource r : children(Resource.class)) {
			String lang = r.getLang();
			if (lang != null && !lang.isEmpty())
				return lang;
		}
		// Gives an empty string, not null, when no resource has a language.
		return "";
	}

	/** True when the link holds no arc, locator or resource. */
	public boolean isEmpty() {
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Arc || n instanceof ArcEnd)
				return false;
		return true;
	}

	/** True when an arc of this link names a label that no end of the link has, or repeats the from/to of another. */
	public boolean isSyntaxError() {
		TaxonomySet dts = getOwnerDTS();
		if (dts != null)
			dts.ensureProcessed(this);
		return syntaxError;
	}

	public List<Arc> getArcs() {
		return children(Arc.class);
	}

	@Override
	public void removeChild(XdmNode child) {
		// The arc is detached first. The list is copied for iteration because matching
		// relationships are removed from it.
		super.removeChild(child);
		if (child instanceof Arc) {
			TaxonomySet dts = getOwnerDTS();
			for (Relationship r : new ArrayList<>(relationships))
				if (r.arc() == child) {
					relationships.remove(r);
					if (dts != null)
						dts.unregisterRelationship(r);
				}
		}
		// touch() runs for any removed child, not only for arcs.
		touch();
	}
}
