/*
 * A log entry with a type, a severity level, message text and time text.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public interface LogMessage{

	// 公用日志
	public static final int COMMON = 0x00;
	// 根据数值数据 开关进行的级别校验类
	// 日志级别为普通类型 但是生成日志在consol面板中显示表格以便于统计和导出
	public static final int DATAPOINT = 0x01;
	
	// level
	public static final int INFO = 0x00;
	/**
	 * Level values overlap the type values above (0 and 1), so a number means a level only when it
	 * is read from getLevel.
	 */
	public static final int WARNING = 0x01;
	public static final int ERROR = 0x02;
	public static final int FATAL = 0x03;
	
	int getLevel();
	int getType();
	
	String getMessage();
	void setMessage(String message);
	
	String getTime();
	void setTime(String time);
}
