package net.obsavex.xbrl.core.conformance;

import java.util.List;

/**
 * A node of a conformance suite that is run and reported on: an index of test cases, a test case, or a variation.
 */
public interface ITestTarget {
	/** The nodes below this one that are run (test cases, variations). */
	List<AbstractNode> getChildren();

	/**
	 * The name shown for the node when it is run and reported on.
	 */
	String getLabel();

	/**
	 * The description, or null when the node states none.
	 */
	String getDescription();
}
