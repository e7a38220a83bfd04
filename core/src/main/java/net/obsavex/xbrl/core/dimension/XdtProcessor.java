/*
 * Compiles the dimensional relationships of the DTS's definition networks into one XdtDRS per link
 * role, and checks facts and the taxonomy against XBRL Dimensions rules. getDRS keeps the compiled
 * map on this processor and as a DTS property, tagged with a stamp of the networks' modification
 * counts, and compiles again only when the stamp moves. Taxonomy errors go through dtsError, which
 * sends them only while procesDTS has set reportTo, so procesDTS checks concepts and relationships
 * and then forces a compile to report cycles too. isXdtValid checks a context's members, caching
 * the verdict per context, then seeks a DRS whose hypercubes the context satisfies.
 */
package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlConstants;
import net.obsavex.xbrl.core.XbrlMessage;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

/**
 * XBRL Dimensions 1.0 over a DTS: compiles the dimensional relationship sets (has-hypercube, hypercube-dimension,
 * dimension-domain, domain-member and dimension-default relationships, with targetRole, usable, closed and
 * contextElement) into {@link XdtDRS}s by link role, checks the taxonomy constraints (xbrldte errors) and the
 * dimensional validity of facts (xbrldie errors). Errors go to the {@link ProcessContext}, whose
 * HandlerContext receives them; the message id is the error's QName as the specification names it.
 */
public class XdtProcessor {
	/** The DTS property holding the compiled DRSs (a {@link Compiled}). */
	private static final String DRS_PROPERTY = "xdt.drs";

	/** The DRSs compiled from the definition networks as they stood at a stamp. */
	private static final class Compiled {
		/**
		 * The stamp of the definition networks when the map was compiled; a current stamp that
		 * differs marks the map as stale.
		 */
		final long stamp;
		/**
		 * Compiled DRSs keyed by the link role of their has-hypercube relationships, as compile
		 * returns them, unmodifiable.
		 */
		final Map<String, XdtDRS> drs;

		Compiled(long stamp, Map<String, XdtDRS> drs) {
			this.stamp = stamp;
			this.drs = drs;
		}
	}

	private final TaxonomySet dts;
	/**
	 * This processor's copy of the compiled DRSs; getDRS checks its stamp before each use and may
	 * replace it with the copy stored on the DTS.
	 */
	private Compiled drs;
	/**
	 * Default member per dimension as the DTS answers it, null answers included, since
	 * defaultMember tests containsKey; cleared before each compile.
	 */
	private final Map<QName, QName> defaults = new HashMap<>();
	/**
	 * The verdict of checkContext per context object, by identity rather than equality, so a
	 * context shared by many facts has its errors sent once per processor.
	 */
	private final Map<Context, Boolean> checkedContexts = new IdentityHashMap<>();
	/** Where taxonomy errors found while compiling go (only in {@link #procesDTS(ProcessContext)}). */
	private ProcessContext reportTo;
	/**
	 * Code plus text of each taxonomy error already sent, so a repeated finding is sent once; it
	 * is never cleared.
	 */
	private final Set<String> reported = new HashSet<>();

	public XdtProcessor(TaxonomySet dts) {
		this.dts = dts;
	}

	/**
	 * The DRSs of a DTS by link role. They are kept on the DTS and compiled again when a definition network
	 * changed since.
	 */
	public static Map<String, XdtDRS> getAllDRS(TaxonomySet dts) {
		// A fresh processor has no copy and no reportTo, so this reuses the DTS property when its
		// stamp matches and otherwise compiles without reporting any taxonomy error.
		return new XdtProcessor(dts).getDRS();
	}

	/** A stamp that changes with every change of the definition networks of the DTS. */
	private long stamp() {
		// Only the definition relationship sets count; other networks never change the stamp.
		List<RelationshipSet> sets = dts.getDefinitionRelationships();
		long sum = 0;
		for (RelationshipSet rs : sets)
			sum += rs.getModCount();
		// The odd factor keeps the set count apart from the sum: a sum of 5 over 2 sets gives
		// 5000017, the same sum over 3 sets 5000018.
		return sum * 1000003L + sets.size();
	}

