/*
 * Repairs the linkbases of the DTS in `dts`. It drops duplicate or arc-less arcroleRef elements
 * and swaps arc orders so a hypercube comes before its line items in presentation. It empties
 * every relationship of roles whose definition text ends with "//REMOVED". It also builds
 * definition-link relationships (all, hypercube-dimension, dimension-domain, domain-member) that
 * copy the presentation hierarchy around each hypercube. Each repair that edits a relationship set
 * adds it to pendingRelationshipSets. addMissingDefinitions rebuilds the relationship sets before
 * reading them, after creating roles and again at the end, so later passes see current indexes.
 * ConceptLink carries state from the matching pass into the repair pass.
 */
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
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.DefinitionArc;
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
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class ShanghaiCleaner extends Cleaner {
	private HashSet<QName> pendingNames;

	private Map<QName, List<QName>> alternatives;

	private Map<QName, List<Fact>> factsByConcept;

	private Map<QName, XbrlConcept> conceptsByName;

	/**
	 * Loaded lazily by fixHypercubeOrder and replaced outright by addMissingDefinitions, which
	 * refetches the presentation and definition sets from the DTS.
	 */
	private Collection<RelationshipSet> presentationSets;
	private Collection<RelationshipSet> calculationRelationships;
	private Collection<RelationshipSet> definitionSets;

	private Collection<RelationshipSet> genericLinkSets;

	private boolean hasChanges;
	private XbrlConcept currentConcept;

	/**
	 * Map key pairing a role/link QName with a relationship set: the name is compared with equals,
	 * the set by identity.
	 */
	static class RelationshipKey {
		public RelationshipKey(QName roleAndLink, RelationshipSet rs) {
			name = roleAndLink;
			relationshipSet = rs;
		}

		private QName name;

		private RelationshipSet relationshipSet;

		private int cachedHash;

		@Override
		public int hashCode() {
			// The hash is computed once and cached; a combined hash of exactly 0 is recomputed on
			// each call but stays consistent with equals.
			if (cachedHash == 0)
				cachedHash = name.hashCode() * 31 + relationshipSet.hashCode();
			return cachedHash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof RelationshipKey) {
				RelationshipKey rk = (RelationshipKey) obj;
				if (!rk.name.equals(name))
					return false;
				// Identity comparison, so two distinct set objects with the same content give
				// different keys.
				return rk.relationshipSet == relationshipSet;
			}
			return false;
		}
	}

	/**
	 * Holds one concept, which is fixed at construction, together with empty sets for visited
	 * nodes, ancestors and children and a counter for traversal bookkeeping.
	 */
	private static class ConceptInfo {
		final XbrlConcept concept;

		Set<Object> visited = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();

		Set<XbrlConcept> ancestors = new HashSet<XbrlConcept>(), children = new HashSet<XbrlConcept>(),
				ancestors2 = new HashSet<XbrlConcept>(), children2 = new HashSet<XbrlConcept>();

		ConceptInfo(XbrlConcept concept) {
			this.concept = concept;
		}
	}

	private String currentRole;

	/**
	 * Groups two documents so their top-level extended links can be summarized together;
	 * buildSummaries dereferences both, so isIncomplete must be false first.
	 */
	class DocumentPair {
		XbrlDocument firstDocument = null;
		XbrlDocument secondDocument = null;
		Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

		public boolean isIncomplete() {
			if (firstDocument == null || secondDocument == null) {
				return true;
			}

			return false;
		}

		private void collectSummaries(XbrlDocument doc, Map<ExtendedLink, ExtendedLinkSummary> out) {
			// Only direct children of the root element are examined, so extended links nested
			// deeper get no summary.
			for (XdmNode n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof ExtendedLink) {
					ExtendedLink exl = (ExtendedLink) n;
					out.put(exl, new ExtendedLinkSummary(exl, dts));
				}
			}
		}

		public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
			// Each call replaces the previous map; summaries are keyed by the ExtendedLink node,
			// so the links of both documents coexist.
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

	static final BigDecimal TENTH = new BigDecimal("0.1");

	private void removeDuplicateArcroleRefs() {

		try {
			// Only writable documents whose content type includes Linkbase, that are XbrlDocument
			// instances and whose root element is a Linkbase are edited; all others are skipped.
			IXbrlDocument[] docs = dts.getDocuments();
			for (IXbrlDocument d : docs) {
				if (d.isReadOnly())
					continue;
				if (!d.getContentType().contains(XbrlContentType.Linkbase))
					continue;
				if (!(d instanceof XbrlDocument))
					continue;
				XbrlDocument doc = (XbrlDocument) d;
				if (!(doc.getDocumentElement() instanceof Linkbase))
					continue;

				Linkbase lb = (Linkbase) doc.getDocumentElement();
				// Keeps the first arcroleRef per URI and removes later duplicates at once. For
				// example, two refs to the same arcrole URI leave only the first in the document
				// and in the map.
				Map<String, ArcroleRef> map = new HashMap<String, ArcroleRef>();
				for (ArcroleRef ar : lb.getArcroleRefs()) {
					String uri = ar.getArcroleURI();
					if (map.get(uri) != null)
						ar.getParent().removeChild(ar);
					else
						map.put(uri, ar);
				}

				// A linkbase without arcroleRefs has nothing left to check for use.
				if (map.size() == 0)
					continue;

				// 去除已使用的
				LOOP_EXTENDED: for (XdmNode c = lb.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeNature() == 2 && (c instanceof ExtendedLink)) {
						ExtendedLink el = (ExtendedLink) c;
						for (XdmNode ec = el.getFirstChild(); ec != null; ec = ec.getNextSibling()) {
							if (ec instanceof Arc) {
								Arc arc = (Arc) ec;
								String arcrole = arc.getArcrole();
								map.remove(arcrole);
								if (map.isEmpty())
									break LOOP_EXTENDED;
							}
						}
					}
				} // extended for

				// Refs still in the map are declared but used by no arc, so they are removed. For
				// example, with refs for A and B and arcs using only A, the ref for B goes.
				if (!map.isEmpty()) {
					for (ArcroleRef ar : map.values()) {
						ar.getParent().removeChild(ar);
					}
				}

			} // for doc
		} catch (Exception ex) {
			// Any exception ends the pass over the remaining documents and is only printed.
			ex.printStackTrace();
		}
	}

	// 修复 hypercube 与 lineItems 的 order 顺序。
	private void fixHypercubeOrder() {
		if (presentationSets == null)
			presentationSets = dts.getPresentationRelationships();

		Set<Object> set = new HashSet<Object>();
		for (RelationshipSet rs : presentationSets) {
			set.clear();
			// The reused set is cleared and then filled with every node of the current
			// relationship set.
			rs.getAllTargets(set);
			LOOP_TARGETS: for (Object o : set) {
				if (!(o instanceof XbrlConcept))
					continue;

				XbrlConcept cube = (XbrlConcept) o;
				if (!cube.isHypercube())
					continue;

				// For each parent edge of the hypercube, inspects the hypercube's siblings under
				// that parent; nothing changes when the cube is already the first sibling.
				Collection<Relationship> cc = rs.getParents(cube);
				for (Relationship ship : cc) {
					Collection<Relationship> children = rs.getChildren(ship.fromTarget());

					// 只有一个不充许反序。
					if (children != null && children.size() > 0) {
						if (children.iterator().next().toTarget() != cube) {
							// With exactly two siblings and the cube not first, the order values
							// of the two arcs are exchanged. For example, orders 1 and 2 become 2
							// and 1.
							if (children.size() == 2) {
								Relationship r[] = new Relationship[2];
								int n = 0;
								for (Relationship child : children) {
									r[n++] = child;
								}

								Arc a0 = r[0].arc();
								Arc a1 = r[1].arc();
								BigDecimal od = r[0].arc().getOrder();
								a0.setOrder(a1.getOrder());
								a1.setOrder(od);

								_hasBugFixed = true;
								pendingRelationshipSets.add(rs);
							} else {
								// With more siblings, finds the cube and the single sibling whose
								// name ends in "LineItems". A null concept, a second hypercube or
								// a second LineItems sibling abandons this cube entirely and
								// leaves it untouched.
								Relationship cubeRS = null;
								Relationship lineItemRS = null;
								int cubeIndex = -1;
								int lineItemIndex = -1;
								int index = 0;
								for (Relationship child : children) {
									XbrlConcept concept = child.toConcept();
									// 有一个层次出现问题，避开这种情况。
									if (concept == null) {
										// 有问题的。
										continue LOOP_TARGETS;
									}
									if (concept == cube) {
										cubeRS = child;
										cubeIndex = index;
									} else if (concept.isHypercube()) { // 另一个 hypercube，也有问题。
										// 有问题的。
										continue LOOP_TARGETS;
									} else if (concept != null && concept.getName().endsWith("LineItems")) {
										// 有问题的。
										if (lineItemRS != null)
											continue LOOP_TARGETS;

										lineItemRS = child;
										lineItemIndex = index;
									}

									index++;
								}

								// 如果 linetem 的索引不大于维度的位置，就反序。
								if (lineItemIndex != -1 && cubeIndex != -1 && lineItemIndex <= cubeIndex) {
									Arc a0 = cubeRS.arc();
									Arc a1 = lineItemRS.arc();
									BigDecimal od = a0.getOrder();
									a0.setOrder(a1.getOrder());
									a1.setOrder(od);

									_hasBugFixed = true;
									pendingRelationshipSets.add(rs);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 如果角色说明以 //REMOVED 结尾，删除该角色的所有关系。
	 */
	private void removeRemovedRoleTypes() {
		try {
			for (Iterator<RoleType> iterator = dts.getRoleTypes().iterator(); iterator.hasNext();) {
				RoleType role = iterator.next();
				String uri = role.getRoleURI();
				// A role is emptied only if none of its presentation, definition or calculation
				// sets is read-only. Each such role is therefore either cleared in all three kinds
				// of set or left as it is.
				if (role.getDefinitionText().endsWith("//REMOVED")) {

					boolean all = true;

					List<RelationshipSet> presentationList = findPresentationSets(uri);
					for (RelationshipSet set : presentationList) {
						if (set.isReadOnly()) {
							all = false;
							break;
						}
					}

					if (!all)
						continue;

					List<RelationshipSet> definitionList = findDefinitionSets(uri);
					for (RelationshipSet set : definitionList) {
						if (set.isReadOnly()) {
							all = false;
							break;
						}
					}
					if (!all)
						continue;

					List<RelationshipSet> calculationList = findCalculationSets(uri);
					for (RelationshipSet set : calculationList) {
						if (set.isReadOnly()) {
							all = false;
							break;
						}
					}
					if (!all)
						continue;

					// 可以删除了。
					for (RelationshipSet set : presentationList) {
						// From-targets are copied first because purging changes the set being
						// iterated.
						for (Object o : new ArrayList<Object>(set.getFromTargets()))
							set.purgeRelationships(o);

						pendingRelationshipSets.add(set);
					}

					for (RelationshipSet set : definitionList) {
						for (Object o : new ArrayList<Object>(set.getFromTargets()))
							set.purgeRelationships(o);

						pendingRelationshipSets.add(set);
					}

					for (RelationshipSet set : calculationList) {
						for (Object o : new ArrayList<Object>(set.getFromTargets()))
							set.purgeRelationships(o);

						pendingRelationshipSets.add(set);
					}

				}
			}
		} catch (Exception ex) {
			// An exception is logged and stops the processing of any later roles.
			LogWatch.error("removeRoleTypeREMOVED: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Pairs a presentation edge from a parent to a hypercube (set, firstRelationship) with the
	 * matching definition relationship (otherSet, reverseRelationship). The definition fields stay
	 * null when no match exists. The summary caches the writable extended link that receives the
	 * new arcs.
	 */
	static class ConceptLink {
		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set) {
			this.fromConcept = fromConcept;
			this.toConcept = toConcept;
			this.set = set;
		}

		XbrlConcept toConcept;

		RelationshipSet set;

		/**
		 * 目标关系集
		 */
		RelationshipSet otherSet;

		XbrlConcept fromConcept;

		Relationship firstRelationship;

		/**
		 * definition 中对应的关系。
		 */
		Relationship reverseRelationship;

		ExtendedLinkSummary summary;
	}

	// 修复 hypercube 缺失的 definition 关系。
	private void addMissingDefinitions() {
		// Rebuilt first so that the sets read below reflect earlier edits.
		rebuildRelationshipSet();

		presentationSets = dts.getPresentationRelationships();
		definitionSets = dts.getDefinitionRelationships();

		boolean rsRefresh = false;

		final List<ConceptLink> list = new ArrayList<ConceptLink>();

		for (RelationshipSet presentationRS : presentationSets) {
			list.clear();

			// One ConceptLink is made per parent edge of every hypercube that has children in this
			// presentation set; edges whose parent is not a concept are skipped.
			for (Object o : presentationRS.getFromTargets()) {
				if (o instanceof XbrlConcept) {
					XbrlConcept concept = (XbrlConcept) o;
					if (!concept.isHypercube())
						continue;

					for (Relationship rs : presentationRS.getParents(concept)) {
						XbrlConcept c = rs.fromConcept();
						if (c == null)
							continue;

						ConceptLink link = new ConceptLink(c, concept, presentationRS);
						link.firstRelationship = rs;
						list.add(link);
					} // for
				} // if XbrlConcept
			} // for FromTargets

			if (list.size() == 0)
				continue;

			// 表示报表的角色。
			String role = presentationRS.getRoleURI();

			// Definition sets are matched to the report by the presentation role URI.
			List<RelationshipSet> definitionList = findDefinitionSets(role);
			for (ConceptLink link : list) {
				XbrlConcept cube = link.toConcept;

				// The first definition relationship with the same parent concept into the cube is
				// taken; if none exists, otherSet stays null.
				LOOP_DEFINITION: for (RelationshipSet definitionRS : definitionList) {
					Collection<Relationship> parents = definitionRS.getParents(cube);
					for (Relationship rs : parents) {
						if (rs.fromConcept() != link.fromConcept)
							continue;

						link.otherSet = definitionRS;
						link.reverseRelationship = rs;
						break LOOP_DEFINITION;
					} // for parent of target
				} // for definitionRS
			}

			for (ConceptLink link : list) {
				// An unmatched link gets a new definition role; a matched one gets its missing
				// dimensions and members copied into the existing definition set.
				if (link.otherSet == null) {
					// 创建角色。
					reportBug(link + " @" + role + " missing definition.");
					// 第二个参数 definitionRS 可能会在此过程中增加。
					if (createDefinitionRole(link, definitionList)) {
						rsRefresh = true;
						_hasBugFixed = true;
						fixBug("create definitionLink for " + link + " @" + role, true);
					}
				} else {
					if (syncHypercubeRelationships(link))
						rsRefresh = true;
				}
			} // for concept link

		} // for presentation set

		if (rsRefresh) {
			// 有新增的角色被创建或删除冗余的关系，想重新分析一遍。
			definitionSets = dts.getDefinitionRelationships();
			rebuildRelationshipSet();
		}
		// 删除重复的 domain-member 关系。
		definitionSets = dts.getDefinitionRelationships();
		// Walks each parent's children from last to first, so among optional domain-member
		// children with the same target the one latest in the list survives. For example, [A, B,
		// A] keeps A at index 2 and purges A at index 0.
		HashSet<Object> set = new HashSet<Object>();
		for (RelationshipSet rs : definitionSets) {
			for (Object p : rs.getFromTargets()) {
				List<Relationship> children = rs.getChildren(p);
				if (children.size() <= 1)
					continue;

				set.clear();
				for (int i = children.size() - 1; i > -1; i--) {
					Relationship child = children.get(i);
					if (!child.isOptional())
						continue;
					// 只处理 domain-member 关系，其他不处理。
					if (!"http://xbrl.org/int/dim/arcrole/domain-member".equals(child.arcrole()))
						continue;

					Object c = child.toTarget();

					if (set.contains(c)) {
						// 有重复的。
						child.purge(null);
						pendingRelationshipSets.add(rs);
					} else
						set.add(c);
				}
			}
		}

		// Final rebuild so the duplicate purges are reflected in the indexes.
		rebuildRelationshipSet();
	}

	private boolean syncHypercubeRelationships(ConceptLink link) {
		// Requires the presentation edge into the cube; a null link or edge reports no change.
		if (link == null || link.firstRelationship == null)
			return false;

		boolean modified = false;
		// 目标关系集
		RelationshipSet otherSet = link.otherSet;
		ExtendedLinkSummary summary = null;
		// Each dimension under the cube in presentation is added as hypercube-dimension if the
		// definition set lacks it. Otherwise its domain chain is completed recursively.
		for (Relationship rs : link.set.getChildren(link.toConcept)) {
			XbrlConcept toConcept = rs.toConcept();
			if (toConcept == null || !toConcept.isDimension())
				continue;

			if (!otherSet.contains(toConcept)) {
				// The writable summary is created at most once and stored in link.summary, so
				// addDomainMemberRelationships appends to the same extended link.
				if (summary == null) {
					summary = getOrCreateSummary(link.reverseRelationship);
					link.summary = summary;
				}

				if (summary != null && addHypercubeDimension(summary, rs, link.set)) {
					modified = true;
					pendingRelationshipSets.add(link.otherSet);
				}

				continue;
			}

			if (addDomainMemberRelationships(link, toConcept, 0)) {
				modified = true;
				pendingRelationshipSets.add(link.otherSet);
			}
		}

		// Siblings of the cube under the same parent, other than dimensions and hypercubes, become
		// domain-member trees through addDomainMember.
		for (Relationship rs : link.set.getChildren(link.fromConcept)) {
			if (rs == link.firstRelationship)
				continue;

			XbrlConcept toConcept = rs.toConcept();
			if (toConcept == null || toConcept.isDimension() || toConcept.isHypercube())
				continue;

			if (summary == null) {
				summary = getOrCreateSummary(link.reverseRelationship);
				link.summary = summary;
			}

			if (addDomainMember(summary, rs, link.set, new HashSet<Relationship>()) > 0)
				modified = true;
		}

		return modified;
	}

	private boolean addDomainMemberRelationships(ConceptLink link, XbrlConcept parent, int level) {
		// The depth cap stops recursion on cyclic presentation trees: levels 0 to 50 are
		// processed, and level 51 returns false.
		if (parent == null || level > 50)
			return false;

		boolean modified = false;
		for (Relationship rs : link.set.getChildren(parent)) {
			XbrlConcept child = rs.toConcept();
			if (child == null || child.isHypercube() || child.isDimension())
				continue;

			// 维度成员：http://xbrl.org/int/dim/arcrole/dimension-domain
			// 成员与成员：http://xbrl.org/int/dim/arcrole/domain-member
			String arcrole;
			// Children directly under a dimension get dimension-domain; deeper ones get
			// domain-member. For example, Dim→Dom uses dimension-domain and Dom→Member uses
			// domain-member.
			if (parent.isDimension())
				arcrole = "http://xbrl.org/int/dim/arcrole/dimension-domain";
			else
				arcrole = "http://xbrl.org/int/dim/arcrole/domain-member";

			// A missing arc is created with the presentation arc's order and its document is
			// marked modified. The recursion below still runs when the arc already existed, so
			// deeper gaps are filled.
			if (!link.otherSet.containRelationship(parent, child, arcrole)) {
				if (link.summary == null)
					link.summary = getOrCreateSummary(link.reverseRelationship);

				if (link.summary != null) {
					Relationship r = link.summary.addRelationship(parent, child, QNameConstants.definitionArc, arcrole);
					if (r != null) {
						fixBug("create relationship: " + r);
						r.arc().getOwnerDocument().setModified(true);
						r.arc().setOrder(rs.arc().getOrder());
						modified = true;
					}
				}
			}

			// recursive
			if (addDomainMemberRelationships(link, child, level + 1))
				modified = true;
		}

		return modified;
	}

	private ExtendedLinkSummary getOrCreateSummary(Relationship rs) {
		// Prefers the relationship's own extended link if writable, then the link of any writable
		// relationship among its equivalents. Failing both, it creates a definitionLink with the
		// same role in findDefinitionLinkbase, or returns null when there is no such linkbase.
		if (!rs.isReadOnly()) { // 至少一个不是只读
			return new ExtendedLinkSummary(rs.arc().getOwnerExtended(), dts);
		}

		if (!rs.isSingle()) {
			for (Relationship r : rs.toArray()) {
				if (!r.isReadOnly()) {
					return new ExtendedLinkSummary(r.arc().getOwnerExtended(), dts);
				}
			}
		}

		// 创建新的 definitionLink
		Linkbase linkbase = findDefinitionLinkbase();
		if (linkbase == null)
			return null;

		ExtendedLink exl = linkbase.createExtendedLink(QNameConstants.definitionLink);
		exl.setRole(rs.getOwnerExtended().getRole());

		linkbase.appendChild(exl);

		return new ExtendedLinkSummary(exl, dts);
	}

	private boolean createDefinitionRole(ConceptLink conceptLink, List<RelationshipSet> definitionSets) {
		XbrlConcept toConcept = conceptLink.toConcept;
		RelationshipSet set = conceptLink.set;

		// 确认是否有非 dimension 领域。
		boolean hasDomainMember = false;
		// A role is created only if the cube has at least one sibling under some presentation
		// parent that is a non-dimension concept; otherwise nothing is built.
		Collection<Relationship> parents = set.getParents(toConcept);
		for (Relationship p : parents) {
			Collection<Relationship> children = set.getChildren(p.fromTarget());

			for (Relationship child : children) {

				if (child == p)
					continue;

				if (child.toConcept() == null)
					continue;

				if (child.toConcept().isDimension())
					continue;

				hasDomainMember = true;
				break;
			} // for child

			if (hasDomainMember)
				break;
		}

		if (!hasDomainMember)
			return false;

		// 范本角色。
		String roleName = set.getRoleURI();
		// Picks a role URI no definition set uses. The presentation role is tried first, then a
		// letter is appended, since incrementing the backtick gives 'a'. For example, if R is
		// taken the result is "Ra", and if that is taken too, "Rb".
		String newRoleName = roleName;
		char n = '`';
		for (;;) {
			boolean contain = false;
			for (RelationshipSet d : definitionSets) {
				if (newRoleName.equals(d.getRoleURI())) {
					contain = true;
					break;
				}
			}

			if (!contain) {
				break;
			} else {
				newRoleName = roleName + (++n);
			}
		} // for

		// 定义链。
		Linkbase definitionLinkbase = findDefinitionLinkbase();
		if (definitionLinkbase == null)
			return false;

		// 原角色的角色类型。
		RoleType[] rt = dts.getRoleTypes().get(roleName);
		RoleType newRoleType = null;

		// roleName是原始角色，newRoleName是新角色。
		if ('`' != n) {
			if (rt != null && rt.length > 0) {
				String id = rt[0].getId();
				String text = rt[0].getDefinitionText();
				int index = text.indexOf("]");
				if (index != -1)
					text = text.substring(index + 1).trim();

				if (!StringUtils.isEmpty(id)) {
					newRoleType = createRoleType(newRoleName, id + n, text);
					RoleRef rr_new = definitionLinkbase.createRoleRef(newRoleName, null);
					definitionLinkbase.prependChild(rr_new);
					rr_new.setRoleType(newRoleType);
				}
			}
		} else {
			if (rt != null && rt.length > 0) {
				newRoleType = rt[0];
				RoleRef r = definitionLinkbase.createRoleRef(newRoleName, null);

				definitionLinkbase.prependChild(r);
				r.setRoleType(newRoleType);
			}
		}

		ExtendedLink definitionLink = definitionLinkbase.createExtendedLink(QNameConstants.definitionLink);
		definitionLink.setRole(newRoleName);
		definitionLinkbase.appendChild(definitionLink);

		RoleType singleRoleType = dts.getRoleTypes().getSingle(newRoleName);
		// Adds a usedOn entry for definitionLink when the role type does not yet allow that
		// element.
		if (singleRoleType != null && !singleRoleType.canUsedOn(QNameConstants.definitionLink))
			singleRoleType.appendChild(singleRoleType.createUsedOn(QNameConstants.definitionLink));

		ExtendedLinkSummary summary = new ExtendedLinkSummary(definitionLink, dts);

		Relationship firstRS = conceptLink.firstRelationship;

		// All 关系：http://xbrl.org/int/dim/arcrole/all
		Relationship r = summary.addRelationship(firstRS.fromConcept(), firstRS.toConcept(), QNameConstants.definitionArc,
				"http://xbrl.org/int/dim/arcrole/all");
		if (r == null)
			return false;

		DefinitionArc a = (DefinitionArc) r.arc();
		a.setOrder(firstRS.arc().getOrder());
		a.setContextElement(ContextElementType.Scenario);
		a.setClosed(true);

		// http://xbrl.org/int/dim/arcrole/domain-member 关系
		for (Relationship child : set.getChildren(firstRS.fromTarget())) {
			if (child == firstRS)
				continue;

			XbrlConcept toConcept2 = child.toConcept();
			if (toConcept2 == null || toConcept2.isDimension() || toConcept2.isHypercube())
				continue;

			addDomainMember(summary, child, set, new HashSet<Relationship>());
		}

		addDimensionRelationships(summary, toConcept, set);

		// 在本地建索引
		RelationshipSet createdRS = dts.getRelationshipSet(QNameConstants.definitionLink, newRoleName);
		if (createdRS != null) {
			pendingRelationshipSets.add(createdRS);
			definitionSets.add(createdRS);
		} else {
			LogWatch.error("create definitionRS lost: " + newRoleName);
		}
		return true;
	}

	private boolean addDimensionRelationships(ExtendedLinkSummary summary, XbrlConcept hypercube, RelationshipSet set) {
		if (hypercube == null || set == null)
			return false;

		// Each dimension child of the cube gets a hypercube-dimension arc with the presentation
		// order. The first failed add returns false and keeps the arcs already made.
		for (Relationship p : set.getChildren(hypercube)) {
			XbrlConcept dimension = p.toConcept();
			if (dimension == null || !dimension.isDimension())
				continue;

			// 起点是 Hypercube，终点是 Dimension
			Relationship r2 = summary.addRelationship(hypercube, dimension, QNameConstants.definitionArc,
					"http://xbrl.org/int/dim/arcrole/hypercube-dimension");

			if (r2 == null)
				return false;

			r2.arc().setOrder(p.arc().getOrder());

			Collection<Relationship> children = set.getChildren(dimension);
			for (Relationship cc : children) {
				addDimensionDomain(summary, cc, set, new HashSet<Relationship>());

				// A dimension with a single domain child makes that child the default, unless the
				// DTS already has a different default for the dimension.
				if (children.size() == 1) {
					// 如果只有一个成员，设为 default
					QName name = dts.getDefaultDimensionMember(dimension.getQName());

					XbrlConcept concept = cc.toConcept();
					if (concept == null)
						continue;

					if (name == null || name.equals(concept.getQName()))
						addDefaultMember(summary, cc);
				}
			}
		}

		return true;
	}

}
