package net.obsavex.xbrl.core;

import java.net.URI;

/**
 * An XLink locator: an arc end pointing by xlink:href at a concept, a fact or a resource.
 */
public class Locator extends ArcEnd {
	private Object target;

	public Locator(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getHref() {
		return xlink("href");
	}

	public void setHref(String href) {
		// Clears the cached target so the next getTarget resolves the new href.
		target = null;
		setXlink("href", href);
	}

	/** Points the locator at a concept, by a path relative to this document and the concept's id. */
	public void setTarget(XbrlConcept concept) {
		XbrlDocument doc = getOwnerDocument();
		String schemaUri = concept.getSchema().getBaseURI();
		// The path runs from this document to the concept's schema, followed by the concept id as
		// the fragment.
		String href = XbrlHelper.relativize(doc == null ? null : doc.getBaseURI(), schemaUri) + "#" + concept.getId();
		setXlink("href", href);
		// Caching the concept spares resolving the href just written.
		target = concept;
	}

	/** Points the locator at a fact of the same document. */
	public void setTarget(Fact fact) {
		String id = fact.getId();
		if (id == null || id.isEmpty())
			id = XbrlHelper.setFactId(fact);
		setXlink("href", "#" + id);
		target = fact;
	}

	/** What the href points at: an {@link XbrlConcept}, a {@link Fact} or another element; null when not found. */
	public Object getTarget() {
		// Resolved once and cached. A null result is resolved again on every call.
		if (target == null)
			target = resolveTarget();
		return target;
	}

	/** The final target of the locator (a locator pointing at a locator is followed). */
	public Object getFinalTarget() {
		Object t = getTarget();
		int guard = 0;
		// Stops at a non-locator, at a locator pointing at itself, or after 16 hops, so a cycle of
		// locators cannot loop forever.
		while (t instanceof Locator && t != this && guard++ < 16)
			t = ((Locator) t).getTarget();
		return t;
	}

	protected Object resolveTarget() {
		String href = getHref();
		if (href == null)
			return null;
		href = href.trim();
		int hash = href.indexOf('#');
		String fragment = hash < 0 ? null : href.substring(hash + 1);
		String path = hash < 0 ? href : href.substring(0, hash);
		XbrlDocument doc = getOwnerDocument();
		// An empty path such as "#id" looks in this document only.
		if (path.isEmpty()) {
			return doc == null || fragment == null ? null : XbrlHelper.elementByFragment(doc, fragment);
		}
		TaxonomySet dts = getOwnerDTS();
		if (dts == null || doc == null)
			return null;
		// A relative path resolves against this document's base URI before the DTS lookup.
		URI uri = new XbrlUrlResolver().resolveUri(doc.getBaseURI(), path);
		IXbrlDocument target = dts.getDocument(uri);
		if (target instanceof XbrlSchema) {
			XbrlSchema schema = (XbrlSchema) target;
			// Without a fragment the schema itself is the target.
			return fragment == null ? schema : schema.getConceptByFragment(fragment);
		}
		if (target instanceof XbrlDocument && fragment != null)
			return XbrlHelper.elementByFragment((XbrlDocument) target, fragment);
		// An unknown document, or a non-schema document without a fragment, gives null.
		return null;
	}
}