	/** The DRSs of the DTS as they stand now. */
	Map<String, XdtDRS> getDRS() {
		long stamp = stamp();
		// Recompiles only when no copy is held or the held copy was compiled at another stamp.
		if (drs == null || drs.stamp != stamp) {
			Object o = dts.getProperty(DRS_PROPERTY);
			// The DTS's stored copy is taken only when its stamp matches and no reporting is
			// active; during procesDTS compile always runs so cycle errors found while walking
			// reach the context.
			if (o instanceof Compiled && ((Compiled) o).stamp == stamp && reportTo == null)
				drs = (Compiled) o;
			else {
				// Emptied so compile reads default members from the DTS as it stands now.
				defaults.clear();
				drs = new Compiled(stamp, compile());
				// Stored on the DTS so later processors for the same DTS, such as those getAllDRS
				// makes, can reuse it.
				dts.setProperty(DRS_PROPERTY, drs);
			}
		}
		return drs.drs;
	}

	/**
	 * Compiles the DRSs of the DTS again (the DTS then answers them) and reports the violations of the XBRL
	 * Dimensions taxonomy constraints.
	 */
	public void procesDTS(ProcessContext context) {
		// Set before the checks because dtsError drops every error while reportTo is null; the
		// DTS's own process context serves when none is given.
		reportTo = context != null ? context : dts.getProcessContext();
		try {
			// Dropping the held copy, together with a non-null reportTo, makes getDRS compile
			// afresh instead of reusing any copy.
			drs = null;
			// Concept and relationship checks run before compiling, which reports the directed
			// cycles it meets last.
			checkConcepts();
			checkRelationships();
			getDRS();
		} finally {
			// Reset even when a check throws, so later getDRS calls neither report nor ignore the
			// stored copy.
			reportTo = null;
		}
	}

	public boolean isXdtValid(Fact fact, ProcessContext context) {
		return isXdtValid(fact, context, null);
	}

	/**
	 * Whether a fact is dimensionally valid: its context uses dimensions and members correctly, and when its
	 * primary item has hypercubes, the context satisfies them in at least one DRS. The errors found are sent to
	 * the context. {@code referenced}, when given, is set to whether the primary item has hypercubes.
	 */
	public boolean isXdtValid(Fact fact, ProcessContext context, MutableBoolean referenced) {
		// Cleared first so each early return below leaves it false.
		if (referenced != null)
			referenced.setValue(false);
		// A missing fact, a fact without concept or context, and a tuple all count as valid with
		// nothing checked.
		if (fact == null)
			return true;
		XbrlConcept concept = fact.getConcept();
		Context ctx = fact.getContext();
		if (concept == null || ctx == null || !concept.isItem())
			return true;
		ProcessContext pc = context != null ? context : dts.getProcessContext();
		// Context errors are sent before the DRS search; a failure here keeps the result false
		// even when a DRS is satisfied.
		boolean valid = checkContext(ctx, fact, pc);
		boolean hasHypercubes = false, satisfied = false;
		// DRSs are tried in role order; the first whose hypercubes all agree with the context
		// (each all cube accepting, each notAll cube not) ends the search.
		for (XdtDRS set : getDRS().values()) {
			XdtCompiledHypercube[] cubes = set.tryGetHypercubes(concept);
			if (cubes == null)
				continue;
			hasHypercubes = true;
			if (XdtDRS.isValid(cubes, ctx)) {
				satisfied = true;
				break;
			}
		}
		if (referenced != null)
			referenced.setValue(hasHypercubes);
		// A primary item with hypercubes in no DRS is judged by its context alone.
		if (hasHypercubes && !satisfied) {
			send(pc, "xbrldie:PrimaryItemDimensionallyInvalidError", "fact " + concept.getPrefixedName()
					+ " (context " + ctx.getId() + ") is valid in none of the DRSs of its primary item", fact);
			valid = false;
		}
		return valid;
	}

	// ---- instance constraints ----

