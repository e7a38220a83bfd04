/*
 * Text helpers for comparing reported numbers. sameNumericValue compares the significant digit
 * sequences of two character arrays. getText and getTextWithoutCommas gather all text under a DOM
 * element, the latter dropping ASCII commas. normalizeNumeric reduces a displayed number to its
 * digits and decimal points and rejects ranges, period words and letters. Each method that fills a
 * StringBuilder clears it first, so one buffer can be reused across calls.
 */
package net.obsavex.xbrl.filing;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class FilingTextUtil {

	static int FLAG_1 = 1;
	static int FLAG_2 = 2;
	static int FLAG_4 = 4;

	/**
	 * First char of each literal; normalizeNumeric treats any of them as a period description and
	 * rejects the value.
	 */
	private static final char PERIOD_CHAR = "期".toCharArray()[0];
	private static final char YEAR_CHAR = "年".toCharArray()[0];
	private static final char MONTH_CHAR = "月".toCharArray()[0];

	/**
	 * Each side is first moved to its first digit from 1 to 9. Digits are then compared in pairs,
	 * skipping a single '.', and any leftover tail may hold only '0' or '.'. So "0.50" and "5"
	 * match on '5', then cs2 runs out and the tail "0" passes. Empty input, or a side with no
	 * digit from 1 to 9 such as "0", gives false.
	 */
	static final boolean sameNumericValue(final char[] cs1, final char[] cs2) {
		int length1 = cs1.length;
		int length2 = cs2.length;
		int commonLength = length1 < length2 ? length1 : length2;
		if (length1 == 0 || length2 == 0) {
			return false;
		}

		int index1 = 0;
		int index2 = 0;
		for (int i = 0; i < commonLength; i++) {
			if (i == 0) {
				// 0.xx || .xx与xx认为是相同的数字。
				// 暂不考虑首位含+或-的情况？
				for (index1 = 0; index1 < length1; index1++) {
					char ch = cs1[index1];
					if (ch >= '1' && ch <= '9') {
						break;
					}
				}
				if (index1 == length1) {
					return false;// 不能解析出数字。
				}
				for (index2 = 0; index2 < length2; index2++) {
					char ch = cs2[index2];
					if (ch >= '1' && ch <= '9') {
						break;
					}
				}
				if (index2 == length2) {
					return false;
				}
			}
			if (cs1[index1] != cs2[index2]) {
				return false;
			}
			index1++;
			index2++;
			// 定位到下一位
			if (index1 < commonLength && cs1[index1] == '.') {
				index1++;
			}
			if (index2 < commonLength && cs2[index2] == '.') {
				index2++;
			}
			// Stops once either side is used up; the tail checks below decide the rest.
			if (index1 >= length1 || index2 >= length2) {
				break;
			}
		}
		// 检查后面是否有0和.以外的字符
		for (; index1 < length1; index1++) {
			char ch = cs1[index1];
			if (ch != '0' && ch != '.') {
				return false;
			}
		}
		for (; index2 < length2; index2++) {
			char ch = cs2[index2];
			if (ch != '0' && ch != '.') {
				return false;
			}
		}

		return true;
	}

	/**
	 * 提取元素全部文本数据，如遇到逗号则跳过。
	 */
	static void getTextWithoutCommas(Element element, StringBuilder out) {
		out.setLength(0);// 先清空，便于重用。
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Only element and text nodes contribute; comments and other node types are skipped.
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				appendTextWithoutCommas(child, out);
				break;
			case Node.TEXT_NODE:
				// Only the ASCII comma is removed here; a full-width comma stays.
				String v = child.getNodeValue();
				appendStrippingCommas(out, v);
				break;
			}
		}
	}

	static void getText(Element element, StringBuilder out) {
		out.setLength(0);// 先清空，便于重用。
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				appendText(child, out);
				break;
			case Node.TEXT_NODE:
				out.append(child.getNodeValue());
				break;
			}
		}
	}

	private static void appendStrippingCommas(StringBuilder out, String v) {
		if (StringUtils.isEmpty(v)) {
			return;
		}
		// Copies the pieces between commas, so "1,234,567" becomes "1234567".
		int pos = 0;
		int cPos = v.indexOf(',', pos);
		if (cPos == -1) {
			out.append(v);
			return;
		}
		while (cPos != -1) {
			out.append(v.substring(pos, cPos));
			pos = cPos + 1;
			cPos = v.indexOf(',', pos);
		}
		out.append(v.substring(pos));
	}

	private static void appendTextWithoutCommas(Node element, StringBuilder out) {
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				appendTextWithoutCommas(child, out);
				break;
			case Node.TEXT_NODE:
				appendStrippingCommas(out, child.getNodeValue());
				break;
			}
		}
	}

	private static void appendText(Node element, StringBuilder out) {
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				appendText(child, out);
				break;
			case Node.TEXT_NODE:
				out.append(child.getNodeValue());
				break;
			}
		}
	}

	/**
	 * Spaces, ')', ',' and '，' are dropped, while digits, including non-ASCII ones, and '.' are
	 * kept, so "(1,234.50)" gives "1234.50" and true. Symbols such as '%' are skipped silently. It
	 * returns false when no digit was seen, when 期, 年 or 月 appears, or on any letter, and result
	 * may hold partial output then.
	 */
	static boolean normalizeNumeric(String v, StringBuilder result) {
		result.setLength(0);// 先清空，便于重用。
		boolean valid = false;
		boolean hasWavyLines = false;
		boolean periodChars = false;
		int len = v.length();
		for (int i = 0; i < len; i++) {
			char c = v.charAt(i);
			if (c == ' ' || c == ')' || c == ',' || c == '，') {
				continue;
			}
			if (c == '.') {
				result.append('.');
			} else if ((c == '-' || c == '(')) {
				if (result.length() != 0) {
					hasWavyLines = true;
					break;
				}
			} else if (c >= '0' && c <= '9') {
				valid = true;
				result.append(c);
			} else if (c == '-') {
				if (result.length() != 0) {
					hasWavyLines = true;
					break;
				}
				result.append(c);
			} else if (Character.isDigit(c)) {
				valid = true;
				result.append(c);
			} else {
				if (c == PERIOD_CHAR || c == YEAR_CHAR || c == MONTH_CHAR) {
					periodChars = true;
					break;
				}
				if (Character.isSpaceChar(c)) {
					continue;
				}
				if (Character.isLetter(c)) {
					return false;
				}
			}
		}
		if (valid && !(hasWavyLines || periodChars)) {
			return true;
		} else {
			return false;
		}
	}
}
