package net.obsavex.xbrl.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.QName;

/**
 * An index of one extended link, for editing it: its ends by xlink:label, its locators by target, and helpers
 * that add locators, arcs and relationships (registered with the network of the link).
 */
public class ExtendedLinkSummary {
	private final ExtendedLink link;
	private final TaxonomySet dts;
	/**
	 * Several ends may share one label, so each label maps to a list.
	 */
	private final Map<String, List<XbrlElement>> ends = new HashMap<>();
	/**
	 * Keyed by identity, so two equal but distinct targets get separate locators.
	 */
	private final Map<Object, Loc> locs = new IdentityHashMap<>();

	public ExtendedLinkSummary(ExtendedLink link, TaxonomySet dts) {
		this.link = link;
		this.dts = dts;
		// Indexes only the ends present now. Ends appended later must be passed to putEnd.
		for (ArcEnd e : link.children(ArcEnd.class))
			putEnd(e);
	}

	public ExtendedLink getExtendedLink() {
		return link;
	}

	/** Indexes an end of the link (after it was appended). */
	public void putEnd(XbrlElement end) {
		if (!(end instanceof ArcEnd))
			return;
		String label = ((ArcEnd) end).getLabel();
		if (label != null) {
			List<XbrlElement> list = ends.computeIfAbsent(label, k -> new ArrayList<>());
			// Putting the same end twice is harmless.
			if (!list.contains(end))
				list.add(end);
		}
		if (end instanceof Loc) {
			Object t = ((Loc) end).getFinalTarget();
			// The first locator found for a target wins. Later ones for the same target are not
			// indexed.
			if (t != null && !locs.containsKey(t))
				locs.put(t, (Loc) end);
		}
	}

	/** The ends of the link with an xlink:label (locators and resources). */
	@SuppressWarnings("unchecked")
	public <T> List<T> getArcEnds(String label) {
		List<XbrlElement> list = label == null ? null : ends.get(label);
		// Returns a copy. The cast is unchecked, so T must fit the stored end classes.
		return list == null ? new ArrayList<>() : (List<T>) new ArrayList<>(list);
	}

	public boolean hasArcEnd(String label) {
		List<XbrlElement> list = label == null ? null : ends.get(label);
		return list != null && !list.isEmpty();
	}

	public boolean hasArcEnds(String label) {
		return hasArcEnd(label);
	}

	public List<Arc> getArcs() {
		return link.getArcs();
	}

	/** The locator of the link that points at a concept (or another target), or null. */
	public Loc getFromLoc(Object target) {
		Loc loc = locs.get(target);
		// A locator removed from the link since it was indexed is forgotten, so ensureLoc makes a
		// new one.
		if (loc != null && loc.getParent() != link) {
			locs.remove(target);
			loc = null;
		}
		return loc;
	}

	/** A label not used yet in the link: {@code base}, else base_2, base_3 ... */
	public String getNextLabel(String base) {
		if (base == null || base.isEmpty())
			base = "loc";
		if (!hasArcEnd(base))
			return base;
		// Suffix 1 is never used. With loc and loc_2 taken, "loc" gives loc_3.
		for (int i = 2;; i++)
			if (!hasArcEnd(base + "_" + i))
				return base + "_" + i;
	}

	/** The network (relationship set) of this link. */
	public RelationshipSet getRelationshipSet() {
		// An instance's network comes from the instance. Otherwise the DTS supplies or creates
		// one, and with neither the result is null.
		XbrlInstance inst = XbrlHelper.instanceOf(link);
		if (inst != null)
			return inst.getRelationshipSet(link.getNodeName(), link.getRole());
		return dts == null ? null : dts.getOrCreateRelationshipSet(link.getNodeName(), link.getRole());
	}

	/** The locator for a target, appended when there is none. */
	public Loc ensureLoc(Object target) {
		Loc loc = getFromLoc(target);
		if (loc != null)
			return loc;
		String base;
		if (target instanceof XbrlConcept)
			base = ((XbrlConcept) target).getId();
		else if (target instanceof XbrlElement)
			base = ((XbrlElement) target).getId();
		else
			base = "loc";
		// A concept or element without an id gets labels loc, loc_2 and so on.
		loc = link.createLoc(target, getNextLabel(base == null ? "loc" : base));
		link.appendChild(loc);
		putEnd(loc);
		// Indexed under the requested target, in addition to the final target that putEnd used.
		locs.put(target, loc);
		return loc;
	}

