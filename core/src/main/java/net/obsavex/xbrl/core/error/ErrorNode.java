package net.obsavex.xbrl.core.error;

/**
 * A node of a tree of validation errors: a folder (by catalog, sheet, rule ...) or a leaf error.
 */
public interface ErrorNode {

	/** The children of this node, or null for a leaf without children. */
	ErrorNodeCollection getChildren();

	/**
	 * False when the child was not added.
	 */
	boolean addChild(ErrorNode child);

	ErrorNode removeChild(int index);
}
