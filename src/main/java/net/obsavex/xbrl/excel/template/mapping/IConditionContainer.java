package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

/**
 * 约束条件容器的接口类。
 */
public interface IConditionContainer {
	/**
	 * 获取前置条件列表。
	 * @return 前置条件列表
	 */
	public List<Precondition> getPreconditions();

	/**
	 * 增加前置条件。
	 * @param value 前置条件
	 */
	public void addPrecondition(Precondition value);
}
