/*
 * Collects the stored rows and the new rows of one database table, pairs each new row with a
 * stored row it can replace, and keeps counts and messages for a summary line. process runs the
 * pairing: assignRowNums first numbers the new rows, then a stored row matching a new row on its
 * compared values is linked both ways through parent and oldRecord, and when primary key columns
 * are set a still unmatched new row may take a stored row's id as rowId. Callers fill rows,
 * newRows, fields, primary keys and SYSDATE columns before process, and complete clears both row
 * lists afterwards.
 */
package net.obsavex.xbrl.db.storage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;
import system.lang.CLRString;
import system.xmlmind.util.ArrayUtil;

public class CacheTable
{
	private static  Logger logger = LoggerFactory.getLogger(CacheTable.class);

	/**
	 * The table name is already upper-cased by the constructor; the column name is upper-cased
	 * here before it reaches the connection.
	 */
	public void addColumnType(String columnName, String dbType)
	{
		connection.addColumnType(tableName, columnName.toUpperCase(), dbType);
	}

	/** 
	 初始化行号

	 @param columnName
	 @param initNum
	*/
	public void initRowNum(String columnName, int initNum)
	{
		// Each entry holds {initial number, last number issued}, with -1 meaning none issued yet;
		// the first registration of a column wins and later ones are ignored.
		if (rowNumMap == null)
		{
			rowNumMap = new HashMap<String, int[]>();
		}

		if (columnName != null && !rowNumMap.containsKey(columnName))
		{
			rowNumMap.put(columnName, new int[]{initNum, -1});
		}
	}

	/** 
	 获取下一个行号或参照行号

	 @param columnName
	 @param defaultNum
	 @return 
	*/
	public int getNextRowNum(String columnName, int defaultNum)
	{
		if (columnName == null)
		{
			return defaultNum;
		}

		int[] info = rowNumMap.get(columnName);
		if (info == null)
		{
			return defaultNum;
		}
		// Numbers continue only when the caller's default equals the registered initial number:
		// after initRowNum("LINE", 5), calls with 5 return 5, then 6, then 7. A different default
		// is logged and returned unchanged.
		if (info[0] == defaultNum)
		{
			if (info[1] == -1)
			{
				info[1] = defaultNum;
			}

			else
			{
				info[1] = (++info[1]);
			}

			return info[1];
		}
		logger.warn(tableName + "." + columnName + "配置了不同的行次：" + " #" + defaultNum + "~~ #" + info[0]);

		return defaultNum;
	}

	private String tableName;
	private List<CacheRecord> rows = new ArrayList<CacheRecord>();
	/**
	 * Rows built from the new data; rows holds the rows already stored in the table.
	 */
	private List<CacheRecordMem> newRows = new ArrayList<CacheRecordMem>();
	private int oldCount;
	private int newCount;
	private int delCount;
	private int updCount;
	private int insCount;
	private int errCount;
	private int fixCount;

	private List<String> messages;
	private TransactionLevel transactionLevel;

	/**
	 * Column name mapped to {initial number, last number issued}; created on the first initRowNum
	 * call.
	 */
	private Map<String, int[]> rowNumMap;

	private List<CacheField> fields;

	/**
	 * Upper-cased columns whose configured value is a SYSDATE expression; they are left out of row
	 * comparisons.
	 */
	private Set<String> sysDateColumns;

	private XdbConnection connection;

	/** 
	 主键列
	*/
	private List<String> primaryKeyColumns;

	String alias;

	List<CacheField> getFields()
	{
		return fields;
	}

	void addSysDateColumns(ConfigTable table)
	{
		if (table == null)
		{
			return;
		}
		for (ConfigColumn col : table.getColumns())
		{
			// Only these three cell values mark a column; names are upper-cased before they are
			// kept.
			if ("SYSDATE".equals(col.cellValue) || "TRUNC(SYSDATE)".equals(col.cellValue) || "$SYSDATE".equals(col.cellValue))
			{
				String name = col.getColumnName().toUpperCase();
				if (sysDateColumns == null)
				{
					sysDateColumns = new HashSet<String>();
				}
				sysDateColumns.add(name);
			}
		}
	}

