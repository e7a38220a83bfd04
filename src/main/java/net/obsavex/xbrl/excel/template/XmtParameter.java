/*
 * Declares an empty type for one template parameter, holding no state.
 */
package net.obsavex.xbrl.excel.template;

public class XmtParameter {
}
