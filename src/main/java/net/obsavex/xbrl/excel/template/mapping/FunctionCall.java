package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 计算公式函数调用类。
 */
public class FunctionCall extends Expression {
	public String FunctionName;
	public int ArgCount;

	/**函数的别名*/
	public String getAliasName() {
		return alias;
	}

	/**函数的别名*/
	private String alias;

	/**
	 * 指定函数名称、表达式的rpntoken实例化
	 * @param funcName 函数名称
	 * @param token 表达式的rpntoken
	 */
	public FunctionCall(String funcName, RpnToken token) {
		super(token);
		FunctionName = funcName;
	}

	/**函数名称*/
	public String getFunctionName() {
		return FunctionName;
	}

	/**
	 * 指定函数名称和参数个数进行实例化
	 * @param funcName 函数名称
	 * @param argCount 参数个数
	 * @param token 表达式的RPN Token
	 */
	public FunctionCall(String funcName, int argCount, RpnToken token) {
		super(token);
		FunctionName = funcName;
		ArgCount = argCount;
	}

	/**设置函数的别名*/
	public FunctionCall Alias(String aliasName) {
		this.alias = aliasName;
		return this;
	}

	/**
	 * 从一个RpnToken实例化
	 * @param rpnToken RpnToken
	 */
	public FunctionCall(RpnToken rpnToken) {
		super(rpnToken);
		// A null token leaves the function name null.
		FunctionName = rpnToken != null ? rpnToken.getStrValue() : null;
	}

	/**重写：新实例化*/
	@Override
	public FunctionCall CloneNew() {
		// The copy keeps name and alias, but not ArgCount or the token, so ArgCount becomes 0.
		FunctionCall f = new FunctionCall(FunctionName, null);
		f.alias = this.alias;
		return f;
	}

	/**
	 * 解析名称对应的函数
	 * @param name 函数名称
	 * @return name对应的函数
	 */
	public static FunctionCall Parse(String name) {
		// Matches the alias or the full name, e.g. "abs" and "fn:abs" both find absFunction. The
		// shared instance is returned, not a copy. Null means no match.
		for (FunctionCall item : Calls) {
			if (StringUtils.equals(item.getAliasName(), name) || StringUtils.equals(item.FunctionName, name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 定义计算公式函数：abs
	 * 绝对值
	 */
	static FunctionCall absFunction = new FunctionCall("fn:abs", 1, null).Alias("abs");
	
	/**
	 * 定义计算公式函数：length
	 * 长度
	 */
	static FunctionCall lengthFunction = new FunctionCall("fn:string-length", 1, null).Alias("length");
	
	/**
	 * 定义计算公式函数：trim
	 * 去首尾空格
	 */
	static FunctionCall trimFunction = new FunctionCall("fn:normalize-space", 1, null).Alias("trim");

	/**
	 * 定义计算公式函数：trunc
	 * 向下取整
	 */
	static FunctionCall truncFunction = new FunctionCall("fn:floor", 1, null).Alias("trunc");

	/**
	 * 定义计算公式函数：round
	 * 四舍五入
	 */
	static FunctionCall roundFunction = new FunctionCall("fn:round", 1, null).Alias("round");

	/**
	 * 函数调用列表：
	 * 提供的函数调用有这几个：
	 * abs
	 * length
	 * trim
	 * trunc
	 * round
	 */
	public static List<FunctionCall> Calls = new ArrayList<FunctionCall>();

	/**
	 * 静态初始化
	 */
	static {
		// Parse scans in this order, and the first match wins.
		Calls.add(absFunction);
		Calls.add(lengthFunction);
		Calls.add(trimFunction);
		Calls.add(truncFunction);
		Calls.add(roundFunction);
	}

	@Override
	public String getImageKey() {
		return "FunctionCall";
	}

	/**获取函数的文本形式*/
	@Override
	public String getText() {
		// Prefers a non-empty alias, e.g. "abs( ... )". With neither alias nor name, the text is
		// "null( ... )".
		String name = !StringUtils.isEmpty(alias) ? alias : FunctionName;
		return new StringBuilder(String.valueOf(name)).append("( ... )").toString();
	}
}
