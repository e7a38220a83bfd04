package net.obsavex.xbrl.core;

import java.util.ArrayList;

/**
 * A link:labelLink.
 */
public class LabelLink extends ExtendedLink {

	public LabelLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** Removes the labels of a concept from this link: its arcs, the labels no other arc uses, and its locators. */
	public void removeConceptLabel(XbrlConcept concept) {
		for (Relationship r : new ArrayList<>(getRelationships()))
			if (r.fromTarget() == concept)
				r.purge(null);
	}
}
