package net.obsavex.xbrl.core;

/**
 * A generic label (label:label), reached by an element-label arc.
 */
public class GenericLabel extends Label {

	/**
	 * Inherits Label's fallback to the standard label role when no role is set.
	 */
	public GenericLabel(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
