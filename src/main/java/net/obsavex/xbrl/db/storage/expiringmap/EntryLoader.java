/*
 * Loads the value for a key, one call per key.
 */
package net.obsavex.xbrl.db.storage.expiringmap;

public interface EntryLoader<K, V> {
    V load(K key);
}
