package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:decimals (or formula:precision): the expression of the output fact's decimals.
 */
public class XfmDecimals extends XbrlElement {

	/**
	 * XfmFormula.createDecimals casts the new formula:decimals child to this class.
	 */
	public XfmDecimals(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
