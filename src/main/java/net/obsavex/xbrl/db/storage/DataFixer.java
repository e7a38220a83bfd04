/*
 * Static helpers that normalize cell text into stored values. stringAsNum and decimalValueOf turn
 * numeric text into plain numbers, and stringAsNum can apply unit multipliers from the MeasureType
 * selected by a filter rule. filterValue picks a path by concept type: a numeric concept keeps its
 * trimmed text, and a date concept goes through fixDateValue. The date path runs splitDate and
 * splitDateParts, which break Chinese or punctuated dates into year, month and day. formatDate
 * then completes the missing parts and builds yyyy-MM-dd, and the result is kept only if
 * Date.parseDate accepts it.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.CLRString;
import net.obsavex.xbrl.excel.utils.Decimal;
import system.lang.Int32;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.xmlmind.util.ArrayUtil;

public class DataFixer {
	private static final Logger log = LoggerFactory.getLogger(DataFixer.class);


	
	/**
	 * Returns null both for blank text and for anything BigDecimal rejects, so callers read null
	 * as "not a number".
	 */
	public static BigDecimal decimalValueOf(String value)
	{
		if (StringUtils.isBlank(value))
			return null;
		try {

			return  new BigDecimal(value);
		}
		catch(Exception e)
		{
			return null;
		}

	}
	public static String stringAsNum(String val,String filterRule) {
		return stringAsNum(val, filterRule, null);
	}
	
	/**
	 * Prefers the measure types cached on the context's logic. Otherwise it loads the defaults and
	 * stores them on that logic, so later calls with the same context reuse them; a null rule
	 * still loads and caches them but returns null.
	 */
	static MeasureType findMeasureType(ColumnContext ctx, final String filterRule)
	{
		if(ctx != null && ctx.getLogic() != null && ctx.getLogic().getMeasureTypes() != null && filterRule != null)
		{
			return ctx.getLogic().getMeasureTypes().get(filterRule);
		}
		Map<String, MeasureType> measureTypes = MeasureType.loadDefault();
		if(measureTypes != null)
		{
			if(ctx != null && ctx.getLogic()!= null) ctx.getLogic().setMeasureTypes(measureTypes);
			if(filterRule != null)
			{
				return measureTypes.get(filterRule);
			}
		}
		return null;
	}
		
	
	/**
	 * Blank input or rule returns val unchanged. Unit entries are scanned from the last to the
	 * first, and the first contained text whose removal leaves a parseable number wins. For
	 * example, if the rule has a text "万片" with value 10000, " 18,600 万片" becomes "186000000".
	 * Without such a match, the comma-free text is returned if Decimal.parse accepts it, and null
	 * otherwise.
	 */
	public static String stringAsNum(String val, String filterRule, ColumnContext ctx) {
		if(StringUtils.isBlank(val) || StringUtils.isBlank(filterRule))
			return val;
		
		//去掉千分位逗号
		val = StringUtils.replace(val, ",", "");
		
		MeasureType mt = findMeasureType(ctx, filterRule);
		if(mt != null)
		{
			List<MeasureSimpleType> list = mt.getList();
			for(int index = list.size()-1 ; index >=0; index--)
			{
				MeasureSimpleType smt = list.get(index);
				for(String key : smt.getTexts())
				{
					if(!StringUtils.isEmpty(key))
					{
						
						//去掉空格
						String str = (StringUtils.replace(val, " ", ""));
						if(!str.contains(key))
							continue;
						BigDecimal	converted = Decimal.parse(str.trim().replace(key, ""));
						if(converted != null)
							return converted.multiply(smt.getValue()).toPlainString();
					}
				}
			}
		}

		if(Decimal.parse(val) == null) return null;
		
		return val;
	}
	
	/**
	 * Passes cellContent as both the content and the text argument.
	 */
	public static String FilterValue(XbrlConcept element,String cellContent) {
		return filterValue(element,cellContent,cellContent);
	}
	/**
	 * A null concept or empty content is returned as is. Numeric concepts return their trimmed
	 * text. Date and date-time concepts, but not year-only ones, are rewritten by fixDateValue.
	 * All other concepts are returned unchanged.
	 */
	public static String filterValue(XbrlConcept element,String cellContent,String cellText)
	{
		if (element == null)
			return cellContent;
		
		if(StringUtils.isEmpty(cellContent))
			return cellContent;
		
		boolean needTransData = false; //是否需要独立的内容转换
		boolean isDate = false;
		boolean isNumOrMonty = element.isSimpleNumeric();

		if(!isNumOrMonty)
		{
			isDate = !element.isTypeOf(ConceptType.GYearItem) && (element.isTypeOf(ConceptType.DateItem)||element.isTypeOf(ConceptType.DateTimeItem));
		}
		
		if(isNumOrMonty)
		{
			cellContent = cellContent.trim();
			if(DataFixer.decimalValueOf(cellContent) !=null)
				return cellContent ;
		}
		else if(isDate)
		{
			cellContent = cellContent.trim();
			return fixDateValue(cellContent);
		}
		
		return cellContent;
	}
	
	/**
	 * The position in the list is the digit's value; zero also accepts the Latin letter "O" and
	 * "○".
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
	 * Prepends zeros up to count characters and leaves longer strings alone: ("8", 2) gives "08".
	 */
	private static String padLeft(String str, int count) {

		for (int index = count - str.length(); index > 0; index--) {
			str = new StringBuilder("0").append(str).toString();
		}
		return str;
	}

	/**
	 * if not a digit,return -1.
	 */
	static int chineseDigitValue(String str) {

		for (int i = 0; i < chineseDigits.size(); i++) {
			for (String s : chineseDigits.get(i)) {
				if (s.equals(str))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Any parse failure, including null or an empty string, yields -1, which callers treat as "not
	 * a number".
	 */
	static int parseIntOrDefault(String str) {
		try {
			return Integer.valueOf(str);

		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 执行日期解析并返回一个String数组（依次为年、月、日，可能不足三个元素）.
	 * 
	 * @return 包含年、月、日元素的数组，或者返回null.
	 */
	static String[] splitDate(String sourceText) {
		if (StringUtils.isEmpty(sourceText))
			return null;

		int index = sourceText.indexOf("日");
		if (index != -1) {
			String[] items = splitDateParts(sourceText.substring(0, index + 1),
					false);
			if (items == null)
				return null;
			if (items.length == 3)
				return items;
		}

		index = sourceText.indexOf("号");
		if (index != -1) {
			String[] items = splitDateParts(sourceText.substring(0, index + 1),
					false);
			if (items == null)
				return null;
			if (items.length == 3)
				return items;
		}

		return splitDateParts(sourceText, true);
	}

	/**
	 * Maps the year, month, dot, slash and full-width dash separators to '-' and drops the day
	 * markers and spaces.
	 */
	private static String[] splitDateParts(String str, boolean doParse) {
		if (str == null)
			return null;
		str = StringUtils.replace(str, "年", "-");
		str = StringUtils.replace(str, "月", "-");
		str = StringUtils.replace(str, "日", "");
		str = StringUtils.replace(str, "号", "");
		str = StringUtils.replace(str, ".", "-");
		str = StringUtils.replace(str, "－", "-");
		str = StringUtils.replace(str, "/", "-");
		str = StringUtils.replace(str, " ", "");
		str = str.trim();

		// In longer text, Chinese digits are turned into ASCII digits, and every other character
		// except a digit or '-' is deleted.
		if (str.length() > 10) {
			StringBuilder builder = new StringBuilder(str);
			for (int i = builder.length() - 1; i > -1; i--) {
				char ch = builder.charAt(i);
				if ((ch < '0' || ch > '9') && ch != '-') {
					int digit = chineseDigitValue(new StringBuilder(String
							.valueOf(ch)).toString());
					if (digit != -1)
						builder.setCharAt(i, Integer.toString(digit)
								.toCharArray()[0]);
					else
						builder.deleteCharAt(i);
				}
			}

			str = builder.toString();
		}
		String[] items = StringUtils.split(str, '-');
		if (items.length == 1) {
			// A single part must start with a year of at least four digits beginning with "19" or
			// "2"; a run such as "20140801" is split below.
			if (str.length() < 4 || (!str.startsWith("19") && !str.startsWith("2")))
				return null;
		}
		// An eight-digit run is read as yyyyMMdd.
		if (items.length == 1 && str.length() == 8)
			items = new String[] { str.substring(0, 4), str.substring(4, 6),
					str.substring(6) };

		// Splits a single digit run by taking four year digits and then the month. A first month
		// digit of 2 or more is a one-digit month; a 0 or 1 takes two digits if they are at most
		// 12, else one digit. Up to two remaining digits form the day: "2014081" gives 2014, 08,
		// 01, and "2014131" gives 2014, 01, 31.
		if (doParse && items.length < 3 && items.length == 1) {
			String digits = items[0];
			String rest = "";
			if (digits.length() > 4) {
				items[0] = digits.substring(0, 4);
				rest = digits.substring(4);
			}

			if (rest.length() > 0) {
				String firstDigit = rest.substring(0, 1);
				int value = parseIntOrDefault(firstDigit);
				if (value >= 2) {
					items = ArrayUtil.append(items, padLeft(firstDigit, 2));
					rest = rest.substring(1);
				} else if (value != -1) {
					String monthText = null;
					if (rest.length() > 1)
						monthText = rest.substring(0, 2);
					else
						monthText = rest;
					value = parseIntOrDefault(monthText);
					if (value <= 12) {
						items = ArrayUtil.append(items, padLeft(monthText, 2));
						if (rest.length() > 1)
							rest = rest.substring(2);
						else
							rest = "";
					} else {
						items = ArrayUtil.append(items, padLeft(firstDigit, 2));
						rest = rest.substring(1);
					}
				}
			}

			if (!StringUtils.isEmpty(rest) && rest.length() <= 2)
				items = ArrayUtil.append(items, padLeft(rest, 2));
		}

		// Partial dates are padded too: the year to four characters and the other parts to two.
		if (items.length != 3) {
			for (int index = 0; index < items.length; index++) {
				items[index] = padLeft(items[index], index == 0 ? 4 : 2);
			}
			return items;
		}

		items[0] = padLeft(items[0], 4);
		items[1] = padLeft(items[1], 2);
		items[2] = padLeft(items[2], 2);
		return items;
	}

	/**
	 * A null side yields the other array, so the result is null only when both inputs are null.
	 */
	public static String[] Append(String[] array1, String[] array2) {
		if (array1 == null)
			return array2;
		if (array2 != null) {
			String[] array3 = new String[array1.length + array2.length];
			System.arraycopy(array1, 0, array3, 0, array1.length);
			System.arraycopy(array2, 0, array3, array1.length, array2.length);
			return array3;
		} else
			return array1;
	}

	/**
	 * 
	 * @param getError
	 *            为true时，若不是完整的年、月、日则返回空串
	 */
	static String formatDate(String[] dateParts, boolean isStartDate,
			boolean getError) {
		if (dateParts == null || dateParts.length == 0)
			return "";
		if (getError && (dateParts == null || dateParts.length != 3)) {
			return "";
		}

		String year = dateParts[0];
		int ivalue = Int32.parse(year, 0);
		if (StringUtils.isEmpty(year) || year.length() < 4 || ivalue == 0
				|| StringUtils.startsWith(year, "00")) {
			return "";
		}

		if (isStartDate) {
			if (dateParts.length == 1)
				dateParts = Append(dateParts, new String[] { "01", "01" });
			else if (dateParts.length == 2) {
				dateParts = ArrayUtil.append(dateParts, "01");
			}
		} else {
			if (dateParts.length == 1)
				dateParts = Append(dateParts, new String[] { "12", "31" });
			else if (dateParts.length == 2) {
				int month = parseIntOrDefault(dateParts[1]);
				String lastDay = "31";
				// Months 4, 6, 9 and 11 get 30 days, February gets 28 or 29 from the leap-year
				// test, and every other month gets 31: ["2016","02"] becomes "2016-02-29".
				switch (month) {
				case 2:
					if (system.qizx.api.util.time.DateTime.isLeapYear(parseIntOrDefault(dateParts[0])))
						lastDay = "29";
					else
						lastDay = "28";
					break;
				case 4:
				case 6:
				case 9:
				case 11:
					lastDay = "30";
				case 1:
				case 3:
				case 5:
				case 7:
				case 8:
				case 10:
				}
				dateParts = ArrayUtil.append(dateParts, lastDay);
			}
		}

		if (dateParts.length == 3)
			return new StringBuilder(dateParts[0]).append("-")
					.append(dateParts[1]).append("-").append(dateParts[2])
					.toString();
		return "";
	}

	/**
	 * Any exception from Date.parseDate counts as an invalid date.
	 */
	public static boolean isValiateDate(String strDate) {
		try {
			Date.parseDate(strDate);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String fixDateValue(String content) {
		return fixDateValue(content, content, false);
	}

	public static String fixDateValue(String content, boolean getError) {
		return fixDateValue(content, content, getError);
	}

	/**
	 * Perpetual or open-ended terms become "9999-12-31". Other text is completed as the end of its
	 * period, e.g. "2014年8月" becomes "2014-08-31". The original text is returned whenever no valid
	 * date results.
	 */
	public static String fixDateValue(String contextValue, String context,
			boolean getError) {

		if (contextValue != null
				&& (contextValue.contains("永续") || contextValue.contains("不定期")))
			return "9999-12-31";

		String val = contextValue;
		if (val == null)
			return val;

		String[] dates = splitDate(val);
		if (dates != null && dates.length == 2 && context != null) {
			if (context.contains("年")) {
				dates[0] = padLeft(dates[0], 4);
				if (dates[1] != null && dates[1].startsWith("00")) {
					dates[1] = padLeft(dates[1].substring(3), 2);
				}
			} else if (!context.contains(".") && !context.contains("/")) { // 如2014008
				if (context.contains("-")) { // 2014-08
				}
			}
		}
		String strDate = formatDate(dates, false, getError);

		if (!StringUtils.isEmpty(strDate) && isValiateDate(strDate))
			val = strDate;

		return val;
	}

	/**
	 * Prints the stringAsNum result for a sample with thousands commas and a unit, then exits.
	 */
	public static void main(String[] args) {
		System.out.println(stringAsNum(" 18,600 万片","硅片数量（片）  "));
		System.exit(0);
	}

	/**
	 * 尝试将SourceText转换为结构化的日期值，如果无法转换，返回null.
	 * 
	 * @param getError
	 *            为true时，若不是完整的年、月、日则返回null
	 * @return 返回YYYY-MM-DD格式日期，或null
	 */
	public static String tryDateValue(String sourceText, boolean getError) {
		if (StringUtils.isEmpty(sourceText))
			return null;
		String trimmed = CLRString.trim(sourceText);
		if (sourceText.length() < 15) {
			String s2 = formatDate(splitDate(trimmed), false, getError);
			if (!StringUtils.isEmpty(s2) && isValiateDate(s2))
				return s2;
		}
		return null;
	}
	/**
	 * Empty input gives "". Text wrapped in parentheses, the accounting form of a negative, gets a
	 * leading minus on the extracted number. A lone dash or slash counts as no value.
	 */
	public static String trimNumber(String value) {
		
		
		if(StringUtils.isEmpty(value))
			return "";
		
		value = CLRString.trimAll(value);
	    String nin = CLRString.trimToNumber(value);
		
		//(104)括号为负数
		if(value.length() > 0 && (value.charAt(0) == '(' && value.charAt(value.length()-1) == ')'))
			nin = "-" + nin;

		if(nin.equals("-") || nin.equals("－") || nin.equals("/"))
			nin = "";
		
		return nin;
	}
}
