/*
 * Reports a source's name and, through fixedOcc, whether it is fixed.
 */
package net.obsavex.xbrl.excel.template;

public interface IOccSource
{
	String getName();
	
	boolean fixedOcc();
}
