package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * df:dimension of a dimension filter: holds a df:qname or a df:qnameExpression.
 */
public class DimensionModel extends XbrlElement {

	/**
	 * Its qname and qnameExpression children give the dimension that a filter tests.
	 */
	public DimensionModel(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
