package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * A filter of Variables 1.0 (concept, dimension, period, general, aspect cover ... filters). The processor applies
 * it by its element name.
 */
public class Filter extends FormulaResource {

	public Filter(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** The test expression of the filter (general, period, segment/scenario ... filters), or null. */
	public String getTestExpression() {
		return getAttributeValue("test");
	}

	public void setTestExpression(String test) {
		set("test", test);
	}
}
