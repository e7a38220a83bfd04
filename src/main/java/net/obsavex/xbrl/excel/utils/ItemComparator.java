/*
 * Compares the text of an existing fact with a new fact for the same concept and records three
 * verdicts: equal after trimming, equal in value, and whether the new fact should replace the old
 * one. compare must run before isSameValue or isSelectNew are read, because those getters only
 * report the most recent call.
 */
package net.obsavex.xbrl.excel.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;

public class ItemComparator {
	/**
	 * Scratch space for trimWhitespace, possibly supplied by the caller; its contents are
	 * overwritten on every comparison.
	 */
	private final StringBuilder buffer;

	private boolean sameValue;
	private boolean textEqual;
	private boolean selectNew;

	public boolean isSameValue() {
		return sameValue;
	}

	public boolean isSelectNew() {
		return selectNew;
	}

	/** 去除首尾空格。
	 * 内部使用了字符池，不可在其它地方使用！*/
	private String trimWhitespace(String s) {
		if (s == null)
			return "";
		buffer.setLength(0);
		buffer.append(s);
		// Trailing whitespace is removed first, then leading whitespace; walking from the end
		// means a deletion never shifts an index that is still to be checked.
		for (int i = buffer.length() - 1; i > -1; i--) {
			if (CLRString.isWhitespace(buffer.charAt(i))) {
				buffer.delete(i, i + 1);
				continue;
			}
			break;
		}
		while (buffer.length() > 0) {
			if (CLRString.isWhitespace(buffer.charAt(0))) {
				buffer.delete(0, 1);
				continue;
			}
			break;
		}
		// An unchanged length means nothing was trimmed, so the original string is returned
		// without building a copy.
		if (buffer.length() == s.length())
			return s;
		return buffer.toString();
	}

	public ItemComparator(StringBuilder buff) {
		buffer = buff != null ? buff : new StringBuilder();
	}

	/**
	 * Returns only trimmed-text equality; a numeric match at lower precision is reported through
	 * isSameValue instead. Any throwable gives false, with the fields left as far as they had been
	 * set.
	 */
	public boolean compare(XbrlConcept targetConcept, Fact oldFact, Fact thisChild) {
		try {
			String oldOfRaw = oldFact.getInnerText();
			String cvOfRaw = thisChild.getInnerText();
			String oldTxt = trimWhitespace(oldOfRaw);
			String cvTxt = trimWhitespace(cvOfRaw);
			textEqual = StringUtils.equals(oldTxt, cvTxt);
			sameValue = textEqual;
			selectNew = false;
			if (!StringUtils.isEmpty(oldTxt) && !StringUtils.isEmpty(cvTxt)) {
				if (!sameValue && targetConcept != null && targetConcept.isNumeric()) {
					int decimals = oldFact.inferredDecimals();
					int decimals1 = thisChild.inferredDecimals();
					// Both values are compared at the coarser precision: if the old fact infers 1
					// decimal and the new one 2, '1234.5' and '1234.50' are compared at 1, match,
					// and because 2 > 1 the new fact is selected.
					decimals = Math.min(decimals, decimals1);
					String oldRounded = Fact.getDecimalRoundedValue(oldTxt, decimals);
					String cvRounded = Fact.getDecimalRoundedValue(cvTxt, decimals);
					if (!StringUtils.equals(oldRounded, cvRounded)) {
						try {
							// This second check runs when the rounded strings differ; text that
							// BigDecimal cannot parse leaves sameValue false.
							BigDecimal db = new BigDecimal(oldTxt).setScale(decimals, RoundingMode.HALF_UP);
							BigDecimal db2 = new BigDecimal(cvTxt).setScale(decimals, RoundingMode.HALF_UP);
							if (db.compareTo(db2) == 0)
								sameValue = true;
						} catch (NumberFormatException e) {
						}
					} else
						sameValue = true;
					if (sameValue) {
						if (decimals1 > decimals)
							selectNew = true;
					}
				}
			}
			// A real value also replaces a nil one, even when the texts differ.
			if (!selectNew && oldFact.isNil() && !thisChild.isNil()) {
				selectNew = true;
			}
			return textEqual;
		} catch (Throwable e) {
			return false;
		}
	}

}
