package net.obsavex.xbrl.db.storage.template.mapping;

/**
 * 目标单元格处理类型
 */
public enum ProcessType {
	/**
	 * 默认的处理类型
	 */
	Default,
	
	/**
	 * 求和
	 */
	Sum,
	
	/**
	 * 转换成人民币求和
	 */
	SumAsRmb,
	
	/**
	 * 转换成人民币
	 */
	AsRmb,
	
	
	/**
	 * 汇总后转成大写人民币
	 */
	AsWord,
	
	/**
	 * 统计个数
	 */
	Count,
	
	
	/**
	 * 汇总后转成字符串(通常为文本类型)
	 */
	SumAsString,
	
	/**
	 * 从字符串中找最大值
	 */
	MaxInString,
	
	/**
	 * 从字符串中找最小值
	 */
	MinInString,
	
	/**
	 * 从字符串中取第一个匹配的数字
	 */
	FirstNumInString,
	
	/**
	 * 从字符串中取最后一个匹配的数字
	 */
	LastNumInString,
	
	/**
	 * Html转换文本
	 */
	HtmlAsText,
	
	/**
	 * Html转换Html
	 */
	HtmlAsHtml,
	
	/**
	 * 枚举代码
	 */
	EnumCode,
	
	/**
	 * 字符串转数值 如：十五 表示15
	 */
	StringAsNum,
	
	/**
	 * 去重复后将字符串拼接在一起(通常为文本类型)
	 */
	StringAggDistinct;
	
}
