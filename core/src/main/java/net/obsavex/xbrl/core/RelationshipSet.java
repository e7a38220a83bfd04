package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import system.qizx.api.QName;

/**
 * A network: the relationships of the extended links of one element name and one link role in a DTS. Equivalent
 * relationships are grouped and the effective one of each group answers (XBRL 2.1 5.2.6: priority, use
 * "prohibited", overrides); the look-ups are rebuilt lazily after each change.
 */
public class RelationshipSet {
	/**
	 * Orders are compared as numbers. List.sort is stable, so equal orders keep the order first
	 * met.
	 */
	private static final Comparator<Relationship> BY_ORDER = Comparator.comparing(Relationship::order);

	private final TaxonomySet dts;
	private final QName extendedName;
	private final String roleURI;
	private final List<Relationship> raw = new ArrayList<>();
	/**
	 * Holds every link ever added; removeRelaionship leaves it unchanged.
	 */
	private final Set<ExtendedLink> links = new LinkedHashSet<>();
	private final List<Object> extraRoots = new ArrayList<>();

	/**
	 * Starts dirty, so the first look-up builds.
	 */
	private boolean dirty = true;
	private int modCount;
	private List<Relationship> groups;
	private Map<Object, List<Relationship>> children;
	private Map<Object, List<Relationship>> parents;
	private List<Object> fromTargets;
	private List<Object> toTargets;

	RelationshipSet(TaxonomySet dts, QName extendedName, String roleURI) {
		this.dts = dts;
		this.extendedName = extendedName;
		this.roleURI = roleURI;
	}

	/** A counter bumped at each change of the network (relationships added, removed, purged ...). */
	public synchronized int getModCount() {
		return modCount;
	}

