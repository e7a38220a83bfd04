package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;

public class CasCleaner extends Cleaner
{
	private Map<QName, List<Fact>> factsByConcept;
	
	private Set<Object> visitedObjects;

	private XbrlConcept currentConcept;

	private TaxonomySet		taxonomySet;

	private Map<ExtendedLink, String> extendedLinkNames;

	static class QNameRelationshipKey
	{
		private QName		   name;
		private RelationshipSet    relationshipSet;
		private int hash;

		public QNameRelationshipKey(QName name, RelationshipSet relationshipSet)
		{
			super();

			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		/**
		 * The hash is cached lazily. A computed hash of 0 is simply recomputed on every call.
		 * Equality compares the relationship set by identity, not by equals.
		 */
		@Override
		public int hashCode()
		{
			if (this.hash == 0) {
				this.hash = this.name.hashCode() * 31
						+ this.relationshipSet.hashCode();
			}
			return this.hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) {
				return true;
			}
			if (o instanceof QNameRelationshipKey) {
				QNameRelationshipKey t = (QNameRelationshipKey) o;
				if (t.name.equals(this.name)
						&& t.relationshipSet == this.relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	static class StringPair
	{
		int hash;

		private String	first;

		private String	localName;

		/**
		 * @return the localName
		 */
		public String getLocalName()
		{
			return localName;
		}

		/**
		 * @param localName the localName to set
		 */
		public void setLocalName(String localName)
		{
			this.localName = localName != null ? localName : "";
			this.hash = 0;
		}

		/**
		 * @return the first
		 */
		public String getFirst()
		{
			return first;
		}

		/**
		 * @param first the first to set
		 */
		public void setFirst(String first)
		{
			this.first = first != null ? first : "";
			this.hash = 0;
		}

		@Override
		public int hashCode()
		{
			// setFirst and setLocalName reset the cache. Both fields are null-safe only when they
			// have been set through those setters.
			if (hash == 0) {
				hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
			}
			return hash;
		}

		@Override
		public boolean equals(Object oth)
		{
			if (oth instanceof StringPair) {
				StringPair other = (StringPair) oth;
				if (this.first.equals(other.first)
						&& this.localName.equals(other.localName)) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	static final BigDecimal TENTH = new BigDecimal("0.1");


	@SuppressWarnings("unchecked")
	private void addLabelsToConcepts(CleaningState state) {
		if (taxonomySet == null)
			return;
		
		try {
			HashSet really = new HashSet();
			for (RelationshipSet presentationRelationship : (Collection<RelationshipSet>) (Collection) this.dts.getPresentationRelationships()) {
				presentationRelationship.getAllTargets(really);
			}

			Collection<RelationshipSet> labelRelationshipSets = (Collection<RelationshipSet>) (Collection) this.dts.getLabelRelationships();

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
						List<Label> labels = (List<Label>) (List) c2.getLabels(taxonomySet);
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
		Map<ExtendedLink, ExtendedLinkSummary> summaries = state.getSummaries();

		Loc fromLoc = null;
		String fromLabel = null;
		List labelLinks = linkbase.getExtendedLinks(QNameConstants.labelLink);
		if (labelLinks == null || labelLinks.size() == 0) {
			return false;
		}

		ExtendedLink labelLink = (ExtendedLink) labelLinks.get(0);

		// find concept location in labelLinks.
		List<Relationship> xrels = (List<Relationship>) (List) labelLink.getRelationships();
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
		Label labelNode = (Label) (Object) labelLink.createResource(QNameConstants.label, toLabel, label.getRole());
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

		List<Relationship> clones = (List<Relationship>) (List) labelSet.getEffectiveChildren(labelRel.fromTarget());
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
		Label labelNode = (Label) (Object) labelLink.createResource(QNameConstants.label, toLabel, label.getRole());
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

				for (UsedOn usedOn : (Collection<UsedOn>) (Collection) roleType.getUsedOns()) {
					try {
						QName name = usedOn.getQName();
						// A usedOn is removed only when no relationship set and no extended link
						// in any editable linkbase use that element name with this role. The
						// link-name map is built at most once, on first need.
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
				Collection<UsedOn> usedOns = (Collection<UsedOn>) (Collection) roleType.getUsedOns();
				for (RelationshipSet x : (Iterable<RelationshipSet>) (Iterable) dts.getRelationshipSets(roleUri)) {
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
				for (ExtendedLink link : (List<ExtendedLink>) (List) lb.getExtendedLinks()) {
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
			if(n.getNodeNature()==6)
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
			if(n.getNodeNature()==2 && n instanceof Fact){
				firstFact = n;
				break;
			}
		}
		
		if(firstFact==null)
			return;

		for (Unit nUnit : (List<Unit>) (List) this.xbrlInstance.getUnits()) {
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
				if(n.getNodeNature() == 2 && n instanceof ExtendedLink)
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
		List<RelationshipSet> relSets = (List<RelationshipSet>) (List) this.dts.getRelationshipSets();
		for (RelationshipSet ptSet : relSets)
		{
			QName linkName = ptSet.getExtendedName();
			if(linkName.equals(QNameConstants.genericLink) || linkName.equals(QNameConstants.labelLink)){
				continue;
			}
			
			this.normalizeArcOrder(ptSet);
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
		// The order written is scale × (list index + 1). It is not offset from lastOrder. Every
		// clone of a non-single relationship gets the same value, and each touched document is
		// flagged modified so that it is saved.
		for (int i = realStart; i <= realEnd; i++) {
			Relationship r = children.get(i);
			if (r.isSingle()) {
				r.arc().setOrder(decimalScale.multiply(new BigDecimal(i + 1)));

				r.arc().getOwnerDocument().setModified(true);
			}
			else {
				for (Relationship r2 : r.toArray()) {
					r2.arc().setOrder(decimalScale.multiply(new BigDecimal(i + 1)));
					r2.arc().getOwnerDocument().setModified(true);
				}
			}
		}
	}
	
	/**
	 * The scales are tried from coarse to fine, so the chosen step is the largest one that fits.
	 * The array must stay in descending order.
	 */
	private static final BigDecimal[] decimalScales = {
			BigDecimalConstants.valueOf("1"), 
			BigDecimalConstants.valueOf("0.1"),
			BigDecimalConstants.valueOf("0.01"), 
			BigDecimalConstants.valueOf("0.001"),
			BigDecimalConstants.valueOf("0.0001"),
			BigDecimalConstants.valueOf("0.00001"),
		 };
	
	private CleanOption cleanOption;
}
