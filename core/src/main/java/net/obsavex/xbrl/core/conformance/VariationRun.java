/*
 * Runs one conformance variation through the XBRL processor and decides whether the outcome meets
 * the expected result. The run method chooses the entry files, guesses from the expected result
 * whether the case involves dimensions or formula, and then loads the files with this object as
 * the handler context. All messages raised during loading, dimension checks and formula processing
 * therefore arrive in sendMessage, which stores them in errors, codes and processingErrors. The
 * meets method and the getters read that shared state afterwards, so run must come first. The
 * message store and its readers are synchronized because the processor may work in parallel when
 * an executor is given.
 */
package net.obsavex.xbrl.core.conformance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.conformance.api.VariationOutput;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.formula.IAssertionResult;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * One run of a variation through the processor: loads its read-me-first files (XBRL 2.1 discovery and instance
 * checks), checks XBRL Dimensions when its DTS uses them, runs formula when it has formulas or expects their
 * results, and keeps the messages raised (it is the handler context of the run).
 */
class VariationRun extends HandlerContext implements VariationOutput {
	/** The namespaces whose elements in a linkbase make a formula case. */
	private static final Set<String> FORMULA_NAMESPACES = new HashSet<String>(Arrays.asList(XbrlConstants.Formula,
			XbrlConstants.Variable, XbrlConstants.ValueAssertion, XbrlConstants.ExistenceAssertion,
			XbrlConstants.ConsistencyAssertion));
	/**
	 * Caps how many messages getTrace lists. For example, 13 errors give 10 message lines and then
	 * "... 3 more".
	 */
	private static final int TRACE_MESSAGES = 10;

	/**
	 * Every message at Error level or above, in arrival order. Whether this list is empty decides
	 * foundErrors and the valid or invalid trace.
	 */
	private final List<XbrlMessage> errors = new ArrayList<XbrlMessage>();
	/** The errors other than the outcomes of assertions (not satisfied, inconsistent). */
	private int processingErrors;
	/**
	 * The distinct error codes taken from message ids, kept in first-seen order, which is the
	 * order getTrace lists them.
	 */
	private final Set<QName> codes = new LinkedHashSet<QName>();
	private String entryFile;
	private XbrlInstance inputInstance;
	private boolean dimensionCase;
	private boolean formulaCase;
	private FormulaStep formula;
	private String testResultFile;

	@Override
	public synchronized void sendMessage(XbrlMessage message) {
		// Messages below Error level, or with no level, are dropped, so warnings never make a run
		// invalid.
		if (message == null || message.getLevel() == null || message.getLevel().intValue() < MsgLevel.Error.intValue())
			return;
		errors.add(message);
		// Only the formula catalog's unsatisfied and inconsistent messages stay out of
		// processingErrors. This lets meets tolerate them when the variation states assertion
		// counts.
		if (!FormulaProcessor.CATALOG.equals(message.getCatalog())
				|| !FormulaProcessor.MSG_UNSATISFIED.equals(message.getId()) && !FormulaProcessor.MSG_INCONSISTENT.equals(message.getId()))
			processingErrors++;
		String id = message.getId();
		// Ids made only of digits are not codes. For example, "xbrldte:X" becomes a QName in the
		// dimensions error namespace, "xbrl.4.9" becomes a QName with no namespace, and "1234"
		// adds nothing.
		if (id != null && !id.trim().isEmpty() && !id.trim().matches("\\d+"))
			codes.add(ErrorCodes.toQName(id));
	}

