/*
 * Buffers the in-memory records of one table along with that table's configuration, column indexes
 * and write state. Records come in through addRecord, and SecurityUtil hands out copies of the
 * list. hasPendingRecord checks the list for a nonzero rowId. prepareBaseColumns pairs each
 * configured extra column with its base column and asks each record's base field to convert its
 * value against this buffer, which also supplies the varchar scale.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.db.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XdbRecordBuffer {
    private static final Logger logger = LoggerFactory.getLogger(XdbRecordBuffer.class);

	private XbrlDB database;
	String tableName;
	String tableComment;
	String schemaName;
	String ownerName;
	String alias;
	int keyIndex = -1;
	int valueIndex = -1;
	int labelIndex = -1;
	int idIndex = -1;
	int columnCount;
	int lastIndex = -1;
	ConfigTable table;
	XdbContext context;
	XdbWriter writer;
	/**
	 * 该表是否存在不为0的情况。
	 */
	boolean dirty;
	
	private List<CacheRecordMem> records = new ArrayList<CacheRecordMem>();
	
	
	/**
	 * 是否存在有事实的行。写入xml使用。
	 * 	ContextId，UnitId，Value等都不为空。
	 * @return
	 */
	boolean hasPendingRecord(){
		// Returns true at the first record with a nonzero rowId, so an empty buffer gives false.
		for(CacheRecordMem mf : records){
			if(mf.rowId!=0)
				return true;
		}
		return false;
	}
	
	List<CacheRecordMem> getRecordClones(){
		return SecurityUtil.getClones(records);
	}
	
	void addRecord(CacheRecordMem r){
		records.add(r);
	}
	
	
	XdbRecordBuffer(XbrlDB database) {
		this.database = database;
	}
	
	int getVarcharScale(){
		// With no database attached, the scale falls back to 1.
		return database==null ? 1 : database.getVarcharAutoScale();
	}

	/**
	 * 准备基础列（原始列）
	 */
	public void prepareBaseColumns() {
		try{
		if(table.extraColumns==null) return;
		if(records.isEmpty()) return;
		for(ConfigColumn col:table.extraColumns){
			// The base column's name is the extra column's name minus its last three characters,
			// so "AMOUNT_PL" maps to "AMOUNT". A name shorter than three characters throws here
			// and is caught below.
			ConfigColumn baseCol = table.getColumn(col.getColumnName().substring(0,col.getColumnName().length()-3));
			if(baseCol==null) continue;
			int position = baseCol.position;
			String columnName = baseCol.getColumnName();
			for(CacheRecordMem rm:records){
				CacheFieldMem bf=null;
				// The cached position is tried first. If the field there has another name, the
				// linear scan below finds it and stores the new index in baseCol.position, so
				// later records take the fast path.
				if(position!=-1 && position<rm.getFields().size()){
					CacheField f=rm.getFields().get(position);
					if(columnName.equals(f.getColumnName()))
						bf=(CacheFieldMem)f;
				}
				if(bf==null){
					int index = -1;
					for(CacheField cf : rm.getFields()){
						index++;
						if(columnName.equals(cf.getColumnName())){
							bf=(CacheFieldMem)cf;
							baseCol.position=index;
							break;
						}
					}
				}
				if(bf==null) continue;
				bf.convertValue(this);
			}
		}
		}catch(Throwable e){
			logger.error("prepare pl base col value",e);
		}
	}
}
