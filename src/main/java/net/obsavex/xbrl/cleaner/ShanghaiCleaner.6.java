/*
 * Cleans an XBRL taxonomy and its instance by deleting relationships and namespace declarations
 * that the instance does not need. prepareCaches must run first: it records the facts by concept,
 * the dimension and member QNames used in contexts, the maps of default members, the relationship
 * sets and the taxonomy namespace, and removeNoLineItems relies on that fact map being set.
 * cleanPhases runs the phases in order. The presentation phase rebuilds domain-member trees, and
 * the definition phase deletes hypercube subtrees whose parent carries no line items.
 * removeUnusedNamespaces starts from every declared namespace and removes each one the instance
 * still uses, then drops the declarations that are left.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlTypeCode;

public class ShanghaiCleaner extends Cleaner {

	private HashSet<QName> pendingNames;

	/**
	 * Filled only for dimensions that no instance context uses; without an instance,
	 * dimensionNames is empty, so every dimension that has a default lands here.
	 */
	private Map<QName, List<QName>> alternatives;	// 默认成员 -> 实例中未使用的维度

	/**
	 * Maps each default member to every dimension that names it as default, whether the instance
	 * uses that dimension or not.
	 */
	private Map<QName, List<QName>> dimensionDefaults;	// 维度默认注册

	private Map<QName, List<Fact>> factsByConcept;

	private Set<Object> seenObjects;

	private HashSet<QName> dimensionNames;	// 涉及到维度的QName列表

	private Map<QName, XbrlConcept> conceptsByName;

	private Collection<RelationshipSet> presentationSets;

	private Collection<RelationshipSet> calculationRelationships;

	private Collection<RelationshipSet> definitionSets;

	private XbrlConcept currentConcept;

	/**
	 * Reset to null by prepareCaches so that no flag survives from an earlier run.
	 */
	private Map<ConceptSetKey, Boolean> cacheFlags;

	/**
	 * Cache key for a concept within one relationship set; the hash is computed once and kept.
	 */
	static class ConceptSetKey {
		private QName name;

		private RelationshipSet relationshipSet;

		private int hash;

		public ConceptSetKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			// Zero marks a hash not yet computed; a real hash of zero is just recomputed each call
			// with the same result.
			if (hash == 0) {
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof ConceptSetKey) {
				ConceptSetKey other = (ConceptSetKey) o;
				// Sets are compared by reference, so two distinct sets with equal content give
				// different keys; this agrees with hashCode because one object always yields one
				// hash.
				if (other.name.equals(name) && other.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	static class ConceptLink {
		XbrlConcept toConcept;

		RelationshipSet set;

		RelationshipSet otherSet;

		XbrlConcept fromConcept;

		Relationship firstRelationship;

		Relationship reverseRelationship;

		ExtendedLinkSummary summary;

		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		/**
		 * Only the two concepts and the set are filled here; the other fields start null until
		 * callers assign them.
		 */
		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}
	}

	private static class ConceptInfo {
		final XbrlConcept concept;

		Set<Object> visited = new HashSet();

		MutableInteger counter = new MutableInteger();

		Set<XbrlConcept> ancestors = new HashSet();

		Set<XbrlConcept> children = new HashSet();

		Set<XbrlConcept> ancestors2 = new HashSet();

		Set<XbrlConcept> children2 = new HashSet();

		ConceptInfo(XbrlConcept q) {
			concept = q;
		}
	}

	private String currentRole;

	private LinkbaseDocuments linkbaseDocuments;

	private CleanOption cleanOption;

	class LinkbaseDocuments {
		XbrlDocument first = null;

		XbrlDocument second = null;

		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		public boolean isIncomplete() {
			// Incomplete unless both linkbase documents are set.
			if (first != null && second != null) {
				return false;
			}
			return true;
		}

		private void collectSummaries(XbrlDocument document, Map<ExtendedLink, ExtendedLinkSummary> map) {
			// Only direct children of the document element are scanned, so an extended link nested
			// deeper gets no summary.
			for (XdmNode child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof ExtendedLink) {
					ExtendedLink link = (ExtendedLink) child;
					map.put(link, new ExtendedLinkSummary(link, ShanghaiCleaner.this.dts));
				}
			}
		}

		/**
		 * Replaces any earlier map on each call; both documents must be non-null, since
		 * collectSummaries dereferences the document it is given.
		 */
		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
			summaries = new HashMap();
			collectSummaries(first, summaries);
			collectSummaries(second, summaries);
			return summaries;
		}
	}

	private HashSet<String> processedNames = new HashSet();

	static final BigDecimal POINT_ONE = new BigDecimal("0.1");

	private Collection<RelationshipSet> cachedRelationshipSets;

	private void prepareCaches() {
		cacheFlags = null;

		// Without an instance an empty map is used, so every fact lookup later returns null.
		factsByConcept = this.byInstance ? this.xbrlInstance.getAllFacts(true) : new HashMap();

		dimensionNames = new HashSet();
		if (this.byInstance) {
			List<Context> contexts = this.xbrlInstance.getContexts();
			for (Context context : contexts) {
				Map<QName, MemberElement[]> map = context.getDimensionContents();
				// Dimension axes and explicit member QNames go into the same set.
				this.dimensionNames.addAll(map.keySet());

				for (MemberElement[] mes : map.values()) {
					for (MemberElement mem : mes) {
						if (mem instanceof ExplicitMember) {
							QName q = ((ExplicitMember) mem).getDimensionContent();
							// Members with a null or empty QName are skipped.
							if (q != null && !q.isEmpty()) {
								this.dimensionNames.add(q);
							}
						}
					}
				}
			}
		}

		pendingNames = new HashSet();
		// pendingNames starts as every concept that has facts plus every dimension or member used
		// in a context.
		pendingNames.addAll(this.factsByConcept.keySet());
		pendingNames.addAll(this.dimensionNames);

		alternatives = new HashMap();
		dimensionDefaults = new HashMap();
		for (QName dim : (Collection<QName>) (Collection) dts.hasDefaultDimensions()) {
			for (QName dm : dts.getDimensionDefault(dim)) {
				List<QName> list = this.dimensionDefaults.get(dm);
				if (list == null) {
					list = new ArrayList(1);
					this.dimensionDefaults.put(dm, list);
				}
				list.add(dim);

				// Example: dimension D with default M always adds D to dimensionDefaults[M]; D is
				// also added to alternatives[M] only if no context uses D.
				if (!this.dimensionNames.contains(dim)) {
					list = this.alternatives.get(dm);
					if (list == null) {
						list = new ArrayList(1);
						this.alternatives.put(dm, list);
					}
					list.add(dim);
				}
			}
		}

		conceptsByName = null;

		presentationSets = this.dts.getPresentationRelationships();

		definitionSets = this.dts.getDefinitionRelationships();
		calculationRelationships = this.dts.getCalculationRelationships();

		this.seenObjects = new HashSet();
		// Each presentation set adds its targets to seenObjects, giving the union of all presented
		// targets.
		for (RelationshipSet relSet : presentationSets) {
			relSet.getAllTargets(seenObjects);
		}

		final String standardRole = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas";
		currentRole = standardRole;
		// Schemas from xbrl.org and those outside the taxonomy prefix are skipped; of the rest,
		// the standard namespace or one bound to the cas prefix is adopted, and a later schema
		// overrides an earlier one.
		for (XmlSchema schema : dts.getSchemas()) {
			String ns = schema.getTargetNamespace();
			if (StringUtils.isEmpty(ns) || ns.startsWith("http://www.xbrl.org/") || ns.startsWith("http://xbrl.org/")) {
				continue;
			}

			if (!ns.startsWith("http://xbrl.mof.gov.cn/taxonomy/")) {
				continue;
			}

			if (ns.equals(standardRole)) {
				this.currentRole = standardRole;
			} else if ("cas".equals(schema.getPrefixOfNamespace(ns))) {
				currentRole = ns;
			}
		}

		// Looks up SeparateMember in the chosen namespace; currentConcept is null if no such
		// concept exists there.
		currentConcept = this.dts.getConcept("SeparateMember", StringUtils.isEmpty(currentRole) ? standardRole : currentRole);
	}

	@Override
	public boolean clean() {
		// Delegates to the overload with false.
		return clean(false);
	}

	private void cleanPhases(boolean b, boolean showProgress) {
		final boolean cleanRelationships = false;

		if (cleanRelationships && this.xbrlInstance != null) {
			cleanLinkbaseRelationships();

			removeEmptyPresentationRoles();

			cleanDefinitions();
		}

		// The presentation cleanup runs only when showProgress is true.
		if (showProgress) {
			cleanPresentation();
		}

		if (cleanRelationships && this.xbrlInstance != null) {
			purgeLinkbaseRelationships();

			pruneLinkbases();

			pruneUnusedRoleTypes();

			purgeUnreferencedRelationships();

			removeEmptyLinkbaseRefs2();

			cleanImportedSchemas();

			removeEmptyLabelRoles();

			removeEmptyLinkbaseRefs();

			removeDimensionAxes();

			removeUnusedConcepts();

			fixHypercubeOrder();

			removeUnusedMenu();
		}
	}

	private void cleanPresentation() {
		try {
			// Sets are reloaded so that changes from earlier phases are seen.
			this.presentationSets = this.dts.getPresentationRelationships();

			boolean b = false;
			DomainMemberRebuilder dm = new DomainMemberRebuilder(this.dts, this);
			for (RelationshipSet relSet : presentationSets) {
				// The call comes before the OR, so every set is cleaned even after one has already
				// reported a change.
				if (dm.cleanRelationshipSet(relSet) || b) {
					b = true;
				}
			}

			// 有关系被删除时重新加载关系集并重建
			if (b) {
				// The old collections are stale after removals, so both kinds are reloaded before
				// rebuilding.
				this.presentationSets = this.dts.getPresentationRelationships();
				this.definitionSets = this.dts.getDefinitionRelationships();
				this.rebuildRelationshipSet();
			}

		} catch (Exception err) {
			// Failures are logged and swallowed, so a partly finished cleanup can stand.
			LogWatch.error(err);
		}
	}

	private void cleanDefinitions() {
		if (this.xbrlInstance == null) {
			return;
		}

		// Loads the facts here if prepareCaches left the map null or empty.
		if (this.factsByConcept == null || this.factsByConcept.size() == 0) {
			this.factsByConcept = this.xbrlInstance.getFacts(true);
		}

		// Presentation sets are only pruned; the purge of non-standard relationships below applies
		// to definition sets alone.
		for (RelationshipSet pr : this.dts.getPresentationRelationships()) {
			removeNoLineItems(pr);
		}

		Collection<RelationshipSet> relSets = this.dts.getDefinitionRelationships();
		Set<String> set = null;
		for (RelationshipSet relSet : relSets) {
			if (removeNoLineItems(relSet)) {
				// The role set is built once, and only when the first definition set actually
				// loses a relationship.
				if (set == null) {
					set = new HashSet();
					this.collectTargetRoles(relSets, set);
				}

				// A role that is the target of a targetRole arc, or that holds such an arc, keeps
				// its remaining relationships.
				if (!set.contains(relSet.getRoleURI())) {
					purgeNonStandardRelationships(relSet);
				}
			}
		}

		rebuildRelationshipSet();
	}

	private void collectTargetRoles(Collection<RelationshipSet> relSets, Set<String> set) {
		for (RelationshipSet relSet : relSets) {
			for (Relationship r : (List<Relationship>) relSet.getRelationships()) {
				// Example: set R1 holding an arc with targetRole R2 adds both R1 and R2; arcs with
				// an empty targetRole add nothing.
				if (r.arc() instanceof DefinitionArc) {
					String roleId = ((DefinitionArc) r.arc()).getTargetRole();
					if (!StringUtils.isEmpty(roleId)) {
						set.add(roleId);
						set.add(relSet.getRoleURI());
					}
				}
			}
		}
	}

	private void purgeNonStandardRelationships(RelationshipSet relSet) {
		boolean ok = false;
		// One relationship with a standard arcrole, or one starting at a hypercube, is enough to
		// keep the whole set untouched.
		for (Relationship r : (List<Relationship>) relSet.getRelationships()) {
			XbrlConcept fc = r.fromConcept();
			if (XbrlHelper.isStandardArcrole(r.arcrole()) || (fc != null && fc.isHypercube())) {
				ok = true;
				break;
			}
		}

		if (ok) {
			return;
		}

		// Copied first, since purging changes the set's from-targets while they are iterated.
		for (Object p : new ArrayList(relSet.getFromTargets())) {
			relSet.purgeRelationships(p);
		}
	}

	/**
	 *
	 * @param relSet
	 * @return 是否有删除关系集中的关系
	 */
	private boolean removeNoLineItems(RelationshipSet relSet) {
		int count = 0;
		ArrayList<XbrlConcept> no = null;
		ArrayList<XbrlConcept> yes = null;

		// Classifies each hypercube target; a hypercube with exactly one parent is judged by its
		// siblings under that parent, and any other is kept.
		for (Object hc2 : new ArrayList(relSet.getToTargets())) {
			if (!(hc2 instanceof XbrlConcept)) {
				continue;
			}

			XbrlConcept htc = (XbrlConcept) hc2;
			if (!htc.isHypercube()) {
				continue;
			}

			Collection<Relationship> pars = relSet.getParents(htc);

			if (pars.size() == 1) {
				Relationship rel = pars.iterator().next();
				Collection<Relationship> presChildren = relSet.getChildren(rel.fromTarget());
				boolean yesOk = false;

				boolean b82 = true;

				for (Relationship r : presChildren) {
					// The hypercube itself is not counted among its siblings.
					if (r.toTarget() == htc) {
						continue;
					}

					XbrlConcept tc = r.toConcept();
					if (tc == null) {
						continue;
					}

					// A sibling named like a line-items concept, or one with children of its own,
					// marks the hypercube as having line items.
					if (tc.getName().endsWith("LineItems") || tc.getName().endsWith("LineItem")) {
						yesOk = true;
						break;
					}

					Collection<Relationship> list3 = relSet.getChildren(tc);
					if (list3.size() > 0) {
						yesOk = true;
						break;
					}

					// 直接子元素(明细项目)有业务事实
					if (!tc.isAbstract()) {
						// set8 holds the dimensions hanging directly under this hypercube in the
						// same set.
						Set<QName> set8 = new HashSet();
						Collection<Relationship> rs = relSet.getChildren(htc);
						for (Relationship childLink : rs) {
							XbrlConcept tc2 = childLink.toConcept();
							if (tc2 == null) {
								continue;
							}

							if (tc2.isDimension()) {
								set8.add(tc2.getQName());
							}
						}

						List<Fact> list2 = this.factsByConcept.get(tc.getQName());
						if (list2 != null && list2.size() > 0) {
							for (Fact f : list2) {
								Context ctx = f.getContext();
								// Facts without dimensional context are ignored; one fact of the
								// sibling that uses any of the hypercube's dimensions blocks
								// removal.
								if (ctx != null && ctx.getDimensionContents().size() > 0) {
									boolean bCond = false;
									for (QName q3 : set8) {
										if (ctx.getDimensionContents().containsKey(q3)) {
											bCond = true;
											break;
										}
									}

									if (bCond) {
										b82 = false;
										break;
									}
								}
							}
						}
					}
				}

				// Example: parent P with children H (hypercube) and an abstract, childless A: no
				// line items and no blocking fact, so H goes to the removal list.
				if (!yesOk && b82) {
					if (no == null) {
						no = new ArrayList();
					}

					no.add(htc);
				} else {
					if (yes == null) {
						yes = new ArrayList();
					}
					yes.add(htc);
				}
				continue;
			}

			if (pars.size() != 1) {
				// 父元素不唯一时无法判定，按保留处理.
				if (yes == null) {
					yes = new ArrayList();
				}

				yes.add(htc);
				continue;
			}
		}

		if (no == null || no.size() == 0) {
			return false;
		}

		// 只要被有业务明细的超立方体引用过就不能删除.
		HashSet<Object> reachableSet = new HashSet();
		if (yes != null) {
			for (XbrlConcept c3 : yes) {
				markDescendants(relSet, c3, reachableSet);
			}
		}

		HashSet<Object> noList = new HashSet();
		for (XbrlConcept c3 : no) {
			// The subtree is collected afresh for each candidate; one read-only relationship
			// anywhere in it keeps the candidate.
			noList.clear();
			if (!isRemovable(relSet, c3, noList)) {
				continue;
			}

			// A candidate whose subtree meets any protected node is skipped entirely rather than
			// partly removed.
			if (reachableSet.size() > 0) {
				boolean bCond = false;
				for (Object o : noList) {
					if (reachableSet.contains(o)) {
						bCond = true;
						break;
					}
				}

				if (bCond) {
					continue;
				}
			}

			// Relationships are purged for every node in the candidate's subtree, including the
			// hypercube itself.
			for (Object o : noList) {
				relSet.purgeRelationships(o);
			}
			count++;
			fixBug("remove no lineItems: " + c3 + " from " + relSet.toString());

			// The changed set is queued for later processing.
			this.pendingRelationshipSets.add(relSet);
		}

		return count > 0;
	}

	private boolean isRemovable(RelationshipSet relSet, Object p, HashSet<Object> set) {
		// A node already visited counts as removable, so cycles end the recursion.
		if (set.contains(p)) {
			return true;
		}

		set.add(p);

		Collection<Relationship> list = relSet.getChildren(p);
		for (Relationship r : list) {
			// The first read-only child relationship makes the whole subtree non-removable; the
			// visited set is then left partly filled, but the caller skips that candidate.
			if (r.isReadOnly()) {
				return false;
			}

			if (!isRemovable(relSet, r.toTarget(), set)) {
				return false;
			}

		}
		return true;
	}

	private void markDescendants(RelationshipSet relSet, Object p, HashSet<Object> set) {
		// Depth-first marking; the visited check stops cycles and shared nodes from being walked
		// twice.
		if (set.contains(p)) {
			return;
		}

		set.add(p);

		Collection<Relationship> list = relSet.getChildren(p);
		for (Relationship r : list) {
			markDescendants(relSet, r.toTarget(), set);
		}
	}

	/**
	 * <p>
	 * 清除没用到的命名空间声明。
	 * </p>
	 */
	private void removeUnusedNamespaces() {
		try {
			if (this.xbrlInstance == null) {
				return;
			}

			Set<String> set = new HashSet<String>();
			// Each namespace node's trimmed text is taken as a declared URI; the set shrinks as
			// uses are found.
			for (XdmNode n = this.xbrlInstance.getFirstNS(); n != null; n = n.getNextSibling()) {
				set.add(n.getInnerText().trim());
			}
			this.removeUsedNamespaces(this.xbrlInstance, set);

			if (!set.isEmpty()) {
				List<Context> list = this.xbrlInstance.getContexts();
				for (Context c : list) {
					Map<QName, MemberElement[]> map = c.getDimensionContents();
					for (Map.Entry<QName, MemberElement[]> e : map.entrySet()) {
						set.remove(e.getKey().getNamespaceURI());
						for (MemberElement e2 : e.getValue()) {
							if (e2 instanceof ExplicitMember) {
								try {
									// A member with no readable QName is ignored, and the scan
									// goes on.
									set.remove(((ExplicitMember) e2).getDimensionContent().getNamespaceURI());
								} catch (Exception e3) {
								}
							}
						}
					}

					// The loop ends early once every declared namespace is known to be used.
					if (set.isEmpty()) {
						break;
					}
				}
			}

			if (!set.isEmpty()) {
				List<Unit> list2 = this.xbrlInstance.getUnits();
				for (Unit u : list2) {
					try {
						// Measures in both numerator and denominator count as uses; a unit that
						// fails to read is skipped.
						QName q[] = u.getNumeratorMeasures();
						for (QName q2 : q) {
							set.remove(q2.getNamespaceURI());
						}

						q = u.getDenominatorMeasures();
						for (QName q2 : q) {
							set.remove(q2.getNamespaceURI());
						}
					} catch (Exception e3) {
					}

					if (set.isEmpty()) {
						break;
					}
				}
			}

			for (String ns : set) {
				String prefix = this.xbrlInstance.getNamespacePrefix(ns);
				// A namespace with no prefix keeps its declaration; a prefixed one loses its xmlns
				// attribute, and the document is marked modified.
				if (!StringUtils.isEmpty(prefix)) {
					this.xbrlInstance.removeAttributeNode(prefix, "http://www.w3.org/2000/xmlns/");
					_hasBugFixed = true;
					this.xbrlInstance.getOwnerDocument().setModified(true);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * 从集合中移除该元素及其子元素用到的命名空间.
	 */
	private void removeUsedNamespaces(XdmElement e, Set<String> namespaces) {
		// Returns as soon as every candidate namespace has been shown to be used.
		if (namespaces.isEmpty()) {
			return;
		}

		namespaces.remove(e.getNamespaceURI());

		try {
			for (Node n : e.getAttributes()) {
				if (n instanceof XdmAttribute) {
					namespaces.remove(((XdmAttribute) n).getNamespaceURI());
				}
			}

			if (namespaces.isEmpty()) {
				return;
			}
		} catch (DataModelException e1) {
			e1.printStackTrace();
		}

		IXdmSchemaInfo si = e.getSchemaInfo();
		// An element typed as xs:QName uses the namespace of its QName value as well as its own
		// name's namespace.
		if (si != null && si.getDataType() != null && si.getDataType().getTypeCode() == XmlTypeCode.QName) {
			try {
				QName value = e.getQName();
				namespaces.remove(value.getNamespaceURI());
			} catch (EvaluationException e1) {
			}
		}

		for (XdmNode n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// 2: 元素节点
			if (n.getNodeNature() == 2) {
				// Recursion covers the whole subtree of element children.
				removeUsedNamespaces((XdmElement) n, namespaces);
			}

			if (namespaces.isEmpty()) {
				return;
			}
		}

	}

}