	void addField(CacheField value)
	{
		if (fields == null)
		{
			fields = new ArrayList<CacheField>();
		}
		fields.add(value);
	}

	void writeTo(OutputStream stream, int wordSpace)
	{
		StringBuilder builder = new StringBuilder();
		// A zero width falls back to 32, and names longer than the width are not cut. Each stored
		// message then goes out as its own write after the counts line.
		builder.append(StringUtils.rightPad(tableName, wordSpace == 0 ? 32 : wordSpace, ' '));
		builder.append("\tOLD:").append(Integer.toString(oldCount));
		builder.append("\tNEW:").append(Integer.toString(newCount));
		builder.append("\tDEL:").append(Integer.toString(delCount));
		builder.append("\tINS:").append(Integer.toString(insCount));
		builder.append("\tERR:").append(Integer.toString(errCount));
		builder.append("\tFIX:").append(Integer.toString(fixCount));

		IOHelper.writeMessage(stream, builder.toString());
		builder.setLength(0);

		if (messages != null)
		{
			for (String msg : messages)
			{
				IOHelper.writeMessage(stream, msg);
			}
		}
	}

	/** 
	 *附加表摘要信息到文本缓冲器
	 * @param buffer
	 * @param wordSpace 显示表名时的占位宽度
	*/
	void appendTo(StringBuilder buffer, int wordSpace)
	{
		buffer.append(StringUtils.rightPad(tableName, wordSpace == 0 ? 32 : wordSpace, ' '));
		buffer.append("\tOLD:").append(Integer.toString(oldCount));
		buffer.append("\tNEW:").append(Integer.toString(newCount));
		buffer.append("\tDEL:").append(Integer.toString(delCount));
		buffer.append("\tINS:").append(Integer.toString(insCount));
		buffer.append("\tERR:").append(Integer.toString(errCount));
		buffer.append("\tFIX:").append(Integer.toString(fixCount));
	}

	String getColumnType(String column)
	{
		return connection.getColumnType(getTableName(), column);
	}

	/** 
	 *添加表的执行消息
	 
	 @param message
	*/
	void addMessage(String message)
	{
		if (messages == null)
		{
			messages = new ArrayList<String>();
		}

		messages.add(message);
	}

	/**
	 * Only the row lists are cleared; counts and messages remain for writeTo and appendTo.
	 */
	void complete()
	{
		rows.clear();
		newRows.clear();
	}

	String getTableName()
	{
		return tableName;
	}

	public CacheTable(String table, XdbConnection connection)
	{
		this.connection = connection;
		// Table names are kept upper-cased and trimmed, so every lookup through the connection
		// uses that form.
		this.tableName = CLRString.trim(table.toUpperCase());
	}

	public List<CacheRecord> getRows()
	{
		return rows;
	}

	public List<CacheRecordMem> getNewRows()
	{
		return newRows;
	}

	private void assignRowNums()
	{
		if (newRows.size() == 0)
		{
			return;
		}

		String field;
		// For each registered column, new rows whose value equals the string form of the initial
		// number get consecutive numbers: with initial 1 and three such rows, they become 1, 2 and
		// 3 in list order.
		if (rowNumMap != null && !rowNumMap.isEmpty())
		{
			for (Map.Entry<String, int[]> item : rowNumMap.entrySet())
			{
				field = item.getKey();
				final int sequence = item.getValue()[0];
				String compareValue = Integer.toString(sequence);
				final int total = newRows.size();
				for (int i = 0; i < total; i++)
				{
					CacheRecordMem row = newRows.get(i);
					CacheFieldMem field2 = row.findField(field);
					if (field2 != null && compareValue.equals(field2.getValue()))
					{
						field2.setValue(getNextRowNum(field, sequence));
					}
				}
			}
		}

		// 按新行顺序设置行次列的序号
		CacheFieldMem keyField = newRows.get(0).findKeyField();
		// The row-number column is taken from the first new row; each row then gets its list
		// position plus one on that column name, and a row without it is left unchanged.
		if (keyField == null)
		{
			return;
		}
		String name = keyField.getColumnName();
		final int total = newRows.size();
		for (int i = 0; i < total; i++)
		{
			CacheRecordMem row = newRows.get(i);
			row.setFieldOrder(name, i + 1);
		}
	}

