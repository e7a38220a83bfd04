package net.obsavex.xbrl.core.formula;

/**
 * An assertion of Validation 1.0: value, existence and consistency assertions.
 */
public interface Assertion {

	/**
	 * Implemented by the assertion resource classes, such as ExistenceAssertion and
	 * ConsistencyAssertion.
	 */
	String getId();

	String getLabel();
}
