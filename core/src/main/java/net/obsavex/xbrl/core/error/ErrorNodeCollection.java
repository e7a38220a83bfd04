package net.obsavex.xbrl.core.error;

/**
 * The children of an {@link ErrorNode}.
 */
public interface ErrorNodeCollection {

	/** Adds a node; false when this collection does not take that kind of node. */
	boolean add(ErrorNode node);

	/**
	 * The number of children held.
	 */
	int size();
}
