/*
 * Writes parsed XBRL report data into a MySQL schema over JDBC, on top of the shared XdbWriter
 * base. initConnection must run first: it opens mainConnection, records the current XdbContext and
 * probes which optional tables exist, and every later call uses that connection and state.
 * insertReportInfo finds or creates the XDB_REPORT_INFO row that yields the report id. The load,
 * delete and insert methods then move table rows by that id, with fixColValues repairing failed
 * inserts. saveLogXbrl2Db and afterLogSaved finish by writing the import log and its per-field
 * error items.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.CLRString;

/**
 * MySQL flavour of XdbWriter: getDBType reports "MYSQL" and getIdentifierMaxLen caps identifiers
 * at 100 characters.
 */
class MysqlXdbWriter extends XdbWriter {
	private static final Logger logger = LoggerFactory.getLogger(MysqlXdbWriter.class);
	
	@Override
	public String getDBType() { return "MYSQL"; }
	
	/**
	 * Resets the writer for a new context: any previous connection is closed before the new one is
	 * opened. The table-existence flags set here decide later whether the log and error-item
	 * writes run at all.
	 */
	@Override
	XdbWriter initConnection(XdbConnection setup, String rptType, XdbContext context)
			throws SQLException, ClassNotFoundException {
		this.currentContext = context;		
		if(this.mainConnection != null)
			this.mainConnection.close();
		this.connectionSetup = setup;
		this._autoCommit = setup.getTransactionLevel().isRowCommit();
		this.varcharLengthInByte = setup.isVarcharLengthInByte();
		this.varcharAutoScale = setup.getVarcharAutoScale();
		this.reportType = rptType;
		this.reportIdColumn = setup.getReportIdColumnName();
		// Loads the JDBC driver class named in the setup before DriverManager is asked for a
		// connection.
		Class.forName(setup.getDriverClass());
		this.mainConnection = DriverManager.getConnection(setup.getUrl(), setup.getUserName(), setup.getPassword());
		
		String productName = this.mainConnection.getMetaData().getDatabaseProductName();
		// The product-name check is case-insensitive; for an Oracle product the session date
		// format is set before any SQL runs.
		if(productName.toUpperCase().contains("ORACLE")) {
			Statement stmt = this.mainConnection.createStatement();
			try {
				stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
			}
			finally {
				stmt.close();
			}			 
		}
		// Auto-commit follows the row-commit transaction level, and commit and readValue later
		// depend on this flag.
		this.mainConnection.setAutoCommit(this._autoCommit);		
		
		initReportTypeHis();
		
		this.hasVarStockInfoTable = isTableExists("VAR_STOCK_INFO");
		this.hasVarStockReportInfoTable = isTableExists("VAR_STOCK_REPORT_INFO");
		this.hasPropertiesTable = isTableExists("xdb_properties");
				
		this.hasLogTable = this.isTableExists("LOG_XBRL2DB");
		this.hasLogErrorItemTable = this.isTableExists("LOG_XBRL2DB_ERROR_ITEM");
	
		initMeasureMap();
		this.loadProperties();
		initColumnInfo(setup);		
		return this;
	}
	
	/**
	 * Commits only when auto-commit is off; an SQLException is rethrown unchecked, so callers see
	 * a RuntimeException.
	 */
	@Override
	public void commit() {
		try {
			if(!this.mainConnection.getAutoCommit()) this.mainConnection.commit();
		} catch (SQLException e) { throw new RuntimeException(e); }
	}
	
	@Override
	protected String getXdbSchema() {
		if( this.currentContext != null) {
			if(this.currentContext.xdbSetup != null 
					&& !StringUtils.isEmpty(this.currentContext.xdbSetup.getXdbSchema()))
				return this.currentContext.xdbSetup.getXdbSchema();
			else if(this.currentContext.connection != null)
				return this.currentContext.connection.getXdbSchema();
		}
		return null;
	}
	
