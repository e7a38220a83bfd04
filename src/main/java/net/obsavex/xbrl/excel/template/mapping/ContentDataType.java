/*
 * Kinds of data type: any, integer, decimal, date, text length, custom or regular expression.
 */
package net.obsavex.xbrl.excel.template.mapping;

/**
 * 数据类型. 
 */
public enum ContentDataType {
	Any, Integer, Decimal, Date,

	TextLength,

	Custom,

	/// 正则表达式
	Regex;

}
