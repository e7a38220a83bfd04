package net.obsavex.xbrl.core.dimension;

import net.obsavex.xbrl.core.XbrlConcept;

/**
 * A member of the domain of a dimension in a compiled hypercube. It is not a valid value of the dimension when
 * a dimension-domain or domain-member arc to it says xbrldt:usable="false".
 */
public class XdtCompiledMember extends XdtComponent {
	private boolean usable = true;

	XdtCompiledMember(XbrlConcept concept) {
		super(concept);
	}

	boolean isUsable() {
		return usable;
	}

	/**
	 * One way only: once any arc to the member says usable="false", it stays unusable however
	 * other arcs reach it.
	 */
	void setUnusable() {
		usable = false;
	}
}