	//检查表是否存在
	@Override
	public boolean isTableExists(String tableName) {
		PreparedStatement pstmt = null;
		try {
			// A null name becomes "", which matches no table, so the method then returns false.
			tableName = (tableName == null) ? "" : tableName.toLowerCase();
			String schema = this.getXdbSchema();
			// With a schema, both name and schema must match. Without one, a table of that name in
			// any schema counts.
			if(schema != null && !StringUtils.isEmpty(schema)) {
				schema = schema.toLowerCase();
				pstmt = this.mainConnection.prepareStatement("SELECT count(1) from information_schema.TABLES "
						+ "WHERE lower(table_name) = ? AND lower(table_schema) = ?");
				pstmt.setString(1, tableName);
				pstmt.setString(2, schema);
			}
			else {
				pstmt = this.mainConnection.prepareStatement("SELECT count(1) from information_schema.TABLES "
						+ "WHERE lower(table_name) = ?");
				pstmt.setString(1, tableName);
			}
			ResultSet rs = pstmt.executeQuery();			
			try { if(rs.next()) return (rs.getInt(1) > 0);}
			finally { rs.close(); }
		} catch (SQLException e) { return false;
		} finally {
			if(pstmt != null) {
				try {	pstmt.close();	
				} catch (SQLException e) {	e.printStackTrace(); }
				}
		}
		return false;
	}
	
	@Override
	long insertReportInfo(XdbContext context) throws SQLException {
		Map<String, String> params = new HashMap<String, String>();
		// Both loaders fill one map; each entry is then stored in the context's report values
		// under an upper-cased key.
		this.loadVarStockInfo(context, params);
		this.loadVarStockReportInfo(context, params);
		if(params.size() > 0) {
			for(Map.Entry<String, String> entry : params.entrySet())
				context.putReportValue(entry.getKey().toUpperCase(), entry.getValue());
		}
		
		long reportId = this.findReportId(context);
		if(reportId != 0) return reportId;
		
		boolean useFileId = this.useFileIdLookup(context);
		
		PreparedStatement pstmt = null;
		try {
			// sql collects the column names and sb the matching placeholders, so both lists grow
			// together.
			StringBuilder sql = new StringBuilder();
			StringBuilder sb = new StringBuilder();
			sql.append("insert into XDB_REPORT_INFO(STOCK_CODE, REPORT_END_DATE, REPORT_TYPE, FILE_NAME");
			sb.append(" values(?,?,?,?");
			
			// Each optional column is appended under the same condition that later binds it, so
			// placeholders and indexes stay aligned. Example: with only FILE_ID and DATA_SOURCE
			// present, they bind at indexes 5 and 6.
			if(useFileId) {
				sql.append(", FILE_ID"); sb.append(",?"); }
			if(this.hasCompReportIdValue(context)) {
				sql.append(", COMP_REPORT_ID"); sb.append(",?"); }
			
			if(this.hasDetailCodeColumn && !StringUtils.isEmpty(context.getDetailCode())) {
					sql.append(", DETAIL_CODE"); sb.append(",?"); }
			if(this.hasDataSourceColumn && !StringUtils.isEmpty(context.getDataSource())) {
				sql.append(", DATA_SOURCE"); sb.append(",?"); }
			
			sql.append(")").append(sb.toString()).append(")");
			
			String strSQL = sql.toString();
			
			pstmt = this.mainConnection.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
			pstmt.setString(1, context.getStockIdentifier());
			pstmt.setDate(2, Date.valueOf(context.getReportEndDate()));
			pstmt.setString(3,  context.getReportType());
			pstmt.setString(4,  IOHelper.getFileName(context.xdbReport.getInstanceFileName()));
			
			int index = 4;
			if(useFileId) { index++; pstmt.setString(index, context.getFileId());}
			if(this.hasCompReportIdValue(context)) { index++; pstmt.setString(index, context.getCompReportId());}
			
			if(this.hasDetailCodeColumn && !StringUtils.isEmpty(context.getDetailCode())) {
				index++; pstmt.setString(index, context.getDetailCode());}
			if(this.hasDataSourceColumn && !StringUtils.isEmpty(context.getDataSource())) {
				index++; pstmt.setString(index, context.getDataSource());}
			
			pstmt.executeUpdate();
			// In manual-commit mode the header row is committed before the generated key is read.
			if(!this.isAutoCommit()) commit();
			
			ResultSet r = null;
			try {
				r = pstmt.getGeneratedKeys();
				if(r.next()) {
					reportId = r.getLong(1);
					// A generated key of 0 is not returned here; control falls through to the
					// lookup at the end.
					if(reportId != 0) {
						logger.info("report_id[N] = " + reportId);
						return reportId;
					}
				}
			}
			finally {	 if(r != null) r.close(); }
		} catch (SQLException e) {
			e.printStackTrace(); 
			// Even after a failed insert, manual-commit mode commits whatever is pending, and the
			// method then falls back to findReportId.
			if(!this._autoCommit) commit();
		}
		finally {			
			if(pstmt != null) pstmt.close();
			}
		// Reached when the insert failed or no usable key came back, so the report id is looked up
		// again.
		return this.findReportId(context);		
	}
	
