/*
 * Expiry is measured from last access or from creation.
 */
package net.obsavex.xbrl.db.storage.expiringmap;

public enum ExpirationPolicy {
    ACCESSED, CREATED
}