	/** The dimension members of a context: known explicit/typed dimensions, no default, no repetition. */
	private boolean checkContext(Context ctx, Fact fact, ProcessContext pc) {
		// A context seen before returns its cached verdict without sending its errors again, even
		// for another fact.
		Boolean known = checkedContexts.get(ctx);
		if (known != null)
			return known;
		boolean ok = true;
		// Shared by segment and scenario, so one dimension in both counts as repeated.
		Set<QName> seen = new HashSet<>();
		for (OpenContextComponent c : new OpenContextComponent[] { ctx.getSegment(), ctx.getScenario() }) {
			if (c == null)
				continue;
			for (XdmNode n = c.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Elements other than dimension members, and text, are not checked here.
				if (!(n instanceof MemberElement))
					continue;
				MemberElement m = (MemberElement) n;
				QName dim = m.getDimension();
				XbrlConcept d = dim == null ? null : dts.getConcept(dim);
				String where = " in context " + ctx.getId();
				if (m instanceof ExplicitMember) {
					// An unresolved or non-explicit dimension skips the member checks and the
					// repeat check for this element.
					if (d == null || !d.isExplicitDimension()) {
						ok = send(pc, "xbrldie:ExplicitMemberNotExplicitDimensionError",
								"explicit member of " + dim + ", which is no explicit dimension" + where, fact);
						continue;
					}
					QName member = ((ExplicitMember) m).getDimensionContent();
					// The member QName must resolve to a concept of the DTS; an empty member text
					// gives null and the same error.
					if (member == null || dts.getConcept(member) == null)
						ok = send(pc, "xbrldie:ExplicitMemberUndefinedQNameError",
								"member " + m.getInnerText() + " of " + d.getPrefixedName() + " is no concept of the DTS" + where, fact);
					else if (member.equals(defaultMember(dim)))
						ok = send(pc, "xbrldie:DefaultValueUsedInInstanceError",
								"default member " + member + " of " + d.getPrefixedName() + " used" + where, fact);
				} else if (m instanceof TypedMember) {
					// A typed member on an unresolved or non-typed dimension likewise skips its
					// content and repeat checks.
					if (d == null || !d.isTypedDimension()) {
						ok = send(pc, "xbrldie:TypedMemberNotTypedDimensionError",
								"typed member of " + dim + ", which is no typed dimension" + where, fact);
						continue;
					}
					// The element declared by typedDomainRef, or null; when null only the count of
					// child elements is checked.
					XbrlConcept domain = d.getTypedDomainDeclaration();
					List<XdmElement> content = new ArrayList<>();
					for (XdmNode k = m.getFirstChild(); k != null; k = k.getNextSibling())
						if (k instanceof XdmElement)
							content.add((XdmElement) k);
					// Exactly one child element is required, and it must be the domain element
					// when one is declared: two children, or one of another name, both give
					// IllegalTypedDimensionContentError.
					if (content.size() != 1 || (domain != null && !domain.getQName().equals(content.get(0).getNodeName())))
						ok = send(pc, "xbrldie:IllegalTypedDimensionContentError",
								"the typed member of " + d.getPrefixedName() + " is not one " + (domain == null ? "element"
										: domain.getPrefixedName()) + where, fact);
				}
				// Set.add returns false for a dimension already met; a null dimension is never
				// counted.
				if (dim != null && !seen.add(dim))
					ok = send(pc, "xbrldie:RepeatedDimensionInInstanceError", "dimension " + dim + " repeated" + where, fact);
			}
		}
		// The verdict is cached even when false, so the errors above are sent once per context.
		checkedContexts.put(ctx, ok);
		return ok;
	}

	/**
	 * Asks the DTS once per dimension, null answers included, until the next compile clears the
	 * cache.
	 */
	private QName defaultMember(QName dimension) {
		if (!defaults.containsKey(dimension))
			defaults.put(dimension, dts.getDefaultDimensionMember(dimension));
		return defaults.get(dimension);
	}

	/** Sends an error; returns false (the value of a failed check). */
	private boolean send(ProcessContext pc, String code, String text, Fact fact) {
		// With no context the error is dropped, but the check still fails.
		if (pc != null)
			pc.sendMessage(new XbrlMessage(code, text, MsgLevel.Error, fact));
		return false;
	}