	/** Runs a variation; its expected result (or none) tells which kinds of processing it asks for. */
	void run(Variation variation, ExecutorService executor, String lang, boolean raiseDefaultAssertionMessage) {
		List<DataFile> entries = variation.getEntryFiles();
		VariationResult expected = variation.getResult();
		if (lang != null && !lang.isEmpty())
			setDefaultLang(lang);
		// Parallel processing is enabled exactly when an executor is given.
		getOptions().setParallelEnabled(executor != null);
		getOptions().setRaiseDefaultAssertionMessage(raiseDefaultAssertionMessage);
		// This error has a null id, so it counts as an error but adds no code. Such a variation
		// can only pass if it is expected to be invalid with no code stated.
		if (entries.isEmpty()) {
			sendMessage(new XbrlMessage(null, "the variation names no data file", MsgLevel.Error, null));
			return;
		}
		// The expected code's namespace pre-selects the case. A dimensions or dimensional-instance
		// error makes a dimension case. Assertion counts, an expected output instance or a
		// formula-family code make a formula case.
		QName expectedCode = expected == null ? null : expected.getErrorQName();
		String codeNs = expectedCode == null ? "" : expectedCode.getNamespaceURI();
		dimensionCase = codeNs.equals(ErrorCodes.NAMESPACES.get("xbrldte"))
				|| codeNs.equals(ErrorCodes.NAMESPACES.get("xbrldie"));
		formulaCase = expected != null && (expected.hasAssertionTest() || expected.getExpectedInstance() != null)
				|| ErrorCodes.isFormulaError(expectedCode);

		// The first entry is loaded as the main one and the rest as further entries. The empty
		// case returned above, so uris[0] always exists here.
		String[] uris = new String[entries.size()];
		for (int i = 0; i < uris.length; i++)
			uris[i] = entries.get(i).getUri();
		entryFile = uris[0];
		try {
			XbrlLoader loader = new XbrlLoader();
			loader.load(uris[0], Arrays.copyOfRange(uris, 1, uris.length), this);
			TaxonomySet dts = loader.getActiveDTS();
			// Only the entries that loaded as XBRL instances are collected. The first of them
			// becomes the formula input.
			List<XbrlInstance> instances = new ArrayList<XbrlInstance>();
			for (String uri : uris) {
				IXbrlDocument doc = loader.getDocument(uri);
				if (doc instanceof XbrlDocument && ((XbrlDocument) doc).getDocumentElement() instanceof XbrlInstance)
					instances.add((XbrlInstance) ((XbrlDocument) doc).getDocumentElement());
			}
			inputInstance = instances.isEmpty() ? null : instances.get(0);
			// Without a DTS nothing else runs, and the loading messages alone decide the outcome.
			if (dts == null)
				return;
			// Loading can still turn on either case: a DTS containing the dimensions namespace, or
			// a linkbase holding formula resources.
			dimensionCase = dimensionCase || dts.contains(XbrlConstants.Xbrldt);
			formulaCase = formulaCase || hasFormulas(dts);
			if (dimensionCase)
				validateDimensions(dts, instances);
			// Formula needs an input instance, so a formula case with only taxonomies skips this
			// step. The output is kept whenever the variation names an expected instance, even if
			// no formula fired.
			if (formulaCase && inputInstance != null) {
				formula = new FormulaStep();
				formula.run(dts, inputInstance, variation.child("data"),
						expected != null && expected.getExpectedInstance() != null);
				saveOutputInstance();
			}
		} catch (RuntimeException e) {
			LogWatch.error(e);
			sendMessage(new XbrlMessage(null, e.toString(), MsgLevel.Error, null));
		}
	}

	private void validateDimensions(TaxonomySet dts, List<XbrlInstance> instances) {
		ProcessContext pc = dts.getProcessContext();
		XdtProcessor xdt = new XdtProcessor(dts);
		// DTS-level dimension checks run first. Then each item fact of every instance is checked;
		// tuples are skipped.
		xdt.procesDTS(pc);
		for (XbrlInstance instance : instances)
			for (Fact fact : instance.getAllFactList())
				if (fact.isItem())
					xdt.isXdtValid(fact, pc);
	}

