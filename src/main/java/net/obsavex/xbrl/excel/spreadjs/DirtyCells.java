/*
 * A HashMap from string keys to DirtyCell arrays, adding nothing more.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.util.HashMap;

public class DirtyCells extends HashMap<String, DirtyCell[]> {

	private static final long serialVersionUID = 1L;

}
