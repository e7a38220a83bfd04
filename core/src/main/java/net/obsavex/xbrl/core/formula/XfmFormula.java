/*
 * Wraps a formula:formula element as a variable set that also carries the value expression and the
 * source of its output fact's aspects. The value and source are kept as attributes through the
 * inherited getAttributeValue and set, and the source is trimmed and resolved to a QName through
 * resolveQName. The create methods build child elements in the formula namespace with newChild and
 * return them typed as their wrapper classes.
 */
package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * formula:formula: a variable set whose evaluations produce output facts (value expression, source, aspect rules).
 */
public class XfmFormula extends VariableSet {
	/** The source name that says no aspect comes from a variable (formula:uncovered). */
	public static final IQName uncovered = IQName.get(FormulaElements.FORMULA, "uncovered");

	public XfmFormula(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public String getValueExpression() {
		return getAttributeValue("value");
	}

	public void setValueExpression(String value) {
		set("value", value);
	}

	/** The source of the formula's aspects (a variable name or formula:uncovered), or null. */
	public QName getSource() {
		// A missing, empty or whitespace-only source gives null instead of reaching resolveQName;
		// otherwise the trimmed text is resolved, so " eg:v " resolves as eg:v.
		String s = getAttributeValue("source");
		return s == null || s.trim().isEmpty() ? null : resolveQName(s.trim());
	}

	/**
	 * type.cast throws ClassCastException when the node that newChild builds for localName is not
	 * of the requested type, so each create method's class and local name must stay paired.
	 */
	private <T> T make(Class<T> type, String localName) {
		return type.cast(newChild(FormulaElements.FORMULA, localName));
	}

	/**
	 * The aspects element has no wrapper class, so it is returned as a plain XdmElement.
	 */
	public XdmElement createAspects() {
		return newChild(FormulaElements.FORMULA, "aspects");
	}

	public XfmConcept createConcept() {
		return make(XfmConcept.class, "concept");
	}

	public XfmDecimals createDecimals() {
		return make(XfmDecimals.class, "decimals");
	}

	public XfmDivideBy createDivideBy() {
		return make(XfmDivideBy.class, "divideBy");
	}

	public XfmDuration createDuration() {
		return make(XfmDuration.class, "duration");
	}

	public XfmEntityIdentifier createEntityIdentifier() {
		return make(XfmEntityIdentifier.class, "entityIdentifier");
	}

	public XfmExplicitDimension createExplicitDimension() {
		return make(XfmExplicitDimension.class, "explicitDimension");
	}

	public XfmInstant createInstant() {
		return make(XfmInstant.class, "instant");
	}

	public XfmMember createMember() {
		return make(XfmMember.class, "member");
	}

	public XfmMultiplyBy createMultiplyBy() {
		return make(XfmMultiplyBy.class, "multiplyBy");
	}

	public XfmPeriod createPeriod() {
		return make(XfmPeriod.class, "period");
	}

	public QNameElement createQname() {
		return make(QNameElement.class, "qname");
	}

	public XfmUnit createUnit() {
		return make(XfmUnit.class, "unit");
	}
}
