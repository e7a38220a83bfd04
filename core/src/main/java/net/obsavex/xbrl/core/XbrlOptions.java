/*
 * Holds mutable switches read while loading and validating: XbrlLoader consults validate,
 * validateInstance and the accelerate set, and the instance checks read validateCalculation and
 * validateUtr. The general, instance, taxonomy and calculation switches start on, and parallel
 * execution starts from XbrlEnviroment.ParallelEnabled. Every other boolean starts off.
 */
package net.obsavex.xbrl.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the processor does while loading and validating.
 */
public class XbrlOptions {
	/**
	 * Never null, since the setter replaces null by an empty set; the getter returns the set
	 * itself, so changes made by callers take effect here, and XbrlLoader uses it to skip
	 * presentation and reference linkbases.
	 */
	private EnumSet<AccelerateType> accelerateType = EnumSet.noneOf(AccelerateType.class);
	/**
	 * Returned as is, so callers fill it in place.
	 */
	private final Set<String> validateRoles = new HashSet<>();
	/**
	 * Named switches set by setOption; a later call for the same name overwrites the earlier
	 * value.
	 */
	private final Map<String, Boolean> options = new HashMap<>();
	private boolean partialValidate;
	/**
	 * XbrlLoader runs instance checks after a load only when both this and validateInstance are
	 * true.
	 */
	private boolean validate = true;
	private boolean validateInstance = true;
	private boolean validateTaxonomy = true;
	/**
	 * validateXbrl21 runs calculation checks only with this on and a handler context present.
	 */
	private boolean validateCalculation = true;
	private boolean validateFormula;
	/**
	 * When on, validateXbrl21 loads the shared units registry and checks the units of numeric
	 * items.
	 */
	private boolean validateUtr;
	private boolean validateTupleModel;
	private boolean validateXmlAttributeValue;
	private boolean optimizeTupleValidate;
	private boolean autoEnhanceDTS;
	private boolean autoFix;
	private boolean ignoreFormulaException;
	/**
	 * Copied from XbrlEnviroment when the options object is created; later changes there do not
	 * reach it.
	 */
	private boolean parallelEnabled = XbrlEnviroment.ParallelEnabled;
	private boolean raiseDefaultAssertionMessage;
	private boolean raiseDefaultAssertionOKMessage;
	private boolean traceFormula;
	private boolean traceLoading;
	private boolean visitFormula;
	private LabelView labelView = LabelView.Label;

	public EnumSet<AccelerateType> getAccelerateType() {
		return accelerateType;
	}

	/**
	 * The given set is kept itself, not copied.
	 */
	public void setAccelerateType(EnumSet<AccelerateType> value) {
		accelerateType = value == null ? EnumSet.noneOf(AccelerateType.class) : value;
	}

	/** The link roles to validate when only a part is validated. */
	public Set<String> getValidateRoles() {
		return validateRoles;
	}

	public boolean isPartialValidate() {
		return partialValidate;
	}

	public void setPartialValidate(boolean value) {
		partialValidate = value;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean value) {
		validate = value;
	}

	public boolean isValidateInstance() {
		return validateInstance;
	}

	public void setValidateInstance(boolean value) {
		validateInstance = value;
	}

	public void setValidateTaxonomy(boolean value) {
		validateTaxonomy = value;
	}

	public boolean isValidateCalculation() {
		return validateCalculation;
	}

	public void setValidateCalculation(boolean value) {
		validateCalculation = value;
	}

	public void setValidateFormula(boolean value) {
		validateFormula = value;
	}

	public boolean isValidateUtr() {
		return validateUtr;
	}

	public void setValidateUtr(boolean value) {
		validateUtr = value;
	}

	public void setValidateTupleModel(boolean value) {
		validateTupleModel = value;
	}

	public void setValidateXmlAttributeValue(boolean value) {
		validateXmlAttributeValue = value;
	}

	public void setOptimizeTupleValidate(boolean value) {
		optimizeTupleValidate = value;
	}

	public void setAutoEnhanceDTS(boolean value) {
		autoEnhanceDTS = value;
	}

	public void setAutoFix(boolean value) {
		autoFix = value;
	}

	public void setIgnoreFormulaException(boolean value) {
		ignoreFormulaException = value;
	}

	public void setParallelEnabled(boolean value) {
		parallelEnabled = value;
	}

	public boolean isRaiseDefaultAssertionMessage() {
		return raiseDefaultAssertionMessage;
	}

	public void setRaiseDefaultAssertionMessage(boolean value) {
		raiseDefaultAssertionMessage = value;
	}

	public boolean isRaiseDefaultAssertionOKMessage() {
		return raiseDefaultAssertionOKMessage;
	}

	public void setRaiseDefaultAssertionOKMessage(boolean value) {
		raiseDefaultAssertionOKMessage = value;
	}

	public boolean isTraceFormula() {
		return traceFormula;
	}

	public void setTraceFormula(boolean value) {
		traceFormula = value;
	}

	public boolean isTraceLoading() {
		return traceLoading;
	}

	public void setTraceLoading(boolean value) {
		traceLoading = value;
	}

	public void setVisitFormula(boolean value) {
		visitFormula = value;
	}

	public void setLabelView(LabelView value) {
		labelView = value;
	}

	/** A named switch, for example OUTPUT_CALC_DETAIL_ALL_FACTS. */
	public void setOption(String name, boolean value) {
		options.put(name, value);
	}
}
