package net.obsavex.xbrl.core;

/**
 * A link:roleRef: declares the use of a custom role type in a linkbase or an instance.
 */
public class RoleRef extends SimpleLink {

	public RoleRef(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getRoleURI() {
		return getAttributeValue("roleURI");
	}

	public void setRoleURI(String uri) {
		setAttr("", "roleURI", uri);
	}

	/** The role type the href points at, looked up in the DTS. */
	public RoleType getRoleType() {
		TaxonomySet dts = getOwnerDTS();
		// Null when the roleRef belongs to no DTS.
		return dts == null ? null : dts.getRoleTypes().getSingle(getRoleURI());
	}

	/** Points this roleRef at a role type: roleURI and href (schema#id). */
	public void setRoleType(RoleType roleType) {
		// The role type must belong to a document; the href is built from that document's base URI
		// and the role type's id.
		setRoleURI(roleType.getRoleURI());
		pointAt(roleType.getOwnerDocument().getBaseURI(), roleType.getId());
	}
}
