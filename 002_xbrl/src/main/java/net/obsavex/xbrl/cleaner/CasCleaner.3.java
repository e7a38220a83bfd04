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
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelLink;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LogWatch;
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
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.extensions.CommonExtensions;
import org.apache.commons.lang3.StringUtils;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;

/**
 * Cleans a loaded XBRL instance and its editable DTS documents; facts are gathered once into
 * factsByConcept and reused by every step that rewrites contextRef or unitRef.
 */
public class CasCleaner extends Cleaner {

	private HashSet<QName> conceptNames;
	private Map<QName, List<Fact>> factsByConcept;
	private Collection<RelationshipSet> presentationRelationships;
	private Collection<RelationshipSet> relationshipSets;
	private boolean processed;
	private XbrlConcept firstConcept;
	private XbrlConcept secondConcept;
	private Collection<String> processedNames = new HashSet<>();
	private TaxonomySet taxonomySet;
	private Map<ExtendedLink, String> linkRoles;

	// Key of a concept name within a relationship set
	static class ConceptSetKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		public ConceptSetKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		/**
		 * The hash is cached on first use; a computed value of 0 is simply recomputed on each
		 * call.
		 */
		@Override
		public int hashCode() {
			if (hash == 0) {
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof ConceptSetKey) {
				ConceptSetKey other = (ConceptSetKey) o;
				if (other.name.equals(name) && other.relationshipSet == relationshipSet) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	// Context wrapper comparing contexts by dimensional equality
	private static class ContextKey {
		private int hash;
		private Context context;

		public ContextKey(Context context) {
			this.context = context;
			hash = context.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			ContextKey other = o instanceof ContextKey ? (ContextKey) o : null;
			if (other == null) {
				return false;
			}
			if (other.context == context) {
				return true;
			}
			// Contexts that are different objects still match when XdtEqual holds, which is what
			// lets dimensionally identical contexts be grouped.
			return context.XdtEqual(other.context);
		}
	}

	static class StringPair {
		int hash;
		private String first;
		private String second;

		public String getSecond() {
			return second;
		}

		/**
		 * Null becomes "", so hashCode and equals work once both setters have been called;
		 * clearing the cached hash keeps it in step with the new value.
		 */
		public void setSecond(String s) {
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
			if (hash == 0) {
				hash = getFirst().hashCode() + getSecond().hashCode() * 17;
			}
			return hash;
		}

		@Override
		public boolean equals(Object oth) {
			if (oth instanceof StringPair) {
				StringPair other = (StringPair) oth;
				if (first.equals(other.first) && second.equals(other.second)) {
					return true;
				}
				return false;
			}
			return false;
		}
	}

	static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

	/**
	 * 合并重复的context：保留id最短的一个，并更新Fact的contextRef
	 */
	private void removeDuplicateContexts(List<Context> ctxList) {
		String keepId = ctxList.get(0).getId();
		for (int i = 1; i < ctxList.size(); i++) {
			String ctxId1 = ctxList.get(i).getId();
			if (ctxId1.length() < keepId.length()) {
				keepId = ctxId1;
			}
		}
		// Facts are loaded lazily and cached, so later steps see the contextRef and unitRef values
		// already rewritten here.
		if (factsByConcept == null) {
			factsByConcept = this.xbrlInstance.getAllFacts(true);
		}
		// 倒序遍历，方便删除
		for (int i = ctxList.size() - 1; i > -1; i--) {
			Context ctx = ctxList.get(i);
			String ctxId = ctx.getId();
			if (ctxId.equals(keepId)) {
				continue;
			}
			// 修复所有contextRef引用这个context的Fact
			ctx.getParent().removeChild(ctx);
			this.xbrlInstance.getOwnerDocument().setModified(true);
			for (List<Fact> facts : factsByConcept.values()) {
				int size = facts.size();
				for (int j = 0; j < size; j++) {
					Fact fact = facts.get(j);
					if (ctxId.equals(fact.getContextRef())) {
						fact.setContextRef(keepId);
					}
				}
			}
		}
	}

	/**
	 * 修复unit问题： <br>
	 * 1. 有id="" 的单位，删除<br>
	 * 2. id相同且内容相同的重复单位，删除<br>
	 * 3. 内容相同而id不同的单位，合并<br>
	 * 4. 将CNY单位的id改为U_RMB，并更新Fact的unitRef
	 */
	@SuppressWarnings("unchecked")
	private void cleanUnits() {
		if (xbrlInstance == null) {
			return;
		}
		List<Unit> units = xbrlInstance.getUnits();
		// 去掉重复的单位
		Map<String, Unit[]> unitById = new HashMap<String, Unit[]>();
		// Walking backwards lets units.remove(i) run without shifting entries not yet visited.
		for (int i = units.size() - 1; i > -1; i--) {
			Unit u1 = units.get(i);
			String id = u1.getId();
			if (StringUtils.isEmpty(id)) {
				u1.getParent().removeChild(u1);
				units.remove(i);
				_hasBugFixed = true;
				continue;
			}
			// Units sharing an id but differing in content are all kept together in the array, and
			// only an exact SEqual match is dropped.
			Unit[] found = unitById.get(id);
			if (found != null) {
				// Check duplications
				boolean dup = false;
				for (Unit u2 : found) {
					if (u2.SEqual(u1)) {
						// Drop duplicate unit
						fixBug("remove dup unit: " + id);
						u1.getParent().removeChild(u1);
						units.remove(i);
						dup = true;
						_hasBugFixed = true;
						break;
					}
				}
				if (dup) {
					continue;
				}
				// Same id but different unit
				unitById.put(id, (Unit[]) CommonExtensions.add(Unit[].class, found, u1));
			} else {
				unitById.put(id, new Unit[] { u1 });
			}
		}

		// Find and remove duplicate unit
		Map<Unit, List<Unit>> duplicateUnits = new HashMap<Unit, List<Unit>>(units.size());
		for (Unit u1 : units) {
			List<Unit> left = null;
			for (Map.Entry<Unit, List<Unit>> entry : duplicateUnits.entrySet()) {
				if (entry.getKey().SEqual(u1)) {
					left = entry.getValue();
					left.add(u1);
				}
			}
			if (left == null) {
				left = new ArrayList<Unit>(2);
				left.add(u1);
				duplicateUnits.put(u1, left);
			}
		}
		for (List<Unit> left : duplicateUnits.values()) {
			if (left.size() > 1) {
				mergeDuplicateUnits(left);
			}
		}

		// Rename the CNY unit to U_RMB
		IQName cny = IQName.create("CNY", "http://www.xbrl.org/2003/iso4217");
		for (Unit u : xbrlInstance.getUnits()) {
			if (u.getDenominatorMeasures().length != 0) {
				continue;
			}
			QName[] nums = u.getNumeratorMeasures();
			if (nums.length != 1 || !cny.equals(nums[0])) {
				continue;
			}
			if (u.getId().equals("U_RMB")) {
				continue;
			}
			// The rename happens only while no U_RMB unit exists, so at most one CNY unit takes
			// that id and any later ones keep their own.
			if (xbrlInstance.getUnit("U_RMB") == null) {
				String usid = u.getId();
				u.setId("U_RMB");
				xbrlInstance.getOwnerDocument().setModified(true);
				if (factsByConcept == null) {
					factsByConcept = this.xbrlInstance.getAllFacts(true);
				}

				// remap facts' unit reference
				for (List<Fact> facts : factsByConcept.values()) {
					int size = facts.size();
					for (int j = 0; j < size; j++) {
						Fact fact = facts.get(j);
						if (usid.equals(fact.getUnitRef())) {
							fact.setUnitRef("U_RMB");
						}
					}
				}
			}
		}
	}

	/**
	 * Same rule as for contexts: the shortest id wins, ties go to the earlier entry, and facts
	 * using any other id in the group are repointed to it.
	 */
	private void mergeDuplicateUnits(List<Unit> left) {
		String keepId = left.get(0).getId();
		for (int i = 1; i < left.size(); i++) {
			String uid1 = left.get(i).getId();
			if (uid1.length() < keepId.length()) {
				keepId = uid1;
			}
		}
		if (factsByConcept == null) {
			factsByConcept = this.xbrlInstance.getAllFacts(true);
		}
		// 倒序遍历，方便删除
		for (int i = left.size() - 1; i > -1; i--) {
			Unit u1 = left.get(i);
			String uid = u1.getId();
			if (uid.equals(keepId)) {
				continue;
			}
			// 修复所有的unitRef引用这个单位的Fact
			u1.getParent().removeChild(u1);
			this.xbrlInstance.getOwnerDocument().setModified(true);
			for (List<Fact> facts : factsByConcept.values()) {
				int size = facts.size();
				for (int j = 0; j < size; j++) {
					Fact fact = facts.get(j);
					if (uid.equals(fact.getUnitRef())) {
						fact.setUnitRef(keepId);
					}
				}
			}
		}
	}

	/**
	 * 修复Linkbase中的roleRef：删除重复的roleRef，补充缺失的roleRef和usedOn
	 * <br>
	 * 修正 RoleRef URL（#之前的部分）错误的引用
	 * 
	 */
	private void fixRoleRefs() {
		IXbrlDocument[] docs = this.dts.getDocuments();
		Map<String, RoleRef> map = new HashMap<String, RoleRef>();
		Map<String, QName> tempRoleMap = new HashMap<String, QName>();
		for (IXbrlDocument idoc : docs) {
			if (idoc.isReadOnly()) {
				continue;
			}
			if (!idoc.getContentType().contains(XbrlContentType.Linkbase)) {
				continue;
			}
			if (!(idoc instanceof XbrlDocument)) {
				continue;
			}
			XbrlDocument doc = (XbrlDocument) idoc;
			if (!(doc.getDocumentElement() instanceof Linkbase)) {
				continue;
			}

			Linkbase root = (Linkbase) doc.getDocumentElement();
			map.clear();
			tempRoleMap.clear();

			XdmNode c = root.getFirstChild();
			while (c != null) {
				if (c instanceof RoleRef) {
					RoleRef r = (RoleRef) c;
					RoleRef ref2 = map.get(r.getRoleURI());
					if (ref2 != null) {
						// Remove duplicate roleref
						r.getParent().removeChild(r);
					} else {
						map.put(r.getRoleURI(), r);
					}
				} else if (c instanceof ExtendedLink) {
					ExtendedLink link = (ExtendedLink) c;
					String roleUri = link.getRole();
					// The standard link role needs no roleRef, so it is skipped.
					if (!StringUtils.isEmpty(roleUri) && !"http://www.xbrl.org/2003/role/link".equals(roleUri)) {
						// make sure it's declared in roleRef
						RoleRef ref = map.get(roleUri);
						if (ref == null) {
							// roleRef missing: remember the role so it can be added below
							tempRoleMap.put(roleUri, link.getNodeName());
						} else {
							addUsedOn(ref.getRoleType(), link.getNodeName());
						}
					}

					if (link instanceof LabelLink) {
						// Collect non-standard label roles
						XdmNode node = link.getFirstChild();
						while (node != null) {
							if (node instanceof Label) {
								Label label = (Label) node;
								String role = label.getRole();
								// Label roles that are not standard XBRL 2.1 roles are recorded
								// with the label element name, so they get a roleRef and usedOn
								// like link roles.
								if (!Label.isXbrl21StandardRole(role)) {
									// check ref in roleType
									tempRoleMap.put(role, label.getNodeName());
								}
							}

							node = node.getNextSibling();
						}
					}
				}

				c = c.getNextSibling();
			}

			// Add missing roleRef to doc
			for (Map.Entry<String, QName> t : tempRoleMap.entrySet()) {
				String uri = t.getKey();
				// A missing roleRef is resolved first in the DTS and then in the core instance
				// schema; if neither has the role, nothing is added.
				if (map.get(uri) == null) {
					RoleType roleType = this.dts.getRoleTypes().getSingle(uri);
					if (roleType != null) {
						root.addRoleRef(roleType);
						addUsedOn(roleType, t.getValue());
						root.getOwnerDocument().setModified(true);
						continue;
					}

					XbrlSchema cs = (XbrlSchema) XbrlLoader.getCoreSchema("http://www.xbrl.org/2003/instance");
					TaxonomySet ts = (TaxonomySet) cs.getXmlSchemaSet();
					roleType = ts.getRoleTypes().getSingle(uri);
					if (roleType != null) {
						root.addRoleRef(roleType);
						addUsedOn(roleType, t.getValue());
						root.getOwnerDocument().setModified(true);
					}
					continue;
				}
				// The roleRef already exists, so only usedOn is brought up to date.
				addUsedOn(this.dts.getRoleTypes().getSingle(uri), t.getValue());
			}

			// 检查roleRef中的URL站点是否正确，并且在linkbase中也顺带更新一下
			for (Map.Entry<String, RoleRef> r : map.entrySet()) {
				String uri = r.getKey(); // roleURI
				RoleType rt = this.dts.getRoleTypes().getSingle(uri);
				if (rt != null) {
					// roleURI resolves, nothing to fix
					continue;
				}
				// When a roleURI does not resolve, the part after '#' is taken as a roleType id.
				// With "a.xsd#R1" and exactly one roleType whose id is R1, both the roleRef and
				// every extended link using "a.xsd#R1" are switched to that roleType's roleURI.
				int pos = uri.indexOf("#");
				if (pos == -1) {
					continue;
				}
				String id = uri.substring(pos + 1);
				RoleType[] rts = this.dts.getRoleTypes().getRoleTypeById(id);
				if (rts != null && rts.length == 1) {
					String roleURI = rts[0].getRoleURI();
					if (!StringUtils.equals(roleURI, uri)) {
						// RoleRef has wrong Url path. Fix it !
						r.getValue().setRoleURI(roleURI);

						// fix Extendedlink
						XdmNode c2 = root.getFirstChild();
						while (c2 != null) {
							if (c2 instanceof ExtendedLink) {
								ExtendedLink link = (ExtendedLink) c2;
								if (StringUtils.equals(link.getRole(), uri)) {
									link.setRole(roleURI);
								}
							}
							c2 = c2.getNextSibling();
						}
					}
				}
			}
		}
	}

	/**
	 * Read-only role types are left alone, and usedOn is appended only when the element is not
	 * already allowed.
	 */
	private void addUsedOn(RoleType rt, QName name) {
		if (rt == null || name == null) {
			return;
		}
		if (XbrlHelper.isReadOnly(rt)) {
			return;
		}
		if (!rt.canUsedOn(name)) {
			UsedOn usedOn = rt.createUsedOn(name);
			rt.appendChild(usedOn);
			fixBug("add usedOn: " + rt.getRoleURI() + " -/- " + usedOn.prefixedName(name));
			removeUnusedRoleType(rt);
		}
	}

	/**
	 * 去掉Linkbase中重复的以及未被arc使用的ArcroleRef
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void removeDuplicateArcroleRefs() {
		try {
			IXbrlDocument[] docs = this.dts.getDocuments();
			for (IXbrlDocument idoc : docs) {
				if (idoc.isReadOnly()) {
					continue;
				}
				if (!idoc.getContentType().contains(XbrlContentType.Linkbase)) {
					continue;
				}
				if (!(idoc instanceof XbrlDocument)) {
					continue;
				}
				XbrlDocument doc = (XbrlDocument) idoc;
				if (!(doc.getDocumentElement() instanceof Linkbase)) {
					continue;
				}

				Linkbase root = (Linkbase) doc.getDocumentElement();

				HashMap<String, ArcroleRef> map = new HashMap<String, ArcroleRef>();

				for (ArcroleRef c : root.getArcroleRefs()) {
					ArcroleRef ref1 = map.get(c.getArcroleURI());
					if (ref1 != null) {
						// Remove duplicate arcroleRef
						c.getParent().removeChild(c);
					} else {
						map.put(c.getArcroleURI(), c);
					}
				}
				// 校验逻辑，如果在extendedlink中使用了这个arcrole，就断定该引用OK

				if (map.size() == 0) {
					continue;
				}

				// 去掉已被extendedLink中的arc使用的arcrole，剩下的就是未被使用的引用
				XdmNode node = root.getFirstChild();
				boolean found = false;
				while (node != null && !found) {
					// element node
					if (node.getNodeNature() == 2) {
						if (node instanceof ExtendedLink) {
							ExtendedLink link = (ExtendedLink) node;
							for (XdmNode n2 = link.getFirstChild(); n2 != null; n2 = n2.getNextSibling()) {
								if (n2 instanceof Arc) {
									Arc arc = (Arc) n2;
									map.remove(arc.getArcrole());
									if (map.isEmpty()) {
										found = true;
										break;
									}
								}
							}
						}
					}
					node = node.getNextSibling();
				}

				if (!map.isEmpty()) {
					Collection<ArcroleRef> c = map.values();
					for (XdmNode r : c) {
						// Remove unused arcroleRef
						r.getParent().removeChild(r);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 检查presentation link relationship中， hypercube是否排在第一个
	private void fixLineItemOrder() {
		if (this.presentationRelationships == null) {
			this.presentationRelationships = this.dts.getPresentationRelationships();
		}
		Set<Object> targets = new HashSet<Object>();
		for (RelationshipSet rs : this.presentationRelationships) {
			// 查找指向hypercube的关系，如果hypercube不是第一个子节点，则调整其顺序
			targets.clear();
			rs.getAllTargets(targets);
			nextTarget: for (Object t : targets) {
				if (!(t instanceof XbrlConcept)) {
					continue;
				}
				XbrlConcept c = (XbrlConcept) t;
				if (!c.isHypercube()) {
					continue;
				}
				List<Relationship> parents = rs.getParents(c);
				for (Relationship r : parents) {
					List<Relationship> children = rs.getEffectiveChildren(r.fromTarget());
					if (children == null || children.size() <= 0) {
						continue;
					}
					// check ORDER OK
					if (children.get(0).toTarget() == c) {
						continue;
					}
					// With exactly two children the orders are swapped without checking what the
					// other child is.
					if (children.size() == 2) {
						// swap these two orders
						Arc a1 = children.get(0).arc();
						Arc a2 = children.get(1).arc();
						BigDecimal order = children.get(0).arc().getOrder();
						a1.setOrder(a2.getOrder());
						a2.setOrder(order);
						this._hasBugFixed = true;
						this.pendingRelationshipSets.add(rs);
						continue;
					} else {
						Relationship hypercple = null;
						Relationship lineItems = null;
						int posH = -1;
						int posL = -1;
						for (int i = 0; i < children.size(); i++) {
							Relationship r1 = children.get(i);
							// 寻找toLineItems
							XbrlConcept t2 = r1.toConcept();
							if (t2 == null) {
								continue nextTarget;
							}
							if (t2 == c) {
								hypercple = r1;
								posH = i;
								continue;
							}
							if (t2.isHypercube()) {
								// 有两个hypercube
								continue nextTarget;
							}
							if (t2 != null && t2.getName().endsWith("LineItems")) {
								if (lineItems != null) { // 2件以上LineItems
									continue nextTarget;
								}
								lineItems = r1;
								posL = i;
								continue;
							}
						}

						// With more children the swap needs exactly one LineItems child placed
						// before the hypercube, and no second hypercube or non-concept child;
						// otherwise this target is skipped.
						if (posL == -1 || posH == -1 || posL > posH) { // 没有找到lineItems，或者LineItems的顺序在
																		// Hypercube之后
							hypercple = null;
						}

						if (hypercple != null) {
							// swap these two orders
							Arc a1 = hypercple.arc();
							Arc a2 = lineItems.arc();
							BigDecimal order = a1.getOrder();
							a1.setOrder(a2.getOrder());
							a2.setOrder(order);
							this._hasBugFixed = true;
							this.pendingRelationshipSets.add(rs);
							continue;
						}
					}
				}
			}
		}
	}

	// 去除废弃的roleType
	private void removeRemovedRoleTypes() {
		try {
			Iterator<RoleType> iter = this.dts.getRoleTypes().iterator();
			while (iter.hasNext()) {
				RoleType rt = iter.next();
				String roleURI = rt.getRoleURI();
				String definition = rt.getDefinitionText();

				if (!definition.endsWith("//REMOVED")) {
					continue;
				}
				List<RelationshipSet> dimSets = findRoleSets(roleURI);

				boolean canBeRemoved = true;
				// 只有所有关系集都不是只读时才删除
				for (RelationshipSet rs : dimSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}

				if (!canBeRemoved) {
					continue;
				}

				// 检查三代关系
				List<RelationshipSet> tertiaryRoleSets = findTertiaryRoleSets(roleURI);
				for (RelationshipSet rs : tertiaryRoleSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}

				if (!canBeRemoved) {
					continue;
				}
				// 检查次级定义集
				List<RelationshipSet> secondaryRoleSets = findSecondaryRoleSets(roleURI);
				for (RelationshipSet rs : secondaryRoleSets) {
					if (!rs.isReadOnly()) {
						continue;
					} else {
						canBeRemoved = false;
						break;
					}
				}
				if (!canBeRemoved) {
					continue;
				}

				// 删除关联关系
				for (RelationshipSet rs : dimSets) {
					// The from-targets are copied first because purgeOrProhibitTarget changes the
					// set while the loop runs.
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

				// 删除三代关系
				for (RelationshipSet rs : tertiaryRoleSets) {
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

				// 删除次级定义关系
				for (RelationshipSet rs : secondaryRoleSets) {
					List<Object> fromTargets = new ArrayList<Object>(rs.getFromTargets());
					for (Object obj : fromTargets) {
						rs.purgeOrProhibitTarget(obj);
					}
					this.pendingRelationshipSets.add(rs);
				}

			}
		} catch (Exception e) {
			LogWatch.error("removeRoleTypeREMOVED: " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 重新生成定义关系
	@Override
	public boolean reGenerateDefinitionLink() {
		this._hasBugFixed = false;
		repairDefinitions();
		fixAxisDefaults();
		return this._hasBugFixed;
	}

	static class ConceptLink {
		ExtendedLinkSummary summary;
		RelationshipSet relationshipSet;
		RelationshipSet secondRelationshipSet;
		XbrlConcept fromConcept;
		XbrlConcept toConcept;
		Relationship firstRelationship;
		Relationship secondRelationship;

		public String toString() {
			return fromConcept + " ->" + toConcept;
		}

		/**
		 * The hash uses only toConcept's QName while equals compares from and to by identity;
		 * equal links share a toConcept, so the two stay consistent.
		 */
		public int hashCode() {
			return toConcept.getQName().hashCode();
		}

		public boolean equals(Object other) {
			if (other instanceof ConceptLink) {
				ConceptLink o = (ConceptLink) other;
				if (o.fromConcept == this.fromConcept && o.toConcept == this.toConcept) {
					return true;
				}
			}
			return false;
		}

		ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet rset) {
			this.fromConcept = from;
			this.toConcept = to;
			this.relationshipSet = rset;
		}
	}

