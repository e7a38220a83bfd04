/*
 * Records the outcome of one table operation: table name and comment, a free-form type, counts of
 * inserted, updated, within-tolerance and failed statements, and every SQL statement executed.
 * Statements build up in a lazily created buffer, joined by a separator. This lets one log collect
 * a series of SQL calls and return them as one string.
 */
package net.obsavex.xbrl.db.storage;

public class XdbSyncLog {
	
	public XdbSyncLog() {
		super();
	}

	public XdbSyncLog(String executeSql) {
		super();
		// Routed through setExecuteSql so the buffer is created lazily, the same way as in later
		// appends.
		setExecuteSql(executeSql);
	}
	
	public XdbSyncLog(String tableName, String executeSql) {
		super();
		this.tableName = tableName;
		setExecuteSql(executeSql);
	}
	private String tableName;		

	private String tableComment;
	private String type; //Alter , Create ,Insert,Update
	private int insertNum;	//insert sql number
	private int updateNum;	//update sql number
	
	private int noneNum;  //误差内的修改数据
	
	private int errorNum;	//exception sql number
	private StringBuffer executeSql;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getExecuteSql() {
		// A fresh log returns an empty string rather than null.
		if(executeSql==null) executeSql=new StringBuffer();
		return executeSql.toString();
	}
	public void setExecuteSql(String sql) {
		if(executeSql==null) executeSql=new StringBuffer();

		// Each later statement is appended after " ; ", so setExecuteSql("A") then
		// setExecuteSql("B") gives "A ; B".
		if(executeSql.length()>0) executeSql.append(" ; ");
		executeSql.append(sql);
	}
	public int getInsertNum() {
		return insertNum;
	}
	public void setInsertNum(int insertNum) {
		this.insertNum = insertNum;
	}
	public int getUpdateNum() {
		return updateNum;
	}
	public void setUpdateNum(int updateNum) {
		this.updateNum = updateNum;
	}
	public int getNoneNum() {
		return noneNum;
	}
	public void setNoneNum(int noneNum) {
		this.noneNum = noneNum;
	}
	public int getErrorNum() {
		return errorNum;
	}
	public void setErrorNum(int errorNum) {
		this.errorNum = errorNum;
	}
	public String getTableComment() {
		return tableComment;
	}
	public void setTableComment(String tableComment) {
		this.tableComment = tableComment;
	}
}
