/*
 * General-purpose log entry of type COMMON. The one-argument constructor defaults to ERROR level,
 * and both Jackson annotation families keep getType out of JSON.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CommonLog extends AbstractLog {
	@JsonIgnore
	@org.codehaus.jackson.annotate.JsonIgnore
	@Override
	public int getType() {
		return COMMON;
	}

	public CommonLog() {
		
	}
	
	public CommonLog(String msg){
		setLevel(ERROR);
		setMessage(msg);
	}
	
	public CommonLog(String msg, int level){
		setLevel(level);
		setMessage(msg);
	}
}
