package net.obsavex.xbrl.core;

import java.util.Arrays;

import system.qizx.api.QName;

/**
 * An xbrli:unit: measures, or a divide of numerator and denominator measures.
 */
public class Unit extends MeasureContainer {
	private QName[] numerators;
	private QName[] denominators;

	public Unit(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public Divide getDivide() {
		return (Divide) child(XbrlConstants.Xbrli, "divide");
	}

	public Divide createDivide() {
		return (Divide) newElement(XbrlConstants.Xbrli, "divide");
	}

	/** Forgets the measures read before (after the unit was changed). */
	public void process(Object context) {
		// The getters read the children again on every call, so this only clears fields.
		numerators = null;
		denominators = null;
	}

	private void read() {
		Divide d = getDivide();
		// Without a divide, every measure is a numerator and the denominator is empty.
		if (d == null) {
			numerators = getMeasures();
			denominators = new QName[0];
		} else {
			numerators = d.getUnitNumerator() == null ? new QName[0] : d.getUnitNumerator().getMeasures();
			denominators = d.getUnitDenominator() == null ? new QName[0] : d.getUnitDenominator().getMeasures();
		}
	}

	public QName[] getNumeratorMeasures() {
		read();
		// A copy, so callers cannot change the stored array.
		return numerators.clone();
	}

	public QName[] getDenominatorMeasures() {
		read();
		return denominators.clone();
	}

	private static QName[] sorted(QName[] names) {
		QName[] copy = names.clone();
		Arrays.sort(copy);
		return copy;
	}

	/** u-equal (XBRL 2.1 4.10): the same measures in numerator and denominator, in any order. */
	public boolean SEqual(Unit other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		// Sorted copies make order irrelevant: [a, b] equals [b, a]. Repeated measures still
		// count, so [a, a] does not equal [a].
		return Arrays.equals(sorted(getNumeratorMeasures()), sorted(other.getNumeratorMeasures()))
				&& Arrays.equals(sorted(getDenominatorMeasures()), sorted(other.getDenominatorMeasures()));
	}

	public boolean isMatch(Unit other) {
		return SEqual(other);
	}

	/** A hash that u-equal units share. */
	public int computeHashCode() {
		// Sorted the same way as SEqual, so u-equal units get equal hashes.
		return Arrays.hashCode(sorted(getNumeratorMeasures())) * 31 + Arrays.hashCode(sorted(getDenominatorMeasures()));
	}

	@Override
	public String toString() {
		return getId();
	}
}