	/** Registers the relationship of an arc already in the link between two of its ends. */
	public void addRelationship(XbrlElement from, XbrlElement to, Arc arc) {
		// The arc is not appended here, so it must already be a child of the link.
		putEnd(from);
		putEnd(to);
		link.addRelationship(arc, from, to);
	}

	/** Adds a locator for a concept (if needed) and an arc with an arcrole to a resource of the link. */
	public Relationship addRelationship(XbrlConcept from, XbrlElement to, String arcrole) {
		Loc fromLoc = ensureLoc(from);
		// The arc kind follows the resource: generic label, then label, otherwise reference arc.
		QName arcName = to instanceof GenericLabel ? QNameConstants.genericArc
				: to instanceof Label ? QNameConstants.labelArc : QNameConstants.referenceArc;
		Arc arc = link.createArc(arcName, arcrole, null);
		arc.setFrom(fromLoc.getLabel());
		// to must be an ArcEnd with a label, or the cast fails.
		arc.setTo(((ArcEnd) to).getLabel());
		link.appendChild(arc);
		putEnd(to);
		return link.addRelationship(arc, fromLoc, to);
	}

	/** Registers a fact-footnote relationship of an instance's footnote link. */
	public Relationship addRelationship(XbrlInstance instance, Loc from, XbrlElement to, Arc arc) {
		putEnd(from);
		putEnd(to);
		return link.addRelationship(arc, from, to);
	}

	public Relationship addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole) {
		return addRelationship(from, to, arcName, arcrole, null);
	}

	public Relationship addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole, String order) {
		return add(from, to, arcName, arcrole, order, 0, ArcUse.Optional, null);
	}

	/** Adds locators (if needed) and an arc between two concepts, with priority, use and more attributes. */
	public void addRelationship(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole, String order,
			Object priority, Object use, Map<QName, String> attributes) {
		int p = priority instanceof Number ? ((Number) priority).intValue()
				: priority == null ? 0 : Integer.parseInt(priority.toString().trim());
		// An ArcUse is used as is. Anything else is parsed from its text, and null is passed as
		// "null".
		add(from, to, arcName, arcrole, order, p, use instanceof ArcUse ? (ArcUse) use : ArcUse.parse(String.valueOf(use)),
				attributes);
	}

	private Relationship add(XbrlConcept from, XbrlConcept to, QName arcName, String arcrole, String order, int priority,
			ArcUse use, Map<QName, String> attributes) {
		Loc fromLoc = ensureLoc(from);
		Loc toLoc = ensureLoc(to);
		// order is rewritten in plain notation, so "1E+1" becomes "10". Non-numeric order throws
		// NumberFormatException.
		Arc arc = link.createArc(arcName, arcrole, order == null ? null : new BigDecimal(order).toPlainString());
		arc.setFrom(fromLoc.getLabel());
		arc.setTo(toLoc.getLabel());
		// Only a non-zero priority and a prohibited use are written. Otherwise those attributes
		// are omitted.
		if (priority != 0)
			arc.setPriority(priority);
		if (use == ArcUse.Prohibited)
			arc.setUse(use);
		if (attributes != null)
			for (Map.Entry<QName, String> e : attributes.entrySet())
				arc.setAttr(e.getKey().getNamespaceURI(), e.getKey().getLocalPart(), e.getValue());
		link.appendChild(arc);
		Relationship r = link.addRelationship(arc, fromLoc, toLoc);
		// Within this class, only this path marks the document modified.
		link.getOwnerDocument().setModified(true);
		return r;
	}

	public boolean containsRelationship(Object from, Object to, String arcrole) {
		// Targets are compared by identity, and a null arcrole matches any arcrole. Removed
		// relationships are skipped.
		for (Relationship r : link.getRelationships())
			if (r.fromTarget() == from && r.toTarget() == to && (arcrole == null || arcrole.equals(r.arcrole()))
					&& !r.isRemoved())
				return true;
		return false;
	}
}
