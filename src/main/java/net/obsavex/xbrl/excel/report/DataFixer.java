/*
 * Cleans cell text before it becomes a fact value: numeric concepts get trimmed text, and date or
 * date-time concepts (not gYear) get their text rewritten as yyyy-MM-dd where possible. Date
 * repair runs splitDate, which splits on Chinese year/month/day marks, dots, slashes or dashes and
 * converts Chinese numerals. completeDate then fills a missing month or day with the period's end,
 * and isValiateDate checks the shape of the result; if any step fails, the original text is
 * returned.
 */
package net.obsavex.xbrl.excel.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.DateTimeBase;
import system.xmlmind.util.ArrayUtil;

public class DataFixer {
	/**
	 * Returns null both for blank text and for text BigDecimal cannot parse, so callers cannot
	 * tell the two apart.
	 */
	public static BigDecimal decimalValueOf(String val) {
		if (StringUtils.isBlank(val))
			return null;
		try {
			return new BigDecimal(val);
		} catch (Exception e) {
			return null;
		}
	}
	public static String FilterValue(XbrlConcept concept, String value)
	{
		if (concept == null)
			return value;
		if (StringUtils.isEmpty(value))
			return value;
		boolean isTypeFit = false;
		// Numeric wins: a numeric concept is never treated as a date.
		boolean isNumberType = concept.isSimpleNumeric();
		boolean isDateType = false;
		if(!isNumberType){
			isDateType = !concept.isTypeOf(ConceptType.GYearItem) &&
					(concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
		}
// 强制数字类型
		if (isNumberType){
			// The trimmed text is what comes back for numeric concepts whether or not it parses.
			value = value.trim();
			BigDecimal b = decimalValueOf(value);
			if(b!=null){
				isTypeFit = true;
				return value;
			}
		}
// 纠正日期类型
		if(isDateType){
			value = value.trim();
			return fixDateValue(value);
		}
		return value;
	}	
	/**
	 * The index in this list is the digit value; each row lists the forms read as that digit, e.g.
	 * both 一 and 壹 count as 1.
	 */
	private static List<String[]> chineseDigits = new ArrayList<String[]>();
	static {
		chineseDigits.add(new String[] { "零", "O", "○" });
		chineseDigits.add(new String[] { "一", "壹" });
		chineseDigits.add(new String[] { "二", "贰" });
		chineseDigits.add(new String[] { "三", "叁" });
		chineseDigits.add(new String[] { "四", "肆" });
		chineseDigits.add(new String[] { "五", "伍" });
		chineseDigits.add(new String[] { "六", "陆" });
		chineseDigits.add(new String[] { "七", "柒" });
		chineseDigits.add(new String[] { "八", "捌" });
		chineseDigits.add(new String[] { "九", "玖" });
	}

	/**
	 * Strings already n or more characters long come back unchanged: PadLeft("7", 2) is "07" and
	 * PadLeft("2020", 2) is "2020".
	 */
	private static String PadLeft(String v, int n) {
		int c = n - v.length();
		while (c > 0) {
			v = "0" + v;
			c--;
		}
		return v;
	}

	static int indexOfChineseDigit(String c) {
		for (int i = 0; i < chineseDigits.size(); i++) {
			for (String s : chineseDigits.get(i)) {
				if (s.equals(c))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Also returns -1 for the input "-1", so a result of -1 cannot tell failure from that value.
	 */
	static int parseIntOrMinusOne(String value) {
		try {
			return Integer.valueOf(value);
		} catch (Exception e) {
		}
		return -1;
	}

	static String[] splitDate(String value) {
		if (StringUtils.isEmpty(value))
			return new String[] {};
		// 找出 日 / 号 的位置
		int i = value.indexOf("日");
		// Text after the first 日 (or 号) is cut off so trailing words do not spoil the split; the
		// whole string is parsed with auto-completion only when neither cut gives three parts.
		String[] items = null;
		if (i != -1) {
			items = parseDateParts(value.substring(0, i + 1), false);
			if (items.length == 3)
				return items;
		}
		i = value.indexOf("号");
		if (i != -1) {
			items = parseDateParts(value.substring(0, i + 1), false);
			if (items.length == 3)
				return items;
		}
		return parseDateParts(value, true);
	}

	private static String[] parseDateParts(String value, boolean autoCompleteMonthDay) {
		value = value.replace("年", "-");
		value = value.replace("月", "-");
		value = value.replace("日", "");
		value = value.replace("号", "");
		value = value.replace(".", "-");
		value = value.replace("－", "-");
		value = value.replace("/", "-");
		value = value.replace(" ", "").trim();
		// Numeral conversion runs only on text longer than ten characters; walking from the end
		// lets deleteCharAt drop stray characters without shifting indexes still to visit.
		if (value.length() > 10) {
			// 将中文数字转为阿拉伯数字
			StringBuilder sb = new StringBuilder(value);
			for (int i = sb.length() - 1; i > -1; i--) {
				char c = sb.charAt(i);
				if ((c >= '0' && c <= '9') || c == '-')
					continue;
				String s = new StringBuilder().append(c).toString();
				int n = indexOfChineseDigit(s);
				if (n != -1) {
					sb.setCharAt(i, Integer.toString(n).toCharArray()[0]);
				}
				else
					sb.deleteCharAt(i);
			}
			value = sb.toString();
		}

		String[] items = StringUtils.split(value, '-');
		// An undelimited eight-digit run such as 20200305 is read as 2020, 03, 05.
		if (items.length == 1 && value.length() == 8) {
			items = new String[] { value.substring(0, 4), value.substring(4, 6), value.substring(6) };
		}
		if (autoCompleteMonthDay) {
			// A single run is split into year (first four characters), then month, then day. A
			// first month digit of 2 or more is a one-digit month, so 20203 gives 2020, 03. A 0 or
			// 1 tries two digits: 2020115 gives month 11 and day 05, while 2020135 gives month 01
			// and day 35 because 13 exceeds 12.
			if (items.length < 3 && items.length == 1) {
				String s = items[0];
				String a = "";
				if (s.length() > 4) {
					items[0] = s.substring(0, 4); // 年份
					a = s.substring(4);
				}
				String t;
				if (a.length() > 0) {// 月份
					t = a.substring(0, 1);
					int n = parseIntOrMinusOne(t);
					if (n >= 2) {
						items = ArrayUtil.append(items, PadLeft(t, 2));
						a = a.substring(1);
					}
					else if (n != -1) {// 如果是数字
						t = null;
						if (a.length() > 1) {
							t = a.substring(0, 2);
						}
						else
							t = a;

						n = parseIntOrMinusOne(t);
						if (n <= 12) {
							items = ArrayUtil.append(items, PadLeft(t, 2));
							a = a.length() > 1 ? a.substring(2) : "";
						}
						else {
							items = ArrayUtil.append(items, PadLeft(a.substring(0, 1), 2));
							a = a.substring(1);
						}
					}
				}
				if (!StringUtils.isEmpty(a) && a.length() <= 2) {
					items = ArrayUtil.append(items, PadLeft(a, 2));
				}
			}
		}
		// Fewer or more than three parts still come back padded so completeDate can fill them in.
		if (items.length != 3) {
			for (int i = 0; i < items.length; i++) {
				items[i] = PadLeft(items[i], i == 0 ? 4 : 2);
			}
			return items;
		}
		items[0] = PadLeft(items[0], 4);
		items[1] = PadLeft(items[1], 2);
		items[2] = PadLeft(items[2], 2);
		return items;
	}

	public static String[] Append(String[] a, String[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		String[] c = new String[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String completeDate(String[] items, boolean isStart) {
		if (items == null || items.length == 0)
			return "";
		// 年份必须有效且大于0000
		String str = items[0];
		int n = Int32.parse(str, 0);

		// The whole date is rejected with "" when the year is shorter than four characters, starts
		// with 00, or Int32.parse gives 0 for it.
		if (StringUtils.isEmpty(str) || str.length() < 4 || n == 0 || StringUtils.startsWith(str, "00")) {
			return "";
		}
		String day;
		// Start dates take the first day: 2020 becomes 2020-01-01 and 2020-05 becomes 2020-05-01.
		if (isStart) {
			if (items.length == 1)
				items = Append(items, new String[] { "01", "01" });
			else if (items.length == 2)
				items = ArrayUtil.append(items, "01");
		}
		else {
			if (items.length == 1)
				items = Append(items, new String[] { "12", "31" });
			else if (items.length == 2) {
				int i = parseIntOrMinusOne(items[1]);
				// End dates take the month's last day. An unparseable month falls to default and
				// gets 31, and February gets 29 when DateTime.isLeapYear says the year is a leap
				// year, else 28.
				switch (i) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 8:
				case 10:
				case 12:
				default:
					day = "31";
					break;
				case 4:
				case 6:
				case 9:
				case 11:
					day = "30";
					break;
				case 2:
					i = parseIntOrMinusOne(items[0]);
					day = DateTime.isLeapYear(i) ? "29" : "28";
					break;
				}
				items = ArrayUtil.append(items, day);
			}
		}
		// Only three parts make a date; four or more parts give "".
		if (items.length == 3)
			return new StringBuilder().append(items[0]).append("-").append(items[1]).append("-").append(items[2])
					.toString();
		else
			return "";
	}

	/**
	 * Checks shape only: ten characters, an optional leading minus, at least four year characters
	 * before the first dash, two month characters followed by a dash, and a day whose end
	 * DateTimeBase.parseTimeZone places exactly two characters later. Any exception counts as
	 * invalid.
	 */
	public static boolean isValiateDate(String value) {
		try {
			if (value == null || value.length() != 10)
				return false;
			int[] tzinfo = new int[3];
			int ns = 0, p = 0, tok;
			p = ns;
			int n = value.length();
			if (n == 0)
				return false;
			int p1 = 0;
			if (value.charAt(p) == '-') {
				p1 = 1;
				p++;
			}
			tok = value.indexOf('-', p);
			// Also rejects text with no dash, where indexOf gives -1.
			if (tok < p + 4)
				return false;
			// year:
			int year = DateTimeBase.parseInt(value, p, tok);
			if (year < 10000 && (tok - p) > 4)
				return false;
			if (p1 == 1)
				year = -year;
			// month:
			p = tok + 1;
			if (p + 2 < n && value.charAt(p + 2) == '-') {
				int month = DateTimeBase.parseInt(value, p, p + 2);
				// day:
				p += 3;
				int p2 = DateTimeBase.parseTimeZone(value, p, tzinfo);
				if (p2 != p + 2) {
					return false;
				}
				int day = DateTimeBase.parseInt(value, p, p2);
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static String fixDateValue(String value) {
		String[] items = splitDate(value);
		// End-of-period completion is always used here, so a bare year such as 2021 is completed
		// to 2021-12-31 before validation.
		String fixed = completeDate(items, false);
		if (!StringUtils.isEmpty(fixed)) {
			if (isValiateDate(fixed))
				return fixed;
		}
		return value;
	}
}
