/*
 * Maps a pick-type code string to one of three constants, each carrying an int code that value()
 * returns.
 */
package net.obsavex.xbrl.excel.template.mapping;

/** 
 * 响应节点取值方式
 * 
 * */
public enum PickType
{
	/**
	 * 默认父节点生成
	 */
	Default(0),
	
	/**
	 * 由出现的数据项生成
	 */
	WordItem(1),
	
	/**
	 * 由第一列的响应节点生成
	 */
	DataResponse(2);
	
	/**
	 * Only the exact strings "1" and "2" select WordItem and DataResponse; null, "0" and any other
	 * text fall back to Default.
	 */
	public static PickType parse(String value)
	{
		if ("1".equals(value))
		{
			return WordItem;
		}
		else if ("2".equals(value))
		{
			return DataResponse;
		}
		else
		{
			return Default;
		}
	}
	
	public int value()
	{
		return this.value;
	}
	
	private PickType(int value) {
		this.value = value;
	}

	private int value;
}
