package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * df:explicitDimension: facts with a value for a dimension, one of its members if any are given.
 */
public class ExplicitDimension extends Filter {

	public ExplicitDimension(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * When several dimensions are added, Filters uses only the last one that yields a name.
	 */
	public DimensionFilterDimension createDimension() {
		return (DimensionFilterDimension) newChild(FormulaElements.DIMENSION_FILTER, "dimension");
	}

	/**
	 * A fact passes when its member is in any df:member's set. With no member, any value passes,
	 * including the default.
	 */
	public ExplicitDimensionMember createMember() {
		return (ExplicitDimensionMember) newChild(FormulaElements.DIMENSION_FILTER, "member");
	}

	public QNameElement createQname() {
		return (QNameElement) newChild(FormulaElements.DIMENSION_FILTER, "qname");
	}
}
