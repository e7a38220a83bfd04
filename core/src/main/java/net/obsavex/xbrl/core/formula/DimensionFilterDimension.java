/*
 * Gives the df:dimension element made by the builders its own class; it adds nothing to what it
 * inherits from DimensionModel.
 */
package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * df:dimension as the builders create it.
 */
public class DimensionFilterDimension extends DimensionModel {

	public DimensionFilterDimension(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
