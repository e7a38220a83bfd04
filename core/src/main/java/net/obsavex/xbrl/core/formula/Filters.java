/*
 * Decides whether one fact passes one filter resource. It picks the case by the filter element's
 * namespace, then by its local name. Each case either compares part of the fact (concept, context,
 * unit or tuple parent) with names read from the filter's qname or qnameExpression children, or
 * runs the filter's test through the processor with the variables bound so far. Match, location
 * and instant-duration filters read the first fact bound to a named variable in the evaluation.
 * Boolean filters recurse into the sub-filters that FormulaContext compiled from boolean-filter
 * arcs, applying each arc's complement themselves.
 */
package net.obsavex.xbrl.core.formula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.formula.FormulaProcessor.Evaluation;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Applies the filters of Variables 1.0 to facts, by the filter's element name: concept, dimension, period, general,
 * segment/scenario, entity, unit, value, match and tuple filters (an aspect cover filter lets every fact pass).
 */
final class Filters {
	/**
	 * The processor supplies the DTS, expression evaluation and tests. The evaluation supplies the
	 * variables bound so far: ev.values holds items and ev.facts holds fact lists, both by
	 * variable name.
	 */
	private final FormulaProcessor processor;
	private final Evaluation ev;

	Filters(FormulaProcessor processor, Evaluation ev) {
		this.processor = processor;
		this.ev = ev;
	}

	/**
	 * May be null, so each DTS lookup below (type derivation, dimension defaults, relationship
	 * sets) is guarded and skipped when it is.
	 */
	private TaxonomySet dts() {
		return processor.getDTS();
	}

	/** True when the fact passes the filter (before any complement). */
	boolean accept(XdmElement f, Fact fact) {
		// The namespace selects the filter family and the local name picks the variant inside it;
		// an unknown namespace throws rather than passing or failing the fact.
		String ns = f.getNamespaceURI(), local = f.getLocalName();
		switch (ns) {
		case FormulaElements.CONCEPT_FILTER:
			return concept(f, local, fact);
		case FormulaElements.DIMENSION_FILTER:
			// Any dimension filter other than typedDimension is read as an explicit dimension
			// filter.
			return "typedDimension".equals(local) ? typedDimension(f, fact) : explicitDimension(f, fact);
		case FormulaElements.PERIOD_FILTER:
			return period(f, local, fact);
		case FormulaElements.GENERAL_FILTER:
			// The general filter's test runs against the fact turned into an item by
			// FormulaProcessor.factItem.
			return test(f, FormulaProcessor.factItem(fact));
		case FormulaElements.SEGMENT_SCENARIO_FILTER: {
			Context c = fact.getContext();
			// The local name segment picks the context's segment and anything else picks its
			// scenario. A fact without a context or without that part fails even when the filter
			// has no test.
			XdmElement part = c == null ? null : "segment".equals(local) ? c.getSegment() : c.getScenario();
			if (part == null)
				return false;
			String t = f.getAttributeValue("test");
			// Unlike the general filter, the test here runs with the segment or scenario element
			// as its context item.
			return t == null || processor.test(f, t, part, ev.values);
		}
		case FormulaElements.ASPECT_COVER_FILTER:
			// This class never rejects a fact for an aspect cover filter and reads none of the
			// aspects it names.
			return true;
		case FormulaElements.ENTITY_FILTER:
			return entity(f, local, fact);
		case FormulaElements.UNIT_FILTER:
			return unit(f, local, fact);
		case FormulaElements.VALUE_FILTER:
			// The nil value filter passes exactly the nil facts; every other value filter runs its
			// test against the fact.
			if ("nil".equals(local))
				return fact.isNil();
			return test(f, fact);
		case FormulaElements.MATCH_FILTER:
			return match(f, local, fact);
		case FormulaElements.BOOLEAN_FILTER: {
			// The fold returns at the first deciding sub-filter: false for an and filter on the
			// first fact it fails, true for an or filter on the first it passes. A sub-result is
			// flipped when its arc sets complement. With no sub-filters, and yields true and or
			// yields false. Example for or, sub-results false then true: for the second, (true !=
			// false) != false is true, so it returns !false = true.
			boolean and = "andFilter".equals(local);
			for (FormulaContext.FilterUse u : processor.getFormulaContext().getSubFilters(f))
				if ((accept(u.filter, fact) != u.complement) != and)
					return !and;
			return and;
		}
		case FormulaElements.TUPLE_FILTER:
			return tuple(f, local, fact);
		default:
			// Unknown filter families raise IllegalArgumentException instead of quietly passing or
			// failing the fact.
			throw new IllegalArgumentException("filter " + f.getNodeName() + " is not supported");
		}
	}

