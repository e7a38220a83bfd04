package net.obsavex.xbrl.core.formula;

import system.qizx.api.QName;

/**
 * What the formula context knows of an assertion of the DTS.
 */
public interface IAssertionInfo {

	/**
	 * The assertion's ID, which IAssertionResult also reports.
	 */
	String getAssertionID();

	/** The test expression (value and existence assertions), or null. */
	String getTestExpression();

	/** True when a concept filter of one of the assertion's variables names the concept. */
	boolean isUseConcept(QName concept);
}
