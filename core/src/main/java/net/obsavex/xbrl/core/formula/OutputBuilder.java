/*
 * Builds the output instance of a formula run by turning each formula evaluation into one fact.
 * The constructor creates an empty instance in a new document and copies over only the input's
 * schema references. produce() then takes each evaluation's aspects from a source fact and changes
 * them by the formula's aspect rules. It calls context() and unit(), which build the matching
 * context and unit elements. Both methods reuse an existing element when its aspect key is already
 * in the contexts or units map, and they insert new ones before the first output fact. This keeps
 * contexts and units ahead of the facts in the output.
 */
package net.obsavex.xbrl.core.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.formula.FormulaProcessor.Evaluation;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Builds the output instance of a run: for each evaluation of a formula, one fact whose value is the formula's
 * value expression and whose aspects come from its source fact as changed by its aspect rules (concept, entity
 * identifier, period, unit, explicit dimensions) and its decimals or precision rule.
 */
final class OutputBuilder {
	/**
	 * Evaluates every expression of the formula and its rules, and supplies the DTS used to look
	 * up the output concept.
	 */
	private final FormulaProcessor processor;
	private final XbrlInstance input;
	final XbrlInstance instance;
	/**
	 * Maps a key built from scheme, identifier value, period, canonical segment and canonical
	 * scenario to the id of a context already written to the output.
	 */
	private final Map<String, String> contexts = new HashMap<>();
	/**
	 * Maps the sorted numerator and denominator measure names to the id of a unit already written
	 * to the output.
	 */
	private final Map<String, String> units = new HashMap<>();

	OutputBuilder(FormulaProcessor processor, XbrlInstance input) {
		this.processor = processor;
		this.input = input;
		TaxonomySet dts = input.getOwnerDTS();
		String base = input.getOwnerDocument() == null ? null : input.getOwnerDocument().getBaseURI();
		XbrlDocument doc = dts != null ? new XbrlDocument(base, dts.getNameTable()) : new XbrlDocument(base);
		XbrlInstance out = doc.createXbrlInstance();
		doc.appendChild(out);
		if (dts != null) {
			doc.setSchemas(dts);
			out.setOwnerDTS(dts);
		}
		// Only SchemaRef children are deep-copied, so the output points at the same schemas but
		// starts with no contexts, units or facts.
		for (XdmNode n = input.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof SchemaRef)
				out.appendChild(doc.importNode(n, true));
		this.instance = out;
	}

	private XbrlDocument doc() {
		return instance.getOwnerDocument();
	}

	/** The aspect rules of a formula (the children of its formula:aspects elements). */
	private static List<XdmElement> rules(XdmElement formula) {
		// Collects the element children of every child named "aspects" in document order, whatever
		// their namespace. Rules from several aspects elements are concatenated into one list.
		List<XdmElement> list = new ArrayList<>();
		for (XdmNode a = formula.getFirstChild(); a != null; a = a.getNextSibling())
			if (a instanceof XdmElement && "aspects".equals(a.getLocalName()))
				for (XdmNode r = a.getFirstChild(); r != null; r = r.getNextSibling())
					if (r instanceof XdmElement)
						list.add((XdmElement) r);
		return list;
	}

	private static XdmElement rule(List<XdmElement> rules, String local) {
		// Returns the first rule with the local name, so any later duplicate is ignored.
		for (XdmElement r : rules)
			if (local.equals(r.getLocalName()))
				return r;
		return null;
	}

