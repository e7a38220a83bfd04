/*
 * One entry of the LogCenter index, serialized into index.json: the session id that names the
 * session file, the time text, user, error count, role URIs and summary. JSON property names
 * follow the getters, so the count appears as erroCount.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public class LogIndex {

	private String sessionId;
	private String dateTime;
	private String userName;
	private int erroCount;
	private String[] roleURIs;
	private String summary;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getDateTime() {
		return dateTime;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getErroCount() {
		return erroCount;
	}
	public void setErroCount(int erroCount) {
		this.erroCount = erroCount;
	}
	public String[] getRoleURIs() {
		return roleURIs;
	}
	public void setRoleURIs(String[] roleURIs) {
		this.roleURIs = roleURIs;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
}
