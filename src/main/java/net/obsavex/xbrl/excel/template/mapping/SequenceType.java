package net.obsavex.xbrl.excel.template.mapping;

/**
 * 顺序类型
 * 
 */
public enum SequenceType {

	None, 
	
	/**
	 * 根据 @order 和 @placement 属性升序排列
	 */
	Normal,

	/**
	 * 先根据 @order 和 @placement 属性升序排列，再按照先后插入位|的先后顺序排列
	 */
	DotLast;

	/**
	 * Matching ignores case; null, empty or unknown text gives None.
	 */
	public static SequenceType tryParse(String value) {
		if (value == null || value.length() == 0) {
			return None;
		} else if (value.equalsIgnoreCase("Normal")) {
			return Normal;
		} else if (value.equalsIgnoreCase("DotLast")) {
			return DotLast;
		} else {
			return None;
		}
	}
}
