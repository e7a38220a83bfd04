/*
 * Names three context kinds, NonXdt, ExplictDimension and TypedDimension, and holds no other data.
 */
package net.obsavex.xbrl.excel.template;

/**
 * 上下文类型
 */
public enum OccType
{
	NonXdt,

	ExplictDimension,

	TypedDimension;
}
