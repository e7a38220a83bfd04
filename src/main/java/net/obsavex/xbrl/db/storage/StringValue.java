/*
 * Holds one fixed string as a row value. Index 0 returns the text and any other index returns
 * null. The same text is also exposed as a lazily built sequence of zero or one string items. A
 * column and row are bound only by reference, and the value reports itself as null and read-only
 * when its text is empty.
 */
package net.obsavex.xbrl.db.storage;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;

class StringValue extends XdbValue  {
	
	private String text;
	private ItemSequence items2;
	private WordCC category;
	@Override WordCC getWordCc() {
		return category;
	}
	@Override boolean isValueEmpty() {
		return (false);
	}
	/**
	 * Every instance reports a null value, whatever its text.
	 */
	@Override boolean isNullValue() {
		return (true);
	}
	@Override void collectNames(QName name, Set<XdbFilter> facts){
	}	
	String getStringAt(int index) {
		return getTextAt( index);
	}	
	/**
	 * When the inherited items are set, only a single-item sequence gives its string; any other
	 * size, or an evaluation error, gives "".
	 */
	@Override public String toString() {
		String s = "";
		if (this.items != null) {
			if ( this.items.size() == 1) {
				try {
					s =     this.items.get(0).getString();
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
				
			}
			return s;
		}
		return (this.text);
	}
	StringValue (String s) {
		this.text = s;
	}
	
	/**
	 * The sequence is built once. Null or empty text gives an empty sequence rather than one empty
	 * string.
	 */
	@Override    ItemSequence getItems() {
		if ( this.items2 == null) {
			ResultSequence rs = new ResultSequence();
			if( !StringUtils.isEmpty(this.text)) {
				rs.addItem( new SingleString(this.text));
			}
			this.items2=rs;
		}
		return this.items2;
	}

	private XdbRecord context;
	@Override void bindRow(XdbRecord r) {
		this.context=r;
		
	}
	private ConfigColumn column;
	@Override ConfigColumn getColumnConfig() {
		return column;
	}
	StringValue setColumn(ConfigColumn c) {
		this.column=c;
		return this;
	}
	@Override XdbValue withColumn(XdbRecord r, ConfigColumn c) {
		this.column=c;
		this.context=r;
		return this;
	}
	@Override public String getTextAt(int index) {
		switch(index) {
		default:return null;
		case 0:return this.text;
		}
		
	}	
	/**
	 * Empty or null text makes the value read-only.
	 */
	@Override boolean isReadOnly() {
		return StringUtils.isEmpty(this.text);
	}	
	@Override void collectRefs(QName name,Set<XdbFilter> itrs){
	}
	
	@Override  Object getValueAt(int index) {
		return Object.class.cast( getStringAt( index));
	}	
}
