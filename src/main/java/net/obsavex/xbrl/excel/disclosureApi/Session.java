/*
 * A log session as LogCenter stores it: the id names its JSON file, and the logs and summary feed
 * the text report.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.util.List;

public interface Session {
	String getSessionId();
	List<LogMessage> getLogs();
	String getSummary();
	
	void setSummary(String summary);
	
	void addSummary(String summary);
	
}
