/*
 * Chooses which session TxtChannel.importTxtFiles runs: Patinum gives PatinumTxtActSession,
 * Default gives TxtActSession.
 */
package net.obsavex.xbrl.excel.txt;

public enum TxtProcessType{
	Default,   //默认
	Patinum,
}
