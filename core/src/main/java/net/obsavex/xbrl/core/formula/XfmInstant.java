package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:instant: an instant period, its value attribute an expression.
 */
public class XfmInstant extends XbrlElement {

	/**
	 * XfmFormula.createInstant casts the new formula:instant child to this class.
	 */
	public XfmInstant(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
