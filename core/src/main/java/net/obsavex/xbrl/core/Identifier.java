/*
 * Reads and writes the scheme attribute and the text value of an entity identifier; setting the
 * value also calls touch.
 */
package net.obsavex.xbrl.core;

/**
 * The xbrli:identifier of an entity: a scheme and a value.
 */
public class Identifier extends XbrlElement {

	public Identifier(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getScheme() {
		return getAttributeValue("scheme");
	}

	public void setScheme(String scheme) {
		setAttr("", "scheme", scheme);
	}

	public String getIdentifierValue() {
		// Whitespace around the value is cut only when reading; a null text gives null.
		String s = getInnerText();
		return s == null ? null : s.trim();
	}

	public void setIdentifierValue(String value) {
		setInnerText(value);
		touch();
	}
}
