/*
 * Chooses which XBRL context element carries dimension information, with Auto deciding from
 * explicit members.
 */
package net.obsavex.xbrl.db.storage.template;

import org.apache.commons.lang3.StringUtils;

public enum OccContextElement
{
	/**
	 * 自动判断。根据所在列、行上是否有显式成员来判断维度信息置于场景还是分段元素
	 */
	Auto,
	/**
	 * 分段元素。
	 */
	Segment,
	/**
	 * 场景元素。
	 */
	Scenario;

	/**
	 * Matching is case-sensitive: "Segment", null, an empty string or any unknown text all yield
	 * Auto.
	 */
	public static OccContextElement tryParse(String value)
	{
		if (StringUtils.isEmpty(value))
			return Auto;
		if ("segment".equals(value))
			return Segment;
		if ("scenario".equals(value))
			return Scenario;
		return Auto;
	}
}
