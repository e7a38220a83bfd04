package net.obsavex.xbrl.core;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arcrole types of a schema or a DTS, by arcrole URI.
 */
public class ArcroleTypeCollection extends AbstractCollection<ArcroleType> {
	private final Map<String, List<ArcroleType>> byUri = new LinkedHashMap<>();

	@Override
	public synchronized boolean add(ArcroleType type) {
		String uri = type.getArcroleURI();
		List<ArcroleType> list = byUri.computeIfAbsent(uri == null ? "" : uri, k -> new ArrayList<>());
		if (list.contains(type))
			return false;
		list.add(type);
		return true;
	}

	@Override
	public synchronized boolean remove(Object type) {
		boolean removed = false;
		for (Iterator<List<ArcroleType>> it = byUri.values().iterator(); it.hasNext();) {
			List<ArcroleType> list = it.next();
			if (list.remove(type)) {
				removed = true;
				if (list.isEmpty())
					it.remove();
			}
		}
		return removed;
	}

	public synchronized ArcroleType[] get(String uri) {
		List<ArcroleType> list = uri == null ? null : byUri.get(uri);
		return list == null ? new ArcroleType[0] : list.toArray(new ArcroleType[list.size()]);
	}

	public synchronized ArcroleType getSingle(String uri) {
		List<ArcroleType> list = uri == null ? null : byUri.get(uri);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public synchronized ArcroleType[] getArcroleTypeById(String id) {
		List<ArcroleType> result = new ArrayList<>();
		for (ArcroleType t : this)
			if (id != null && id.equals(t.getId()))
				result.add(t);
		return result.toArray(new ArcroleType[result.size()]);
	}

	@Override
	public synchronized boolean isEmpty() {
		return byUri.isEmpty();
	}

	@Override
	public synchronized int size() {
		int n = 0;
		for (List<ArcroleType> l : byUri.values())
			n += l.size();
		return n;
	}

	@Override
	public synchronized Iterator<ArcroleType> iterator() {
		List<ArcroleType> all = new ArrayList<>();
		for (List<ArcroleType> l : byUri.values())
			all.addAll(l);
		return all.iterator();
	}
}
