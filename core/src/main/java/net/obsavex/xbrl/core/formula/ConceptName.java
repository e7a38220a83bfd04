/*
 * Builds a concept name filter element: createConcept and createQname make cf:concept and cf:qname
 * children in the concept filter namespace through newChild, and cast each result to its expected
 * element class.
 */
package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * cf:conceptName: facts of the concepts it names (cf:concept/cf:qname or cf:qnameExpression).
 */
public class ConceptName extends Filter {

	public ConceptName(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public ConceptNameConcept createConcept() {
		return (ConceptNameConcept) newChild(FormulaElements.CONCEPT_FILTER, "concept");
	}

	public QNameElement createQname() {
		return (QNameElement) newChild(FormulaElements.CONCEPT_FILTER, "qname");
	}
}
