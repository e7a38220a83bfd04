package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;

/**
 * cf:type of a concept data type filter: holds a cf:qname or a cf:qnameExpression.
 */
public class ConceptDataTypeType extends XbrlElement {

	public ConceptDataTypeType(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/**
	 * Built through FormulaElements.create rather than newChild. The cast relies on cf:qname
	 * mapping to QNameElement.
	 */
	public QNameElement createQNameElement() {
		return (QNameElement) FormulaElements.create(getOwnerDocument(), FormulaElements.CONCEPT_FILTER, "qname");
	}
}
