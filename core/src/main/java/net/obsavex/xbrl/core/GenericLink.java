package net.obsavex.xbrl.core;

/**
 * A generic link (gen:link).
 */
public class GenericLink extends ExtendedLink {

	public GenericLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** A new gen:arc (not attached). */
	public GenericArc createGenericArc() {
		GenericArc arc = (GenericArc) getOwnerDocument().createElement(QNameConstants.genericArc);
		arc.setXlink("type", "arc");
		return arc;
	}
}
