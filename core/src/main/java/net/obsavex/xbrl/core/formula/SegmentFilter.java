package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * ssf:segment: facts whose segment passes its test (or that have a segment).
 */
public class SegmentFilter extends Filter {

	/**
	 * Adds no members to Filter; only its element type differs.
	 */
	public SegmentFilter(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