	private void dtsError(String code, String text) {
		// Sends only while procesDTS runs; the code-plus-text key keeps, for example, the same
		// cycle found from two primary items to one message.
		if (reportTo != null && reported.add(code + " " + text))
			send(reportTo, code, text, null);
	}

	// ---- taxonomy constraints ----

	private void checkConcepts() {
		// The xbrldt schema itself is skipped; its own declarations are not checked.
		for (XmlSchema s : dts.getSchemas()) {
			if (XbrlConstants.Xbrldt.equals(s.getTargetNamespace()))
				continue;
			for (XmlSchemaElement e : s.getElements().values()) {
				if (!(e instanceof XbrlConcept))
					continue;
				XbrlConcept c = (XbrlConcept) e;
				if (c.isHypercube() && !c.isAbstract())
					dtsError("xbrldte:HypercubeElementIsNotAbstractError", "hypercube " + c.getPrefixedName() + " is not abstract");
				if (c.isDimension() && !c.isAbstract())
					dtsError("xbrldte:DimensionElementIsNotAbstractError", "dimension " + c.getPrefixedName() + " is not abstract");
				// A typedDomainRef on a non-dimension is TypedDimensionError; on a dimension it
				// must resolve to an element declaration.
				if (c.getTypedDomainRef() != null) {
					if (!c.isDimension())
						dtsError("xbrldte:TypedDimensionError", c.getPrefixedName() + " has a typedDomainRef but is no dimension");
					else if (c.getTypedDomainDeclaration() == null)
						dtsError("xbrldte:TypedDomainRefError", "typedDomainRef " + c.getTypedDomainRef() + " of "
								+ c.getPrefixedName() + " does not point at an element declaration");
				}
			}
		}
	}

	/**
	 * Items that are neither hypercubes nor dimensions; null, tuples and the two dimensional kinds
	 * fail.
	 */
	private static boolean isPlainItem(XbrlConcept c) {
		return c != null && c.isItem() && !c.isHypercube() && !c.isDimension();
	}

	private static String name(XbrlConcept c) {
		return c == null ? "(no concept)" : c.getPrefixedName();
	}

