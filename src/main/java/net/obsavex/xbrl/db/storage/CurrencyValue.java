/*
 * Splits a text holding one or more money amounts into CurrencyValue items and resolves each one's
 * currency and magnitude. parse normalizes the text, then scans it character by character: numeric
 * characters go into value, text before them into prefix and text after them into suffix. It then
 * runs resolveFields on every non-blank item from last to first. resolveFields turns the prefix
 * into a currency and splits the suffix into a scale factor and an optional currency. Any item
 * that stays invalid makes parse return null, except a last item in accounting parentheses, which
 * is retried without them. Callers read the results through scale(), currency() and
 * currencyPrefix().
 */
package net.obsavex.xbrl.db.storage;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.lang.BigDecimalConstants;
import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 金额对象. 使用方法： <font color="red">parse()</font>解析为金额对象后，再访问其属性。<br>
 * 以下是解析例子：<br>
 * ● “人民币1000元” - 金额=1000，货币类型=人民币，前缀=人民币，后缀=元；<br>
 * ● “1.2万” - 金额=1.2，货币类型=null，前缀=空，后缀=万；<br>
 * 
 */
public class CurrencyValue {
	/**
	 * Numeric text.
	 */
	public String value = "";
	/**
	 * Characters seen before the first numeric character of an item; resolveFields may replace it
	 * with a code from codeMap.
	 */
	private String prefix = "";
	/**
	 * Everything after the numeric text, which resolveFields splits into a magnitude word and a
	 * currency.
	 */
	private String suffix = "";
	/**
	 * Set only by resolveFields; an item that was never resolved reads false.
	 */
	boolean valid;

	/**
	 * toString uses this to decide whether the currency is printed before or after the value.
	 */
	public boolean currencyPrefix() {
		return !StringUtils.isEmpty(prefix);
	}

	/**
	 * 是否包含数量级单位（十、百、千、万等）
	 * 
	 * @return
	 */
	public boolean containScale() {
		// Null, the initial zero and the factor one all count as having no magnitude; a suffix of
		// "万" sets 10000, so this returns true.
		return !(scaleFactor == null || BigDecimal.ZERO.equals(scaleFactor) || BigDecimal.ONE .equals(scaleFactor));

	}

	public BigDecimal scale() {
		return scaleFactor;
	}

	public String currency() {
		return currencyCode;
	}

	boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		if (currencyPrefix())
			return currencyCode + value + "[" + scaleFactor + "]";
		else
			return value + "[" + scaleFactor + "]" + currencyCode;
	}

	/**
	 * 判断是否金额值都为空串
	 * 
	 * @return
	 */
	boolean isBlank() {
		if (StringUtils.isEmpty(value) && StringUtils.isEmpty(prefix)
				&& StringUtils.isEmpty(suffix))
			return true;
		return false;
	}

	/**
	 * Works in three steps that must run in this order: the prefix is accepted as currency, the
	 * suffix is split into scale and currency, and then a currency may not come from both the
	 * prefix and the suffix.
	 */
	private void resolveFields(Map<String, String> map,
			Repository repository) {
		valid = true;
		if (StringUtils.isEmpty(value)) {
			valid = false;
			return;
		}

		if (!StringUtils.isEmpty(prefix)) // 处理货币
		{
			prefix = prefix.trim();
			// A prefix passes if it is a name (key) or code (value) in map, or if the repository
			// accepts it; otherwise codeMap may translate it, e.g. "$" becomes "USD".
			if (!map.containsKey(prefix) && !map.containsValue(prefix)
					&& (repository == null || !repository.isValidCurrency(prefix))) {
				String str = codeMap.get(prefix);
				if (str != null)
					prefix = str;
				else if ("RMB".equals(prefix))
					prefix = "CNY";
				else {
					valid = false;
					return;
				}
			}
		}

		if (!StringUtils.isEmpty(suffix)) // 处理金额比率和货币类型
		{
			boolean isResolved = false;
			suffix = suffix.trim();
			// 有货币前缀时去掉后缀末尾的“元”
			if(!StringUtils.isEmpty(prefix) && StringUtils.endsWith(suffix, "元"))
			{
				suffix = suffix.substring(0, suffix.length() - 1);
			}
				
			// Tries every split point from the left: the first count characters are the magnitude
			// and the rest is the currency, and the first pair both accept wins. For "万元", count 0
			// fails because "万元" is no currency, and count 1 gives 10000 and "元".
			for (int count = 0; count <= suffix.length(); count++) {
				String scaleText = suffix.substring(0, count).trim();
				String currencyText = suffix.substring(count).trim();
				if (setScale(scaleText) && resolveCurrency(currencyText, map, repository)) {

					isResolved = true;
					break;
				}
			}

			if (!isResolved) {
				valid = false;
				return;
			}
		}

		// For "$100元", the prefix becomes "USD" and the "元" is stripped from the suffix, so
		// currencyCode stays null and takes the prefix "USD".
		if (!StringUtils.isEmpty(currencyCode)) {
			if (!StringUtils.isEmpty(prefix)) {
				valid = false;
				return;
			}
		} else {
			if (!StringUtils.isEmpty(prefix)) {
				currencyCode = prefix;
			}
		}
	}

	/**
	 * Clears currencyCode first so that a failed split attempt leaves no currency behind; empty
	 * text means "no currency" and counts as success.
	 */
	private boolean resolveCurrency(String text, Map<String, String> map, Repository repository) {
		currencyCode = null;
		if (StringUtils.isEmpty(text))
			return true;
		
		if ("元".equals(text))
		{
			currencyCode = "人民币";
			return true;
		}

		if (map.containsKey(text)) // 判断是否中文的货币
		{
			currencyCode = text;
			return true;
		}

		if (map.containsValue(text)) // 判断是否货币代码
		{
			currencyCode = text;
			return true;
		}
		if(repository != null && repository.isValidCurrency(text))
		{
			currencyCode = text;
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------
	// Data
	// --------------------------------------------------------------------

	/**
	 * Scale: 10, 100, 1000, ...
	 */
	private BigDecimal scaleFactor = BigDecimal.ZERO;
	/**
	 * Currency name or code.
	 */
	private String currencyCode;

	/**
	 * Fallback aliases for prefixes that neither map nor the repository recognize; filled in the
	 * static block below.
	 */
	private static final Map<String, String> codeMap;

	// --------------------------------------------------------------------
	// Parse
	// --------------------------------------------------------------------

	/**
	 * 利用逗号、分号、顿号及制表、换行符把多个金额分开
	 */
	private static char[] valueSeparators = new char[] { ',', '，', ';', '；', '、' ,'\t','\n','\r'};
	/**
	 * 数量级汉字
	 */
	private static final char[] magnitudeChars = new char[] { '十', '百', '千', '万',
			'亿' };
	
	static {
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		map.put("美金", "USD");
		map.put("$", "USD");
		map.put("港币", "HKD");
		map.put("RMB", "CNY");
		codeMap = map;
	}

	/**
	 * Only the exact words listed are accepted, and an empty word means a factor of 1. Any other
	 * text returns false and leaves scaleFactor as it was, so resolveFields can keep trying other
	 * split points.
	 */
	public boolean setScale(String scale) {
		if (StringUtils.isEmpty(scale)) {
			scaleFactor = BigDecimal.ONE;
			return true;
		}
		if ("万".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("10000");
			return true;
		} else if ("百万".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("1000000");
			return true;
		} else if ("千万".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("10000000");
			return true;
		} else if ("亿".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("100000000");
			return true;
		} else if ("十亿".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("1000000000");
			return true;
		} else if ("百亿".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("10000000000");
			return true;
		} else if ("百".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("100");
			return true;
		} else if ("千".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("1000");
			return true;
		} else if ("十".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("10");
			return true;
		} else if ("十万".equals(scale)) {
			scaleFactor = BigDecimalConstants.valueOf("100000");
			return true;
		} else if (scale.length() == 0) {
			scaleFactor = BigDecimal.ONE;
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------

	private static final char[] sectionSeparators = new char[] {'；', ';' ,'\t','\r','\n'};
	/**
	 * The two strings are index-aligned, so replaceChars maps each full-width digit to the ASCII
	 * digit at the same position.
	 */
	private static final String fullWidthDigits = new String(new char[] { '１',
			'２', '３', '４', '５', '６', '７', '８', '９', '０' });
	private static final String asciiDigits = new String(new char[] { '1', '2',
			'3', '4', '5', '6', '7', '8', '9', '0' });

	/**
	 * Parses as money value.
	 * 
	 * @param map
	 *            货币代码信息entry:key=currency Chinese Name, value =currency code
	 */
	public static CurrencyValue[] parse(String sourceText,
			Map<String, String> map, Repository repository) {
		if (StringUtils.isEmpty(sourceText))
			return null;
		
		// Every later step, including resolveFields, can therefore rely on a repository being
		// present.
		if (repository == null)
			repository = DefaultRepository.getDefault();

		sourceText = StringUtils.replaceChars(sourceText, fullWidthDigits,
				asciiDigits); // 将全角的数字改为半角
		
		char[] testArray = sourceText.toCharArray();
		
		// The contains test uses the characters of the original text. For
		// "HKD5,755\r\n(RMB4,646)", '\r' splits the text into two pieces that are joined as
		// "HKD5,755、(RMB4,646)". Then '\n' still tests true, but splitting gives one piece, so
		// only the whitespace is removed and the loop stops.
		for (char sectionSeparator : sectionSeparators) {
			if(ArrayUtils.contains(testArray, sectionSeparator)){
				String[] arrayStr = StringUtils.split(sourceText, sectionSeparator);
				// Text made only of section separators leaves nothing to parse.
				if (arrayStr.length == 0)
					return null;
				if(arrayStr.length == 1){
					StringBuilder sBuilder= new StringBuilder(arrayStr[0]);
					//去掉空格
					for (int j = sBuilder.length() - 1; j > -1; j--) { 
						if (Character.isWhitespace(sBuilder.charAt(j)))
							sBuilder.delete(j, j + 1);
					}
					
					sourceText = sBuilder.toString();
					break;
				}else{
					sourceText = null;
					for(String str : arrayStr){
						StringBuilder sBuilder= new StringBuilder(str);
						//去掉空格
						for (int j = sBuilder.length() - 1; j > -1; j--) { 
							if (Character.isWhitespace(sBuilder.charAt(j)))
								sBuilder.delete(j, j + 1);
						}
						if(sourceText == null){
							sourceText = sBuilder.toString();
						}else{
							sourceText += "、"+ sBuilder.toString();
						}
					}
				}
			}
		}

		List<CurrencyValue> list = new ArrayList<CurrencyValue>();
		StringBuilder builder = new StringBuilder(sourceText);

		// Removes a comma only when it sits between two digits, so "5,755" becomes "5755" while a
		// comma after a word still separates items. The scan runs backwards so that a deletion
		// does not shift characters that have not yet been visited.
		for (int index = builder.length() - 1; index > -1; index--) {
			char ch2 = builder.charAt(index);
			if ((ch2 == ','|| ch2=='，' ) && index < builder.length() - 1 && index > 0 
					&& Character.isDigit(builder.charAt(index - 1))
					&& Character.isDigit(builder.charAt(index + 1))) {
				builder.delete(index, index + 1);
			}
		}
		sourceText = builder.toString();

		CurrencyValue item = new CurrencyValue();
		list.add(item);

		// After "HKD5755、(RMB4646)" is scanned, item 1 has prefix "HKD" and value "5755", and item
		// 2 has prefix "(RMB", value "4646" and suffix ")". A digit that follows suffix text is
		// still appended to value.
		for (int j = 0; j < sourceText.length(); j++) {
			char ch = sourceText.charAt(j);
			if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == '.') {
				item.value += ch;
			} else if (ArrayUtils.contains(valueSeparators, ch)) {
				item = new CurrencyValue();
				list.add(item);
			} else if (StringUtils.isEmpty(item.value)) {
				if (item.prefix == null) {
					item.prefix = new StringBuilder(String.valueOf(ch))
							.toString();
				} else
					item.prefix += ch;

			} else if (item.suffix == null) {
				item.suffix = new StringBuilder(String.valueOf(ch)).toString();
			} else
				item.suffix += ch;
		}

		int count = list.size();
		// Runs backwards so that removing blank items, such as one left by a trailing separator,
		// does not disturb the indexes still to visit.
		for (int index = count - 1; index > -1; index--) {
			CurrencyValue currencyValue = list.get(index);
			if (currencyValue.isBlank()) {
				list.remove(index);
			} else {
				currencyValue.resolveFields(map, repository);
				if (!currencyValue.valid) {
					//最后一项符合会计括号格式时，去掉括号重新解析
					if (index == count - 1 && !StringUtils.isEmpty(currencyValue.value) && StringUtils.startsWith(currencyValue.prefix, "(") && StringUtils.startsWith(currencyValue.suffix, ")")) {
						// Only the last item qualifies. If "(RMB" is rejected, the retry uses
						// "RMB", which codeMap turns into "CNY". On success that single item is
						// returned, and the earlier items are never resolved.
						currencyValue.prefix = StringUtils.replace(currencyValue.prefix, "(", "");						
						currencyValue.suffix = StringUtils.replace(currencyValue.suffix, ")", "");
						
						currencyValue.resolveFields(map, repository);
						if(currencyValue.valid){
							//返回对象
							return new CurrencyValue[] { currencyValue };
						}						
					}
					// Any other invalid item fails the whole text.
					return null;
				}
			}
		}

		if (list.size() == 0)
			return null;
		return list.toArray(new CurrencyValue[list.size()]);
	}

	/**
	 * Builds the name-to-code map from the "text" and "value" attributes of each enumeration
	 * element in the TypeDefine.xml resource, then prints the parsed items or a failure line; the
	 * null repository makes parse use the default one.
	 */
	private static void testParse(String sourceText)
			throws EvaluationException, XMLStreamException, CompilationException {
		Map<String, String> map = new HashMap<String, String>();
		InputStream inputStream = CurrencyValue.class
				.getResourceAsStream("TypeDefine.xml");
		if (inputStream != null) {
			XdmDocument document = new XdmDocument();
			document.load(inputStream);
			ItemSequence itemSequence = document
					.selectItems("//enumeration");
			while (itemSequence.moveToNextItem()) {
				XdmElement element = (XdmElement) itemSequence.getNode();
				String code = element.getAttributeValue("value"); // code
				String chineseName = element.getAttributeValue("text"); // Chinese name
				if (!StringUtils.isEmpty(chineseName) && !StringUtils.isEmpty(code)) {
					map.put(chineseName.trim(), code.trim());
				}
			}
		}

		CurrencyValue[] array = parse(sourceText, map, null);
		if (array != null && array.length != 0) {
			System.out.println(sourceText + " - 成功");
			for (CurrencyValue currencyValue : array) {
				System.out.println("\t\t" + currencyValue.toString());
			}
		} else
			System.out.println(sourceText + " - 失败");
	}

	/**
	 * Runs testParse on a sample that has two sections and a last item in accounting parentheses.
	 */
	public static void main(String[] args) throws EvaluationException, CompilationException, XMLStreamException {
		testParse("HKD5,755\r\n(RMB4,646)");
	}

}
