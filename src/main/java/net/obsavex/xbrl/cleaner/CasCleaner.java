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
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.LabelLink;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.Locator;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.RoleTypeCollection;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.UsedOnContainer;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtCompiledMember;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import net.obsavex.xbrl.core.extensions.CommonExtensions;
import net.obsavex.xbrl.filing.CasRedefineRoleType;
import net.obsavex.xbrl.filing.RoleVersion;
import net.obsavex.xbrl.filing.conv.CasReorderRoleTypes;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;
import org.apache.commons.lang3.ArrayUtils;
import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmText;
import system.util.Pair;
import system.web.HttpUtility;
import system.xml.XmlChar;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlTypeCode;
import system.xml.schema.utils.NamespacePrefixList;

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
					IXbrlDocument doc = dts.getDocument(sr.getDiscoveredUri(null));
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
		return tempFlag;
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
	private String getStandardLabelZhFirst(XbrlConcept c) {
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
				} else if ("http://xbrl.org/int/dim/arcrole/notAll".equals(r.arcrole())) {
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
			this.fixFactNamespaces();
			this.bugFixDuplicateRoleTypeId();
			this.fixFactDecimals();
			this.fixLocators();
			this.fixArcMissingEnds();
			this.repairDefinitions();
			this.fixClosedDefinitionArcs(); // 纠正维度闭合的错误
			this.bugFixDuplicateArc();
			this.fixLabelRelationships();
			this.loadDimensionState();
			this.removeNotFoundLinkbaseRefs();
			this.removeAllRedundantRelationships();
			this.fixAxisDefaults();
			this.rebuildRelationshipSet();
			this.fixRoleRefs();
			this.fixLineItemOrder();
			this.removeDuplicateContexts();
			this.dedupLabelTargets();
			this.addCalculationUsedOn();
			this.removeEmptyLinkbaseRefs2();
			this.fixRoleTypes();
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
			this.fixFacts();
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

	private void fixIfrsNamespacePrefix(){
		if(xbrlInstance == null){
			return;
		}
		String ifrs = xbrlInstance.getNamespaceOfPrefix("ifrs");
		String ifrsFull = xbrlInstance.getNamespaceOfPrefix("ifrs-full");
		
		if(StringUtils.isEmpty(ifrsFull)){
			return;
		}
		
		// Runs only when both prefixes map to the same namespace and ifrs-full is declared. The
		// redundant xmlns:ifrs declaration is dropped, and dimension QNames in contexts are
		// rewritten from ifrs: to ifrs-full:, so that every reference still resolves after the
		// prefix disappears.
		boolean containsAllIfrsElement = StringUtils.equals(ifrs, ifrsFull);
		
		if(containsAllIfrsElement == false){
			return;
		}
		
		xbrlInstance.removeAttributeNode("xmlns:ifrs");
		
		this.xbrlInstance.getOwnerDocument().setModified(true);
		
		this._hasBugFixed = true;
		
		List<Context> contexts = this.xbrlInstance.getContexts();
		
		for(Context context : contexts){
			Collection<MemberElement[]> mms = context.getDimensionContents().values();
			for(MemberElement[] memberarray : mms){
				for(MemberElement member : memberarray){
					String dimension = member.getAttributeValue(QNameConstants.dimension);
					// Only the first occurrence at the start is replaced. For example, "ifrs:X"
					// becomes "ifrs-full:X".
					if(StringUtils.isEmpty(dimension) == false && dimension.startsWith("ifrs:")){
						member.setAttribute(QNameConstants.dimension, StringUtils.replaceOnce(dimension, "ifrs:", "ifrs-full:"));
					}
					
					 if(member instanceof ExplicitMember){
						 ExplicitMember em = (ExplicitMember)member;
						 String s = em.getInnerText().trim();
						 if(StringUtils.isEmpty(s) == false && s.startsWith("ifrs:")){
							 em.setInnerText(StringUtils.replaceOnce(s, "ifrs:", "ifrs-full:"));
						 }
					 }
				}
			}
		}
	}
	
	private void removeRedundantDimensionRelationships(){
		// Duplicate dimension arcs are pruned only in reuse mode.
		if(this.getExtendMode().isReuseMode() == false){
			return;
		}

		this.definitionSets = this.dts.getDefinitionRelationships();
		
		for(RelationshipSet set : this.definitionSets){
			Collection<Object> parentConcept = set.getFromTargets();
		
			for(Object obj : parentConcept){
				Collection<Relationship> relationships = set.getChildren(obj, "http://xbrl.org/int/dim/arcrole/domain-member");
				List<Relationship> array = relationships instanceof List? (List<Relationship>)relationships : new ArrayList(relationships);

				for(int i=0; i<array.size(); i++){
					Relationship r = array.get(i);
					if(r != null && r.isSingle() == false){
						Relationship[] arr = r.toArray();
						
						// Walks a multi-valued relationship from its end, comparing each element
						// with the one before it. When both are optional, the first one that is
						// not read-only is removed from the relationship and purged from the set.
						for(int k=arr.length-1; k> 0; k--){
							Relationship e1 = arr[k];
							if(e1 == null){
								continue;
							}
							
							int z = k -1;
							
							Relationship e0 = arr[z];
							if(e0 == null){
								continue;
							}
							
							if(e1.isOptional() == false || e0.isOptional() == false){
								continue;
							}
							
							if(e1.isReadOnly() == false){
								r = r.remove(e1);
								array.set(i, r);
								set.purgeRelationship(e1);
								
							}
							else if(e0.isReadOnly() == false){
								r = r.remove(e0);
								array.set(i, r);
								set.purgeRelationship(e0);
							}
						}
					}
					
					// After removal the relationship may become null and is dropped from the
					// array. The following index is then skipped in this pass.
					if(r == null){
						array.remove(i);
					}
				}

				// Pairwise scan for separate single relationships that reach the same target. The
				// scan goes in reverse so that a null slot left by a purge stays in place and is
				// skipped.
				for(int i=array.size()-1; i> 0; i--){
					Relationship r1 = array.get(i);
					if(r1 == null){
						continue;
					}
					
					Object to = r1.toTarget();
					
					for(int z=i-1; z > -1; z--){
						Relationship r0 = array.get(z);
						if(r0 == null){
							continue;
						}
						
						if(to != r0.toTarget()){
							continue;
						}
					
						if(r1.isOptional() == false || r0.isOptional() == false){
							continue;
						}						
						
						// Of two optional duplicates, the later one is purged first. The earlier
						// one is purged only if the later one is read-only.
						if(r1.isReadOnly() == false && r1.isSingle()){
							if(set.purgeRelationship(r1)){
								array.set(i,  null);
							}
						}
						else if(r0.isReadOnly() == false && r0.isSingle()){
							if(set.purgeRelationship(r0)){
								array.set(z,  null);
							}
						}
					}
				}
			}
		}
		
		//最后, 删除没有子节点的definitionlink, 和RoleRef
		
		IXbrlDocument[] docs = this.dts.getDocuments();
		
		for(IXbrlDocument doc : docs){
			if(doc.isReadOnly() || doc.getContentType().contains(XbrlContentType.Linkbase) == false){
				continue;
			}
			
			if((doc instanceof XbrlDocument) == false){
				continue;
			}
			
			XbrlDocument xd = (XbrlDocument)doc;
			if(xd.getDocumentElement() instanceof Linkbase == false){
				continue;
			}
			
			Linkbase linkbase = (Linkbase)xd.getDocumentElement();
			
			Map roleRefByHref = mapRoleRefs(linkbase);
			
			HashSet objToremoveSet = new HashSet();
			
			// unused roleRefs are only removed when every extended link is a definitionLink
			boolean onlyDefinitionLinks = true;
			
			for(ExtendedLink link : linkbase.getExtendedLinks()){
				if(link.getNodeName().equals(QNameConstants.definitionLink) == false){
					onlyDefinitionLinks = false;
					break;
				}
				
				List<Relationship> relationships = link.getRelationships();
				
				// A link with no relationships is removed only when it also has no child elements.
				// Either way it gets no roleRef handling.
				if(relationships == null || relationships.size() == 0){
					XdmNode[] elements = link.elements();
					if(elements.length == 0 && link.getParent() != null){
						link.getParent().removeChild(link);
					}
					continue;
				}
				
				String roleURI = link.getRole();
				if("http://www.xbrl.org/2003/role/link".equals(roleURI)){
					continue;
				}
				
				fixRoleRef(link, roleRefByHref);
			}
			
			// objToremoveSet is passed empty. Removal runs only when the loop never met a
			// non-definition link.
			if(onlyDefinitionLinks){
				removeUnusedRoleRef(linkbase, objToremoveSet);
			}
		}
	}
	
	private void removeEmptyLinkbaseRefs2(){
		//处理空的: <link:linkbaseref>元素
		XbrlSchema[] schemaarray = this.getEntrySchema();

		for(XbrlSchema schema : schemaarray){
			if(schema == null || schema.isReadOnly()){
				continue;
			}
			
			List<LinkbaseRef> set = schema.getLinkbaseRefs();
			
			for(LinkbaseRef linkbaseRef : set){
				// A reference whose URI cannot be resolved, whose document has no root element, or
				// whose document is missing or marked FileNotFound is removed from the schema.
				URI uri = linkbaseRef.getDiscoveredUri(null);
				if(uri == null){
					LogWatch.warn("BugFix: remove empty file: " + linkbaseRef.getHref());
					schema.removeLinkbaseRef(linkbaseRef);
					schema.setModified(true);
					continue;
				}
				
				IXbrlDocument document = this.dts.getDocument(uri);
				
				if(document instanceof XbrlDocument){
					if(((XbrlDocument)document).getDocumentElement() == null){
						LogWatch.warn("BugFix: remove empty file: " + linkbaseRef.getHref());
						schema.removeLinkbaseRef(linkbaseRef);
						schema.setModified(true);
					}
				}
				else if(document == null || document.getContentType().contains(XbrlContentType.FileNotFound)){
					LogWatch.warn("BugFix: remove empty file: " + linkbaseRef.getHref());
					schema.removeLinkbaseRef(linkbaseRef);
					schema.setModified(true);
				}
			}
		}
	}

	private void addCalculationUsedOn(){
		Collection<RelationshipSet> sets = this.dts.getRelationshipSets(QNameConstants.calculationLink);
		for(RelationshipSet set : sets){
			String roleURI = set.getRoleURI();
			
			RoleType roleType = this.dts.getRoleTypes().getSingle(roleURI);
			
			if(roleType == null){
				continue;
			}
			
			// Adds calculationLink to a roleType's usedOn only when the role is used by a
			// calculation set and does not already allow it. Roles with no roleType are left
			// untouched.
			boolean can = roleType.canUsedOn(QNameConstants.calculationLink);
			if(can){
				continue;
			}
			
			roleType.addUsedOn(QNameConstants.calculationLink);
			
			this._hasBugFixed = true;
		}
	}
	
	private void cleanFootnoteLinks(){
		if(this.xbrlInstance == null){
			return;
		}
		List<RelationshipSet> footnoteSets = this.xbrlInstance.getRelationshipSets();
		if(footnoteSets == null){
			return;
		}
		
		boolean changed = false;

		for(XdmNode next = this.xbrlInstance.getFirstChild(); next != null; next = next.getNextSibling()){
			if((next instanceof FootnoteLink) == false){
				continue;
			}
			FootnoteLink link = (FootnoteLink)next;
			
			String type = link.getAttributeValue(QNameConstants.xlinkType);
			if(StringUtils.isEmpty(type)){
				link.setAttribute(QNameConstants.xlinkType, "extended");
				this._hasBugFixed = true;
			}
			
			boolean result = this.fixLinkArcs(link);
			
			changed = changed || result;
			
			XdmNode child = next.getFirstChild();
			XdmNode child1 = null;
			
			// The next sibling is taken before a possible removeChild, so removing the current loc
			// does not end the walk.
			while(child != null){
				child1 = child.getNextSibling();
				
				if((child instanceof Loc) == false){
					child = child1;
					continue;
				}
				
				Loc loc = (Loc)child;
				
				// Locators that point to facts are always kept. Other locators are kept only if a
				// footnote set with the same role still has children from the loc or from its
				// target.
				if(loc.getFinalTarget() != null && (loc.getFinalTarget() instanceof Fact)){
					child = child1;
					continue;
				}
				
				boolean exist = false;
				
				for(RelationshipSet set : footnoteSets){
					String roleURI = set.getRoleURI();
					if(roleURI.equals(link.getRole()) && (set.hasChildren(loc) || (loc.getFinalTarget() != null && set.hasChildren(loc.getFinalTarget())))){
						exist = true;
					}
				}
				
				if(exist == false){
					link.removeChild(loc);
					this._hasBugFixed = true;
				}
				
				child = child1;
			}
		}
		
		for(RelationshipSet set : footnoteSets){
			List<Relationship> list = set.getRelationships();
			List<Relationship> relationshipForDeleted = null;
			
			for(Relationship r : list){
				ExtendedLink link = r.getOwnerExtended();
				String type = link.getAttributeValue(QNameConstants.xlinkType);
				if(StringUtils.isEmpty(type)){
					link.setAttribute(QNameConstants.xlinkType, "extended");
					this._hasBugFixed = true;
				}
				
				Object obj = r.fromTarget();
				
				if(obj instanceof Fact){
					continue;
				}
				else if(obj instanceof Loc){
					if(relationshipForDeleted == null){
						relationshipForDeleted = new ArrayList();
					}
					
					relationshipForDeleted.add(r);
				}
			}
			
			// Footnote arcs whose source is a Loc rather than a Fact are purged or prohibited.
			// Afterwards, a footnote left with no parent arc is removed from its link.
			if(relationshipForDeleted != null){
				this.pendingRelationshipSets.add(set);
				
				for(Relationship r: relationshipForDeleted){
					set.purgeOrProhibitTarget(r.fromTarget());
					this._hasBugFixed = true;
					changed = true;
				}
				
				for(Relationship r: relationshipForDeleted){
					Object obj = r.toTarget();
					if(set.hasParent(obj)){
						continue;
					}
					
					if((obj instanceof Footnote) == false){
						continue;
					}
					
					Footnote note = (Footnote)obj;
					if((note.getParent() instanceof ExtendedLink)){
						ExtendedLink link = (ExtendedLink)note.getParent();
						link.getRelationships().remove(r);
						link.removeChild(note);
						this._hasBugFixed = true;
						changed = true;
					}
				}
			}
		}
		
		// After any change the instance is revalidated with instance validation switched off. The
		// original flag is restored in finally, even if validation throws.
		if(changed){
			HandlerContext context = this.xbrlInstance.getOwnerDTS().getHandlerContext();
			boolean validateInstance = context.getOptions().isValidateInstance();
			try{
				context.getOptions().setValidateInstance(false);
				this.xbrlInstance.validateXbrl21();
			}
			catch(Throwable t){
				t.printStackTrace();
			}
			finally{
				context.getOptions().setValidateInstance(validateInstance);
			}
		}
	}
	
	private void fixFactDecimals(){
		if(this.xbrlInstance == null){
			return;
		}
		
		this.factsByConcept = this.xbrlInstance.getAllFacts(true);
		
		//第一步, 修正值为-0的问题。
		Collection<List<Fact>> factGroups = this.factsByConcept.values();
		for(List<Fact> fg : factGroups){
			for(Fact fact : fg){
				XbrlConcept concept = fact.getConcept();
				if(concept == null || concept.isSimpleNumeric() == false){
					continue;
				}
				
				String value = fact.getInnerText();
				// Only the exact text "-0" is normalized. Values such as "-0.0" are left
				// unchanged.
				if(StringUtils.equals("-0", value)){
					fact.setInnerText("0");
					this._hasBugFixed = true;
				}
			}
		}
		
		//第二步, 修正decimals和precision问题。
		for(List<Fact> fg : factGroups){
			for(Fact fact : fg){
				XbrlConcept concept = fact.getConcept();
				if(concept == null || concept.isNonNumeric()){
					continue;
				}
				
				String decimals = fact.getDecimals();
				// Applies only to numeric, non-nil facts whose decimals and precision are both
				// empty. The decimals attribute must still exist, which covers an attribute that
				// is present but empty.
				if(StringUtils.isEmpty(decimals) == false || fact.isNil() || StringUtils.isEmpty(fact.getPrecision()) == false){
					continue;
				}
				
				try{
					if(fact.getAttribute(QNameConstants.decimals) == null){
						continue;
					}
					
					String text = fact.getInnerText().trim();
					int i = text.indexOf(".");
					// Text with a lowercase "e" is skipped. Text with no dot gets decimals 0.
					if(text.contains("e") || StringUtils.isEmpty(text)){
						continue;
					}
					
					this._hasBugFixed = true;
					
					if(i == -1){
						fact.setDecimals("0");
						continue;
					}
					
					// Decimals is the count of digits after the dot. For example, "123.450" gives
					// 7 - 3 - 1 = 3.
					String len = Integer.toString(text.length()  - i - 1);
					fact.setDecimals(len);
				}
				catch(Exception ex){
					//cleaner不会抛动异常
					ex.printStackTrace();
				}
			}
		}
		
	}

	private void removeDefaultDimensionMembers(){
		if(this.xbrlInstance == null){
			return;
		}
		
		List<Context> list = this.xbrlInstance.getContexts();
		
		ArrayList<ExplicitMember> emList = new ArrayList();
		ArrayList<XdmNode> tempList = new ArrayList();
		
		for(Context context : list){
			Scenario scenario = context.getScenario();
			
			if(scenario != null){
				tempList.clear();
				
				XdmNode child = scenario.getFirstChild();
				while(child != null){
					// Node nature 7 nodes directly under a scenario are collected first and
					// removed afterwards. Removing them during the walk would break the sibling
					// chain.
					if(child.getNodeNature() == Node.TEXT){
						tempList.add(child);
					}
					
					child = child.getNextSibling();
				}
				
				XdmNode node = null;
				
				for(Iterator<XdmNode> it = tempList.iterator(); it.hasNext();){
					node = it.next();
					node.getParent().removeChild(node);
					this._hasBugFixed = true;
				}
			}
			
			//如果成员是缺省成员, 则删除。
			try{
				emList.clear();
				
				Collection<MemberElement[]> memberContent = context.getDimensionContents().values();
				for(MemberElement[] array : memberContent){
					for(MemberElement member : array){
						if(!(member instanceof ExplicitMember)){
							continue;
						}
						ExplicitMember em = (ExplicitMember)member;
						QName dimension = em.getDimension();
						QName[] defaultDimensions = this.dts.getDimensionDefault(dimension);
						// A member equal to its dimension's default is removed. A container left
						// with no elements is removed as well. The context is reprocessed once per
						// context after removals, and any failure there is printed and skipped.
						if(defaultDimensions != null && ArrayUtils.contains(defaultDimensions, em.getDimensionContent())){
							emList.add(em);
						}
					}
				}
				
				if(emList.size() > 0){
					for(Iterator<ExplicitMember> it = emList.iterator(); it.hasNext(); ){
						ExplicitMember em = it.next();
						XdmElement container = em.getParent();
						container.removeChild(em);
						if(container.elements().length == 0){
							container.getParent().removeChild(container);
						}
						this._hasBugFixed = true;
					}
					context.process(getProcessContext());
				}
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
	}
	
	private void removeDuplicateContexts(){
		if(this.xbrlInstance == null){
			return;
		}
		
		List<Context> list = this.xbrlInstance.getContexts();
		Map<String, Context[]> contextsById = new HashMap();

		// Walks backwards so list.remove(i) never shifts an element that has not been visited yet.
		// For a given id the context nearest the end of the list is kept, and earlier XDT-equal
		// contexts with that id are removed.
		for(int i=list.size()-1; i>-1; i--){
			Context context = list.get(i);
			String id = context.getId();
			
			if(StringUtils.isEmpty(id)){//空上下文Id
				context.getParent().removeChild(context);
				list.remove(i);
				this._hasBugFixed = true;
				continue;
			}
			
			Context[] re = contextsById.get(id);
			if(re == null){
				contextsById.put(id, new Context[]{context});
				continue;
			}
			
			boolean equals = false;
			
			for(Context c : re){
				if(c.XdtEqual(context)){
					this.fixBug("remove dup context: " + id);
					context.getParent().removeChild(context);
					list.remove(i);
					this._hasBugFixed = true;
					equals = true;
					break;
				}
			}
			
			if(equals){
				continue;
			}
			
			// Contexts with the same id that are not XDT-equal are all kept. They are collected in
			// the id's array so that later contexts with that id are compared against each of
			// them.
			re = CommonExtensions.add(Context[].class, re, context);
			contextsById.put(id, re);
		}
		
		//第二步, 先构建key, 然后分组, 然后再判断是否相等, 然后移除同组中的重复元素。
		Map<ContextKey, List<Context>> hashedContextMap = new HashMap(list.size());
		Map<Context, ContextKey> contextMap = new HashMap();
		
		ContextKey contextKey = null;
		List<Context> t = null;
		
		for(Context context : list){
			contextKey = new ContextKey(context);
			contextMap.put(context, contextKey);
			t = hashedContextMap.get(contextKey);
			if(t == null){
				t = new ArrayList(2);
				t.add(context);
				hashedContextMap.put(contextKey, t);
			}
			else{
				t.add(context);
			}
		}
			
		for(Iterator<List<Context>> iterator = hashedContextMap.values().iterator(); iterator.hasNext();){
			List<Context> set = iterator.next();
			
			if(set.size() < 2){
				continue;
			}
			
			this.removeDuplicateContexts(set);
		}
	}

	private HashSet<QName> conceptNames;
	private Collection<RelationshipSet> relationshipSets;
	private boolean processed;
	private XbrlConcept firstConcept;
	private XbrlConcept secondConcept;
	private Collection<String> processedNames = new HashSet<>();

	/**
	 * 合并重复的context：保留id最短的一个，并更新Fact的contextRef
	 */
	private void removeDuplicateContexts(List<Context> ctxList) {
		String keepId = ctxList.get(0).getId();
		for (int i = 1; i < ctxList.size(); i++) {
			String ctxId1 = ctxList.get(i).getId();
			if (ctxId1.length() < keepId.length()) {
				keepId = ctxId1;
			}
		}
		// Facts are loaded lazily and cached, so later steps see the contextRef and unitRef values
		// already rewritten here.
		if (factsByConcept == null) {
			factsByConcept = this.xbrlInstance.getAllFacts(true);
		}
		// 倒序遍历，方便删除
		for (int i = ctxList.size() - 1; i > -1; i--) {
			Context ctx = ctxList.get(i);
			String ctxId = ctx.getId();
			if (ctxId.equals(keepId)) {
				continue;
			}
			// 修复所有contextRef引用这个context的Fact
			ctx.getParent().removeChild(ctx);
			this.xbrlInstance.getOwnerDocument().setModified(true);
			for (List<Fact> facts : factsByConcept.values()) {
				int size = facts.size();
				for (int j = 0; j < size; j++) {
					Fact fact = facts.get(j);
					if (ctxId.equals(fact.getContextRef())) {
						fact.setContextRef(keepId);
					}
				}
			}
		}
	}

	/**
	 * 修复unit问题： <br>
	 * 1. 有id="" 的单位，删除<br>
	 * 2. id相同且内容相同的重复单位，删除<br>
	 * 3. 内容相同而id不同的单位，合并<br>
	 * 4. 将CNY单位的id改为U_RMB，并更新Fact的unitRef
	 */
	@SuppressWarnings("unchecked")
	private void cleanUnits() {
		if (xbrlInstance == null) {
			return;
		}
		List<Unit> units = xbrlInstance.getUnits();
		// 去掉重复的单位
		Map<String, Unit[]> unitById = new HashMap<String, Unit[]>();
		// Walking backwards lets units.remove(i) run without shifting entries not yet visited.
		for (int i = units.size() - 1; i > -1; i--) {
			Unit u1 = units.get(i);
			String id = u1.getId();
			if (StringUtils.isEmpty(id)) {
				u1.getParent().removeChild(u1);
				units.remove(i);
				_hasBugFixed = true;
				continue;
			}
			// Units sharing an id but differing in content are all kept together in the array, and
			// only an exact SEqual match is dropped.
			Unit[] found = unitById.get(id);
			if (found != null) {
				// Check duplications
				boolean dup = false;
				for (Unit u2 : found) {
					if (u2.SEqual(u1)) {
						// Drop duplicate unit
						fixBug("remove dup unit: " + id);
						u1.getParent().removeChild(u1);
						units.remove(i);
						dup = true;
						_hasBugFixed = true;
						break;
					}
				}
				if (dup) {
					continue;
				}
				// Same id but different unit
				unitById.put(id, CommonExtensions.add(Unit[].class, found, u1));
			} else {
				unitById.put(id, new Unit[] { u1 });
			}
		}

		// Find and remove duplicate unit
		Map<Unit, List<Unit>> duplicateUnits = new HashMap<Unit, List<Unit>>(units.size());
		for (Unit u1 : units) {
			List<Unit> left = null;
			for (Map.Entry<Unit, List<Unit>> entry : duplicateUnits.entrySet()) {
				if (entry.getKey().SEqual(u1)) {
					left = entry.getValue();
					left.add(u1);
				}
			}
			if (left == null) {
				left = new ArrayList<Unit>(2);
				left.add(u1);
				duplicateUnits.put(u1, left);
			}
		}
		for (List<Unit> left : duplicateUnits.values()) {
			if (left.size() > 1) {
				mergeDuplicateUnits(left);
			}
		}

		// Rename the CNY unit to U_RMB
		IQName cny = IQName.create("CNY", "http://www.xbrl.org/2003/iso4217");
		for (Unit u : xbrlInstance.getUnits()) {
			if (u.getDenominatorMeasures().length != 0) {
				continue;
			}
			QName[] nums = u.getNumeratorMeasures();
			if (nums.length != 1 || !cny.equals(nums[0])) {
				continue;
			}
			if (u.getId().equals("U_RMB")) {
				continue;
			}
			// The rename happens only while no U_RMB unit exists, so at most one CNY unit takes
			// that id and any later ones keep their own.
			if (xbrlInstance.getUnit("U_RMB") == null) {
				String usid = u.getId();
				u.setId("U_RMB");
				xbrlInstance.getOwnerDocument().setModified(true);
				if (factsByConcept == null) {
					factsByConcept = this.xbrlInstance.getAllFacts(true);
				}

				// remap facts' unit reference
				for (List<Fact> facts : factsByConcept.values()) {
					int size = facts.size();
					for (int j = 0; j < size; j++) {
						Fact fact = facts.get(j);
						if (usid.equals(fact.getUnitRef())) {
							fact.setUnitRef("U_RMB");
						}
					}
				}
			}
		}
	}

	/**
	 * Same rule as for contexts: the shortest id wins, ties go to the earlier entry, and facts
	 * using any other id in the group are repointed to it.
	 */
	private void mergeDuplicateUnits(List<Unit> left) {
		String keepId = left.get(0).getId();
		for (int i = 1; i < left.size(); i++) {
			String uid1 = left.get(i).getId();
			if (uid1.length() < keepId.length()) {
				keepId = uid1;
			}
		}
		if (factsByConcept == null) {
			factsByConcept = this.xbrlInstance.getAllFacts(true);
		}
		// 倒序遍历，方便删除
		for (int i = left.size() - 1; i > -1; i--) {
			Unit u1 = left.get(i);
			String uid = u1.getId();
			if (uid.equals(keepId)) {
				continue;
			}
			// 修复所有的unitRef引用这个单位的Fact
			u1.getParent().removeChild(u1);
			this.xbrlInstance.getOwnerDocument().setModified(true);
			for (List<Fact> facts : factsByConcept.values()) {
				int size = facts.size();
				for (int j = 0; j < size; j++) {
					Fact fact = facts.get(j);
					if (uid.equals(fact.getUnitRef())) {
						fact.setUnitRef(keepId);
					}
				}
			}
		}
	}

	/**
	 * 修复Linkbase中的roleRef：删除重复的roleRef，补充缺失的roleRef和usedOn
	 * <br>
	 * 修正 RoleRef URL（#之前的部分）错误的引用
	 * 
	 */
	private void fixRoleRefs() {
		IXbrlDocument[] docs = this.dts.getDocuments();
		Map<String, RoleRef> map = new HashMap<String, RoleRef>();
		Map<String, QName> tempRoleMap = new HashMap<String, QName>();
		for (IXbrlDocument idoc : docs) {
			if (idoc.isReadOnly()) {
				continue;
			}
			if (!idoc.getContentType().contains(XbrlContentType.Linkbase)) {
				continue;
			}
			if (!(idoc instanceof XbrlDocument)) {
				continue;
			}
			XbrlDocument doc = (XbrlDocument) idoc;
			if (!(doc.getDocumentElement() instanceof Linkbase)) {
				continue;
			}

			Linkbase root = (Linkbase) doc.getDocumentElement();
			map.clear();
			tempRoleMap.clear();

			XdmNode c = root.getFirstChild();
			while (c != null) {
				if (c instanceof RoleRef) {
					RoleRef r = (RoleRef) c;
					RoleRef ref2 = map.get(r.getRoleURI());
					if (ref2 != null) {
						// Remove duplicate roleref
						r.getParent().removeChild(r);
					} else {
						map.put(r.getRoleURI(), r);
					}
				} else if (c instanceof ExtendedLink) {
					ExtendedLink link = (ExtendedLink) c;
					String roleUri = link.getRole();
					// The standard link role needs no roleRef, so it is skipped.
					if (!StringUtils.isEmpty(roleUri) && !"http://www.xbrl.org/2003/role/link".equals(roleUri)) {
						// make sure it's declared in roleRef
						RoleRef ref = map.get(roleUri);
						if (ref == null) {
							// roleRef missing: remember the role so it can be added below
							tempRoleMap.put(roleUri, link.getNodeName());
						} else {
							addUsedOn(ref.getRoleType(), link.getNodeName());
						}
					}

					if (link instanceof LabelLink) {
						// Collect non-standard label roles
						XdmNode node = link.getFirstChild();
						while (node != null) {
							if (node instanceof Label) {
								Label label = (Label) node;
								String role = label.getRole();
								// Label roles that are not standard XBRL 2.1 roles are recorded
								// with the label element name, so they get a roleRef and usedOn
								// like link roles.
								if (!Label.isXbrl21StandardRole(role)) {
									// check ref in roleType
									tempRoleMap.put(role, label.getNodeName());
								}
							}

							node = node.getNextSibling();
						}
					}
				}

				c = c.getNextSibling();
			}

			// Add missing roleRef to doc
			for (Map.Entry<String, QName> t : tempRoleMap.entrySet()) {
				String uri = t.getKey();
				// A missing roleRef is resolved first in the DTS and then in the core instance
				// schema; if neither has the role, nothing is added.
				if (map.get(uri) == null) {
					RoleType roleType = this.dts.getRoleTypes().getSingle(uri);
					if (roleType != null) {
						root.addRoleRef(roleType);
						addUsedOn(roleType, t.getValue());
						root.getOwnerDocument().setModified(true);
						continue;
					}

					XbrlSchema cs = (XbrlSchema) XbrlLoader.getCoreSchema("http://www.xbrl.org/2003/instance");
					TaxonomySet ts = (TaxonomySet) cs.getXmlSchemaSet();
					roleType = ts.getRoleTypes().getSingle(uri);
					if (roleType != null) {
						root.addRoleRef(roleType);
						addUsedOn(roleType, t.getValue());
						root.getOwnerDocument().setModified(true);
					}
					continue;
				}
				// The roleRef already exists, so only usedOn is brought up to date.
				addUsedOn(this.dts.getRoleTypes().getSingle(uri), t.getValue());
			}

			// 检查roleRef中的URL站点是否正确，并且在linkbase中也顺带更新一下
			for (Map.Entry<String, RoleRef> r : map.entrySet()) {
				String uri = r.getKey(); // roleURI
				RoleType rt = this.dts.getRoleTypes().getSingle(uri);
				if (rt != null) {
					// roleURI resolves, nothing to fix
					continue;
				}
				// When a roleURI does not resolve, the part after '#' is taken as a roleType id.
				// With "a.xsd#R1" and exactly one roleType whose id is R1, both the roleRef and
				// every extended link using "a.xsd#R1" are switched to that roleType's roleURI.
				int pos = uri.indexOf("#");
				if (pos == -1) {
					continue;
				}
				String id = uri.substring(pos + 1);
				RoleType[] rts = this.dts.getRoleTypes().getRoleTypeById(id);
				if (rts != null && rts.length == 1) {
					String roleURI = rts[0].getRoleURI();
					if (!StringUtils.equals(roleURI, uri)) {
						// RoleRef has wrong Url path. Fix it !
						r.getValue().setRoleURI(roleURI);

						// fix Extendedlink
						XdmNode c2 = root.getFirstChild();
						while (c2 != null) {
							if (c2 instanceof ExtendedLink) {
								ExtendedLink link = (ExtendedLink) c2;
								if (StringUtils.equals(link.getRole(), uri)) {
									link.setRole(roleURI);
								}
							}
							c2 = c2.getNextSibling();
						}
					}
				}
			}
		}
	}

	/**
	 * Read-only role types are left alone, and usedOn is appended only when the element is not
	 * already allowed.
	 */
	private void addUsedOn(RoleType rt, QName name) {
		if (rt == null || name == null) {
			return;
		}
		if (XbrlHelper.isReadOnly(rt)) {
			return;
		}
		if (!rt.canUsedOn(name)) {
			UsedOn usedOn = rt.createUsedOn(name);
			rt.appendChild(usedOn);
			fixBug("add usedOn: " + rt.getRoleURI() + " -/- " + usedOn.prefixedName(name));
			removeUnusedRoleType(rt);
		}
	}

	/**
	 * 去掉Linkbase中重复的以及未被arc使用的ArcroleRef
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void removeDuplicateArcroleRefs() {
		try {
			IXbrlDocument[] docs = this.dts.getDocuments();
			for (IXbrlDocument idoc : docs) {
				if (idoc.isReadOnly()) {
					continue;
				}
				if (!idoc.getContentType().contains(XbrlContentType.Linkbase)) {
					continue;
				}
				if (!(idoc instanceof XbrlDocument)) {
					continue;
				}
				XbrlDocument doc = (XbrlDocument) idoc;
				if (!(doc.getDocumentElement() instanceof Linkbase)) {
					continue;
				}

				Linkbase root = (Linkbase) doc.getDocumentElement();

				HashMap<String, ArcroleRef> map = new HashMap<String, ArcroleRef>();

				for (ArcroleRef c : root.getArcroleRefs()) {
					ArcroleRef ref1 = map.get(c.getArcroleURI());
					if (ref1 != null) {
						// Remove duplicate arcroleRef
						c.getParent().removeChild(c);
					} else {
						map.put(c.getArcroleURI(), c);
					}
				}
				// 校验逻辑，如果在extendedlink中使用了这个arcrole，就断定该引用OK

				if (map.size() == 0) {
					continue;
				}

				// 去掉已被extendedLink中的arc使用的arcrole，剩下的就是未被使用的引用
				XdmNode node = root.getFirstChild();
				boolean found = false;
				while (node != null && !found) {
					// element node
					if (node.getNodeNature() == Node.ELEMENT) {
						if (node instanceof ExtendedLink) {
							ExtendedLink link = (ExtendedLink) node;
							for (XdmNode n2 = link.getFirstChild(); n2 != null; n2 = n2.getNextSibling()) {
								if (n2 instanceof Arc) {
									Arc arc = (Arc) n2;
									map.remove(arc.getArcrole());
									if (map.isEmpty()) {
										found = true;
										break;
									}
								}
							}
						}
					}
					node = node.getNextSibling();
				}

				if (!map.isEmpty()) {
					Collection<ArcroleRef> c = map.values();
					for (XdmNode r : c) {
						// Remove unused arcroleRef
						r.getParent().removeChild(r);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 检查presentation link relationship中， hypercube是否排在第一个
	private void fixLineItemOrder() {
		if (this.presentationRelationships == null) {
			this.presentationRelationships = this.dts.getPresentationRelationships();
		}
		Set<Object> targets = new HashSet<Object>();
		for (RelationshipSet rs : this.presentationRelationships) {
			// 查找指向hypercube的关系，如果hypercube不是第一个子节点，则调整其顺序
			targets.clear();
			rs.getAllTargets(targets);
			nextTarget: for (Object t : targets) {
				if (!(t instanceof XbrlConcept)) {
					continue;
				}
				XbrlConcept c = (XbrlConcept) t;
				if (!c.isHypercube()) {
					continue;
				}
				List<Relationship> parents = rs.getParents(c);
				for (Relationship r : parents) {
					List<Relationship> children = rs.getEffectiveChildren(r.fromTarget());
					if (children == null || children.size() <= 0) {
						continue;
					}
					// check ORDER OK
					if (children.get(0).toTarget() == c) {
						continue;
					}
					// With exactly two children the orders are swapped without checking what the
					// other child is.
					if (children.size() == 2) {
						// swap these two orders
						Arc a1 = children.get(0).arc();
						Arc a2 = children.get(1).arc();
						BigDecimal order = children.get(0).arc().getOrder();
						a1.setOrder(a2.getOrder());
						a2.setOrder(order);
						this._hasBugFixed = true;
						this.pendingRelationshipSets.add(rs);
						continue;
					} else {
						Relationship hypercube = null;
						Relationship lineItems = null;
						int posH = -1;
						int posL = -1;
						for (int i = 0; i < children.size(); i++) {
							Relationship r1 = children.get(i);
							// 寻找toLineItems
							XbrlConcept childConcept = r1.toConcept();
							if (childConcept == null) {
								continue nextTarget;
							}
							if (childConcept == c) {
								hypercube = r1;
								posH = i;
								continue;
							}
							if (childConcept.isHypercube()) {
								// 有两个hypercube
								continue nextTarget;
							}
							if (childConcept != null && childConcept.getName().endsWith("LineItems")) {
								if (lineItems != null) { // 2件以上LineItems
									continue nextTarget;
								}
								lineItems = r1;
								posL = i;
								continue;
							}
						}

						// With more children the swap needs exactly one LineItems child placed
						// before the hypercube, and no second hypercube or non-concept child;
						// otherwise this target is skipped.
						if (posL == -1 || posH == -1 || posL > posH) { // 没有找到lineItems，或者LineItems的顺序在
																		// Hypercube之后
							hypercube = null;
						}

						if (hypercube != null) {
							// swap these two orders
							Arc a1 = hypercube.arc();
							Arc a2 = lineItems.arc();
							BigDecimal order = a1.getOrder();
							a1.setOrder(a2.getOrder());
							a2.setOrder(order);
							this._hasBugFixed = true;
							this.pendingRelationshipSets.add(rs);
							continue;
						}
					}
				}
			}
		}
	}

	// 去除废弃的roleType
	private void removeRemovedRoleTypes() {
		try {
			Iterator<RoleType> iter = this.dts.getRoleTypes().iterator();
			while (iter.hasNext()) {
				RoleType rt = iter.next();
				String roleURI = rt.getRoleURI();
				String definition = rt.getDefinitionText();

				if (!definition.endsWith("//REMOVED")) {
					continue;
				}
				List<RelationshipSet> dimSets = findRoleSets(roleURI);

				boolean canBeRemoved = true;
				// 只有所有关系集都不是只读时才删除
				for (RelationshipSet rs : dimSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}

				if (!canBeRemoved) {
					continue;
				}

				// 检查三代关系
				List<RelationshipSet> tertiaryRoleSets = findTertiaryRoleSets(roleURI);
				for (RelationshipSet rs : tertiaryRoleSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}

				if (!canBeRemoved) {
					continue;
				}
				// 检查次级定义集
				List<RelationshipSet> secondaryRoleSets = findSecondaryRoleSets(roleURI);
				for (RelationshipSet rs : secondaryRoleSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}
				if (!canBeRemoved) {
					continue;
				}

				// 删除关联关系
				for (RelationshipSet rs : dimSets) {
					// The from-targets are copied first because purgeOrProhibitTarget changes the
					// set while the loop runs.
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

				// 删除三代关系
				for (RelationshipSet rs : tertiaryRoleSets) {
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

				// 删除次级定义关系
				for (RelationshipSet rs : secondaryRoleSets) {
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

			}
		} catch (Exception e) {
			LogWatch.error("removeRoleTypeREMOVED: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 重新生成定义关系
	@Override
	public boolean reGenerateDefinitionLink() {
		this._hasBugFixed = false;
		repairDefinitions();
		fixAxisDefaults();
		return this._hasBugFixed;
	}

	/**
	 * Hypercubes are looked for at the roots and then along parent-child arcs, and each parent of
	 * a hypercube is recorded once; contains is a linear search over the list.
	 */
	private void collectHypercubeLinks(RelationshipSet rs, List<ConceptLink> linkList) {
		List<Object> dimRoots = rs.getRootNodes();
		// Collect hypercube links
		Set<Relationship> viewedRel = new HashSet<Relationship>();
		for (Object obj : dimRoots) {
			// viewedRel is reset for each root and keeps a cycle of parent-child arcs from
			// recursing forever.
			viewedRel.clear();
			if (obj instanceof XbrlConcept && ((XbrlConcept) obj).isHypercube()) {
				// Check parent link, and record it
				List<Relationship> parent = rs.getParents(obj);
				for (Relationship r : parent) {
					XbrlConcept from = r.fromConcept();
					if (from == null) { // Can't handle non-concept
						continue;
					}
					ConceptLink clink = new ConceptLink(from, (XbrlConcept) obj, rs);
					clink.firstRelationship = r;
					if (!linkList.contains(clink)) {
						linkList.add(clink);
					}
				}
			}
			// Next level
			List<Relationship> subRels = rs.getChildren(obj, "http://www.xbrl.org/2003/arcrole/parent-child");

			for (Relationship r : subRels) {
				viewedRel.add(r);
				collectHypercubeLinksFrom(rs, r.toTarget(), linkList, viewedRel);
			}
		}
	}

	private void collectHypercubeLinksFrom(RelationshipSet rs, Object obj, List<ConceptLink> linkList,
			Set<Relationship> viewedRel) {
		if (obj instanceof XbrlConcept && ((XbrlConcept) obj).isHypercube()) {
			// Check parent link, and record it
			List<Relationship> parent = rs.getParents(obj);
			for (Relationship r : parent) {
				XbrlConcept from = r.fromConcept();
				if (from == null) { // Can't handle non-concept
					continue;
				}
				ConceptLink clink = new ConceptLink(from, (XbrlConcept) obj, rs);
				clink.firstRelationship = r;
				if (!linkList.contains(clink)) {
					linkList.add(clink);
				}
			}
		}

		// A relationship target can be null; there is nothing to descend into then.
		if (obj == null) {
			return;
		}
		List<Relationship> subRels = rs.getChildren(obj, "http://www.xbrl.org/2003/arcrole/parent-child");
		for (Relationship r : subRels) {
			if (viewedRel.contains(r)) {
				continue;
			}
			viewedRel.add(r);
			collectHypercubeLinksFrom(rs, r.toTarget(), linkList, viewedRel);
		}
	}

	private Map<QName, XbrlConcept> conceptsByName;

	private static final String INT_DOMAIN_MEMBER = "http://xbrl.org/int/dim/arcrole/domain-member";
	private static final String INT_DIM_ALL = "http://xbrl.org/int/dim/arcrole/all";
	private static final String INT_HYPERCUBE_DIMENSION = "http://xbrl.org/int/dim/arcrole/hypercube-dimension";
	private static final String INT_DIM_DIMENSION_DOMAIN = "http://xbrl.org/int/dim/arcrole/dimension-domain";
	private static final String INT_DIM_DIMENSION_DEFAULT = "http://xbrl.org/int/dim/arcrole/dimension-default";

	// Binds every extended link of a definition set to one presentation role. Returns false if any
	// link is already bound to a different role; nothing is written unless all links are free or
	// already bound to this role.
	private boolean reserveLinkRole(Iterable<ExtendedLink> links, String linkRole) {
		// A null link collection claims nothing and lets the caller proceed.
		if (links == null) {
			// 返回true表示可以继续
			return true;
		}
		if (this.linkRoles == null) {
			this.linkRoles = new HashMap<ExtendedLink, String>();
		}
		for (ExtendedLink link : links) {
			String role = this.linkRoles.get(link);
			if (!StringUtils.isEmpty(role)) {
				if (StringUtils.equals(role, linkRole)) {
					continue;
				}
				return false;
			}
		}
		for (ExtendedLink link : links) {
			this.linkRoles.put(link, linkRole);
		}
		return true;
	}

	private void setLinkRole(ExtendedLink link, String linkRole) {
		if (this.linkRoles == null) {
			this.linkRoles = new HashMap<ExtendedLink, String>();
		}
		this.linkRoles.put(link, linkRole);
	}

	private void repairDefinitions() {
		// Definition sets are rebuilt first so the matching below sees current relationships.
		rebuildRelationshipSet(); // 试试更新结果

		List<RelationshipSet> prevs = new ArrayList<RelationshipSet>(dts.getPresentationRelationships());
		// Presentation sets are processed in role URI order, so which definition set claims a link
		// through reserveLinkRole is repeatable between runs.
		Collections.sort(prevs, new RoleUriComparator());
		this.presentationRelationships = prevs;
		this.definitionSets = dts.getDefinitionRelationships();

		boolean modified = false;
		List<ConceptLink> conceptLinks = new ArrayList<ConceptLink>();
		for (RelationshipSet rs : this.presentationRelationships) {
			conceptLinks.clear();
			collectHypercubeLinks(rs, conceptLinks);
			if (conceptLinks.size() == 0) {
				continue; // 没有表页
			}
			String roleURI = rs.getRoleURI();

			List<RelationshipSet> matchRoles = findTertiaryRoleSets(roleURI);
			for (ConceptLink link : conceptLinks) {
				XbrlConcept master = link.toConcept;
				matching:
				for (RelationshipSet set : matchRoles) {
					Collection<Relationship> parents = set.getParents(master);
					for (Relationship parent : parents) {
						if (parent.fromConcept() == link.fromConcept) {
							// A definition set whose links already serve another presentation role
							// is skipped, so one definition link never backs two tables.
							if (reserveLinkRole((Iterable) set.getExtendedLinks(), roleURI)) {
								link.secondRelationshipSet = set;
								link.secondRelationship = parent;
								// 匹配的节点链相同，找到就中断；
								break matching;
							}
						}
					}
				}
			}
			for (ConceptLink link : conceptLinks) {
				if (link.secondRelationshipSet == null) {
					reportBug(link + " @" + roleURI + " missing definition.");
					// With no matching definition set, a new definitionLink is built; it is also
					// added to matchRoles so later links in the same role can find it.
					if (createDimensionLink(roleURI, link, matchRoles)) {
						modified = true;
						this._hasBugFixed = true;
						fixBug("create definitionLink for " + link + " @" + roleURI, true);
					}
				} else {
					if (syncDimensionRelations(link)) {
						modified = true;
					}
				}
			}
		}
		// Relationships were added, so the definition sets must be re-read and rebuilt before the
		// duplicate scan relies on them.
		if (modified) {
			// 关系有更化，必须作第一次重建了
			this.definitionSets = dts.getDefinitionRelationships();
			rebuildRelationshipSet(); // 试试更新结果
		}

		// 去除同一父节点下指向同一目标的重复的可选domain-member关系
		this.definitionSets = dts.getDefinitionRelationships();
		Set<Object> mems = new HashSet<Object>();
		for (RelationshipSet set : this.definitionSets) {
			for (Object from : set.getFromTargets()) {
				List<Relationship> relations = set.getEffectiveChildren(from);
				int size = relations.size();
				if (size <= 1) {
					continue; // 最多一个子关系，无需处理
				}
				mems.clear();
				// Walking from the end keeps the earliest relationship for each target and purges
				// later duplicates, and removals do not shift the items still to be visited.
				for (int n = size - 1; n > -1; n--) {
					Relationship r = relations.get(n);
					if (r.isOptional() && INT_DOMAIN_MEMBER.equals(r.arcrole())) {
						Object to = r.toTarget();
						if (mems.contains(to)) {
							// 目标重复，删除该关系
							r.purge(null);
							// Every touched set is queued so the final rebuild picks up the purge.
							this.pendingRelationshipSets.add(set);
						} else {
							mems.add(to);
						}
					}
				}
			}
		}
		rebuildRelationshipSet();
	}

	// Brings an existing definition set into line with the presentation tree: adds missing
	// hypercube-dimension arcs, missing domain members of known dimensions, and optional sibling
	// members of the primary item. Returns true if anything was added.
	private boolean syncDimensionRelations(ConceptLink link) {
		if (link == null || link.firstRelationship == null) {
			return false;
		}

		boolean modified = false;
		RelationshipSet ers = link.secondRelationshipSet;
		ExtendedLinkSummary summary = null;
		// 可以直接从parent点开始的直接子关系进行整理
		for (Relationship r : link.relationshipSet.getEffectiveChildren(link.toConcept)) {
			XbrlConcept dimension = r.toConcept();
			if (dimension != null && dimension.isDimension()) {
				if (!ers.contains(dimension)) {
					// The summary is created lazily and cached on the link, so at most one
					// extended link is opened per ConceptLink.
					if (summary == null) {
						summary = createSummary(link.secondRelationship);
						link.summary = summary;
					}
					if (summary != null && addDimensionRelation(summary, r, link.relationshipSet, link)) {
						modified = true;
						this.pendingRelationshipSets.add(link.secondRelationshipSet);
					}
				} else {
					// 表头的维度未包含对应的成员集，补全成员集
					if (addDomainMembers(link, dimension, 0)) {
						modified = true;
						this.pendingRelationshipSets.add(link.secondRelationshipSet);
					}
				}
			}
		}

		// 补全主项同层的其它可选成员关系
		for (Relationship r : link.relationshipSet.getEffectiveChildren(link.fromConcept)) {
			// The primary item's own relationship is already represented by the matched parent
			// arc.
			if (r == link.firstRelationship) {
				continue;
			}
			if (r.isOptional()) {
				XbrlConcept member = r.toConcept();
				if (member != null && !member.isDimension() && !member.isHypercube()) {
					if (summary == null) {
						summary = createSummary(link.secondRelationship);
						link.summary = summary;
					}
					int count = addMemberRelations(summary, r, link, new HashSet<Relationship>());
					if (count > 0) {
						modified = true;
					}
				}
			}
		}
		return modified;
	}

	// Recursively copies dimension-domain or domain-member arcs below from into the definition
	// set; depth is capped at 50 levels so a cyclic presentation tree cannot recurse without end.
	private boolean addDomainMembers(ConceptLink link, XbrlConcept from, int arcs) {
		// 表头的维度未包含对应的成员集，补全成员集；递归深度最多50层
		if (from == null || arcs > 50) {
			return false;
		}
		boolean modified = false;
		for (Relationship r : link.relationshipSet.getEffectiveChildren(from)) {
			XbrlConcept to = r.toConcept();
			if (to != null && !to.isHypercube() && !to.isDimension()) {
				// A direct child of a dimension gets a dimension-domain arc; deeper levels get
				// domain-member.
				String arcrole = from.isDimension() ? INT_DIM_DIMENSION_DOMAIN : INT_DOMAIN_MEMBER;
				if (!link.secondRelationshipSet.containRelationship(from, to, arcrole)) {
					if (link.summary == null) {
						link.summary = createSummary(link.secondRelationship);
					}
					if (link.summary != null) {
						Relationship newR = link.summary.addRelationship(from, to, QNameConstants.definitionArc,
								arcrole);
						if (newR != null) {
							fixBug("create relationship: " + newR);
							newR.arc().getOwnerDocument().setModified(true);
							newR.arc().setOrder(r.arc().getOrder());
							modified = true;
						}
					}
				}
				if (addDomainMembers(link, to, arcs + 1)) {
					modified = true;
				}
			}
		}
		return modified;
	}

	// Picks where new arcs are written: the relationship's own extended link if writable, else the
	// first writable equivalent, else a new definitionLink with the same role. Returns null only
	// when no linkbase can be found.
	private ExtendedLinkSummary createSummary(Relationship r) {
		ExtendedLinkSummary summary;
		if (!r.isReadOnly()) {
			summary = new ExtendedLinkSummary(r.arc().getOwnerExtended(), dts);
		} else {
			if (!r.isSingle()) {
				// 添加到第1个可修改的关系所在的扩展链接
				for (Relationship e : r.toArray()) {
					if (!e.isReadOnly()) {
						summary = new ExtendedLinkSummary(e.arc().getOwnerExtended(), dts);
						return summary;
					}
				}
			}
			// 没有可修改的relationship，就创建definitionLink
			Linkbase linkbase = findLinkbase();
			if (linkbase == null) {
				return null;
			}
			ExtendedLink newLink = linkbase.createExtendedLink(QNameConstants.definitionLink);
			String role = r.getOwnerExtended().getRole();
			newLink.setRole(role);
			linkbase.appendChild(newLink);

			// A roleRef is added only when the role is declared somewhere in the taxonomy set; an
			// undeclared role gets no roleRef.
			if (linkbase.getRoleRef(role) == null) {
				// 如果LinkBase下原来没有相关的roleRef或arcRoleRef，应补上roleRef
				RoleType roleType = dts.getRoleTypes().getSingle(role);
				if (roleType != null) {
					// 如果原来taxonomySet中没有相关的roleRef或arcRoleRef，不补上roleRef
					RoleRef roleRef = linkbase.createRoleRef();
					roleRef.setRoleType(roleType);
					linkbase.prependChild(roleRef);
					linkbase.getOwnerDocument().setModified(true);
				}
			}
			summary = new ExtendedLinkSummary(newLink, dts);
		}
		return summary;
	}

	/**
	 * @return 是否有关系改变
	 */
	private boolean createDimensionLink(String roleURI, ConceptLink link, List<RelationshipSet> matchRoles) {
		XbrlConcept master = link.toConcept; // 主项
		RelationshipSet set = link.relationshipSet;

		if (roleURI.endsWith("201204f")) {
			int t = 2; // Debug
		}
		boolean hasGroup = false;
		// A table needs at least one non-dimension sibling of the hypercube under some parent of
		// it; without line items no definition link is created.
		for (Relationship group : set.getParents(master)) {
			for (Relationship member : set.getEffectiveChildren(group.fromTarget())) {
				if (member != group && member.toConcept() != null && !member.toConcept().isDimension()) {
					hasGroup = true;
					break; // 找到有1个节点就行
				}
			}
		}
		if (!hasGroup) {
			reportBug(link + " @" + set.getRoleURI() + " no lineItems.");
			return false; // 没有lineItems
		}
		// The role URI is split after its last slash: a final segment longer than six characters
		// keeps six as the base and the rest as the flag, e.g. ".../201204f" gives base
		// ".../201204" and flag "f".
		String baseRoleURI = roleURI;
		String flag = "";
		int pos = baseRoleURI.lastIndexOf("/");
		if (pos != -1) {
			String key = baseRoleURI.substring(pos + 1);
			if (key.length() > 6) {
				baseRoleURI = baseRoleURI.substring(0, pos + 1) + key.substring(0, 6);
				flag = key.substring(6);
			}
		}

		// 找一个尚未被已有定义关系集占用的roleURI，后缀字母依次递增
		String newRoleUri = baseRoleURI;
		char code;
		boolean sameUri = true;
		if (StringUtils.isEmpty(flag)) {
			// unflaged rolUri
			code = '`';
			while (true) {
				boolean used = false;
				for (RelationshipSet rs : matchRoles) {
					// A role set counts as taken only if it already holds relationships; an empty
					// set with the same URI may be reused.
					if (newRoleUri.equals(rs.getRoleURI()) && rs.getRelationships().size() != 0) {
						used = true;
						break;
					}
				}
				if (!used) {
					break;
				}
				newRoleUri = baseRoleURI + (++code);
				sameUri = false;
			}
		} else {
			newRoleUri = roleURI;
			// Starting one below the flag's letter makes the first increment reproduce the
			// original flag, so the next free URI after roleURI is tried in letter order.
			code = (char) (flag.charAt(0) - 1);
			while (true) {
				boolean used = false;
				for (RelationshipSet rs : matchRoles) {
					if (newRoleUri.equals(rs.getRoleURI()) && rs.getRelationships().size() != 0) {
						used = true;
						break;
					}
				}
				if (!used) {
					break;
				}
				newRoleUri = baseRoleURI + (++code);
				sameUri = false;
			}
		}

		Linkbase linkbase = findLinkbase();
		if (linkbase == null) {
			return false;
		}
		// The xbrldt namespace is declared because the arcs created below set closed and
		// context-element attributes.
		linkbase.setAttribute("xmlns:xbrldt", "http://xbrl.org/2005/xbrldt");

		RoleType[] rawRoles = dts.getRoleTypes().get(baseRoleURI);
		if (sameUri) {
			if (StringUtils.isEmpty(flag)) {
				// unflaged rolUri
				if (rawRoles != null && rawRoles.length > 0) {
					RoleType rawRole = rawRoles[0];
					if (linkbase.getRoleRef(newRoleUri) == null) {
						RoleRef roleRef = linkbase.createRoleRef(newRoleUri, null);
						linkbase.prependChild(roleRef);
						roleRef.setRoleType(rawRole);
					}
				}
			} else {
				RoleType[] flagedRoles = dts.getRoleTypes().get(newRoleUri);
				if (flagedRoles != null && flagedRoles.length > 0) {
					RoleType flagedRole = flagedRoles[0];
					// newRole是flaged情况
					if (linkbase.getRoleRef(newRoleUri) == null) {
						RoleRef roleRef = linkbase.createRoleRef(newRoleUri, null);
						linkbase.prependChild(roleRef);
						roleRef.setRoleType(flagedRole);
					}
				}
			}
		} else {
			if (rawRoles != null && rawRoles.length > 0) {
				// roleURI已被占用：以新的roleURI和新的ID创建roleType
				String id = rawRoles[0].getId();
				String def = rawRoles[0].getDefinitionText();
				// Text up to and including the first ']' is dropped from the definition, keeping
				// only what follows it, trimmed.
				int pos2 = def.indexOf(']');
				if (pos2 != -1) {
					def = def.substring(pos2 + 1).trim();
				}
				if (!StringUtils.isEmpty(id)) {
					// The new role type id is the old id with the same suffix letter appended as
					// the URI, so ids stay unique per letter.
					id = id + code;
					if (linkbase.getRoleRef(newRoleUri) == null) {
						RoleType roleType = createRoleType(newRoleUri, id, def);
						RoleRef roleRef = linkbase.createRoleRef(newRoleUri, null);
						linkbase.prependChild(roleRef);
						roleRef.setRoleType(roleType);
					}
				}
			}
		}

		// 创建definitionLink
		ExtendedLink extLink = linkbase.createExtendedLink(QNameConstants.definitionLink);
		extLink.setRole(newRoleUri);
		linkbase.appendChild(extLink);
		// The new link is bound to the presentation role at once so reserveLinkRole will not hand
		// it to another table.
		setLinkRole(extLink, set.getRoleURI());

		// 建立关联
		RoleType roleType = dts.getRoleTypes().getSingle(newRoleUri);
		if (roleType != null && !roleType.canUsedOn(QNameConstants.definitionLink)) {
			roleType.appendChild(roleType.createUsedOn(QNameConstants.definitionLink));
		}

		// 创建维度关系集合
		ExtendedLinkSummary summary = new ExtendedLinkSummary(extLink, dts);

		if (link.secondRelationshipSet == null) {
			link.secondRelationshipSet = summary.getRelationshipSet();
		}
		{ // 创建主项的all关系
			Relationship masterTreeR = link.firstRelationship;// 主项
			Relationship r = summary.addRelationship(masterTreeR.fromConcept(), masterTreeR.toConcept(),
					QNameConstants.definitionArc, INT_DIM_ALL);
			// If the all arc cannot be added, the link stays in the linkbase but nothing more is
			// built and the call reports no change.
			if (r == null) {
				return false;
			}
			DefinitionArc arc = (DefinitionArc) r.arc();
			arc.setOrder(masterTreeR.arc().getOrder());
			// The all arc is closed and targets the scenario element.
			arc.setContextElement(ContextElementType.Scenario);
			arc.setClosed(true);

			// 创建其它成员
			for (Relationship member : set.getEffectiveChildren(masterTreeR.fromTarget())) {
				if (member == masterTreeR) {
					continue;
				}
				XbrlConcept memberNode = member.toConcept();
				if (memberNode == null || memberNode.isDimension() || memberNode.isHypercube()) {
					continue;
				}
				addMemberRelations(summary, member, link, new HashSet<Relationship>());
			}
		}

		// 构建维度部分
		addDimensionsOfConcept(summary, master, set, link);

		RelationshipSet subSet = dts.getRelationshipSet(QNameConstants.definitionLink, newRoleUri);
		if (subSet != null) {
			this.pendingRelationshipSets.add(subSet);
			matchRoles.add(subSet);
		} else {
			LogWatch.error("create definitionRS lost: " + newRoleUri);
		}
		return true;
	}

	private boolean addDimensionsOfConcept(ExtendedLinkSummary summary, XbrlConcept node, RelationshipSet set,
			ConceptLink link) {
		if (node == null || set == null) {
			return false;
		}
		for (Relationship terminal : set.getEffectiveChildren(node)) {
			XbrlConcept dimension = terminal.toConcept();
			if (dimension != null && dimension.isDimension()) {
				Relationship r = summary.addRelationship(node, dimension, QNameConstants.definitionArc,
						INT_HYPERCUBE_DIMENSION);
				if (r == null) {
					return false;
				}
				r.arc().setOrder(terminal.arc().getOrder());
				Collection<Relationship> dmxs = set.getEffectiveChildren(dimension);
				for (Relationship dmx : dmxs) {
					// 处理Domain内的关系和Default
					addDomainRelations(summary, dmx, set, new HashSet<Relationship>(), link);
					// A dimension with exactly one domain child gets that child as its default,
					// unless the taxonomy already names a different default.
					if (dmxs.size() == 1) {
						// 唯一关系，设为默认？
						QName defaultQName = dts.getDefaultDimensionMember(dimension.getQName());
						XbrlConcept defaultNode = dmx.toConcept();
						if (defaultNode != null) {
							if (defaultQName == null || defaultQName.equals(defaultNode.getQName())) {
								addDefaultRelation(summary, dmx);
							}
						}
					}
				}
			}
		}
		return true;
	}

	private boolean addDimensionRelation(ExtendedLinkSummary summary, Relationship relation, RelationshipSet set,
			ConceptLink link) {
		XbrlConcept node = relation.fromConcept();
		if (node == null || set == null) {
			return false;
		}
		XbrlConcept dimension = relation.toConcept();
		if (!(dimension != null && dimension.isDimension())) {
			return false;
		}

		Relationship r = summary.addRelationship(node, dimension, QNameConstants.definitionArc, INT_HYPERCUBE_DIMENSION);
		if (r == null) {
			return false;
		}
		r.arc().setOrder(relation.arc().getOrder());
		Collection<Relationship> dmxs = set.getEffectiveChildren(dimension);
		for (Relationship dmx : dmxs) {
			// 处理Domain内的关系和Default
			addDomainRelations(summary, dmx, set, new HashSet<Relationship>(), link);
			if (dmxs.size() == 1) {
				// 唯一关系，设为默认？
				QName defaultQName = dts.getDefaultDimensionMember(dimension.getQName());
				XbrlConcept defaultNode = dmx.toConcept();
				if (defaultNode != null) {
					if (defaultQName == null || defaultQName.equals(defaultNode.getQName())) {
						addDefaultRelation(summary, dmx);
					}
				}
			}
		}
		return true;
	}

	private boolean addDomainRelations(ExtendedLinkSummary summary, Relationship relation, RelationshipSet set,
			Set<Relationship> visited, ConceptLink link) {
		// Each relationship is handled once per walk; visited also guards against cycles.
		if (visited.contains(relation)) {
			return true;// only once
		}
		XbrlConcept dmx = relation.fromConcept();
		XbrlConcept domainMember = relation.toConcept();
		if (dmx == null || domainMember == null) {
			return false;
		}
		if (!summary.containsRelationship(dmx, domainMember, INT_DIM_DIMENSION_DOMAIN)) {
			Relationship newR = summary.addRelationship(dmx, domainMember, QNameConstants.definitionArc,
					INT_DIM_DIMENSION_DOMAIN);
			if (newR == null) {
				return false;
			}
			newR.arc().setOrder(relation.arc().getOrder());
		}
		visited.add(relation);

		for (Relationship r : set.getEffectiveChildren(domainMember)) {
			addMemberRelations(summary, r, link, visited);
		}
		return true;
	}

	private boolean addDefaultRelation(ExtendedLinkSummary summary, Relationship relation) {
		XbrlConcept dimension = relation.fromConcept();
		XbrlConcept dmxNode = relation.toConcept();
		if (dimension == null || dmxNode == null) {
			return false;
		}

		Relationship newR = summary.addRelationship(dimension, dmxNode, QNameConstants.definitionArc,
				INT_DIM_DIMENSION_DEFAULT);
		if (newR == null) {
			return false;
		}
		// Default arcs always get the fixed order 2.0, not the source arc's order.
		newR.arc().setOrder("2.0");
		return true;
	}

	// Adds domain-member arcs for relationship and everything below it in the presentation tree,
	// skipping arcs already present. Returns how many arcs were added.
	private int addMemberRelations(ExtendedLinkSummary summary, Relationship relation, ConceptLink link,
			Set<Relationship> visited) {
		if (summary == null || relation == null) {
			return 0;
		}
		if (visited.contains(relation)) {
			return 0;
		}
		XbrlConcept from = relation.fromConcept();
		XbrlConcept member = relation.toConcept();
		if (from == null || member == null) {
			return 0;
		}
		int count = 0;
		// Existence is checked against the matched definition set, not the summary, so arcs
		// already in other links of that set are not duplicated.
		if (!link.secondRelationshipSet.containRelationship(from, member, INT_DOMAIN_MEMBER)) {
			Relationship newR = summary.addRelationship(from, member, QNameConstants.definitionArc, INT_DOMAIN_MEMBER);
			if (newR == null) {
				return 0;
			} else {
				newR.arc().setOrder(relation.arc().getOrder());
				count++;
			}
		}
		visited.add(relation);

		// 对于表体中的关系，不需要把dimension-Domain缀上，但下层的domain-member却需要缀上
		List<Relationship> children = link.relationshipSet.getEffectiveChildren(member);
		for (Relationship child : children) {
			count += addMemberRelations(summary, child, link, visited);
		}
		return count;
	}

	private ExtendedLink findExtendedLink(RelationshipSet rs) {
		for (Relationship r : rs.getRelationships()) {
			if (r.isReadOnly()) {
				continue;
			}
			return r.arc().getOwnerExtended();
		}
		return null;
	}

	// 查找可编辑的定义链接库
	private Linkbase findLinkbase() {
		// An editable relationship already in a definition set is preferred; its arc's linkbase is
		// returned without adding arcrole refs.
		for (RelationshipSet rs : definitionSets) {
			for (Relationship r : rs.getRelationships()) {
				if (!r.isReadOnly()) {
					return r.arc().getOwnerExtended().getOwnerLinkbase();
				}
			}
		}

		Linkbase defaultDef = null;
		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc instanceof XbrlDocument) {
				XbrlDocument defDoc = (XbrlDocument) doc;
				if (defDoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lb = (Linkbase) defDoc.getDocumentElement();
					for (XdmNode c = lb.getFirstChild(); c != null; c = c
							.getNextSibling()) {
						// The first editable linkbase that already has a definitionLink child wins
						// over any name-based match.
						if (c.getNodeNature() == Node.ELEMENT
								&& QNameConstants.definitionLink.equals(c.getNodeName())) {
							addMissingArcroleRefs(lb);
							return lb;
						}
					}

					String baseURI = defDoc.getBaseURI();
					// Otherwise a linkbase whose file name ends in definition.xml or def.xml is
					// kept as a fallback; if several match, the last one seen is used.
					if (baseURI.endsWith("definition.xml")
							|| baseURI.endsWith("def.xml")) {
						defaultDef = lb;
					}
				}
			}
		}

		// defaultDef may still be null here when no editable linkbase qualifies.
		addMissingArcroleRefs(defaultDef);
		return defaultDef;
	}

	// Moves facts whose concept is not in the DTS to the same local name in the extension
	// namespace, but only when the extension concept exists and its period type matches the fact's
	// context.
	private void fixFactNamespaces() {
		if (xbrlInstance == null || StringUtils.isEmpty(extendNamespaceURI)) {
			return;
		}

		factsByConcept = xbrlInstance.getAllFacts(true);
		try {
			for (Map.Entry<QName, List<Fact>> entry : factsByConcept.entrySet()) {

				// A fact whose concept already resolves is left as it is.
				XbrlConcept con = dts.getConcept(entry.getKey());
				if (con != null) {
					continue;
				}

				con = dts.getConcept(entry.getKey().getLocalPart(), extendNamespaceURI);
				if (con == null) {
					continue; // 概念未找到，放弃此次的修复操作
				}

				boolean isDuration = con.getPeriodType() == PeriodType.Duration;
				for (Fact f : entry.getValue()) {
					Context cxt = f.getContext();
					// A fact without a context counts as non-duration.
					boolean cxtDuration = cxt != null
							&& cxt.getPeriodType() == PeriodType.Duration;

					if (isDuration != cxtDuration) {
						continue; // 周期类型不同则跳过
					}

					// The prefix is read before the fact is replaced so that its namespace
					// declaration can be removed from the copy.
					String nsPrefix = f.getPrefixOfNamespace(f.getNamespaceURI());
					Fact newFact = xbrlInstance.createFact(con.getQName());
					f.copyTo(newFact);
					XdmElement p = f.getParent();
					// Inserting before removing keeps the new fact at the old fact's position
					// among its siblings.
					p.insertBefore(newFact, f);
					p.removeChild(f);

					newFact.removeAttributeNode(nsPrefix,
							XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
					_hasBugFixed = true;

					fixBug("fact " + f.getLocalName() + " ns: " + f.getNamespaceURI()
							+ " ->" + extendNamespaceURI);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean removeConcept(String ref) {
		_targetAction = TargetAction.RemoveConcept;
		XbrlConcept con = null;
		QName conQName = null;
		if (StringUtils.isEmpty(ref)) {
			IOHelper.writeMessage(out, "请提供删除的元素名！");
			return false;
		}

		// Output is switched off while bugFix runs so its repair messages stay silent; it is
		// restored before the messages of the removal itself.
		OutputStream os = out;
		out = null;
		bugFix(); // 把原报告中的实例修复

		out = os;

		// 取最后一个可编辑的入口分类标准
		XbrlSchema defaultDoc = null;
		// Keeps the last editable entry schema, not the first.
		for (XbrlSchema doc : getEntrySchema()) {
			if (doc != null && !doc.isReadOnly()) {
				defaultDoc = doc;
			}
		}

		if (defaultDoc == null) {
			IOHelper.writeMessage(out, "没有找到可编辑的入口分类标准！");
			return false;
		}

		// A name with a colon is resolved through the DTS prefixes; a bare name is looked up only
		// in the chosen entry schema.
		if (ref.contains(":")) {
			// prefix:local-name
			con = dts.getConcept(ref);
		} else {
			// local-name
			XmlSchemaElement se = defaultDoc.getElementByName(ref);
			if (se != null && se instanceof XbrlConcept) {
				con = (XbrlConcept) se;
			}
		}

		conQName = con != null ? con.getQName() : null;
		// If the concept is not defined, a QName is still built so that facts and contexts using
		// that name can be removed.
		if (con == null) {
			// 概念未找到时，按名称构造 QName
			int k = ref.indexOf(":");
			if (k != -1) {
				String namespaceURI = dts.getNamespaceOfPrefix(ref.substring(0, k));
				if (StringUtils.isEmpty(namespaceURI)) {
					IOHelper.writeMessage(out, "解析元素名失败，前缀未定义！");
					return false;
				}
				conQName = defaultDoc.createQName(namespaceURI,
						ref.substring(k + 1));
			} else {
				conQName = defaultDoc
						.createQName(defaultDoc.getTargetNamespace(), ref);
			}
		}

		// 1. 删除实例文档事实和上下文
		if (xbrlInstance != null) {
			// Facts are read again here because bugFix may have changed the instance.
			factsByConcept = xbrlInstance.getAllFacts(true);
			List<Fact> facts = factsByConcept.get(conQName);
			if (facts != null) {
				for (Fact f : facts) {
					IOHelper.writeMessage(out, "remove " + f.toString());
					_hasBugFixed = true;
					f.getParent().removeChild(f);
					f.getOwnerDocument().setModified(true);
				}
			}
			factsByConcept.remove(conQName);
			Map<Context, List<Fact>> factGroup = xbrlInstance.getAllItemsGroupByContext();
			// A context is removed, together with all its items, when the concept is one of its
			// dimensions or the dimension content of one of its explicit members.
			for (Context ctx : xbrlInstance.getContexts()) {
				Map<QName, MemberElement[]> members = ctx.getDimensionContents();
				boolean dimFacts = members.containsKey(conQName);
				if (!dimFacts) { // 维度事实
					for (MemberElement[] meArray : members.values()) {
						for (MemberElement me : meArray) {
							if (me instanceof ExplicitMember) {
								ExplicitMember expMem = (ExplicitMember) me;
								if (conQName.equals(expMem.getDimensionContent())) { // 所在维度对应的概念
									dimFacts = true;
									break;
								}
							}
						}
					}
				}
				if (dimFacts) {

					List<Fact> cxtFacts = factGroup.get(ctx);
					if (cxtFacts != null) {
						for (Fact f : cxtFacts) {
							IOHelper.writeMessage(out, "remove " + f.toString());
							f.getParent().removeChild(f);
							f.getOwnerDocument().setModified(true);
							_hasBugFixed = true;
						}
					}
					XdmElement parent = ctx.getParent();
					parent.removeChild(ctx);
					ctx.getOwnerDocument().setModified(true);
					_hasBugFixed = true;
				}
			}
		}

		if (con != null) {
			// 2. 删除概念定义，以及相关关系
			XbrlSchema schema = con.getSchema();
			// A read-only schema keeps its definition; label and reference links lose the concept,
			// other links have relationships purged or prohibited.
			if (schema.isReadOnly()) {
				// 支持删除实例只读模型的概念
				for (RelationshipSet rs : dts.getRelationshipSets()) {
					if (rs.contains(con)) {
						QName extendedName = rs.getExtendedName();
						if (QNameConstants.labelLink.equals(extendedName)
								|| QNameConstants.referenceLink.equals(extendedName)) {
							rs.removeTarget(con, true);
						} else {
							// 删除或禁用相关关系
							rs.purgeOrProhibitTarget(con, false);
						}
						// Each changed set is queued and rebuilt once at the end.
						pendingRelationshipSets.add(rs);
					}
				}
				IOHelper.writeMessage(out, "删除关系，保留定义.");
			} else {
				// 可 编辑 的概念
				if (con.getSchema().removeConcept(dts, con, true)) {
					schema.setModified(true);
					_hasBugFixed = true;
					IOHelper.writeMessage(out, "删除元素定义及其关系.");
				}
			}

		}

		os = out;
		out = null;
		// Rebuilding runs with output switched off as well.
		if (pendingRelationshipSets.size() > 0) {
			rebuildRelationshipSet();
		}
		out = os;
		return _hasBugFixed;
	}

	// An empty role processes every presentation set; an empty rootConcept processes every concept
	// in each set. Returns false when the root or the role is not found, or when there is no
	// instance.
	public boolean adjustDecimals(String presentationSetRole, String rootConcept) {
		_targetAction = TargetAction.AdjustDecimals;
		OutputStream os = out;
		out = null;

		bugFix(); // 把原报告中的实例修复

		out = os;
		if (xbrlInstance == null) {
			return false;
		}

		XbrlConcept root = null; // 准备处理的根概念，为null，处理所有出现的概念
		if (!StringUtils.isEmpty(rootConcept)) {
			root = dts.getConceptById(rootConcept);
			if (root == null) {
				IOHelper.writeMessage(out, "指定的根元素未找到：" + rootConcept);
				return false;
			}
		}

		// Facts read earlier, for example during bugFix, are reused.
		if (factsByConcept == null) {
			factsByConcept = xbrlInstance.getAllFacts(true);
		}

		RelationshipSet rs = null;
		Collection<RelationshipSet> rss = null;
		if (!StringUtils.isEmpty(presentationSetRole)) {
			// 单一展示关系的处理
			rs = dts.getPresentationRelationships(presentationSetRole);
			if (rs == null) {
				IOHelper.writeMessage(out, "展示关系没有找到：" + presentationSetRole);
				return false;
			}

			rss = new ArrayList<RelationshipSet>();
			rss.add(rs);
		} else {
			rss = new ArrayList<RelationshipSet>();
			rss.addAll(dts.getPresentationRelationships());
		}

		// One ConceptInfo is shared by all sets; adjustDecimalsForSet clears it at the start of
		// each set.
		final ConceptInfo ci = new ConceptInfo(root);
		for (RelationshipSet rs1 : rss) {
			// 准备要处理的概念
			adjustDecimalsForSet(rs1, ci);
		}

		return _hasBugFixed;
	}

	// Groups the numeric concepts of one set by data type and repairs decimals only for a type
	// whose facts disagree.
	private void adjustDecimalsForSet(RelationshipSet rs, ConceptInfo ci) {
		if (factsByConcept == null || factsByConcept.size() == 0)
			return;

		final Set<Object> objects = ci.objects;
		final MutableInteger counter = ci.counter;
		final Set<XbrlConcept> relatedConcepts = ci.relatedConcepts;
		final Set<XbrlConcept> children = ci.children;
		final Set<XbrlConcept> visitedConcepts = ci.visitedConcepts;
		final Set<XbrlConcept> pendingConcepts = ci.pendingConcepts;

		objects.clear();
		relatedConcepts.clear();
		children.clear();
		visitedConcepts.clear();
		pendingConcepts.clear();

		if (ci.concept == null) {
			// 处理所有出现的概念
			rs.getAllTargets(objects);
		} else {
			// 处理指定的子树
			collectSubtreeLinks(rs, ci.concept, new HashSet<>(), objects);
		}

		// 每种数据类型占两格：最小精确度、最大精确度
		int[] limitValues = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };

		boolean hasFact = false;
		for (Object obj : objects) {
			if (obj instanceof XbrlConcept) {
				XbrlConcept c = (XbrlConcept) obj;
				if (c.isAbstract() || c.isNonNumeric()) {
					continue;
				}

				int type = CasProcessor.getConceptDataType(c);
				if (type == -1) {
					continue;
				}

				List<Fact> facts = factsByConcept.get(c.getQName());
				// Concepts without facts are left out of every group and do not count as a fact.
				if (facts == null || facts.size() == 0) {
					continue;
				}

				switch (type) {
					case 6:
						children.add(c);
						break;
					case 0:
						visitedConcepts.add(c);
						break;
					case 4:
						relatedConcepts.add(c);
						break;
					case 2:
						pendingConcepts.add(c);
						break;
				}

				int min = Integer.MAX_VALUE;
				int max = Integer.MAX_VALUE;
				hasFact = true;

				for (Fact f : facts) {
					String decimals = f.getDecimals();
					// Empty and INF decimals, and values that do not parse, are ignored.
					if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
						continue;
					}

					if (Int32.tryParse(decimals, counter)) {
						if (min == Integer.MAX_VALUE || min > counter.intValue()) {
							min = counter.intValue();
						}

						if (max == Integer.MAX_VALUE || max < counter.intValue()) {
							max = counter.intValue();
						}

					}
				}

				// A concept whose facts all have empty, INF or unparsable decimals leaves the
				// limits unchanged.
				if (min == Integer.MAX_VALUE) {
					continue;
				}

				if (limitValues[type] == Integer.MAX_VALUE
						|| limitValues[type] > min) {
					limitValues[type] = min;
				}
				if (limitValues[type + 1] == Integer.MAX_VALUE
						|| limitValues[type + 1] < max) {
					limitValues[type + 1] = max;
				}
			}
		}

		if (!hasFact) { // 过滤不包含事实的展示关系
			return;
		}

		// Equal low and high values mean the facts of that type already agree, so that pass is
		// skipped.
		if (limitValues[4] != limitValues[5]) {
			alignDoubleDecimals(ci);
		}

		if (limitValues[6] != limitValues[7]) {
			alignIntegerDecimals(ci);
		}

		if (limitValues[2] != limitValues[3]) {
			fixDecimals(ci);
		}

		if (limitValues[0] != limitValues[1]) {
			harmonizeDecimals(ci);
		}
	}

	// Acts only when the highest decimals in the type-0 group is 2; non-negative decimals below 2
	// are raised to 2 and the values rounded again. Negative decimals are kept.
	private void harmonizeDecimals(ConceptInfo ci) {
		Pair<Integer, Integer> decimalRange = getDecimalRangeOfGroup(ci);
		int max = decimalRange.value;
		if (decimalRange.value == 2) {
			for (XbrlConcept c2 : ci.visitedConcepts) {
				List<Fact> facts2 = factsByConcept.get(c2.getQName());
				for (Fact f : facts2) {
					String decimals = f.getDecimals();
					if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
						continue;
					}

					// Facts with a custom dec attribute keep their decimals.
					if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
						continue; // 跳过带自定义精确度属性的事实
					}

					if (Int32.tryParse(decimals, ci.counter)) {
						if (ci.counter.intValue() >= 0 && ci.counter.intValue() < max) {
							// 仅处理非负精确度
							String origin = f.toString();
							f.setDecimals(Integer.toString(max));
							f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(),
									max));
							fixBug(origin + " @decimals=" + ci.counter + "->" + max);
						}
					}
				}
			}
		}
	}

	// Returns (min, max) of the parsable decimals of one concept's facts, with Integer.MAX_VALUE
	// for both when there are none. The concept must have a fact list.
	private Pair<Integer, Integer> getConceptDecimalRange(XbrlConcept c, ConceptInfo ci) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MAX_VALUE;
		MutableInteger counter = ci.counter;

		List<Fact> facts = factsByConcept.get(c.getQName());
		for (Fact f : facts) {
			String decimals = f.getDecimals();
			if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
				continue;
			}

			if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
				continue; // 跳过带自定义精确度属性的事实
			}

			if (Int32.tryParse(decimals, counter)) {
				if (min == Integer.MAX_VALUE || min > counter.intValue()) {
					min = counter.intValue();
				}

				if (max == Integer.MAX_VALUE || max < counter.intValue()) {
					max = counter.intValue();
				}
			}
		}

		return new Pair(min, max);
	}

	// Same range as for one concept, taken over all type-0 concepts together.
	private Pair<Integer, Integer> getDecimalRangeOfGroup(ConceptInfo ci) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MAX_VALUE;
		MutableInteger counter = ci.counter;
		for (XbrlConcept c2 : ci.visitedConcepts) {
			List<Fact> facts2 = factsByConcept.get(c2.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, counter)) {
					if (min == Integer.MAX_VALUE || min > counter.intValue()) {
						min = counter.intValue();
					}

					if (max == Integer.MAX_VALUE || max < counter.intValue()) {
						max = counter.intValue();
					}
				}
			}
		}

		return new Pair(min, max);
	}

	// Per concept of type 4, every fact below that concept's highest decimals is raised to it;
	// e.g. decimals 0 and 2 turn the 0 into 2 and round its value again. Concepts whose facts
	// already agree are skipped.
	private void alignDoubleDecimals(ConceptInfo ci) {
		for (XbrlConcept c : ci.relatedConcepts) {
			Pair<Integer, Integer> decimalRange = getConceptDecimalRange(c, ci);
			if (decimalRange.key == Integer.MAX_VALUE
					|| decimalRange.key == decimalRange.value) {
				continue;
			}

			int max = decimalRange.value;

			List<Fact> facts2 = factsByConcept.get(c.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, ci.counter)) {
					if (ci.counter.intValue() < max) {
						String origin = f.toString();
						f.setDecimals(Integer.toString(max));
						f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), max));
						fixBug(origin + " @decimals=" + ci.counter + "->" + max);
					}
				}
			}
		}
	}

	// Same raising as for type 4, for the concepts of type 6.
	private void alignIntegerDecimals(ConceptInfo ci) {
		for (XbrlConcept c : ci.children) {
			Pair<Integer, Integer> decimalRange = getConceptDecimalRange(c, ci);
			if (decimalRange.key == Integer.MAX_VALUE
					|| decimalRange.key == decimalRange.value) {
				continue;
			}

			int max = decimalRange.value;

			List<Fact> facts2 = factsByConcept.get(c.getQName());
			for (Fact f : facts2) {
				String decimals = f.getDecimals();
				if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
					continue;
				}

				if (!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) {
					continue; // 跳过带自定义精确度属性的事实
				}

				if (Int32.tryParse(decimals, ci.counter)) {
					if (ci.counter.intValue() < max) {
						String origin = f.toString();
						f.setDecimals(Integer.toString(max));
						f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), max));
						fixBug(origin + " @decimals=" + ci.counter + "->" + max);
					}
				}
			}
		}
	}

    // Raises the decimals of facts that are less precise than the concept's expected precision
    private void fixDecimals(ConceptInfo info) {
        for (XbrlConcept concept : info.pendingConcepts) {
            Pair<Integer, Integer> range = this.getConceptDecimalRange(concept, info);
            // The concept is skipped when no range was found (MAX_VALUE) or when the lower and
            // upper bounds agree, since then nothing needs raising.
            if (range.key == Integer.MAX_VALUE || range.key == range.value)
                continue;
            int decimals = range.value;
            List<Fact> facts = this.factsByConcept.get(concept.getQName());
            for (Fact f : facts) {
                String existValue = f.getDecimals();
                // Facts with no decimals, with INF, or with an explicit custom dec attribute are
                // left unchanged; only plain numeric decimals take part.
                if (StringUtils.isEmpty(existValue) || "INF".equals(existValue) || !StringUtils.isEmpty(f
                        .getAttributeValue(customDecimalsQName)))
                    continue;
                // info.counter is reused as the parse target. Only facts whose decimals are below
                // the target are raised, and never lowered. Example: decimals=0 with target 2 sets
                // decimals=2 and rounds the value to 2 places.
                if (Int32.tryParse(existValue, info.counter) && info.counter.intValue() < decimals) {
                    // The fact's text is captured before the change so the log line shows the
                    // original state.
                    String factInfo = f.toString();
                    f.setDecimals(Integer.toString(decimals));
                    String newValue = Fact.getDecimalRoundedValue(f.getInnerText(), decimals);
                    f.setInnerText(newValue);
                    fixBug(factInfo + " @decimals=" + info.counter + "->" + decimals);
                }
            }
        }
    }



    @Override
    protected RoleType createRoleType(String roleURI, String id, String name) {
        XbrlSchema targetSchema = null;
        // Only the first non-null writable entry schema is used; null is returned when there is
        // none.
        for (XbrlSchema schema : this.getEntrySchema()) {
            if (schema != null && !schema.isReadOnly()) {
                targetSchema = schema;
                RoleType[] roleTypes = targetSchema.getRoleTypes().get(roleURI);
                // An existing roleType with this URI in the first writable entry schema is reused
                // rather than duplicated.
                if (roleTypes.length > 0)
                    return roleTypes[0];
                RoleType role = targetSchema.createRoleType(roleURI, id);
                targetSchema.addRoleType(role);
                Definition definition = role.createDefinition();
                String def = id;
                // The role code is the part after the last '_' or '-' in the id. Example:
                // "role_100000" gives the definition "[100000] name".
                int last = Math.max(def.lastIndexOf("_"), def.lastIndexOf("-"));
                if (last != -1)
                    def = def.substring(last + 1);
                definition.setInnerText("[" + def + "] " + name);
                role.appendChild(definition);
                role.appendChild(role.createUsedOn(QNameConstants.presentationLink));
                role.appendChild(role.createUsedOn(QNameConstants.definitionLink));
                role.appendChild(role.createUsedOn(QNameConstants.calculationLink));
                targetSchema.setModified(true);
                this.dts.getRoleTypes().add(role);
                return role;
            }
        }
        return null;
    }

    @Override
    public Map<String, String> renameRoleURI2013() {
        this._targetAction = TargetAction.UpgradeRoleURI;
        // Output is suppressed during the preliminary bugFix pass and restored afterwards, so that
        // pass writes nothing.
        OutputStream savedOut = this.out;
        this.out = null;
        bugFix();
        this.out = savedOut;

        Map<String, String> uris = new HashMap<String, String>();
        if (getExtendMode().isRedefineMode()) {
            this.industries = CasProcessor.getIndustry(this.dts);
            // Without a detected industry, URIs are mapped through the CAS 2013 form. With exactly
            // one industry, the resolver picks the URI. With several industries, nothing is
            // renamed.
            if (this.industries == null || this.industries.length == 0) {
                // The role types are copied first, because replaceRoleURIPrefix changes URIs while
                // the loop is running.
                ArrayList<RoleType> roleTypes = new ArrayList<RoleType>(this.dts.getRoleTypes());
                for (RoleType role : roleTypes) {
                    if (XbrlHelper.isReadOnly(role))
                        continue;
                    RoleVersion version = RoleVersion.Unknown;
                    if (this instanceof Cas2015Cleaner) {
                        version = RoleVersion.V2015;
                    }
                    CasRedefineRoleType roleType = new CasRedefineRoleType(role, version);
                    // Only valid role types that have no code suffix and exactly two codes are
                    // renamed.
                    if (roleType.isValid() && StringUtils.isEmpty(roleType.getCodeSuffix()) && roleType
                            .getCodeCount() == 2) {
                        String sourceRoleURI = role.getRoleURI();
                        String newRoleURI = roleType.getCas2013URI();
                        if (this.replaceRoleURIPrefix(roleTypes, sourceRoleURI, newRoleURI))
                            uris.put(sourceRoleURI, newRoleURI);
                    }
                }
            } else if (this.industries.length == 1) {
                String industry = this.industries[0];
                RoleUriResolver resolver = new RoleUriResolver(this.dts, this.taxonomySet);
                List<RoleType> roleTypes = new ArrayList<RoleType>(this.dts.getRoleTypes());
                for (RoleType role : roleTypes) {
                    if (XbrlHelper.isReadOnly(role))
                        continue;
                    RoleVersion version = RoleVersion.Unknown;
                    if (this instanceof Cas2015Cleaner) {
                        version = RoleVersion.V2015;
                    }
                    CasRedefineRoleType roleType = new CasRedefineRoleType(role, version);
                    if (roleType.isValid() && StringUtils.isEmpty(roleType.getCodeSuffix()) && roleType
                            .getCodeCount() == 2) {
                        String sourceRoleURI = role.getRoleURI();
                        String newRoleURI = resolver.resolveRoleUri(roleType, industry);
                        if (this.replaceRoleURIPrefix(roleTypes, sourceRoleURI, newRoleURI))
                            uris.put(sourceRoleURI, newRoleURI);
                    }
                }
            }
        }

        // Every writable document is marked modified, because role URIs may be referenced anywhere
        // in the DTS.
        if (uris.size() > 0) {
            for (IXbrlDocument doc : this.dts.getDocuments()) {
                if (!doc.isReadOnly())
                    doc.setModified(true);
            }

            for (Map.Entry<String, String> entry : uris.entrySet()) {
                this.changeMenuRoleURI(entry.getKey(), entry.getValue());
            }

            // This runs after the menu update, so roleRefs still in use by the renamed links are
            // kept.
            this.removeUnreferencedRoleRefs();
        }
        this.fixBug("更新了" + uris.size() + "组角色.");
        return uris;
    }

    // Removes roleRefs that no link, arc or resource of the linkbase refers to
    private void removeUnreferencedRoleRefs() {
        for (IXbrlDocument doc : this.dts.getDocuments()) {
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase) && doc instanceof XbrlDocument) {
                XbrlDocument xbrlDocument = (XbrlDocument) doc;
                if (xbrlDocument.getDocumentElement() instanceof Linkbase) {
                    Linkbase linkbase = (Linkbase) xbrlDocument.getDocumentElement();
                    Map<String, RoleRef> refs = this.mapRoleRefs(linkbase);
                    Set<String> roleSet = new HashSet<String>();
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        QName type = link.getNodeName();
                        roleSet.add(link.getRole());
                        if (QNameConstants.presentationLink.equals(type)) {
                            for (XdmNode node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.isElement() && node instanceof PresentationArc) {
                                    PresentationArc arc = (PresentationArc) node;
                                    String r = arc.getPreferredLabel();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        } else if (QNameConstants.definitionLink.equals(type)) {
                            for (XdmNode node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.isElement() && node instanceof DefinitionArc) {
                                    DefinitionArc arc = (DefinitionArc) node;
                                    String r = arc.getTargetRole();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        } else if (!QNameConstants.calculationLink.equals(type)) {
                            for (Relationship rel : link.getRelationships()) {
                                if (rel.isRemoved())
                                    continue;
                                if (rel.toTarget() instanceof Resource) {
                                    String r = ((Resource) rel.toTarget()).getRole();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        }
                    }
                    // Whatever is left in refs after this loop is referenced nowhere in the
                    // linkbase and gets removed.
                    for (String role : roleSet) {
                        refs.remove(role);
                    }
                    if (refs.size() > 0) {
                        for (RoleRef ref : refs.values()) {
                            ref.getParent().removeChild(ref);
                        }
                        doc.setModified(true);
                    }
                }
            }
        }
    }

    private boolean replaceRoleURIPrefix(List<RoleType> roleTypes, String sourceRoleURI, String newRoleURI) {
        // An identical URI counts as no change, so the caller does not record it.
        if (sourceRoleURI.equals(newRoleURI))
            return false;
        for (RoleType role : roleTypes) {
            String uri = role.getRoleURI();
            // This is a prefix match, so sub-roles whose URIs extend the source URI are renamed
            // along with it.
            if (uri.startsWith(sourceRoleURI)) {
                uri = newRoleURI + uri.substring(sourceRoleURI.length());
                role.setRoleURI(uri, new TaxonomySet[]{this.dts});
            }
        }
        return true;
    }

    public String renameRoleURIs(List<RoleTypeRename> renames) {
        if (renames == null || renames.size() == 0)
            return null;
        CasReorderRoleTypes cas = new CasReorderRoleTypes(this, this.dts);
        // renameRoleURI moves the menu items with each role, through the temporary code, so two
        // swapped codes end swapped in the menu too.
        cas.reorder(renames);
        return cas.getErrorMessage();
    }

    @Override
    public boolean renameRoleURI(String oldRoleURI, String newRoleURI, String newID) {
        this._targetAction = TargetAction.ChangeRoleURI;
        if (StringUtils.isEmpty(oldRoleURI) || StringUtils.isEmpty(newRoleURI))
            return false;

        OutputStream savedOut = this.out;
        this.out = null;
        bugFix();
        this.out = savedOut;
        Set<String> newRoles = new HashSet<String>();
        newRoles.add(oldRoleURI);

        XbrlSchema targetSchema = null;
        for (XbrlSchema schema : this.getEntrySchema()) {
            if (schema != null && !schema.isReadOnly())
                targetSchema = schema;
        }
        if (targetSchema == null)
            return false;

        int last = oldRoleURI.lastIndexOf("/");
        if (last != -1) {
            String roleCode = oldRoleURI.substring(last + 1);
            // The final path segment must be exactly 6 characters; it is later used as the role
            // code to substitute within ids.
            if (roleCode.length() != 6) {
                fixBug("old roleURI: " + oldRoleURI + ": the code after '/' length != " + 6 + ".", true);
                return false;
            }

            RoleType[] roles = this.dts.getRoleTypes().get(oldRoleURI);
            if (roles == null || roles.length == 0)
                roles = targetSchema.getRoleTypes().get(oldRoleURI);
            if (roles == null || roles.length == 0) {
                fixBug("old roleURI: " + oldRoleURI + " is not exists.", true);
                return false;
            }

            for (RoleType role : roles) {
                if (role.getOwnerDocument().isReadOnly()) {
                    fixBug("old roleURI: " + oldRoleURI + " is readOnly.", true);
                    return false;
                }
            }
            RoleType oldRole = roles[0];

            // When the URI stays the same, only the id can change. It is refused if the new id is
            // already used in the schema, or if any linkbase referencing the role is read-only.
            if (oldRoleURI.equals(newRoleURI)) {
                if (!oldRole.getId().equals(newID)) {
                    XdmElement check = targetSchema.getElementById(newID);
                    if (check != null)
                        throw new IllegalArgumentException("new id: " + newID + " is used.");

                    List<Linkbase> linkbases = new ArrayList<Linkbase>();
                    for (RelationshipSet set : this.dts.getRelationshipSets(oldRoleURI)) {
                        for (Linkbase linkbase : getLinkbases(set.getExtendedLinks())) {
                            if (linkbase.getOwnerDocument().isReadOnly())
                                return false;
                            linkbases.add(linkbase);
                        }
                    }

                    // The id is changed only after every linkbase has been checked, so a read-only
                    // linkbase aborts the whole operation without a partial edit.
                    oldRole.setId(newID);
                    targetSchema.setModified(true);
                    for (Linkbase linkbase : linkbases) {
                        RoleRef ref = linkbase.getRoleRef(oldRoleURI);
                        if (ref != null) {
                            ref.setRoleType(oldRole);
                            linkbase.getOwnerDocument().setModified(true);
                        }
                    }
                }
                return true;
            }
            // The rename is refused if the new URI already exists anywhere in the DTS.
            RoleType[] check = this.dts.getRoleTypes().get(newRoleURI);
            if (check != null && check.length != 0) {
                fixBug("new roleURI: " + newRoleURI + " is exists.", true);
                return false;
            }

            RelationshipSet presentation = this.dts.getPresentationRelationships(oldRoleURI);
            String roleDef = oldRole.getDefinitionText();
            // Any "[code]" prefix is stripped from the definition so that createRoleType can
            // prepend the new code.
            int startIndex = roleDef.indexOf("]");
            if (startIndex != -1)
                roleDef = roleDef.substring(startIndex + 1).trim();

            Collection<Linkbase> linkbases = new HashSet<Linkbase>();

            List<RelationshipSet> list = this.findTertiaryRoleSets(oldRoleURI);
            List<RelationshipSet> subRoleSets = new ArrayList<RelationshipSet>(list);

            if (presentation != null)
                subRoleSets.add(presentation);
            subRoleSets.addAll(this.findSecondaryRoleSets(oldRoleURI));

            Set<String> visitedRoles = new HashSet<String>();
            for (RelationshipSet rel : subRoleSets) {// all subTypes
                String oldRoleURI2 = rel.getRoleURI();
                newRoles.add(oldRoleURI2);
                // Tertiary, presentation and secondary sets all carry the old URI as a prefix.
                // Replacing it produces the matching new URI for each.
                String newRoleURI2 = oldRoleURI2.replace(oldRoleURI, newRoleURI);
                last = newRoleURI2.lastIndexOf('/');
                if (last == -1)
                    continue;
                String newRoleCode = newRoleURI2.substring(last + 1);
                String roleID2 = oldRole.getId().replace(roleCode, newRoleCode);

                RoleType newRole2 = null;
                // Several relationship sets can share one role URI, so the roleType is created
                // only once and later sets reuse it.
                if (!visitedRoles.contains(newRoleURI2)) {
                    visitedRoles.add(newRoleURI2);
                    newRole2 = createRoleType(newRoleURI2, roleID2, roleDef);
                    for (UsedOn on : oldRole.getUsedOns()) {
                        try {
                            QName usedOn = on.getQName();
                            if (!newRole2.canUsedOn(usedOn))
                                newRole2.appendChild(newRole2.createUsedOn(usedOn));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixBug("create roleType = " + newRoleURI2);
                    this._hasBugFixed = true;

                    this.changeMenuRoleURI(oldRoleURI2, newRoleURI2);
                } else {
                    // getSingle may return null if createRoleType returned null for this URI
                    // earlier.
                    newRole2 = this.dts.getRoleTypes().getSingle(newRoleURI2);
                }

                Collection<ExtendedLink> extendedLinks = rel.getExtendedLinks();
                for (Linkbase linkbase : getLinkbases(extendedLinks)) {
                    linkbases.add(linkbase);
                    if (linkbase.getRoleRef(newRoleURI2) == null) {
                        RoleRef ref = linkbase.createRoleRef(newRoleURI2, null);
                        linkbase.prependChild(ref);
                        ref.setRoleType(newRole2);
                    }
                }
                for (ExtendedLink link : extendedLinks) {
                    link.setRole(newRoleURI2);
                }
                // The old set is dropped and rebuilt from each relinked link; the rebuilt sets are
                // queued until rebuildRelationshipSet runs.
                this.dts.removeRelationshipSets(rel);
                for (ExtendedLink link : extendedLinks) {
                    RelationshipSet set = new ExtendedLinkSummary(link, this.dts).getRelationshipSet();
                    if (set != null) {
                        pendingRelationshipSets.add(set);
                    }
                }
            }

            OutputStream tmpout = this.out;
            this.out = null;
            List<String> list2 = new ArrayList<String>(1);
            list2.add(newRoleURI);
            // linkbases is never null here; the size check alone decides whether the cleanup runs.
            if (linkbases != null && linkbases.size() > 0) {
                Set<String> roleURIs = new HashSet<String>();
                for (Linkbase linkbase : linkbases)
                    this.removeUnusedRoleRef(linkbase, roleURIs, list2);
            }
            if (pendingRelationshipSets.size() > 0) {
                rebuildRelationshipSet();// 重建所有关系
                for (String role : newRoles) {
                    // A footnote link is ensured for every role touched, including the original
                    // URI.
                    getOrCreateFootnoteLink(role);
                }
            }
            return this._hasBugFixed;
        }
        fixBug("old roleURI: " + oldRoleURI + " is invalid.", true);
        return false;
    }

    protected void removeUnusedRoleRef(Linkbase linkbase, Set<String> roleURIs, List<String> existRoles) {
        List<RoleRef> refs = linkbase.getRoleRefs();
        for (ExtendedLink link : linkbase.getExtendedLinks()) {
            String s = link.getRole();
            if (s != null) {
                // Empty links are deleted unless their role is in existRoles; every other link's
                // role is recorded as in use.
                if (link.isEmpty() && !existRoles.contains(s)) {
                    if (link.getParent() != null)
                        link.getParent().removeChild(link);
                } else {
                    roleURIs.add(s);
                }
            }
        }
        Set<String> roleSet = new HashSet<String>();
        // Walking backwards keeps the last occurrence of a duplicate roleRef and removes the
        // earlier ones, and lets removal happen during the scan. Refs whose role is not in use are
        // also removed.
        for (int i = refs.size() - 1; i > -1; i--) {
            RoleRef ref = refs.get(i);
            String role = ref.getRoleURI();
            if (roleSet.contains(role)) {
                ref.getOwnerDocument().setModified(true);
                ref.getParent().removeChild(ref);
                fixBug("remove dup roleRef = " + role, true);
            } else {
                roleSet.add(role);
                if (role != null && !roleURIs.contains(role)) {
                    if (ref.getParent() != null) {
                        ref.getOwnerDocument().setModified(true);
                        ref.getParent().removeChild(ref);
                    }
                }
            }
        }
    }

    public boolean changeConcepts(List<Pair<String, String>> pairs) {
        // An empty or null list counts as success.
        if (pairs == null || pairs.size() == 0)
            return true;
        List<ChangeConceptInfo> infos = new ArrayList<ChangeConceptInfo>();
        for (Pair<String, String> pair : pairs) {
            infos.add(new ChangeConceptInfo(pair));
        }
        return changeConceptNameAndLabel(infos);
    }

    @Override
    public boolean changeConceptNameAndLabel(List<ChangeConceptInfo> changePairs) {
        _targetAction = Cleaner.TargetAction.ChangeConceptName;
        if (changePairs == null || changePairs.size() == 0)
            return false;

        // The output stream is detached during bugFix so that its messages are not written, then
        // restored for the renaming messages below.
        OutputStream out = this.out;
        this.out = null;
        bugFix();
        this.out = out;

        XbrlSchema schema = null;
        // The last writable entry schema wins; new concepts are created in it and its namespace is
        // the default for names without a prefix.
        for (XbrlSchema candidate : getEntrySchema()) {
            if (candidate != null && !candidate.isReadOnly())
                schema = candidate;
        }

        if (schema == null)
            return false;

        if (xbrlInstance != null)
            factsByConcept = xbrlInstance.getAllFacts(true);

        String namespace = schema.getTargetNamespace();
        boolean checkAllContext = isCurrentFiscalYearComplete();
        for (ChangeConceptInfo info : changePairs) {
            String namespace2 = namespace;

            String oldConceptName = info.getOldConceptName();

            String oldConceptName2 = info.getOldConceptName();
            String newConceptName = info.getNewConceptName();

            // A "prefix:name" old name is resolved through the DTS prefixes; a bare name is taken
            // in the writable schema's namespace, and oldConceptName2 is given that schema's
            // default prefix for the menu update.
            int pos = info.getOldConceptName().indexOf(":");
            if (pos != -1) {
                // old concept, 老概念值（prefix:name形式）
                String prefix = info.getOldConceptName().substring(0, pos);
                oldConceptName = info.getOldConceptName().substring(pos + 1);
                namespace2 = dts.getNamespaceOfPrefix(prefix);
                if (StringUtils.isEmpty(namespace2)) {
                    this.fixBug("Old concept: " + info.getOldConceptName()
                            + " prefix is not valid.", true);
                    continue;
                }
            }
            else {
                oldConceptName2 = schema.defaultPrefix() + ":" + oldConceptName;
            }

            String newLocalName = newConceptName;
            String newNamespace = namespace;
            pos = newConceptName.indexOf(":");
            if (pos != -1) {
                // new concept, 新概念值（prefix:name形式）
                String prefix = newConceptName.substring(0, pos);
                newLocalName = newConceptName.substring(pos + 1);
                newNamespace = dts.getNamespaceOfPrefix(prefix);
                if (StringUtils.isEmpty(newNamespace)) {
                    this.fixBug("New concept: " + newConceptName + " prefix is not valid.", true);
                    continue;
                }
            }

            // The local part must be an NCName, otherwise it could not be written as an element
            // name.
            if (!XmlChar.isNCName(newLocalName)) {
                this.fixBug("New concept: " + newConceptName + " localName is not valid.", true);
                continue;
            }

            XbrlConcept oldConcept = dts.getConcept(oldConceptName, namespace2);

            XmlSchemaElement newDcConcept = null;
            if (newNamespace.equals(namespace)) {
                newDcConcept = schema.getElementByName(newLocalName);
            }
            else {
                XmlSchema[] schemas = dts.getSchemas(newNamespace);
                if (schemas != null && schemas.length > 0) {
                    for (XmlSchema sc : schemas) {
                        newDcConcept = sc.getElementByName(newLocalName);
                        if (newDcConcept != null) {
                            break;
                        }

                    }
                }

                if (newDcConcept == null) {
                    this.fixBug("New concept: " + newConceptName + " is not found in the DTS.",
                            true);
                    continue;
                }
            }

            // The English label may be updated even when the name is not changed, so this runs
            // before the isChangeName check.
            if (info.isChangeLabel() && oldConcept != null
                    && oldConcept instanceof XbrlConcept) {
                updateEnglishLabel(oldConcept, info);
            }

            if (!info.isChangeName())
                continue;

            // If the old concept does not exist, its facts and locators are still moved by QName
            // and href to an existing new concept; this handles a misspelled old name where the
            // data already uses the corrected one.
            if (oldConcept == null) {
                this.fixBug("Old concept: " + oldConceptName + " not found.", true);
                if (!(newDcConcept instanceof XbrlConcept))
                    continue;

                // 处理拼写有错但实物已经改正的情况。
                XbrlConcept newConcept = (XbrlConcept) newDcConcept;
                QName oldConceptQName = schema.createQName(namespace2, oldConceptName);
                if (newDcConcept != null && newDcConcept instanceof XbrlConcept) {
                    // 修改菜单中显示的概念值。
                    changeMenuConcept(oldConceptName2, newConceptName);
                    if (replaceFactConcept(oldConceptQName, newConcept, false)) {
                        removeDuplicateFacts(newDcConcept.getQName());
                        this.fixBug("Change missing old concept: " + info.getOldConceptName()
                                + " to " + newConceptName + ".", true);
                    }
                }
                redirectLocatorsByName(oldConceptQName, (XbrlConcept) newDcConcept);

                if (taxonomySet != null && newConcept.getLabels(dts).size() == 0) {
                    addMissingLabels(newConcept, taxonomySet.getLabelRelationships(), dts.getLabelRelationships());
                }
                else {
                    fixLabelRelationships();
                }

                this.fixBug("change concept: " + oldConceptName2 + " --> "
                        + newConcept.getPrefixedName());
                continue;
            }

            // 旧的概念必须是Xbrl概念
            if (!(oldConcept instanceof XbrlConcept)) {
                this.fixBug("Old concept: " + info.getOldConceptName()
                        + " is not an Xbrl concept.", true);
                continue;
            }

            XbrlConcept oldDcConcept = oldConcept;

            // 旧的概念必须是item概念。
            if (!oldDcConcept.isItem()) {
                this.fixBug("Old concept: " + info.getOldConceptName()
                        + " is not a top item concept.", true);
                continue;
            }

            boolean newConceptExists = false;
            XbrlConcept newDcConcept2 = null;
            boolean newConceptIsSuitable = false;
            if (newDcConcept != null) {
                // 如果新概念存在，则必须将概念赋值，进行后续检查。
                if (!(newDcConcept instanceof XbrlConcept)) {
                    this.fixBug("New concept: " + newConceptName
                            + " is not an Xbrl concept.", true);
                    continue;
                }

                newConceptExists = true;
                newDcConcept2 = (XbrlConcept) newDcConcept;
            }

            // 旧概念已在实例中使用时，新概念必须与之兼容。
            if (newConceptExists && factsByConcept != null && newDcConcept2 != null
                    && factsByConcept.containsKey(oldDcConcept.getQName())) {
                // 新概念是非抽象的；新老概念的数值性质/单位性质相同；
                // periodType不同时，需要能够修改上下文。
                if (newDcConcept2.isAbstract()) {
                    this.fixBug("New concept: " + newConceptName
                            + " is abstract, old concept is used in instance.", true);
                    continue;
                }
                else if (newDcConcept2.isNumeric() != oldDcConcept.isNumeric()
                        || newDcConcept2.isMonetaryItem() != oldDcConcept.isMonetaryItem()) {
                    this.fixBug("Old concept: " + info.getOldConceptName()
                            + "'s dataType is differenct from the new concept.", true);
                    continue;
                }
                else if (newDcConcept2.getPeriodType() != oldDcConcept.getPeriodType()) {
                    // A periodType difference is allowed only when the current fiscal year is
                    // complete and canChangeContext accepts every fact; newConceptIsSuitable then
                    // lets replaceFactConcept adjust contexts.
                    boolean canChangePeriod = checkAllContext
                            && canChangeContext(checkAllContext,
                                    factsByConcept.get(oldDcConcept.getQName()));
                    if (!canChangePeriod) {
                        this.fixBug("Old concept: " + info.getOldConceptName()
                                + "'s periodType is differenct from the new concept.", true);
                        continue;
                    }
                    else {
                        newConceptIsSuitable = true;
                    }
                }

            }

            XbrlConcept newConcept = newDcConcept2;
            if (newConcept == null) {
                // 新概念不存在时，按旧概念创建。
                newConcept = createConceptFrom(schema, newLocalName, oldDcConcept);
            }

            if (newConcept != null) {
                // 删除oldConcept的Relationship

                if (newConceptExists) {
                    // 只有原来就存在的概念，才需要清除老的关联关系。
                    purgeConceptRelationships(oldDcConcept);
                }

                // 按老的概念搜索反查找Locator元素。
                redirectLocators(oldDcConcept, newConcept);

                // 将实例中旧概念的Fact改为新概念。
                replaceFactConcept(oldDcConcept.getQName(), newConcept, newConceptIsSuitable);

                // The old declaration is removed only from the writable schema; one in another
                // schema is left in place.
                if (oldDcConcept.getSchema() == schema) {
                    schema.removeItem(oldDcConcept);
                }

                // 新概念没有标签时，从taxonomySet复制标签关系。
                if (taxonomySet != null && newConcept.getLabels(dts).size() == 0) {
                    addMissingLabels(newConcept, taxonomySet.getLabelRelationships(), dts.getLabelRelationships());
                }
                else {
                    fixLabelRelationships();
                }

                // 有可能新概念已经存在，老概念在解决前，和新概念已经同时被引用了，直接修改成新概念后形成重复Fact，将其去重。
                removeDuplicateFacts(newConcept.getQName());

                this.fixBug("change concept: " + oldDcConcept.getPrefixedName() + " --> "
                        + newConcept.getPrefixedName());

                // 修改菜单中显示的概念值。
                changeMenuConcept(oldConceptName2, newConceptName);
            }
        }

        // Returns true if any change was made, including label updates, even when some entries
        // were skipped.
        return _hasBugFixed;
    }

    private Collection<RelationshipSet> cachedRelationshipSets = null;
    private String textValue;
    protected String cas_SchemaLocation;

    private void updateEnglishLabel(XbrlConcept concept, ChangeConceptInfo info) {
        if (StringUtils.isEmpty(info.getNewEnglishLabel()))
            return;

        // Label relationship sets are fetched once and cached for all later calls.
        if (cachedRelationshipSets == null)
            cachedRelationshipSets = dts.getLabelRelationships();

        for (RelationshipSet relSet : cachedRelationshipSets) {
            List<Relationship> rels = relSet.getEffectiveChildren(concept);
            for (Relationship rel : rels) {
                // Only optional-use arcs are followed, so prohibited label links are not edited.
                if (rel.arc().getUse() == ArcUse.Optional) {
                    Object target = rel.toTarget();
                    if (target != null && target instanceof Label) {
                        Label label = (Label) target;
                        // Only the standard label role in a language starting with "en" is
                        // replaced, and only when the text actually differs.
                        if ("http://www.xbrl.org/2003/role/label".equals(label.getRole())
                                && label.getLang().startsWith("en")) {
                            if (!StringUtils.isEmpty(info.getNewEnglishLabel())
                                    && !label.getInnerText().equals(info.getNewEnglishLabel())) {
                                label.setInnerText(info.getNewEnglishLabel());
                                this.fixBug("change concept label: " + concept.getPrefixedName()
                                        + " --> " + info.getNewEnglishLabel());
                                _hasBugFixed = true;
                                // The owning linkbase is flagged modified so it is written out.
                                label.getOwnerDocument().setModified(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void removeDuplicateFacts(QName conceptName) {
        if (xbrlInstance == null)
            return;

        // Facts are re-read because replaceFactConcept has just moved facts onto this concept, so
        // an earlier map would miss them.
        factsByConcept = xbrlInstance.getAllFacts(true);
        List<Fact> list = factsByConcept.get(conceptName);

        if (list == null || list.size() == 0)
            return;

        // Walks backwards so removing index i never shifts an entry not yet visited; index 0 is
        // never removed, so the earliest of each duplicate group survives.
        for (int i = list.size() - 1; i > 0; i--) {
            Fact fact = list.get(i);
            for (int j = i - 1; j > -1; j--) {
                Fact other = list.get(j);
                // Only facts under the same parent node count as duplicates, so equal facts in
                // different tuples are kept.
                if (fact.getParent() == other.getParent() && isDuplicateFact(fact, other)) {
                    fact.getParent().removeChild(fact);
                    // The list comes from a fresh getAllFacts call; it is edited here only to keep
                    // later comparisons in step with the tree.
                    list.remove(i);
                    break;
                }
            }
        }
    }

    private boolean isDuplicateFact(Fact fact, Fact other) {
        Context ctx1 = fact.getContext();
        Context ctx2 = other.getContext();
        // Same context object is enough; different objects must both be non-null and SEqual, so a
        // fact without a context never matches one with a context.
        if (ctx1 != ctx2) {
            // 上下文对象不同时，比较其内容是否相同
            if (ctx1 == null || ctx2 == null || !ctx1.SEqual(ctx2))
                return false;
        }

        // isDuplicate alone is not enough; the raw text must also match, so equal-key facts with
        // different values are both kept.
        if (fact.isDuplicate(other)) {
            // 同时比较数据值
            return fact.getInnerText().equals(other.getInnerText());
        }
        return false;
    }

    private void purgeConceptRelationships(XbrlConcept dcConcept) {
        if (dcConcept == null)
            return;

        // 删除oldConcept的Relationship
        for (RelationshipSet relSet : dts.getLabelRelationships()) {
            relSet.purgeOrProhibitTarget(dcConcept);
            _hasBugFixed = true;
        }

        for (RelationshipSet relSet : dts.getReferenceRelationships()) {
            relSet.purgeOrProhibitTarget(dcConcept);
            _hasBugFixed = true;
        }
    }

    private void redirectLocators(XbrlConcept oldConcept, XbrlConcept newConcept) {
        IXbrlDocument[] docs = dts.getDocuments();
        List<Locator> locators1 = new ArrayList<Locator>();
        List<Locator> locators2 = new ArrayList<Locator>();
        Map<String, String> labelMap = new HashMap<String, String>();
        for (IXbrlDocument doc : docs) {
            // Only writable linkbase documents are edited; read-only ones keep their locators to
            // the old concept.
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
                    && (doc instanceof XbrlDocument)) {
                XbrlDocument linkbaseFile = (XbrlDocument) doc;
                if (!(linkbaseFile.getDocumentElement() instanceof Linkbase))
                    continue;
                Linkbase lb = (Linkbase) linkbaseFile.getDocumentElement();
                List<ExtendedLink> links = lb.getExtendedLinks();
                for (ExtendedLink link : links) {
                    locators1.clear();
                    locators2.clear();
                    XdmNode child = link.getFirstChild();
                    while (child != null) {
                        if (child instanceof Locator) {
                            Locator locator = (Locator) child;
                            Object target = locator.getFinalTarget();
                            if (target == newConcept)
                                locators2.add(locator);
                            else if (target == oldConcept)
                                locators1.add(locator);
                        }
                        child = child.getNextSibling();
                    }

                    if (locators1.size() > 0) {
                        labelMap.clear();
                        boolean gatAlter = (locators2.size() > 0);
                        this._hasBugFixed = true;
                        for (int i = 0, size = locators1.size(); i < size; i++) {
                            Locator locator = locators1.get(i);
                            String oldLabel = locator.getLabel();
                            String oldName = oldConcept.getName();
                            String newName = newConcept.getName();
                            // Locators sharing one old label must map to the same new label, so
                            // the arcs that replaceArcEndpoints rewrites keep pointing at all of
                            // them.
                            String newLabel = labelMap.get(oldLabel);
                            if (newLabel == null) {
                                // An exact match becomes the new name; a label that contains the
                                // old name has only that part swapped, e.g. "loc_Cash_1" for Cash
                                // to Money becomes "loc_Money_1"; any other label becomes the bare
                                // new name.
                                if (oldLabel.equals(oldName))
                                    newLabel = newName;
                                else if (oldLabel.contains(oldName))
                                    newLabel = oldLabel.replace(oldName, newName);
                                else
                                    newLabel = newName;

                                // When the link already has locators for the new concept, the new
                                // label gets a "_cc_N" suffix until it is unique among them,
                                // starting at _cc_2; for example, "Revenue" taken becomes
                                // "Revenue_cc_2", then "Revenue_cc_3".
                                if (gatAlter) {
                                    String value = newLabel;
                                    int index = 1;
                                    while (containsLabel(locators2, value)) {
                                        value = newLabel + "_cc_" + (++index);
                                    }
                                    newLabel = value;
                                }

                                labelMap.put(oldLabel, newLabel);
                            }

                            locator.setTarget(newConcept);
                            locator.setLabel(newLabel);

                            // Arcs refer to locators by xlink label, so every arc from or to the
                            // old label must be renamed along with the locator or it would dangle.
                            replaceArcEndpoints(link, oldLabel, newLabel);
                        }
                        // The changed link's relationship set is queued, and
                        // rebuildRelationshipSet runs once after all documents, not per link.
                        RelationshipSet relSet = dts
                                .getRelationshipSet(link.getNodeName(), link.getRole());
                        if (relSet != null)
                            this.pendingRelationshipSets.add(relSet);
                    }
                }
            }
        }
        rebuildRelationshipSet();
    }

    /**
     * 重定向引用某概念的定位器值
     */
    private void redirectLocatorsByName(QName qname, XbrlConcept newConcept) {
        String nodePrefix = dts.getPrefixOfNamespaceURI(qname.getNamespaceURI());
        // Without a prefix for the namespace the href fragment cannot be formed, so nothing is
        // redirected.
        if (StringUtils.isEmpty(nodePrefix))
            return;

        // Matching is by href fragment "#prefix_localName", because the old concept could not be
        // resolved and there is no object to compare targets against.
        String locatorSuffix = "#" + nodePrefix + "_" + qname.getLocalPart();

        IXbrlDocument[] docs = dts.getDocuments();
        List<Locator> locators1 = new ArrayList<Locator>();
        List<Locator> locators2 = new ArrayList<Locator>();
        Map<String, String> labelMap = new HashMap<String, String>();
        for (IXbrlDocument doc : docs) {
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
                    && (doc instanceof XbrlDocument)) {
                XbrlDocument linkbaseFile = (XbrlDocument) doc;
                if (!(linkbaseFile.getDocumentElement() instanceof Linkbase))
                    continue;
                Linkbase lb = (Linkbase) linkbaseFile.getDocumentElement();
                List<ExtendedLink> links = lb.getExtendedLinks();
                for (ExtendedLink link : links) {
                    locators1.clear();
                    locators2.clear();
                    XdmNode child = link.getFirstChild();
                    while (child != null) {
                        if (child instanceof Locator) {
                            Locator locator = (Locator) child;
                            Object target = locator.getFinalTarget();
                            String href = locator.getHref();
                            if (target == newConcept)
                                locators2.add(locator);
                            else if (href.endsWith(locatorSuffix))
                                locators1.add(locator);
                        }
                        child = child.getNextSibling();
                    }

                    if (locators1.size() > 0) {
                        labelMap.clear();
                        boolean gatAlter = (locators2.size() > 0);
                        this._hasBugFixed = true;
                        for (int i = 0, size = locators1.size(); i < size; i++) {
                            Locator locator = locators1.get(i);
                            String oldLabel = locator.getLabel();
                            String oldName = qname.getLocalPart();
                            String newName = newConcept.getName();
                            String newLabel = labelMap.get(oldLabel);
                            if (newLabel == null) {
                                if (oldLabel.equals(oldName))
                                    newLabel = newName;
                                else if (oldLabel.contains(oldName))
                                    newLabel = oldLabel.replace(oldName, newName);
                                else
                                    newLabel = newName;

                                if (gatAlter) {
                                    String value = newLabel;
                                    int index = 1;
                                    while (containsLabel(locators2, value)) {
                                        value = newLabel + "_cc_" + (++index);
                                    }
                                    newLabel = value;
                                }

                                labelMap.put(oldLabel, newLabel);
                            }

                            locator.setTarget(newConcept);
                            locator.setLabel(newLabel);
                            replaceArcEndpoints(link, oldLabel, newLabel);
                        }
                        RelationshipSet relSet = dts
                                .getRelationshipSet(link.getNodeName(), link.getRole());
                        if (relSet != null)
                            this.pendingRelationshipSets.add(relSet);
                    }
                }
            }
        }
        rebuildRelationshipSet();
    }

    private boolean containsLabel(List<Locator> locators, String label) {
        for (int i = 0, size = locators.size(); i < size; i++) {
            if (locators.get(i).getLabel().equals(label))
                return true;
        }
        return false;
    }

    private void replaceArcEndpoints(ExtendedLink link, String oldLabel, String newLabel) {
        XdmNode child = link.getFirstChild();
        while (child != null) {
            if (child instanceof Arc) {
                Arc arc = (Arc) child;
                if (arc.getFrom().equals(oldLabel))
                    arc.setFrom(newLabel);
                if (arc.getTo().equals(oldLabel))
                    arc.setTo(newLabel);
            }
            child = child.getNextSibling();
        }
    }

    private XbrlConcept createConceptFrom(XbrlSchema schema, String newLocalName,
            XbrlConcept oldConcept) {
        String prefix = schema.defaultPrefix();
        schema.setModified(true);
        // The copy takes every schema attribute of the old concept except name and id, so a
        // created concept has the same type, period, balance and substitution group.
        XbrlConcept newConcept = new XbrlConcept(schema, true);
        newConcept.addNamespaces(oldConcept.getNamespaceContext());

        newConcept.setName(newLocalName);
        // The id follows the "prefix_localName" form that locator hrefs use, e.g. prefix "cas"
        // with "Cash" gives "cas_Cash".
        newConcept.setId(prefix + "_" + newLocalName);

        if (oldConcept.getSchemaTypeName() != null && !oldConcept.getSchemaTypeName().isEmpty())
            newConcept.setSchemaTypeName(oldConcept.getSchemaTypeName());

        // 默认转换值
        newConcept.setPeriodType(oldConcept.getPeriodType());
        newConcept.setBalance(oldConcept.getBalance());

        if (oldConcept.getRefName() != null)
            newConcept.getRef().setTargetQName(oldConcept.getRefName());

        newConcept.setSubstitutionGroup(oldConcept.getSubstitutionGroup());
        newConcept.setNillable(oldConcept.isNillable());
        newConcept.setAbstract(oldConcept.isAbstract());
        newConcept.setMinOccurs(oldConcept.getMinOccurs());
        newConcept.setMaxOccurs(oldConcept.getMaxOccurs());
        newConcept.setDefaultValue(oldConcept.getDefaultValue());
        newConcept.setFixedValue(oldConcept.getFixedValue());
        newConcept.setFinal(oldConcept.getFinal());
        newConcept.setBlock(oldConcept.getBlock());

        XdmAttribute[] attrs = oldConcept.getUnhandledAttributes();
        if (attrs != null) {
            for (XdmAttribute attr : attrs) {
                newConcept.addUnhandledAttribute(attr);
            }
        }

        schema.addConcept(newConcept);
        // processConcept runs last so that it sees all copied attributes.
        XbrlHelper.processConcept(newConcept);
        return newConcept;
    }
    private QName defaultAxisName;

    /**
     * Adds the xbrldi namespace and its schema location to xsi:schemaLocation, unless the
     * attribute already mentions that namespace.
     */
    private void addXbrldiSchemaLocation() {
        if (xbrlInstance == null) {
            return;
        }
        String schemaLocation = xbrlInstance
                .getAttributeValue(QNameConstants.schemaLocation);
        if (StringUtils.contains(schemaLocation, "http://xbrl.org/2006/xbrldi") == false) {
            if (schemaLocation == null) {
                schemaLocation = "";
            }
            // A space separates the new namespace and location pair from existing entries. A null
            // or empty attribute gets no leading space.
            if(StringUtils.isEmpty(schemaLocation) == false) {
                schemaLocation += " ";
            }
            xbrlInstance.setAttribute("xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            schemaLocation += "http://xbrl.org/2006/xbrldi" + " "
                    + "http://www.xbrl.org/2006/xbrldi-2006.xsd";
            xbrlInstance.setAttribute(QNameConstants.schemaLocation,
                    schemaLocation);
            // The owner document is marked modified so the changed attribute is saved.
            xbrlInstance.getOwnerDocument().setModified(true);
            _hasBugFixed = true;
        }
    }

    private void fixFacts() {
        if (xbrlInstance == null) {
            return;
        }
        // The schema location is fixed before the facts are read, so xbrldi dimension content in
        // contexts can be resolved.
        addXbrldiSchemaLocation();

        // Facts are grouped by concept QName. Concepts that are not in the DTS, and facts without
        // a context, are skipped.
        factsByConcept = xbrlInstance.getAllFacts(true);
        for (Map.Entry<QName, List<Fact>> entry : factsByConcept.entrySet()) {
            XbrlConcept concept = dts.getConcept(entry.getKey());
            if (concept == null)
                continue;
            boolean conceptVar = concept.getPeriodType() == PeriodType.Duration;
            for (Fact fact : entry.getValue()) {
                Context context = fact.getContext();
                if (context == null)
                    continue;
                boolean contextVar = context.getPeriodType() == PeriodType.Duration;
            }
        }
        bugFixRemoveDuplicateFacts();
    }

    private void fixLocators() {
        try {
            // Maps a schema loaded from a non-http source to the http-loaded schema with the same
            // target namespace. Locs pointing into the key schema are moved to the value schema.
            Map<XmlSchema, XmlSchema> replacedSchemas = new HashMap<XmlSchema, XmlSchema>();
            for (XmlSchema schema : dts.getSchemas()) {
                String namespace = schema.getTargetNamespace();
                if (StringUtils.isEmpty(namespace)) {
                    continue;
                }
                XmlSchema[] schemas = dts.getSchemas(namespace);
                if (schemas == null || schemas.length <= 1) {
                    continue;
                }
                XmlSchema right = null;
                // The first schema of the namespace whose source URI starts with "http:" is taken
                // as the one to keep. If none does, the namespace is left alone.
                for (XmlSchema s : schemas) {
                    if (s.getSourceURI() == null) {
                        continue;
                    }
                    if (s.getSourceURI().startsWith("http:")) {
                        right = s;
                        break;
                    }
                }
                if (right == null) {
                    continue;
                }
                for (XmlSchema s : schemas) {
                    if (s != right && s.getSourceURI() != null
                            && s.getSourceURI().startsWith("http:") == false) {
                        // A local copy is only treated as the same schema when it declares exactly
                        // as many elements as the http one. A copy with 10 elements is not mapped
                        // to an http schema with 11.
                        if (s.getElements().size() == right.getElements()
                                .size()) {
                            replacedSchemas.put(s, right);
                        }
                    }
                }
            }
            boolean changed = false;
            Map<String, Loc[]> labelLocs = new HashMap<String, Loc[]>();
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if ((doc instanceof XbrlDocument) == false)
                        continue;
                    XbrlDocument xbrlDoc = (XbrlDocument) doc;
                    if ((xbrlDoc.getDocumentElement() instanceof Linkbase) == false) {
                        continue;
                    }
                    Linkbase linkbase = (Linkbase) xbrlDoc.getDocumentElement();
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        boolean def = link.getNodeName().equals(
                                QNameConstants.definitionLink);
                        if (def) {
                            // Duplicate detection is scoped to one definition link: the
                            // label-to-loc map is emptied at the start of each one, so equal
                            // labels in different links never collide.
                            labelLocs.clear();
                        }
                        // The flag is reset per extended link, so each link decides on its own
                        // whether its relationship set must be rebuilt.
                        changed = false;
                        XdmNode next = link.getFirstChild();
                        // The next sibling is read before the current node is looked at, because
                        // the loc may be removed from the link below and the walk must not rely on
                        // a detached node.
                        while (next != null) {
                            XdmNode node = next;
                            next = next.getNextSibling();
                            // element nodes only
                            if (node.getNodeNature() != Node.ELEMENT) {
                                continue;
                            }
                            if ((node instanceof Loc) == false) {
                                continue;
                            }
                            Loc loc = (Loc) node;
                            Object target = loc.getFinalTarget();
                            // A loc that resolves to nothing, or only to itself, has lost its
                            // target and is repaired from the concept id after the last '#' in its
                            // href.
                            if (target == null || target == loc) {
                                String href = loc.getHref();
                                reportBug("link:loc lost target, " + href);
                                int pos = href.lastIndexOf("#");
                                if (pos != -1) {
                                    String id = href.substring(pos + 1);
                                    XbrlConcept s = dts.getConceptById(id);
                                    if (null != s) {
                                        XbrlConcept single = s;
                                        // If the concept found by id lives in a schema being
                                        // replaced, the loc is pointed at the same-named element
                                        // of the http schema instead.
                                        if (replacedSchemas.size() > 0) {
                                            XmlSchema sch = replacedSchemas
                                                    .get(s.getSchema());
                                            if (sch != null) {
                                                XmlSchemaElement e = sch
                                                        .getElementByName(s
                                                                .getQName());
                                                if (e instanceof XbrlConcept) {
                                                    single = (XbrlConcept) e;
                                                }
                                            }
                                        }
                                        loc.setTarget(single);
                                        String v = loc.getHref();
                                        loc.getOwnerDocument().setModified(true);
                                        fixBug("link:loc @xlink:href='" + v
                                                + "'");
                                        changed = true;
                                    } else {
                                        // When no concept has that id but the href points into an
                                        // .xsd, the loc cannot be repaired and is removed. Other
                                        // hrefs without a target are only reported.
                                        if (StringUtils.endsWithIgnoreCase(
                                                href.substring(0, pos), ".xsd")) {
                                            link.removeChild((XdmNode) loc);
                                            link.getOwnerDocument().setModified(
                                                    true);
                                            fixBug("link:loc @xlink:href='"
                                                    + href + "' removed.");
                                            changed = true;
                                        }
                                    }
                                }
                            } else {
                                // A loc whose target is valid but lives in a schema being replaced
                                // is still retargeted, so no link keeps referencing the duplicate
                                // schema.
                                if (replacedSchemas.size() > 0) {
                                    if (target instanceof XbrlConcept) {
                                        XbrlConcept concept = (XbrlConcept) target;
                                        if (replacedSchemas.containsKey(concept
                                                .getSchema())) {
                                            String href = loc.getHref();
                                            reportBug("link:loc error target, "
                                                    + href);
                                            XmlSchema sch = replacedSchemas
                                                    .get(concept.getSchema());
                                            XmlSchemaElement e = sch
                                                    .getElementByName(concept
                                                            .getQName());
                                            if (e instanceof XbrlConcept) {
                                                concept = (XbrlConcept) e;
                                                loc.setTarget(concept);
                                                String v = loc.getHref();
                                                loc.getOwnerDocument()
                                                        .setModified(true);
                                                fixBug("link:loc @xlink:href='"
                                                        + v + "'");
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (def) {
                                // Kill dup loc@definitionLink.
                                String lbl = loc.getLabel();
                                // The map keeps only the first loc seen for each xlink:label, as a
                                // one-element array. A later loc with the same label and the same
                                // href is a duplicate and is dropped. Same label with a different
                                // href is kept.
                                Loc[] buds = labelLocs.get(lbl);
                                if (buds == null) {
                                    buds = new Loc[] { loc };
                                    labelLocs.put(lbl, buds);
                                } else {
                                    String s = loc.getHref();
                                    for (Loc bud : buds) {
                                        if (s.equals(bud.getHref())) {
                                            loc.getParent()
                                                    .removeChild(loc);
                                            changed = true;
                                            fixBug("remove dup link:loc@definitionLink xlink:label=\""
                                                    + lbl
                                                    + "\" xlink:role=\""
                                                    + link.getRole()
                                                    + "\"", true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (changed) {
                            // Marks this link's relationship set for rebuild only when a loc was
                            // retargeted or removed, so the cached relationships stop reflecting
                            // the old targets.
                            QName name = link.getNodeName();
                            RelationshipSet set = dts.getRelationshipSet(name,
                                    link.getRole());
                            if (set == null) {
                                set = dts.createRelationshipSet(link);
                            }
                            if (this.pendingRelationshipSets
                                    .contains(set) == false) {
                                this.pendingRelationshipSets.add(set);
                            }
                        }
                        // In Clean mode the duplicate schemas are dropped from the DTS and the
                        // instance cache is cleared, so facts are looked up against the remaining
                        // schemas.
                        if (_targetAction == TargetAction.Clean) {
                            // Remove Dup-schema.
                            if (replacedSchemas.size() > 0) {
                                for (XmlSchema schema : replacedSchemas.keySet()) {
                                    dts.removeSchema(schema);
                                }
                                if (xbrlInstance != null) {
                                    xbrlInstance.clearCache();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure ends the whole pass and only the message is logged. Changes already made
            // to earlier links remain.
            LogWatch.error("fix locator: " + ex.getMessage());
        }
    }

    private boolean fixLinkArcs(ExtendedLink link) {
        boolean changed = false;
        ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);
        // Arcs removed for a missing end are collected here and taken out of the summary's list
        // afterwards. The loc check below then counts only arcs that remain in the link.
        List<Arc> missArcs = new ArrayList<Arc>();
        for (Arc arc : summary.getArcs()) {
            if (summary.hasArcEnd(arc.getFrom()) == false
                    || summary.hasArcEnd(arc.getTo()) == false) {
                // An arc is removed if either its from or its to label has no matching end in this
                // link.
                link.removeChild(arc);
                link.getOwnerDocument().setModified(true);
                fixBug("remove arc miss end: " + arc.toString() + " = "
                        + arc.getFrom() + " - " + arc.getTo());
                _hasBugFixed = true;
                changed = true;
                missArcs.add(arc);
            }
        }
        summary.getArcs().removeAll(missArcs);
        XdmNode next = link.getFirstChild();
        while (next != null) {
            XdmNode node = next;
            next = next.getNextSibling();
            if ((node instanceof Loc) == false) {
                continue;
            }
            Loc loc = (Loc) node;
            String lbl = loc.getLabel();
            boolean removeLoc = true;
            // A loc is kept only if some remaining arc starts from its label. A loc that is only
            // ever an arc's to end is removed as well.
            for (Arc arc : summary.getArcs()) {
                if (lbl.equals(arc.getFrom())) {
                    removeLoc = false;
                    break;
                }
            }
            if (removeLoc) {
                link.removeChild(loc);
                fixBug("remove useless loc: " + lbl);
                _hasBugFixed = true;
            }
        }
        summary = null;
        // Only arc removal sets the changed flag and schedules the relationship set. Removing locs
        // alone does not.
        if (changed) {
            QName name = link.getNodeName();
            RelationshipSet set = dts.getRelationshipSet(name, link.getRole());
            if (set == null) {
                set = dts.createRelationshipSet(link);
            }
            if (pendingRelationshipSets.contains(set) == false) {
                pendingRelationshipSets.add(set);
            }
        }
        return changed;
    }

    private void fixArcMissingEnds() {
        try {
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if ((doc instanceof XbrlDocument) == false)
                        continue;
                    XbrlDocument xbrlDoc = (XbrlDocument) doc;
                    if ((xbrlDoc.getDocumentElement() instanceof Linkbase) == false) {
                        continue;
                    }
                    Linkbase linkbase = (Linkbase) xbrlDoc.getDocumentElement();
                    boolean changed = false;
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        // Only links already flagged with a syntax error are scanned. Well-formed
                        // links are skipped without building a summary.
                        if (link.isSyntaxError() == false) {
                            continue;
                        }
                        changed = false;
                        ExtendedLinkSummary summary = new ExtendedLinkSummary(
                                link, dts);
                        for (Arc arc : summary.getArcs()) {
                            if (summary.hasArcEnd(arc.getFrom()) == false
                                    || summary.hasArcEnd(arc.getTo()) == false) {
                                link.removeChild(arc);
                                link.getOwnerDocument().setModified(true);
                                fixBug("remove arc miss end: " + arc.toString()
                                        + " = " + arc.getFrom() + " - "
                                        + arc.getTo());
                                _hasBugFixed = true;
                                changed = true;
                            }
                        }
                        summary = null;
                        if (changed) {
                            QName name = link.getNodeName();
                            RelationshipSet set = dts.getRelationshipSet(name,
                                    link.getRole());
                            if (set == null) {
                                set = dts.createRelationshipSet(link);
                            }
                            if (pendingRelationshipSets.contains(set) == false) {
                                pendingRelationshipSets.add(set);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWatch.error("fix arc: " + ex.getMessage());
        }
    }

    private void fixLabelRelationships() {
        if (taxonomySet == null) {
            return;
        }
        try {
            Collection<RelationshipSet> currentLabelRelationships = dts
                    .getLabelRelationships();
            Collection<RelationshipSet> exactlyLabels = taxonomySet
                    .getLabelRelationships();
            if (presentationRelationships == null) {
                presentationRelationships = dts.getPresentationRelationships();
            }
            // The set gathers every object reached by any presentation relationship. Each one is
            // checked once, even if it appears in several presentation links.
            Set<Object> ends = new HashSet<Object>();
            for (RelationshipSet set : presentationRelationships) {
                set.getAllTargets(ends);
            }
            for (Object obj : ends) {
                boolean hasLabels = false;
                // An object counts as labelled only if an optional label arc leads to a label with
                // the standard label role. Labels in other roles do not count here.
                labelLoop: for (RelationshipSet set : currentLabelRelationships) {
                    for (Relationship rel : set.getEffectiveChildren(obj)) {
                        if (rel.arc().getUse() == ArcUse.Optional) {
                            Object label = rel.toTarget();
                            if ((null != label) && label instanceof Label) {
                                if (("http://www.xbrl.org/2003/role/label")
                                        .equals(((Label) label).getRole())) {
                                    hasLabels = true;
                                    break labelLoop;
                                }
                            }

                        }
                    }
                }
                if (hasLabels == false) {
                    // Only concepts receive missing labels. Other presentation targets without a
                    // standard label are skipped.
                    if (obj instanceof XbrlConcept) {
                        addMissingLabels((XbrlConcept) obj,
                                exactlyLabels, currentLabelRelationships);
                    }
                }
            }
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if (doc instanceof XbrlDocument) {
                        XbrlDocument xbrlDoc = (XbrlDocument) doc;
                        if (xbrlDoc.getDocumentElement() instanceof Linkbase) {
                            Linkbase linkbase = (Linkbase) xbrlDoc
                                    .getDocumentElement();
                            for (ExtendedLink link : linkbase
                                    .getExtendedLinks()) {
                                // The preferred-label pass runs only over presentation links
                                // flagged with a syntax error.
                                if (link.isSyntaxError() == false) {
                                    continue;
                                }
                                if (!link.getNodeName().equals(
                                        QNameConstants.presentationLink))
                                    continue;
                                for (Relationship rel : link
                                        .getRelationships()) {
                                    Arc arc = rel.arc();
                                    if ((((Object) arc) instanceof PresentationArc) == false) {
                                        continue;
                                    }
                                    String role = ((PresentationArc) arc)
                                            .getPreferredLabel();
                                    // Arcs without a preferredLabel need no extra label, because
                                    // the standard label was already handled above.
                                    if (!StringUtils.isEmpty(role)) {
                                        XbrlConcept concept = rel
                                                .toConcept();
                                        if (concept == null)
                                            continue;
                                        int tag = 0;
                                        x: for (RelationshipSet set : currentLabelRelationships) {
                                            for (Relationship rel2 : set
                                                    .getEffectiveChildren(concept)) {
                                                if (rel2.arc().getUse() == ArcUse.Optional) {
                                                    Object label = rel2
                                                            .toTarget();
                                                    if ((null == label)
                                                            || (label instanceof Label) == false)
                                                        continue;
                                                    Label lo = (Label) label;
                                                    if (role.equals(lo
                                                            .getRole())) {
                                                        String lang = lo
                                                                .getLang();
                                                        tag += (lang
                                                                .startsWith("zh") ? 2
                                                                : 0);
                                                        tag += (lang
                                                                .startsWith("zh") ? 1
                                                                : 0);
                                                        if (tag == 3) {
                                                            break x;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (tag != 3) {
                                            boolean added = addMissingLabels(
                                                    concept, exactlyLabels,
                                                    currentLabelRelationships);
                                            // When labels were added, the label relationship set
                                            // with the same role as this presentation link is
                                            // queued, if one exists.
                                            if (added) {
                                                RelationshipSet relSetRoot = dts
                                                        .getRelationshipSet(
                                                                QNameConstants.labelLink,
                                                                link.getRole());
                                                if (relSetRoot != null) {
                                                    this.pendingRelationshipSets
                                                            .add(relSetRoot);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every relationship set queued by the passes above is rebuilt once at the end, rather
            // than after each change.
            rebuildRelationshipSet();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean addMissingLabels(XbrlConcept concept,
            Collection<RelationshipSet> currentLabelRelationships,
            Collection<RelationshipSet> theLabels) {
        // Without both label documents (cn.xml, en.xml), nothing is added and false is returned.
        CleaningState cs = getCleaningState();
        if (cs.isIncomplete()) {
            return false;
        }
        boolean result = false;
        for (RelationshipSet rset : currentLabelRelationships) {
            for (Relationship rel : rset.getEffectiveChildren(concept)) {
                // Only optional label arcs to Label objects are taken as sources for copying.
                if (rel.isOptional() == false) {
                    continue;
                }
                if ((rel.toTarget() instanceof Label) == false)
                    continue;
                Label exactlyLabel = (Label) rel.toTarget();
                String role = exactlyLabel.getRole();
                boolean tag = false;
                labelLoop: for (RelationshipSet set : theLabels) {
                    for (Relationship rel2 : set.getEffectiveChildren(concept)) {
                        if (rel2.arc().getUse() == ArcUse.Optional) {
                            Object label = rel2.toTarget();
                            if ((null == label)
                                    || (label instanceof Label) == false)
                                continue;
                            Label check = (Label) label;
                            // A label counts as already present only when both role and language
                            // match. The same role in another language is still added.
                            if (role.equals(check.getRole())
                                    && check.getLang().equals(
                                            exactlyLabel.getLang())) {
                                tag = true;
                                break labelLoop;
                            }
                        }
                    }
                }
                if (tag == false) {
                    tag = addLabel(concept, exactlyLabel, cs);
                    if (tag) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
	private Map<ExtendedLink, String> extendedLinkNames;
	private CleanOption cleanOption;

	private HashSet<String> nameSet = new HashSet<>();
	private QName currentQName;

	@SuppressWarnings("unchecked")
	private void loadDimensionState() {
		keyFlags = null;
		// Without an instance there are no facts, so the map is empty and cleanSchema falls back
		// to relationship-set membership instead.
		this.factsByConcept = byInstance ? xbrlInstance.getAllFacts(true) : new HashMap<QName, List<Fact>>();
		dimensionQNames = new HashSet<QName>();
		if (byInstance) {
			for (net.obsavex.xbrl.core.Context ctx : xbrlInstance.getContexts()) {
				Map dimMap = ctx.getDimensionContents();
				dimensionQNames.addAll(dimMap.keySet());
				for (MemberElement[] elArr : (Collection<MemberElement[]>) dimMap.values()) {
					for (MemberElement el : elArr) {
						// The dimension content of an explicit member is also recorded, so a
						// concept that appears only as a member value still counts as used.
						if (el instanceof ExplicitMember) {
							QName dimName = ((ExplicitMember) el).getDimensionContent();
							if (dimName != null && dimName.isEmpty() == false)
								dimensionQNames.add(dimName);
						}
					}
				}
			}
		}

		qnameSet = new HashSet<QName>();
		qnameSet.addAll(factsByConcept.keySet());
		qnameSet.addAll(dimensionQNames);
		
		childQNames = new HashMap<QName, List<QName>>();
		dimensionMembers = new HashMap<QName, List<QName>>();
		// For each default member two lists are built: all dimensions it defaults, and only those
		// dimensions the instance never uses; the second list marks defaults that are candidates
		// for removal.
		for (QName name : dts.hasDefaultDimensions()) {
			for (QName qName : dts.getDimensionDefault(name)) {
				List<QName> list = dimensionMembers.get(qName);
				if (list == null) {
					list = new ArrayList<QName>(1);
					dimensionMembers.put(qName, list);
				}
				list.add(name);
				if(!dimensionQNames.contains(name)){
					list = childQNames.get(qName);
					if (list == null) {
						list = new ArrayList<QName>(1);
						childQNames.put(qName, list);
					}
					list.add(name);
				}
			}
		}
		
		conceptsByQName = null;
		
		presentationRelationships = dts.getPresentationRelationships();
		definitionSets = dts.getDefinitionRelationships();
		otherRelationshipSets = dts.getCalculationRelationships();
		
		visitedObjects = new HashSet<>();
		// Every target reachable from the presentation sets is gathered into visitedObjects up
		// front.
		for (RelationshipSet set : presentationRelationships) {
			set.getAllTargets(visitedObjects);
		}
		
		this.activeNamespace = cas_NamespaceURI;
		for(XmlSchema schema : dts.getSchemas()){
			String uri = schema.getTargetNamespace();
			// Schemas under the xbrl.org namespaces, or with no namespace, are never candidates
			// for the active namespace.
			if (StringUtils.isEmpty(uri) || uri.startsWith("http://www.xbrl.org/")
					|| uri.startsWith("http://xbrl.org/"))
				continue;
			
			if (uri.startsWith(this.cas_NamespaceURI_Part)){
				// An exact match with the configured namespace keeps it; any other namespace under
				// the same root is used only when its prefix is "cas", and a later schema
				// overrides an earlier one.
				if (uri.equals(this.cas_NamespaceURI)){
					activeNamespace = cas_NamespaceURI;
					continue;
				}
				
				String prefix = schema.getPrefixOfNamespace(uri);
				if ("cas".equals(prefix)){
					activeNamespace = uri;
				}
			}			
		}
		
		concept = dts.getConcept("SeparateMember", 
			StringUtils.isEmpty(activeNamespace)?cas_NamespaceURI:activeNamespace);
		if (concept != null)
			dimensionQNames.add(concept.getQName());
		
		currentConcept = dts.getConcept("ConsolidatedAndIndividualFinancialStatementAxis", 
			StringUtils.isEmpty(activeNamespace)?cas_NamespaceURI:activeNamespace);
	}
	protected void initializeCas() {
		cas_NamespaceURI = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas";
		cas_SchemaLocation = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_core_2010-09-30.xsd";
		cas_EntrySchemaLocation = "http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_entry_point_2010-09-30.xsd";
		cas_NamespaceURI_Part = "http://xbrl.mof.gov.cn/taxonomy/";
	}
	
	@SuppressWarnings("unchecked")
	private void cleanSchema(boolean taxonomy, boolean clearTarget) {
		List<QName> removeQNames = new ArrayList<>();
		Set<QName> qnameSet2 = new HashSet<QName>();
		Set<QName> qnameSet3 = new HashSet<QName>();

		XmlSchema[] schemas = dts.getSchemas(extendNamespaceURI);
		if (schemas != null && schemas.length > 0 && schemas[0] instanceof XbrlSchema) {
			XbrlSchema schema = (XbrlSchema) schemas[0];
			
			Map<QName, Object> map = (Map<QName, Object>) (Map) schema.getElements();
			if (map != null && !map.isEmpty()) {
				Iterator<Map.Entry<QName, Object>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<QName, Object> entry = iter.next();
					QName qName = entry.getKey();
					XbrlConcept concept = entry.getValue() instanceof XbrlConcept
							? (XbrlConcept) entry.getValue() : null;
					if (concept != null) {
						fixConcept(concept);
						if (byInstance == true) {
							// A concept used by a fact or a context dimension is kept; otherwise
							// it is searched for in the presentation and definition sets, and the
							// matches are collected into qnameSet2 and qnameSet3.
							if (qnameSet.contains(qName) == false) {
								boolean bfind = findDimensionInSets(
										xbrlInstance, concept, presentationRelationships, qnameSet2, qnameSet);
								boolean dfind = findDimensionInSets(
										xbrlInstance, concept, definitionSets, qnameSet3, qnameSet);
								if(bfind == false && dfind == false){
									// A default member of an unused dimension is not removed here;
									// it is passed on to removeUnusedConcepts after the main
									// removal.
									if(childQNames.containsKey(qName)){
										if(conceptsByQName == null)
											conceptsByQName = new HashMap<>();
										conceptsByQName.put(qName, concept);
									}else{
										if (concept.isDimension()) {
											// An unused dimension still stays while some hypercube
											// refers to it.
											if (!isDimensionUsedByHypercube(concept)) {
												removeQNames.add(qName);
											}
										} else {
											removeQNames.add(qName);
										}
									}
								}
							}
						} else {
							// 不存在presentation关系集合的，删除
							if (isInAnyRelationshipSet(concept,
									presentationRelationships) == false
									&& isInAnyRelationshipSet(concept,
											definitionSets) == false) {
								removeQNames.add(qName);
							}
						}
					}
				} // while iter

				if (taxonomy) {
					if (byInstance) {
						List<XbrlConcept> removeConcepts = new ArrayList<>();
						for (QName name : removeQNames) {
							// Names found in a presentation or definition set are spared, even
							// though they were flagged above.
							if (!qnameSet2.contains(name) && !qnameSet3.contains(name)) {
								XbrlConcept concept = dts.getConcept(name);
								if (concept != null) {
									removeConcepts.add(concept);
								}
							}
						}
						if (concepts == null) {
							concepts = new ArrayList<>();
						}
						schema.removeConcepts(dts, removeConcepts, true, concepts);
						if (conceptsByQName != null) {
							removeUnusedConcepts(dts, schema, conceptsByQName, childQNames, factsByConcept.keySet());
						}
					} else {
						for (QName name : removeQNames) {
							XbrlConcept concept = dts.getConcept(name);
							String label = getStandardLabelZhFirst(concept);
							// Concepts that fail to be removed here are kept in concepts and
							// retried by removeTrackedConcepts below.
							if (schema.removeConcept(dts, concept, true)) {
								fixBug("remove concept: " + concept + " label: " + label);
								continue;
							}
							if (concepts == null) {
								concepts = new ArrayList<>();
							}
							concepts.add(concept);
						}
					}
				}
			}
		}
		
		this.removeTrackedConcepts();
		
		// Linkbase cleaning needs an instance; each step works on the relationships left by the
		// step before it, so the order matters.
		if (taxonomy && xbrlInstance != null)
		{
			cleanLinkbases2();
			purgeEmptyDimensionRoles();
			pruneHypercubeRelationships();
			doNothing();
			restoreRedefinedRoles();
		}
		
		if (clearTarget) {
			// Runs between the two cleanup passes so that the second pass sees the rebuilt
			// presentation sets.
			this.rebuildPresentationIfChanged();
		}
		
		if (taxonomy && xbrlInstance != null)
		{
			cleanLinkbases();
			removeUnusedLinkbaseRefs2();
			removeUnusedRoleTypes();
			purgeUnusedTargets();
			removeEmptyLinkbaseRefs();
			mergeImportedSchemas();
			removeUnusedImportNamespaces();
			removeUnusedLinkbaseRefs();
			removeUnusedConcepts();
			fixLineItemOrder();
			removeUnusedMenu();
			// The linkbase refs and role types are cleaned a second time because
			// removeUnusedConcepts, fixLineItemOrder and removeUnusedMenu can leave new unused
			// ones.
			removeUnusedLinkbaseRefs2();
			removeUnusedRoleTypes();
		}
	}
	
	private void doNothing() {
	}
	
    private void rebuildPresentationIfChanged() {
        int status;
        try {
            this.presentationRelationships = this.dts.getPresentationRelationships();
            status = 0;
            DomainMemberRebuilder rebuilder = new DomainMemberRebuilder(this.dts, this);
            for (RelationshipSet presentationRelationship : this.presentationRelationships) {
                // Once any set reports a change, status stays 1; the rebuilder call on the left
                // still runs for every set, so every presentation set is cleaned even after the
                // first change.
                status = !rebuilder.cleanRelationshipSet(presentationRelationship) && status == 0 ? 0 : 1;
            }
            // The cached presentation and definition sets are re-read only when some set changed,
            // then the derived relationship state is rebuilt from them.
            if (status != 0) {
                this.presentationRelationships = this.dts.getPresentationRelationships();
                this.definitionSets = this.dts.getDefinitionRelationships();
                this.rebuildRelationshipSet();
            }
        }
        catch (Exception ex) {
            LogWatch.error(ex);
        }
    }
	
	@SuppressWarnings("unchecked")
	private void pruneHypercubeRelationships() {
		if (xbrlInstance == null)
			return;

		if (factsByConcept == null || factsByConcept.size() == 0)
			factsByConcept = xbrlInstance.getFacts(true);

		for (RelationshipSet relationshipSet : this.dts.getPresentationRelationships()) {
			this.pruneHypercubeChildren(relationshipSet);
		}
		
		Set<String> targetRoles = null;
		Collection<RelationshipSet> relationships = this.dts.getDefinitionRelationships();
		for(RelationshipSet relationshipSet : relationships){
			// Target roles are collected only once, when the first definition set has been pruned;
			// a pruned set that no arc targets and that has no standard arcrole or hypercube
			// source is then emptied.
			if (this.pruneHypercubeChildren(relationshipSet)){
				if (targetRoles == null){
					targetRoles = new HashSet<String>();
					collectTargetRoles(relationships, targetRoles);
				}
				
				if(!targetRoles.contains(relationshipSet.getRoleURI())){
					this.purgeNonStandardTargets(relationshipSet);
				}
			}
		}
		
		rebuildRelationshipSet();
	}

	@SuppressWarnings("unchecked")
	private void collectTargetRoles(Collection<RelationshipSet> relationships,
			Set<String> targetRoles) {
		for(RelationshipSet relationshipSet : relationships){
			for(Relationship found : relationshipSet.getRelationships()){
				if(found.arc() instanceof DefinitionArc)	{
					String targetRole = ((DefinitionArc) found.arc()).getTargetRole();
					if(!StringUtils.isEmpty(targetRole)){
						targetRoles.add(targetRole);
						targetRoles.add(relationshipSet.getRoleURI());
					}
				}
			}
		}		
	}

	@SuppressWarnings("unchecked")
	private void purgeNonStandardTargets(RelationshipSet relationshipSet) {
		boolean bfind = false;
		for(Relationship found : relationshipSet.getRelationships()){
			XbrlConcept concept = found.fromConcept();
			// One standard arcrole or one relationship from a hypercube is enough to keep the
			// whole set.
			if(XbrlHelper.isStandardArcrole(found.arcrole())){
				bfind = true;
				break;
			}
			
			//有hypercube不处理
			if((concept != null && concept.isHypercube())){
				bfind = true;
				break;
			}
				
		}
		
		if(!bfind){
			// The targets are copied first because purging changes the set while it is being
			// looped over.
			List<Object> list = new ArrayList<Object>(relationshipSet.getFromTargets());
			for(Object target : list){
				relationshipSet.purgeOrProhibitTarget(target);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean pruneHypercubeChildren(RelationshipSet relationshipSet) {
		int removeCount = 0;
		ArrayList<XbrlConcept> hypercubes = null;
		ArrayList<XbrlConcept> nonPruned = null;

		for (Object target : new ArrayList<Object>(relationshipSet.getToTargets())) {
			if ((target instanceof XbrlConcept) == false)
				continue;

			XbrlConcept concept = (XbrlConcept) target;
			if (!concept.isHypercube()) {
				continue;
			}

			Collection<Relationship> colrl = relationshipSet.getParents(concept);
			
			// A hypercube with several parents, or none, is never pruned, and its subtree protects
			// the nodes it shares with others.
			if(colrl.size() != 1 ){
				if (nonPruned == null) {
					nonPruned = new ArrayList<XbrlConcept>();
				}
				nonPruned.add(concept);
				continue;
			}
			
			for (Relationship relationship : colrl) {
				List<Relationship> children = relationshipSet.getEffectiveChildren(relationship.fromTarget());
				
				boolean nonPrunedDim = false;
				boolean hasLine = false;
				for (Relationship childRelationship : children) {
					if (childRelationship.toTarget() == target)
						continue;

					XbrlConcept child = childRelationship.toConcept();
					if (child == null)
						continue;

					if (child.getName().endsWith("LineItems")
							|| child.getName().endsWith("LineItem")) {
						hasLine = true;
						break;
					}
					
					if (relationshipSet.getEffectiveChildren(
							child).size() > 0) {
						hasLine = true;
						break;
					}

					if (child.isAbstract())
						continue;

					Set<QName> dims = new HashSet<>();
					for ( Relationship rl : relationshipSet.getEffectiveChildren(concept)) {
						XbrlConcept dim = rl.toConcept();
						if(dim != null && dim.isDimension())
							dims.add(dim.getQName());
					}
					List<Fact> facts = this.factsByConcept.get(child.getQName());
					if (facts != null && facts.size() > 0) {
						for (Fact fact : facts) {
							net.obsavex.xbrl.core.Context context = fact.getContext();
							if (context == null || context.getDimensionContents().size() <= 0)
								continue;
							boolean bFind = false;
							for(QName qName : dims){
								if (context.getDimensionContents().containsKey(qName)){
									bFind = true;
									break;
								}								
							}
							if(bFind){
								nonPrunedDim = true;
								break;
							}							
						}
					}
				}

				if (hasLine || nonPrunedDim) {
					if (nonPruned == null) {
						nonPruned = new ArrayList<XbrlConcept>();
					}
					nonPruned.add(concept);
					continue;
				}

				if (hypercubes == null)
					hypercubes = new ArrayList<XbrlConcept>();

				hypercubes.add(concept);
			}
		}

		if (hypercubes != null && hypercubes.size() > 0) {
			Set<Object> removeSet = null;
			HashSet<Object> visited = new HashSet<Object>();
			if (nonPruned != null) {
				for (XbrlConcept concept : nonPruned) {
					collectEffectiveDescendants(relationshipSet, concept, visited);
				}
			}

			HashSet<Object> targetDescendants = new HashSet<Object>();
			for (XbrlConcept concept : hypercubes) {
				targetDescendants.clear();
				if (allDescendantsWritable(relationshipSet, concept, targetDescendants)
						&& (visited.size() <= 0 || Collections.disjoint(targetDescendants, visited))) {
					for (Object child : targetDescendants) {
						if (removeSet == null)
							removeSet = new HashSet<Object>();

						removeSet.add(child);
					}
				}
			}

			if (removeSet != null) {
				relationshipSet.purgeOrProhibitTargets((Collection) removeSet);
				removeCount++;
				this._hasBugFixed = true;
				this.pendingRelationshipSets.add(relationshipSet);
			}
		}

		if (removeCount > 0)
			return true;

		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean allDescendantsWritable(RelationshipSet relationshipSet, Object parent,
			HashSet<Object> targetDescendants) {
		// The contains check stops cycles and shared nodes from being walked twice; a node seen
		// before counts as writable.
		if (targetDescendants.contains(parent))
			return true;

		targetDescendants.add(parent);
		for (Relationship child : relationshipSet.getEffectiveChildren(parent)) {
			if (child.isReadOnly())
				return false;

			if (!allDescendantsWritable(relationshipSet, child.toTarget(), targetDescendants))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void collectEffectiveDescendants(RelationshipSet set, Object parent,
			HashSet<Object> nonPrunedDescendants) {
		if (nonPrunedDescendants.contains(parent))
			return;

		nonPrunedDescendants.add(parent);
		for (Relationship template : set.getEffectiveChildren(parent)) {
			collectEffectiveDescendants(set, template.toTarget(), nonPrunedDescendants);
		}
	}

	@SuppressWarnings("unchecked")
	private void removeTrackedConcepts() {
		if (this.concepts == null || this.concepts.size() == 0)
			return;

		try {
			Collection<RelationshipSet> labelRelationships = this.dts.getLabelRelationships();
			// The loop runs backwards so that removing index i does not shift the entries not yet
			// visited. A concept whose removal fails stays in the list.
			for (int i = this.concepts.size() - 1; i > -1; i--) {
				XbrlConcept name = this.concepts.get(i);
				for (RelationshipSet labelSet : labelRelationships) {
					// The concept's labels are removed before the concept itself.
					if (labelSet.contains(name)) {
						for (ExtendedLink link : labelSet.getExtendedLinks()) {
							if (link instanceof LabelLink) {
								((LabelLink) link).removeConceptLabel(name);
							}
						}
					}
				}
				if (name.getSchema().removeConcept(this.dts, name, true) == false)
					continue;

				this.concepts.remove(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Declares a prefix for a namespace on the instance, and records the namespace in arcRoleSet.
	 * The schema's own prefix is tried first, then a fixed prefix for known namespaces, then the
	 * first free "ns", "ns2", "ns3", and so on.
	 */
	private void ensurePrefixForNamespace(String str, Set<String> arcRoleSet) {
		String uri = null;
		XmlSchema[] schemas = dts.getSchemas(str);
		if (schemas != null && schemas.length > 0) {
			uri = schemas[0].getPrefixOfNamespace(schemas[0].getTargetNamespace());
		}

		if (StringUtils.isEmpty(uri)) {
			if (obsavex_URI.equals(str)) {
				if (StringUtils.isEmpty(xbrlInstance.getNamespaceOfPrefix("obsavex")))
					uri = "obsavex";
				else if (StringUtils.isEmpty(xbrlInstance.getNamespaceOfPrefix("gbc989")))
					uri = "gbc989";
			} else if ("http://www.xbrl.org/2003/iso4217".equals(str))
				uri = "iso4217";
		}

		if (StringUtils.isEmpty(uri)) {
			int max = 1;
			String ns = "ns";
			// Counting starts at 2 after plain "ns", so the names run ns, ns2, ns3 and so on until
			// a prefix is free.
			while (!StringUtils.isEmpty(xbrlInstance.getNamespaceOfPrefix(ns)))
				ns = "ns" + ++max;

			if (StringUtils.isEmpty(xbrlInstance.getNamespaceOfPrefix(ns)))
				uri = ns;
		}

		if (!StringUtils.isEmpty(uri)) {
			xbrlInstance.setAttribute("xmlns:" + uri, str);
			arcRoleSet.add(str);
		}
	}
	private HashSet<QName> retainedConceptNames;
	private Set<Object> markedObjects;
	private Map<ExtendedLink, String> localNames;
	private QName qname;
	private Map<Context, ContextKey> contextKeys;

	private void ensureNamespacesDeclared() {
		try {
			if (xbrlInstance == null)
				return;
			XdmNode node = xbrlInstance.getFirstNS();
			Set<String> declaredNS = new HashSet<String>();
			// This collects the namespace URIs of all declarations on the instance root, trimmed
			// of whitespace.
			while (node != null) {
				declaredNS.add(node.getInnerText().trim());
				node = node.getNextSibling();
			}

			for (XdmNode child = xbrlInstance.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.isElement()) {
					XdmElement element = (XdmElement) child;
					if (!declaredNS.contains(element.getNamespaceURI()))
						ensurePrefixForNamespace(element.getNamespaceURI(),
								declaredNS);

					for (Node attr : element.getAttributes())
						// 3: attribute node
						if (attr.getNodeNature() == Node.ATTRIBUTE) {
							if (attr instanceof XdmAttribute) {
								XdmAttribute attr2 = (XdmAttribute) attr;
								// The check and the added prefix both use the element's namespace,
								// not the attribute's. The attribute's namespace only decides
								// whether the check runs.
								if (!StringUtils.isEmpty(attr2
										.getNamespaceURI())
										&& !declaredNS.contains(element
												.getNamespaceURI()))
									ensurePrefixForNamespace(
											element.getNamespaceURI(),
											declaredNS);
							}
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeUnusedNamespaces() {
		try {
			if (xbrlInstance == null)
				return;
			XdmNode node = xbrlInstance.getFirstNS();
			Set<String> declaredNS = new HashSet<String>();
			while (node != null) {
				declaredNS.add(node.getInnerText().trim());
				node = node.getNextSibling();
			}
			// URIs still left in the set after this walk, and after the context and unit scans
			// below, are treated as unused and their xmlns declarations are removed.
			markUsedNamespaces(xbrlInstance, declaredNS);
			if (!declaredNS.isEmpty()) {
				// context
				for (Context ctx : xbrlInstance.getContexts()) {
					// Dimension and member QNames can sit in element content, so the element walk
					// may miss them. These namespaces are counted as used here.
					Map<QName, MemberElement[]> dims = ctx.getDimensionContents();
					for (Map.Entry<QName, MemberElement[]> dim : dims.entrySet()) {
						declaredNS.remove(dim.getKey().getNamespaceURI());
						MemberElement[] members = dim.getValue();
						for (MemberElement me : members)
							if (me instanceof ExplicitMember)
								try {
									QName mem = ((ExplicitMember) me)
											.getDimensionContent();
									declaredNS.remove(mem.getNamespaceURI());
								} catch (Exception e) {
									continue;
								}
					}
					if (declaredNS.isEmpty())
						break;
				}
			}
			if (!declaredNS.isEmpty()) {
				for (Unit unit : xbrlInstance.getUnits()) {
					try {
						QName[] measures = unit.getNumeratorMeasures();
						for (QName qn : measures)
							declaredNS.remove(qn.getNamespaceURI());

						measures = unit.getDenominatorMeasures();
						for (QName qn : measures)
							declaredNS.remove(qn.getNamespaceURI());
					} catch (Exception e) {
					}
					if (declaredNS.isEmpty())
						break;
				}
			}
			// Only declarations with a non-empty prefix are removed. A default namespace
			// declaration is always kept.
			for (String ns : declaredNS) {
				// xmlns:xl="http://www.xbrl.org/2003/XLink"
				String prefix = xbrlInstance.getNamespacePrefix(ns);
				if (!StringUtils.isEmpty(prefix)) {
					xbrlInstance.removeAttributeNode(prefix,
							"http://www.w3.org/2000/xmlns/");
					_hasBugFixed = true;
					xbrlInstance.getOwnerDocument().setModified(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void markUsedNamespaces(XdmElement element, Set<String> usage) {
		// Returning early once every namespace is known to be used ends the recursive walk.
		if (usage.isEmpty())
			return;
		usage.remove(element.getNamespaceURI());
		try {
			for (Node attr : element.getAttributes())
				if (attr instanceof XdmAttribute) {
					XdmAttribute attr2 = (XdmAttribute) attr;
					usage.remove(attr2.getNamespaceURI());
				}
			if (usage.isEmpty())
				return;
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		IXdmSchemaInfo typeDecl = element.getSchemaInfo();
		if (typeDecl != null && typeDecl.getDataType() != null) {
			// An element of type xs:QName may refer to a namespace through its text. Its namespace
			// is counted as used.
			if (typeDecl.getDataType().getTypeCode() == XmlTypeCode.QName)
				try {
					usage.remove(element.getQName().getNamespaceURI());
				} catch (EvaluationException e) {
				}
		}
		for (XdmNode child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// 2: element node
			if (child.getNodeNature() == Node.ELEMENT)
				markUsedNamespaces((XdmElement) child, usage);
			if (usage.isEmpty())
				return;
		}
	}

	private void checkDefinitionRoleIds() {
		boolean validCodes = true;
		definitionSets = dts.getDefinitionRelationships();
		for (RelationshipSet rs : definitionSets) {
			// If any definition role's id is not a valid NCName, the definition sets are rebuilt
			// and renamed.
			RoleType decl = dts.getRoleTypes().getSingle(rs.getRoleURI());
			if (decl != null)
				if (!XmlChar.isNCName(decl.getId())) {
					validCodes = false;
					break;
				}
		}
		if (!validCodes) {
			rebuildDefinitionRoleSets();
		}
	}

	private void rebuildDefinitionRoleSets() {
		rebuildRelationshipSet();
		definitionSets = dts.getDefinitionRelationships();
		for (RelationshipSet curr : definitionSets)
			if (curr.getRelationships().size() == 0)
				dts.removeRelationshipSets(curr.getRoleURI(),
						curr.getExtendedName());
		definitionSets = dts.getDefinitionRelationships();

		Collection<Linkbase> updatedDocs = new HashSet<Linkbase>();

		for (RelationshipSet rs : dts.getPresentationRelationships()) {
			String roleURI = rs.getRoleURI();
			RoleType decl = dts.getRoleTypes().getSingle(roleURI);
			if (decl == null)
				continue;
			// The code is whatever follows the last '/' or '-'. Only roles whose code is exactly
			// six characters take part in the split.
			int sPos = Math.max(roleURI.lastIndexOf('/'),
					roleURI.lastIndexOf("-"));
			if (sPos == -1)
				continue;
			String code = roleURI.substring(sPos + 1);
			if (code.length() != 6)
				continue;

			List<RelationshipSet> defSets2 = findTertiaryRoleSets(roleURI);
			if (defSets2 == null || defSets2.size() == 0)
				continue;

			// The sort fixes which leftover set receives which new suffixed role URI in the
			// pairing below.
			Collections.sort(defSets2, emptyCache);
			int count = defSets2.size();
			List<String> newRoleURIs = null;
			// further sets are expected under the role URI suffixed with a, b, c ...
			for (int i = 0; i < count; i++) {
				// Each extra set gets the base role URI plus a letter from 'a' upward: (char)(96 +
				// 1) is 'a', so for i = 2 a role ending in "/123456" becomes "/123456b". Index 0
				// keeps the presentation role URI unchanged.
				String roleURI2 = i == 0 ? roleURI : (roleURI + (char) (96 + i));
				boolean found = false;
				for (int m = defSets2.size() - 1; m > -1; m--) {
					if (defSets2.get(m).getRoleURI().equals(roleURI2)) {
						found = true;
						defSets2.remove(m);
						break;
					}
				}
				if (!found) {
					if (newRoleURIs == null)
						newRoleURIs = new ArrayList<String>();
					newRoleURIs.add(roleURI2);
				}
			}
			// Renaming happens only when some expected URIs are missing and exactly as many
			// unmatched definition sets are left. The leftovers are then paired with the missing
			// URIs by index, in the order the comparator sorted them.
			if (newRoleURIs == null || defSets2.size() <= 0
					|| defSets2.size() != newRoleURIs.size())
				continue;
			String defText = decl.getDefinitionText();
			int pos = defText.indexOf("]");
			if (pos != -1)
				defText = defText.substring(pos + 1).trim();

			for (int i = 0; i < newRoleURIs.size(); i++) {
				String roleURI2 = newRoleURIs.get(i);
				RelationshipSet rs2 = defSets2.get(i);
				if (rs2.isReadOnly())
					continue;

				Collection<ExtendedLink> links = rs2.getExtendedLinks();
				Collection<Linkbase> docs = getLinkbases(links);
				RoleType rt = dts.getRoleTypes().getSingle(roleURI2);
				if (rt == null) {
					sPos = Math
							.max(roleURI2.lastIndexOf('/'),
									roleURI2.lastIndexOf('-'));
					String code2 = roleURI2.substring(sPos + 1);
					// The new id is the declared id with the six-character code replaced by the
					// suffixed code. If the id does not contain the code, the replacement changes
					// nothing and the set is skipped, because creating it would reuse an existing
					// id.
					String id = decl.getId().replace(code, code2);
					if (id.equals(decl.getId()))
						continue;
					rt = createRoleType(roleURI2, id, defText);
				}
				if (rt == null)
					continue;

				for (Linkbase d : docs) {
					updatedDocs.add(d);
					RoleRef rr = d.getRoleRef(roleURI2);
					if (rr == null) {
						rr = d.createRoleRef(roleURI2, null);
						d.prependChild(rr);
						rr.setRoleType(rt);
					}
				}

				// Links are re-roled before the old set is removed. The summary built next then
				// reads the new role, and the rebuilt set is queued for rebuildRelationshipSet.
				for (ExtendedLink el : links)
					el.setRole(roleURI2);
				dts.removeRelationshipSets(rs2);

				for (ExtendedLink el : links) {
					ExtendedLinkSummary summary = new ExtendedLinkSummary(el,
							dts);
					RelationshipSet newSet = summary.getRelationshipSet();
					if (newSet != null) {
						pendingRelationshipSets.add(newSet);
						break;
					}
				}
				// This uses rs2's old role URI. The calculation set sharing that role follows the
				// definition set to the new URI.
				moveCalculationRole(rs2.getRoleURI(), roleURI2);
			}
		}
		// A RoleRef may be left unused once its links are re-roled, so each touched linkbase is
		// pruned.
		if (updatedDocs != null && updatedDocs.size() > 0) {
			HashSet<String> defaultArcroles = new HashSet<String>();
			for (Linkbase doc : updatedDocs)
				removeUnusedRoleRef(doc, defaultArcroles);
		}

		// Sets queued by the renames are merged in a single rebuild at the end.
		if (pendingRelationshipSets.size() > 0)
			rebuildRelationshipSet();
	}

	private void moveCalculationRole(String roleURI, String roleURI2) {
		RelationshipSet rs = dts.getRelationshipSet(
				QNameConstants.calculationLink, roleURI);
		if (rs == null)
			return;
		Collection<Linkbase> updatedDocs = new HashSet<Linkbase>();
		Collection<ExtendedLink> links = rs.getExtendedLinks();
		Collection<Linkbase> docs = getLinkbases(links);
		RoleType rt = dts.getRoleTypes().getSingle(roleURI2);
		if (rt == null)
			return;

		for (Linkbase d : docs) {
			updatedDocs.add(d);
			RoleRef rr = d.getRoleRef(roleURI2);
			if (rr == null) {
				rr = d.createRoleRef(roleURI2, null);
				d.prependChild(rr);
				rr.setRoleType(rt);
			}
		}

		for (ExtendedLink el : links)
			el.setRole(roleURI2);
		dts.removeRelationshipSets(rs);
		for (ExtendedLink el : links) {
			ExtendedLinkSummary summary = new ExtendedLinkSummary(el, dts);
			rs = summary.getRelationshipSet();
			if (rs != null) {
				pendingRelationshipSets.add(rs);
				break;
			}
		}
	}

	private void purgeDetachedDimensions() {
		ArrayList<RelationshipSet> sets = new ArrayList<RelationshipSet>();
		sets.addAll(dts.getPresentationRelationships());
		sets.addAll(dts.getDefinitionRelationships());
		// The visited set is shared across the reachable walk and every detached subtree. An arc
		// already followed from a real root is not walked again, so the subtree check may see only
		// part of a subtree.
		Set<Relationship> visited = new HashSet<Relationship>();
		List<XbrlConcept> detached = new ArrayList<XbrlConcept>();
		for (RelationshipSet rs : sets) {
			visited.clear();
			detached.clear();
			List<?> roots = rs.getRootNodes();
			// Roots are scanned from the end so that removing entries by index does not shift the
			// positions still to be visited.
			for (int i = roots.size() - 1; i > -1; i--) {
				Object root = roots.get(i);
				if (root instanceof XbrlConcept) {
					XbrlConcept concept = (XbrlConcept) root;
					if (concept.isDimension()) {
						detached.add(concept);
						roots.remove(i);
					}
				}
			}
			if (detached.size() > 0) {
				Set<Object> reachable = new HashSet<Object>();
				Set<Object> subtree = new HashSet<Object>();
				for (Object root : roots) {
					reachable.add(root);
					collectDescendants(rs, root, reachable, visited);
				}
				for (XbrlConcept concept : detached) {
					subtree.clear();
					subtree.add(concept);
					collectDescendants(rs, concept, subtree, visited);
					boolean shared = false;
					for (Object o : subtree) {
						if (reachable.contains(o)) {
							shared = true;
							break;
						}
					}
					// A dimension whose subtree touches nothing reachable from the other roots is
					// removed entirely.
					if (!shared) {
						rs.purgeOrProhibitTargets(subtree);
						pendingRelationshipSets.add(rs);
					} else if (!retainedConceptNames.contains(concept.getQName())) {
						Set<Object> purged = new HashSet<Object>();
						for (Relationship r : new ArrayList<Relationship>(
								rs.getEffectiveChildren(concept))) {
							if (!reachable.contains(r.toTarget()))
								purged.add(r.toTarget());
						}
						purged.add(concept);
						rs.purgeOrProhibitTargets(purged);
						pendingRelationshipSets.add(rs);
					}
				}
			}
		}
		// Purges are queued per set and applied together. Domains are processed afterwards,
		// against the rebuilt sets.
		rebuildRelationshipSet();
		purgeDetachedDomains();
	}

	private void purgeDetachedDomains() {
		ArrayList<RelationshipSet> sets = new ArrayList<RelationshipSet>();
		sets.addAll(dts.getPresentationRelationships());
		sets.addAll(dts.getDefinitionRelationships());
		Set<Relationship> visited = new HashSet<Relationship>();
		List<XbrlConcept> detached = new ArrayList<XbrlConcept>();
		for (RelationshipSet rs : sets) {
			visited.clear();
			detached.clear();
			List<?> roots = rs.getRootNodes();
			for (int i = roots.size() - 1; i > -1; i--) {
				Object root = roots.get(i);
				// Only abstract domain-item-type roots that still have a valid target are treated
				// as detached domains.
				if (root instanceof XbrlConcept && rs.containValidTarget(root)) {
					XbrlConcept concept = (XbrlConcept) root;
					if (concept.isAbstract()
							&& QNameConstants.nonnumDomainItemType.equals(concept
									.getSchemaTypeName())) {
						detached.add(concept);
						roots.remove(i);
					}
				}
			}
			if (detached.size() > 0) {
				Set<Object> reachable = new HashSet<Object>();
				Set<Object> subtree = new HashSet<Object>();
				for (Object root : roots) {
					reachable.add(root);
					collectDescendants(rs, root, reachable, visited);
				}
				for (XbrlConcept concept : detached) {
					subtree.clear();
					subtree.add(concept);
					collectDescendants(rs, concept, subtree, visited);
					boolean shared = false;
					for (Object o : subtree) {
						if (reachable.contains(o)) {
							shared = true;
							break;
						}
					}
					if (!shared) {
						rs.purgeOrProhibitTargets(subtree);
						pendingRelationshipSets.add(rs);
					} else if (!retainedConceptNames.contains(concept.getQName())) {
						Set<Object> purged = new HashSet<Object>();
						for (Relationship r : new ArrayList<Relationship>(
								rs.getEffectiveChildren(concept))) {
							if (!reachable.contains(r.toTarget()))
								purged.add(r.toTarget());
						}
						purged.add(concept);
						rs.purgeOrProhibitTargets(purged);
						pendingRelationshipSets.add(rs);
					}
				}
			}
		}
		rebuildRelationshipSet();
	}

	private void collectDescendants(RelationshipSet rs, Object parent,
			Set<Object> targets, Set<Relationship> visited) {
		for (Relationship r : rs.getEffectiveChildren(parent)) {
			// Guarding on relationships rather than nodes stops the recursion on cycles. It also
			// stops the walk at arcs seen in an earlier walk.
			if (visited.contains(r))
				continue;
			visited.add(r);
			targets.add(r.toTarget());
			collectDescendants(rs, r.toTarget(), targets, visited);
		}
	}

	class CleaningState {
		XbrlDocument chineseDocument = null;
		XbrlDocument englishDocument = null;
		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		void optimizeLabelLinks(boolean keepStandard) {
			optimizeLabelLinks(chineseDocument, keepStandard);
			optimizeLabelLinks(englishDocument, keepStandard);
		}

		private void optimizeLabelLinks(XbrlDocument document,
				boolean keepStandard) {
			for (XdmNode child = document.getDocumentElement().getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child instanceof LabelLink)
					((LabelLink) child).optimzeDelete(keepStandard);
			}
		}

		public boolean isIncomplete() {
			// Label relocation needs both the Chinese and the English label documents. If either
			// is missing, nothing is moved.
			return (chineseDocument == null || englishDocument == null);
		}

		private void collectExtendedLinks(XbrlDocument document,
				Map<ExtendedLink, ExtendedLinkSummary> links) {
			if (document == null)
				return;
			for (XdmNode child = document.getDocumentElement().getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child instanceof ExtendedLink) {
					ExtendedLink linkNode = (ExtendedLink) child;
					links.put(linkNode, new ExtendedLinkSummary(linkNode, dts));
				}
			}
		}

		public Map<ExtendedLink, ExtendedLinkSummary> loadSummaries() {
			summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
			collectExtendedLinks(chineseDocument, summaries);
			collectExtendedLinks(englishDocument, summaries);
			return summaries;
		}
	}

	/**
	 * The state is built once per cleaner and then reused. It picks writable label linkbases whose
	 * base URI ends in cn.xml or en.xml. If several files match, the last one found wins.
	 */
	private CleaningState getCleaningState() {
		if (cache == null) {
			cache = new CleaningState();
			for (IXbrlDocument _document : dts.getDocuments()) {
				if (_document == null || _document.isReadOnly())
					continue;
				if (!(_document instanceof XbrlDocument))
					continue;
				String uri = _document.getBaseURI();
				if (uri != null
						&& (uri.endsWith("cn.xml") || uri.endsWith("en.xml"))) {
					XbrlDocument document = (XbrlDocument) _document;
					if (document.getDocumentElement() == null)
						continue;
					if (!(document.getDocumentElement() instanceof Linkbase))
						continue;
					Linkbase linkbase = (Linkbase) document
							.getDocumentElement();
					boolean hasLabelLink = false;
					for (ExtendedLink el : linkbase.getExtendedLinks()) {
						if (el.getNodeName().equals(QNameConstants.labelLink)) {
							hasLabelLink = true;
							break;
						}
					}
					if (!hasLabelLink)
						continue;
					if (uri.endsWith("cn.xml"))
						cache.chineseDocument = document;
					else if (uri.endsWith("en.xml"))
						cache.englishDocument = document;
				}
			}
		}
		return cache;
	}

	private void fixLabelLanguages() {
		try {
			CleaningState state = getCleaningState();
			if (state.isIncomplete())
				return;
			Map<ExtendedLink, ExtendedLinkSummary> summaries = null;
			// Summaries are loaded lazily, only when a label actually needs to move. They are
			// loaded once and cover both target documents.
			Collection<RelationshipSet> labels = dts.getLabelRelationships();
			ArrayList<Relationship> rs2 = new ArrayList<Relationship>();
			String lang = null;
			for (RelationshipSet rs : labels) {
				for (Object target : rs.getFromTargets()) {
					if (!(target instanceof XbrlConcept))
						continue;
					rs2.clear();
					// The children are copied first, because moveLabel changes the relationships
					// while they are being iterated.
					rs2.addAll(rs.getEffectiveChildren(target));
					for (Relationship r : rs2) {
						if (!(r.toTarget() instanceof Label))
							continue;
						Label l = (Label) r.toTarget();

						lang = l.getLang();
						if (StringUtils.isEmpty(lang))
							continue;
						// A label whose lang starts with "zh" goes to the Chinese document, and
						// one starting with "en" goes to the English document. Labels with other
						// languages, or with no language, stay where they are.
						if (lang.startsWith("zh")) {
							if (l.getOwnerDocument() != state.chineseDocument) {
								if (summaries == null)
									summaries = state.loadSummaries();
								moveLabel(rs, r, l, state.chineseDocument, summaries);
							}
							continue;
						}
						if (lang.startsWith("en")) {
							if (l.getOwnerDocument() != state.englishDocument) {
								if (summaries == null || summaries.size() == 0)
									summaries = state.loadSummaries();
								moveLabel(rs, r, l, state.englishDocument, summaries);
							}
						}
					}
				}
			}
			addLabelsToConcepts(state);
			rebuildRelationshipSet();

		} catch (Exception e) {
			e.printStackTrace();
			LogWatch.error(e);
		}
	}


	@SuppressWarnings("unchecked")
	private void addLabelsToConcepts(CleaningState state) {
		if (taxonomySet == null)
			return;
		
		try {
			HashSet really = new HashSet();
			for (RelationshipSet presentationRelationship : this.dts.getPresentationRelationships()) {
				presentationRelationship.getAllTargets(really);
			}

			Collection<RelationshipSet> labelRelationshipSets = this.dts.getLabelRelationships();

			// add standard labels to presented concepts that have none.
			for (Object t : really) {
				// label relationship of this concept not exsit.
				boolean hasLabelRelationship = false;
				for (RelationshipSet labelRelationshipSet : labelRelationshipSets) {
					if (labelRelationshipSet.contains(t)) {
						hasLabelRelationship = true;
						break;
					}
				}

				if (hasLabelRelationship == false) {
					// find labels from standard taxonomy.
					if(t instanceof XbrlConcept)
					{
						XbrlConcept c = (XbrlConcept)t;
						XbrlConcept c2 = taxonomySet.getConcept(c.getQName());
						if (c2 == null)
							continue ;
						List<Label> labels = c2.getLabels(taxonomySet);
						if (labels.isEmpty())
							continue;

						for (Label label : labels) {
							addLabel(c, label, state);
						}
					}
				}
			}
	
		}
		catch(Exception e) {
			LogWatch.error(e);
		}
	}

	// return true, if label added.
	@SuppressWarnings("unchecked")
	private boolean addLabel(XbrlConcept concept, Label label, CleaningState state) {
		String lang = label.getLang();
		if (StringUtils.isEmpty(lang)) {
			return false;
		}
		XbrlDocument labelDoc = null;
		if (lang.startsWith("zh")) {
			labelDoc = state.chineseDocument;
		}
		else if (lang.startsWith("en")) {
			labelDoc = state.englishDocument;
		}

		if (labelDoc == null) {
			return false;
		}

		Linkbase linkbase = (Linkbase) labelDoc.getDocumentElement();
		Map<ExtendedLink, ExtendedLinkSummary> summaries = state.loadSummaries();

		Loc fromLoc = null;
		String fromLabel = null;
		List labelLinks = linkbase.getExtendedLinks(QNameConstants.labelLink);
		if (labelLinks == null || labelLinks.size() == 0) {
			return false;
		}

		ExtendedLink labelLink = (ExtendedLink) labelLinks.get(0);

		// find concept location in labelLinks.
		List<Relationship> xrels = labelLink.getRelationships();
		for (Relationship r1 : xrels) {
			if (r1.fromConcept() == concept) {
				fromLoc = (Loc) r1.fromPoint();
				fromLabel = r1.fromLabel();
				break;
			}
		}

		// loc not exist ? create it.
		if (fromLoc == null) {
			ExtendedLinkSummary labelSummary = summaries.get(labelLink);
			if (labelSummary == null) {
				return false;
			}

			// may be the name of loc exist, but its href point to another
			// concept.
			String conceptLocalName = concept.getQName().getLocalPart();
			// The label may already be used by a loc for another concept or by a resource, so the
			// loc is reused only when its final target is this very concept.
			if (labelSummary.hasArcEnd(conceptLocalName)) {
				// find loc by concept.
				boolean isFound = false;
				List<ArcEnd> arcEnds = (List<ArcEnd>) (List) labelSummary.getArcEnds(conceptLocalName);
				for (ArcEnd point : arcEnds) {
					if (point instanceof Loc && ((Loc) point).getFinalTarget() == concept) {
						isFound = true;
						fromLoc = (Loc) point;
						fromLabel = conceptLocalName;
						break;
					}
				}

				// can not find any loc that point to concept, then rename it.
				if (!isFound) {
					// The first candidate is name_2, and the suffix climbs until it is unused. For
					// example, if "Assets" and "Assets_2" are both taken, the result is
					// "Assets_3". A loc with the same label that points at another concept must
					// not be reused.
					int index = 1;
					String name = conceptLocalName + "_" + (++index);
					while (labelSummary.hasArcEnd(name)) {
						name = conceptLocalName + "_" + (++index);
					}
					fromLabel = name;
				}
			}
			else {
				fromLabel = conceptLocalName;
			}

			if (fromLoc == null) {
				fromLoc = labelLink.createLoc(null, fromLabel);
				labelLink.appendChild(fromLoc);

				fromLoc.setTarget(concept);

				// update label summary
				labelSummary.putEnd(fromLoc);
			}
		}

		// create label resource.
		ExtendedLinkSummary labelSummary = summaries.get(labelLink);
		String toLabel = label.getLabel();
		// A resource label must be unique among the arc ends of the link; the same _2, _3 suffix
		// scheme applies.
		if (labelSummary.hasArcEnd(toLabel)) {
			int index = 1;
			String name = toLabel + "_" + (++index);
			while (labelSummary.hasArcEnd(name)) {
				name = toLabel + "_" + (++index);
			}
			toLabel = name;
		}

		// create label resource.
		Label labelNode = (Label) labelLink.createResource(QNameConstants.label, toLabel, label.getRole());
		labelNode.setLang(label.getLang());
		labelNode.setInnerText(label.getInnerText());
		labelNode.setTitle(label.getTitle());
		labelLink.appendChild(labelNode);

		// update label summary
		labelSummary.putEnd(labelNode);

		// add arc.
		String arcrole = "http://www.xbrl.org/2003/arcrole/concept-label";
		String order = "1.0";
		Arc arc = labelLink.createArc(QNameConstants.labelArc, arcrole, order);
		arc.setFrom(fromLabel);
		arc.setTo(toLabel);
		labelLink.appendChild(arc);

		// update label summary relationship
		labelSummary.addRelationship(fromLoc, labelNode, arc);

		// update relationship set for all extended link.
		RelationshipSet labelSet = labelSummary.getRelationshipSet();
		if (labelSet != null) {
			pendingRelationshipSets.add(labelSet);
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean moveLabel(RelationshipSet labelSet, Relationship labelRel, Label label,
			XbrlDocument toDoc, Map<ExtendedLink, ExtendedLinkSummary> summaries) {

		if (labelRel == null || labelRel.isReadOnly() || toDoc == null || !(toDoc.getDocumentElement() instanceof Linkbase)) {
			return false;
		}

		XbrlConcept concept = labelRel.fromConcept();
		Linkbase linkbase = (Linkbase) toDoc.getDocumentElement();

		Loc fromLoc = null;
		String fromLabel = null;

		List<Relationship> clones = labelSet.getEffectiveChildren(labelRel.fromTarget());
		ExtendedLink labelLink = null;

		for (Relationship clone : clones) {
			if (clone == labelRel || clone.fromPoint().getOwnerDocument() != toDoc || clone.isRemoved()) {
				continue;
			}

			if (clone.fromPoint() instanceof Loc) {
				fromLoc = (Loc) clone.fromPoint();
				fromLabel = clone.fromLabel();
				labelLink = (ExtendedLink) fromLoc.getParent();
				break;
			}
		}

		if (fromLoc == null) {
			// get label-link with extend type in this document.
			List labelLinks = linkbase.getExtendedLinks(QNameConstants.labelLink, labelSet.getRoleURI());
			if (labelLinks == null || labelLinks.size() == 0) {
				labelLink = linkbase.createExtendedLink(QNameConstants.labelLink);
				labelLink.setRole(labelSet.getRoleURI());
				linkbase.appendChild(labelLink);
				summaries.put(labelLink, new ExtendedLinkSummary(labelLink, dts));
			}
			else {
				labelLink = (ExtendedLink) labelLinks.get(0);
			}

			ExtendedLinkSummary labelSummary = summaries.get(labelLink);
			if (labelSummary == null) {
				return false;
			}

			// may be the name of loc exist, but its href point to another concept.
			String conceptLocalName = concept.getQName().getLocalPart();
			if (labelSummary.hasArcEnd(conceptLocalName)) {
				// find loc by concept, this is a backup data.
				boolean isFound = false;
				List<ArcEnd> arcEnds = (List<ArcEnd>) (List) labelSummary.getArcEnds(conceptLocalName);
				for (ArcEnd point : arcEnds) {
					if (point instanceof Loc && ((Loc) point).getFinalTarget() == concept && ((Loc) point).getParent() != null) {
						isFound = true;
						fromLabel = conceptLocalName;
						fromLoc = (Loc) point;
						break;
					}
				}
				
				// can not find any loc that point to concept, then rename it.
				if (!isFound) {
					int index = 1;
					String name = conceptLocalName + "_" + (++index);
					while (labelSummary.hasArcEnd(name)) {
						name = conceptLocalName + "_" + (++index);
					}
					fromLabel = name;
				}
			}
			else {
				fromLabel = conceptLocalName;
			}

			if (fromLoc == null) {
				fromLoc = labelLink.createLoc(null, fromLabel);
				labelLink.appendChild(fromLoc);

				fromLoc.setTarget(concept);
				
				// update label summary
				labelSummary.putEnd(fromLoc);
			}
		}

		if (labelLink == null) {
			System.err.println("move label labelLink is null.");
			return false;
		}
		
		ExtendedLinkSummary labelSummary = summaries.get(labelLink);
		if (labelSummary == null) {
			labelSummary = new ExtendedLinkSummary(labelLink, dts);
			summaries.put(labelLink, labelSummary);
		}

		// create label resource.
		String toLabel = label.getLabel();
		if (labelSummary.hasArcEnd(toLabel)) {
			int index = 1;
			String name = toLabel + "_" + (++index);
			while (labelSummary.hasArcEnd(name)) {
				name = toLabel + "_" + (++index);
			}
			toLabel = name;
		}

		// create label resource.
		Label labelNode = (Label) labelLink.createResource(QNameConstants.label, toLabel, label.getRole());
		labelNode.setLang(label.getLang());
		labelNode.setInnerText(label.getInnerText());

		// 还是保持原样吧。
		String id = label.getId();
		if (labelNode.getOwnerDocument().getElementById(id) == null) {
			labelNode.setId(id);
		}
		
		labelNode.setTitle(label.getTitle());
		labelLink.appendChild(labelNode);

		// update label summary
		labelSummary.putEnd(labelNode);

		// add arc.
		Arc arc = labelLink.createArc(QNameConstants.labelArc, labelRel.arcrole(), labelRel.arc().getOrder().toPlainString());
		arc.setFrom(fromLabel);
		arc.setTo(toLabel);
		arc.setTitle(labelRel.arc().getTitle());

		labelLink.appendChild(arc);

		// update label summary relationship
		labelSummary.addRelationship(fromLoc, labelNode, arc);

		// update relationship set for all extended link.
		RelationshipSet labelSummarySet = labelSummary.getRelationshipSet();
		if (labelSummarySet != null) {
			pendingRelationshipSets.add(labelSummarySet);
		}

		// A single relationship has no clones to collect. If the purge fails, the collected clones
		// are still dropped from the set; the original stays and false is returned.
		List<Relationship> clonesToRemove = labelRel.isSingle() ? null : new ArrayList<Relationship>();
		if (!labelRel.purge(clonesToRemove)) {
			if (clonesToRemove != null) {
				for (Relationship removedRel : clonesToRemove) {
					labelSet.removeRelaionship(removedRel);
				}
			}
			return false;
		}
		labelSet.removeRelaionship(labelRel);
		pendingRelationshipSets.add(labelSet);

		fixBug("move label " + concept.getPrefixedName() + " " + label.getLang(), true);

		return true;
	}

	// removes roleType usedOn entries without matching links and adds the missing ones.
	@SuppressWarnings("unchecked")
	private void syncRoleTypeUsedOns()
	{
		this.rebuildRelationshipSet();

		Map<String, Collection<QName>> allLinkNames = null;

		for (XbrlSchema schema : getEntrySchema()) {
			if (schema == null || schema.isReadOnly()) {
				continue;
			}

			// update role type used ons
			for (Iterator i2 = schema.getRoleTypes().iterator(); i2.hasNext();) {
				RoleType roleType = (RoleType)i2.next();
				String roleUri = roleType.getRoleURI();

				for (UsedOn usedOn : roleType.getUsedOns()) {
					try {
						QName name = usedOn.getQName();
						// A usedOn is removed only when no relationship set, no extended link and
						// no resource in any editable linkbase use that element name with this
						// role. The link-name map is built at most once, on first need.
						if (dts.getRelationshipSet(name, roleUri) == null)
						{
							if (allLinkNames==null)				
								allLinkNames = collectLinkNames();

							Collection<QName> existingLinkNames = allLinkNames.get(roleUri);

							if (existingLinkNames == null || !existingLinkNames.contains(name)) {
								roleType.removeChild(usedOn);
					
								fixBug("remove " + name.getLocalPart() + " from roleType = " + roleUri, true);
							}
						}
					} catch (EvaluationException e) {
						e.printStackTrace();
					}
				}

				// Adds a usedOn for each relationship set of this role whose link element is not
				// yet listed.
				Collection<UsedOn> usedOns = roleType.getUsedOns();
				for (RelationshipSet x : dts.getRelationshipSets(roleUri)) {
					try {
						boolean isExist = false;
						for (UsedOn u : usedOns) {
							if (x.getExtendedName().equals(u.getQName())) {
								isExist = true;
								break;
							}
						}

						if (!isExist) {
							UsedOn u2 = roleType.createUsedOn(x.getExtendedName());
							roleType.appendChild(u2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Collection<QName>> collectLinkNames() {
		Map<String, Collection<QName>> allLinkNames = new HashMap<String, Collection<QName>>();

		for (IXbrlDocument doc : dts.getDocuments()) {
			if (doc != null && !doc.isReadOnly() && doc instanceof XbrlDocument) {
				XbrlDocument xbrl = (XbrlDocument) doc;
				if (xbrl.getDocumentElement() == null || !(xbrl.getDocumentElement() instanceof Linkbase)) {
					continue;
				}
				Linkbase lb = (Linkbase) xbrl.getDocumentElement();
				for (ExtendedLink link : lb.getExtendedLinks()) {
					String role = link.getRole();
					if (StringUtils.isEmpty(role)) {
						// A link without a role is filed under the standard link role.
						role = "http://www.xbrl.org/2003/role/link";
					}

					QName name = link.getNodeName();
					Collection<QName> linkNames = allLinkNames.get(role);
					if (linkNames == null) {
						linkNames = new HashSet<QName>();
						allLinkNames.put(role, linkNames);
					}
					linkNames.add(name);
					// A role on a resource (a label role) is used on the resource's element.
					for (XdmNode child = link.getFirstChild(); child != null; child = child.getNextSibling())
						if (child instanceof Resource && ((Resource) child).getRole() != null)
							allLinkNames.computeIfAbsent(((Resource) child).getRole(), k -> new HashSet<QName>()).add(child.getNodeName());
				}
			}
		}
		return allLinkNames;
	}


	// removes header comments and top-level text nodes that mention Fujitsu.
	private void removeVendorComments()
	{
		if(this.xbrlInstance!=null){
			removeVendorTexts((XdmDocument)this.xbrlInstance.getOwnerDocument());
		}
		
		for (XbrlSchema schema : getEntrySchema())
		{
			if (schema != null && !schema.isReadOnly())
			{
				XdmNode[] comments = schema.getHeaderComments();
				if(comments!=null && comments.length>0)
				{
					List<XdmNode> list = new ArrayList<XdmNode>();
					for(XdmNode c1 : comments)
					{
						if(c1==null || c1.getInnerText().contains("Fujitsu"))
							continue;
						
						list.add(c1);
					}
					
					if(list.size()==0)
					{
						schema.setHeaderComments(null);
					}
					else
					{
						schema.setHeaderComments(list.toArray(new XdmNode[list.size()]));
					}
				}
			}
		}
		
		for (IXbrlDocument d : this.dts.getDocuments())
			if(d!=null && !d.isReadOnly() && d instanceof XdmDocument)
				removeVendorTexts((XdmDocument)d);
	}
	
	private void removeVendorTexts(XdmDocument d)
	{
		if(d==null)
			return;
		
		// The next sibling is read before any removal, so the walk continues after the current
		// node is detached.
		for(XdmNode n = d.getFirstChild();n!=null;)
		{
			XdmNode n2=n.getNextSibling();
			if(n.getNodeNature()==Node.COMMENT)
			{
				if(n instanceof XdmText && ((XdmText)n).getInnerText().contains("Fujitsu"))
					d.removeChild(n);
			}
				
			n=n2;
		}
	}
		
	// moves all units before the first fact
	@SuppressWarnings("unchecked")
	private void insertUnitsBeforeFacts()
	{
		if(this.xbrlInstance==null)
			return;
		
		XdmNode firstFact = null; 
		for(XdmNode n=this.xbrlInstance.getFirstChild();n!=null;n=n.getNextSibling()){
			if(n.getNodeNature()==Node.ELEMENT && n instanceof Fact){
				firstFact = n;
				break;
			}
		}
		
		if(firstFact==null)
			return;

		for (Unit nUnit : this.xbrlInstance.getUnits()) {
			this.xbrlInstance.insertBefore(nUnit, firstFact);
			
			this._hasBugFixed = true;
		}
	}

	// moves the roleRefs of each editable linkbase before its first extended link
	private void insertRoleRefs()
	{
		IXbrlDocument[] docs = this.dts.getDocuments();
		for(IXbrlDocument doc1 : docs)
		{
			if(doc1.isReadOnly())
				continue;
			
			if(doc1.getContentType().contains(XbrlContentType.Linkbase)==false)
				continue;
			
			if(!(doc1 instanceof XbrlDocument))
				continue;
			
			XbrlDocument doc = (XbrlDocument)doc1;
			if(!(doc.getDocumentElement() instanceof Linkbase))
				continue;
			
			Linkbase root = (Linkbase)doc.getDocumentElement();
			ExtendedLink firstLink = null;
			for(XdmNode n = root.getFirstChild();n!=null;n=n.getNextSibling())
			{
				if(n.getNodeNature() == Node.ELEMENT && n instanceof ExtendedLink)
				{
					firstLink = (ExtendedLink)n;
					break;
				}
			}
			
			if(firstLink==null) 
				continue;

			for(RoleRef ref : this.mapRoleRefs(root).values())
			{
				root.insertBefore(ref, firstLink);
			}
		}
	}
	
	// normalize orders of arcs in all relationship sets except generic and label links
	@SuppressWarnings("unchecked")
	private void normalizeAllArcOrders()
	{
		List<RelationshipSet> relSets = this.dts.getRelationshipSets();
		for (RelationshipSet ptSet : relSets)
		{
			QName linkName = ptSet.getExtendedName();
			if(linkName.equals(QNameConstants.genericLink) || linkName.equals(QNameConstants.labelLink)){
				continue;
			}
			
			this.fixArcOrders(ptSet);
		}
	}

	public void updateOrderAttributeOfArcs()
	{
		normalizeAllArcOrders();
	}
	
	/**
	 * Splits the children into runs of editable relationships bounded by read-only ones. A
	 * read-only relationship's order is never changed; it serves as the lower or upper bound of
	 * the neighbouring run. The children are expected in their current order.
	 */
	private void assignArcOrders(RelationshipSet parent, 
			List<Relationship> children) {
		
		BigDecimal lastOrder = null;
		BigDecimal nextOrder = null;
		
		int unLockedRelCnt = 0;
		
		int start = -1;
		int end = -1;
		
		for (int i = 0, len = children.size(); i < len; i++) {
			Relationship currentRel = children.get(i);
			if (!currentRel.isReadOnly()) {
				unLockedRelCnt++;
				continue;
			}
			
			// Two read-only relationships in a row just move the lower bound forward; nothing is
			// spread between them.
			if (unLockedRelCnt == 0) {
				lastOrder = currentRel.arc().getOrder();
				start = i;
				
				nextOrder = null;
				end = -1;
				continue;
			}
			
			nextOrder = currentRel.arc().getOrder();
			end = i;
			
			spreadOrders(children, lastOrder, nextOrder, start, end);

			// The upper bound of this run becomes the lower bound of the next run.
			start = end;
			lastOrder = nextOrder;
			
			end = -1;
			nextOrder = null;
			unLockedRelCnt = 0;
		}
		
		// Handles the trailing run after the last read-only relationship. If every child is
		// editable, both bounds are null and nothing is reassigned.
		if (lastOrder != null || nextOrder != null) {
			spreadOrders(children, lastOrder, nextOrder, start, end);
		}
	}
	
	/**
	 * Fills one run of editable relationships, from children[realStart] to children[realEnd], with
	 * new arc orders. A null lastOrder means the run comes before the first read-only
	 * relationship, so it starts at index 0 and stops before end. A null nextOrder means the run
	 * is the tail of the list, and 100000000 serves as the upper bound.
	 */
	private void spreadOrders(List<Relationship> children, 
			BigDecimal lastOrder, BigDecimal nextOrder, int start,
			int end) {
		
		int realStart = -1;
		int realEnd = -1;
		
		if (lastOrder == null) {
			lastOrder = BigDecimal.ZERO;
			realStart = 0;
			realEnd = end - 1;
		}
		else if (nextOrder == null) {
			nextOrder = BigDecimalConstants.valueOf("100000000");
			realStart = start + 1;
			realEnd = children.size() - 1;
		}
		else {
			// If the read-only bounds are equal or out of order, no step can fit strictly between
			// them, so the run keeps its orders.
			if (lastOrder.compareTo(nextOrder) >= 0) {//得到scale之后都无法修复这种
				return;
			}
			
			realStart = start + 1;
			realEnd = end - 1;
		}
		
		// An empty or negative range, for example two adjacent read-only relationships, needs no
		// new orders.
		if (realStart > realEnd || realStart < 0 || realEnd < 0) {//不需要补order
			return;
		}
		
		int length = realEnd - realStart + 1;
		BigDecimal BigDecimalOfLength = new BigDecimal(length + 1);

		BigDecimal decimalScale = null;

		// Picks the largest scale from decimalScales such that lastOrder + scale × (length + 1) is
		// still below nextOrder. For example, with lastOrder 1, nextOrder 2 and three editable
		// relationships, scale 1 gives 5, which is not below 2, while 0.1 gives 1.4, so 0.1 is
		// chosen.
		for (int i = 0; i < decimalScales.length; i++) {
			BigDecimal temp = lastOrder.add(decimalScales[i].multiply(BigDecimalOfLength));
			if (temp.compareTo(nextOrder) < 0) {
				decimalScale = decimalScales[i];
				break;
			}
		}

		// If even the smallest scale, 0.00001, does not fit, the run is left as it was.
		if (decimalScale == null) {// 如果所有scale都试过了则不行了、
			return;
		}
		// The order written is lastOrder + scale × (place in the run, from 1), so the run stays
		// between its bounds. Every clone of a non-single relationship gets the same value, and
		// each touched document is flagged modified so that it is saved.
		for (int i = realStart; i <= realEnd; i++) {
			Relationship r = children.get(i);
			BigDecimal order = lastOrder.add(decimalScale.multiply(new BigDecimal(i - realStart + 1)));
			if (r.isSingle()) {
				r.arc().setOrder(order);

				r.arc().getOwnerDocument().setModified(true);
			}
			else {
				for (Relationship r2 : r.toArray()) {
					r2.arc().setOrder(order);
					r2.arc().getOwnerDocument().setModified(true);
				}
			}
		}
	}
    private Collection<String> collectedNames = new HashSet<>();
    private Map<ExtendedLink, String> stringsByExtendedLink;

    // 删除角色单独类型
    private void purgeEmptyDimensionRoles() {
        if (xbrlInstance == null) {
            return;
        }
        if (concept == null) {
            return;
        }
        if (currentConcept == null) {
            return;
        }
        QName currentConceptName = currentConcept.getQName();
        QName conceptName = concept.getQName();
        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
        // changed is reused as a flag meaning generic-link relationship sets exist; isSeparateRole
        // only searches generic labels when it is true, so this must be set before the loop below
        // calls isSeparateRole.
        changed = (genericLinkRS != null && genericLinkRS.size() > 0);
        Collection list = dts.getPresentationRelationships();
        List<RelationshipSet> otherSets = new ArrayList<>();
        List<RelationshipSet> filteredSets = new ArrayList<>();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            RelationshipSet s = (RelationshipSet) it.next();
            // Only presentation sets whose role is marked "Separate" and which contain the concept
            // are candidates for removal; all others go to otherSets and are used later to decide
            // whether a target is still referenced elsewhere.
            if (!isSeparateRole(s.getRoleURI())) {
                otherSets.add(s);
            } else {
                if (s.contains(concept)) {
                    filteredSets.add(s);
                } else {
                    otherSets.add(s);
                }
            }
        }
        HashSet<Object> temp = new HashSet<>();
        for (RelationshipSet set1 : filteredSets) {
            temp.clear();
            set1.getAllTargets(temp);
            if (temp.size() == 0) {
                continue;
            }
            // A candidate set is treated as an empty axis only if every non-abstract target has no
            // fact dimensioned by currentConcept with concept as member, and every such target
            // also appears in some other presentation set. One target that fails either test keeps
            // the whole set.
            boolean emptyAxis = true;
            for (Object obj : temp) {
                // A target that is not a concept, such as a label or resource, keeps the set.
                if (!(obj instanceof XbrlConcept)) {
                    emptyAxis = false;
                    break;
                }
                XbrlConcept itemAxis = (XbrlConcept) obj;
                if (itemAxis.isAbstract()) {
                    //这种类型不要求
                    continue;
                }
                List<Fact> facts = factsByConcept.get(itemAxis.getQName());
                // A concept with no facts does not stop removal, so a set holding only abstract or
                // fact-less concepts is purged.
                if (facts == null || facts.size() == 0) {
                    continue;
                }
                for (Fact fact : facts) {
                    Context context = fact.getContext();
                    if (context == null) {
                        continue;
                    }
                    MemberElement me = context.getDimensionValue(currentConceptName);
                    if (me != null) {
                        if (conceptName.equals(me.getDimensionContent())) {
                            emptyAxis = false;
                            break;
                        }
                    }
                }
                // A target with no matching fact is only removable if another presentation set
                // still holds it; otherwise purging would leave the concept in no presentation
                // tree.
                if (emptyAxis) {
                    emptyAxis = false;
                    for (RelationshipSet set2 : otherSets) {
                        if (set2.contains(obj)) {
                            emptyAxis = true;
                            break;
                        }
                    }
                }
                if (!emptyAxis) {
                    break;
                }
            }

            if (emptyAxis) {
                // 删除空的Axis
                set1.purgeOrProhibitTargets(temp);
                String roleUri = set1.getRoleURI();
                fixBug("remove roleURI=\"" + roleUri + "\"", true);
                // Sets found by role URI for the removed role are emptied too, tertiary before
                // secondary, so no linked role keeps arcs into the removed structure.
                Collection<RelationshipSet> list3 = findTertiaryRoleSets(roleUri);
                for (RelationshipSet set3 : list3) {
                    // temp is reused and cleared before each set, so targets from set1 never leak
                    // into the next purge.
                    temp.clear();
                    set3.getAllTargets(temp);
                    for (Object obj : temp) {
                        set3.purgeOrProhibitTarget(obj);
                    }
                }

                Collection<RelationshipSet> list2 = findSecondaryRoleSets(roleUri);
                for (RelationshipSet set3 : list2) {
                    temp.clear();
                    set3.getAllTargets(temp);
                    for (Object obj : temp) {
                        set3.purgeOrProhibitTarget(obj);
                    }
                }
            }
        }
    }

    // 执行各种修复操作
    private void runAllFixes(boolean partAClean, boolean partBClean) {
        // The order is deliberate: namespace, locator and arc repairs run before the relationship
        // sets are pruned, rebuilt and checked for dimension defaults, because those later steps
        // read the repaired DTS.
        fixIfrsSchemaNamespace();
        bugFixDuplicateRoleTypeId();
        removeDefaultDimensionMembers();
        fixFactNamespaces();
        fixIfrsNamespacePrefix();
        fixFactDecimals();
        cleanFootnoteLinks();
        addXbrldiSchemaLocation();
        fixLocators();
        fixArcMissingEnds();
        repairDefinitions();
        removeEmptyDefinitionLinks();
        purgeAllOrphanRoots();
        fixClosedDefinitionArcs();

        bugFixDuplicateArc();

        fixLabelRelationships();
        repairRoleTypes();
        removeRedundantDimensionRelationships();
        loadDimensionState();
        fixAxisDefaults();
        removeRemovedRoleTypes();
        rebuildRelationshipSet();
        fixRoleRefs();
        removeVendorMetaAttributes();
        removeDuplicateContexts();
        cleanUnits();
        dedupLabelTargets();

        // 清除公共扩展内容
        if (getOptions().isCommonClear()) {
            cleanSchema(partAClean, partBClean);
        }
        // An exception in any of these fixes is printed and the remaining fixes in this block are
        // skipped; repairRoleTypes and the instance fixes below still run.
        try {
            removeDuplicateArcroleRefs();
            insertRoleRefs();
            insertUnitsBeforeFacts();
            syncRoleTypeUsedOns();
            removeNotFoundRoleRefs();
            removeVendorComments();
            stripDimensionArcAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // repairRoleTypes runs a second time because the linkbase and schema fixes above can add
        // or move role references.
        repairRoleTypes();
        applyInstanceFixes();
        purgeUnusedLabelRoles();

        // Unused role types and concepts are removed only for part A and only when an instance
        // exists, since usage is judged from the instance's facts.
        if (partAClean) {
            if (xbrlInstance != null) {
                removeUnusedRoleTypes();
                removeUnusedRoleTypesFromSchemas();
                removeUnusedConcepts();
            }
        }
    }


    private void fixArcOrders(RelationshipSet relationshipSet) {
        for (Object obj : relationshipSet.getFromTargets()) {
            // Parents whose arcs are all read-only are skipped, since their orders cannot be
            // changed.
            List<Relationship> list = relationshipSet.getChildren(obj);
            if (list.size() == 0) {
                continue;
            }
            boolean readOnly = true;
            boolean notsingle = true;
            BigDecimal maxOrder = BigDecimal.ZERO;
            for (Relationship r : list) {
                if (!r.isReadOnly()) {
                    readOnly = false;
                }
                // maxOrder is the highest order among non-optional arcs, starting at zero.
                // Optional arcs are numbered after it.
                if (!r.isOptional() && r.arc().getOrder().compareTo(maxOrder) > 0) {
                    maxOrder = r.arc().getOrder();
                }
                if (r.isOptional()) {
                    // An optional arc that is read-only, or that stands for several arcs, makes
                    // renumbering by appending impossible, so every child is renumbered by
                    // assignArcOrders.
                    if (r.isReadOnly() || !r.isSingle()) {
                        notsingle = false;
                        break;
                    }
                }
            }
            if (readOnly) {
                continue;
            }
            if (!notsingle) {
                assignArcOrders(relationshipSet, list);
                continue;
            }

            // place the effective children after the highest non-optional order
            List<Relationship> optional = relationshipSet.getEffectiveChildren(obj);
            if (optional.size() == 0) {
                continue;
            }
            // Optional children get whole numbers after the ceiling of the highest order. For
            // example, a maximum of 2.5 gives 4.0, then 5.0, and so on.
            int order = (int) Math.ceil(maxOrder.doubleValue());
            for (Relationship r : optional) {
                order++;
                double dValue = order;
                if (r.isSingle()) {
                    r.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(dValue)));
                } else {
                    // A relationship that groups several arcs gets the same order on each of them.
                    for (Relationship relationship : r.toArray()) {
                        relationship.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(dValue)));
                    }
                }
            }
        }
    }

    private boolean isSeparateRole(String roleURI) {
        RoleType[] array = dts.getRoleTypes().get(roleURI);
        if (array != null) {
            for (RoleType rt : array) {
                String description = rt.getDefinitionText();
                // Any "Separated" text also contains "Separate", so the first test alone decides
                // the match.
                if (description != null
                        && (description.contains("Separate") || description.contains("Separated"))) {
                    return true;
                }
                // Generic labels on the role type are searched only when generic-link sets were
                // found; otherwise genericLinkRS may be stale or null.
                if (!changed) {
                    continue;
                }

                List<Relationship> relationships;
                for (Iterator<RelationshipSet> iterator = genericLinkRS.iterator(); iterator.hasNext(); ) {
                    RelationshipSet genericRS = iterator.next();
                    relationships = genericRS.getEffectiveChildren(rt);
                    for (Relationship r : relationships) {
                        if (r.toTarget() instanceof GenericLabel) {
                            GenericLabel genericLabel = (GenericLabel) r.toTarget();
                            String text = genericLabel.getInnerText();
                            if (text != null) {
                                if (text.contains("Separate") || text.contains("Separated")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private Map<FactKey, Object> cacheByKey = new HashMap<FactKey, Object>();

    static class LabelKey {
        int hash;
        private String role;
        private String lang;

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            // A null value is stored as an empty string, so hashCode and equals never see null
            // once both setters have run. Each setter resets the cached hash.
            this.lang = lang != null ? lang : "";
            hash = 0;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role != null ? role : "";
            hash = 0;
        }

        @Override
        public int hashCode() {
            if (hash == 0) {
                hash = getRole().hashCode() + getLang().hashCode() * 17;
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LabelKey) {
                LabelKey other = (LabelKey) obj;
                if (role.equals(other.role) && lang.equals(other.lang)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    // a concept keeps only the first label per role and language
    private void removeDuplicateLabels() {
        Collection labelRelationships = dts.getLabelRelationships();
        Set<LabelKey> seenKeys = new HashSet<>();
        Map<Label, RelationshipSet> duplicates = null;
        for (RelationshipSet labelSet : (Collection<RelationshipSet>) labelRelationships) {
            for (Object target : labelSet.getFromTargets()) {
                if (target instanceof XbrlConcept) {
                    XbrlConcept concept = (XbrlConcept) target;
                    // Duplicates are counted per concept within one label set; the same role and
                    // language across different sets are not duplicates.
                    seenKeys.clear();
                    for (Relationship relationship : labelSet.getEffectiveChildren(concept)) {
                        if (relationship.toTarget() instanceof Label) {
                            Label label = (Label) relationship.toTarget();
                            String role = label.getRole();
                            LabelKey key = new LabelKey();
                            key.setRole(role);
                            key.setLang(label.getLang());
                            if (seenKeys.contains(key)) {
                                if (duplicates == null) {
                                    duplicates = new HashMap<>();
                                }
                                // Duplicates are first collected in a map and purged only after
                                // the loop, so the sets are not changed while being iterated. A
                                // label found more than once is recorded only once.
                                duplicates.put(label, labelSet);
                                continue;
                            }
                            seenKeys.add(key);
                        }
                    }
                }
            }
        }
        if (duplicates != null && duplicates.size() > 0) {
            try {
                for (Map.Entry<Label, RelationshipSet> entry : duplicates.entrySet()) {
                    entry.getValue().purgeOrProhibitTarget(entry.getKey(), false);
                    pendingRelationshipSets.add(entry.getValue());
                    _hasBugFixed = true;
                }
                // The relationship set is rebuilt once, after all purges, rather than after each
                // one.
                rebuildRelationshipSet();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // removes orphan labels and labels whose role no presentation arc prefers
    private void purgeUnusedLabelRoles() {
        Map<XbrlConcept, List<String>> rolesByConcept = new HashMap<>();
        Collection labelRelationships = dts.getLabelRelationships();
        for (RelationshipSet set : (Collection<RelationshipSet>) labelRelationships) {
            List rootNodes = set.getRootNodes();
            // The loop runs backwards so that removing a target cannot shift roots that have not
            // been visited yet. Only labels with no arcs that still have a parent node are
            // detached.
            for (int index = rootNodes.size() - 1; index > -1; index--) {
                Object node = rootNodes.get(index);
                if (!set.hasParent(node) && !set.hasChildren(node) && node instanceof Label) {
                    Label label = (Label) node;
                    if (label.getParent() != null) {
                        label.getParent().removeChild(label);
                        set.removeTarget(node, true);
                    }
                }
            }
            for (Object target : set.getFromTargets()) {
                if (target instanceof XbrlConcept) {
                    XbrlConcept concept = (XbrlConcept) target;
                    List<String> roles = null;
                    for (Relationship relationship : set.getEffectiveChildren(concept)) {
                        if (relationship.toTarget() instanceof Label) {
                            String role = ((Label) relationship.toTarget()).getRole();
                            // The standard label role is never a candidate for removal; only other
                            // roles are collected.
                            if (!"http://www.xbrl.org/2003/role/label".equals(role)) {
                                if (roles == null) {
                                    roles = rolesByConcept.get(concept);
                                }
                                if (roles == null) {
                                    roles = new ArrayList<>();
                                    rolesByConcept.put(concept, roles);
                                }
                                if (!roles.contains(role)) {
                                    roles.add(role);
                                }
                            }
                        }
                    }
                }
            }
        }
        presentationRelationships = dts.getPresentationRelationships();
        for (Map.Entry<XbrlConcept, List<String>> entry : rolesByConcept.entrySet()) {
            XbrlConcept concept = entry.getKey();
            List<String> roles = entry.getValue();
            for (RelationshipSet presentationSet : presentationRelationships) {
                for (Relationship relationship : presentationSet.getParents(concept)) {
                    if (relationship.arc() instanceof PresentationArc) {
                        String preferredLabel = ((PresentationArc) relationship.arc()).getPreferredLabel();
                        if (!StringUtils.isEmpty(preferredLabel)
                                && !"http://www.xbrl.org/2003/role/label".equals(preferredLabel)) {
                            // A role stays in use if any presentation arc into the concept names
                            // it as its preferred label. Whatever remains in the list is purged
                            // below.
                            roles.remove(preferredLabel);
                        }
                    }
                }
            }
            if (roles.size() > 0) {
                for (String role : roles) {
                    for (RelationshipSet set : (Collection<RelationshipSet>) labelRelationships) {
                        // The children are copied first because purging changes the set's child
                        // list. Labels in read-only documents are left alone.
                        for (Relationship relationship : new ArrayList<Relationship>(
                                set.getEffectiveChildren(concept))) {
                            if (relationship.toTarget() instanceof Label) {
                                Label label = (Label) relationship.toTarget();
                                if (role.equals(label.getRole()) && !label.getOwnerDocument().isReadOnly()) {
                                    set.purgeOrProhibitTarget(label);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // drops the xbrldt attributes from presentation arcs and then the xbrldt namespace declaration
    private void stripDimensionArcAttributes() {
        IXbrlDocument[] documents = dts.getDocuments();
        for (IXbrlDocument document : documents) {
            if (!document.isReadOnly() && document.getContentType().contains(XbrlContentType.Linkbase)
                    && document instanceof XbrlDocument) {
                XbrlDocument xbrlDocument = (XbrlDocument) document;
                if (xbrlDocument.getDocumentElement() instanceof Linkbase) {
                    Linkbase linkbase = (Linkbase) xbrlDocument.getDocumentElement();
                    String namespacePrefix = linkbase.getNamespacePrefix("http://xbrl.org/2005/xbrldt");
                    if (!StringUtils.isEmpty(namespacePrefix)) {
                        boolean hasPresentationLink = false;
                        boolean hasOtherLink = false;
                        for (XdmNode link = linkbase.getFirstChild(); link != null; link = link.getNextSibling()) {
                            // Node nature 2 is taken as an element node, which is how links and
                            // arcs are picked out from text and comments.
                            if (link.getNodeNature() == Node.ELEMENT
                                    && link.getNodeName().equals(QNameConstants.presentationLink)) {
                                hasPresentationLink = true;
                                for (XdmNode child = link.getFirstChild(); child != null; child = child.getNextSibling()) {
                                    if (child.getNodeNature() == Node.ELEMENT && child instanceof PresentationArc) {
                                        PresentationArc arc = (PresentationArc) child;
                                        arc.removeAttributeNode(QNameConstants.usable);
                                        arc.removeAttributeNode(QNameConstants.closed);
                                        arc.removeAttributeNode(QNameConstants.contextElement);
                                        arc.removeAttributeNode(QNameConstants.targetRole);
                                    }
                                }
                            } else if (link instanceof ExtendedLink) {
                                hasOtherLink = true;
                            }
                        }
                        // The xbrldt prefix declaration is dropped only when a presentation link
                        // was found and no other extended link, whose arcs may still use it.
                        if (hasPresentationLink && !hasOtherLink) {
                            linkbase.removeAttributeNode(namespacePrefix, "http://www.w3.org/2000/xmlns/");
                        }
                    }
                }
            }
        }
    }

    // removes the vendor namespace attributes from the instance root and its facts
    private void removeVendorMetaAttributes() {
        if (xbrlInstance == null) {
            return;
        }
        try {
            for (Node attribute : xbrlInstance.getAttributes()) {
                QName nodeName = attribute.getNodeName();
                String namespaceURI = nodeName.getNamespaceURI();
                if (!StringUtils.isEmpty(namespaceURI) && "http://metadata.example/xbrl".equals(namespaceURI)) {
                    xbrlInstance.removeAttributeNode(nodeName);
                    _hasBugFixed = true;
                }
            }
            List<String> removedNamespaces = new ArrayList<>();
            // Only facts in factsByConcept are visited, so a fact not indexed there keeps its
            // vendor attributes.
            for (List<Fact> facts : factsByConcept.values()) {
                for (Fact fact : facts) {
                    removedNamespaces.clear();
                    for (Node attribute : fact.getAttributes()) {
                        QName nodeName = attribute.getNodeName();
                        String namespaceURI = nodeName.getNamespaceURI();
                        if (!StringUtils.isEmpty(namespaceURI) && "http://metadata.example/xbrl".equals(namespaceURI)) {
                            fact.removeAttributeNode(nodeName);
                            _hasBugFixed = true;
                            removedNamespaces.add(namespaceURI);
                        }
                    }
                    if (removedNamespaces.size() > 0) {
                        // The namespace declaration on the fact is removed only after its
                        // attributes are gone, so the prefix is no longer referenced by anything
                        // on the fact.
                        for (String namespace : removedNamespaces) {
                            String namespacePrefix = fact.getNamespacePrefix(namespace);
                            if (!StringUtils.isEmpty(namespacePrefix)) {
                                fact.removeAttributeNode(namespacePrefix, "http://www.w3.org/2000/xmlns/");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWatch.error("remove metaInfo: " + e.getMessage());
        }
    }

    // replaces a fact whose name carries "The" by a fact of the concept named without it
    private boolean fixFactMissingConcept(Fact fact) {
        String localName = fact.getLocalName();
        // Every "The" in the name is removed. For example, "TheTotalTheAssets" becomes
        // "TotalAssets". The fact is only replaced when a concept with that name exists in the
        // same namespace.
        if (localName.contains("The")) {
            String fixedName = localName.replace("The", "");
            XbrlConcept concept = dts.getConcept(fixedName, fact.getNamespaceURI());
            if (concept != null) {
                Fact newFact = xbrlInstance.createFact(concept.getQName());
                fact.copyTo(newFact);
                // The new fact is inserted before the old one is removed, so it keeps the old
                // fact's position among its siblings.
                fact.getParent().insertBefore(newFact, fact);
                fact.getParent().removeChild(fact);
                fixBug("change fact: " + localName + " --> " + fixedName);
                return true;
            }
        }
        return false;
    }

    // points axes and members without a concept to the concept named without "The"
    private boolean fixContextAxisMemberMissingConcept(Context context) {
        Scenario scenario = context.getScenario();
        Segment segment = context.getSegment();
        boolean result = true;
        boolean fixed = false;
        try {
            for (OpenContextComponent component : new OpenContextComponent[]{scenario, segment}) {
                if (component != null) {
                    for (XdmNode child = component.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof MemberElement) {
                            MemberElement element = (MemberElement) child;
                            QName dimension = element.getDimension();
                            if (dts.getConcept(dimension) == null) {
                                String fixedName = dimension.getLocalPart().replace("The", "");
                                XbrlConcept concept = dts.getConcept(fixedName, dimension.getNamespaceURI());
                                // The method returns false at the first axis or member that cannot
                                // be resolved. Earlier changes stay in place, and finally still
                                // reprocesses the context.
                                if (concept == null) {
                                    return false;
                                }
                                element.setDimension(concept.getQName());
                                fixBug("change axis: " + dimension.getLocalPart() + " --> " + fixedName);
                                fixed = true;
                            }
                            if (element instanceof ExplicitMember) {
                                ExplicitMember member = (ExplicitMember) element;
                                QName dimensionContent = member.getDimensionContent();
                                // An explicit member with no content cannot be resolved, so the
                                // context counts as not fixed.
                                if (dimensionContent == null) {
                                    return false;
                                }
                                if (dts.getConcept(dimensionContent) == null) {
                                    String fixedName = dimensionContent.getLocalPart().replace("The", "");
                                    XbrlConcept concept = dts.getConcept(fixedName, dimensionContent.getNamespaceURI());
                                    if (concept == null) {
                                        return false;
                                    }
                                    member.setDimensionContent(concept.getQName());
                                    fixBug("change member: " + dimensionContent.getLocalPart() + " --> " + fixedName);
                                    fixed = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWatch.error("fixContextAxisMemberMissingConcept: " + e.getMessage());
        } finally {
            // The context is reprocessed on every exit, including early returns and exceptions, so
            // its cached dimension data matches any change made.
            context.process(getProcessContext());
        }
        if (fixed) {
            fixBug("context: " + context.getId());
        }
        return result;
    }

	/**
	 * @param oldName
	 * @param concept
	 * @param changeContext
	 *            如果替换元素名称时，也根据元素类型变更上下文的类型，则为true。
	 * @return true：替换后进行了fact元素名称或上下文的修改动作；false：未作修改。
	 */
	private boolean replaceFactConcept(QName oldName, XbrlConcept concept, boolean changeContext) {
		if (xbrlInstance == null) {
			return false;
		}
		boolean fixed = false;

		QName newName = concept.getQName();
		// The fact map is rebuilt first so this lookup sees facts renamed by earlier calls.
		this.factsByConcept = this.xbrlInstance.getAllFacts(true);
		List<Fact> facts = this.factsByConcept.get(oldName);
		Set<Context> contexts = changeContext ? new HashSet<Context>() : null;
		if (facts != null) {
			for (int i = 0; i < facts.size(); i++) {
				Fact fact = facts.get(i);
				Context context = fact.getContext();
				Fact newFact = this.xbrlInstance.createFact(newName);
				fact.copyTo(newFact);
				// The new fact is inserted before the old one is removed, so it keeps the old
				// fact's position among its siblings.
				fact.getParent().insertBefore(newFact, fact);
				fact.getParent().removeChild(fact);
				// The old fact in the list is replaced, so the list stays usable while the loop
				// runs.
				facts.set(i, newFact);
				fact.getOwnerDocument().setModified(true);
				fixed = true;
				fixBug("change fact: " + oldName.getLocalPart() + " --> " + newName.getLocalPart());
				if (changeContext && context != null
						&& context.getPeriodType() != concept.getPeriodType()) {
					contexts.add(context);
					changeFactContext(newFact, concept, context);
				}
			}
		}

		// Every context is scanned, so dimension and member names equal to oldName are renamed
		// even when no fact used oldName.
		Iterator<Context> ite = this.xbrlInstance.getContexts().iterator();
		while (ite.hasNext()) {
			fixed = renameDimensionInContext(ite.next(), oldName, newName) || fixed;
		}

		// 删除没有任何事实值引用的上下文。一般为进行了元素替换调整的上下文。
		if (contexts != null) {
			for (Context c : contexts) {
				if (!this.xbrlInstance.isUsed(c)) {
					c.getParent().removeChild(c);
					c.getOwnerDocument().setModified(true);
				}
			}
		}

		// The map is rebuilt because facts were replaced and contexts may have been removed.
		this.factsByConcept = this.xbrlInstance.getAllFacts(true);
		return fixed;
	}

	/**
	 * 将上下文中维度元素修改为新的名字。
	 * 
	 * @param context
	 * @param oldName
	 * @param newName
	 */
	private boolean renameDimensionInContext(Context context, QName oldName, QName newName) {
		Scenario scenario = context.getScenario();
		Segment segment = context.getSegment();
		boolean res = false;

		try {
			for (OpenContextComponent component : new OpenContextComponent[] { scenario, segment }) {
				if (component == null)
					continue;

				for (XdmNode node = component.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node instanceof MemberElement) {
						MemberElement member = (MemberElement) node;
						if (oldName.equals(member.getDimension())) {
							member.setDimension(newName);
							context.getOwnerDocument().setModified(true);
							res = true;
						}

						if (member instanceof ExplicitMember) {
							ExplicitMember explicitMember = (ExplicitMember) member;
							if (oldName.equals(explicitMember.getDimensionContent())) {
								explicitMember.setDimensionContent(newName);
								context.getOwnerDocument().setModified(true);
								res = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogWatch.error("changeContext: " + e.getMessage());
		} finally {
			if (res) {
				// The context is reprocessed whenever something was renamed, even when a later
				// step threw.
				context.process(getProcessContext());
			}
		}

		// 调整ID
		if (res) {
			String old = context.getId();
			// The id is adjusted by plain text replacement of the old local name; contextRefs
			// holding the old id are updated to match.
			String id = old.replace(oldName.getLocalPart(), newName.getLocalPart());
			if (!old.equals(id)) {
				context.setId(id);
				// This relies on factsByConcept holding the current facts; the caller refreshes
				// it before the contexts are scanned.
				Iterator<List<Fact>> ite = this.factsByConcept.values().iterator();
				while (ite.hasNext()) {
					for (Fact fact : ite.next()) {
						if (old.equals(fact.getContextRef())) {
							fact.setContextRef(id);
						}
					}
				}

				context.getOwnerDocument().setModified(true);
			}

			fixBug("context: " + context.getId());
		}

		return res;
	}

	private void applyInstanceFixes() {
		if (this.xbrlInstance == null) {
			return;
		}

		// 对于没有找到元素的fact，尝试执行修复调整。
		if (getOptions().isFixMissingConceptForThe() && this.factsByConcept != null) {
			for (Map.Entry<QName, List<Fact>> e : this.factsByConcept.entrySet()) {
				if (dts.getConcept(e.getKey()) == null) {
					for (Fact fact : e.getValue()) {
						fixFactMissingConcept(fact);
					}
				}
			}

			for (Context c : this.xbrlInstance.getContexts()) {
				boolean valid = true;

				// The scan stops at the first missing axis or explicit member; one failure is
				// enough to repair the whole context.
				dimValidate: for (Map.Entry<QName, MemberElement[]> entry : c
						.getDimensionContents().entrySet()) {
					XbrlConcept concept = dts.getConcept(entry.getKey());
					if (concept == null) {
						valid = false;
						reportBug("axis missing: " + entry.getKey() + " @" + c.getId());
						break dimValidate;
					} else {
						for (MemberElement m : entry.getValue()) {
							if (m instanceof ExplicitMember) {
								ExplicitMember em = (ExplicitMember) m;
								concept = dts.getConcept(em.getDimensionContent());
								if (concept == null) {
									valid = false;
									reportBug("member missing: " + entry.getKey() + " @" + c.getId());
									break dimValidate;
								}
							}
						}
					}
				}

				if (!valid) {
					fixContextAxisMemberMissingConcept(c);
				}
			}

			// The map is rebuilt because repairs may have renamed facts or changed contexts.
			this.factsByConcept = this.xbrlInstance.getAllFacts(true);
		}

		// 修复点型与时段的错误
		if (factsByConcept != null && getOptions().isFixInstance()) {
			fixPeriodContextRefs();
		}

		// 删除没有绑定的facts，说明分类中无法找到定义
		if (getOptions().isRemoveUnbindedFacts() && this.factsByConcept != null) {
			boolean fixed = false;
			for (Map.Entry<QName, List<Fact>> e : factsByConcept.entrySet()) {
				if (dts.getConcept(e.getKey()) == null) {
					for (Fact fact : e.getValue()) {
						fixed = true;
						fact.getParent().removeChild(fact);
						fixBug("remove fact: " + fact);
					}
				}
			}

			if (fixed) {
				this.factsByConcept = this.xbrlInstance.getAllFacts(true);
			}
		}

		// 删除无法通过xdt验证的fact
		if (getOptions().isRemoveInvalidXdtFacts() && this.factsByConcept != null) {
			// The relationship sets are rebuilt before XDT validation so the check uses current
			// relationships.
			this.rebuildRelationshipSet();
			boolean fixed = false;
			ProcessContext ctx = getProcessContext();
			XdtProcessor xdtProcessor = new XdtProcessor(dts);
			for (List<Fact> lstfact : this.factsByConcept.values()) {
				for (Fact fact : lstfact) {
					if (!xdtProcessor.isXdtValid(fact, ctx, null)) {
						fixed = true;
						fact.getParent().removeChild(fact);
						fixBug("remove xdt invalid fact: " + fact.toString());
					}
				}
			}

			if (fixed) {
				this.factsByConcept = this.xbrlInstance.getAllFacts(true);
			}
		}

		// 删除没有绑定的context，说明分类中无法找到其维度或成员的定义
		if (getOptions().isRemoveUnbindedContexts() && this.xbrlInstance != null) {
			for (Context c : this.xbrlInstance.getContexts()) {
				boolean valid = true;

				memberValidate: for (Map.Entry<QName, MemberElement[]> entry : c
						.getDimensionContents().entrySet()) {
					XbrlConcept concept = dts.getConcept(entry.getKey());
					if (concept == null) {
						valid = false;
						reportBug("axis missing: " + entry.getKey() + " @" + c.getId());
						break memberValidate;
					} else {
						for (MemberElement m : entry.getValue()) {
							if (m instanceof ExplicitMember) {
								ExplicitMember em = (ExplicitMember) m;
								concept = dts.getConcept(em.getDimensionContent());
								if (concept == null) {
									valid = false;
									reportBug("member missing: " + entry.getKey() + " @" + c.getId());
									break memberValidate;
								}
							}
						}
					}
				}

				if (!valid) {
					String id = c.getId();
					// Facts are looked up afresh here, because earlier steps may have removed
					// some, and every fact pointing at the invalid context is dropped before the
					// context itself.
					for (List<Fact> lstfact : this.xbrlInstance.getAllFacts(true).values()) {
						for (Fact fact : lstfact) {
							if (id.equals(fact.getContextRef())) {
								fact.getParent().removeChild(fact);
								fixBug("remove fact: " + fact + ", error context.");
							}
						}
					}

					c.getParent().removeChild(c);
					fixBug("remove context: " + id + ", missing axis or member.");
				}
			}
		}

		// 删除没有任何fact用到的上下文和单位
		if (getOptions().isRemoveUnusedContexts() && this.xbrlInstance != null) {
			List list = XbrlHelper.removeUnusedContexts(this.xbrlInstance);
			if (list != null && list.size() > 0) {
				_hasBugFixed = true;
			}

			// 删除没有任何fact用到的units
			list = XbrlHelper.removeUnusedUnits(this.xbrlInstance);
			if (list != null && list.size() > 0) {
				_hasBugFixed = true;
			}
		}

		// 删除重复的fact
		bugFixRemoveDuplicateFacts();
	}

	/**
	 * Maps facts whose context has the wrong period type to a matching context of the other type,
	 * reusing an existing one or creating a new one. It works on a snapshot of the contexts taken
	 * when it is built.
	 */
	class ContextAligner {
		private Map<String, String> instantIdsByContext = new HashMap<String, String>();
		private Map<String, String> durationIdsByContext = new HashMap<String, String>();
		private List<Context> contexts;

		ContextAligner() {
			this.contexts = new ArrayList<Context>(xbrlInstance.getContexts());
		}

		private Context findInstantContext(Context context) {
			if (context == null || context.getPeriodType() == PeriodType.Instant)
				return context;

			try {
				String endDate = context.getPeriod().getEndDate();
				if (StringUtils.isEmpty(endDate)) {
					return null;
				}

				{
					Scenario scenario = context.getScenario();
					for (Context child : this.contexts) {
						// The match needs a non-duration context whose instant equals this
						// context's end date, with an XDT-equal entity and scenario; two null
						// scenarios also count as equal.
						if (child != context && child.getPeriodType() != PeriodType.Duration
								&& endDate.equals(child.getPeriod().getInstant())
								&& child.getEntity().XdtEqual(context.getEntity())) {
							Scenario scenario1 = child.getScenario();
							if (scenario == scenario1 || (scenario != null && scenario.XdtEqual(scenario1))) {
								// 找到匹配
								return child;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This is reached when no match is found, and also when the search throws; a created
			// context is added to the list so later lookups can find it.
			Context instant = createInstantContext(context);
			if (instant != null) {
				this.contexts.add(instant);
			}

			return instant;
		}

		private Context findDurationContext(Context context) {
			if (context == null || context.getPeriodType() == PeriodType.Duration)
				return context;

			try {
				String beginDate = context.getPeriod().getInstant();
				if (StringUtils.isEmpty(beginDate)) {
					return null;
				}

				{
					Scenario scenario = context.getScenario();
					for (Context child : this.contexts) {
						// The match needs a non-instant context whose end date equals this
						// instant, with an XDT-equal entity and scenario.
						if (child != context && child.getPeriodType() != PeriodType.Instant
								&& beginDate.equals(child.getPeriod().getEndDate())
								&& child.getEntity().XdtEqual(context.getEntity())) {
							Scenario scenario1 = child.getScenario();
							if (scenario == scenario1 || (scenario != null && scenario.XdtEqual(scenario1))) {
								// 找到匹配
								return child;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Context duration = createDurationContext(context);
			if (duration != null) {
				this.contexts.add(duration);
			}

			return duration;
		}

		private String buildContextId(Context context) {
			StringBuilder sb = new StringBuilder();
			Period p = context.getPeriod();
			if (context.getPeriodType() == PeriodType.Instant) {
				sb.append("c_instant_").append(p.getInstant());
			} else {
				sb.append("c_duration_").append(p.getStartDate()).append("_").append(p.getEndDate());
			}

			ArrayList<String> lst = new ArrayList<String>();
			if (context.getSegment() != null) {
				for (XdmNode node = context.getSegment().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					// Only nodes whose nature is 2 take part in the id; other child nodes are
					// skipped.
					if (node.getNodeNature() != Node.ELEMENT)
						continue;

					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						lst.add(
								member.getDimension().getLocalPart() + "_" + member.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						lst.add(member.getDimension().getLocalPart() + "_" + member.getInnerText());
					} else {
						lst.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
			}

			if (context.getScenario() != null) {
				for (XdmNode node = context.getScenario().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node.getNodeNature() != Node.ELEMENT)
						continue;

					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						lst.add(
								member.getDimension().getLocalPart() + "_" + member.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						lst.add(member.getDimension().getLocalPart() + "_" + member.getInnerText());
					} else {
						lst.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
			}

			// 排序确保id不随成员顺序变化
			String[] arr = lst.toArray(new String[lst.size()]);
			// Members are sorted so contexts with the same members in a different order get the
			// same id.
			Arrays.sort(arr);
			for (String str : arr) {
				sb.append("_").append(str);
			}

			// Hyphens and spaces are stripped so dates fit in the id; an instant of 2015-12-31
			// with no members gives c_instant_20151231.
			return sb.toString().replace("-", "").replace(" ", "");
		}

		/**
		 * 对于时段上下文，创建对应的时点上下文。
		 * 
		 * @param context
		 * @return 创建的上下文实例。
		 */
		private Context createInstantContext(Context context) {
			try {
				Context result = xbrlInstance.createContext();
				XbrlDocument document = xbrlInstance.getOwnerDocument();
				result.appendChild(
						(Entity) document.importNode(context.getEntity(), true));
				Period p = result.createPeriod();
				Instant inst = p.createInstant();
				inst.setInnerText(context.getPeriod().getEndDate());
				p.appendChild(inst);
				result.appendChild(p);

				Scenario scen = context.getScenario();
				if (scen != null) {
					result.appendChild((Scenario) document.importNode(scen, true));
				}

				// insert into context list
				context.getParent().insertBefore(result, context);

				String id = buildContextId(result);
				int i = 1;
				String newid = id;
				if (document.getElementById(newid) != null) {
					// Only one suffix is tried: a clash on the base id yields id + "2", and a
					// clash on that id is not checked again.
					newid = id + (++i);
				}

				result.setId(newid);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private Context createDurationContext(Context context) {
			try {
				Context result = xbrlInstance.createContext();
				XbrlDocument document = xbrlInstance.getOwnerDocument();
				result.appendChild(
						(Entity) document.importNode(context.getEntity(), true));
				Period p = result.createPeriod();
				String date = context.getPeriod().getInstant();

				StartDate sdate = p.createStartDate();
				// The new duration runs from January 1 of the instant's year to the instant,
				// taking the first four characters as the year; for instant 2015-06-30 this gives
				// 2015-01-01 to 2015-06-30.
				sdate.setInnerText(date.substring(0, 4) + "-01-01");
				p.appendChild(sdate);

				EndDate edate = p.createEndDate();
				edate.setInnerText(date);
				p.appendChild(edate);

				result.appendChild(p);

				Scenario scen = context.getScenario();
				if (scen != null) {
					result.appendChild((Scenario) document.importNode(scen, true));
				}

				// insert into context list
				context.getParent().insertBefore(result, context);

				String id = buildContextId(result);
				int i = 1;
				String newid = id;
				if (document.getElementById(newid) != null) {
					// Only one suffix is tried: a clash on the base id yields id + "2", and a
					// clash on that id is not checked again.
					newid = id + (++i);
				}

				result.setId(newid);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public String toInstantContextId(Context context) {
			String id = context.getId();
			String instantId = this.instantIdsByContext.get(id);
			if (instantId == null) {
				Context instant = this.findInstantContext(context);
				instantId = instant == null ? "" : instant.getId();

				// An empty string is cached when no instant context can be found or created, so
				// the search is not repeated for that id.
				this.instantIdsByContext.put(id, instantId);
				if (!StringUtils.isEmpty(instantId)) {
					// The reverse mapping is also recorded, so a later duration lookup from the
					// new instant returns the original context.
					this.durationIdsByContext.put(instantId, id);
				}
			}

			return instantId;
		}

		public String toDurationContextId(Context context) {
			String id = context.getId();
			String durationId = this.durationIdsByContext.get(id);
			if (durationId == null) {
				Context duration = this.findDurationContext(context);
				durationId = duration == null ? "" : duration.getId();

				this.durationIdsByContext.put(id, durationId);
				if (!StringUtils.isEmpty(durationId)) {
					// The reverse mapping is also recorded, so a later instant lookup from the new
					// duration returns the original context.
					this.instantIdsByContext.put(durationId, id);
				}
			}

			return durationId;
		}
	}

	private void fixPeriodContextRefs() {
		if (this.xbrlInstance == null)
			return;
		if (this.factsByConcept == null) {
			this.factsByConcept = this.xbrlInstance.getFacts(true);
		}

		ContextAligner aligner = null;
		for (Map.Entry<QName, List<Fact>> e : this.factsByConcept.entrySet()) {
			XbrlConcept concept = dts.getConcept(e.getKey());
			if (concept == null) {
				continue;
			}

			boolean isDuration = concept.getPeriodType() == PeriodType.Duration;
			for (Fact f : e.getValue()) {
				Context context = f.getContext();
				if (context == null)
					continue;
				boolean isContextDuration = context.getPeriodType() == PeriodType.Duration;

				// The aligner is built only when the first mismatch is found, so instances with no
				// mismatch never copy the context list.
				if (isContextDuration != isDuration) {
					if (aligner == null) {
						aligner = new ContextAligner();
					}

					if (isContextDuration && concept.getPeriodType() == PeriodType.Instant) {
						String instantId = aligner.toInstantContextId(context);
						// When no target context can be found or created, the fact keeps its
						// original contextRef.
						if (!StringUtils.isEmpty(instantId)) {
							f.setContextRef(instantId);

							fixBug("change contextRef " + f.toString());
						}
					} else if (!isContextDuration && concept.getPeriodType() == PeriodType.Duration) {
						String durationId = aligner.toDurationContextId(context);
						if (!StringUtils.isEmpty(durationId)) {
							f.setContextRef(durationId);

							fixBug("change contextRef " + f.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * @param options
	 *            清理选项
	 */
	public void setOptions(CleanOption options) {
		this.cleanOption = options;
	}

	/**
	 * @return 清理选项
	 */
	public CleanOption getOptions() {
		// Default options are created on first access, so this never returns null.
		if (this.cleanOption == null) {
			this.cleanOption = new CleanOption();
		}
		return this.cleanOption;
	}

	/**
	 * Prunes presentation and definition links in every writable linkbase. In reuse mode a
	 * separate pass is used, which prunes a network only when it has optional arcs.
	 */
	private void cleanLinkbases() {
		if (this.getExtendMode().isReuseMode()) {
			cleanLinkbasesForReuse();
			return;
		}

		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument) {
				XbrlDocument xdoc = (XbrlDocument) doc;
				if (xdoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
					Map<String, RoleRef> roleRefMap = mapRoleRefs(lkb);

					// 查找所有直接使用了linkbase（引用的role也要保留）
					Set<String> linkRoles = new HashSet<String>();

					boolean hasConceptNetwork = false;

					for (ExtendedLink elm : lkb.getExtendedLinks()) {
						QName qname = elm.getNodeName();

						if (qname.equals(QNameConstants.definitionLink) || qname.equals(QNameConstants.presentationLink)) {
							hasConceptNetwork = true;
							List<Relationship> rels = elm.getRelationships();
							// A link with no relationships is removed only when it also has no
							// child elements; otherwise it is kept and skipped.
							if (rels == null || rels.size() == 0) {
								// 移除空线
								if (elm.elements().length == 0 && elm.getParent() != null)
									elm.getParent().removeChild(elm);
								continue;
							}

							// Iterates over a copy, since later steps may remove relationships
							// from the live list.
							List<Relationship> rels2 = new ArrayList<Relationship>(rels);

							if (!"http://www.xbrl.org/2003/role/link".equals(elm.getRole()))
								fixRoleRef(elm, roleRefMap);

							// The links set is filled but not read afterwards; the loop matters
							// only for collecting resource roles into linkRoles.
							HashSet<XbrlConcept> links = new HashSet<XbrlConcept>();
							for (Relationship rel : rels2) {
								if (rel.isRemoved())
									continue;
								XbrlConcept cpt = rel.fromConcept();
								if (cpt != null)
									links.add(cpt);
								cpt = rel.toConcept();
								if (cpt != null)
									links.add(cpt);
								else {
									if (rel.toTarget() instanceof Resource) {
										Resource rc = (Resource) (rel.toTarget());
										String role = rc.getRole();
										if (role != null)
											linkRoles.add(role);
									}
								}
							}

							// In instance mode a whole network is purged when none of its from or
							// to concepts has a fact. The definition-overlap check below is
							// skipped for these links.
							if (this.byInstance) {
								// 查找Fact:有Fact的线保留
								RelationshipSet rst = dts.getRelationshipSet(qname, elm.getRole());
								if (rst == null) {
									// When the DTS has no set for this link's role, the link is
									// left untouched.
									System.out.println("NULL = " + elm.getRole());
									continue;
								}
								boolean clean = true;
								for (Relationship rel : rst.getRelationships()) {
									XbrlConcept cpt = rel.fromConcept();
									if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
										clean = false;
										break;
									}

									cpt = rel.toConcept();
									if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
										clean = false;
										break;
									}
								}
								if (clean) {
									HashSet<XbrlConcept> cpts = new HashSet<XbrlConcept>();
									rst.getAllTargets(cpts);
									rst.purgeOrProhibitTarget(cpts);
								}
								continue;
							}
							if (qname.equals(QNameConstants.definitionLink)) {
								List<RelationshipSet> rsts = findRoleSets(elm.getRole());
								RelationshipSet rst = dts.getRelationshipSet(QNameConstants.definitionLink, elm.getRole());
								// 是否与同一role的其他关系网络有交集
								if(rst != null) {
									boolean exclude = true;
									
									for(Relationship rel : rst.getRelationships()) {
										Object fromT = rel.fromTarget();
										Object toT = rel.toTarget();
										
										boolean shared = false;
										for (RelationshipSet rs : rsts) {
											if( rs.contains(fromT) || rs.contains(toT)) {
												shared = true;
												break;
											}
										}
										// 有元素出现在这些网络中
										if(shared) {	
											exclude = false;
											break;
										}
									}
									if(exclude) {
										HashSet<Object> ts = new HashSet<Object> ();
										rst.getAllTargets(ts);
										rst.purgeOrProhibitTarget(ts);
										for(Object obj : ts)
											this.fixBug("remove " + obj + " @" + rst);
									}
								}
							}
						}
					}

					// Role references are pruned only in linkbases that held a definition or
					// presentation link, keeping the roles that resources use.
					if (hasConceptNetwork)
						this.removeUnusedRoleRef(lkb, linkRoles);
				}
			}
		}

	}

	private void cleanLinkbasesForReuse() {

		for (IXbrlDocument doc : dts.getDocuments()) {
			if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
					&& doc instanceof XbrlDocument) {
				XbrlDocument xdoc = (XbrlDocument) doc;
				if (xdoc.getDocumentElement() instanceof Linkbase) {
					Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
					Map<String, RoleRef> roleRefMap = mapRoleRefs(lkb);

					// 查找所有直接使用了linkbase（引用的role也要保留）
					Set<String> linkRoles = new HashSet<String>();

					boolean hasConceptNetwork = false;

					for (ExtendedLink elm : lkb.getExtendedLinks()) {
						QName qname = elm.getNodeName();

						if (qname.equals(QNameConstants.definitionLink) || qname.equals(QNameConstants.presentationLink)) {
							hasConceptNetwork = true;
							List<Relationship> rels = elm.getRelationships();
							if (rels == null || rels.size() == 0) {
								// 移除空线
								if (elm.elements().length == 0 && elm.getParent() != null)
									elm.getParent().removeChild(elm);
								continue;
							}

							List<Relationship> rels2 = new ArrayList<Relationship>(rels);

							if (!"http://www.xbrl.org/2003/role/link".equals(elm.getRole()))
								fixRoleRef(elm, roleRefMap);

							for (Relationship rel : rels2) {
								if (rel.isRemoved())
									continue;
								if (rel.toTarget() instanceof Resource) {
									Resource rc = (Resource) (rel.toTarget());
									String role = rc.getRole();
									if (role != null)
										linkRoles.add(role);
								}
							}

							if (this.byInstance) {

								RelationshipSet rst = dts.getRelationshipSet(qname, elm.getRole());
								if (rst == null) {
									continue;
								}

								boolean clean = true;
								boolean hasOpt = false;
								// Scanning stops at the first optional child that has a fact. A
								// fact on a from concept clears clean but does not end the scan.
								for (Object fromT : rst.getFromTargets()) {
									XbrlConcept cpt = (fromT instanceof XbrlConcept) ? (XbrlConcept) fromT : null;
									if (cpt != null && factsByConcept.containsKey(cpt.getQName()))
										clean = false;

									// 可选子节点上有Fact时停止查找
									boolean stop = false;
									for (Relationship rel : rst.getChildren(fromT)) {
										if (rel.isOptional()) {
											if (!hasOpt)
												hasOpt = true;

											cpt = rel.toConcept();
											if (cpt != null && factsByConcept.containsKey(cpt.getQName())) {
												clean = false;
												stop = true;
												break;
											}
										}
									}

									if (stop)
										break;
								}
								// The network is purged only if it has at least one optional arc
								// and no relevant facts; networks without optional arcs are always
								// kept.
								if (clean && hasOpt) {
									HashSet<Object> cpts = new HashSet<Object>();
									rst.getAllTargets(cpts);
									rst.purgeOrProhibitTargets(cpts);
								}
								continue;
							}

							if (qname.equals(QNameConstants.definitionLink)) {

								List<RelationshipSet> rsts = findRoleSets(elm.getRole());
								RelationshipSet rst = dts.getRelationshipSet(QNameConstants.definitionLink, elm.getRole());
								// 是否与同一role的其他关系网络有交集
								if (rst != null) {
									boolean exclude = true;

									for (Relationship rel : rst.getRelationships()) {
										Object fromT = rel.fromTarget();
										Object toT = rel.toTarget();

										boolean shared = false;
										for (RelationshipSet rs : rsts) {
											if (rs.contains(fromT) || rs.contains(toT)) {
												shared = true;
												break;
											}
										}
										// 有元素出现在这些网络中
										if (shared) {
											exclude = false;
											break;
										}
									}
									if (exclude) {
										HashSet<Object> ts = new HashSet<Object>();
										rst.getAllTargets(ts);
										rst.purgeOrProhibitTarget(ts);
										for (Object obj : ts)
											this.fixBug("remove " + obj + " @" + rst);
									}
								}
							}
						}
					}

					if (hasConceptNetwork)
						this.removeUnusedRoleRef(lkb, linkRoles);
				}
			}
		}

	}

	private void removeUnusedConcepts() {
		// remove unused elements
		for (XbrlSchema schema : this.getEntrySchema()) {
			if (schema == null || schema.isReadOnly())
				continue;

			List<XbrlConcept> cpts = new ArrayList<XbrlConcept>();
			Map<QName, ?> token = schema.getElements();
			if (token != null && !token.isEmpty()) {
				for (Map.Entry<QName, ?> e : token.entrySet()) {
					QName qname = e.getKey();
					XbrlConcept cpt = (e.getValue() instanceof XbrlConcept) ? (XbrlConcept) e.getValue() : null;
					// A concept is removed only when no fact uses its QName and it appears in no
					// presentation or definition set.
					if (cpt != null)
						if (!qnameSet.contains(qname) && !isInAnyRelationshipSet(cpt, this.presentationRelationships)
								&& !isInAnyRelationshipSet(cpt, this.definitionSets))
							cpts.add(cpt);
				}
			}

			for (XbrlConcept cpt : cpts) {
				// removeConcept may return false, and then nothing is reported.
				if (schema.removeConcept(dts, cpt, true))
					fixBug("remove concept: " + cpt + " not used.", true);
			}
		}
	}

	private void removeUnusedLinkbaseRefs() {
		for (XbrlSchema schema : this.getEntrySchema()) {
			if (schema == null || schema.isReadOnly())
				continue;

			List<LinkbaseRef> refs = schema.getLinkbaseRefs();
			for (LinkbaseRef ref : refs) {
				// A linkbase reference that resolves to no document is kept here, since
				// isEmptyLinkbase returns false for null.
				IXbrlDocument doc = dts.getDocument(ref.getDiscoveredUri(null));
				if (isEmptyLinkbase(doc)) {
					schema.removeLinkbaseRef(ref);
				}
			}
		}
	}

	private void removeNotFoundLinkbaseRefs() {
		try {
			for (XbrlSchema schema : this.getEntrySchema()) {
				if (schema == null || schema.isReadOnly())
					continue;

				List<LinkbaseRef> refs = schema.getLinkbaseRefs();
				for (LinkbaseRef ref : refs) {
					IXbrlDocument doc = dts.getDocument(ref.getDiscoveredUri(null));
					// Missing or unresolved linkbases are dropped and the schema is marked
					// modified; any exception ends the whole pass and is only logged.
					if (doc == null || doc.getContentType().contains(XbrlContentType.FileNotFound)) {
						_hasBugFixed = true;
						schema.removeLinkbaseRef(ref);
						schema.setModified(true);
					}
				}
			}
		} catch (Exception e) {
			LogWatch.error("removeNotFoundLinkbaseRef: " + e.getMessage());
		}
	}

	private void removeNotFoundRoleRefs() {
		try {
			for (IXbrlDocument doc : dts.getDocuments()) {
				if (doc == null || doc.isReadOnly())
					continue;

				if (doc instanceof XbrlDocument) {
					XbrlDocument xdoc = (XbrlDocument) doc;
					if (xdoc.getDocumentElement() instanceof Linkbase) {
						Linkbase lkb = (Linkbase) xdoc.getDocumentElement();

						List<RoleRef> roleRefs = lkb.getRoleRefs();
						for (RoleRef ref : roleRefs) {
							URI uri = ref.getDiscoveredUri(null);
							IXbrlDocument temp = dts.getDocument(uri);
							// Before a dangling roleRef is removed, the fragment after "#" is
							// looked up as a roleType id. Exactly one match rebinds the reference
							// and keeps it. No match, or several, leads to removal.
							if (temp == null || temp.getContentType().contains(XbrlContentType.FileNotFound)) {
								if (uri != null) {
									String href = uri.toString();
									int ix = href.indexOf("#");
									if (ix != -1) {
										String id = (href.substring(ix + 1));
										RoleType[] roleTypes = dts.getRoleTypes().getRoleTypeById(id);

										if (roleTypes.length == 1) {
											ref.setRoleType(roleTypes[0]);
											continue;
										} else if (roleTypes.length > 1) {
											LogWatch.warn("More RoleType with same roleURI. @removeNotFoundRoleRef");
										}
									}
								}

								_hasBugFixed = true;
								lkb.removeChild(ref);
								lkb.getOwnerDocument().setModified(true);
							}
						}

						List<ArcroleRef> arcroleRefs = lkb.getArcroleRefs();
						for (ArcroleRef ref : arcroleRefs) {
							URI uri = ref.getDiscoveredUri(null);
							IXbrlDocument temp = dts.getDocument(uri);
							// Arcrole references follow the same rule as roleRefs: a unique id
							// match rebinds, anything else removes.
							if (temp == null || temp.getContentType().contains(XbrlContentType.FileNotFound)) {
								if (uri != null) {
									String href = uri.toString();
									int ix = href.indexOf("#");
									if (ix != -1) {
										String id = href.substring(ix + 1);
										ArcroleType[] arcroleTypes = dts.getArcroleTypes().getArcroleTypeById(id);
										if (arcroleTypes.length == 1) {
											ref.setArcroleType(arcroleTypes[0]);
											continue;
										} else if (arcroleTypes.length > 1) {
											LogWatch.warn("More ArcroleType with same arcroleURI. @removeNotFoundRoleRef");
										}
									}
								}

								_hasBugFixed = true;
								lkb.removeChild(ref);
								lkb.getOwnerDocument().setModified(true);

							}
						}
					}
				}
			}

		} catch (Exception e) {
			LogWatch.error("removeNotFoundRoleRef: " + e.getMessage());
		}
	}

	private boolean isEmptyLinkbase(IXbrlDocument doc) {
		if (doc != null && doc instanceof XbrlDocument) {
			XbrlDocument xdoc = (XbrlDocument) doc;
			if (xdoc.getDocumentElement() instanceof Linkbase) {
				Linkbase lkb = (Linkbase) xdoc.getDocumentElement();
				return lkb.isEmpty();
			}
		}

		return false;
	}

	private void removeUnusedImportNamespaces() {
		for (XbrlSchema xd : getEntrySchema()) {
			if (xd != null && !xd.isReadOnly()) {
				List<XmlSchemaExternal> imports = new ArrayList<XmlSchemaExternal>(xd.getExternals());
				for (XmlSchemaExternal se : imports) {
					if (se instanceof XmlSchemaImport) {
						XmlSchemaImport xi = (XmlSchemaImport) se;
						XmlSchema targetSchema = xi.getSchema();
						// An import without a resolved schema falls back to the first schema the
						// DTS holds for that namespace.
						if (targetSchema == null) {
							XmlSchema[] ss = dts.getSchemas(xi.getNamespace());
							if (ss != null && ss.length > 0)
								targetSchema = ss[0];
						}
						if (targetSchema != null && targetSchema instanceof XbrlSchema) {
							XbrlSchema xs = (XbrlSchema) targetSchema;
							// Only read-only imported schemas are handled here; writable ones are
							// skipped.
							if (!xs.isReadOnly())
								continue;

							// When the imported schema defines roleTypes and nothing else, every
							// prefix bound to its namespace is dropped from the importing schema.
							// The import itself stays.
							if (xs.getElements().isEmpty() && xs.getAttributes().isEmpty() && xs.getArcroleTypes().isEmpty()
									&& !xs.getRoleTypes().isEmpty()) {

								// 仅剩下roleType
								String ts = xs.getTargetNamespace();
								// An empty target namespace is skipped, so prefixes for the
								// no-namespace case are never removed.
								if (StringUtils.isEmpty(ts))
									continue;

								NamespacePrefixList pl = xd.getNamespaceContext();
								Iterator<String> prefixes = pl.getPrefixes(ts);
								while (prefixes.hasNext()) {
									pl.remove(prefixes.next(), ts);
								}
							}
						}
					}
				}
			}
		}
	}

	private void mergeImportedSchemas() {
		for (XbrlSchema xd : getEntrySchema()) {
			if (xd != null && !xd.isReadOnly()) {
				// Iterates over a copy of the externals, because removeEmptySchema may change the
				// importing schema's external list.
				List<XmlSchemaExternal> imports = new ArrayList<XmlSchemaExternal>(xd.getExternals());
				for (XmlSchemaExternal se : imports) {
					if (se instanceof XmlSchemaImport) {
						XmlSchemaImport xi = (XmlSchemaImport) se;
						XmlSchema targetSchema = xi.getSchema();
						if (targetSchema == null) {
							XmlSchema[] ss = dts.getSchemas(xi.getNamespace());
							if (ss != null && ss.length > 0)
								targetSchema = ss[0];
						}
						if (targetSchema != null && targetSchema instanceof XbrlSchema)
							this.removeEmptySchema((XbrlSchema) targetSchema, xd, xi);
					}
				}
			}
		}
	}

  /**
   * Removes the import of a read-only schema that declares no elements or arcrole types and whose
   * role types are all unused by any non-empty relationship set. A schema with no role types at
   * all is kept.
   */
  private void removeEmptySchema(XbrlSchema currentSchema, XmlSchema schema, XmlSchemaImport imp) {
    if (!currentSchema.isReadOnly())
      return;
    if (!currentSchema.getElements().isEmpty())
      return;
    if (!currentSchema.getArcroleTypes().isEmpty())
      return;

    if (currentSchema.getRoleTypes().isEmpty())
      return;

    boolean hasRole = false;
    for (RoleType rt : currentSchema.getRoleTypes()) {
      for (RelationshipSet rs : dts.getRelationshipSets(rt.getRoleURI())) {
        if (rs.getRelationships().size() != 0) {
          hasRole = true;
          break;
        }
      }
      if (hasRole)
        break;
    }
    if (hasRole)
      return;

    // The namespace prefixes are dropped before canRemoveSchema is asked, so they are gone even
    // when that check later refuses and the import stays.
    String ns = currentSchema.getTargetNamespace();
    if (!StringUtils.isEmpty(ns)) {
      NamespacePrefixList nplist = schema.getNamespaceContext();
      Iterator<String> prefixs = nplist.getPrefixes(ns);
      while (prefixs.hasNext()) {
        nplist.remove(prefixs.next(), ns);
      }
    }

    if (!this.canRemoveSchema(currentSchema, (XbrlSchema) schema))
      return;

    // 删除Schema
    schema.removeItem(imp);
    // The removed role URIs are recorded so later steps can tell which roles no longer exist.
    for (RoleType r : currentSchema.getRoleTypes()) {
      this.dts.getRoleTypes().remove(r);
      this.removedRoleURIs.add(r.getRoleURI());
    }
  }

  /**
   * Collects the generic-link relationships whose parent is one of the schema's role types,
   * flattening multi-relationship entries into single ones. Removal is allowed only when each
   * read-only linkbase holding such a relationship holds nothing else.
   */
  private boolean canRemoveSchema(XbrlSchema currentSchema, XbrlSchema schema) {

    List<Relationship> rs = null;
    for (RelationshipSet rset : (Collection<RelationshipSet>) dts.getRelationshipSets(QNameConstants.genericLink)) {
      for (RoleType r : (Collection<RoleType>) currentSchema.getRoleTypes()) {
        List<Relationship> es = rset.getEffectiveChildren(r);
        for (Relationship rx : es) {
          // The list stays null when nothing matches; both outcomes then return true.
          if (rs == null)
            rs = new ArrayList();
          if (rx.isSingle()) {
            rs.add(rx);
          } else {
            for (Relationship ry : rx.toArray()) {
              rs.add(ry);
            }
          }
        }
      }
    }
    if (rs != null && rs.size() != 0) {
      List<XbrlDocument> docs = new ArrayList();
      for (Relationship r : rs) {
        XbrlDocument doc = r.arc().getOwnerDocument();
        if (docs.contains(doc))
          continue;
        if (!doc.isReadOnly())
          continue;
        Linkbase linkbase =
            (doc.getDocumentElement() instanceof Linkbase) ? (Linkbase) doc.getDocumentElement() : null;
        if (linkbase != null) {
          // 链接库中的所有关系都必须在当前rs中，否则不能删除
          for (ExtendedLink link : linkbase.getExtendedLinks()) {
            for (Relationship r2 : link.getRelationships()) {
              // A single relationship outside the collected set keeps the whole schema; linkbase
              // refs removed for earlier documents in this loop are not restored.
              if (!rs.contains(r2))
                return false;
            }
          }
          List<LinkbaseRef> lrs2 = schema.getLinkbaseRefs();
          for (LinkbaseRef l : lrs2) {
            URI u1 = l.getDiscoveredUri(null);
            if (doc == dts.getDocument(u1))
              schema.removeLinkbaseRef(l);
          }
          docs.add(doc);
        }
      }
      return true;
    } else {
      return true;
    }
  }

  /** 清理不必要的数据 */
  @Override
  public boolean clean(boolean removeRelationship, boolean buildAllDomainMember) {
	  // Every throwable, errors included, is printed and swallowed, so the caller only sees
	  // whatever fix flag was set before the failure.
	  this._targetAction = TargetAction.Clean;
	  try {
		  runAllFixes(removeRelationship, buildAllDomainMember);
	  }catch(Throwable e) {
		  e.printStackTrace();
	  }

    return this._hasBugFixed;
  }

  /**
   * Uses the concepts reachable from presentation and definition sets as the keep list; label and
   * reference roots outside it are purged or prohibited. Both fields must already be filled, or
   * this throws on null.
   */
  private void purgeUnusedTargets() {

    HashSet<Object> usedTargets = new HashSet();

    for (RelationshipSet rs : presentationRelationships) {
      rs.getAllTargets(usedTargets);
    }

    for (RelationshipSet rs : definitionSets) {
      rs.getAllTargets(usedTargets);
    }

    for (RelationshipSet rs : dts.getLabelRelationships()) {
      for (Object obj : rs.getRootNodes()) {
        if (obj instanceof XbrlConcept) {
          if (!usedTargets.contains(obj))
            rs.purgeOrProhibitTarget(obj);
        } else {
          // Root locators that are not concepts are only tested, never purged.
          boolean b = (obj instanceof Loc);
        }
      }
    }

    for (RelationshipSet rs : dts.getReferenceRelationships()) {
      for (Object obj : rs.getRootNodes()) {
        if ((obj instanceof XbrlConcept) && !usedTargets.contains(obj))
          rs.purgeOrProhibitTarget(obj);
      }
    }

    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;

      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      java.util.Collection<ExtendedLink> links = linkbase.getExtendedLinks();
      for (ExtendedLink link : links) {
        this.removeOrphanLocators(link);
      }
    }
  }

  /**
   * Removes each concept whose dimensions appear on no hypercube of any primary item in
   * usedConcepts. A concept missing from namesOfDimensionOnConcepts makes the inner loop throw on
   * null.
   */
  private void removeUnusedConcepts(TaxonomySet taxonomySet, XbrlSchema schema,
      Map<QName, XbrlConcept> elements, Map<QName, List<QName>> namesOfDimensionOnConcepts, Collection<QName> usedConcepts) {
    if (elements == null)
      return;

    // 检查是否存在和Concept的对应关系
    for (Map.Entry<QName, XbrlConcept> e : elements.entrySet()) {
      boolean find = false;
      for (QName dim : namesOfDimensionOnConcepts.get(e.getKey())) {
        for (XdtDRS drs : taxonomySet.getAllDRS().values()) {
          if (drs.containsDimension(dim)) {
            for (XbrlConcept primItem : drs.getAllPrimaryItems()) {
              XdtCompiledHypercube[] hs = drs.tryGetHypercubes(primItem);
              if (hs == null)
                continue;
              boolean dimOnHyper = false;
              for (XdtCompiledHypercube h : hs) {
                if (h.containsDimension(dim)) {
                  dimOnHyper = true;
                  break;
                }
              }
              if (dimOnHyper) {
                if (usedConcepts.contains(primItem.getQName())) {
                  find = true;
                  break;
                }
              }
            }
          }
          if (find)
            break;
        }
        if (find)
          break;
      }

      if (!find) {
        schema.removeConcept(taxonomySet, e.getValue(), true);
      }
    }
  }

  private Map<String, RoleRef> mapRoleRefs(final Linkbase linkbase) {
    Map<String, RoleRef> roleRefs = new HashMap();
    for (RoleRef roleRef : linkbase.getRoleRefs()) {
      // When a role URI appears twice, the later roleRef replaces the earlier one.
      roleRefs.put(roleRef.getRoleURI(), roleRef);
    }
    return roleRefs;
  }

  private void cleanLinkbases2() {
    // Reuse mode takes its own path and skips the per-link concept gathering below.
    if (this.getExtendMode().isReuseMode()) {
      this.cleanReuseLinkbases();
      return;
    }

    if (xbrlInstance == null)
      return;

    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;

      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      Map<String, RoleRef> roleRefs = this.mapRoleRefs(linkbase);

      Iterator<ExtendedLink> lit = linkbase.getExtendedLinks().iterator();
      Set<String> roleURIs = new HashSet();
      while (lit.hasNext()) {
        ExtendedLink link = lit.next();
        QName name = link.getNodeName();

        boolean isDefinitionLink = name.equals(QNameConstants.definitionLink);
        List<Relationship> rs = link.getRelationships();
        // A link that has no relationship list is detached only when it also has no child
        // elements.
        if (rs == null) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        // A copy is iterated so that changes to the link's own list cannot disturb this loop.
        List<Relationship> changes = new ArrayList(rs);
        if (!"http://www.xbrl.org/2003/role/link".equals(link.getRole()))
          this.fixRoleRef(link, roleRefs);
        HashSet<XbrlConcept> concepts = new HashSet();
        for (Relationship r : changes) {
          if (r.isRemoved())
            continue;

          // 定义链接中的dimension-default关系不参与统计
          if (isDefinitionLink
              && "http://xbrl.org/int/dim/arcrole/dimension-default".equals(r.arcrole())) {
            continue;
          }

          XbrlConcept fc = r.fromConcept();
          if (fc != null)
            concepts.add(fc);
          XbrlConcept tc = r.toConcept();
          if (tc != null) {
            concepts.add(tc);
          } else {
            if (r.toTarget() instanceof Resource) {
              String r2 = ((Resource) r.toTarget()).getRole();
              if (r2 != null)
                roleURIs.add(r2);
            }
          }
        }
        // Presentation sets are cut down to the concepts just gathered; calculation sets are
        // purged of targets outside their role.
        if (byInstance) {
          if (name.equals(QNameConstants.presentationLink))
            pruneRelationships(concepts, dts.getRelationshipSet(name, link.getRole()));
          else if (name.equals(QNameConstants.calculationLink))
            this.purgeTargetsOutsideRole(dts.getRelationshipSet(name, link.getRole()));
        }
        removeOrphanLocators(link);
      }

      // roleURIs holds only the roles of resources that were targets of concept-less
      // relationships.
      removeUnusedRoleRef(linkbase, roleURIs);
    }

  }

  /** 复用模式下去掉无关的link */
  private void cleanReuseLinkbases() {
    if (xbrlInstance == null)
      return;
    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;
      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      Map<String, RoleRef> roleRefs = this.mapRoleRefs(linkbase);
      Iterator<ExtendedLink> lit = linkbase.getExtendedLinks().iterator();
      Set<String> roleURIs = new HashSet();
      while (lit.hasNext()) {
        ExtendedLink link = lit.next();
        List<Relationship> rs = link.getRelationships();
        if (rs == null) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        if (rs.size() == 0) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        if (!"http://www.xbrl.org/2003/role/link".equals(link.getRole()))
          this.fixRoleRef(link, roleRefs);
        for (Relationship r : rs)
          if (r.toTarget() instanceof Resource && ((Resource) r.toTarget()).getRole() != null)
            roleURIs.add(((Resource) r.toTarget()).getRole());
        removeOrphanLocators(link);
      }

      // roleURIs holds the roles of the links' resources, as in cleanLinkbases2.
      removeUnusedRoleRef(linkbase, roleURIs);
    }

    if (byInstance) {
      HashSet<XbrlConcept> concepts = new HashSet();
      for (RelationshipSet rs : (Collection<RelationshipSet>) dts.getPresentationRelationships()) {
        concepts.clear();
        // Only optional relationships count. Each source concept is added once, at its first
        // optional child, and o is cleared to stop further adds.
        for (Object o1 : rs.getFromTargets()) {
          Object o = o1;
          for (Relationship r : rs.getChildren(o)) {
            if (!r.isOptional())
              continue;
            XbrlConcept tc = r.toConcept();
            if (tc != null)
              concepts.add(tc);
            if (o != null && (o instanceof XbrlConcept)) {
              concepts.add((XbrlConcept) o);
              o = null;
            }
          }
        }
        pruneRelationships(concepts, rs);
      }
      for (RelationshipSet rs : (Collection<RelationshipSet>) dts.getCalculationRelationships()) {
        this.purgeTargetsOutsideRole(rs);
      }

    }
  }

  /**
   * Works only on calculation, presentation, definition, label and reference links; other extended
   * links are left as they are. Removes every loc whose xlink:label is never used as an arc's from
   * or to, and marks the owning document modified so the change is written back.
   */
  private void removeOrphanLocators(ExtendedLink link) {
    QName name = link.getNodeName();
    if (name.equals(QNameConstants.calculationLink) || name.equals(QNameConstants.presentationLink)
        || name.equals(QNameConstants.definitionLink) || name.equals(QNameConstants.labelLink)
        || name.equals(QNameConstants.referenceLink)) {

      // 节点类型 2 为元素节点
      if (link.getRelationships().size() == 0) {
        // With no relationships at all, every element child is removed, arcs and resources
        // included, leaving only non-element nodes such as text and comments.
        XdmNode node = link.getFirstChild();
        while (node != null) {
          XdmNode nextNode = node.getNextSibling();
          if (node.getNodeNature() == Node.ELEMENT) {
            link.removeChild(node);
          }
          node = nextNode;
        }
        return;
      }

      HashSet<String> labels = new HashSet<String>();
      XdmNode node = link.getFirstChild();
      while (node != null) {
        if (node.getNodeNature() == Node.ELEMENT && node instanceof Arc) {
          Arc arc = (Arc) node;
          labels.add(arc.getFrom());
          labels.add(arc.getTo());
        }
        node = node.getNextSibling();
      }
      node = link.getFirstChild();
      while (node != null) {
        // The next sibling is taken before any removal, so removing the current loc does not break
        // the walk.
        XdmNode nextNode = node.getNextSibling();
        if (node.getNodeNature() == Node.ELEMENT && node instanceof Loc) {
          Loc loc = (Loc) node;
          String label = loc.getLabel();
          if (!labels.contains(label)) {
            link.removeChild(loc);
            link.getOwnerDocument().setModified(true);
            LogWatch.warn("Remove orphan: " + link.getNodeName().getLocalPart() + " xlink:label="
                + label);
          }
        }
        node = nextNode;
      }
    }
  }

  private void createMissingRoleTypes() {

    Map<String, RoleRef> rrs = null;

    definitionSets = this.dts.getDefinitionRelationships();
    for (RelationshipSet rs : definitionSets) {
      String roleURI = rs.getRoleURI();
      if ("http://www.xbrl.org/2003/role/link".equals(roleURI))
        continue;
      RoleType[] ts = dts.getRoleTypes().get(roleURI);
      if (ts != null && ts.length != 0)
        continue;
      // 看看是否存在定义角色，查找base
      int idx = roleURI.lastIndexOf("/");
      if (idx == -1)
        continue;
      String id = roleURI.substring(idx + 1);
      if (id.length() != 7)
        continue;
      char c = id.charAt(id.length() - 1);
      if (c < 'a' || c > 'z')
        continue;

      String baseRoleURI = roleURI.substring(0, roleURI.length() - 1);
      ts = dts.getRoleTypes().get(baseRoleURI);
      if (ts == null || ts.length == 0)
        continue;

      if (rrs == null)
        rrs = this.collectRoleRefs();
      // Only the first role type for the base URI is used. Its text after the first "]" is trimmed
      // and kept, so "[x] Name" becomes "Name".
      String logic = ts[0].getDefinitionText();
      // The id comes from the fragment of the roleRef href; with no roleRef or no '#', the role is
      // skipped.
      String srcId = this.findRoleId(roleURI, rrs);
      if (srcId == null)
        continue;
      idx = logic.indexOf("]");
      if (idx != -1)
        logic = logic.substring(idx + 1).trim();
      if (this.createRoleType(roleURI, srcId, logic) != null) {
        this._hasBugFixed = true;
        this.fixBug("create roleType = " + roleURI);
      }

    }
  }

  private String findRoleId(String roleURI, Map<String, RoleRef> rrs) {
    RoleRef rr = rrs.get(roleURI);
    if (rr == null)
      return null;
    String href = rr.getHref();
    int idx = href.lastIndexOf('#');
    // "s.xsd#r1" gives "r1".
    return idx != -1 ? href.substring(idx + 1) : null;

  }

  private Map<String, RoleRef> collectRoleRefs() {
    Map<String, RoleRef> rst = new HashMap<String, RoleRef>();
    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;
      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();

      for (RoleRef roleRef : linkbase.getRoleRefs()) {
        // Collected across all writable linkbases; for duplicate role URIs the last document seen
        // wins.
        rst.put(roleRef.getRoleURI(), roleRef);
      }
    }

    return rst;
  }

  /**
   * Normalises one concept: English label capitalisation, the abstract flag, period type and the
   * bracketed role suffix of each label. Each change marks the owning document and is reported
   * through fixBug.
   */
  private void fixConcept(XbrlConcept concept) {
    if (concept == null)
      return;

    String n = concept.getName();
    String name = concept.getPrefixedName();
    QName schemaTypeName = concept.getSchemaTypeName();
    for (Label label : concept.getLabels(dts)) {
      if (label.getLang().startsWith("en")) {
        String text = label.getInnerText();
        // Only the first character is changed; an empty label is left alone, and the rest of the
        // text keeps its case.
        if (text.length() > 0 && !Character.isUpperCase(text.charAt(0))) {
          text = Character.toUpperCase(text.charAt(0))
                  + text.substring(1);
          label.setInnerText(text);
          label.getOwnerDocument().setModified(true);

          this.fixBug(name + " upper label = " + text);
        }
      }
    }

    if (n.endsWith("Abstract")) {
      // A concept that already has facts stays concrete, since making it abstract would leave
      // those facts on an abstract concept.
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }

      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [abstract]")) {
          // Any trailing bracketed suffix, such as a wrong " [table]", is replaced rather than
          // stacked; without a '[' the tag is appended to the trimmed text.
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [abstract]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [abstract]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }

        // posd > 0 skips a marker at the very start, which has no character before it to check.
        int posd = text.lastIndexOf("详细披露");
        if (posd > 0) {
          boolean modifyed = false;
          char c0 = text.charAt(posd - 1);
          // Reads the character just after the four-character marker, so a label that ends exactly
          // at the marker throws StringIndexOutOfBoundsException.
          char c1 = text.charAt(posd + 4);
          // Wraps the marker in full-width parentheses only when it has no bracket of either width
          // on either side.
          if (c0 != '(' && c0 != '（' && c1 != ')' && c1 != '）') {
              text = text.substring(0, posd) + "（详细披露）" + text.substring(posd + 4);
              modifyed = true;
            }

          // Drops the space before the full-width marker, whether it was just inserted or was
          // already present.
          if (text.contains(" （详细披露）")) {
            text = text.replace(" （详细披露）", "（详细披露）");
            modifyed = true;
          }

          if (modifyed) {
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);
          }
        }
      }
    }
    else if (n.endsWith("LineItems") || n.endsWith("LineItem")) {
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }
      // Line-item concepts are forced to duration unless the run is by instance and the concept is
      // in qnameSet.
      if (concept.getPeriodType() != PeriodType.Duration) {
        // 按实例处理时，qnameSet 中的概念保持原期间类型
        if(byInstance && qnameSet.contains(concept.getQName())) {
        } else {
          concept.setPeriodType(PeriodType.Duration);
          this.markConceptSchemaModified(concept);
          this.fixBug(name + " periodType = duration");
        }
      }
      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [line items]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [line items]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [line items]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    // Plain if, not else-if, so a concept that is both an Abstract or LineItems name and a domain
    // item type gets the " [member]" suffix last, which then wins.
    if (QNameConstants.nonnumDomainItemType.equals(schemaTypeName)) {
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }

      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [member]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [member]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [member]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    else if (QNameConstants.nonnumEscapedItemType.equals(schemaTypeName)
            || QNameConstants.nonnumTextBlockItemType.equals(schemaTypeName)) {
      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [text block]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [text block]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [text block]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    // Dimension handling sets abstract without marking the schema modified, unlike the hypercube
    // branch.
    if (concept.isDimension()) {
      if (!concept.isAbstract()) {
        concept.setAbstract(true);
      }

      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [axis]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [axis]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [axis]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    else if (concept.isHypercube()) {
      if (!concept.isAbstract()) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);

      }

      for (Label label : concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [table]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [table]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [table]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }

    // Every concept that reaches this point ends up nillable, whatever branch ran above.
    if (!concept.isNillable()){
      concept.setNillable(true);
      this.markConceptSchemaModified(concept);
    }
  }

  /**
   * For each concept in each label relationship set, keeps the first label seen for each language
   * and role and purges or prohibits the later ones. The effective children are read in order, so
   * which duplicate survives depends on that order.
   */
  private void dedupLabelTargets() {
    if(dts == null)
      return;

    List<Label> effectiveTargets = new ArrayList<Label>();
    List<Label> removedTargets = new ArrayList<Label>();
    for (RelationshipSet rs : dts.getLabelRelationships()) {
      for (Object from : rs.getFromTargets()) {
        if (!(from instanceof XbrlConcept))
          continue;

        // The lists are reused for each source concept, so they must be cleared here or one
        // concept's labels would suppress another's.
        effectiveTargets.clear();
        removedTargets.clear();
        for (Relationship r : rs.getEffectiveChildren(from)) {
          if (r.isSingle()) {
            if (r.toTarget() instanceof Label) {
              Label lbl = (Label) r.toTarget();
              // The same label reached twice is not a duplicate and is never removed.
              if (!effectiveTargets.contains(lbl)) {
                boolean c = false;
                for (Label e : effectiveTargets) {
                  if (e.getLang().equals(lbl.getLang())
                          && e.getRole().equals(lbl.getRole())) {
                    removedTargets.add(lbl);
                    c = true;
                    break;
                  }
                }
                if (!c)
                  effectiveTargets.add(lbl);
              }
            }
          }
          else {
            // A non-single relationship groups several arcs, and each is checked the same way as a
            // single one.
            for (Relationship it : r.toArray()) {
              if (it.toTarget() instanceof Label) {
                Label lbl = (Label) it.toTarget();
                if (!effectiveTargets.contains(lbl)) {
                  boolean c = false;
                  for (Label e : effectiveTargets) {
                    if (e.getLang().equals(lbl.getLang())
                            && e.getRole().equals(lbl.getRole())) {
                      removedTargets.add(lbl);
                      c = true;
                      break;
                    }
                  }
                  if (!c)
                    effectiveTargets.add(lbl);
                }
              }
            } // end of for(2)
          }
        } // end of for (1)

        // Removal is held back until the scan of this concept is done, so the effective children
        // are not changed while they are being walked.
        if (!removedTargets.isEmpty()) {
          for (Label l : removedTargets)
            rs.purgeOrProhibitTarget(l);
        }
      } // end of for(from in fromtargets)
    } // end of rs
  }

  private void markParentSchemaModified(UsedOnContainer container) {
    if (container != null) {
      XmlSchemaObject obj = container.getParentSchemaObject();
      if (obj != null && obj.getSchema() instanceof XbrlSchema) {
        XbrlSchema schema = (XbrlSchema) obj.getSchema();
        schema.setModified(true);
      }
    }
  }

  private void markConceptSchemaModified(XbrlConcept concept) {
    if (concept != null && concept.getSchema() instanceof XbrlSchema) {
      concept.getSchema().setModified(true);
    }
  }

  /**
   * Makes sure the role type of the link's role may be used on this element and that the linkbase
   * has a roleRef for it. Only the first role type found for the URI is used. Any exception is
   * logged and swallowed, so one bad link does not stop the rest.
   */
  private void fixRoleRef(ExtendedLink link, Map<String, RoleRef> refs) {
    try {
      String role = link.getRole();
      RoleType[] roles = dts.getRoleTypes().get(role);
      if (roles != null && roles.length > 0) {
        RoleType rt = roles[0];
        // Read-only role types are never changed; the roleRef can still be added below.
        if (!rt.canUsedOn(link.getNodeName()) && !XbrlHelper.isReadOnly(rt)) {
          UsedOn uo = rt.createUsedOn(link.getNodeName());
          rt.appendChild(uo);
          this.fixBug("add usedOn: " + role + " -/- "
              + uo.prefixedName(link.getNodeName()));
          this.markParentSchemaModified(rt);
        }

        if (!refs.containsKey(role)) {
          Linkbase lb = link.getOwnerLinkbase();
          RoleRef rf = lb.createRoleRef();
          rf.setRoleType(rt);
          // The roleRef is prepended so it comes before the extended links in the linkbase.
          lb.prependChild(rf);
          lb.getOwnerDocument().setModified(true);
          this.fixBug("add roleRef: " + role + " -/- " + rf.getHref() + " -/- "
              + HttpUtility.getFileName(link.getOwnerDocument().getBaseURI()));
        }
      }
    }
    catch (Exception e) {
      LogWatch.error("bugFixRoleRef: " + e.getMessage());
    }
  }

  /**
   * Drops linkbase references from editable entry schemas when the target document has no root
   * element or is an empty linkbase. Unresolved or undiscovered URIs are skipped.
   */
  private void removeEmptyLinkbaseRefs() {
    for (XbrlSchema schema : this.getEntrySchema()) {
      if (schema == null || schema.isReadOnly())
        continue;

      for (LinkbaseRef lbr : schema.getLinkbaseRefs()) {
        URI uri = lbr.getDiscoveredUri(null);
        if (uri == null)
          continue;

        IXbrlDocument doc = dts.getDocument(uri);
        if (doc != null && doc instanceof XbrlDocument) {
          XbrlDocument xdoc = (XbrlDocument) doc;
          if (xdoc.getDocumentElement() == null) {
            LogWatch.warn("BugFix: remove empty file: " + xdoc.getBaseURI());
            schema.removeLinkbaseRef(lbr);
            schema.setModified(true);
          }
          else if (xdoc.getDocumentElement().getNodeName()
              .equals(QNameConstants.linkbase)) {
            Linkbase lb = (Linkbase) xdoc.getDocumentElement();
            if (lb.isEmpty()) {
              schema.removeLinkbaseRef(lbr);
              schema.setModified(true);
            }
          }
        }
      }
    }
  }

  /**
   * Adds a default-member arc for each presentation axis that has no default dimension member and
   * exactly one effective child, and uses that child as the default. Axes with zero or several
   * children are only logged. Returns true if any arc was created, and leaves
   * presentationRelationships holding the sets that were scanned.
   */
  private boolean fixAxisDefaults() {
    boolean updated = false;
    presentationRelationships = dts.getPresentationRelationships();
    for (RelationshipSet rs : presentationRelationships) {
      for (Object from : rs.getFromTargets()) {
        if (from instanceof XbrlConcept) {
          XbrlConcept _axis = (XbrlConcept) from;
          if (_axis.isDimension() && dts.getDefaultDimensionMember(_axis.getQName()) == null) {
            List<Relationship> link_relations = rs.getEffectiveChildren(from);
            if (link_relations.size() == 1) {
              if (addDefaultDomainArc(rs, _axis, link_relations.get(0).toConcept())) {
                updated = true;
                _hasBugFixed = true;
                fixBug("create " + _axis.getPrefixedName() + " axis-default "
                    + link_relations.get(0).toConcept().getPrefixedName() + "@" + rs.getRoleURI());
              }
            }
            else {
              LogWatch.warn(_axis.getPrefixedName() + " missing default member @" + rs.toString());
            }
          }
        }
      }
    }
    return updated;
  }

    /**
     * Adds a dimension-default arc to the default member. This happens only when the dimension has
     * exactly one effective child, that child is defaultMember, it is reached through a
     * dimension-domain arc, and the owning linkbase is writable. Returns true once an arc is
     * added.
     */
    private boolean addDefaultDomainArc(RelationshipSet dimensionRelationship, XbrlConcept conceptWithoutDefaultMember,
        XbrlConcept defaultMember) {
        if (defaultMember == null) {
            return false;
        }
        String roleURI = dimensionRelationship.getRoleURI();
        List<RelationshipSet> tertiaryRoleSets = findTertiaryRoleSets(roleURI);
        for (RelationshipSet domainRS : tertiaryRoleSets) {
            if (!domainRS.contains(conceptWithoutDefaultMember)) {
                continue;
            }

            List<Relationship> relationships = domainRS.getEffectiveChildren(conceptWithoutDefaultMember);
            if (relationships.size() == 1) {
                Relationship r1 = relationships.get(0);
                if (r1.toTarget() == defaultMember) {
                    Relationship r = relationships.get(0);
                    String arcRole = r.arcrole();
                    if (arcRole.equals("http://xbrl.org/int/dim/arcrole/dimension-domain")
                            && !r.arc().getOwnerDocument().isReadOnly()) {
                        // Finds a loc label not yet used in the link. For example, with base label
                        // "d", it tries "d_2", then "d_3", and so on.
                        String label = r.toLabel() + "_" + 2;
                        int i = 2;
                        ExtendedLink link = r.arc().getOwnerExtended();
                        while (hasLocLabel(link, label)) {
                            label = r.toLabel() + "_" + (++i);
                        }
                        Loc loc = link.createLoc(null, label);
                        link.appendChild(loc);
                        loc.setTarget(defaultMember);
                        String arcrole = "http://xbrl.org/int/dim/arcrole/dimension-default";
                        Arc arc = link.createArc(QNameConstants.definitionArc, arcrole, "2.0");
                        link.appendChild(arc);
                        arc.setFrom(r.fromLabel());
                        arc.setTo(label);

                        // The new relationship hangs off the same from-point as the domain arc.
                        // The set is recorded as modified only if the link accepts it.
                        r = link.addRelationship(arc, r.fromPoint(), loc);
                        if (r != null) {
                            pendingRelationshipSets.add(domainRS);
                            _hasBugFixed = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasLocLabel(ExtendedLink link, String label) {
        XdmNode child=link.getFirstChild();
        while(child!=null){
            // Node nature 2 is treated as an element node; only element children can be Loc
            // labels.
            if(child.getNodeNature()==Node.ELEMENT) { // element node
                if(child instanceof Loc) {
                    if(((Loc)child).getLabel().equals(label)) {
                        return true;
                    }
                }
            }
            child = child.getNextSibling();
        }
        return false;
    }

    // roleType不一致
    private void fixRoleTypes() {
        try {
            for (XbrlSchema entrySchema : getEntrySchema()) {
                if (entrySchema == null || entrySchema.isReadOnly()) {
                    continue;
                }
                {
                    // 1 先规范RoleType的definition
                    for (RoleType roleType : entrySchema.getRoleTypes()) {
                        Definition definition = roleType.getDefinition();
                        if (definition!=null) {
                            String value = definition.getInnerText();
                            // For example, "[RT_410100] X" becomes "[410100] X".
                            if (value.startsWith("[RT_")) {//[RT_410100]
                                value = value.replace("[RT_", "[");
                                definition.setInnerText(value);
                            }
                            int index1 = value.indexOf("[");
                            int index2= value.indexOf("]");
                            // A bracket closing at index 7 or 8 means a 6- or 7-character code,
                            // which is left alone. For other lengths, the code is replaced by the
                            // trailing 6- or 7-character segment of the roleURI, taken after the
                            // last '/', '-' or '_'.
                            if (index1==0 && index2>index1 && index2!=7 && index2!=8) {
                                String s1 = value.substring(1, index2);
                                String roleURI = roleType.getRoleURI();
                                int x = Math.max(roleURI.lastIndexOf("/"), Math.max(roleURI.lastIndexOf("-"), roleURI.lastIndexOf("_")));
                                if (x != -1) {
                                    String v = roleURI.substring(x + 1);
                                    if ((v.length() == 6 || v.length() == 7) && !v.equals(s1)) {
                                        definition.setInnerText("[" + v + value.substring(index2));
                                    }
                                }
                            }
                        }
                        // 删除非标准的definition元素
                        XdmNode node = roleType.getFirstChild();
                        while (node != null) {
                            // The next sibling is saved before a possible removal so the walk goes
                            // on past the removed node.
                            XdmNode next = node.getNextSibling();
                            if (node instanceof XdmElement) {
                                XdmElement e = (XdmElement) node;
                                String ns = e.getNamespaceURI();
                                String localName = e.getLocalName();
                                if (!"http://www.xbrl.org/2003/linkbase".equals(ns)) {
                                    if ("definition".equals(localName)) {
                                        roleType.removeChild(node);
                                    }
                                }
                            }
                            node = next;
                        }
                    }

                    // 2 同样的roleUri，但schema：：链接的roleType不同
                    // roleType不一致，一个roleURI多个roleType，但used on不相同
                    for (String roleURI : new ArrayList<String>(entrySchema.getRoleTypes().getRoleURIs())) {
                        RoleType[] rts = dts.getRoleTypes().get(roleURI);
                        if (rts.length <= 1) { // 一个roleUri对应一个roleType
                            continue;
                        }

                        RoleType frag = null;

                        Set<QName> qnames = new HashSet<QName>(); // usedOns
                        for (int i = 0; i < rts.length; i++) {
                            RoleType rt = rts[i];
                            if (rt != null) {
                                if (XbrlHelper.isReadOnly(rt)) {
                                    frag = rt;
                                }
                                Collection<UsedOn> usedOns = rt.getUsedOns();
                                for (UsedOn usedOn : usedOns) {
                                    qnames.add(usedOn.getQName());
                                }
                            }
                        }
                        // When a read-only role type exists for this URI, it is kept as is. Every
                        // writable duplicate is removed from its own schema, and the usedOn union
                        // collected above is not merged in.
                        if (frag != null) {
                            RoleType keep = frag;
                            for (RoleType rt : rts) {
                                if (rt != null && rt != keep && !XbrlHelper.isReadOnly(rt)) {
                                    IXbrlDocument doc = dts.getDocument(rt.getOwnerDocument().getBaseURI());
                                    if (doc instanceof XbrlSchema) {
                                        ((XbrlSchema)doc).removeRoleType(rt);
                                        doc.setModified(true);
                                        fixBug("remove roleType = " + rt.getRoleURI());
                                        _hasBugFixed = true;
                                    }
                                }
                            }
                            continue;
                        }
                        // Without a read-only copy, the first role type keeps the union of all
                        // usedOn QNames, and the rest are removed from the entry schema.
                        RoleType keep = rts[0];
                        if (!XbrlHelper.isReadOnly(keep)) {
                            for(QName name : qnames){
                                if (!keep.canUsedOn(name)) {
                                    keep.appendChild(keep.createUsedOn(name));
                                    IXbrlDocument doc = dts.getDocument(keep.getOwnerDocument().getBaseURI());
                                    if (doc != null) {
                                        doc.setModified(true);
                                    }
                                }
                            }
                        }

                        // 删除不一致的roleType
                        for (int i = 1; i < rts.length; i++) {
                            RoleType rt = rts[i];
                            if (rt != null && !XbrlHelper.isReadOnly(rt)) {
                                IXbrlDocument doc = dts.getDocument(rt.getOwnerDocument().getBaseURI());
                                if (doc instanceof XbrlSchema) {
                                    entrySchema.removeRoleType(rt);
                                    entrySchema.setModified(true);
                                    dts.getRoleTypes().remove(rt);
                                    fixBug("remove roleType = " + rt.getRoleURI());
                                    _hasBugFixed = true;
                                    // Entries are nulled so later passes skip role types that were
                                    // already removed.
                                    rts[i] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            LogWatch.error("bugFix: roleType " + ex.getMessage());
        }
    }

    // 以字母结尾的roleURI，其definition中]后面的部分应和去掉该字母后的roleType一致
    private void syncRoleTypeDefinitions() {
        RoleTypeCollection collection = dts.getRoleTypes();
        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
        for (RoleType rt : collection) {
            if (rt.getOwnerDocument().isReadOnly()) {
                continue;
            }
            String roleURI = rt.getRoleURI();
            if (StringUtils.isEmpty(roleURI)) {
                continue;
            }
            char c = roleURI.charAt(roleURI.length() - 1);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                String roleURI2 = roleURI.substring(0, roleURI.length() - 1);
                RoleType rt2 = collection.getSingle(roleURI2);
                if (rt2 == null) {
                    continue;
                }

                String def1 = rt.getDefinitionText();
                String def2 = rt2.getDefinitionText();
                int pos = def1.indexOf("]");
                int pos2 = def2.indexOf("]");
                if (pos2 == -1) {
                    continue;
                }

                String tail = def2.substring(pos2 + 1);
                // When def1 has no ']', pos is -1. The rebuilt text is then just the tail, because
                // substring(0, 0) is empty.
                boolean different = pos == -1 || !tail.equals(def1.substring(pos + 1));
                if (different) {
                    rt.setDefinitionText(def1.substring(0, pos + 1) + tail);
                    removeUnusedRoleType(rt);
                }
            }
        }
    }

    private void repairRoleTypes() {
        syncRoleTypeDefinitions();
        // Definitions are synced in every mode. Reuse mode then runs fixRoleTypes and stops. Only
        // redefine mode goes on to the rule-based rewrite below.
        if (getExtendMode().isReuseMode()) {
            fixRoleTypes();
            return;
        }
        else if(!getExtendMode().isRedefineMode()) {
            return;
        }

        try {
            for (XbrlSchema entrySchema : getEntrySchema()) {
                if (entrySchema == null) {
                    continue;
                }

                if (entrySchema.isReadOnly()) {
                    continue;
                }

                {
                    // 1 先规范RoleType的definition
                    for (RoleType roleType : entrySchema.getRoleTypes()) {
                        Definition definition = roleType.getDefinition();
                        if (definition!=null) {
                            String value = definition.getInnerText();
                            if (value.startsWith("[RT_")) {//[RT_410100]
                                value = value.replace("[RT_", "[");
                                definition.setInnerText(value);
                            }
                            int index1 = value.indexOf("[");
                            int index2= value.indexOf("]");
                            if (index1==0 && index2>index1 && index2!=7 && index2!=8) {
                                String s1 = value.substring(1, index2);
                                String roleURI = roleType.getRoleURI();
                                int x = Math.max(roleURI.lastIndexOf("/"), Math.max(roleURI.lastIndexOf("-"), roleURI.lastIndexOf("_")));
                                if (x != -1) {
                                    String v = roleURI.substring(x + 1);
                                    if ((v.length() == 6 || v.length() == 7) && !v.equals(s1)) {
                                        definition.setInnerText("[" + v + value.substring(index2));
                                    }
                                }
                            }
                        }

                        // 删除非标准的definition元素
                        XdmNode node = roleType.getFirstChild();
                        while (node != null) {
                            XdmNode next = node.getNextSibling();
                            if (node instanceof XdmElement) {
                                XdmElement e = (XdmElement) node;
                                String ns = e.getNamespaceURI();
                                String localName = e.getLocalName();
                                if (!"http://www.xbrl.org/2003/linkbase".equals(ns)) {
                                    if ("definition".equals(localName)) {
                                        roleType.removeChild(node);
                                    }
                                }
                            }
                            node = next;
                        }

                        String roleURI = roleType.getRoleURI();
                        // Role URIs without a '/' skip the rule-based rewrite; the normalization
                        // above has already been applied to them.
                        int lastIndex = roleURI.lastIndexOf('/');
                        if (lastIndex == -1) continue;
                        String typeName = roleURI.substring(lastIndex + 1);
                        final String typeNameOriginal=typeName;
                        if (typeName.length() > 6) {
                            typeName = typeName.substring(0, 6);
                        }

                        if (typeName.length() == 6) {
                            // The sixth character of the type name picks the rule: '1' through '4'
                            // map to rules[0] to rules[3]. For example, "410100" has '0' there,
                            // which gives -1, so no rule applies.
                            int i1 = typeName.charAt(5) - 49;
                            if (i1 >= 0 && i1 <= 3) {
                                CasProcessor.RoleTypeRule rule = CasProcessor.rules[i1];
                                if (rule == null) {
                                    continue;
                                }

                                definition = roleType.getDefinition();
                                if (definition == null) {
                                    definition = roleType.createDefinition();
                                    // A created definition is placed first among the role type's
                                    // children.
                                    XdmNode node0 = roleType.getFirstChild();
                                    if (node0 == null) {
                                        roleType.appendChild(definition);
                                    }
                                    else {
                                        roleType.insertBefore(definition, node0);
                                    }
                                }

                                String value = definition.getInnerText();
                                if (!value.contains(rule.markText2)) {
                                    String lastDefinition = rule.markText;
                                    int pos;
                                    int k;
                                    // When the text has no ']', a full "[code] markText - rest"
                                    // text is built. With an empty definition, the text is taken
                                    // from the role type whose URI lacks the trailing letter.
                                    if ((k = value.indexOf("]")) == -1) {
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("[").append(typeNameOriginal).append("] ").append(lastDefinition).append(" - ");

                                        k = value.indexOf(lastDefinition);
                                        if (k != -1) {
                                            builder.append(value.substring(k + lastDefinition.length()).trim());
                                        }
                                        else {
                                            value = value.trim();
                                            if(StringUtils.isEmpty(value)) {
                                                value = findDefinitionText(roleURI);
                                                if(value.contains(lastDefinition)) {
                                                    value = value.replace(lastDefinition + " - ", "");
                                                }
                                            }
                                            builder.append(value);
                                        }
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    else if ((pos = value.indexOf(lastDefinition)) > k) {
                                        StringBuilder builder = new StringBuilder(value.substring(0, k + 1));
                                        builder.append(" ").append(lastDefinition).append(" - ");
                                        builder.append(value.substring(pos + lastDefinition.length()).trim());
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    else {
                                        StringBuilder builder = new StringBuilder(value.substring(0, k + 1));
                                        builder.append(" ").append(lastDefinition).append(" - ");
                                        if(value.length() > k + 1) {
                                            value = value.substring(k + 1).trim();
                                            // Any leading markText2 from each of the four rules is
                                            // stripped, so the new markText is not stacked on an
                                            // old one. rules[0] through rules[3] must all be
                                            // non-null here.
                                            for (int i = 0; i < 4; i++) {
                                                CasProcessor.RoleTypeRule rule2 = CasProcessor.rules[i];
                                                if (value.startsWith(rule2.markText2)) {
                                                    value = value.substring(rule2.markText2.length());
                                                }
                                            }
                                            builder.append(value);
                                        }
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    // Only this roleType is skipped, because definitions already
                                    // containing markText2 fall through. The duplicate pass below
                                    // still runs for the schema.
                                    continue;
                                }
                            }
                        }
                    }

                    // 2 同样的roleUri，但schema也链接的roleType不同
                    // roleType不一致，一个roleURI多个roleType，但used on不相同
                    for (String roleUri : new ArrayList<String>(entrySchema.getRoleTypes().getRoleURIs())) {
                        RoleType[] rts = dts.getRoleTypes().get(roleUri);
                        if (rts.length <= 1) { // 一个roleUri对应一个roleType
                            continue;
                        }

                        // Pairwise over writable role types with the same URI. When ids match, the
                        // later one's missing usedOns move to the earlier one, and the later one
                        // is removed.
                        for (int n = 0; n < rts.length - 1; n++) {
                            RoleType rt1 = rts[n];
                            if (rt1 == null || XbrlHelper.isReadOnly(rt1)) {
                                continue;
                            }
                            for (int i = n + 1; i < rts.length; i++) {
                                RoleType rt2 = rts[i];
                                if (rt2 == null || XbrlHelper.isReadOnly(rt2)) {
                                    continue;
                                }
                                String id1 = rt1.getId();
                                String id2 = rt2.getId();
                                if (id1.equals(id2)) {
                                    // 同id的roleType被schema引用了多次, 只保留一个
                                    Collection<UsedOn> usedOns = rt2.getUsedOns();
                                    for (UsedOn usedOn : usedOns) {
                                        try {
                                            if (!rt1.canUsedOn(usedOn.getQName())) {
                                                rt1.appendChild(usedOn);
                                            }
                                        }
                                        catch (EvaluationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    entrySchema.removeRoleType(rt2);
                                    entrySchema.setModified(true);
                                    dts.getRoleTypes().remove(rt2);
                                    fixBug("remove roleType = " + rt2.getRoleURI());
                                    _hasBugFixed = true;
                                    rts[i] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            LogWatch.error("bugFix: roleType " + ex.getMessage());
        }

        createMissingRoleTypes();
    }

    /**
     * A trailing lowercase letter is dropped before lookup. Returns "" when no role type is found;
     * otherwise returns the definition text after the first ']', trimmed.
     */
    private String findDefinitionText(String roleURI) {
        char c = roleURI.charAt(roleURI.length() - 1);
        // Only lowercase letters are stripped here, while syncRoleTypeDefinitions accepts
        // uppercase too.
        if (c >= 'a' && c <= 'z') {
            roleURI = roleURI.substring(0, roleURI.length() - 1);
        }
        RoleType[] roleTypes = dts.getRoleTypes().get(roleURI);
        if(roleTypes==null || roleTypes.length == 0)
            return "";
        String definitionText = roleTypes[0].getDefinitionText();
        int pos = definitionText.indexOf("]");
        if(pos > -1) {
            definitionText = definitionText.substring(pos + 1).trim();
        }
        return definitionText;
    }

    /**
     * Removes the writable role type with URI roleUri only when no relationship set under that URI
     * has relationships and no schema references it. Generic-link references to it are purged as
     * well, and unused generic links are cleaned up if any set ends up empty.
     */
    void getOrCreateFootnoteLink(String roleUri) {
        boolean changed = false;
        // Relationship sets are rebuilt first, so the emptiness check sees the current arcs.
        rebuildRelationshipSet();
        // The collection is copied because role types are removed from it inside the loop.
        List<RoleType> rts = new ArrayList<RoleType>(dts.getRoleTypes());
        Set<String> referenced = null; // schema链接的roleType
        for(RoleType rt : rts){
            if (rt.getOwnerDocument().isReadOnly()) {
                continue;
            }
            String roleURI = rt.getRoleURI();

            // 有没relationship 也没有在schema链接的roleType, 要删除
            boolean hasRelationship = false;
            for (RelationshipSet r : dts.getRelationshipSets(roleURI)) {
                if (r.getRelationships().size() != 0) {
                    hasRelationship = true;
                    break;
                }
            }
            if (hasRelationship) {
                continue;
            }
            if(roleURI.equals(roleUri)){
                if (referenced == null) {
                    // Referenced role types are computed lazily, at most once, and only when a
                    // candidate is found.
                    referenced = getReferencedRoleTypes(dts);
                }
                if (referenced.contains(roleURI)) {
                    continue;
                }
                URI docUri = rt.getOwnerDocument().getDocUri();
                dts.getRoleTypes().remove(rt);
                removedRoleURIs.add(rt.getRoleURI());
                IXbrlDocument doc = dts.getDocument(docUri);
                if (doc==null || !(doc instanceof XbrlSchema)) {
                    LogWatch.error("roleType:"+roleURI + ", the schema file not found.");
                    continue;
                }

                if (((XbrlSchema)doc).removeRoleType(rt)) {
                    dts.getRoleTypes().remove(rt);
                    removedRoleURIs.add(rt.getRoleURI());

                    if (genericLinkRS == null) {
                        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
                    }

                    // 从genericLink里也删除对它的引用
                    for (RelationshipSet rs : genericLinkRS) {
                        rs.purgeOrProhibitTarget(rt);
                        boolean hasRelatioship = rs.getRelationships().size() != 0;
                        // changed becomes true if any generic-link set is left with no
                        // relationships.
                        changed = !hasRelatioship || changed;
                    }
                }

            }
        }

        if (changed) {
            removeUnusedGenericLink();
        }
    }

	// removes role types that no relationship uses and nothing references.
	private void removeUnusedRoleTypes() {
		boolean changedGenericLink  = false;
		rebuildRelationshipSet();

		Set<RoleType> roleTypes  = new HashSet<RoleType>(dts.getRoleTypes());
		for ( XbrlSchema xbrlSchema : this.getEntrySchema()) {
			for ( RoleType roleType : xbrlSchema.getRoleTypes() ) {
				roleTypes.add(roleType);
			}
		}
		
		Set<String> referencedRoleTypes = null;
		// Only writable role types are considered; a role type survives if any relationship set
		// for its URI holds at least one relationship not marked removed.
		l1:for ( RoleType roleType : roleTypes ) {
			
			if ( roleType.getOwnerDocument().isReadOnly() )
				continue;
			
			String roleURI = roleType.getRoleURI();
			boolean inUse = false;
			
			l2:for ( RelationshipSet relationshipSet : dts.getRelationshipSets(roleURI)) {
				if ( relationshipSet.getRelationships().size() == 0 )
					continue;
				
				for ( Relationship rel : relationshipSet.getRelationships() ) {
					if ( rel.isRemoved() )
						continue;
					
					inUse = true;
					break l2;
				}
			}
			
			if ( !inUse ) {
				if ( referencedRoleTypes  == null ) {
					// Referenced role types are gathered lazily, once, the first time an unused
					// candidate is found.
					referencedRoleTypes = getReferencedRoleTypes(dts);
				}

				if (!referencedRoleTypes.contains(roleURI)) {
					URI systemId = roleType.getOwnerDocument().getDocUri();
					dts.getRoleTypes().remove(roleType);
					removedRoleURIs.add(roleType.getRoleURI());
					IXbrlDocument doc = dts.getDocument(systemId);
					if ( doc != null && (doc instanceof XbrlSchema) ) {
						// The role type is dropped from the DTS list even when the owning schema
						// cannot be found; in that case an error is logged and the next role type
						// is processed.
						if ( ((XbrlSchema)doc).removeRoleType(roleType) ) {
							dts.getRoleTypes().remove(roleType);
							removedRoleURIs.add(roleType.getRoleURI());
							if ( genericLinkRS == null ) {
								genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
							}
							// Generic links pointing at the removed role type are purged; any set
							// left empty triggers removeUnusedGenericLink after the loop.
							for ( RelationshipSet rs : genericLinkRS ) {
								rs.purgeOrProhibitTarget(roleType);
								if ( rs.getRelationships().size() == 0 ) {
									changedGenericLink = true;
								}
							}
						}
					} else {
						LogWatch.error("roleType:"+roleURI+", the schema file not found.");
						continue l1;
					}
				}
			}

		}
		
		if ( changedGenericLink ) {
			removeUnusedGenericLink();
		}
	}
	
	private void removeUnusedRoleTypesFromSchemas() {
		for( XbrlSchema xbrlSchema : this.getEntrySchema()) {
			// Iterates over a copy because removeRoleType changes the schema's list.
			for ( RoleType rt : new ArrayList<RoleType>(xbrlSchema.getRoleTypes()) ) {
				if ( rt.getUsedOns().size() == 0 ) {
					xbrlSchema.removeRoleType(rt);
				}
			}
		}
	}
	
	/**
	 * Two URIs pair when they are equal or one is a prefix of the other and their lengths differ
	 * by at most one, so "role1" pairs with "role12" but not with "role123".
	 */
	public static final boolean isPairURI(String thisUri,String otherUri) {
		int len = Math.abs(thisUri.length() - otherUri.length());
		boolean prefixed = thisUri.equals(otherUri) || thisUri.startsWith(otherUri ) || otherUri.startsWith(thisUri) ; 
		if ( len <= 1 && prefixed ) {
			return true;
		}
		return false;
	}

	private List<RelationshipSet> findRoleSets(String incomingURI) {
		int pos = incomingURI.lastIndexOf("/");
		String patchedIncomingURI = incomingURI;

		// When the last path segment is exactly seven characters after the slash, its final
		// character is dropped before matching; for ".../abcdefgh" (pos+1 to length-1 spans seven
		// chars) the tail becomes "abcdefg". Other lengths are matched unchanged.
		if ( pos +7 == incomingURI.length() - 1 ) {
			String tailFragment = incomingURI.substring(pos+1, incomingURI.length() - 1 );
			patchedIncomingURI = incomingURI.substring(0,pos+1) + tailFragment;
		}

		List<RelationshipSet> relationshipSets = new ArrayList<RelationshipSet>();
		
		for ( RelationshipSet rs : presentationRelationships ) {
			String roleURI = rs.getRoleURI();
			
			if ( isPairURI(patchedIncomingURI,roleURI) ) {
				relationshipSets.add(rs);
			}
		}
		return relationshipSets;
	}
	
	List<RelationshipSet> findSecondaryRoleSets(String incomingURI) {
		int pos = incomingURI.lastIndexOf("/");
		String patchedIncomingURI = incomingURI;

		// Same seven-character tail trimming as findRoleSets, applied before matching against
		// otherRelationshipSets.
		if ( pos +7 == incomingURI.length() - 1 ) {
			String tailFragment = incomingURI.substring(pos+1, incomingURI.length() - 1 );
			patchedIncomingURI = incomingURI.substring(0,pos+1) + tailFragment;
		}
		List<RelationshipSet> relationshipSets = new ArrayList<RelationshipSet>();
		for ( RelationshipSet rs : otherRelationshipSets ) {
			String roleURI = rs.getRoleURI();
			if ( isPairURI(patchedIncomingURI,roleURI) ) {
				relationshipSets.add(rs);
			}
		}
		return relationshipSets;
	}

	List<RelationshipSet> findTertiaryRoleSets(String incomingURI) {
		int pos = incomingURI.lastIndexOf("/");
		String patchedIncomingURI = incomingURI;

		// Same seven-character tail trimming as findRoleSets, applied before matching against
		// definitionSets.
		if ( pos +7 == incomingURI.length() - 1 ) {
			String tailFragment = incomingURI.substring(pos+1, incomingURI.length() - 1 );
			patchedIncomingURI = incomingURI.substring(0,pos+1) + tailFragment;
		}
		List<RelationshipSet> relationshipSets = new ArrayList<RelationshipSet>();
		for ( RelationshipSet rs : definitionSets ) {
			String roleURI = rs.getRoleURI();
			if ( isPairURI(patchedIncomingURI, roleURI) ) {
				relationshipSets.add(rs);
			}
		}
		return relationshipSets;
	}

	private boolean hasMappedDescendant(XdtDimension dimension, XdtCompiledMember member) {
		if ( dimension == null || member == null )
			return false;

		Collection<XdtComponent> children = member.getChildren();
		if ( children == null || children.size() <= 0)
			return false;
		
		for ( XdtComponent child : children  ) {
			XbrlConcept concept = child.getConcept();
			QName qName = concept.getQName();
			// A child counts as mapped when it is a known dimension member or dimension QName;
			// otherwise its own compiled member is searched recursively.
			if ( ( this.dimensionMembers.containsKey(qName) || dimensionQNames.contains(qName)) )			
				return true;

			if ( hasMappedDescendant(dimension,dimension.getCompiledMember(concept) ) )
				return true;
		}
		
		return false;
	}

	private boolean hasExcludedDescendant(XdtDimension dimension, XdtCompiledMember member) {
		if ( dimension == null || member == null )
			return false;

		Collection<XdtComponent> children = member.getChildren();
		if ( children == null || children.size() <= 0)
			return false;
		
		for ( XdtComponent child : children  ) {
			XbrlConcept concept = child.getConcept();

			// A child already in visitedObjects counts as excluded and keeps the parent member.
			if ( visitedObjects.contains(concept) )				
				return true;

			if ( hasExcludedDescendant(dimension,dimension.getCompiledMember(concept) ) )
				return true;
		}

		return false;
	}

	private boolean hasMappedDomainMember(XdtDRS drs, XdtComponent  component) {
		if ( drs == null || component == null )
			return false;
		
		Collection<XdtComponent> used = component.getDomainMembers();

		if ( used == null || used.size() <= 0 )
			return false;

		for ( XdtComponent xdtComponent : used ) {
			XbrlConcept concept = xdtComponent.getConcept();
			QName qName = concept.getQName();
			// A domain member is mapped when it has facts, is a dimension member or is a dimension
			// QName; the search recurses through nested domain members.
			if ( this.factsByConcept.containsKey(qName) || this.dimensionMembers.containsKey(qName) || dimensionQNames.contains(qName) ) {
				return true;
			}
			
			if ( hasMappedDomainMember(drs,xdtComponent) ) {
				return true;
			}
		}
		return false;
	}
	
	
	private boolean hasExcludedDomainMember(XdtDRS drs, XdtComponent  component) {
		if ( drs == null || component == null )
			return false;
		
		Collection<XdtComponent> children = component.getDomainMembers();
		if ( children == null || children.size() <= 0)
			return false;
		
		for ( XdtComponent xdtComponent : children ) {
			XbrlConcept concept = xdtComponent.getConcept();
			if ( this.visitedObjects.contains(concept) )				
				return true;
			
			if ( hasExcludedDomainMember(drs,xdtComponent) )
				return true;
		}

		return false;
	}

	private void purgeUnusedPrimaryItems(RelationshipSet set) {
		if ( !set.getExtendedName().equals(QNameConstants.definitionLink))
			return;

		XdtDRS drs = dts.getAllDRS().get(set.getRoleURI());
		if ( drs == null )
			return;

		Set<Object> purged = new HashSet<Object>();

		// With byInstance a primary item is kept when it has facts or a mapped domain member;
		// otherwise it is kept when visited or when it has a visited domain member. Items without
		// a component are always kept.
		if ( byInstance ) {
			for ( XbrlConcept concept : drs.getAllPrimaryItems() ) {
				QName qName = concept.getQName();
				if ( this.factsByConcept.containsKey(qName)  ) {
					continue;
				}

				XdtComponent component = drs.tryGetComponent(concept);
				if ( component == null || hasMappedDomainMember(drs,component) )
					continue;

				// dismiss the source concept.
				purged.add(concept);
			}
		} else {
			for ( XbrlConcept concept : drs.getAllPrimaryItems() ) {
				if ( this.visitedObjects.contains(concept)  ) {
					continue;
				}

				XdtComponent component = drs.tryGetComponent(concept);
				if ( component == null || hasExcludedDomainMember(drs,component) )
					continue;

				// dismiss the source concept.
				purged.add(concept);
			}
		}

		set.purgeOrProhibitTargets(purged);
		
	}
	
	private void purgeUnusedHypercubeMembers(RelationshipSet set) {
		if ( !set.getExtendedName().equals(QNameConstants.definitionLink))
			return;

		XdtDRS drs = dts.getAllDRS().get(set.getRoleURI());
		if ( drs == null )
			return;

		Set<Object> removed = new HashSet<Object>();

		// Same rule for hypercube dimension members: keep mapped or visited members and any member
		// with such a descendant; null cubes in the array are skipped.
		if ( byInstance ) {
			for ( XdtCompiledHypercube[] cubes : drs.getHasHypercubes().values() ) {
				for ( XdtCompiledHypercube cube : cubes ) {
					if ( cube == null ) 
						continue;

					for ( XdtDimension dim : cube.getDimensions() ) {
						for ( XbrlConcept mem : dim.getMembers() ) {
							QName qName = mem.getQName();
							if ( dimensionMembers.containsKey(qName) || dimensionQNames.contains(qName))
								continue;

							if ( hasMappedDescendant(dim,dim.getCompiledMember(mem) ) )
								continue;

							// dismiss the source concept.
							removed.add(mem);
						}
					}
				}
			}
		} else {
			for ( XdtCompiledHypercube[] cubes : drs.getHasHypercubes().values() ) {
				for ( XdtCompiledHypercube cube : cubes ) {
					if ( cube == null ) 
						continue;

					for ( XdtDimension dim : cube.getDimensions() ) {
						for ( XbrlConcept mem : dim.getMembers() ) {
							if ( this.visitedObjects.contains(mem))
								continue;

							if ( hasExcludedDescendant(dim,dim.getCompiledMember(mem) ) )
								continue;

							// dismiss the source concept.
							removed.add(mem);
						}
					}
				}
			}
		}

		set.purgeOrProhibitTargets(removed);
	}

	private void cleanRelationshipSet(RelationshipSet relSet) {
		// Members and primary items are purged first so the dimension and hypercube checks below
		// see the reduced tree.
		purgeUnusedHypercubeMembers(relSet);
		purgeUnusedPrimaryItems(relSet);

		// find and fix dimensions.
		HashSet<Object> hashSet = new HashSet<Object>();
		relSet.getAllTargets(hashSet);

		List<XbrlConcept> hypercubes = new ArrayList<XbrlConcept>();
		List<XbrlConcept> dimensions = new ArrayList<XbrlConcept>();
		for ( Object obj : hashSet ) {
			if ( obj instanceof XbrlConcept ) {
				XbrlConcept concept = (XbrlConcept)obj;
				if ( concept.isHypercube() ) {
					hypercubes.add(concept);
				}else if ( concept.isDimension() ) {
					dimensions.add(concept);
				}
			}
		}

		// Find dimensions
		for ( XbrlConcept dimension : dimensions ) {
			List<Relationship> rels = relSet.getEffectiveChildren(dimension);

			// A dimension with no effective children is removed.
			if ( rels.size() == 0 ) {
				relSet.purgeOrProhibitTarget(dimension);
				
				if (dimension.getName().equals("Axis")) {

					fixBug ("remove " + dimension  + " @" + relSet +" check table" , true);

				}
			}
		}

		hashSet.clear();
		Relationship parent = null;
		if ( hypercubes.size() == 0 ) {
			return;
		}

		// find and fix hypercubes without parent or without children.
		//

		// delete companion dimension with hypercube.
		for ( XbrlConcept hyercube : hypercubes ) {
			for ( Relationship relationship : relSet.getParents(hyercube) ) 
			{
				XbrlConcept dimension = relationship.fromConcept();

				if ( dimension == null )
					continue;

				List<Relationship> rels = relSet.getEffectiveChildren(dimension);
				// delete only hypercube
				
				if ( rels.size() == 1 && rels.get(0).toConcept() == hyercube ) {
					relSet.purgeOrProhibitTarget(dimension);
					fixBug ("remove " + dimension  + " @" + relSet + " check table", true);
				}
			}
		}
		
		// delete table having only hypercubes or delete hypercubes lost their children.
		for ( XbrlConcept hyercube : hypercubes ) {
			List<Relationship> rels = relSet.getEffectiveChildren(hyercube);
			if ( rels.size() == 0 ) {
				relSet.purgeOrProhibitTarget(hyercube);
				fixBug ("remove " + hyercube  + " @" + relSet + " check table", true);
			}
		}

		// recheck child status.
		for ( XbrlConcept hyercube : hypercubes ) {
			List<Relationship> rels = relSet.getParents(hyercube);
			// A hypercube with no parent is removed with its whole subtree only when every arc
			// lives in one extended link whose both ends are all in that subtree; otherwise just
			// the hypercube goes.
			if ( rels.size() == 0 ) {
				HashSet<ExtendedLink> visited = new HashSet<ExtendedLink>();
				HashSet<Object> targets = new HashSet<Object>();
				targets.add(hyercube);
				if (this.collectSubtreeLinks(relSet, hyercube, visited, targets)) {
					// if all relationships are in same link
					if ( visited.size() == 1 ) {
						for ( ExtendedLink link : visited )  {
							if ( containsAllFromTargets(link,targets) ) {
								for ( Object obj : targets ) {
									relSet.purgeOrProhibitTarget(obj);	
									fixBug ("remove " + obj  + " @" + relSet + " no parent." , true);

								}
							}else {
								relSet.purgeOrProhibitTarget(hyercube);	
								fixBug ("remove " + hyercube  + " @" + relSet + " no parent." , true);

							}
							break;
						}
					}
				}
			}
		}
		
		// check table is valid
		if ( relSet.getExtendedName().equals(QNameConstants.definitionLink) ) {
			// Role URIs listed in seenStrings are exempt from the table check.
			if ( seenStrings.contains(relSet.getRoleURI()) )
				return;
			
			boolean onlyDomainMember = true;
			for ( Relationship rel : relSet.getRelationships() ) {
				// A definition role holding only domain-member arcs has no table, so all its
				// source targets are purged.
				if ( !rel.arcrole().equals("http://xbrl.org/int/dim/arcrole/domain-member") ) {
					onlyDomainMember = false;
					break;
				}
			}
			
			if ( onlyDomainMember ) {
				relSet.purgeOrProhibitTargets(relSet.getFromTargets());
				fixBug ("remove " + relSet + " no table." , true);
			}
			return;
		}

	}
	
	private HashSet<String> seenStrings = new HashSet<String>();

	/**
	 * check if both ends of every relationship in the link are contained in the targets set.
	 */
	private boolean containsAllFromTargets(ExtendedLink link, HashSet<Object> targets) {
		for ( Relationship rel : link.getRelationships()  ) {
			if ( !targets.contains(rel.fromTarget()) )
				return false;
			if ( !targets.contains(rel.toTarget()) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * collect all concepts below the source and the extended links holding their arcs;
	 * false if a target is not a concept.
	 */
	private boolean collectSubtreeLinks(RelationshipSet relSet,
			XbrlConcept relationshipSource, HashSet<ExtendedLink> visited,
			Set<Object> targets) {
		for ( Relationship targetRel : relSet.getEffectiveChildren(relationshipSource)) {
			XbrlConcept target = targetRel.toConcept();
			// A non-concept target aborts the collection, and the caller then leaves the hypercube
			// alone.
			if ( target == null )
				return false;
			// Already collected targets are skipped, which also stops cycles.
			if ( targets.contains(target) )
				continue;

			targets.add(target);

			visited.add(targetRel.arc().getOwnerExtended());
			if ( !collectSubtreeLinks(relSet,target,visited,targets) )
				return false;
		}

		return true;
	}

	private void purgeTargetsOutsideRole(RelationshipSet rs) {
		ArrayList<Object> targets;
		XbrlConcept source;

		if ( rs == null )
			return;

		String roleURI = rs.getRoleURI();
		Set<Object> deadTargets = new HashSet<Object>();

		for ( RelationshipSet otherRS : findSecondaryRoleSets(roleURI)) {
			targets = new ArrayList<Object>( otherRS.getFromTargets());

			// deadTargets is cleared per matching set but not per source, so targets found for
			// earlier sources are purged again with later ones.
			deadTargets.clear();
			for ( Object obj : targets ) {
				source = obj instanceof XbrlConcept ? (XbrlConcept)obj : null;
				if ( source == null )
					continue;

				QName qName = source.getQName();
				// A source or child concept without facts is purged from the secondary set for
				// this role.
				if ( !this.factsByConcept.containsKey(qName) )
					deadTargets.add(source);

				List<Relationship> children =new ArrayList<Relationship>( otherRS.getEffectiveChildren(source));
				for ( Relationship child : children ) {
					XbrlConcept mem = child.toConcept();
					if ( mem == null )
						continue;

					if ( !this.factsByConcept.containsKey(mem.getQName()) )
						deadTargets.add(mem);
				}

				if ( deadTargets.size() != 0 ) {
					// deleted dead targets
					otherRS.purgeOrProhibitTargets(deadTargets);
				}	
			}
		}
	}

  /**
   * 从关系集（或与其角色成对的关系集）中清除在实例中找不到对应维度的元素。
   */
  private void pruneRelationships(Collection<XbrlConcept> children, RelationshipSet relationshipSet) {
    if (relationshipSet == null)
      return;

    String roleUri = relationshipSet.getRoleURI();

    HashSet<QName> roleQNames = new HashSet<QName>();
    HashSet<QName> dimensionQNames = new HashSet<QName>();

    List<RelationshipSet> roleRelationshipSets = findRoleSets(roleUri);
    List<RelationshipSet> dimensionRelationshipSets = findTertiaryRoleSets(roleUri);

    Set<XbrlConcept> toRemove = new HashSet<XbrlConcept>();
    // When cleaning by instance, a child is kept if it or one of its members is a dimension used
    // in this role, if its QName occurs in the instance, or if a dimension for it is found in the
    // role sets or the tertiary role sets.
    if (byInstance) {
      for (XbrlConcept child : children) {
        if(child == null) continue;
        QName childQName = child.getQName();
        if (child.isDimension()) {
          if (isDimensionInRole(childQName, child, relationshipSet))
            continue;
        }

        // cont is null when the child has no member list, false when it has members but none is in
        // the role, and true when one is.
        Boolean cont = null;
        if (dimensionMembers.containsKey(childQName)) {
          cont = false;
          boolean z = false;
          for (QName qname : dimensionMembers.get(childQName)) {
            if (isDimensionInRole(qname, child, relationshipSet)) {
              z = true;
              cont = true;
            }
          }
          if (z)
            continue;
        }

        if (child != null && !qnameSet.contains(childQName)) {
          boolean find = (cont != null ? cont.booleanValue() : false);
          if (!find) {
            find = this.findDimensionInSets(xbrlInstance, child, roleRelationshipSets, roleQNames, qnameSet);
          }

          boolean find2 = find ? true : (cont != null ? cont.booleanValue() : false);
          if (!find2) {
            find2 = findDimensionInSets(xbrlInstance, child, dimensionRelationshipSets, dimensionQNames, qnameSet);
          }

          if (find == false && find2 == false) {
            // Children that still have child QNames are not removed; they are recorded in
            // conceptsByQName so they can be dealt with later.
            if (childQNames.containsKey(childQName)) {
              if (conceptsByQName == null)
                conceptsByQName = new HashMap<QName, XbrlConcept>();
              conceptsByQName.put(childQName, child);
            } else {
              // The concept currently being cleaned is never removed from its own relationship
              // set.
              if (child != this.concept)
                toRemove.add(child);
            }
          }
        }
      }

      // Definition sets are pruned on their own, while for other links every relationship set with
      // a paired role URI is pruned too; label, reference and calculation sets are excluded.
      if (relationshipSet.getExtendedName().equals(QNameConstants.definitionLink)) {
        relationshipSet.purgeOrProhibitTargets(toRemove);
        cleanRelationshipSet(relationshipSet);
      } else {
        // 角色成对的关系集（标签、参考、计算关系除外）一并清除
        Collection<RelationshipSet> relSets = dts.getRelationshipSets();
        for (RelationshipSet relSet : relSets) {
          QName extendName = relSet.getExtendedName();
          if (extendName.equals(QNameConstants.labelLink) || extendName.equals(QNameConstants.referenceLink)
              || extendName.equals(QNameConstants.calculationLink))
            continue;
          if (isPairURI(relSet.getRoleURI(), roleUri)) {
            relSet.purgeOrProhibitTargets(toRemove);
            cleanRelationshipSet(relSet);
          }
        }
      }
    } else {
      if (relationshipSet.getExtendedName().equals(QNameConstants.definitionLink)) {
        cleanRelationshipSet(relationshipSet);
      }
    }
  }

  /**
   * 清除未使用的外部链接库引用：当链接库的展示、定义、计算、参考和标签链里都不包含与实例事实中的元素相关的关系时，取消该链接库引用。
   */
  private void removeUnusedLinkbaseRefs2() {
    if (!byInstance)
      return;

    for (XbrlSchema schema : getEntrySchema()) {
      if (schema != null && !schema.isReadOnly()) {
        Map<String, LinkbaseInfo> linkbases = collectLinkbases(schema);
        for (LinkbaseInfo linkbaseInfo : linkbases.values()) {
          // Linkbases that were already changed are not checked again.
          if (linkbaseInfo.changed || linkbaseInfo.linkbase == null)
            continue;
          Linkbase linkbase = linkbaseInfo.linkbase;
          // contains stays null when the linkbase has none of the five standard link kinds, and
          // such a linkbase is never removed; it becomes false only if at least one of those links
          // exists and none relates to a fact.
          Boolean contains = null;
          for (ExtendedLink link : linkbase.getExtendedLinks()) {
            if (link.getNodeName().equals(QNameConstants.presentationLink)
                || link.getNodeName().equals(QNameConstants.definitionLink)
                || link.getNodeName().equals(QNameConstants.calculationLink)
                || link.getNodeName().equals(QNameConstants.referenceLink)
                || link.getNodeName().equals(QNameConstants.labelLink)) {
              if (hasRelevantRelationship(link)) {
                contains = true;
                break;
              } else if (contains == null) {
                contains = false;
              }
            }
          }
          if (contains != null && contains == false) {
            schema.removeLinkbaseRef(linkbaseInfo.linkbaseRef);
            linkbaseInfo.changed = true;
            // Relationships from the removed linkbase are dropped from the DTS as well, so later
            // checks do not see them.
            dts.removeRelationships(linkbase.getOwnerDocument());
          }
        }
      }
    }
  }

  private boolean hasRelevantRelationship(ExtendedLink link) {
    // Outside by-instance mode every link counts as relevant, so no linkbase reference is ever
    // removed.
    if (byInstance) {
      for (Relationship relationship : link.getRelationships()) {
        XbrlConcept toConcept = relationship.toConcept();
        if (toConcept != null && factsByConcept.containsKey(toConcept.getQName())) {
          return true;
        }
        XbrlConcept fromConcept = relationship.fromConcept();
        if (fromConcept != null && factsByConcept.containsKey(fromConcept.getQName())) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  private Map<String, LinkbaseInfo> collectLinkbases(XbrlSchema schema) {
    Map<String, LinkbaseInfo> linkbases = new HashMap<String, LinkbaseInfo>();
    for (LinkbaseRef linkbaseRef : schema.getLinkbaseRefs()) {
      Linkbase linkbase = resolveLinkbase(linkbaseRef);
      if (linkbase == null)
        continue;
      // Only read-only linkbase documents are collected; editable ones are left out of the
      // unused-reference check.
      if (linkbase.getOwnerDocument().isReadOnly()) {
        LinkbaseInfo info = new LinkbaseInfo();
        info.baseURI = linkbase.getOwnerDocument().getBaseURI();
        info.linkbase = linkbase;
        info.linkbaseRef = linkbaseRef;
        // Linkbases are keyed by base URI, so when two references resolve to the same document
        // only the last one is kept.
        linkbases.put(info.baseURI, info);
      }
    }
    return linkbases;
  }

  private Linkbase resolveLinkbase(LinkbaseRef linkbaseRef) {
    URI uri = linkbaseRef.getDiscoveredUri(null);
    if (uri == null)
      return null;

    IXbrlDocument doc = dts.getDocument(uri);
    if (doc != null) {
      if (doc instanceof XbrlDocument) {
        XbrlDocument xbrlDoc = (XbrlDocument) doc;
        if (xbrlDoc.getDocumentElement() instanceof Linkbase) {
          return (Linkbase) xbrlDoc.getDocumentElement();
        }
      }
    }
    return null;
  }

  /**
   * 导入要素表和关联关系。
   * 
   * @param importOptions
   *          导入选项
   * @return 是否导入
   */
  public boolean importHistory(ImportOptions importOptions) {
    if (dts == null || importOptions == null || importOptions.isEmpty() || importOptions.getDtsBytes() == null)
      return false;
    if (importOptions.out != null)
      this.out = importOptions.out;
    try {
      XbrlUrlResolver resolver = new XbrlUrlResolver();
      ZipStream zipStream = new ZipStream(importOptions.getDtsBytes());
      resolver.addZipMapping(ZipStream.FILE_DOMAIN, zipStream);
      String entryFile = null;
      // Picks the first entry whose name ends in ".xsd" in the iteration order of getEntries(); if
      // the archive holds several schemas, which one becomes the entry depends on that order.
      for (String name : zipStream.getEntries()) {
        if (name.endsWith(".xsd")) {
          entryFile = name;
          break;
        }
      }
      if (entryFile == null) {
        IOHelper.writeMessage(this.out, "没有找到历史报告的入口分类标准文件！");
        return false;
      }
      // Strips a leading slash so the name can be appended directly to FILE_DOMAIN without
      // producing a double separator.
      if (entryFile.startsWith("/")) {
        entryFile = entryFile.substring(1);
      }

      String entryFilename = ZipStream.FILE_DOMAIN + entryFile;
      XbrlLoader loader;
      if (this.taxonomySet != null)
        loader = XbrlLoader.create(this.taxonomySet);
      else
        loader = new XbrlLoader();
      loader.getHandlerContext().setXmlResolver(resolver);
      loader.getHandlerContext().setDefaultSilence(true);
      loader.load(entryFilename);

      TaxonomySet dts2 = loader.getActiveDTS();
      XbrlSchema xsd2 = null;
      for (XmlSchema xmlSchema : dts2.getSchemas()) {
        if (xmlSchema instanceof XbrlSchema) {
          XbrlSchema schema = (XbrlSchema) xmlSchema;
          if (!schema.isReadOnly()) {
            xsd2 = schema;
            break;
          }
        }
      }

      if (xsd2 == null) {
        IOHelper.writeMessage(this.out, "没有找到历史报告的入口模式文件！");
        return false;
      }

      // 当前报告的分类标准。
      XbrlSchema xsd1 = this.getSingleEntry();
      if (xsd1 == null) {
        IOHelper.writeMessage(this.out, "没有找到当前报告的入口分类标准文件！");
        return false;
      }

      // Output is suppressed while bugFix() runs so only the import messages reach the caller's
      // stream; the saved stream is restored right after the call.
      OutputStream savedOut = this.out;
      this.out = null;
      bugFix();
      this.out = savedOut;

      // The result is true only if at least one concept or one relationship was imported; an
      // import that finds nothing new reports false.
      int concepts = 0, relationships = 0;
      if (importOptions.isImportConcept()) {
        concepts = this.importExtensionElements(xsd1, xsd2, dts2);
      }
      if (importOptions.isImportRelaitonship()) {
        relationships = importRelationships(dts2, xsd2.getTargetNamespace(), xsd1.getTargetNamespace());
      }
      if (concepts != 0 || relationships != 0)
        return true;
      else
        return false;
    } catch (Exception e) {
      e.printStackTrace();
      IOHelper.writeMessage(this.out, e.getMessage());
      return false;
    }
  }

  /**
   * 导入展示和计算关联关系。
   * 
   * @param dts2
   *          历史文件所在的分类标准集
   * @param ns2
   *          历史文件入口的命名空间，其元素按名称对应当前入口命名空间 ns1 中的元素
   * @return 导入的关系个数
   */
  private int importRelationships(TaxonomySet dts2, String ns2, String ns1) {
    int relationships = 0;
    List<Relationship> pendingRelationships = new ArrayList<Relationship>();
    for (RelationshipSet relationshipSet2 : dts2.getRelationshipSets()) {
      QName linkName = relationshipSet2.getExtendedName();
      boolean presentationLink = linkName.equals(QNameConstants.presentationLink);
      if (!presentationLink && !linkName.equals(QNameConstants.calculationLink))
        continue;

      // Only roles that already exist in the current DTS with the same link name receive imported
      // arcs; roles present only in the history are skipped.
      RelationshipSet relationshipSet1 = dts.getRelationshipSet(linkName, relationshipSet2.getRoleURI());
      if (relationshipSet1 == null)
        continue;
      String arcrole = presentationLink ? "http://www.xbrl.org/2003/arcrole/parent-child"
          : "http://www.xbrl.org/2003/arcrole/summation-item";
      IQName arcName = presentationLink ? QNameConstants.presentationArc : QNameConstants.calculationArc;
      ExtendedLinkSummary els = null;
      // pendingRelationships is cleared per parent so the order of a new arc follows the previous
      // sibling of the same parent only.
      for (Object parent2 : relationshipSet2.getFromTargets()) {
        if (parent2 instanceof XbrlConcept) {
          pendingRelationships.clear();
          XbrlConcept concept2 = (XbrlConcept) parent2;
          XbrlConcept concept1 = toCurrentConcept(concept2, ns2, ns1);
          if (concept1 == null)
            continue;
          for (Relationship right : relationshipSet2.getEffectiveChildren(parent2)) {
            // Only optional arcs whose arc element matches the link kind are copied, so a
            // presentation set never receives a calculation arc or the reverse.
            if (right.isOptional() && (presentationLink ? right.arc() instanceof PresentationArc
                : right.arc() instanceof CalculationArc)) {
              XbrlConcept concept4 = right.toConcept();
              if (concept4 == null)
                continue;

              XbrlConcept concept3 = toCurrentConcept(concept4, ns2, ns1);
              if (concept3 == null)
                continue;

              // If an equivalent child already exists under the parent (same target, and for
              // presentation the same preferred label), it is reused as the order anchor and no
              // arc is added.
              Relationship preferredChild = null;
              if (presentationLink)
                preferredChild = findPreferredChild(relationshipSet1, concept1, concept3, right);
              else
                preferredChild = findOptionalChild(relationshipSet1, concept1, concept3, right);
              if (preferredChild != null) {
                pendingRelationships.add(preferredChild);
                continue;
              }

              // The ExtendedLinkSummary is built lazily, once per relationship set, on the first
              // arc that really has to be added; if no extended link is found, that arc is skipped
              // and the lookup is tried again for the next one.
              if (els == null) {
                ExtendedLink link = findExtendedLink(relationshipSet1);
                if (link == null)
                  continue;
                els = new ExtendedLinkSummary(link, dts);
              }

              // A new arc is ordered 0.1 after the last kept or added sibling, or at 0.1 when it
              // is the first. For example, after a sibling of order 2 it gets 2.1, and a second
              // new arc gets 2.2.
              BigDecimal lastOrder;
              if (pendingRelationships.isEmpty())
                lastOrder = BigDecimal.ZERO;
              else
                lastOrder = pendingRelationships.get(pendingRelationships.size() - 1).arc().getOrder();
              Relationship rel = els.addRelationship(concept1, concept3, arcName, arcrole, lastOrder.add(TENTH)
                  .toPlainString());
              if (presentationLink) {
                String preferredLabel = ((PresentationArc) right.arc()).getPreferredLabel();
                if (!StringUtils.isEmpty(preferredLabel))
                  ((PresentationArc) rel.arc()).setAttribute(QNameConstants.preferredLabel, preferredLabel);
              } else {
                BigDecimal weight = ((CalculationArc) right.arc()).getWeight();
                if (weight != null)
                  ((CalculationArc) rel.arc()).setAttribute(QNameConstants.weight, weight.toPlainString());
              }
              relationships++;
              pendingRelationships.add(rel);
            }
          }
        }
      }
    }
    IOHelper.writeMessage(out, "导入" + relationships + "个元素关系；");
    if (relationships != 0)
      _hasBugFixed = true;

    return relationships;
  }
  private Collection<RelationshipSet> labelRelationships;
  private QName cleanerQName;

  private XbrlConcept toCurrentConcept(XbrlConcept concept2, String ns2, String ns1) {
    QName qname = concept2.getQName();
    return qname.getNamespaceURI().equals(ns2) ? dts.getConcept(qname.getLocalPart(), ns1) : dts.getConcept(qname);
  }

  private Relationship findPreferredChild(RelationshipSet relationshipSet1, Object parent, Object toTarget,
      Relationship rightRelationship) {
    for (Relationship child : relationshipSet1.getEffectiveChildren(parent)) {
      if (child.toTarget() == toTarget && child.isOptional() && child.arc() instanceof PresentationArc) {
        PresentationArc pa1 = (PresentationArc) child.arc();
        PresentationArc pa2 = (PresentationArc) rightRelationship.arc();
        if (StringUtils.equals(pa1.getPreferredLabel(), pa2.getPreferredLabel()))
          return child;
      }
    }
    return null;
  }

  private Relationship findOptionalChild(RelationshipSet relationshipSet1, Object parent, Object toTarget,
      Relationship rightRelationship) {
    for (Relationship child : relationshipSet1.getEffectiveChildren(parent)) {
      if (child.toTarget() == toTarget && child.isOptional()) {
        return child;
      }
    }
    return null;
  }

  /**
   * 导入扩展的元素定义。
   * 
   * @param xsd1
   *          当前文件的入口分类标准
   * @param xsd2
   *          历史文件的入口分类标准
   * @param dts2
   *          历史文件所在的分类标准集
   * @return 导入的元素个数
   */
  private int importExtensionElements(XbrlSchema xsd1, XbrlSchema xsd2, TaxonomySet dts2) {
    int num = 0;
    // History elements whose local name already exists in the current entry schema are skipped;
    // matching is by local part only, so namespaces are ignored.
    for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set) xsd2.getElements().entrySet()) {
      if (xsd1.getElementByName(((QName) entry.getKey()).getLocalPart()) != null)
        continue;

      if (entry.getValue() instanceof XbrlConcept && importConceptLabels((XbrlConcept) entry.getValue(), xsd1, dts2))
        num++;
    }

    IOHelper.writeMessage(out, "导入" + num + "个扩展元素；");
    if (num != 0)
      _hasBugFixed = true;

    return num;
  }

  /**
   * 在当前入口模式中创建历史元素的副本并导入其标签；没有导入任何标签时撤销该副本。
   * 
   * @param concept2
   *          历史文件中的元素
   * @param schema1
   *          当前文件的入口分类标准
   * @param dts2
   *          历史文件所在的分类标准集
   * @return 是否导入
   */
  private boolean importConceptLabels(XbrlConcept concept2, XbrlSchema schema1, TaxonomySet dts2) {
    // The label relationships of the history DTS are cached on first use and reused for every
    // later concept of the same import.
    if (this.labelRelationships == null)
      this.labelRelationships = dts2.getLabelRelationships();
    if (this.labelRelationships == null || this.labelRelationships.size() == 0)
      return false;

    String ns = schema1.getTargetNamespace();
    String name = concept2.getName();
    // The copy is placed in the current schema's namespace, and its id is formed as prefix + "_" +
    // name; for example, prefix "abc" and name "Cash" give "abc_Cash".
    XbrlConcept concept1 = new XbrlConcept(schema1, true);
    concept1.setName(name);
    concept1.setSchemaTypeName(concept2.getSchemaTypeName());
    concept1.setId(schema1.getPrefixOfNamespace(ns) + "_" + name);
    concept1.setPeriodType(concept2.getPeriodType());
    concept1.setBalance(concept2.getBalance());
    concept1.setSubstitutionGroup(concept2.getSubstitutionGroup());
    concept1.setAbstract(concept2.isAbstract());
    concept1.setNillable(concept2.isNillable());
    concept1.setDefaultValue(concept2.getDefaultValue());
    concept1.setFixedValue(concept2.getFixedValue());
    schema1.addConcept(concept1);
    XbrlHelper.processConcept(concept1);

    boolean added = false;
    CleaningState state = getCleaningState();
    if (state != null) {
      for (RelationshipSet set : labelRelationships) {
        for (Relationship rel : set.getEffectiveChildren(concept2)) {
          if (rel.isOptional() && rel.toTarget() instanceof Label) {
            added = true;
            this.addLabel(concept1, (Label) rel.toTarget(), state);
          }
        }
      }
    }

    // A concept with no importable label is removed again, so only labelled concepts stay in the
    // current schema.
    if (added == false) {
      schema1.removeItem(concept1);
      return false;
    }

    return true;
  }

  /**
   * 收集角色 URI 以 1 结尾的展示关系中非抽象元素的事实，其上下文除两个排除的维度轴外不含其他维度。
   * 
   * @return 事实集
   */
  private Set<Fact> collectDimensionlessFacts() {
    Set<Fact> dimensionlessFacts = new HashSet<Fact>();

    presentationRelationships = dts.getPresentationRelationships();
    Set<XbrlConcept> concepts = new HashSet<XbrlConcept>();
    for (RelationshipSet rs : presentationRelationships) {
      // Only presentation roles whose URI ends in "1" add concepts to the candidate set.
      if (rs.getRoleURI().endsWith("1")) {
        rs.getAllConcepts(concepts);
      }
    }
    XbrlConcept componentsOfEquityAxis = dts.getConcept("ifrs:ComponentsOfEquityAxis");
    cleanerQName = (componentsOfEquityAxis != null ? componentsOfEquityAxis.getQName() : null);
    defaultAxisName = (currentConcept != null ? currentConcept.getQName() : null);
    for (XbrlConcept concept : concepts) {
      if (concept.isAbstract())
        continue;
      List<Fact> facts = factsByConcept.get(concept.getQName());
      if (facts == null)
        continue;
      for (Fact fact : facts) {
        boolean dimensionless = true;
        // A fact counts as dimensionless when every dimension of its context is either the current
        // concept's axis or ifrs:ComponentsOfEquityAxis; a context with no dimensions qualifies
        // too.
        for (QName name : fact.getContext().getDimensionContents().keySet()) {
          if ((defaultAxisName != null && name.equals(defaultAxisName))
              || (cleanerQName != null && cleanerQName.equals(name))) {
            continue;
          }
          dimensionless = false;
          break;
        }
        if (dimensionless) {
          dimensionlessFacts.add(fact);
        }
      }
    }

    return dimensionlessFacts;
  }
	

	
	/**
	 * Runs only in redefine mode. For each presentation role ending in "4" whose "2" counterpart
	 * is missing or empty, it checks whether every non-abstract concept in the role has facts only
	 * without dimensions.
	 */
	private void restoreRedefinedRoles() {
		if (getExtendMode().isRedefineMode() && factsByConcept != null) {
			HashSet<XbrlConcept> colNeedRemove = new HashSet<XbrlConcept>();
			Set<Fact> colNoDimFacts = collectDimensionlessFacts();
			for (RelationshipSet item : presentationRelationships) {
				String rs = item.getRoleURI();
				if (rs.endsWith("4")) {
					String rs2 = rs.substring(0, rs.length() - 1) + "2";
					RelationshipSet item2 = dts.getPresentationRelationships(rs2);
					if (item2 != null && item2.getRelationships().size() !=0)
						continue;
					colNeedRemove.clear();
					item.getAllConcepts(colNeedRemove);
					// Stays true unless some concept in the role has a fact that carries
					// dimensions. Abstract concepts and concepts with no facts never clear it.
					boolean conflict = true;

					for (XbrlConcept tc : colNeedRemove) {
						if (tc.isAbstract())
							continue;
						List<Fact> listFact = factsByConcept.get(tc.getQName());
						if (listFact != null) {
							for (Fact ft : listFact) {
								if (!colNoDimFacts.contains(ft)) {
									conflict = false;
									break;
								}
							}
							if (!conflict)
								break;
						}
					}
					// All concepts of the role are purged or prohibited, the same is done in its
					// tertiary and secondary role sets, and each changed set is queued for the
					// rebuild below.
					if (conflict) {
						item.purgeOrProhibitTargets(colNeedRemove);
						pendingRelationshipSets.add(item);
						for (RelationshipSet rsIt : findTertiaryRoleSets(rs)) {
							rsIt.purgeOrProhibitTargets(colNeedRemove);
							pendingRelationshipSets.add(rsIt);
						}
						// 如果有对应的区段，那么区段也remove 然后同步
						for (RelationshipSet r : findSecondaryRoleSets(rs)) {
							r.purgeOrProhibitTargets(colNeedRemove);
							pendingRelationshipSets.add(r);
						}
					}
				}
			}
			rebuildRelationshipSet();
		}
	}
	
	protected void bugFixRemoveDuplicateFacts() {
		try {
			if (dts == null || factsByConcept == null || xbrlInstance == null)
				return;

			List<Context> contexts = xbrlInstance.getContexts();
			// Each context gets a ContextKey hashed on its content. Contexts that are XDT-equal
			// land in one bucket list, and the first one listed is the one the others map to.
			this.contextsByKey = new HashMap<ContextKey, List<Context>>(contexts.size());
			this.contextKeys = new HashMap<Context, ContextKey>();
			List<Context> sameContexts = null;
			for (Context ctx : contexts) {
				ContextKey key = new ContextKey(ctx);
				contextKeys.put(ctx, key);
				sameContexts = this.contextsByKey.get(key);
				if (sameContexts == null) {
					sameContexts = new ArrayList<Context>(2);
					sameContexts.add(ctx);
					contextsByKey.put(key, sameContexts);
				} else
					sameContexts.add(ctx);
			}
			
			for(Map.Entry<QName, List<Fact>> entry : this.factsByConcept.entrySet())
			{
				XbrlConcept cc = dts.getConcept(entry.getKey());
				if (cc == null || !cc.isItem()) continue;
				removeDuplicateFacts(cc, entry.getValue());
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected Context getUniqueContext(Context ctx) {
		if (ctx == null)
			return null;
		// A context not seen while the keys were built is returned unchanged rather than being
		// canonicalised.
		ContextKey ckey = this.contextKeys.get(ctx);
		if (ckey == null)
			return ctx;
		List<Context> sameContexts = contextsByKey.get(ckey);
		if (sameContexts != null)
			return sameContexts.get(0);
		return ctx;
	}
	
	private void removeDuplicateFacts(XbrlConcept cc, List<Fact> factslist) {
		if (factslist == null || factslist.size() < 2)
			return;
		
		// The cache is shared across concepts and cleared for each one. Keys include the concept,
		// so clearing only bounds memory.
		cacheByKey.clear();
		boolean sameKeyFoundInSameConcept = false;
		for (Fact fact : factslist) {
			// The context is first mapped to the first context that is XDT-equal to it, so facts
			// whose contexts are separate elements with equal content still share one key.
			FactKey fk = FactKey.fromFact(fact, getUniqueContext(fact.getContext()));
			
			// Each cache value is either a single Fact or, once a second fact with the same key
			// appears, a List of them. This keeps the common single-fact case from allocating a
			// list.
			Object obj = cacheByKey.get(fk);
			if (obj != null) {
				if (obj instanceof Fact) {
					List<Fact> list = new ArrayList<Fact>();
					list.add((Fact) obj);
					list.add(fact);
					cacheByKey.put(fk, list);
				} else if (obj instanceof List) {
					((List<Fact>) obj).add(fact);
				}
				sameKeyFoundInSameConcept = true;
			} else {
				cacheByKey.put(fk, fact);
			}
		}
		if (sameKeyFoundInSameConcept) {
			Collection<Object> facts = cacheByKey.values();
			for (Object obj : facts) {
				if (obj instanceof List) {
					List<Fact> list = (List<Fact>) obj;
					if (list.size() <= 1)
						continue;
					// Index 0 is kept, so the first fact in document order survives and every
					// later duplicate is detached from its parent.
					for (int i = 1; i < list.size(); i++) {
						Fact fact = list.get(i);
						fact.getParent().removeChild(fact);
						this._hasBugFixed = true;
					}
				}
			}
		}
	}

	private void removeEmptyDefinitionLinks() {
		if (dts == null)
			return;

		if (presentationRelationships == null)
			presentationRelationships = this.dts.getPresentationRelationships();
		for (RelationshipSet rsDefinition : dts.getDefinitionRelationships()) {
			// A definition role with no matching role set loses all its relationships. The
			// extended links that owned them are then detached, each once, and their documents are
			// marked modified.
			if (this.findRoleSets(rsDefinition.getRoleURI()).size() == 0) {
				List<ExtendedLink> links = new ArrayList<ExtendedLink>();
				// The relationships are copied to an array because purging changes the collection
				// while it is being walked.
				for (Relationship rs : rsDefinition.getRelationships().toArray(
						new Relationship[rsDefinition.getRelationships()
								.size()])) {
					ExtendedLink parent = rs.arc().getOwnerExtended();
					rsDefinition.purgeOrProhibitRelationship(rs);
					if (!links.contains(parent))
						links.add(parent);
				}

				for (ExtendedLink link : links) {
					if (link.getParent() != null) {
						link.getOwnerDocument()
								.setModified(true);
						link.getParent().removeChild(link);
					}
				}
				this.dts.getRelationshipSets().remove(rsDefinition);
			}
		}

		for (IXbrlDocument doc : this.dts.getDocuments()) {
			Linkbase linkbase = XbrlHelper.getLinkbase(doc);
			if (linkbase == null)
				continue;
			// Scans only the leading children of each linkbase: roleRef and arcroleRef are
			// skipped, and definitionLinks with no arc child are removed. The scan stops at the
			// first other element.
			for (XdmNode node = linkbase.getFirstChild(); node != null; node = node
					.getNextSibling()) {
				if (node.isElement()) {
					QName qn = node.getNodeName();
					if (qn.equals(QNameConstants.roleRef)) {
						continue;
					} else if (qn.equals(QNameConstants.arcroleRef)) {
						continue;
					} else if (qn.equals(QNameConstants.definitionLink)) {
						boolean hasArcChild = false; 
						for (XdmNode nn = node.getFirstChild(); nn != null; nn = nn
								.getNextSibling()) {
							if (nn instanceof Arc) {
								hasArcChild = true;
								break;		
							}
						}
						if (!hasArcChild) {
							// The next sibling is read after removal, so this relies on the
							// removed node still reporting its old sibling.
							linkbase.removeChild(node);
							linkbase.getOwnerDocument().setModified(true);
						}
						continue;
					} else
						break;
				}
			}
		}

		// Refreshed because the removals above may have dropped definition role sets.
		this.definitionSets = this.dts.getDefinitionRelationships();
	}
	
	private void purgeAllOrphanRoots() {
		if (dts == null)
			return;
		for (RelationshipSet rs : dts.getPresentationRelationships())
			rs.purgeOrphanRoots();
		for (RelationshipSet rs : dts.getDefinitionRelationships())
			rs.purgeOrphanRoots();
		for (RelationshipSet rs : dts.getCalculationRelationships())
			rs.purgeOrphanRoots();
	}
	
	@Override
	public boolean bugFixTextBlock() {
		// <TABLE style='MARGIN: auto auto auto -18pt;' border=0 cellSpacing=0
		// cellPadding=0 width="100%" align=center>
		// 替换掉负的左边距
		if (xbrlInstance == null)
			return false;
		boolean bFound = false;
		for (XdmNode nd = xbrlInstance.getFirstChild(); nd != null; nd = nd
				.getNextSibling()) {
			if (nd instanceof Fact) {
				Fact fact = (Fact) nd;
				XbrlConcept cc = fact.getConcept();
				if (cc == null)
					continue;
				QName qnTypeName = cc.getSchemaTypeName();
				if (qnTypeName == null)
					continue;

				if (QNameConstants.nonnumEscapedItemType.equals(qnTypeName)
						|| QNameConstants.nonnumTextBlockItemType
								.equals(qnTypeName)) {
					String inner = fact.getInnerText();
					// The pattern ".*" is greedy, so everything from the first negative margin up
					// to the last "pt;'" in the text is replaced by an empty style.
					if (Pattern
							.compile(
									"<TABLE style=\'MARGIN: auto auto auto -.*pt;\'")
							.matcher(inner).find()) {
						inner = inner
								.replaceAll(
										"<TABLE style=\'MARGIN: auto auto auto -.*pt;\'",
										"<TABLE style=\'\'");
						fact.setInnerText(inner);
						bFound = true;
					}
				}
			}
		}

		return bFound;
	}

	/**
	 * 修正命名空间不符合规范的TAX。
	 */
	private void fixIfrsSchemaNamespace() {

		if (xbrlInstance == null)
			return;

		// Facts are grouped lazily with the true flag; later lookups by concept QName depend on
		// this map.
		if (this.factsByConcept == null)
			factsByConcept = xbrlInstance.getFacts(true);

		String casNamespace = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas";
		String ifrsFullNsNormal = "http://xbrl.ifrs.org/taxonomy/2014-03-05/ifrs-full";

		// 如果包含ifrs前缀的命名空间，那么查看所有的schema，如果有ifrs-full存在，那么替换它们。
		if (dts.getSchema(casNamespace) != null
				&& dts.getSchema(ifrsFullNsNormal) != null) {
			// When both the CAS and ifrs-full schemas are present, each entry schema's "ifrs"
			// prefix is rebound to "ifrs-full" with the standard namespace.
			for (XbrlSchema schema : this.getEntrySchema()) {
				String ifrsFullPrefix = "ifrs";
				String ifrsNS = schema.getNamespaceOfPrefix(ifrsFullPrefix);
				if (StringUtils.isEmpty(ifrsNS))
					continue;

				schema.getNamespaceContext().remove(ifrsFullPrefix, ifrsNS);
				schema.getNamespaceContext().add("ifrs-full", ifrsFullNsNormal);
				schema.setModified(true);
			}
		}

		XbrlConcept cc = dts
				.getConcept("ifrs:NameOfReportingEntityOrOtherMeansOfIdentification");

		if (cc == null)
			return;

		XbrlConcept oldConcept = cc;
		List<Fact> facts = this.factsByConcept.get(cc.getQName());
		// Nothing is done if the old "ifrs" concept still has facts. The import is rewritten only
		// when the facts sit on the ifrs-full concept instead.
		if (facts != null && facts.size() != 0)
			return;

		// 利用NameOfReportingEntityOrOtherMeansOfIdentification的位置。
		cc = dts.getConcept("ifrs-full:NameOfReportingEntityOrOtherMeansOfIdentification");
		if (cc == null)
			return;
		
		facts = this.factsByConcept.get(cc.getQName());
		
		XbrlSchema[] schemas = this.getEntrySchema();
		// Needs exactly one entry schema, and the old and new concepts must be different objects.
		if (facts == null || facts.size() <= 0 || oldConcept == cc
				|| schemas == null || schemas.length != 1)
			return;

		XbrlSchema casSchema = schemas[0];
		String newNs = cc.getSchema().getTargetNamespace();
		String newSchemaLocation = cc.getSchema().getSourceURI();
		String oldNs = oldConcept.getSchema().getTargetNamespace();
		// 处理导引本TAX Schema的文件
		for (XmlSchemaExternal ext : casSchema.getExternals()) {
			if (!(ext instanceof XmlSchemaImport))
				continue;
			XmlSchemaImport imp = (XmlSchemaImport) ext;
			// 找到原先的命名空间，修改它为标准的ifrs-full
			if (StringUtils.equals(oldNs, imp.getNamespace())
					&& newSchemaLocation.startsWith("http://")) {
				imp.setNamespace(newNs);
				// 修改相对位置到绝对http位置
				imp.setSchemaLocation(newSchemaLocation);

				casSchema.setModified(true);

				casSchema.getNamespaceContext()
						.remove("ifrs", oldNs);
				casSchema.getNamespaceContext().remove("ifrs-full", newNs);
				return;
			}
		}
	}
}
