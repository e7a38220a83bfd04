/*
 * Files types under their URI as lists in an insertion-ordered map, so iteration gives URIs in
 * first-added order and each URI's types in the order added. Every method that reads or changes
 * the map locks the collection, and the iterator works on a snapshot whose remove goes back
 * through remove().
 */
package net.obsavex.xbrl.core;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Role or arcrole types by their URI (one URI may be defined in several schemas): the common part of
 * {@link RoleTypeCollection} and {@link ArcroleTypeCollection}.
 */
abstract class UriTypeCollection<T extends UsedOnContainer> extends AbstractCollection<T> {
	/**
	 * Holds no empty list: add always fills the list it creates and remove drops emptied ones,
	 * which isEmpty relies on.
	 */
	final Map<String, List<T>> byUri = new LinkedHashMap<>();
	private final Function<T, String> uriOf;
	private final IntFunction<T[]> newArray;

	UriTypeCollection(Function<T, String> uriOf, IntFunction<T[]> newArray) {
		this.uriOf = uriOf;
		this.newArray = newArray;
	}

	@Override
	public synchronized boolean add(T type) {
		String uri = uriOf.apply(type);
		// A null URI is filed under the empty string, but get and getSingle with null never reach
		// that entry.
		List<T> list = byUri.computeIfAbsent(uri == null ? "" : uri, k -> new ArrayList<>());
		// A type already under its URI, by equals, is not added again and the call returns false.
		if (list.contains(type))
			return false;
		list.add(type);
		return true;
	}

	@Override
	public synchronized boolean remove(Object type) {
		boolean removed = false;
		// Every list is searched, so a type is found even if its URI has changed since it was
		// added.
		for (Iterator<List<T>> it = byUri.values().iterator(); it.hasNext();) {
			List<T> list = it.next();
			if (list.remove(type)) {
				removed = true;
				if (list.isEmpty())
					it.remove();
			}
		}
		return removed;
	}

	/** The types of a URI (an empty array when none). */
	public synchronized T[] get(String uri) {
		List<T> list = uri == null ? null : byUri.get(uri);
		return list == null ? newArray.apply(0) : list.toArray(newArray.apply(list.size()));
	}

	/** The first type of a URI, or null. */
	public synchronized T getSingle(String uri) {
		List<T> list = uri == null ? null : byUri.get(uri);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	synchronized T[] byId(String id) {
		List<T> result = new ArrayList<>();
		// A linear scan over a snapshot; a null id matches nothing.
		for (T t : this)
			if (id != null && id.equals(t.getId()))
				result.add(t);
		return result.toArray(newArray.apply(result.size()));
	}

	@Override
	public synchronized boolean isEmpty() {
		return byUri.isEmpty();
	}

	@Override
	public synchronized int size() {
		int n = 0;
		for (List<T> l : byUri.values())
			n += l.size();
		return n;
	}

	@Override
	public synchronized Iterator<T> iterator() {
		List<T> all = new ArrayList<>();
		for (List<T> l : byUri.values())
			all.addAll(l);
		final Iterator<T> it = all.iterator();
		return new Iterator<T>() {
			private T last;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return last = it.next();
			}

			@Override
			public void remove() {
				it.remove();
				// Removes the element from the snapshot and then from the collection itself.
				UriTypeCollection.this.remove(last);
			}
		};
	}
}
