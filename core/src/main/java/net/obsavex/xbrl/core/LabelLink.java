package net.obsavex.xbrl.core;

import java.util.ArrayList;

/**
 * A link:labelLink.
 */
public class LabelLink extends ExtendedLink {

	public LabelLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * Removes the labels of this link that repeat another label of the same concept, role and language; with
	 * {@code keepStandard}, labels of the standard label role are kept.
	 */
	public void optimzeDelete(boolean keepStandard) {
		java.util.Set<String> seen = new java.util.HashSet<>();
		// The identity map gives each source object a small number (first 0, next 1, and so on).
		// Concepts are told apart by reference, not by equals.
		java.util.Map<Object, Integer> ids = new java.util.IdentityHashMap<>();
		// Iterates a copy because purge changes the relationships.
		for (Relationship r : new ArrayList<>(getRelationships())) {
			// Only optional arcs that end at a label are considered.
			if (!(r.toTarget() instanceof Label) || !r.isOptional())
				continue;
			Label l = (Label) r.toTarget();
			if (keepStandard && XbrlConstants.LabelRole.equals(l.getRole()))
				continue;
			// The key is source number, role and language. The first relationship with a key is
			// kept and every later one with the same key is purged.
			String key = ids.computeIfAbsent(r.fromTarget(), k -> ids.size()) + "|" + l.getRole() + "|" + l.getLang();
			if (!seen.add(key))
				r.purge(null);
		}
	}

	/** Removes the labels of a concept from this link: its arcs, the labels no other arc uses, and its locators. */
	public void removeConceptLabel(XbrlConcept concept) {
		// Iterates a copy because purge changes the list, and compares sources by identity.
		for (Relationship r : new ArrayList<>(getRelationships()))
			if (r.fromTarget() == concept)
				r.purge(null);
	}
}
