package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * A variable set (Variables 1.0): formulas, value and existence assertions. Its variables, filters and
 * preconditions hang on it by arcs.
 */
public class VariableSet extends FormulaResource {

	public VariableSet(String prefix, String localName, String ns, XbrlDocument doc) {
		// Instances come from the document's element factory, called with the element's prefix,
		// local name and namespace.
		super(prefix, localName, ns, doc);
	}

	/**
	 * Stored as the text "true" or "false".
	 */
	public void setImplicitFiltering(boolean value) {
		set("implicitFiltering", Boolean.toString(value));
	}

	/**
	 * Stored as the model's getValue() string. A null model passes null on to set.
	 */
	public void setAspectModel(AspectModel model) {
		set("aspectModel", model == null ? null : model.getValue());
	}

	public void setTestExpression(String test) {
		set("test", test);
	}
}
