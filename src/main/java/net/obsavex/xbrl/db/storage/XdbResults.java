/*
 * Collects the outcome of saving one report: a fail flag and fatal message, error and warning
 * lists fed by sendMessage according to severity, auto-clean messages, and per-table CacheTable
 * statistics. The count getters sum their statistic over the stored tables, and getFailMessage
 * merges the fatal message, errors and warnings into prefixed lines. writeLogFile and
 * getTotalMessage render the same text to a file or to a string. writeFixTo emits one line for
 * each table whose errors exceed its fixes. parseLogText rebuilds tables from such a text log, and
 * every table enters through addTable, which completes it first.
 */
package net.obsavex.xbrl.db.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang3.StringUtils;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.lang.CLRString;

/**
 * 报告保存的处理结果与日志
 * */
public class XdbResults {
	private boolean fail;
	// 遇到异常时的错误消息。
	private String failMessage;
	// 修正数据行的一些消息。
	private List<String> errors;
	private List<String> warnings;
	private List<String> autoCleanMessages;

	/**
	 * createTime is fixed at construction, while fixTime is set on the first getFixTime call so
	 * all later callers share one timestamp.
	 */
	final Timestamp createTime = new Timestamp(new Date().getTime());
	Timestamp fixTime;
	/**
	 * Starts as an empty list so the summing loops never meet null.
	 */
	private List<CacheTable> cacheTables = new ArrayList<CacheTable>();
	private long transId;

	private long reportId;
	private Set<Fact> savedFacts;

	private String testReport;

	private boolean emptyReport;
	
	private Set<String> codes;

	/**
	 * 日志是否已保存。
	 */
	private boolean logXbrl2DbSaved;

	/** 是否保存错误日志 **/
	private boolean saveErrorLog;
	
	public String getTestReport() {
		return testReport;
	}

	public void setTestReport(String testReport) {
		this.testReport = testReport;
	}

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public boolean isEmptyReport() {
		return emptyReport;
	}

	public void setEmptyReport(boolean emptyReport) {
		this.emptyReport = emptyReport;
	}

	Timestamp getFixTime() {
		if (fixTime == null)
			fixTime = new Timestamp(new Date().getTime());
		return fixTime;
	}

	void addTable(CacheTable table) {
		// complete() runs before the table is stored, so every listed table, including those
		// rebuilt by parseLogText, has been completed.
		table.complete();
		cacheTables.add(table);
	}

	List<CacheTable> getTables() {
		return cacheTables;
	}

	protected boolean isWarn() {
		//是否有警告
		if (this.warnings != null && warnings.size() > 0)
			return true;
		return false;
	}

	// 报告记录日志文件
	void writeLogFile(File databFile, File logFolder, boolean ok)
			throws IOException {
		String tmp = databFile.getName();
		// For a file "a.xml", a successful save with warnings writes "a.xml_WARN.log"; ok=false
		// always gives "_ERR", whatever the warnings.
		tmp += "_" + (ok ? (isWarn() ? "WARN" : "OK") : "ERR") + ".log";
		// FileOutputStream replaces an existing log of the same name.
		FileOutputStream fos = new FileOutputStream(new File(logFolder, tmp));
		try {
			String msg = this.getFailMessage();
			if (!StringUtils.isEmpty(msg))
				IOHelper.writeMessage(fos, msg);
			if (this.autoCleanMessages != null) {
				IOHelper.writeMessage(fos, "自动清洗：\r\n");
				for (String s : this.autoCleanMessages) {
					IOHelper.writeMessage(fos, s);
				}
				IOHelper.writeMessage(fos, "\r\n");
			}
			// The longest table name length is passed to every writeTo call as the common width.
			int maxLen = 0;
			for (CacheTable ct : cacheTables) {//display all table.
				if (maxLen < ct.getTableName().length()) {
					maxLen = ct.getTableName().length();
				}
			}
			for (CacheTable ct : cacheTables) {//display all table.
				ct.writeTo(fos, maxLen);
			}
		} finally {
			// The stream is closed even when a write throws; the IOException still reaches the
			// caller.
			fos.close();
		}
	}

