/*
 * Holds the disclosure that a validation request is made for (bond codes, disclosure date, period
 * code and name) and a downgrade flag. Every property is a plain getter and setter pair that does
 * no checks or conversion, so unset text values stay null.
 */
package org.xbrl.word.common.protocol;

/**
 * A validation request: the disclosure it is made for and whether its errors are downgraded.
 */
public class ValidateRequest {
	private String bondCodes;
	private String disclosureDate;
	private String disclosurePeriodCode;
	private String disclosurePeriodName;
	/**
	 * Defaults to false, so errors are kept as they are unless a caller sets this flag.
	 */
	private boolean downgradeVerify;

	public String getBondCodes() {
		return bondCodes;
	}

	public void setBondCodes(String bondCodes) {
		this.bondCodes = bondCodes;
	}

	public String getDisclosureDate() {
		return disclosureDate;
	}

	public void setDisclosureDate(String disclosureDate) {
		this.disclosureDate = disclosureDate;
	}

	public String getDisclosurePeriodCode() {
		return disclosurePeriodCode;
	}

	public void setDisclosurePeriodCode(String disclosurePeriodCode) {
		this.disclosurePeriodCode = disclosurePeriodCode;
	}

	public String getDisclosurePeriodName() {
		return disclosurePeriodName;
	}

	public void setDisclosurePeriodName(String disclosurePeriodName) {
		this.disclosurePeriodName = disclosurePeriodName;
	}

	public boolean isDowngradeVerify() {
		return downgradeVerify;
	}

	public void setDowngradeVerify(boolean downgradeVerify) {
		this.downgradeVerify = downgradeVerify;
	}
}
