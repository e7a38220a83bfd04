/*
 * A gen:arc whose target can be given as any object, written through its toString.
 */
package net.obsavex.xbrl.core;

/**
 * A generic arc (gen:arc).
 */
public class GenericArc extends Arc {

	public GenericArc(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public void setTo(Object to) {
		setTo(to == null ? null : to.toString());
	}
}