	/**
	 * Hypercubes are looked for at the roots and then along parent-child arcs, and each parent of
	 * a hypercube is recorded once; contains is a linear search over the list.
	 */
	private void collectHypercubeLinks(RelationshipSet rs, List<ConceptLink> linkList) {
		List<Object> dimRoots = rs.getRootNodes();
		// Collect hypercube links
		Set<Relationship> viewedRel = new HashSet<Relationship>();
		for (Object obj : dimRoots) {
			// viewedRel is reset for each root and keeps a cycle of parent-child arcs from
			// recursing forever.
			viewedRel.clear();
			if (obj instanceof XbrlConcept && ((XbrlConcept) obj).isHypercube()) {
				// Check parent link, and record it
				List<Relationship> parent = rs.getParents(obj);
				for (Relationship r : parent) {
					XbrlConcept from = r.fromConcept();
					if (from == null) { // Can't handle non-concept
						continue;
					}
					ConceptLink clink = new ConceptLink(from, (XbrlConcept) obj, rs);
					clink.firstRelationship = r;
					if (!linkList.contains(clink)) {
						linkList.add(clink);
					}
				}
			}
			// Next level
			List<Relationship> subRels = rs.getChildren(obj, "http://www.xbrl.org/2003/arcrole/parent-child");

			for (Relationship r : subRels) {
				viewedRel.add(r);
				collectHypercubeLinksFrom(rs, r.toTarget(), linkList, viewedRel);
			}
		}
	}

	private void collectHypercubeLinksFrom(RelationshipSet rs, Object obj, List<ConceptLink> linkList,
			Set<Relationship> viewedRel) {
		if (obj instanceof XbrlConcept && ((XbrlConcept) obj).isHypercube()) {
			// Check parent link, and record it
			List<Relationship> parent = rs.getParents(obj);
			for (Relationship r : parent) {
				XbrlConcept from = r.fromConcept();
				if (from == null) { // Can't handle non-concept
					continue;
				}
				ConceptLink clink = new ConceptLink(from, (XbrlConcept) obj, rs);
				clink.firstRelationship = r;
				if (!linkList.contains(clink)) {
					linkList.add(clink);
				}
			}
		}

		// A relationship target can be null; there is nothing to descend into then.
		if (obj == null) {
			return;
		}
		List<Relationship> subRels = rs.getChildren(obj, "http://www.xbrl.org/2003/arcrole/parent-child");
		for (Relationship r : subRels) {
			if (viewedRel.contains(r)) {
				continue;
			}
			viewedRel.add(r);
			collectHypercubeLinksFrom(rs, r.toTarget(), linkList, viewedRel);
		}
	}

}
