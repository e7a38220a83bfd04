/*
 * Mutable holder of a BigDecimal, kept in its public field.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;

public class MutableDecimal {

	public BigDecimal value;

	public MutableDecimal() {
	}

}