	/** 
	 *设置表主键列

	 @param columns
	*/
	void addPrimaryKeys(List<String> columns)
	{
		if (columns != null)
		{
			for (String colName : columns)
			{
				addPrimaryKeyColumn(colName);
			}
		}
	}

	/**
	 * Empty names and names already present are ignored; the duplicate check is case-sensitive.
	 */
	void addPrimaryKeyColumn(String col)
	{
		if (StringUtils.isEmpty(col))
		{
			return;
		}

		if (primaryKeyColumns == null)
		{
			primaryKeyColumns = new ArrayList<String>();
		}

		if (!primaryKeyColumns.contains(col))
		{
			primaryKeyColumns.add(col);
		}
	}

	boolean hasPrimaryKey()
	{
		if (primaryKeyColumns != null && primaryKeyColumns.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Hash-based pairing, reached only when there are more than ten new rows, so newRows is never
	 * empty here.
	 */
	private void matchRows()
	{
		String reportIdName = connection == null ? "REPORT_ID" : connection.getReportIdColumnName();

		boolean matchKey;
		if (this.primaryKeyColumns == null || this.primaryKeyColumns.size() <= 0)
		{
			matchKey = false;
		}
		else
		{
			matchKey = true;
		}

		// Set when a new row stays without a stored match after the hash pass; the primary key
		// pass runs only when it is set.
		boolean has1counter1 = false;

		// Compared columns come from the first new row's field names, minus the SYSDATE columns.
		Collection<String> compareCols = newRows.get(0).getFieldNames();
		// 不比较下述字段
		if (sysDateColumns != null)
		{
			Set<String> cols = new HashSet<String>(compareCols);
			for (String col : sysDateColumns)
			{
				cols.remove(col);
			}
			compareCols = cols;
		}
		
		// Stored rows with equal hashes share one map entry: its value is a single record, then an
		// array that grows as more stored rows collide.
		Map<CacheRecord, Object> rowMap = new HashMap<CacheRecord, Object>();
		for (CacheRecord oldRow : rows)
		{
			oldRow.hashOnly = true;
			oldRow.calcHash(compareCols,reportIdName);
			Object tag = rowMap.get(oldRow);
			if (tag == null)
			{
				rowMap.put(oldRow, oldRow);
			}
			else if (tag instanceof CacheRecord)
			{
				rowMap.put(oldRow, new CacheRecord[] {(CacheRecord)tag, oldRow});
			}
			else
			{
				CacheRecord[] chain = (CacheRecord[]) tag;
				chain = ArrayUtil.append(chain, oldRow, CacheRecord.class);
				rowMap.put(oldRow, chain);
			}
		}

        //首先通过哈希配对
        for (CacheRecordMem newRow : newRows)
        {
            if (newRow.oldRecord != null)
            {
                continue;
            }

            newRow.hashOnly = true;
            newRow.calcHash(compareCols,reportIdName);

            Object oldRecordInfo;
            oldRecordInfo = rowMap.get(newRow);
            if (oldRecordInfo instanceof CacheRecord)
            {
                CacheRecord oldRow = (CacheRecord) oldRecordInfo;
                // A hash hit still has to pass equalsExcept, and a stored row already claimed by
                // another new row is passed over.
                if (oldRow.parent != null)
                {
                    continue;
                }

                if (oldRow.equalsExcept(newRow,reportIdName, sysDateColumns))
                {
                    oldRow.parent = newRow;
                    newRow.oldRecord = oldRow;
                }
                else
                {
                    has1counter1 = true;
                }
            }
            else if (oldRecordInfo == null)
            {
                has1counter1 = true;
            }
            else
            {
                // In a collision bucket the first unclaimed stored row that equalsExcept accepts
                // is taken; if none is, the new row counts as unmatched.
                for (CacheRecord oldRow : (CacheRecord[]) oldRecordInfo)
                {
                    if (oldRow.parent != null)
                    {
                        continue;
                    }

                    if (oldRow.equalsExcept(newRow,reportIdName, sysDateColumns))
                    {
                        oldRow.parent = newRow;
                        newRow.oldRecord = oldRow;
                        break;
                    }
                }
                has1counter1 = has1counter1 || newRow.oldRecord == null;
            }
        }

		if (matchKey && has1counter1) //以主键模式匹配
		{
			// The second pass rebuilds the buckets from unclaimed stored rows only, this time
			// keyed by the primary key hash.
			rowMap.clear();
			for (CacheRecord oldRow : rows)
			{
				if (oldRow.parent != null)
				{
					continue;
				}

				oldRow.calcPrimayKeyHash(primaryKeyColumns);
				Object tag = rowMap.get(oldRow);

				if (tag == null)
				{
					rowMap.put(oldRow, oldRow);
				}
				else if (tag instanceof CacheRecord)
				{
					rowMap.put(oldRow, new CacheRecord[] {(CacheRecord)tag, oldRow});
				}
				else
				{
					CacheRecord[] chain = (CacheRecord[]) tag;
					chain = ArrayUtil.append(chain, oldRow, CacheRecord.class);
					rowMap.put(oldRow, chain);
				}
			}

	        //匹配主键
	        for (CacheRecordMem newRow : newRows)
	        {
	            if (newRow.oldRecord != null)
	            {
	                continue;
	            }

	            newRow.calcPrimayKeyHash(primaryKeyColumns);

	            Object oldRecordInfo;
	            oldRecordInfo = rowMap.get(newRow);
	            if (oldRecordInfo == null)
	            {
	                continue;
	            }
	            else if (oldRecordInfo instanceof CacheRecord)
	            {
	                CacheRecord oldRow = (CacheRecord) oldRecordInfo;
	                if (oldRow.parent != null)
	                {
	                    continue;
	                }

	                // A key match only copies the stored id into rowId; parent and oldRecord stay
	                // null, so the stored row still counts as unmatched and the new row still
	                // counts as new.
	                if (oldRow.equalsOn(newRow, primaryKeyColumns))
	                {
	                    newRow.rowId = oldRow.getId();
	                }
	            }
	            else
	            {
	                for (CacheRecord oldRow : (CacheRecord[]) oldRecordInfo)
	                {
	                    if (oldRow.parent != null)
	                    {
	                        continue;
	                    }

	                    if (oldRow.equalsOn(newRow, primaryKeyColumns))
	                    {
	                        newRow.rowId = oldRow.getId();
	                        break;
	                    }
	                }
	            }
	        }
		}

        for(CacheRecord item: rows)
        {
            item.hashOnly = false;
        }
        for(CacheRecord item: newRows)
        {
            item.hashOnly = false;
        }
    }

	/** 
	 *处理表数据
	*/
	public void process()
	{
		// Stored rows are sorted by their natural order only when some stayed unpaired; when each
		// was paired the order is left as loaded.
		linkRecords();
		if (hasUnmatchedRows())
		{
			Collections.sort(rows);
		}
	}

	private void linkRecords()
	{
		// ERD_ 开头的表不做匹配
		if (tableName.startsWith("ERD_"))
		{
			// oldCount and newCount are not set on this path, and no row numbers are assigned.
			return;
		}

		String reportIdName = connection == null ? "REPORT_ID" : connection.getReportIdColumnName();

		oldCount = rows.size();
		newCount = newRows.size();

		// 给新数据设置行次
		assignRowNums();

		// Row numbers are assigned before this exit, so new rows are numbered even when there are
		// no stored rows to match.
		if (rows.size() == 0)
		{
			return;
		}

		// 优化1：如果只有一行旧的，一行新的，则直接取旧行的主键
		if (connection != null && connection.isReuseSingleRowId() && rows.size() == 1 && newRows.size() == 1)
		{
			// The id is reused without linking, so oldRecord and parent stay null on this path.
			long rowid = rows.get(0).getId();
			newRows.get(0).rowId = rowid;
			return;
		}

		boolean matchKey;
		if (this.primaryKeyColumns == null || this.primaryKeyColumns.size() <= 0)
		{
			matchKey = false;
		}
		else
		{
			matchKey = true;
		}

		// 较少的新行数量：不使用哈希链，直接循环比较匹配
		if (newRows.size() <= 10)
		{
			// Each new row takes the first unclaimed stored row that equalsExcept accepts; failing
			// that, and with primary keys set, it takes the id of the first unclaimed stored row
			// with equal key columns. This costs new rows times stored rows comparisons.
			for (CacheRecordMem newRow : newRows)
			{
				if (newRow.oldRecord != null)
				{
					continue;
				}

				for (CacheRecord oldRow : rows)
				{
					if (oldRow.parent != null)
					{
						continue;
					}

					if (oldRow.equalsExcept(newRow,reportIdName, sysDateColumns))
					{
						oldRow.parent = newRow;
						newRow.oldRecord = oldRow;
						break;
					}
				}

				if (matchKey && newRow.oldRecord == null)
				{
					for (CacheRecord oldRow : rows)
					{
						if (oldRow.parent != null)
						{
							continue;
						}

						if (oldRow.equalsOn(newRow, primaryKeyColumns))
						{
							newRow.rowId = oldRow.getId();
							break;
						}
					}
				}
			}
			return;
		}

		matchRows();
	}

	/**
	 * 已加载的数据行是否有未匹配的
	 * 
	 * @return
	 */
	boolean hasUnmatchedRows()
	{
		if (rows.size() == 0)
		{
			return false;
		}

		for (CacheRecord row : rows)
		{
			if (row.parent == null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 新录入的数据是否有未匹配的
	 * 
	 * @return
	 */
	boolean hasNewRows()
	{
		// Rows that received only a rowId from a key match still count as new here, since their
		// oldRecord stays null.
		if (newRows.size() == 0)
		{
			return false;
		}

		for (CacheRecordMem row : newRows)
		{
			if (row.oldRecord == null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 表（非报表）旧记录数
	 */
	void setOldCount(int value)
	{
		oldCount = value;
	}

	/**
	 * 表（非报表）新数据记录数
	 */
	int getNewCount()
	{
		return newCount;
	}

	void setNewCount(int value)
	{
		newCount = value;
	}

	/**
	 * 删除的旧记录行数
	 */
	int getDeleteCount()
	{
		return delCount;
	}

	void setDelCount(int value)
	{
		delCount = value;
	}

	/**
	 * 成功执行插入的新数据行数
	 */
	int getInsertCount()
	{
		return insCount;
	}

	void incrementInsCount()
	{
		insCount++;
	}

	void setInsertCount(int value)
	{
		insCount = value;
	}

	/**
	 * 修正错误KEY的重复行的次数
	 */
	int getFixCount()
	{
		return fixCount;
	}

	void incrementFixCount()
	{
		fixCount++;
	}

	void setFixCount(int value)
	{
		fixCount = value;
	}

	/**
	 * 执行产生错误的次数
	 */
	int getErrorCount()
	{
		return errCount;
	}

	void incrementErrCount()
	{
		errCount++;
	}

	void setErrorCount(int value)
	{
		errCount = value;
	}

	/**
	 * 更新了的行数(非报表)
	 */
	int getUpdateCount()
	{
		return updCount;
	}

	/** 
	 *当前事务是否发生过数据变动
	 
	 @return
	*/
	boolean isValid()
	{
		if (insCount > 0 || delCount > 0 || updCount > 0)
		{
			return true;
		}
		return false;
	}

	/** 
	 *事务级别（为null表示继承XdbConnection.TransactionLevel）
	*/
	public TransactionLevel getTransactionLevel()
	{
		// A null or Inherited level defers to the connection's level.
		return transactionLevel != null && transactionLevel != TransactionLevel.Inherited ? transactionLevel : connection.getTransactionLevel();
	}

	public void setTransactionLevel(TransactionLevel value)
	{
		transactionLevel = value;
	}
}
