/*
 * Parses a serial-processing mode from either its numeric code or its constant name.
 */
package net.obsavex.xbrl.excel.template.mapping;

/**
 * 串列生成处理
 */
public enum SerialProcessType {
	/**
	 * 无串列处理
	 */
	 None(0),
	/**
	 * 所有的都处理为一个区域处理 
	 */
	 AsSingle(1),
	/**
	 * 每一个串列处理为一个区域
	 */
	 AtIndex(2);

	public static SerialProcessType parse(String value) {
		if ("1".equals(value)) {
			return AsSingle;
		} else if ("2".equals(value)) {
			return AtIndex;
		} else if ("0".equals(value)) {
			return None;
		}

		// Names must match exactly, since valueOf is used; null or an unknown name prints the
		// exception and yields None.
		try {
			return valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
			return None;
		}
	}

	public int value() {
		return this._value;
	}

	private SerialProcessType(int value) {
		this._value = value;
	}

	private int _value;
}
