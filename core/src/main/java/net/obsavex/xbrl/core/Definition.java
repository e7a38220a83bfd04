package net.obsavex.xbrl.core;

/**
 * The link:definition text of a role or arcrole type.
 */
public class Definition extends XbrlElement {

	public Definition(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	@Override
	public void setInnerText(String text) {
		super.setInnerText(text);
		// Text changes call touch(), as the date and fact elements do.
		touch();
	}
}
