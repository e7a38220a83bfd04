package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtProcessor;
import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * CAS File Cleaner
 */
public class CasCleaner extends Cleaner {
	private HashSet<QName> qnameSet;
	private Map<QName, List<QName>> childQNames;
	private Map<QName, List<Fact>> _factsByConcept;

	private Set<Object> visitedObjects;
	private Map<ExtendedLink, String> linkRoles;

	/**
	 * 由名字和关系集合组成的键
	 *
	 */
	static class QNameRelationshipKey {
		private QName name;
		private RelationshipSet relationshipSet;
		private int hash;

		/**
		 * 构建关键字
		 * 
		 * @param name
		 *            名字
		 * @param relationshipSet
		 *            关系
		 */
		public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
			this.name = name;
			this.relationshipSet = relationshipSet;
		}

		@Override
		public int hashCode() {
			// The hash is computed on first use; a real hash of 0 is simply computed again each
			// time.
			if (hash == 0) {
				hash = name.hashCode() * 31 + relationshipSet.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object oth) {
			if (this == oth)
				return true;
			if (oth instanceof QNameRelationshipKey) {
				QNameRelationshipKey other = (QNameRelationshipKey) oth;
				if (!other.name.equals(name))
					return false;
				// The relationship set is compared by identity, not by equals.
				if (other.relationshipSet != relationshipSet)
					return false;
				return true;
			}
			return false;
		}
	}

