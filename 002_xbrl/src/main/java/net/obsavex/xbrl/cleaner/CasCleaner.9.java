package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelLink;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;

public class CasCleaner extends Cleaner {
	private HashSet<QName> qnameSet;
	
	static class ConceptLink {
		XbrlConcept fromConcept;
		XbrlConcept toConcept;
		Relationship firstRelationship;
		Relationship secondRelationship;
		RelationshipSet relationshipSet;
		RelationshipSet secondRelationshipSet;
		ExtendedLinkSummary summary;
		
		@Override
		public String toString() {
			return fromConcept + " ->"+ toConcept;
		}		
		
		@Override
		public int hashCode() {
			// Hashes on the target QName only, while equals compares both ends by identity; links
			// that share a target land in the same bucket and are told apart by equals.
			return toConcept.getQName().hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConceptLink){
				ConceptLink c = ((ConceptLink)obj);
				
				// Identity comparison: two links are equal only when they hold the very same
				// concept objects at both ends.
				if (c.fromConcept == this.fromConcept && c.toConcept == this.toConcept){
					return true;
				}
			}
			
			return false;
		}
		
		ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet rs){
			this.fromConcept = from;
			this.toConcept = to;
			this.relationshipSet = rs;
		}
	}
	
	/**
	 * 默认成员 - 实例中未使用的维度
	 */
	private Map<QName, List<QName>> childQNames;
	/**
	 * 默认成员 - 维度对应
	 */
	private Map<QName, List<QName>> dimensionMembers;
	/**
	 * 概念 - 事实对应
	 */
	private Map<QName, List<Fact>> factsByConcept;

	private static class RoleUriComparator implements Comparator {
		public int compareByRole(RelationshipSet left, RelationshipSet right) {
			return left.getRoleURI().compareTo(right.getRoleURI());
		}

		@Override
		public int compare(Object left, Object right) {
			return compareByRole((RelationshipSet) left, (RelationshipSet) right);
		}
	}

	private Set<Object> visitedObjects;
	private HashSet<QName> dimensionQNames;
	private Map<QName, XbrlConcept> conceptsByQName;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> otherRelationshipSets;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept concept;
	private XbrlConcept currentConcept;
	private Map<CasCleaner.QNameSetKey, Boolean> keyFlags;
	private Map<ExtendedLink, String> extendedLinkNames;

	static class QNameSetKey {
		private QName qName;
		private RelationshipSet relationshipSet;
		private int hash;

		public QNameSetKey(QName qName, RelationshipSet relationshipSet) {
			this.qName = qName;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			// The hash is computed lazily and cached; a computed value of 0 is simply recomputed
			// on each call.
			if (hash == 0) {
				hash = ((Object) qName).hashCode() * 31 + ((Object) relationshipSet).hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof CasCleaner.QNameSetKey) {
				CasCleaner.QNameSetKey other = (CasCleaner.QNameSetKey) obj;
				// The QName is compared by value but the relationship set by identity, so keys
				// built from equal but distinct set objects do not match.
				if (((Object) other.qName).equals(qName) && other.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			// The hash is taken once at construction; the context must not change while the key
			// sits in a map.
			this.hash = context.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey other = obj instanceof ContextKey ? (ContextKey) obj : null;
			if (other == null) {
				return false;
			}
			// Same object short-circuits; otherwise dimensional equality decides, so distinct
			// contexts with equal XDT content are one key.
			if (other.context == context) {
				return true;
			}
			return context.XdtEqual(other.context);
		}
	}

	private static class ConceptInfo {
		final XbrlConcept concept;
		Set<Object> objects = new HashSet<Object>();
		Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();
		MutableInteger counter = new MutableInteger();

		ConceptInfo(XbrlConcept c) {
			this.concept = c;
		}
	}

	private String activeNamespace;
	private List<XbrlConcept> concepts;

	private static final BigDecimal[] DECIMAL_STEPS = {BigDecimalConstants.valueOf("1"), BigDecimalConstants.valueOf("0.1"),
			BigDecimalConstants.valueOf("0.01"), BigDecimalConstants.valueOf("0.001"),
			BigDecimalConstants.valueOf("0.0001"), BigDecimalConstants.valueOf("0.00001")};
	private CleanOption cleanOption;

	static class TextPair {
		int hash;
		private String first;
		private String second;

		public String getSecond() {
			return second;
		}

		public void setSecond(String s) {
			// Null is stored as "" so hashCode and equals never dereference null; the cached hash
			// is reset so it is recomputed.
			second = s != null ? s : "";
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String s) {
			first = s != null ? s : "";
			hash = 0;
		}

		@Override
		public int hashCode() {
			// The hash is recomputed only while 0; each setter clears it back to 0.
			if (hash == 0) {
				hash = getFirst().hashCode() + getSecond().hashCode() * 17;
			}
			return hash;
		}

		@Override
		public boolean equals(Object oth) {
			if (oth instanceof TextPair) {
				TextPair other = (TextPair) oth;
				if (first.equals(other.first) && second.equals(other.second)) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	private HashSet<String> nameSet = new HashSet<>();

	static final BigDecimal TENTH = new BigDecimal("0.1");
	private Collection<RelationshipSet> relationshipSets;
	private QName currentQName;

	@SuppressWarnings("unchecked")
	private void loadDimensionState() {
		keyFlags = null;
		// Without an instance there are no facts, so the map is empty and cleanSchema falls back
		// to relationship-set membership instead.
		this.factsByConcept = byInstance ? xbrlInstance.getAllFacts(true) : new HashMap<QName, List<Fact>>();
		dimensionQNames = new HashSet<QName>();
		if (byInstance) {
			for (net.obsavex.xbrl.core.Context ctx : (List<Context>) (List) xbrlInstance.getContexts()) {
				Map dimMap = ctx.getDimensionContents();
				dimensionQNames.addAll(dimMap.keySet());
				for (MemberElement[] elArr : (Collection<MemberElement[]>) (Collection) dimMap.values()) {
					for (MemberElement el : elArr) {
						// The dimension content of an explicit member is also recorded, so a
						// concept that appears only as a member value still counts as used.
						if ((Object) el instanceof ExplicitMember) {
							QName dimName = ((ExplicitMember) (Object) el).getDimensionContent();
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
		for (QName name : (Collection<QName>) (Collection) dts.hasDefaultDimensions()) {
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
	
	protected String cas_NamespaceURI, cas_SchemaLocation, cas_EntrySchemaLocation, cas_NamespaceURI_Part;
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
									// it is passed on to removeUnusedDefaultMembers after the main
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
							removeUnusedDefaultMembers(dts, schema, conceptsByQName, childQNames, factsByConcept.keySet());
						}
					} else {
						for (QName name : removeQNames) {
							XbrlConcept concept = dts.getConcept(name);
							String label = getConceptLabel(concept);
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
			prepareCleanup();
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

		for (RelationshipSet relationshipSet : (Collection<RelationshipSet>) (Collection) this.dts.getPresentationRelationships()) {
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
			for(Relationship found : (List<Relationship>) (List) relationshipSet.getRelationships()){
				if((Object) found.arc() instanceof DefinitionArc)	{
					String targetRole = ((DefinitionArc) (Object) found.arc()).getTargetRole();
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
		for(Relationship found : (List<Relationship>) (List) relationshipSet.getRelationships()){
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

			Collection<Relationship> colrl = (Collection<Relationship>) (Collection) relationshipSet.getParents(concept);
			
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
				List<Relationship> children = (List<Relationship>) (List) relationshipSet.getEffectiveChildren(relationship.fromTarget());
				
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
					for ( Relationship rl : (List<Relationship>) (List) relationshipSet.getEffectiveChildren(concept)) {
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
		for (Relationship child : (List<Relationship>) (List) relationshipSet.getEffectiveChildren(parent)) {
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
		for (Relationship template : (List<Relationship>) (List) set.getEffectiveChildren(parent)) {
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
						for (ExtendedLink link : (Collection<ExtendedLink>) (Collection) labelSet.getExtendedLinks()) {
							if ((Object) link instanceof LabelLink) {
								((LabelLink) (Object) link).removeConceptLabel(name);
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
			if ("http://report.vendor.example/xbrl".equals(str)) {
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
}
