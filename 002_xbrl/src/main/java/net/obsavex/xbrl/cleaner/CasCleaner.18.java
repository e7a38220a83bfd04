package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtCompiledMember;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import system.qizx.api.QName;

public class CasCleaner extends Cleaner {
	
	private HashSet<QName> qnameSet;
	private Map<QName, List<QName>> dimensionMembers;
	private Map<QName, List<Fact>> factsByConcept;

	private static class RoleUriComparator implements Comparator {
		
		public int compareRoleURIs(RelationshipSet o1, RelationshipSet o2) {
			String uri1 = o1.getRoleURI();
			String uri2 = o2.getRoleURI();
			return uri1.compareTo(uri2);
		}
		
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareRoleURIs((RelationshipSet)arg0, (RelationshipSet)arg1);
		}
	}
	
	private Set<Object> visitedObjects;
	private HashSet<QName> dimensionQNames;
	private Map<QName, XbrlConcept> conceptsByQName;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> otherRelationshipSets;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept currentConcept;
	private Collection<String> removedRoleURIs = new HashSet<>();


	static class QNameRelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;
		public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet= relationshipSet;
		}
		
		public int hashCode() {
			if ( hash == 0 ) {
				// The hash is computed once and cached; a real hash of zero is recomputed on every
				// call but stays correct.
				hash = name.hashCode() * 31 + relationshipSet.hashCode(); 
			}
			return hash;
		}
		
		public boolean equals(Object obj) {
			if ( this == obj )
				return true;
			
			if ( obj instanceof QNameRelationshipKey ) {
				QNameRelationshipKey other = (QNameRelationshipKey)obj;
				// The relationship set is compared by identity, so two keys match only for the
				// very same set instance.
				if ( other.name.equals(name) && other.relationshipSet == relationshipSet) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private static class ContextKey {
		private int hash;
		private Context context;
		
		public ContextKey(Context context) {
			this.context = context;
			// The hash is fixed at construction, so the context must not change while the key sits
			// in a hash collection.
			hash = context.computeHashCode();
		}
		
		public int hashCode() {
			return hash;
		}
		
		public boolean equals(Object ok) {
			ContextKey other = (ok instanceof ContextKey) ? (ContextKey)ok : null;
			
			if ( other == null )
				return false;
			if ( other.context == context )
				return true;

			// Distinct contexts are equal when XdtEqual says so; this must agree with
			// computeHashCode for lookups to work.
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

		public String toString() {
			return fromConcept + " ->" + toConcept;
		}
		
		/**
		 * Hashes only the target QName while equals compares both concepts by identity, so links
		 * to the same target share a bucket.
		 */
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		public boolean equals(Object obj) {
			if ( obj instanceof ConceptLink ) {
				ConceptLink conceptLink = (ConceptLink)obj;
				if (conceptLink.fromConcept == fromConcept && conceptLink.toConcept == toConcept ) {
					return true;
				}
			}
			return false;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet relationshipSet) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.relationshipSet = relationshipSet;
		}
		

		ExtendedLinkSummary summary;
	}

	static class StringPair {
		int hash;

		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String localName) {
			// Null is stored as an empty string so hashCode and equals never see null once both
			// setters have run; the cached hash is reset.
			this.localName = localName==null?"":localName;
			hash = 0;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String first) {
			this.first = first==null?"":first;
			hash = 0;
		}

		private String first;
		private String localName;
		
		public int hashCode() {
			if (hash == 0) {
				// Hash is cached and cleared by each setter.
				hash = getFirst().hashCode() +  17 * getLocalName().hashCode() ;
			}
			return hash;
		}
		
		public boolean equals(Object oth) {
			if ( oth instanceof StringPair ) {
				StringPair other = (StringPair)oth;
				if ( first.equals(other.first) && localName.equals(other.localName) ) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
	}
	
	static class LinkbaseInfo {
		private String baseURI;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;
		public boolean changed;
	}
		
	static final BigDecimal TENTH = new BigDecimal("0.1");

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
			boolean flag = false;
			
			l2:for ( RelationshipSet relationshipSet : dts.getRelationshipSets(roleURI)) {
				if ( relationshipSet.getRelationships().size() == 0 )
					continue;
				
				for ( Relationship rel : relationshipSet.getRelationships() ) {
					if ( rel.isRemoved() )
						continue;
					
					flag = true;
					break l2;
				}
			}
			
			if ( !flag ) {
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
		boolean flag = thisUri.equals(otherUri) || thisUri.startsWith(otherUri ) || otherUri.startsWith(thisUri) ; 
		if ( len <= 1 && flag ) {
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
			
			boolean flag = true;
			for ( Relationship rel : relSet.getRelationships() ) {
				// A definition role holding only domain-member arcs has no table, so all its
				// source targets are purged.
				if ( !rel.arcrole().equals("http://xbrl.org/int/dim/arcrole/domain-member") ) {
					flag = false;
					break;
				}
			}
			
			if ( flag ) {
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
			HashSet<Object> targets) {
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
	
	
}
