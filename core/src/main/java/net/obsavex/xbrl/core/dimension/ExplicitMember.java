package net.obsavex.xbrl.core.dimension;

import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;

/**
 * An xbrldi:explicitMember: a dimension and the QName of its member.
 */
public class ExplicitMember extends MemberElement {

	/**
	 * Only the element part is set here; the member QName is read from the text, not kept as a
	 * field.
	 */
	public ExplicitMember(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The member, resolved from the element's text. */
	@Override
	public QName getDimensionContent() {
		String text = getInnerText();
		// Blank or whitespace-only text gives null rather than a failed resolution; surrounding
		// whitespace is trimmed first.
		return text == null || text.trim().isEmpty() ? null : resolveQName(text.trim());
	}

	/** The member (as {@link #getDimensionContent()}): the value of an explicit member is its QName. */
	@Override
	public QName getQName() {
		return getDimensionContent();
	}

	public void setDimensionContent(QName member) {
		setInnerText(prefixedName(member));
		// A detached element has no owner document; then only its text changes.
		XbrlDocument doc = getOwnerDocument();
		if (doc != null)
			doc.setModified(true);
	}
}
