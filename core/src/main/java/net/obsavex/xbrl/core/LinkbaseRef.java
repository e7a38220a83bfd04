package net.obsavex.xbrl.core;

/**
 * A link:linkbaseRef, in the appinfo of a schema or in an instance.
 */
public class LinkbaseRef extends SimpleLink {

	public LinkbaseRef(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getRole() {
		// Read from xlink:role, which names the kind of linkbase referenced.
		return xlink("role");
	}
}
