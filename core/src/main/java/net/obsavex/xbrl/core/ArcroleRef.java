/*
 * An arcroleRef that declares a custom arcrole through its arcroleURI attribute and its link
 * target.
 */
package net.obsavex.xbrl.core;

/**
 * A link:arcroleRef: declares the use of a custom arcrole type.
 */
public class ArcroleRef extends SimpleLink {

	public ArcroleRef(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getArcroleURI() {
		return getAttributeValue("arcroleURI");
	}

	public void setArcroleURI(String uri) {
		setAttr("", "arcroleURI", uri);
	}

	public void setArcroleType(ArcroleType arcroleType) {
		// Copies the type's URI and then points the link at the type's id within its owning
		// document's base URI.
		setArcroleURI(arcroleType.getArcroleURI());
		pointAt(arcroleType.getOwnerDocument().getBaseURI(), arcroleType.getId());
	}
}
