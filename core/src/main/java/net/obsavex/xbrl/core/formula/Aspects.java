/*
 * Works out which fact aspects a variable's filters cover, and builds comparable text for the
 * aspects left uncovered. Coverage walks the filter elements, recursing into boolean filters and
 * reading aspect-cover children. It records aspect names plus either a set of dimensions or an
 * all-dimensions flag. Implicit filtering compares a candidate against earlier bindings with
 * sameUncovered. Sequence binding groups facts by the text of key. value returns the aspect values
 * the formula functions expose.
 */
package net.obsavex.xbrl.core.formula;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.formula.FormulaContext.FilterUse;
import net.obsavex.xbrl.core.formula.FormulaProcessor.Evaluation;
import net.obsavex.xbrl.core.xfi.internal.XfiExtensions;
import net.sf.saxon.s9api.XdmValue;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The aspects of facts (Variables 1.0, section 2.1): location, concept, entity identifier, period, unit, segment,
 * scenario and the dimensions; which of them the filters of a variable cover, and the comparisons that implicit
 * filtering and sequence binding make on the others.
 */
final class Aspects {
	static final String LOCATION = "location";
	static final String CONCEPT = "concept";
	static final String ENTITY = "entity-identifier";
	static final String PERIOD = "period";
	static final String UNIT = "unit";
	static final String SEGMENT = "segment";
	static final String SCENARIO = "scenario";
	/**
	 * The order here fixes the order in which uncovered aspects are compared and in which key
	 * writes them.
	 */
	static final String[] NON_DIMENSIONAL = { LOCATION, CONCEPT, ENTITY, PERIOD, UNIT, SEGMENT, SCENARIO };

	private Aspects() {
	}

	/** The aspects a variable's filters cover. */
	static final class Coverage {
		/**
		 * Non-dimensional aspects covered, by the names declared above or by the raw text of an
		 * aspect-cover element.
		 */
		final Set<String> aspects = new HashSet<>();
		final Set<QName> dimensions = new HashSet<>();
		/**
		 * Set by an aspect-cover "all" or "dimensions"; it makes coversDimension true for every
		 * dimension.
		 */
		boolean allDimensions;

		boolean covers(String aspect) {
			return aspects.contains(aspect);
		}

		boolean coversDimension(QName d) {
			return allDimensions || dimensions.contains(d);
		}
	}

	/**
	 * Filters whose cover flag is false are skipped, so they narrow the facts without removing
	 * aspects from implicit filtering.
	 */
	static Coverage coverage(List<FilterUse> filters, boolean dimensional, FormulaContext context) {
		Coverage c = new Coverage();
		for (FilterUse u : filters)
			if (u.cover)
				cover(u.filter, c, context);
		return c;
	}

