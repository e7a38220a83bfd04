/*
 * Holds one cell group shared between the page and the instance. Groups form a tree because each
 * parentId points at another group's id, and every field stays null until it is set.
 */
package net.obsavex.xbrl.excel.utils;

/**
 * 单元格分组：元组（groupType="tuple"）等在页面与实例之间的对应信息，由 id / parentId 组成层次。
 */
public class CellGroup {
	private String id;
	private String parentId;
	private String name;
	private String conceptName;
	private String groupType;
	/**
	 * Free text; the class itself does not interpret any of its values.
	 */
	private String action;

	public CellGroup() {
	}

	/** 分组 id，通常为对应事实（元组）的 id。 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** 上级分组的 id。 */
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/** 映射项名称（xlName）。 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 分组对应的概念（元组）名称。 */
	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	/** 分组类型，如 "tuple"。 */
	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	/** 页面对分组的操作，如 "delete"。 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
