/*
 * Wraps the root element of an XBRL instance, giving typed access to its contexts, units, facts
 * and footnote links, and creating new child elements of those kinds. Contexts and units are found
 * by id through two maps. A map is rebuilt on demand whenever a cached hit is missing, detached or
 * renamed, and clearCache drops both. Facts are gathered by walking the children in document
 * order, descending into tuples when asked. validateXbrl21 clears the caches, checks ids,
 * references, period types and decimals, then optionally unit registry rules and calculation
 * totals, sending every finding through report to the DTS handler context or, without one, to the
 * log.
 */
package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.core.messages.MessageManager;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * The xbrli:xbrl root of an instance: schemaRefs, contexts, units, facts and footnote links.
 */
public class XbrlInstance extends XbrlElement {
	/**
	 * Set through setOwnerDTS; while null, getOwnerDTS falls back to the DTS the element hierarchy
	 * gives.
	 */
	private TaxonomySet ownerDTS;
	private final Map<String, Object> properties = new HashMap<>();
	/**
	 * Filled on demand by getRelationshipSet under a key of link namespace, local name and role
	 * joined with "|"; all access synchronizes on this map, and its insertion order is the order
	 * getRelationshipSets returns.
	 */
	private final Map<String, RelationshipSet> relationshipSets = new LinkedHashMap<>();
	/**
	 * Look-up cache where null means rebuild on the next getContext; entries may be stale, so each
	 * hit is checked before use, and unitsById works the same way.
	 */
	private Map<String, Context> contextsById;
	private Map<String, Unit> unitsById;
	/**
	 * One units registry shared by every instance, created lazily by unitsRegistry.
	 */
	private static UnitsRegistryPlugin unitsRegistry;