	private static void cover(XdmElement f, Coverage c, FormulaContext context) {
		String ns = f.getNamespaceURI(), local = f.getLocalName();
		// The cases are chosen by the filter's namespace; the local name picks the detail only for
		// segment/scenario and match filters.
		switch (ns) {
		case FormulaElements.BOOLEAN_FILTER:
			// a boolean filter covers what its sub-filters cover
			for (FilterUse u : context.getSubFilters(f))
				if (u.cover)
					cover(u.filter, c, context);
			break;
		case FormulaElements.CONCEPT_FILTER:
			c.aspects.add(CONCEPT);
			break;
		case FormulaElements.PERIOD_FILTER:
			c.aspects.add(PERIOD);
			break;
		case FormulaElements.ENTITY_FILTER:
			c.aspects.add(ENTITY);
			break;
		case FormulaElements.UNIT_FILTER:
			c.aspects.add(UNIT);
			break;
		case FormulaElements.TUPLE_FILTER:
			c.aspects.add(LOCATION);
			break;
		case FormulaElements.SEGMENT_SCENARIO_FILTER:
			c.aspects.add("segment".equals(local) ? SEGMENT : SCENARIO);
			break;
		case FormulaElements.DIMENSION_FILTER: {
			// A dimension filter without df:dimension/df:qname adds nothing.
			QName d = dimensionOf(f);
			if (d != null)
				c.dimensions.add(d);
			break;
		}
		case FormulaElements.MATCH_FILTER:
			switch (local) {
			case "matchConcept":
				c.aspects.add(CONCEPT);
				break;
			case "matchLocation":
				c.aspects.add(LOCATION);
				break;
			case "matchUnit":
				c.aspects.add(UNIT);
				break;
			case "matchEntityIdentifier":
				c.aspects.add(ENTITY);
				break;
			case "matchPeriod":
				c.aspects.add(PERIOD);
				break;
			case "matchSegment":
			case "matchNonXDTSegment":
				c.aspects.add(SEGMENT);
				break;
			case "matchScenario":
			case "matchNonXDTScenario":
				c.aspects.add(SCENARIO);
				break;
			case "matchDimension": {
				String d = f.getAttributeValue("dimension");
				if (d != null)
					c.dimensions.add(resolve(f, d));
				break;
			}
			default:
				break;
			}
			break;
		case FormulaElements.ASPECT_COVER_FILTER:
			for (XdmNode n = f.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof XdmElement))
					continue;
				String text = n.getInnerText() == null ? "" : n.getInnerText().trim();
				if ("aspect".equals(n.getLocalName())) {
					// "all" covers every non-dimensional aspect and every dimension; "dimensions"
					// covers only the dimensions. Any other text is stored as given, so it matches
					// only when it equals one of the constants.
					if ("all".equals(text)) {
						c.aspects.addAll(Arrays.asList(NON_DIMENSIONAL));
						c.allDimensions = true;
					} else if ("dimensions".equals(text))
						c.allDimensions = true;
					else
						c.aspects.add(text);
				} else if ("dimension".equals(n.getLocalName()))
					for (XdmNode q = n.getFirstChild(); q != null; q = q.getNextSibling())
						if (q instanceof XdmElement && "qname".equals(q.getLocalName()))
							c.dimensions.add(resolve((XdmElement) q, q.getInnerText().trim()));
			}
			break;
		default:
			break;
		}
	}

	/** The dimension of a dimension filter (df:dimension/df:qname), or null. */
	static QName dimensionOf(XdmElement filter) {
		// Returns the first qname found under the first dimension child that holds one.
		for (XdmNode n = filter.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && "dimension".equals(n.getLocalName()))
				for (XdmNode q = n.getFirstChild(); q != null; q = q.getNextSibling())
					if (q instanceof XdmElement && "qname".equals(q.getLocalName()))
						return resolve((XdmElement) q, q.getInnerText().trim());
		return null;
	}

	static QName resolve(XdmElement scope, String prefixed) {
		prefixed = prefixed.trim();
		int i = prefixed.indexOf(':');
		// The prefix before the first colon selects the namespace, and a name with no colon uses
		// the default namespace. For example "eg:Dim" gives the namespace bound to eg and the
		// local part "Dim". An unbound prefix ends up with an empty namespace.
		String ns = scope.getNamespaceOfPrefix(i < 0 ? "" : prefixed.substring(0, i));
		if (i < 0 && ns == null)
			ns = "";
		return IQName.get(ns == null ? "" : ns, prefixed.substring(i + 1));
	}

	// ---------------------------------------------------------------- aspect values

	/** A comparable text of an aspect of a fact ("" when the fact does not have it). */
	static String aspect(Fact f, String aspect, boolean dimensional) {
		Context c = f.getContext();
		switch (aspect) {
		case LOCATION:
			// Location is compared by the identity of the parent node, not by its content.
			return Integer.toString(System.identityHashCode(f.getParent()));
		case CONCEPT:
			return f.getNodeName().getNamespaceURI() + "|" + f.getNodeName().getLocalPart();
		case ENTITY:
			return c == null ? "" : c.getIdentifierScheme() + "|" + trim(c.getIdentifierValue());
		case PERIOD:
			return c == null ? "" : period(c.getPeriod());
		case UNIT:
			return unit(f.getUnit());
		case SEGMENT:
			return c == null || c.getSegment() == null ? "" : canonical(c.getSegment(), dimensional);
		case SCENARIO:
			return c == null || c.getScenario() == null ? "" : canonical(c.getScenario(), dimensional);
		default:
			return "";
		}
	}

	/**
	 * The leading letter keeps forever, instant and duration periods from ever comparing equal to
	 * one another.
	 */
	static String period(Period p) {
		if (p == null)
			return "";
		if (p.isForever())
			return "F";
		if (p.getPeriodType() == PeriodType.Instant)
			return "I" + XfiExtensions.endDateTime(p.getInstant());
		LocalDateTime s = XfiExtensions.startDateTime(p.getStartDate());
		return "D" + s + "/" + XfiExtensions.endDateTime(p.getEndDate());
	}

	static String unit(Unit u) {
		if (u == null)
			return "";
		// Measures are sorted, so their order in the unit does not matter: numerators b,a and a,b
		// give the same text before the slash.
		String[] num = names(u.getNumeratorMeasures()), den = names(u.getDenominatorMeasures());
		return String.join(",", num) + "/" + String.join(",", den);
	}

	private static String[] names(QName[] q) {
		String[] s = new String[q == null ? 0 : q.length];
		for (int i = 0; i < s.length; i++)
			s[i] = q[i].getNamespaceURI() + "|" + q[i].getLocalPart();
		Arrays.sort(s);
		return s;
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/** A comparable text of an element's content: names, attributes and trimmed text (dimension members left out). */
	static String canonical(XdmElement e, boolean skipDimensions) {
		StringBuilder sb = new StringBuilder();
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement) {
				if (skipDimensions && XbrlConstants.Xbrldi.equals(n.getNamespaceURI()))
					continue;
				element((XdmElement) n, sb);
			}
		return sb.toString();
	}

	private static void element(XdmElement e, StringBuilder sb) {
		sb.append('<').append(e.getNamespaceURI()).append('|').append(e.getLocalName());
		// A TreeMap sorts the attributes by namespace|name, so attribute order in the document
		// does not change the text.
		Map<String, String> attrs = new TreeMap<>();
		for (system.qizx.api.Node a : e.getAttributes()) {
			XdmNode x = (XdmNode) a;
			attrs.put(x.getNamespaceURI() + "|" + x.getLocalName(), trim(x.getStringValue()));
		}
		sb.append(attrs);
		boolean children = false;
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement) {
				children = true;
				element((XdmElement) n, sb);
			}
		// Text is kept only for elements without element children.
		if (!children)
			sb.append(trim(e.getInnerText()));
		sb.append('>');
	}

	/** The dimensions a fact's context gives a value. */
	static Set<QName> dimensions(Fact f) {
		Context c = f.getContext();
		// A new set is returned because callers add the other fact's dimensions to it.
		return c == null ? new LinkedHashSet<>() : new LinkedHashSet<>(c.getDimensionContents().keySet());
	}

	/** A comparable text of a fact's value for a dimension (its default member when the context has none). */
	static String dimension(Fact f, QName d, TaxonomySet dts) {
		Context c = f.getContext();
		MemberElement m = c == null ? null : c.getDimensionValue(d);
		if (m == null) {
			// A missing value counts as the dimension's default member. "E" marks explicit members
			// and "T" marks typed ones, so an explicit and a typed value never compare equal.
			QName def = dts == null ? null : dts.getDefaultDimensionMember(d);
			return def == null ? "" : "E" + def.getNamespaceURI() + "|" + def.getLocalPart();
		}
		if (m instanceof ExplicitMember) {
			QName q = ((ExplicitMember) m).getQName();
			return q == null ? "" : "E" + q.getNamespaceURI() + "|" + q.getLocalPart();
		}
		StringBuilder sb = new StringBuilder("T");
		for (XdmNode n = m.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement)
				element((XdmElement) n, sb);
		return sb.toString();
	}

	private static boolean hasUnit(Fact f) {
		return f.isItem() && !f.isNonNumeric();
	}

	/** True when a candidate fact agrees with the facts bound before it on the aspects its filters leave uncovered. */
	static boolean matchesPreceding(Fact f, Evaluation ev, Coverage cov, boolean dimensional, TaxonomySet dts) {
		// Each earlier variable is compared through the first fact bound to it. Variables that
		// fell back, or that have no facts, are skipped.
		for (Map.Entry<QName, List<Fact>> b : ev.facts.entrySet()) {
			if (ev.fallback.contains(b.getKey()) || b.getValue().isEmpty())
				continue;
			Fact g = b.getValue().get(0);
			if (!sameUncovered(f, g, cov, dimensional, dts))
				return false;
		}
		return true;
	}

	static boolean sameUncovered(Fact f, Fact g, Coverage cov, boolean dimensional, TaxonomySet dts) {
		for (String a : NON_DIMENSIONAL) {
			if (cov.covers(a))
				continue;
			// Unit is compared only when both facts are numeric items; otherwise it is ignored.
			if (UNIT.equals(a) && !(hasUnit(f) && hasUnit(g)))
				continue;
			if (!aspect(f, a, dimensional).equals(aspect(g, a, dimensional)))
				return false;
		}
		if (dimensional && !cov.allDimensions) {
			// The dimensions of both facts are joined, so a dimension set on one side only is
			// compared with the other side's default member.
			Set<QName> dims = dimensions(f);
			dims.addAll(dimensions(g));
			for (QName d : dims)
				if (!cov.coversDimension(d) && !dimension(f, d, dts).equals(dimension(g, d, dts)))
					return false;
		}
		return true;
	}

	/** The key of a fact's uncovered aspects (facts with the same key bind together as a sequence). */
	static String key(Fact f, Coverage cov, boolean dimensional, TaxonomySet dts) {
		StringBuilder sb = new StringBuilder();
		for (String a : NON_DIMENSIONAL)
			if (!cov.covers(a) && !(UNIT.equals(a) && !hasUnit(f)))
				sb.append(aspect(f, a, dimensional)).append('\n');
		if (dimensional && !cov.allDimensions)
			for (QName d : new java.util.TreeSet<>(dimensions(f)))
				if (!cov.coversDimension(d))
					sb.append(d).append('=').append(dimension(f, d, dts)).append('\n');
		return sb.toString();
	}

	/** Same context aspects (entity, period, segment, scenario, dimensions) and the same unit. */
	static boolean sameContextAndUnit(Fact a, Fact b, TaxonomySet dts) {
		// Concept and location are left out. Segment and scenario are compared in dimensional
		// mode, so xbrldi members count only through the dimension loop below.
		for (String x : new String[] { ENTITY, PERIOD, UNIT, SEGMENT, SCENARIO })
			if (!aspect(a, x, true).equals(aspect(b, x, true)))
				return false;
		Set<QName> dims = dimensions(a);
		dims.addAll(dimensions(b));
		for (QName d : dims)
			if (!dimension(a, d, dts).equals(dimension(b, d, dts)))
				return false;
		return true;
	}

	/** The value of an aspect of a fact as the formula functions give it (xff:uncovered-aspect). */
	static XdmValue value(Fact f, String aspect, QName dimension, TaxonomySet dts) {
		Context c = f.getContext();
		switch (aspect) {
		case CONCEPT:
			return XfiExtensions.qname(f.getNodeName());
		case LOCATION:
			return XfiExtensions.value(f.getParent());
		case ENTITY:
			return XfiExtensions.value(c == null || c.getEntity() == null ? null : c.getEntity().getIdentifier());
		case PERIOD:
			return XfiExtensions.value(c == null ? null : c.getPeriod());
		case UNIT:
			return XfiExtensions.value(f.getUnit());
		case SEGMENT:
			return XfiExtensions.value(c == null ? null : c.getSegment());
		case SCENARIO:
			return XfiExtensions.value(c == null ? null : c.getScenario());
		// The three dimension aspect names are treated alike. An explicit member gives its QName;
		// a typed member or no value goes through XfiExtensions.value.
		case "dimension":
		case "explicit-dimension":
		case "typed-dimension": {
			MemberElement m = c == null || dimension == null ? null : c.getDimensionValue(dimension);
			if (m instanceof ExplicitMember)
				return XfiExtensions.qname(((ExplicitMember) m).getQName());
			return XfiExtensions.value(m);
		}
		default:
			// Any other aspect name gives the empty value.
			return XfiExtensions.empty();
		}
	}
}
