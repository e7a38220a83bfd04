package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.qizx.api.QName;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CasCleaner extends Cleaner {
	private HashSet<QName> conceptNames;

	private static class RoleUriComparator implements Comparator {
		public int compareRoleURIs(RelationshipSet o1, RelationshipSet o2) {
			return o1.getRoleURI().compareTo(o2.getRoleURI());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareRoleURIs((RelationshipSet) o1, (RelationshipSet) o2);
		}
	}

	private Map<QName, XbrlConcept> conceptsByName;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> definitionSets;
	private XbrlConcept concept;
	private TaxonomySet taxonomySet;
	private Map<ConceptRoleKey, Boolean> conceptRoleResults;
	private Map<ExtendedLink, String> linkRoles;

	private static final String INT_DOMAIN_MEMBER = "http://xbrl.org/int/dim/arcrole/domain-member";
	private static final String INT_DIM_ALL = "http://xbrl.org/int/dim/arcrole/all";
	private static final String INT_HYPERCUBE_DIMENSION = "http://xbrl.org/int/dim/arcrole/hypercube-dimension";
	private static final String INT_DIM_DIMENSION_DOMAIN = "http://xbrl.org/int/dim/arcrole/dimension-domain";
	private static final String INT_DIM_DIMENSION_DEFAULT = "http://xbrl.org/int/dim/arcrole/dimension-default";

	// 概念名与关系集组成的键，哈希值延迟计算
	static class ConceptRoleKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		public ConceptRoleKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			if (hash == 0) {
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ConceptRoleKey) {
				ConceptRoleKey key = (ConceptRoleKey) obj;
				if (key.name.equals(name) && key.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	// The hash is fixed at construction from the context, so the context must not change while the
	// key is in a map; equality is identity or dimensional equality.
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			this.hash = context.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			ContextKey key = (obj instanceof ContextKey) ? (ContextKey) obj : null;
			if (key == null) {
				return false;
			}
			if (key.context == this.context) {
				return true;
			}
			return context.XdtEqual(key.context);
		}
	}

	static class ConceptLink {
		@Override
		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		/**
		 * The hash uses only the target concept's name, while equality needs the same from and to
		 * objects; links sharing a target fall in the same bucket.
		 */
		@Override
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ConceptLink) {
				ConceptLink link = (ConceptLink) obj;
				if (link.fromConcept == this.fromConcept && link.toConcept == this.toConcept) {
					return true;
				}
				return false;
			}
			return false;
		}

		XbrlConcept fromConcept;
		XbrlConcept toConcept;
		RelationshipSet relationshipSet;
		RelationshipSet secondRelationshipSet;
		Relationship firstRelationship;
		Relationship secondRelationship;
		ExtendedLinkSummary summary;

		ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet set) {
			this.fromConcept = from;
			this.toConcept = to;
			this.relationshipSet = set;
		}
	}

	// Entry i is ten to the power minus i, for i from 0 to 5.
	private static final BigDecimal[] PRECISION_FACTORS = { BigDecimalConstants.valueOf("1"),
			BigDecimalConstants.valueOf("0.1"), BigDecimalConstants.valueOf("0.01"),
			BigDecimalConstants.valueOf("0.001"), BigDecimalConstants.valueOf("0.0001"),
			BigDecimalConstants.valueOf("0.00001") };

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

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
					Collection<Relationship> parents = (Collection<Relationship>) (Collection) set.getParents(master);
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
				List<Relationship> relations = (List<Relationship>) (List) set.getEffectiveChildren(from);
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
		for (Relationship r : (List<Relationship>) (List) link.relationshipSet.getEffectiveChildren(link.toConcept)) {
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
		for (Relationship r : (List<Relationship>) (List) link.relationshipSet.getEffectiveChildren(link.fromConcept)) {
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
		for (Relationship r : (List<Relationship>) (List) link.relationshipSet.getEffectiveChildren(from)) {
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
		for (Relationship group : (Collection<Relationship>) (Collection) set.getParents(master)) {
			for (Relationship member : (List<Relationship>) (List) set.getEffectiveChildren(group.fromTarget())) {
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
			for (Relationship member : (List<Relationship>) (List) set.getEffectiveChildren(masterTreeR.fromTarget())) {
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
		for (Relationship terminal : (List<Relationship>) (List) set.getEffectiveChildren(node)) {
			XbrlConcept dimension = terminal.toConcept();
			if (dimension != null && dimension.isDimension()) {
				Relationship r = summary.addRelationship(node, dimension, QNameConstants.definitionArc,
						INT_HYPERCUBE_DIMENSION);
				if (r == null) {
					return false;
				}
				r.arc().setOrder(terminal.arc().getOrder());
				Collection<Relationship> dmxs = (Collection<Relationship>) (Collection) set.getEffectiveChildren(dimension);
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
		Collection<Relationship> dmxs = (Collection<Relationship>) (Collection) set.getEffectiveChildren(dimension);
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

		for (Relationship r : (List<Relationship>) (List) set.getEffectiveChildren(domainMember)) {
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
		List<Relationship> children = (List<Relationship>) (List) link.relationshipSet.getEffectiveChildren(member);
		for (Relationship child : children) {
			count += addMemberRelations(summary, child, link, visited);
		}
		return count;
	}

	private ExtendedLink findExtendedLink(RelationshipSet rs) {
		for (Relationship r : (Collection<Relationship>) (Collection) rs.getRelationships()) {
			if (r.isReadOnly()) {
				continue;
			}
			return r.arc().getOwnerExtended();
		}
		return null;
	}
}
