package net.obsavex.xbrl.core;

/**
 * A key and a value, read through getters.
 */
public class Pair<K, V> extends system.util.Pair<K, V> {

	/**
	 * Adds getters over the key and value of the base pair.
	 */
	public Pair(K key, V value) {
		super(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