	@Override
	Object readValue(ResultSet rs, int col, int colType) throws SQLException {
		if(!this.isAutoCommit()) {
			switch(colType) {
			case Types.BLOB: {
				Blob blob = rs.getBlob(col);
				// wasNull is checked after getBlob, so a SQL NULL yields null before the blob is
				// touched.
				if(rs.wasNull()) return null;
				// Blob positions are 1-based
				return blob.getBytes(1L, (int) blob.length());
			}
			case Types.CLOB: {
				Reader rd = rs.getCharacterStream(col);
				if(rd == null) return null;
				char[] cbuf = new char[1024];
				int len = 0;
		        StringBuilder sb = new StringBuilder();
		        try {
					// Reads the character stream in 1024-char chunks. A full chunk is appended
					// whole and a short one only up to len. An IOException ends reading, and
					// whatever text was gathered is returned.
					while ((len = rd.read(cbuf)) > 0) {
						if(len == 1024)
							sb.append(cbuf);
						else
							sb.append(cbuf, 0, len);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		        return sb.toString();
			}
			default: break;
			}
		}
		return rs.getString(col);
	}
	
	@Override
	public String getColumnType(ResultSetMetaData meta, int col) throws SQLException {
		StringBuilder sb = new StringBuilder(meta.getColumnTypeName(col));
		
		switch(meta.getColumnType(col)) {
		// Binary long columns are reported as LONGTEXT rather than under their own type name.
		case Types.LONGVARBINARY: return "LONGTEXT";
		
		case Types.CHAR:
		case Types.VARCHAR: {			
			int displaySize = meta.getColumnDisplaySize(col);
			int length = meta.getPrecision(col);
			// The length is appended only when the display size is non-zero, and it is taken from
			// the precision.
			if(displaySize != 0) 
				sb.append("(").append(length).append(")");
			break;}
		case Types.DECIMAL:
		case Types.NUMERIC: {
			int length = meta.getPrecision(col);
			int scale = meta.getScale(col);
			if(length != 0) 
				sb.append("(").append(length).append(",").append(scale).append(")");
			break;}
		// -1 is the JDBC LONGVARCHAR type code. The text type is chosen by display size; for
		// example, 300 is above 255 and at most 65535, so it gives "TEXT".
		case -1: {
			int displaySize = meta.getColumnDisplaySize(col);
			if(displaySize <= 255) return "TINYTEXT";
			if(displaySize <= 65535) return "TEXT";
			if(displaySize <= 16777215)
				return "MediumText";
			if(displaySize <= 4294967295L)
				return "LONGTEXT";
			return "TEXT";
			}
		default: break;
		}
		return sb.toString();
	}

	@Override
	void loadRecordsFromTable(long reportId, CacheTable cacheTable) throws SQLException {
		String[] colNames = null;
		int[] colTypes = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder("SELECT * FROM ");
			sb.append(cacheTable.getTableName());
			sb.append(" WHERE ").append(this.reportIdColumn).append(" = ?");
			pstmt = this.mainConnection .prepareStatement(sb.toString());
			pstmt.setLong(1, reportId);			
			rs = pstmt.executeQuery();
						
			ResultSetMetaData meta = rs.getMetaData();
			int colCount = meta.getColumnCount();
			colNames = new String[colCount];
			colTypes = new int[colCount];
			for(int i = 1; i <= colCount; i++) {
				// Column names are upper-cased so that cached fields match upper-cased names
				// elsewhere, such as the error column in fixColValues.
				colNames[i - 1] = meta.getColumnName(i).toUpperCase();
				colTypes[i - 1] = meta.getColumnType(i);
				this.addColumnType(cacheTable, colNames[i - 1], i, meta);
				
			}
			
			while(rs.next()) {
				CacheRecord cr = new CacheRecord();
				for(int i = 1; i <= colCount; i++) {
					CacheField field = new CacheField().setColumName(colNames[i - 1]).setValueType(colTypes[i - 1]);
					Object theValue = this.readValue(rs, i, colTypes[i - 1]);
					field.setValue(theValue);
					cr.addField(field); }
				cacheTable.getRows().add(cr);
			}
		} catch (SQLException e) {
			// The failure is recorded on the table, in the context results and in the log, then
			// rethrown to the caller.
			cacheTable.addMessage(e.getMessage());
			String msg = "TABLE: " + cacheTable.getTableName() + " REPORT_ID: " + reportId + " " + e.getMessage();
			currentContext.xdbResults.addError(msg);
			logger.error(msg);
			throw e;
		}
		finally {
			if(rs != null) { rs.close(); colNames = null; colTypes = null; }
			if(pstmt != null) pstmt.close();
		}
	}

	@Override
	void deleteTableRows(CacheTable cacheTable, TransactionLevel transactionLevel) throws SQLException {
		this.deleteRowsWithRetry(cacheTable, transactionLevel, 0);
	}
	
	private void deleteRowsWithRetry(CacheTable cacheTable, TransactionLevel transactionLevel, 
			int retryNumber) throws SQLException {
		// A null or Inherited level falls back to the writer's own transaction level, and
		// auto-commit is synced to it before deleting.
		if(transactionLevel == null || transactionLevel == TransactionLevel.Inherited) 
			transactionLevel = this.transactionLevel;
		this.syncAutoCommit(transactionLevel);
		
		PreparedStatement pstmt = null;
		try {
			int count = 0;
			String strSQL = this.getDeleteSQL(cacheTable);
			pstmt = this.mainConnection.prepareStatement( strSQL );
			// Only root records are deleted, each bound by its id as the single parameter of the
			// delete SQL. delCount is the number of batched rows, not the rows the database
			// reports as affected.
			for(CacheRecord row : cacheTable.getRows()) {
				if(!row.isRoot()) continue;
				pstmt.setLong(1, row.getId());				
				pstmt.addBatch();
				count++;
			}
			pstmt.executeBatch();	
			cacheTable.setDelCount(count);
		}
		catch (SQLException e) {
			// A lock wait timeout gets exactly one retry: the open transaction is rolled back
			// first, then the whole batch is rebuilt and re-run with retryNumber 1. A second
			// timeout, like any other error, is printed and passed on as a TransactionException.
			if(e.getMessage().contains("Lock wait timeout exceeded")) {
				// retry once after a lock wait timeout
				if(retryNumber == 0) {
					logger.info("Lock wait try delete time 2");
					if(!this._autoCommit) rollback();
					this.deleteRowsWithRetry(cacheTable, transactionLevel, 1);
					return;
				}				
			}
			e.printStackTrace();
			throw new TransactionException(transactionLevel, e);
		}
		finally {
			if(pstmt  != null) pstmt.close(); }
	}
	
	@Override
	public boolean isAutoCommit() {
		try {
			if(this.mainConnection != null && this.mainConnection.getAutoCommit()) return true;
			return false;
		} catch (SQLException e) {
			return this._autoCommit;
		}
	}
	
	@Override
	void insertRecords(CacheTable cacheTable, XdbRecordBuffer saveContext){
		PreparedStatement pstmt = null;
		CacheFieldMem currentField = null;
		CacheRecordMem currentRecord = null;
		this.syncAutoCommit(cacheTable.getTransactionLevel());
		try {
			pstmt = mainConnection.prepareStatement(saveContext.tableName, Statement.RETURN_GENERATED_KEYS);
			for(CacheRecordMem cr : saveContext.getRecordClones()) {
				currentRecord = cr;
				// prepareValues runs for every clone, including those this pass skips, before any
				// value is bound.
				currentRecord.prepareValues(this.getConnectionSetup());
				if(currentRecord.oldRecord == null && currentRecord.rowId == 0) {
					try {
						for(CacheField field : cr.getFields()) {
							currentField = (CacheFieldMem)field;
							setValue(pstmt, currentField.columnIndex, currentField, currentField.getColumn(), true);
						}		
						currentField = null;

						// keyIndex is zero-based and -1 means there is no report id column;
						// otherwise the report id goes to parameter keyIndex+1.
						if(saveContext.keyIndex != -1) {
							pstmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);							
						}
						boolean retry = false;
						// Up to four executions are attempted. A duplicate-primary-key error
						// re-runs the statement at once, and on the fourth attempt it is rethrown.
						// A lock wait timeout gets one retry after a 50 ms pause, and only on the
						// first attempt. Any other error is thrown at once.
						for(int i=0; i < 4; i++) {
							retry = false;
							try {
								pstmt.execute();
								this.fetchGeneratedKey(pstmt, cr);								
							} catch (SQLException ex) {
								String sqlError = ex.getMessage();
						        if(sqlError.startsWith("Duplicate") && sqlError.contains("PRIMARY")) {
						        	retry = true;
						        	if(i >= 3) throw ex;						        	
						        }
						        else if(!sqlError.contains("Lock wait timeout"))
						        	throw ex;
						        else {					          
					        	  if(i != 0) throw ex;
					        	  try { Thread.sleep(50); } catch (InterruptedException e) { }
					        	  retry = true;
					        	}
					        	
					        }
							if(!retry) break;
						}
						cacheTable.incrementInsCount();
					}
					catch(IllegalArgumentException iae) {
						// An IllegalArgumentException, such as a number or date that cannot be
						// parsed, is turned into an SQLException naming the value and the column's
						// expected type. That happens only if a field was being bound when it was
						// thrown.
						Exception ex = iae;
						if(currentField != null) {
							ex = new SQLException("数据格式错误：[" +  currentField.getValue() + "], " 
									+ "期望格式：" + currentField.getColumn().getDataType() );
						}
						fixInsert(pstmt, cr, cacheTable, saveContext, ex);
					}
					catch (SQLException ex) {
						logger.error("insertRows: " + cacheTable.getTableName(), ex);
						fixInsert(pstmt, cr, cacheTable, saveContext, ex);
					}
				}
			}
			// Tracing runs here only when no record is pending; otherwise it waits until the
			// second pass is done.
			if(!saveContext.hasPendingRecord() && this.currentContext.xdbSetup != null && this.currentContext.xdbSetup.isTraceWordCC())
				this.traceWordCC(cacheTable, saveContext);				
			
		} catch (SQLException e) {
			this.currentContext.xdbResults.addError(e.getMessage());			
		}
		finally {
			if(pstmt  != null)
				try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
		}
		// The second pass needs at least one pending record, which is a record with a rowId
		// already assigned.
		if(!saveContext.hasPendingRecord() )
			return;
		try {
			pstmt = mainConnection.prepareStatement(saveContext.alias);
			for(CacheRecordMem cr : saveContext.getRecordClones()) {
				currentRecord = cr;
				if(cr.oldRecord == null && cr.rowId != 0) {
					try {
						for(CacheField field : cr.getFields()) {
							currentField = (CacheFieldMem)field;
							setValue(pstmt, currentField.columnIndex, currentField, currentField.getColumn(), true);
						}		
						currentField = null;
						if(saveContext.keyIndex != -1) {
							pstmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
						}
						// The update-style SQL takes the row id as one extra parameter after all
						// columnCount column parameters.
						pstmt.setLong(saveContext.columnCount + 1, cr.rowId);
						pstmt.execute();
						System.out.println(pstmt.toString());
						this.fetchGeneratedKey(pstmt, cr);
						cacheTable.incrementInsCount();
					}
					catch(IllegalArgumentException iae) {
						Exception ex = iae;
						if(currentField != null) {
							ex = new SQLException("数据格式错误：[" +  currentField.getValue() + "], " 
									+ "期望格式：" + currentField.getColumn().getDataType() );
						}
						fixInsert(pstmt, cr, cacheTable, saveContext, ex);
					}
					catch (SQLException ex) {
						ex.printStackTrace();
						fixInsert(pstmt, cr, cacheTable, saveContext, ex);
					}
				}
			}
			if(this.currentContext.xdbSetup != null && this.currentContext.xdbSetup.isTraceWordCC())
				this.traceWordCC(cacheTable, saveContext);				
			
		} catch (SQLException e) {
			this.currentContext.xdbResults.addError(e.getMessage());
			e.printStackTrace();
		}
		finally {
			if(pstmt != null) {
				try {	pstmt.close();	} 
				catch (SQLException e) {	e.printStackTrace();	}
			}
		}
	}
	