	//获取整个process过程中的错误
	public String getTotalMessage() {
		// Builds the same text as writeLogFile, but in memory.
		FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
		try {
			String msg = this.getFailMessage();
			if (!StringUtils.isEmpty(msg))
				IOHelper.writeMessage(fos, msg);
			if (this.autoCleanMessages != null) {
				IOHelper.writeMessage(fos, "自动清洗：\r\n");
				for (String s : this.autoCleanMessages) {
					IOHelper.writeMessage(fos, s);
				}
				IOHelper.writeMessage(fos, "\r\n");
			}
			int maxLen = 0;
			for (CacheTable ct : cacheTables) {//display all table.
				if (maxLen < ct.getTableName().length()) {
					maxLen = ct.getTableName().length();
				}
			}
			for (CacheTable ct : cacheTables) {//display all table.
				ct.writeTo(fos, maxLen);
			}
		} finally {
			try {
				fos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return new String(fos.toByteArray());
	}
	
	/*
	 * 输入的字符串应该是形如：
	 * 10000C00032	DEL:8	ERR:0	FIX:0	NEW:77	INS:77	OLD:0	表代码：10000_610000-I
	 * 10000C00032	DEL:2	ERR:2	FIX:0	NEW:77	INS:75	OLD:0
	 * */
	public void parseLogText(String text) {
		// Splits on '\n' only. For "10000C00032 DEL:2 ERR:2 FIX:0 NEW:77 INS:75 OLD:0", the table
		// is named "10000C00032" and gets the counts del 2, err 2, fix 0, new 77, ins 75 and old
		// 0. It is kept because err is above 0, while a line with ERR:0 is discarded.
		String[] lines = StringUtils.split(text,'\n');
		for(String line : lines){
			// Lines are recognised only if they contain the substrings DEL, ERR and FIX.
			if(line.contains("DEL") && line.contains("ERR") && line.contains("FIX") ){
				line = line.trim().replace("\t", " ");
				String[] ps = StringUtils.split(line,' ');
				if(ps.length == 0)
					continue;;
				CacheTable ct = new CacheTable(ps[0],null);
				for(String kv : ps){
					String[] kvs = StringUtils.split(kv,':');
					// Tokens without exactly one ':' are skipped, including the first token (the
					// table name). A value that fails to parse becomes -1 and is ignored, and an
					// unknown key falls through the switch.
					if(kvs.length == 2){
						int tmp = system.lang.Int32.parse(kvs[1], -1);
						if(tmp != -1){
							switch(kvs[0]){
							case "DEL":
								ct.setDelCount(tmp);
								break;
							case "ERR":
								ct.setErrorCount(tmp);
								break;
							case "FIX":
								ct.setFixCount(tmp);
								break;
							case "NEW":
								ct.setNewCount(tmp);
								break;
							case "INS":
								ct.setInsertCount(tmp);
								break;
							case "OLD":
								ct.setOldCount(tmp);
								break;
							}
						}
					}
				}
				if(ct.getErrorCount() > 0)
					this.addTable(ct);
				
			}
		}
	}
	
	// 插入行数
	public int getInsertCount() {
		int i = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			i += ct.getInsertCount();
		}
		return i;
	}

	//数据库是否有改变
	public boolean isDbChanged(){
		// Any inserted, deleted or updated row counts as a change, and so does an empty report
		// even when every count is zero.
		if(getInsertCount() <= 0 && getDeleteCount() <= 0 && getUpdateCount() <= 0 && !this.emptyReport)
			return false;
		return true;
	}
	
	// 修改行数
	public int getUpdateCount() {
		int i = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			i += ct.getUpdateCount();
		}
		return i;
	}