	public XbrlInstance(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	@Override
	public TaxonomySet getOwnerDTS() {
		if (ownerDTS != null)
			return ownerDTS;
		return super.getOwnerDTS();
	}

	/**
	 * Besides keeping the DTS here, hands it to the owning document through setSchemas when there
	 * is one.
	 */
	public void setOwnerDTS(TaxonomySet dts) {
		this.ownerDTS = dts;
		XbrlDocument doc = getOwnerDocument();
		if (doc != null)
			doc.setSchemas(dts);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** Forgets the look-ups of contexts and units by id. */
	public void clearCache() {
		contextsById = null;
		unitsById = null;
	}

	// ---- creating ----

	public Context createContext() {
		return (Context) newElement(XbrlConstants.Xbrli, "context");
	}

	public Unit createUnit() {
		return (Unit) newElement(XbrlConstants.Xbrli, "unit");
	}

	public FootnoteLink createFootnoteLink() {
		// Footnote links are made extended links in the default link role.
		FootnoteLink link = (FootnoteLink) newElement(XbrlConstants.Link, "footnoteLink");
		link.setXlink("type", "extended");
		link.setRole(XbrlConstants.LinkRoleDefault);
		return link;
	}

	public SchemaRef createSchemaRef(Object href) {
		SchemaRef ref = (SchemaRef) newElement(XbrlConstants.Link, "schemaRef");
		ref.setHref(href);
		return ref;
	}

	/** A new fact of a concept name (not attached); the namespace is declared on the root when needed. */
	public Fact createFact(QName name) {
		// The prefix is settled first so the element is created under a prefix already declared on
		// this root.
		String prefix = registerPrefix(name);
		return (Fact) getOwnerDocument().createElement(prefix, name.getLocalPart(), name.getNamespaceURI());
	}

	/** Declares a prefix for the namespace of a name on the root, unless one is in scope. */
	public void registerNamespace(QName name) {
		registerPrefix(name);
	}

	/**
	 * Chooses a prefix in this order: one already in scope for the namespace is reused with
	 * nothing declared; otherwise the name's own prefix; if that is empty, the DTS's prefix for
	 * the namespace; if still empty or already bound, suggestPrefix picks one. Those three cases
	 * declare the namespace and call touch. Example: a name with prefix ex in an undeclared
	 * namespace declares ex, unless ex is already bound, when a suggested prefix is used instead.
	 */
	private String registerPrefix(QName name) {
		String ns = name.getNamespaceURI();
		String prefix = getPrefixOfNamespace(ns);
		if (prefix != null)
			return prefix;
		prefix = name.getPrefix();
		if (prefix == null || prefix.isEmpty()) {
			TaxonomySet dts = getOwnerDTS();
			prefix = dts == null ? null : dts.getPrefixOfNamespaceURI(ns);
		}
		if (prefix == null || prefix.isEmpty() || getNamespaceOfPrefix(prefix) != null)
			prefix = XbrlDocument.suggestPrefix(this, ns);
		declareNamespace(prefix, ns);
		touch();
		return prefix;
	}

	public String getNamespaceUri(String prefix) {
		return getNamespaceOfPrefix(prefix);
	}

	/** The child elements of a name. */
	public List<XdmElement> elements(QName name) {
		// Only direct children are scanned, and a node counts when its name equals the given name.
		List<XdmElement> list = new ArrayList<>();
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof XdmElement && name.equals(n.getNodeName()))
				list.add((XdmElement) n);
		return list;
	}

	// ---- contexts and units ----

	public List<Context> getContexts() {
		return children(Context.class);
	}

	public List<Unit> getUnits() {
		return children(Unit.class);
	}

	/**
	 * A cached hit is used only while the context is still a child of this instance and still
	 * carries the asked id; otherwise the map is rebuilt from the current contexts, and
	 * putIfAbsent keeps the first context getContexts returns for a duplicate id. An id with no
	 * context rebuilds the map on every call and gives null. Example: a removed context no longer
	 * has this parent, so the map is rebuilt without it and null results.
	 */
	public Context getContext(String id) {
		if (id == null)
			return null;
		Map<String, Context> map = contextsById;
		Context c = map == null ? null : map.get(id);
		if (c != null && c.getParent() == this && id.equals(c.getId()))
			return c;
		map = new HashMap<>();
		for (Context x : getContexts())
			if (x.getId() != null)
				map.putIfAbsent(x.getId(), x);
		contextsById = map;
		return map.get(id);
	}

	/**
	 * Works as getContext does, over units and unitsById.
	 */
	public Unit getUnit(String id) {
		if (id == null)
			return null;
		Map<String, Unit> map = unitsById;
		Unit u = map == null ? null : map.get(id);
		if (u != null && u.getParent() == this && id.equals(u.getId()))
			return u;
		map = new HashMap<>();
		for (Unit x : getUnits())
			if (x.getId() != null)
				map.putIfAbsent(x.getId(), x);
		unitsById = map;
		return map.get(id);
	}

	/** True when a fact refers to the context. */
	public boolean isUsed(Context context) {
		// The fact's contextRef is trimmed before comparing, so " c1 " matches id c1; a context
		// without id is never used, and facts inside tuples count too.
		String id = context.getId();
		for (Fact f : getAllFactList())
			if (id != null && id.equals(f.getContextRef() == null ? null : f.getContextRef().trim()))
				return true;
		return false;
	}

	// ---- facts ----

	/** All facts, tuples and their children included, in document order. */
	public List<Fact> getAllFactList() {
		List<Fact> list = new ArrayList<>();
		collect(this, list, true);
		return list;
	}

	/**
	 * Adds each fact before its own descendants; recursion only enters facts, so elements that are
	 * not facts are not searched below.
	 */
	private static void collect(XdmElement e, List<Fact> out, boolean deep) {
		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Fact) {
				out.add((Fact) n);
				if (deep)
					collect((Fact) n, out, true);
			}
	}

	/** The facts by concept name: all of them, or with {@code deep} false only those under the root. */
	public Map<QName, List<Fact>> getAllFacts(boolean deep) {
		// Keys follow the order in which each concept name first occurs; with deep true, facts
		// inside tuples are grouped under their own names.
		List<Fact> list = new ArrayList<>();
		collect(this, list, deep);
		Map<QName, List<Fact>> map = new LinkedHashMap<>();
		for (Fact f : list)
			map.computeIfAbsent(f.getNodeName(), k -> new ArrayList<>()).add(f);
		return map;
	}

	public Map<QName, List<Fact>> getFacts(boolean deep) {
		return getAllFacts(deep);
	}

	/** The items by context. */
	public Map<Context, List<Fact>> getAllItemsGroupByContext() {
		// Tuples are skipped, and so are items whose context does not resolve; keys are the
		// Context objects, in order of first use.
		Map<Context, List<Fact>> map = new LinkedHashMap<>();
		for (Fact f : getAllFactList())
			if (!f.isTuple()) {
				Context c = f.getContext();
				if (c != null)
					map.computeIfAbsent(c, k -> new ArrayList<>()).add(f);
			}
		return map;
	}

