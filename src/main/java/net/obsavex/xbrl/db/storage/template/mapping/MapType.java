package net.obsavex.xbrl.db.storage.template.mapping;

/**
 * 映射类型枚举
 */
public enum MapType {
	/**
	 * 默认
	 */
	None(0),
	/**
	 * 事实(概念)
	 */
	Item(1),
	
	/**
	 * 维度
	 */
	Dimension(2),
	
	/**
	 * 日期
	 */
	Date(3),
	/**
	 * 元组
	 */
	Tuple(4),
	/**
	 * 循环
	 */
	Loop(5),
	/**
	 * 过滤
	 */
	FactVariable(6),
	
	/**
	 * 乘数
	 */
	Multiple(7),
	/**
	 * 参数
	 */
	Parameter(8),
	
	/**
	 * 表格映射
	 */
	Table(9)
	;
	/**
	 * Each constant carries an explicit code that does not depend on its declaration order.
	 */
	private MapType(int intType) {
		this.value = intType;
	}
	
	private int value;
	
	public int intValue() {
		return this.value;
	}
}
