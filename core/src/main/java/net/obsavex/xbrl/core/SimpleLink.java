package net.obsavex.xbrl.core;

import java.net.URI;

/**
 * An XLink simple link (schemaRef, linkbaseRef, roleRef, arcroleRef): an href to another document.
 */
public class SimpleLink extends XbrlElement {

	public SimpleLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getHref() {
		return xlink("href");
	}

	public void setHref(Object href) {
		// A null href is passed on as null. xlink:type is set to simple only when the element has
		// none, so an existing type is kept.
		setXlink("href", href == null ? null : href.toString());
		if (attr(XbrlConstants.XLink, "type") == null)
			setXlink("type", "simple");
	}

	/** The absolute URI of the href, resolved against this document (with the given resolver, if any). */
	public URI getDiscoveredUri(Object resolver) {
		String href = getHref();
		if (href == null)
			return null;
		// The fragment is dropped before resolving, so a.xsd#c1 resolves to the URI of a.xsd.
		int hash = href.indexOf('#');
		if (hash >= 0)
			href = href.substring(0, hash);
		XbrlDocument doc = getOwnerDocument();
		// A resolver that is not an XbrlUrlResolver is ignored, and a default one is used instead.
		XbrlUrlResolver r = resolver instanceof XbrlUrlResolver ? (XbrlUrlResolver) resolver : new XbrlUrlResolver();
		return r.resolveUri(doc == null ? null : doc.getBaseURI(), href.trim());
	}

	/** Resolves an href against the document of a link. */
	public URI resolveUri(SimpleLink link, Object href) {
		XbrlDocument doc = link == null ? getOwnerDocument() : link.getOwnerDocument();
		return new XbrlUrlResolver().resolveUri(doc == null ? null : doc.getBaseURI(),
				href == null ? null : href.toString().trim());
	}

	/** The href made absolute. */
	public String getAbosoluteHref() {
		URI uri = getDiscoveredUri(null);
		return uri == null ? null : uri.toString();
	}

	/** Sets the href to the path of a document relative to this one. */
	protected void pointAt(String targetUri, String fragment) {
		XbrlDocument doc = getOwnerDocument();
		String href = XbrlHelper.relativize(doc == null ? null : doc.getBaseURI(), targetUri);
		setHref(fragment == null ? href : href + "#" + fragment);
	}
}
