/*
 * Holds the six XBRL Dimensions arcroles as one unmodifiable list, which the checks use to pick
 * dimensional relationships out of definition networks, and tests for the two has-hypercube
 * arcroles.
 */
package net.obsavex.xbrl.core.dimension;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConstants;

/**
 * The arcroles of XBRL Dimensions 1.0.
 */
public final class XdtConstants {
	private static final List<String> ARCROLES = Collections.unmodifiableList(Arrays.asList(XbrlConstants.All,
			XbrlConstants.NotAll, XbrlConstants.HypercubeDimension, XbrlConstants.DimensionDomain,
			XbrlConstants.DomainMember, XbrlConstants.DimensionDefault));

	private XdtConstants() {
	}

	/** all, notAll, hypercube-dimension, dimension-domain, domain-member and dimension-default. */
	public static List<String> getXdtArcroles() {
		return ARCROLES;
	}

	/**
	 * Only all and notAll give true; every other arcrole, null included, gives false.
	 */
	static boolean isHasHypercube(String arcrole) {
		return XbrlConstants.All.equals(arcrole) || XbrlConstants.NotAll.equals(arcrole);
	}
}
