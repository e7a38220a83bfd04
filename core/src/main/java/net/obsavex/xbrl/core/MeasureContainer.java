package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;

/**
 * An element holding xbrli:measure children (a unit, a unit numerator or denominator).
 */
public class MeasureContainer extends XbrlElement {

	public MeasureContainer(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** A new xbrli:measure (not attached). */
	public Measure createMeasure() {
		// Created in the xbrli namespace; it takes effect only once appended.
		return (Measure) newElement(XbrlConstants.Xbrli, "measure");
	}

	public QName[] getMeasures() {
		List<QName> list = new ArrayList<>();
		// Measures whose text gives no QName are skipped, so the array can be shorter than the
		// list of measure children.
		for (Measure m : children(XbrlConstants.Xbrli, "measure", Measure.class))
			if (m.getMeasure() != null)
				list.add(m.getMeasure());
		return list.toArray(new QName[list.size()]);
	}
}
