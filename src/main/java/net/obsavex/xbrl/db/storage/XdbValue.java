/*
 * Base for values bound to a table column. Subclasses supply item access, text, column
 * configuration and row binding. The shared helpers here clean cell and fact text: they pull
 * amounts out of mixed text, strip bracketed notes and parentheses, and find dimension elements in
 * a context's segment or scenario. recordChange stores the first old and new value of each changed
 * fact in a concurrent map kept as a property on the fact's instance.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

public abstract class XdbValue implements Cloneable
{
    private static final Logger logger = LoggerFactory.getLogger(XdbValue.class);
    

    /**
     * Shallow copy through Object.clone; because the class implements Cloneable, the fallback of
     * returning this is not reached in practice.
     */
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return this;
        }
    }
    
    public static final String ObsavexNamespaceURI = "http://www.obsavex.net";
    //id属性。
    public final static IQName id = IQName.get(ObsavexNamespaceURI,"id");
    //tag属性。
    public final static IQName tag = IQName.get(ObsavexNamespaceURI,"tag");
    
    /**
     * Instance property key under which recordChange keeps its map of changed facts.
     */
    public final static String cacheChangedFacts = "_cache_changed_facts";
    
    List<Item> items;
    boolean isValueEmpty(){return false;}
    boolean isNullValue(){return false;}
    abstract Object getValueAt(final int index);
	public static void main(String[] args){
		// Traced: '7' is buffered, then '年' arrives with one buffered character, not four, so "7"
		// is flushed and the output is [7].
		System.out.println(parseAmounts("7年"));
	}
	/**
	 * 获取表格字段文本。
	 * @param index
	 * @return
	 */
	abstract String getTextAt(final int index);
	abstract WordCC getWordCc();
	/**
	 * Collects runs of digits, '.', '-' and ','. A '年' after exactly four buffered characters
	 * discards them as a year, and '月' or '日' discard whatever is buffered. Any other character
	 * flushes the run as a number, with commas removed. Runs that fail to parse are dropped
	 * silently. Example: "2023年5月收入1,200元" gives [1200].
	 */
	static List<BigDecimal> parseAmounts(final String s){
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		StringBuilder b = new StringBuilder();
		char ch;
		String v;
		for(int i =0; i<s.length();i++){
			ch = s.charAt(i);
			if((ch>='0' && ch<='9') || ch=='.' || ch=='-'|| ch==',')
				b.append(ch);
			else{
				if(ch=='年'){if(b.length()==4){b.setLength(0);continue;}}
				else if(ch=='月'|| ch=='日'){b.setLength(0);continue;}
				if(b.length()>0){
					v = (b.toString());
					v = StringUtils.replace(StringUtils.replace(v,",",""),",","");
					if(v.length()>0){
						try{
							result.add(BigDecimalConstants.valueOf(v));
						}catch(Throwable e1){
							
						}
						
					}
					b.setLength(0);
				}
			}
		}
		// A run still buffered at the end of the string is flushed the same way.
		if(b.length()>0){
			v = (b.toString());
			v = StringUtils.replace(StringUtils.replace(v,",",""),",","");
			if(v.length()>0){
				try{
					result.add(BigDecimalConstants.valueOf(v));
				}catch(Throwable e1){
					
				}
				
			}
			b.setLength(0);
		}
		return result;
	}
	
	BigDecimal maxOf(List<BigDecimal> amounts){
		// A null or empty list gives null. Ties keep the earliest element.
		if(amounts==null || amounts.size()==0) return null;
		BigDecimal max = null;
		for(BigDecimal amt : amounts){
			if(max==null){max=amt;continue;}
			if(amt.compareTo(max)>0){
				max=amt;
			}
		}
		return max;
	}
	
	BigDecimal minOf(List<BigDecimal> amounts){
		// Same contract as maxOf: null or empty gives null, and the earliest of equal minimums is
		// kept.
		if(amounts==null || amounts.size()==0) return null;
		BigDecimal min = null;
		for(BigDecimal amt : amounts){
			if(min==null || amt.compareTo(min)<0){
				min=amt;
			}
		}
		return min;
	}
	
	abstract ItemSequence getItems();

	public static final String Numbers = "1234567890";
	public static final String CNNumbers = "一二三四五六七八九十零";
	public static final String SBCNumbers = "１２３４５６７８９０";
	public static final String CircleNum = "①②③④⑤⑥⑦⑧⑨⑩";
	public static final String RomaNum = "IVX";
	public static final String[] RomaNums={"I","II","III","IV","V","VI","VII","VIII","IX","X","XI","XII"};
	public static final String AlphaUpperChars="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String AlphaLowerChars="abcdefghijklmnopqrstuvwxyz";
	/**
	 * Returns a representative character for the numbering family of cz, or "" for none. The
	 * checks run in order, so 'X' and 'V' report "I" rather than "A".
	 */
	public static String getNumberType(char cz){
		if(Numbers.indexOf(cz)!=-1) return "1";
		if(CNNumbers.indexOf(cz)!=-1) return "一";
		if(CircleNum.indexOf(cz)!=-1) return "①";
		if(RomaNum.indexOf(cz)!=-1) return "I";
		if(AlphaUpperChars.indexOf(cz)!=-1) return "A";
		if(AlphaLowerChars.indexOf(cz)!=-1) return "a";
		return "";
	}
	
	 final boolean isNumeric(final String s){
		// Null or empty counts as numeric. Only digits, '.', '-' and ',' are allowed, so text such
		// as "-,." also passes.
		if(StringUtils.isEmpty(s)) return true;
		char ch;
		for(int i =s.length()-1; i>-1;i--){
			ch = s.charAt(i);
			if((ch>='0' && ch<='9') || ch=='.' || ch=='-'|| ch==','){
				
			}else
				return false;
		}
		return true;
	}
	/**
	 * 移出括号部分。
	 * @param cellText
	 * @return
	 */
	final String stripParentheses(final String cellText){
		String result = cellText;
		if(cellText.contains("（")){
			result = StringUtils.replace(StringUtils.replace(result, "（", "("), "）", ")");
		}
		int start = result.indexOf("(");
		int end;
		while(start!=-1){
			end = result.indexOf(")",start+1);
			if(end>start){
				result=(new StringBuilder(result)).delete(start, end+1).toString();
				start = result.indexOf("(");
			}else
				break;
		}
		String t = result.trim();
		if(isNumeric(t)) return t;
		return cellText;
	}
	/**
	 * 获取事实的文本。比如去除（注i）(详见注i)等控制字符。
	 * @return
	 */
	String getFactText(final Fact fact){
		//如果是数值类型，则不处理。
		if(fact.getConcept()==null ||fact.getConcept().isSimpleNumeric())
			return fact.getInnerText();
		final String t = fact.getInnerText();
		if(t==null || t.length()==0) return t;
		final XbrlInstance instance = fact.getXbrlInstance();
		if(instance==null) return t;
		List<Footnote> notes = instance.getFootnotes(fact);
		if(notes==null || notes.size()==0) return t;
		if(!t.contains("注")) return t;//文本中不包含脚注，直接返回。
		
		//开始处理注释。
		
		String s = removeNoteText(t,fact);//" [注I-2]"
		// Changes are detected by reference, so a result counts only when a different, non-empty
		// String object comes back.
		if(s!=t && !StringUtils.isEmpty(s))
			return s;
		s = stripNoteText(t,false);
		if(s!=t && !StringUtils.isEmpty(s))
			return s;
		String rtext=null;
		// When neither strip changes the text, the inner texts of all footnotes whose language
		// starts with "zh" are joined with newlines and replace the fact text.
		for(Footnote fn : notes){
			if(fn.getLang()!=null && fn.getLang().startsWith("zh")){
				rtext = rtext==null ? fn.getInnerText(): (rtext+"\n"+fn.getInnerText());
			}
		}
		if(rtext!=null) return rtext;
		return t;
	}
	//验证是否为只读。
	boolean isReadOnly(){return false;};
	
	/**
	 * 是否以<开始。
	 * @param text
	 * @return
	 */
	boolean startsWithTag(String text){
		// A leading '<' answers true at once. Otherwise the scan starts at the second character,
		// skips whitespace and answers by the first non-whitespace character. A tail that is all
		// whitespace gives false.
		if(StringUtils.isEmpty(text)) return false;
		if(text.charAt(0)=='<') return true;
		int index=1;
		final int len = text.length();
		char ch;
		while(index<len){
			ch=text.charAt(index);
			if(CLRString.isWhitespace(ch)){
				index++;
				continue;
			}
			else if(ch=='<'){
				return true;
			} else
				return false;
		}
		return false;
	}
	
	abstract XdbValue withColumn(XdbRecord record, ConfigColumn column);
	
	abstract void collectNames(QName tagName,Set<XdbFilter> names); 
	abstract void collectRefs(QName tagName, Set<XdbFilter> refs); 
	abstract void bindRow(final XdbRecord record); 
	
	XdmElement findElement(final Context context,final QName tagName){
		// The segment is searched before the scenario. Null inputs or no match give null.
		if(context==null || tagName==null)
			return null;
		final Segment segment = context.getSegment();
		XdmElement ce;
		if(segment!=null){
			ce = segment.element(tagName);
			if(ce!=null) return ce;
		}
		final Scenario scenario=context.getScenario();
		if(scenario!=null){
			ce=scenario.element(tagName);
			if(ce!=null)
				return ce;
		}
		return null;
	}
	abstract ConfigColumn getColumnConfig();
	/**
	 * No-op by default; subclasses may override it.
	 */
	void applyResults(XdbResults results){
		
	}
	void applyFacts(Map<Fact,Object> factDatas,final ConfigColumn column){
		
	}
	
	public Fact getFirstFact() {
		return null;
	}
	
	/**
	 * 去掉（注i）[注i]。
	 * @param text
	 * @return
	 */
	private static String stripNoteText(final String text,final boolean onlyEnd){
		if(text==null) return null;
		int index = text.lastIndexOf("[注");
		if(index!=-1){
			int last = text.indexOf(']',index+1);
			if(last>index){
				String s1=text.substring(0,index);
				String s2=text.substring(last+1);
				if(s1.length()==0) return s2;
				else if(s2.length()==0) return s1;
				else return s1+s2;
			}
		}
		index = text.lastIndexOf("(注");
		if(index!=-1){
			int last = text.indexOf(')',index+1);
			if(last>index){
				String s1=text.substring(0,index);
				String s2=text.substring(last+1);
				if(s1.length()==0) return s2;
				else if(s2.length()==0) return s1;
				else return s1+s2;
			}
		}
		if(!onlyEnd){
			index=text.indexOf("详见");
			if(index!=-1) return text.substring(0,index);
			index=text.indexOf("见注");
			if(index!=-1) return text.substring(0, index);
			index=text.lastIndexOf("注");
			if(index!=-1) return text.substring(0, index);
		}
		return text;
	}
	
	/**
	 * 去除以[]或()结尾的脚注。
	 * @param text
	 * @return
	 */
	protected static String removeNoteText(final String text,final Fact fact){
		if(text==null || text.length()==0) return text;
		final String src = text;
		String result = CLRString.trim(text);
		try{
		
			//如果text等于( [注15] )
		result = stripNoteText(result,true);
		// Only when stripping left the same reference and the text is longer than three
		// characters: if it ends in a bracket whose tail from the matching opener is under six
		// characters and contains 注 or 见, that tail is cut off.
		if(result==src && result!=null && result.length()>3){
			char last = result.charAt(result.length()-1);
			char lastChar=0;
			switch(last){
			case ']':lastChar='[';break;
			case ')':lastChar='(';break;
			case '）':lastChar='（';break;
			}
			if(lastChar!=0){
				int index = result.lastIndexOf(lastChar);
				if(index!=-1){
					String subs =result.substring(index);
					if(subs.length()<6 && (subs.contains("注")|| subs.contains("见"))){
						result=result.substring(0, index);
					}
					
				}
			}
		}
		// Text that is "注" followed only by numbering characters, such as "注12" or "注" alone, is
		// treated as a bare note marker and becomes "".
		if(result!=null && result.startsWith("注")){
			String sub = result.substring(1);
			boolean num=true;
			for(char cn : sub.toCharArray()){
				if(XdbValue.getNumberType(cn).length()==0){
					num=false;
					break;
				}
			}
			if(num)
				return "";
		}
		return result;
		}catch (Throwable e) {
			// On failure the text reached so far is returned after logging.
			logger.error("remove footnote",e);
		}
		return result;
	}

    /**
     * 设置新值时记录之前原始值和新值。
     */
    void recordChange(Fact fact,String oldValue,String newValue){
    	if(fact==null) return;
    	XbrlInstance instance = fact.getXbrlInstance();
    	if(instance!=null){
    		if(StringUtils.equals(oldValue, newValue)) return;
    		ConcurrentHashMap<Fact, Pair<String, String>> changedFacts=null;
    		Object prop = instance.getProperty(cacheChangedFacts);
    		if(prop==null){
    			changedFacts=new ConcurrentHashMap();
    			instance.setProperty(cacheChangedFacts, changedFacts);
    		}else if(prop instanceof ConcurrentHashMap)
    			changedFacts=(ConcurrentHashMap)prop;
    		if(changedFacts==null) return;
    		Pair<String, String> oldV = changedFacts.get(fact);
    		if(oldV==null){//第一次设置时记录原值。
    			changedFacts.put(fact, new Pair(oldValue,newValue));
    		}
    	}
    }

}//class XdbValue
