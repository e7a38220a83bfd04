/*
 * Edits a loaded XBRL DTS held by the parent Cleaner in place, working on link and schema nodes
 * and reporting each change through fixBug or LogWatch. It removes locators that no arc names,
 * purges same-language same-role duplicate labels, adds usedOn and roleRef entries, drops
 * linkbaseRefs to empty documents, adds dimension-default arcs, and rewrites or merges roleType
 * definitions. fixRoleTypes always finishes by calling createMissingRoleTypes, which resolves ids
 * through collectRoleRefs and getRoleRefId. addMissingDimensionDefaults hands each candidate to
 * addDimensionDefaultArc, which picks a unique locator label with hasLocator. Changes set the
 * inherited _hasBugFixed flag, and changed relationship sets go into pendingRelationshipSets.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.filing.CasProcessor;

import org.apache.commons.lang3.StringUtils;
import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

public class ShanghaiCleaner  extends Cleaner{

	
	private Map<QName, XbrlConcept> conceptsByName;

	/**
	 * Filled by addMissingDimensionDefaults from the DTS each time it runs.
	 */
	private Collection<RelationshipSet> presentationSets;
	/**
	 * Filled by createMissingRoleTypes from the DTS each time it runs.
	 */
	private Collection<RelationshipSet> definitionSets;
	
	private XbrlConcept currentConcept;
	
	// hash key pairing a concept name with a relationship set
	static class ConceptRoleKey {
		private QName conceptName;
		private RelationshipSet relationshipSet;
		private int hash;
		
		public ConceptRoleKey(QName conceptName, RelationshipSet relationshipSet) {
			this.conceptName = conceptName;
			this.relationshipSet = relationshipSet;
		}
		
		/**
		 * The hash is computed on first use and cached; a hash that works out to 0 is recomputed
		 * on every call, which gives the same value.
		 */
		@Override
		public int hashCode() {
			if(hash==0) {
				hash = conceptName.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if(this==o) {
				return true;
			}
			if(o instanceof ShanghaiCleaner.ConceptRoleKey) {
				ShanghaiCleaner.ConceptRoleKey other = (ShanghaiCleaner.ConceptRoleKey)o;
				// The concept name is compared by value, but the relationship set only by
				// identity, so two equal but distinct set objects give different keys.
				if(other.conceptName.equals(conceptName) && other.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}
	
	private String currentRole;
	
	static class LinkbaseEntry {
		private String href;
		private LinkbaseRef linkbaseRef;
		private Linkbase linkbase;
		public boolean loaded;
		
	}
	
	static final BigDecimal TENTH = new BigDecimal("0.1"); 
	
	/**
	 * Acts only on the five standard extended link kinds. When the link has no relationships,
	 * every element child is removed, leaving only non-element nodes. Otherwise every label named
	 * in an arc's from or to is gathered, and each loc whose label is not in that set is removed.
	 * For example, with locs A, B and C and one arc A to B, only C is removed. Resources are never
	 * touched in the second pass.
	 */
	private void pruneOrphanLocators(ExtendedLink link) {
		QName linkName = link.getNodeName();
		if(linkName.equals(QNameConstants.calculationLink) 
				|| linkName.equals(QNameConstants.presentationLink)
				|| linkName.equals(QNameConstants.definitionLink)
				|| linkName.equals(QNameConstants.labelLink)
				|| linkName.equals(QNameConstants.referenceLink)) {
			if(link.getRelationships().size()==0) {
				XdmNode node = link.getFirstChild();
				while(node!=null) {
					// The sibling is read before removal because a detached node can no longer
					// lead to the rest of the list.
					XdmNode nextNode = node.getNextSibling();
					if(node.getNodeNature() == 2) { // element node
						link.removeChild(node);
					}
					node = nextNode;
				}
				return;
			}
			
			HashSet<String> labels = new HashSet<String>();
			XdmNode node = link.getFirstChild();
			while(node!=null) {
				if(node.getNodeNature()==2 && (node instanceof Arc)) {
					Arc arc = (Arc)node;
					labels.add(arc.getFrom());
					labels.add(arc.getTo());
				}
				node = node.getNextSibling();
			}
			
			node = link.getFirstChild();
			XdmNode next = null;
			while(node!=null) {
				next = node.getNextSibling();
				if(node.getNodeNature()==2 && (node instanceof Loc)) {
					String label = ((Loc)node).getLabel();
					if(!labels.contains(label)) {
						link.removeChild(node);
						LogWatch.warn("Remove orphan: "+ link.getNodeName().getLocalPart()+ " xlink:label=" + label) ;
					}
				}
				node = next;
			}
		}
	}
	
	/**
	 * For each definition set whose role has no roleType, apart from the standard link role, it
	 * looks for a base role. If the last path segment is seven characters and ends in a lowercase
	 * letter, that letter is dropped. For example, a role ending in /123456a gets the base ending
	 * /123456. When the base has a roleType, a new roleType is created for the derived URI, taking
	 * its id from the roleRef href and its definition from the base.
	 */
	private void createMissingRoleTypes() {
		// Built lazily on the first candidate, so linkbases are scanned only when some role needs
		// it, and at most once per call.
		Map<String, RoleRef> roleRefs = null;
		definitionSets = this.dts.getDefinitionRelationships();
		for(RelationshipSet rs : definitionSets) {
			String roleUri = rs.getRoleURI();
			if("http://www.xbrl.org/2003/role/link".equals(roleUri)) {
				continue;
			}
			RoleType[] roleTypes = this.dts.getRoleTypes().get(roleUri);
			if(roleTypes!=null && roleTypes.length!=0) {
				continue;
			}
			
			int last = roleUri.lastIndexOf("/");
			if(last==-1) {
				continue;
			}
			
			String id = roleUri.substring(last + 1);
			if(id.length()!=7) {
				continue;
			}
			
			char lastChar = id.charAt(id.length()-1);
			if(lastChar<'a' || lastChar>'z') {
				continue;
			}
			
			String baseUri = roleUri.substring(0, roleUri.length()-1);
			roleTypes = this.dts.getRoleTypes().get(baseUri);
			if(roleTypes==null || roleTypes.length==0) {
				continue;
			}
			
			if(roleRefs==null) {
				roleRefs = collectRoleRefs();
			}
			String baseDefinition = roleTypes[0].getDefinitionText();
			String roleRefHref = getRoleRefId(roleUri, roleRefs);
			// Without a roleRef that has a '#' fragment no id can be formed, so the role is left
			// without a roleType.
			if(roleRefHref==null) {
				continue;
			}
			
			// Keeps only the text after the first ']', so "[123456] Title" becomes "Title".
			int toks = baseDefinition.indexOf("]");
			if(toks!=-1) {
				baseDefinition = baseDefinition.substring(toks+1).trim();
			}
			RoleType r1 = createRoleType(roleUri, roleRefHref, baseDefinition);
			if(r1!=null) {
				this._hasBugFixed = true;
				fixBug("create roleType = " + roleUri);
			}
		}
	}
	
	/**
	 * Returns the part of the roleRef href after its last '#', such as "role_x" from
	 * "a.xsd#role_x". It returns null when the role has no entry or the href has no '#'.
	 */
	private String getRoleRefId(String roleUri, Map<String, RoleRef> roleRefs) {
		RoleRef r1 = roleRefs.get(roleUri);
		if(r1!=null) {
			String href = r1.getHref();
			int tok = href.lastIndexOf('#');
			if(tok!=-1) {
				return href.substring(tok+1);
			}
		}
		return null;
	}

	/**
	 * Merges the roleRef maps of every writable linkbase document. Because putAll is used, a key
	 * found in a later document replaces the entry from an earlier one.
	 */
	private Map<String, RoleRef> collectRoleRefs() {
		Map<String, RoleRef> set = new HashMap<String, RoleRef>();
		IXbrlDocument[] documents = this.dts.getDocuments();
		for(IXbrlDocument doc : documents) {
			if(doc.isReadOnly() || !doc.getContentType().contains(XbrlContentType.Linkbase)) {
				continue;
			}
			if(doc instanceof XbrlDocument) {
				XbrlDocument xdoc = (XbrlDocument)doc;
				if(xdoc.getDocumentElement() instanceof Linkbase) {
					set.putAll(mapRoleRefs((Linkbase)xdoc.getDocumentElement()));
				}
			}
		}
		return set;
	}
	
	/**
	 * For each concept that is a source in each label relationship set, it walks the concept's
	 * label relationships, whether single or grouped. The first label seen for each language and
	 * role pair is kept. Any later, distinct label with the same pair is collected, and its
	 * relationships are purged. For example, two English standard labels L1 and L2 lead to L2
	 * being purged. The same Label object reached twice is skipped and not counted as a duplicate.
	 */
	private void purgeDuplicateLabels() {
		if(this.dts==null) {
			return;
		}
		List<Label> labels = new ArrayList<Label>();
		List<Label> dupLabels = new ArrayList<Label>();
		for(RelationshipSet rs1 : this.dts.getLabelRelationships()) {
			for(Object from: rs1.getFromTargets()) {
				if(!(from instanceof XbrlConcept)) {
					continue;
				}
				// The lists are reused and cleared per concept, so labels of one concept never
				// count as duplicates for another.
				labels.clear();
				dupLabels.clear();
				for(Relationship rel : rs1.getChildren(from)) {
					if(rel.isSingle()) {
						if(rel.toTarget() instanceof Label) {
							Label label1 = (Label)rel.toTarget();
							if(!labels.contains(label1)) {
								boolean isAdded = false;
								for(Label label2: labels) {
									if(label2.getLang().equals(label1.getLang()) && label2.getRole().equals(label1.getRole())) {
										dupLabels.add(label1);
										isAdded = true;
										break;
									}
								}
								if(!isAdded) {
									labels.add(label1);	
								}
							}					
						}
					}else { //multiple
						// A grouped relationship is unpacked and each member goes through the same
						// duplicate check as a single one.
						for(Relationship subrel : rel.toArray()) {
							if(subrel.toTarget() instanceof Label) {
								Label label1 = (Label)subrel.toTarget();
								if(!labels.contains(label1)) {
									boolean isAdded = false;
									for(Label label2: labels) {
										if(label2.getLang().equals(label1.getLang()) && label2.getRole().equals(label1.getRole())) {
											dupLabels.add(label1);
											isAdded = true;
											break;
										}
									}
									if(!isAdded) {
										labels.add(label1);	
									}
								}															
							}
						}
					}
					
				}
				// Purging happens only after the walk, so the children being iterated are not
				// altered mid-loop.
				if(!dupLabels.isEmpty()) {
					for(Label label: dupLabels) {
						rs1.purgeRelationships(label);
					}
				}
			}
		}
	}		
		
	/**
	 * Does nothing when the link's role has no roleType, as with roles not declared in the DTS.
	 * Otherwise it uses the first roleType: it adds a usedOn for the link's element name if that
	 * name is not allowed yet. It also prepends a roleRef to the owning linkbase when roleRefMap
	 * lacks the role. roleRefMap itself is not updated. Any exception is logged and swallowed, so
	 * a failure after the usedOn step leaves the usedOn in place.
	 */
	private void addMissingRoleRef(ExtendedLink link, Map<String, RoleRef> roleRefMap) {
		try {
			String role = link.getRole();
			RoleType[] roles = this.dts.getRoleTypes().get(role);
			if(roles!=null && roles.length>0) {
				RoleType r1 = roles[0];
				if(!r1.canUsedOn(link.getNodeName())) {
					UsedOn usedOn = r1.createUsedOn(link.getNodeName());
					r1.appendChild(usedOn);
					fixBug("add usedOn: "+ role + " -/- " + usedOn.prefixedName(link.getNodeName()));
				}
				if(!roleRefMap.containsKey(role)) {
					Linkbase linkbase = link.getOwnerLinkbase();
					RoleRef rr1 = linkbase.createRoleRef();
					rr1.setRoleType(r1);
					linkbase.prependChild(rr1);
					fixBug("add roleRef: " + role + " -/- " + rr1.getHref() + " -/- " + HttpUtility.getFileName(link.getOwnerDocument().getBaseURI()));
				} 
				
			}
		} catch (Exception e) {
			LogWatch.error("bugFixRoleRef: " + e.getMessage() );
		}
	}

	/**
	 * For each writable entry schema, a linkbaseRef is removed when its target is a loaded
	 * XbrlDocument that either has no root element or whose root is a linkbase reporting isEmpty.
	 * The schema is then marked modified. References whose URI cannot be found or whose document
	 * is not loaded are kept.
	 */
	private void removeEmptyLinkbaseRefs2() {
		XbrlSchema[] schemas = this.getEntrySchema();
		for(XbrlSchema schema: schemas) {
			if(schema==null||schema.isReadOnly()) {
				continue;
			}
			for(LinkbaseRef linkRef: schema.getLinkbaseRefs()) {
				URI baseUri = linkRef.getDiscoveredUri(null);
				if(baseUri==null) {
					continue;
				}
				IXbrlDocument ixdoc = this.dts.getDocument(baseUri);
				if(ixdoc==null||!(ixdoc instanceof XbrlDocument)) {
					continue;
				}
				
				XbrlDocument xdoc = (XbrlDocument)ixdoc;
				if(xdoc.getDocumentElement()==null) {
					LogWatch.warn("BugFix: remove empty file: " + xdoc.getBaseURI());
					schema.removeLinkbaseRef(linkRef);
					schema.setModified(true);
					continue;
				}
				
				if(xdoc.getDocumentElement().getNodeName().equals(QNameConstants.linkbase) && ((Linkbase)xdoc.getDocumentElement()).isEmpty()) {
					schema.removeLinkbaseRef(linkRef);
					schema.setModified(true);
					continue;
				}
			}
		}			
	}
	
	/**
	 * Looks at dimension concepts that are parents in presentation sets and have no default member
	 * in the DTS. The single presentation child becomes the candidate default. With zero or
	 * several children there is no clear candidate, so only a warning is logged. Returns true if
	 * at least one arc was added.
	 */
	private boolean addMissingDimensionDefaults() {
		boolean hasAddedArc = false;
		this.presentationSets = this.dts.getPresentationRelationships();
		for(RelationshipSet rs: presentationSets) {
			for(Object from: rs.getFromTargets()) {
				if(!(from instanceof XbrlConcept)) {
					continue;
				}
				XbrlConcept concept = (XbrlConcept)from;
				if(!concept.isDimension() ) {
					continue;
				}
				if(this.dts.getDefaultDimensionMember(concept.getQName())!=null) {
					continue;
				}
				
				List<Relationship> rels = rs.getChildren(from);
				if(rels.size()!=1) {
					LogWatch.warn(concept.getPrefixedName() + " missing default member @" + rs.toString());
					continue;
				}
				boolean isAdded = addDimensionDefaultArc(rs, concept, rels.get(0).toConcept());
				if(isAdded) {
					hasAddedArc = true;
					this._hasBugFixed = true;
					fixBug("create " + concept.getPrefixedName() + " axis-default " + rels.get(0).toConcept().getPrefixedName() + "@" + rs.getRoleURI());
				}
			}
		}					
		return hasAddedArc;
	}

	/**
	 * Searches the sets that findCalculationSets returns for the same role. It looks for a set
	 * where the dimension has exactly one child, that child is memberConcept, the arcrole is
	 * dimension-domain, and the arc sits in a writable document. In that link it appends a new loc
	 * for the member and a dimension-default arc from the dimension's existing locator label. On
	 * the first success it queues the set in pendingRelationshipSets and returns true. It returns
	 * false when memberConcept is null or no set matches.
	 */
	private boolean addDimensionDefaultArc(RelationshipSet rs, XbrlConcept dimenionConcept, XbrlConcept memberConcept) {
		if(memberConcept==null) {
			return false;
		}
		
		for(RelationshipSet calc: findCalculationSets(rs.getRoleURI())) {
			if(!calc.contains(dimenionConcept)) {
				continue;
			}
			
			List<Relationship> children2 = calc.getChildren(dimenionConcept);
			if(children2.size()==1 && children2.get(0).toTarget()==memberConcept) {
				Relationship ref = children2.get(0);
				if(!ref.arcrole().equals("http://xbrl.org/int/dim/arcrole/dimension-domain")) {
					continue;		
				}
				if(ref.arc().getOwnerDocument().isReadOnly()) {
					continue;
				}
			
				String defaultLabel = ref.toLabel();
				// Label search starts at suffix _2 and counts up until no loc has the label. For
				// example, with "dom" and "dom_2" already present, the label becomes "dom_3".
				int seq = 2;
				String label = defaultLabel + "_" + seq;
				ExtendedLink extendedLink = ref.arc().getOwnerExtended();
				
				while(hasLocator(extendedLink,  label)) {
					label = defaultLabel + "_" + (++seq);
				}
				
				Loc memberLoc = extendedLink.createLoc(null, label);
				extendedLink.appendChild(memberLoc);
				memberLoc.setTarget(memberConcept);
				
				Arc newArc = extendedLink.createArc(QNameConstants.definitionArc, "http://xbrl.org/int/dim/arcrole/dimension-default", "2.0");
				extendedLink.appendChild(newArc);
				newArc.setFrom(ref.fromLabel());
				newArc.setTo(label);
				
				if(extendedLink.addRelationship(newArc, ref.fromPoint(), memberLoc)!=null){
					this.pendingRelationshipSets.add(calc);
					this._hasBugFixed = true;
					return true;
				}
										
			}
		}
		return false;
	}

	/**
	 * Does a linear scan of the link's direct children, matching loc elements by exact xlink
	 * label.
	 */
	private boolean hasLocator(ExtendedLink extendedLink, String name) {
		XdmNode node = extendedLink.getFirstChild();
		while(node!=null) {
			if(node.getNodeNature() == 2 && (node instanceof Loc)) {
				if(((Loc)node).getLabel().equals(name)) {
					return true;
				}
			}
			node = node.getNextSibling();
		}
		return false;
	}
	
	/**
	 * For each writable entry schema, every roleType gets cleanup of its definition prefix and of
	 * definition elements from other namespaces. It then gets rule-based rewriting of its
	 * definition text, and roleTypes sharing an id across the DTS are merged. An exception
	 * anywhere stops this work, is logged, and does not prevent createMissingRoleTypes from
	 * running.
	 */
	private void fixRoleTypes() {
		try {
			XbrlSchema[] schemas = this.getEntrySchema();
			for(XbrlSchema schema: schemas) {
				if(schema==null||schema.isReadOnly()) {
					continue;
				}
				
				for(Iterator<RoleType> it =schema.getRoleTypes().iterator(); it.hasNext();) {
					RoleType role =it.next();
					
					Definition definition = role.getDefinition();
					if(definition!=null) {
						String definitionMessage = definition.getInnerText();
						// For example, "[RT_100000] X" becomes "[100000] X".
						if(definitionMessage.startsWith("[RT_")) {
							definition.setInnerText(definitionMessage.replace("[RT_", "["));
						}
					}
					
					
					XdmNode child = role.getFirstChild();
					XdmNode next = null;
					while(child!=null) {
						next = child.getNextSibling();
						if(child instanceof XdmElement) {
							XdmElement e1 = (XdmElement)child;
							// Only definition elements outside the linkbase namespace are removed;
							// link:definition stays.
							if(!"http://www.xbrl.org/2003/linkbase".equals(e1.getNamespaceURI()) && "definition".equals(e1.getLocalName())) {
								role.removeChild(child);
							}
						}			
						child = next;
					}
					
					String roleUri = role.getRoleURI();
					int tok = roleUri.lastIndexOf('/');
					if(tok == -1) {
						continue;
					}
					// id2 keeps the whole last segment for the rebuilt text, while id is cut to
					// six characters. A segment of "123456a" gives id "123456" and id2 "123456a".
					// Segments shorter than six characters are skipped.
					String id = roleUri.substring(tok+1);
					String id2 = id;
					if(id.length()>6) {
						id = id.substring(0, 6);
					}
					if(id.length()!=6) {
						continue;
					}
					
					char lastChar = id.charAt(5);
					// The sixth character selects a rule: '1' to '4' map to indexes 0 to 3, so '3'
					// gives index 2. Any other character skips the role.
					int index = lastChar-'1';
					if(index<0 || index>3) {
						continue;
					}
					
					Definition definition2 = role.getDefinition();
					CasProcessor.RoleTypeRule rule = CasProcessor.rules[index];
					if(rule==null) {
						continue;
					}
					
					String excpectedMark = rule.markText; 
					// A missing definition is created and placed as the first child of the
					// roleType.
					if(definition2 == null) {
						definition2 = role.createDefinition();
						XdmNode fisrtChild = role.getFirstChild();
						if(fisrtChild==null) {
							role.appendChild(definition2);
						}else {
							role.insertBefore(definition2, fisrtChild);
						}						
					}
					
					String text = definition2.getInnerText();
					String newText = null;
					// Text that already contains the rule's markText2 is left unchanged. Every
					// other case rebuilds the text as the bracket part, then the mark, then " - ",
					// then the remainder.
					if(!(text.contains(rule.markText2))) {
						int charIndex = text.indexOf("]");
						int charIndex2 = text.indexOf(excpectedMark);
						// With no ']', the bracket is built from id2. The remainder is either the
						// text after an existing mark or the whole trimmed text. When that is
						// empty, it falls back to the base role's definition with "mark - "
						// removed.
						if(charIndex==-1) {
							StringBuilder text2 = new StringBuilder();
							text2.append('[').append(id2).append("] ").append(excpectedMark).append(" - ");
							if(charIndex2!=-1) {
								text2.append(text.substring(charIndex2+ excpectedMark.length()).trim());
							}else{
								String text3 = text.trim();
								if(StringUtils.isEmpty(text3)){
									text3 = getRoleDefinitionText(roleUri);
									if(text3.contains(excpectedMark)) {
										text3 = text3.replace(excpectedMark + " - ", "");
									}
								}
								text2.append(text3);
							}
							
							newText = text2.toString();
							definition2.setInnerText(newText);
							fixBug("set roleType definition = " + newText);
							this._hasBugFixed = true;
						} else {
							// When the mark follows ']', anything between them is dropped. For
							// example, "[123456] foo MARK bar" becomes "[123456] MARK - bar".
							if(charIndex2 > charIndex) {
								StringBuilder text2 = new StringBuilder(text.substring(0, charIndex+1));
								text2.append(" ").append(excpectedMark).append(" - ");		
								text2.append(text.substring(charIndex2+ excpectedMark.length()).trim());
								newText = text2.toString();
								definition2.setInnerText(newText);									
								fixBug("set roleType definition = " + text2.toString());
								this._hasBugFixed = true;									
							} 
							else {
								StringBuilder text2 = new StringBuilder(text.substring(0, charIndex+1));
								text2.append(" ").append(excpectedMark).append(" - ");
								if(text.length() > charIndex+1) {
									String text3 = text.substring(charIndex+1).trim();
									for(int i=0; i<4; i++) {
										CasProcessor.RoleTypeRule rule1 = CasProcessor.rules[i];
										if(text3.startsWith(rule1.markText2)) {
											text3 = text3.substring(rule1.markText2.length());
										}
									}
									text2.append(text3);
								}
								
								newText = text2.toString();
								definition2.setInnerText(newText);									
								fixBug("set roleType definition = " + text2.toString());
								this._hasBugFixed = true;									
							}
						}
					}
				}//end for role types
				
				// A copy of the URI list is taken because removeRoleType changes the schema's role
				// types during the loop.
				List<String> roleUris = new ArrayList<String>(schema.getRoleTypes().getRoleURIs());
				for(String roleUri: roleUris) {
					RoleType[] roleTypes = this.dts.getRoleTypes().get(roleUri);
					if(roleTypes.length<=1) {
						continue;
					}
					// Compares each pair of roleTypes for the same URI. When ids match, the later
					// roleType's usedOns that the earlier one lacks are appended to the earlier
					// one, and the later one is removed from the schema. Its array slot is then
					// nulled so it is not compared again.
					for(int i=0; i<roleTypes.length-1; i++) {
						RoleType roleType1 = roleTypes[i];
						if(roleType1 == null) {
							continue;
						}
						for(int j=i+1; j<roleTypes.length; j++) {
							RoleType roleType2 = roleTypes[j];
							if(roleType2 == null) { 
								continue;
							}
							if(roleType1.getId().equals(roleType2.getId())) {
								List<UsedOn> usedOns = roleType2.getUsedOns();
								for(UsedOn usedOn2: usedOns) {
									try {
										if(!roleType1.canUsedOn(usedOn2.getQName())) {
											roleType1.appendChild(usedOn2);
										}
									} catch (EvaluationException e) {
										e.printStackTrace();
									}
									
								}
								schema.removeRoleType(roleType2);
								fixBug("remove roleType = " + roleType2.getRoleURI());
								this._hasBugFixed = true;
								roleTypes[j] = null;
							}
						}
					}
				}
			}									
		} catch (Exception e2) {
			LogWatch.error("bugFix: roleType " + e2.getMessage());
		} 
		
		createMissingRoleTypes();
	}

	/**
	 * Drops one trailing lowercase letter from the URI, looks up the base roleType, and returns
	 * its first definition text after the first ']', trimmed. It returns "" when no base exists.
	 * For example, a URI ending /123456b with the base text "[123456] Title" gives "Title".
	 */
	private String getRoleDefinitionText(String roleUri) {
		char lastChar = roleUri.charAt(roleUri.length()-1);
		if(lastChar>='a' && lastChar<='z') {
			roleUri = roleUri.substring(0, roleUri.length()-1);
		}
		RoleType[] baseRoles = this.dts.getRoleTypes().get(roleUri);
		if(baseRoles!=null &&  baseRoles.length!=0) {
			String text = baseRoles[0].getDefinitionText();
			int toks = text.indexOf("]");
			if(toks>-1) {
				text = text.substring(toks+1).trim();
			}
			return text;
		}		
		return "";
	}

}