	public QName getExtendedName() {
		return extendedName;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public Collection<ExtendedLink> getExtendedLinks() {
		return new ArrayList<>(links);
	}

	// ---- building ----

	public synchronized void addRelaionship(Relationship r) {
		// A duplicate add is ignored and does not bump modCount.
		if (!raw.contains(r)) {
			raw.add(r);
			links.add(r.getOwnerExtended());
			dirty = true;
			modCount++;
		}
	}

	public synchronized void removeRelaionship(Relationship r) {
		if (raw.remove(r)) {
			dirty = true;
			modCount++;
		}
	}

	public synchronized void clear() {
		raw.clear();
		links.clear();
		extraRoots.clear();
		dirty = true;
		modCount++;
	}

	private synchronized void build() {
		if (!dirty)
			return;
		// Dropped before grouping, so detached arcs join no group.
		raw.removeIf(Relationship::isRemoved);
		Map<String, List<Relationship>> byKey = new LinkedHashMap<>();
		// Ids go by identity, are given in first-seen order, and are valid only during this build.
		Map<Object, Integer> ids = new IdentityHashMap<>();
		java.util.function.ToIntFunction<Object> idOf = o -> o == null ? -1 : ids.computeIfAbsent(o, k -> ids.size());
		for (Relationship r : raw) {
			// Reset, so a relationship left alone after a change loses its old group.
			r.group = null;
			byKey.computeIfAbsent(r.equivalenceKey(idOf), k -> new ArrayList<>()).add(r);
		}
		groups = new ArrayList<>();
		children = new IdentityHashMap<>();
		parents = new IdentityHashMap<>();
		Set<Object> froms = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<Object> tos = Collections.newSetFromMap(new IdentityHashMap<>());
		fromTargets = new ArrayList<>();
		toTargets = new ArrayList<>();
		for (List<Relationship> g : byKey.values()) {
			// Highest priority wins. On a tie, a prohibiting relationship beats an optional one;
			// otherwise the first met stays. Example: with priorities 0 optional, 1 optional and 1
			// prohibited, the prohibited one wins.
			Relationship best = g.get(0);
			for (Relationship r : g) {
				int p = r.arc().getPriority(), bp = best.arc().getPriority();
				if (p > bp || (p == bp && !r.isOptional() && best.isOptional()))
					best = r;
			}
			// A single relationship keeps group null.
			if (g.size() > 1) {
				List<Relationship> ordered = new ArrayList<>(g);
				ordered.remove(best);
				// The best goes first, as toArray and remove expect.
				ordered.add(0, best);
				for (Relationship r : ordered)
					r.group = ordered;
			}
			// Only the best answers. A prohibited best stays in children and parents; the
			// effective look-ups filter it out.
			groups.add(best);
			Object from = best.fromTarget(), to = best.toTarget();
			if (from != null) {
				children.computeIfAbsent(from, k -> new ArrayList<>()).add(best);
				if (froms.add(from))
					fromTargets.add(from);
			}
			if (to != null) {
				parents.computeIfAbsent(to, k -> new ArrayList<>()).add(best);
				if (tos.add(to))
					toTargets.add(to);
			}
		}
		// Children are sorted by order; parents keep the order first met.
		for (List<Relationship> l : children.values())
			l.sort(BY_ORDER);
		dirty = false;
	}

	// ---- look-ups ----

	/** The relationships of the network (one for each group of equivalent relationships). */
	public List<Relationship> getRelationships() {
		build();
		// Copies are returned, so a caller's changes never reach the network.
		return new ArrayList<>(groups);
	}

	/** The relationships from a target, prohibiting ones included, in order. */
	public List<Relationship> getChildren(Object from) {
		build();
		List<Relationship> l = from == null ? null : children.get(from);
		return l == null ? new ArrayList<>() : new ArrayList<>(l);
	}

	public List<Relationship> getChildren(Object from, String arcrole) {
		List<Relationship> list = getChildren(from);
		// A null arcrole keeps every relationship.
		list.removeIf(r -> arcrole != null && !arcrole.equals(r.arcrole()));
		return list;
	}

	/** The relationships from a target: only the effective ones if asked, and down the tree if asked. */
	public Collection<Relationship> getChildren(Object from, boolean effectiveOnly, boolean recursive) {
		List<Relationship> result = new ArrayList<>();
		collectChildren(from, effectiveOnly, recursive, result, Collections.newSetFromMap(new IdentityHashMap<>()));
		return result;
	}

	private void collectChildren(Object from, boolean effective, boolean recursive, List<Relationship> out,
			Set<Object> seen) {
		// Each target is expanded once. Cycles end, and a target reached twice lists its children
		// once.
		if (!seen.add(from))
			return;
		for (Relationship r : effective ? getEffectiveChildren(from) : getChildren(from)) {
			out.add(r);
			if (recursive)
				collectChildren(r.toTarget(), effective, true, out, seen);
		}
	}

	/** The effective relationships from a target (no prohibited ones), in order. */
	public List<Relationship> getEffectiveChildren(Object from) {
		List<Relationship> list = getChildren(from);
		list.removeIf(r -> !r.isOptional());
		return list;
	}

	public boolean hasChildren(Object from) {
		// Only this look-up resolves a locator; the others expect the final target.
		if (from instanceof Locator)
			from = ((Locator) from).getFinalTarget();
		return !getChildren(from).isEmpty();
	}

	public boolean hasEffectiveChildren(Object from) {
		return !getEffectiveChildren(from).isEmpty();
	}

	/** The relationships to a target, prohibiting ones included. */
	public List<Relationship> getParents(Object to) {
		build();
		List<Relationship> l = to == null ? null : parents.get(to);
		return l == null ? new ArrayList<>() : new ArrayList<>(l);
	}

	public boolean hasParent(Object to) {
		// Only effective parents count.
		for (Relationship r : getParents(to))
			if (r.isOptional())
				return true;
		return false;
	}

	/** The targets the effective relationships to a target come from. */
	public List<Object> getParentTargets(Object to) {
		List<Object> list = new ArrayList<>();
		for (Relationship r : getParents(to))
			if (r.isOptional() && !list.contains(r.fromTarget()))
				list.add(r.fromTarget());
		return list;
	}

	/** The targets relationships start from, in the order first met. */
	public Set<Object> getFromTargets() {
		build();
		return new LinkedHashSet<>(fromTargets);
	}

	public Set<Object> getToTargets() {
		build();
		return new LinkedHashSet<>(toTargets);
	}

	/** The targets with effective children and no effective parent, in the order first met, and added roots. */
	public List<Object> getRootNodes() {
		List<Object> roots = new ArrayList<>();
		// A target whose children are all prohibited is not a root.
		for (Object f : getFromTargets())
			if (hasEffectiveChildren(f) && !hasParent(f))
				roots.add(f);
		// extraRoots is guarded by this lock. hasParent re-enters it, which Java monitors allow.
		synchronized (this) {
			for (Object r : extraRoots)
				if (!roots.contains(r) && !hasParent(r))
					roots.add(r);
		}
		return roots;
	}

	public synchronized void addRoot(Object root) {
		if (root != null && !extraRoots.contains(root))
			extraRoots.add(root);
	}

	public synchronized void removeRoot(Object root) {
		extraRoots.remove(root);
	}

	/** True when the target takes part in a relationship of the network. */
	public boolean contains(Object target) {
		build();
		return target != null && (children.containsKey(target) || parents.containsKey(target));
	}

	/** True when the target takes part in an effective relationship. */
	public boolean containValidTarget(Object target) {
		return hasEffectiveChildren(target) || hasParent(target);
	}

	public boolean containValidRelationships() {
		for (Relationship r : getRelationships())
			if (r.isOptional())
				return true;
		return false;
	}

	public boolean containRelationship(Object from, Object to, String arcrole) {
		for (Relationship r : getEffectiveChildren(from))
			if (r.toTarget() == to && (arcrole == null || arcrole.equals(r.arcrole())))
				return true;
		return false;
	}

	/** True when {@code descendant} is reached from {@code ancestor} by effective relationships. */
	public boolean isDescendantTarget(Object ancestor, Object descendant) {
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Object> todo = new ArrayList<>();
		todo.add(ancestor);
		while (!todo.isEmpty()) {
			// Depth-first search, with seen stopping cycles. An ancestor equal to the descendant
			// gives true only through a cycle.
			Object t = todo.remove(todo.size() - 1);
			if (!seen.add(t))
				continue;
			for (Relationship r : getEffectiveChildren(t)) {
				if (r.toTarget() == descendant)
					return true;
				todo.add(r.toTarget());
			}
		}
		return false;
	}

	/** Adds the concepts of the effective relationships. */
	public void getAllConcepts(Set<XbrlConcept> result) {
		for (Relationship r : getRelationships())
			if (r.isOptional()) {
				if (r.fromConcept() != null)
					result.add(r.fromConcept());
				if (r.toConcept() != null)
					result.add(r.toConcept());
			}
	}

	/** Adds the targets of the effective relationships. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getAllTargets(Set result) {
		for (Relationship r : getRelationships())
			if (r.isOptional()) {
				if (r.fromTarget() != null)
					result.add(r.fromTarget());
				if (r.toTarget() != null)
					result.add(r.toTarget());
			}
	}

	/** True when every link of the network is in a read-only document. */
	public boolean isReadOnly() {
		// A network with no links counts as read-only. Links with no document are skipped.
		for (ExtendedLink l : getExtendedLinks()) {
			XbrlDocument d = l.getOwnerDocument();
			if (d != null && !d.isReadOnly())
				return false;
		}
		return true;
	}

	// ---- changes ----

	/** Removes a relationship and its editable equivalents from their documents; true when it was removed. */
	public boolean purgeRelationship(Relationship r) {
		boolean result = false;
		// Read-only equivalents stay in raw. The result reports on r alone.
		for (Relationship g : r.toArray()) {
			if (g.purge(null)) {
				if (g == r)
					result = true;
				synchronized (this) {
					raw.remove(g);
				}
			}
		}
		// Marked dirty even when nothing was purged.
		synchronized (this) {
			dirty = true;
			modCount++;
		}
		return result;
	}

	/** Removes every relationship from or to a target that can be removed. */
	public void purgeRelationships(Object target) {
		for (Relationship r : related(target))
			purgeRelationship(r);
	}

	/**
	 * Removes a relationship where its documents may be changed; where an equivalent stays in a read-only
	 * document, a prohibiting arc is added in an editable link of the network.
	 */
	public void purgeOrProhibitRelationship(Relationship r) {
		boolean remaining = false;
		// An optional equivalent in a read-only document remains and calls for a prohibiting arc.
		// Every other one leaves the network; a prohibiting equivalent leaves it without its
		// document being touched.
		for (Relationship g : r.toArray())
			if (g.isOptional() && !g.purge(null))
				remaining = true;
			else
				synchronized (this) {
					raw.remove(g);
				}
		synchronized (this) {
			dirty = true;
			modCount++;
		}
		if (remaining)
			prohibit(r);
	}

	private void prohibit(Relationship r) {
		ExtendedLink link = dts.getEditableExtendedLink(extendedName, roleURI);
		// Nothing happens without an editable link, or when either end is not a concept.
		if (link == null || r.fromConcept() == null || r.toConcept() == null)
			return;
		ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);
		Arc old = r.arc();
		Map<QName, String> attrs = new LinkedHashMap<>();
		if (old instanceof CalculationArc)
			attrs.put(QNameConstants.weight, ((CalculationArc) old).getWeight().toPlainString());
		if (old instanceof PresentationArc && ((PresentationArc) old).getPreferredLabel() != null)
			attrs.put(QNameConstants.preferredLabel, ((PresentationArc) old).getPreferredLabel());
		summary.addRelationship(r.fromConcept(), r.toConcept(), old.getNodeName(), old.getArcrole(),
				old.getOrder().toPlainString(), old.getPriority() + 1, ArcUse.Prohibited, attrs);
	}

