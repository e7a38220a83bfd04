/*
 * Marks a date mapping; it only reports MapType.Date and inherits all other behaviour.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

/**
 * 日期映射
 */
public class PeriodDate extends MapInfo {

	/**
	 * 构造函数
	 */
	public PeriodDate(WorkbookMapping workbook) {
		 super(workbook);
	}
	
	/**
	 * 获取映射类型
	 */
	@Override
	public MapType getMapType() {
		return MapType.Date;
	}

}
