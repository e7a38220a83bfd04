package net.obsavex.xbrl.core;

import java.math.BigDecimal;
import java.util.List;


/**
 * A relationship: an arc from one end of an extended link to another. Equivalent relationships of a network
 * (same targets, arcrole, arc name and non-exempt attributes) are grouped: the effective one (highest priority,
 * prohibiting before optional) stands for the group and holds the others, see {@link #toArray()}.
 */
public class Relationship {
	private final ExtendedLink link;
	private final Arc arc;
	private final XbrlElement fromPoint;
	private final XbrlElement toPoint;
	/** The whole group, this one first, when this relationship stands for several. */
	List<Relationship> group;
	/**
	 * Set by purge. isRemoved also reports an arc that was detached some other way.
	 */
	private boolean removed;

	Relationship(ExtendedLink link, Arc arc, XbrlElement fromPoint, XbrlElement toPoint) {
		this.link = link;
		this.arc = arc;
		this.fromPoint = fromPoint;
		this.toPoint = toPoint;
	}

	public Arc arc() {
		return arc;
	}

	public String arcrole() {
		return arc.getArcrole();
	}

	public BigDecimal order() {
		return arc.getOrder();
	}

	public ExtendedLink getOwnerExtended() {
		return link;
	}

	/** The arc end the relationship starts from (a locator or a resource). */
	public XbrlElement fromPoint() {
		return fromPoint;
	}

	public XbrlElement toPoint() {
		return toPoint;
	}

	public String fromLabel() {
		// Null when the end is not an ArcEnd.
		return fromPoint instanceof ArcEnd ? ((ArcEnd) fromPoint).getLabel() : null;
	}

	public String toLabel() {
		return toPoint instanceof ArcEnd ? ((ArcEnd) toPoint).getLabel() : null;
	}

	/**
	 * A locator stands for what it points at. Any other end, such as a resource, is its own
	 * target.
	 */
	static Object targetOf(XbrlElement point) {
		if (point instanceof Locator)
			return ((Locator) point).getFinalTarget();
		return point;
	}

	/** What the relationship starts from: a concept, a fact, a resource ... */
	public Object fromTarget() {
		return targetOf(fromPoint);
	}

	/** What the relationship goes to: a concept, a label or another resource, a fact ... */
	public Object toTarget() {
		return targetOf(toPoint);
	}

	public XbrlConcept fromConcept() {
		Object t = fromTarget();
		return t instanceof XbrlConcept ? (XbrlConcept) t : null;
	}

	public XbrlConcept toConcept() {
		Object t = toTarget();
		return t instanceof XbrlConcept ? (XbrlConcept) t : null;
	}

	/** False for a prohibiting relationship (use="prohibited"). */
	public boolean isOptional() {
		return arc.getUse() != ArcUse.Prohibited;
	}

	public boolean isReadOnly() {
		XbrlDocument doc = link.getOwnerDocument();
		return doc != null && doc.isReadOnly();
	}

	/** True when the arc was taken out of its document. */
	public boolean isRemoved() {
		// An arc with no parent counts as removed even when purge was never called.
		return removed || arc.getParent() == null;
	}

	/** True when no equivalent relationship stands in the same group. */
	public boolean isSingle() {
		return group == null || group.size() <= 1;
	}

	public int size() {
		return group == null ? 1 : group.size();
	}

	/** This relationship and its equivalents. */
	public Relationship[] toArray() {
		if (group == null)
			return new Relationship[] { this };
		return group.toArray(new Relationship[group.size()]);
	}

	/** Takes an equivalent out of this group; returns it, or null when it was not in it. */
	public Relationship remove(Relationship r) {
		// The head stands for the group and cannot be taken out of it. The list is shared by all
		// members, so each of them sees the removal.
		if (group != null && r != this && group.remove(r)) {
			r.group = null;
			return r;
		}
		return null;
	}

	/**
	 * Removes the arc from its document (the ends that no other arc uses go too). Returns false when the
	 * document is read-only. The removed relationships are added to {@code removedList} when given.
	 */
	public boolean purge(List<Relationship> removedList) {
		if (isReadOnly())
			return false;
		// Purging again only marks and lists the relationship again; the document is changed once.
		if (!isRemoved()) {
			// The arc goes first, so removeUnusedEnd no longer counts it as a user of its ends.
			link.removeChild(arc);
			removeUnusedEnd(link, fromPoint);
			// A self-loop has a single end, so that end is checked only once.
			if (toPoint != fromPoint)
				removeUnusedEnd(link, toPoint);
			link.getOwnerDocument().setModified(true);
		}
		removed = true;
		if (removedList != null)
			removedList.add(this);
		return true;
	}

	private static void removeUnusedEnd(ExtendedLink owner, XbrlElement end) {
		// Only ends of this link are removed; an end held elsewhere is left alone.
		if (!(end instanceof ArcEnd) || end.getParent() != owner)
			return;
		String label = ((ArcEnd) end).getLabel();
		for (Arc a : owner.getArcs())
			if (label != null && (label.equals(a.getFrom()) || label.equals(a.getTo())))
				return;
		owner.removeChild(end);
	}

	/** The key of the equivalence group: targets, arcrole, arc name and non-exempt attributes. */
	String equivalenceKey(java.util.function.ToIntFunction<Object> idOf) {
		StringBuilder sb = new StringBuilder();
		// Ends are compared by identity id, so two locators to the same concept match; a null
		// target gives -1. Order is stripped plain text, so 1, 1.0 and 1.00 all give "1", and 10
		// gives "10", not "1E+1". Priority and use are left out, so a prohibiting arc groups with
		// the arcs it overrides.
		sb.append(idOf.applyAsInt(fromTarget())).append('|').append(idOf.applyAsInt(toTarget()))
				.append('|').append(arc.getNodeName()).append('|').append(arcrole()).append('|')
				.append(order().stripTrailingZeros().toPlainString());
		if (arc instanceof CalculationArc)
			sb.append('|').append(((CalculationArc) arc).getWeight().stripTrailingZeros().toPlainString());
		if (arc instanceof PresentationArc)
			sb.append('|').append(((PresentationArc) arc).getPreferredLabel());
		if (arc instanceof DefinitionArc) {
			DefinitionArc d = (DefinitionArc) arc;
			sb.append('|').append(d.getTargetRole()).append('|').append(d.isClosed()).append('|')
					.append(d.getContextElement()).append('|').append(d.isUsable());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		Object f = fromTarget(), t = toTarget();
		return (f instanceof XbrlConcept ? ((XbrlConcept) f).getPrefixedName() : fromLabel()) + " -> "
				+ (t instanceof XbrlConcept ? ((XbrlConcept) t).getPrefixedName() : toLabel()) + " (" + arcrole() + ")";
	}
}
