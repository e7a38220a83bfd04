package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:period: the period of the output fact (formula:forever, formula:instant or formula:duration).
 */
public class XfmPeriod extends XbrlElement {

	/**
	 * XfmFormula.createPeriod casts the new formula:period child to this class.
	 */
	public XfmPeriod(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
