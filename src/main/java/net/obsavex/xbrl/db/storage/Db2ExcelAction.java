/*
 * Contract for one step run against a Db2Excel engine: it writes into a response and returns a
 * boolean outcome.
 */
package net.obsavex.xbrl.db.storage;

import java.util.Map;

interface Db2ExcelAction {
    boolean execute(Db2Excel engine, Db2ExcelResponse response, Map<String, Object> parameters);
}
