package net.obsavex.xbrl.core;

/**
 * A link:roleType of a schema's appinfo.
 */
public class RoleType extends UsedOnContainer {

	public RoleType(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getRoleURI() {
		return getAttributeValue("roleURI");
	}

	public void setRoleURI(String uri) {
		setAttr("", "roleURI", uri);
	}

	/**
	 * Changes the role URI and, in the given DTSs, the roleRefs, link roles, resource roles and lookups that
	 * used the old one.
	 */
	public void setRoleURI(String uri, TaxonomySet[] dtsList) {
		// The old URI is read before the change, because renameRole needs both URIs.
		String old = getRoleURI();
		setRoleURI(uri);
		// The attribute is always set. Renaming is skipped without DTSs, without an old URI, or
		// when the URI is unchanged.
		if (dtsList == null || old == null || old.equals(uri))
			return;
		for (TaxonomySet dts : dtsList)
			if (dts != null)
				dts.renameRole(this, old, uri);
	}

	@Override
	public String toString() {
		return getRoleURI();
	}
}