	// 删除行数
	public int getDeleteCount() {
		int i = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			i += ct.getDeleteCount();
		}
		return i;
	}

	public int getErrorRowCount() {
		int i = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			i += ct.getErrorCount();
		}
		return i;
	}

	// 有效表
	public int getTableCount() {
		int i = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			// Counts only the tables whose isValid() is true.
			i += ct.isValid() ? 1 : 0;
		}
		return i;
	}

	public boolean isFail() {
		return fail;
	}

	public String getFailMessage() {
		// With no errors or warnings the raw failMessage is returned, possibly null. Otherwise
		// each entry becomes a "FATAL: ", "ERROR: " or "WARN: " line ended by
		// XbrlEnviroment.NewLine.
		if (this.errors == null && this.warnings == null)
			return this.failMessage;
		StringBuilder sb = new StringBuilder();
		if (this.failMessage != null) {
			sb.append("FATAL: ").append(this.failMessage)
					.append(XbrlEnviroment.NewLine);
		}
		if (this.errors != null) {
			for (String s : this.errors) {
				sb.append("ERROR: ").append(s).append(XbrlEnviroment.NewLine);
			}
		}
		if (this.warnings != null) {
			for (String s : this.warnings) {
				sb.append("WARN: ").append(s).append(XbrlEnviroment.NewLine);
			}
		}
		return sb.toString();
	}

	public boolean isFixed() {
		for (CacheTable ct : cacheTables) {
			// Any table with more errors than fixes makes the result unfixed; with no tables it is
			// fixed.
			if (ct.getErrorCount() > ct.getFixCount()) // ERROR > FIX
				return false;
		}
		return true;
	}

	public void sendMessage(String code, String message, MsgLevel severity) {
		// A non-empty code is recorded in the set whatever the severity, and duplicates collapse.
		if(!StringUtils.isEmpty(code)){
			if(this.codes == null)
				this.codes = new HashSet<String>();
			this.codes.add(code);
		}
		// A null severity becomes Info, which, like any level not listed below, records only the
		// code.
		if (severity == null)
			severity = MsgLevel.Info;
		switch (severity) {
		case Error:
		case Fatal:
			addError(message);
			break;
		case Warning:
		case Note:
			addWarning(message);
			break;
		default:
			break;
		}
	}

	void addError(String msg) {
		// Only a non-empty message is trimmed; null or empty messages are still stored as given.
		if (!StringUtils.isEmpty(msg))
			msg = msg.trim();
		if (errors == null) {
			errors = new ArrayList<String>();
		}
		// Any added error marks the result failed even though failMessage stays unset.
		fail = true;
		errors.add(msg);
	}

	void addMessage(String message) {
		if (autoCleanMessages == null)
			autoCleanMessages = new ArrayList<String>();
		// These messages are printed under their own header by writeLogFile and getTotalMessage.
		autoCleanMessages.add(message);
	}

	void addWarning(String msg) {
		if (warnings == null) {
			warnings = new ArrayList<String>();
		}
		warnings.add(msg);
	}

	public void setFailMessage(String failMessage) {
		// Marks the result failed even when the message is null.
		this.fail = true;
		this.failMessage = failMessage;
	}

	public long getTransId() {
		return transId;
	}

	public void setTransId(long transId) {
		this.transId = transId;
	}

	public boolean isLogXbrl2DbSaved() {
		return logXbrl2DbSaved;
	}

	public void setLogXbrl2DbSaved(boolean logXbrl2dbSaved) {
		logXbrl2DbSaved = logXbrl2dbSaved;
	}

	public Set<Fact> getSavedFacts() {
		return savedFacts;
	}

	public void setSavedFacts(Set<Fact> savedFacts) {
		this.savedFacts = savedFacts;
	}

	public void addSavedFact(Fact f) {
		// The set is created even when the fact is null, which is then not added.
		if (this.savedFacts == null)
			this.savedFacts = new HashSet<Fact>();
		if (f != null)
			this.savedFacts.add(f);
	}

	public boolean isSaveErrorLog() {
		return saveErrorLog;
	}

	public void setSaveErrorLog(boolean saveErrorLog) {
		this.saveErrorLog = saveErrorLog;
	}

	public boolean isEmptyFailMessage() {
		// Checks only the fatal message field, not the error or warning lists that getFailMessage
		// merges.
		return StringUtils.isBlank(this.failMessage);
	}

	/**
	 * 
	 * @param bos
	 * @param console
	 * @param totalLog 缓冲区，可在方法间复用
	 * @throws IOException
	 */
	public void writeFixTo(BufferedOutputStream bos, boolean console, StringBuilder totalLog) throws IOException {
		// The caller's buffer is cleared for each line, so its contents are overwritten; null gets
		// a local builder.
		if (totalLog == null)
			totalLog = new StringBuilder();
		int maxLen = 0;
		for (CacheTable ct : cacheTables) {// display all table.
			if (maxLen < ct.getTableName().length()) {
				maxLen = ct.getTableName().length();
			}
		}
		for (CacheTable ct : cacheTables) {// display all table.
			// With reportId 5 and transId 9, each table with unfixed errors writes "5 9 " plus its
			// appendTo text and a newline, encoded with CLRString.UTF8.
			if (ct.getErrorCount() > ct.getFixCount()) {
				totalLog.setLength(0);
				totalLog.append(getReportId()).append(" ");
				totalLog.append(getTransId()).append(" ");
				ct.appendTo(totalLog, maxLen);
				totalLog.append("\n");
				String s = totalLog.toString();
				bos.write(s.getBytes(CLRString.UTF8));
				// When console is true, the same line is also echoed to standard output as it is
				// written.
				if (console) // 控制台实时输出处理结果
					System.out.print(s);
			}
		}
	}
}
