package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

/**
 * A concept of a DRS (a primary item, a hypercube, a dimension, a domain or a member) with the concepts it has
 * relationships to: hypercube-dimension, dimension-domain and domain-member ones.
 */
public class XdtComponent {
	private final XbrlConcept concept;
	private final List<XdtComponent> children = new ArrayList<>();
	private final List<XdtComponent> domainMembers = new ArrayList<>();

	XdtComponent(XbrlConcept concept) {
		this.concept = concept;
	}

	public XbrlConcept getConcept() {
		return concept;
	}

	/** The targets of its relationships in the DRS, in the order of the arcs. */
	public List<XdtComponent> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * Counts targets of every arcrole, not only domain members.
	 */
	public int getChildSize() {
		return children.size();
	}

	/** The targets of its domain-member relationships. */
	public Collection<XdtComponent> getDomainMembers() {
		return Collections.unmodifiableList(domainMembers);
	}

	void addChild(XdtComponent child, boolean domainMember) {
		// Neither class overrides equals, so duplicates are the same object; each target is kept
		// once.
		if (!children.contains(child))
			children.add(child);
		// domainMembers is a subset of children; a target first added by another arcrole joins it
		// when a domain-member arc reaches it later.
		if (domainMember && !domainMembers.contains(child))
			domainMembers.add(child);
	}

	@Override
	public String toString() {
		return concept == null ? "?" : concept.getPrefixedName();
	}
}
