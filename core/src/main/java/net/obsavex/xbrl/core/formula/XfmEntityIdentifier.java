package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * formula:entityIdentifier: the scheme and value expressions of the output fact's entity.
 */
public class XfmEntityIdentifier extends XbrlElement {

	/**
	 * XfmFormula.createEntityIdentifier casts the new formula:entityIdentifier child to this
	 * class.
	 */
	public XfmEntityIdentifier(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
