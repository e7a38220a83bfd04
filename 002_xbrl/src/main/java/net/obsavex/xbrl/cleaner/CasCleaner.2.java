package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Footnote;
import net.obsavex.xbrl.core.FootnoteLink;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.extensions.CommonExtensions;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class CasCleaner extends Cleaner{
	private static class RoleUriComparator implements Comparator{

		public int compareRoleURIs(RelationshipSet set1, RelationshipSet set2){
			return set1.getRoleURI().compareTo(set2.getRoleURI());
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return this.compareRoleURIs((RelationshipSet)o1, (RelationshipSet)o2);
		}
		
	}

	private Set<Object> visitedObjects;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> otherRelationshipSets;
	private Collection<RelationshipSet> definitionSets;
	
	private Map<ExtendedLink, String> linkRoles;
	
	static class ConceptLink{
		XbrlConcept fromConcept;
		XbrlConcept toConcept;
		RelationshipSet relationshipSet;
		Relationship firstRelationship;
		Relationship secondRelationship;
		ExtendedLinkSummary summary;
		
		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}
		
		@Override
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ConceptLink){
				ConceptLink link = (ConceptLink)obj;
				if(link.fromConcept == fromConcept && link.toConcept == toConcept){
					return true;
				}
			}
			return false;
		}

		RelationshipSet secondRelationshipSet;

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet relationshipSet){
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.relationshipSet = relationshipSet;
		}
	}
	
	private static class ConceptInfo{
		ConceptInfo(XbrlConcept concept){
			this.concept = concept;
		}
		
		final XbrlConcept concept;
		Set<Object> objects = new HashSet();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> relatedConcepts = new HashSet();
		Set<XbrlConcept> children = new HashSet();
		Set<XbrlConcept> visitedConcepts = new HashSet();
		Set<XbrlConcept> pendingConcepts = new HashSet();
	}
	
	private Map<QName, XbrlConcept> conceptsByQName;
	
	static class QNameRelationshipKey{
		public QNameRelationshipKey(QName name, RelationshipSet set){
			this.name = name;
			this.relationshipSet = set;
		}
		
		private QName name;

		private RelationshipSet relationshipSet;
		
		private int hash;
		
		@Override
		public int hashCode(){
			// The hash is cached on first use, so the name and set must not change once the key is
			// in a map. The set is compared by reference in equals.
			if(hash == 0){
				hash = name.hashCode() * 31 + this.relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object o){
			if(this == o){
				return true;
			}
			else if(o instanceof QNameRelationshipKey){
				QNameRelationshipKey key = (QNameRelationshipKey)o;
				if(key.name.equals(name) && key.relationshipSet == this.relationshipSet){
					return true;
				}
			}
			return false;
		}
	}
	
	static class StringPair{
		private String first;
		private String localName;
		
		public String getLocalName(){
			return this.localName;
		}
		
		public void setLocalName(String value){
			this.localName = value == null ? "" : value;
			this.hash = 0;
		}
		
		public String getFirst(){
			return this.first;
		}
		
		public void setFirst(String value){
			this.first = value == null ? "" : value;
			this.hash = 0;
		}
		
		int hash;
		
		@Override
		public int hashCode(){
			// Setters reset the cached hash to 0. A pair built without calling both setters has
			// null fields, and hashCode or equals on it throws NullPointerException.
			if(hash == 0){
				hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
			}
			
			return hash;
		}
		
		@Override
		public boolean equals(Object oth){
			if(oth instanceof StringPair){
				StringPair sp = (StringPair)oth;
				if(this.first.equals(sp.first) && this.localName.equals(sp.localName)){
					return true;
				}
			}
			return false;
		}
	}

	static class LinkbaseInfo{
		private String baseURI;

		private LinkbaseRef linkbaseRef;

		private Linkbase linkbase;
		
		public boolean changed;
		
		
	}

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

	private HashSet<QName> qnameSet;
	private Map<QName, List<QName>> childQNames;
	private Map<QName, List<Fact>> factsByConcept;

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
				this.modifiedRelationshipSets.add(set);
				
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
					if(child.getNodeNature() == 7){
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

	static class FactKey{
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;
		
		public static FactKey fromFact(Fact fact, Context context){
			FactKey key = new FactKey();
			key.concept = fact.getConcept();
			key.parent = fact.getParent();
			key.unit = fact.getUnit();
			key.context = context;
			
			return key;
		}
		
		@Override
		public boolean equals(Object obj) {
			if((obj instanceof FactKey) == false){
				return false;
			}
			
			FactKey key = (FactKey)obj;
			
			// obj and key are the same object here, so this comparison always passes. Equality
			// rests on the reference checks that follow.
			if(obj.hashCode() != key.hashCode()){
				return false;
			}
			
			if(this.context != key.context || this.unit != key.unit || this.concept != key.concept || this.parent != key.parent){
				return false;
			}
			
			return true;
		}
		
		@Override
		public int hashCode(){
			// A computed hash of 0 is not cached and is recomputed on every call. The parent and
			// concept must not be null, because their hashCode is called unguarded. Context and
			// unit may be null.
			if(this.hash == 0){
				int hash = 0;
				hash += 1 * (context == null ? 0 : context.hashCode());
				hash += 10 * (unit == null ? 0 : unit.hashCode());
				hash += 1000 * parent.hashCode();
				hash += 10000 * concept.hashCode();
				this.hash = hash;
			}
			
			return this.hash;
		}
	}
	
	private XbrlConcept currentConcept;
	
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
			re = (Context[])CommonExtensions.add(Context[].class, re, context);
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
			
			this.removeDuplicateContextGroup(set);
		}
	}
	
	/**
	 * Wraps a context so that a hash map groups XDT-equal contexts. The hash is computed once in
	 * the constructor, so the context must not change while the key sits in a map.
	 */
	private static class ContextKey{
		public ContextKey(Context context){
			this.context = context;
			this.hash = context.computeHashCode();
		}
		
		private int hash;
		
		private Context context;
		
		@Override
		public int hashCode() {
			return this.hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			
			ContextKey contextKey = null;
	
			if(obj instanceof ContextKey){
				contextKey = (ContextKey)obj;
			}
			
			if(contextKey == null){
				return false;
			}
			
			// Same instance short-circuits before the XDT comparison.
			if(contextKey.context == this.context){
				return true;
			}
			
			return this.context.XdtEqual(contextKey.context);
		}
		
	}
}
