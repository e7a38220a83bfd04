package net.obsavex.xbrl.core.conformance.api;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.formula.IAssertionResult;
import system.qizx.api.QName;

/**
 * What running a conformance variation through the processor gave: the kind of case, the errors raised (by
 * code), the instances, the formula output and the assertion counts.
 */
public interface VariationOutput {
	/** The variation exercises formula (formula linkbases, assertion tests, an expected output instance ...). */
	boolean isFormulaCase();

	/** The variation exercises XBRL Dimensions (the xbrldt schema is in its DTS, or it expects an xbrldt error). */
	boolean isDimensionCase();

	/** The variation exercises XBRL 2.1 alone. */
	boolean isXbrl21();

	/** The URI of the entry (read-me-first) file run. */
	String getEntryFile();

	/** Whether the processor raised an error. */
	boolean foundErrors();

	/** The actual result in words (valid, or the errors raised), for the report. */
	String getTrace();

	/** The instance that formula produced, or null. */
	XbrlInstance getOutputInstance();

	/** The input instance loaded, or null when the entry is a taxonomy. */
	XbrlInstance getInputInstance();

	/** The counts of each assertion evaluated, by assertion id. */
	Map<String, IAssertionResult> getAssertionResults();

	/** The file holding the actual result (the formula output instance), or null. */
	String getTestResultFile();

	/** Whether an error raised carries a code. */
	boolean isNamedErrorOccured();

	/** Whether an error of a code (or meeting it, see the spec section numbers of XBRL 2.1) was raised. */
	boolean hasError(QName code);

	/** The codes of the errors raised, each once. */
	List<QName> getOccuredErrors();
}