	public void purgeOrProhibitTarget(Object target) {
		purgeOrProhibitTarget(target, false);
	}

	/** Purges or prohibits the relationships from and to a target (with {@code deep}, also below it). */
	public void purgeOrProhibitTarget(Object target, boolean deep) {
		// A collection stands for several targets.
		if (target instanceof Collection) {
			purgeOrProhibitTargets((Collection<?>) target);
			return;
		}
		// Descendants come first, reached through effective relationships only, before the
		// target's own relationships.
		if (deep)
			for (Relationship r : getChildren(target, true, true))
				purgeOrProhibitTarget(r.toTarget(), false);
		// Prohibiting relationships are left as they are; only optional ones are purged or
		// prohibited.
		for (Relationship r : related(target))
			if (r.isOptional())
				purgeOrProhibitRelationship(r);
	}

	public void purgeOrProhibitTargets(Collection<?> targets) {
		// Copied, so the caller's collection may change during the loop.
		for (Object t : new ArrayList<>(targets))
			purgeOrProhibitTarget(t, false);
	}

	/** Removes the relationships of a target from the network (and, with {@code purge}, from the documents). */
	public void removeTarget(Object target, boolean purge) {
		for (Relationship r : related(target)) {
			// Purge results are ignored: arcs in read-only documents stay there but still leave
			// the network.
			if (purge)
				for (Relationship g : r.toArray())
					g.purge(null);
			synchronized (this) {
				for (Relationship g : r.toArray())
					raw.remove(g);
				dirty = true;
				modCount++;
			}
		}
		removeRoot(target);
	}

	/** Removes the roots that have no effective child, with their prohibited relationships. */
	public void purgeOrphanRoots() {
		// A from-target with no effective parent and only prohibited children gets its prohibiting
		// arcs purged.
		for (Object f : getFromTargets())
			if (!hasParent(f) && !hasEffectiveChildren(f))
				for (Relationship r : getChildren(f))
					purgeRelationship(r);
		synchronized (this) {
			// hasEffectiveChildren rebuilds under this same lock, which is reentrant.
			extraRoots.removeIf(r -> !hasEffectiveChildren(r));
		}
	}

	private List<Relationship> related(Object target) {
		// Children come first, then parents; a self-loop is listed once.
		List<Relationship> list = getChildren(target);
		for (Relationship r : getParents(target))
			if (!list.contains(r))
				list.add(r);
		return list;
	}

	@Override
	public String toString() {
		return extendedName + " " + roleURI;
	}
}