	private static XdmElement child(XdmElement e, String local) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && local.equals(n.getLocalName()))
				return (XdmElement) n;
		return null;
	}

	private String string(XdmElement scope, String expr, Evaluation ev) {
		// Evaluates with the evaluation's variable values and keeps only the first item's string.
		// It returns null for an empty sequence, which callers turn into a missing aspect.
		List<Item> items = FormulaProcessor.items(processor.evaluate(scope, expr, null, ev.values));
		return items.isEmpty() ? null : items.get(0).getString();
	}

	/** The QName of a rule part: its qname child, or the value of its qnameExpression child. */
	private QName qname(XdmElement part, Evaluation ev) {
		// A qname child takes precedence over a qnameExpression child. With neither, the result is
		// null.
		XdmElement q = child(part, "qname");
		if (q != null)
			return Aspects.resolve(q, q.getInnerText());
		XdmElement e = child(part, "qnameExpression");
		if (e == null)
			return null;
		List<Item> items = FormulaProcessor.items(processor.evaluate(e, e.getInnerText().trim(), null, ev.values));
		if (items.isEmpty())
			return null;
		Item i = items.get(0);
		// An xs:QName result gives its namespace and local name directly. Any other item, or one
		// whose QName conversion throws, is resolved as a prefixed name with the namespaces in
		// scope of the expression element.
		if (i instanceof system.qizx.xquery.XQItem) {
			net.sf.saxon.s9api.XdmItem v = ((system.qizx.xquery.XQItem) i).getValue();
			if (v instanceof net.sf.saxon.s9api.XdmAtomicValue)
				try {
					net.sf.saxon.s9api.QName n = ((net.sf.saxon.s9api.XdmAtomicValue) v).getQNameValue();
					if (n != null)
						return IQName.get(n.getNamespace(), n.getLocalName());
				} catch (RuntimeException ex) {
					// a prefixed name
				}
		}
		return Aspects.resolve(e, i.getString());
	}

	/** The fact the formula (or a rule with a source attribute) takes its aspects from. */
	private Fact source(XdmElement scope, Evaluation ev) {
		String s = scope.getAttributeValue("source");
		// With no source attribute the result is null, and produce() then falls back to the
		// evaluation's first fact.
		if (s == null)
			return null;
		QName name = Aspects.resolve(scope, s);
		if (XfmFormula.uncovered.equals(name))
			return ev.firstFact();
		List<Fact> facts = ev.facts.get(name);
		// Takes the first fact bound to the named variable. It returns null when that variable is
		// unbound or bound to an empty sequence.
		return facts == null || facts.isEmpty() ? null : facts.get(0);
	}

	/** The output fact of an evaluation of a formula (null when its value is not a fact's value). */
	Fact produce(Evaluation ev) {
		XdmElement formula = ev.entry.resource;
		List<XdmElement> rules = rules(formula);
		Fact source = source(formula, ev);
		if (source == null)
			source = ev.firstFact();

		// concept
		QName concept = null;
		XdmElement conceptRule = rule(rules, "concept");
		if (conceptRule != null)
			concept = qname(conceptRule, ev);
		// Without a concept rule, or when the rule yields nothing, the concept is the source
		// fact's element name.
		if (concept == null && source != null)
			concept = IQName.get(source.getNamespaceURI(), source.getLocalName());
		if (concept == null)
			throw new IllegalStateException("xbrlfe:missingConceptRule: formula " + label(formula));
		TaxonomySet dts = processor.getDTS();
		XbrlConcept c = dts == null ? null : dts.getConcept(concept);
		// A concept known to the DTS decides whether the fact is numeric. Otherwise the source
		// fact decides, and with no source fact the output is treated as non-numeric.
		boolean numeric = c == null ? source != null && !source.isNonNumeric() : c.isNumeric();

		// value
		String valueExpr = formula.getAttributeValue("value");
		List<Item> value = FormulaProcessor.items(processor.evaluate(formula, valueExpr, null, ev.values));

		// decimals or precision
		String decimals = null, precision = null;
		XdmElement d = child(formula, "decimals");
		XdmElement p = child(formula, "precision");
		// Order of choice: the formula's decimals child, its precision child, the source fact's
		// decimals, the source fact's precision, and finally "INF". Non-numeric output gets
		// neither attribute.
		if (numeric) {
			if (d != null)
				decimals = string(d, d.getInnerText().trim(), ev);
			else if (p != null)
				precision = string(p, p.getInnerText().trim(), ev);
			else if (source != null && source.getDecimals() != null)
				decimals = source.getDecimals();
			else if (source != null && source.getPrecision() != null)
				precision = source.getPrecision();
			else
				decimals = "INF";
		}

		// The context and unit are built, and placed before existing facts, before this fact is
		// created and appended.
		String contextId = context(rules, source, ev);
		String unitId = numeric ? unit(rule(rules, "unit"), source, ev) : null;

		Fact fact = instance.createFact(concept);
		fact.setContextRef(contextId);
		if (unitId != null)
			fact.setUnitRef(unitId);
		// An empty value sequence produces a nil fact with no text.
		if (value.isEmpty())
			fact.setNil(true);
		else {
			String text = value.get(0).getString();
			if (numeric) {
				BigDecimal v = FormulaProcessor.number(text);
				if (v == null)
					throw new IllegalStateException("formula " + label(formula) + ": the value " + text + " is not a number");
				// Only decimals round the value. For example, 1234.567 with decimals "2" becomes
				// 1234.57, and with decimals "-3" it becomes 1000. A precision value leaves the
				// value unrounded.
				if (decimals != null && !"INF".equals(decimals.trim()))
					v = v.setScale(new BigDecimal(decimals.trim()).intValue(), RoundingMode.HALF_UP);
				// toPlainString keeps exponent notation out of the fact's text, so the 1000 above
				// is not written as 1E+3.
				text = v.toPlainString();
				if (decimals != null)
					fact.setDecimals(normalize(decimals));
				else if (precision != null)
					fact.setPrecision(normalize(precision));
			}
			fact.setInnerText(text);
		}
		instance.appendChild(fact);
		return fact;
	}

	/**
	 * Writes the decimals or precision attribute in canonical form. For example, "2.0" becomes
	 * "2", "10" stays "10", and "INF" is kept as it is.
	 */
	private static String normalize(String n) {
		n = n.trim();
		if ("INF".equals(n))
			return n;
		return new BigDecimal(n).stripTrailingZeros().toPlainString();
	}

	private static String label(XdmElement e) {
		// Names the formula in error messages by its id, or by its xlink:label when it has no id.
		String id = e.getAttributeValue("id");
		return id != null ? id : e.getAttributeValue(IQName.get(XbrlConstants.XLink, "label"));
	}

	// ---------------------------------------------------------------- contexts

	private String context(List<XdmElement> rules, Fact source, Evaluation ev) {
		Context from = source == null ? null : source.getContext();
		// entity identifier
		String scheme = from == null ? null : from.getIdentifierScheme();
		String idValue = from == null ? null : from.getIdentifierValue();
		XdmElement er = rule(rules, "entityIdentifier");
		if (er != null) {
			if (er.getAttributeValue("scheme") != null)
				scheme = string(er, er.getAttributeValue("scheme"), ev);
			if (er.getAttributeValue("value") != null)
				idValue = string(er, er.getAttributeValue("value"), ev);
		}
		if (scheme == null || idValue == null)
			throw new IllegalStateException("xbrlfe:missingEntityIdentifierRule: no entity identifier for the output fact");

		// period
		String[] period = null; // {instant} or {start, end} or {} for forever
		XdmElement pr = rule(rules, "period");
		if (pr != null) {
			XdmElement instant = child(pr, "instant"), duration = child(pr, "duration");
			// forever is checked first, then instant, then duration. A period rule with none of
			// these children falls back to the source period as if there were no rule.
			if (child(pr, "forever") != null)
				period = new String[0];
			else if (instant != null)
				period = new String[] { date(string(instant, instant.getAttributeValue("value"), ev), true) };
			else if (duration != null)
				period = new String[] { date(string(duration, duration.getAttributeValue("start"), ev), false),
						date(string(duration, duration.getAttributeValue("end"), ev), true) };
		}
		Period fp = from == null ? null : from.getPeriod();
		if (period == null && fp != null)
			period = fp.isForever() ? new String[0]
					: fp.getPeriodType() == PeriodType.Instant ? new String[] { fp.getInstant().trim() }
							: new String[] { fp.getStartDate().trim(), fp.getEndDate().trim() };
		if (period == null)
			throw new IllegalStateException("xbrlfe:missingPeriodRule: no period for the output fact");

		// explicit dimension rules: dimension -> member (null: omit)
		Map<QName, QName> dims = new LinkedHashMap<>();
		// The LinkedHashMap keeps rule order. A later rule for the same dimension replaces the
		// earlier member but keeps its first position.
		for (XdmElement r : rules)
			if ("explicitDimension".equals(r.getLocalName())) {
				QName dim = Aspects.resolve(r, r.getAttributeValue("dimension"));
				XdmElement member = child(r, "member");
				// No member child, or an omit child, maps the dimension to null, which removes it.
				dims.put(dim, member == null || child(r, "omit") != null ? null : qname(member, ev));
			}

		XbrlDocument doc = doc();
		Context ctx = instance.createContext();
		Entity entity = ctx.createEntity();
		Identifier id = entity.createIdentifier();
		id.setScheme(scheme);
		id.setIdentifierValue(idValue.trim());
		entity.appendChild(id);
		ctx.appendChild(entity);
		// Segment and scenario are deep copies imported into the output document, so the member
		// edits below leave the input contexts unchanged.
		XdmElement seg = from == null || from.getSegment() == null ? null : (XdmElement) doc.importNode(from.getSegment(), true);
		XdmElement scen = from == null || from.getScenario() == null ? null : (XdmElement) doc.importNode(from.getScenario(), true);
		for (Map.Entry<QName, QName> e : dims.entrySet()) {
			// The non-short-circuit | makes sure both the segment and the scenario are updated,
			// even when the first call already found the dimension.
			boolean done = setMember(seg, e.getKey(), e.getValue()) | setMember(scen, e.getKey(), e.getValue());
			// A dimension found in neither container is added as a new explicitMember of the
			// segment, which is created if needed. An omit for an absent dimension does nothing.
			if (!done && e.getValue() != null) {
				if (seg == null)
					seg = entity.createSegment();
				XbrlElement m = (XbrlElement) doc.createElement(IQName.get(XbrlConstants.Xbrldi, "explicitMember"));
				m.setAttribute("dimension", m.prefixedName(e.getKey()));
				seg.appendChild(m);
				m.setInnerText(prefixed(seg, e.getValue()));
			}
		}
		// A segment left empty, for example after every member was omitted, is not attached.
		if (seg != null && seg.getFirstChild() != null)
			entity.appendChild(seg);
		Period per = ctx.createPeriod();
		if (period.length == 0)
			per.appendChild(doc.createElement(IQName.get(XbrlConstants.Xbrli, "forever")));
		else if (period.length == 1) {
			XdmElement i = per.createInstant();
			i.setInnerText(period[0]);
			per.appendChild(i);
		} else {
			XdmElement s = per.createStartDate(), e = per.createEndDate();
			s.setInnerText(period[0]);
			e.setInnerText(period[1]);
			per.appendChild(s);
			per.appendChild(e);
		}
		ctx.appendChild(per);
		if (scen != null && scen.getFirstChild() != null)
			ctx.appendChild(scen);

		String key = scheme + "|" + idValue.trim() + "|" + Aspects.period(per) + "|"
				+ (seg == null ? "" : Aspects.canonical(seg, false)) + "|" + (scen == null ? "" : Aspects.canonical(scen, false));
		String existing = contexts.get(key);
		// On a matching key the context just built is dropped without being attached, and the
		// existing id is reused.
		if (existing != null)
			return existing;
		// Ids follow the map size, so the first distinct context is c1, the second c2, and so on.
		String newId = "c" + (contexts.size() + 1);
		ctx.setId(newId);
		XdmNode first = firstOutputFact();
		// While no fact has been written yet, the context is appended. After that, it goes before
		// the first fact.
		if (first == null)
			instance.appendChild(ctx);
		else
			instance.insertBefore(ctx, first);
		contexts.put(key, newId);
		return newId;
	}

	/** Sets (or, with null, removes) the member of a dimension in a segment or scenario; false when it has none. */
	private boolean setMember(XdmElement container, QName dim, QName member) {
		if (container == null)
			return false;
		for (XdmNode n = container.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && "explicitMember".equals(n.getLocalName())) {
				XdmElement m = (XdmElement) n;
				// Dimensions are compared as resolved QNames, so different prefixes for the same
				// namespace still match. Only the first matching member is changed or removed.
				if (dim.equals(Aspects.resolve(m, m.getAttributeValue("dimension")))) {
					if (member == null)
						container.removeChild(m);
					else
						m.setInnerText(prefixed(m, member));
					return true;
				}
			}
		return false;
	}

	private String prefixed(XdmElement scope, QName name) {
		if (scope instanceof XbrlElement)
			return ((XbrlElement) scope).prefixedName(name);
		return instance.prefixedName(name);
	}

	/** A date (or dateTime) of a period rule; an end or instant at midnight is written as the day before. */
	private static String date(String value, boolean end) {
		if (value == null)
			throw new IllegalStateException("xbrlfe:incorrectPeriodRule: the period rule gives no date");
		value = value.trim();
		// A dateTime at midnight is written as a date: the previous day for an end or instant, and
		// its own day for a start. Any other time is kept as LocalDateTime text. A plain date
		// keeps only its first ten characters, which drops any timezone suffix.
		if (value.length() > 10 && value.contains("T")) {
			java.time.LocalDateTime t = XfiExtensions.parseDateTime(value);
			if (t.toLocalTime().equals(java.time.LocalTime.MIDNIGHT))
				return (end ? t.toLocalDate().minusDays(1) : t.toLocalDate()).toString();
			return t.toString();
		}
		return value.substring(0, Math.min(10, value.length()));
	}

	/** The first fact of the output instance (contexts and units go before it), or null. */
	private XdmNode firstOutputFact() {
		for (XdmNode n = instance.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Fact)
				return n;
		return null;
	}

	// ---------------------------------------------------------------- units

	private String unit(XdmElement rule, Fact source, Evaluation ev) {
		// Starts from the source unit's measures unless the rule sets augment="false". With no
		// unit rule the source unit is always used.
		List<QName> num = new ArrayList<>(), den = new ArrayList<>();
		Unit from = source == null ? null : source.getUnit();
		boolean augment = rule == null || !"false".equals(rule.getAttributeValue("augment"));
		if (augment && from != null) {
			add(num, from.getNumeratorMeasures());
			add(den, from.getDenominatorMeasures());
		}
		if (rule != null)
			for (XdmNode n = rule.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof XdmElement))
					continue;
				XdmElement r = (XdmElement) n;
				boolean multiply = "multiplyBy".equals(r.getLocalName());
				if (!multiply && !"divideBy".equals(r.getLocalName()))
					continue;
				List<QName> to = multiply ? num : den, other = multiply ? den : num;
				List<QName> by = new ArrayList<>(), inverse = new ArrayList<>();
				// Every item of the measure expression becomes one measure. Without that
				// attribute, the unit of the rule's source fact is used, with its denominator
				// acting inversely.
				if (r.getAttributeValue("measure") != null) {
					for (Item i : FormulaProcessor.items(processor.evaluate(r, r.getAttributeValue("measure"), null, ev.values)))
						by.add(measure(i, r));
				} else {
					Fact s = source(r, ev);
					if (s != null && s.getUnit() != null) {
						add(by, s.getUnit().getNumeratorMeasures());
						add(inverse, s.getUnit().getDenominatorMeasures());
					}
				}
				// Each added measure first cancels one equal measure from the opposite list. For
				// example, EUR/shares multiplied by shares leaves EUR.
				for (QName q : by)
					if (!other.remove(q))
						to.add(q);
				for (QName q : inverse)
					if (!to.remove(q))
						other.add(q);
			}
		// An empty numerator, for example after EUR divided by EUR, becomes xbrli:pure.
		if (num.isEmpty())
			num.add(IQName.get(XbrlConstants.Xbrli, "pure"));
		// Sorting makes the key independent of measure order, while repeated measures such as m·m
		// keep distinct keys.
		String key = names(num) + "/" + names(den);
		String existing = units.get(key);
		if (existing != null)
			return existing;
		Unit u = instance.createUnit();
		String newId = "u" + (units.size() + 1);
		u.setId(newId);
		// Without denominator measures, the measures go directly into the unit. Otherwise they go
		// into divide, unitNumerator and unitDenominator elements.
		if (den.isEmpty())
			measures(u, num);
		else {
			XdmElement divide = doc().createElement(IQName.get(XbrlConstants.Xbrli, "divide"));
			XdmElement n = doc().createElement(IQName.get(XbrlConstants.Xbrli, "unitNumerator"));
			XdmElement dn = doc().createElement(IQName.get(XbrlConstants.Xbrli, "unitDenominator"));
			divide.appendChild(n);
			divide.appendChild(dn);
			u.appendChild(divide);
			measures(n, num);
			measures(dn, den);
		}
		// Placed like contexts: appended until a fact exists, then inserted before the first fact.
		XdmNode first = firstOutputFact();
		if (first == null)
			instance.appendChild(u);
		else
			instance.insertBefore(u, first);
		units.put(key, newId);
		return newId;
	}

	private void measures(XdmElement parent, List<QName> list) {
		for (QName q : list) {
			XdmElement m = doc().createElement(IQName.get(XbrlConstants.Xbrli, "measure"));
			parent.appendChild(m);
			// Measure names are prefixed with the namespaces in scope of the output instance
			// element.
			m.setInnerText(prefixed(instance, q));
		}
	}

	private static QName measure(Item i, XdmElement scope) {
		// Uses the same xs:QName-or-prefixed-name resolution as qname(), here with the multiplyBy
		// or divideBy element as scope.
		if (i instanceof system.qizx.xquery.XQItem) {
			net.sf.saxon.s9api.XdmItem v = ((system.qizx.xquery.XQItem) i).getValue();
			if (v instanceof net.sf.saxon.s9api.XdmAtomicValue)
				try {
					net.sf.saxon.s9api.QName n = ((net.sf.saxon.s9api.XdmAtomicValue) v).getQNameValue();
					if (n != null)
						return IQName.get(n.getNamespace(), n.getLocalName());
				} catch (RuntimeException e) {
					// a prefixed name
				}
		}
		return Aspects.resolve(scope, i.getString());
	}

	private static void add(List<QName> to, QName[] from) {
		// A null measure array adds nothing.
		if (from != null)
			for (QName q : from)
				to.add(IQName.get(q.getNamespaceURI(), q.getLocalPart()));
	}

	private static String names(List<QName> list) {
		List<String> s = new ArrayList<>();
		for (QName q : list)
			s.add(q.getNamespaceURI() + "|" + q.getLocalPart());
		java.util.Collections.sort(s);
		return String.join(",", s);
	}

}
