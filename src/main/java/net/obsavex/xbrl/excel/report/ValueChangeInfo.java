/*
 * Holds a label together with a value's old and new text, as package-visible fields.
 */
package net.obsavex.xbrl.excel.report;

public class ValueChangeInfo {
	String oldValue;
	String newValue;
	String label;
}
