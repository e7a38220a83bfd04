/*
 * Nesting level of a tuple, each constant carrying the numeric code 0, 1 or 2 that value()
 * returns.
 */
package net.obsavex.xbrl.excel.template.mapping;

/** 
 枚举，表示嵌套的元组类型
*/
public enum TupleType
{
	/** 
	 默认元组类型
	*/
	Default (0),
	/** 
	 一级嵌套元组，即该元组包含子元组
	*/
	NestedLevel1 (1),
	/** 
	 二级嵌套元组，该元组为子元组
	*/
	NestedLevel2 (2);

	private final int _value;

	TupleType(int value)
	{
		_value = value;
	}

	public int value()
	{
		return _value;
	}

	/**
	 * Accepts either the numeric code or the constant name; any other text, including null, yields
	 * Default.
	 */
	public static TupleType parse(String tag)
	{
		if("0".equals(tag) || "Default".equals(tag))
		{
			 return TupleType.Default;
		}
		if("1".equals(tag) || "NestedLevel1".equals(tag))
		{
			return TupleType.NestedLevel1;
		}
		if("2".equals(tag) || "NestedLevel2".equals(tag))
		{
			return TupleType.NestedLevel2;
		}
		return TupleType.Default;
	}
}