	/**
	 * Each relationship is checked only against the rules of its own arcrole; a targetRole is
	 * checked for every dimensional arcrole.
	 */
	private void checkRelationships() {
		// Gathered across all roles, so two defaults for one dimension in different networks are
		// still caught.
		Map<XbrlConcept, Set<XbrlConcept>> defaultsByDimension = new LinkedHashMap<>();
		for (RelationshipSet rs : dts.getDefinitionRelationships()) {
			for (Relationship r : rs.getRelationships()) {
				String arcrole = r.arcrole();
				// Relationships for which isOptional is false are skipped, as are those with a
				// non-dimensional arcrole.
				if (!r.isOptional() || !XdtConstants.getXdtArcroles().contains(arcrole))
					continue;
				XbrlConcept from = r.fromConcept(), to = r.toConcept();
				String at = " (" + r + ", role " + rs.getRoleURI() + ")";
				// An arc of another type counts as having no contextElement below.
				DefinitionArc arc = r.arc() instanceof DefinitionArc ? (DefinitionArc) r.arc() : null;
				if (arc != null && arc.getTargetRole() != null && !isRoleResolved(r, arc.getTargetRole()))
					dtsError("xbrldte:TargetRoleNotResolvedError", "targetRole " + arc.getTargetRole() + " has no roleRef" + at);
				if (XdtConstants.isHasHypercube(arcrole)) {
					if (!isPlainItem(from))
						dtsError("xbrldte:HasHypercubeSourceError", name(from) + " is no primary item" + at);
					if (to == null || !to.isHypercube())
						dtsError("xbrldte:HasHypercubeTargetError", name(to) + " is no hypercube" + at);
					if (arc == null || arc.getContextElement() == ContextElementType.None)
						dtsError("xbrldte:HasHypercubeMissingContextElementAttributeError", "no xbrldt:contextElement" + at);
				} else if (XbrlConstants.HypercubeDimension.equals(arcrole)) {
					if (from == null || !from.isHypercube())
						dtsError("xbrldte:HypercubeDimensionSourceError", name(from) + " is no hypercube" + at);
					if (to == null || !to.isDimension())
						dtsError("xbrldte:HypercubeDimensionTargetError", name(to) + " is no dimension" + at);
				} else if (XbrlConstants.DimensionDomain.equals(arcrole)) {
					// A typed source gives TypedDimensionError in place of the source error, so
					// one arc never gets both.
					if (from != null && from.isTypedDimension())
						dtsError("xbrldte:TypedDimensionError", "typed dimension " + name(from) + " has a domain" + at);
					else if (from == null || !from.isExplicitDimension())
						dtsError("xbrldte:DimensionDomainSourceError", name(from) + " is no explicit dimension" + at);
					if (!isPlainItem(to))
						dtsError("xbrldte:DimensionDomainTargetError", name(to) + " cannot be a domain" + at);
				} else if (XbrlConstants.DomainMember.equals(arcrole)) {
					if (!isPlainItem(from))
						dtsError("xbrldte:DomainMemberSourceError", name(from) + " cannot be a domain or member" + at);
					if (!isPlainItem(to))
						dtsError("xbrldte:DomainMemberTargetError", name(to) + " cannot be a member" + at);
				} else if (XbrlConstants.DimensionDefault.equals(arcrole)) {
					if (from != null && from.isTypedDimension())
						dtsError("xbrldte:TypedDimensionError", "typed dimension " + name(from) + " has a default" + at);
					else if (from == null || !from.isExplicitDimension())
						dtsError("xbrldte:DimensionDefaultSourceError", name(from) + " is no explicit dimension" + at);
					if (!isPlainItem(to))
						dtsError("xbrldte:DimensionDefaultTargetError", name(to) + " cannot be a default member" + at);
					// Collected even when the source or target failed the checks above, as long as
					// both resolve.
					if (from != null && to != null)
						defaultsByDimension.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
				}
			}
		}
		// More than one distinct target is an error: a dimension D with defaults A and B gives one
		// TooManyDefaultMembersError listing both.
		for (Map.Entry<XbrlConcept, Set<XbrlConcept>> e : defaultsByDimension.entrySet())
			if (e.getValue().size() > 1)
				dtsError("xbrldte:TooManyDefaultMembersError", "dimension " + name(e.getKey()) + " has the defaults " + e.getValue());
	}

	/** A targetRole is resolved when it is the standard link role or the linkbase of the arc has a roleRef to it. */
	private static boolean isRoleResolved(Relationship r, String role) {
		if (XbrlConstants.LinkRoleDefault.equals(role))
			return true;
		ExtendedLink link = r.getOwnerExtended();
		Linkbase lb = link == null ? null : link.getOwnerLinkbase();
		// When the arc's linkbase cannot be found, the role counts as resolved.
		return lb == null || lb.getRoleRef(role) != null;
	}

	// ---- compiling ----

	private RelationshipSet definitions(String role) {
		return dts.getRelationshipSet(QNameConstants.definitionLink, role);
	}

	private List<Relationship> children(String role, XbrlConcept from, String arcrole) {
		RelationshipSet set = definitions(role);
		if (set == null || from == null)
			return Collections.emptyList();
		// The effective children are filtered in place to the arcrole asked for, dropping
		// relationships whose target does not resolve to a concept.
		List<Relationship> list = set.getEffectiveChildren(from);
		list.removeIf(r -> !arcrole.equals(r.arcrole()) || r.toConcept() == null);
		return list;
	}

	/** The role the relationships that follow one are in: its targetRole, else its own. */
	private static String nextRole(Relationship r, String role) {
		String t = r.arc() instanceof DefinitionArc ? ((DefinitionArc) r.arc()).getTargetRole() : null;
		// A blank or missing targetRole keeps the current role; a set one is trimmed, so " R "
		// continues in role "R".
		return t == null || t.trim().isEmpty() ? role : t.trim();
	}

