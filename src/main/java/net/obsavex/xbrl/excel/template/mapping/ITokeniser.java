package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

/**
 * 分词器接口类
 */
public interface ITokeniser {
	/**
	 * 方法功能：将指定的输入表达式字符串分词为单独的词法计符号，每组节点树对应于指定的字符串输入表达式串<br>
	 * 具体使用：详见使用类
	 * @param text 字符串表达式
     * @return 表达式分词后的词法节点列表  
	 */
	List<RpnToken> Tokenise(String text);

	/**
	 * 方法功能：处理词法标记的操作<br>
	 * 具体使用：详见使用类
	 * @param rpnToken token
     * @return RPN 操作符  
	 */
	RpnOperator CreateOperator(RpnToken rpnToken) throws Exception;
}