	/**
	 * Shared rule for filters whose test attribute is optional: with no test every item passes,
	 * otherwise the processor evaluates the test with the item as context.
	 */
	private boolean test(XdmElement f, Item item) {
		String t = f.getAttributeValue("test");
		return t == null || processor.test(f, t, item, ev.values);
	}

	/** The names of a filter part: its qname children, or the values of its qnameExpression children. */
	private List<QName> names(XdmElement part, Fact fact) {
		// Children other than qname and qnameExpression are skipped, and one expression can yield
		// several names or none, so the list may be empty or hold duplicates.
		List<QName> list = new ArrayList<>();
		for (XdmNode n = part.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof XdmElement))
				continue;
			// An element with no text reads as an empty name instead of failing on null.
			String text = n.getInnerText() == null ? "" : n.getInnerText().trim();
			if ("qname".equals(n.getLocalName()))
				list.add(Aspects.resolve((XdmElement) n, text));
			else if ("qnameExpression".equals(n.getLocalName()))
				for (Item i : FormulaProcessor.items(processor.evaluate((XdmElement) n, text, fact, ev.values)))
					list.add(qnameOf(i, (XdmElement) n));
		}
		return list;
	}

	/**
	 * Prefers the typed QName when the item wraps a Saxon atomic value. Any other item, or one
	 * whose getQNameValue throws, is read as a prefixed name whose prefix is resolved at the given
	 * element.
	 */
	private static QName qnameOf(Item i, XdmElement scope) {
		if (i instanceof system.qizx.xquery.XQItem) {
			net.sf.saxon.s9api.XdmItem v = ((system.qizx.xquery.XQItem) i).getValue();
			if (v instanceof net.sf.saxon.s9api.XdmAtomicValue) {
				try {
					net.sf.saxon.s9api.QName q = ((net.sf.saxon.s9api.XdmAtomicValue) v).getQNameValue();
					if (q != null)
						return IQName.get(q.getNamespace(), q.getLocalName());
				} catch (RuntimeException e) {
					// not a QName: read it as a prefixed name
				}
			}
		}
		return Aspects.resolve(scope, i.getString());
	}

	/**
	 * Returns the direct element children with this local name, in document order; their namespace
	 * is not checked.
	 */
	private List<XdmElement> children(XdmElement f, String local) {
		List<XdmElement> list = new ArrayList<>();
		for (XdmNode n = f.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && local.equals(n.getLocalName()))
				list.add((XdmElement) n);
		return list;
	}

	// ---------------------------------------------------------------- concept filters

	private boolean concept(XdmElement f, String local, Fact fact) {
		// The concept may be null; each case below except conceptName then fails the fact, and the
		// default case goes to the test.
		XbrlConcept c = fact.getConcept();
		switch (local) {
		case "conceptName": {
			// Compares the fact's own element name, not its concept object; the fact passes when
			// any cf:concept part lists this name.
			QName name = IQName.get(fact.getNamespaceURI(), fact.getLocalName());
			for (XdmElement part : children(f, "concept"))
				if (names(part, fact).contains(name))
					return true;
			return false;
		}
		case "conceptDataType": {
			// The strict attribute counts only when it is the literal true. Otherwise a concept
			// type derived from a listed type also passes, but only when a DTS is available to
			// check derivation.
			if (c == null || c.getSchemaTypeName() == null)
				return false;
			boolean strict = "true".equals(f.getAttributeValue("strict"));
			QName type = IQName.get(c.getSchemaTypeName().getNamespaceURI(), c.getSchemaTypeName().getLocalPart());
			for (XdmElement part : children(f, "type"))
				for (QName t : names(part, fact))
					if (type.equals(t) || (!strict && dts() != null && dts().isDerivedFrom(type, t)))
						return true;
			return false;
		}
		// Compares the string form of the concept's period type with the periodType attribute,
		// ignoring case; a concept without a period type fails.
		case "conceptPeriodType":
			return c != null && c.getPeriodType() != null
					&& c.getPeriodType().toString().equalsIgnoreCase(f.getAttributeValue("periodType"));
		// A concept without a balance passes only for the exact value none. A missing attribute
		// matches no balance, because equalsIgnoreCase(null) is false.
		case "conceptBalance": {
			String b = f.getAttributeValue("balance");
			if (c == null)
				return false;
			if (c.getBalance() == null)
				return "none".equals(b);
			return c.getBalance().toString().equalsIgnoreCase(b);
		}
		case "conceptSubstitutionGroup": {
			if (c == null || c.getSubstitutionGroup() == null)
				return false;
			// When strict is off, only two names widen the match: xbrli:item passes any item
			// concept and xbrli:tuple passes any tuple concept.
			boolean strict = "true".equals(f.getAttributeValue("strict"));
			QName sg = IQName.get(c.getSubstitutionGroup().getNamespaceURI(), c.getSubstitutionGroup().getLocalPart());
			for (XdmElement part : children(f, "substitutionGroup"))
				for (QName g : names(part, fact))
					if (sg.equals(g) || (!strict && (g.equals(IQName.get(XbrlConstants.Xbrli, "item")) ? c.isItem()
							: g.equals(IQName.get(XbrlConstants.Xbrli, "tuple")) && c.isTuple())))
						return true;
			return false;
		}
		default:
			// Any other concept filter runs its test with the fact as context.
			return test(f, fact);
		}
	}

	// ---------------------------------------------------------------- dimension filters

	private boolean explicitDimension(XdmElement f, Fact fact) {
		// When several df:dimension parts yield names, the first name of the last such part wins;
		// if none yields a name, the fact fails.
		QName dim = null;
		for (XdmElement part : children(f, "dimension")) {
			List<QName> n = names(part, fact);
			if (!n.isEmpty())
				dim = n.get(0);
		}
		if (dim == null)
			return false;
		Context c = fact.getContext();
		// A typed member for this dimension fails the filter outright. A missing value falls back
		// to the DTS default member, so a fact without the dimension can still pass against the
		// default.
		MemberElement m = c == null ? null : c.getDimensionValue(dim);
		QName value = m instanceof ExplicitMember ? ((ExplicitMember) m).getQName() : null;
		if (m != null && value == null)
			return false;
		if (value == null && dts() != null)
			value = dts().getDefaultDimensionMember(dim);
		List<XdmElement> members = children(f, "member");
		// With no df:member children, any fact with an explicit or default value for the dimension
		// passes.
		if (members.isEmpty())
			return value != null;
		if (value == null)
			return false;
		for (XdmElement member : members)
			if (memberSet(member, dim, fact).contains(value))
				return true;
		return false;
	}

	/** The members a df:member stands for: its member, or those related to it by its arcrole and axis. */
	private Set<QName> memberSet(XdmElement member, QName dim, Fact fact) {
		// Starts from the names of the member's qname and qnameExpression children, then adds the
		// value each df:variable child refers to.
		Set<QName> base = new HashSet<>(names(member, fact));
		for (XdmElement v : children(member, "variable")) {
			QName var = Aspects.resolve(v, v.getInnerText().trim());
			if (var.getNamespaceURI().isEmpty())
				var = IQName.get("", var.getLocalPart());
			// A fact variable adds the dimension value from the context of its first bound fact,
			// or the DTS default when that context has none.
			List<Fact> facts = ev.facts.get(var);
			if (facts != null && !facts.isEmpty()) {
				Context c = facts.get(0).getContext();
				QName q = c == null ? null : c.getExplicitDimensionValue(dim);
				if (q == null && dts() != null)
					q = dts().getDefaultDimensionMember(dim);
				if (q != null)
					base.add(q);
			} else {
				// A non-fact variable adds each item of its bound value, read as a QName. A single
				// item is wrapped in a one-item sequence so both shapes go through the same loop.
				Item value = ev.values.get(var);
				if (value != null)
					for (Item i : FormulaProcessor.items(value instanceof system.qizx.api.ItemSequence
							? (system.qizx.api.ItemSequence) value : new system.qizx.xquery.ResultSequence(value)))
						base.add(qnameOf(i, v));
			}
		}
		List<XdmElement> linkroles = children(member, "linkrole");
		List<XdmElement> arcroles = children(member, "arcrole");
		List<XdmElement> axes = children(member, "axis");
		// Without a linkrole, an arcrole, an axis and a DTS, the explicit members are the whole
		// set. Only the first of each of these children is read.
		if (linkroles.isEmpty() || arcroles.isEmpty() || axes.isEmpty() || dts() == null)
			return base;
		String linkrole = linkroles.get(0).getInnerText().trim();
		String arcrole = arcroles.get(0).getInnerText().trim();
		String axis = axes.get(0).getInnerText().trim();
		Set<QName> result = new HashSet<>();
		// Axis names ending in -or-self keep the base members. Names starting with descendant
		// follow arcs transitively; any other name takes one step. Example: base {A} with arcs A
		// to B and B to C gives {A, B} for child-or-self and {B, C} for descendant.
		if (axis.endsWith("-or-self"))
			result.addAll(base);
		boolean deep = axis.startsWith("descendant");
		for (RelationshipSet rs : dts().getRelationshipSets(linkrole)) {
			// Only definition-link relationship sets of the linkrole are searched.
			if (!rs.getExtendedName().getLocalPart().equals("definitionLink"))
				continue;
			// Each base member gets a fresh seen set, so a member reachable from two bases is
			// walked once per base.
			for (QName q : base) {
				XbrlConcept from = dts().getConcept(q);
				if (from != null)
					descendants(rs, from, arcrole, deep, result, new HashSet<>());
			}
		}
		return result;
	}

	/**
	 * Adds the target concept of each arc with the given arcrole from a concept. The seen set
	 * stops cycles, and arcs whose target does not resolve to a concept are skipped.
	 */
	private static void descendants(RelationshipSet rs, XbrlConcept from, String arcrole, boolean deep, Set<QName> into,
			Set<XbrlConcept> seen) {
		if (!seen.add(from))
			return;
		for (Relationship r : rs.getChildren(from, arcrole)) {
			XbrlConcept to = r.toConcept();
			if (to == null)
				continue;
			into.add(IQName.get(to.getQName().getNamespaceURI(), to.getQName().getLocalPart()));
			if (deep)
				descendants(rs, to, arcrole, true, into, seen);
		}
	}

	/**
	 * Uses the same last-part rule for the dimension name as explicitDimension. Any fact whose
	 * context has a typed value for it passes when there is no test; otherwise the test runs with
	 * the typed member as context item.
	 */
	private boolean typedDimension(XdmElement f, Fact fact) {
		QName dim = null;
		for (XdmElement part : children(f, "dimension")) {
			List<QName> n = names(part, fact);
			if (!n.isEmpty())
				dim = n.get(0);
		}
		Context c = fact.getContext();
		TypedMember m = c == null || dim == null ? null : c.getTypedDimensionValue(dim);
		if (m == null)
			return false;
		String t = f.getAttributeValue("test");
		return t == null || processor.test(f, t, m, ev.values);
	}

	// ---------------------------------------------------------------- period filters

	private boolean period(XdmElement f, String local, Fact fact) {
		// A fact without a context or a period fails every period filter.
		Context c = fact.getContext();
		Period p = c == null ? null : c.getPeriod();
		if (p == null)
			return false;
		switch (local) {
		case "period":
			return test(f, p);
		case "forever":
			return p.isForever();
		case "periodStart":
		case "periodEnd":
		case "periodInstant": {
			// periodInstant applies only to instant periods, and periodStart and periodEnd only to
			// non-instant ones. No variant applies to a forever period.
			boolean instant = p.getPeriodType() == PeriodType.Instant;
			if ("periodInstant".equals(local) != instant || p.isForever())
				return false;
			// The date and time attributes are expressions spliced into XPath text. With a time,
			// they are joined by dateTime. Without one, a start date becomes midnight of that day,
			// while an end or instant value that is an xs:date becomes midnight of the following
			// day.
			String date = f.getAttributeValue("date"), time = f.getAttributeValue("time");
			String expr = time == null ? "xs:dateTime(" + date + ")" : "dateTime(" + date + ", " + time + ")";
			if (time == null && !"periodStart".equals(local))
				expr = "(if (" + date + " instance of xs:date) then xs:dateTime(" + date
						+ ") + xs:dayTimeDuration('P1D') else xs:dateTime(" + date + "))";
			List<Item> items = FormulaProcessor.items(processor.evaluate(f, expr, fact, ev.values));
			// An expression that yields nothing fails the fact, and only its first item is
			// compared.
			if (items.isEmpty())
				return false;
			// Start filters read the start date and end filters the end date or the instant; the
			// date goes through startDateTime or endDateTime so both sides compare as
			// LocalDateTime values.
			String own = "periodStart".equals(local) ? p.getStartDate() : instant ? p.getInstant() : p.getEndDate();
			java.time.LocalDateTime t = "periodStart".equals(local) ? XfiExtensions.startDateTime(own)
					: XfiExtensions.endDateTime(own);
			return t.equals(XfiExtensions.parseDateTime(items.get(0).getString()));
		}
		case "instantDuration": {
			// The fact must be an instant, and the variable's first bound fact must have a
			// non-forever duration. The fact passes when its instant equals that duration's start
			// for boundary start, or its end for any other boundary value.
			if (p.getPeriodType() != PeriodType.Instant)
				return false;
			String var = f.getAttributeValue("variable");
			List<Fact> facts = var == null ? null : ev.facts.get(Aspects.resolve(f, var));
			if (facts == null || facts.isEmpty())
				return false;
			Context dc = facts.get(0).getContext();
			Period d = dc == null ? null : dc.getPeriod();
			if (d == null || d.getPeriodType() != PeriodType.Duration || d.isForever())
				return false;
			boolean start = "start".equals(f.getAttributeValue("boundary"));
			java.time.LocalDateTime bound = start ? XfiExtensions.startDateTime(d.getStartDate())
					: XfiExtensions.endDateTime(d.getEndDate());
			return bound.equals(XfiExtensions.endDateTime(p.getInstant()));
		}
		default:
			return test(f, p);
		}
	}

	// ---------------------------------------------------------------- entity, unit, match, tuple filters

	private boolean entity(XdmElement f, String local, Fact fact) {
		// A fact without a context, an entity or an identifier fails every entity filter.
		Context c = fact.getContext();
		if (c == null || c.getEntity() == null || c.getEntity().getIdentifier() == null)
			return false;
		XdmElement id = c.getEntity().getIdentifier();
		switch (local) {
		case "identifier":
			return test(f, id);
		case "specificScheme":
		case "specificIdentifier": {
			// The scheme and value attributes are expressions. The first result, trimmed, is
			// compared as a plain string with the context's scheme and with its trimmed identifier
			// value.
			String scheme = one(f, f.getAttributeValue("scheme"), fact);
			if (scheme == null || !scheme.equals(c.getIdentifierScheme()))
				return false;
			if ("specificScheme".equals(local))
				return true;
			String value = one(f, f.getAttributeValue("value"), fact);
			return value != null && value.equals(c.getIdentifierValue() == null ? null : c.getIdentifierValue().trim());
		}
		case "regexpScheme":
			// Uses a Java regular expression with find, so an unanchored pattern may match
			// anywhere in the string; the pattern is compiled on each call.
			return c.getIdentifierScheme() != null
					&& java.util.regex.Pattern.compile(f.getAttributeValue("pattern")).matcher(c.getIdentifierScheme()).find();
		case "regexpIdentifier":
			return c.getIdentifierValue() != null
					&& java.util.regex.Pattern.compile(f.getAttributeValue("pattern")).matcher(c.getIdentifierValue()).find();
		default:
			return test(f, id);
		}
	}

	/**
	 * Evaluates the expression with the fact as context and returns its first item's string,
	 * trimmed. It returns null when the attribute is missing or the result is empty.
	 */
	private String one(XdmElement f, String expr, Fact fact) {
		if (expr == null)
			return null;
		List<Item> items = FormulaProcessor.items(processor.evaluate(f, expr, fact, ev.values));
		return items.isEmpty() ? null : items.get(0).getString().trim();
	}

	private boolean unit(XdmElement f, String local, Fact fact) {
		// Facts without a unit fail every unit filter.
		Unit u = fact.getUnit();
		if (u == null)
			return false;
		if ("singleMeasure".equals(local)) {
			// Requires exactly one numerator measure and no denominator. A divide unit therefore
			// fails even when its numerator is listed.
			QName[] num = u.getNumeratorMeasures(), den = u.getDenominatorMeasures();
			if (num.length != 1 || (den != null && den.length > 0))
				return false;
			for (XdmElement part : children(f, "measure"))
				for (QName q : names(part, fact))
					if (q.equals(IQName.get(num[0].getNamespaceURI(), num[0].getLocalPart())))
						return true;
			return false;
		}
		// Other unit filters run their test with the unit as context item.
		return test(f, u);
	}

	/**
	 * Returns the first fact bound to the variable named by the variable attribute, or null when
	 * the attribute is missing or nothing is bound.
	 */
	private Fact variableFact(XdmElement f) {
		String var = f.getAttributeValue("variable");
		List<Fact> facts = var == null ? null : ev.facts.get(Aspects.resolve(f, var));
		return facts == null || facts.isEmpty() ? null : facts.get(0);
	}

	/**
	 * Without a bound fact every match filter fails. Each case compares one aspect of the two
	 * facts through Aspects.aspect with equals. The segment and scenario matches differ from their
	 * NonXDT forms only in the boolean flag they pass.
	 */
	private boolean match(XdmElement f, String local, Fact fact) {
		Fact other = variableFact(f);
		if (other == null)
			return false;
		switch (local) {
		case "matchConcept":
			return Aspects.aspect(fact, Aspects.CONCEPT, true).equals(Aspects.aspect(other, Aspects.CONCEPT, true));
		case "matchLocation":
			// Compares parent nodes by identity, not by name.
			return fact.getParent() == other.getParent();
		case "matchUnit":
			return Aspects.aspect(fact, Aspects.UNIT, true).equals(Aspects.aspect(other, Aspects.UNIT, true));
		case "matchEntityIdentifier":
			return Aspects.aspect(fact, Aspects.ENTITY, true).equals(Aspects.aspect(other, Aspects.ENTITY, true));
		case "matchPeriod":
			return Aspects.aspect(fact, Aspects.PERIOD, true).equals(Aspects.aspect(other, Aspects.PERIOD, true));
		case "matchSegment":
			return Aspects.aspect(fact, Aspects.SEGMENT, false).equals(Aspects.aspect(other, Aspects.SEGMENT, false));
		case "matchScenario":
			return Aspects.aspect(fact, Aspects.SCENARIO, false).equals(Aspects.aspect(other, Aspects.SCENARIO, false));
		case "matchNonXDTSegment":
			return Aspects.aspect(fact, Aspects.SEGMENT, true).equals(Aspects.aspect(other, Aspects.SEGMENT, true));
		case "matchNonXDTScenario":
			return Aspects.aspect(fact, Aspects.SCENARIO, true).equals(Aspects.aspect(other, Aspects.SCENARIO, true));
		case "matchDimension": {
			// The dimension attribute is resolved at the filter element, and both facts' values
			// come from Aspects.dimension with the DTS.
			QName d = Aspects.resolve(f, f.getAttributeValue("dimension"));
			return Aspects.dimension(fact, d, dts()).equals(Aspects.dimension(other, d, dts()));
		}
		default:
			// An unknown match filter fails the fact instead of throwing.
			return false;
		}
	}

	private boolean tuple(XdmElement f, String local, Fact fact) {
		// parentFilter compares the name of the fact's parent element. ancestorFilter walks upward
		// from that parent while the nodes are elements.
		XdmNode parent = fact.getParent();
		switch (local) {
		case "parentFilter":
			for (XdmElement part : children(f, "parent"))
				if (names(part, fact).contains(IQName.get(parent.getNamespaceURI(), parent.getLocalName())))
					return true;
			return false;
		case "ancestorFilter":
			for (XdmElement part : children(f, "ancestor"))
				for (QName q : names(part, fact))
					for (XdmNode a = parent; a instanceof XdmElement; a = a.getParent())
						if (q.equals(IQName.get(a.getNamespaceURI(), a.getLocalName())))
							return true;
			return false;
		case "locationFilter": {
			Fact other = variableFact(f);
			String loc = f.getAttributeValue("location");
			if (other == null || loc == null)
				return false;
			// The location expression runs with the variable's fact as context. The fact passes
			// when one of the result items is this very Fact object, compared by identity.
			for (Item i : FormulaProcessor.items(processor.evaluate(f, loc, other, ev.values)))
				if (i == fact)
					return true;
			return false;
		}
		default:
			// Any other tuple filter passes a fact that shares its parent node with the variable's
			// first fact and is not that fact.
			Fact other = variableFact(f);
			return other != null && other.getParent() == parent && other != fact;
		}
	}
}
