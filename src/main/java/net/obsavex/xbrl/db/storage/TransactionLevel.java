/*
 * Lists how often inserted data is committed, each level carrying a fixed number. The predicate
 * methods group the levels: Field and Row commit per row, Table commits per sheet, and Table and
 * File count as logic processing.
 */
package net.obsavex.xbrl.db.storage;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交事务的各种级别。
 */
public enum TransactionLevel {
	/** 
	 * 每一行中每一个字段都提交一次。
	 */
	Field(0),
	
	/**
	 * 每插入一行数据提交一次。
	 */
	Row(1),
	
	/**
	 * 每个sheet数据插入完毕提交一次.
	 */
	Table(2),
	
	/**
	 * 整个模板插入完毕再提交.
	 */
	File(3),
	
	/**
	 * 继承上一级别.
	 */
	Inherited(4)
	;
	
	TransactionLevel(int value) {
		this._value = value;
	}
	private int _value;
	
	public boolean isRowCommit() {
		return this == Field || this == Row;
	}
	
	public boolean isTableCommit() {
		return this == Table;
	}
	
	public boolean isLogicProcess() {
		return this == Table || this == File;
	}
	
	public int value() {
		return _value;
	}
	
	/**
	 * Any number outside 0 to 3 maps to Field, so value() of Inherited is 4 but valueOf(4) returns
	 * Field.
	 */
	public static TransactionLevel valueOf(int value) {
		switch (value) {
		case 0:
			return Field;
		case 1:
			return Row;
		case 2:
			return Table;
		case 3: 
			return File;
		default:
			return Field;
		}
	}

	/**
	 * Matching ignores case; null, "Field", "Inherited" or any other text gives Field.
	 */
	public static TransactionLevel tryParse(String lv) {
		if (StringUtils.equalsIgnoreCase(lv, "Row"))
			return Row;
		else if (StringUtils.equalsIgnoreCase(lv, "Table"))
			return Table;
		else if (StringUtils.equalsIgnoreCase(lv, "File"))
			return File;
		
		return Field;
	}
}
