package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import system.qizx.api.QName;

/**
 * A qname element of a filter or a formula rule (cf:qname, df:qname, formula:qname): its content is a prefixed name.
 */
public class QNameElement extends XbrlElement {

	public QNameElement(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The name that the content stands for (resolved with the namespaces in scope). */
	@Override
	public QName getQName() {
		String text = getInnerText();
		// Blank content gives null instead of resolving an empty name; surrounding whitespace is
		// trimmed first.
		return text == null || text.trim().isEmpty() ? null : resolveQName(text.trim());
	}
}
