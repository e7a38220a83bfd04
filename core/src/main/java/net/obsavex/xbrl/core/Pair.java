package net.obsavex.xbrl.core;

import java.util.Objects;

/**
 * An immutable key and value.
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> o = (Pair<?, ?>) obj;
		return Objects.equals(key, o.key) && Objects.equals(value, o.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
