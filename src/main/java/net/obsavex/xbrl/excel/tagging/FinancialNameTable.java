/*
 * Normalizes spreadsheet header text into a small set of canonical column names, using a string
 * table seeded with known period labels. setReplacements takes four reserved keys (removeString,
 * removeLast, replaceString, removeBetween) out of the caller's map and turns their values into
 * token lists; the remaining entries act as whole-header substitutions. normalizeHeader then runs
 * in a fixed order: whole-header substitution, pair replacement, removal between markers, token
 * removal, period-alias mapping, numbering-prefix removal, trailing-bracket removal, and finally
 * strip-token removal. After each change the text is re-added to the table, and the alias checks
 * compare by reference (==) against the seeded literals.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.xml.NameTable;

class FinancialNameTable extends NameTable {
	/**
	 * Caller's map, kept by reference; after the reserved keys are taken out, its entries are
	 * matched against the whole header text.
	 */
	private Map<String, String> replacements;
	/**
	 * Removed wherever they occur, as the last step of normalizeHeader; starts with unit suffixes,
	 * punctuation and tab/line-break characters, and grows through addStripToken.
	 */
	private final List<String> stripTokens = new ArrayList<String>(20);
	//replaceString 配置的替换对，形如 旧-新，表头中的旧字符串用新字符串替换
	private final Map<String, String> replacePairs = new HashMap<String, String>();
	//成对标识符号，成对标识之间的内容需要删除
	private final List<String> betweenMarkers = new ArrayList<String>(20);
	//需要从表头中删除的字符串
	private final List<String> removeTokens = new ArrayList<String>(20);

	public FinancialNameTable() {
		// Seeds the table with the header forms that normalizeHeader later maps by reference
		// comparison.
		super.add("年初余额"); // 适配期初余额
		super.add("期初余额");
		super.add("本期");
		super.add("本期金额");
		super.add("上期金额");
		super.add("上年同期金额");
		super.add("上期"); // 适配上期金额 上年同期金额
		super.add("一、上年期末余额");
		super.add("一、上年年末余额");
		super.add("二、本年期初余额");
		super.add("二、本年年初余额");
		super.add("本期发生额");
		super.add("上期发生额");
		super.add("本年数");
		super.add("上年数");
		String[] stops = new String[] { "(元)", "（元）", "(元/股)", "-", "－", ";", "；", ".", "。", ":", "：", "\r", "\n", "\t" };
		for (String s : stops)
			stripTokens.add(s);
	}
	
	/**
	 * Ignores null, empty and already-present tokens.
	 */
	public void addStripToken(String pWord) {
		if (!StringUtils.isEmpty(pWord) && !stripTokens.contains(pWord))
			stripTokens.add(pWord.intern());
	}
	private void addRemoveToken(String pWord) {
		if (!StringUtils.isEmpty(pWord) && !stripTokens.contains(pWord))
			removeTokens.add(pWord.intern());
	}
	private void addBetweenMark(String pWord) {
		if (!StringUtils.isEmpty(pWord) && !stripTokens.contains(pWord))
			betweenMarkers.add(pWord.intern());
	}
	/**
	 * Takes exactly one old-new pair per call: "a-b" maps a to b, while "a-b-c" is ignored; the
	 * first pair for a key is kept and later ones are dropped.
	 */
	private void addReplacePair(String pWord) {
		if (StringUtils.isEmpty(pWord)) return;
		String[] ss = StringUtils.split(pWord, "-");
		if (ss.length == 2 && replacePairs.containsKey(ss[0]) == false)
			replacePairs.put(ss[0], ss[1]);
	}
	
	public Map<String, String> getReplacements() {
		return replacements;
	}

	/**
	 * The map is changed in place: each reserved key found is removed, along with any entry keyed
	 * by its value, and the value is split on semicolons into tokens. Tokens accumulate across
	 * calls and are never cleared.
	 */
	public void setReplacements(Map<String, String> pValue) {
		this.replacements = pValue;
		if (this.replacements != null) {
			String removeStringKey = "removeString";
			String removeStringValue = pValue.get(removeStringKey);
			if (removeStringValue != null) {
				pValue.remove(removeStringKey);
				pValue.remove(removeStringValue);
				for (String s : removeStringValue.split(";")) {
					this.addRemoveToken(s);
				}
			}
			String removeLastKey = "removeLast";
			String removeLastValue = pValue.get(removeLastKey);
			if (removeLastValue != null) {
				pValue.remove(removeLastKey);
				pValue.remove(removeLastValue);
				for (String s : removeLastValue.split(";")) {
					this.addStripToken(s);
				}
			}
			String replaceKey = "replaceString";
			String replaceValue = pValue.get(replaceKey);
			if (replaceValue != null) {
				pValue.remove(replaceKey);
				pValue.remove(replaceValue);
				for (String s : replaceValue.split(";")) {
					this.addReplacePair(s);
				}
			}
			String betweenKey = "removeBetween";
			String betweenValue = pValue.get(betweenKey);
			if (betweenValue != null) {
				pValue.remove(betweenKey);
				pValue.remove(betweenValue);
				// Order matters: normalizeHeader treats even positions as opening markers and odd
				// positions as closing ones, so markers must be configured as open;close pairs.
				for (String s : betweenValue.split(";")) {
					this.addBetweenMark(s);
				}
			}
		}
	}

	public String normalizeHeader(String pText) {
		String result = super.add(pText);
		// Only an exact match on the full header applies here; partial substitutions come from
		// replacePairs.
		String temp = replacements != null ? replacements.get(result) : null;
		if (temp != null) {
			result = super.add(temp);
		}
		String value = result;
		//按替换对替换表头中的字符串
		for (String key :  replacePairs.keySet()) {
			value = StringUtils.replace(value, key, replacePairs.get(key));
		}
		//表头替换掉成对标记之间的内容
		int start = -1;
		int end = -1;
		// An even entry sets start and the next odd entry ends the pair, which applies only when
		// end lies after start; the markers and everything between them are removed. For "ab[x]cd"
		// with markers "[" and "]": start 2, end 4, giving left 2 "ab" plus "cd" = "abcd". Only
		// the first occurrence of each pair is handled.
		for (int i = 0, l = betweenMarkers.size(); i < l; i++) {
			String s = betweenMarkers.get(i);
			if (i % 2 == 0) {
				start = value.indexOf(s);
			}
			else {
				if (start >= 0) {
					end = value.indexOf(s);
					if (end > start) {
						value = StringUtils.left(value, start)+StringUtils.substring(value, end+s.length());
					}
				}
			}
		}
		//将表头中指定的字符串删除
		for (int i = 0, l = removeTokens.size(); i < l; i++) {
			value = StringUtils.remove(value, removeTokens.get(i));
		}
		// Re-adds to the table only when a step produced a different string instance.
		if (result != value) {
			result = super.add(value);
		}
		//适配特殊情况
		if ("本期金额" == result) {
			result = "本期";
		}
		else if ("年初余额" == result) {
			result = "期初余额";
		}
		else if ("上年同期金额" == result) {
			result = "上期";
		}
		else if ("上期金额" == result) {
			result = "上期";
		}
		else if ("本期发生额" == result) {
			result = "本期";
		}
		else if ("上期发生额" == result) {
			result = "上期";
		}
		else if ("本年数" == result) {
			result = "本期";
		}
		else if ("上年数" == result) {
			result = "上期";
		}
		else if ("一、上年期末余额" == result) {
			result = "上年末";
		}
		else if ("一、上年年末余额" == result) {
			result = "上年末";
		}
		else if ("二、本年期初余额" == result) {
			result = "二、本年年初余额";
		}
		//去除 1、 (1)(一)等序号前缀
		if (result.length()>3) {
			char cc1 = result.charAt(1);
			if (cc1 =='、' || cc1 == '．' || cc1 == '.' || cc1 == ')' || cc1 == '）') {
				// Without this check, a value such as "1.25" would lose its first two characters.
				if (isNumeric(result)) { //整个字符串是数字的不能去除
					return result;
				}
				result = super.add(result.substring(2));
			} else {
				char cc0 = result.charAt(0);
				char cc2 = result.charAt(2);
				if (cc0 == '（' || cc0 == '(') {
					if (cc2 == ')' || cc2 == '）') {
						result = super.add(result.substring(3));
					} else if (result.length() > 4) {
						char cc3 = result.charAt(3);
						if (cc3 == ')' || cc3 == '）') {
							result = super.add(result.substring(4));
						}
					}
				}
			}
		}
		
		if (isNumeric(result)) { //整个字符串是数字的不能去除
			return result;
		}
		if (result.length() > 0) {
			// A trailing bracket is removed only when it holds 注 followed by a number, or exactly
			// 如有 or 选填.
			char lastChar = result.charAt(result.length()-1); //末尾括号中为注加数字，或为如有、选填时，去除该括号
			if (lastChar == ')' || lastChar == '）') {
				// The scan starts with the opening bracket three characters before the end and
				// stops once i < n-7, so bracket contents of 2 to 5 characters are checked. A
				// bracket at index 0 is never checked. For "应收账款(注3)", n = 8 and i = 4 finds "(",
				// giving "应收账款".
				for (int i = result.length() - 4, n = result.length();i > 0;i--) {
					if (n - i - 3 > 4) {
						break;
					}
					char cc = result.charAt(i);
					if (cc == '(' || cc == '（' ) {
						// The text after 注 must parse to something other than the -1 fallback;
						// either way the scan stops at this bracket.
						if (result.charAt(i+1) == '注') {
							String number = result.substring(i + 2, n - 1).trim();
							if (Int32.parse(number, -1) != -1) {
								String shortened = result.substring(0, i);
								if (result != shortened) {
									result = super.add(shortened);
								}
							}
							break;
						}
						String content = result.substring(i + 1, n - 1).trim();
						if ("如有".equals(content) || "选填".equals(content)) {
							String shortened = result.substring(0, i).trim(); // 去除空格
							if (result != shortened)
								result = super.add(shortened);
						}
						break;
					}
				}
			}
		}		
		//去除提前设定的标识
		for (int i = 0, l = stripTokens.size(); i < l; i++) {
			String title = StringUtils.remove(result, stripTokens.get(i));
			if (result != title)
				result = super.add(title);
		}
		return result;
	}
	/*
	 * 检查字符串是否全部由数字和小数点组成
	 */
	public static boolean isNumeric(String pValue) {
		if (pValue == null) return false;
		// Digits and dots in any order count, so "1.2.3" is numeric, and an empty string is too
		// because the loop never runs; Character.isDigit also accepts non-ASCII digits.
		for (int i = 0, l = pValue.length(); i < l; i++) {
			if (!Character.isDigit(pValue.charAt(i)) && '.' != pValue.charAt(i)) 
				return false;
		}
		return true;
	}
}
