/*
 * Drives one named SQL savepoint on a connection. The begin method issues SAVEPOINT on a statement
 * it creates; commit then releases the savepoint or rollback returns to it. Either one closes and
 * clears the statement, so the next begin starts afresh. When savepoints are disabled every call
 * does nothing.
 */
package net.obsavex.xbrl.db.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PGSavePoint{
	private static final Logger logger = LoggerFactory.getLogger(PGSavePoint.class);
	private Connection connection; 
	private Statement statement; 
	private String createSql = "SAVEPOINT xdb_temp_savepoint";
	private String releaseSql = "RELEASE xdb_temp_savepoint";
	private String rollbackSql = "ROLLBACK TO xdb_temp_savepoint";
	private boolean savePointEnabled = true;
	
	public PGSavePoint(Connection conn){
		connection = conn;
		detectSupport();
	}
	
	// savepoints are skipped without a connection and for MySQL, Oracle and DM drivers
	private void detectSupport(){
		if(connection == null)
		{
			savePointEnabled = false;
			return ;
		}
		String clsName = connection.getClass().getName();
		if(clsName.contains("mysql") || clsName.contains("oracle")
				|| clsName.contains("dm")){
			savePointEnabled = false;
		return ;
		}
	}
	
	/**
	 * The name is appended to the SQL text as given, so it must be a valid savepoint identifier.
	 */
	public PGSavePoint(Connection conn,String stname){
		connection = conn;
		createSql = new StringBuilder("SAVEPOINT ").append(stname).toString();
		releaseSql = new StringBuilder("RELEASE ").append(stname).toString();
		rollbackSql = new StringBuilder("ROLLBACK TO ").append(stname).toString();
		detectSupport();
	}

	/**
	 * A statement is created only while auto-commit is off; with auto-commit on, or when checking
	 * it fails and is logged, no savepoint is set and commit and rollback then do nothing.
	 */
	public void begin() throws SQLException{
		if(!savePointEnabled)
			return;
		try{
			if (statement == null&& ! connection.getAutoCommit()) 
			{
				statement = connection.createStatement();
			} 
		}catch(SQLException e){
			logger.error(new StringBuilder("pg savepoint begin: ").append(e.getMessage()).toString());
		}
		if (statement != null)
			statement.execute(createSql);
	}

	/**
	 * A failing RELEASE propagates, but the statement is still closed and cleared.
	 */
	public void commit() throws SQLException{
		if(!savePointEnabled)
			return;
		if (statement != null) {
			try {
				statement.execute(releaseSql);
			} finally {
				try {
					statement.close();
				} catch (SQLException e) {
				} finally {
					statement = null;
				}
			}
		}
	}

	/**
	 * Never throws: a failing rollback is logged and the statement is still released.
	 */
	public void rollback(){
		if(!savePointEnabled)
			return;
		if (statement != null) {
			try {
				try {
					statement.execute(rollbackSql);
				} catch (SQLException e) {
					logger.error("rollback xdb_temp_savepoint:",e);
				}
			} finally {
				try {
					statement.close();
				} catch (SQLException e) {
				} finally {
					statement = null;
				}
			}
		}
	}

}
