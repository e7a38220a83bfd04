/*
 * Selects how tuples are checked (not at all, by count or by primary key), each with a numeric
 * code.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum TupleCheckType {
	/**
	 * 不进行检测，默认
	 */
	None(0),
	/**
	 * tuple数量检测
	 */
	Count(1),
	/**
	 * 主键检测
	 */
	PrimaryKey(2);

	private int _value;

	private TupleCheckType(int value) {
		_value = value;
	}

	/**
	 * Accepts the codes "0" to "2" or the constant's name; anything else, including null, prints
	 * the error and yields None.
	 */
	public static TupleCheckType parse(String value) {
		if ("1".equals(value))
			return Count;
		if ("2".equals(value))
			return PrimaryKey;
		if ("0".equals(value))
			return None;
		try {
			return valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return None;
	}

	public int value() {
		return _value;
	}
}
