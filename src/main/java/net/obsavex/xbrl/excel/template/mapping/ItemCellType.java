package net.obsavex.xbrl.excel.template.mapping;

/**
 * 定义 XBRL 映射元素所在的单元格的类型。
 */
public enum ItemCellType {
	/**默认*/
	Default, 
	/**缩放*/
	Scale, 
	/**计量单位*/
	Measure;

	/**
	 * 方法功能：尝试解析单元格类型的文本，字符串为null、“”时，返回Default；
	 * 字符串忽略大小写为SCALE时，返回Scale；字符串忽略大小写为MEASURE时，返回Measure；其他情况，返回Default<br>
	 * 具体使用：详见使用类
	 * @param s 单元格类型的文本
     * @return 对应的单元格类型
	 */
	public static ItemCellType tryParse(String s) {
		// Null or empty gives Default. Matching ignores case, so "SCALE" gives Scale. Unknown text
		// also falls back to Default, so this never throws.
		if (s == null || s.length() == 0) {
			return ItemCellType.Default;
		}
		if (s.equalsIgnoreCase("Scale")) {
			return ItemCellType.Scale;
		}
		if (s.equalsIgnoreCase("Measure")) {
			return ItemCellType.Measure;
		}
		return ItemCellType.Default;
	}
}
