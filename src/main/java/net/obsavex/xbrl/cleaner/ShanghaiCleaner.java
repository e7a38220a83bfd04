/*
 * Repairs an XBRL instance and the writable documents of its DTS, and records in _hasBugFixed
 * whether anything changed. The constructor settles the extension namespace and picks a taxonomy
 * set reached from a schema under the MOF taxonomy prefix. bugFix then runs a fixed sequence of
 * repair steps over facts, contexts, linkbases, arcs and role declarations. Shared state ties the
 * steps together: fixFactDecimals fills factsByConcept, isDimensionUsed reads it and memoises
 * answers in cacheFlags, and the descendant searches add parent names into pendingNames as they
 * go.
 */
package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.net.URI;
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
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.extensions.CommonExtensions;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;

public class ShanghaiCleaner extends Cleaner {
	/**
	 * Pairs two concepts linked in a relationship set; the constructor sets only the two concepts
	 * and the set, so the other set, both relationships and the summary stay null until assigned.
	 */
	static class ConceptLink {

		@Override
		public String toString() {
			return this.fromConcept + " ->" + this.toConcept;
		}
		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set) {
			super();
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}
		XbrlConcept toConcept;
		RelationshipSet set;
		RelationshipSet otherSet;
		XbrlConcept fromConcept;
		Relationship firstRelationship;
		Relationship reverseRelationship;
		ExtendedLinkSummary summary;

	}

	/**
	 * Per-concept scratch state for a traversal; only concept is fixed, while the visited set,
	 * counter and the two ancestor/child set pairs start empty and are filled during a walk.
	 */
	private static class ConceptInfo {
		ConceptInfo(XbrlConcept c) {
			concept = c;
		}

		final XbrlConcept concept;
		Set<Object> visited = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> ancestors = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		Set<XbrlConcept> ancestors2 = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children2 = new HashSet<XbrlConcept>();

	}

	private Collection<RelationshipSet> cachedRelationshipSets = null;

	private String currentRole;
	/**
	 * One comparator instance is held statically and shared by every cleaner.
	 */
	private static final Cleaner.RoleURIComparator sharedHelper = new Cleaner.RoleURIComparator();

	private DocumentPair documentPair;

	/**
	 * Holds two linkbase documents so that one summary map can cover the extended links of both.
	 */
	class DocumentPair {
		XbrlDocument firstDocument = null;
		XbrlDocument secondDocument = null;
		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		/**
		 * True when either document is missing; buildSummaries reads the root element of both
		 * documents, so it needs this to be false.
		 */
		public boolean isIncomplete() {
			return firstDocument == null || secondDocument == null;
		}

		private void collectSummaries(XbrlDocument xbrlDocument,
				Map<ExtendedLink, ExtendedLinkSummary> summaries) {
			// Only direct children of the root element are scanned, so nested elements are never
			// summarised; each summary is built against the outer cleaner's dts.
			XdmNode node = xbrlDocument.getDocumentElement().getFirstChild();
			while (node != null) {
				if (node instanceof ExtendedLink) {
					ExtendedLink link = (ExtendedLink) node;
					ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);
					summaries.put(link, summary);
				}
				node = node.getNextSibling();
			}

		}

		/**
		 * Replaces any earlier map on each call, and links from the second document go into the
		 * same map after those of the first.
		 */
		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
			summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
			collectSummaries(firstDocument, summaries);
			collectSummaries(secondDocument, summaries);
			return summaries;
		}
	}

	static class LinkbaseEntry {
		private String href;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;

		public boolean loaded;
	}

	/**
	 * Fixed decimal value 0.1, built from a string so that the BigDecimal holds exactly one digit
	 * after the point.
	 */
	static final BigDecimal TENTH = new BigDecimal("0.1");
	/**
	 * Names marked for handling; the descendant searches add the parents of every concept they
	 * reach into this set.
	 */
	private HashSet<QName> pendingNames;
	private Map<QName, List<QName>> alternatives;
	private Map<QName, List<QName>> dimensionDefaults;
	/**
	 * Facts of the instance grouped by concept name, assigned in fixFactDecimals; isDimensionUsed
	 * treats a key present here as a primary item that has facts.
	 */
	private Map<QName, List<Fact>> factsByConcept;

	/**
	 * QName "dec" in the report namespace.
	 */
	public static final QName customDecimalsQName = IQName
			.get("http://report.obsavex.net/xbrl", "dec");

	private Set<Object> seenObjects;

	private HashSet<QName> dimensionNames;

	private Map<QName, XbrlConcept> conceptsByName;

	private Collection<RelationshipSet> presentationSets;

	private Collection<RelationshipSet> calculationRelationships;

	private Collection<RelationshipSet> definitionSets;

	private Collection<RelationshipSet> genericLinkSets;

	private boolean hasChanges;

	private XbrlConcept currentConcept;

	private TaxonomySet taxonomySet;

	/**
	 * Memo for isDimensionUsed keyed by dimension name and relationship set, created lazily on the
	 * first store.
	 */
	private Map<RelationshipKey, Boolean> cacheFlags;


	/**
	 * 补丁类
	 */
	public ShanghaiCleaner(XbrlInstance instance, TaxonomySet dts) {
		// The superclass constructor runs first because it supplies xbrlInstance, dts and
		// extendNamespaceURI, which initNamespaceUri reads.
		super(instance, dts);
		initNamespaceUri();
		getEntrySchema();
		// Starts from the base taxonomy set; the loop below may replace it.
		this.taxonomySet = dts.getBaseTaxonomySet();

		// Picks the first taxonomy set reached through a schema under the MOF namespace that is
		// not this DTS and whose entry file is also under that prefix; taxonomySet stays the base
		// taxonomy set (null if there is none) if none qualifies.
		for (XmlSchema schema : dts.getSchemas()) {
			String tns = schema.getTargetNamespace();
			if (tns != null && tns.startsWith("http://xbrl.mof.gov.cn/taxonomy/")) {
				// Schemas whose schema set is this DTS itself are compared by identity and
				// skipped.
				if (schema.getXmlSchemaSet() == this.dts) {
					continue;
				}
				TaxonomySet another = (schema.getXmlSchemaSet() instanceof TaxonomySet)
						? (TaxonomySet) schema.getXmlSchemaSet()
						: null;
				// 同一分类域名的发版
				if (another != null && another.getEntryFile() != null && another.getEntryFile()
						.startsWith("http://xbrl.mof.gov.cn/taxonomy/")) {
					this.taxonomySet = another;
					break;
				}
			}
		}

	}
	
	/**
	 * Compares the text before the last separator of each URI; for example "a/b/x.xsd" and
	 * "a/b/y.xml" both give "a/b", so the result is true. Backslashes are tried only when either
	 * URI has no '/', and then both need one, so a URI with '/' beside one with only '\' gives
	 * false. A null argument also gives false.
	 */
	private boolean isSameDirectory(String uri1, String uri2) {
		if (uri1 == null || uri2 == null) {
			return false;
		}

		int ix = uri1.lastIndexOf('/');
		int ix2 = uri2.lastIndexOf('/');

		if (ix == -1 || ix2 == -1) {
			// 尝试反斜杠分隔符
			ix = uri1.lastIndexOf('\\');
			ix2 = uri2.lastIndexOf('\\');
			if (ix == -1 || ix2 == -1) {
				return false;
			}
		}

		return uri1.substring(0, ix).equals(uri2.substring(0, ix2));
	}

	/**
	 * 尝试获得扩展的命名空间
	 */
	private void initNamespaceUri() {
		// An extension namespace that is already set is kept.
		if (!StringUtils.isEmpty(extendNamespaceURI)) {
			return;
		}

		// With an instance, its top-level schemaRefs are tried in document order and the first one
		// that resolves to a schema in the DTS sets the namespace.
		XdmNode firstNode = xbrlInstance;

		if (firstNode != null) {
			XdmNode node = firstNode.getFirstChild();
			while (node != null) {
				if (node instanceof SchemaRef) {
					SchemaRef ref = (SchemaRef) node;
					IXbrlDocument doc = this.dts.getDocument(ref.getDiscoveredUri(null));

					if (doc != null && doc instanceof XbrlSchema) {
						// 只读文档须与实例同目录
						if (doc.isReadOnly()) {
							if (!isSameDirectory(doc.getBaseURI(), xbrlInstance.getOwnerDocument().getBaseURI())) {
								node = node.getNextSibling();
								continue;
							}
						}

						XbrlSchema schema = (XbrlSchema) doc;
						String ns = schema.getTargetNamespace();
						this.extendNamespaceURI = ns;
						break;
					}

				}
				node = node.getNextSibling();
			}
		} else {
			// Without an instance the DTS entry file is used instead, and a read-only entry schema
			// leaves the namespace unset.
			IXbrlDocument doc = dts.getDocument(dts.getEntryFile());
			if (doc != null) {
				if (doc instanceof XbrlSchema) {
					if (doc.isReadOnly()) {
						return;
					}
					
					XbrlSchema schema = (XbrlSchema) doc;
					String ns = schema.getTargetNamespace();
					this.extendNamespaceURI = ns;
				}
			}
		}
	}

	/**
	 * 查看pending name的下方是否有pending name
	 */
	private boolean reachesTargetConcept(
					XbrlInstance instance, XbrlConcept conceptToRemove,
					Iterable<RelationshipSet> conceptsRelationshipSet,
					Set<QName> pendingNames, Set<QName> otherNames) {
		// Each relationship set is searched in turn with a fresh visited set, stopping at the
		// first set that reaches a target; a null concept or null collection gives false.
		if (conceptToRemove != null) {
			if (conceptsRelationshipSet != null) {
				Set<XbrlConcept> visited = new HashSet<XbrlConcept>();
				boolean success = false;
				for (RelationshipSet relationshipSets : conceptsRelationshipSet) {
					success |= searchDescendants(instance, conceptToRemove, relationshipSets, pendingNames,
							visited, otherNames);

					if (success) {
						break;
					}
					// Clearing lets concepts seen in one set be walked again in the next, since
					// each set has its own arcs.
					visited.clear();
				}
				return success;
			}
		}
		return false;
	}

	/**
	 * 是否有关系集包含该元素
	 */
	private boolean containedInAnySet(XbrlConcept concept, Collection<RelationshipSet> rels) {
		// Returns true at the first set containing the concept; a null concept, a null collection
		// or an empty collection gives false.
		if (concept != null && rels != null && !rels.isEmpty()) {
			for (RelationshipSet set : rels) {
				if (set.contains(concept)) {
					return true;
				}
			}
		}

		return false;
	}

	// 查找下级元素，命中时收集其上级元素名
	private boolean searchDescendants(XbrlInstance instance, XbrlConcept conceptToRemove,
			RelationshipSet conceptsRelationshipSet, Set<QName> pendingNames, Set<XbrlConcept> visit,
			Set<QName> otherPendingNames) {

		// Depth-first walk of the children; visit stops cycles and repeat visits within one set.
		// On a hit, the hit child's parents are added to pendingNames, and each level of recursion
		// then adds its own child's parents while unwinding. For example, with A→B→C and C
		// pending, a search from A adds B and then A, so names added earlier in the walk count as
		// pending for later checks.
		Collection<Relationship> rels = conceptsRelationshipSet.getChildren(conceptToRemove);
		if (rels != null) {
			if (!rels.isEmpty()) {
				for (Relationship rel : rels) {
					XbrlConcept child = rel.toConcept();
					if (child != null && !visit.contains(child)) {
						visit.add(child);

						QName childName = child.getQName();
						// A dimension child ends its branch: it is judged by isDimensionUsed and
						// never descended into.
						if (child.isDimension()) {
							boolean has = isDimensionUsed((QName) childName, child, conceptsRelationshipSet);
							
							if (has) {
								collectParentNames(pendingNames, conceptsRelationshipSet, child);
								return true;
							}

						} else {

							// Names in otherPendingNames count even on abstract or hypercube
							// concepts, while pendingNames only count on concrete non-hypercube
							// concepts.
							if (otherPendingNames.contains(childName)) {
								collectParentNames(pendingNames, conceptsRelationshipSet, child);
								return true;
							}

							if (!(child.isAbstract() || child.isHypercube())) {
								if (pendingNames.contains(childName)) {
									collectParentNames(pendingNames, conceptsRelationshipSet, child);
									return true;
								}

							}

							if (searchDescendants(instance, child, conceptsRelationshipSet, pendingNames, visit,
									otherPendingNames)) {
								collectParentNames(pendingNames, conceptsRelationshipSet, child);
								return true;
							}
						}
					}

				}

			}
		}

		return false;
	}

	/**
	 * Map key for cacheFlags: the name is compared by equals and the relationship set by identity.
	 * The hash uses the set's hashCode, which identical sets share, and it is cached once it is
	 * non-zero.
	 */
	static class RelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int cachedHash;
		
		public RelationshipKey(QName name, RelationshipSet rSet) {
			super();
			this.name = name;
			this.relationshipSet = rSet;
		}

		@Override
		public int hashCode() {
			if (this.cachedHash == 0) {
				this.cachedHash = this.name.hashCode() * 31 + this.relationshipSet.hashCode();
			}
			return this.cachedHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (obj instanceof RelationshipKey) {
				RelationshipKey other = (RelationshipKey) obj;
				if (other.name.equals(this.name) && other.relationshipSet == this.relationshipSet) {
					return true;
				}
			}
			
			return false;
		}

	}

	/**
	 * 给一个维度元素检查是否可用
	 * 
	 * @param dimName
	 * @param dimension
	 * @param rSet
	 * @return
	 */
	private boolean isDimensionUsed(QName dimName, XbrlConcept dimension, RelationshipSet rSet) {
		// 查看allPrimaryItems中是否有主元素的超立方体包含本维度
		RelationshipKey key = new RelationshipKey(dimName, rSet);

		// A cached answer for the same dimension and relationship set is returned without
		// recomputing.
		if (this.cacheFlags != null) {
			Boolean has = this.cacheFlags.get(key);
			if (has != null) {
				return has;
			}
		}

		final String role = rSet.getRoleURI();
		// Only DRSs whose role pairs with the set's role and that contain the dimension are
		// examined.
		for (XdtDRS set : this.dts.getAllDRS().values()) {
			if (!isPairURI(role, set.getRole())) {
				continue;
			}
			if (!set.containsDimension(dimName)) {
				continue;
			}

			// 检查primaryItems这个集合
			for (XbrlConcept primaryItem : set.getAllPrimaryItems()) {
				// A primary item counts only when one of its compiled hypercubes contains the
				// dimension and the instance holds facts for that item; the first such item makes
				// the answer true and caches it.
				XdtCompiledHypercube[] hyps = set.tryGetHypercubes(primaryItem);
				if (hyps != null) {
					// 超立方体是否包含本维度
					boolean has = false;
					for (XdtCompiledHypercube cube : hyps) {
						// The assignment keeps the result of containsDimension in has and leaves
						// the loop on the first cube that contains the dimension.
						if (has = cube.containsDimension(dimName)) {
							break;
						}
					}
					if (!has) {
						continue;
					}

					QName primaryItemName = primaryItem.getQName();
					// 主元素有Fact
					if (this.factsByConcept.containsKey(primaryItemName)) {
						if (this.cacheFlags == null)
							this.cacheFlags = new HashMap<RelationshipKey, Boolean>();
						this.cacheFlags.put(key, true);
						return true;
					}
				}
			}
		}

		// With no matching DRS fact, the pending flag from the definition-link check is cached
		// and returned, so later cache hits give the same answer as this first call.
		if (this.cacheFlags == null) {
			this.cacheFlags = new HashMap<RelationshipKey, Boolean>();
		}
		
		// found is true when any definition set's role pairs with this role.
		boolean found = false;
		for (RelationshipSet set : this.definitionSets) {
			String definitionRole = set.getRoleURI();
			if (isPairURI(role, definitionRole)) {
				found = true;
				break;
			}
		}
		
		// When a paired definition set exists the answer is false. Only when none exists does it
		// depend on whether some descendant of the dimension in rSet is a pending name.
		boolean pending = false;
		if (!found) {
			LogWatch.error("not definitionLink for @" + role);
			boolean has = hasTargetDescendant(rSet, dimension, 0);
			
			pending = has;
		}
		
		this.cacheFlags.put(key, pending);
		return pending;
	}

	/**
	 * Depth-first search for a child whose name is pending. There is no visited set, so shared
	 * subtrees are walked again, and only the depth limit ends a cycle: a call at level 101
	 * returns false at once.
	 */
	private boolean hasTargetDescendant(RelationshipSet rSet, XbrlConcept concept, final int level) {
		if (level > 100) {
			return false;
		}
		Collection<Relationship> rs = rSet.getChildren(concept);
		for (Relationship r : rs) {
			XbrlConcept child = r.toConcept();
			if (child == null) {
				continue;
			}

			if (pendingNames.contains(child.getQName())) {
				return true;
			}

			if (hasTargetDescendant(rSet, child, level + 1)) {
				return true;
			}
		}

		return false;
	}

	private void collectParentNames(Set<QName> pendingNames, RelationshipSet conceptsRelationshipSet,
			XbrlConcept conceptToRemove) {
		// Adds the source concept name of every parent relationship, skipping relationships whose
		// source does not resolve to a concept.
		Collection<Relationship> rels = conceptsRelationshipSet.getParents(conceptToRemove);
		for (Relationship relationshipsRation : rels) {
			XbrlConcept concept = relationshipsRation.fromConcept();
			if (concept == null) {
				continue;
			}

			pendingNames.add(concept.getQName());
		}
	}

	private void fixClosedDimensions() {
		// The first rebuild makes the definition sets match the current arcs, and the final
		// rebuild applies the arc changes made here.
		this.rebuildRelationshipSet();
		for (RelationshipSet set : this.dts.getDefinitionRelationships()) {

			for (Relationship rel : set.getRelationships()) {

				// Arcs that are not definition arcs are left untouched.
				if (!(rel.arc() instanceof DefinitionArc)) {
					continue;
				}

				DefinitionArc arc = (DefinitionArc) rel.arc();
				// The first branch closes every "all" arc and the second opens every "notAll" arc;
				// both keep their dimension attributes.
				if ("http://xbrl.org/int/dim/arcrole/all".equals(rel.arcrole())) {
						if (!arc.isClosed()) {
							arc.setClosed(true);
							this.pendingRelationshipSets.add(set);
							_hasBugFixed = true;
						}
					continue;
				}

				if ("http://xbrl.org/int/dim/arcrole/notAll".equals(rel.arcrole())) {
					if (arc.isClosed()) {
						arc.setClosed(false);
						this.pendingRelationshipSets.add(set);
						_hasBugFixed = true;
					}
					continue;
				}

				// 清除其他弧上的维度属性
				arc.removeAttributeNode(QNameConstants.contextElement);
				arc.removeAttributeNode(QNameConstants.closed);
			}
		}
		this.rebuildRelationshipSet();
	}

	@Override
	public boolean bugFix() {

		// The flag is reset so that the result reports only what this run changed.
		this._targetAction = TargetAction.BugFix;
		_hasBugFixed = false;

		try {
			// The steps run in this order inside one try block, so an exception in any step skips
			// every step after it and is only printed. fixFactDecimals also fills factsByConcept
			// here.
			this.remapFactNamespaces();
			this.fixFactDecimals();
			this.removeLocRelationships();
			this.fixDuplicateLocators();
			this.fixArcMissingEnds();

			this.addMissingDefinitions();

			this.fixClosedDimensions();
			
			this.fixRoleTypes();
			
			this.bugFixDuplicateArc();
			this.fixLabelRelationships();

			this.prepareCaches();

			this.removeNotFoundLinkbaseRefs();

			this.addMissingDimensionDefaults();

			// The relationship sets are rebuilt again so that the steps after this see the changes
			// made by the earlier ones.
			this.rebuildRelationshipSet();
			this.removeDuplicateRoleRefs();
			this.fixHypercubeOrder();

			this.removeDuplicateContexts();
			this.purgeDuplicateLabels();

			this.fixCalculationUsedOn();
			this.removeEmptyLinkbaseRefs3();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Runs in its own block, so it still runs when the block above failed.
			this.checkFactPeriodTypes();
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return _hasBugFixed;
	}

	private void normalizeFacts(XbrlInstance instance2) {
		// Only top-level facts are visited: tuples are normalised, and items with empty text get
		// the nil attribute set to "true" while their text is left empty.
		XdmNode node = instance2.getFirstChild();
		while (node != null) {
			if (node instanceof Fact) {
				Fact fact = (Fact) node;
				if (fact.isTuple()) {
					XbrlHelper.normalizeTuple(fact);
				} else if (fact.isItem()) {
					if (StringUtils.isEmpty(fact.getInnerText())) {
						fact.setAttribute(QNameConstants.nil, "true");
					}
				}
			}
			node = node.getNextSibling();
		}
	}

	private void removeEmptyLinkbaseRefs3() {
		// For each writable entry schema, a linkbaseRef is removed when its href does not resolve,
		// when it resolves to no document or to a FileNotFound document, or when the XbrlDocument
		// it resolves to has no root element. A found document that is neither an XbrlDocument nor
		// FileNotFound is kept.
		for (XbrlSchema schema : this.getEntrySchema()) {
			if (schema == null || schema.isReadOnly()) {
				continue;
			}

			for (LinkbaseRef ref : schema.getLinkbaseRefs()) {
				URI href = ref.getDiscoveredUri(null);
				if (href != null) {
					IXbrlDocument doc = this.dts.getDocument(href);
					if (doc == null || !(doc instanceof XbrlDocument)) {
						if (doc == null || doc.getContentType().contains(XbrlContentType.FileNotFound)) {
							LogWatch.warn("BugFix: remove empty file: " + ref.getHref());
							schema.removeLinkbaseRef(ref);
							schema.setModified(true);
						}
						continue;
					}

					XbrlDocument linkbaseDocument = (XbrlDocument) doc;

					if (linkbaseDocument.getDocumentElement() == null) {
						LogWatch.warn("BugFix: remove empty file: " + ref.getHref());
						schema.removeLinkbaseRef(ref);
						schema.setModified(true);
					}
				} else {
					LogWatch.warn("BugFix: remove empty file: " + ref.getHref());
					schema.removeLinkbaseRef(ref);
					schema.setModified(true);
				}
			}

		}
	}

	private void fixCalculationUsedOn() {
		// For each calculation set whose role has exactly one RoleType, calculationLink is added
		// to usedOn when it is missing; a role with no RoleType is skipped.
		Collection<RelationshipSet> rSets = this.dts.getRelationshipSets(QNameConstants.calculationLink);
		for (RelationshipSet rSet : rSets) {
			String role = rSet.getRoleURI();
			RoleType roleType = this.dts.getRoleTypes().getSingle(role);
			if (roleType != null) {
				if (!roleType.canUsedOn(QNameConstants.calculationLink)) {
					roleType.addUsedOn(QNameConstants.calculationLink);
					this._hasBugFixed = true;
				}
			}
		}
	}

	private void removeLocRelationships() {
		XbrlInstance ins = xbrlInstance;
		if (ins == null)
			return;
		List<RelationshipSet> rSets = ins.getRelationshipSets();
		if (rSets == null) {
			return;
		}

		for (RelationshipSet rSet : rSets) {
			List<Relationship> badRs = null;
			// Relationships whose source is a Loc rather than a fact are collected first and
			// purged after the loop, so the set is not changed while it is being iterated.
			for (Relationship r : rSet.getRelationships()) {
				if (!(r.fromTarget() instanceof Fact)) {
					if (r.fromTarget() instanceof Loc) {
						if (badRs == null) {
							badRs = new ArrayList<Relationship>();
						}

						badRs.add(r);
					}
				}
			}

			if (badRs != null) {
				this.pendingRelationshipSets.add(rSet);
				for (Relationship r : badRs) {
					rSet.purgeRelationships(r.fromTarget());
					this._hasBugFixed = true;
				}

				// A footnote that still has a parent relationship, for example one from a fact, is
				// kept; otherwise its relationship and its element are removed from the enclosing
				// extended link.
				for (Relationship r : badRs) {
					if (rSet.hasParent(r.toTarget())) {
						continue;
					}

					if (r.toTarget() instanceof Footnote) {
						Footnote f = (Footnote) r.toTarget();
						if (f.getParent() instanceof ExtendedLink) {
							ExtendedLink el = (ExtendedLink) f.getParent();
							el.getRelationships().remove(r);
							el.removeChild(f);
							this._hasBugFixed = true;
						}
					}
				}
			}
		}
	}

	private void fixFactDecimals() {
		XbrlInstance ins = xbrlInstance;
		if (ins == null)
			return;
		// Assigned here for the whole run, with every fact of the instance grouped by concept.
		this.factsByConcept = ins.getAllFacts(true);
		for (List<Fact> fs : this.factsByConcept.values()) {
			for (Fact f : fs) {
				XbrlConcept c = f.getConcept();
				if (c == null || c.isNonNumeric()) {
					continue;
				}
				// Only numeric, non-nil facts with neither a decimals value nor a precision value
				// are candidates.
				if (!(StringUtils.isEmpty(f.getDecimals())) || f.isNil() || !StringUtils.isEmpty(f.getPrecision()))
					continue;
				try {

					// An absent attribute is skipped, so only a decimals attribute that is present
					// but empty gets a value.
					if (f.getAttribute(QNameConstants.decimals) == null) {
						continue;
					}

					// decimals becomes the count of digits after the point: "123.45" has the point
					// at 3 and length 6, so 6-3-1 gives 2, while "1200" gives "0". Text containing
					// a lowercase 'e' and empty text are left alone.
					String txt = f.getInnerText().trim();
					int pos = txt.indexOf(".");
					if (txt.contains("e") || StringUtils.isEmpty(txt)) {
						// do not modify
						continue;
					}
					this._hasBugFixed=true;
					if (pos == -1) {
						f.setDecimals("0");
						continue;
					}
					f.setDecimals(Integer.toString(txt.length() - pos - 1));
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除Scenario下节点类型为7的子结点
	 */
	private void removeScenarioNodes() {
		XbrlInstance xi = this.xbrlInstance;
		if(xi == null) {
			return;
		}
		// Matching nodes are collected first and removed afterwards so that the sibling chain is
		// not changed while it is being walked; the list is cleared for each context.
		ArrayList<XdmNode> rms = new ArrayList<XdmNode>();
		for(Context cx : xi.getContexts()) {
			Scenario s = cx.getScenario();
			if(s != null) {
				rms.clear();
				for(XdmNode rm = s.getFirstChild(); rm != null; rm = rm.getNextSibling()) {
					int nt = rm.getNodeNature();
					if(nt == 7)
						rms.add(rm);
				}
				for(XdmNode rm : rms) {
					rm.getParent().removeChild(rm);
					this._hasBugFixed=true;
				}
			}
		}
	}

	private void removeDuplicateContexts() {
		XbrlInstance ins = xbrlInstance;
		if (ins == null)
			return;
		List<Context> contexts = ins.getContexts();
		Map<String, Context[]> cs = new HashMap<String, Context[]>();

		// The walk runs from the end so that removing index i never shifts contexts not yet
		// visited. A context with an empty id is removed. A context whose id matches a kept one
		// and is XdtEqual to it is removed, so for two equal contexts sharing an id the later one
		// in document order survives.
		for (int i = contexts.size() - 1; i > -1; i--) {
			Context c = contexts.get(i);
			String id = c.getId();
			if (StringUtils.isEmpty(id)) {
				// 删除
				c.getParent().removeChild(c);
				contexts.remove(i);
				this._hasBugFixed = true;
				continue;
			}
			Context[] v = cs.get(id);
			if (v != null) {
				// 查找重复
				boolean remove = false;
				for (Context context : v) {
					if (context.XdtEqual(c)) {
						fixBug("remove dup context: " + id);
						c.getParent().removeChild(c);
						contexts.remove(i);
						this._hasBugFixed = true;
						remove = true;
						break;
					}
				}
				if (remove)
					continue;
				// 添加到相同ID的Contexts
				cs.put(id, CommonExtensions.add(Context[].class, v, c));
			} else {
				cs.put(id, new Context[] { c });
			}
		}
	}

	private void removeDuplicateRoleRefs() {
		// In each writable linkbase document the first roleRef per role URI is kept and later
		// duplicates are detached from their parent; this step does not set _hasBugFixed.
		IXbrlDocument[] docs = dts.getDocuments();
		for(IXbrlDocument doc : docs) {
			if(doc.isReadOnly()) continue;
			if(!doc.getContentType().contains(XbrlContentType.Linkbase)) {
				continue;
			}
			if(doc instanceof XbrlDocument) {
				XbrlDocument x = (XbrlDocument) doc;
				if(x.getDocumentElement() instanceof Linkbase) {
					Linkbase linkbase = (Linkbase) x.getDocumentElement();
					Map<String, RoleRef> tmp = new HashMap<String, RoleRef>();
					List<RoleRef> rores = linkbase.getRoleRefs();
					for(RoleRef r : rores) {
						RoleRef pre = tmp.get(r.getRoleURI());
						if(pre != null) {
							XdmNode par = r.getParent();
							par.removeChild(r);
						}else {
							tmp.put(r.getRoleURI(), r);
						}
					}
				}
			}
		}
	}

}
