package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlInstance;

/**
 * Told when the formula processor has run the formulas of an instance, with the output instance it built.
 */
public interface FormulaProcessedListener {

	/**
	 * fireup is the sender. FormulaProcessor passes itself, once at the end of each run of
	 * process.
	 */
	void event(Object fireup, FormulaEventArgs e);

	/** The output of a run. */
	class FormulaEventArgs {
		private final XbrlInstance outputInstance;

		public FormulaEventArgs(XbrlInstance outputInstance) {
			this.outputInstance = outputInstance;
		}

		/** The instance holding the facts the formulas produced. */
		public XbrlInstance getOutputInstance() {
			return outputInstance;
		}
	}
}
