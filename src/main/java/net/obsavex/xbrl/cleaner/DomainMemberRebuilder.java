/*
 * Rebuilds domain-member definition arcs beneath the primary-item roots of one relationship set,
 * and only when at least one root has no direct hypercube or dimension child. cleanRelationshipSet
 * gathers definition sets whose role URIs nearly match, then builds a RoleContext that carries
 * caches, candidate sets and the target linkbase across all roots. For each concept root,
 * processRoleContext makes sure a role type and roleRef exist, then walks the root's children
 * through addDomainMembers. addDomainMembers writes arcs through per-link ExtendedLinkSummary
 * objects and registers each touched set with the Cleaner. The changed flag and the targets
 * scratch set are instance state reused between calls.
 */
package net.obsavex.xbrl.cleaner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/*
 * 根据Primary Item重新创建domain-member关系。
 * */
class DomainMemberRebuilder {
	/**
	 * Reset at the start of each cleanRelationshipSet call and set to true once addDomainMembers
	 * reports at least one added arc.
	 */
	private boolean changed;
	private TaxonomySet taxonomySet;
	/**
	 * Captured once in the constructor; findMatchingRoleSets and findLinkbase both scan this
	 * collection.
	 */
	private Collection<RelationshipSet> definitionRelationshipSets;
	private Cleaner cleaner;

	DomainMemberRebuilder(TaxonomySet taxonomySet, Cleaner cleaner) {
		this.taxonomySet = taxonomySet;
		this.cleaner = cleaner;
		definitionRelationshipSets = taxonomySet.getDefinitionRelationships();
	}

	/**
	 * 检查是否存在没有Hypercube或Dimension子元素的根元素。
	 * 
	 * @param roleSet 输入的RelationshipSet
	 * @param rootNodes 根元素（一般为primaryItem）
	 * @param candidateSets 候选的独立RelationshipSet
	 * @return 存在这样的根元素时返回true
	 */
	private boolean hasTargetWithoutDimension(RelationshipSet roleSet,
			List<Object> rootNodes, List<RelationshipSet> candidateSets) {
		// Only direct children are checked: a root with no children, or with only ordinary
		// children, makes this return true at once. With no roots at all it returns false.
		for (Object currentRoot : rootNodes) {
			boolean hasDimension = false;
			List<Relationship> rels = roleSet.getChildren(currentRoot);
			for (Relationship rel : rels) {
				XbrlConcept target = rel.toConcept();
				if (target != null
						&& (target.isHypercube() || target.isDimension())) {
					hasDimension = true;
					break;
				}
			}
			if (!hasDimension)
				return true;
		}
		return false;
	}