	// ---- footnotes ----

	public List<FootnoteLink> getFootnoteLinks() {
		return children(FootnoteLink.class);
	}

	/**
	 * The set is built on the first request for its key, with the owner DTS of that moment, and is
	 * kept for later calls.
	 */
	RelationshipSet getRelationshipSet(QName linkName, String role) {
		String key = linkName.getNamespaceURI() + "|" + linkName.getLocalPart() + "|" + role;
		synchronized (relationshipSets) {
			return relationshipSets.computeIfAbsent(key, k -> new RelationshipSet(getOwnerDTS(),
					system.qizx.xdm.IQName.get(linkName.getNamespaceURI(), linkName.getLocalPart()), role));
		}
	}

	/** The networks of the instance's footnote links. */
	public List<RelationshipSet> getRelationshipSets() {
		// Each footnote link is first passed to the DTS's ensureProcessed when there is a DTS; the
		// result is a copy taken under the lock, so later additions do not change it.
		for (FootnoteLink l : getFootnoteLinks())
			if (getOwnerDTS() != null)
				getOwnerDTS().ensureProcessed(l);
		synchronized (relationshipSets) {
			return new ArrayList<>(relationshipSets.values());
		}
	}

	/** The footnotes that fact-footnote relationships give a fact. */
	public List<Footnote> getFootnotes(Fact fact) {
		// Every relationship set of the instance is searched; a target is kept when it is a
		// Footnote, and list.contains drops repeats while keeping first-seen order.
		List<Footnote> list = new ArrayList<>();
		for (RelationshipSet rs : getRelationshipSets())
			for (Relationship r : rs.getEffectiveChildren(fact))
				if (r.toTarget() instanceof Footnote && !list.contains(r.toTarget()))
					list.add((Footnote) r.toTarget());
		return list;
	}

	// ---- XBRL 2.1 checks ----

	private void report(String id, String text, MsgLevel level, Fact fact, Object tag) {
		// Messages get catalog XBRL and component instance; without a handler context they only
		// reach the log as warnings.
		XbrlMessage m = new XbrlMessage(id, text, level, fact);
		m.setCatalog("XBRL");
		m.setComponent("instance");
		m.setTag(tag);
		TaxonomySet dts = getOwnerDTS();
		HandlerContext h = dts == null ? null : dts.getHandlerContext();
		if (h != null)
			h.sendMessage(m);
		else
			LogWatch.warn(m.toString());
	}

