/*
 * Turns one business rule, attached to a mapped report item or tuple, into an XBRL formula value
 * assertion inside a new generic link, together with its fact variables, filters, preconditions
 * and message. buildRule is the entry point: it turns a simple rule into a complex one, then calls
 * buildSerialRule for an item or buildTupleRule for a tuple. Both compile the rule text, map each
 * formula variable to an XfbFactVariable through findOrCreateVariable, and bind taxonomy concepts.
 * They then check the builder's instance facts and set the sticky error flag to skip the rule when
 * the check would be pointless. Otherwise they write the assertion, variables, filter resources
 * and arcs into the linkbase. The variables list, targetVariable, link, serialRanges and the
 * dimensional state are filled in that order and shared by the helpers. The FormulaBuilder
 * supplies facts, shared filters by id, aliases and namespace registration.
 */
package net.obsavex.xbrl.excel.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.formula.AspectModel;
import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.Filter;
import net.obsavex.xbrl.core.formula.General;
import net.obsavex.xbrl.core.formula.GeneralVariable;
import net.obsavex.xbrl.core.formula.GenericMessage;
import net.obsavex.xbrl.core.formula.IAssertionInfo;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.TypedDimension;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.template.OccContextElement;
import net.obsavex.xbrl.excel.template.XmtOcc;
import net.obsavex.xbrl.excel.template.XmtPeriod;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.CompiledExpression;
import net.obsavex.xbrl.excel.template.mapping.ComplexRule;
import net.obsavex.xbrl.excel.template.mapping.FormulaConst;
import net.obsavex.xbrl.excel.template.mapping.FormulaGroup;
import net.obsavex.xbrl.excel.template.mapping.FormulaOperator;
import net.obsavex.xbrl.excel.template.mapping.FormulaVar;
import net.obsavex.xbrl.excel.template.mapping.FunctionCall;
import net.obsavex.xbrl.excel.template.mapping.IConditionContainer;
import net.obsavex.xbrl.excel.template.mapping.IItemRule;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.Parser;
import net.obsavex.xbrl.excel.template.mapping.Precondition;
import net.obsavex.xbrl.excel.template.mapping.PrimaryItemCmp;
import net.obsavex.xbrl.excel.template.mapping.RadiusType;
import net.obsavex.xbrl.excel.template.mapping.SerialProcessType;
import net.obsavex.xbrl.excel.template.mapping.SimpleRule;
import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.xml.XmlChar;

/**
 * 根据业务规则生成值断言（value assertion）及其变量、过滤器和消息。
 */
public class XfbValueAssertion {
	private final static Logger logger = LoggerFactory.getLogger(XfbValueAssertion.class);
	/**
	 * Name of the general filter resource used for the main variable's tag test when single-tagged
	 * checking is on.
	 */
	private static final IQName generalFilterName = IQName.get("http://xbrl.org/2008/filter/general", "general");
	/**
	 * Tuple parent filter element; its tf prefix and namespace are also used when building the
	 * tf:parent and tf:qname children.
	 */
	public static final QName parentFilter = new XQName("http://xbrl.org/2008/filter/tuple", "parentFilter", "tf");

	private MapItemType itemType;
	private MapTuple tuple;
	private ComplexRule complexRule;
	private SimpleRule simpleRule;
	private FormulaBuilder builder;
	/**
	 * Sticky skip/failure flag: setError only ORs values in, so apart from the direct reset in the
	 * per-index loop, once true it stays true for this instance.
	 */
	private boolean error;
	private TaxonomySet taxonomySet;
	private String ruleDescription;

	/**
	 * Shared xlink label of the assertion; every variable, radius and parent arc uses it as its
	 * from end, which works because each link holds exactly one assertion.
	 */
	static String assertionLabel = "Assertion";

	/**
	 * Per serial map item, a pair of {highest standard-taxonomy index, highest extension index}
	 * found by allocateSerialIndex; index-specific rebinding and the AsSingle concept list read
	 * it.
	 */
	private Map<IMapInfo, int[]> serialRanges;
	/**
	 * Variable bound as a single value and compared against the expression: the main item's
	 * variable in the serial path, or the first variable with a non-empty fact in the tuple path.
	 */
	private XfbFactVariable targetVariable;

	/**
	 * Link written by the latest build; after a successful per-index build it is set to null so a
	 * later failing index only removes its own link.
	 */
	private GenericLink link;
	/**
	 * Position matters: variable names v0, v1, … are given by index, and the serial path inserts a
	 * newly created main variable at index 0.
	 */
	private List<XfbFactVariable> variables = new ArrayList<XfbFactVariable>();
	private static final QName typedDimensionName = IQName.get("http://xbrl.org/2008/filter/dimension",
			"typedDimension");
	/**
	 * Set by collectDimensions; chooses the dimensional aspect model and turns on default-member
	 * and axis-count filters per variable.
	 */
	private boolean dimensional;
	/**
	 * Union, over all variables, of dimension names referenced by their axis values, each mapped
	 * to its taxonomy concept, which may be null when the taxonomy lacks it.
	 */
	private Map<String, XbrlConcept> dimensionConcepts;
	// 为 false 时不再要求其他科目必须有值
	boolean checkChildValues = true;

	MapTuple getTuple() {
		return tuple;
	}

	boolean hasError() {
		return error;
	}

	/**
	 * OR-assignment: passing false never clears an earlier error.
	 */
	public void setError(boolean value) {
		this.error |= value;
	}

	ExtendedLink getLink() {
		return link;
	}

	/**
	 * The target must be a MapItemType or a MapTuple; any other kind leaves both fields null, so
	 * buildRule writes nothing. A rule that is neither complex nor simple leaves both rule fields
	 * null, and ruleDescription is only used in log output.
	 */
	XfbValueAssertion(MapConcept target, IItemRule itemRule, FormulaBuilder builder) {
		this.itemType = (target instanceof MapItemType) ? ((MapItemType) target) : null;
		this.tuple = (target instanceof MapTuple) ? ((MapTuple) target) : null;
		this.builder = builder;
		this.taxonomySet = builder.getTaxonomySet();
		if (itemRule instanceof ComplexRule) {
			this.complexRule = (ComplexRule) itemRule;
			this.ruleDescription = target.getLabel() + " " + target.getName() + " " + this.complexRule.Title;
		} else if (itemRule instanceof SimpleRule) {
			this.simpleRule = (SimpleRule) itemRule;
			this.ruleDescription = target.getLabel() + " " + target.getName() + " " + this.simpleRule.getErrorMessage();
		}
	}

	/**
	 * Maps a mapping (rpn) name to the generated variable name such as v2; names with no variable,
	 * such as period-date names or this, come back unchanged. Only meaningful after variable names
	 * are assigned.
	 */
	String resolveVariableName(String rpnName) {
		for (XfbFactVariable variable : getVariables()) {
			if (StringUtils.equals(variable.getRpnName(), rpnName)) {
				return variable.getVariableName();
			}
		}
		return rpnName;
	}

