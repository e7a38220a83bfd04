package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * msg:message: the text of an assertion's (un)satisfied message, with {expression} parts evaluated.
 */
public class GenericMessage extends FormulaResource {

	/**
	 * Adds no members to FormulaResource; only its element type differs.
	 */
	public GenericMessage(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
