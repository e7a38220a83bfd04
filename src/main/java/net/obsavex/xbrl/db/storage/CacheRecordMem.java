/*
 * Holds one in-memory table row built from new data and links it to the stored row it may replace.
 * CacheTable sets oldRecord when this row matches a stored row on its values, or sets rowId when
 * it matches only on primary key columns; getId then falls back to that rowId. prepareValues
 * computes storage values through the connection, and appendDump writes a readable listing of the
 * row and its pending changes.
 */
package net.obsavex.xbrl.db.storage;

import java.io.UnsupportedEncodingException;

import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;

public final  class CacheRecordMem extends CacheRecord
{
    private static Logger logger = LoggerFactory.getLogger(CacheRecordMem.class);

	XdbRecordBuffer state;

	public CacheRecord getOldRecord()
	{
		return oldRecord;
	}

	public void setOldRecord(CacheRecord value)
	{
		oldRecord = value;
	}

	/**
	 * Stored row this row was paired with by CacheTable; while null the row counts as new in
	 * hasNewRows.
	 */
	CacheRecord oldRecord;
	String hash2;
	/**
	 * Id copied from a stored row that matched only on primary key columns; stays zero when no
	 * such match was made.
	 */
	long rowId;

	/**
	 * Returns the first field flagged as the row-number column, or null when no field is.
	 */
	CacheFieldMem findKeyField()
	{
		for (CacheField currentValue : getFields())
		{
			CacheFieldMem field = (CacheFieldMem) currentValue;
			if (field.isRowNumber())
			{
				return field;
			}
		}

		return null;
	}

	CacheFieldMem findField(String columnName)
	{
		for (CacheField currentValue : getFields())
		{
			CacheFieldMem field = (CacheFieldMem) currentValue;
			if (field.getColumnName().equals(columnName))
			{
				return field;
			}
		}

		return null;
	}

	/**
	 * Writes order straight into the value of the first field with this column name and stops;
	 * when no field matches nothing changes.
	 */
	void setFieldOrder(String columnName, int order)
	{
		for (CacheField currentValue : getFields())
		{
			if (columnName.equals(currentValue.getColumnName()))
			{
				currentValue.value = order;
				break;
			}
		}
	}

	/** 
	 　追加指定行的记录字段信息 到文本缓冲器
	 
	 @param buffer
	 @return 所有变更字段均为字符型或存在对应的 _PL 字段时返回true
	*/
	boolean appendDump(CacheTable table, StringBuilder buffer)
	{
		buffer.append("TABLE: " + table.getTableName() + XbrlEnviroment.NewLine);
		// Writes a Config line from the first field whose column maps to a workbook; the loop
		// stops at that field even when its Excel file name is empty, so at most one Config line
		// appears.
		for (CacheField currentValue : getFields())
		{
			IMapInfo r = ((CacheFieldMem)currentValue).getColumn().mapping;
			if (!(r instanceof MapInfo))
			{
				continue;
			}

			WorkbookMapping workbook = ((MapInfo)r).getWorkbookMapping();
			if (workbook == null)
			{
				continue;
			}
			String excelFile = workbook.getExcelFile();
			if (!StringUtils.isEmpty(excelFile))
			{
				buffer.append("Config: " + IOHelper.getFileName(excelFile) + XbrlEnviroment.NewLine);
			}
			break;
		}

		CacheFieldMem field;
		boolean b = true;
		for (CacheField currentValue : getFields())
		{
			field = (CacheFieldMem)currentValue;
			buffer.append("  ").append(field.columnIndex).append(". ").append(field.getColumnName()).append(" ");
			buffer.append(table.getColumnType(field.getColumnName())).append(" = ");

			// Long values are cut to 20 characters, e.g. 25 ASCII characters become the first 20
			// plus "... Chars:25 Bytes:25"; bytes exceed chars for multi-byte UTF-8 text.
			String value = field.getString();
			if (value != null && value.length() > 20)
			{
				try
				{
					value = value.substring(0, 20) + "..." + " Chars:" + value.length() + " Bytes:" + value.getBytes("UTF-8").length;
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}

			if (field.textValue != CacheField.NO_VALUE_MARKER && field.textValue != null)
			{
				if (field.textValue == CacheField.BLANK_MARKER)
				{
					value += " >>> NULL";
				}
				else
				{
					if (field.textValue != CacheField.BLANK_MARKER)
					{
						String tmp = field.textValue.toString();
						
						if (tmp.length() > 20)
						{
							try
							{
								value += " >>> " + tmp.substring(0, 20) + "..." + " Chars:" + tmp.length() + " Bytes:" + tmp.getBytes("UTF-8").length;
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							value += " >>> " + tmp;
						}
					}
				}

				// Once one field with a pending value is neither varchar nor paired with a NAME_PL
				// field, b stays false for the rest of the row.
				if (b)
				{
					String propLabelName = field.getColumnName() + "_PL";
					b = field.getColumn().isVarchar() || hasField(propLabelName);
				}
			}

			buffer.append(value).append("\r\n");
		}
		return b;
	}

	@Override
	long getId()
	{
		long id = super.getId();

		// The matched rowId is used only when the base id is zero and no stored row was paired
		// through oldRecord.
		if (id == 0 && rowId != 0)
		{
			if (oldRecord == null)
				id = rowId;
		}
		return id;
	}


	/** 
	 计算字段的存储值
	 
	*/
	void prepareValues(XdbConnection connection)
	{
		// A failure in one field ends the loop, so later fields stay unprepared; the error is
		// logged and not rethrown.
		try
		{
			for (CacheField field : getFields())
			{
				if (field instanceof CacheFieldMem)
				{
					CacheFieldMem mem = (CacheFieldMem) field;
					mem.prepareValue(connection);
				}
			}
		}
		catch (Throwable e)
		{
			logger.warn("row prepare values",e);
		}

	}
}
