package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.XbrlConcept;
import system.qizx.api.QName;

/**
 * A dimension of a compiled hypercube: for an explicit dimension, its domains and their members as the
 * dimension-domain and domain-member relationships of the DRS (targetRole followed) give them.
 */
public class XdtDimension {
	private final XbrlConcept concept;
	private final QName defaultMember;
	private final List<XdtComponent> domains = new ArrayList<>();
	/**
	 * Keyed by concept object; order keeps first-seen order, which getMembers and
	 * getEffectiveMembers follow.
	 */
	private final Map<XbrlConcept, XdtCompiledMember> members = new IdentityHashMap<>();
	private final List<XbrlConcept> order = new ArrayList<>();
	private Set<QName> effective;

	XdtDimension(XbrlConcept concept, QName defaultMember) {
		this.concept = concept;
		this.defaultMember = defaultMember;
	}

	public XbrlConcept getConcept() {
		return concept;
	}

	QName getQName() {
		return concept.getQName();
	}

	boolean isTyped() {
		return concept.isTypedDimension();
	}

	/** The default member (dimension-default), or null. */
	QName getDefaultMember() {
		return defaultMember;
	}

	/** The domains: the targets of the dimension-domain relationships. */
	public List<XdtComponent> getDimensionDomains() {
		return Collections.unmodifiableList(domains);
	}

	/** Every member of the dimension (domains included), usable or not. */
	public List<XbrlConcept> getMembers() {
		// A copy; domains are members too, as compileHypercube adds them through member().
		return new ArrayList<>(order);
	}

	/** The names of the members that are valid values of the dimension. */
	public Set<QName> getEffectiveMembers() {
		// Computed on first use and kept until member() adds a new concept.
		if (effective == null) {
			Set<QName> set = new LinkedHashSet<>();
			for (XbrlConcept c : order)
				if (members.get(c).isUsable())
					set.add(c.getQName());
			effective = Collections.unmodifiableSet(set);
		}
		return effective;
	}

	/** The member of the dimension for a concept, or null. */
	public XdtCompiledMember getCompiledMember(XbrlConcept member) {
		return member == null ? null : members.get(member);
	}

	/** True when a member name is a valid value of the dimension. */
	boolean isEffectiveMember(QName member) {
		// null (no default) is never effective, so accepts fails a missing dimension that has no
		// default.
		return member != null && getEffectiveMembers().contains(member);
	}

	/** The member of a concept, made when new. */
	XdtCompiledMember member(XbrlConcept c) {
		XdtCompiledMember m = members.get(c);
		if (m == null) {
			m = new XdtCompiledMember(c);
			members.put(c, m);
			order.add(c);
			// A new member may change the effective set, so it is worked out again on next use.
			effective = null;
		}
		return m;
	}

	void addDomain(XdtCompiledMember domain) {
		if (!domains.contains(domain))
			domains.add(domain);
	}

	@Override
	public String toString() {
		return concept.getPrefixedName();
	}
}
