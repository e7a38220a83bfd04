/*
 * Gathers error and progress messages from a table synchronisation. Results from sub-steps can be
 * folded into a parent through mergeFrom. The result renders as a CRLF-separated text report with
 * errors shown first.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.List;

public class XdbSyncResult {
	public XdbSyncResult(){}
	/**
	 * Appends the sub result's messages after this one's own, leaving sub unchanged, and returns
	 * this so merges can be chained.
	 */
	public XdbSyncResult mergeFrom(XdbSyncResult sub){
		this.errorMessages.addAll(sub.errorMessages);
		this.syncMessages.addAll(sub.syncMessages);
		return this;
	}
	
	private List<String> errorMessages = new ArrayList<String>();
	private List<String> syncMessages = new ArrayList<String>();
	public void addErrorMessage(String msg){
		this.errorMessages.add(msg);
	}
	public void addSyncMessage(String msg){
		this.syncMessages.add(msg);
	}
	public List<String> getSyncMessages(){
		return this.syncMessages;
	}
	public List<String> getErrorMessages(){
		return errorMessages;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		// The header is written only when there is at least one message, so an empty result prints
		// as an empty string.
		if(errorMessages.size()>0 || syncMessages.size()>0){
			builder.append("XDB SYNC TABLES ====").append("\r\n");
		}
		if(errorMessages.size()>0){
			builder.append("SYNC ERRORS:").append("\r\n");
			for(String s : errorMessages){
				builder.append(s).append("\r\n");
			}
			builder.append("==================").append("\r\n");
		}
		// Sync messages follow the error block without a header of their own.
		for(String s : syncMessages){
			builder.append(s).append("\r\n");
		}
		return builder.toString();
	}
}
