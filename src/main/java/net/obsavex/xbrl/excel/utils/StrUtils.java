/*
 * Static string helpers for zero padding, splitting and joining token-separated lists, testing a
 * number against a range expression, and stripping enumeration prefixes from header text. The
 * range test puts the number into the expression and reads both bounds through countPercent.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrUtils {
	private static final Logger logger = LoggerFactory.getLogger(StrUtils.class);

	/**
	 * 在内容前补0到指定长度
	 */
	public static String addZeroBefore(int i, int needLength) {
		StringBuffer sb = new StringBuffer("" + i);
		// (7, 3) gives "007"; input already at the length or longer comes back unchanged.
		while (sb.length() < needLength) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}

	/**
	 * 在内容前补0到指定长度
	 */
	public static String addZeroBefore(String t, int needLength) {
		StringBuffer sb = new StringBuffer("" + t);
		while (sb.length() < needLength) {
			sb.insert(0, "0");
		}
		return sb.toString();
	}

	/**
	 * 在时间内容月份和天之前补 0
	 * 
	 */
	@Deprecated
	public static String addZeroBeforeToDateStr(String dateStr) {
		if (StringUtils.isNotEmpty(dateStr)) {
			String[] ss = dateStr.split("-");
			if (ss != null && ss.length == 3) {
				dateStr = ss[0] + "-" + addZeroBefore(ss[1], 2) + "-" + addZeroBefore(ss[2], 2);
			}
		}
		return dateStr;
	}

	private static final String SEPARATOR = ",";

	public static List<String> str2List(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return str2List(str, SEPARATOR);
	}

	public static Map<String, Object> str2Map(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		Map<String, Object> mp = new HashMap<String, Object>();
		String[] strs = str.split(SEPARATOR);
		for (int i = 0; i < strs.length; i++) {
			mp.put(strs[i], null);
		}
		return mp;
	}

	public static List<String> str2List(String str, String token) {
		// The token is passed to String.split, so it is treated as a regular expression and
		// trailing empty parts are dropped; the list that Arrays.asList returns is fixed-size.
		return Arrays.asList(str.split(token));
	}

	public static String list2Str(Collection<String> collect) {
		return list2Str(collect, SEPARATOR);
	}

	public static String list2Str(Collection<String> collect, String token) {
		if (StringUtils.isEmpty(token)) {
			throw new IllegalArgumentException("invalid token:" + token);
		}
		// Each element is prefixed with the token and the leading token is then cut, so ["a","b"]
		// gives "a,b" and an empty collection gives "".
		StringBuffer sb = new StringBuffer(collect.size() * 5);
		for (String name : collect) {
			sb.append(token + name);
		}
		return sb.delete(0, token.length()).toString();
	}

	public static List<String> str2ListWithNull(String string, String token) {
		if (StringUtils.isEmpty(string)) {
			return null;
		}
		// Appending the token makes the last segment end in a match, and empty segments are kept:
		// "a,,b" with "," yields "a", "", "b".
		string = string + token;
		List<String> substrs = new ArrayList<String>();
		int before = 0, after = 0;
		while (true) {
			after = string.indexOf(token, before);
			if (-1 != after) {
				String substr = string.substring(before, after);
				substrs.add(substr);
				before = after + 1;
			} else {
				break;
			}
		}
		return substrs;
	}

	public static String checkStr(String sr) {
		if (sr == null || "".equals(sr))
			sr = "";
		return sr;
	}

	public static boolean isInRange(String num, String f) {
		double intnum = Double.MIN_VALUE;
		try {
			intnum = Double.valueOf(num);
		} catch (Exception e) {
			return false;
		}
		return isInRange(intnum, f);
	}

	public static boolean isInRange(double num, String f) {

		// Every run of CJK ideographs is the placeholder for the number: with a CJK word W,
		// "0<W≤50%" and 0.3 give "0<0.3≤50%".
		f = f.replaceAll("[\\u4e00-\\u9fa5]+", num + "");
		if (f.contains("<") || f.contains("≤") || f.contains(">") || f.contains("≥")) {
			double up = Double.MAX_VALUE;
			double down = Double.MIN_VALUE;
			int maxIdx = -1;
			int minIdx = -1;
			if (f.contains("<") || f.contains("≤")) {
				// Text after the last < or ≤ is the upper bound and text before the first one is
				// the lower bound, so "0<0.3≤50%" gives up 0.5 and down 0; the final test accepts
				// values equal to either bound.
				maxIdx = Math.max(f.lastIndexOf("<"), f.lastIndexOf("≤"));
				up = countPercent(f.substring(maxIdx + 1));
				minIdx = f.indexOf("<") == -1 || f.indexOf("≤") == -1 ? Math.max(f.indexOf("<"), f.indexOf("≤")) : Math.min(f.indexOf("<"), f.indexOf("≤"));
				down = countPercent(f.substring(0, minIdx));
			} else {
				// With > or ≥ the roles swap: "50%>0.3>0" gives down 0 from the tail and up 0.5
				// from the head.
				maxIdx = Math.max(f.lastIndexOf(">"), f.lastIndexOf("≥"));
				down = countPercent(f.substring(maxIdx + 1));
				minIdx = f.indexOf(">") == -1 || f.indexOf("≥") == -1 ? Math.max(f.indexOf(">"), f.indexOf("≥")) : Math.min(f.indexOf(">"), f.indexOf("≥"));
				up = countPercent(f.substring(0, minIdx));
			}
			if ((Math.max(num, up) == up && Math.min(down, num) == down)) {
				return true;
			}
		}
		return false;
	}

	public static double countPercent(String str) {
		if (str.contains("%")) {
			// A percent sign divides the number before it by 100, so "12.5%" gives 0.125;
			// non-numeric text throws NumberFormatException.
			return (Double.valueOf(str.substring(0, str.indexOf("%")))) / 100;
		} else {
			return Double.valueOf(str);
		}
	}

	/**
	 * 剥离表头文字中的转义字符，比如(1)、(a)等
	 */
	public static String getTextEscapeSeq(String newText) {
		// Strings of three characters or fewer are left alone. "1.Item" and "a)Item" lose two
		// characters, "(1)Item" loses three and "(12)Item" loses four; other text is unchanged.
		if (newText.length() > 3) {
			char chr = newText.charAt(1);
			if (chr == '、' || chr == '．' || chr == '.' || chr == ')' || chr == '）') {
				newText = newText.substring(2);
			} else {
				char k = newText.charAt(0);
				char ok = newText.charAt(2);
				if (k == '（' || k == '(') {
					if (ok == ')' || ok == '）') {
						newText = newText.substring(3);
					} else if (newText.length() > 4) {
						char k2 = newText.charAt(3);
						if (k2 == ')' || k2 == '）') {
							newText = newText.substring(4);
						}
					}
				}
			}
		}
		return newText;
	}

}