	private static boolean isUsable(Relationship r) {
		// Arcs that are not DefinitionArcs count as usable.
		return !(r.arc() instanceof DefinitionArc) || ((DefinitionArc) r.arc()).isUsable();
	}

	private Map<String, XdtDRS> compile() {
		Map<String, XdtDRS> result = new LinkedHashMap<>();
		// Compiled hypercubes by role and key, so primary items whose has-hypercube arcs agree
		// share one cube object.
		Map<String, XdtCompiledHypercube> cubes = new HashMap<>();
		for (RelationshipSet rs : dts.getDefinitionRelationships()) {
			String role = rs.getRoleURI();
			for (Relationship r : rs.getRelationships()) {
				// A DRS exists only for roles holding at least one has-hypercube relationship.
				if (!r.isOptional() || !XdtConstants.isHasHypercube(r.arcrole()))
					continue;
				XbrlConcept primary = r.fromConcept(), hypercube = r.toConcept();
				// Arcs to an unresolved concept or a non-hypercube are left out here;
				// checkRelationships reports them.
				if (primary == null || hypercube == null || !hypercube.isHypercube())
					continue;
				XdtDRS set = result.computeIfAbsent(role, XdtDRS::new);
				// primary items of a role with the same hypercube and attributes share one compiled hypercube
				DefinitionArc arc = r.arc() instanceof DefinitionArc ? (DefinitionArc) r.arc() : null;
				// The key joins the hypercube's identity hash, the arcrole, the role its
				// dimensions are read in, and closed with contextElement.
				String key = System.identityHashCode(hypercube) + "|" + r.arcrole() + "|" + nextRole(r, role) + "|"
						+ (arc == null ? "" : arc.isClosed() + "|" + arc.getContextElement());
				XdtCompiledHypercube cube = cubes.get(role + "|" + key);
				// Identity hash codes can coincide for different concepts, so the stored cube is
				// reused only for the same hypercube; otherwise a new one replaces the entry.
				if (cube == null || cube.getConcept() != hypercube) {
					cube = compileHypercube(set, r, role);
					cubes.put(role + "|" + key, cube);
				}
				set.addDirect(primary, cube);
			}
		}
		// Inheritance starts only after every has-hypercube of every role is recorded, so each
		// primary item passes down its full direct list.
		for (XdtDRS set : result.values())
			for (Map.Entry<XdtComponent, XdtCompiledHypercube[]> e : new ArrayList<>(set.getDirectHasHyperCubes().entrySet())) {
				XbrlConcept primary = e.getKey().getConcept();
				// A primary item holds its own cubes first; append skips a cube already present,
				// so a cube reached twice is listed once.
				set.inherit(primary, e.getValue());
				Set<XbrlConcept> path = Collections.newSetFromMap(new IdentityHashMap<>());
				// Each primary item starts its walk in the DRS's role with a fresh path and
				// expansion record.
				inheritDown(set, primary, set.getRole(), e.getValue(), path, new IdentityHashMap<>());
			}
		return Collections.unmodifiableMap(result);
	}

	/** The domain-member descendants of a primary item inherit its hypercubes. */
	private void inheritDown(XdtDRS set, XbrlConcept parent, String role, XdtCompiledHypercube[] cubes,
			Set<XbrlConcept> path, Map<XbrlConcept, Set<String>> expanded) {
		// Each concept is expanded once per role in one walk: reaching member M in role R by two
		// paths walks M's children only the first time.
		if (!expanded.computeIfAbsent(parent, k -> new HashSet<>()).add(role))
			return;
		path.add(parent);
		for (Relationship r : children(role, parent, XbrlConstants.DomainMember)) {
			XbrlConcept child = r.toConcept();
			// The edge is recorded even when it closes a cycle.
			set.component(parent).addChild(set.component(child), true);
			// A child already on the current path closes a directed cycle; it is reported and not
			// descended into.
			if (path.contains(child)) {
				dtsError("xbrldte:DRSDirectedCycleError", "directed cycle at " + name(child) + " in " + role);
				continue;
			}
			// The child gets every cube of the starting primary item, in addition to any it has
			// already.
			set.inherit(child, cubes);
			// The child's own children are read in the targetRole of this arc, when it has one.
			inheritDown(set, child, nextRole(r, role), cubes, path, expanded);
		}
		// Removed on the way back so a sibling branch reaching the same concept is not taken for a
		// cycle.
		path.remove(parent);
	}

