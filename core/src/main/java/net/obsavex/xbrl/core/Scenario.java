package net.obsavex.xbrl.core;

/**
 * An xbrli:scenario of a context.
 */
public class Scenario extends OpenContextComponent {

	public Scenario(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The same dimension members and s-equal other content. */
	public boolean XdtEqual(Scenario other) {
		// With no other scenario, this one counts as equal only when it has neither dimension
		// members nor non-dimensional content.
		if (other == null)
			return !hasNonXdtOcc() && children(net.obsavex.xbrl.core.dimension.MemberElement.class).isEmpty();
		return XEqual.membersEqual(this, other) && nonXdtEqual(other);
	}
}
