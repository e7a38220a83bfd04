package net.obsavex.xbrl.core;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The role types of a schema or a DTS, by role URI (one URI may be defined in several schemas).
 */
public class RoleTypeCollection extends AbstractCollection<RoleType> {
	private final Map<String, List<RoleType>> byUri = new LinkedHashMap<>();

	@Override
	public synchronized boolean add(RoleType roleType) {
		String uri = roleType.getRoleURI();
		List<RoleType> list = byUri.computeIfAbsent(uri == null ? "" : uri, k -> new ArrayList<>());
		if (list.contains(roleType))
			return false;
		list.add(roleType);
		return true;
	}

	@Override
	public synchronized boolean remove(Object roleType) {
		boolean removed = false;
		for (Iterator<List<RoleType>> it = byUri.values().iterator(); it.hasNext();) {
			List<RoleType> list = it.next();
			if (list.remove(roleType)) {
				removed = true;
				if (list.isEmpty())
					it.remove();
			}
		}
		return removed;
	}

	/** The role types of a URI (an empty array when none). */
	public synchronized RoleType[] get(String roleURI) {
		List<RoleType> list = roleURI == null ? null : byUri.get(roleURI);
		return list == null ? new RoleType[0] : list.toArray(new RoleType[list.size()]);
	}

	/** The first role type of a URI, or null. */
	public synchronized RoleType getSingle(String roleURI) {
		List<RoleType> list = roleURI == null ? null : byUri.get(roleURI);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public synchronized RoleType[] getRoleTypeById(String id) {
		List<RoleType> result = new ArrayList<>();
		for (RoleType rt : this)
			if (id != null && id.equals(rt.getId()))
				result.add(rt);
		return result.toArray(new RoleType[result.size()]);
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

	@Override
	public synchronized boolean isEmpty() {
		return byUri.isEmpty();
	}

	@Override
	public synchronized int size() {
		int n = 0;
		for (List<RoleType> l : byUri.values())
			n += l.size();
		return n;
	}

	/** Re-files a role type whose URI changed. */
	synchronized void rekey(RoleType roleType) {
		remove(roleType);
		add(roleType);
	}

	@Override
	public synchronized Iterator<RoleType> iterator() {
		List<RoleType> all = new ArrayList<>();
		for (List<RoleType> l : byUri.values())
			all.addAll(l);
		return all.iterator();
	}
}