	/**
	 * Same lookup as resolveVariableName but returns the variable itself, or null when no variable
	 * carries that mapping name.
	 */
	public XfbFactVariable getVariable(String mapName) {
		for (XfbFactVariable variable : getVariables()) {
			if (StringUtils.equals(variable.getRpnName(), mapName)) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Errors are logged only when the builder asks for build errors to be raised; the rule
	 * description is logged first for context.
	 */
	void logRuleError(String message) {
		if (this.builder.isRaiseBuildError()) {
			logger.error("业务规则：" + this.ruleDescription);
			logger.error(message);
		}
	}

	/**
	 * Probes numbered variants of a serial concept, the trimmed name plus 2..199, first in the
	 * standard taxonomy and then in the extension namespace, stopping at the first index found in
	 * neither. Example: standard N2, N3 and extension N4, N5 give i=2,3 standard, i=4,5 extension,
	 * i=6 break; the range stored is {3,5} and 5 is returned. Returns the highest index found for
	 * this item, or maxIndex unchanged when none is found.
	 */
	private int allocateSerialIndex(MapItemType itemInfo, int maxIndex) {
		if (serialRanges == null) {
			serialRanges = new HashMap<IMapInfo, int[]>();
		}
		int start = 1;
		int extendStart = 0;
		int ret = maxIndex;
		// An item with no bound concept gets the range {1,0}, so later per-index rebinding only
		// ever takes the standard branch for index 1.
		if (itemInfo.getXbrlConcept() == null) {
			serialRanges.put(itemInfo, new int[] { start, extendStart });
			return ret;
		}
		// The concept string is trimmed and suffixed with the index, then looked up by prefixed
		// name; only when that fails is an extension-namespace QName built from the bound
		// concept's local name.
		for (int i = 2; i < 200; i++) {
			String concept = itemInfo.getConcept();
			String trimName = StringHelper.trimEndNumber(concept) + i;
			if (this.builder.getTaxonomySet().getConcept(trimName) != null) {
				ret = i;
				start = i;
			} else {
				QName qname = builder.createQName(
						StringHelper.trimEndNumber(itemInfo.getXbrlConcept().getName()) + i,
						builder.getExtendBuilder().getExtendNamespaceURI());
				if (this.builder.getTaxonomySet().getConcept(qname) != null) {
					ret = i;
					extendStart = i;
				} else {
					break;
				}
			}
		}
		// Recorded even when the loop breaks at i=2, leaving {1,0} because start and extendStart
		// keep their initial values.
		serialRanges.put(itemInfo, new int[] { start, extendStart });
		return ret;
	}

	/**
	 * Entry point. A simple rule is first converted to a complex one for this item, and a null
	 * conversion means no assertion at all; items then go down the serial path and tuples down the
	 * tuple path.
	 */
	void buildRule(Linkbase linkbase) {
		if (simpleRule != null) {
			ComplexRule rule = this.simpleRule.asCopmlexRule(itemType);
			if (rule == null) {
				return;
			}
			complexRule = rule;
		}
		// The id becomes an XML id on the assertion, so it must be an NCName; one that is not,
		// such as one starting with a digit like 101, gets a leading underscore and becomes _101.
		if (complexRule != null && !(XmlChar.isNCName(complexRule.getId()))) {
			complexRule.setId("_" + complexRule.getId());
		}
		if (itemType != null) {
			buildSerialRule(linkbase, 0);
		} else if (tuple != null) {
			buildTupleRule(linkbase);
		}
	}

	/**
	 * Called with index 0 from buildRule; for an AtIndex rule over serial concepts it calls itself
	 * once per index 1..maxIndex and then writes nothing at index 0. Each call may append one link
	 * to the linkbase.
	 */
	private void buildSerialRule(Linkbase linkbase, int index) {
		// The compiled expression is cached on the rule so recursive per-index calls and later
		// toXPath calls reuse it; a parse failure marks an error and the method returns without
		// writing anything.
		CompiledExpression compiledExpression = this.complexRule.getCompiledExpression();
		if (compiledExpression == null) {
			try {
				compiledExpression = Parser.Compile(this.complexRule.getExpression());
			} catch (Exception e) {
				setError(true);
				logger.warn("表达式错误：" + complexRule.getExpression());
				logger.warn(e.getMessage());
			}
		}
		if (compiledExpression == null) {
			return;
		}
		this.complexRule.setCompiledExpression(compiledExpression);

		// Top-level variables are registered directly; other nodes that have children are walked
		// recursively by markLengthParams so nested variables are registered too.
		if (compiledExpression.getChildren() != null) {
			for (IExpression subExp : compiledExpression.getChildren()) {
				if (subExp instanceof FormulaVar) {
					FormulaVar formulaVar = (FormulaVar) subExp;
					findOrCreateVariable(formulaVar);
				} else if (subExp.getChildren() != null) {
					markLengthParams(subExp);
				}
			}
		}
		// Any variable whose mapping could not be resolved has set the error flag by now, so the
		// rule stops before a link is created.
		if (error) {
			return;
		}

		// 前置条件表达式解析
		if (this.complexRule.getPreconditions() != null) {
			// Preconditions are compiled and their variables registered the same way; after this
			// loop the local compiledExpression holds the last precondition's expression, and the
			// later removeExtendItem and containsFormulaVar calls use that local.
			IConditionContainer conditionContainer = this.complexRule;
			for (Precondition condition : conditionContainer.getPreconditions()) {
				compiledExpression = condition.getCompiledExpression();
				if (compiledExpression == null) {
					try {
						compiledExpression = Parser.Compile(condition.getEffectiveExpression());
					} catch (Exception e) {
						setError(true);
						logRuleError("嵌套条件表达式错误：" + condition.getEffectiveExpression());
						logger.error(e.getMessage());
					}
				}
				if (compiledExpression == null) {
					return;
				}
				condition.setCompiledExpression(compiledExpression);

				if (compiledExpression.getChildren() != null) {
					for (IExpression subExp : compiledExpression.getChildren()) {
						if (subExp instanceof FormulaVar) {
							FormulaVar formulaVar = (FormulaVar) subExp;
							findOrCreateVariable(formulaVar);
						} else if (subExp.getChildren() != null) {
							markLengthParams(subExp);
						}
					}
				}

				if (error) {
					return;
				}
			}
		}

		// 创建主科目变量；
		boolean isFound = false;
		// The main variable is matched by identity of its mapping with this rule's item; when the
		// expression never names the item, a formula-less variable is created and put first so it
		// becomes v0.
		for (XfbFactVariable variable : getVariables()) {
			if (variable.getConceptMapping() == itemType) {
				isFound = true;
				targetVariable = variable;
				break;
			}
		}
		if (!isFound) {
			FormulaVar formulaVar = new FormulaVar(itemType, null);
			targetVariable = new XfbFactVariable(formulaVar);
			getVariables().add(0, targetVariable);
		}
		if (targetVariable == null) {
			setError(true);
			logRuleError("主科目未创建！");
			return;
		}
		// None is treated the same as AsSingle for all later checks.
		SerialProcessType processType = this.complexRule.getSerialType();
		if (processType == SerialProcessType.None) {
			processType = SerialProcessType.AsSingle;
		}
		boolean hasSerial = false;
		// Only the top-level call binds concepts and scans serial ranges; the recursive per-index
		// calls reuse those bindings and only rebind the serial variables.
		if (index == 0) {
			for (int i = 0; i < getVariables().size(); i++) {
				MapItemType mapItem = getVariables().get(i).getMapItemInfo();
				if (mapItem != null && mapItem.isSerialConcept()) {
					hasSerial = true;
				}
			}
			int maxIndex = 1;

			for (XfbFactVariable variable : getVariables()) {
				MapItemType mapItemInfo = variable.getMapItemInfo();
				if (mapItemInfo != null) {
					// A mapping without its own taxonomy concept falls back to the concept of its
					// extension mapping.
					XbrlConcept xbrlConcept = mapItemInfo.getXbrlConcept();
					if (xbrlConcept == null && mapItemInfo.getExtendConcept() != null) {
						xbrlConcept = mapItemInfo.getExtendConcept().getXbrlConcept();
					}
					variable.setBoundConcept(xbrlConcept);
				}

				// Each serial item updates serialRanges; maxIndex ends as the value returned for
				// the last serial variable in list order.
				if (mapItemInfo != null && mapItemInfo.isSerialConcept()) {
					maxIndex = allocateSerialIndex(mapItemInfo, maxIndex);
				}
			}

			// AtIndex with any serial variable: one assertion per index, each in its own link. The
			// error flag is reset before every index so a failing index does not suppress the next
			// one, and location types are cleared because each build recomputes them.
			if (hasSerial && processType == SerialProcessType.AtIndex) {
				// 按序号逐个生成校验
				for (int i = 1; i <= maxIndex; i++) {
					error = false;
					try {
						for (XfbFactVariable variable : getVariables()) {
							variable.setThisLocation(LocationType.None);
						}
						buildSerialRule(linkbase, i);
						// A failed index removes whatever link it already appended; a successful
						// one drops the reference so a later failure cannot remove it.
						if (hasError()) {
							if (getLink() != null) {
								linkbase.removeChild(getLink());
							}
						} else {
							link = null;
						}
					} catch (Exception e) {
						logger.error("build rule", e);
						if (hasError()) {
							if (getLink() != null) {
								linkbase.removeChild(getLink());
							}
						}
					}
				}
				return;
			}
		} else if (index > 0) {
			for (XfbFactVariable variable : getVariables()) {
				MapItemType mapItem = variable.getMapItemInfo();
				if (mapItem == null || !mapItem.isSerialConcept()) {
					continue;
				}
				// Bound concepts carry over from the previous index, but the new name is always
				// the trimmed name plus the current index, so the previous suffix does not matter.
				int[] ranges = serialRanges.get(mapItem);
				if (ranges != null) {
					// A missing numbered concept nulls the binding and returns without setting the
					// error flag, so the per-index loop treats it as success and writes no link.
					if (index <= ranges[0]) {
						String oldName = variable.getBoundConcept().getPrefixedName();
						String newName = StringHelper.trimEndNumber(oldName) + index;
						XbrlConcept concept = this.builder.getTaxonomySet().getConcept(newName);
						if (concept != null) {
							variable.setBoundConcept(concept);
						} else {
							variable.setBoundConcept((XbrlConcept) null);
							return;
						}
					} else if (index <= ranges[1]) {
						// 扩展元素；
						String oldName = variable.getBoundConcept().getName();
						// Extension concepts are looked up by the user prefix, a colon, and the
						// trimmed local name of the current binding plus the index.
						String newName = this.builder.getExtendBuilder().getUserPrefix() + ":"
								+ StringHelper.trimEndNumber(oldName) + index;
						XbrlConcept concept = this.builder.getTaxonomySet().getConcept(newName);
						if (concept != null) {
							variable.setBoundConcept(concept);
						} else {
							variable.setBoundConcept((XbrlConcept) null);
							return;
						}
					} else {
						// An index beyond both the standard and extension ranges, or an item with
						// no recorded range, produces no assertion for this index.
						return;
					}
				} else {
					return;
				}
			}
		}

		// 自定义（user_）科目处理；
		for (int i = getVariables().size() - 1; i > -1; i--) {
			// Walking from the end lets variables be removed at i without shifting those not yet
			// visited. For a user_ concept, every fact nested inside another fact must match this
			// variable, or the binding is dropped.
			XfbFactVariable variable = getVariables().get(i);
			XbrlConcept concept = variable.getBoundConcept();
			if (concept != null && concept.getPrefixedName().startsWith("user_")) {
				List<Fact> list = this.builder.getFactsByName().get(concept.getQName());
				if (list != null) {
					for (Fact fact : list) {
						// Only facts whose parent is itself a fact are checked; top-level facts
						// never drop the binding.
						if (!(fact.getParent() instanceof Fact)) {
							continue;
						}
						// 事实带有科目标记（tag 或 otherTags）时须与变量匹配；
						String rpnName = variable.getRpnName();
						String tag = fact.getAttributeValue(ReportConstants.obsavexTag);
						String otherTags = fact.getAttributeValue(ReportConstants.gbcOtherTags);
						boolean matches = false;
						// A fact tagged for this variable by its tag or otherTags must pass the
						// builder's matchesFact test; a fact tagged for anything else counts as a
						// match.
						if (StringUtils.equals(rpnName, tag) || StringUtils.contains(otherTags, rpnName)) {
							matches = this.builder.matchesFact(fact, rpnName);
						} else {
							matches = true;
						}
						if (!matches) {
							concept = null;
							break;
						}
					}
				}
			}
			// An unbound variable that came from an extension mapping is removed from both the
			// expression and the list; other unbound variables stay and are reported when the
			// variables are written.
			if (concept == null) {
				if (variable.getMapItemInfo() != null && variable.getMapItemInfo().getExtendConcept() != null) {
					compiledExpression.removeExtendItem(variable.getMapItemInfo().getName());
					getVariables().remove(i);
				}
			}
		}
		// Names are assigned after the removals, so they are dense from v0; in the serial path the
		// main variable is v0 whenever it had to be created.
		for (int i = 0; i < getVariables().size(); i++) {
			getVariables().get(i).setVariableName("v" + i);
		}

		// 判断主科目及其他科目是否有值，没有值时不生成校验。
		XbrlConcept targetConcept = targetVariable.getBoundConcept();
		// Without a concept for the main item there is nothing to compare, so this is reported and
		// the rule is skipped.
		if (targetConcept == null) {
			logRuleError("主科目元素不存在:" + itemType.getName() + " " + itemType.getConcept());
			setError(true);
			return;
		}
		// No facts for the main concept skips the rule unless it is marked always-check.
		List<Fact> list = this.builder.getFactsByName().get(targetConcept.getQName());
		if (!(list != null && list.size() != 0 || complexRule.isAlwaysCheck())) {
			setError(true);
			return;
		}
		// temprate stops at the first non-nil fact, so it is only 0 or 1. factnil counts nil facts
		// whose source text is one of the listed placeholders, and only up to that first non-nil
		// fact. Example: three nil facts all marked with a dash give factnil 3, equal to the list
		// size, so the rule is skipped.
		int temprate = 0;
		int factnil = 0;
		if (list != null) {
			for (Fact fact : list) {
				if (!fact.isNil()) {
					temprate++;
					break;
				} else {
					String annotated = fact.getAttributeValue(ReportConstants.obsavexSourceText);
					if (!StringUtils.isEmpty(annotated)) {
						if ("不适用".equals(annotated) || "-".equals(annotated) || "－".equals(annotated)) {
							factnil++;
						}
					}
				}
			}
		}
		if (factnil > 0 && list.size() == factnil) {
			setError(true);
			return;
		}
		// Checking temprate after the placeholder test means a list made only of nil facts is also
		// skipped, whatever their source text. With no main facts at all only an always-check rule
		// gets here, and it goes on.
		if (temprate == 0 && list != null && list.size() != 0) {
			setError(true);
			return;
		}
		// True when at least one main-concept fact exists that is not in the builder's
		// inapplicable set; when main facts exist but all are inapplicable the rule is skipped.
		boolean existing_no_value;
		// Only the presence of at least one applicable main fact matters, so the scan stops at the
		// first fact not in the inapplicable set.
		Set<?> inapplicableFacts = this.builder.getInapplicableFacts();
		if (inapplicableFacts != null && inapplicableFacts.size() > 0) {
			int noappl = 0;
			if (list != null) {
				for (Fact fact : list) {
					if (!inapplicableFacts.contains(fact)) {
						noappl++;
						break;
					}
				}
			}
			existing_no_value = noappl > 0;
			if (noappl == 0 && list != null && list.size() != 0) {
				setError(true);
				return;
			}
		} else {
			existing_no_value = list != null && list.size() > 0;
		}

		// The main variable keeps the main concept's facts, while other variables only get
		// bindings.
		targetVariable.setFacts(list);
		// oneWithValue becomes true when any other item variable has a bound concept;
		// fullwithvalue becomes true when any of them has a non-nil fact with non-empty text. With
		// checkChildValues false, fullwithvalue starts true, and the loop breaks at the first
		// candidate without checking anything.
		boolean oneWithValue = false;
		boolean fullwithvalue = !checkChildValues;

		Outer_v1: for (XfbFactVariable variable : getVariables()) {
			if (variable.getConceptMapping() == null) {
				continue;
			}
			if (variable.getConceptMapping() == this.itemType) {
				continue;
			}
			if (!(variable.getConceptMapping() instanceof MapItemType)) {
				continue;
			}
			if (fullwithvalue) {
				break;
			}

			if (variable.getMapItemInfo() == null) {
				continue;
			}
			XbrlConcept concept = variable.getBoundConcept();

			// The builder's facts-by-name map is checked per bound concept; the first non-empty
			// value anywhere ends the whole scan.
			if (concept != null) {
				oneWithValue = true;
				List<Fact> facts = this.builder.getFactsByName().get(concept.getQName());
				if (facts != null && facts.size() > 0) {
					for (Fact fact : facts) {
						if (!fact.isNil() && fact.getInnerText().length() > 0) {
							fullwithvalue = true;
							break Outer_v1;
						}
					}
				}
			}
		}

		// For a normal rule, other items that are bound but have no value at all skip the check.
		if (!complexRule.isAlwaysCheck() && oneWithValue && fullwithvalue == false) {
			setError(true);
			return;
		}

		// Always-check rules are skipped only when no other item has a value and no applicable
		// main fact exists. Normal rules are skipped when no applicable main fact exists, or when
		// no other item has a value and the rule compares against the main item. Example: a NoCmp
		// rule with a main fact but empty other items still goes on.
		if (complexRule.isAlwaysCheck()) {
			if (fullwithvalue == false && existing_no_value == false) {
				setError(true);
				return;
			}
		} else {
			if (fullwithvalue == false && complexRule.getComparator() != PrimaryItemCmp.NoCmp
					|| existing_no_value == false) {
				setError(true);
				return;
			}
		}

		// localVarExp becomes the assertion's test, while locExcep keeps the plain translated
		// expression for the message and the radius text.
		String localVarExp = this.builder.toXPath(this.complexRule.getCompiledExpression(), this);
		String locExcep = localVarExp;
		StringBuilder sbMsg = new StringBuilder();
		// The rule caption is used unless it is empty, or the item's own text is longer and
		// contains it. Example: caption Total with item text Total assets gives Total assets.
		String title = complexRule.getCaption();
		String captionTitle = itemType.toString();
		if (StringUtils.isEmpty(title)) {
			title = captionTitle;
		} else if (captionTitle != null && captionTitle.length() > title.length() && captionTitle.contains(title)) {
			title = captionTitle;
		}

		sbMsg.append(title).append(XbrlEnviroment.NewLine);
		String checkRadius = "";
		// Builds the test from the comparator. Eq and None compare text concepts with eq and
		// numeric ones within a tolerance; NoCmp uses the expression itself as the test, so it
		// must already yield a boolean; any other comparator places its operator between the main
		// variable and the parenthesised expression.
		switch (this.complexRule.getComparator()) {
		case None:
		case Eq:
			// A main item with no bound XBRL concept takes the numeric branch.
			if (itemType.getXbrlConcept() != null && !itemType.getXbrlConcept().isNumeric()) {
				// 文本型主科目直接比较
				localVarExp = "$" + targetVariable.getVariableName() + " eq  (" + locExcep + ")";
			} else {
				// 数值型：abs(主科目 - 运算式) 不超过允许误差
				StringBuilder sb = new StringBuilder();
				// The difference treats a nilled or empty main value as 0.0, so a missing
				// disclosure is compared as zero rather than failing the arithmetic.
				sb.append("abs( ");

				String variableName = targetVariable.getVariableName();
				sb.append(" (if (");
				sb.append("$").append(variableName);
				sb.append(" instance of node() and nilled($").append(variableName);
				sb.append(") or empty($").append(variableName).append(") ) then 0.0 else $").append(variableName);

				sb.append(")");
				sb.append(" - (").append(locExcep).append(") )");
				// checkRadius keeps only the abs(…) part, before the tolerance is appended; it is
				// later bound to $checkRadius so the message can show the actual difference.
				checkRadius = sb.toString();
				// Tolerance by radius type: Proportional multiplies the main value (0.0 when nil)
				// by the radius; ScaleRef multiplies the main fact's gbc:scaleRef attribute
				// (default 1) by the radius; any other type uses the radius as is; all add
				// $xfix:minRadius. Without a non-zero radius it is half a unit of the main fact's
				// decimals. Example: decimals 2 gives 10^-2 div 2 = 0.005, and radius 0.01
				// Proportional on 500 gives 5, each plus minRadius.
				if (this.complexRule.getAcceptanceRadius() != null
						&& BigDecimal.ZERO.compareTo(this.complexRule.getAcceptanceRadius()) != 0) {
					if (this.complexRule.getRadiusType() == RadiusType.Proportional) {
						// 按比例模式
						sb.append(" <= ( (");

						sb.append("if (");
						sb.append("$").append(variableName);
						sb.append(" instance of node() and nilled($").append(variableName);
						sb.append(") or empty($").append(variableName).append(") ) then 0.0 else $")
								.append(variableName);

						sb.append(") * ").append(this.complexRule.getAcceptanceRadius().toPlainString()).append(
								" + $xfix:minRadius").append(")");
					} else if (this.complexRule.getRadiusType() == RadiusType.ScaleRef) {
						// The ScaleRef test reads an attribute in the gbc namespace, so that
						// prefix must be declared on the output.
						this.builder.registerNamespace("http://www.obsavex.net", "gbc");
						// 按 scaleRef 比例模式
						sb.append(" <= ( (");

						sb.append("if (");
						sb.append("$").append(variableName);
						sb.append(" instance of node() ) then xs:decimal( ($").append(variableName).append(
								"/@gbc:scaleRef, 1)[1] ) else 1");

						sb.append(") * ").append(this.complexRule.getAcceptanceRadius()).append(" + $xfix:minRadius")
								.append(")");
					} else {
						// 绝对模式
						sb.append(" <= (").append(this.complexRule.getAcceptanceRadius().toPlainString()).append(
								" + $xfix:minRadius").append(")");
					}
				} else {
					// 按主科目精度的一半作为误差；
					sb.append(" <= (").append("xfix:power( 10 , -1 * xfix:decimals( $")
							.append(targetVariable.getVariableName()).append(") ) div 2  + $xfix:minRadius")
							.append(")");
				}
				// The whole abs(…) <= tolerance text replaces the test expression.
				localVarExp = sb.toString();
			}

			break;
		case NoCmp:
			// 无比较运算符，直接使用
			break;
		default:
			// An empty operator string falls back to eq.
			String op = complexRule.getComparator().getOperator();
			if (StringUtils.isEmpty(op)) {
				localVarExp = "$" + targetVariable.getVariableName() + " eq (" + locExcep + ")";
			} else {
				localVarExp = "$" + targetVariable.getVariableName() + " " + op + " (" + locExcep + ")";
			}
			break;
		}

		// The {…} parts are XPath evaluated by the message processor: first the main variable,
		// then the computed expression, then the difference when a tolerance test exists.
		sbMsg.append("  披露值 = {$").append(targetVariable.getVariableName()).append("}")
				.append(XbrlEnviroment.NewLine);
		sbMsg.append("  计算值 = { " + locExcep).append("}").append(XbrlEnviroment.NewLine);
		if (!StringUtils.isEmpty(checkRadius)) {
			sbMsg.append("  误差值 = { $checkRadius }").append(XbrlEnviroment.NewLine);
		}
		// 官方规则处理。
		if (index == 0 && this.builder.officialLoaded && !complexRule.isCustom() && !hasSerial) {
			// A rule defined by the loaded official set is not written twice: only at index 0, for
			// non-custom, non-serial rules, and only when the official test text equals this one
			// and every bound variable concept is used by it.
			IAssertionInfo assertion = this.builder.getAssertionInfo(complexRule.getId());
			if (assertion != null && StringUtils.equals(assertion.getTestExpression(), localVarExp.trim())) {
				boolean sameVariables = true;
				// Variables without a concept QName are ignored in the comparison.
				for (XfbFactVariable variable : this.variables) {
					QName qname = variable.getConceptQName();
					if (qname != null && !(assertion.isUseConcept(qname))) {
						sameVariables = false;
						break;
					}
				}
				if (sameVariables) {
					if (this.builder.isOfficialAssertion(complexRule.getId())) {
						setError(true);
						return;
					}
				}
			}
		}

		// For single-value rules, each other item variable is marked valid when its concept is in
		// the builder's QName set; mergeCells turns on if any is, and those variables later get
		// the NoMergeCell filter.
		boolean mergeCells = false;
		if (!complexRule.isMultiValue()) {
			HashSet<QName> existings = this.builder.getQNameSet();
			for (XfbFactVariable variable : getVariables()) {
				if (variable.getConceptMapping() == null) {
					continue;
				}
				if (variable.getConceptMapping() == itemType) {
					continue;
				}
				if (!(variable.getConceptMapping() instanceof MapItemType)) {
					continue;
				}
				XbrlConcept concept = variable.getBoundConcept();
				if (concept != null) {
					variable.valid = existings.contains(concept.getQName());
					mergeCells |= variable.valid;
				}
			}
		}
		if (mergeCells == true && complexRule.isMultiValue()) {
			mergeCells = false;
		}

		// The link is created here and appended after the assertion, so failures from this point
		// on leave a link in the linkbase for the per-index loop to remove.
		link = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
		link.setRole("http://www.xbrl.org/2008/role/link");
		builder.registerNamespaceOf(QNameConstants.valueAssertion);

		// The caption passed here is replaced as title below when a rule item exists; it then
		// becomes the numbered rule item id, a colon, and the caption.
		ValueAssertion assertion = link.createValueAssertion(complexRule.getCaption());
		assertion.setLabel(assertionLabel);
		String captionId = complexRule.getCaption();
		if (!StringUtils.isEmpty(this.complexRule.getRuleItem())) {
			StringBuilder idSB = new StringBuilder();
			builder.appendIdWithCounter(this.complexRule.getRuleItem(), idSB);
			captionId = idSB.append(": ").append(captionId).toString();
		}
		assertion.setId(complexRule.getId());
		// Per-index copies get the index appended, for example _101 at index 3 becomes _101_3, so
		// ids stay unique in the linkbase.
		if (index > 0) {
			assertion.setId(complexRule.getId() + "_" + index);
		}
		assertion.setTitle(captionId);

		String id = complexRule.getId();
		// Only the base id is recorded; the indexed copies are not added to idSet.
		if (index == 0 && !builder.idSet.contains(id)) {
			builder.idSet.add(id);
		}

		// Must run before the aspect model is chosen and before the variable loop, which reads
		// dimensional and each variable's dimension names.
		collectDimensions();

		assertion.setTestExpression(localVarExp);
		assertion.setImplicitFiltering(true);
		assertion.setAspectModel(dimensional ? AspectModel.Dimensional : AspectModel.NonDimensional);

		link.appendChild(assertion);
		linkbase.appendChild(link);

		// The radius text is guarded so a zero denominator yields 0 instead of a division error,
		// but only when the expression contains a spaced slash and exactly one denominator
		// variable.
		if (!StringUtils.isEmpty(checkRadius)) {
			// 分母为零时误差取 0
			if (this.complexRule != null && this.complexRule.getExpression().contains(" / ")) {
				String[] vars = this.complexRule.getCompiledExpression().getDenominatorVariable();
				if (vars != null && vars.length == 1) {
					String denominator = resolveVariableName(vars[0]);
					if (!StringUtils.isEmpty(denominator)) {
						checkRadius = "if ( $" + denominator + " eq 0) then 0 else " + checkRadius;
					}
				}
			}
			// Bound as a single value and linked from the assertion so the message's $checkRadius
			// placeholder can be evaluated.
			GeneralVariable radiusVariable = link.createGeneralVariable("checkRadius");
			radiusVariable.setAttribute(QNameConstants.select, checkRadius);
			radiusVariable.setBindAsSequence(false);
			link.appendChild(radiusVariable);

			VariableArc radiusArc = link.createVariableArc();
			radiusArc.setVariableName("checkRadius");
			radiusArc.setFrom(assertionLabel);
			radiusArc.setTo(radiusVariable.getLabel());
			link.appendChild(radiusArc);
			builder.addArcroleRef(radiusArc, "http://xbrl.org/arcrole/2008/variable-set");
		}

		// Per-link cache of locators and dimension filters, keyed by occ id, shared filter id or
		// dimension|member, so each is appended once and reused by every variable's arcs. Its size
		// also numbers new dimension filters.
		Map<String, ArcEnd> items = new HashMap<String, ArcEnd>();
		for (XfbFactVariable variable : getVariables()) {
			IMapInfo item = variable.getConceptMapping();
			MapItemType item1 = (item instanceof MapItemType) ? ((MapItemType) item) : null;
			XmtPeriod period = null;
			// A period reference on the mapping overrides the default report period chosen from
			// the concept's period type.
			if (item1 != null && !StringUtils.isEmpty(item1.getPeriodRef())) {
				period = builder.getPeriod(item1);
			}
			if (variable != targetVariable) {
				// Other variables are bound as sequences, so numeric ones are shown as their sum
				// in the message.
				if (variable.isNumericConcept()) {
					sbMsg.append("  ")
							.append(variable.getConceptMapping() != null ? variable.getConceptMapping().toString()
									: variable.getVariableName()).append(" = { sum( $")
							.append(variable.getVariableName()).append(" ) }").append(XbrlEnviroment.NewLine);
				} else {
					sbMsg.append("  ")
							.append(variable.getConceptMapping() != null ? variable.getConceptMapping().toString()
									: variable.getVariableName()).append(" = {$").append(variable.getVariableName())
							.append("}").append(XbrlEnviroment.NewLine);
				}
			}
			XbrlConcept concept = variable.getBoundConcept();
			// Reached after the link is already in the linkbase; the error flag tells callers to
			// treat it as a failed build.
			if (concept == null) {
				setError(true);
				logRuleError("目标科目没有找到：" + item.toString() + " " + variable.getConceptName());
				return;
			}

			String bodyValue = variable.getConceptName();
			String vname = variable.getVariableName();
			FactVariable factVariable = link.createFactVariable(vname);
			// The main variable binds one fact at a time; others bind sequences with a fallback of
			// 0 for simple numerics or the empty sequence otherwise, so absent facts do not stop
			// evaluation.
			if (variable == targetVariable) {
				factVariable.setBindAsSequence(false);
			} else {
				factVariable.setBindAsSequence(true);
				if (concept.isSimpleNumeric()) {
					factVariable.setFallbackValue("0");
				} else {
					factVariable.setFallbackValue("()");
				}
			}

			link.appendChild(factVariable);

			VariableArc arc = link.createVariableArc();
			arc.setVariableName(variable.getVariableName());
			arc.setFrom(assertionLabel);
			arc.setTo(factVariable.getLabel());
			link.appendChild(arc);
			builder.addArcroleRef(arc, "http://xbrl.org/arcrole/2008/variable-set");

			// Location filters go only on other variables, chosen by how the main variable's
			// location relates to this one.
			if (concept != null && item != this.itemType) {
				LocationType v_locType = targetVariable.GetLocationType(variable, this, builder);

				Filter filter = null;
				// Covered: an aspect-cover on location, so implicit filtering does not require the
				// same location as the main fact.
				if (v_locType == LocationType.Covered) {
					filter = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_"
							+ variable.getVariableName(), null);
					link.appendChild(filter);

					XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
					ele_aspect.setInnerText("location");
					filter.appendChild(ele_aspect);

				} else if (v_locType == LocationType.PrimaryParentDecedants) {
					// When the variable sits in a tuple, a tuple parent filter naming that tuple
					// concept is used; otherwise the location aspect is covered as in the Covered
					// case.
					if (variable.tupleConcept != null) {
						// 限定在同一父元组下
						builder.registerNamespaceOf(variable.tupleConcept.getQName());
						filter = (Filter) link.createResource(parentFilter, "Location_" + variable.getVariableName(),
								null);
						link.appendChild(filter);

						XdmElement ele_filter = link.getOwnerDocument().createElement("tf:parent",
								parentFilter.getNamespaceURI());
						filter.appendChild(ele_filter);

						XdmElement ele_qname = link.getOwnerDocument().createElement("tf:qname",
								parentFilter.getNamespaceURI());
						ele_qname.setInnerText(variable.tupleConcept.getPrefixedName());
						ele_filter.appendChild(ele_qname);
					} else {
						// 父亲不属于tuple，
						filter = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_"
								+ variable.getVariableName(), null);
						link.appendChild(filter);

						XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
						ele_aspect.setInnerText("location");
						filter.appendChild(ele_aspect);
					}
				} else if (v_locType == LocationType.TupleCustomItem) {
					// A tuple location filter placed relative to the facts of variable v0 via the
					// path given here.
					IQName filterName = IQName.get("http://xbrl.org/2008/filter/tuple", "locationFilter");
					builder.registerNamespaceOf(filterName);
					Resource filterResource = link.createResource(filterName, "Location_" + variable.getVariableName(),
							null);
					if (filterResource instanceof Filter) {
						filter = (Filter) filterResource;
						filter.setAttribute("location", "../*/*");
						filter.setAttribute("variable", "v0");
						link.appendChild(filter);
					}
				}
				if (filter != null) {
					VariableFilterArc aspect = link.createVariableFilterArc();
					aspect.setFrom(factVariable.getLabel());
					aspect.setTo(filter.getLabel());
					link.appendChild(aspect);
				}

			}
			// Whether this variable's axis values matched a segment occ, a scenario occ, or an
			// explicit/typed dimension; these decide the NoSegment and NoScenario filters below.
			boolean matchsegs = false;
			boolean matchscns = false;
			boolean matchdims = false;

			if (item1.getAxisValues() != null && item1.getAxisValues().size() > 0) {
				// The pending arc lists collect only this variable's segment and scenario arcs, so
				// the dynamic-filter handling below can uncover them together.
				if (this.builder.needsFilterLists) {
					this.builder.pendingScenarioArcs.clear();
					this.builder.pendingSegmentArcs.clear();
				}

				boolean syndrome = false;
				boolean scenario_syndrome = false;
				for (AxisValue axisValue : item1.getAxisValues()) {
					String occ = axisValue.occRef;
					ArcEnd arcEnd = null;
					String arcDimension = null;
					OccContextElement contextElement = OccContextElement.Auto;
					// An axis value with an occ reference uses the builder's shared Segment_ or
					// Scenario_ filter for that occ, resolved through the alias table; the first
					// use appends a locator and caches it, and later uses only set the flags.
					if (!StringUtils.isEmpty(occ)) {
						arcEnd = items.get(occ);
						if (arcEnd == null) {
							XmtOcc xmtOcc = builder.getTemplate().getOcc(occ);
							if (xmtOcc != null) {
								arcDimension = xmtOcc.dimension;
								switch (xmtOcc.contextElement) {
								case Segment:
									contextElement = OccContextElement.Segment;
									String vx = builder.resolveAlias("Segment_" + occ.trim());
									Loc loc = link.createLoc(builder.filterById.get(vx), vx);
									loc.setAttribute(QNameConstants.xlinkHref, "#" + vx);
									link.appendChild(loc);
									items.put(occ, loc);
									arcEnd = loc;
									matchsegs = true;
									break;
								case Scenario:
									contextElement = OccContextElement.Scenario;
									String vs = builder.resolveAlias("Scenario_" + occ.trim());
									Loc locs = link.createLoc(builder.filterById.get(vs), vs);
									locs.setAttribute(QNameConstants.xlinkHref, "#" + vs);
									link.appendChild(locs);
									items.put(occ, locs);
									arcEnd = locs;
									matchscns = true;
									break;
								default:
									break;
								}
							}
						} else {
							// Cached occ: no new locator, but the context element is still read so
							// the match flags and pending lists stay correct.
							XmtOcc xmtOcc = builder.getTemplate().getOcc(occ);
							if (xmtOcc != null) {
								contextElement = xmtOcc.contextElement;
								switch (xmtOcc.contextElement) {
								case Segment:
									matchsegs = true;
									break;
								case Scenario:
									matchscns = true;
									break;
								default:
									break;
								}
							}
						}
					} else {
						// Without an occ reference the axis value becomes a dimension filter in
						// this link, or nothing when resolveArcEnd finds no match.
						arcEnd = resolveArcEnd(axisValue, items);
						arcDimension = axisValue.dimension;
					}
					// A dimension filter counts as a dimension match, which suppresses the
					// NoSegment and NoScenario exclusions.
					if (arcEnd != null) {
						if (arcEnd instanceof TypedDimension || arcEnd instanceof ExplicitDimension) {
							matchdims = true;
						}
						VariableFilterArc segArc = link.createVariableFilterArc();
						segArc.setFrom(factVariable.getLabel());
						segArc.setTo(arcEnd.getLabel());

						Loc loc = (arcEnd instanceof Loc) ? (Loc) arcEnd : null;
						// A locator whose href ends in _Dyna is not covered, and marks a dynamic
						// segment or scenario so the other arcs can be uncovered too.
						if (loc != null && loc.getHref() != null && loc.getHref().endsWith("_Dyna")) {
							segArc.setCover(false);
							// 动态过滤器
							if (contextElement == OccContextElement.Segment) {
								syndrome = true;
							} else if (contextElement == OccContextElement.Scenario) {
								scenario_syndrome = true;
							}
						}

						if (arcEnd instanceof TypedDimension) {
							if (StringUtils.isEmpty(arcDimension)) {
								logger.error("型式维度错误: 可能造成cover设置错误.");
							}
							// The arc covers the typed dimension only when some item variable does
							// not reference that dimension; when all do, the dimension is left to
							// implicit matching.
							segArc.setCover(this.isDimensionUncovered(arcDimension));
						}
						link.appendChild(segArc);

						if (this.builder.needsFilterLists) {
							if (contextElement == OccContextElement.Segment) {
								this.builder.pendingSegmentArcs.add(segArc);
							} else if (contextElement == OccContextElement.Scenario) {
								this.builder.pendingScenarioArcs.add(segArc);
							}
						}
					}
				}
				// With more than one segment kind in the template, the builder supplies a key for
				// a shared not-segment filter matching these axis values; a dynamic segment then
				// uncovers that arc and every pending segment arc.
				if (this.builder.segmentCount > 1) {
					String segmentKey = this.builder.buildSegmentNotFilter(item1.getAxisValues());
					if (!StringUtils.isEmpty(segmentKey)) {
						ArcEnd arcEnd = items.get(segmentKey);
						if (arcEnd == null) {
							Loc loc = link.createLoc(builder.filterById.get(segmentKey), segmentKey);
							loc.setAttribute(QNameConstants.xlinkHref, "#" + segmentKey);
							link.appendChild(loc);
							items.put(segmentKey, loc);
							arcEnd = loc;
							matchsegs = true;
						}
						VariableFilterArc segArc = link.createVariableFilterArc();
						segArc.setFrom(factVariable.getLabel());
						segArc.setTo(arcEnd.getLabel());
						if (syndrome) {
							segArc.setCover(false);
							for (VariableFilterArc _arc : this.builder.pendingSegmentArcs) {
								_arc.setCover(false);
							}
						}
						link.appendChild(segArc);
					} else if (syndrome) {
						for (VariableFilterArc _arc : this.builder.pendingSegmentArcs) {
							_arc.setCover(false);
						}
					}
				}

				// The same handling for scenarios, using the builder's scenario key and the
				// pending scenario arcs.
				if (this.builder.scenarioCount > 1) {
					String segmentKey = this.builder.buildScenarioNotFilter(item1.getAxisValues());
					if (!StringUtils.isEmpty(segmentKey)) {
						ArcEnd arcEnd = items.get(segmentKey);
						if (arcEnd == null) {
							Loc loc = link.createLoc(builder.filterById.get(segmentKey), segmentKey);
							loc.setAttribute(QNameConstants.xlinkHref, "#" + segmentKey);
							link.appendChild(loc);
							items.put(segmentKey, loc);
							arcEnd = loc;
							matchscns = true;
						}
						VariableFilterArc segArc = link.createVariableFilterArc();
						segArc.setFrom(factVariable.getLabel());
						segArc.setTo(arcEnd.getLabel());
						if (scenario_syndrome) {
							segArc.setCover(false);
							for (VariableFilterArc _arc : this.builder.pendingScenarioArcs) {
								_arc.setCover(false);
							}
						}
						link.appendChild(segArc);
					} else if (scenario_syndrome) {
						for (VariableFilterArc _arc : this.builder.pendingScenarioArcs) {
							_arc.setCover(false);
						}
					}
				}
			}

			// In the dimensional model each variable gets default-member filters for dimensions it
			// does not use, plus a shared filter on how many axes a fact has. Example: two axis
			// values ask the builder for its count filter for 2.
			if (dimensional) {
				appendDimensionFilters(variable, factVariable, item1, items);

				int dimCount = item1.getAxisValues() != null ? item1.getAxisValues().size() : 0;
				String axisKey = this.builder.getFactAxisCountFilter(dimCount);
				ArcEnd axisMember = items.get(axisKey);
				if (axisMember == null) {
					Loc loc = link.createLoc(builder.filterById.get(axisKey), axisKey);
					loc.setAttribute(QNameConstants.xlinkHref, "#" + axisKey);
					link.appendChild(loc);
					items.put(axisKey, loc);
					axisMember = loc;

				}
				VariableFilterArc axisArc = link.createVariableFilterArc();
				axisArc.setFrom(factVariable.getLabel());
				axisArc.setTo(axisMember.getLabel());
				link.appendChild(axisArc);
			}
			// 非维度模型下，无 segment / scenario 时加排除过滤
			if (!dimensional) {
				// In the non-dimensional model, a variable that matched no segment and no
				// dimension is linked to the shared NoSegment filter with complement set, so that
				// filter's condition is negated; the same follows for scenarios.
				if (!(matchdims) && matchsegs == false) {
					ArcEnd ems = items.get("NoSegment");
					if (ems == null) {
						Loc emf = link.createLoc(builder.filterById.get("NoSegment"), "NoSegment");
						emf.setHref("#NoSegment");
						ems = emf;
						link.appendChild(emf);
						items.put("NoSegment", ems);
					}
					VariableFilterArc arc_no = link.createVariableFilterArc();
					arc_no.setFrom(factVariable.getLabel());
					arc_no.setTo(ems.getLabel());
					arc_no.setComplement(true);
					link.appendChild(arc_no);
				}

				if (!(matchdims) && matchscns == false) {
					ArcEnd ems = items.get("NoScenario");
					if (ems == null) {
						Loc emf = link.createLoc(builder.filterById.get("NoScenario"), "NoScenario");
						emf.setHref("#NoScenario");
						ems = emf;
						link.appendChild(emf);
						items.put("NoScenario", ems);
					}
					VariableFilterArc arc_no = link.createVariableFilterArc();
					arc_no.setFrom(factVariable.getLabel());
					arc_no.setTo(ems.getLabel());
					arc_no.setComplement(true);
					link.appendChild(arc_no);
				}
			}

			// The concept's namespace must be declared for the concept name filter to resolve its
			// prefixed name.
			builder.registerNamespaceOf(concept.getQName());

			ConceptName conceptName = null;
			// AtIndex builds name the concept bound for this index; other builds use the mapping's
			// concept name.
			if (processType == SerialProcessType.AtIndex) {
				conceptName = link
						.createConceptName("Concept_" + variable.getVariableName(), concept.getPrefixedName());
			} else {
				conceptName = link.createConceptName("Concept_" + variable.getVariableName(), bodyValue);
			}

			// AsSingle serial items list every numbered concept in one concept filter, so one
			// variable collects all of them. Example: range {3,5} adds N2 and N3 from the standard
			// taxonomy, then prefix:N4 and prefix:N5 from the extension.
			if (item1 != null && item1.isSerialConcept() && processType == SerialProcessType.AsSingle) {
				int[] rs = serialRanges.get(variable.getConceptMapping());
				int maxIndex = rs[0];
				for (int i = 2; i <= maxIndex; i++) {
					appendConceptQName(conceptName, StringHelper.trimEndNumber(bodyValue) + i);
				}
				// 作为扩展元素；
				if (rs[1] > rs[0]) {
					// Extension names are built from the bound concept's local name and the user
					// prefix, and that namespace is registered for them.
					String standardNs = concept.getName();
					String prefix = this.builder.getExtendBuilder().getUserPrefix();
					QName qname = builder.createQName(standardNs, this.builder.getExtendBuilder().getExtendNamespaceURI());
					builder.registerNamespaceOf(qname);
					for (int i = rs[0] + 1; i <= rs[1]; i++) {
						appendConceptQName(conceptName, prefix + ":" + StringHelper.trimEndNumber(standardNs) + i);
					}

					// Extension members may sit in another tuple instance, so facts are tied to
					// the same parent when appendParentFilter's conditions hold.
					appendParentFilter(factVariable, concept, variable);
				}
			}
			link.appendChild(conceptName);

			VariableFilterArc conceptArc = link.createVariableFilterArc();
			conceptArc.setFrom(factVariable.getLabel());
			conceptArc.setTo(conceptName.getLabel());
			link.appendChild(conceptArc);

			builder.addArcroleRef(conceptArc, "http://xbrl.org/arcrole/2008/variable-filter");
			// Valid variables are tied to the shared NoMergeCell filter via a locator added once
			// and an arc to its label.
			if (mergeCells && variable.valid) {
				// 合并单元格过滤；
				String key = "NoMergeCell";
				ArcEnd member = items.get(key);
				if (member == null) {
					Loc loc = link.createLoc(member, key);
					loc.setHref("#" + key);
					link.appendChild(loc);
					items.put(key, loc);
				}
				VariableFilterArc arc2 = link.createVariableFilterArc();
				arc2.setFrom(factVariable.getLabel());
				arc2.setTo("NoMergeCell");
				link.appendChild(arc2);
			}

			// 时段过滤；元组类型不需要时段；
			Filter filter = null;
			// Tuple concepts only get a PTuple locator; filter stays null, so no period arc is
			// drawn for them.
			if (concept.isTuple()) {
				String key = "PTuple";
				ArcEnd member = items.get(key);
				if (member == null) {
					Loc loc = link.createLoc(member, key);
					loc.setHref("#" + key);
					link.appendChild(loc);
					items.put(key, loc);
				}
			} else {
				// The shared period filter id is PINSTANT or PDURATION from the concept's period
				// type, or the alias of P plus the mapped period name.
				String key = period == null ? concept.getPeriodType() == PeriodType.Instant ? "PINSTANT" : "PDURATION"
						: builder.resolveAlias("P" + period.name.trim());
				filter = builder.filterById.get(key);
				if (filter != null) {
					ArcEnd member = items.get(key);
					if (member == null) {
						Loc loc = link.createLoc(member, key);
						loc.setHref("#" + key);
						link.appendChild(loc);
						items.put(key, loc);
					}
				} else {
					// When no shared filter exists, a local period filter named P plus the
					// variable name is built from the mapped period's dates or the report dates.
					Period period1 = (Period) link.createResource(QNameConstants.pfPeriod, "P" + variable.getVariableName(),
							null);
					filter = period1;
					link.appendChild(filter);
					// Instant: compares the period instant with the instant variable, using the
					// period's end date when no instant is given. Duration: start and end must
					// both match. Example: start S and end E give xfi:period-start(.) eq $fnm:S
					// and xfi:period-end(.) eq $fnm:E_24H.
					if (concept.getPeriodType() == PeriodType.Instant) {
						String instant;
						if (period == null) {
							instant = "REPORT_END_DATE";
						} else {
							instant = period.instant;
							if (StringUtils.isEmpty(instant)) {
								instant = period.endDate;
							}
						}
						period1.setTestExpression("xfi:period-instant(.) eq $fnm:" + instant + "_24H");
					} else {
						String start;
						String end;
						if (period == null) {
							start = "REPORT_START_DATE";
							end = "REPORT_END_DATE";
						} else {
							end = period.instant;
							if (StringUtils.isEmpty(end)) {
								end = period.endDate;
							}
							start = period.startDate;
						}
						period1.setTestExpression("xfi:period-start(.) eq $fnm:" + start
								+ " and xfi:period-end(.) eq $fnm:" + end + "_24H");
					}
				}
			}

			// The arc targets the shared or local filter's label; for shared filters the locator
			// added above carries that label.
			if (filter != null) {
				VariableFilterArc timeArc = link.createVariableFilterArc();
				timeArc.setFrom(factVariable.getLabel());
				timeArc.setTo(filter.getLabel());
				link.appendChild(timeArc);
			}

			// 单位过滤
			Filter aspect_unit = null;
			// Tuples and non-monetary items cover the unit aspect, so only monetary items must
			// share the main fact's unit under implicit filtering.
			if (concept.isTuple() || !concept.isMonetaryItem()) {
				aspect_unit = (Filter) link.createResource(QNameConstants.acfAspectCover, "Unit_" + variable.getVariableName(),
						null);
				link.appendChild(aspect_unit);

				XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
				ele_aspect.setInnerText("unit");
				aspect_unit.appendChild(ele_aspect);
			}
			if (aspect_unit != null) {
				VariableFilterArc unitArc = link.createVariableFilterArc();
				unitArc.setFrom(factVariable.getLabel());
				unitArc.setTo(aspect_unit.getLabel());
				link.appendChild(unitArc);
			}

			// 主科目的标记过滤：事实无 tag 或 tag/otherTags 与主科目匹配
			if (variable == targetVariable && this.itemType != null && this.builder.getExtendBuilder().isSingleTaggedItemCheck()) {
				// The main fact must be untagged, tagged with this item's name, or list it in
				// otherTags. Example: item A gives not(@gbc:tag) or @gbc:tag eq 'A' or contains(
				// @gbc:otherTags, 'A'), where contains is a substring match.
				Filter tagFilter = (Filter) link.createResource(generalFilterName, "Tag_" + variable.getVariableName(),
						null);
				link.appendChild(tagFilter);
				builder.registerNamespaceOf(generalFilterName);
				builder.registerNamespace("http://www.obsavex.net", "gbc");
				String itemName = this.itemType.getName();
				tagFilter.setAttribute("test", "not(@gbc:tag) or @gbc:tag eq '" + itemName
						+ "' or contains( @gbc:otherTags, '" + itemName + "')");

				VariableFilterArc tagArc = link.createVariableFilterArc();
				tagArc.setFrom(factVariable.getLabel());
				tagArc.setTo(tagFilter.getLabel());
				link.appendChild(tagArc);
			}
		}

		// Each compiled precondition is translated with this object's variable names; empty
		// results are skipped, so numbering counts only written preconditions.
		if (this.complexRule.getPreconditions() != null) {
			int icond = 0;
			for (Precondition cond : this.complexRule.getPreconditions()) {
				CompiledExpression compi = cond.getCompiledExpression();
				if (compi == null) {
					continue;
				}
				String testExp = this.builder.toXPath(compi, this);
				if (StringUtils.isEmpty(testExp)) {
					continue;
				}
				net.obsavex.xbrl.core.formula.Precondition precondition = (net.obsavex.xbrl.core.formula.Precondition) (Object) link
						.createResource(QNameConstants.precondition, "precondition_" + (++icond), null);
				precondition.setTestExpression(testExp);
				link.appendChild(precondition);

				Arc arc = link.createArc(QNameConstants.genericArc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition", "1.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(precondition.getLabel());
				link.appendChild(arc);
				this.builder.addArcroleRef(arc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition");
			}
		}
		// Denominator preconditions are written when the rule asks for a positive denominator, or
		// implicitly when it has no preconditions, contains a spaced slash, and has exactly one
		// denominator variable; the implicit case tests ne 0 instead of gt 0.
		boolean denominatorGt0 = complexRule.isDenominatorGt0();
		boolean hasDenominatorGt0 = false;
		if (denominatorGt0 == false
				&& (this.complexRule.getPreconditions() == null || this.complexRule.getPreconditions().isEmpty())
				&& complexRule.getExpression().contains(" / ") && this.complexRule.getCompiledExpression() != null) {
			String[] vars = this.complexRule.getCompiledExpression().getDenominatorVariable();
			if (vars != null && vars.length == 1)
				hasDenominatorGt0 = true;
		}
		if (this.complexRule != null && (denominatorGt0 || hasDenominatorGt0)
				&& this.complexRule.getCompiledExpression() != null) {
			// 分母不为零的表达式；
			Map<String, IExpression> exps = new HashMap<String, IExpression>();
			// Only top-level children are scanned: each / operator's following node is a
			// denominator when it contains a formula variable, and it is rendered by
			// appendExpressionText.
			List<IExpression> children = this.complexRule.getCompiledExpression().getChildren();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < children.size() - 1; i++) {
				FormulaOperator op = (children.get(i) instanceof FormulaOperator) ? ((FormulaOperator) children
						.get(i)) : null;
				if (op != null && StringUtils.equals(op.getSign(), "/")) {
					IExpression iExp = children.get(i + 1);
					if (iExp != null && compiledExpression.containsFormulaVar(iExp)) {
						sb.setLength(0);
						appendExpressionText(iExp, sb);
						String exp = sb.toString();
						if (!StringUtils.isEmpty(exp)) {
							// Keyed by rendered text, so a denominator used twice yields one
							// precondition. Example: $v1 / $v2 + $v3 / $v2 gives a single ($v2) ne
							// 0.
							exps.put(exp, iExp);
						}
					}
				}
			}
			int j = 0;
			// HashMap iteration order decides which denominator gets which precond_deno_ number.
			for (String exp : exps.keySet()) {
				net.obsavex.xbrl.core.formula.Precondition precondition = (net.obsavex.xbrl.core.formula.Precondition) (Object) link
						.createResource(QNameConstants.precondition, "precond_deno_" + (++j), null);
				precondition.setTestExpression("(" + exp + ") " + (denominatorGt0 ? " gt 0" : " ne 0"));
				link.appendChild(precondition);

				Arc arc = link.createArc(QNameConstants.genericArc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition", "1.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(precondition.getLabel());
				link.appendChild(arc);
				this.builder.addArcroleRef(arc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition");
			}
		}

		// Unless always-check, the assertion also requires that at least one other variable bound
		// a real fact rather than its fallback value.
		if (this.complexRule != null && !this.complexRule.isAlwaysCheck()) {
			// 其他科目至少有一个事实存在时才校验
			StringBuilder sbsome = new StringBuilder(60 + getVariables().size() * 5).append("some $fact in (");
			// ind ends at the number of other variables minus one, so the precondition is written
			// only when there are at least two of them; with one, ind is 0 and nothing is added.
			int ind = -1;
			for (XfbFactVariable variable : getVariables()) {
				if (variable == targetVariable) {
					continue;
				}
				if (++ind != 0) {
					sbsome.append(", ");
				}
				sbsome.append("$");
				sbsome.append(variable.getVariableName());
			}
			if (ind > 0) {
				sbsome.append(" ) satisfies $fact instance of element()");
				net.obsavex.xbrl.core.formula.Precondition precondition = (net.obsavex.xbrl.core.formula.Precondition) (Object) link
						.createResource(QNameConstants.precondition, "precondition_has_children", null);
				precondition.setTestExpression(sbsome.toString());
				link.appendChild(precondition);

				Arc arc = link.createArc(QNameConstants.genericArc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition", "1.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(precondition.getLabel());
				link.appendChild(arc);
				this.builder.addArcroleRef(arc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition");
			}
		}

		// Message
		GenericMessage msg = (GenericMessage) (Object) link.createResource(QNameConstants.msgMessage,
				"umsg_" + assertion.getLabel(), "http://www.xbrl.org/2010/role/message");
		// Message resource with the standard message role, holding the title, the value lines and,
		// when present, the difference line built above.
		msg.setLang("zh");
		msg.setInnerText(sbMsg.toString());
		link.appendChild(msg);

		// Shown when the assertion fails; statement items also attach the same message to the
		// satisfied case below.
		Arc messageArc = link.createArc(QNameConstants.genericArc,
				"http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "1.0");
		messageArc.setFrom(assertion.getLabel());
		messageArc.setTo(msg.getLabel());
		link.appendChild(messageArc);

		this.builder.addArcroleRef(messageArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message");

		if (this.itemType != null && this.itemType.isStatementItem(true)) {
			Arc msgSatisfyArc = link.createArc(QNameConstants.genericArc,
					"http://xbrl.org/arcrole/2010/assertion-satisfied-message", "2.0");
			msgSatisfyArc.setFrom(assertion.getLabel());
			msgSatisfyArc.setTo(msg.getLabel());
			link.appendChild(msgSatisfyArc);

			this.builder.addArcroleRef(msgSatisfyArc, "http://xbrl.org/arcrole/2010/assertion-satisfied-message");
		}
	}

	/**
	 * Recursively registers every variable under exp; a variable used as a length parameter is
	 * enabled, which in the tuple path changes its fallback and message text.
	 */
	void markLengthParams(IExpression exp) {
		for (IExpression iExp : exp.getChildren()) {
			if (iExp instanceof FormulaVar) {
				FormulaVar var = (FormulaVar) iExp;
				XfbFactVariable variable = findOrCreateVariable(var);
				if (variable != null && var.isLengthParam()) {
					variable.setEnabled(true);
				}
			} else if (iExp.getChildren() != null) {
				markLengthParams(iExp);
			}
		}
	}

	public XfbFactVariable getTargetVariable() {
		return targetVariable;
	}

	/**
	 * Reuses the variable made for the same formula node, then one with the same mapping, so an
	 * item named twice in the expression shares one variable. A name with no mapping is resolved
	 * through the builder and stored on the node.
	 */
	XfbFactVariable findOrCreateVariable(FormulaVar key) {
		for (XfbFactVariable v : getVariables()) {
			if (v.getFormula() == key) {
				return v;
			}
		}
		if (key.getMapInfo() == null) {
			String vName = key.getName();
			IMapInfo item = builder.getMapping().getMapping(vName);
			if (item == null) {
				// 期间日期变量或 this 不需要映射。
				if (builder.isPeriodDateName(vName) || "this".equals(vName)) {
					// Period-date names and this need no fact variable; null here does not mark an
					// error.
					return null;
				}
				// An unmapped name, or one mapped to something other than a concept, marks an
				// error, which stops the build after registration.
				setError(true);
				logRuleIssue(vName + "'s mapping not found.");
				return null;
			} else {
				MapConcept concept = item instanceof MapConcept ? (MapConcept) item : null;
				if (concept == null) {
					setError(true);
					logRuleIssue(vName + " is not map to concept.");
					return null;
				}
				key.setMapInfo(concept);
			}

		}
		for (XfbFactVariable v : getVariables()) {
			if (v.getConceptMapping() == key.getMapInfo()) {
				return v;
			}
		}
		XfbFactVariable v2 = new XfbFactVariable(key);
		getVariables().add(v2);
		return v2;
	}

	private void logRuleIssue(String message) {
		if (this.builder.isRaiseBuildError()) {
			logger.error(complexRule.getId() + " " + complexRule.getExpression() + " " + message);
		}
	}

	List<XfbFactVariable> getVariables() {
		return variables;
	}

	/**
	 * Adds a cf:concept element with one cf:qname child holding the name; empty names are ignored.
	 */
	private void appendConceptQName(ConceptName conceptName, String conceptqname) {
		if (!StringUtils.isEmpty(conceptqname)) {
			XdmElement ele_concept = conceptName.getOwnerDocument().createElement(QNameConstants.cfConcept);
			conceptName.appendChild(ele_concept);
			XdmElement ele_qname = conceptName.getOwnerDocument().createElement(QNameConstants.cfQName);
			ele_concept.appendChild(ele_qname);
			ele_qname.setInnerText(conceptqname);
		}
	}

	/**
	 * Explicit dimension filter for one dimension and member, keyed dimension|member. The name
	 * uses the cache size, for example emf_3 when three entries exist, and the cache only grows,
	 * so names stay unique within a link.
	 */
	private ArcEnd getOrCreateExplicitDimension(AxisValue axisValue, Map<String, ArcEnd> annotations) {
		String key = axisValue.dimension + "|" + axisValue.member;
		ArcEnd emf = annotations.get(key);
		if (emf == null) {
			String emfName = "emf_" + annotations.size();
			ExplicitDimension emf_dimension = link.createExplicitDimension(emfName, axisValue.dimension);
			ExplicitDimensionMember member = emf_dimension.createMember();
			XbrlElement eleQname = new XbrlElement("df", "qname", "http://xbrl.org/2008/filter/dimension",
					emf_dimension.getOwnerDocument());
			eleQname.setInnerText(axisValue.member);
			member.appendChild(eleQname);
			emf_dimension.appendChild(member);
			link.appendChild(emf_dimension);
			annotations.put(key, emf_dimension);
			emf = emf_dimension;
		}
		return emf;
	}

	/**
	 * Keyed dimension|default, the same key appendTypedDefaultFilter uses, so both share one typed
	 * filter per dimension.
	 */
	private ArcEnd getOrCreateTypedDimension(AxisValue axisValue, Map<String, ArcEnd> annotations) {
		String key = axisValue.dimension + "|default";
		ArcEnd emf = annotations.get(key);
		if (emf == null) {
			String emfName = "tmf_" + annotations.size();
			TypedDimension emf_dimension = createTypedDimension(emfName, axisValue.dimension);
			link.appendChild(emf_dimension);
			annotations.put(key, emf_dimension);
			emf = emf_dimension;
		}
		return emf;
	}

	/**
	 * Returns true when at least one item variable has no axis value naming the dimension, either
	 * directly or through its occ; variables without an item mapping are ignored. Example: v0 and
	 * v1 both on dimension D give false, and if v1 lacks D it is true.
	 */
	private boolean isDimensionUncovered(String dimension) {
		boolean matchDims = true;
		for (XfbFactVariable variable : getVariables()) {
			MapItemType itemInfo = variable.getMapItemInfo();
			if (itemInfo == null) {
				continue;
			}

			boolean match = false;
			if (itemInfo.getAxisValues() != null) {
				for (AxisValue axisValue : itemInfo.getAxisValues()) {
					if (StringUtils.equals(axisValue.dimension, dimension)) {
						match = true;
						break;
					}
					if (!StringUtils.isEmpty(axisValue.occRef)) {
						XmtOcc occ = builder.getTemplate().getOcc(axisValue.occRef);
						if (occ != null && StringUtils.equals(dimension, occ.dimension)) {
							match = true;
							break;
						}
					}
				}
			}

			if (!match) {
				matchDims = false;
				break;
			}
		}
		return !matchDims;
	}

	/**
	 * An empty dimension name gives a typed dimension filter with no df:dimension child.
	 */
	private TypedDimension createTypedDimension(String emfName, String dimension) {
		TypedDimension emf_dimension = (TypedDimension) (Object) link.createResource(typedDimensionName, emfName, null);
		if (!StringUtils.isEmpty(dimension)) {
			XdmElement dfDimension = link.getOwnerDocument().createElement(QNameConstants.dfDimension);
			emf_dimension.appendChild(dfDimension);
			XdmElement dfName = link.getOwnerDocument().createElement(QNameConstants.dfQName);
			dfDimension.appendChild(dfName);
			dfName.setInnerText(dimension);
		}
		return emf_dimension;
	}

	/**
	 * Explicit dimension filter without a member, keyed by the dimension name alone, used when the
	 * member comes from the source rather than the mapping.
	 */
	private ArcEnd getOrCreateExplicitByDimension(AxisValue axisValue, Map<String, ArcEnd> annotations) {
		String key = axisValue.dimension;
		ArcEnd emf = annotations.get(key);
		if (emf == null) {
			String emfName = "emf_" + annotations.size();
			ExplicitDimension emf_dimension = link.createExplicitDimension(emfName, axisValue.dimension);
			link.appendChild(emf_dimension);
			annotations.put(key, emf_dimension);
			emf = emf_dimension;
		}
		return emf;
	}

	/**
	 * Precedence: dimension and member give an explicit member filter; source and dimension look
	 * the dimension up and pick a typed or explicit filter; anything else yields no filter and no
	 * arc.
	 */
	private ArcEnd resolveArcEnd(AxisValue axisValue, Map<String, ArcEnd> annotations) {
		if (!StringUtils.isEmpty(axisValue.dimension) && !StringUtils.isEmpty(axisValue.member)) {
			return getOrCreateExplicitDimension(axisValue, annotations);
		}
		if (!StringUtils.isEmpty(axisValue.source) && !StringUtils.isEmpty(axisValue.dimension)) {
			XbrlConcept dimConcept = builder.getTaxonomySet().getConcept(axisValue.dimension);
			if (dimConcept != null) {
				if (dimConcept.isTypedDimension()) {
					return getOrCreateTypedDimension(axisValue, annotations);
				}
				if (dimConcept.isExplicitDimension()) {
					return getOrCreateExplicitByDimension(axisValue, annotations);
				}
			}
		}
		return null;
	}

	/**
	 * For each dimension used anywhere in this rule but not by this variable, adds a filter
	 * keeping the variable's facts on that dimension's default; entries without a concept or that
	 * are not dimensions are skipped.
	 */
	private void appendDimensionFilters(XfbFactVariable variable, FactVariable factVariable, MapItemType itemType,
			Map<String, ArcEnd> annotations) {

		if (this.dimensionConcepts == null) {
			return;
		}
		for (Map.Entry<String, XbrlConcept> entry : dimensionConcepts.entrySet()) {
			if (variable.conceptsByName != null && variable.conceptsByName.containsKey(entry.getKey())) {
				continue;
			}
			if (entry.getValue() == null) {
				continue;
			}
			if (!entry.getValue().isDimension()) {
				continue;
			}

			if (entry.getValue().isExplicitDimension()) {
				appendExplicitDefaultFilter(factVariable, entry.getKey(), entry.getValue(), annotations);
			} else if (entry.getValue().isTypedDimension()) {
				appendTypedDefaultFilter(factVariable, entry.getKey(), entry.getValue(), annotations);
			}
		}
	}

	/**
	 * Filters on the taxonomy's default member of the dimension; a dimension with no resolvable
	 * default adds nothing.
	 */
	private void appendExplicitDefaultFilter(FactVariable factVariable, String dimension, XbrlConcept entryValue,
			Map<String, ArcEnd> annotations) {
		QName defaultName = taxonomySet.getDefaultDimensionMember(entryValue.getQName());
		XbrlConcept conceptValue = taxonomySet.getConcept(defaultName);
		if (conceptValue == null) {
			return;
		}
		String defaultNameText = conceptValue.getPrefixedName();
		String key = dimension + "|default";
		ArcEnd emf = annotations.get(key);
		if (emf == null) {
			String emfName = "emf_" + annotations.size();
			ExplicitDimension emf_dimension = link.createExplicitDimension(emfName, dimension);

			ExplicitDimensionMember member = emf_dimension.createMember();
			XbrlElement elemQname = new XbrlElement("df", "qname", "http://xbrl.org/2008/filter/dimension",
					emf_dimension.getOwnerDocument());
			elemQname.setInnerText(defaultNameText);
			member.appendChild(elemQname);

			emf_dimension.appendChild(member);
			link.appendChild(emf_dimension);
			annotations.put(key, emf_dimension);
			emf = emf_dimension;
		}
		VariableFilterArc arc_no = link.createVariableFilterArc();
		arc_no.setFrom(factVariable.getLabel());
		arc_no.setTo(emf.getLabel());
		link.appendChild(arc_no);
	}

	/**
	 * The typed filter is attached with complement set, so facts carrying any value for that typed
	 * dimension are excluded.
	 */
	private void appendTypedDefaultFilter(FactVariable factVariable, String dimension, XbrlConcept entryValue,
			Map<String, ArcEnd> annotations) {

		String key = dimension + "|default";
		ArcEnd emf = annotations.get(key);
		if (emf == null) {
			TypedDimension emf_dimension = createTypedDimension("tmf_" + annotations.size(), dimension);
			link.appendChild(emf_dimension);

			annotations.put(key, emf_dimension);
			emf = emf_dimension;
		}
		VariableFilterArc arc_no = link.createVariableFilterArc();
		arc_no.setFrom(factVariable.getLabel());
		arc_no.setTo(emf.getLabel());
		arc_no.setComplement(true);
		link.appendChild(arc_no);

	}

	/**
	 * Collects each variable's dimension names, direct or via occ, into its own map and into
	 * dimensionConcepts. The rule becomes dimensional only when one of them is a real dimension
	 * concept and every occ met has a dimension. The dimension namespace is registered before the
	 * allOcc downgrade, so it is registered even when the model ends up non-dimensional.
	 */
	private void collectDimensions() {
		boolean anyOcc = false;
		boolean allOcc = true;
		dimensionConcepts = new HashMap<String, XbrlConcept>();
		TaxonomySet taxonomySet = this.builder.getTaxonomySet();
		for (XfbFactVariable variable : getVariables()) {
			Map<String, XbrlConcept> conceptsByName = null;
			IMapInfo info = variable.getConceptMapping();
			MapItemType mapItemType = info instanceof MapItemType ? (MapItemType) info : null;

			if (mapItemType != null && mapItemType.getAxisValues() != null && mapItemType.getAxisValues().size() > 0) {
				for (AxisValue axisValue : mapItemType.getAxisValues()) {
					// A direct dimension name takes precedence over an occ reference on the same
					// axis value.
					if (!StringUtils.isEmpty(axisValue.dimension)) {
						XbrlConcept concept = taxonomySet.getConcept(axisValue.dimension);
						if (conceptsByName == null) {
							conceptsByName = new HashMap<String, XbrlConcept>();
						}
						conceptsByName.put(axisValue.dimension, concept);
						anyOcc = true;
						continue;
					} else if (StringUtils.isEmpty(axisValue.occRef)) {
						continue;
					}
					XmtOcc occ = this.builder.getTemplate().getOcc(axisValue.occRef);
					if (occ == null) {
						continue;
					}
					// One occ without a dimension makes allOcc false, which forces the
					// non-dimensional model.
					if (StringUtils.isEmpty(occ.dimension)) {
						allOcc = false;
						continue;
					}

					XbrlConcept concept = taxonomySet.getConcept(occ.dimension);
					if (conceptsByName == null) {
						conceptsByName = new HashMap<String, XbrlConcept>();
					}
					conceptsByName.put(occ.dimension, concept);
					anyOcc = true;
				}
			}
			if (conceptsByName != null) {
				variable.conceptsByName = conceptsByName;
				dimensionConcepts.putAll(conceptsByName);
			}
		}
		if (anyOcc && dimensionConcepts.size() > 0) {
			for (XbrlConcept concept : dimensionConcepts.values()) {
				if (concept != null && concept.isDimension()) {
					this.dimensional = true;
					break;
				}
			}
		}
		if (this.dimensional) {
			this.builder.registerNamespaceOf(QNameConstants.dfDimension);
		}
		if (this.dimensional && !allOcc) {
			this.dimensional = false;
		}
	}

	/**
	 * Tuple rules follow the serial path's compile, registration and filter steps, without serial
	 * handling, user_ pruning, main-fact checks, the official-rule check or the has-children
	 * precondition.
	 */
	private void buildTupleRule(Linkbase linkbase) {
		MapTuple tuple = this.tuple;
		CompiledExpression compiledExpression = this.complexRule.getCompiledExpression();
		if (compiledExpression == null) {
			try {
				compiledExpression = Parser.Compile(this.complexRule.getExpression());
			} catch (Exception e) {
				e.printStackTrace();
				setError(true);
				logRuleError("表达式错误：" + complexRule.getExpression());
				logger.error(complexRule.getExpression());
				logger.error(e.getMessage());
			}
		}
		if (compiledExpression == null) {
			return;
		}
		this.complexRule.setCompiledExpression(compiledExpression);

		if (compiledExpression.getChildren() != null) {
			for (IExpression subExp : compiledExpression.getChildren()) {
				if (subExp instanceof FormulaVar) {
					FormulaVar formulaVar = (FormulaVar) subExp;
					XfbFactVariable variable = findOrCreateVariable(formulaVar);
					// Unlike the serial path, top-level length-parameter variables are enabled
					// here as well as nested ones.
					if (variable != null && formulaVar.isLengthParam()) {
						variable.setEnabled(true);
					}
				} else if (subExp.getChildren() != null) {
					markLengthParams(subExp);
				}
			}
		}
		if (error) {
			return;
		}

		// 前置条件表达式解析
		if (this.complexRule.getPreconditions() != null) {
			IConditionContainer conditionContainer = this.complexRule;
			for (Precondition condition : conditionContainer.getPreconditions()) {
				compiledExpression = condition.getCompiledExpression();
				if (compiledExpression == null) {
					try {
						compiledExpression = Parser.Compile(condition.getEffectiveExpression());
					} catch (Exception e) {
						setError(true);
						logRuleError("嵌套条件表达式错误：" + condition.getEffectiveExpression());
						logger.error(e.getMessage());
					}
				}
				if (compiledExpression == null) {
					return;
				}
				condition.setCompiledExpression(compiledExpression);

				if (compiledExpression.getChildren() != null) {
					for (IExpression subExp : compiledExpression.getChildren()) {
						if (subExp instanceof FormulaVar) {
							FormulaVar formulaVar = (FormulaVar) subExp;
							XfbFactVariable variable = findOrCreateVariable(formulaVar);
							if (variable != null && formulaVar.isLengthParam()) {
								variable.setEnabled(true);
							}
						} else if (subExp.getChildren() != null) {
							markLengthParams(subExp);
						}
					}
				}

				if (error) {
					return;
				}
			}
		}

		// Binds concepts for every variable, falling back to the extension mapping's concept,
		// before names and value checks.
		for (XfbFactVariable variable : getVariables()) {
			MapConcept mapItemInfo = variable.getMapItemInfo();
			if (mapItemInfo != null) {
				XbrlConcept xbrlConcept = mapItemInfo.getXbrlConcept();
				if (xbrlConcept == null && mapItemInfo.getExtendConcept() != null) {
					xbrlConcept = mapItemInfo.getExtendConcept().getXbrlConcept();
				}
				variable.setBoundConcept(xbrlConcept);
			}
		}
		for (int i = 0; i < getVariables().size(); i++) {
			getVariables().get(i).setVariableName("v" + i);
		}

		// 第一个有值的科目作为主变量
		boolean oneWithValue = false;
		// As in the serial path, but the first other item with a non-empty fact also becomes the
		// main variable.
		boolean fullwithvalue = !checkChildValues;
		Outer_v1: for (XfbFactVariable variable : getVariables()) {
			if (variable.getConceptMapping() == null) {
				continue;
			}
			if (variable.getConceptMapping() == tuple) {
				continue;
			}
			if (!(variable.getConceptMapping() instanceof MapItemType)) {
				continue;
			}
			if (fullwithvalue) {
				break;
			}

			if (variable.getMapItemInfo() == null) {
				continue;
			}
			XbrlConcept concept = variable.getBoundConcept();
			if (concept != null) {
				oneWithValue = true;
				List<Fact> list = this.builder.getFactsByName().get(concept.getQName());

				if (list != null && list.size() > 0) {
					for (Fact fact : list) {
						if (!fact.isNil() && fact.getInnerText().length() > 0) {
							targetVariable = variable;
							fullwithvalue = true;
							break Outer_v1;
						}
					}
				}
			}
		}
		// Bound items that all lack values skip the tuple rule.
		if (oneWithValue && fullwithvalue == false) {
			setError(true);
			return;
		}
		// With no valued item, the first variable in the list is the main one; with no variables,
		// targetVariable stays null.
		if (targetVariable == null && getVariables().size() > 0) {
			targetVariable = getVariables().get(0);
		}

		boolean mergeCells = false;
		if (!complexRule.isMultiValue()) {
			HashSet<QName> existings = this.builder.getQNameSet();
			for (XfbFactVariable variable : getVariables()) {
				if (variable.getConceptMapping() == null) {
					continue;
				}
				if (variable.getConceptMapping() == this.itemType) {
					continue;
				}
				if (!(variable.getConceptMapping() instanceof MapItemType)) {
					continue;
				}
				XbrlConcept concept = variable.getBoundConcept();
				if (concept != null) {
					variable.valid = existings.contains(concept.getQName());
					mergeCells |= variable.valid;
				}
			}
		}
		if (mergeCells == true && complexRule.isMultiValue()) {
			mergeCells = false;
		}
		// The link is created here and appended just before the variables are written, so later
		// failures leave it in the linkbase with the error flag set.
		link = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
		link.setRole("http://www.xbrl.org/2008/role/link");
		builder.registerNamespaceOf(QNameConstants.valueAssertion);

		ValueAssertion assertion = link.createValueAssertion(complexRule.getCaption());
		assertion.setLabel(assertionLabel);
		String captionId = complexRule.getCaption();
		if (!StringUtils.isEmpty(this.complexRule.getRuleItem())) {
			StringBuilder idSB = new StringBuilder();
			builder.appendIdWithCounter(this.complexRule.getRuleItem(), idSB);
			captionId = idSB.append(": ").append(captionId).toString();
		}
		assertion.setId(complexRule.getId());
		assertion.setTitle(captionId);

		String id = complexRule.getId();
		if (!builder.idSet.contains(id)) {
			builder.idSet.add(id);
		}

		String testExpressionText = this.builder.toXPath(this.complexRule.getCompiledExpression(), this);
		StringBuilder sbMsg = new StringBuilder();
		// The header is the caption, or else a readable form of the compiled expression using
		// taxonomy labels.
		if (!StringUtils.isEmpty(this.complexRule.getCaption())) {
			sbMsg.append(this.complexRule.getCaption()).append("\r\n");
		} else {
			sbMsg.append("勾稽校验：【").append(compiledExpression.getReadableExpression(taxonomySet)).append("】\r\n");
		}

		collectDimensions();
		assertion.setTestExpression(testExpressionText);
		assertion.setImplicitFiltering(true);
		assertion.setAspectModel(dimensional ? AspectModel.Dimensional : AspectModel.NonDimensional);

		link.appendChild(assertion);

		linkbase.appendChild(link);

		// With no variables, a single tuple variable bound to the tuple's concept is added, with
		// every aspect covered so implicit filtering does not constrain it.
		if (getVariables().size() == 0) {
			// 无变量时直接校验元组本身
			FactVariable factVariable = link.createFactVariable("tuple");
			factVariable.setBindAsSequence(true);
			factVariable.setFallbackValue("()");
			link.appendChild(factVariable);

			VariableArc arc = link.createVariableArc();
			arc.setVariableName("tuple");
			arc.setFrom(assertionLabel);
			arc.setTo(factVariable.getLabel());
			link.appendChild(arc);

			this.builder.addArcroleRef(arc, "http://xbrl.org/arcrole/2008/variable-set");
			XbrlConcept concept = taxonomySet.getConcept(tuple.getConcept());
			if (concept != null) {
				builder.registerNamespaceOf(concept.getQName());
			}
			ConceptName conceptName = link.createConceptName("Concept_vtuple", tuple.getConcept());
			link.appendChild(conceptName);

			VariableFilterArc filterArc = link.createVariableFilterArc();
			filterArc.setFrom(factVariable.getLabel());
			filterArc.setTo(conceptName.getLabel());
			link.appendChild(filterArc);

			builder.addArcroleRef(filterArc, "http://xbrl.org/arcrole/2008/variable-filter");

			Filter filter = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_tuple", null);
			link.appendChild(filter);

			XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
			ele_aspect.setInnerText("all");
			filter.appendChild(ele_aspect);

			VariableFilterArc arc_aspect = link.createVariableFilterArc();
			arc_aspect.setFrom(factVariable.getLabel());
			arc_aspect.setTo(filter.getLabel());
			link.appendChild(arc_aspect);

		}

		Map<String, ArcEnd> items = new HashMap<String, ArcEnd>();
		for (XfbFactVariable variable : getVariables()) {
			IMapInfo item = variable.getConceptMapping();
			MapItemType item1 = (item instanceof MapItemType) ? ((MapItemType) item) : null;
			XmtPeriod period = null;
			if (item1 != null && !StringUtils.isEmpty(item1.getPeriodRef())) {
				period = builder.getPeriod(item1);
			}
			// Enabled numeric variables list their non-empty values; others show a sum, matching
			// how they are bound below.
			if (variable.isNumericConcept()) {
				if (variable.isEnabled()) {
					sbMsg.append("  ")
							.append(variable.getConceptMapping() != null ? variable.getConceptMapping().toString()
									: variable.getVariableName()).append(" = {  $");
					sbMsg.append(variable.getVariableName());
					if (variable.isEnabled()) {
						sbMsg.append("[string-length(string(.)) > 0]");
					}
					sbMsg.append(" }；").append(XbrlEnviroment.NewLine);
				} else {
					sbMsg.append("  ")
							.append(variable.getConceptMapping() != null ? variable.getConceptMapping().toString()
									: variable.getVariableName()).append(" = { sum( $");
					sbMsg.append(variable.getVariableName());
					if (variable.isEnabled()) {
						sbMsg.append("[string-length(string(.)) > 0]");
					}
					sbMsg.append(" ) }；").append(XbrlEnviroment.NewLine);
				}

			} else {
				sbMsg.append("  ")
						.append(variable.getConceptMapping() != null ? variable.getConceptMapping().toString() : variable
								.getVariableName()).append(" = {$").append(variable.getVariableName()).append("}；")
						.append(XbrlEnviroment.NewLine);
			}
			XbrlConcept concept = variable.getBoundConcept();
			if (concept == null) {
				setError(true);
				logRuleError("目标科目没有找到：" + item.toString() + " " + variable.getConceptName());
				return;
			}

			String bodyValue = variable.getConceptName();
			FactVariable factVariable = link.createFactVariable(variable.getVariableName());
			// Enabled numerics and all non-numerics fall back to the empty sequence and also bind
			// nil facts; other numerics fall back to 0. The main variable binds single facts,
			// others sequences.
			if (variable == targetVariable) {
				factVariable.setBindAsSequence(false);
				if (concept.isSimpleNumeric()) {
					if (variable.isEnabled()) {
						factVariable.setFallbackValue("()");
						factVariable.setAttribute(QNameConstants.nils, "true");
					} else {
						factVariable.setFallbackValue("0");
					}
				} else {
					factVariable.setFallbackValue("()");
					factVariable.setAttribute(QNameConstants.nils, "true");
				}
			} else {
				factVariable.setBindAsSequence(true);

				if (concept.isSimpleNumeric()) {
					if (variable.isEnabled()) {
						factVariable.setFallbackValue("()");
						factVariable.setAttribute(QNameConstants.nils, "true");
					} else {
						factVariable.setFallbackValue("0");
					}
				} else {
					factVariable.setFallbackValue("()");
					factVariable.setAttribute(QNameConstants.nils, "true");
				}
			}

			link.appendChild(factVariable);

			VariableArc arc = link.createVariableArc();
			arc.setVariableName(variable.getVariableName());
			arc.setFrom(assertionLabel);
			arc.setTo(factVariable.getLabel());
			link.appendChild(arc);

			this.builder.addArcroleRef(arc, "http://xbrl.org/arcrole/2008/variable-set");

			// Both location types handled here cover the location aspect; the tuple parent filter
			// is not used in this path.
			if (concept != null && item != tuple) {
				LocationType v_locType = targetVariable.GetLocationType(variable, this, builder);

				Filter filter = null;
				if (v_locType == LocationType.Covered) {
					filter = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_"
							+ variable.getVariableName(), null);
					link.appendChild(filter);

					XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
					ele_aspect.setInnerText("location");
					filter.appendChild(ele_aspect);

				} else if (v_locType == LocationType.PrimaryParentDecedants) {
					filter = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_"
							+ variable.getVariableName(), null);
					link.appendChild(filter);

					XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
					ele_aspect.setInnerText("location");
					filter.appendChild(ele_aspect);
				}
				if (filter != null) {
					VariableFilterArc aspect = link.createVariableFilterArc();
					aspect.setFrom(factVariable.getLabel());
					aspect.setTo(filter.getLabel());
					link.appendChild(aspect);
				}

			}

			boolean matchsegs = false;
			boolean matchscns = false;
			boolean matchdims = false;

			// Same occ and dimension resolution as the serial path, without dynamic filters or the
			// multi-segment not-filters.
			if (item1.getAxisValues() != null && item1.getAxisValues().size() > 0) {
				for (AxisValue axisValue : item1.getAxisValues()) {
					String occ = axisValue.occRef;
					ArcEnd arcEnd = null;
					String arcDimension = null;
					if (!StringUtils.isEmpty(occ)) {
						arcEnd = items.get(occ);
						if (arcEnd == null) {
							XmtOcc xmtOcc = builder.getTemplate().getOcc(occ);
							if (xmtOcc != null) {
								arcDimension = xmtOcc.dimension;
								switch (xmtOcc.contextElement) {
								case Segment:
									String vx = builder.resolveAlias("Segment_" + occ.trim());
									Loc loc = link.createLoc(builder.filterById.get(vx), vx);
									loc.setAttribute(QNameConstants.xlinkHref, "#" + vx);
									link.appendChild(loc);
									items.put(occ, loc);
									arcEnd = loc;
									matchsegs = true;
									break;
								case Scenario:
									String vs = builder.resolveAlias("Scenario_" + occ.trim());
									Loc locs = link.createLoc(builder.filterById.get(vs), vs);
									locs.setAttribute(QNameConstants.xlinkHref, "#" + vs);
									link.appendChild(locs);
									items.put(occ, locs);
									arcEnd = locs;
									matchscns = true;
									break;
								default:
									break;
								}
							}
						} else {
							XmtOcc xmtOcc = builder.getTemplate().getOcc(occ);
							if (xmtOcc != null) {
								switch (xmtOcc.contextElement) {
								case Segment:
									matchsegs = true;
									break;
								case Scenario:
									matchscns = true;
									break;
								default:
									break;
								}
							}
						}
					} else {
						arcEnd = resolveArcEnd(axisValue, items);
						arcDimension = axisValue.dimension;
					}
					if (arcEnd != null) {
						if (arcEnd instanceof TypedDimension || arcEnd instanceof ExplicitDimension) {
							matchdims = true;
						}
						VariableFilterArc segArc = link.createVariableFilterArc();
						segArc.setFrom(factVariable.getLabel());
						segArc.setTo(arcEnd.getLabel());
						if (arcEnd instanceof TypedDimension) {
							if (StringUtils.isEmpty(arcDimension)) {
								logger.error("型式维度错误: 可能造成cover设置错误.");
							}
							segArc.setCover(this.isDimensionUncovered(arcDimension));
						}
						link.appendChild(segArc);
					}
				}
			}

			// Only default-member filters here; no axis-count filter is added in the tuple path.
			if (dimensional) {
				appendDimensionFilters(variable, factVariable, item1, items);
			}
			// 非维度模型下，无 segment / scenario 时加排除过滤
			if (!dimensional) {
				if (!(matchdims) && matchsegs == false) {
					ArcEnd ems = items.get("NoSegment");
					if (ems == null) {
						Loc emf = link.createLoc(builder.filterById.get("NoSegment"), "NoSegment");
						emf.setHref("#NoSegment");
						ems = emf;
						link.appendChild(emf);
						items.put("NoSegment", ems);
					}
					VariableFilterArc arc_no = link.createVariableFilterArc();
					arc_no.setFrom(factVariable.getLabel());
					arc_no.setTo(ems.getLabel());
					arc_no.setComplement(true);
					link.appendChild(arc_no);
				}

				if (!(matchdims) && matchscns == false) {
					ArcEnd ems = items.get("NoScenario");
					if (ems == null) {
						Loc emf = link.createLoc(builder.filterById.get("NoScenario"), "NoScenario");
						emf.setHref("#NoScenario");
						ems = emf;
						link.appendChild(emf);
						items.put("NoScenario", ems);
					}
					VariableFilterArc arc_no = link.createVariableFilterArc();
					arc_no.setFrom(factVariable.getLabel());
					arc_no.setTo(ems.getLabel());
					arc_no.setComplement(true);
					link.appendChild(arc_no);
				}
			}

			builder.registerNamespaceOf(concept.getQName());

			// The concept filter always uses the mapping's concept name; tuple rules have no
			// numbered variants.
			ConceptName conceptName = link.createConceptName("Concept_" + variable.getVariableName(), bodyValue);
			link.appendChild(conceptName);

			VariableFilterArc conceptArc = link.createVariableFilterArc();
			conceptArc.setFrom(factVariable.getLabel());
			conceptArc.setTo(conceptName.getLabel());
			link.appendChild(conceptArc);
			builder.addArcroleRef(conceptArc, "http://xbrl.org/arcrole/2008/variable-filter");

			if (mergeCells && variable.valid) {
				// 合并单元格过滤；
				String key = "NoMergeCell";
				ArcEnd member = items.get(key);
				if (member == null) {
					Loc loc = link.createLoc(member, key);
					loc.setHref("#" + key);
					link.appendChild(loc);
					items.put(key, loc);
				}
				VariableFilterArc arc2 = link.createVariableFilterArc();
				arc2.setFrom(factVariable.getLabel());
				arc2.setTo("NoMergeCell");
				link.appendChild(arc2);
			}

			// 时段过滤；元组类型不需要时段；
			Filter filter = null;
			// As in the serial path, tuple concepts only get the PTuple locator and no period arc.
			if (concept.isTuple()) {
				String key = "PTuple";
				ArcEnd member = items.get(key);
				if (member == null) {
					Loc loc = link.createLoc(member, key);
					loc.setHref("#" + key);
					link.appendChild(loc);
					items.put(key, loc);
				}
			} else {
				String key = period == null ? concept.getPeriodType() == PeriodType.Instant ? "PINSTANT" : "PDURATION"
						: builder.resolveAlias("P" + period.name.trim());
				filter = builder.filterById.get(key);
				if (filter != null) {
					ArcEnd member = items.get(key);
					if (member == null) {
						Loc loc = link.createLoc(member, key);
						loc.setHref("#" + key);
						link.appendChild(loc);
						items.put(key, loc);
					}
				} else {
					Period period1 = (Period) link.createResource(QNameConstants.pfPeriod, "P" + variable.getVariableName(),
							null);
					filter = period1;
					link.appendChild(filter);
					if (concept.getPeriodType() == PeriodType.Instant) {
						String instant;
						if (period == null) {
							instant = "REPORT_END_DATE";
						} else {
							instant = period.instant;
							if (StringUtils.isEmpty(instant)) {
								instant = period.endDate;
							}
						}
						period1.setTestExpression("xfi:period-instant(.) eq $fnm:" + instant + "_24H");
					} else {
						String start;
						String end;
						if (period == null) {
							start = "REPORT_START_DATE";
							end = "REPORT_END_DATE";
						} else {
							end = period.instant;
							if (StringUtils.isEmpty(end)) {
								end = period.endDate;
							}
							start = period.startDate;
						}
						period1.setTestExpression("xfi:period-start(.) eq $fnm:" + start
								+ " and xfi:period-end(.) eq $fnm:" + end + "_24H");
					}

				}
			}

			if (filter != null) {
				VariableFilterArc timeArc = link.createVariableFilterArc();
				timeArc.setFrom(factVariable.getLabel());
				timeArc.setTo(filter.getLabel());
				link.appendChild(timeArc);
			}

			// 单位过滤
			Filter aspect_unit = null;
			if (concept.isTuple() || !concept.isMonetaryItem()) {
				aspect_unit = (Filter) link.createResource(QNameConstants.acfAspectCover, "Unit_" + variable.getVariableName(),
						null);
				link.appendChild(aspect_unit);

				XdmElement ele_aspect = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
				ele_aspect.setInnerText("unit");
				aspect_unit.appendChild(ele_aspect);
			}
			if (aspect_unit != null) {
				VariableFilterArc unitArc = link.createVariableFilterArc();
				unitArc.setFrom(factVariable.getLabel());
				unitArc.setTo(aspect_unit.getLabel());
				link.appendChild(unitArc);
			}
		}

		if (this.complexRule.getPreconditions() != null) {
			int icond = 0;
			for (Precondition cond : this.complexRule.getPreconditions()) {
				CompiledExpression compi = cond.getCompiledExpression();
				if (compi == null) {
					continue;
				}
				String testExp = this.builder.toXPath(compi, this);
				if (StringUtils.isEmpty(testExp)) {
					continue;
				}
				net.obsavex.xbrl.core.formula.Precondition precondition = (net.obsavex.xbrl.core.formula.Precondition) (Object) link
						.createResource(QNameConstants.precondition, "precondition_" + (++icond), null);
				precondition.setTestExpression(testExp);
				link.appendChild(precondition);

				Arc arc = link.createArc(QNameConstants.genericArc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition", "1.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(precondition.getLabel());
				link.appendChild(arc);

				this.builder.addArcroleRef(arc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition");
			}
		}

		// Only an explicit positive-denominator rule adds preconditions here, always testing gt 0.
		if (this.complexRule != null && this.complexRule.isDenominatorGt0() && this.complexRule.getCompiledExpression() != null) {
			// 分母大于零的表达式；
			Map<String, IExpression> exps = new HashMap<String, IExpression>();
			List<IExpression> children = this.complexRule.getCompiledExpression().getChildren();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < children.size() - 1; i++) {
				FormulaOperator op = (children.get(i) instanceof FormulaOperator) ? ((FormulaOperator) children
						.get(i)) : null;
				if (op != null && StringUtils.equals(op.getSign(), "/")) {
					IExpression iExp = children.get(i + 1);
					if (iExp != null && compiledExpression.containsFormulaVar(iExp)) {
						sb.setLength(0);
						appendExpressionText(iExp, sb);
						String exp = sb.toString();
						if (!StringUtils.isEmpty(exp)) {
							exps.put(exp, iExp);
						}
					}
				}
			}
			int j = 0;
			for (String exp : exps.keySet()) {
				net.obsavex.xbrl.core.formula.Precondition precondition = (net.obsavex.xbrl.core.formula.Precondition) (Object) link
						.createResource(QNameConstants.precondition, "precond_deno_" + (++j), null);
				precondition.setTestExpression("(" + exp + ") gt 0");
				link.appendChild(precondition);

				Arc arc = link.createArc(QNameConstants.genericArc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition", "1.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(precondition.getLabel());
				link.appendChild(arc);
				this.builder.addArcroleRef(arc,
						"http://xbrl.org/arcrole/2008/variable-set-precondition");
			}
		}

		// Message
		GenericMessage msg = (GenericMessage) (Object) link.createResource(QNameConstants.msgMessage,
				"umsg_" + assertion.getLabel(), "http://www.xbrl.org/2010/role/message");
		// Only the unsatisfied-message arc is attached for tuple rules.
		msg.setLang("zh");
		msg.setInnerText(sbMsg.toString());
		link.appendChild(msg);

		Arc messageArc = link.createArc(QNameConstants.genericArc,
				"http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "1.0");
		messageArc.setFrom(assertion.getLabel());
		messageArc.setTo(msg.getLabel());
		link.appendChild(messageArc);
	}

	/**
	 * True when the set has exactly as many entries as there are variables and contains each
	 * variable's mapping name as a QName; null inputs give false.
	 */
	private boolean sameVariableSet(Set<QName> conceptQNames, List<XfbFactVariable> variables) {
		if (conceptQNames == null || variables == null) {
			return false;
		}
		if (conceptQNames.size() != variables.size()) {
			return false;
		}
		for (XfbFactVariable v : variables) {
			if (!conceptQNames.contains(IQName.get(v.getRpnName()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ties a variable's facts to parents shared with the other variables' facts, which applies
	 * only to item rules. It requires every mapped variable to have the same parent mapping, that
	 * parent to be a tuple with a concept, and every mapped concept to be one of that tuple's
	 * children.
	 */
	private void appendParentFilter(FactVariable factVariable, XbrlConcept fromConcept, XfbFactVariable variable) {
		if (this.itemType == null) {
			return;
		}

		// names collects every other mapped variable for the candidate-parent expression; parent
		// tracks the shared parent mapping.
		IMapInfo parent = null;
		List<String> names = new ArrayList<String>();
		for (XfbFactVariable vX : getVariables()) {
			if (vX.getConceptMapping() == null) {
				continue;
			}
			if (vX != variable) {
				names.add(vX.getVariableName());
			}
			// A mapping with a different parent than the first one ends the method without adding
			// anything.
			IMapInfo p = vX.getConceptMapping().getParent();
			if (parent == null) {
				parent = p;
			} else if (parent == p || parent == p) {
				continue;
			} else {
				return;
			}

		}
		MapTuple mTuple = (parent instanceof MapTuple) ? ((MapTuple) parent) : null;
		if (mTuple == null) {
			return;
		}

		mTuple.getConcept();
		XbrlConcept xbrlConcept = mTuple.getXbrlConcept();
		if (xbrlConcept == null) {
			return;
		}
		TaxonomySet taxonomySet = builder.getTaxonomySet();
		// Child concepts are resolved through their target QName to get prefixed names comparable
		// with the mappings' concept strings.
		XbrlConcept[] children = xbrlConcept.getChildConcepts();
		List<String> childNames = new ArrayList<String>();
		for (XbrlConcept child : children) {
			QName qname = child.getTargetQName();
			XbrlConcept concept = taxonomySet.getConcept(qname);
			if (concept != null) {
				childNames.add(concept.getPrefixedName());
			}
		}
		// 所有变量都是该元组的子元素时才加父元素过滤
		for (XfbFactVariable vX : getVariables()) {
			if (vX.getConceptMapping() instanceof MapConcept
					&& !childNames.contains(((MapConcept) vX.getConceptMapping()).getConcept())) {
				return;
			}
		}
		// Sequence variable holding the candidate parent elements of the other variables' facts.
		GeneralVariable filterParent = link.createGeneralVariable("candParent");
		filterParent.setBindAsSequence(true);
		link.appendChild(filterParent);

		VariableArc variableSet_Parent = link.createVariableArc();
		variableSet_Parent.setVariableName("candParent");
		variableSet_Parent.setFrom(assertionLabel);
		variableSet_Parent.setTo(filterParent.getLabel());
		link.appendChild(variableSet_Parent);

		// Takes the parent and grandparent of each other variable's element facts, then keeps each
		// node only at its first position. Example for v1 alone: let $arg := ($v1[. instance of
		// element()]/..,$v1[. instance of element()]/../..) return $arg[empty(subsequence($arg, 1,
		// position()-1) intersect .)].
		StringBuilder select = new StringBuilder("let $arg := (");
		for (int i = 0; i < names.size(); i++) {
			if (i != 0) {
				select.append(", ");
			}
			select.append("$").append(names.get(i)).append("[. instance of element()]/..");
			select.append(",$").append(names.get(i)).append("[. instance of element()]/../..");
		}
		select.append(") return $arg[empty(subsequence($arg, 1, position()-1) intersect .)]");
		filterParent.setSelectExpression(select.toString());

		// Keeps only facts whose parent element is one of the candidates, compared by node
		// identity.
		General general = link.createGeneralFilter(factVariable.getLabel() + "_Sx",
				"some $cand0 in parent::*, $fact2 in $candParent satisfies $cand0 is $fact2");
		general.setXlinkType();
		link.appendChild(general);

		VariableFilterArc filterArc_general = link.createVariableFilterArc();
		filterArc_general.setFrom(factVariable.getLabel());
		filterArc_general.setTo(general.getLabel());
		link.appendChild(filterArc_general);

		// The location aspect is covered because the general filter above now controls placement.
		Filter aspect_location = (Filter) link.createResource(QNameConstants.acfAspectCover, "Location_Sx_"
				+ variable.getVariableName(), null);
		link.appendChild(aspect_location);
		XdmElement ele_aspect_g = link.getOwnerDocument().createElement(QNameConstants.acfAspect);
		ele_aspect_g.setInnerText("location");
		aspect_location.appendChild(ele_aspect_g);
		VariableFilterArc arcLocation = link.createVariableFilterArc();
		arcLocation.setFrom(factVariable.getLabel());
		arcLocation.setTo(aspect_location.getLabel());
		link.appendChild(arcLocation);
	}

	/**
	 * Renders an expression node as XPath-like text with $vN names, used for denominator
	 * preconditions. A bare variable renders alone; otherwise the node's children are joined,
	 * recursing into groups and function calls.
	 */
	void appendExpressionText(IExpression iExp, StringBuilder sb) {
		boolean fun = iExp instanceof FunctionCall;
		FormulaVar formulaVar = (iExp instanceof FormulaVar) ? ((FormulaVar) iExp) : null;
		String vName;
		if (formulaVar != null) {
			vName = formulaVar.getMapInfo() != null ? resolveVariableName(formulaVar.getMapInfo().getName())
					: formulaVar.getName();
			sb.append("$" + vName);
			return;
		}
		// Comma logic: index starts at -1, so the first child gets 0 and no comma and later ones
		// get commas, as between function arguments. An Operator child sets -2 then +1, so the
		// operand after it is back at 0. Example: children a, +, b give $a + $b; arguments a, b
		// give $a , $b.
		int index = -1;
		if (iExp != null && iExp.getChildren() != null) {
			for (IExpression subExp : iExp.getChildren()) {
				if (StringUtils.equals(subExp.getImageKey(), "Operator")) {
					index = -2;
				}
				index = index + 1;
				if (index > 0) {
					sb.append(" , ");
				}
				FormulaVar formulaSubVar = (subExp instanceof FormulaVar) ? ((FormulaVar) subExp) : null;
				if (formulaSubVar != null) {
					vName = formulaSubVar.getMapInfo() != null ? resolveVariableName(formulaSubVar.getMapInfo()
							.getName()) : formulaSubVar.getName();
					sb.append("$" + vName);
					continue;
				}

				if (subExp instanceof FormulaOperator) {
					FormulaOperator op = (FormulaOperator) subExp;
					sb.append(" ").append(op.getSign()).append(" ");
				} else if (subExp instanceof FormulaConst) {
					FormulaConst fc = (FormulaConst) subExp;
					// A constant whose text already contains a double quote is written as its
					// value unquoted; any other is wrapped in double quotes.
					if (subExp.getText().contains("\"")) {
						sb.append(" ").append(fc.getValue()).append(" ");
					} else {
						sb.append("\"").append(fc.getValue()).append("\"");
					}
				} else if (subExp instanceof FormulaGroup) {
					sb.append(" ( ");
					if (subExp.getChildren() != null && subExp.getChildren().size() > 0) {
						appendExpressionText(subExp, sb);
					}
					sb.append(" ) ");
				} else if (subExp instanceof FunctionCall) {
					sb.append(((FunctionCall) subExp).FunctionName).append(" ( ");
					if (subExp.getChildren() != null && subExp.getChildren().size() > 0) {
						appendExpressionText(subExp, sb);
					}
					sb.append(" ) ");
				}
			}
		}
	}
}
