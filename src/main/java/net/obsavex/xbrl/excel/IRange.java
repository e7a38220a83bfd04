/*
 * Marker interface with no members; Range extends it.
 */
package net.obsavex.xbrl.excel;

public interface IRange {
}