	private RelationshipSet findRelationshipSetFor(Object currentRoot,
			RoleContext rc) {
		// First tries the per-context cache, then any hypercube reachable from the concept, then a
		// hypercube reachable from each of its parents. The set chosen is the first candidate
		// containing that hypercube.
		RelationshipSet rset = rc.setByConcept.get(currentRoot);
		if (rset != null)
			return rset;
		XbrlConcept hyperCube = findHypercubeConcept(currentRoot, rc);
		if (hyperCube != null) {
			for (RelationshipSet rs : rc.candidateSets) {
				if (rs.contains(hyperCube)) {
					rc.setByConcept.put(currentRoot, rs);
					return rs;
				}
			}
		}
		//向上搜索
		Collection<Relationship> prels = rc.roleSet.getParents(currentRoot);
		for (Relationship rel : prels) {
			hyperCube = findHypercubeConcept(rel.fromTarget(), rc);
			if (hyperCube != null) {
				for (RelationshipSet rs : rc.candidateSets) {
					if (rs.contains(hyperCube)) {
						// The cache entry is keyed by the parent, not by currentRoot, so a later
						// lookup for the same child repeats this search.
						rc.setByConcept.put(rel.fromTarget(), rs);
						return rs;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 寻找从元素首达的Hypercube元素.
	 * @param cur 当前元素
	 * @param rc Role上下文。
	 * @return 找到的Hypercube元素，没有时返回null
	 */
	private XbrlConcept findHypercubeConcept(Object cur, RoleContext rc) {
		return findHypercubeConcept(cur, rc, new HashSet<Object>());
	}

	private XbrlConcept findHypercubeConcept(Object cur, RoleContext rc,
			Set<Object> seen) {
		// The seen set ends the walk on cycles; the search is depth-first in child order and
		// returns the first hypercube met.
		if (!seen.add(cur))
			return null;
		List<Relationship> rels = rc.roleSet.getChildren(cur);
		for (Relationship rel : rels) {
			XbrlConcept target = rel.toConcept();
			if (target != null && target.isHypercube()) {
				return target;
			}
			XbrlConcept c = findHypercubeConcept(rel.toTarget(), rc, seen);
			if (c != null)
				return c;
		}
		return null;
	}

	/**
	 * A direct hypercube or dimension child makes the result false, even if a concrete child came
	 * earlier. Abstract children are searched only until some fact child is found. Example: root
	 * -> abstract A -> concrete B gives true.
	 */
	private boolean hasReportableChildren(RelationshipSet roleSet, Object root) {
		List<Relationship> rels = roleSet.getChildren(root);
		boolean hasFactChild = false;
		boolean hasDimension = false;
		for (Relationship rel : rels) {
			XbrlConcept target = rel.toConcept();
			if (target == null)
				continue;
			if (target.isHypercube() || target.isDimension()) {
				hasDimension = true;
				break;
			}
			if (!target.isAbstract()) {
				hasFactChild = true;
			} else if (!hasFactChild)// 已找到事实子元素时不再递归检查抽象元素
			{
				if (target.isAbstract()
						&& hasReportableChildren(roleSet, target)) {
					hasFactChild = true;
				}
			}
		}
		return !hasDimension && hasFactChild;
	}

	/**
	 * Scratch set that is cleared before each matched set is scanned in cleanRelationshipSet.
	 */
	private Set<Object> targets = new HashSet<Object>();

	private void collectHypercubes(RelationshipSet roleSet, RoleContext rc,
			List<Object> roots) {
		// Holds every relationship already followed, not only the current path; it is cleared per
		// root so each root's tree is walked once.
		Set<Relationship> relStack = new HashSet<Relationship>();
		for (Object root : roots) {
			relStack.clear();
			if (root instanceof XbrlConcept) {
				XbrlConcept currentRoot = (XbrlConcept) root;
				if (currentRoot.isHypercube()) {
					if (!rc.hypercubes.contains(currentRoot))
						rc.hypercubes.add(currentRoot);
				}
			}
			// Only parent-child arcs are followed here; other arcroles in the set are ignored when
			// collecting hypercubes.
			Collection<Relationship> rels = roleSet.getChildren(root,
					"http://www.xbrl.org/2003/arcrole/parent-child");
			for (Relationship rel : rels) {
				relStack.add(rel);
				collectHypercubesFrom(roleSet, rc, rel.toTarget(), relStack);
			}
		}
	}

	private void collectHypercubesFrom(RelationshipSet roleSet, RoleContext rc,
			Object currentRoot, Set<Relationship> relStack) {
		if (currentRoot instanceof XbrlConcept) {
			XbrlConcept t = (XbrlConcept) currentRoot;
			if (t.isHypercube()) {
				if (!rc.hypercubes.contains(t))
					rc.hypercubes.add(t);
			}
		}
		Collection<Relationship> rels = roleSet.getChildren(currentRoot,
				"http://www.xbrl.org/2003/arcrole/parent-child");
		for (Relationship rel : rels) {
			if (relStack.contains(rel)) {
				continue;
			}
			relStack.add(rel);
			collectHypercubesFrom(roleSet, rc, rel.toTarget(), relStack);
		}
	}

	/**
	 * 根据Role清理domain-member关系网.
	 */
	public boolean cleanRelationshipSet(RelationshipSet rset) {
		changed = false;
		String roleURI = rset.getRoleURI();
		List<Object> rootNodes = rset.getRootNodes();
		/*
		 * 寻找Primary item 树是否包含没有在相应的rs中找到的 domain-member 节点 ，如果不存在这样的节点则无需进行重建.
		 */
		List<RelationshipSet> matchedRoleSets = findMatchingRoleSets(roleURI);
		if (!hasTargetWithoutDimension(rset, rootNodes, matchedRoleSets)) {
			return false;
		}
		// candidateSets is the same list object as matchedRoleSets, so later registrations and
		// created links append to it.
		RoleContext rc = new RoleContext(rset);
		rc.candidateSets = matchedRoleSets;
		rc.roleSet = rset;
		// Definition set with exactly this role; it may be null, in which case addDomainMembers
		// can create a new definition link.
		rc.defaultSet = taxonomySet.getRelationshipSet(QNameConstants.definitionLink,
				roleURI);
		collectHypercubes(rset, rc, rootNodes);
		// 取第一个不含Hypercube和Dimension的关系集合
		RelationshipSet fallbackSet = null;
		// Picks the first matched set whose targets include no hypercube or dimension; if every
		// set has one, resultSet stays null.
		for (RelationshipSet rs : matchedRoleSets) {
			targets.clear();
			rs.getAllTargets(targets);
			boolean hasBad = false;
			for (Object t : targets) {
				if (t instanceof XbrlConcept) {
					XbrlConcept c = (XbrlConcept) t;
					if (c.isHypercube() || c.isDimension()) {
						hasBad = true;
						break;
					}
				}
			}
			if (!hasBad) {
				fallbackSet = rs;
				break;
			}
		}
		rc.resultSet = fallbackSet;
		// One context serves all roots, so visited relationships, cached sets and summaries carry
		// over from one root to the next.
		for (Object r : rootNodes) {
			if (r instanceof XbrlConcept) {
				rc.currentRoot = (XbrlConcept) r;
				processRoleContext(rc);
			}
		}
		return changed;
	}

	/**
	 * Registering also adds the set to the candidates once, which lets later
	 * findRelationshipSetFor calls match its hypercubes.
	 */
	private void registerRelationshipSet(RelationshipSet rset, RoleContext rc) {
		if (rset != null) {
			cleaner.addRelationshipSet(rset);
			if (!rc.candidateSets.contains(rset))
				rc.candidateSets.add(rset);
		}
	}

	/**
	 * 添加domain members.
	 * @param rc Role上下文
	 * @param rel 源关系
	 * @param roleSet 源关系所在的RelationshipSet
	 * @param journal 已处理的关系
	 * @return 添加的关系数量。
	 */
	private int addDomainMembers(RoleContext rc, Relationship rel,
			RelationshipSet roleSet, Set<Relationship> journal) {
		// The target set comes from a reachable hypercube, else defaultSet, else a newly created
		// definition link. The journal is rc.visited, so a source relationship already rebuilt is
		// skipped and returns 0.
		if (rel == null)
			return 0;
		if (journal.contains(rel)) {// 防止循环
			return 0;
		}
		XbrlConcept parent = rel.fromConcept();
		XbrlConcept child = rel.toConcept();
		if (parent == null || child == null)
			return 0;
		ExtendedLinkSummary summary = null;
		RelationshipSet rs = findRelationshipSetFor(child, rc);
		if (rs == null) {
			rs = rc.defaultSet;
			if (rs == null) {
				summary = createLinkSummary(rc);
				rs = summary.getRelationshipSet();
			}
		}
		if (rs == null)
			return 0;
		if (summary == null)
			summary = rc.getSummaryFor(rs);
		if (summary == null)
			return 0;
		// An existing domain-member arc between the same pair means nothing is added and no
		// children are visited.
		if (summary.containsRelationship(parent, child,
				"http://xbrl.org/int/dim/arcrole/domain-member"))
			return 0;
		int count = 0;
		// An abstract child with nothing reportable beneath it gets an arc only when the target
		// set already contains it, and its children are not walked.
		if (child.isAbstract() && !hasReportableChildren(roleSet, child)) {
			if (!rs.contains(child))
				return 0;
			// The order is copied from the source arc as plain decimal text, so rebuilt arcs keep
			// the sibling order of the source tree.
			String order = rel.arc().getOrder().toPlainString();
			Relationship newRel = summary.addRelationship(parent, child,
					QNameConstants.definitionArc, "http://xbrl.org/int/dim/arcrole/domain-member", order);
			if (newRel != null) {
				count++;
				journal.add(rel);
				registerRelationshipSet(rs, rc);
			}
			return count;
		}
		String order = rel.arc().getOrder().toPlainString();
		Relationship newRel = summary.addRelationship(parent, child,
				QNameConstants.definitionArc, "http://xbrl.org/int/dim/arcrole/domain-member", order);
		// The set is registered before it is known whether an arc was added.
		registerRelationshipSet(rs, rc);
		if (newRel == null)
			return count;
		count++;
		journal.add(rel);
		// When the child's subtree is not reportable, only direct children already present in the
		// target set are linked, one level deep. Otherwise each child is handled recursively.
		if (!hasReportableChildren(roleSet, child)) {// 仅将事实指标加入Domain-Member关系
			List<Relationship> rels = roleSet.getChildren(child);
			for (Relationship crel : rels) {
				XbrlConcept t = crel.toConcept();
				if (t != null && rs.contains(t)) {
					order = crel.arc().getOrder().toPlainString();
					newRel = summary.addRelationship(child, t,
							QNameConstants.definitionArc,
							"http://xbrl.org/int/dim/arcrole/domain-member", order);
					if (newRel != null) {
						registerRelationshipSet(rs, rc);
						count++;
						journal.add(crel);
					}
				}
			}
		} else {
			List<Relationship> rels = roleSet.getChildren(child);
			for (Relationship crel : rels) {
				count += addDomainMembers(rc, crel, roleSet, journal);
			}
		}
		return count;
	}

	/**
	 * Matches when the lengths differ by at most one and one URI is a prefix of the other.
	 * Example: "r/a" and "r/ab" match; "r/a" and "r/abc" do not, and neither do "r/a" and "r/b".
	 */
	public static final boolean roleUriMatches(String uri, String myUri) {
		int delta = Math.abs(uri.length() - myUri.length());
		if (delta > 1)
			return false;
		if (uri.equals(myUri) || uri.startsWith(myUri)
				|| myUri.startsWith(uri))
			return true;
		return false;
	}

	private List<RelationshipSet> findMatchingRoleSets(String role) {
		List<RelationshipSet> matchedRoleSets = new ArrayList<RelationshipSet>();
		for (RelationshipSet rset : this.definitionRelationshipSets) {
			String defRoleUri = rset.getRoleURI();
			if (roleUriMatches(role, defRoleUri))
				matchedRoleSets.add(rset);
		}
		return matchedRoleSets;
	}

	/**
	 * Role上下文。
	 */
	class RoleContext {
		/**
		 * The set being cleaned; its children and parents drive every lookup in this context.
		 */
		RelationshipSet roleSet;
		RelationshipSet fallbackSet;
		RelationshipSet defaultSet;
		RelationshipSet resultSet;
		XbrlConcept currentRoot;
		Linkbase linkbase;

		/**
		 * Journal of source relationships already rebuilt; addDomainMembers adds to it only after
		 * an arc is created.
		 */
		HashSet<Relationship> visited = new HashSet<Relationship>();
		/**
		 * Maps a concept to the definition set chosen for it by findRelationshipSetFor.
		 */
		Map<Object, RelationshipSet> setByConcept = new HashMap<Object, RelationshipSet>();
		List<RelationshipSet> candidateSets;
		List<XbrlConcept> hypercubes = new ArrayList<XbrlConcept>();

		@Override
		public String toString() {
			return currentRoot.toString();
		}

		RoleContext(RelationshipSet rset) {
			roleSet = rset;
		}

		/**
		 * One summary per extended link, so repeated lookups share the same summary and the arcs
		 * it records.
		 */
		private Map<ExtendedLink, ExtendedLinkSummary> summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();

		public ExtendedLinkSummary getSummary(ExtendedLink link) {
			ExtendedLinkSummary sum = summaries.get(link);
			if (sum == null) {
				sum = new ExtendedLinkSummary(link, taxonomySet);
				summaries.put(link, sum);
			}
			return sum;
		}

		/**
		 * Uses the extended link that owns the first writable relationship. If there is none, it
		 * falls back to the definition link with the set's role in the context linkbase, and
		 * otherwise returns null.
		 */
		public ExtendedLinkSummary getSummaryFor(RelationshipSet rs) {
			for (Relationship rel : rs.getRelationships()) {
				if (rel.isReadOnly())
					continue;
				ExtendedLink link = rel.arc().getOwnerExtended();
				return getSummary(link);
			}
			if (linkbase != null) {
				ExtendedLink elem = linkbase.getExtendedLink(
						QNameConstants.definitionLink, rs.getRoleURI());
				if (elem != null)
					return getSummary(elem);
			}
			return null;
		}
	}

	/**
	 * The linkbase is looked up once per context and cached on it; without one, nothing is
	 * processed for any root.
	 */
	private boolean processRoleContext(RoleContext rc) {
		RelationshipSet roleSet = rc.roleSet;
		String primaryRole = roleSet.getRoleURI();
		RelationshipSet fallbackSet = rc.fallbackSet;
		String role = fallbackSet == null ? primaryRole : fallbackSet
				.getRoleURI();
		Linkbase linkbase = rc.linkbase;
		if (linkbase == null) {
			linkbase = findLinkbase();
			if (linkbase == null)
				return false;
			rc.linkbase = linkbase;
		}
		// When no role type exists, one is derived from the primary role's type. The id gets
		// whatever the role adds to the primary URI, and the definition drops text up to the first
		// "]", e.g. "[100] Balance" becomes "Balance".
		RoleType rt = taxonomySet.getRoleTypes().getSingle(role);
		if (rt == null) {
			RoleType origRt = taxonomySet.getRoleTypes().getSingle(
					primaryRole);
			String textID = null;
			String definitionText = null;
			if (origRt != null) {
				textID = origRt.getId();
				definitionText = origRt.getDefinitionText();
				int lastIndex = definitionText.indexOf("]");
				if (lastIndex != -1) {
					definitionText = definitionText.substring(lastIndex + 1);
					definitionText = definitionText.trim();
				}
			}
			if (!StringUtils.isEmpty(textID)) {
				textID = textID + role.replace(primaryRole, "");
				rt = cleaner.createRoleType(role, textID, definitionText);
			}
		}
		// The roleRef is prepended so it sits before the linkbase's other children.
		if (rt != null && linkbase.getRoleRef(role) == null) {
			RoleRef rr = linkbase.createRoleRef(role, null);
			linkbase.prependChild(rr);
			rr.setRoleType(rt);
		}
		// Role type and roleRef work above runs even for roots that are skipped here.
		if (!hasReportableChildren(roleSet, rc.currentRoot)) {// 仅仅处理可以导致事实汇报的根节点。
			return false;
		}
		List<Relationship> rels = roleSet.getChildren(rc.currentRoot);
		for (Relationship rel : rels) {
			if (rel.toConcept() == null)
				continue;
			if (addDomainMembers(rc, rel, roleSet, rc.visited) > 0)
				changed = true;
		}
		return true;
	}

	/**
	 * Appends a new definition link carrying the source role and adds a definitionLink usedOn to
	 * its role type when missing. The new set becomes defaultSet and a candidate, so later calls
	 * reuse it. Needs rc.linkbase to be set first.
	 */
	private ExtendedLinkSummary createLinkSummary(RoleContext rc) {
		Linkbase linkbase = rc.linkbase;
		String srcRole = rc.roleSet.getRoleURI();
		ExtendedLink link = linkbase
				.createExtendedLink(QNameConstants.definitionLink);
		link.setRole(rc.roleSet.getRoleURI());
		linkbase.appendChild(link);
		RoleType rt = this.taxonomySet.getRoleTypes().getSingle(srcRole);
		if (rt != null) {
			if (!rt.canUsedOn(QNameConstants.definitionLink)) {
				rt.appendChild(rt.createUsedOn(QNameConstants.definitionLink));
			}
		}
		ExtendedLinkSummary summary = rc.getSummary(link);
		RelationshipSet dlrs = summary.getRelationshipSet();
		if (dlrs != null) {
			rc.defaultSet = dlrs;
			rc.candidateSets.add(rc.defaultSet);
		}
		return summary;
	}

	private Linkbase findLinkbase() {
		// The first writable definition relationship decides the linkbase; this path returns
		// without adding arcrole refs.
		for (RelationshipSet rset : this.definitionRelationshipSets) {
			for (Relationship rel : rset.getRelationships()) {
				if (rel.isReadOnly())
					continue;
				return rel.arc().getOwnerExtended().getOwnerLinkbase();
			}
		}
		Linkbase preferred = null;
		for (IXbrlDocument document : taxonomySet.getDocuments()) {
			if (document.isReadOnly())
				continue;
			if (document instanceof XbrlDocument) {
				XbrlDocument doc = (XbrlDocument) document;
				if (doc.getDocumentElement() instanceof Linkbase) {
					Linkbase linkbase = (Linkbase) doc.getDocumentElement();
					// Only direct element children are scanned for a definition link.
					for (XdmNode current = linkbase.getFirstChild(); current != null; current = current
							.getNextSibling()) {
						if (current.getNodeNature() == Node.ELEMENT) {// 元素节点
							if (QNameConstants.definitionLink.equals(current
									.getNodeName())) {// 找到了
								cleaner.addMissingArcroleRefs(linkbase);
								return linkbase;
							}
						}
					}
					// A writable linkbase with no definition link is kept as a fallback when its
					// name ends in definition.xml or def.xml; the last such document wins.
					String baseUri = doc.getBaseURI();
					if (baseUri.endsWith("definition.xml")
							|| baseUri.endsWith("def.xml")) {
						preferred = linkbase;
					}
				}
			}
		}
		cleaner.addMissingArcroleRefs(preferred);
		return preferred;
	}
}
