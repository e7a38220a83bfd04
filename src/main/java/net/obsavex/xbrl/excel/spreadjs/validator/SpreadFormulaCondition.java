/*
 * Condition carrying a formula string, tagged with fixed conType and customValueType values of 4.
 */
package net.obsavex.xbrl.excel.spreadjs.validator;

public class SpreadFormulaCondition extends SpreadBaseCondition {
	private String formula;

	private Integer customValueType;

	public static final Integer CON_TYPE = 4;

	public static final Integer CUSTOM_VALUE_TYPE = 4;

	/**
	 * Both codes are set at construction, so callers only supply the formula; the setters can
	 * still change them afterwards.
	 */
	public SpreadFormulaCondition() {
		this.setConType(CON_TYPE);
		this.setCustomValueType(CUSTOM_VALUE_TYPE);
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public Integer getCustomValueType() {
		return customValueType;
	}

	public void setCustomValueType(Integer customValueType) {
		this.customValueType = customValueType;
	}

}
