/*
 * Three-way association choice: not applicable, left or right.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum Association {
	NA,
	Left,
	Right,
}
