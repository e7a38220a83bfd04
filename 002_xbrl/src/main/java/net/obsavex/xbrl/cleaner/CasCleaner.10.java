package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelLink;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IXdmSchemaInfo;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlChar;
import system.xml.schema.XmlTypeCode;

public class CasCleaner extends Cleaner {
	private HashSet<QName> retainedConceptNames;
	private Set<Object> markedObjects;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept currentConcept;
	private Map<ExtendedLink, String> localNames;

	// key made of a concept name and the relationship set it belongs to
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
			// The hash is computed lazily and cached. A real hash of 0 is recomputed on every
			// call, which gives the same result each time.
			if (hash == 0)
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o instanceof ConceptSetKey) {
				ConceptSetKey other = (ConceptSetKey) o;
				return other.name.equals(name)
						&& other.relationshipSet == relationshipSet;
			}
			return false;
		}
	}

	// wraps a context so that dimensionally equal contexts compare equal
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			// The hash is taken once, at construction. If the context changes afterwards, the key
			// may land in the wrong bucket.
			hash = context.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			ContextKey other = o instanceof ContextKey ? (ContextKey) o : null;
			if (other == null)
				return false;
			if (other.context == context)
				return true;
			// Contexts that are distinct objects count as equal when XdtEqual holds. This lets
			// duplicate contexts share one key.
			return context.XdtEqual(other.context);
		}
	}

	private static final BigDecimal[] decimalSteps = {
			BigDecimalConstants.valueOf("1"),
			BigDecimalConstants.valueOf("0.1"),
			BigDecimalConstants.valueOf("0.01"),
			BigDecimalConstants.valueOf("0.001"),
			BigDecimalConstants.valueOf("0.0001"),
			BigDecimalConstants.valueOf("0.00001") };

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");
	private QName qname;
	private Map<Context, ContextKey> contextKeys;
	private Map<ContextKey, List<Context>> contextsByKey;

	private Map<LookupKey, Object> lookupCache = new HashMap<LookupKey, Object>();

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
						if (attr.getNodeNature() == 3) {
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
			if (child.getNodeNature() == 2)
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

	private static final RoleURIComparator emptyCache = new RoleURIComparator();
	private CleaningState cache;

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

}
