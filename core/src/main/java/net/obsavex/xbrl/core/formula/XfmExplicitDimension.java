package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:explicitDimension: the value of an explicit dimension of the output fact (formula:member or formula:omit).
 */
public class XfmExplicitDimension extends XbrlElement {

	/**
	 * XfmFormula.createExplicitDimension casts the new formula:explicitDimension child to this
	 * class.
	 */
	public XfmExplicitDimension(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
