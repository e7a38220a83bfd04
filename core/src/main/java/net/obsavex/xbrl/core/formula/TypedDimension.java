package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * df:typedDimension: facts with a value for a typed dimension (that passes its test, if any).
 */
public class TypedDimension extends Filter {

	public TypedDimension(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public DimensionFilterDimension createDimension() {
		// These casts hold only when FormulaElements creates these classes for these names. The
		// children are returned unattached.
		return (DimensionFilterDimension) newChild(FormulaElements.DIMENSION_FILTER, "dimension");
	}

	public QNameElement createQname() {
		return (QNameElement) newChild(FormulaElements.DIMENSION_FILTER, "qname");
	}
}
