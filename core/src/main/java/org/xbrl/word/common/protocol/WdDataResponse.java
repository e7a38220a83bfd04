package org.xbrl.word.common.protocol;

import java.util.LinkedHashMap;

/**
 * The data of a report by name: plain values, or a {@link WdDataTable} for a repeated group.
 */
public class WdDataResponse extends LinkedHashMap<String, Object> {
	/**
	 * Entries keep insertion order, so the data comes out in the order it was put.
	 */
	private static final long serialVersionUID = 1L;
}
