/*
 * Callback that receives a key and its value when the entry expires.
 */
package net.obsavex.xbrl.db.storage.expiringmap;

public interface ExpirationListener<K, V> {
    void expired(K key, V value);
}
