package net.obsavex.xbrl.core;

/**
 * A link:footnote resource of a footnote link.
 */
public class Footnote extends Resource {

	/**
	 * Takes the element's prefix, local name, namespace and owning document, and passes them on
	 * unchanged.
	 */
	public Footnote(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