	/**
	 * Runs the XBRL 2.1 instance checks: duplicate context and unit ids, facts whose concept, context or unit is
	 * missing, period types against the concepts, decimals/precision of numeric items, and the consistency of
	 * the calculation networks (5.2.5.2) and, when the options ask for it, the units of numeric items against the
	 * units registry. The messages go to the DTS handler context.
	 */
	public void validateXbrl21() {
		// Cleared so id look-ups during the checks reflect the current tree.
		clearCache();
		TaxonomySet dts = getOwnerDTS();
		HandlerContext hc = dts == null ? null : dts.getHandlerContext();
		// The registry is loaded only when a handler context exists and its options enable unit
		// registry checks; a load failure surfaces as UncheckedIOException.
		UnitsRegistryPlugin utr = hc != null && hc.getOptions().isValidateUtr() ? unitsRegistry() : null;
		// Set.add returns false for an id seen before, so each repeat is reported: ids a, b, a
		// give one error naming a. Contexts without id share the null entry, so a second one is
		// reported as null.
		Set<String> ids = new HashSet<>();
		for (Context c : getContexts())
			if (!ids.add(c.getId()))
				report("xbrl.4.7", "Duplicate context id " + c.getId(), MsgLevel.Error, null, c.getId());
		ids.clear();
		for (Unit u : getUnits())
			if (!ids.add(u.getId()))
				report("xbrl.4.8", "Duplicate unit id " + u.getId(), MsgLevel.Error, null, u.getId());
		for (Fact f : getAllFactList()) {
			XbrlConcept concept = f.getConcept();
			// Without a concept no further check applies to the fact, and concepts that are not
			// items skip the checks below.
			if (concept == null) {
				report("xbrl.4.6", "Fact " + f.getPrefixedName() + " has no concept in the DTS", MsgLevel.Error, f, null);
				continue;
			}
			if (!concept.isItem())
				continue;
			// The context must resolve; the period type comparison is skipped for concepts whose
			// period type is None.
			Context c = f.getContext();
			if (c == null) {
				report("xbrl.4.6.1", "Fact " + f.getPrefixedName() + " refers to a missing context " + f.getContextRef()
						+ ", @contextRef", MsgLevel.Error, f, null);
			} else if (concept.getPeriodType() != PeriodType.None && c.getPeriodType() != concept.getPeriodType()) {
				report("xbrl.4.7.2", "Fact " + f.getPrefixedName() + " of period type " + concept.getPeriodType()
						+ " refers to context " + c.getId() + " whose period is " + c.getPeriodType(), MsgLevel.Error, f, null);
			}
			if (concept.isNumeric()) {
				// Unit registry rules run only when the unit resolves, so a missing unit gives a
				// single error.
				if (f.getUnit() == null)
					report("xbrl.4.6.2", "Numeric fact " + f.getPrefixedName() + " refers to a missing unit " + f.getUnitRef(),
							MsgLevel.Error, f, null);
				else if (utr != null)
					validateUtr(utr, dts, concept, f);
				// Nil and fraction items need neither attribute; having both is reported even for
				// nil facts.
				if (!f.isNil() && !concept.isFraction() && f.getDecimals() == null && f.getPrecision() == null)
					report("xbrl.4.6.3", "Numeric fact " + f.getPrefixedName() + " has neither decimals nor precision",
							MsgLevel.Error, f, null);
				if (f.getDecimals() != null && f.getPrecision() != null)
					report("xbrl.4.6.3", "Numeric fact " + f.getPrefixedName() + " has both decimals and precision",
							MsgLevel.Error, f, null);
			} else if (f.getUnitRef() != null) {
				report("xbrl.4.6.2", "Non-numeric fact " + f.getPrefixedName() + " has a unitRef", MsgLevel.Error, f, null);
			}
		}
		// A non-null handler context also means dts is non-null here.
		if (hc != null && hc.getOptions().isValidateCalculation())
			validateCalculations(dts);
	}

