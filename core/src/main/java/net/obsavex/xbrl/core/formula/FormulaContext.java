/*
 * Compiles the generic links of the DTS's linkbases into entries for variable sets and consistency
 * assertions, plus tables of parameters, custom functions and boolean sub-filters. Compiling
 * resolves each arc's from and to labels to resources or locator targets, drops prohibited
 * relationships and orders the rest by arc order. It then hangs variables, filters, preconditions,
 * messages, formulas and assertion sets on their entries by arcrole. The public getters compile
 * lazily under the object's lock, setCompiled(false) forces a rebuild on next use, and clones
 * share the compiled tables with an empty expression cache.
 */
package net.obsavex.xbrl.core.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Locator;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The formulas of a DTS as the processor runs them: the variable sets and consistency assertions of its generic
 * links with their variables, filters, preconditions, messages and assertion sets, and the parameters. It is
 * compiled from the linkbases on first use and kept until {@link #setCompiled(boolean) setCompiled(false)}.
 */
public class FormulaContext implements Cloneable {

	/** A filter with the arc that attaches it. */
	public static final class FilterUse {
		/**
		 * complement flips the filter's result. cover is true unless the arc says cover false;
		 * group filters always get false.
		 */
		final XdmElement filter;
		final boolean complement;
		final boolean cover;

		FilterUse(XdmElement filter, boolean complement, boolean cover) {
			this.filter = filter;
			this.complement = complement;
			this.cover = cover;
		}
	}

	/** A variable of a variable set, under its name. */
	public static final class VariableUse {
		/**
		 * The name comes from the variable-set arc's name attribute, resolved at that arc. The
		 * filters are those of the variable-filter arcs from this variable resource.
		 */
		final QName name;
		final XdmElement variable;
		final List<FilterUse> filters = new ArrayList<>();

		VariableUse(QName name, XdmElement variable) {
			this.name = name;
			this.variable = variable;
		}

		boolean isFactVariable() {
			return "factVariable".equals(variable.getLocalName());
		}
	}

	/** A variable set (or a consistency assertion) with what hangs on it. */
	public final class Entry implements IAssertionInfo {
		/**
		 * The resource is the variable set or assertion element itself. All lists fill in arc
		 * order during compile.
		 */
		final XdmElement resource;
		final List<VariableUse> variables = new ArrayList<>();
		final List<FilterUse> groupFilters = new ArrayList<>();
		final List<XdmElement> preconditions = new ArrayList<>();
		final List<XdmElement> satisfiedMessages = new ArrayList<>();
		final List<XdmElement> unsatisfiedMessages = new ArrayList<>();
		final List<XdmElement> assertionSets = new ArrayList<>();
		/** For a consistency assertion: its formulas. */
		final List<XdmElement> formulas = new ArrayList<>();

		Entry(XdmElement resource) {
			this.resource = resource;
		}

		/**
		 * The resource's local name, so a formula, a value, existence or consistency assertion
		 * tells itself apart here.
		 */
		String kind() {
			return resource.getLocalName();
		}

		/**
		 * Formulas are entries but not assertions, so they never show up among the assertion ids.
		 */
		boolean isAssertion() {
			String k = kind();
			return "valueAssertion".equals(k) || "existenceAssertion".equals(k) || "consistencyAssertion".equals(k);
		}

		@Override
		public String getAssertionID() {
			// Falls back to the xlink:label when the resource has no id; it can still be null when
			// both are missing.
			String id = resource.getAttributeValue("id");
			return id != null ? id : resource.getAttributeValue(IQName.get(XbrlConstants.XLink, "label"));
		}

		@Override
		public String getTestExpression() {
			return resource.getAttributeValue("test");
		}

		@Override
		public boolean isUseConcept(QName concept) {
			// Looks only at literal qname grandchildren of conceptName filters on the entry's
			// variables that are not complemented; qnameExpression children and group filters are
			// not read. Each qname's prefix is resolved at its own element, and an unknown prefix
			// gives the empty namespace.
			for (VariableUse v : variables)
				for (FilterUse f : v.filters)
					if ("conceptName".equals(f.filter.getLocalName()) && !f.complement)
						for (XdmNode c = f.filter.getFirstChild(); c != null; c = c.getNextSibling())
							if (c instanceof XdmElement)
								for (XdmNode q = c.getFirstChild(); q != null; q = q.getNextSibling())
									if (q instanceof XdmElement && "qname".equals(q.getLocalName())) {
										String text = q.getInnerText() == null ? "" : q.getInnerText().trim();
										int i = text.indexOf(':');
										String ns = ((XdmElement) q).getNamespaceOfPrefix(i < 0 ? "" : text.substring(0, i));
										if (concept.equals(IQName.get(ns == null ? "" : ns, text.substring(i + 1))))
											return true;
									}
			return false;
		}

		@Override
		public String toString() {
			return kind() + " " + getAssertionID();
		}
	}

	private final ProcessContext processContext;
	/**
	 * Volatile so that a change made by setCompiled, which holds no lock, is seen by the
	 * synchronized readers.
	 */
	private volatile boolean compiled;
	private List<Entry> entries = new ArrayList<>();
	private Map<QName, List<XdmElement>> parameters = new LinkedHashMap<>();
	/** The sub-filters of boolean filters (boolean-filter arcs). */
	private Map<XdmElement, List<FilterUse>> subFilters = new IdentityHashMap<>();
	/** Custom functions: the signature (variable:function) and its implementation (cfi:implementation). */
	private List<XdmElement[]> functions = new ArrayList<>();
	/** Compiled expressions, by the resource and the expression text; dropped by {@link #clearFormulaCache()}. */
	final Map<Object, Object> cache = new ConcurrentHashMap<>();

	public FormulaContext(ProcessContext processContext) {
		this.processContext = processContext;
		FormulaElements.register();
	}

	/** With false, the formulas are read again from the linkbases on next use. */
	public void setCompiled(boolean value) {
		// Turning it off also empties the expression cache. Turning it on compiles nothing; it
		// only marks the current tables as valid.
		if (!value)
			clearFormulaCache();
		compiled = value;
	}

	/** Forgets the compiled expressions. */
	public void clearFormulaCache() {
		cache.clear();
	}

	/** A copy sharing the compiled formulas, with its own expression cache. */
	@Override
	public FormulaContext clone() {
		// Compiles this context first if needed, so the copy never compiles on its own. The tables
		// are shared, not copied; a later compile of this context assigns new tables to it and
		// leaves the clone on the old ones.
		FormulaContext c = new FormulaContext(processContext);
		synchronized (this) {
			ensureCompiled();
			c.entries = entries;
			c.parameters = parameters;
			c.functions = functions;
			c.subFilters = subFilters;
			c.compiled = true;
		}
		return c;
	}

	/** The variable sets and consistency assertions. */
	public synchronized List<Entry> getEntries() {
		ensureCompiled();
		// The list cannot be changed through this view, but the entries and their lists are the
		// live compiled objects.
		return Collections.unmodifiableList(entries);
	}

	/** The ids (or labels, without an id) of the assertions. */
	public Set<String> getAssertionIDs() {
		// Keeps entry order and collapses duplicate ids to one.
		Set<String> ids = new LinkedHashSet<>();
		for (Entry e : getEntries())
			if (e.isAssertion() && e.getAssertionID() != null)
				ids.add(e.getAssertionID());
		return ids;
	}

	/** The assertion of an id, or null. */
	public IAssertionInfo getAssertionInfo(String id) {
		// With duplicate ids, the first matching entry in compile order wins.
		for (Entry e : getEntries())
			if (e.isAssertion() && id != null && id.equals(e.getAssertionID()))
				return e;
		return null;
	}

	/** The assertion sets that hold the assertion of an id (null when it is in none). */
	public AssertionSet[] getAssertionSets(String assertionId) {
		// Matches any entry with the id, assertion or not. Elements that are not AssertionSet
		// instances are skipped, and contains drops repeats by equals.
		List<AssertionSet> list = new ArrayList<>();
		for (Entry e : getEntries())
			if (assertionId != null && assertionId.equals(e.getAssertionID()))
				for (XdmElement s : e.assertionSets)
					if (s instanceof AssertionSet && !list.contains(s))
						list.add((AssertionSet) s);
		return list.isEmpty() ? null : list.toArray(new AssertionSet[list.size()]);
	}

	/** The parameters of a name (null when the DTS has none). */
	public Parameter[] getParameter(QName name) {
		List<XdmElement> list;
		synchronized (this) {
			ensureCompiled();
			list = parameters.get(name);
		}
		// Null both when no parameter has the name and when none of its elements is a Parameter
		// instance.
		if (list == null)
			return null;
		List<Parameter> result = new ArrayList<>();
		for (XdmElement e : list)
			if (e instanceof Parameter)
				result.add((Parameter) e);
		return result.isEmpty() ? null : result.toArray(new Parameter[result.size()]);
	}

	/** The custom functions that have an implementation: {signature, implementation}. */
	synchronized List<XdmElement[]> getFunctions() {
		ensureCompiled();
		return functions;
	}

	/** The sub-filters of a boolean filter (empty when it has none). */
	synchronized List<FilterUse> getSubFilters(XdmElement booleanFilter) {
		ensureCompiled();
		List<FilterUse> list = subFilters.get(booleanFilter);
		return list == null ? Collections.<FilterUse>emptyList() : list;
	}

	/** The parameter elements, by name. */
	synchronized Map<QName, List<XdmElement>> getParameters() {
		ensureCompiled();
		return parameters;
	}

	private TaxonomySet dts() {
		return processContext == null ? null : processContext.getTaxonomySet();
	}

	/**
	 * Not synchronized itself; every caller here holds the object's lock.
	 */
	private void ensureCompiled() {
		if (compiled)
			return;
		compile();
		compiled = true;
	}

	// ---------------------------------------------------------------- reading the linkbases

	static boolean is(XdmElement e, String ns, String local) {
		return e != null && local.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI());
	}

	/**
	 * Consistency assertions are not counted as variable sets; compile tests for them separately.
	 */
	static boolean isVariableSet(XdmElement e) {
		return is(e, FormulaElements.FORMULA, "formula") || is(e, FormulaElements.VALUE_ASSERTION, "valueAssertion")
				|| is(e, FormulaElements.EXISTENCE_ASSERTION, "existenceAssertion");
	}

	/** A relationship of the formula links: an arc between two resolved ends. */
	private static final class Rel {
		final Arc arc;
		final XdmElement from;
		final XdmElement to;

		Rel(Arc arc, XdmElement from, XdmElement to) {
			this.arc = arc;
			this.from = from;
			this.to = to;
		}

		String arcrole() {
			return arc.getArcrole();
		}

		double order() {
			return arc.getOrder().doubleValue();
		}
	}

	private void compile() {
		List<Rel> rels = new ArrayList<>();
		List<XdmElement> resources = new ArrayList<>();
		TaxonomySet dts = dts();
		// Reads only generic links in linkbase documents of the DTS; with no DTS, every table
		// comes out empty.
		if (dts != null)
			for (IXbrlDocument doc : dts.getDocuments())
				if (doc instanceof XbrlDocument && ((XbrlDocument) doc).getDocumentElement() instanceof Linkbase)
					for (ExtendedLink link : ((Linkbase) ((XbrlDocument) doc).getDocumentElement()).getExtendedLinks())
						if (is(link, XbrlConstants.Generic, "link"))
							readLink(link, rels, resources);
		removeProhibited(rels);
		// Prohibitions apply before sorting. List.sort is stable, so arcs with equal order keep
		// their reading order. Example: orders 2, 1, 1 in that reading order sort to the second,
		// the third, then the first.
		rels.sort((a, b) -> Double.compare(a.order(), b.order()));

		Map<XdmElement, Entry> byResource = new IdentityHashMap<>();
		List<Entry> list = new ArrayList<>();
		Map<QName, List<XdmElement>> params = new LinkedHashMap<>();
		// Entries follow resource reading order, not arc order. Parameters whose names resolve
		// alike are collected under one key, and parameters without a name are dropped.
		for (XdmElement r : resources) {
			if (isVariableSet(r) || is(r, FormulaElements.CONSISTENCY_ASSERTION, "consistencyAssertion")) {
				Entry e = new Entry(r);
				byResource.put(r, e);
				list.add(e);
			} else if (is(r, FormulaElements.VARIABLE, "parameter")) {
				String n = r.getAttributeValue("name");
				if (n != null)
					params.computeIfAbsent(resolve(r, n), k -> new ArrayList<>()).add(r);
			}
		}
		// Counts only function-implementation arcs that run from a variable:function to a
		// cfi:implementation.
		List<XdmElement[]> fns = new ArrayList<>();
		for (Rel rel : rels)
			if (FormulaElements.ARCROLE_FUNCTION_IMPLEMENTATION.equals(rel.arcrole())
					&& is(rel.from, FormulaElements.VARIABLE, "function")
					&& is(rel.to, FormulaElements.CUSTOM_FUNCTION, "implementation"))
				fns.add(new XdmElement[] { rel.from, rel.to });
		functions = fns;
		Map<XdmElement, List<FilterUse>> subs = new IdentityHashMap<>();
		// Sub-filters are keyed by the boolean filter element's identity, which is how Filters
		// looks them up.
		for (Rel rel : rels)
			if (FormulaElements.ARCROLE_BOOLEAN_FILTER.equals(rel.arcrole()))
				subs.computeIfAbsent(rel.from, k -> new ArrayList<>()).add(new FilterUse(rel.to,
						"true".equals(attr(rel.arc, "complement")), !"false".equals(attr(rel.arc, "cover"))));
		subFilters = subs;
		Map<XdmElement, List<FilterUse>> variableFilters = new IdentityHashMap<>();
		// Built before the main pass so each variable-set arc can copy them. A variable shared by
		// two sets gets the same filters in both.
		for (Rel rel : rels)
			if (FormulaElements.ARCROLE_VARIABLE_FILTER.equals(rel.arcrole()))
				variableFilters.computeIfAbsent(rel.from, k -> new ArrayList<>()).add(new FilterUse(rel.to,
						"true".equals(attr(rel.arc, "complement")), !"false".equals(attr(rel.arc, "cover"))));
		for (Rel rel : rels) {
			Entry e = byResource.get(rel.from);
			String arcrole = rel.arcrole();
			// The arc runs from the set to the assertion, so it is recorded on the target's entry.
			// This happens before the from-entry check, which would otherwise skip it.
			if (FormulaElements.ARCROLE_ASSERTION_SET.equals(arcrole)) {
				Entry a = byResource.get(rel.to);
				if (a != null)
					a.assertionSets.add(rel.from);
				continue;
			}
			// For the remaining arcroles, arcs from resources that are not entries are ignored.
			if (e == null)
				continue;
			if (FormulaElements.ARCROLE_VARIABLE_SET.equals(arcrole)) {
				String name = attr(rel.arc, "name");
				// A missing name attribute resolves to an empty local name in the empty namespace.
				VariableUse v = new VariableUse(resolve(rel.arc, name == null ? "" : name), rel.to);
				List<FilterUse> fl = variableFilters.get(rel.to);
				if (fl != null)
					v.filters.addAll(fl);
				e.variables.add(v);
			} else if (FormulaElements.ARCROLE_VARIABLE_SET_FILTER.equals(arcrole))
				e.groupFilters.add(new FilterUse(rel.to, "true".equals(attr(rel.arc, "complement")), false));
			else if (FormulaElements.ARCROLE_PRECONDITION.equals(arcrole))
				e.preconditions.add(rel.to);
			else if (FormulaElements.ARCROLE_SATISFIED_MESSAGE.equals(arcrole))
				e.satisfiedMessages.add(rel.to);
			else if (FormulaElements.ARCROLE_UNSATISFIED_MESSAGE.equals(arcrole))
				e.unsatisfiedMessages.add(rel.to);
			else if (FormulaElements.ARCROLE_CONSISTENCY_FORMULA.equals(arcrole))
				e.formulas.add(rel.to);
		}
		entries = list;
		parameters = params;
	}

	private static String attr(XdmElement e, String name) {
		return e.getAttributeValue(name);
	}

	/**
	 * Resolves the prefix before the first colon at the scope element. An unprefixed name or an
	 * unknown prefix gives the empty namespace. Example: a:b with a bound gives b in that
	 * namespace, while b alone gives b with no namespace.
	 */
	private static QName resolve(XdmElement scope, String prefixed) {
		prefixed = prefixed.trim();
		int i = prefixed.indexOf(':');
		String ns = i < 0 ? "" : scope.getNamespaceOfPrefix(prefixed.substring(0, i));
		return IQName.get(ns == null ? "" : ns, prefixed.substring(i + 1));
	}

	/**
	 * One label can belong to several resources or locators, and each arc yields a relationship
	 * for every from and to pair. Example: label x on two resources and label y on one give two
	 * relationships for an arc from x to y.
	 */
	private static void readLink(ExtendedLink link, List<Rel> rels, List<XdmElement> resources) {
		Map<String, List<XdmElement>> ends = new LinkedHashMap<>();
		List<Arc> arcs = new ArrayList<>();
		for (XdmNode n = link.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof XdmElement))
				continue;
			XdmElement e = (XdmElement) n;
			if (n instanceof Arc) {
				arcs.add((Arc) n);
				continue;
			}
			// Resources are kept even without a label, so they can still become entries or
			// parameters. Locators count only when their final target is an element.
			String type = e.getAttributeValue(IQName.get(XbrlConstants.XLink, "type"));
			String label = e.getAttributeValue(IQName.get(XbrlConstants.XLink, "label"));
			if ("resource".equals(type)) {
				resources.add(e);
				if (label != null)
					ends.computeIfAbsent(label, k -> new ArrayList<>()).add(e);
			} else if ("locator".equals(type) && label != null) {
				Object target = e instanceof Locator ? ((Locator) e).getFinalTarget() : null;
				if (target instanceof XdmElement)
					ends.computeIfAbsent(label, k -> new ArrayList<>()).add((XdmElement) target);
			}
		}
		for (Arc arc : arcs) {
			List<XdmElement> from = ends.get(arc.getFrom());
			List<XdmElement> to = ends.get(arc.getTo());
			// Arcs naming a label that has no ends in this link are dropped.
			if (from == null || to == null)
				continue;
			for (XdmElement f : from)
				for (XdmElement t : to)
					rels.add(new Rel(arc, f, t));
		}
	}

	/** Drops prohibited arcs and the arcs of the same ends and arcrole they prohibit. */
	private static void removeProhibited(List<Rel> rels) {
		// A relationship is removed when a prohibiting arc has the same from and to objects, the
		// same arcrole and a priority at least as high; the prohibiting arcs are removed too.
		// Example: arcs of priority 0 and 1 are both removed by a prohibition of priority 1, but
		// only the first by one of priority 0.
		List<Rel> prohibiting = new ArrayList<>();
		for (Rel r : rels)
			if (r.arc.isProhibited())
				prohibiting.add(r);
		if (prohibiting.isEmpty())
			return;
		rels.removeIf(r -> {
			if (r.arc.isProhibited())
				return true;
			for (Rel p : prohibiting)
				if (p.from == r.from && p.to == r.to && String.valueOf(p.arcrole()).equals(r.arcrole())
						&& p.arc.getPriority() >= r.arc.getPriority())
					return true;
			return false;
		});
	}
}
