/*
 * Holds a mutable key and value; equality and hash code compare both, nulls included.
 */
package system.util;

import java.util.Objects;

/**
 * A key and a value, both open fields.
 */
public class Pair<K, V> {
	/**
	 * Changing a field of a pair stored in a hash set or map makes it unfindable.
	 */
	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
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
