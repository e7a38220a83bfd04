/*
 * Holds the numerator and denominator measures of a unit and compares them with those of a Unit,
 * ignoring order. Null arrays are replaced by empty ones, so the getters never return null and an
 * unset denominator equals a plain unit's.
 */
package net.obsavex.xbrl.api;

import java.util.Arrays;
import java.util.HashSet;

import net.obsavex.xbrl.core.Unit;

import system.qizx.api.QName;

/**
 * The measures of a unit: numerators and, for a divide, denominators.
 */
public class UnitMeasures {
	private final QName[] numeratorMeasures;
	private final QName[] denominatorMeasures;

	public UnitMeasures(QName[] numeratorMeasures, QName[] denominatorMeasures) {
		this.numeratorMeasures = numeratorMeasures != null ? numeratorMeasures : new QName[0];
		this.denominatorMeasures = denominatorMeasures != null ? denominatorMeasures : new QName[0];
	}

	public QName[] getNumeratorMeasures() {
		return numeratorMeasures;
	}

	public QName[] getDenominatorMeasures() {
		return denominatorMeasures;
	}

	/** Whether the unit has the same measures, in any order. */
	public boolean isEquals(Unit unit) {
		return unit != null && same(numeratorMeasures, unit.getNumeratorMeasures())
				&& same(denominatorMeasures, unit.getDenominatorMeasures());
	}

	private static boolean same(QName[] a, QName[] b) {
		if (b == null)
			b = new QName[0];
		// Lengths and sets must both agree. For example, [USD] against [] fails on length, and
		// [USD, EUR] against [EUR, USD] passes. Repeats count only through the length check.
		return a.length == b.length && new HashSet<QName>(Arrays.asList(a)).equals(new HashSet<QName>(Arrays.asList(b)));
	}
}
