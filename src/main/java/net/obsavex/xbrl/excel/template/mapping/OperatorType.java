/*
 * Expression operators, each tied to an integer code: the character itself for the plain ASCII
 * symbols and a fixed number for the others. valueOf(int) maps a code back by scanning the
 * constants in declaration order and returns Unknown when none matches; code 0 also yields
 * Unknown.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum OperatorType {
	Unknown(0),
	BitwiseAnd('&'),
	BitwiseOr('|'),
	BitwiseXor('^'),
	LogicalAnd(0XA6),
	LogicalOr(0XFC),
	LogicalNot(0XDE),
	Negation(0XA1),
	CompEqual('='),
	CompNotEqual('!'),
	CompGreater('>'),
	CompGreaterEqual(0XBE),
	CompLessThan('<'),
	CompLessThanEqual(0XBC),
	Plus('+'),
	Minus('-'),
	Multiply('*'),
	Divide('/'),
	Remainder('\\'),
	IntegerDivide('%'),
	Exponent(0XFF),
	CondTrue('?'),
	CondFalse(':'),
	AssignEqual(0XBA),
	AssignPlus(0XAB),
	AssignMinus(0XAD),
	AssignMultiply(0XAA),
	AssignDivide(0XAF),
	AssignIntegerDivide(0XA5),
	AssignRemainder(0XDC),
	_AppoximatelyEqual(8904);

	private int value;

	private OperatorType(int value) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}
	
	public static OperatorType valueOf(int value) {
		for (OperatorType v : OperatorType.class.getEnumConstants()) {
			if (v.value == value) {
				return v;
			}
		}
		return Unknown;
	}
	
}
