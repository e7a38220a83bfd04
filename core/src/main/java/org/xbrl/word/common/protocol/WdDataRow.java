package org.xbrl.word.common.protocol;

import java.util.LinkedHashMap;

/**
 * One row of a {@link WdDataTable}: values by name, or nested tables.
 */
public class WdDataRow extends LinkedHashMap<String, Object> {
	/**
	 * Entries keep insertion order, like the response map.
	 */
	private static final long serialVersionUID = 1L;
}
