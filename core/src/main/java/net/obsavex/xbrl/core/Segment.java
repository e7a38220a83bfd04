package net.obsavex.xbrl.core;

/**
 * An xbrli:segment of an entity.
 */
public class Segment extends OpenContextComponent {

	public Segment(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
