package net.obsavex.xbrl.core;

/**
 * An XLink resource of an extended link (a label, a reference, a footnote, a generic resource ...).
 */
public class Resource extends ArcEnd {

	public Resource(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getLang() {
		// Falls back to the attribute by its literal name when the namespaced look-up finds
		// nothing.
		String lang = attr(XbrlConstants.XML, "lang");
		if (lang == null)
			lang = getAttributeValue("xml:lang");
		return lang;
	}

	public void setLang(String lang) {
		setAttr(XbrlConstants.XML, "lang", lang);
	}

	@Override
	public void setInnerText(String text) {
		super.setInnerText(text);
		// Marks the change after the text is set.
		touch();
	}
}
