package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import org.apache.commons.lang3.StringUtils;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;

public class CasCleaner extends Cleaner {
	

	static class ConceptRelationKey {
		private QName name;
		private RelationshipSet relationshipSet;

		public ConceptRelationKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		private int hash;

		@Override
		public int hashCode() {
			// The hash is cached lazily, and a genuine hash of 0 is simply recomputed. Set
			// equality is by reference, to match the identity-based equals.
			if (hash == 0) {
				int hc = name.hashCode();
				hc = hc * 31 + relationshipSet.hashCode();
				hash = hc;
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof ConceptRelationKey) {
				ConceptRelationKey key = (ConceptRelationKey) obj;
				if (key.name.equals(name)
						&& key.relationshipSet == relationshipSet)
					return true;
			}
			return false;
		}
	}

	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			// The hash is computed once at construction, so the context must not change afterwards
			// or map lookups will miss it.
			this.hash = context.computeHashCode();
		}

		@Override
		public int hashCode() {
			return this.hash;
		}

		public boolean equals(Object obj) {
			ContextKey other = (obj instanceof ContextKey) ? (ContextKey) obj
					: null;
			if (other == null)
				return false;
			if (other.context == this.context)
				return true;
			return context.XdtEqual(other.context);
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
		 * Hashes only on the target QName while equals also compares the source concept by
		 * reference. Links to the same target share a bucket, and that is consistent with equals.
		 */
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		public boolean equals(Object obj) {
			if (obj instanceof ConceptLink) {
				ConceptLink link = (ConceptLink) obj;
				if (link.fromConcept == this.fromConcept
						&& link.toConcept == this.toConcept)
					return true;
			}
			return false;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept,
				RelationshipSet relationshipSet) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.relationshipSet = relationshipSet;
		}
	}

	static class StringPair {
		int hash;

		private String first;

		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String value) {
			// Null is stored as an empty string so that hashCode and equals never dereference
			// null, as long as both setters have been called.
			this.localName = (value != null) ? value : "";
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String value) {
			this.first = (value != null) ? value : "";
			hash = 0;
		}

		private String localName;

		@Override
		public int hashCode() {
			if (hash == 0)
				hash = getFirst().hashCode() + (getLocalName().hashCode() * 17);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StringPair) {
				StringPair o = (StringPair) obj;
				if (first.equals(o.first) && localName.equals(o.localName))
					return true;
			}
			return false;
		}
	}

	static final BigDecimal TENTH = new BigDecimal("0.1");

	private HashSet<QName> qnameSet;
	private Map<QName, List<Fact>> factsByConcept;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept currentConcept;

	private Map<ExtendedLink, String> linkRoles;

	private Map<Context, ContextKey> contextKeys;
	private Map<ContextKey, List<Context>> contextsByKey;
	

	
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

	
	static class FactKey {
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;
		
		public static FactKey fromFact(Fact fact, Context ctx)
		{
			FactKey fk = new FactKey();
			fk.concept = fact.getConcept();
			fk.parent = fact.getParent();
			fk.unit = fact.getUnit();
			fk.context = ctx;

			return fk;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FactKey) {
				FactKey key = (FactKey) obj;
				// Equal hash codes are checked first only as a shortcut; two keys are equal only
				// when context, unit, concept and parent are the very same objects, compared by
				// reference.
				if (this.hashCode() == key.hashCode()) {
					return this.context == key.context
							&& this.unit == key.unit
							&& this.concept == key.concept
							&& this.parent == key.parent;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// A computed hash of 0 is recomputed on every call. The parent and concept must not be
			// null, while a null context or unit counts as 0.
			if (hash == 0) 
				hash = (((context != null) ? context.hashCode() : 0) 
						+ ((unit == null) ? 0 : unit.hashCode()) * 10
						+ parent.hashCode() * 1000
						+ concept.hashCode() * 10000
						);
			return hash;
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

	private Map<FactKey, Object> cacheByKey = new HashMap<FactKey, Object>();
	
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
