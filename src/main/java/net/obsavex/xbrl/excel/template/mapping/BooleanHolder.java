/*
 * Mutable holder for a single Boolean, which stays null until assigned.
 */
package net.obsavex.xbrl.excel.template.mapping;

class BooleanHolder
{
	Boolean value;
}
