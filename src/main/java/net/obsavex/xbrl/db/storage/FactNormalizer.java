/*
 * Repairs XBRL fact values that fail to parse, in place inside the instance. fixFacts must run
 * first: it stores the instance, taxonomy, context and writer used by the other instance methods.
 * It then groups facts by concept and sends each unparseable numeric or date fact to
 * fixDecimalFact or fixDateFact. Each repair rewrites the fact text or unit, marks the document
 * modified and logs the change to the context results.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.xmlmind.util.ArrayUtil;

class FactNormalizer {
	private TaxonomySet taxonomy;
	private XdbContext context;
	private XdbWriter writer;
	private XbrlInstance instance;

	void fixFacts(XbrlInstance instance, XdbContext context) {
		this.instance = instance;
		this.taxonomy = instance.getOwnerDTS();
		this.context = context;
		this.writer = context.xdbWriter;
		{
			Map<QName, List<Fact>> allfacts = instance.getAllFacts(false);
			for (Map.Entry<QName, List<Fact>> e : allfacts.entrySet()) {
				boolean isNumeric = false;
				boolean isDate = false;
				XbrlConcept concept = this.taxonomy.getConcept(e.getKey());
				if (concept != null) {
					isNumeric = concept.isSimpleNumeric();
					if (!isNumeric) {
						// Year-only items are left alone; only date and dateTime items count as
						// dates.
						isDate = (!concept.isTypeOf(ConceptType.GYearItem))
								&& (concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.DateTimeItem));
					}
				} else {
					// 如果没有定义，则通过单位猜测是否是数值类型。
					Iterator<Fact> fitr = e.getValue().iterator();
					// Only the first fact is checked, and the whole list follows its result; an
					// empty list stays non-numeric.
					if (fitr.hasNext()) {
						isNumeric = fitr.next().getUnit() != null;
					}
				}
				if (isNumeric) {
					for (Fact f : e.getValue()) {
						// Parsing is only a probe: facts that already parse are never touched. A
						// failed repair is logged with the text read before it ran.
						try {
							f.getDecimal();
						} catch (Throwable e1) {
							String str = f.getInnerText();
							try {
								fixDecimalFact(f);
							} catch (Throwable e2) {
								logger.error("fix decimal: " + str);
							}
						}
					}
				} else if (isDate) {
					for (Fact f : e.getValue()) {
						try {
							f.getMoment();
						} catch (Throwable e1) {
							String str = f.getInnerText();
							try {
								fixDateFact(f);
							} catch (Throwable e2) {
								logger.error("fix date: " + str);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Prepends zeros up to len, e.g. padLeft("5", 2) gives "05"; longer strings come back
	 * unchanged.
	 */
	private static String padLeft(String n, int len) {
		for (int i = len - n.length(); i > 0; i--) {
			n = "0" + n;
		}
		return n;
	}

	/**
	 * A group's index in the list is its digit value, so findDigitGroup returns that digit or -1.
	 */
	private static List<String[]> chineseDigitGroups = new ArrayList<String[]>();
	static {
		chineseDigitGroups.add(new String[] { "零", "O", "○" });
		chineseDigitGroups.add(new String[] { "一", "壹" });
		chineseDigitGroups.add(new String[] { "二", "贰" });
		chineseDigitGroups.add(new String[] { "三", "叁" });
		chineseDigitGroups.add(new String[] { "四", "肆" });
		chineseDigitGroups.add(new String[] { "五", "伍" });
		chineseDigitGroups.add(new String[] { "六", "陆" });
		chineseDigitGroups.add(new String[] { "七", "柒" });
		chineseDigitGroups.add(new String[] { "八", "捌" });
		chineseDigitGroups.add(new String[] { "九", "玖" });
	}

	static int findDigitGroup(String d) {
		for (int i = 0; i < chineseDigitGroups.size(); i++) {
			String[] group = chineseDigitGroups.get(i);
			for (String n : group) {
				if (n.equals(d)) {
					return i;
				}
			}
		}
		return -1;
	}

	static int parseIntOrMinusOne(String n) {
		try {
			return Integer.valueOf(n);
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * Turns free-form date text into up to three zero-padded parts (year 4 digits, month and day
	 * 2). Markers become hyphens, long text is reduced to digits and hyphens, and a single digit
	 * run is split by position.
	 */
	static String[] splitDateParts(String ds) {
		String[] parts;
		{
			String n = StringUtils.replace(ds, "年", "-");
			n = StringUtils.replace(n, "月", "-");
			n = StringUtils.replace(n, "日", "");
			n = StringUtils.replace(n, ".", "-");
			n = StringUtils.replace(n, "－", "-"); // fullwidth hyphen-minus

			// 如果日期位数超过XXXX-XX-XX则移除多余的字符。
			if (n.length() > 10) {
				StringBuilder sb = new StringBuilder(n);
				// Walks backwards so a deletion doesn't shift characters still to be visited; a
				// listed numeral becomes its digit, anything else is dropped.
				for (int i = (sb.length() - 1); i > -1; i--) {
					char c = sb.charAt(i);
					if ((c >= '0' && c <= '9') || c == '-') {
						continue;
					}

					int ii = findDigitGroup(String.valueOf(c));
					if (ii != -1) {
						sb.setCharAt(i, Integer.toString(ii).charAt(0));
					} else {
						sb.deleteCharAt(i);
					}
				}
				n = sb.toString();
			}

			parts = StringUtils.split(n, '-');
		}

		// 修复特殊的数据
		if (parts.length < 3) {
			if (parts.length == 1) {
				// one part
				String n = parts[0];

				String MM;
				if (n.length() > 4) {
					parts[0] = n.substring(0, 4);
					MM = n.substring(4);
				} else {
					MM = "";
				}

				if (MM.length() > 0) { // 拆出两部分。
					// Cases for the digits after the year: 35 gives month 03 and day 05; 115 gives
					// month 11 and day 05; 135 gives month 01, since 13 exceeds 12, and day 35.
					String n1 = MM.substring(0, 1);
					int ii = parseIntOrMinusOne(n1);
					if (ii >= 2) { // 第一位大于2，只可能拆一位。
						parts = ArrayUtil.append(parts, padLeft(n1, 2));
						MM = MM.substring(1);
					} else if (ii != -1) { // n1== '0' or '1' 要再判断n2
						String n2 = MM.length() > 1 ? MM.substring(0, 2) : MM;
						int iii = parseIntOrMinusOne(n2);
						if (iii <= 12) { // 整个月
							parts = ArrayUtil.append(parts, padLeft(n2, 2));
							MM = MM.length() > 1 ? MM.substring(2) : "";
						} else {
							parts = ArrayUtil.append(parts, padLeft(n1, 2));
							MM = MM.length() > 0 ? MM.substring(1) : "";
						}
					}
					if (parts.length == 2 && MM.length() > 0) { // 剩余部分为日。
						parts = ArrayUtil.append(parts, MM);
					}
				}
			}
		}

		// Every part count is padded; buildDate then turns anything other than one to three parts
		// into an empty string.
		if (parts.length == 3) {
			parts[0] = padLeft(parts[0], 4);
			parts[1] = padLeft(parts[1], 2);
			parts[2] = padLeft(parts[2], 2);
		} else {
			for (int i = 0; i < parts.length; i++) {
				parts[i] = padLeft(parts[i], i == 0 ? 4 : 2);
			}
		}
		return parts;
	}

	private void markModified() {
		instance.getOwnerDocument().setModified(true);
	}

	/**
	 * Fills missing parts to the first day of the period when start is set, otherwise to its last
	 * day, and joins three parts with hyphens; any other count gives an empty string.
	 */
	static String buildDate(String[] parts, boolean start) {
		String dx = "";
		if (start) {
			if (parts.length == 1) {
				parts = ArrayUtil.append(parts, new String[] { "01", "01" });
			} else if (parts.length == 2) {
				parts = ArrayUtil.append(parts, "01");
			}
		} else {
			if (parts.length == 1) {
				parts = ArrayUtil.append(parts, new String[] { "12", "31" });
			} else if (parts.length == 2) {
				// Month end: 29 or 28 for month 2 by leap year, 30 for months 4, 6, 9 and 11, and
				// 31 otherwise, including a month that doesn't parse.
				String MM = "31";
				int mm = parseIntOrMinusOne(parts[1]);
				switch (mm) {
				case 2: {
					int yyyy = parseIntOrMinusOne(parts[0]);
					if (Date.isLeapYear(yyyy))
						MM = "29";
					else
						MM = "28";
					break;
				}
				case 6:
				case 9:
				case 11:
				case 4: {
					MM = "30";
					break;
				}
				}
				parts = ArrayUtil.append(parts, MM);
			}
		}
		if (parts.length == 3) {
			dx = parts[0] + "-" + parts[1] + "-" + parts[2];
		}

		return dx;
	}

	private void fixDateFact(Fact f) {
		String name = f.getPrefixedName();
		String val = f.getInnerText();
		String nv = val;

		// Placeholder text for no value turns the fact into a nil fact with empty content.
		if ("-".equals(nv) || "——".equals(nv) || "－".equals(nv) || "--".equals(nv) || "/".equals(nv) || "不适用".equals(nv)
				|| "未知".equals(nv)) {
			f.setNil(true);
			f.setInnerText("");
			markModified();
			this.context.xdbResults.addMessage(f.getPrefixedName() + " " + val + " >>> []");
			return;
		}

		// Names in the config set, or ending with QiShiRi, are filled to the start of a period;
		// all others to the end.
		boolean start = this.context.xdbConfig.names.contains(name);
		String text = stripFiller(f.getInnerText());
		if (text.length() < 12) { // 忽略过长的脏数据。
			if (!start) {
				if (name.endsWith("QiShiRi")) {
					start = true;
				}
			}

			String[] parts = splitDateParts(text);
			nv = buildDate(parts, start);

			// The fact is only rewritten when the rebuilt text parses as a date, so unfixable
			// values stay as they were.
			if (!StringUtils.isEmpty(nv) && isValidDate(nv)) {
				f.setInnerText(nv);
				markModified();
				this.context.xdbResults.addMessage(f.getPrefixedName() + " " + val + " >>> " + nv);
			}
		}
	}

	static boolean isValidDate(String nv) {
		try {
			Date.parseDate(nv);
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	private UnitWriter unitRegistry;

	private UnitWriter getUnitRegistry() {
		if (this.unitRegistry == null) {
			this.unitRegistry = new UnitWriter(this.instance, this.context);
		}
		return this.unitRegistry;
	}

	/**
	 * A cheap pre-check for the scale loop; it also matches the word whose multiplier is 1.
	 */
	static boolean containsScaleWord(String val) {
		if (val.contains("万") || val.contains("千") || val.contains("亿") || val.contains("百") || val.contains("十")
				|| val.contains("元")) {
			return true;
		}
		return false;
	}

	/**
	 * Only a character check: digits, minus signs and dots in any order pass, and so does an empty
	 * string, so a later BigDecimal parse can still throw, which fixFacts catches and logs.
	 */
	static boolean isNumeric(String a) {
		for (int i = 0; i < a.length(); i++) {
			char c = a.charAt(i);
			if (c < '0' || c > '9') {
				if (c != '-' && c != '.') {
					return false;
				}
			}
		}
		return true;
	}

	static class ScaleEntry {
		final String word;
		final BigDecimal multiplier;

		ScaleEntry(String word, BigDecimal multiplier) {
			this.word = word;
			this.multiplier = multiplier;
		}
	}

	/**
	 * Compound words come before the single words they contain; the loop stops at the first match,
	 * so it removes a whole compound rather than one character of it.
	 */
	static List<ScaleEntry> multipliers = new ArrayList<ScaleEntry>();
	static {
		multipliers.add(new ScaleEntry("万亿", BigDecimalConstants.valueOf("1000000000000")));
		multipliers.add(new ScaleEntry("千亿", BigDecimalConstants.valueOf("100000000000")));
		multipliers.add(new ScaleEntry("亿", BigDecimalConstants.valueOf("100000000")));
		multipliers.add(new ScaleEntry("千万", BigDecimalConstants.valueOf("10000000")));
		multipliers.add(new ScaleEntry("百万", BigDecimalConstants.valueOf("1000000")));
		multipliers.add(new ScaleEntry("十万", BigDecimalConstants.valueOf("100000")));
		multipliers.add(new ScaleEntry("万", BigDecimalConstants.valueOf("10000")));
		multipliers.add(new ScaleEntry("千", BigDecimalConstants.valueOf("1000")));
		multipliers.add(new ScaleEntry("百", BigDecimalConstants.valueOf("100")));
		multipliers.add(new ScaleEntry("十", BigDecimalConstants.valueOf("10")));
		multipliers.add(new ScaleEntry("元", BigDecimalConstants.valueOf("1")));
	}

	/**
	 * The no-break space is listed because Character.isWhitespace returns false for it.
	 */
	static final char[] WHITESPACE = new char[] { '\u3000', ' ', '\t', '\n', '\r', '\u00A0' };
	static {
		Arrays.sort(WHITESPACE);
	}

	// 判断是否为需要移除的空白字符。
	static boolean isFillerChar(char c) {
		if (c > '0' && c < '9' || c == '-' || c == '.') {
			return false;
		}
		for (int i = 0; i < WHITESPACE.length; i++) {
			if (c == WHITESPACE[i]) {
				return true;
			}
		}
		if (Character.isWhitespace(c))
			return true;

		return false;
	}

	private StringBuilder buffer = new StringBuilder();

	/**
	 * Removes every filler character and returns the original string when nothing was removed;
	 * null gives "". The buffer is shared by all calls on this instance.
	 */
	public String stripFiller(String txt) {
		if (txt == null)
			return "";

		buffer.setLength(0);
		buffer.append(txt);
		for (int i = (buffer.length() - 1); i > -1; i--) {
			char c = buffer.charAt(i);
			if (isFillerChar(c))
				buffer.delete(i, i + 1);
		}

		String result = txt;
		if (buffer.length() != txt.length()) {
			result = buffer.toString();
		}

		return result;
	}

	/**
	 * Steps in order: placeholder to nil, comma and filler removal, a measure code in the text
	 * that sets the unit, then a scale word or trailing percent sign that rescales the number. The
	 * method returns once the text is numeric.
	 */
	private void fixDecimalFact(Fact f) {
		String val = f.getInnerText();
		String nv = val;
		String original = val;
		if ("-".equals(nv) || "－".equals(nv) || "--".equals(nv) || "/".equals(nv) || "不适用".equals(nv) || "未知".equals(nv)
				|| "N/A".equals(nv)) {
			f.setNil(true);
			f.setInnerText("");
			markModified();
			this.context.xdbResults.addMessage(f.getPrefixedName() + " " + nv + " >>> []");
			return;
		}

		if (nv != null) {
			nv = StringUtils.replace(nv, ",", "");
			nv = StringUtils.replace(nv, "，", ""); // 替换中文逗号
			nv = stripFiller(nv);

			if (!original.equals(nv)) {
				f.setInnerText(nv);
				markModified();
			}
		}

		int rc = 0;
		Set<String> labels = null;
		// Each measure code found is cut out and mapped to a unit ID: a currency unit when the
		// fact's unit has no denominator, or that currency over the existing denominator when it
		// has one. An empty ID stops the repair.
		for (Map.Entry<String, String> e : this.writer.getMeasureCodes().entrySet()) {
			if (nv.contains(e.getKey())) {
				rc++;

				String prefix = e.getKey();
				String unit = e.getValue();
				nv = nv.replace(prefix, "");

				Unit unit2 = f.getUnit();
				QName[] dm = unit2 != null ? unit2.getDenominatorMeasures() : null;

				String moneyNum = null;

				// 分配新单位。
				UnitWriter uw = this.getUnitRegistry();
				if (dm == null || dm.length == 0) { // 货币单位
					moneyNum = uw.resolveCurrencyUnit(unit);
				} else if (dm.length == 1) { // 股票
					moneyNum = uw.createDivideUnit(unit, dm[0].getLocalPart());
				}

				if (!StringUtils.isEmpty(moneyNum)) {
					if (labels == null)
						labels = new HashSet<String>();
					labels.add(moneyNum);
				} else {
					System.out.println("Create unit error , return null.");
					return;
				}
			}
		}

		// With two or more codes the fact is left unchanged, though units already created for them
		// stay in the instance.
		if (rc != 0 && rc != 1) {
			return;
		}

		if (labels != null) {
			for (String uid : labels) {
				f.setUnitRef(uid);
				markModified();
			}
		}

		if (rc == 1) {
			f.setInnerText(nv);
			markModified();

			this.context.xdbResults.addMessage(f.getPrefixedName() + " " + original + " >>> " + nv);
		}

		// 已经是数字了，不需要再处理。
		if (isNumeric(nv)) {
			return;
		}

		if (containsScaleWord(nv)) {
			String originalNV = nv;
			boolean e = false;
			// Example: 3.5 with the ten-thousand word gives 3.5 times 10000, written by
			// toPlainString as 35000.0. Only the first word found is tried; a non-numeric rest
			// falls through to the percent check.
			for (ScaleEntry item : multipliers) {
				if (nv.contains(item.word)) {
					nv = nv.replace(item.word, "");

					if (isNumeric(nv)) // 跳过含有文字字符串的数据
					{
						nv = new BigDecimal(nv).multiply(item.multiplier).toPlainString();
						e = true;
					}
					break;
				}
			}
			if (e == true) {
				f.setInnerText(nv);
				markModified();
				this.context.xdbResults.addMessage(f.getPrefixedName() + " " + originalNV + " >>> " + nv);
				return;
			}
		}

		// Example: 12.5% becomes 12.5 times 0.01, written as 0.125; a non-numeric rest is left as
		// it is.
		if (nv.endsWith("%")) {
			nv = nv.substring(0, nv.length() - 1); // 去掉百分号
			if (isNumeric(nv)) {
				BigDecimal ov = new BigDecimal(nv).multiply(BigDecimalConstants.valueOf("0.01"));
				nv = ov.toPlainString();

				f.setInnerText(nv);
				markModified();
				this.context.xdbResults.addMessage(f.getPrefixedName() + " " + original + " >>> " + nv);
			}
			return;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(FactNormalizer.class);
}
