/*
 * Evaluates the variable sets gathered in a FormulaContext against an instance. process() resets
 * the per-run state, opens the query session and declares custom functions. It then binds
 * parameters and runs every selected variable set that no running consistency assertion will
 * evaluate. Last, it runs the consistency assertions, each of which evaluates its formulas again
 * and compares each produced fact with the instance. Binding walks the variables depth first in
 * dependency order, copying an Evaluation at each choice. The fields current, instance and dts
 * reach the function libraries through the XfiExtensions scope, and RUNNING lets custom functions
 * find this processor on the thread.
 */
package net.obsavex.xbrl.core.formula;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;
import net.obsavex.xbrl.core.formula.FormulaContext.Entry;
import net.obsavex.xbrl.core.formula.FormulaContext.FilterUse;
import net.obsavex.xbrl.core.formula.FormulaContext.VariableUse;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.extension.XfixFunctionPlugger;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import net.obsavex.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.obsavex.xbrl.core.xfi.supplement.XfisFunctionPlugger;
import net.sf.saxon.s9api.XdmValue;
import system.qizx.api.CompilationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.ResultSequence;

/**
 * Runs the formulas and assertions of a DTS against an instance as XBRL Formula 1.0 defines them: the variables of
 * each variable set are bound to the facts that pass their filters (with implicit filtering and fallback values),
 * preconditions are tested, value and existence assertions count their satisfied and unsatisfied evaluations and
 * send their messages, formulas put their output facts into an output instance, and consistency assertions compare
 * those with the facts of the instance. The expressions are XPath 2.0, evaluated by the query engine with the xfi,
 * xff, xfix, xfis and nfi function libraries.
 */
public class FormulaProcessor {
	/** Message ids: an assertion not satisfied, satisfied, a consistency assertion not satisfied. */
	public static final String MSG_UNSATISFIED = "90000";
	/**
	 * These ids are looked up in the FORMULA catalog by template(). When the catalog lacks an id,
	 * a generic message with four placeholders is used instead.
	 */
	public static final String MSG_SATISFIED = "90001";
	public static final String MSG_INCONSISTENT = "90002";
	/** A strict consistency assertion's formula gave a fact the instance does not have. */
	public static final String MSG_NO_FACT = "90003";
	public static final String CATALOG = "FORMULA";

	/**
	 * Captures the name after $, with an optional prefix: for example, "$a:b" captures "a:b" and
	 * "$x.y-z" captures "x.y-z". It scans plain text, not parsed expressions.
	 */
	private static final Pattern VARIABLE_REF = Pattern.compile("\\$([A-Za-z_][\\w.\\-]*(?::[A-Za-z_][\\w.\\-]*)?)");

	private final ProcessContext processContext;
	private final FormulaContext formulas;
	/**
	 * Created on first use and kept across runs, together with the functions declared on it.
	 */
	private XQuerySession session;

	/**
	 * instance, dts, output, allFacts and the caches below describe the current run and are reset
	 * at the start of process().
	 */
	private XbrlInstance instance;
	private TaxonomySet dts;
	private OutputBuilder output;
	private List<Fact> allFacts;
	/**
	 * Parameter values by IQName, filled by bindParameters(). evaluate() falls back to them for
	 * names that are not among an evaluation's variables.
	 */
	private final Map<QName, Item> parameterValues = new LinkedHashMap<>();
	/**
	 * Counts by assertion id, kept in the order assertions were first seen. Cleared at the start
	 * of each run.
	 */
	private final Map<String, AssertionResult> results = new LinkedHashMap<>();
	private int formulaFireCount;

	public FormulaProcessor(ProcessContext processContext) {
		this.processContext = processContext;
		this.formulas = formulaContext(processContext);
	}

	public FormulaProcessor(TaxonomySet dts) {
		// Uses the DTS's own process context when it has one, and otherwise wraps the DTS in a new
		// one.
		this(dts.getProcessContext() != null ? dts.getProcessContext() : new ProcessContext(dts));
	}

	/** The formula context of a process context. */
	static FormulaContext formulaContext(ProcessContext pc) {
		return pc.formula();
	}

	public FormulaContext getFormulaContext() {
		return formulas;
	}

	/** How many evaluations of formulas produced an output fact in the last run. */
	public int getFormulaFireCount() {
		return formulaFireCount;
	}


	/** The instance holding the output facts of the last run (null before a run). */
	public XbrlInstance getOutputInstance() {
		return output == null ? null : output.instance;
	}

	/** The results of the assertions of the last run, by assertion id. */
	public Map<String, IAssertionResult> getAssertionResults() {
		// A read-only view of the live map: the next run clears and refills it, so a view kept
		// from an earlier run shows the newer counts.
		return Collections.unmodifiableMap(results);
	}

	/** Runs all formulas and assertions; returns this processor, which holds the counts. */
	public FormulaProcessor process(XbrlInstance instance) {
		// The cast selects the set overload, and a null set runs everything.
		process(instance, (Set<String>) null, null);
		return this;
	}

	public void process(XbrlInstance instance, Map<QName, ItemSequence> parameters) {
		process(instance, (Set<String>) null, parameters);
	}

	/** Runs the variable set (or consistency assertion) of an id or label only. */
	public void process(XbrlInstance instance, String name, Map<QName, ItemSequence> parameters) {
		// A single id or label becomes a one-element set, and a null name runs everything.
		process(instance, name == null ? null : Collections.singleton(name), parameters);
	}

