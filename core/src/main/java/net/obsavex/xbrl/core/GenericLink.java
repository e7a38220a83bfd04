/*
 * Makes generic arcs and the resources and arcs of the formula module for a gen:link, none of them
 * added to the link. A generic arc is created by the owner document and given the xlink type arc.
 * Every formula factory passes this link and its arguments to FormulaElements, which does the
 * building. Callers append the results themselves and link them with the variable and filter arcs
 * made here.
 */
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.FormulaElements;
import net.obsavex.xbrl.core.formula.General;
import net.obsavex.xbrl.core.formula.GeneralVariable;
import net.obsavex.xbrl.core.formula.Parameter;
import net.obsavex.xbrl.core.formula.Precondition;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.XfmFormula;

/**
 * A generic link (gen:link).
 */
public class GenericLink extends ExtendedLink {

	public GenericLink(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	/** A new gen:arc (not attached). */
	public GenericArc createGenericArc() {
		// The xlink:type marks the new element as an XLink arc; it is not attached, so the caller
		// must append it to a link.
		GenericArc arc = (GenericArc) getOwnerDocument().createElement(QNameConstants.genericArc);
		arc.setXlink("type", "arc");
		return arc;
	}

	// ---- formula resources and arcs (not attached), made by the formula module ----

	public ValueAssertion createValueAssertion(String label) {
		// Each factory below hands this link and its arguments unchanged to FormulaElements and
		// returns what it builds, not attached.
		return FormulaElements.createValueAssertion(this, label);
	}

	public XfmFormula createFormula(String label) {
		return FormulaElements.createFormula(this, label);
	}

	public FactVariable createFactVariable(String label) {
		return FormulaElements.createFactVariable(this, label);
	}

	public GeneralVariable createGeneralVariable(String label) {
		return FormulaElements.createGeneralVariable(this, label);
	}

	public Parameter createParameter(String label, String name) {
		return FormulaElements.createParameter(this, label, name);
	}

	public Precondition createPrecondition(String label) {
		return FormulaElements.createPrecondition(this, label);
	}

	public ConceptName createConceptName(String label, String conceptName) {
		return FormulaElements.createConceptName(this, label, conceptName);
	}

	public ExplicitDimension createExplicitDimension(String label, String dimension) {
		return FormulaElements.createExplicitDimension(this, label, dimension);
	}

	/**
	 * Unlike the other factories, this one takes a variable and a link role instead of a label.
	 */
	public ExplicitDimensionMember createExplicitDimensionChildMember(String variable, String linkrole) {
		return FormulaElements.createExplicitDimensionChildMember(this, variable, linkrole);
	}

	public General createGeneralFilter(String label, String test) {
		return FormulaElements.createGeneralFilter(this, label, test);
	}

	/**
	 * The arcs made here join the variables and filters made above; like those, they are returned
	 * without being attached.
	 */
	public VariableArc createVariableArc() {
		return FormulaElements.createVariableArc(this);
	}

	public VariableFilterArc createVariableFilterArc() {
		return FormulaElements.createVariableFilterArc(this);
	}
}
