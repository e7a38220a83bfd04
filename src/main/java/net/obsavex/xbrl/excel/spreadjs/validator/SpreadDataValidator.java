/*
 * Bean describing a data validation rule for Jackson serialization. Its type, messages, titles and
 * flags are plain properties, and its condition is a SpreadBaseCondition. The static factory
 * builds the one preset shown here, a formula-based validator.
 */
package net.obsavex.xbrl.excel.spreadjs.validator;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * At class level, NON_DEFAULT drops any property whose value equals its value in a freshly
 * constructed instance, so nulls and an errorStyle still at 0 are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SpreadDataValidator {
	private Integer type;

	/**
	 * Starts at 0 rather than null, so under the class-level inclusion rule it is written only
	 * when set to some other value.
	 */
	private Integer errorStyle = 0;
	private String errorMessage;
	private String errorTitle;
	private Boolean ignoreBlank;
	private Boolean inCellDropdown;
	private String inputMessage;
	private String inputTitle;
	private Boolean showErrorMessage;
	private Boolean showInputMessage;
	private SpreadBaseCondition condition;

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getErrorStyle() {
		return errorStyle;
	}

	public void setErrorStyle(Integer errorStyle) {
		this.errorStyle = errorStyle;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorTitle() {
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

	public Boolean getIgnoreBlank() {
		return ignoreBlank;
	}

	public void setIgnoreBlank(Boolean ignoreBlank) {
		this.ignoreBlank = ignoreBlank;
	}

	public Boolean getInCellDropdown() {
		return inCellDropdown;
	}

	public void setInCellDropdown(Boolean inCellDropdown) {
		this.inCellDropdown = inCellDropdown;
	}

	public String getInputMessage() {
		return inputMessage;
	}

	public void setInputMessage(String inputMessage) {
		this.inputMessage = inputMessage;
	}

	public String getInputTitle() {
		return inputTitle;
	}

	public void setInputTitle(String inputTitle) {
		this.inputTitle = inputTitle;
	}

	public Boolean getShowErrorMessage() {
		return showErrorMessage;
	}

	public void setShowErrorMessage(Boolean showErrorMessage) {
		this.showErrorMessage = showErrorMessage;
	}

	public Boolean getShowInputMessage() {
		return showInputMessage;
	}

	public void setShowInputMessage(Boolean showInputMessage) {
		this.showInputMessage = showInputMessage;
	}

	public SpreadBaseCondition getCondition() {
		return condition;
	}

	public void setCondition(SpreadBaseCondition condition) {
		this.condition = condition;
	}

	/**
	 * Builds a validator of type 7 whose condition holds the given formula. The condition's
	 * constructor already fills in conType and customValueType, so only the formula is set here.
	 * All other fields stay unset and are left out of the JSON.
	 */
	public static SpreadDataValidator createFormulaValidator(String formula) {
		SpreadDataValidator validator = new SpreadDataValidator();
		validator.setType(7);
		SpreadFormulaCondition condition = new SpreadFormulaCondition();
		condition.setFormula(formula);
		validator.setCondition(condition);
		return validator;
	}
}
