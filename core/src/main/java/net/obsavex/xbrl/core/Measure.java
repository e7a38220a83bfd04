package net.obsavex.xbrl.core;

import system.qizx.api.QName;

/**
 * An xbrli:measure: the QName of a unit of measure.
 */
public class Measure extends XbrlElement {

	public Measure(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public QName getMeasure() {
		String s = getInnerText();
		// The trimmed text is resolved as a QName in this element's namespace scope.
		return s == null ? null : resolveQName(s.trim());
	}

	@Override
	public void setInnerText(String text) {
		super.setInnerText(text);
		// Overridden so every text change also calls touch.
		touch();
	}
}
