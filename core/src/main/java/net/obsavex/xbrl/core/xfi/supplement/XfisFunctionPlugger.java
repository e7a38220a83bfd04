/*
 * Registers, under a single namespace, functions that derive an output fact's aspects from the
 * facts a formula's variables bound, plus a check of a fact's dimensions against an allowed set.
 * Each body reads its arguments through the shared conversion helpers, inspects facts, contexts
 * and units, and returns an engine value or the empty sequence. The scheme, identifier and measure
 * functions take the first fact that has the aspect, so argument order decides their result.
 */
package net.obsavex.xbrl.core.xfi.supplement;

import static net.obsavex.xbrl.core.xfi.internal.XfiExtensions.*;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import system.qizx.api.QName;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The supplement functions (prefix xfis) of the formulas built from Excel mappings: the aspects of an output fact
 * taken from the facts its variables bound (decimals, entity, currency), and range checks on dimensions.
 */
public final class XfisFunctionPlugger implements FunctionPlugger {
	public static final String XFIS_NS = "http://xbrl.vendor.example/2014/function/instance/supplement";

	public static final FunctionPlugger Plugger = new XfisFunctionPlugger();

	private XfisFunctionPlugger() {
	}

	private static void f(PredefinedModule m, String name, int min, int max, Body body) {
		declare(m, XFIS_NS, name, min, max, body);
	}

	/** The QNames of a value (QName items, or prefixed names). */
	private static Set<QName> qnames(XdmValue v) {
		Set<QName> set = new HashSet<>();
		// Each item is resolved on its own, so a prefixed name given as text gets its namespace
		// only when the item is an element or attribute node.
		for (XdmItem item : v)
			set.add(toQName(item));
		return set;
	}

	@Override
	public void plug(PredefinedModule m) {
		m.declareNamespace("xfis", XFIS_NS);
		f(m, "axis-in-range", 2, 2, a -> {
			Context c = fact(a[0]).getContext();
			Set<QName> allowed = qnames(a[1]);
			// A fact without a context has no dimensions and counts as in range; only dimension
			// names are checked, so allowed {a} against dimensions {a, b} gives false.
			if (c != null)
				for (QName d : c.getDimensionContents().keySet())
					if (!allowed.contains(d))
						return bool(false);
			return bool(true);
		});
		f(m, "min-decimals", 1, 1, a -> {
			Integer min = null;
			for (Fact fact : facts(a[0])) {
				// Nil facts and facts with neither decimals nor precision do not take part, e.g.
				// facts with decimals 2 and -3 give -3.
				if (fact.isNil() || (fact.getDecimals() == null && fact.getPrecision() == null))
					continue;
				int d = fact.inferredDecimals();
				if (min == null || d < min)
					min = d;
			}
			// With no fact left, or only exactly reported ones (Integer.MAX_VALUE), the result is
			// the string INF rather than a number.
			return min == null || min == Integer.MAX_VALUE ? string("INF") : decimal(BigDecimal.valueOf(min));
		});
		// Atomic items are not tree nodes, so an argument holding only them gives false.
		f(m, "has-non-fallback-value", 1, 1, a -> bool(!nodes(a[0]).isEmpty()));
		f(m, "formula-scheme-value", 1, 1, a -> {
			for (Fact fact : facts(a[0]))
				if (fact.getContext() != null && fact.getContext().getIdentifierScheme() != null)
					return string(fact.getContext().getIdentifierScheme());
			return empty();
		});
		f(m, "formula-identifier-value", 1, 1, a -> {
			for (Fact fact : facts(a[0]))
				if (fact.getContext() != null && fact.getContext().getIdentifierValue() != null)
					return string(fact.getContext().getIdentifierValue());
			return empty();
		});
		f(m, "formula-monetary-measure", 1, 1, a -> {
			List<Fact> list = facts(a[0]);
			for (Fact fact : list) {
				XbrlConcept c = fact.getConcept();
				Unit u = fact.getUnit();
				if (c != null && c.isMonetaryItem() && u != null && u.getNumeratorMeasures().length == 1)
					return qname(u.getNumeratorMeasures()[0]);
			}
			// Reached only when no monetary fact has a single numerator measure; then any fact
			// with one supplies it.
			for (Fact fact : list)
				if (fact.getUnit() != null && fact.getUnit().getNumeratorMeasures().length == 1)
					return qname(fact.getUnit().getNumeratorMeasures()[0]);
			return empty();
		});
	}
}
