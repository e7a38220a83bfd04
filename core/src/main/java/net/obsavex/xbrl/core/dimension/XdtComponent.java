package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

/**
 * A concept in the domain-member graph of a DRS (a primary item or a dimension member), with the concepts it
 * has domain-member relationships to.
 */
public class XdtComponent {
	private final XbrlConcept concept;
	private final List<XdtComponent> children = new ArrayList<>();

	XdtComponent(XbrlConcept concept) {
		this.concept = concept;
	}

	public XbrlConcept getConcept() {
		return concept;
	}

	/** The domain-member children, in the order of the arcs. */
	public List<XdtComponent> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public int getChildSize() {
		return children.size();
	}

	/** The members this one has domain-member relationships to (its children). */
	public Collection<XdtComponent> getDomainMembers() {
		return getChildren();
	}

	void addChild(XdtComponent child) {
		if (!children.contains(child))
			children.add(child);
	}

	@Override
	public String toString() {
		return concept == null ? "?" : concept.getPrefixedName();
	}
}