	@Override
	void fetchGeneratedKey(PreparedStatement pstmt, CacheRecordMem row) {
		try {
			if(this.lastInsertIdMethod == null)
				this.lastInsertIdMethod = pstmt.getClass().getMethod("getLastInsertID");
			if(this.lastInsertIdMethod != null) {				
				Object r = lastInsertIdMethod.invoke(pstmt);
				if(r instanceof Long) row.setId((Long)r);
				else if(r != null) row.setId(Long.valueOf(r.toString()));
			}
		}
		catch(Exception e) {
			// A missing method or a failed call is only logged, and the row id is left as it was.
			logger.error("getNewInsertRowId", e);
		}
	}
	private Method lastInsertIdMethod;
	
	@Override
	protected boolean fixColValues(PreparedStatement pstmt, CacheRecordMem cr,
			CacheTable cacheTable, XdbRecordBuffer saveContext) {
		boolean result = true;
		this.syncAutoCommit(cacheTable.getTransactionLevel());
		String errorColumn = null;
		String sqlError = cr.hash2;
		// Messages containing both "numeric" and "character varying" are taken to quote the column
		// name in the first pair of double quotes.
		if(sqlError != null && sqlError.contains("numeric") && sqlError.contains("character varying")) {
			int i1 = sqlError.indexOf("\"");
			int i2 = sqlError.indexOf("\"", i1 + 1);
			if(i1 < i2)
				errorColumn = sqlError.substring(i1 + 1, i2).toUpperCase();
		}
		if(errorColumn == null && sqlError != null && sqlError.contains("Incorrect decimal value")) {
			// For "Incorrect decimal value" messages, the name is the first single-quoted text
			// after "for column". Example: "Incorrect decimal value: 'x' for column 'AMT' at row
			// 1" yields AMT.
			int i = sqlError.indexOf("for column");
			if(i != -1) {
				int i1 = sqlError.indexOf("'", i);
				int i2 = sqlError.indexOf("'", i1 + 1);
				if(i1 < i2)
					errorColumn = sqlError.substring(i1 + 1, i2).toUpperCase();
			}
		}
		
		for(CacheField field : cr.getFields()) {
			CacheFieldMem theField =  (CacheFieldMem)field;
			theField.convertValue(saveContext); //重新获取value
			if(errorColumn != null && errorColumn.equals(theField.getColumnName())) {
				theField.textValue = CacheField.BLANK_MARKER;
				theField.setValueType(Types.DECIMAL);
				theField.getColumn().setDataType("NUMBER"); //设为数字重新设置为空值
			}
			Object oldValue = theField.getCachedValue();
			try {
				setValue(pstmt, theField.columnIndex, theField, theField.getColumn(), false);
				// A field is recorded only when it had a real cached value, not null and not
				// NO_VALUE_MARKER, that differs from the newly bound value. The record link lets
				// afterLogSaved write its row id.
				if( oldValue != null 
						&& oldValue != theField.getValue() 
						&& oldValue != CacheField.NO_VALUE_MARKER
						&& (oldValue == null || oldValue != CacheField.NO_VALUE_MARKER)
						&& (!oldValue.equals(theField.getValue()))) {
					cacheTable.addField(theField);
					theField.record = cr;
				}
			} catch (SQLException e) {
				// A bind error on one field is printed and the loop moves on, so the remaining
				// fields are still bound.
				e.printStackTrace();
			}
		}		
		try {
			if(saveContext.keyIndex != -1) {
				pstmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);
			}
			pstmt.execute();
			this.fetchGeneratedKey(pstmt, cr);
		} catch (SQLException ex2) {
			logger.error("fixColValues " + cacheTable.getTableName(), ex2);
			result = false;
		}
		
