package net.obsavex.xbrl.db.storage.template;

/**
 * 维度类型
 */
public enum OccType
{
	/**
	 * 非共享数据维度。
	 */
	NonXdt,
	/**
	 * 显式维度
	 */
	ExplictDimension,
	/**
	 * 典型维度。
	 */
	TypedDimension,
}