	/** Whether a linkbase of the DTS holds formula, variable or assertion resources. */
	private static boolean hasFormulas(TaxonomySet dts) {
		for (IXbrlDocument d : dts.getDocuments())
			if (d instanceof XbrlDocument) {
				XdmElement root = ((XbrlDocument) d).getDocumentElement();
				// Only the children of each child of the root are inspected, such as the resources
				// directly inside a link element. Anything nested deeper is not seen.
				for (XdmNode link = root == null ? null : root.getFirstChild(); link != null; link = link.getNextSibling())
					for (XdmNode n = link.getFirstChild(); n != null; n = n.getNextSibling())
						if (n.isElement() && FORMULA_NAMESPACES.contains(n.getNamespaceURI()))
							return true;
			}
		return false;
	}

	/** Saves the instance formula produced to a temporary file, the actual result file of the run. */
	private void saveOutputInstance() {
		XbrlInstance output = getOutputInstance();
		if (output == null || output.getOwnerDocument() == null)
			return;
		try {
			// The file is deleted when the JVM exits. If an IOException occurs, testResultFile
			// stays null and the run goes on.
			File f = File.createTempFile("variation-", "-result.xml");
			f.deleteOnExit();
			output.getOwnerDocument().save(f.getAbsolutePath());
			testResultFile = f.getAbsolutePath();
		} catch (IOException e) {
			LogWatch.error(e);
		}
	}

	@Override
	public boolean isFormulaCase() {
		return formulaCase;
	}

	@Override
	public boolean isDimensionCase() {
		return dimensionCase;
	}

	@Override
	public boolean isXbrl21() {
		// A run counts as plain XBRL 2.1 only when neither the formula case nor the dimension case
		// was chosen.
		return !formulaCase && !dimensionCase;
	}

	@Override
	public String getEntryFile() {
		return entryFile;
	}

	@Override
	public synchronized boolean foundErrors() {
		return !errors.isEmpty();
	}

	@Override
	public synchronized String getTrace() {
		if (errors.isEmpty())
			return "valid" + XbrlEnviroment.NewLine;
		StringBuilder sb = new StringBuilder("invalid");
		if (!codes.isEmpty()) {
			sb.append(": ");
			int i = 0;
			for (QName code : codes)
				sb.append(i++ == 0 ? "" : ", ").append(prefixed(code));
		}
		sb.append(XbrlEnviroment.NewLine);
		for (int i = 0; i < errors.size() && i < TRACE_MESSAGES; i++)
			sb.append(errors.get(i)).append(XbrlEnviroment.NewLine);
		if (errors.size() > TRACE_MESSAGES)
			sb.append("... ").append(errors.size() - TRACE_MESSAGES).append(" more").append(XbrlEnviroment.NewLine);
		return sb.toString();
	}

	/**
	 * The own prefix is used first, then the usual prefix of the namespace, then the bare local
	 * name. For example, an unprefixed code in the xbrldte namespace prints as "xbrldte:" followed
	 * by its local name.
	 */
	private static String prefixed(QName code) {
		String p = code.getPrefix();
		if ((p == null || p.isEmpty()) && !code.getNamespaceURI().isEmpty())
			p = ErrorCodes.prefixOf(code.getNamespaceURI());
		return p == null || p.isEmpty() ? code.getLocalPart() : p + ":" + code.getLocalPart();
	}

	@Override
	public XbrlInstance getOutputInstance() {
		return formula == null ? null : formula.getOutputInstance();
	}

	@Override
	public XbrlInstance getInputInstance() {
		return inputInstance;
	}

	@Override
	public Map<String, IAssertionResult> getAssertionResults() {
		// An empty map is returned when formula never ran, so meets sees every assertion as 0
		// satisfied and 0 not satisfied.
		return formula == null ? Collections.<String, IAssertionResult> emptyMap() : formula.getAssertionResults();
	}

	@Override
	public String getTestResultFile() {
		return testResultFile;
	}

	@Override
	public synchronized boolean isNamedErrorOccured() {
		return !codes.isEmpty();
	}

	@Override
	public synchronized boolean hasError(QName code) {
		// The expected code is passed first to ErrorCodes.matches. This lets an expected
		// "xbrl.4.6" be met by an occurred "xbrl.4.6.2".
		for (QName c : codes)
			if (ErrorCodes.matches(code, c))
				return true;
		return false;
	}