	/**
	 * 按XDT等价比较的Context键
	 */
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
		public boolean equals(Object oth) {
			ContextKey other = (oth instanceof ContextKey) ? (ContextKey) oth : null;
			if (other == null) {
				return false;
			}

			if (other.context == context) {
				return true;
			}

			// Keys are equal when their contexts are the same object or are XDT-equal; the hash
			// comes from computeHashCode, taken when the key is built.
			return context.XdtEqual(other.context);
		}
	}

	private static class ConceptInfo {
		final XbrlConcept concept;
		Set<Object> objects = new HashSet<Object>();
		MutableInteger counter = new MutableInteger();
		Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> children = new HashSet<XbrlConcept>();
		Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
		Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();

		ConceptInfo(XbrlConcept c) {
			concept = c;
		}
	}

	/** 清理选项 */
	private CleanOption cleanOption;

	/**
	 * 由两个字符串组成的键
	 *
	 */
	static class StringPair {
		int hash;
		private String first;
		private String localName;

		/**
		 * 获取localName
		 * 
		 * @return String
		 */
		public String getLocalName() {
			return localName;
		}

		/**
		 * 设置localName
		 * 
		 * @param value
		 *            String
		 */
		public void setLocalName(String value) {
			// Null is stored as an empty string so hashCode and equals never see null once a
			// setter has run.
			localName = value == null ? "" : value;
			// Resetting the cached hash makes it be computed again after the value changes.
			hash = 0;
		}

		/**
		 * @return String
		 */
		public String getFirst() {
			return first;
		}

		/**
		 * 设置first
		 * 
		 * @param prefix
		 *            String
		 */
		public void setFirst(String prefix) {
			this.first = prefix == null ? "" : prefix;
			hash = 0;
		}

		@Override
		public int hashCode() {
			if (hash == 0) {
				hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
			}
			return hash;
		}

		@Override
		public boolean equals(Object oth) {
			if (oth instanceof StringPair) {
				StringPair other = (StringPair) oth;
				if (!first.equals(other.first))
					return false;
				if (!localName.equals(other.localName))
					return false;
				return true;
			} else {
				return false;
			}
		}
	}

	final static BigDecimal TENTH = new BigDecimal("0.1");

	/**
	 * Fact的键值
	 * 
	 */
	static class FactKey {
		XbrlConcept concept;
		XdmElement parent;
		Unit unit;
		Context context;
		private int hash;

		public static FactKey fromFact(Fact fact, Context context) {
			FactKey key = new FactKey();
			key.concept = fact.getConcept();
			key.parent = fact.getParent();
			key.unit = fact.getUnit();
			key.context = context;

			return key;
		}

		@Override
		public boolean equals(Object oth) {
			if (oth instanceof FactKey) {
				FactKey other = (FactKey) oth;
				// This compares the other key's hash with itself, so it always holds; equality
				// rests on the identity checks below.
				if (oth.hashCode() == other.hashCode()) {
					if (context != other.context)
						return false;
					if (unit != other.unit)
						return false;
					if (concept != other.concept)
						return false;
					if (parent != other.parent)
						return false;
					return true;
				} else
					return false;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			if (hash == 0) {
				// Context and unit may be null; parent and concept must be set or this throws.
				hash = (context != null ? context.hashCode() : 0)
						+ (unit == null ? 0 : unit.hashCode()) * 10
						+ parent.hashCode() * 1000
						+ concept.hashCode() * 10000;
			}
			return hash;
		}
	}

	/**
	 * @param oldName
	 * @param concept
	 * @param changeContext
	 *            如果替换元素名称时，也根据元素类型变更上下文的类型，则为true。
	 * @return true：替换后进行了fact元素名称或上下文的修改动作；false：未作修改。
	 */
	private boolean replaceFactConcept(QName oldName, XbrlConcept concept, boolean changeContext) {
		if (xbrlInstance == null) {
			return false;
		}
		boolean fixed = false;

		QName newName = concept.getQName();
		// The fact map is rebuilt first so this lookup sees facts renamed by earlier calls.
		this._factsByConcept = this.xbrlInstance.getAllFacts(true);
		List<Fact> facts = this._factsByConcept.get(oldName);
		Set<Context> contexts = changeContext ? new HashSet<Context>() : null;
		if (facts != null) {
			for (int i = 0; i < facts.size(); i++) {
				Fact fact = facts.get(i);
				Context context = fact.getContext();
				Fact newFact = this.xbrlInstance.createFact(newName);
				fact.copyTo(newFact);
				// The new fact is inserted before the old one is removed, so it keeps the old
				// fact's position among its siblings.
				fact.getParent().insertBefore(newFact, fact);
				fact.getParent().removeChild(fact);
				// The old fact in the list is replaced, so the list stays usable while the loop
				// runs.
				facts.set(i, newFact);
				fact.getOwnerDocument().setModified(true);
				fixed = true;
				fixBug("change fact: " + oldName.getLocalPart() + " --> " + newName.getLocalPart());
				if (changeContext && context != null
						&& context.getPeriodType() != concept.getPeriodType()) {
					contexts.add(context);
					changeFactContext(newFact, concept, context);
				}
			}
		}

		// Every context is scanned, so dimension and member names equal to oldName are renamed
		// even when no fact used oldName.
		Iterator<Context> ite = ((List<Context>) (List) this.xbrlInstance.getContexts()).iterator();
		while (ite.hasNext()) {
			fixed = renameDimensionInContext(ite.next(), oldName, newName) || fixed;
		}

		// 删除没有任何事实值引用的上下文。一般为进行了元素替换调整的上下文。
		if (contexts != null) {
			for (Context c : contexts) {
				if (!this.xbrlInstance.isUsed(c)) {
					c.getParent().removeChild(c);
					c.getOwnerDocument().setModified(true);
				}
			}
		}

		// The map is rebuilt because facts were replaced and contexts may have been removed.
		this._factsByConcept = this.xbrlInstance.getAllFacts(true);
		return fixed;
	}

	/**
	 * 将上下文中维度元素修改为新的名字。
	 * 
	 * @param context
	 * @param oldName
	 * @param newName
	 */
	private boolean renameDimensionInContext(Context context, QName oldName, QName newName) {
		Scenario scenario = context.getScenario();
		Segment segment = context.getSegment();
		boolean res = false;

		try {
			for (OpenContextComponent component : new OpenContextComponent[] { scenario, segment }) {
				if (component == null)
					continue;

				for (XdmNode node = component.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node instanceof MemberElement) {
						MemberElement member = (MemberElement) node;
						if (oldName.equals(member.getDimension())) {
							member.setDimension(newName);
							context.getOwnerDocument().setModified(true);
							res = true;
						}

						if (member instanceof ExplicitMember) {
							ExplicitMember explicitMember = (ExplicitMember) member;
							if (oldName.equals(explicitMember.getDimensionContent())) {
								explicitMember.setDimensionContent(newName);
								context.getOwnerDocument().setModified(true);
								res = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogWatch.error("changeContext: " + e.getMessage());
		} finally {
			if (res) {
				// The context is reprocessed whenever something was renamed, even when a later
				// step threw.
				context.process(getProcessContext());
			}
		}

		// 调整ID
		if (res) {
			String old = context.getId();
			// The id is adjusted by plain text replacement of the old local name; contextRefs
			// holding the old id are updated to match.
			String id = old.replace(oldName.getLocalPart(), newName.getLocalPart());
			if (!old.equals(id)) {
				context.setId(id);
				// This relies on _factsByConcept holding the current facts; the caller refreshes
				// it before the contexts are scanned.
				Iterator<List<Fact>> ite = this._factsByConcept.values().iterator();
				while (ite.hasNext()) {
					for (Fact fact : ite.next()) {
						if (old.equals(fact.getContextRef())) {
							fact.setContextRef(id);
						}
					}
				}

				context.getOwnerDocument().setModified(true);
			}

			fixBug("context: " + context.getId());
		}

		return res;
	}

	private void applyInstanceFixes() {
		if (this.xbrlInstance == null) {
			return;
		}

		// 对于没有找到元素的fact，尝试执行修复调整。
		if (getOptions().isFixMissingConceptForThe() && this._factsByConcept != null) {
			for (Map.Entry<QName, List<Fact>> e : this._factsByConcept.entrySet()) {
				if (dts.getConcept(e.getKey()) == null) {
					for (Fact fact : e.getValue()) {
						repairFactName(fact);
					}
				}
			}

			for (Context c : (List<Context>) (List) this.xbrlInstance.getContexts()) {
				boolean valid = true;

				// The scan stops at the first missing axis or explicit member; one failure is
				// enough to repair the whole context.
				dimValidate: for (Map.Entry<QName, MemberElement[]> entry : (Set<Map.Entry<QName, MemberElement[]>>) (Set) c
						.getDimensionContents().entrySet()) {
					XbrlConcept concept = dts.getConcept(entry.getKey());
					if (concept == null) {
						valid = false;
						reportBug("axis missing: " + entry.getKey() + " @" + c.getId());
						break dimValidate;
					} else {
						for (MemberElement m : entry.getValue()) {
							if (m instanceof ExplicitMember) {
								ExplicitMember em = (ExplicitMember) m;
								concept = dts.getConcept(em.getDimensionContent());
								if (concept == null) {
									valid = false;
									reportBug("member missing: " + entry.getKey() + " @" + c.getId());
									break dimValidate;
								}
							}
						}
					}
				}

				if (!valid) {
					repairContextMembers(c);
				}
			}

			// The map is rebuilt because repairs may have renamed facts or changed contexts.
			this._factsByConcept = this.xbrlInstance.getAllFacts(true);
		}

		// 修复点型与时段的错误
		if (_factsByConcept != null && getOptions().isFixInstance()) {
			fixPeriodContextRefs();
		}

		// 删除没有绑定的facts，说明分类中无法找到定义
		if (getOptions().isRemoveUnbindedFacts() && this._factsByConcept != null) {
			boolean fixed = false;
			for (Map.Entry<QName, List<Fact>> e : _factsByConcept.entrySet()) {
				if (dts.getConcept(e.getKey()) == null) {
					for (Fact fact : e.getValue()) {
						fixed = true;
						fact.getParent().removeChild(fact);
						fixBug("remove fact: " + fact);
					}
				}
			}

			if (fixed) {
				this._factsByConcept = this.xbrlInstance.getAllFacts(true);
			}
		}

		// 删除无法通过xdt验证的fact
		if (getOptions().isRemoveInvalidXdtFacts() && this._factsByConcept != null) {
			// The relationship sets are rebuilt before XDT validation so the check uses current
			// relationships.
			this.rebuildRelationshipSet();
			boolean fixed = false;
			ProcessContext ctx = getProcessContext();
			XdtProcessor xdtProcessor = new XdtProcessor(dts);
			for (List<Fact> lstfact : this._factsByConcept.values()) {
				for (Fact fact : lstfact) {
					if (!xdtProcessor.isXdtValid(fact, ctx, null)) {
						fixed = true;
						fact.getParent().removeChild(fact);
						fixBug("remove xdt invalid fact: " + fact.toString());
					}
				}
			}

			if (fixed) {
				this._factsByConcept = this.xbrlInstance.getAllFacts(true);
			}
		}

		// 删除没有绑定的context，说明分类中无法找到其维度或成员的定义
		if (getOptions().isRemoveUnbindedContexts() && this.xbrlInstance != null) {
			for (Context c : (List<Context>) (List) this.xbrlInstance.getContexts()) {
				boolean valid = true;

				memberValidate: for (Map.Entry<QName, MemberElement[]> entry : (Set<Map.Entry<QName, MemberElement[]>>) (Set) c
						.getDimensionContents().entrySet()) {
					XbrlConcept concept = dts.getConcept(entry.getKey());
					if (concept == null) {
						valid = false;
						reportBug("axis missing: " + entry.getKey() + " @" + c.getId());
						break memberValidate;
					} else {
						for (MemberElement m : entry.getValue()) {
							if (m instanceof ExplicitMember) {
								ExplicitMember em = (ExplicitMember) m;
								concept = dts.getConcept(em.getDimensionContent());
								if (concept == null) {
									valid = false;
									reportBug("member missing: " + entry.getKey() + " @" + c.getId());
									break memberValidate;
								}
							}
						}
					}
				}

				if (!valid) {
					String id = c.getId();
					// Facts are looked up afresh here, because earlier steps may have removed
					// some, and every fact pointing at the invalid context is dropped before the
					// context itself.
					for (List<Fact> lstfact : this.xbrlInstance.getAllFacts(true).values()) {
						for (Fact fact : lstfact) {
							if (id.equals(fact.getContextRef())) {
								fact.getParent().removeChild(fact);
								fixBug("remove fact: " + fact + ", error context.");
							}
						}
					}

					c.getParent().removeChild(c);
					fixBug("remove context: " + id + ", missing axis or member.");
				}
			}
		}

		// 删除没有任何fact用到的上下文和单位
		if (getOptions().isRemoveUnusedContexts() && this.xbrlInstance != null) {
			List list = XbrlHelper.removeUnusedContexts(this.xbrlInstance);
			if (list != null && list.size() > 0) {
				_hasBugFixed = true;
			}

			// 删除没有任何fact用到的units
			list = XbrlHelper.removeUnusedUnits(this.xbrlInstance);
			if (list != null && list.size() > 0) {
				_hasBugFixed = true;
			}
		}

		// 删除重复的fact
		bugFixRemoveDuplicateFacts();
	}

	/**
	 * Maps facts whose context has the wrong period type to a matching context of the other type,
	 * reusing an existing one or creating a new one. It works on a snapshot of the contexts taken
	 * when it is built.
	 */
	class ContextAligner {
		private Map<String, String> instantIdsByContext = new HashMap<String, String>();
		private Map<String, String> durationIdsByContext = new HashMap<String, String>();
		private List<Context> contexts;

		ContextAligner() {
			this.contexts = new ArrayList<Context>(xbrlInstance.getContexts());
		}

		private Context findInstantContext(Context context) {
			if (context == null || context.getPeriodType() == PeriodType.Instant)
				return context;

			try {
				String endDate = context.getPeriod().getEndDate();
				if (StringUtils.isEmpty(endDate)) {
					return null;
				}

				{
					Scenario scenario = context.getScenario();
					for (Context child : this.contexts) {
						// The match needs a non-duration context whose instant equals this
						// context's end date, with an XDT-equal entity and scenario; two null
						// scenarios also count as equal.
						if (child != context && child.getPeriodType() != PeriodType.Duration
								&& endDate.equals(child.getPeriod().getInstant())
								&& child.getEntity().XdtEqual(context.getEntity())) {
							Scenario scenario1 = child.getScenario();
							if (scenario == scenario1 || (scenario != null && scenario.XdtEqual(scenario1))) {
								// 找到匹配
								return child;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// This is reached when no match is found, and also when the search throws; a created
			// context is added to the list so later lookups can find it.
			Context instant = createInstantContext(context);
			if (instant != null) {
				this.contexts.add(instant);
			}

			return instant;
		}

		private Context findDurationContext(Context context) {
			if (context == null || context.getPeriodType() == PeriodType.Duration)
				return context;

			try {
				String beginDate = context.getPeriod().getInstant();
				if (StringUtils.isEmpty(beginDate)) {
					return null;
				}

				{
					Scenario scenario = context.getScenario();
					for (Context child : this.contexts) {
						// The match needs a non-instant context whose end date equals this
						// instant, with an XDT-equal entity and scenario.
						if (child != context && child.getPeriodType() != PeriodType.Instant
								&& beginDate.equals(child.getPeriod().getEndDate())
								&& child.getEntity().XdtEqual(context.getEntity())) {
							Scenario scenario1 = child.getScenario();
							if (scenario == scenario1 || (scenario != null && scenario.XdtEqual(scenario1))) {
								// 找到匹配
								return child;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Context duration = createDurationContext(context);
			if (duration != null) {
				this.contexts.add(duration);
			}

			return duration;
		}

		private String buildContextId(Context context) {
			StringBuilder sb = new StringBuilder();
			Period p = context.getPeriod();
			if (context.getPeriodType() == PeriodType.Instant) {
				sb.append("c_instant_").append(p.getInstant());
			} else {
				sb.append("c_duration_").append(p.getStartDate()).append("_").append(p.getEndDate());
			}

			ArrayList<String> lst = new ArrayList<String>();
			if (context.getSegment() != null) {
				for (XdmNode node = context.getSegment().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					// Only nodes whose nature is 2 take part in the id; other child nodes are
					// skipped.
					if (node.getNodeNature() != 2)
						continue;

					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						lst.add(
								member.getDimension().getLocalPart() + "_" + member.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						lst.add(member.getDimension().getLocalPart() + "_" + member.getInnerText());
					} else {
						lst.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
			}

			if (context.getScenario() != null) {
				for (XdmNode node = context.getScenario().getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (node.getNodeNature() != 2)
						continue;

					if (node instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) node;
						lst.add(
								member.getDimension().getLocalPart() + "_" + member.getDimensionContent().getLocalPart());
					} else if (node instanceof TypedMember) {
						TypedMember member = (TypedMember) node;
						lst.add(member.getDimension().getLocalPart() + "_" + member.getInnerText());
					} else {
						lst.add(node.getLocalName() + "_" + node.getInnerText());
					}
				}
			}

			// 排序确保id不随成员顺序变化
			String[] arr = lst.toArray(new String[lst.size()]);
			// Members are sorted so contexts with the same members in a different order get the
			// same id.
			Arrays.sort(arr);
			for (String str : arr) {
				sb.append("_").append(str);
			}

			// Hyphens and spaces are stripped so dates fit in the id; an instant of 2015-12-31
			// with no members gives c_instant_20151231.
			return sb.toString().replace("-", "").replace(" ", "");
		}

		/**
		 * 对于时段上下文，创建对应的时点上下文。
		 * 
		 * @param context
		 * @return 创建的上下文实例。
		 */
		private Context createInstantContext(Context context) {
			try {
				Context result = xbrlInstance.createContext();
				XbrlDocument document = xbrlInstance.getOwnerDocument();
				result.appendChild(
						(Entity) document.importNode(context.getEntity(), true));
				Period p = result.createPeriod();
				Instant inst = p.createInstant();
				inst.setInnerText(context.getPeriod().getEndDate());
				p.appendChild(inst);
				result.appendChild(p);

				Scenario scen = context.getScenario();
				if (scen != null) {
					result.appendChild((Scenario) document.importNode(scen, true));
				}

				// insert into context list
				context.getParent().insertBefore(result, context);

				String id = buildContextId(result);
				int i = 1;
				String newid = id;
				if (document.getElementById(newid) != null) {
					// Only one suffix is tried: a clash on the base id yields id + "2", and a
					// clash on that id is not checked again.
					newid = id + (++i);
				}

				result.setId(newid);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private Context createDurationContext(Context context) {
			try {
				Context result = xbrlInstance.createContext();
				XbrlDocument document = xbrlInstance.getOwnerDocument();
				result.appendChild(
						(Entity) document.importNode(context.getEntity(), true));
				Period p = result.createPeriod();
				String date = context.getPeriod().getInstant();

				StartDate sdate = p.createStartDate();
				// The new duration runs from January 1 of the instant's year to the instant,
				// taking the first four characters as the year; for instant 2015-06-30 this gives
				// 2015-01-01 to 2015-06-30.
				sdate.setInnerText(date.substring(0, 4) + "-01-01");
				p.appendChild(sdate);

				EndDate edate = p.createEndDate();
				edate.setInnerText(date);
				p.appendChild(edate);

				result.appendChild(p);

				Scenario scen = context.getScenario();
				if (scen != null) {
					result.appendChild((Scenario) document.importNode(scen, true));
				}

				// insert into context list
				context.getParent().insertBefore(result, context);

				String id = buildContextId(result);
				int i = 1;
				String newid = id;
				if (document.getElementById(newid) != null) {
					// Only one suffix is tried: a clash on the base id yields id + "2", and a
					// clash on that id is not checked again.
					newid = id + (++i);
				}

				result.setId(newid);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public String toInstantContextId(Context context) {
			String id = context.getId();
			String instantId = this.instantIdsByContext.get(id);
			if (instantId == null) {
				Context instant = this.findInstantContext(context);
				instantId = instant == null ? "" : instant.getId();

				// An empty string is cached when no instant context can be found or created, so
				// the search is not repeated for that id.
				this.instantIdsByContext.put(id, instantId);
				if (!StringUtils.isEmpty(instantId)) {
					// The reverse mapping is also recorded, so a later duration lookup from the
					// new instant returns the original context.
					this.durationIdsByContext.put(instantId, id);
				}
			}

			return instantId;
		}

		public String toDurationContextId(Context context) {
			String id = context.getId();
			String durationId = this.durationIdsByContext.get(id);
			if (durationId == null) {
				Context duration = this.findDurationContext(context);
				durationId = duration == null ? "" : duration.getId();

				this.durationIdsByContext.put(id, durationId);
				if (!StringUtils.isEmpty(durationId)) {
					// The reverse mapping is also recorded, so a later instant lookup from the new
					// duration returns the original context.
					this.instantIdsByContext.put(durationId, id);
				}
			}

			return durationId;
		}
	}

	private void fixPeriodContextRefs() {
		if (this.xbrlInstance == null)
			return;
		if (this._factsByConcept == null) {
			this._factsByConcept = this.xbrlInstance.getFacts(true);
		}

		ContextAligner aligner = null;
		for (Map.Entry<QName, List<Fact>> e : this._factsByConcept.entrySet()) {
			XbrlConcept concept = dts.getConcept(e.getKey());
			if (concept == null) {
				continue;
			}

			boolean isDuration = concept.getPeriodType() == PeriodType.Duration;
			for (Fact f : e.getValue()) {
				Context context = f.getContext();
				boolean isContextDuration = context.getPeriodType() == PeriodType.Duration;

				// The aligner is built only when the first mismatch is found, so instances with no
				// mismatch never copy the context list.
				if (isContextDuration != isDuration) {
					if (aligner == null) {
						aligner = new ContextAligner();
					}

					if (isContextDuration && concept.getPeriodType() == PeriodType.Instant) {
						String instantId = aligner.toInstantContextId(context);
						// When no target context can be found or created, the fact keeps its
						// original contextRef.
						if (!StringUtils.isEmpty(instantId)) {
							f.setContextRef(instantId);

							fixBug("change contextRef " + f.toString());
						}
					} else if (!isContextDuration && concept.getPeriodType() == PeriodType.Duration) {
						String durationId = aligner.toDurationContextId(context);
						if (!StringUtils.isEmpty(durationId)) {
							f.setContextRef(durationId);

							fixBug("change contextRef " + f.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * @param options
	 *            清理选项
	 */
	public void setOptions(CleanOption options) {
		this.cleanOption = options;
	}

	/**
	 * @return 清理选项
	 */
	public CleanOption getOptions() {
		// Default options are created on first access, so this never returns null.
		if (this.cleanOption == null) {
			this.cleanOption = new CleanOption();
		}
		return this.cleanOption;
	}

}
