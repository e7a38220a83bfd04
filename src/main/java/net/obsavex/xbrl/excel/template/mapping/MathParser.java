/*
 * Turns a mapping-rule expression into a flat list of typed tokens, and later builds operator
 * objects for the operator tokens. Tokenise scans left to right and tracks whether an operand is
 * expected; this decides whether '-' and '+' are unary, and whether words such as and or div are
 * operators or names. Operator signs with their types, groups and precedences live in two static
 * tables filled once. Tokenise copies precedence and associativity onto each token, and
 * CreateOperator later reads type and group from the same tables by the token's text. Malformed
 * input raises IllegalArgumentException while tokenising.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 映射规则表达式的分词器：把 "$A1 + $B1 = $C1"、"if ($a gt 0) then $b else $c"、
 * "string-join('A','B','；')" 之类的表达式分为 RPN 记号，供 {@link Parser} 编译。
 * <ul>
 * <li>变量：$名称（记号值不含 $）或不带 $ 的名称；名称后紧跟 "(" 时为函数。</li>
 * <li>常量：数字；字面值：单引号或双引号括起的文本（两个引号表示一个引号）。</li>
 * <li>运算符：算术 + - * / div idiv mod % \、比较 = == != &lt;&gt; &lt; &lt;= &gt; &gt;= eq ne lt le gt ge、
 * 逻辑 and or、位运算 &amp; | ^、条件 ? : 及 if () then else、赋值 := += -= *= /=。</li>
 * </ul>
 */
public class MathParser implements ITokeniser {

	/** 运算符的类型、分组、优先级（越大越先计算）。 */
	private static class OpInfo {
		final OperatorType type;
		final OperatorGroup group;
		final int precedence;

		OpInfo(OperatorType type, OperatorGroup group, int precedence) {
			this.type = type;
			this.group = group;
			this.precedence = precedence;
		}
	}

	/** 单目运算符的优先级（见 RpnOperator.IsMonadic）。 */
	static final int MONADIC = 16;

	/**
	 * Keyed by sign text. Several signs can share the same values; for example '/' and 'div' both
	 * map to Divide at precedence 9.
	 */
	private static final Map<String, OpInfo> operators = new HashMap<String, OpInfo>();
	/**
	 * Assignment signs are kept apart from operators so that CreateOperator can give them the
	 * Assignment group.
	 */
	private static final Map<String, OperatorType> assignments = new HashMap<String, OperatorType>();

	private static void op(OperatorType type, OperatorGroup group, int precedence, String... signs) {
		for (String sign : signs) {
			operators.put(sign, new OpInfo(type, group, precedence));
		}
	}

	static {
		// Precedence rises from or (1) to the multiplicative operators (9). Equality sits at 6,
		// below ordering at 7, so '$a < $b = $c' groups as '($a < $b) = $c'.
		op(OperatorType.LogicalOr, OperatorGroup.Logical, 1, "or", "||");
		op(OperatorType.LogicalAnd, OperatorGroup.Logical, 2, "and", "&&");
		op(OperatorType.BitwiseOr, OperatorGroup.Bitwise, 3, "|");
		op(OperatorType.BitwiseXor, OperatorGroup.Bitwise, 4, "^");
		op(OperatorType.BitwiseAnd, OperatorGroup.Bitwise, 5, "&");
		op(OperatorType.CompEqual, OperatorGroup.Comparison, 6, "=", "==", "eq");
		op(OperatorType.CompNotEqual, OperatorGroup.Comparison, 6, "!=", "<>", "ne");
		op(OperatorType.CompLessThan, OperatorGroup.Comparison, 7, "<", "lt");
		op(OperatorType.CompLessThanEqual, OperatorGroup.Comparison, 7, "<=", "le");
		op(OperatorType.CompGreater, OperatorGroup.Comparison, 7, ">", "gt");
		op(OperatorType.CompGreaterEqual, OperatorGroup.Comparison, 7, ">=", "ge");
		op(OperatorType.Plus, OperatorGroup.Arithmetic, 8, "+");
		op(OperatorType.Minus, OperatorGroup.Arithmetic, 8, "-");
		op(OperatorType.Multiply, OperatorGroup.Arithmetic, 9, "*");
		op(OperatorType.Divide, OperatorGroup.Arithmetic, 9, "/", "div");
		op(OperatorType.IntegerDivide, OperatorGroup.Arithmetic, 9, "\\", "idiv");
		op(OperatorType.Remainder, OperatorGroup.Arithmetic, 9, "%", "mod");

		assignments.put(":=", OperatorType.AssignEqual);
		assignments.put("+=", OperatorType.AssignPlus);
		assignments.put("-=", OperatorType.AssignMinus);
		assignments.put("*=", OperatorType.AssignMultiply);
		assignments.put("/=", OperatorType.AssignDivide);
	}

