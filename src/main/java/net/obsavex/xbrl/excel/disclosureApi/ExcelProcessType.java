/*
 * Kinds of Excel template, each telling which generator should process it.
 */
package net.obsavex.xbrl.excel.disclosureApi;

/**
 * 	Excel的模板类型  以标识其应该用哪个生成器
 */
public enum ExcelProcessType {
	Default,
	Cnooc
}
