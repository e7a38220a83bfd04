package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:duration: a duration period, its start and end attributes expressions.
 */
public class XfmDuration extends XbrlElement {

	/**
	 * XfmFormula.createDuration casts the new formula:duration child to this class.
	 */
	public XfmDuration(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
