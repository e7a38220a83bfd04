package net.obsavex.xbrl.excel.template;

/**
 * XPath计算属性。
 */
public @interface XPathAttribute
{
	/**
	 * XPath计算表达式。
	 */
	String value();
}
