package net.obsavex.xbrl.core;

/**
 * An end of an arc within an extended link: a locator or a resource, known by its xlink:label.
 */
public class ArcEnd extends XbrlElement {

	public ArcEnd(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getLabel() {
		// Arcs of the same extended link name this end by this label in their from and to.
		return xlink("label");
	}

	public void setLabel(String label) {
		setXlink("label", label);
	}

	public String getRole() {
		return xlink("role");
	}

	public String getTitle() {
		return xlink("title");
	}

	public void setTitle(String title) {
		setXlink("title", title);
	}

	/** The extended link holding this end, or null when detached. */
	public ExtendedLink getOwnerExtended() {
		return getParent() instanceof ExtendedLink ? (ExtendedLink) getParent() : null;
	}
}
