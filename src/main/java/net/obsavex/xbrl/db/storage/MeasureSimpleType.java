/*
 * Holds one enumeration entry of a measure dictionary: a numeric value, its display text, that
 * text split into parts, and a description.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MeasureSimpleType {	
	private BigDecimal value;
	private String text;	
	private List<String> texts;	
	private String desc;
	
	public BigDecimal getValue() {
		return value;
	}
	public void setValue(BigDecimal value) {
		this.value = value;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
		// Splits on '|' with adjacent separators collapsed, so "a||b" gives ["a","b"]; text with
		// no parts, such as "|", keeps the previous list.
		String[] ss = StringUtils.split(text, '|');
		if(ss.length > 0){
			texts = new ArrayList<String>();
			for(String s : ss){
				if(!StringUtils.isEmpty(s))
					texts.add(s);
			}
		}
	}
	public List<String> getTexts() {		
		return texts;
	}
	public void setTexts(List<String> texts) {
		this.texts = texts;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

}
