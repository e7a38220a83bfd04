/*
 * Registers the xfi functions on a PredefinedModule: plug binds the prefix, then declares each
 * function with its name, minimum and maximum arity and a lambda body through
 * XfiExtensions.declare. The helpers walk from the argument node along ownership, fact to context
 * to entity to identifier, and return null when a step is missing; the bodies turn that into an
 * empty or false result. The DTS and the instance are taken from the argument when it can supply
 * them, otherwise from the scope of XfiExtensions.getScope(), which is null outside an evaluation.
 * Each equality function compares two sequences position by position.
 */
package net.obsavex.xbrl.core.xfi;

import static net.obsavex.xbrl.core.xfi.internal.XfiExtensions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.extensions.EqualExtensions;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import net.sf.saxon.s9api.XdmValue;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.FunctionPlugger;
import system.qizx.xquery.PredefinedModule;

/**
 * The XBRL instance functions of the function registry (prefix xfi): facts, contexts, periods, entities, units,
 * dimensions, concepts and the equality predicates of XBRL 2.1.
 */
public final class XfiFunctionPlugger implements FunctionPlugger {
	/**
	 * Every function below is declared in this namespace, and plug binds it to the xfi prefix.
	 */
	public static final String XFI_NS = "http://www.xbrl.org/2008/function/instance";

	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final FunctionPlugger Plugger = new XfiFunctionPlugger();

	private XfiFunctionPlugger() {
	}

	/**
	 * Shorthand for declare with the namespace fixed to XFI_NS.
	 */
	private static void f(PredefinedModule m, String name, int min, int max, Body body) {
		declare(m, XFI_NS, name, min, max, body);
	}

	/**
	 * A fact yields its context and a context yields itself; any other node, an entity or a unit
	 * for example, yields null.
	 */
	private static Context context(XdmValue v) {
		XdmNode n = node(v);
		if (n instanceof Fact)
			return ((Fact) n).getContext();
		if (n instanceof Context)
			return (Context) n;
		return null;
	}

	private static Period periodOf(XdmValue v) {
		return period(node(v));
	}

	/**
	 * The fact's own DTS wins; for any other argument, or a fact without one, the scope's DTS is
	 * used, and the result is null when neither exists.
	 */
	static TaxonomySet dts(XdmValue v) {
		XdmNode n = node(v);
		if (n instanceof Fact && ((Fact) n).getOwnerDTS() != null)
			return ((Fact) n).getOwnerDTS();
		Scope s = XfiExtensions.getScope();
		return s == null ? null : s.getDTS();
	}

	/**
	 * Concepts are looked up only in the scope's DTS, never in the argument's, so a null name or
	 * no scope gives null.
	 */
	private static XbrlConcept concept(QName name) {
		Scope s = XfiExtensions.getScope();
		TaxonomySet dts = s == null ? null : s.getDTS();
		return dts == null || name == null ? null : dts.getConcept(name);
	}

	/**
	 * An Entity argument is used as is; otherwise the entity comes from the argument's context,
	 * which covers facts and contexts.
	 */
	private static Entity entity(XdmValue v) {
		XdmNode n = node(v);
		if (n instanceof Entity)
			return (Entity) n;
		Context c = context(v);
		return c == null ? null : c.getEntity();
	}

	/**
	 * Same chain one step further: an Identifier is used as is, otherwise the identifier of the
	 * entity found above.
	 */
	private static Identifier identifier(XdmValue v) {
		XdmNode n = node(v);
		if (n instanceof Identifier)
			return (Identifier) n;
		Entity e = entity(v);
		return e == null ? null : e.getIdentifier();
	}

	/**
	 * Emits one QName per member element whose kind matches explicit, read only from the context's
	 * dimension contents, so defaults from the DTS are not listed and a fact without a context
	 * gives an empty sequence.
	 */
	private static XdmValue dims(Fact f, boolean explicit) {
		List<XdmValue> list = new ArrayList<>();
		Context c = f.getContext();
		if (c != null)
			for (java.util.Map.Entry<QName, MemberElement[]> e : c.getDimensionContents().entrySet())
				for (MemberElement m : e.getValue())
					if (explicit == (m instanceof ExplicitMember))
						list.add(qname(e.getKey()));
		// qname returns a value, so its first item is taken to build one flat sequence rather than
		// a sequence of sequences.
		List<net.sf.saxon.s9api.XdmItem> items = new ArrayList<>();
		for (XdmValue v : list)
			items.add(v.itemAt(0));
		return new XdmValue(items);
	}

	/** The equality of two sequences of nodes, item by item, with a node predicate. */
	private interface Pred {
		boolean test(XdmNode a, XdmNode b);
	}

