package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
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
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.filing.CasProcessor;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;

//财政部准则
public class CasCleaner extends Cleaner {
	/**
	 * Wraps a Context so that hash lookups group contexts by XDT equality instead of identity; the
	 * hash is computed once at construction, so the wrapped context must not change while the key
	 * sits in a map.
	 */
	private static class ContextKey {

		public ContextKey(Context context) {
			this.context = context;
			this.hash = context.computeHashCode();
		}

		private int hash;
		private Context context;

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey key = obj instanceof ContextKey ? (ContextKey) obj
					: null;
			if (key == null)
				return false;
			// Same instance short-circuits the XDT comparison, which is the costlier path.
			if (key.context == this.context)
				return true;
			return this.context.XdtEqual(key.context);
		}
	}

	static class ConceptLink {

		XbrlConcept toConcept;
		RelationshipSet relationshipSet;
		RelationshipSet secondRelationshipSet;
		XbrlConcept fromConcept;
		Relationship firstRelationship;
		Relationship secondRelationship;
		ExtendedLinkSummary summary;

		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		/**
		 * Hashes on the target concept only, while equals also needs the same source concept, so
		 * links into one concept share a bucket and differ by their source.
		 */
		@Override
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConceptLink) {
				ConceptLink p = (ConceptLink) obj;
				if (p.fromConcept == this.fromConcept
						&& p.toConcept == this.toConcept)
					return true;
			}
			return false;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept,
				RelationshipSet rs) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.relationshipSet = rs;
		}
	}

	private static class ConceptInfo {

		ConceptInfo(XbrlConcept concept) {
			this.concept = concept;
		}

		final XbrlConcept concept;
		Set<Object> objects = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();
	}

	private String activeNamespace;
	protected String cas_NamespaceURI;
	protected String cas_EntrySchemaLocation;
	protected String cas_NamespaceURI_Part;
	private List<XbrlConcept> concepts;
	
	private static final Cleaner.RoleURIComparator emptyCache = new Cleaner.RoleURIComparator();

	private CleaningState cache;
	
	private static final BigDecimal[] decimalScales = { BigDecimalConstants
			.valueOf("1"), BigDecimalConstants.valueOf("0.1"),
			BigDecimalConstants.valueOf("0.01"),
			BigDecimalConstants.valueOf("0.001"),
			BigDecimalConstants.valueOf("0.0001"),
			BigDecimalConstants.valueOf("0.00001"), };

	/**
	 * Null inputs are stored as empty strings so hashCode and equals never meet a null field; each
	 * setter clears the cached hash so it is recomputed on next use.
	 */
	static class StringPair {
		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String value) {
			this.localName = value != null ? value : "";
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String value) {
			this.first = value != null ? value : "";
			hash = 0;
		}

		int hash;
		private String first;

		private String localName;

		@Override
		public int hashCode() {
			// A computed hash of zero is indistinguishable from "not computed" and is recomputed
			// each call; the result stays correct either way.
			if (hash == 0)
				hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StringPair) {
				StringPair other = (StringPair) obj;
				if (this.first.equals(other.first)
						&& this.localName.equals(other.localName))
					return true;
				return false;
			}
			return false;
		}

	}

	static class LinkbaseInfo {
		private String baseURI;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;
		public boolean changed;
	}

	static final BigDecimal TENTH = new BigDecimal("0.1");
	private Map<ContextKey, List<Context>> contextsByKey;

	/**
	 * Identity of a fact for duplicate detection: the same concept, parent element, unit and
	 * context objects, all compared by reference.
	 */
	static class FactKey {
		public static FactKey fromFact(Fact fact, Context cx) {
			FactKey m = new FactKey();
			m.concept = fact.getConcept();
			m.parent = fact.getParent();
			m.unit = fact.getUnit();
			m.context = cx;
			return m;
		}

		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FactKey) {
				FactKey k = (FactKey) obj;
				if (obj.hashCode() == k.hashCode()) {
					if (k.context == context && k.unit == unit
							&& k.concept == concept && k.parent == parent)
						return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Context and unit may be null and then count as 0; parent and concept must be
			// non-null or hashing throws.
			if (hash == 0) {
				hash = (context != null ? context.hashCode() : 0)
						+ (unit == null ? 0 : unit.hashCode()) * 10
						+ parent.hashCode() * 1000 + concept.hashCode() * 10000;
			}
			return hash;
		}
	}

	private HashSet<QName> qnameSet;
	private Map<QName, List<QName>> childQNames;
	private Map<QName, List<QName>> dimensionMembers;
	private Map<QName, List<Fact>> factsByConcept;
	public static final String obsavex_URI = "http://report.obsavex.net/xbrl";

	private static class RoleUriComparator implements Comparator {
		public int compareRoleURIs(RelationshipSet pset,
				RelationshipSet pother) {
			return pset.getRoleURI().compareTo(pother.getRoleURI());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return this.compareRoleURIs((RelationshipSet) o1,
					(RelationshipSet) o2);
		}
	}

	public static final QName customDecimalsQName = IQName.get(obsavex_URI,
			"dec");
	private Set<Object> visitedObjects;
	private HashSet<QName> dimensionQNames;
	private Map<QName, XbrlConcept> conceptsByQName;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> otherRelationshipSets;
	private Collection<RelationshipSet> definitionSets;
	private boolean changed;
	private XbrlConcept concept;
	private XbrlConcept currentConcept;
	private Collection<String> removedRoleURIs = new HashSet<String>();
	private TaxonomySet taxonomySet;
	private Map<QNameRelationshipKey, Boolean> keyFlags;
	private Map<ExtendedLink, String> linkRoles;
	private String[] industries;

	/**
	 * Picks Cas2015Cleaner only when the owner DTS of the instance, or the given DTS when there is
	 * no instance, contains the schema of that 2015 namespace; otherwise the plain CAS cleaner is
	 * used.
	 */
	public static CasCleaner create(XbrlInstance instance, TaxonomySet dts) {
		TaxonomySet ds = instance != null ? instance.getOwnerDTS() : dts;
		if (ds == null
				|| ds.getSchema("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas") == null)
			return new CasCleaner(instance, dts, "CAS");
		return new net.obsavex.xbrl.cleaner.Cas2015Cleaner(instance, dts);
	}
	
	@Deprecated
	public CasCleaner(XbrlInstance instance, TaxonomySet dts) {
		this(instance, dts, "CAS");
	}
	

	/**
	 * Order matters: the CAS settings and the extension namespace are set before the base taxonomy
	 * is searched, because the search reads cas_NamespaceURI_Part and cas_NamespaceURI.
	 */
	protected CasCleaner(XbrlInstance instance, TaxonomySet dts,
			String namespace) {
		super(instance, dts);
		initializeCas();
		this.initExtendNamespace();
		getEntrySchema();
		taxonomySet = dts.getBaseTaxonomySet();
		if (taxonomySet == null) {
				// With no declared base taxonomy, the industry prefixes are tried first; without
				// them, a schema in the CAS namespace family that belongs to another taxonomy set
				// is taken as the base.
				industries = CasProcessor.getIndustry(dts);
				if (industries == null || industries.length == 0) {
					for (XmlSchema xs : dts.getSchemas()) {
						String uri = xs.getTargetNamespace();
						if (uri != null
								&& uri.startsWith(this.cas_NamespaceURI_Part)
								&& xs.getXmlSchemaSet() != this.dts) {
							TaxonomySet base = xs.getXmlSchemaSet() instanceof TaxonomySet ? (TaxonomySet) xs
									.getXmlSchemaSet() : null;
							if (base != null && base.getEntryFile() != null
									&& base.getEntryFile().startsWith(
											this.cas_NamespaceURI_Part)) {
								taxonomySet = base;
								break;
							}
						}
					}
				} else {
					// Only the first industry prefix is used, and only when it maps to exactly one
					// schema; that schema's path with "_core_" replaced by "_entry_point_" is
					// loaded as the base entry point.
					String ns = dts.getNamespaceOfPrefix(industries[0]);
					if (!StringUtils.isEmpty(ns)) {
						XmlSchema[] schemas = dts.getSchemas(ns);
						if (schemas != null && schemas.length == 1) {
							String uri = schemas[0].getSourceURI();
							uri = uri.replace("_core_", "_entry_point_");
							XbrlLoader loader = XbrlLoader.create(dts);
							loader.load(uri);
							IXbrlDocument loadDoc = loader.getDocument(uri);
							if (loadDoc != null)
								taxonomySet = loader.getActiveDTS();
						}
					}
				}
		}
		// Last attempt: if the DTS still holds CAS schemas, the configured entry schema location
		// is loaded and its active DTS becomes the base.
		if (taxonomySet == null && dts.getSchemas(cas_NamespaceURI).length > 0) {
			// 再次尝试
			String uri = cas_EntrySchemaLocation;
			XbrlLoader loader = XbrlLoader.create(dts);
			loader.load(uri);
				taxonomySet = loader.getActiveDTS();
		}
	}

	/**
	 * Compares only the directory part of two locations, using forward slashes and falling back to
	 * backslashes when either has none; a location with no separator never matches.
	 */
	private boolean isSameDirectory(String doc, String xbrl) {
		if (doc == null || xbrl == null)
			return false;
		int a = doc.lastIndexOf('/');
		int b = xbrl.lastIndexOf('/');
		if (a == -1 || b == -1) {
			a = doc.lastIndexOf('\\');
			b = xbrl.lastIndexOf('\\');
			if (a == -1 || b == -1)
				return false;
		}
		// 只看路径部分
		return doc.substring(0, a).equals(xbrl.substring(0, b));
	}

	/**
	 * 清理本体修复获取当前xbrl文档扩展空间
	 *
	 */
	private void initExtendNamespace() {
		// An extension namespace that is already set is kept as it is.
		if (!StringUtils.isEmpty(extendNamespaceURI))
			return;
		if (xbrlInstance != null) {
			for (XdmNode temp = xbrlInstance.getFirstChild(); temp != null; temp = temp
					.getNextSibling()) {
				if (temp instanceof SchemaRef) {
					SchemaRef sr = (SchemaRef) temp;
					String uri = sr.getDiscoveredUri(null);
					IXbrlDocument doc = dts.getDocument(uri);
					// A schema referenced by the instance counts as the extension when it is
					// writable, or when it lies in the same directory as the instance document;
					// the first such schema wins.
					if (doc != null
							&& doc instanceof XbrlSchema
							&& (!doc.isReadOnly() || isSameDirectory(
									doc.getBaseURI(), xbrlInstance
											.getOwnerDocument().getBaseURI()))) {
						extendNamespaceURI = ((XbrlSchema) doc)
								.getTargetNamespace();
						break;
					}
				}
			}
		} else {
			// Without an instance, the DTS entry file is the extension schema only when it is
			// writable.
			IXbrlDocument doc = dts.getDocument(dts.getEntryFile());
			if (doc != null && doc instanceof XbrlSchema
					&& !doc.isReadOnly()) {
				extendNamespaceURI = ((XbrlSchema) doc)
						.getTargetNamespace();
			}
		}			 
	}

	/**
	 * 检查是否扩展或本体关系集
	 */

	private boolean findDimensionInSets(XbrlInstance instance, XbrlConcept c,
			Iterable<RelationshipSet> sets, Set<QName> results,
			Set<QName> ignoreConcepts) {
		if (c == null || sets == null)
			return false;
		// Visited concepts are reset per relationship set, so each set is walked on its own and
		// cycles inside one set still end.
		Set<XbrlConcept> visitConcepts = new HashSet<XbrlConcept>();
		for (RelationshipSet rs : sets) {
			if (findDimensionInChildren(instance, c, rs, results,
					visitConcepts, ignoreConcepts))
				return true;
			visitConcepts.clear();
		}
		return false;
	}

	/**
	 * 是否在任意一个关系集中
	 *
	 * @param concept
	 * @param sets
	 * @return
	 */
	private boolean isInAnyRelationshipSet(XbrlConcept concept,
			Collection<RelationshipSet> sets) {
		if (concept == null || sets == null || sets.isEmpty())
			return false;
		for (RelationshipSet set : sets) {
			if (set.contains(concept))
				return true;
		}
		return false;
	}

	/**
	 * 检测是否本体关系集
	 *
	 * @param instance
	 * @param c
	 * @param rs
	 * @return
	 */
	private boolean findDimensionInChildren(XbrlInstance instance,
			XbrlConcept c, RelationshipSet rs, Set<QName> results,
			Set<XbrlConcept> visitConcepts, Set<QName> ignoreConcepts) {
		Collection<Relationship> list = rs.getEffectiveChildren(c);
		if (list == null || list.isEmpty())
			return false;
		for (Relationship relationship : list) {
			XbrlConcept child = relationship.toConcept();
			if (child != null && !visitConcepts.contains(child)) {
				visitConcepts.add(child);
				QName qname = child.getQName();
				// A dimension ends the search only when it is used in this role; otherwise the
				// walk goes on to the following siblings.
				if (child.isDimension()) {
					if (isDimensionInRole(qname, child, rs)) {
						// 找到情况
						this.collectParentNames(results, rs, child);
						return true;
					}
				} else if (!ignoreConcepts.contains(qname)
						&& (child.isAbstract()
								|| (child.isHypercube() || !results
										.contains(qname)))) {
					if (findDimensionInChildren(instance, child, rs, results,
							visitConcepts, ignoreConcepts)) {
						// 向上收集
						this.collectParentNames(results, rs, child);
						return true;
					}
				} else {
					// 忽略情况
					this.collectParentNames(results, rs, child);
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Cache key pairing a concept name with one relationship set, where the set is compared by
	 * reference; a hash of 0 is recomputed each call.
	 */
	static class QNameRelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
			super();
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			if (hash == 0)
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof QNameRelationshipKey) {
				QNameRelationshipKey p = (QNameRelationshipKey) obj;
				if (p.name.equals(this.name)
						&& p.relationshipSet == this.relationshipSet)
					return true;
				return false;
			}
			return false;
		}
	}

	/**
	 * 判断纬度是否在hybercube下的定义中
	 * 
	 * @param dimension
	 * @return
	 */
	private boolean isDimensionUsedByHypercube(XbrlConcept dimension) {
		QName dimensionName = dimension.getQName();
		for (XdtDRS drs : this.dts.getAllDRS().values()) {
			if (drs.containsDimension(dimensionName)) {
				for (XbrlConcept primary : drs.getAllPrimaryItems()) {
					XdtCompiledHypercube[] cubes = drs.tryGetHypercubes(primary);
					if (cubes != null) {
						boolean found = false;
						for (XdtCompiledHypercube c : cubes) {
							if (c.containsDimension(dimensionName)) {
								found = true;
								break;
							}
						}
						if (found) {
							if (this.factsByConcept.containsKey(primary.getQName())) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isDimensionInRole(QName dimensionName,
			XbrlConcept dimension, RelationshipSet rs) {
		// Results are cached per dimension and relationship set, so repeated walks over the same
		// role do no further DRS scanning.
		QNameRelationshipKey key = new QNameRelationshipKey(dimensionName, rs);
		if (keyFlags != null) {
			Boolean flag = keyFlags.get(key);
			if (flag != null)
				return flag; // 有了保持原样
		}
		String role = rs.getRoleURI();
		// 是否定义在 drs
		for (XdtDRS drs : this.dts.getAllDRS().values()) {
			// Only DRS whose role pairs with the relationship set's role are considered.
			if (!isPairURI(role, drs.getRole()))
				continue;
			if (!drs.containsDimension(dimensionName))
				continue;
			for (XbrlConcept primary : drs.getAllPrimaryItems()) {
				XdtCompiledHypercube[] cubes = drs.tryGetHypercubes(primary);
				if (cubes == null)
					continue;
				boolean found = false;
				for (XdtCompiledHypercube c : cubes) {
					if (c.containsDimension(dimensionName)) {
						found = true;
						break;
					}
				}
				if (found) {
					if (this.factsByConcept.containsKey(primary.getQName())) {
						if (keyFlags == null) {
							keyFlags = new HashMap<>();
						}
						keyFlags.put(key, true);
						return true;
					}
				}
			}
		}

		if (keyFlags == null) {
			keyFlags = new HashMap<>();
		}
		boolean found = false;
		for (RelationshipSet rs2 : this.definitionSets) {
			if (isPairURI(role, rs2.getRoleURI())) {
				found = true;
				break;
			}
		}
		// When no definition set shares the role, calculation children are searched for a known
		// member and the outcome is cached.
		boolean tempFlag = false;
		if (!found) {
			// 不存在定义关系集，使用calculation判断是否存在member( 沿一个方向calculation
			// 查找有限的层次)
			LogWatch.error("not definitionLink for @" + role);
			tempFlag = hasReachableMember(rs, dimension, 0);
		}
		keyFlags.put(key, tempFlag);
		return false;
	}

	/**
	 * 用重载定性分析是否能够在多维度下找到member
	 *
	 * @param rs
	 * @param dimension
	 * @param eval
	 * @return
	 */
	private boolean hasReachableMember(RelationshipSet rs,
			XbrlConcept dimension, int eval) {
		// Depth is capped at 100 levels so a cyclic calculation tree cannot recurse without end.
		if (eval > 100)
			return false;
		// 查找子级
		List<Relationship> relationships = rs
				.getEffectiveChildren(dimension);
		for (Relationship child : relationships) {
			XbrlConcept c = child.toConcept();
			if (c != null) {
				// Reaching any concept whose name is in qnameSet counts as finding a member.
				if (qnameSet.contains(c.getQName()))
					return true;
				if (this.hasReachableMember(rs, c, eval + 1))
					return true;
			}
		}
		return false;
	}

	private void collectParentNames(Set<QName> results, RelationshipSet rs,
			XbrlConcept c) {
		for (Relationship parent : rs.getParents(c)) {
			XbrlConcept parentConcept = parent.fromConcept();
			if (parentConcept != null)
				results.add(parentConcept.getQName());
		}
	}

	/**
	 * 获取标准标签，中文优先，否则返回最后找到的标准标签
	 *
	 * @param c
	 * @return
	 */
	private String getPreferredLabel2(XbrlConcept c) {
		if (c != null) {
			List<Label> labels = c.getLabels(dts);
			String first = null;
			for (Label label : labels) {
				if ("http://www.xbrl.org/2003/role/label"
						.equals(label.getRole())) {
					if (label.getLang().startsWith("zh")) {
						return label.getInnerText();
					} else {
						first = label.getInnerText();
					}
				} else {
					continue;
				}
			}
			return first == null ? "" : first;
		}
		return "";
	}

	/**
	 * 处理dimensional闭合性
	 */
	private void fixClosedDefinitionArcs() {
		// Sets are rebuilt before and after so the walk sees current arcs and later steps see the
		// changed closed flags.
		rebuildRelationshipSet();
		for (RelationshipSet rs : this.dts.getDefinitionRelationships()) {
			for (Relationship r : rs.getRelationships()) {
				if (!(r.arc() instanceof DefinitionArc))
					continue;
				DefinitionArc arc = (DefinitionArc) r.arc();
				// An "all" arc that is not closed is set to closed, and its set is queued for
				// rebuilding.
				if ("http://xbrl.org/int/dim/arcrole/all".equals(r.arcrole())) {
					if (!arc.isClosed()) {
						arc.setClosed(true);
						this.pendingRelationshipSets.add(rs);
						_hasBugFixed = true;
					}
				} else if ("http://xbrl.org/int/dim/arcrole/all".equals(r.arcrole())) {
					if (arc.isClosed()) {
						arc.setClosed(false);
						this.pendingRelationshipSets.add(rs);
						_hasBugFixed = true;
					}
				} else {
					// 其它 arcrole，移除 contextElement 与 closed 属性。
					arc.removeAttributeNode(QNameConstants.contextElement);
					arc.removeAttributeNode(QNameConstants.closed);
				}
			}
		}
		rebuildRelationshipSet();
	}

	@Override
	public boolean bugFix() {
		this._targetAction = TargetAction.BugFix;
		this._hasBugFixed = false;

		try {
			this.fixZipReferences();
			this.bugFixDuplicateRoleTypeId();
			this.fixSchemaSemantics();
			this.fixLocatorNames();
			this.fixRoleRefPaths();
			this.removeDuplicateLocators();
			this.fixLocatorHttpReferences();
			this.fixNonStandardArcClosed();
			this.fixDimensionContextElement();
			this.fixContextElementAttributes();
			this.fixClosedDefinitionArcs(); // 纠正维度闭合的错误
			this.fixArcAttributes();
			this.bugFixDuplicateArc();
			this.fixDimensionClass();
			this.fixLinkbaseRefs();
			this.removeAllRedundantRelationships();
			this.fixConceptTypes();
			this.fixPresentationLinks();
			this.fixCalculationLinks();
			this.fixExternalReferences();
			this.rebuildRelationshipSet();
			this.purgeEmptyRelationshipSets();
			this.fixDefinitionLinkNames();
			this.removeEmptyDRS();
			this.removeUnusedRoleRefs();
			this.fixLongNamespaces();
			this.fixLabels();
			this.fixReferences();
			this.fixRoleTypes();
			this.fixNamespacePrefixes();
			this.fixDuplicateElements();
			// 逐个修复扩展命名空间下的元素
			{
				// Each concept in the first schema of the extension namespace is fixed on its own,
				// so one failing concept does not stop the others.
				XmlSchema[] subject = dts.getSchemas(this.extendNamespaceURI);
				if (subject != null && subject.length > 0
						&& subject[0] instanceof XbrlSchema) {
					Map<?, ?> map = ((XbrlSchema) subject[0])
							.getElements();
					if (map != null && !map.isEmpty()) {
						for (Map.Entry<?, ?> p : map.entrySet()) {
							XbrlConcept c = p.getValue() instanceof XbrlConcept ? (XbrlConcept) p
									.getValue() : null;
							if (c != null) {
								try {
									fixConcept(c);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			this.bugFixForFacts();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// True when any step recorded a change.
		return _hasBugFixed;
	}

	/**
	 * 移除重复的关系集及arc
	 *
	 * @param set
	 */
	private void removeRedundantRelationships(RelationshipSet set) {
		// For a group of equivalent relationships that are all optional, all but the last are
		// removed, so one copy survives.
		for (Object from : set.getFromTargets()) {
			for (Relationship r : set.getChildren(from)) {
				if (r.isSingle() || r.size() <= 0)
					continue;
					Relationship[] childs = r.toArray();
					boolean allOptional = true;
					for (Relationship c : childs) {
						if (!c.isOptional()) {
							allOptional = false;
							break;
						}
					}
					if (allOptional) {
						for (int i = 0, count = childs.length; i < count - 1; i++) {
							Relationship c = childs[i];
							r.remove(c);
							c.purge(null);
							set.removeRelaionship(c);
						}
					}
			}
		}
		List<Relationship> rs = set.getRelationships();
		// 清除起止元素相同的关系
		for (int i = rs.size() - 1; i > -1; i--) {
			Relationship r = rs.get(i);
            if (r.fromTarget() == r.toTarget()) {
            	set.purgeRelationship(r);
            }
		}
	}

	/**
	 * 清理所有关系集的冗余关系
	 *
	 */
	private void removeAllRedundantRelationships() {
		// Without a DTS there is nothing to clean; definition, presentation and calculation sets
		// are each cleaned in turn.
		if (dts == null)
			return;
		for (RelationshipSet rs : dts.getDefinitionRelationships()) {
			removeRedundantRelationships(rs);
		}
		for (RelationshipSet rs : dts.getPresentationRelationships()) {
			removeRedundantRelationships(rs);
		}
		for (RelationshipSet rs : dts.getCalculationRelationships()) {
			removeRedundantRelationships(rs);
		}
	}

}
