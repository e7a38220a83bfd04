/*
 * Declares the database services the storage code uses: converting fact amounts, or a currency at
 * a date, into RMB; translating units to Chinese; reporting identifier and varchar length rules
 * and the database type; preparing statements and binding column values; running SQL; resolving
 * enumeration codes; and giving access to the connection and repository.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Unit;

/**
 * XBRL数据库.
 */
public interface XbrlDB {
	
	/** 换算成人民币.
	 * @param fact
	 */
	BigDecimal toRMB(Fact fact);	
	
	/** 换算指定日期的货币
	 * @param currency 原始货币.
	 * @param date 目的日期
	 * @param context 上下文
	 */
	BigDecimal toRMB(String currency, String date, Context context);
	
	/**
	 * identifier 的最大长度.
	 */
	int getIdentifierMaxLen();
	
	/** 翻译成中文 */
	String toChinese(Unit unt);	
	
	/** 是否按照字节计算varchar类型字符串的长度 */
	boolean isVarcharLengthInByte();
	
	/**
	 * @return the varcharAutoScale
	 */
	int getVarcharAutoScale();

	/**
	 * 返回数据库类型.
	 */
	String getDBType();

	PreparedStatement prepareStatement(String sql,
			List<ConfigColumn> configColumns) throws SQLException;
	
	void setValue(PreparedStatement ps, int columnIndex, ConfigColumn column,
			Object value) throws SQLException;

	boolean executeSQL(String sql) throws SQLException;

	Connection getConnection();
	
	LabelResolver getEnumGroup(String enumeration);
	
	String getEnumCode(String enumeration, String valueCode,int Scene);
	
	String getEnumCode(String enumeration, String valueCode,int Scene,String tableName);	

	Repository getRepository();
	
	boolean isDebug();
}
