/*
 * Comparison operators for member rules, each with an explicit code from 0 to 8 that value()
 * returns and that follows declaration order.
 */
package net.obsavex.xbrl.excel.template.mapping;

/**
 * 成员中的比较规则：将成员的项值与成员值进行比较。
 */
public enum DataTypeComparator {
	None(0),

	In(1),

	NotIn(2),

	Eq(3),

	NotEq(4),

	Gt(5),

	Lt(6),

	GtEq(7),

	LtEq(8);

	private int _value;
	
	DataTypeComparator(int value) {
		_value = value;
	}
	public int value() {
		return _value;
	}
	

}