	/** 由符号组成的运算符，长的在前以便最长匹配。 */
	private static final String[] symbolOperators = { ":=", "+=", "-=", "*=", "/=", "==", "!=", "<>", "<=", ">=",
			"&&", "||", "=", "<", ">", "+", "-", "*", "/", "%", "\\", "&", "|", "^", "?", ":" };

	private static boolean isNameStart(char ch) {
		return Character.isLetter(ch) || ch == '_';
	}

	/**
	 * Dots may appear inside a name but, since isNameStart excludes them, cannot start one.
	 */
	private static boolean isNameChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.';
	}

	private static RpnToken token(ElementType type, String value) {
		RpnToken t = new RpnToken(value);
		t.setElementType(type);
		return t;
	}

	/**
	 * 名称：字母、数字、下划线、点；不带 $ 的名称中，"-" 与 ":" 在其后为字母时也属于名称（如 string-join、
	 * xs:decimal）。映射项名称（Excel 名称）不含 "-"，所以 "$A1-$B1"、"$a-1" 中的 "-" 是减号。
	 */
	private static int scanName(String text, int pos, boolean variable) {
		int n = text.length();
		while (pos < n) {
			char ch = text.charAt(pos);
			if (isNameChar(ch)) {
				pos++;
			} else if (!variable && (ch == '-' || ch == ':') && pos + 1 < n && isNameStart(text.charAt(pos + 1))) {
				pos++;
			} else {
				break;
			}
		}
		return pos;
	}

	private static int skipSpaces(String text, int pos) {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos;
	}

	/**
	 * XPath 的 if (条件) then 甲 else 乙：紧随 "if" 的括号闭合后是否为 "then"。
	 */
	private static boolean isXPathIf(String text, int open) {
		// Quoted text is skipped so that parentheses inside literals do not change the depth. The
		// scan stops at the ')' that closes the parenthesis at open.
		int depth = 0;
		char quote = 0;
		for (int i = open; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')' && --depth == 0) {
				int p = skipSpaces(text, i + 1);
				// 'then' must be a whole word; 'thenValue' after the ')' does not count.
				return text.startsWith("then", p) && (p + 4 == text.length() || !isNameChar(text.charAt(p + 4)));
			}
		}
		// An unclosed parenthesis gives false, so 'if' is then tokenised as an ordinary function
		// name.
		return false;
	}

	@Override
	public List<RpnToken> Tokenise(String text) {
		List<RpnToken> tokens = new ArrayList<RpnToken>();
		// Null input yields an empty list rather than an error.
		if (text == null)
			return tokens;
		int n = text.length();
		int pos = 0;
		// 期待操作数（表达式开头、运算符、左括号、逗号之后），此时 "-"、"+" 为单目运算符，
		// 单词为名称而非 and/or/div 等运算符。
		boolean expectOperand = true;
		while (pos < n) {
			char ch = text.charAt(pos);
			if (Character.isWhitespace(ch)) {
				pos++;
				continue;
			}
			// In a quoted literal the same quote character closes it and a doubled quote inside
			// adds one quote, so 'it''s' gives it's. Reaching the end of the text first throws.
			if (ch == '\'' || ch == '"') {
				StringBuilder sb = new StringBuilder();
				int i = pos + 1;
				while (true) {
					if (i >= n)
						throw new IllegalArgumentException("Unterminated string literal: " + text);
					char c = text.charAt(i);
					if (c == ch) {
						if (i + 1 < n && text.charAt(i + 1) == ch) {
							sb.append(ch);
							i += 2;
							continue;
						}
						break;
					}
					sb.append(c);
					i++;
				}
				tokens.add(token(ElementType.Literal, sb.toString()));
				pos = i + 1;
				expectOperand = false;
				continue;
			}
			// A number starts with a digit, or with '.' followed by a digit. The whole
			// digit-and-dot run is taken, so '1.2.3' reaches BigDecimal and fails as an invalid
			// number.
			if (Character.isDigit(ch) || (ch == '.' && pos + 1 < n && Character.isDigit(text.charAt(pos + 1)))) {
				int i = pos;
				while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
					i++;
				// An exponent is taken only when digits follow 'e' or 'E', with an optional sign
				// between. In '2e' the 'e' is left to be read as a name.
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-'))
						j++;
					if (j < n && Character.isDigit(text.charAt(j))) {
						while (j < n && Character.isDigit(text.charAt(j)))
							j++;
						i = j;
					}
				}
				String number = text.substring(pos, i);
				RpnToken t = token(ElementType.Constant, number);
				try {
					t.setDecimalConstant(new BigDecimal(number));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid number: " + number);
				}
				tokens.add(t);
				pos = i;
				expectOperand = false;
				continue;
			}
			if (ch == '$' || isNameStart(ch)) {
				// For $-variables the token text excludes the '$'. An empty name, such as a bare
				// '$', throws.
				int start = ch == '$' ? pos + 1 : pos;
				int end = scanName(text, start, ch == '$');
				if (end == start)
					throw new IllegalArgumentException("Missing variable name at " + pos + ": " + text);
				String name = text.substring(start, end);
				int next = skipSpaces(text, end);
				pos = end;
				if (ch != '$') {
					// A word becomes an operator only after an operand. In '$a div 2', div is
					// Divide, but a leading 'div' is read as a name.
					if (!expectOperand && operators.containsKey(name)) {
						RpnToken t = token(ElementType.Operator, name);
						OpInfo info = operators.get(name);
						t.setPrecedence(info.precedence);
						t.setAssociation(Association.Left);
						tokens.add(t);
						expectOperand = true;
						continue;
					}
					// 'then' and 'else' become the same conditional tokens as '?' and ':', so 'if
					// (c) then a else b' tokenises like '(c) ? a : b'.
					if ("then".equals(name)) {
						RpnToken t = token(ElementType.CondTrue, name);
						t.setAssociation(Association.Right);
						tokens.add(t);
						expectOperand = true;
						continue;
					}
					if ("else".equals(name)) {
						tokens.add(token(ElementType.CondFalse, name));
						expectOperand = true;
						continue;
					}
					// A name followed by '(' (spaces allowed) is a function. pos jumps past the
					// '(', so no GroupStart token is emitted for the call.
					if (next < n && text.charAt(next) == '(') {
						// Nothing is emitted for the word itself. pos stays at the end of 'if', so
						// the '(' is read next as an ordinary group.
						if ("if".equals(name) && isXPathIf(text, next)) {
							// the condition stays a plain group; then/else become ? and :
							continue;
						}
						tokens.add(token(ElementType.Function, name));
						pos = next + 1;
						expectOperand = true;
						continue;
					}
				}
				// $-names become identifiers, and so do plain names that are not operators, then,
				// else or calls.
				tokens.add(token(ElementType.Identifier, name));
				expectOperand = false;
				continue;
			}
			if (ch == '(') {
				tokens.add(token(ElementType.GroupStart, "("));
				pos++;
				expectOperand = true;
				continue;
			}
			if (ch == ')') {
				tokens.add(token(ElementType.GroupEnd, ")"));
				pos++;
				expectOperand = false;
				continue;
			}
			if (ch == ',') {
				tokens.add(token(ElementType.Argument, ","));
				pos++;
				expectOperand = true;
				continue;
			}
			// The remaining characters must start one of the symbol signs. The first match in
			// symbolOperators wins, so '<=' is taken before '<'.
			String sign = null;
			for (String s : symbolOperators) {
				if (text.startsWith(s, pos)) {
					sign = s;
					break;
				}
			}
			// Characters such as a lone '!', '[' or ';' end tokenising with an exception.
			if (sign == null)
				throw new IllegalArgumentException("Unexpected character '" + ch + "' at " + pos + ": " + text);
			pos += sign.length();
			RpnToken t;
			if (assignments.containsKey(sign)) {
				t = token(ElementType.Assignment, sign);
				t.setAssociation(Association.Right);
			} else if ("?".equals(sign)) {
				t = token(ElementType.CondTrue, sign);
				t.setAssociation(Association.Right);
			} else if (":".equals(sign)) {
				t = token(ElementType.CondFalse, sign);
			} else if (expectOperand && ("-".equals(sign) || "+".equals(sign))) {
				t = token(ElementType.Operator, sign);
				t.setPrecedence(MONADIC);
				t.setAssociation(Association.Right);
			} else {
				t = token(ElementType.Operator, sign);
				t.setPrecedence(operators.get(sign).precedence);
				t.setAssociation(Association.Left);
			}
			tokens.add(t);
			// After any symbol sign an operand is expected again.
			expectOperand = true;
		}
		return tokens;
	}

	@Override
	public RpnOperator CreateOperator(RpnToken rpnToken) throws Exception {
		RpnOperator op = new RpnOperator(rpnToken);
		String sign = rpnToken.getStrValue();
		// Unary '-' and '+' get the binary Minus or Plus type here; only the token's precedence
		// marks them as unary.
		switch (rpnToken.getElementType()) {
		case CondTrue:
			op.setOpType(OperatorType.CondTrue);
			op.setOpGroup(OperatorGroup.Conditional);
			break;
		case CondFalse:
			op.setOpType(OperatorType.CondFalse);
			op.setOpGroup(OperatorGroup.Conditional);
			break;
		case Assignment:
			op.setOpType(assignments.get(sign));
			op.setOpGroup(OperatorGroup.Assignment);
			break;
		case Operator:
			OpInfo info = operators.get(sign);
			// Type and group come from the table by the token text, and a sign that is not listed
			// throws.
			if (info == null)
				throw new Exception("Unknown operator: " + sign);
			op.setOpType(info.type);
			op.setOpGroup(info.group);
			break;
		default:
			// Identifiers, constants, literals, functions, groups and commas are not operators and
			// throw here.
			throw new Exception("Not an operator: " + rpnToken);
		}
		return op;
	}
}
