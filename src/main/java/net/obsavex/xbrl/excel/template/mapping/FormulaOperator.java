/*
 * Formula operator nodes for +, -, *, / and both parentheses, each an Expression that holds a sign
 * and a description. Six prototypes are built once and listed in Operators. Parse and Create match
 * text exactly against them and return a copy made by CloneNew, so callers never get a prototype
 * itself. Any other text becomes a new operator whose sign and description are both that text.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式操作符类
 */
public class FormulaOperator extends Expression {
	private String sign;
	private String description;
	/**获取符号*/
	public String getSign() {
		return sign;
	}
	/**获取描述*/
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(sign)).append(" ").append(description).toString();
	}
	
	public String getSignReadable(){
		// "==" reads as "=", while "+" or ">=" come back unchanged.
		if ("==".equals(sign)) {
			return "=";
		}
		return sign;
	}

	/**创建操作符。例如"+"、"-"等*/
	private FormulaOperator(String aSign, String aDescription) {
		// Operators carry no RPN token, so the base Expression receives null.
		super(null);
		this.sign = aSign;
		this.description = aDescription;
	}

	/**加法*/
	public static FormulaOperator AddOp = new FormulaOperator("+", "加");

	/**减法*/
	public static FormulaOperator MinusOp = new FormulaOperator("-", "减");

	/**乘法*/
	public static FormulaOperator MultipleOp = new FormulaOperator("*", "乘");

	/**除法*/
	public static FormulaOperator DivideOp = new FormulaOperator("/", "除");

	/**左括号*/
	public static FormulaOperator LeftParenthesisOp = new FormulaOperator("(", "左括号");

	/**右括号*/
	public static FormulaOperator RighParenthesistOp = new FormulaOperator(")", "右括号");

	/**克隆*/
	@Override
	public FormulaOperator CloneNew() {
		// Copies sign and description only, so each caller gets its own node.
		return new FormulaOperator(sign, description);
	}

	/**根据文本内容获取操作符*/
	public static FormulaOperator Parse(String text) {
		if ("+".equals(text)) {
			return AddOp.CloneNew();
		}
		else if ("-".equals(text)) {
			return MinusOp.CloneNew();
		}
		else if ("*".equals(text)) {
			return MultipleOp.CloneNew();
		}
		else if ("/".equals(text)) {
			return DivideOp.CloneNew();
		}
		else if ("(".equals(text)) {
			return LeftParenthesisOp.CloneNew();
		}
		else if (")".equals(text)) {
			return RighParenthesistOp.CloneNew();
		}

		// Other text, e.g. "==", becomes an operator with that text as both sign and description,
		// and it is not added to Operators.
		return new FormulaOperator(text, text);
	}
	
	/**根据文本内容获取操作符*/
	public static FormulaOperator Create(String text) {
		if ("+".equals(text)) {
			return AddOp.CloneNew();
		}
		else if ("-".equals(text)) {
			return MinusOp.CloneNew();
		}
		else if ("*".equals(text)) {
			return MultipleOp.CloneNew();
		}
		else if ("/".equals(text)) {
			return DivideOp.CloneNew();
		}
		else if ("(".equals(text)) {
			return LeftParenthesisOp.CloneNew();
		}
		else if (")".equals(text)) {
			return RighParenthesistOp.CloneNew();
		}

		return new FormulaOperator(text, text);
	}
	
	/**
	 * 操作符列表
	 */
	public static List<FormulaOperator> Operators = new ArrayList<FormulaOperator>();
	static {
		// The list holds the shared prototypes themselves, not clones.
		Operators.add(AddOp);
		Operators.add(MinusOp);
		Operators.add(MultipleOp);
		Operators.add(DivideOp);
		Operators.add(LeftParenthesisOp);
		Operators.add(RighParenthesistOp);
	}

	@Override
	public String getText() {
		return sign;
	}

	@Override
	public String getImageKey() {
		return "Operator";
	}
}
