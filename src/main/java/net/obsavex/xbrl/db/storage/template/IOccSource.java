/*
 * Source of a dimension occurrence: a dimension name and whether it is fixed.
 */
package net.obsavex.xbrl.db.storage.template;

public interface IOccSource
{
	/**
	 * 维度名称。
	 */
	public String getName();

	public boolean fixedOcc();
}
