package net.obsavex.xbrl.core;

import system.qizx.api.QName;

/**
 * A link:usedOn: the name of an element on which a role or arcrole may be used.
 */
public class UsedOn extends XbrlElement {

	public UsedOn(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public QName getQName() {
		String text = getInnerText();
		// Null when the element has no inner text, so there is no name to resolve.
		return text == null ? null : resolveQName(text);
	}
}
