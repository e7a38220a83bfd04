package net.obsavex.xbrl.core.xfi.internal;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Period;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.SaxonMirror;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;
import system.qizx.xquery.PredefinedModule;

/**
 * What the function libraries (xfi, xff, xfix, xfis, nfi) share: the way a Java function is declared to the query
 * engine, the conversions between the engine's values and the tree's nodes, the XBRL date semantics, and the node
 * comparisons of the function registry.
 */
public final class XfiExtensions {
	private XfiExtensions() {
	}

	/** What the functions see of the evaluation they run in (set by the formula processor). */
	public interface Scope {
		net.obsavex.xbrl.core.TaxonomySet getDTS();

		net.obsavex.xbrl.core.XbrlInstance getInstance();

		/** True when a variable of the current evaluation took its fallback value. */
		boolean hasFallbackValue(QName variable);

		/** The value of an aspect not covered by the filters of the current formula evaluation. */
		XdmValue uncoveredAspect(String aspect, QName dimension);
	}

	/**
	 * Held per thread, so evaluations on different threads each see their own scope.
	 */
	private static final ThreadLocal<Scope> scope = new ThreadLocal<>();

	/** Sets the evaluation scope of this thread (null clears it); returns the previous one. */
	public static Scope setScope(Scope s) {
		// Returning the previous scope lets a nested evaluation restore it afterwards.
		Scope old = scope.get();
		if (s == null)
			scope.remove();
		else
			scope.set(s);
		return old;
	}

	public static Scope getScope() {
		return scope.get();
	}

	/** The body of a function: the arguments (one value each) give the result. */
	public interface Body {
		XdmValue call(XdmValue[] args) throws Exception;
	}

	/**
	 * Taken from the first module any library is declared into; value and typedFact need it to
	 * wrap tree nodes.
	 */
	private static volatile Configuration configuration;

	/** Declares a function of a library (namespace, local name, arity range) with its body. */
	public static void declare(PredefinedModule module, String ns, String name, int min, int max, Body body) {
		// Only the first declaration sets it; modules of later processors reuse that
		// configuration.
		if (configuration == null)
			configuration = module.getProcessor().getUnderlyingConfiguration();
		module.declareFunction(new Definition(ns, name, min, max, body));
	}

	private static final class Definition extends ExtensionFunctionDefinition {
		private final StructuredQName name;
		private final int min;
		private final int max;
		private final Body body;

		Definition(String ns, String local, int min, int max, Body body) {
			this.name = new StructuredQName("", NamespaceUri.of(ns), local);
			this.min = min;
			this.max = max;
			this.body = body;
		}

		@Override
		public StructuredQName getFunctionQName() {
			return name;
		}

		@Override
		public int getMinimumNumberOfArguments() {
			return min;
		}

		@Override
		public int getMaximumNumberOfArguments() {
			return max;
		}

		@Override
		public SequenceType[] getArgumentTypes() {
			// Every argument is an any-sequence, so the engine passes values unconverted and each
			// body converts its own.
			SequenceType[] types = new SequenceType[Math.max(max, 0)];
			java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
			return types;
		}

		@Override
		public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
			return SequenceType.ANY_SEQUENCE;
		}

		@Override
		public boolean hasSideEffects() {
			// Declared with side effects so the optimizer does not move, merge or pre-evaluate
			// calls that may read the thread's scope.
			return true;
		}