	/**
	 * Synchronized so concurrent validations create one registry; if construction fails the field
	 * stays null and the next call tries again.
	 */
	private static synchronized UnitsRegistryPlugin unitsRegistry() {
		if (unitsRegistry == null) {
			try {
				unitsRegistry = new UnitsRegistryPlugin();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return unitsRegistry;
	}

	/** A numeric item whose type the units registry lists must have one of the units it gives that type. */
	private void validateUtr(UnitsRegistryPlugin utr, TaxonomySet dts, XbrlConcept concept, Fact f) {
		// The local name of a single numerator measure narrows the registry look-up; with zero or
		// several numerator measures null is passed. A null answer means the registry has no rule
		// for this type, and the fact passes. The text and level come from the message template,
		// filled with fact name, type name and unitRef; the handler context is non-null because
		// utr is only set when it exists.
		QName[] measures = f.getUnit().getNumeratorMeasures();
		UnitMeasures allowed = utr.getMeasures(dts, concept.getSchemaTypeName(),
				measures.length == 1 ? measures[0].getLocalPart() : null);
		if (allowed == null || allowed.isEquals(f.getUnit()))
			return;
		String id = "utre:error-NumericFactUtrInvalid";
		XbrlMessage m = MessageManager.getMessageGroup("XBRL", dts.getHandlerContext().getDefaultLang()).getMessage(id)
				.CloneMessage(f.getPrefixedName(), concept.getSchemaTypeName(), f.getUnitRef());
		report(id, m.getMessage(), m.getLevel(), f, null);
	}

	private void validateCalculations(TaxonomySet dts) {
		// Facts are grouped once with tuples included; every concept that is the source of at
		// least one summation-item arc to a concept has each of its facts checked as a total.
		Map<QName, List<Fact>> byName = getAllFacts(true);
		for (RelationshipSet rs : dts.getCalculationRelationships()) {
			for (Object from : rs.getFromTargets()) {
				if (!(from instanceof XbrlConcept))
					continue;
				List<Relationship> children = new ArrayList<>();
				for (Relationship r : rs.getEffectiveChildren(from))
					if (XbrlConstants.SummationItem.equals(r.arcrole()) && r.toConcept() != null)
						children.add(r);
				if (children.isEmpty())
					continue;
				XbrlConcept total = (XbrlConcept) from;
				List<Fact> totals = byName.get(total.getQName());
				if (totals == null)
					continue;
				for (Fact t : totals)
					checkBinding(rs, t, children, byName);
			}
		}
	}

	/**
	 * Two facts are bound when they share the parent element, resolve to the same or s-equal
	 * contexts and to s-equal units, and the first is not nil; only the first fact's nil state and
	 * unit presence are tested.
	 */
	private static boolean bound(Fact a, Fact b) {
		if (a.getParent() != b.getParent() || a.isNil())
			return false;
		Context c1 = a.getContext(), c2 = b.getContext();
		if (c1 == null || c2 == null || !(c1 == c2 || c1.SEqual(c2)))
			return false;
		Unit u1 = a.getUnit(), u2 = b.getUnit();
		return u1 != null && u1.SEqual(u2);
	}

	private void checkBinding(RelationshipSet rs, Fact total, List<Relationship> children, Map<QName, List<Fact>> byName) {
		// A nil total, or one without a numeric value, is not checked.
		if (total.isNil() || total.getDecimal() == null)
			return;
		// If another fact of the total's name is bound to it, the totals are duplicates and the
		// check is dropped.
		for (Fact other : byName.get(total.getNodeName()))
			if (other != total && bound(total, other))
				return; // duplicate totals: the binding is not checked (5.2.5.2)
		List<Fact> contributing = new ArrayList<>();
		List<BigDecimal> weights = new ArrayList<>();
		// Starts from the total's inferred decimals and falls to the lowest among the contributing
		// items, so all values are rounded to the coarsest precision.
		int decimals = total.inferredDecimals();
		// Identity map, so a fact reached by two arcs counts once, with the weight of the first
		// arc.
		Map<Fact, Boolean> seen = new IdentityHashMap<>();
		for (Relationship r : children) {
			List<Fact> facts = byName.get(r.toConcept().getQName());
			if (facts == null)
				continue;
			List<Fact> matching = new ArrayList<>();
			for (Fact f : facts)
				if (bound(total, f) && f.getDecimal() != null)
					matching.add(f);
			// Two or more matching facts for one child concept make the sum ambiguous, so the
			// total is not checked.
			if (matching.size() > 1)
				return; // duplicate contributing items: not checked
			for (Fact f : matching)
				if (seen.put(f, Boolean.TRUE) == null) {
					contributing.add(f);
					weights.add(r.arc() instanceof CalculationArc ? ((CalculationArc) r.arc()).getWeight() : BigDecimal.ONE);
					decimals = Math.min(decimals, f.inferredDecimals());
				}
		}
		if (contributing.isEmpty())
			return;
		// Each contributing value is rounded to the common decimals before its weight is applied,
		// and the sum is rounded again. Example: a total of 300 with contributions 100 and 250 of
		// weight 1 at decimals 0 gives a computed 350, which differs and is reported.
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < contributing.size(); i++)
			sum = sum.add(weights.get(i).multiply(Fact.round(contributing.get(i).getDecimal(), decimals)));
		BigDecimal reported = Fact.round(total.getDecimal(), decimals);
		BigDecimal computed = Fact.round(sum, decimals);
		// compareTo ignores scale, so 100 and 100.0 agree.
		if (reported.compareTo(computed) != 0) {
			// The detail, passed as the message tag, carries role, total, computed sum and each
			// contribution with its weight.
			CalcDetail detail = new CalcDetail(rs.getRoleURI(), total, computed);
			for (int i = 0; i < contributing.size(); i++)
				detail.addContribution(contributing.get(i), weights.get(i));
			report("xbrl.5.2.5.2", "Calculation inconsistency in roleURI=\"" + rs.getRoleURI() + "\" "
					+ total.getPrefixedName() + " " + total.getContextRef() + ", @contextRef " + total.getContextRef()
					+ " @unitRef " + total.getUnitRef() + ": reported " + reported.toPlainString()
					+ ", sum of the contributing items " + computed.toPlainString(), MsgLevel.Error, total, detail);
		}
	}

	@Override
	public String toString() {
		XbrlDocument doc = getOwnerDocument();
		return "instance " + (doc == null ? "" : doc.getBaseURI());
	}
}