	/**
	 * Sequences of different lengths are unequal and order matters, since item i is only compared
	 * with item i; two empty sequences give true.
	 */
	private static XdmValue pairwise(XdmValue a, XdmValue b, Pred p) {
		List<XdmNode> x = nodes(a), y = nodes(b);
		if (x.size() != y.size())
			return bool(false);
		for (int i = 0; i < x.size(); i++)
			if (!p.test(x.get(i), y.get(i)))
				return bool(false);
		return bool(true);
	}

	/**
	 * Elements go to EqualExtensions.SEqual; other nodes, such as attributes or text, compare by
	 * trimmed string value.
	 */
	private static boolean sEqual(XdmNode a, XdmNode b) {
		if (a instanceof XdmElement && b instanceof XdmElement)
			return EqualExtensions.SEqual((XdmElement) a, (XdmElement) b);
		return a.getStringValue().trim().equals(b.getStringValue().trim());
	}

	/**
	 * Two facts without contexts are p-equal, one without is not, and a context lacking a period
	 * is never p-equal, not even to itself.
	 */
	private static boolean pEqual(Fact a, Fact b) {
		Context x = a.getContext(), y = b.getContext();
		if (x == null || y == null)
			return x == y;
		Period p = x.getPeriod(), q = y.getPeriod();
		return p != null && q != null && p.periodEqual(q);
	}

	/**
	 * Identical contexts are equal without calling SEqual; a missing context equals only another
	 * missing one.
	 */
	private static boolean cEqual(Fact a, Fact b) {
		Context x = a.getContext(), y = b.getContext();
		if (x == null || y == null)
			return x == y;
		return x == y || x.SEqual(y);
	}

	/**
	 * Two facts without units, for instance two non-numeric facts, are u-equal; a unit and no unit
	 * are not.
	 */
	private static boolean uEqual(Fact a, Fact b) {
		Unit x = a.getUnit(), y = b.getUnit();
		if (x == null || y == null)
			return x == y;
		return x == y || x.SEqual(y);
	}

