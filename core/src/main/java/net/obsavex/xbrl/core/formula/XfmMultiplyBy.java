package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:multiplyBy: multiplies the unit by a measure (measure expression) or by a source's unit.
 */
public class XfmMultiplyBy extends XbrlElement {

	/**
	 * XfmFormula.createMultiplyBy casts the new formula:multiplyBy child to this class.
	 */
	public XfmMultiplyBy(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
