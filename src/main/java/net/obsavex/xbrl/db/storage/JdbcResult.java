/*
 * Wraps a JDBC Statement and the ResultSet read from it so that both can be released together
 * through Closeable. Each setter closes the object it replaces, and close releases the rows before
 * the statement. Callers advance with next and read columns by index or by label. Labels resolve
 * through a map built lazily from the rows' metadata, and CLOB columns are read fully into
 * strings.
 */
package net.obsavex.xbrl.db.storage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class JdbcResult implements Closeable {
	private Statement statement;
	public ResultSet getRows() {
		return rows;
	}
	/**
	 * Any different ResultSet, including null, closes the current one first; passing the instance
	 * already held changes nothing, not even the label map.
	 */
	public void setRows(ResultSet rows) {
		if(this.rows != rows){
			if(this.rows != null)
				closeRows();
			columnIndexes = null;
		}
		this.rows = rows;
	}
	/**
	 * With close true both objects are closed and an IOException is only printed; with false both
	 * references are dropped without closing anything.
	 */
	public void clear(boolean close){
		if(close){
			try {
				this.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			rows = null;
			statement = null;
		}
	}
	public JdbcResult(){
		
	}
	
	public void setStatement(Statement stmt){
		if(statement != stmt){
			if(statement != null)
				closeStatement();
		}
		statement = stmt;
	}
	
	public JdbcResult(Statement stmt){
		this.statement = stmt;
	}
	
	public Statement getStatement(){
		return statement;
	}
	
	/**
	 * A failing close is ignored and leaves the field set, so a later close tries again.
	 */
	private void closeStatement(){
		if(statement != null){
			try {
				statement.close();
				statement = null;					
			} catch (SQLException e) {				
			}
		}
	}
	
	private void closeRows(){
		if(rows != null){
			try {
				rows.close();
				rows = null;
			} catch (SQLException e) {				
			}
		}
	}
	
	public void close() throws IOException {
		closeRows();
		closeStatement();
	}
	private ResultSet rows;
	
	public boolean next() throws SQLException{
		if(rows != null && rows.next()){
				return true;
		}
		return false;
	}
	
	/**
	 * The column type is fetched from metadata on every call. A CLOB is copied in 1024-char
	 * chunks, so a 2500-char value takes reads of 1024, 1024 and 452 before -1 ends the loop. The
	 * reader is closed and the CLOB freed on every path, and a null CLOB or an IOException falls
	 * through to the driver's getString.
	 */
	public String getString(int colIndex) throws SQLException{
		
		if (java.sql.Types.CLOB == rows.getMetaData().getColumnType(colIndex)) {
			Clob clob = rows.getClob(colIndex);
			if(clob != null){
				BufferedReader reader = new BufferedReader(clob.getCharacterStream());
				try {					
					StringBuilder builder = new StringBuilder();
					char[] cs = new char[1024];
					int len = reader.read(cs);
					while (len != -1) {
						builder.append(cs, 0, len);
						len = reader.read(cs);
					}
					return builder.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (IOException e) {						
						e.printStackTrace();
					}
					clob.free();
				}
				
			}
		}
		return rows.getString(colIndex);
	}
	
	public String getString(String name) throws SQLException{
		Integer integer = this.getColumnIndex(name);
		if(integer != null)
			return getString(integer.intValue());
		else
			return rows.getString(name);
	}
	/**
	 * Holds each label as given and in upper and lower case, mapped to its 1-based column index;
	 * with repeated labels the last column wins, so "id" in columns 1 and 3 maps to 3.
	 */
	private Map<String,Integer>columnIndexes;
	/**
	 * The label map is built lazily from the current ResultSet's metadata and is rebuilt after
	 * setRows swaps in another result.
	 */
	private Integer getColumnIndex(String s) throws SQLException{		
		if(columnIndexes == null){
			columnIndexes = new HashMap<String,Integer>();
			ResultSetMetaData rsm = null;
			rsm = rows.getMetaData();
			for(int i = 1; i <= rsm.getColumnCount(); i ++){
				String name = rsm.getColumnLabel(i);
				Integer ival = Integer.valueOf(i);
				columnIndexes.put(name, ival);
				columnIndexes.put(name.toUpperCase(), ival);
				columnIndexes.put(name.toLowerCase(), ival);				
			}			
		}
		return columnIndexes.get(s);
	}
	/**
	 * Returns null for SQL NULL by checking wasNull, where getInt gives the driver's 0.
	 */
	public Integer getInteger(String name) throws SQLException{
		Integer integer = this.getColumnIndex(name);
		if(integer != null){
			int i = rows.getInt(integer.intValue());
			if(rows.wasNull())
				return null;
			else
				return i;
		}
		else
			return rows.getInt(name);
	}
	public int getInt(String name) throws SQLException{
		Integer integer = this.getColumnIndex(name);
		if(integer != null){
			return rows.getInt(integer.intValue());
		}
		else
			return rows.getInt(name);
	}
	/**
	 * Builds the same label map inline, then also tries the upper-cased name, so "endDate" finds a
	 * column labelled "EndDate" through its "ENDDATE" key; the value is read with getString.
	 */
	public Object getObject(String name) throws SQLException{
		Integer integer = null;
		if(columnIndexes == null){
			columnIndexes = new HashMap<String,Integer>();
			ResultSetMetaData rsm = null;
			rsm = rows.getMetaData();
			for(int i = 1; i <= rsm.getColumnCount(); i ++){
				String s = rsm.getColumnLabel(i);	
				Integer ival = Integer.valueOf(i);
				columnIndexes.put(s, ival);
				columnIndexes.put(s.toUpperCase(), ival);
				columnIndexes.put(s.toLowerCase(), ival);				
			}			
		}
			integer = columnIndexes.get(name);
			if(integer == null)
				integer = columnIndexes.get(name.toUpperCase());
			if(integer != null)
				return rows.getString(integer.intValue());
			else
				return rows.getString(name);
	}
}
