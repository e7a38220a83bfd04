/*
 * Stores run logs as JSON files in the directory dir. The center itself, with its index list and
 * last session id, goes to index.json, and each session goes to a file named after its id. All
 * JSON goes through the shared static ObjectMapper, which omits null properties and is also used
 * by TemplateMeta and TemplateMetaCenter. Sessions are written by writeSession and read back as
 * ExcelActSession or TxtActSession, depending on the method called. getSessionLogBytes and
 * getTxtSessionLogBytes turn them into numbered plain-text reports. Because dir has a getter, it
 * is written into index.json along with the entries.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.txt.TxtActSession;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import system.io.IOHelper;

public class LogCenter {
	private List<LogIndex> indexes; 
	private String dir;
	private int lastSessionId;
	
	/**
	 * Configured once in the static block; if that setup fails the error is only printed, and null
	 * properties are then included.
	 */
	public static ObjectMapper objectMapping = new ObjectMapper();
	
	static {
		try {
			objectMapping.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		} catch (Throwable e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Returns null if the file cannot be read or parsed.
	 */
	public static LogCenter fromFile(File file){
		try {
			String json = IOHelper.toString(new FileInputStream(file)); 
			return LogCenter.objectMapping.readValue(json, LogCenter.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean saveToFile(){
		// The old index is deleted before writing, so if serialization or writing then fails, the
		// index file is gone and false is returned.
		File index = new File(dir + File.separator + "index.json");
		if (index.exists()){
			index.delete();
		}
		
		try {
			String indexJson = LogCenter.objectMapping.writeValueAsString(this);
			FileOutputStream fos = new FileOutputStream(index.getAbsolutePath());
			fos.write(indexJson.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public List<LogIndex> getIndexes() {
		return indexes;
	}

	public void addIndex(LogIndex index){
		if (index != null){
			if (indexes == null){
				indexes = new ArrayList<LogIndex>();
			}
			// New entries go to the front, so the list runs newest first; a null index is ignored.
			indexes.add(0, index);
		}
	}
	
	public void setIndexes(List<LogIndex> indexes) {
		this.indexes = indexes;
	}

	/**
	 * Serializes the session by its runtime class into dir/<sessionId>.json, replacing any earlier
	 * file with the same id; a null session gives false.
	 */
	public boolean writeSession(Session session){
		if (session == null){
			return false;
		}
		
		String sessionId = session.getSessionId();
		File sessionFile = new File(dir + File.separator + sessionId + ".json");
		if (sessionFile.exists()){
			sessionFile.delete();
		}
		
		try {
			String sessionJson = LogCenter.objectMapping.writeValueAsString(session);
			FileOutputStream fos = new FileOutputStream(sessionFile.getAbsolutePath());
			fos.write(sessionJson.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Always binds the file to ExcelActSession, whatever class wrote it. getTxtActSession reads
	 * the same file name as TxtActSession, so callers must pick the method that matches the
	 * session kind. A missing file, or any read or parse error, gives null.
	 */
	public Session getSession(String sessionId){
		File sessionFile = new File(dir + File.separator + sessionId + ".json");
		if (sessionFile.exists()){
			try {
				String sessionJson = IOHelper.toString(new FileInputStream(sessionFile)); 
				
				return LogCenter.objectMapping.readValue(sessionJson, ExcelActSession.class);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public Session getTxtActSession(String sessionId){
		File sessionFile = new File(dir + File.separator + sessionId + ".json");
		if (sessionFile.exists()){
			try {
				String sessionJson = IOHelper.toString(new FileInputStream(sessionFile)); 
				
				return LogCenter.objectMapping.readValue(sessionJson, TxtActSession.class);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Builds the summary line, then one numbered line per log. For example, a first WARNING log
	 * with message "x" becomes "1.  message:[ x ]", then a tab, "level:[ 警告 ]" and CRLF. Returns
	 * null when the session cannot be loaded.
	 */
	public byte[] getSessionLogBytes(String sessionId){
		byte[] bytes = null;
		
		Session session = this.getSession(sessionId);
		if (session != null){
			int i = 1;
			StringBuffer sb = new StringBuffer();
			try{ 
				if (session instanceof ExcelActSession){
					ExcelActSession excel = (ExcelActSession)session;
					sb.append(excel.getSummary()).append("\r\n");
					List<LogMessage> logs = excel.getLogs();
					if (logs != null && !logs.isEmpty()){
						for(LogMessage log:logs){
							sb.append(i++ + ". ").append(" message:[ " + log.getMessage() + " ]").append("\t").append("level:[ " + describeLevel(log.getLevel()) + " ]").append("\r\n");
						}
					}
				}
				// Encodes with the platform default charset, unlike the UTF-8 used for the JSON
				// files.
				bytes = sb.toString().getBytes();
			}catch (Exception e){
				System.out.println(e.getMessage());
			}finally {
				sb = null;
			}
			
		}
		
		return bytes;
	}
	

	
	/**
	 * Uses the same format as getSessionLogBytes, but loads the file as a TxtActSession.
	 */
	public byte[] getTxtSessionLogBytes(String sessionId){
		byte[] bytes = null;
		
		Session session = this.getTxtActSession(sessionId);
		if (session != null){
			int i = 1;
			StringBuffer sb = new StringBuffer();
			try{
				if (session instanceof TxtActSession){
					TxtActSession txt = (TxtActSession)session;
					sb.append(txt.getSummary()).append("\r\n");
					List<LogMessage> logs = txt.getLogs();
					if (logs != null && !logs.isEmpty()){
						for(LogMessage log:logs){
								sb.append(i++ + ". ").append(" message:[ " + log.getMessage() + " ]").append("\t").append("level:[ " + describeLevel(log.getLevel()) + " ]").append("\r\n");
						}
					}
				}
				bytes = sb.toString().getBytes();
			}catch (Exception e){
				System.out.println(e.getMessage());
			}finally {
				sb = null;
			}
			
		}
		
		return bytes;
	}

	/**
	 * Levels outside INFO to FATAL (0 to 3) give an empty label.
	 */
	private String describeLevel(int level) {
		String description = "";

		if (level == LogMessage.INFO) {
			description = "通过";
		} else if (LogMessage.WARNING == level) {
			description = "警告";
		} else if (LogMessage.ERROR == level) {
			description = "错误";
		} else if (LogMessage.FATAL == level) {
			description = "严重错误";
		}

		return description;
	}
	
	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getLastSessionId() {
		return lastSessionId;
	}

	public void setLastSessionId(int lastSessionId) {
		this.lastSessionId = lastSessionId;
	}
}