	/**
	 * Order of declaration does not matter here; each call only adds one function to the module.
	 */
	@Override
	public void plug(PredefinedModule m) {
		m.declareNamespace("xfi", XFI_NS);
		f(m, "context", 1, 1, a -> value(context(a[0])));
		// Unlike unit-numerator, this goes through fact(), so the argument must be a fact, whereas
		// unitOf also accepts a unit node.
		f(m, "unit", 1, 1, a -> value(fact(a[0]).getUnit()));
		f(m, "unit-numerator", 1, 1, a -> value(measures(unitOf(a[0]), "unitNumerator")));
		f(m, "unit-denominator", 1, 1, a -> value(measures(unitOf(a[0]), "unitDenominator")));
		f(m, "measure-name", 1, 1, a -> qname(toQName(a[0])));
		f(m, "period", 1, 1, a -> value(periodOf(a[0])));
		// Only duration periods give a start; an instant or a missing period gives the empty
		// sequence.
		f(m, "period-start", 1, 1, a -> {
			Period p = periodOf(a[0]);
			if (p == null || p.getPeriodType() != PeriodType.Duration)
				return empty();
			return dateTime(startDateTime(p.getStartDate()));
		});
		f(m, "period-end", 1, 1, a -> {
			Period p = periodOf(a[0]);
			if (p == null || p.getPeriodType() != PeriodType.Duration)
				return empty();
			return dateTime(endDateTime(p.getEndDate()));
		});
		// The instant goes through endDateTime, the same conversion period-end uses for its end
		// date.
		f(m, "period-instant", 1, 1, a -> {
			Period p = periodOf(a[0]);
			if (p == null || p.getPeriodType() != PeriodType.Instant)
				return empty();
			return dateTime(endDateTime(p.getInstant()));
		});
		f(m, "is-instant-period", 1, 1, a -> bool(periodOf(a[0]) != null && periodOf(a[0]).getPeriodType() == PeriodType.Instant));
		f(m, "is-duration-period", 1, 1, a -> bool(periodOf(a[0]) != null && periodOf(a[0]).getPeriodType() == PeriodType.Duration));
		// A duration counts as start-end only when it is not forever.
		f(m, "is-start-end-period", 1, 1, a -> bool(periodOf(a[0]) != null && !periodOf(a[0]).isForever()
				&& periodOf(a[0]).getPeriodType() == PeriodType.Duration));
		f(m, "is-forever-period", 1, 1, a -> bool(periodOf(a[0]) != null && periodOf(a[0]).isForever()));
		f(m, "entity", 1, 1, a -> value(entity(a[0])));
		f(m, "entity-identifier", 1, 1, a -> value(identifier(a[0])));
		// identifier and entity-identifier are the same function, and the fact- variants below
		// read the same identifier, so all four accept a fact, a context, an entity or an
		// identifier.
		f(m, "identifier", 1, 1, a -> value(identifier(a[0])));
		f(m, "identifier-value", 1, 1, a -> string(identifier(a[0]) == null ? null : identifier(a[0]).getIdentifierValue()));
		f(m, "identifier-scheme", 1, 1, a -> string(identifier(a[0]) == null ? null : identifier(a[0]).getScheme()));
		f(m, "fact-identifier-value", 1, 1, a -> string(identifier(a[0]) == null ? null : identifier(a[0]).getIdentifierValue()));
		f(m, "fact-identifier-scheme", 1, 1, a -> string(identifier(a[0]) == null ? null : identifier(a[0]).getScheme()));
		f(m, "segment", 1, 1, a -> {
			Entity e = entity(a[0]);
			return value(e == null ? null : e.getSegment());
		});
		// scenario sits on the context, so unlike segment it does not accept an entity argument.
		f(m, "scenario", 1, 1, a -> {
			Context c = context(a[0]);
			return value(c == null ? null : c.getScenario());
		});
		// && binds tighter than ||, so a dimension default in the DTS makes this true even when
		// the context has no value for the dimension.
		f(m, "fact-has-explicit-dimension", 2, 2, a -> {
			Context c = fact(a[0]).getContext();
			TaxonomySet dts = dts(a[0]);
			return bool(c != null && c.getExplicitDimensionValue(toQName(a[1])) != null
					|| dts != null && dts.getDefaultDimensionMember(toQName(a[1])) != null);
		});
		f(m, "fact-has-typed-dimension", 2, 2, a -> {
			Context c = fact(a[0]).getContext();
			return bool(c != null && c.getTypedDimensionValue(toQName(a[1])) != null);
		});
		// The context's value is used first and the DTS default only when it is absent; for
		// example, with no value for dimension d and default m, (f, d, m) is true.
		f(m, "fact-has-explicit-dimension-value", 3, 3, a -> {
			Context c = fact(a[0]).getContext();
			QName v = c == null ? null : c.getExplicitDimensionValue(toQName(a[1]));
			if (v == null) {
				TaxonomySet dts = dts(a[0]);
				v = dts == null ? null : dts.getDefaultDimensionMember(toQName(a[1]));
			}
			return bool(v != null && v.equals(toQName(a[2])));
		});
		f(m, "fact-explicit-dimension-value", 2, 2, a -> {
			Context c = fact(a[0]).getContext();
			QName v = c == null ? null : c.getExplicitDimensionValue(toQName(a[1]));
			if (v == null) {
				TaxonomySet dts = dts(a[0]);
				v = dts == null ? null : dts.getDefaultDimensionMember(toQName(a[1]));
			}
			return qname(v);
		});
		f(m, "fact-typed-dimension-value", 2, 2, a -> {
			Context c = fact(a[0]).getContext();
			return value(c == null ? null : c.getTypedDimensionValue(toQName(a[1])));
		});
		f(m, "fact-explicit-dimensions", 1, 1, a -> dims(fact(a[0]), true));
		f(m, "fact-typed-dimensions", 1, 1, a -> dims(fact(a[0]), false));
		// Defaults are not consulted here: both facts lacking the dimension gives true, and only
		// one lacking it gives false.
		f(m, "fact-dimension-s-equal2", 3, 3, a -> {
			Context x = fact(a[0]).getContext(), y = fact(a[1]).getContext();
			QName d = toQName(a[2]);
			MemberElement p = x == null ? null : x.getDimensionValue(d);
			MemberElement q = y == null ? null : y.getDimensionValue(d);
			if (p == null || q == null)
				return bool(p == q);
			return bool(EqualExtensions.SEqual2(p, q));
		});
		// An unknown concept or no scope makes both is-numeric and is-non-numeric false.
		f(m, "is-numeric", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return bool(c != null && c.isNumeric());
		});
		f(m, "is-non-numeric", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return bool(c != null && !c.isNumeric());
		});
		f(m, "is-fraction", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return bool(c != null && c.isFraction());
		});
		// A precision attribute is returned as written; otherwise it is inferred from decimals as
		// the digits before the point plus decimals. For 1234.5, precision 5 minus scale 1 gives 4
		// digits, so decimals 2 gives 6 and decimals -5 is clamped to 0; a zero value gives 0.
		f(m, "precision", 1, 1, a -> {
			Fact fact = fact(a[0]);
			String p = fact.getPrecision();
			if (p == null && fact.getDecimals() != null) {
				int d = fact.inferredDecimals();
				BigDecimal v = fact.getDecimal();
				if (d == Integer.MAX_VALUE || v == null)
					return string("INF");
				if (v.signum() == 0)
					return decimal(BigDecimal.ZERO);
				int digits = v.precision() - v.scale();
				return decimal(BigDecimal.valueOf(Math.max(0, digits + d)));
			}
			return p == null ? empty() : "INF".equals(p.trim()) ? string("INF") : decimal(new BigDecimal(p.trim()));
		});
		// Empty only when both attributes are absent; otherwise inferredDecimals decides, also
		// when only precision is present, and Integer.MAX_VALUE is reported as INF.
		f(m, "decimals", 1, 1, a -> {
			Fact fact = fact(a[0]);
			String d = fact.getDecimals();
			if (d == null && fact.getPrecision() == null)
				return empty();
			int n = fact.inferredDecimals();
			return n == Integer.MAX_VALUE ? string("INF") : decimal(BigDecimal.valueOf(n));
		});
		// An empty role falls back to the standard label role, and an empty language or link role
		// matches any label. The first label in getLabels order that passes all three tests wins.
		f(m, "concept-label", 4, 4, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			if (c == null)
				return empty();
			String linkrole = text(a[1]), role = text(a[2]), lang = text(a[3]);
			if (role == null || role.isEmpty())
				role = XbrlConstants.LabelRole;
			Label best = null;
			for (Label l : c.getLabels(null)) {
				if (!role.equals(l.getRole()))
					continue;
				String ll = l.getLang() == null ? "" : l.getLang();
				// A label matches when its language equals the argument ignoring case or starts
				// with it plus "-", so "en" accepts "en-US" but "en-US" does not accept "en".
				if (lang != null && !lang.isEmpty() && !ll.equalsIgnoreCase(lang) && !ll.startsWith(lang + "-"))
					continue;
				// A label whose owner extended link is unknown is kept regardless of the requested
				// link role.
				if (linkrole != null && !linkrole.isEmpty() && l.getOwnerExtended() != null
						&& !linkrole.equals(l.getOwnerExtended().getRole()))
					continue;
				best = l;
				break;
			}
			return best == null ? empty() : string(best.getInnerText());
		});
		f(m, "concept-balance", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return c == null || c.getBalance() == null ? empty() : string(c.getBalance().toString().toLowerCase());
		});
		f(m, "concept-period-type", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return c == null || c.getPeriodType() == null ? empty() : string(c.getPeriodType().toString().toLowerCase());
		});
		f(m, "concept-data-type", 1, 1, a -> {
			XbrlConcept c = concept(toQName(a[0]));
			return c == null ? empty() : qname(c.getSchemaTypeName());
		});
		// Only direct children of the instance element are walked, so items nested inside tuples
		// are not returned.
		f(m, "items-in-instance", 0, 1, a -> {
			XbrlInstance x = instance(a);
			List<Fact> list = new ArrayList<>();
			if (x != null)
				for (XdmNode n = x.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Fact && ((Fact) n).isItem())
						list.add((Fact) n);
			return value(list);
		});
		f(m, "tuples-in-instance", 0, 1, a -> {
			XbrlInstance x = instance(a);
			List<Fact> list = new ArrayList<>();
			if (x != null)
				for (XdmNode n = x.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Fact && ((Fact) n).isTuple())
						list.add((Fact) n);
			return value(list);
		});
		// Unlike the two functions above, this reads getAllFactList instead of walking the
		// instance's children.
		f(m, "non-nil-facts-in-instance", 0, 1, a -> {
			XbrlInstance x = instance(a);
			List<Fact> list = new ArrayList<>();
			if (x != null)
				for (Fact fact : x.getAllFactList())
					if (!fact.isNil())
						list.add(fact);
			return value(list);
		});
		// Compares by reference, so equal copies of a node are not identical.
		f(m, "identical-nodes", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> x == y));
		f(m, "s-equal", 2, 2, a -> pairwise(a[0], a[1], XfiFunctionPlugger::sEqual));
		// The nodes are cast to Fact, so a non-fact node throws ClassCastException instead of
		// giving false.
		f(m, "u-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> uEqual((Fact) x, (Fact) y)));
		f(m, "v-equal", 2, 2, a -> pairwise(a[0], a[1], XfiFunctionPlugger::vEqual));
		f(m, "c-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> cEqual((Fact) x, (Fact) y)));
		f(m, "p-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> pEqual((Fact) x, (Fact) y)));
		f(m, "cu-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> cEqual((Fact) x, (Fact) y) && uEqual((Fact) x, (Fact) y)));
		// The parents are compared by reference, so facts under different tuples are never
		// pc-equal even when their contexts match.
		f(m, "pc-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> ((Fact) x).getParent() == ((Fact) y).getParent()
				&& cEqual((Fact) x, (Fact) y)));
		f(m, "pcu-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> ((Fact) x).getParent() == ((Fact) y).getParent()
				&& cEqual((Fact) x, (Fact) y) && uEqual((Fact) x, (Fact) y)));
		// Same pattern as s-equal, but elements go to EqualExtensions.XEqual.
		f(m, "x-equal", 2, 2, a -> pairwise(a[0], a[1], (x, y) -> x instanceof XdmElement && y instanceof XdmElement
				? EqualExtensions.XEqual((XdmElement) x, (XdmElement) y)
				: x.getStringValue().trim().equals(y.getStringValue().trim())));
		// Only one node of each argument is compared, and anything but two elements gives false.
		f(m, "nodes-correspond", 2, 2, a -> {
			XdmNode x = node(a[0]), y = node(a[1]);
			return bool(x instanceof XdmElement && y instanceof XdmElement
					&& XfiExtensions.NodeCorrespond((XdmElement) x, (XdmElement) y));
		});
		// A fact is not a duplicate of itself, and both arguments must be items, never tuples.
		f(m, "duplicate-item", 2, 2, a -> {
			Fact x = fact(a[0]), y = fact(a[1]);
			return bool(x != y && x.isItem() && y.isItem() && x.isDuplicate(y));
		});
		// The two texts are converted before comparing, and Objects.equals makes two null
		// conversions count as equal.
		f(m, "start-equal", 2, 2, a -> bool(java.util.Objects.equals(startDateTime(text(a[0])), startDateTime(text(a[1])))));
		f(m, "end-equal", 2, 2, a -> bool(java.util.Objects.equals(endDateTime(text(a[0])), endDateTime(text(a[1])))));
	}

	/**
	 * Two numeric facts with decimal values compare numerically, so 1.0 and 1.00 are v-equal;
	 * every other pair falls back to trimmed string equality.
	 */
	private static boolean vEqual(XdmNode x, XdmNode y) {
		if (x instanceof Fact && y instanceof Fact && !((Fact) x).isNonNumeric() && !((Fact) y).isNonNumeric()) {
			BigDecimal p = ((Fact) x).getDecimal(), q = ((Fact) y).getDecimal();
			if (p != null && q != null)
				return p.compareTo(q) == 0;
		}
		return x.getStringValue().trim().equals(y.getStringValue().trim());
	}

	/**
	 * An instance argument is used as is, and any other node resolves to its document's root when
	 * that root is an instance; with no argument, or neither case, the scope's instance is used.
	 */
	private static XbrlInstance instance(XdmValue[] a) {
		if (a.length > 0) {
			XdmNode n = node(a[0]);
			if (n instanceof XbrlInstance)
				return (XbrlInstance) n;
			if (n != null && n.getOwnerDocument() != null
					&& n.getOwnerDocument().getDocumentElement() instanceof XbrlInstance)
				return (XbrlInstance) n.getOwnerDocument().getDocumentElement();
		}
		Scope s = XfiExtensions.getScope();
		return s == null ? null : s.getInstance();
	}

	private static Unit unitOf(XdmValue v) {
		XdmNode n = node(v);
		return n instanceof Unit ? (Unit) n : n instanceof Fact ? ((Fact) n).getUnit() : null;
	}

	/** The xbrli:measure elements of a unit's numerator (or denominator, for a divide). */
	private static List<XdmNode> measures(Unit u, String part) {
		// Without a divide, all child elements of the unit form the numerator and the denominator
		// is empty. With a divide, the measures come from its child named part, so a EUR over
		// shares divide gives the EUR measure for unitNumerator.
		List<XdmNode> list = new ArrayList<>();
		if (u == null)
			return list;
		if (u.getDivide() == null) {
			if ("unitNumerator".equals(part))
				list.addAll(childElements(u));
			return list;
		}
		for (XdmNode p : childElements(u.getDivide()))
			if (part.equals(p.getLocalName()))
				list.addAll(childElements(p));
		return list;
	}

	/**
	 * Text, comments and other non-element children are skipped, and a null parent gives an empty
	 * list.
	 */
	private static List<XdmNode> childElements(XdmNode parent) {
		List<XdmNode> list = new ArrayList<>();
		if (parent != null)
			for (XdmNode n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof XdmElement)
					list.add(n);
		return list;
	}
}
