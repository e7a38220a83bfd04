package net.obsavex.xbrl.core;

/**
 * A link:presentationArc, with its preferred label role.
 */
public class PresentationArc extends Arc {

	public PresentationArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getPreferredLabel() {
		// Read from the plain attribute without a namespace.
		return getAttributeValue("preferredLabel");
	}
}