	private XdtCompiledHypercube compileHypercube(XdtDRS set, Relationship hasHypercube, String role) {
		DefinitionArc arc = hasHypercube.arc() instanceof DefinitionArc ? (DefinitionArc) hasHypercube.arc() : null;
		XbrlConcept hc = hasHypercube.toConcept();
		// Without a DefinitionArc, closed is false and contextElement is None.
		XdtCompiledHypercube cube = new XdtCompiledHypercube(hc, XbrlConstants.All.equals(hasHypercube.arcrole()),
				arc != null && arc.isClosed(), arc == null ? ContextElementType.None : arc.getContextElement());
		// Hypercube-dimension relationships are read in the has-hypercube arc's targetRole, or
		// else in its own role.
		String hdRole = nextRole(hasHypercube, role);
		for (Relationship hd : children(hdRole, hc, XbrlConstants.HypercubeDimension)) {
			XbrlConcept d = hd.toConcept();
			// Non-dimension targets are skipped, and a dimension met twice keeps its first entry.
			if (!d.isDimension() || cube.containsDimension(d.getQName()))
				continue;
			// Only explicit dimensions get a default member; a typed one gets null and no domain.
			XdtDimension dim = new XdtDimension(d, d.isExplicitDimension() ? defaultMember(d.getQName()) : null);
			cube.addDimension(dim);
			set.component(hc).addChild(set.component(d), false);
			if (!d.isExplicitDimension())
				continue;
			String ddRole = nextRole(hd, hdRole);
			for (Relationship dd : children(ddRole, d, XbrlConstants.DimensionDomain)) {
				// The domain itself is a member; an unusable dimension-domain arc bars it as a
				// value, while members reached under it follow their own arcs.
				XdtCompiledMember domain = dim.member(dd.toConcept());
				if (!isUsable(dd))
					domain.setUnusable();
				dim.addDomain(domain);
				set.component(d).addChild(set.component(domain.getConcept()), false);
				// The path starts with the dimension, so a domain-member arc leading back to it
				// counts as a cycle.
				Set<XbrlConcept> path = Collections.newSetFromMap(new IdentityHashMap<>());
				path.add(d);
				walkMembers(set, dim, domain, nextRole(dd, ddRole), path, new IdentityHashMap<>());
			}
		}
		return cube;
	}

	/** The domain-member descendants of a member of a dimension, with targetRole followed. */
	private void walkMembers(XdtDRS set, XdtDimension dim, XdtCompiledMember parent, String role, Set<XbrlConcept> path,
			Map<XbrlConcept, Set<String>> expanded) {
		XbrlConcept parentConcept = parent.getConcept();
		// Same once-per-role expansion rule as inheritDown, which also ends walks around cycles.
		if (!expanded.computeIfAbsent(parentConcept, k -> new HashSet<>()).add(role))
			return;
		path.add(parentConcept);
		for (Relationship r : children(role, parentConcept, XbrlConstants.DomainMember)) {
			XbrlConcept c = r.toConcept();
			// member() returns the entry made on an earlier path, so one unusable arc to a concept
			// bars it for the whole dimension; usable arcs never clear that.
			XdtCompiledMember m = dim.member(c);
			if (!isUsable(r))
				m.setUnusable();
			parent.addChild(m, true);
			set.component(parentConcept).addChild(set.component(c), true);
			// The cycle is reported after the member and edge are recorded, and the walk does not
			// descend.
			if (path.contains(c)) {
				dtsError("xbrldte:DRSDirectedCycleError", "directed cycle at " + name(c) + " in the domain of "
						+ dim.getConcept().getPrefixedName() + " (" + role + ")");
				continue;
			}
			walkMembers(set, dim, m, nextRole(r, role), path, expanded);
		}
		// Off the path again so another domain branch may reach this member without a false cycle.
		path.remove(parentConcept);
	}
}
