/*
 * Categories of expression operators, with Unknown for anything unclassified.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum OperatorGroup {
	Unknown,
	Arithmetic,
	Comparison,
	Logical,
	Bitwise,
	Conditional,
	Assignment,
	StructField
}
