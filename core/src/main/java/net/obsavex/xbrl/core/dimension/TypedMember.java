package net.obsavex.xbrl.core.dimension;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * An xbrldi:typedMember: a dimension and an element holding its value.
 */
public class TypedMember extends MemberElement {

	/**
	 * Adds nothing to MemberElement: its value is the first child element that getDimensionContent
	 * there returns.
	 */
	public TypedMember(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
