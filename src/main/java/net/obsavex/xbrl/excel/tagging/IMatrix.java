/*
 * Interface for anything that can report how many columns it has.
 */
package net.obsavex.xbrl.excel.tagging;

public interface IMatrix
{
	int getColumnCount();
}