		@Override
		public ExtensionFunctionCall makeCallExpression() {
			return new ExtensionFunctionCall() {
				@Override
				public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
					XdmValue[] args = new XdmValue[arguments.length];
					for (int i = 0; i < arguments.length; i++)
						args[i] = XdmValue.wrap(arguments[i].materialize());
					try {
						XdmValue result = body.call(args);
						// A body may return null for the empty sequence.
						return result == null ? XdmEmptySequence.getInstance().getUnderlyingValue()
								: result.getUnderlyingValue();
					} catch (XPathException e) {
						// Engine errors pass through unchanged. Any other exception becomes an
						// engine error prefixed with the function name, as in "sqrt: ...", and
						// keeps the cause.
						throw e;
					} catch (Exception e) {
						XPathException x = new XPathException(name.getLocalPart() + ": " + e.getMessage());
						x.initCause(e);
						throw x;
					}
				}
			};
		}
	}

	// ---------------------------------------------------------------- conversions

	/** The tree nodes of a value (items that are not views of tree nodes are left out). */
	public static List<XdmNode> nodes(XdmValue value) {
		List<XdmNode> list = new ArrayList<>();
		if (value != null)
			for (XdmItem item : value)
				if (item instanceof net.sf.saxon.s9api.XdmNode) {
					// Nodes that do not unwrap to a tree node are also dropped.
					XdmNode n = SaxonMirror.unwrap(((net.sf.saxon.s9api.XdmNode) item).getUnderlyingNode());
					if (n != null)
						list.add(n);
				}
		return list;
	}

	/** The first tree node of a value, or null. */
	public static XdmNode node(XdmValue value) {
		List<XdmNode> list = nodes(value);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The facts of a value. */
	public static List<Fact> facts(XdmValue value) {
		List<Fact> list = new ArrayList<>();
		for (XdmNode n : nodes(value))
			if (n instanceof Fact)
				list.add((Fact) n);
		return list;
	}

	/** The first fact of a value (an error when there is none). */
	public static Fact fact(XdmValue value) {
		XdmNode n = node(value);
		if (n instanceof Fact)
			return (Fact) n;
		// Only the first node counts; a later fact in the sequence is not looked at.
		throw new IllegalArgumentException("the argument is not a fact");
	}

	/** The engine's value of a tree node (empty for null). */
	public static XdmValue value(XdmNode node) {
		if (node == null)
			return XdmEmptySequence.getInstance();
		Configuration config = configuration;
		// Until some library is plugged there is no configuration to wrap nodes with.
		if (config == null)
			throw new IllegalStateException("no function library is plugged");
		return new net.sf.saxon.s9api.XdmNode(SaxonMirror.wrap(node, config));
	}

	/**
	 * A numeric fact as a query item whose typed value is its decimal value (a schema-valid instance's view of it).
	 */
	public static system.qizx.api.Item typedFact(XdmNode fact, BigDecimal value) {
		Configuration config = configuration;
		// Without a configuration or a value, the plain fact is returned untyped.
		if (config == null || value == null)
			return fact;
		return new system.qizx.xquery.XQItem(
				new net.sf.saxon.s9api.XdmNode(new TypedNode(SaxonMirror.wrap(fact, config), value)));
	}

	/** A date fact as a query item whose typed value is its xs:date value. */
	public static system.qizx.api.Item typedFact(XdmNode fact, LocalDate value) {
		Configuration config = configuration;
		if (config == null || value == null)
			return fact;
		return new system.qizx.xquery.XQItem(new net.sf.saxon.s9api.XdmNode(
				new TypedNode(SaxonMirror.wrap(fact, config), new net.sf.saxon.value.DateValue(value))));
	}

	/** The engine's value of a query item (a tree node, an engine item or a sequence of them). */
	public static XdmValue valueOf(system.qizx.api.Item item) {
		if (item == null)
			return empty();
		if (item instanceof XdmNode)
			return value((XdmNode) item);
		if (item instanceof system.qizx.xquery.XQItem)
			return ((system.qizx.xquery.XQItem) item).getValue();
		if (item instanceof system.qizx.xquery.ResultSequence) {
			List<XdmItem> items = new ArrayList<>();
			for (system.qizx.api.Item i : ((system.qizx.xquery.ResultSequence) item).getItems())
				for (XdmItem x : valueOf(i))
					items.add(x);
			return new XdmValue(items);
		}
		if (item.isNode() && item.getNode() instanceof XdmNode)
			return value((XdmNode) item.getNode());
		// Any other item becomes an xs:string of its string value and loses its type.
		return new XdmAtomicValue(item.getString());
	}

	/** The engine's sequence of tree nodes. */
	public static XdmValue value(List<? extends XdmNode> nodes) {
		List<XdmItem> items = new ArrayList<>();
		for (XdmNode n : nodes) {
			XdmValue v = value(n);
			if (v instanceof XdmItem)
				items.add((XdmItem) v);
		}
		return new XdmValue(items);
	}

	public static XdmValue empty() {
		return XdmEmptySequence.getInstance();
	}

	public static XdmValue bool(boolean b) {
		return new XdmAtomicValue(b);
	}

	public static XdmValue string(String s) {
		return s == null ? empty() : new XdmAtomicValue(s);
	}

	public static XdmValue decimal(BigDecimal d) {
		return d == null ? empty() : new XdmAtomicValue(d);
	}

	public static XdmValue qname(QName name) {
		return name == null ? empty()
				: new XdmAtomicValue(new net.sf.saxon.s9api.QName(name.getPrefix() == null ? "" : name.getPrefix(),
						name.getNamespaceURI(), name.getLocalPart()));
	}

	public static XdmValue dateTime(LocalDateTime t) {
		return t == null ? empty() : new XdmAtomicValue(t);
	}

	public static XdmValue date(LocalDate d) {
		return d == null ? empty() : new XdmAtomicValue(d);
	}

	/** The string value of the first item, or null for an empty value. */
	public static String text(XdmValue value) {
		if (value == null || value.size() == 0)
			return null;
		return value.itemAt(0).getStringValue();
	}

	/** The first item as a decimal (null for an empty value). */
	public static BigDecimal number(XdmValue value) {
		String s = text(value);
		if (s == null)
			return null;
		s = s.trim();
		// BigDecimal has no INF or NaN, so these throw; other non-numeric text throws
		// NumberFormatException.
		if ("INF".equals(s) || "-INF".equals(s) || "NaN".equals(s))
			throw new ArithmeticException(s);
		return new BigDecimal(s);
	}

	/** The first item as a QName (a QName value, or a prefixed name resolved on the node it comes from). */
	public static QName toQName(XdmValue value) {
		if (value == null || value.size() == 0)
			return null;
		XdmItem item = value.itemAt(0);
		if (item instanceof XdmAtomicValue) {
			try {
				net.sf.saxon.s9api.QName q = ((XdmAtomicValue) item).getQNameValue();
				if (q != null)
					return IQName.get(q.getNamespace(), q.getLocalName());
			} catch (RuntimeException e) {
				// not a QName value
			}
		}
		XdmNode n = node(value);
		String s = item.getStringValue().trim();
		// In a node, a prefixed name is resolved on the element itself, or on an attribute's
		// parent. An unprefixed name takes the default namespace, and an unbound prefix gives no
		// namespace.
		if (n instanceof XdmElement || n instanceof XdmAttribute) {
			XdmElement scope = n instanceof XdmElement ? (XdmElement) n : n.getParent();
			int i = s.indexOf(':');
			String ns = scope.getNamespaceOfPrefix(i < 0 ? "" : s.substring(0, i));
			return IQName.get(ns == null ? "" : ns, s.substring(i + 1));
		}
		if (s.startsWith("Q{")) {
			int e = s.indexOf('}');
			return IQName.get(s.substring(2, e), s.substring(e + 1));
		}
		return IQName.get("", s);
	}

	/** The first item as a date (a date, a dateTime or their text). */
	public static LocalDate toDate(XdmValue value) {
		String s = text(value);
		if (s == null)
			return null;
		s = s.trim();
		// Longer text is a dateTime; its date part is kept and any zone is dropped.
		if (s.length() > 10)
			return parseDateTime(s).toLocalDate();
		return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
	}

	// ---------------------------------------------------------------- XBRL dates

	/** A date or dateTime of an instance; a date alone means its start (midnight). */
	public static LocalDateTime parseDateTime(String s) {
		s = s.trim();
		if (s.length() <= 10 || s.indexOf('T') < 0)
			return LocalDate.parse(s.substring(0, Math.min(10, s.length()))).atStartOfDay();
		String t = s;
		// The search starts past the date's own hyphens, so only a zone such as Z, +09:00 or
		// -05:00 is found and cut off. The time is kept as written.
		int z = Math.max(t.indexOf('Z', 10), Math.max(t.indexOf('+', 10), t.indexOf('-', 11)));
		if (z > 0)
			t = t.substring(0, z);
		// LocalDateTime rejects hour 24, so "2020-12-31T24:00:00" becomes 2021-01-01T00:00.
		if (t.startsWith("T24:", 10) || t.contains("T24:00"))
			return LocalDate.parse(t.substring(0, 10)).plusDays(1).atStartOfDay();
		return LocalDateTime.parse(t);
	}

	/** A start date: its dateTime. */
	public static LocalDateTime startDateTime(String s) {
		return s == null || s.trim().isEmpty() ? null : parseDateTime(s);
	}

	/** An end date or instant: a date alone means the end of that day (the next midnight). */
	public static LocalDateTime endDateTime(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		s = s.trim();
		// "2020-12-31" gives 2021-01-01T00:00, the same point as an instant written
		// "2021-01-01T00:00:00".
		if (s.length() <= 10 || s.indexOf('T') < 0)
			return LocalDate.parse(s.substring(0, 10)).plusDays(1).atStartOfDay();
		return parseDateTime(s);
	}

	/** The period of a fact, a context or a period element, or null. */
	public static Period period(XdmNode n) {
		if (n instanceof Fact)
			n = ((Fact) n).getContext();
		if (n instanceof Context)
			return ((Context) n).getPeriod();
		if (n instanceof Period)
			return (Period) n;
		return null;
	}

	// ---------------------------------------------------------------- node comparisons

	/**
	 * True when two nodes correspond (function registry xfi:nodes-correspond): same name, corresponding attributes
	 * (same names and equal values) and corresponding children, text compared after trimming.
	 */
	public static boolean NodeCorrespond(XdmElement a, XdmElement b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Prefixes do not matter, only namespace URI and local name.
		if (!a.getLocalName().equals(b.getLocalName()) || !ns(a).equals(ns(b)))
			return false;
		// Attributes are keyed by expanded name in a sorted map, so their order does not matter;
		// their values are trimmed.
		if (!attributes(a).equals(attributes(b)))
			return false;
		// Whitespace-only text is left out, so indentation does not affect correspondence.
		List<XdmNode> ca = content(a);
		List<XdmNode> cb = content(b);
		if (ca.size() != cb.size())
			return false;
		for (int i = 0; i < ca.size(); i++) {
			XdmNode x = ca.get(i), y = cb.get(i);
			// An element facing text at the same position never corresponds.
			if (x instanceof XdmElement && y instanceof XdmElement) {
				if (!NodeCorrespond((XdmElement) x, (XdmElement) y))
					return false;
			} else if (x instanceof XdmElement || y instanceof XdmElement)
				return false;
			else if (!trim(x.getStringValue()).equals(trim(y.getStringValue())))
				return false;
		}
		if (ca.isEmpty() && !trim(a.getInnerText()).equals(trim(b.getInnerText())))
			return false;
		return true;
	}

	private static String ns(XdmNode n) {
		return n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static java.util.Map<String, String> attributes(XdmElement e) {
		java.util.Map<String, String> map = new java.util.TreeMap<>();
		for (system.qizx.api.Node n : e.getAttributes()) {
			XdmNode a = (XdmNode) n;
			map.put("{" + ns(a) + "}" + a.getLocalName(), trim(a.getStringValue()));
		}
		return map;
	}

	private static List<XdmNode> content(XdmElement e) {
		List<XdmNode> list = new ArrayList<>();
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement || (n instanceof XdmText && !trim(n.getStringValue()).isEmpty()))
				list.add(n);
		return list;
	}
}
