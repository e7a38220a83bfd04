/*
 * Loads a value for a key, wrapped in the library's ExpiringValue.
 */
package net.obsavex.xbrl.db.storage.expiringmap;

import net.jodah.expiringmap.ExpiringValue;

public interface ExpiringEntryLoader<K, V> {
    ExpiringValue<V> load(K key);
}
