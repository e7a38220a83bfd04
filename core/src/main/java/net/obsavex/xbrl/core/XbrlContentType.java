package net.obsavex.xbrl.core;

/**
 * What a loaded document holds.
 */
public enum XbrlContentType {
	/**
	 * XbrlDocument keeps these in a set, so one document can carry several at once.
	 */
	Schema, Instance, Linkbase, FileNotFound, None
}
