package net.obsavex.xbrl.excel.template.mapping;

/**
 * 循环（可扩展行或列）的映射节点：元组与轴元组。
 */
public interface MapLoop extends IMapInfo {
	/** 扩展方向。 */
	ExpandDirection getExpandDirection();
}