	/**
	 * Runs the variable sets and consistency assertions whose id (or label) is among the ids (all of them for
	 * null), with parameter values supplied by name.
	 */
	public void process(XbrlInstance instance, Set<String> ids, Map<QName, ItemSequence> parameters) {
		// The owner DTS of the instance is preferred, with the context's taxonomy set as fallback.
		this.instance = instance;
		this.dts = instance.getOwnerDTS() != null ? instance.getOwnerDTS() : processContext.getTaxonomySet();
		this.results.clear();
		this.formulaFireCount = 0;
		// The fact list, the name index and the static filter results all hold facts of the
		// previous instance, so they are dropped here. The compiled expression cache in
		// formulas.cache is not cleared.
		this.allFacts = null;
		this.factsByName = null;
		this.staticResults.clear();
		this.isStatic.clear();
		this.output = new OutputBuilder(this, instance);
		session();
		declareCustomFunctions();
		// The scope and the running processor are both saved and restored in finally. This lets a
		// run started from inside another run hand both back to the outer one.
		XfiExtensions.Scope previous = XfiExtensions.setScope(scope);
		FormulaProcessor running = RUNNING.get();
		RUNNING.set(this);
		try {
			bindParameters(parameters);
			List<Entry> entries = formulas.getEntries();
			// An identity set of every formula resource that some consistency assertion names.
			Set<XdmElement> inConsistency = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Entry e : entries)
				inConsistency.addAll(e.formulas);
			for (Entry e : entries) {
				// The first pass skips consistency assertions, sets that are not selected, and
				// formulas that a running consistency assertion will evaluate itself. For example,
				// with ids null, a formula linked from any consistency assertion runs only inside
				// runConsistency, so its output facts are produced once.
				if ("consistencyAssertion".equals(e.kind()) || !selected(e, ids, inConsistency, entries)
						|| runsInConsistency(e, ids, entries))
					continue;
				try {
					runVariableSet(e, null);
				} catch (RuntimeException ex) {
					error(e, ex);
				}
			}
			// Consistency assertions run in a second pass, after every other selected set has
			// finished.
			for (Entry e : entries)
				if ("consistencyAssertion".equals(e.kind()) && selected(e, ids, inConsistency, entries))
					runConsistency(e);
		} finally {
			XfiExtensions.setScope(previous);
			if (running == null)
				RUNNING.remove();
			else
				RUNNING.set(running);
		}
		// Listeners are told after the scope and RUNNING have been restored. Each listener gets
		// the output instance of this run.
		fireProcessed();
	}

	/**
	 * A set is selected by its assertion id or xlink:label. A formula is also selected when a
	 * selected consistency assertion names it: for example, ids {"ca1"} selects ca1 and its
	 * formulas, and runsInConsistency then keeps those formulas out of the first pass.
	 */
	private static boolean selected(Entry e, Set<String> ids, Set<XdmElement> inConsistency, List<Entry> entries) {
		if (ids == null)
			return true;
		String label = e.resource.getAttributeValue(IQName.get(XbrlConstants.XLink, "label"));
		if (ids.contains(e.getAssertionID()) || (label != null && ids.contains(label)))
			return true;
		if (inConsistency.contains(e.resource))
			for (Entry c : entries)
				if (c.formulas.contains(e.resource) && ids.contains(c.getAssertionID()))
					return true;
		return false;
	}

	/** True when a consistency assertion that runs will evaluate this formula (so it is not run twice). */
	private static boolean runsInConsistency(Entry e, Set<String> ids, List<Entry> entries) {
		for (Entry c : entries)
			if (c.formulas.contains(e.resource) && (ids == null || ids.contains(c.getAssertionID())))
				return true;
		return false;
	}

	private void fireProcessed() {
		HandlerContext h = processContext.getHandlerContext();
		if (h == null)
			return;
		for (FormulaProcessedListener l : h.getFormulaProcessedListeners())
			l.event(this, new FormulaProcessedListener.FormulaEventArgs(output.instance));
	}

	// ---------------------------------------------------------------- messages

	void send(XbrlMessage m) {
		// Without a handler context, the message only goes to the log as a warning.
		HandlerContext h = processContext.getHandlerContext();
		if (h != null)
			h.sendMessage(m);
		else
			LogWatch.warn(m.toString());
	}

	private void error(Entry e, Exception ex) {
		// Walks the cause chain for the first Saxon exception that carries an error code and
		// reports "err:" plus its local name. Otherwise the code is xbrlfe:evaluationError. For
		// example, checkVariables throws an IllegalArgumentException caused by an XPathException
		// with XPST0008, which gives "err:XPST0008".
		String code = "xbrlfe:evaluationError";
		Throwable t = ex;
		while (t != null) {
			if (t instanceof net.sf.saxon.s9api.SaxonApiException
					&& ((net.sf.saxon.s9api.SaxonApiException) t).getErrorCode() != null) {
				code = "err:" + ((net.sf.saxon.s9api.SaxonApiException) t).getErrorCode().getLocalName();
				break;
			}
			if (t instanceof net.sf.saxon.trans.XPathException
					&& ((net.sf.saxon.trans.XPathException) t).getErrorCodeQName() != null) {
				code = "err:" + ((net.sf.saxon.trans.XPathException) t).getErrorCodeQName().getLocalPart();
				break;
			}
			t = t.getCause();
		}
		// e is null for parameter errors: the text then has no kind or id prefix, and no tag is
		// set.
		XbrlMessage m = new XbrlMessage(CATALOG, "formula", code,
				(e == null ? "" : e.kind() + " " + e.getAssertionID() + ": ") + ex.getMessage(), MsgLevel.Error);
		if (e != null)
			m.setTag(e.getAssertionID());
		send(m);
		HandlerContext h = processContext.getHandlerContext();
		// With formula tracing on, the message is also logged as an error after it is sent.
		if (h != null && h.getOptions().isTraceFormula())
			LogWatch.error(m.toString());
	}

	/** The template of a message of the FORMULA catalog (in the handler's language). */
	private XbrlMessage template(String id, MsgLevel level) {
		HandlerContext h = processContext.getHandlerContext();
		// Looks the id up in the catalog group of the handler's default language, which is null
		// without a handler.
		XbrlMessage m = net.obsavex.xbrl.core.messages.MessageManager
				.getMessageGroup(CATALOG, h == null ? null : h.getDefaultLang()).getMessage(id);
		return m != null ? m : new XbrlMessage(CATALOG, "formula", id, "{0} {1} {2} {3}", level);
	}

	// ---------------------------------------------------------------- expressions

	private XQuerySession session() {
		if (session == null) {
			try {
				// The session's base URI is the current working directory.
				session = new XQuerySessionManager(new File(".").getAbsoluteFile().toURI().toURL()).createSession();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
			// The xfi, xff, xfix, xfis and nfi function libraries are plugged in only when the
			// context is a BasicStaticContext.
			if (session.getContext() instanceof BasicStaticContext) {
				BasicStaticContext sc = (BasicStaticContext) session.getContext();
				sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
				sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
				sc.getPredefinedModule().registerFunctionPlugger(XfixFunctionPlugger.Plugger);
				sc.getPredefinedModule().registerFunctionPlugger(XfisFunctionPlugger.Plugger);
				sc.getPredefinedModule().registerFunctionPlugger(NfiFunctionPlugger.Plugger);
			}
		}
		return session;
	}

	/**
	 * Cache key for compiled expressions. The scope element is compared by identity and the text
	 * by equals, so the same text held by two elements is compiled twice, once with each element's
	 * namespaces.
	 */
	private static final class CacheKey {
		final XdmElement scope;
		final String text;

		CacheKey(XdmElement scope, String text) {
			this.scope = scope;
			this.text = text;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof CacheKey && ((CacheKey) o).scope == scope && ((CacheKey) o).text.equals(text);
		}

		@Override
		public int hashCode() {
			// Uses the identity hash of the scope, matching the identity comparison in equals.
			return System.identityHashCode(scope) * 31 + text.hashCode();
		}
	}

	/** Namespaces whose functions the Java libraries serve; linkbase implementations there are left to them. */
	private static final Set<String> LIBRARY_NAMESPACES = new HashSet<>(java.util.Arrays.asList(
			XfiFunctionPlugger.XFI_NS, XffFunctionPlugger.XFF_NS, XfixFunctionPlugger.XFIX_NS,
			XfixFunctionPlugger.XFIX_NS_2014, XfisFunctionPlugger.XFIS_NS, NfiFunctionPlugger.NFI_NS));

	/**
	 * Declares the custom functions that the DTS implements (Custom Function Implementation 1.0): the inputs are
	 * bound by name, the steps evaluated in order, and the output expression gives the result.
	 */
	private void declareCustomFunctions() {
		// f[0] holds the signature with its name, and f[1] the implementation with input, step and
		// output children. Nothing is declared when the context is not a BasicStaticContext.
		List<XdmElement[]> functions = formulas.getFunctions();
		if (functions.isEmpty() || !(session().getContext() instanceof BasicStaticContext))
			return;
		system.qizx.xquery.PredefinedModule m = ((BasicStaticContext) session().getContext()).getPredefinedModule();
		{
			for (XdmElement[] f : functions) {
				QName name = resolveName(f[0], f[0].getAttributeValue("name"));
				// Functions in the namespaces of the Java libraries are left to those libraries.
				if (LIBRARY_NAMESPACES.contains(name.getNamespaceURI()))
					continue;
				List<QName> inputs = new ArrayList<>();
				for (XdmNode n = f[1].getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof XdmElement && "input".equals(n.getLocalName()))
						inputs.add(resolveName((XdmElement) n, ((XdmElement) n).getAttributeValue("name")));
				XdmElement impl = f[1];
				// The minimum and maximum arity are both the number of input elements.
				XfiExtensions.declare(m, name.getNamespaceURI(), name.getLocalPart(), inputs.size(), inputs.size(),
						args -> {
							// The declaration stays on the session after this run ends, so the
							// processor is looked up through RUNNING at call time. Called outside
							// a run, it fails with IllegalStateException.
							FormulaProcessor p = RUNNING.get();
							if (p == null)
								throw new IllegalStateException("no formula evaluation is in progress");
							return p.callCustomFunction(impl, inputs, args);
						});
			}
		}
	}

	/** The processor running on this thread (custom functions evaluate their steps with it). */
	private static final ThreadLocal<FormulaProcessor> RUNNING = new ThreadLocal<>();

	/**
	 * Binds each Saxon argument, converted item by item into a ResultSequence, to its input name.
	 * Steps are evaluated in document order, and each step's value becomes a variable that later
	 * steps and the output can use. The last output element's value is the result. With no output
	 * element, items(null) is empty and so is the result.
	 */
	private XdmValue callCustomFunction(XdmElement impl, List<QName> inputs, XdmValue[] args) {
		Map<QName, Item> vars = new LinkedHashMap<>();
		for (int i = 0; i < inputs.size(); i++) {
			ResultSequence seq = new ResultSequence();
			for (net.sf.saxon.s9api.XdmItem item : args[i])
				seq.addItem(new system.qizx.xquery.XQItem(item));
			vars.put(inputs.get(i), seq);
		}
		ItemSequence out = null;
		for (XdmNode n = impl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof XdmElement))
				continue;
			XdmElement e = (XdmElement) n;
			String text = e.getInnerText() == null ? "" : e.getInnerText().trim();
			if ("step".equals(e.getLocalName()))
				vars.put(resolveName(e, e.getAttributeValue("name")), evaluate(e, text, null, vars));
			else if ("output".equals(e.getLocalName()))
				out = evaluate(e, text, null, vars);
		}
		List<net.sf.saxon.s9api.XdmItem> result = new ArrayList<>();
		for (Item i : items(out))
			for (net.sf.saxon.s9api.XdmItem x : XfiExtensions.valueOf(i))
				result.add(x);
		return new XdmValue(result);
	}

	/** Compiles an expression with the namespaces in scope of the element that holds it. */
	Expression compile(XdmElement scopeElement, String text) {
		// Looks in the shared cache first. On a miss, it compiles with the scope element's
		// namespaces and stores the result. A compile error becomes an IllegalArgumentException
		// that quotes the text.
		CacheKey key = new CacheKey(scopeElement, text);
		Object cached = formulas.cache.get(key);
		if (cached instanceof Expression)
			return (Expression) cached;
		NamespaceContext ns = new NamespaceContext();
		scopeElement.addNamespacesTo(ns);
		Expression expr;
		try {
			expr = session().compileExpression(text, ns);
		} catch (CompilationException e) {
			throw new IllegalArgumentException("cannot compile " + text + ": " + e.getMessage(), e);
		}
		formulas.cache.put(key, expr);
		return expr;
	}

	/** Evaluates an expression with a context item and the variables of an evaluation. */
	ItemSequence evaluate(XdmElement scopeElement, String text, Item current, Map<QName, Item> variables) {
		Expression expr = compile(scopeElement, text);
		// A compiled Expression holds its own variable bindings and current item. Entering it
		// again from inside itself, as a recursive custom function does, would overwrite the outer
		// call's bindings, so a fresh uncached copy is compiled instead.
		if (busy.contains(expr)) {
			// evaluated again from within itself (a recursive custom function): use a copy of its own
			NamespaceContext ns = new NamespaceContext();
			scopeElement.addNamespacesTo(ns);
			try {
				expr = session().compileExpression(text, ns);
			} catch (CompilationException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		busy.add(expr);
		try {
			return evaluate(expr, current, variables);
		} finally {
			// Removed in finally, so an expression that threw does not count as busy afterwards.
			busy.remove(expr);
		}
	}

	/** The expressions being evaluated on this processor's thread. */
	private final Set<Expression> busy = Collections.newSetFromMap(new IdentityHashMap<>());

	private ItemSequence evaluate(Expression expr, Item current, Map<QName, Item> variables) {
		// Binding and evaluation are done under the expression's lock, so two threads sharing a
		// cached expression cannot mix their bindings.
		synchronized (expr) {
			for (QName name : expr.getVariableNames()) {
				// Lookup order is the evaluation's variables, then the parameters, then the empty
				// sequence. A name mapped to null in variables binds empty and does not fall back
				// to a parameter.
				Item v = variables == null ? null : variables.get(name);
				if (v == null && (variables == null || !variables.containsKey(name)))
					v = parameterValues.get(name);
				try {
					expr.bindVariable(name, v == null ? new ResultSequence() : v);
				} catch (CompilationException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
			expr.setCurrentItem(current);
			return expr.evaluate();
		}
	}

	boolean test(XdmElement scopeElement, String text, Item current, Map<QName, Item> variables) {
		// Returns the effective boolean value of the result.
		return XQueryExtensions.IsEffectiveBoolean(evaluate(scopeElement, text, current, variables));
	}

	/** The items of a result, as a list. */
	static List<Item> items(ItemSequence seq) {
		List<Item> list = new ArrayList<>();
		// A ResultSequence is read directly. Other sequences are walked from position 0, and null
		// gives an empty list.
		if (seq instanceof ResultSequence)
			list.addAll(((ResultSequence) seq).getItems());
		else if (seq != null) {
			seq.moveTo(0);
			while (seq.moveToNextItem())
				list.add(seq.getCurrentItem());
		}
		return list;
	}

	static ResultSequence sequence(List<? extends Item> items) {
		ResultSequence s = new ResultSequence();
		for (Item i : items)
			s.addItem(i);
		return s;
	}

	// ---------------------------------------------------------------- parameters

	private void bindParameters(Map<QName, ItemSequence> supplied) {
		// Supplied names are rebuilt as IQName so they match the names that references() and
		// resolveName() produce.
		parameterValues.clear();
		if (supplied != null)
			for (Map.Entry<QName, ItemSequence> e : supplied.entrySet())
				parameterValues.put(IQName.get(e.getKey().getNamespaceURI(), e.getKey().getLocalPart()), e.getValue());
		Map<QName, List<XdmElement>> declared = formulas.getParameters();
		List<Map.Entry<QName, List<XdmElement>>> pending = new ArrayList<>(declared.entrySet());
		// a parameter's select may use other parameters: evaluate until no more can be
		for (int round = 0; !pending.isEmpty() && round <= declared.size(); round++) {
			for (java.util.Iterator<Map.Entry<QName, List<XdmElement>>> it = pending.iterator(); it.hasNext();) {
				Map.Entry<QName, List<XdmElement>> e = it.next();
				// A supplied value wins over the select expression.
				if (parameterValues.containsKey(e.getKey())) {
					it.remove();
					continue;
				}
				// Only the first declaration under a name is used.
				XdmElement p = e.getValue().get(0);
				String select = p.getAttributeValue("select");
				if (select == null) {
					it.remove();
					// A parameter with no select and no supplied value gets no value, and it is
					// reported only when required="true".
					if ("true".equals(p.getAttributeValue("required")))
						send(new XbrlMessage(CATALOG, "formula", "xbrlve:missingParameterValue",
								"parameter " + e.getKey() + " has no value", MsgLevel.Error));
					continue;
				}
				boolean ready = true;
				for (QName ref : references(p, select))
					if (declared.containsKey(ref) && !parameterValues.containsKey(ref) && !ref.equals(e.getKey()))
						ready = false;
				if (!ready && round < declared.size())
					continue;
				try {
					parameterValues.put(e.getKey(), evaluate(p, select, null, null));
				} catch (RuntimeException ex) {
					// A failed evaluation is reported, and the parameter is dropped with no value.
					error(null, ex);
				}
				it.remove();
			}
		}
	}

	/** The variable names an expression refers to, resolved with the namespaces in scope. */
	static Set<QName> references(XdmElement scope, String text) {
		Set<QName> set = new LinkedHashSet<>();
		if (text == null)
			return set;
		Matcher m = VARIABLE_REF.matcher(text);
		while (m.find()) {
			String n = m.group(1);
			int i = n.indexOf(':');
			// An unknown prefix resolves to no namespace. For example, with prefix ns bound to U,
			// "$ns:x" gives {U}x, and "$x" gives x with no namespace.
			String ns = i < 0 ? "" : scope.getNamespaceOfPrefix(n.substring(0, i));
			set.add(IQName.get(ns == null ? "" : ns, n.substring(i + 1)));
		}
		return set;
	}

	// ---------------------------------------------------------------- variable sets

	/** One evaluation in progress: the values of the variables bound so far. */
	final class Evaluation {
		/**
		 * Holds each variable's query item in values (plus OUTPUT for a formula's fact). facts
		 * holds the facts bound to each fact variable, as an empty list for a fallback. fallback
		 * holds the variables that took their fallback value, and uses holds the bound uses.
		 */
		final Entry entry;
		final Map<QName, Item> values = new LinkedHashMap<>();
		final Map<QName, List<Fact>> facts = new LinkedHashMap<>();
		final Set<QName> fallback = new HashSet<>();
		final Map<QName, VariableUse> uses = new LinkedHashMap<>();

		Evaluation(Entry entry) {
			this.entry = entry;
		}

		/**
		 * The maps and set are copied so that sibling branches in bind() do not see each other's
		 * bindings. The fact lists themselves are shared.
		 */
		Evaluation copy() {
			Evaluation e = new Evaluation(entry);
			e.values.putAll(values);
			e.facts.putAll(facts);
			e.fallback.addAll(fallback);
			e.uses.putAll(uses);
			return e;
		}

		/** The first fact bound to a non-fallback fact variable, or null. */
		Fact firstFact() {
			// Goes in binding order, because facts is a LinkedHashMap.
			for (Map.Entry<QName, List<Fact>> f : facts.entrySet())
				if (!fallback.contains(f.getKey()) && !f.getValue().isEmpty())
					return f.getValue().get(0);
			return null;
		}
	}

	/**
	 * The evaluation whose expressions are being evaluated, read by the scope below. It is set
	 * just around each evaluation and reset to null afterwards.
	 */
	private Evaluation current;

	private final XfiExtensions.Scope scope = new XfiExtensions.Scope() {
		@Override
		public TaxonomySet getDTS() {
			return dts;
		}

		@Override
		public XbrlInstance getInstance() {
			return instance;
		}

		@Override
		public boolean hasFallbackValue(QName variable) {
			// Lets xfi functions ask whether a variable holds a fallback value in the current
			// evaluation.
			return current != null && current.fallback.contains(variable);
		}

		@Override
		public XdmValue uncoveredAspect(String aspect, QName dimension) {
			Fact f = current == null ? null : current.firstFact();
			// Uncovered aspect values come from the first fact bound to a fact variable that is
			// not a fallback. Without one, the result is empty.
			return f == null ? XfiExtensions.empty() : Aspects.value(f, aspect, dimension, dts);
		}
	};

	/** Evaluates a variable set; with a consumer, the evaluations are handed to it (consistency assertions). */
	private void runVariableSet(Entry e, List<Evaluation> collect) {
		// checkVariables can throw before any binding is done, and the caller reports it. Every
		// evaluation is bound first and then processed, so preconditions and tests always see
		// complete bindings.
		checkVariables(e);
		List<VariableUse> ordered = order(e);
		// Implicit filtering is on unless the attribute is exactly "false", and the aspect model
		// is dimensional unless it is exactly "non-dimensional".
		boolean implicit = !"false".equals(e.resource.getAttributeValue("implicitFiltering"));
		boolean dimensional = !"non-dimensional".equals(e.resource.getAttributeValue("aspectModel"));
		List<Evaluation> done = new ArrayList<>();
		bind(new Evaluation(e), ordered, 0, implicit, dimensional, done);
		String kind = e.kind();
		AssertionResult result = null;
		if ("valueAssertion".equals(kind) || "existenceAssertion".equals(kind))
			result = results.computeIfAbsent(e.getAssertionID(), AssertionResult::new);
		int count = 0;
		for (Evaluation ev : done) {
			current = ev;
			try {
				if (!preconditions(ev))
					continue;
				// count is the number of evaluations that passed every precondition.
				count++;
				if ("valueAssertion".equals(kind))
					valueAssertion(ev, result);
				else if ("formula".equals(kind)) {
					Fact out = output.produce(ev);
					if (out != null) {
						formulaFireCount++;
						if (collect != null) {
							// Only consistency runs collect evaluations. The output fact is stored
							// under OUTPUT so that checkConsistency can read it back.
							ev.values.put(OUTPUT, out);
							collect.add(ev);
						}
					}
				}
			} catch (RuntimeException ex) {
				error(e, ex);
			} finally {
				current = null;
			}
		}
		// An existence assertion gives one outcome per run: satisfied when at least one evaluation
		// passed its preconditions. It is reported with an empty Evaluation, so the message has no
		// target fact.
		if ("existenceAssertion".equals(kind)) {
			boolean ok = count > 0;
			if (ok)
				result.satisfied++;
			else
				result.notSatisfied++;
			report(e, ok, new Evaluation(e), null);
		}
	}

	/**
	 * The key under which a formula's output fact is kept in an evaluation's values.
	 */
	static final QName OUTPUT = IQName.get("urn:formula-processor", "output");

	/** The test, value and preconditions of a variable set may name only its variables and the parameters (err:XPST0008). */
	private void checkVariables(Entry e) {
		// Known names are the supplied and declared parameters plus this set's variables. Only the
		// test and value attributes of the resource and of its preconditions are checked.
		Set<QName> known = new HashSet<>(parameterValues.keySet());
		known.addAll(formulas.getParameters().keySet());
		for (VariableUse v : e.variables)
			known.add(v.name);
		List<XdmElement> scopes = new ArrayList<>(e.preconditions);
		scopes.add(e.resource);
		for (XdmElement s : scopes)
			for (String attr : new String[] { "test", "value" }) {
				String text = s.getAttributeValue(attr);
				if (text != null)
					for (QName n : compile(s, text).getVariableNames())
						if (!known.contains(n)) {
							String msg = "variable $" + n + " is not defined: " + text;
							// The cause carries XPST0008, which error() reports as err:XPST0008.
							throw new IllegalArgumentException(msg, new net.sf.saxon.trans.XPathException(msg, "XPST0008"));
						}
			}
	}

	private boolean preconditions(Evaluation ev) {
		// Every precondition must hold, and the first false one stops the check. A precondition
		// without a test counts as passing.
		for (XdmElement p : ev.entry.preconditions) {
			String test = p.getAttributeValue("test");
			if (test != null && !test(p, test, null, ev.values))
				return false;
		}
		return true;
	}

	private void valueAssertion(Evaluation ev, AssertionResult result) {
		String test = ev.entry.resource.getAttributeValue("test");
		// An assertion with no test counts as satisfied.
		boolean ok = test == null || test(ev.entry.resource, test, null, ev.values);
		if (ok)
			result.satisfied++;
		else
			result.notSatisfied++;
		report(ev.entry, ok, ev, null);
	}

	/** Sends the (un)satisfied messages of an assertion's evaluation. */
	private void report(Entry e, boolean satisfied, Evaluation ev, Object tag) {
		// Without linked messages for the outcome, a default message is sent only when the
		// handler's option for that outcome is on. Without a handler, nothing is sent in that
		// case.
		List<XdmElement> messages = satisfied ? e.satisfiedMessages : e.unsatisfiedMessages;
		HandlerContext h = processContext.getHandlerContext();
		boolean raiseOk = h != null && h.getOptions().isRaiseDefaultAssertionOKMessage();
		boolean raiseError = h != null && h.getOptions().isRaiseDefaultAssertionMessage();
		if (messages.isEmpty() && !(satisfied ? raiseOk : raiseError))
			return;
		String lang = h == null ? null : h.getDefaultLang();
		String text = null;
		XdmElement best = null;
		for (XdmElement m : messages) {
			String l = m.getAttributeValue(IQName.get(XbrlConstants.XML, "lang"));
			// The first message is kept unless one whose xml:lang starts with the default
			// language, ignoring case, comes later, and the last such match wins. For example,
			// with lang "en", messages "de" and "en-US" give "en-US".
			if (best == null || (lang != null && l != null && l.toLowerCase().startsWith(lang.toLowerCase())))
				best = m;
		}
		if (best != null)
			text = messageText(best, ev);
		XbrlMessage m;
		String id = satisfied ? MSG_SATISFIED : MSG_UNSATISFIED;
		// With no usable text, the template is filled with the assertion id and the test
		// expression.
		if (text == null || text.isEmpty()) {
			String test = e.getTestExpression();
			m = template(id, satisfied ? MsgLevel.OK : MsgLevel.Error).CloneMessage(e.getAssertionID(),
					test == null ? "" : test);
		} else {
			m = template(id, satisfied ? MsgLevel.OK : MsgLevel.Error).CloneMessage();
			m.setMessage(text);
		}
		// The tag defaults to the assertion id.
		m.setTag(tag != null ? tag : e.getAssertionID());
		m.setTargetFact(ev.firstFact());
		send(m);
	}

	/** The text of a message with its {expression} parts evaluated ({{ and }} stand for braces). */
	String messageText(XdmElement message, Evaluation ev) {
		// {{ and }} become single braces. Each {expr} is evaluated with the evaluation's variables
		// and its items are joined by a space, while an expression that fails stays as written. An
		// unclosed { copies the rest of the text and ends the scan. For example, "Total {$a}
		// {{x}}" with $a = 5 gives "Total 5 {x}".
		String s = message.getInnerText();
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '{' && i + 1 < s.length() && s.charAt(i + 1) == '{') {
				sb.append('{');
				i++;
			} else if (c == '}' && i + 1 < s.length() && s.charAt(i + 1) == '}') {
				sb.append('}');
				i++;
			} else if (c == '{') {
				// The expression ends at the first }, so an expression cannot contain a closing
				// brace.
				int end = s.indexOf('}', i);
				if (end < 0) {
					sb.append(s.substring(i));
					break;
				}
				String expr = s.substring(i + 1, end);
				try {
					List<Item> items = items(evaluate(message, expr, null, ev.values));
					for (int k = 0; k < items.size(); k++) {
						if (k > 0)
							sb.append(' ');
						sb.append(items.get(k).getString());
					}
				} catch (RuntimeException ex) {
					sb.append('{').append(expr).append('}');
				}
				i = end;
			} else
				sb.append(c);
		}
		return sb.toString().trim();
	}

	// ---------------------------------------------------------------- binding

	/** The variables in an order where each comes after those its expressions refer to. */
	private List<VariableUse> order(Entry e) {
		// Each variable depends on the names referred to by its own element, its filters and all
		// group filters, limited to this set's variables and excluding itself. So a group filter
		// that uses $a puts a before every other variable.
		Map<QName, VariableUse> byName = new LinkedHashMap<>();
		for (VariableUse v : e.variables)
			byName.put(v.name, v);
		Map<VariableUse, Set<QName>> deps = new IdentityHashMap<>();
		for (VariableUse v : e.variables) {
			Set<QName> d = new HashSet<>();
			collectReferences(v.variable, d);
			for (FilterUse f : v.filters)
				collectReferences(f.filter, d);
			for (FilterUse f : e.groupFilters)
				collectReferences(f.filter, d);
			d.remove(v.name);
			d.retainAll(byName.keySet());
			deps.put(v, d);
		}
		List<VariableUse> result = new ArrayList<>();
		Set<QName> placed = new HashSet<>();
		// Each pass places every variable whose dependencies are all placed, in declared order.
		// For example, [b, a] where b uses $a: in pass one, b waits and a is placed, and in pass
		// two b is placed, giving [a, b].
		while (result.size() < e.variables.size()) {
			boolean progress = false;
			for (VariableUse v : e.variables)
				if (!result.contains(v) && placed.containsAll(deps.get(v))) {
					result.add(v);
					placed.add(v.name);
					progress = true;
				}
			// When a pass places nothing, the cycle is reported, the rest are appended in declared
			// order, and the loop ends.
			if (!progress) {
				send(new XbrlMessage(CATALOG, "formula", "xbrlve:cyclicDependencies",
						e.getAssertionID() + ": the variables refer to each other", MsgLevel.Error));
				for (VariableUse v : e.variables)
					if (!result.contains(v))
						result.add(v);
			}
		}
		return result;
	}

	/** The variables an element's expressions (attributes and text, with its descendants) refer to. */
	private static void collectReferences(XdmElement e, Set<QName> into) {
		// Every attribute value is scanned as expression text.
		for (system.qizx.api.Node a : e.getAttributes())
			into.addAll(references(e, ((XdmNode) a).getStringValue()));
		// An element named variable holds a bare name, so "$" is put before it for the scan.
		if ("variable".equals(e.getLocalName()) && !"factVariable".equals(e.getLocalName())) {
			String t = e.getInnerText() == null ? "" : e.getInnerText().trim();
			if (!t.isEmpty())
				into.addAll(references(e, "$" + t));
		}
		// These filters name a variable in a variable attribute without "$". The attribute scan
		// above misses it, so it is scanned again with "$" in front.
		String boundaryVar = "instantDuration".equals(e.getLocalName()) || "relativeFilter".equals(e.getLocalName())
				|| FormulaElements.MATCH_FILTER.equals(e.getNamespaceURI())
				|| FormulaElements.TUPLE_FILTER.equals(e.getNamespaceURI()) ? e.getAttributeValue("variable") : null;
		if (boundaryVar != null)
			into.addAll(references(e, "$" + boundaryVar.trim()));
		// Child elements are scanned recursively, and text nodes only when they contain "$".
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				collectReferences((XdmElement) n, into);
			else if (n.getStringValue() != null && n.getStringValue().indexOf('$') >= 0)
				into.addAll(references(e, n.getStringValue()));
	}

	/**
	 * Depth-first binding: each choice for vars[index] copies ev and recurses, and every complete
	 * binding reaches done. A variable that yields no choice ends the path, so no evaluation
	 * results from it.
	 */
	private void bind(Evaluation ev, List<VariableUse> vars, int index, boolean implicit, boolean dimensional,
			List<Evaluation> done) {
		if (index == vars.size()) {
			boolean anyFact = false, allFallback = true;
			for (VariableUse v : vars)
				if (v.isFactVariable()) {
					anyFact = true;
					if (!ev.fallback.contains(v.name))
						allFallback = false;
				}
			// An evaluation is dropped only when the set has fact variables and every one of them
			// took its fallback. A set with only general variables is always kept.
			if (!anyFact || !allFallback)
				done.add(ev);
			return;
		}
		VariableUse v = vars.get(index);
		String kind = v.variable.getLocalName();
		if ("parameter".equals(kind)) {
			QName pname = resolveName(v.variable, v.variable.getAttributeValue("name"));
			Evaluation next = ev.copy();
			// A parameter variable is a single branch, bound to the value of the parameter its
			// name attribute resolves to, or to the empty sequence.
			next.values.put(v.name, parameterValues.getOrDefault(pname, new ResultSequence()));
			bind(next, vars, index + 1, implicit, dimensional, done);
			return;
		}
		boolean asSequence = "true".equals(v.variable.getAttributeValue("bindAsSequence"));
		if ("generalVariable".equals(kind)) {
			String select = v.variable.getAttributeValue("select");
			// current is set so that xfi functions in the select see this evaluation's bindings.
			current = ev;
			List<Item> items = items(evaluate(v.variable, select, null, ev.values));
			current = null;
			// As a sequence, all items go into one branch. Otherwise each item gets its own
			// branch, and an empty result ends the path.
			if (asSequence) {
				Evaluation next = ev.copy();
				next.values.put(v.name, sequence(items));
				bind(next, vars, index + 1, implicit, dimensional, done);
			} else
				for (Item item : items) {
					Evaluation next = ev.copy();
					next.values.put(v.name, item);
					bind(next, vars, index + 1, implicit, dimensional, done);
				}
			return;
		}
		// fact variable
		Aspects.Coverage coverage = Aspects.coverage(v.filters, dimensional, formulas);
		List<Fact> candidates = candidates(ev, v, implicit, dimensional, coverage);
		// With no candidates and no fallbackValue, the path ends. With a fallbackValue, there is
		// one branch holding its value and an empty fact list.
		if (candidates.isEmpty()) {
			String fallback = v.variable.getAttributeValue("fallbackValue");
			if (fallback != null) {
				Evaluation next = ev.copy();
				current = ev;
				next.values.put(v.name, evaluate(v.variable, fallback, null, ev.values));
				current = null;
				next.fallback.add(v.name);
				next.facts.put(v.name, Collections.<Fact>emptyList());
				next.uses.put(v.name, v);
				bind(next, vars, index + 1, implicit, dimensional, done);
			}
			return;
		}
		if (asSequence) {
			// Candidates are grouped by the key of their uncovered aspects, giving one branch per
			// group in first-seen order.
			Map<String, List<Fact>> groups = new LinkedHashMap<>();
			for (Fact f : candidates)
				groups.computeIfAbsent(Aspects.key(f, coverage, dimensional, dts), k -> new ArrayList<>()).add(f);
			for (List<Fact> g : groups.values()) {
				Evaluation next = ev.copy();
				List<Item> typed = new ArrayList<>();
				for (Fact f : g)
					typed.add(factItem(f));
				next.values.put(v.name, sequence(typed));
				next.facts.put(v.name, g);
				next.uses.put(v.name, v);
				bind(next, vars, index + 1, implicit, dimensional, done);
			}
		} else
			for (Fact f : candidates) {
				Evaluation next = ev.copy();
				next.values.put(v.name, factItem(f));
				next.facts.put(v.name, Collections.singletonList(f));
				next.uses.put(v.name, v);
				bind(next, vars, index + 1, implicit, dimensional, done);
			}
	}

	/** A fact as a query item: a numeric fact has its decimal value as typed value. */
	static Item factItem(Fact f) {
		// Tuples and nil facts are returned as they are.
		if (!f.isItem() || f.isNil())
			return f;
		if (!f.isNonNumeric() && !f.isFraction()) {
			// Text that BigDecimal cannot parse, such as "1,000", is not typed as a decimal and
			// falls through to the checks below.
			BigDecimal v = number(f.getInnerText());
			if (v != null)
				return XfiExtensions.typedFact(f, v);
		}
		XbrlConcept c = f.getConcept();
		if (c != null && c.isDateItem() && f.getInnerText() != null) {
			String t = f.getInnerText().trim();
			// Only a ten-character text, the plain year-month-day form, is tried as a LocalDate.
			if (t.length() == 10)
				try {
					return XfiExtensions.typedFact(f, java.time.LocalDate.parse(t));
				} catch (java.time.format.DateTimeParseException e) {
					// not a date: the text is its value
				}
		}
		return f;
	}

	private static QName resolveName(XdmElement scope, String prefixed) {
		// A null name gives an empty QName, and an unknown prefix gives no namespace.
		if (prefixed == null)
			return IQName.get("", "");
		prefixed = prefixed.trim();
		int i = prefixed.indexOf(':');
		String ns = i < 0 ? "" : scope.getNamespaceOfPrefix(prefixed.substring(0, i));
		return IQName.get(ns == null ? "" : ns, prefixed.substring(i + 1));
	}

	private List<Fact> facts() {
		if (allFacts == null)
			allFacts = new ArrayList<>(instance.getAllFactList());
		return allFacts;
	}

	/** The facts a fact variable can take in an evaluation: its filters, the group filters, implicit filtering. */
	private List<Fact> candidates(Evaluation ev, VariableUse v, boolean implicit, boolean dimensional,
			Aspects.Coverage coverage) {
		// Nil facts are considered only with nils="true".
		boolean nils = "true".equals(v.variable.getAttributeValue("nils"));
		List<FilterUse> filters = new ArrayList<>(v.filters);
		filters.addAll(ev.entry.groupFilters);
		// cheap filters first: concept, then dimension filters, then those with expressions
		filters.sort((x, y) -> Integer.compare(cost(x.filter), cost(y.filter)));
		Filters f = new Filters(this, ev);
		List<Fact> list = new ArrayList<>();
		for (Fact fact : scan(filters)) {
			if (fact.isNil() && !nils)
				continue;
			boolean pass = true;
			for (FilterUse u : filters)
				if (accept(f, u.filter, fact, ev) == u.complement) {
					pass = false;
					break;
				}
			if (!pass)
				continue;
			// Implicit filtering runs last: the fact's uncovered aspects must match those of the
			// facts already bound.
			if (implicit && !Aspects.matchesPreceding(fact, ev, coverage, dimensional, dts))
				continue;
			list.add(fact);
		}
		return list;
	}

	/**
	 * conceptName costs 0, other concept filters 1, dimension filters 2, aspect cover filters 3,
	 * and everything else 4.
	 */
	private static int cost(XdmElement filter) {
		String ns = filter.getNamespaceURI();
		if (FormulaElements.CONCEPT_FILTER.equals(ns))
			return "conceptName".equals(filter.getLocalName()) ? 0 : 1;
		if (FormulaElements.DIMENSION_FILTER.equals(ns))
			return 2;
		if (FormulaElements.ASPECT_COVER_FILTER.equals(ns))
			return 3;
		return 4;
	}

	/** Results of filters whose expressions use no variable, by filter and fact (kept for the run). */
	private final Map<XdmElement, Map<Fact, Boolean>> staticResults = new IdentityHashMap<>();
	/**
	 * Whether each filter's result is independent of the evaluation, decided once per filter per
	 * run.
	 */
	private final Map<XdmElement, Boolean> isStatic = new IdentityHashMap<>();
	private Map<QName, List<Fact>> factsByName;

	private boolean accept(Filters f, XdmElement filter, Fact fact, Evaluation ev) {
		Boolean st = isStatic.get(filter);
		if (st == null) {
			Set<QName> refs = new HashSet<>();
			collectReferences(filter, refs);
			refs.removeAll(parameterValues.keySet());
			// A filter counts as static when it refers only to parameters and is not a match,
			// tuple, boolean or instantDuration filter. Static results are cached per fact and
			// reused across all evaluations of the run.
			st = refs.isEmpty() && !FormulaElements.MATCH_FILTER.equals(filter.getNamespaceURI())
					&& !"instantDuration".equals(filter.getLocalName())
					&& !FormulaElements.TUPLE_FILTER.equals(filter.getNamespaceURI())
					&& !FormulaElements.BOOLEAN_FILTER.equals(filter.getNamespaceURI());
			isStatic.put(filter, st);
		}
		if (!st)
			return f.accept(filter, fact);
		Map<Fact, Boolean> cache = staticResults.computeIfAbsent(filter, k -> new IdentityHashMap<>());
		Boolean r = cache.get(fact);
		if (r == null) {
			r = f.accept(filter, fact);
			cache.put(fact, r);
		}
		return r;
	}

	/**
	 * The facts to look at for a variable: those of the concepts a (not complemented) concept name filter with fixed
	 * names allows, else all facts.
	 */
	private List<Fact> scan(List<FilterUse> filters) {
		// Any qname child that is not a plain qname element, such as an expression, means the
		// names are not fixed, and the next filter is tried.
		for (FilterUse u : filters) {
			if (u.complement || !FormulaContext.is(u.filter, FormulaElements.CONCEPT_FILTER, "conceptName"))
				continue;
			List<QName> names = new ArrayList<>();
			boolean fixed = true;
			for (XdmNode c = u.filter.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof XdmElement)
					for (XdmNode q = c.getFirstChild(); q != null; q = q.getNextSibling())
						if (q instanceof XdmElement) {
							if ("qname".equals(q.getLocalName()))
								names.add(Aspects.resolve((XdmElement) q, q.getInnerText()));
							else
								fixed = false;
						}
			if (!fixed)
				continue;
			// The name index is built from all facts of the instance on first need and kept for
			// the run.
			if (factsByName == null) {
				factsByName = new java.util.HashMap<>();
				for (Fact fact : facts())
					factsByName.computeIfAbsent(IQName.get(fact.getNamespaceURI(), fact.getLocalName()),
							k -> new ArrayList<>()).add(fact);
			}
			List<Fact> list = new ArrayList<>();
			for (QName n : names) {
				List<Fact> l = factsByName.get(n);
				if (l != null)
					list.addAll(l);
			}
			return list;
		}
		return facts();
	}

	// ---------------------------------------------------------------- consistency assertions

	private void runConsistency(Entry ca) {
		// The result entry exists even when no formula runs. strict is true only for the exact
		// value "true".
		AssertionResult result = results.computeIfAbsent(ca.getAssertionID(), AssertionResult::new);
		boolean strict = "true".equals(ca.resource.getAttributeValue("strict"));
		for (XdmElement formula : ca.formulas) {
			Entry fe = null;
			// Formula entries are matched by identity, and a formula without an entry is skipped.
			for (Entry e : formulas.getEntries())
				if (e.resource == formula)
					fe = e;
			if (fe == null)
				continue;
			List<Evaluation> evaluations = new ArrayList<>();
			try {
				runVariableSet(fe, evaluations);
			} catch (RuntimeException ex) {
				// A failing formula is reported under the consistency assertion, and the next
				// formula is still checked. This run also adds to formulaFireCount and to the
				// output instance.
				error(ca, ex);
				continue;
			}
			for (Evaluation ev : evaluations) {
				current = ev;
				try {
					checkConsistency(ca, ev, (Fact) ev.values.get(OUTPUT), strict, result);
				} catch (RuntimeException ex) {
					error(ca, ex);
				} finally {
					current = null;
				}
			}
		}
	}

	private void checkConsistency(Entry ca, Evaluation ev, Fact derived, boolean strict, AssertionResult result) {
		Fact reported = null;
		// The reported fact is the first instance fact with the same element name and the same
		// context and unit.
		for (Fact f : facts())
			if (f.getNodeName().equals(derived.getNodeName()) && Aspects.sameContextAndUnit(f, derived, dts)) {
				reported = f;
				break;
			}
		// When no fact is found, only a strict assertion counts it as unsatisfied, with
		// MSG_NO_FACT. Otherwise the formula's fact is ignored.
		if (reported == null) {
			if (strict) {
				result.notSatisfied++;
				inconsistent(ca, ev, derived, null, null);
			}
			return;
		}
		boolean ok;
		BigDecimal dv = derived.isNil() ? null : number(derived.getInnerText());
		BigDecimal rv = reported.isNil() ? null : number(reported.getInnerText());
		// When either value is nil or not a number, both must be non-numeric and their trimmed
		// texts must be equal.
		if (dv == null || rv == null)
			ok = (dv == null) == (rv == null)
					&& String.valueOf(derived.getInnerText()).trim().equals(String.valueOf(reported.getInnerText()).trim());
		else {
			int d = reported.inferredDecimals();
			// The derived value is rounded half up to the reported fact's decimals, and compared
			// unrounded when inferredDecimals gives Integer.MAX_VALUE. For example, derived
			// 1234.56 and reported 1235 with 0 decimals: 1234.56 rounds to 1235, so they agree.
			BigDecimal rounded = d == Integer.MAX_VALUE ? dv : dv.setScale(d, RoundingMode.HALF_UP);
			BigDecimal radius = BigDecimal.ZERO;
			Map<QName, Item> vars = new LinkedHashMap<>(ev.values);
			String abs = ca.resource.getAttributeValue("absoluteAcceptanceRadius");
			String prop = ca.resource.getAttributeValue("proportionalAcceptanceRadius");
			// An absolute radius wins over a proportional one, and with neither the values must be
			// equal. A proportional radius is scaled by the absolute derived value: 0.01 with
			// derived 200 gives 2, so a reported 197 (difference 3) fails.
			if (abs != null)
				radius = number(items(evaluate(ca.resource, abs, null, vars)).get(0).getString());
			else if (prop != null)
				radius = number(items(evaluate(ca.resource, prop, null, vars)).get(0).getString()).multiply(dv.abs());
			ok = rounded.subtract(rv).abs().compareTo(radius) <= 0;
		}
		if (ok) {
			result.satisfied++;
			report(ca, true, ev, null);
		} else {
			result.notSatisfied++;
			inconsistent(ca, ev, derived, reported, dv);
		}
	}

	private void inconsistent(Entry ca, Evaluation ev, Fact derived, Fact reported, BigDecimal value) {
		// The role comes from the parent extended link when there is one.
		String role = ca.resource.getParent() instanceof net.obsavex.xbrl.core.ExtendedLink
				? ((net.obsavex.xbrl.core.ExtendedLink) ca.resource.getParent()).getRole() : null;
		CalcDetail detail = new CalcDetail(role, reported, value);
		detail.setAssertionId(ca.getAssertionID());
		// Every fact bound in the evaluation is added as a contribution with weight one.
		for (List<Fact> list : ev.facts.values())
			for (Fact f : list)
				detail.addContribution(f, BigDecimal.ONE);
		String text = null;
		// The first unsatisfied message is used here, with no language choice.
		if (!ca.unsatisfiedMessages.isEmpty())
			text = messageText(ca.unsatisfiedMessages.get(0), ev);
		XbrlMessage m = reported == null
				? template(MSG_NO_FACT, MsgLevel.Error).CloneMessage(ca.getAssertionID(), derived.getPrefixedName(),
						derived.getInnerText())
				: template(MSG_INCONSISTENT, MsgLevel.Error).CloneMessage(ca.getAssertionID(),
						reported.getPrefixedName(), reported.getInnerText(), derived.getInnerText());
		if (text != null && !text.isEmpty())
			m.setMessage(text);
		m.setTag(detail);
		// The target is the reported fact, which is null for the no-fact case.
		m.setTargetFact(reported);
		send(m);
	}

	static BigDecimal number(String s) {
		if (s == null)
			return null;
		try {
			// For example, " 12.50 " gives 12.50, and "abc" gives null.
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The counts of one assertion. */
	static final class AssertionResult implements IAssertionResult {
		/**
		 * Counters that the processor updates directly while it runs.
		 */
		final String id;
		int satisfied;
		int notSatisfied;

		AssertionResult(String id) {
			this.id = id;
		}

		@Override
		public String getAssertionID() {
			return id;
		}

		@Override
		public int getCountSatisfied() {
			return satisfied;
		}

		@Override
		public int getCountNotSatisfied() {
			return notSatisfied;
		}

		@Override
		public String toString() {
			return id + ": " + satisfied + " satisfied, " + notSatisfied + " not satisfied";
		}
	}

	TaxonomySet getDTS() {
		return dts;
	}
}
