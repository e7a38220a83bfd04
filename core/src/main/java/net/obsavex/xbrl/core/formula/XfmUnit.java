package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:unit: the unit of the output fact (augment attribute, multiplyBy and divideBy).
 */
public class XfmUnit extends XbrlElement {

	/**
	 * XfmFormula.createUnit casts the new formula:unit child to this class.
	 */
	public XfmUnit(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