		return result;
	}
	
	@Override
	public void setValue(PreparedStatement pstmt, int parameterIndex, ConfigColumn column, Object value)  throws SQLException {
		String strValue = (value == null) ? null : value.toString();
		if(strValue == null || strValue.length() == 0) 
			pstmt.setNull(parameterIndex, column.getType());
		else if(column.isDecimal()) {
			if(StringUtils.isEmpty(strValue))
				pstmt.setNull(parameterIndex, column.getType());
			else
				pstmt.setBigDecimal(parameterIndex, new BigDecimal(strValue)); }				
		else if(column.isClob()) {
			if(StringUtils.isEmpty(strValue))
				pstmt.setNull(parameterIndex, Types.CLOB);
			else
				pstmt.setCharacterStream(parameterIndex, new StringReader(strValue), strValue.length());  			
		}
		else if(column.isBlob()) {
			// For BLOB columns the value must be a byte array, and an empty array is bound as NULL
			// BINARY.
			byte[] b = (byte[])value;
			if(b == null || b.length == 0) 
				pstmt.setNull(parameterIndex, Types.BINARY);
			else {
				pstmt.setBinaryStream(parameterIndex, new FastByteArrayInputStream(b), b.length);  
			}
		}
		else if(column.isDate()) {
			// Text containing ':' must use Timestamp's yyyy-mm-dd hh:mm:ss form. Otherwise Date's
			// yyyy-[m]m-[d]d form is required. Both throw IllegalArgumentException on other text.
			if(strValue.contains(":"))
				pstmt.setTimestamp(parameterIndex, Timestamp.valueOf(strValue));
			else
				pstmt.setDate(parameterIndex, Date.valueOf(strValue) ); 
		}
		else {
			pstmt.setString(parameterIndex, strValue);
		}
	}
	
	@Override
	protected void setValue(PreparedStatement pstmt, int parameterIndex, 
			CacheFieldMem field, ConfigColumn column, boolean isNew) throws SQLException {
		String strValue = field.valueAsString();
		if(strValue != null) strValue = CLRString.normalizeWhitespace(strValue);
		if(strValue == null || strValue.length() == 0) 			
			pstmt.setNull(parameterIndex, column.getType());
		else if(column.isDecimal()) {
			if(StringUtils.isEmpty(strValue))
				pstmt.setNull(parameterIndex, column.getType());
			else
				pstmt.setBigDecimal(parameterIndex, new BigDecimal(strValue)); }				
		else if(column.isClob()) {
			if(StringUtils.isEmpty(strValue))
				pstmt.setNull(parameterIndex, Types.CLOB);
			else
				pstmt.setCharacterStream(parameterIndex, new StringReader(strValue), strValue.length());  			
		}
		else if(column.isBlob()) {
			byte[] b = field.getBytes2();
			if(b == null || b.length == 0)
				pstmt.setNull(parameterIndex, Types.BINARY);
			else {
				pstmt.setBinaryStream(parameterIndex, new FastByteArrayInputStream(b), b.length);  
			}
		}
		else if(column.isDate()) {
			if(strValue.contains(":"))
				pstmt.setTimestamp(parameterIndex, Timestamp.valueOf(strValue));
			else
				pstmt.setDate(parameterIndex, Date.valueOf(strValue) );
				
		}
		else {
			pstmt.setString(parameterIndex, strValue);
		}
	}
	
	@Override
	void traceWordCC(CacheTable cacheTable, XdbRecordBuffer saveContext){
		if(StringUtils.isEmpty(saveContext.tableComment)) 
			return;
		this.syncAutoCommit(cacheTable.getTransactionLevel());
		PreparedStatement pstmt = null;
		CacheFieldMem currentField = null;
		CacheRecordMem currentRecord = null;
		try {			
			// Only a dirty buffer with pending records and a non-empty cacheTable.alias clears old
			// traces. The batch takes the id of each record that has both a rowId and an id.
			if(saveContext.dirty && saveContext.hasPendingRecord() 
					&& !StringUtils.isEmpty(cacheTable.alias)) {
				//删除原有trace
				pstmt = mainConnection.prepareStatement(cacheTable.alias);
				int count = 0;
				for(CacheRecordMem cr : saveContext.getRecordClones()) {
					if(cr.rowId != 0 && cr.getId() != 0) {
						count++;
						pstmt.setLong(1, cr.getId());
						pstmt.addBatch();
					}
				}
				if(count > 0)
					pstmt.executeBatch();
				pstmt.close();
				}
			pstmt = mainConnection.prepareStatement(saveContext.tableComment);
			for(CacheRecordMem cr : saveContext.getRecordClones()) {
				currentRecord = cr;
				// Trace rows are written only for records with an id and no oldRecord. The record
				// id is bound after the columnCount column parameters, and a failure on one record
				// is printed and skipped.
				if(currentRecord.oldRecord == null && currentRecord.getId() != 0) {
					try {
						for(CacheField field : cr.getFields()) {
							currentField = (CacheFieldMem)field;
							setFieldValue(pstmt, currentField.columnIndex, currentField, currentField.getColumn(), true);
						}		
						currentField = null;
						if(saveContext.keyIndex != -1) {
							pstmt.setLong(saveContext.keyIndex + 1, saveContext.context.reportId);							
						}
						pstmt.setLong(saveContext.columnCount + 1, cr.getId());
						pstmt.execute();
					}
					catch (SQLException ex) {
						ex.printStackTrace();
					}
				}
			}						
			
		} catch (SQLException e) {
			this.currentContext.xdbResults.addError(e.getMessage());
			e.printStackTrace();
		}
		finally {
			if(pstmt  != null)
				try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
		}
	}
	
	@Override
	void saveLogXbrl2Db(long reportId, XdbContext context, XdbResults results) {
		if(!this.hasLogTable) return;
		String strSQL = "INSERT INTO LOG_XBRL2DB(report_id, stock_code , report_type, report_end_date, "
				+ "xbrl_file_name,WORD_FILE_NAME,WORD_FILE_ID, import_start_time, import_end_time, "
				+ "insert_rows, update_rows, delete_rows, error_count, table_count, log_text) "
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		try {
			pstmt = this.mainConnection.prepareStatement(strSQL);
			pstmt.setLong(1, reportId);
			pstmt.setString(2, context.getStockCode());
			pstmt.setString(3, context.getReportType());		
			pstmt.setString(4,  context.getReportEndDate());
			pstmt.setString(5,  IOHelper.getFileName(context.xdbReport.getInstanceFileName()));
			
			// The Word file name and id come from the report parameters and are bound as NULL when
			// absent. The id is parsed as a long.
			Object wordFileName = context.xdbReport.getParameters().get("WORD_FILE_NAME");
			if(wordFileName == null) 
				pstmt.setNull(6, Types.VARCHAR);
			else
				pstmt.setString(6,  wordFileName.toString());
			
			Object wordFileId = context.xdbReport.getParameters().get("WORD_FILE_ID");
			if(wordFileId == null) 
				pstmt.setNull(7, JDBCType.BIGINT.getVendorTypeNumber());
			else
				pstmt.setLong(7,  Long.valueOf(wordFileId.toString()));
			pstmt.setTimestamp(8, results.createTime);
			pstmt.setTimestamp(9, results.getFixTime());
			pstmt.setInt(10, results.getInsertCount());
			pstmt.setInt(11, results.getUpdateCount());
			pstmt.setInt(12, results.getDeleteCount());
			pstmt.setInt(13, results.getErrorRowCount());
			pstmt.setInt(14, results.getTableCount());			
			pstmt.setString(15, results.getTotalMessage());			
			pstmt.execute();

			// last_insert_id() on the same connection returns the log row's generated key. It is
			// stored as the trans id that afterLogSaved writes into every error item.
			pstmt2 = mainConnection.prepareStatement("SELECT last_insert_id()");
			ResultSet rs = pstmt2.executeQuery();
			try {
				if(rs.next()) results.setTransId( rs.getLong(1) );
			}
			finally { rs.close(); }			

		} catch (SQLException e) { e.printStackTrace(); }
		finally {
			if(pstmt  != null)
				try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
			if(pstmt2 != null)
				try { pstmt2.close(); } catch (SQLException e) { e.printStackTrace(); }
		}		
	}
	
	@Override
	void afterLogSaved(long reportId, XdbContext context, XdbResults results) {
		if(!this.hasLogErrorItemTable) return;
		String strSQL = "INSERT INTO LOG_XBRL2DB_ERROR_ITEM("
				+ "trans_id, report_id,table_name, row_id, column_name, xbrl_value, column_value, word_cc, error_text) "
				+ "VALUES(?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt = null;
		try {
			pstmt = this.mainConnection.prepareStatement(strSQL);
			for(CacheTable table : results.getTables()) {
				List<CacheField> list = table.getFields();
				if(list == null || list.size() == 0)
					continue;
				for(CacheField itemValue : list) {
					if(itemValue.record == null)
						continue;
					pstmt.setLong(1, results.getTransId());
					pstmt.setLong(2, reportId);			
					pstmt.setString(3, table.getTableName());
					pstmt.setLong(4, itemValue.record.getId());
					pstmt.setString(5, itemValue.getColumnName());
					// The XBRL value is the field's value, and the column value is its textValue.
					// Both are stored as text.
					pstmt.setString(6, ObjectUtils.toString(itemValue.getValue()));
					pstmt.setString(7, ObjectUtils.toString(itemValue.textValue));
					WordCC wcc = itemValue.category;
					if(wcc == null)
						pstmt.setNull(8, Types.OTHER);
					else
						pstmt.setObject(8,  wcc);
					
					// The error text is the same database message kept in hash2 that fixColValues
					// parsed.
					pstmt.setString(9, itemValue.record.hash2);
					pstmt.execute();
				}
			}			
		} catch (SQLException e) { e.printStackTrace(); }
		finally {
			if(pstmt  != null)
				try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); }
		}		
	}	
	
	@Override
	public int getIdentifierMaxLen() { return 100; }
}
