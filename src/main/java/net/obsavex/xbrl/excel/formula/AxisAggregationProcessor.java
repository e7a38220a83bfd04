/*
 * Infers missing numeric facts in an XBRL instance and writes them into the document, marking each
 * new fact and context with an inferred attribute in the data-point namespace.
 * aggregateCalculations follows calculation arcs: for each fact of a parent concept it builds
 * missing child facts by summing the weighted facts of their optional children, recursing where
 * those are missing too. aggregateByAxes works per dimension: it sums facts whose contexts differ
 * only in one axis member, bottom-up through the domain, and appends the total, updates an
 * unlocked existing fact or leaves a locked one alone. Both register new facts in factsByQName so
 * later lookups treat them as existing, and resolveContext reuses an equal existing context where
 * it finds one. removeGeneratedFacts detaches facts that carry the inferred attribute.
 */
package net.obsavex.xbrl.excel.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import net.obsavex.xbrl.core.formula.DimensionModel;
import net.obsavex.xbrl.core.formula.MemberModel;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.excel.disclosureApi.FactHelper;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/// <summary>
/// 轴聚合，包括计算聚合与维度聚合。
/// </summary>
class AxisAggregationProcessor {
	private XbrlInstance instance;
	/**
	 * Namespace of the inferred marker attribute set on the facts and contexts this class creates.
	 */
	public static final String DATA_POINT_NAMESPACE = "http://smart.inference.xbrl/data-point";
	/**
	 * Preferred prefix; the constructor extends it until it is unbound in the instance, and
	 * removeGeneratedFacts removes the namespace declaration under it.
	 */
	private String prefix = "inference";
	private QName inferredAttribute;
	private TaxonomySet taxonomy;
	/**
	 * Filled only while aggregateCalculations runs, since createAggregateFact adds to it and
	 * expects it to be non-null.
	 */
	private List<Fact> calculatedFacts;
	/**
	 * Filled only while aggregateByAxes runs; createDerivedFact and resolveContext read it, so
	 * they depend on that call.
	 */
	private List<Fact> generatedFacts;
	/**
	 * Facts by concept name, taken from the instance at construction and extended with each
	 * created fact, so later steps find inferred facts instead of creating them twice.
	 */
	private Map<QName, List<Fact>> factsByQName;
	private ProcessContext processContext;
	private XdmNode insertionAnchor;
	/**
	 * Built by aggregateByAxes: for each dimension, the facts whose context carries it.
	 * resolveContext searches it for reusable contexts.
	 */
	private Map<QName, Collection<Fact>> dimensionFacts;
	private CalculateSession session;
	/**
	 * Counters for aggregateComponent outcomes: new totals appended, existing facts rewritten, and
	 * existing facts left alone because they are locked.
	 */
	int createdCount, updatedCount, lockedCount;
	/**
	 * Definition relationship sets, fetched from the taxonomy on first use and reused for every
	 * later role lookup.
	 */
	private Collection<RelationshipSet> definitionRelationships;
	/**
	 * The model being processed; aggregateComponent reads its list of concepts that must be
	 * aggregated even when not monetary.
	 */
	private AxisAggModel currentAxisModel;
	/**
	 * Totals already handled by propagateFact; cleared when aggregation restarts from a default
	 * member, so each total is expanded once per pass.
	 */
	private Set<Fact> visitedFacts;
	private Set<Fact> touchedFacts;
	/**
	 * Scratch set for resolveContext so each existing context is compared only once per call.
	 */
	private Set<Context> seenContexts = new HashSet<>();
	/**
	 * Context element (segment or scenario) of the hypercube findDimension last matched; null when
	 * nothing matched.
	 */
	private ContextElementType contextType;

	/**
	 * @param message
	 *            要发送的信息。
	 * @param arguments
	 *            模板参数。
	 */
	private void sendMessage(String message, Object[] arguments) {
		// Messages are dropped when no process context was given.
		if (processContext != null)
			processContext.sendMessage(message, arguments);
	}

