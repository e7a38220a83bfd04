/*
 * Comparison operators for conditions, each holding the operator text it is written as and a flag,
 * true for In2, NotIn2 and Gt2, read through isCheckUnsatisfied.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum ConditionCmpType {
	None(""),

	In("in"),

	NotIn("not in"),

	In2("in2", true),

	NotIn2("not in2", true),

	Gt("gt"), Gt2("gt2", true);

	private final boolean checkTwoSide;
	private String[] op;

	public boolean isCheckUnsatisfied() {
		return checkTwoSide;
	}

	private ConditionCmpType(String cmpOp) {
		op = new String[] { cmpOp };
		checkTwoSide = false;
	}

	private ConditionCmpType(String cmpOp, boolean checkUnsatisfied) {
		op = new String[] { cmpOp };
		checkTwoSide = checkUnsatisfied;
	}

	private ConditionCmpType(String[] cmpOp) {
		checkTwoSide = false;
		// The array is copied so that later changes to the caller's array do not reach the
		// constant.
		op = cmpOp != null ? Arrays.copyOf(cmpOp, cmpOp.length)
				: null;
	}

	/**
	 * 格式化字符串，去掉首尾空白，并将连续的空白合并为一个空格。
	 */
	static String normalize(final String src) {
		// E.g. "  not \t in " becomes "not in": leading whitespace is skipped, an inner run
		// becomes one space, and trailing whitespace is dropped because a space is added only
		// before the next non-blank character.
		final StringBuilder sb = new StringBuilder();
		boolean waitAppend = false;
		for (int i = 0, count = src.length(); i < count; i++) {
			final char ch = src.charAt(i);
			if (Character.isWhitespace(ch)) {
				if (sb.length() > 0) {
					// 跳过开头的空白
					waitAppend = true;
				}
			} else {
				if (waitAppend && sb.charAt(sb.length() - 1) != ' ')
					sb.append(' '); // 新增且之前内容不是空格才加入
				sb.append(ch);
				waitAppend = false;
			}
		}
		return sb.length() == src.length() ? src : sb.toString();
	}

	public static ConditionCmpType parse(String value) {
		// After normalising, matching is exact and case-sensitive; only the four in and not in
		// forms are tested, so "gt", "gt2", empty or unknown text all give None.
		value = normalize(value);
		if (NotIn.matches(value))
			return NotIn;
		if (In.matches(value))
			return In;
		if (In2.matches(value))
			return In2;
		if (NotIn2.matches(value))
			return NotIn2;
		return None;
	}

	private boolean matches(String value) {
		for (final String op : this.op) {
			if (StringUtils.equals(op, value))
				return true;
		}
		return false;
	}
}
