/*
 * Common storage for log entries: message, time string and numeric level with their accessors;
 * each subclass supplies only getType.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public abstract class AbstractLog implements LogMessage {
	private String message;
	private String time;
	private int level;
	
	@Override
	public String getMessage() {
		return message;
	}
	@Override
	public void setMessage(String message) {
		this.message = message;
	}
	@Override
	public String getTime() {
		return time;
	}
	@Override
	public void setTime(String time) {
		this.time = time;
	}
	@Override
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

}
