/*
 * Static helpers that normalize cell and label text: numbers get thousands commas in a kept sign
 * style, percentage-point changes are rewritten between signed numbers and increase/decrease
 * wording, times and dates are parsed, labels lose colon prefixes, bracketed notes and numbering,
 * and list headings reduce to a numbering pattern. Methods are independent, and parse failures
 * give back the input, an empty string, null or a marker value. Some chain internally: getPureText
 * uses removeBrackets, formatPercentChange uses the two-argument trimPercentChange, and
 * getListFormat uses getNumberType. Shared state is only constant character tables, set up once in
 * the static initializer.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.excel.report.DataFixer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.JaccardSimilarity;

import system.lang.CLRString;
import system.qizx.api.util.time.Date;
import system.xmlmind.util.StringUtil;

public class StringHelper
{
  /**
   * Heading punctuation and chapter/section marker characters; getListFormat keeps these as
   * literal separators around numbering, mapping the fullwidth parentheses to ASCII.
   */
  public final static String HEAD_CHARS = "．()（）,./:：、第节章注释[]【】";
  public final static String NO_HEAD_CHARS = "年月日";

	
	/**
	 * Null-aware comparison in which an empty string counts as null, so equals("", null) is true
	 * while equals("", " ") is false.
	 */
	public static boolean equals(String v1, String v2)
	{
		  if(v1 != null && v1.length() == 0)
		  {
			  v1 = null;
		  }
		  if(v2 != null && v2.length() == 0)
		  {
			  v2 = null;
		  }
		  return StringUtils.equals(v1, v2);
	}
	
	
    /**
     * Checks only that each character is a digit, whitespace, or one of the signs, separators and
     * percent marks below, not their order, so "1-2" and "%%" both pass; null or empty returns
     * false.
     */
    public static boolean isDecimal(String text)
    {
        if (text == null || text.length() == 0)
            return false;
        for (char ch : text.toCharArray())
        {
            if (Character.isDigit(ch))
                continue;

            if (Character.isWhitespace(ch))
                continue;

            if (ch == '.' || ch == '-' || ch == '—' || ch == '+' || ch == ',' || ch == '%'|| ch == '，')
                continue;

            return false;
        }
        return true;
    }
    
    /**
     * Reformats a plain number with thousands commas, keeping its sign style: "-1234567.89" gives
     * "-1,234,567.89", "(1234)" gives "(1,234)", "+5000" gives "+5,000". Text that BigDecimal
     * cannot parse once the sign is stripped comes back unchanged, original commas and spaces
     * included.
     */
    public static String formatComma(String text)
    {
        if (StringUtils.isEmpty(text)) return "";
        final String ORG = text;
        // Existing ASCII and fullwidth commas are removed first so regrouping starts from bare
        // digits.
        text = text.trim().replace(",", "").replace("，", "");
        
        if (StringUtils.isEmpty(text)) return "";
        
        BigDecimal v = new BigDecimal(0);
        boolean isNeg = false;
        boolean isPos = false;
        boolean isTBrackets = false;

        char chHead = text.charAt(0);
        char chEnd = text.charAt(text.length() - 1);

        if (text.charAt(0) == '-')
        {
            text = text.substring(1);
            isNeg = true;
        }
        else if (chHead == '+')
        {
            text = text.substring(1);
            isPos = true;
        }
        else if ((chHead == '(' || chHead == '（') //
                && (chEnd == ')' || chEnd == '）'))
        {
            text = text.substring(1, 1 + text.length() - 2);
            isNeg = true;
            isTBrackets = true;
        }
        else if (text.charAt(0) == '+')
        {
            text = text.substring(1);
        }

        boolean isNumber = false;
        try
        {
            v = new BigDecimal(text);
            isNumber = true;
        }
        catch (NumberFormatException ignored)
        {

        }

        if (isNumber)
        {
            text = String.valueOf(v);
            // Results of up to three characters need no grouping and return at once with the minus
            // sign or brackets restored.
            if (text.length() <= 3)
            {
                if (isNeg)
                {
                    return isTBrackets ? new StringBuilder("(").append(text).append(")").toString() : new StringBuilder("-").append(text).toString();
                }
                return text;
            }

            // Grouping starts just left of the decimal point, or at the end for integers.
            int point = text.indexOf('.');
            point = point == -1 ? text.length() : point;
            StringBuilder builder = new StringBuilder(text);
            int counter = 0;
            // Walking leftwards from the last integer digit, a comma goes in before every third
            // digit; inserting at i only shifts characters to the right of i, so positions still
            // to visit stay valid, and i > 0 keeps a comma off the front. For "1234567.89" commas
            // go in at 4 then 1, giving "1,234,567.89".
            for (int i = point - 1; i > 0; i--)
            {
                counter++;
                if (counter == 3)
                {
                    builder.insert(i, ',');
                    counter = 0;
                }
            }
            if (isNeg)
            {
                if (isTBrackets)
                {
                    builder.insert(0, '(').append(')');
                }
                else
                {
                    builder.insert(0, '-');
                }
            }
            if (isPos)
            {
                builder.insert(0, '+');
            }
            return builder.toString();
        }
        return ORG;
    }    
    
    /**
     * Increase, decrease and percentage-point words that surround a change value such as 增加2个百分点.
     */
    private final static String INCREASE_WORDS = "增加";
    private final static String DECREASE_WORDS = "减少";
    private final static String UNIT_WORDS = "个百分点";
    /**
     * Removes all whitespace, then the leading increase or decrease word and the trailing unit
     * word via StringUtil, and prefixes "-" when stripping the decrease word shortened the text.
     * E.g. "减少 1.5个百分点" gives "-1.5".
     */
    public static String trimPercentChange(String text)
    {
        boolean isNeg = false;
        if (StringUtils.isEmpty(text)) return "";
        text = trimWhitespace(text);

        text = StringUtil.trimStart(text, INCREASE_WORDS);

        String result = StringUtil.trimStart(text, DECREASE_WORDS);
        if (text.length() != result.length())
        {
            text = result;
            isNeg = true;
        }

        text = StringUtil.trimEnd(text, UNIT_WORDS);

        return isNeg ? new StringBuilder("-").append(text).toString() : text;
    }
    /**
     * Removes trailing characters found anywhere in trimStr, treating trimStr as a character set
     * rather than a suffix: trimEnd("5个百分点", "个百分点") gives "5", and so does trimEnd("5点点",
     * "个百分点"). Null or empty str, or null or empty trimStr, returns str as is.
     */
    public static String trimEnd(String str, String trimStr){
        if(StringUtils.isEmpty(str) || trimStr == null || trimStr.length() <= 0){
            return str;
        }
        
        char[] chars = str.toCharArray();
        for(int i = chars.length - 1; i >= 0; i--){
            if(!trimStr.contains(String.valueOf(chars[i]))){
                return str;
            }
            str = str.substring(0, i);
        }
        return str;
    }
    /**
     * Leading counterpart of trimEnd: each leading character contained in trimStr is dropped until
     * one is not, e.g. trimStart("增加3", "增加") gives "3".
     */
    public static String trimStart(String str, String trimStr){
        if(StringUtils.isEmpty(str) || trimStr == null || trimStr.length() <= 0){
            return str;
        }
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++){
            if(!trimStr.contains(String.valueOf(chars[i]))){
                return str;
            }
            str = str.substring(1);
        }
        return str;
    }
    
    public static String trimCommonHeader(String todo, String findHead) { 
        int i ,len = Math.min(todo.length(), findHead.length());
        for (i = 0; i < len; i++) {
            if (todo.charAt(i) != findHead.charAt(i)) {
                return todo.substring(i);
            }
        } 
        return todo.substring(len);
    }      

    /**
     * Substitutes defaultValue for both null and empty input.
     */
    public static String nvl(String str, String defaultValue)
    {
        if (StringUtils.isEmpty(str)) return defaultValue;
        return str;
    }

    
    
    /**
     * Rewrites a percentage-point change in words: "-1.5" or "(1.5)" gives "减少1.5个百分点", "2" or
     * "+2" gives "增加2个百分点", and text already in word form is parsed back and rebuilt the same way.
     * "0" comes back as "0", "-" or empty as "", and a non-number returns the original input.
     */
    public static String formatPercentChange(String text)
    {
        if (StringUtils.isEmpty(text)) return "";
        final String FULL = text;
        
        Map<String,Boolean> map = new HashMap<>();
        // The two-argument trimPercentChange reports through the "temp" entry whether a decrease
        // word was stripped; it sets that entry before anything else, so the unboxing below never
        // meets null.
        text = trimPercentChange(text,map);
        boolean isMinus = map.get("temp");

        
        if (text.length() > 0)
        {
            char chHead = text.charAt(0);
            char chEnd = text.charAt(text.length() - 1);
            // A lone "-" becomes empty rather than a sign with no value.
            if(chHead == '-')
            {
                isMinus = true;
                if(text.length() > 1)
                {
                  text = text.substring(1);
                }
                else
                {
                    text = "";
                }
            }
            else if ((chHead == '(' || chHead == '（') && (chEnd == ')' || chEnd == '）'))
            {
                text = text.substring(1, 1 + text.length() - 2);
                isMinus = true;
            }
            else if (chHead == '+' && text.length() > 1)
            {
                text = text.substring(1);
            }

            if (text.equals("-") || StringUtils.isEmpty(text))
            {
              text = "";
            }
            else if (!text.equals("0"))
            {
                BigDecimal v = new BigDecimal(0);
                boolean isNumber = false;
                try
                {
                    v = new BigDecimal(text);
                    isNumber = true;
                }
                catch (NumberFormatException ignored)
                {

                }
                if(isNumber)
                {
                    if (isMinus)
                    {
                        text = new StringBuilder("减少").append(text).append("个百分点").toString();
                    }
                    else
                    {
                        text = new StringBuilder("增加").append(text).append("个百分点").toString();
                    }
                }
                else
                {
                    text = FULL;
                }
            }
        }
        return text;
    } 

    
    /**
     * Same parsing as formatPercentChange, but the result carries a sign instead of the increase
     * or decrease word: "减少1.5个百分点" gives "-1.5个百分点", "3" gives "+3个百分点".
     */
    public static String formatPercentChangeSign(String text)
    {
        if (StringUtils.isEmpty(text)) return "";
        final String FULL = text;
        
        Map<String,Boolean> map = new HashMap<>();
        text = trimPercentChange(text,map);
        boolean isMinus = map.get("temp");

        
        if (text.length() > 0)
        {
            char chHead = text.charAt(0);
            char chEnd = text.charAt(text.length() - 1);
            if(chHead == '-')
            {
                isMinus = true;
                if(text.length() > 1)
                {
                  text = text.substring(1);
                }
                else
                {
                    text = "";
                }
            }
            else if ((chHead == '(' || chHead == '（') && (chEnd == ')' || chEnd == '）'))
            {
                text = text.substring(1, 1 + text.length() - 2);
                isMinus = true;
            }
            else if (chHead == '+' && text.length() > 1)
            {
                text = text.substring(1);
            }

            if (text.equals("-") || StringUtils.isEmpty(text))
            {
              text = "";
            }
            else if (!text.equals("0"))
            {
                BigDecimal v = new BigDecimal(0);
                boolean isNumber = false;
                try
                {
                    v = new BigDecimal(text);
                    isNumber = true;
                }
                catch (NumberFormatException ignored)
                {

                }
                if(isNumber)
                {
                    if (isMinus)
                    {
                        text = new StringBuilder("-").append(text).append("个百分点").toString();
                    }
                    else
                    {
                        text = new StringBuilder("+").append(text).append("个百分点").toString();
                    }
                }
                else
                {
                    text = FULL;
                }
            }
        }
        return text;
    } 

    
    /**
     * Strips the increase word, then the decrease word, from the front and the unit word from the
     * end using this class's character-set trimming, and stores under "temp" in map2 whether a
     * decrease word was present. Unlike the one-argument overload, whitespace is kept. Empty input
     * gives "" with "temp" false.
     */
    public static String trimPercentChange(String text,Map<String,Boolean> map2)
    {
    	map2.put("temp", false);
        if (StringUtils.isEmpty(text)) return "";

        text = trimStart(text, INCREASE_WORDS);

        String result = trimStart(text, DECREASE_WORDS);
        if (text.length() != result.length())
        {
            text = result;
            map2.put("temp", true);
        }
        text = trimEnd(text, UNIT_WORDS);
        return text;
    }

    /**
     * Like formatComma but rounds half-up to two decimals and shows two fraction digits:
     * "1234.565" gives "1,234.57", "(12)" gives "(12.00)", "-1000000" gives "-1,000,000.00".
     * Unparseable input returns the original text.
     */
    public static String formatComma2Decimal(String text)
    {
        if (StringUtils.isEmpty(text)) return "";
        final String ORG = text;
        text = text.trim().replace(",", "").replace("，", "");

        if (StringUtils.isEmpty(text)) return "";
        
        BigDecimal v = BigDecimal.valueOf(0);
        boolean isNeg = false;
        boolean isPlus = false;
        boolean isTBrackets = false;

        char chHead = text.charAt(0);
        char chEnd = text.charAt(text.length() - 1);

        if (text.charAt(0) == '-')
        {
            text = text.substring(1);
            isNeg = true;
        }
        else if ((chHead == '(' || chHead == '（') && (chEnd == ')' || chEnd == '）'))
        {
            text = text.substring(1, 1 + text.length() - 2);
            isNeg = true;
            isTBrackets = true;
        }
        else if (text.charAt(0) == '+')
        {
            text = text.substring(1);
            isPlus = true;
        }

        boolean isNumber = false;
        try
        {
            // toPlainString avoids exponent notation, so the grouping loop below sees only digits
            // and at most one point.
            text = new BigDecimal(text).setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString();
            isNumber = true;
        }
        catch (NumberFormatException ignored)
        {

        }
        if (isNumber)
        {
            // Pads to two fraction digits: ".00" when there is no point, or trailing zeros when
            // fewer than two follow it.
            int point = text.indexOf('.');
            StringBuilder builder = new StringBuilder(text);
            if(point == -1)
            {
                builder.append(".00");
            }
            else if((text.length() - point - 1) < 2)
            {
                int v2 = 2 - (text.length() - point - 1);
                while(v2 > 0)
                {
                    builder.append('0');
                    v2--;
                }
            }
            point = point == -1 ? text.length() : point;
            int counter = 0;
            for (int i = point - 1; i > 0; i--)
            {
                counter++;
                if (counter == 3)
                {
                    builder.insert(i, ',');
                    counter = 0;
                }
            }
            if (isNeg)
            {
                if (isTBrackets)
                {
                    builder.insert(0, '(').append(')');
                }
                else
                {
                    builder.insert(0, '-');
                }
            }
            if (isPlus)
            {
                builder.insert(0, '+');
            }
            return builder.toString();
        }
        return ORG;
    }
    
    /**
     * Parses text[start, end) as an int; any failure, including bad indexes or null, returns
     * Integer.MAX_VALUE as a not-a-number marker, so callers must test for that value.
     */
    public static int parseInt(String text,int start,int end){
    	try
    	{
    		return Integer.parseInt(text.substring(start,end));
    	}catch(Exception e)
    	{
    		return Integer.MAX_VALUE;
    	}
    }
    /**
     * Accepts only year-month-day split by '-', with exactly three integer parts; anything else,
     * or any throwable from parsing or from the Date constructor, gives null. StringUtils.split
     * merges adjacent separators, so "2020--1-2" still yields three parts.
     */
    public static Date tryParseDate(String text){
    	if(text.length() ==0)
    		return null;
    	String[] parts = StringUtils.split(text, '-');
    	try
    	{
            if(parts.length != 3)
            	return null;
            int yy = Integer.valueOf(parts[0]);
        	int mm = Integer.valueOf(parts[1]);
            int dd = Integer.valueOf(parts[2]);
          	  return new Date(yy,mm,dd);
    	}
        catch(Throwable e)
      	{
      	   return null;
      	}
    }

    /**
     * Turns a time written with Chinese hour/minute/second marks or colons into HH:mm:ss, padding
     * each part to two digits and filling missing parts with 00: "9时5分" gives "09:05:00",
     * "9:05:07" gives "09:05:07". More than three parts, or an exception, returns the input
     * unchanged.
     */
    public static String normalizeTime(String text)
    {
        if (StringUtils.isEmpty(text)) return "";

        try
        {
            // Each character of the second argument is a separator on its own, and
            // StringUtils.split drops the empty tokens between adjacent ones.
            String[] pies = StringUtils.split(text, "时分秒点：:");
            boolean allEmpty = true;
            for (int i = 0; i < pies.length; i++)
            {
                pies[i] = pies[i].trim();
                if(!StringUtils.isEmpty(pies[i]))
                    allEmpty = false;
            }
            if(allEmpty)
                return "";
            if (pies.length == 0) return "";
            if (pies.length == 1) return new StringBuilder(StringUtils.leftPad(pies[0], 2, '0')).append(":00:00").toString();

            if (pies.length == 2)
            {
                StringBuilder sb = new StringBuilder(StringUtils.leftPad(pies[0], 2, '0')).append(":");
                sb.append(StringUtils.leftPad(pies[1], 2, '0')).append(":00");
                return sb.toString();
            }
            if (pies.length == 3)
            {
                StringBuilder sb = new StringBuilder(StringUtils.leftPad(pies[0], 2, '0')).append(":");
                sb.append(StringUtils.leftPad(pies[1], 2, '0')).append(":");
                sb.append(StringUtils.leftPad(pies[2], 2, '0'));
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            return text;
        }
        return text;
    }

    /**
     * Trims the text, then cuts off a run of trailing digits (Character.isDigit, so fullwidth
     * digits count too): "附注12" gives "附注". Text made only of digits is returned whole.
     */
    public static String trimEndNumber(String text)
    {
        if (StringUtils.isEmpty(text)) return "";

        text = text.trim();
        for (int i = text.length() - 1; i > -1; i--)
        {
            char ch = text.charAt(i);
            if (!Character.isDigit(ch))
            {
                return text.substring(0, i + 1);
            }
        }
        return text;
    }

    /**
     * Chinese numerals one to ten plus ASCII and fullwidth digits, filled once in the static
     * initializer.
     */
    private static final HashSet<Character> NUMERAL_CHARS = new HashSet<>();
    /**
     * Explicit whitespace list checked before Character.isWhitespace; it includes the ideographic
     * space and the no-break space (160), which Character.isWhitespace does not report. Sorted
     * once at class load.
     */
    static final char[] WHITESPACE_CHARS = {'　',' ','\t','\n','\r',160};

    public final static String Numbers = "1234567890";
    public final static String CNNumbers = "一二三四五六七八九十零";
    public final static String SBCNumbers = "１２３４５６７８９０";
    public final static String CircleNum = "①②③④⑤⑥⑦⑧⑨⑩";
    /**
     * Only I, V and X; getNumberType checks this set before the uppercase alphabet, so these three
     * letters classify as Roman numerals, not letters.
     */
    public final static String RomaNum = "IVX";
    public final static String[] RomaNums = {"I","II","III","IV","V","VI","VII","VIII","IX","X","XI","XII"};
    public final static String AlphaUpperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public final static String AlphaLowerChars = "abcdefghijklmnopqrstuvwxyz";

    static
    {
    	Arrays.sort(WHITESPACE_CHARS);
        {
            Character[] numbers = {
                    '一', '二', '三', '四', '五', '六', '七', '八', '九', '十',
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    '０', '１', '２', '３', '４', '５', '６', '７', '８', '９'
            };
            for (char ch : numbers)
            {
            	NUMERAL_CHARS.add(ch);
            }
        }
    }

    /**
     * Digits strictly between '0' and '9', '-' and '.' are rejected up front; otherwise a
     * character counts as space if it is in WHITESPACE_CHARS or Character.isWhitespace accepts it.
     */
    static boolean isSpaceChar(char ch){
        if((ch > '0' && ch < '9') || ch == '-' || ch == '.'){
            return false;
        }
        for(int i = 0; i < WHITESPACE_CHARS.length; i++){
            if(ch == WHITESPACE_CHARS[i]){
                return true;
            }
        }
        if(Character.isWhitespace(ch)){
          	return true;
        }
        return false;
    }
    public static String trimWhitespace(String value){
        if (value == null) return "";
        StringBuilder builder = new StringBuilder();
        builder.append(value);
        for(int i= builder.length() -1;i > -1;i--){
            if(isSpaceChar(builder.charAt(i))){
                builder.delete(i, i + 1);
            }
         }

         if(builder.length() == value.length()){
             return value;
         }
         return builder.toString();
    }
    
    /**
     * Deletes from the first opening mark lc through the first rc at or after it, inclusive, and
     * reports whether anything was removed; nesting is not tracked, so an inner closing mark ends
     * the span.
     */
    public static boolean removeBrackets(StringBuilder text, String lc, String rc)
    {
      int p = text.indexOf(lc);
      if (p == -1)
        return false;

      int rp = text.indexOf(rc, p);
      if (rp != -1)
      {
        text.delete(p, rp + 1);
        return true;
      }
      return false;
    }    
    
    /**
     * Removes up to three bracketed groups: one of the kind found first (fullwidth tried before
     * ASCII), then one more of each kind. "（一）基本每股收益(元/股)" gives "基本每股收益". The same instance is
     * returned when nothing changed.
     */
    public static String removeBrackets(String text)
    {
        StringBuilder sb = new StringBuilder(text);
        if (removeBrackets(sb, "（", "）"))
        {
            removeBrackets(sb, "(", ")");
            removeBrackets(sb, "（", "）");
        }
        else if (removeBrackets(sb, "(", ")"))
        {
            removeBrackets(sb, "(", ")");
            removeBrackets(sb, "（", "）");
        }

        if (sb.length() == text.length())
          return text;
        return sb.toString();
    }   
    
    /**
     * Reduces a line label to its bare name by peeling off, in order, a short prefix ending in a
     * colon, bracketed notes, a leading numbering token, and a trailing colon.
     */
    public static String getPureText(String text)
    {
      if (text == null) return "";

      text = text.trim();
      int p = text.indexOf("：");
      // A colon within the first three characters marks a prefix such as 减： or 其中：, so "减：所得税费用"
      // gives "所得税费用"; colons further in are kept.
      if (p != -1 && p <= 2)
      {
        text = text.substring(p + 1);
        text = text.trim();
      }

      p = text.indexOf(":");
      if (p != -1 && p <= 2)
      {
        text = text.substring(p + 1);
        text = text.trim();
      }

      text = removeBrackets(text);

      String ret = text;
      // When spaces split the label into two or more tokens, the first token counts as numbering
      // and is dropped, the rest joined without spaces: after brackets go, "(1). 收到的现金：" leaves ".
      // 收到的现金：" and the "." token is dropped.
      String[] ss = StringUtils.split(text, ' ');
      StringBuilder sb = new StringBuilder();
      if(ss.length >= 2){
    	  for(int i = 1;i< ss.length;i++){
    		 sb.append(ss[i]); 
    	  }
    	  ret = sb.toString();
      }
      else
      {
      // A '、' within the first three characters ends numbering such as 一、; when absent, indexOf
      // gives -1, which also passes and keeps the whole text via substring(0).
      p = text.indexOf('、');
      if (p <= 2)
      {
        ret = text.substring(p + 1);
      }
      else
      {
        // Reached only when '、' sits past index 2; a ')' at index 3 or earlier, or no ')' at all
        // (-1), cuts the text after that index.
        p = text.indexOf(')');
        if (p <= 3)
          ret = text.substring(p + 1);
         else
      	{
      		 p = text.indexOf('、');
      		 if (p <= 2)
      		 {
      			 ret = text.substring(p + 1);
      		 }
      		 else
      		 {
      			 ret = text;
      		 }

      	}
      } 
      }
      
      // A trailing ASCII or fullwidth colon, as in 现金：, is removed before the final trim.
      if (ret != null && (ret.endsWith(":") || ret.endsWith("：")))
      {
	        ret = ret.substring(0, ret.length() - 1);
      }      
      return ret == null ? "" : ret.trim();
    }      

    /**
     * Prints getPureText results for sample labels; e.g. "投资收益（损失以“－”号填列）" gives "投资收益" and
     * "（一）基本每股收益(元/股)" gives "基本每股收益".
     */
    public static void main(String args[]){
   	  System.out.println(getPureText("(1). 收到的其他与经营活动有关的现金："));
   	  System.out.println(getPureText("其中：营业成本"));
   	  System.out.println(getPureText("投资收益（损失以“－”号填列）"));
   	  System.out.println(getPureText("减：所得税费用"));   	  
   	  System.out.println(getPureText("（一）基本每股收益(元/股)"));
    }

    /**
     * Unwraps paired HTML elements, keeping their inner text, and repeats until no pair matches:
     * "<b><i>x</i></b>" becomes "<i>x</i>" on the first pass, then "x". The backreference only
     * pairs an opening tag with a closing tag of the same name, so unpaired or self-closing tags
     * stay.
     */
    public static String removeHtmlTag(String text) { 
        final String HTML_TAG_PATTERN = "<([a-zA-Z]+)[^<>]*>(.*?)</\\1>";
        Pattern pat = Pattern.compile(HTML_TAG_PATTERN);
        Matcher matcher = pat.matcher(text);

        boolean result = matcher.find();
        while (result) {
            text = text.replaceAll(HTML_TAG_PATTERN, "$2"); 
            matcher = pat.matcher(text);
            result = matcher.find();
        }
        return text;
    } 
    
    
    /**
     * Jaccard similarity from commons-text over the two strings' character sets, from 0 to 1: "ab"
     * and "bc" share {b} out of {a,b,c}, giving about 0.33.
     */
    public static double getSimilary(String text1,String text2)
    {
        final JaccardSimilarity similarity = new JaccardSimilarity();
        return similarity.apply(text1, text2);
    }

    /**
     * Returns a marker for the numbering style of the first character that belongs to any class:
     * "1" for ASCII digits, "一" for Chinese numerals, "①" for circled numbers, "I" for Roman
     * letters, "A" and "a" for other Latin letters. Characters in no class are skipped, and ""
     * means none matched; fullwidth digits are not among the classes.
     */
    public static String getNumberType(String text){
        if(org.apache.commons.lang3.StringUtils.isEmpty(text)) return "";
        for(int i = 0;i< text.length();i++){
            String s = text.substring(i,i+1);
            if(Numbers.contains(s)){
                return "1";
            }else if(CNNumbers.contains(s)){
                return "一";
            }
            else if(CircleNum.contains(s)){
                return "①";
            }else if(RomaNum.contains(s)){
                return "I";
            }else if(AlphaUpperChars.contains(s)){
                return "A";
            }else if(AlphaLowerChars.contains(s)){
                return "a";
            }
        }
        return "";
    }
    /**
     * Single-character form of getNumberType with the same class order, returning "" when the
     * character fits no class.
     */
    public static String getNumberType(char s){
        if(Numbers.indexOf(s) != -1){
            return "1";
        }else if(CNNumbers.indexOf(s) != -1){
            return "一";
        }
        else if(CircleNum.indexOf(s) != -1){
            return "①";
        }else if(RomaNum.indexOf(s) != -1){
            return "I";
        }else if(AlphaUpperChars.indexOf(s) != -1){
            return "A";
        }else if(AlphaLowerChars.indexOf(s) != -1){
            return "a";
        }
        return "";
    }

    /**
     * Derives the numbering pattern at the start of a heading, writing each numeral run as '%'
     * plus its getNumberType marker and keeping HEAD_CHARS separators: "（一）基本" gives "(%一)",
     * "12.营业" gives "%1", "A.说明" gives "%A". Scanning stops at the first character that is
     * neither, or when a numeral lacks a following separator.
     */
    public static String getListFormat(String text)
    {
       if (text == null) return "";

       StringBuilder ret = new StringBuilder();
       int len = text.length();
       for (int i = 0; i < len; i++)
       {
           char ch = text.charAt(i);
           if (CLRString.isWhitespace(ch)) continue;

           int head = HEAD_CHARS.indexOf(ch);
           if (head != -1)
           {
               if (ch == '（')
                   ch = '(';
               else if (ch == '）')
                   ch = ')';

               ret.append(ch);
               // After a separator, the rest of the text goes through DataFixer.fixDateValue, and
               // if DataFixer.isValiateDate accepts it, scanning stops there, leaving that date
               // out of the pattern.
               String s = DataFixer.fixDateValue(text.substring(i+1).trim());
               if(DataFixer.isValiateDate(s)){
            	   break;
               }
               continue;
           }

           String type = getNumberType(Character.toString(ch));
           if (type.length() == 0) break;

           boolean isEndParse = false;
           // A letter counts only when a separator follows it, or when it is the last character
           // and some pattern is already built.
           if ("A".equals(type))
           {
               if ((i == len - 1 && ret.length() == 0) || (i < len - 1 && HEAD_CHARS.indexOf(text.charAt(i+1)) == -1)) break;
           }
           else if ("1".equals(type) || "一".equals(type))
           {
               if (i == len - 1 && ret.length() == 0) break;

               int maxLen = 4;
               for (int j = i + 1; j < len && j < j + maxLen; j++)
               {
            	   
                   char chn = text.charAt(j);
                   if (HEAD_CHARS.indexOf(chn) != -1)
                   {
                       isEndParse = true;
                       break;
                   }
                   
                   if (!type.equals(getNumberType(Character.toString(chn)))) break; // end of for
                   
	           }
               
	            if(!isEndParse){
	           	 break;
	            }
           }
          
           
           // One marker per numeral run: a '%' as the second-to-last character means the previous
           // character already added a marker, so "12." yields "%1" rather than "%1%1".
           if(!(ret.length() >= 2 && ret.charAt(ret.length() -2) == '%')){
               ret.append("%").append(type);
           }
       }

       // Removes colons, '、', spaces and periods from anywhere in the pattern, not only its end,
       // so "1、" becomes "%1".
       for (int i = ret.length() - 1; i > -1; i--)
       {
           char ch = ret.charAt(i);
           if (ch == ':' || ch == '、' || ch == ' ' || ch == '.' || ch == '：' || ch == '．' || ch == ':')
           {
               ret.delete(i, i + 1);
           }
       }
     return ret.length() == 0 ? "" : ret.toString();
    }
    
    
    /**
     * Converts fullwidth parentheses to ASCII, returning the same instance when there were none;
     * text must not be null.
     */
    public static String nomalizeSign(String text)
    {
      StringBuilder sb = new StringBuilder(text);
      boolean updated = false;
      for (int i = 0; i < sb.length(); i++)
      {
        char ch = sb.charAt(i);
        if (ch == '（')
        {
          sb.setCharAt(i, '(');
          updated = true;
        }
        else if (ch == '）')
        {
          sb.setCharAt(i, ')');
          updated = true;
        }
      }
      if (updated)
        return sb.toString();
      return text;
    }     
    
    /**
     * Maps fullwidth parentheses, comma, colon and question mark, the ideographic full stop,
     * lenticular brackets and curly double quotes to ASCII, returning the input instance when
     * nothing changed.
     */
    public static String nomalizeSymbols(String text)
    {
      StringBuilder sb = new StringBuilder(text);
      boolean updated = false;
      for (int i = 0; i < sb.length(); i++)
      {
        char ch = sb.charAt(i);
        switch (ch)
        {
        case '（':
          sb.setCharAt(i, '(');
          updated = true;
          break;
        case '）':
          sb.setCharAt(i, ')');
          updated = true;
          break;
        case '，':
          sb.setCharAt(i, ',');
          updated = true;
          break;
        case '。':
          sb.setCharAt(i, '.');
          updated = true;
          break;
        case '【':
          sb.setCharAt(i, '[');
          updated = true;
          break;
        case '】':
          sb.setCharAt(i, ']');
          updated = true;
          break;
        case '：':
          sb.setCharAt(i, ':');
          updated = true;
          break;
        case '“':
            sb.setCharAt(i, '"');
            updated = true;
            break;
        case '”':
            sb.setCharAt(i, '"');
            updated = true;
            break;
        case '？':
            sb.setCharAt(i, '?');
            updated = true;
            break;
        default:
          break;
        }
      }
      if (updated)
        return sb.toString();
      return text;
    }   
    
    /**
     * Compares two numeric strings by value: equal strings (both null included) match directly,
     * null or empty counts as zero, and otherwise the Decimal.parse results are compared with
     * compareTo, which ignores scale, so "1.0" and "1.00" match when both parse. A null from
     * Decimal.parse makes the result false.
     */
    public static boolean isEqualNumber(String t1, String t2)
    {
        if (StringUtils.equals(t1, t2)) return true;
  
        BigDecimal val1 = t1 == null || t1.length() == 0 ? BigDecimal.ZERO : Decimal.parse(t1);
        BigDecimal val2 = t2 == null || t2.length() == 0 ? BigDecimal.ZERO : Decimal.parse(t2);
        if (val1 != null && val2 != null)
        {
            if (val1.compareTo(val2) == 0) return true;
        }
        return false;
    }    
}
