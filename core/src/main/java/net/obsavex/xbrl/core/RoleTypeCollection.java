package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The role types of a schema or a DTS, by role URI (one URI may be defined in several schemas).
 */
public class RoleTypeCollection extends UriTypeCollection<RoleType> {

	public RoleTypeCollection() {
		// Role types are filed by their role URI as read when they are added.
		super(RoleType::getRoleURI, RoleType[]::new);
	}

	public RoleType[] getRoleTypeById(String id) {
		return byId(id);
	}

	public synchronized List<String> getRoleTypeIds() {
		List<String> ids = new ArrayList<>();
		for (RoleType rt : this)
			ids.add(rt.getId());
		return ids;
	}

	public synchronized List<String> getRoleURIs() {
		return new ArrayList<>(byUri.keySet());
	}

	/** Re-files a role type whose URI changed. */
	synchronized void rekey(RoleType roleType) {
		// Remove then add files it under its current URI. Call this after the URI has changed.
		remove(roleType);
		add(roleType);
	}
}