	/**
	 * Maps each context to the facts that reference it, walking only the direct children of the
	 * instance in document order. An exception is printed and the map built so far is returned.
	 */
	private Map<Context, List<Fact>> groupFactsByContext() {
		Map<Context, List<Fact>> factsByContext = new HashMap<>();
		try {
			for (Node node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Fact) {
					Fact fact = (Fact) node;
					Context context = fact.getContext();
					if (context != null) {
						List<Fact> fs = factsByContext.get(context);
						if (fs == null) {
							fs = new ArrayList<Fact>();
							factsByContext.put(context, fs);
						}

						fs.add(fact);
					} else
						fillFactsByContext(factsByContext);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return factsByContext;
	}

	/**
	 * Walks the instance children again and appends each fact that has a context to that context's
	 * list, creating lists as needed; facts without a context are skipped.
	 */
	private void fillFactsByContext(Map<Context, List<Fact>> factsByContext) {
		try {
			for (Node node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Fact) {
					Fact fact = (Fact) node;
					Context context = fact.getContext();
					if (context != null) {
						List<Fact> fs = factsByContext.get(context);
						if (fs == null) {
							fs = new ArrayList<Fact>();
							factsByContext.put(context, fs);
						}

						fs.add(fact);
					} else
						continue;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化 AxisAggregationProcessor 类的新实例。
	 * @param instance
	 *            要处理的实例文档。
	 */
	public AxisAggregationProcessor(CalculateSession session, XbrlInstance instance, ProcessContext processContext) {
		this.session = session;
		if (instance == null)
			throw new IllegalArgumentException("instance is null.");

		this.instance = instance;
		this.processContext = processContext;
		taxonomy = instance.getOwnerDTS();
		factsByQName = instance.getAllFacts(true);		
		// Appends a growing counter while the candidate is bound: if "inference" and "inference1"
		// are both bound, the next candidate is "inference12", because each number is added to the
		// previous candidate.
		String candidate = prefix;
		String ns = this.instance.getNamespaceOfPrefix(candidate);
		for (int i = 0; !StringUtils.isEmpty(ns);) {
			candidate = candidate + (++i);
			ns = this.instance.getNamespaceOfPrefix(candidate);			
		}

		prefix = candidate;
		inferredAttribute = IQName.get(DATA_POINT_NAMESPACE, "inferred");
		// 手动遍历文档，找到第一个Context/Unit/Fact，作为插入位置。
		for (XdmNode child = this.instance.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Context || child instanceof Unit || child instanceof Fact) {
				// Stays null when the instance has no context, unit or fact child.
				insertionAnchor = child;
				break;
			}
		}
	}

	/**
	 * 聚合计算关系
	 * @return 生成的Fact。
	 */
	List<Fact> aggregateCalculations() {
		try {
			calculatedFacts = new ArrayList<>();
			// Only concepts that are the source of calculation arcs and have at least one fact are
			// expanded; each of their facts gets its own pass, keyed by its context and unit.
			for (RelationshipSet rs : (Collection<RelationshipSet>) (Collection) taxonomy.getCalculationRelationships()) {
				for (Object objFrom : rs.getFromTargets()) {
					if (!(objFrom instanceof XbrlConcept))
						continue;

					XbrlConcept c = (XbrlConcept) objFrom;
					List<Fact> facts = factsByQName.get(c.getQName());
					if (facts != null && facts.size() > 0) {
						for (Fact f : facts) // 每个Fact的计算关系，也可能是不同的。
							aggregateFromFact(rs, c, f);
					}
				}
			}
			// The list is handed over and the field cleared, so facts made by a later call never
			// mix with this result.
			List<Fact> result = calculatedFacts;
			calculatedFacts = null;
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * For each calculation child of conceptStart with no fact in factStart's context and unit,
	 * tries to build one. Facts without a context or unit are skipped, since a generated fact
	 * needs both references.
	 */
	private void aggregateFromFact(RelationshipSet rs, XbrlConcept conceptStart, Fact factStart) {
		Context c = factStart.getContext();
		if (c == null)
			return;

		Unit u = factStart.getUnit();
		if (u == null)
			return;

		for (Relationship r : (List<Relationship>) (List) rs.getChildren(conceptStart)) {
			XbrlConcept c2 = r.toConcept();
			if (c2 == null)
				continue;

			Fact fact2 = null;
			List<Fact> facts2 = factsByQName.get(c2.getQName());
			if (facts2 != null) {
				fact2 = findFactByContextUnit(facts2, c, u);
				if (fact2 != null)
					continue; // 已经有Fact，不需要重新计算。
			}

			createAggregateFact(rs, conceptStart, c2, c, u);
		}
	}

	/**
	 * Nil, absent or unparsable facts count as zero so they never block a sum. Example: a value of
	 * 120 with weight -1 gives -120.
	 */
	private BigDecimal weightedValue(Fact fact, BigDecimal weight) {
		try {
			if (fact == null)
				return BigDecimal.ZERO;

			if (fact.isNil())
				return BigDecimal.ZERO;

			BigDecimal bd = new BigDecimal(fact.getDecimalRoundedValue());
			return bd.multiply(weight);
		} catch (Exception ex) {
			ex.printStackTrace();
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Same rules as weightedValue, without a weight.
	 */
	private BigDecimal toDecimal(Fact fact) {
		try {
			if (fact == null)
				return BigDecimal.ZERO;

			if (fact.isNil())
				return BigDecimal.ZERO;

			return new BigDecimal(fact.getDecimalRoundedValue());
		} catch (Exception ex) {
			ex.printStackTrace();
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Sums the children of start2 reached over optional calculation arcs with numeric targets,
	 * each times its arc weight, using an existing fact in the same context and unit or else a
	 * recursively created one. Example: child A (weight 1, fact 300) and child B (weight -1, no
	 * fact, built from its own children as 50) give 250. A zero sum creates nothing and returns
	 * null, which ends the recursion at concepts with no contributing children.
	 */
	private Fact createAggregateFact(RelationshipSet rs, XbrlConcept start, XbrlConcept start2, Context context, Unit unit) {
		BigDecimal sum = new BigDecimal(0);
		for (Relationship r2 : (List<Relationship>) (List) rs.getChildren(start2)) {
			if (!r2.isOptional()) // 只处理可选的关系。
				continue;

			XbrlConcept c2b = r2.toConcept();
			if (c2b == null || !c2b.isNumeric()) // 尚未定义或非数值
				continue;

			BigDecimal weight = BigDecimal.ONE;
			// Arcs that are not calculation arcs contribute nothing, not even with the default
			// weight of one.
			if (r2.arc() instanceof CalculationArc) {
				BigDecimal weight2 = ((CalculationArc) r2.arc()).getWeight();
				weight = weight2;

				Fact fact2b = null;
				List<Fact> facts2b = factsByQName.get(c2b.getQName());
				if (facts2b != null) {
					fact2b = findFactByContextUnit(facts2b, context, unit);
					if (fact2b != null) {
						sum = sum.add(weightedValue(fact2b, weight));
						continue; // 如果已经存在，则不需通过关系创建新Fact。
					}
				}
					
				// 递归创建对应的聚合Fact。
				fact2b = createAggregateFact(rs, start2, c2b, context, unit);
				if (fact2b != null)
					sum = sum.add(weightedValue(fact2b, weight));
			}
		}

		// A result of zero, including inputs that cancel out, produces no fact.
		if (sum == null || sum.compareTo(BigDecimal.ZERO) == 0)
			return null;

		// 创建聚合Fact。
		QName qname = start2.getQName();
		Fact fact = instance.createFact(qname);
		fact.setAttribute(inferredAttribute, "true");
		fact.setContextRef(context.getId());
		fact.setUnitRef(unit.getId());
		// 使用toPlainString，避免科学计数法。
		String valueText = sum.toPlainString();
		// Decimals come from the text of the sum; text without a decimal point gives 0.
		fact.setDecimals(Integer.toString(countFractionDigits(valueText)));
		fact.setInnerText(valueText);

		// Registering the fact lets later searches in this pass reuse it instead of recreating it.
		List<Fact> facts = this.factsByQName.get(qname);
		if (facts == null) {
			facts = new ArrayList<Fact>();
			this.factsByQName.put(qname, facts);
		}
		facts.add(fact);

		// 插入
		instance.appendChild(fact);
		calculatedFacts.add(fact);
		return fact;
	}

	private int countFractionDigits(String valueText) {
		int pointIndex = valueText.indexOf(".");
		if (pointIndex != -1)
			return valueText.length() - pointIndex;
		else
			return 0;
	}

	/**
	 * Object identity is tried first over all facts, then structural equality (dimension-aware
	 * context equality and unit equality), so a fact pointing to an equal but separate context or
	 * unit still matches.
	 */
	private Fact findFactByContextUnit(List<Fact> facts, Context context, Unit unit) {
		if (facts == null)
			return null;

		for (Fact fact : facts) {
			if (fact.getContext() == context && fact.getUnit() == unit)
				return fact;
		}

		for (Fact fact : facts) {
			Context c = fact.getContext();
			if (context.XdtEqual(c) && unit.SEqual(fact.getUnit()))
				return fact;
		}
		return null;
	}

	/**
	 * Role URIs are matched by prefix, so one model role can select several extended link roles.
	 */
	private List<RelationshipSet> findDefinitionRelationships(String roleURIPrefix) {
		List<RelationshipSet> result = new ArrayList<>();
		if (definitionRelationships == null)
			definitionRelationships = taxonomy.getDefinitionRelationships();

		for (RelationshipSet r : definitionRelationships) {
			if (r.getRoleURI().startsWith(roleURIPrefix)) {
				result.add(r);
			}
		}

		return result;
	}

	/**
	 * 聚合维度
	 * @param models　模型集合
	 * @return 生成的Fact。
	 */
	List<Fact> aggregateByAxes(List<AxisAggModel> models) {
		try {
			generatedFacts = new ArrayList<>();
			// 先按照Dimension分组每一个Facts。
			dimensionFacts = new HashMap<>();
			Map<Context, List<Fact>> factsByContext = groupFactsByContext();
			// A context with several dimensions puts its facts under each of them; the sets keep
			// each fact once per dimension.
			for (Context context : (List<Context>) (List) instance.getContexts()) {
				for (QName dimName : (Set<QName>) (Set) context.getDimensionContents().keySet()) {
					Collection<Fact> dimFacts = dimensionFacts.get(dimName);
					if (dimFacts == null) {
						dimFacts = new HashSet<Fact>();
						dimensionFacts.put(dimName, dimFacts);
					}

					List<Fact> factsByContextTmp = factsByContext.get(context);
					if (factsByContextTmp != null) {
						for (Fact fact : factsByContextTmp) {
							dimFacts.add(fact);
						}
					}
				}
			}

			// 顺序遍历每一个模型。
			Map<XbrlConcept, Set<Fact>> factsByConcept = new HashMap<>();
			Set<Fact> allDimFacts = new HashSet<>();
			visitedFacts = new HashSet<>();
			touchedFacts = new HashSet<>();
			// Models run in list order; currentAxisModel exposes the model to aggregateComponent.
			for (AxisAggModel model : models) {
				currentAxisModel = model;
				// 按RoleURI查找对应的定义关系。
				List<RelationshipSet> rsList = findDefinitionRelationships(model.getRoleURI());
				if (rsList.size() == 0)
					continue;

				for (String ns : model.getAxes()) {
					// 按照axis得到对应的维度元素
					XbrlConcept c2 = taxonomy.getConcept(ns);
					if (c2 == null)
						continue;

					QName dimName = c2.getQName();
					if (!dimensionFacts.containsKey(dimName))
						continue;

					// dimFacts每个Fact的QName可能不同。
					Collection<Fact> dimFacts = dimensionFacts.get(dimName);
					if (dimFacts == null || dimFacts.size() == 0)
						continue;

					for (RelationshipSet rs : rsList) {
						// The grouping is rebuilt for each relationship set from dimensionFacts,
						// so facts added to a group during one set's pass do not carry over to the
						// next.
						factsByConcept.clear();
						// 找到这个Role对应的DRS
						XdtDRS drs = taxonomy.getAllDRS().get(rs.getRoleURI());
						if (drs == null)
							continue;// 找不到这个Role对应的XDT定义对象。

						// 收集按照科目分组
						indexByConcept(dimFacts, factsByConcept);
						touchedFacts.clear();
						for (Map.Entry<XbrlConcept, Set<Fact>> entry : factsByConcept.entrySet()) {
							allDimFacts.clear();
							XbrlConcept factConcept = entry.getKey();
							// findDimension also sets the contextType field copied into the state
							// below; concepts whose hypercubes lack this dimension are skipped.
							XdtDimension dim = findDimension(drs, dimName, factConcept);
							if (dim == null)
								continue;

							AxisState state = new AxisState();
							state.dimension = dim;
							state.drs = drs;
							state.contextType = contextType;

							// 提取默认维度控制
							// 如果定义了某个维度的默认成员，则只从该默认成员开始聚合。
							boolean hasDimensionBDefault = false;
							XdtComponent dc = null; // DefaultCom
							QName defaultMemberName = taxonomy.getDefaultDimensionMember(dim.getConcept().getQName());
							// When the taxonomy's default member is one of the dimension's domain
							// roots, aggregation starts only from that root with visitedFacts
							// reset; otherwise every domain root is aggregated.
							if (defaultMemberName != null) {
								for (XdtComponent testCom : (Collection<XdtComponent>) (Collection) dim.getDimensionDomains()) {
									QName memberQName = testCom.getConcept().getQName();
									if (memberQName.equals(defaultMemberName)) {
										hasDimensionBDefault = true;
										dc = testCom;
										break;
									}
								}

								if (hasDimensionBDefault) {
									state.defaultMember = dc.getConcept().getQName();
									visitedFacts.clear();
									// component is set only on this path; getEffectiveMembers
									// reads it.
									state.component = dc;
									aggregateComponent(state, dc, factConcept, entry.getValue());
								}
							}

							if (!hasDimensionBDefault) {
								for (XdtComponent c : (Collection<XdtComponent>) (Collection) dim.getDimensionDomains()) {
									aggregateComponent(state, c, factConcept, entry.getValue());
								}
							}
						}
					}
				}
			}

			List<Fact> result = generatedFacts;
			generatedFacts = null;
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps facts whose explicit member on the state's dimension is in members, leaving out facts
	 * without that dimension. Returns null, not an empty list, when none match.
	 */
	private List<Fact> filterFactsByMembers(AxisState state, Set<QName> members, Set<Fact> allFacts) {
		List<Fact> dimFacts = null;
		for (Fact f : allFacts) {
			Context c = f.getContext();
			if (c == null)
				continue;

			QName valueQName = c.getExplicitDimensionValue(state.getDimensionName());
			if (valueQName == null || !members.contains(valueQName))
				continue;

			if (dimFacts == null)
				dimFacts = new ArrayList<>();
			dimFacts.add(f);
		}

		return dimFacts;
	}

	/**
	 * Splits facts into groups that differ only in dimName, offering each fact to the existing
	 * groups in order and starting a new group when none accepts it. The first fact always seeds a
	 * group; later nil facts are skipped. Example: North and South facts sharing period, unit and
	 * other dimensions form one group, while a fact for another period starts a second.
	 */
	private List<Group> groupFacts(List<Fact> dimFacts, QName dimName) {
		List<Group> finalGroups = new ArrayList<>();
		if (dimFacts == null || dimFacts.size() == 0)
			return finalGroups;

		finalGroups.add(new Group(dimFacts.get(0)));
		for (int i = 1; i < dimFacts.size(); i++) {
			Fact dimFact = dimFacts.get(i);
			if (dimFact.isNil())
				continue;

			boolean matched = false;
			for (Group g : finalGroups) //已存在的分组
			{
				if (g.tryAdd(dimFact, dimName)) // 允许在一个分组里加入更多值
				{
					matched = true;
					break;
				}
			}

			if (!matched) // 新分组
				finalGroups.add(new Group(dimFact));
		}

		return finalGroups;
	}
	
	/**
	 * Builds totals for component com from the facts of concept c, bottom-up: member components
	 * are aggregated first and their totals, added to allFacts, feed this level. Each group of
	 * facts differing only in this dimension yields a sum with the member set to com. Example:
	 * East 100 and West 250 in the same period and unit give 350 at the total, appended as new or
	 * written into an unlocked existing fact with different text.
	 */
	private void aggregateComponent(AxisState state, XdtComponent com, XbrlConcept c, Set<Fact> allFacts) {
		// 非货币项目且不在需计算的科目中，不作聚合。
		if (!c.isMonetaryItem() && !currentAxisModel.getNeedCalcConcept().contains(c.getPrefixedName())) {
			return;
		}
		// A component with no children has nothing to sum, which ends the recursion.
		if (com.getChildren() == null || com.getChildren().size() == 0) {
			return;
		}
		// 过滤出属于当前节点（包括成员）下的上下文Fact。
		Set<QName> members = state.getMembersUnder(com);
		// 递归处理低子层次
		for (QName mem : members) {
			// Members without a component in this DRS are not descended into.
			XdtComponent subCom = state.drs.tryGetComponent(taxonomy.getConcept(mem));
			if (subCom == null)
				continue;

			// 自下而上，首先聚合下级节点。
			aggregateComponent(state, subCom, c, allFacts);
		}

		// 按上下文过滤分组成员。
		List<Fact> dimFacts = filterFactsByMembers(state, members, allFacts);
		if (dimFacts == null || dimFacts.size() == 0)
			return;

		// 每个聚合仅仅用到一个维度，按维度分组Facts。
		for (Group dimFactGroup : groupFacts(dimFacts, state.getDimensionName())) {
			if (dimFactGroup.size() == 0)
				continue;

			// 创建当前层次的Fact。
			Fact compFact = createSumFact(state, com, dimFactGroup);
			if (compFact == null)
				continue;

			// 查找实例文档中是否已经存在匹配的Fact。
			QName qname = c.getQName();
			Fact alreadyFact = null;
			for (Fact fact : allFacts) {
				if (dimFacts.contains(fact)) // 排除初始参与计算的Facts。
					continue;

				if (fact.XdtEqual2(compFact)) {
					alreadyFact = fact; // 本文档已经有匹配的Fact，避免插入
					break;
				}
			}

			// No match appends the total and counts it as created; a locked match is counted and
			// left as it is; an unlocked match is rewritten only when its text differs, with nil
			// cleared. The document is flagged modified only when something is appended or
			// rewritten.
			boolean needAppend = false;
			if (alreadyFact == null) {
				this.instance.getOwnerDocument().setModified(true); // 注意这里影响到输出xbrl;
				this.createdCount++;
				needAppend = true;
			} else {
				if (FactHelper.isLocked(alreadyFact)) {
					this.lockedCount++;
					needAppend = false;
				} else {
					if (!alreadyFact.getInnerText().equals(compFact.getInnerText())) {
						this.instance.getOwnerDocument().setModified(true); // 注意这里影响到输出xbrl;
						alreadyFact.setInnerText(compFact.getInnerText());
						alreadyFact.setNil(false); // 避免原先是Nil
						updatedCount++;
					}
					needAppend = false;
				}
			}

			// createSumFact already appended compFact, so it is detached when not kept.
			if (!needAppend)
				compFact.getParent().removeChild(compFact); // 不需插入
			else {
				List<Fact> facts2 = factsByQName.get(qname);
				if (facts2 == null) {
					facts2 = new ArrayList<Fact>();
					factsByQName.put(qname, facts2);
				}

				// Adding it to allFacts lets the caller's level, which filters allFacts, include
				// this total in its own sum.
				allFacts.add(compFact);
				facts2.add(compFact);// 下一个Dimension有可能使用当前层次插入的Fact。
				instance.appendChild(compFact);
				generatedFacts.add(compFact);
			}
		}
	}

	/**
	 * Adds the group's values (nil and unparsable ones as zero) and creates a fact with the first
	 * fact's element name, unit and decimals, in a context equal to the first fact's except that
	 * the dimension is moved to dimComponent's member, or dropped when that member is the default.
	 * The fact is appended here; the caller removes it if not kept. Returns null for a zero sum or
	 * an empty group.
	 */
	private Fact createSumFact(AxisState state, XdtComponent dimComponent, Group grouped) {
		if (dimComponent == null || grouped == null || grouped.size() == 0)
			return null;

		BigDecimal sum = new BigDecimal(0);
		for (Fact f : grouped) {
			sum = sum.add(toDecimal(f));
		}

		if (sum == null || sum.compareTo(BigDecimal.ZERO) == 0) // 空合计不生成
			return null;

		// 创建聚合Fact。
		Fact anyGroupedFact = grouped.get(0);
		QName name = anyGroupedFact.getNodeName();
		Fact f3 = instance.createFact(name);
		f3.setAttribute(inferredAttribute, "true");

		Context ctx = anyGroupedFact.getContext();
		Unit u3 = anyGroupedFact.getUnit();
		f3.setContextRef(resolveContext(state, ctx, state.getDimensionName(), dimComponent.getConcept().getQName()).getId());
		f3.setUnitRef(u3.getId());
		
		String valueText = sum.toPlainString();
		f3.setDecimals(anyGroupedFact.getDecimals());
		f3.setInnerText(valueText);
		instance.appendChild(f3);
		return f3;
	}

	/**
	 * For a fact whose member is among the effective members under state.component, finds another
	 * fact of orignalConcept with the same unit and non-dimensional content whose context has one
	 * dimension fewer and agrees on every other one. Each such fact is expanded once per
	 * visitedFacts reset: every effective member with no matching fact in taxonomyRelatedFacts
	 * gets one from createDerivedFact.
	 */
	private void propagateFact(AxisState state, XbrlConcept orignalConcept, Fact fact, Set<Fact> taxonomyRelatedFacts) {
		// 针对给定的Fact，找到除当前维度外其他都相同的Fact，并为其补充缺失的成员Fact。
		Context cf = fact.getContext();
		Unit uf = fact.getUnit();
		if (uf == null || cf == null)
			return;

		// 只取得当前单个的显式成员。
		QName memberFact = cf.getExplicitDimensionValue(state.dimension.getConcept().getQName());
		Set<QName> childMembers = state.getEffectiveMembers();
		if (!childMembers.contains(memberFact))
			return;

		Fact matchFact = null;
		QName dim = state.getDimensionName();
		List<Fact> findSiblingFacts = factsByQName.get(orignalConcept.getQName());
		for (Fact f : findSiblingFacts) {
			if (f == fact) // 避免和自己相比较
				continue;

			if (!matchesExcept(f, cf, uf, dim))
				continue;

			matchFact = f;
			break;
		}

		if (matchFact == null)
			return;

		if (visitedFacts.contains(matchFact))
			return;

		visitedFacts.add(matchFact);
		touchedFacts.add(matchFact);

		Context c = matchFact.getContext();
		Unit u2 = matchFact.getUnit();
		// 没找到的成员Fact，需要补充生成。
		for (QName cm : childMembers) {
			Fact fmatch = findMatchingFactIn(matchFact, state.getDimensionName(), cm, taxonomyRelatedFacts);
			if (fmatch != null)
				continue;
			
			createDerivedFact(state, matchFact, matchFact.getConcept(), cm, c, u2, taxonomyRelatedFacts);
		}
	}

	/**
	 * Returns a new fact for member in the given context and unit, summing the facts found for the
	 * effective members under it and deriving missing ones recursively the same way. A member with
	 * no component or no members under it returns null. Example: East with children North 40
	 * (present) and South (absent, with no members of its own) gives 40. The fact is registered in
	 * taxonomyRelatedFacts, factsByQName and generatedFacts, so later searches find it.
	 */
	private Fact createDerivedFact(AxisState state, Fact ori, XbrlConcept c, QName member, Context context, Unit unit,
			Set<Fact> taxonomyRelatedFacts) {
		XdtComponent child = state.drs.tryGetComponent(taxonomy.getConcept(member));
		if (child == null)
			return null;

		Set<QName> children = state.getMembersUnder(child);
		if (children == null || children.size() == 0)
			return null;

		BigDecimal sum = new BigDecimal(0);
		for (QName member2 : children) //查找Member下的Fact
		{
			Fact matchFact = findMatchingFact(context, unit, state.getDimensionName(), member2, taxonomyRelatedFacts);
			if (matchFact != null)
				sum = sum.add(toDecimal(matchFact));
			else // 不存在的Fact生成之
			{
				Fact derivedFact = createDerivedFact(state, ori, c, member2, context, unit, taxonomyRelatedFacts);
				if (derivedFact != null)
					sum = sum.add(toDecimal(derivedFact)); //累加Fact
			}
		}

		if (sum == null || sum.compareTo(BigDecimal.ZERO) == 0) // 空合计不生成
			return null;

		// 创建聚合Fact。
		QName qname = c.getQName();
		Fact fact = instance.createFact(qname);
		fact.setAttribute(inferredAttribute, "true");
		fact.setContextRef(resolveContext(state, context, state.getDimensionName(), member).getId());
		fact.setUnitRef(unit.getId());
		String valueText = sum.toPlainString();
		fact.setDecimals(Integer.toString(countFractionDigits(valueText)));
		fact.setInnerText(valueText);
		List<Fact> facts = factsByQName.get(qname);
		if (facts == null) {
			facts = new ArrayList<Fact>();
			factsByQName.put(qname, facts);
		}

		taxonomyRelatedFacts.add(fact);
		facts.add(fact);
		instance.appendChild(fact);
		generatedFacts.add(fact);
		return fact;
	}

	/**
	 * Copies the context, places it before the anchor and marks it inferred. For the default
	 * member, the dimension is removed; otherwise it is set to the given explicit member. If an
	 * existing context of a fact on this dimension or of a generated fact is structurally equal, the copy is removed and
	 * that context is returned. Returns null on a data-model error or when no segment or scenario
	 * can be chosen.
	 */
	private Context resolveContext(AxisState state, Context context, QName dimName, QName member) {
		try {
			boolean isDefaultMember = member.equals(state.defaultMember);
			// The deep copy is inserted before the anchor, so new contexts come before the first
			// context, unit or fact.
			Context copy = (Context) context.getOwnerDocument().importNode(context, true);
			copy.setAttribute(inferredAttribute, "true");
			this.instance.insertBefore(copy, this.insertionAnchor);
			// 默认成员需要把维度直接去掉。
			if (isDefaultMember) {
				// Leaving the dimension out of the copy is how the default member is expressed.
				MemberElement existedMember = copy.getDimensionValue(dimName);
				if (existedMember != null) // 如果存在
					existedMember.getParent().removeChild(existedMember);
			} else {
				MemberElement existedMember = copy.getDimensionValue(dimName);
				if (existedMember != null && !(existedMember instanceof ExplicitMember)) // 先只处理Explicit维度成员。
				{
					existedMember.getParent().removeChild(existedMember);
					existedMember = null;
				}

				if (existedMember != null)// 已经存在的更新
					((ExplicitMember) existedMember).setDimensionContent(member);
				else //不存在的，插新
				{
					ContextElementType contextElement = state.contextType;
					if (contextElement == null || contextElement == ContextElementType.None)
						contextElement = ContextElementType.Scenario; // 缺省设置为Scenario。

					OpenContextComponent openElement = null;
					switch (contextElement) {
					case Segment:
						openElement = copy.getSegment();
						if (openElement == null) {
							openElement = copy.getEntity().createSegment();
							copy.getEntity().appendChild(openElement);
						}

						break;
					case Scenario:
						openElement = copy.getScenario();
						if (openElement == null) {
							openElement = copy.createScenario();
							copy.appendChild(openElement);
						}
						break;
					default:
						break;
					}

					if (openElement == null)
						return null;

					ExplicitMember member2 = openElement.createExplicitMember();
					openElement.appendChild(member2);
					member2.setDimension(dimName);
					member2.setDimensionContent(member);
				}
			}

			copy.process(this.processContext); // 分析Context以备使用。
			// Contexts with the same period and dimension members get the same id.
			copy.setId(buildContextId(copy)); // 按期间和维度成员计算ID。

			seenContexts.clear(); // Instance中已经存在的同类Context
			// Candidates are facts using this dimension plus those generated so far; the first
			// structurally equal context wins.
			List<Fact> dimFacts = new ArrayList<>(dimensionFacts.get(dimName));
			dimFacts.addAll(generatedFacts);
			for (Fact f : dimFacts) {
				Context existingContext = f.getContext();
				if (existingContext == null || seenContexts.contains(existingContext))
					continue;

				if (existingContext.SEqual(copy)) {
					// 已存在相同的Context，删除新建的。
					copy.getParent().removeChild(copy);
					return existingContext;
				} else {
					seenContexts.add(existingContext);
				}
			}

			return copy;
		} catch (DataModelException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an id from the period and the sorted dimension entries of segment and scenario, so
	 * equal content gives the same id whatever the element order. Example: an instant context with
	 * members RegionAxis=EastMember and ProductAxis=CarsMember gives c_instant_, then the instant,
	 * then _ProductAxis_CarsMember_RegionAxis_EastMember, after which hyphens and spaces are
	 * removed.
	 */
	private String buildContextId(Context context) {
		StringBuilder sb = new StringBuilder();
		Period p = context.getPeriod();
		if (context.getPeriodType() == PeriodType.Instant)
			sb.append("c_instant_").append(p.getInstant());
		else
			sb.append("c_duration_").append(p.getStartDate()).append("_").append(p.getEndDate());

		List<String> mems = new ArrayList<>();
		if (context.getSegment() != null) {
			for (XdmNode node = context.getSegment().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeNature() != Node.ELEMENT) // 只处理元素节点
					continue;

				if (node instanceof ExplicitMember) {
					ExplicitMember em = (ExplicitMember) node;
					mems.add(em.getDimension().getLocalPart() + "_" + em.getDimensionContent().getLocalPart());
				} else if (node instanceof TypedMember) {
					TypedMember tm = (TypedMember) node;
					mems.add(tm.getDimension().getLocalPart() + "_" + tm.getInnerText());
				} else
					mems.add(node.getLocalName() + "_" + node.getInnerText());
			}
		}

		if (context.getScenario() != null) {
			for (XdmNode node = context.getScenario().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeNature() != Node.ELEMENT) // 只处理元素节点
					continue;

				if (node instanceof ExplicitMember) {
					ExplicitMember em = (ExplicitMember) node;
					mems.add(em.getDimension().getLocalPart() + "_" + em.getDimensionContent().getLocalPart());
				} else if (node instanceof TypedMember) {
					TypedMember tm = (TypedMember) node;
					mems.add(tm.getDimension().getLocalPart() + "_" + tm.getInnerText());
				} else
					mems.add(node.getLocalName() + "_" + node.getInnerText());
			}
		}

		// 每个Member，按英文字母顺序排序。
		String[] memArray = mems.toArray(new String[mems.size()]);
		Arrays.sort(memArray);
		for (String mem : memArray) {
			sb.append("_").append(mem);
		}

		String id = sb.toString();
		id = id.replace("-", "");
		id = id.replace(" ", "");
		return id;
	}

	/**
	 * Returns the first fact in the set's iteration order for which matchesMember holds, or null.
	 */
	private Fact findMatchingFact(Context context, Unit unit, QName dimName, QName member, Set<Fact> searchFacts) {
		for (Fact f : searchFacts) {
			if (matchesMember(f, context, unit, dimName, member))
				return f;
		}

		return null;
	}

	/**
	 * Same search as findMatchingFact, with context and unit taken from ori.
	 */
	private Fact findMatchingFactIn(Fact ori, QName dimName, QName member, Set<Fact> searchFacts) {
		Context ctx = ori.getContext();
		Unit u = ori.getUnit();

		for (Fact f : searchFacts) {
			if (matchesMember(f, ctx, u, dimName, member))
				return f;
		}

		return null;
	}

	/**
	 * True when f is non-nil, has the identical unit object, the same non-dimensional context
	 * content and the given member on dimName, and for each of its other dimensions ctx holds an
	 * equal first member.
	 */
	private boolean matchesMember(Fact f, Context ctx, Unit u, QName dimName, QName member) {
		if (f.isNil())
			return false;

		if (f.getUnit() != u)
			return false;

		Context c = f.getContext();
		// Non-xdt的元数据也必须参与判断。
		if (!c.nonXdtEqual(ctx))
			return false;

		QName mem2 = c.getExplicitDimensionValue(dimName);
		if (mem2 == null || !mem2.equals(member))
			return false;

		// 要求相同其他的维度集合才匹配。
		Map<QName, MemberElement[]> dims1 = (Map<QName, MemberElement[]>) (Map) ctx.getDimensionContents();
		Map<QName, MemberElement[]> dims2 = (Map<QName, MemberElement[]>) (Map) c.getDimensionContents();
		// ctx may have the same dimensions or lack dimName: with ctx {Product}, f {Product,
		// Region} passes (2 - 1 = 1), while f {Product, Region, Channel} fails.
		if (dims2.size() - 1 != dims1.size() && dims2.size() != dims1.size())
			return false;

		for (Map.Entry<QName, MemberElement[]> entry : dims2.entrySet()) {
			if (entry.getKey().equals(dimName)) // 跳过当前维度
				continue;

			if (entry.getValue() == null || entry.getValue().length == 0)
				return false;

			MemberElement[] m1 = dims1.get(entry.getKey());
			if (m1 == null || m1.length == 0)
				return false;

			// 这里只比较第一个成员。
			if (!m1[0].SEqual2(entry.getValue()[0]))
				return false;
		}

		return true;
	}

	/**
	 * True when f is non-nil, shares ctx's unit object and non-dimensional content, has exactly
	 * one dimension fewer than ctx, and holds an equal first member for each non-empty dimension
	 * of ctx other than dimName.
	 */
	private boolean matchesExcept(Fact f, Context ctx, Unit u, QName dimName) {
		if (f.isNil())
			return false;

		if (f.getUnit() != u)
			return false;

		Context c = f.getContext();
		// Non-xdt的元数据也必须参与判断。
		if (!c.nonXdtEqual(ctx))
			return false;

		// 要求相同其他的维度集合才匹配。
		Map<QName, MemberElement[]> dims1 = (Map<QName, MemberElement[]>) (Map) ctx.getDimensionContents();
		Map<QName, MemberElement[]> dims2 = (Map<QName, MemberElement[]>) (Map) c.getDimensionContents();
		if (dims2.size() != dims1.size() - 1)
			return false;

		for (Map.Entry<QName, MemberElement[]> entry : dims1.entrySet()) {
			if (entry.getKey().equals(dimName)) // 跳过当前维度
				continue;

			// Empty entries in ctx are not required to appear in f.
			if (entry.getValue() == null || entry.getValue().length == 0)
				continue;

			MemberElement[] m2 = dims2.get(entry.getKey());
			if (m2 == null || m2.length == 0)
				return false;

			// 这里只比较第一个成员。
			if (!m2[0].SEqual2(entry.getValue()[0]))
				return false;
		}

		return true;
	}

	/**
	 * Marks derivedFact as touched and makes sure each effective member under its own member has a
	 * fact in taxonomyRelatedFacts, creating missing ones with createDerivedFact. Stops when the
	 * fact lacks a context or unit, or its member has no component or no members under it.
	 */
	private void propagateDerivedFact(AxisState axis, XbrlConcept concept, Fact derivedFact, Set<Fact> taxonomyRelatedFacts) {
		if (derivedFact == null)
			return;

		touchedFacts.add(derivedFact);

		Context ctx = derivedFact.getContext();
		if (derivedFact.getUnit() == null || ctx == null)
			return;
		QName member = ctx.getExplicitDimensionValue(axis.dimension.getConcept().getQName());
		XdtComponent child = axis.drs.tryGetComponent(taxonomy.getConcept(member));
		if (child == null)
			return;

		Set<QName> children = axis.getMembersUnder(child);
		if (children == null || children.size() == 0)
			return;

		// 没找到的成员值，需要补充：
		Context c = derivedFact.getContext();
		Unit u = derivedFact.getUnit();
		for (QName memberName : children) {
			Fact matchFact = findMatchingFactIn(derivedFact, axis.getDimensionName(), memberName, taxonomyRelatedFacts);
			if (matchFact != null)
				continue;// 已经存在已经有值

			createDerivedFact(axis, derivedFact, derivedFact.getConcept(), memberName, c, u, taxonomyRelatedFacts);
		}
		return;
	}

	/**
	 * Searches the hypercubes the DRS assigns to factConcept and returns dimName from the first
	 * one that has it, setting contextType to that hypercube's context element. contextType is
	 * reset first, so a failed search leaves it null.
	 */
	private XdtDimension findDimension(XdtDRS drs, QName dimName, XbrlConcept factConcept) {
		if (drs == null || dimName == null || factConcept == null)
			return null;

		contextType = null;
		XdtCompiledHypercube[] cs = drs.tryGetHypercubes(factConcept);
		if (cs == null || cs.length == 0)
			return null;

		XdtDimension dim = null;
		for (XdtCompiledHypercube c : cs) {
			dim = c.getDimension(dimName);
			if (dim != null) {
				contextType = c.getContextElement();
				break;
			}
		}

		return dim;
	}

	/**
	 * 按科目分组。
	 * @param facts
	 *            要分组的Fact。
	 * @param factsByConcept
	 *            分组结果。
	 */
	private void indexByConcept(Collection<Fact> facts, Map<XbrlConcept, Set<Fact>> factsByConcept) {
		// Facts without a concept are skipped; the sets keep each fact once.
		for (Fact fact : facts) {
			XbrlConcept c = fact.getConcept();
			if (c == null)
				continue;

			Set<Fact> fs = factsByConcept.get(c);
			if (fs == null) {
				fs = new HashSet<>();
				factsByConcept.put(c, fs);
			}

			fs.add(fact);
		}
	}

	/// 清除之前生成的Fact。
	public void removeGeneratedFacts() {
		// Detaches facts returned by getAllFacts that carry the inferred attribute, then removes
		// the xmlns declaration for prefix; contexts are not touched here.
		for (List<Fact> facts : instance.getAllFacts(true).values()) {
			for (Fact fact : facts) {
				try {
					if (fact.getAttribute(inferredAttribute) != null)
						fact.getParent().removeChild(fact);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
		}

		instance.removeAttributeNode(prefix, "http://www.w3.org/2000/xmlns/");
	}

	/**
	 * 轴聚合期间的状态。
	 */
	private static class AxisState {
		XdtDRS drs;
		XdtDimension dimension;
		XdtComponent component;
		ContextElementType contextType;
		QName defaultMember; // 维度的默认成员

		private Set<QName> cachedMembers;
		private QName dimensionName;

		/**
		 * Cached on first call, so dimension must be set before.
		 */
		public QName getDimensionName() {
			if (dimensionName == null)
				dimensionName = dimension.getConcept().getQName();

			return dimensionName;
		}

		/**
		 * Members in root's domain that are also effective members of the dimension; computed
		 * fresh on each call.
		 */
		Set<QName> getMembersUnder(XdtComponent root) {
			Set<QName> members = new HashSet<>();
			Set<QName> effectiveMembers = dimension.getEffectiveMembers();
			for (XdtComponent c : (Collection<XdtComponent>) (Collection) root.getDomainMembers())
			{
				QName member = c.getConcept().getQName();
				if (effectiveMembers.contains(member))
					members.add(member);
			}

			return members;
		}

		/**
		 * Like getMembersUnder for component, but cached on first call, so component must be set
		 * first and later changes to it are not reflected.
		 */
		Set<QName> getEffectiveMembers() {
			if (cachedMembers == null) {
				cachedMembers = new HashSet<>();
				Set<QName> effectiveMembers = dimension.getEffectiveMembers();
				for (XdtComponent c : (Collection<XdtComponent>) (Collection) component.getDomainMembers())
				{
					QName member = c.getConcept().getQName();
					if (effectiveMembers.contains(member))
						cachedMembers.add(member);
				}
			}

			return cachedMembers;
		}
	}

	/**
	 * 维成员域规格描述对象。
	 */
	static class DomainMemberSpec {
		QName dimensionName;
		String linkRole;

		/**
		 * Accepts only two child elements: a DimensionModel with a single QNameElement naming the
		 * dimension, then a MemberModel with the domain-member arcrole, axis "child" and a
		 * linkrole. Any other shape returns null, and so does a failure to read the dimension
		 * name, which leaves it null.
		 */
		static DomainMemberSpec parse(XdmElement element) {
			XdmElement[] elmes = element.elements();
			if (elmes.length != 2)
				return null;

			QName dimensionName = null;
			if (!(elmes[0] instanceof DimensionModel))
				return null;

			DimensionModel dm = (DimensionModel) elmes[0];
			XdmElement[] elmes2 = dm.elements();
			if (elmes2.length != 1 || !(elmes2[0] instanceof QNameElement))
				return null; // 格式错误

			try {
				dimensionName = elmes2[0].getQName();
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
			if (!(elmes[1] instanceof MemberModel))
				return null; // 格式错误

			MemberModel mm = (MemberModel) elmes[1];
			Node arcroleNode = mm.element(QNameConstants.dfArcrole);
			if (arcroleNode == null)
				return null;

			try {
				if (!"http://xbrl.org/int/dim/arcrole/domain-member".equals(arcroleNode.getStringValue()))
					return null;
			} catch (DataModelException ex) {
				return null;
			}

			Node axisNode = mm.element(QNameConstants.dfAxis);
			if (axisNode == null)
				return null;

			try {
				if (!"child".equals(axisNode.getStringValue()))
					return null;
			} catch (DataModelException e) {
				return null;
			}

			Node linkroleNode = mm.element(QNameConstants.dfLinkrole);
			if (linkroleNode == null)
				return null;

			String linkRole = null;
			try {
				linkRole = linkroleNode.getStringValue();
			} catch (DataModelException e) {
				return null;
			}

			if (dimensionName != null && linkRole != null) {
				DomainMemberSpec spec = new DomainMemberSpec();
				spec.dimensionName = dimensionName;
				spec.linkRole = linkRole;
				return spec;
			}

			return null;
		}
	}

	/**
	 * 目标分组上下文
	 */
	class Group extends ArrayList<Fact> {
		private static final long serialVersionUID = 1L;
		/**
		 * Taken from the first fact; every later candidate is compared with them.
		 */
		private Context sampleContext;
		private Unit sampleUnit;

		/**
		 * Adds the fact when it differs from the first fact only in its member of dimName: same
		 * unit, same non-XDT content and the same members of the other dimensions.
		 */
		boolean tryAdd(Fact fact, QName dimName) {
			Context c = fact.getContext();
			if (fact.getUnit() != sampleUnit || c == null || !c.nonXdtEqual(sampleContext))
				return false;
			Map<QName, MemberElement[]> dims1 = (Map<QName, MemberElement[]>) (Map) sampleContext.getDimensionContents();
			Map<QName, MemberElement[]> dims2 = (Map<QName, MemberElement[]>) (Map) c.getDimensionContents();
			if (dims1.size() != dims2.size())
				return false;
			for (Map.Entry<QName, MemberElement[]> entry : dims1.entrySet()) {
				MemberElement[] m2 = dims2.get(entry.getKey());
				// The dimName entry is exempt, so facts differing only there join; only the first
				// member of each dimension is compared.
				if (!entry.getKey().equals(dimName) && (m2 == null || m2.length == 0 || !m2[0].SEqual2(entry.getValue()[0])))
					return false;
			}
			add(fact);
			return true;
		}

		Group(Fact firstMember) {
			sampleContext = firstMember.getContext();
			sampleUnit = firstMember.getUnit();
			add(firstMember);
		}
	}
}
