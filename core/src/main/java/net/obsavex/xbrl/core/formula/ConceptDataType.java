package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * cf:conceptDataType: facts whose concept has a data type (strictly, or derived from it).
 */
public class ConceptDataType extends Filter {

	public ConceptDataType(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * The cast holds only while FormulaElements maps the cf:type name to ConceptDataTypeType.
	 */
	public ConceptDataTypeType createDataType() {
		return (ConceptDataTypeType) newChild(FormulaElements.CONCEPT_FILTER, "type");
	}
}
