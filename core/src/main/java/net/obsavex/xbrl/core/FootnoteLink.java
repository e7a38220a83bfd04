/*
 * Builds link:footnote resources for a footnote link, each with the standard footnote role and an
 * optional language and text; the new footnote is returned without being added to the link.
 */
package net.obsavex.xbrl.core;

/**
 * A link:footnoteLink of an instance.
 */
public class FootnoteLink extends ExtendedLink {

	public FootnoteLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** A new link:footnote (not attached). */
	public Footnote createFootnote(String label, Object text, String lang) {
		Footnote f = (Footnote) createResource(QNameConstants.footnote, label, XbrlConstants.FootnoteRole);
		if (lang != null)
			f.setLang(lang);
		// Any text object is written through toString; with a null text no inner text is set.
		if (text != null)
			f.setInnerText(text.toString());
		return f;
	}
}
