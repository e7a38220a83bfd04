package net.obsavex.xbrl.core.formula;

/**
 * The outcome of one assertion over one run of the formula processor.
 */
public interface IAssertionResult {

	String getAssertionID();

	/**
	 * Counts for one run only, kept apart from getCountNotSatisfied.
	 */
	int getCountSatisfied();

	int getCountNotSatisfied();
}