	@Override
	public synchronized List<QName> getOccuredErrors() {
		return new ArrayList<QName>(codes);
	}

	/**
	 * Whether the run meets the expected result (a variation without one is expected to be valid). Assertions that
	 * are not satisfied make an instance invalid, unless the variation states the counts it expects of them.
	 */
	synchronized boolean meets(VariationResult expected) {
		if (expected == null)
			return !foundErrors();
		// If invalid is expected, any error is enough when no code is stated. Otherwise one of the
		// raised codes must match the stated code.
		if (!expected.isExpected()) {
			QName code = expected.getErrorQName();
			return foundErrors() && (code == null || hasError(code));
		}
		// If valid is expected and assertion counts are given, only processingErrors must be zero,
		// so unsatisfied or inconsistent messages are allowed. Without counts, any error fails the
		// run.
		if (expected.hasAssertionTest() ? processingErrors != 0 : foundErrors())
			return false;
		Map<String, IAssertionResult> actual = getAssertionResults();
		for (Map.Entry<String, int[]> e : expected.getAssertionTests().entrySet()) {
			IAssertionResult r = actual.get(e.getKey());
			// An assertion missing from the actual results counts as 0 and 0, so expected counts
			// of 0 and 0 pass for an assertion that never ran.
			int satisfied = r == null ? 0 : r.getCountSatisfied(), notSatisfied = r == null ? 0 : r.getCountNotSatisfied();
			if (satisfied != e.getValue()[0] || notSatisfied != e.getValue()[1])
				return false;
		}
		InstanceFile instance = expected.getExpectedInstance();
		return instance == null || sameFacts(instance.getUri(), getOutputInstance());
	}

	/**
	 * Whether an instance holds the same facts as the expected instance: for each fact one of the same name, value,
	 * nil, s-equal context and u-equal unit.
	 */
	private static boolean sameFacts(String expectedUri, XbrlInstance output) {
		if (output == null)
			return false;
		// The expected instance is loaded with a silenced, separate handler so its messages never
		// enter this run's errors.
		HandlerContext quiet = new HandlerContext();
		quiet.setDefaultSilence(true);
		XbrlLoader loader = new XbrlLoader();
		loader.load(expectedUri, null, quiet);
		IXbrlDocument doc = loader.getDocument(expectedUri);
		if (!(doc instanceof XbrlDocument) || !(((XbrlDocument) doc).getDocumentElement() instanceof XbrlInstance))
			return false;
		List<Fact> expected = new ArrayList<Fact>(((XbrlInstance) ((XbrlDocument) doc).getDocumentElement()).getAllFactList());
		List<Fact> actual = output.getAllFactList();
		// The sizes must be equal, and each actual fact removes one matching expected fact.
		// Duplicate facts therefore have to match in number.
		if (expected.size() != actual.size())
			return false;
		for (Fact f : actual) {
			Fact match = null;
			for (Fact e : expected)
				if (sameFact(e, f)) {
					match = e;
					break;
				}
			if (match == null)
				return false;
			expected.remove(match);
		}
		return true;
	}

	private static boolean sameFact(Fact a, Fact b) {
		if (!a.getNodeName().equals(b.getNodeName()) || a.isTuple() != b.isTuple() || a.isNil() != b.isNil())
			return false;
		// Tuples are compared only by name, nil flag and child count, not by the contents of their
		// children.
		if (a.isTuple())
			return a.getFacts().size() == b.getFacts().size();
		Context ca = a.getContext(), cb = b.getContext();
		if (ca == null ? cb != null : !ca.SEqual(cb))
			return false;
		if (!a.UEqual(b))
			return false;
		String va = a.getTypedValue(), vb = b.getTypedValue();
		// Nil facts match whatever their values. Otherwise the typed values are compared as
		// strings.
		return a.isNil() || (va == null ? vb == null : va.equals(vb));
	}
}
