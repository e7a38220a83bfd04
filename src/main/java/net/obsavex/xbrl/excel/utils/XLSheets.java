/*
 * Gives a list of XLSheet entries its own named type.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.ArrayList;

public class XLSheets extends ArrayList<XLSheet> {
	private static final long serialVersionUID = 1L;
}
