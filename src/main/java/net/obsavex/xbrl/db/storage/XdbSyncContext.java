/*
 * Holds what is known about one table while it is synchronised: its name, comment and role URIs,
 * the columns it needs, the columns already cached from the database, the last extension column
 * id, and flags for extension columns, existence and creation.
 */
package net.obsavex.xbrl.db.storage;

import java.util.HashMap;
import java.util.Map;

public class XdbSyncContext {
	/**
	 * 表名。
	 */
	private String tableName;
	/**
	 * 表注释。
	 */
	private String tableComment;
	/**
	 * 使用该表的Url。
	 */
	private String roleURIs;
	
	Map<String, XdbSyncColumn> columns=new HashMap<String, XdbSyncColumn>();//Columns of current table.
	
	Map<String, XdbSyncColumn> cachedColumns;//Cached columns of database.
	
	/**
	 * 该表是否存在扩展列？
	 */
	boolean hasExtColumns;
	
	/**
	 * 上一个扩展列的Id。
	 */
	private int lastExtColumnId;
	
	/**
	 *存在。
	 */
	boolean exists;
	//已创建或已更新。
	boolean created;
	
	public int getLastExtColumnId() {
		return lastExtColumnId;
	}
	public void setLastExtColumnId(int lastExtColumnId) {
		this.lastExtColumnId = lastExtColumnId;
	}
	
	public Map<String, XdbSyncColumn> getColumns() {
		return columns;
	}


	/**
	 * Replaces the map reference itself. Later changes to the caller's map are seen here, and the
	 * map created at construction is dropped.
	 */
	public void setColumns(Map<String, XdbSyncColumn> columns) {
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableComment() {
		return tableComment;
	}

	public void setTableComment(String tableCaption) {
		this.tableComment = tableCaption;
	}

	public String getRoleURIs() {
		return roleURIs;
	}

	public void setRoleURIs(String roleURIs) {
		this.roleURIs = roleURIs;
	}
}
