/*
 * Generates XBRL formula assertions for a CAS-based taxonomy and adds them to the DTS so they run
 * against the instance. build is the single entry point. It indexes the instance's dimensions, the
 * axis codes found in role URIs and the facts. It then fills the shared formula linkbase with
 * generic links of three kinds: axis aggregation checks (parent equals the sum of children along a
 * dimension), movement checks (opening balance plus movements equals closing balance), and
 * existence and sign checks taken from a rule package, plus copies of consistency assertions
 * inferred from the CAS DTS. Processed-key and processed-role bookkeeping keeps each role and
 * concept pair from being emitted twice, and SeparateMember filters are settled only after every
 * link exists, because they depend on which keys were produced. Last, the linkbase may be saved to
 * disk, is merged into the DTS with any missing schemas, and is processed as a linkbase.
 */
package net.obsavex.xbrl.cleaner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.BalanceType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomyProcessor;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlOptions;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import net.obsavex.xbrl.core.formula.AspectModel;
import net.obsavex.xbrl.core.formula.ConceptDataType;
import net.obsavex.xbrl.core.formula.ConceptDataTypeType;
import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.ConceptNameConcept;
import net.obsavex.xbrl.core.formula.ConsistencyAssertion;
import net.obsavex.xbrl.core.formula.CustomFunction;
import net.obsavex.xbrl.core.formula.DimensionFilterDimension;
import net.obsavex.xbrl.core.formula.DimensionModel;
import net.obsavex.xbrl.core.formula.ExistenceAssertion;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.GeneralVariable;
import net.obsavex.xbrl.core.formula.GenericMessage;
import net.obsavex.xbrl.core.formula.InstantDuration;
import net.obsavex.xbrl.core.formula.MemberModel;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.VariableSet;
import net.obsavex.xbrl.core.formula.VariableSetFilterArc;
import net.obsavex.xbrl.core.formula.XfmDecimals;
import net.obsavex.xbrl.core.formula.XfmFormula;
import net.obsavex.xbrl.rule.FormulaBuilder;
import net.obsavex.xbrl.rule.RuleModel;
import net.obsavex.xbrl.rule.RulePackage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaSet;
import system.xmlmind.util.ArrayUtil;

public class CasFormulaBuilder extends FormulaBuilder {
	// 轴代码 -> 角色
	private Map<String, List<String>> roleUrisByCode;
	/**
	 * Six-character codes taken from the text after the last '-' of each CAS DTS role URI. Only
	 * main-DTS roles whose second-to-last path segment is one of these codes go into
	 * roleUrisByCode.
	 */
	private Collection<String> axisCodes;
	/**
	 * Source DTS for inferred consistency assertions, for concept lookups in resolveBoundaryItem
	 * and for axis codes. It may be null, in which case inference and axis-code collection are
	 * skipped.
	 */
	protected TaxonomySet casDts;
	/**
	 * Keys of consistency assertions already copied, by axis code, axis, separate flag and role.
	 * They prevent duplicate copies and, at the end of build, decide which non-separate links get
	 * an excluding SeparateMember filter.
	 */
	private HashSet<AssertionKey> processedKeys;
	/**
	 * Every dimension QName used in any context of the instance; matchDimension rejects dimension
	 * filters that name anything outside this set.
	 */
	private Set<QName> dimensionNames;
	/**
	 * Instance facts grouped by concept QName; the start and end boundary concepts of an inferred
	 * movement are rejected unless they appear as keys here.
	 */
	private Map<QName, List<Fact>> factsByConcept;
	/**
	 * Presentation relationship sets of the main DTS, searched for the sibling layout of movement
	 * tables.
	 */
	private Collection<RelationshipSet> presentationSets;
	/**
	 * Definition relationship sets of the main DTS, used to find the sets paired with a rule's
	 * role for axis aggregation.
	 */
	private Collection<RelationshipSet> definitionSets;
	/**
	 * Number of assertions emitted; build injects the function linkbase only when this is
	 * positive.
	 */
	private int assertionCount;
	private XbrlOptions options;
	/**
	 * Concept names gathered from all rule models for existence, greater-than-zero and
	 * less-than-zero checks. They are turned into assertions only after every rule has been
	 * processed.
	 */
	private Set<String> existenceConcepts;
	private Set<String> positiveConcepts;
	private Set<String> negativeConcepts;
	/**
	 * Member and axis concepts for separate disclosure. When either lookup fails, separateEnabled
	 * is false and addSeparateMemberFilter does nothing.
	 */
	private XbrlConcept separateMemberConcept;
	private XbrlConcept axisConcept;
	/** true = 两者都存在，允许生成分开披露过滤器。 */
	private boolean separateEnabled;
	/**
	 * Namespace URIs for which an xmlns declaration has already been attempted on the linkbase, so
	 * the schema prefix lookup runs once per namespace.
	 */
	private Set<String> declaredNamespaces;
	/**
	 * Set once the instantDuration function is known to be available, either found in the DTS or
	 * copied in; it guards against repeated injection.
	 */
	private boolean functionsInjected;

	/**
	 * 判断指定角色的 roleType 定义中是否含有 Separate/Separated。
	 */
	private boolean hasSeparateRole(String roleUri) {
		// Looks up the role's roleType entries in the main DTS and returns true when any
		// definition text contains "Separate", which also covers "Separated". A role with no
		// roleType or no definition text counts as not separate.
		RoleType[] types = dts.getRoleTypes().get(roleUri);
		if (types != null) {
			for (RoleType rt : types) {
				String def = rt.getDefinitionText();
				if (def != null && (def.contains("Separate") || def.contains("Separated")))
					return true;
			}
		}
		return false;
	}

	/**
	 * Working state while matching a two-variable consistency formula. matchDimension fills the
	 * axis name and code, processTwoChildFormula sets the role and separate flag for each
	 * candidate role, and copyAssertionTree stores the copied variable set and link.
	 */
	private static class AssertionInfo // 公式校验规则的信息
	{
		String axisCode;// 轴编号
		QName axisName;// 维度名
		String roleUri;// 轴角色Uri
		boolean separated;
		VariableSet variableSet;// 复制后的公式
		ExtendedLink link;// 复制后的扩展链接

		/**
		 * Both axis fields are required, because AssertionKey hashes and compares them without
		 * null checks.
		 */
		public boolean isIncomplete() {
			if (axisName == null || axisCode == null)
				return true;
			return false;
		}
	}

	/**
	 * 移动平衡项目的数学公式
	 */
	private class BalanceMovement {
		/**
		 * Classifies a movement concept as an increase of the closing balance. When both the item
		 * and the end item have a debit or credit balance, the item is an increase exactly when
		 * its balance type matches the end item's. Otherwise the Chinese label decides, looking
		 * for words for new additions, increase, leased in or transferred in. Example: a credit
		 * item under a credit closing balance counts as an increase.
		 */
		private final boolean isIncrease(XbrlConcept item, String label) {
			if (item == null || endItem == null || endItem.concept == null || item.getBalance() == BalanceType.None
					|| endItem.concept.getBalance() == BalanceType.None) {
				if (label != null
						&& (label.contains("新增") || label.contains("增加") || label.contains("租入") || label.contains("转入")))
					return true;
				return false;
			}

			if (item.getBalance() == endItem.concept.getBalance())
				return true;
			return false;
		}

		/**
		 * Mirror of isIncrease: differing balance types mean a decrease. Without usable balance
		 * types, the label must contain a word for decrease, lease back, reversal or transfer out.
		 * Only the label path can make an item both or neither, and callers reject such items.
		 */
		private final boolean isDecrease(XbrlConcept item, String label) {
			if (item == null || endItem == null || endItem.concept == null || item.getBalance() == BalanceType.None
					|| endItem.concept.getBalance() == BalanceType.None) {
				if (label != null
						&& (label.contains("减少") || label.contains("回租") || label.contains("转回") || label.contains("转出")))
					return true;
				return false;
			}

			if (item.getBalance() != endItem.concept.getBalance())
				return true;
			return false;
		}

		/**
		 * Movement variables in formula order. For an inferred formula this starts as every fact
		 * variable; collectSiblings then removes the start and end items so only the middle terms
		 * remain.
		 */
		List<MovementItem> increases;
		/**
		 * Extra terms found beside the balance in the presentation tree, to be appended to the
		 * source formula; null until the first one is added.
		 */
		List<MovementItem> decreases;
		/**
		 * Boundary items for the opening and closing balance. collectItems and collectSiblings
		 * both require the two to share one concept.
		 */
		MovementItem startItem;
		MovementItem endItem;
		/**
		 * Role of the presentation set in which the movement was found; decreases from other roles
		 * are dropped.
		 */
		String roleUri;
		/**
		 * Value expression of the source formula, or null for movements built from the
		 * presentation tree.
		 */
		String formula;

		/**
		 * Sign of increase terms in the source formula once resolveSign finds it; null means not
		 * yet known or not determinable.
		 */
		private Boolean cachedSign;

		/**
		 * Finds the first "$name" in the formula and walks left to the nearest '+' or '-',
		 * skipping every other character, returning true for '+' and false for '-'. It returns
		 * null when there is no formula, the name is absent or no sign precedes it. Example: in
		 * "$start + $a - $b", "b" gives false, "a" gives true and "start" gives null.
		 */
		private final Boolean signOf(String varName) {
			if (formula == null)
				return null;

			int place = formula.indexOf("$" + varName);
			if (place != -1) {
				for (int i = place - 1; i > -1; --i) {
					char c = formula.charAt(i);
					if (Character.isWhitespace(c)) {
						if (place == 0)
							return true;
						continue;
					}
					if (c == '+')
						return true;
					else if (c == '-')
						return false;
				}
			} else {
				if (place == 0)
					return true;
			}
			return null;

		}

		/**
		 * Uses the first classified item whose sign can be read. An increase item's sign is used
		 * as is and a decrease item's sign is inverted, so the result says whether increases are
		 * written with '+'. The answer is cached, and with no increases the cached value, possibly
		 * null, is returned unchanged.
		 */
		private Boolean resolveSign() {
			if (cachedSign != null || increases == null)
				return cachedSign;

			for (MovementItem mi : increases) {
				if (isIncrease(mi.concept, mi.label)) {
					Boolean sign = signOf(mi.name);
					if (sign != null) {
						cachedSign = sign;
						break;
					}
				} else if (isDecrease(mi.concept, mi.label)) {
					Boolean sign = signOf(mi.name);
					if (sign != null) {
						cachedSign = !sign;
						break;
					}
				}
			}
			return cachedSign;
		}

		/**
		 * Creates the list lazily, so a movement without terms keeps it null.
		 */
		void addIncrease(MovementItem mi) {
			if (increases == null)
				increases = new ArrayList<MovementItem>();
			increases.add(mi);
		}

		void addDecrease(MovementItem mi) {
			if (decreases == null)
				decreases = new ArrayList<MovementItem>();
			decreases.add(mi);
		}

		/**
		 * Joins increase names and then decrease names as "$a, $b, $c" for the sequence argument
		 * of instantDuration. increases must be non-null; decreases may be null or empty.
		 */
		public String listVariables() {
			StringBuilder vars = new StringBuilder();
			for (MovementItem mi : increases) {
				if (vars.length() == 0)
					vars.append("$").append(mi.name);
				else
					vars.append(", $").append(mi.name);
			}
			if (decreases != null && decreases.size() > 0) {
				for (MovementItem mi : decreases) {
					if (vars.length() == 0)
						vars.append("$").append(mi.name);
					else
						vars.append(", $").append(mi.name);
				}
			}
			return vars.toString();
		}

		/**
		 * With no decreases, returns the source formula or, when there is none, a sum built from
		 * the increases: increase a and decrease b give " +  $a -  $b", which the caller prefixes
		 * with "$start". With decreases, each is appended to the source formula using its own
		 * flag, so "$start + $a" plus a decrease c becomes "$start + $a -  $c".
		 */
		private String buildFormulaExpression() {
			// 移动公式
			if (decreases == null || decreases.size() == 0) {
				if (formula == null) {
					StringBuilder movement = new StringBuilder();
					for (MovementItem v : increases) {
						movement.append((v.increase ? " + " : " - "));
						movement.append(" $").append(v.name);
					}
					return movement.toString();
				} else
					return formula;
			} else {
				StringBuilder movement = new StringBuilder(formula);
				for (MovementItem v : decreases) {
					movement.append((v.increase ? " + " : " - "));
					movement.append(" $").append(v.name);
				}
				return movement.toString();
			}
		}

		/** 收集移动性项目，返回false以终止收集,有取消资格的返回false */
		boolean collectItems(List<XbrlConcept> children) {
			// Both boundary items must exist and share a concept, since the assertion compares two
			// instants of the same balance.
			if (this.startItem == null || this.endItem == null || this.startItem.concept != this.endItem.concept)
				return false;

			if (increases == null)
				increases = new ArrayList<MovementItem>();

			// 移除开始与结束的概念
			increases.remove(startItem);
			// MovementItem keeps Object.equals, so these removals go by identity. They drop the
			// boundary objects if present and otherwise change nothing.
			increases.remove(endItem);

			// Only numeric duration concepts can be movements; instant and non-numeric rows are
			// ignored. A concept already listed by QName is skipped, so a concept shown twice
			// yields one variable.
			for (XbrlConcept item : children) {
				if (item.isNumeric() && item.getPeriodType() == PeriodType.Duration) {
					QName variableType = item.getQName();
					boolean contains = false;
					for (MovementItem mi : increases) {
						if (mi.conceptName.equals(variableType)) {
							contains = true;
							break;
						}
					}

					if (!contains) {
						String label = conceptLabelZh(item);
						boolean addition = isIncrease(item, label);
						boolean subtraction = isDecrease(item, label);
						if (addition && subtraction)// 既是增加项目，又是减少项目，取消资格
							return false;
						if (!addition && !subtraction)
							// 不明确是哪一类
							return false;
						// The variable name is the concept's id, used verbatim after '$' in the
						// generated expressions.
						MovementItem movementItem = new MovementItem();

						movementItem.concept = item;
						movementItem.conceptName = item.getQName();
						movementItem.label = label;
						movementItem.increase = addition;
						movementItem.name = item.getId();
						addIncrease(movementItem);
					}
				}
			}

			// False when nothing was collected, so no assertion is built for a table without
			// movement rows.
			if (increases.size() > 0)
				return true;
			return false;
		}

		/**
		 * 收集结束期间减少项目，返回false以终止处理，有取消资格的返回false
		 */
		boolean collectSiblings() {
			// Looks in the presentation sets for the first one in which the balance concept
			// appears twice under one parent. The numeric duration rows between the two
			// occurrences that the source formula lacks become decreases. Returns false when no
			// such pair exists, a role is not validated, a row has no concept or a row is
			// ambiguous.
			if (this.startItem == null || this.endItem == null || this.startItem.concept != this.endItem.concept)
				return false;

			boolean found = false;
			// 移除开始与结束的概念
			this.increases.remove(startItem);
			// Leaves only the middle terms in increases, which resolveSign and the duplicate check
			// below rely on.
			this.increases.remove(endItem);
			// The shared boundary concept, identical for start and end by the guard above.
			XbrlConcept endItem = this.startItem.concept;
			// The label lets reaching the second occurrence end the search across all sets at
			// once.
			searchSets: for (RelationshipSet set : presentationSets) {
				if (!set.contains(endItem))
					continue;

				Collection<Relationship> parents = set.getParents(endItem);
				for (Relationship rel : parents) {
					// Siblings are scanned in order. The first occurrence opens the range, rows
					// before the second occurrence are candidates, and reaching the second
					// occurrence sets found and the role.
					List<Relationship> siblings = set.getChildren(rel.fromTarget());
					boolean begin = false;
					for (int i = 0; i < siblings.size(); i++) {
						Relationship child = siblings.get(i);
						if (child.toTarget() == endItem) {
							if (begin) {
								found = true;
								roleUri = set.getRoleURI();
								if (!isRoleValidated(roleUri))
									return false;
								// 找到第二次出现即停止查找
								break searchSets;
							}
							begin = true;
							continue;
						}

						if (!begin)
							continue;

						XbrlConcept item = child.toConcept();
						// A sibling without a concept inside the range aborts the whole search
						// with false.
						if (item == null)
							return false;

						if (item.isNumeric() && item.getPeriodType() == PeriodType.Duration) {
							QName variableType = item.getQName();

							// 排除含有的项
							boolean contains = false;
							for (MovementItem mi : increases) {
								if (mi.conceptName.equals(variableType)) {
									contains = true;
									break;
								}
							}
							if (contains)
								continue;

							String label = conceptLabelZh(item);
							// Candidates are kept only when the formula's sign convention is
							// known. Otherwise they are skipped silently and the movement keeps
							// only the source formula's terms.
							Boolean sign = resolveSign();
							if (sign != null) {
								boolean addition = isIncrease(item, label);
								boolean subtraction = isDecrease(item, label);
								if (addition && subtraction)// 既是增加项目，又是减少项目，取消资格
									return false;
								if (!addition && !subtraction)
									// 不明确是哪一类
									return false;
								MovementItem movementItem = new MovementItem();
								movementItem.concept = item;
								movementItem.conceptName = item.getQName();
								// The role is stored per item because candidates can come from
								// earlier sets or parents in which no second occurrence was found.
								movementItem.roleUri = set.getRoleURI();// 记录所属角色
								if (!isRoleValidated(movementItem.roleUri))
									return false;
								movementItem.label = label;
								movementItem.increase = addition;
								addDecrease(movementItem);
							}
						}
					}
				}
			}

			// Without a second occurrence no table layout was confirmed, so nothing is emitted.
			if (!found)
				return false;

			if (decreases != null)// 去除所属角色不同的数据项
			{
				// Backward iteration keeps indexes valid while removing items from other roles.
				// Items that stay get a fvExt_-prefixed name; a concept with local name Foo
				// becomes variable fvExt_Foo.
				for (int i = decreases.size() - 1; i > -1; i--) {
					MovementItem mi = decreases.get(i);
					if (!roleUri.equals(mi.roleUri))
						decreases.remove(i);
					else
						mi.name = new StringBuilder("fvExt_").append(mi.concept.getName()).toString();
				}
			}

			if (!isRoleValidated(roleUri))
				return false;
			return true;
		}
	}

	/**
	 * One term of a movement. For inferred formulas it points to the source variable, its arc, its
	 * concept filter and the filter's arc. Presentation-built items need only concept, name, label
	 * and sign. increase records the result of isIncrease.
	 */
	private static class MovementItem {
		FactVariable variable;
		String name;
		QName conceptName;
		String label;
		XbrlConcept concept;
		Relationship variableRelationship;
		ConceptName conceptFilter;
		Relationship conceptRelationship;
		String roleUri;
		boolean increase;
	}

	/**
	 * Identity of a copied two-variable consistency assertion. The link and variable set are
	 * carried along for the later SeparateMember step but play no part in equality.
	 */
	private static class AssertionKey {
		private String axisCode;
		private QName axisName;
		private int cachedHash;
		private boolean separated;
		private String roleUri;
		VariableSet variableSet;
		ExtendedLink link;

		public AssertionKey(AssertionInfo info) {
			this.axisCode = info.axisCode;
			this.axisName = info.axisName;
			this.separated = info.separated;
			// A null role becomes empty, so equals can call roleUri.equals without a null check.
			this.roleUri = (info.roleUri == null ? "" : info.roleUri);
		}

		@Override
		public int hashCode() {
			// The hash uses axis code, axis name and separate flag but not the role. This stays
			// consistent with equals, because equal keys share those fields; two roles of the same
			// axis land in one bucket and equals tells them apart. A hash that computes to zero is
			// simply recomputed on each call.
			if (cachedHash == 0) {
				cachedHash = axisCode.hashCode() * 17 + axisName.hashCode() + (separated ? 1 : 0);
			}

			return cachedHash;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof AssertionKey) {
				AssertionKey other = (AssertionKey) o;
				if (other.axisName.equals(this.axisName) && other.axisCode.equals(this.axisCode)
						&& other.separated == this.separated && roleUri.equals(other.roleUri))
					return true;
				return false;
			}

			return false;
		}
	}

	public CasFormulaBuilder(TaxonomySet casDts, TaxonomySet dts, XbrlInstance instance) {
		// Options come from the DTS handler context and drive isRoleValidated; casDts may be null.
		this.casDts = casDts;
		this.dts = dts;
		this.instance = instance;
		this.options = dts.getHandlerContext().getOptions();
	}

	/**
	 * 根据 CAS 扩展 schema 的 targetNamespace 构建校验公式文件名。 规则：br_{prefix}_{suffix}-formula.xml
	 */
	private String buildOutputFileName() {
		// Uses the first schema in document order whose target namespace contains "/cas/" and is
		// outside the excluded base namespace. A namespace ending "/cas/abc" with prefix "x" gives
		// "br_x_abc-formula.xml". Returns null when no schema qualifies, and build then skips
		// saving.
		for (IXbrlDocument doc : dts.getDocuments()) {
			if (doc instanceof XbrlSchema) {
				XbrlSchema schema = (XbrlSchema) doc;
				String targetNS = schema.getTargetNamespace();
				if (targetNS.contains("/cas/") && !targetNS.startsWith("http://xbrl.mof.gov.cn")) {
					String prefix = schema.getPrefixOfNamespace(targetNS);
					String suffix = targetNS.substring(targetNS.lastIndexOf("/") + 1);
					return "br_" + prefix + "_" + suffix + "-formula.xml";
				}
			}
		}

		return null;
	}

	/**
	 * 清理 XML 元素及其所有子节点中的 id 属性。
	 */
	private void stripIds(XdmElement element) {
		// An error removing one id is printed and traversal continues, so one bad node does not
		// stop the cleanup.
		try {
			if (element.getAttribute(QNameConstants.id) != null)
				element.removeAttributeNode(QNameConstants.id);
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		// 遍历所有子节点，对元素节点递归处理
		XdmNode child = element.getFirstChild();
		// Only element children are descended into; text and other nodes are skipped.
		while (child != null) {
			if (child.isElement() && child instanceof XdmElement)
				stripIds((XdmElement) child);
			child = child.getNextSibling();
		}
	}

	/**
	 * Runs the whole pipeline. Any exception is reported through the DTS process context with code
	 * 9999 instead of being thrown. The axis, role, dimension and key indexes are reset here, so
	 * each call starts from fresh lookups.
	 */
	@Override
	public void build(RulePackage rp) {
		try {
			// Without a DTS or an instance nothing can be resolved, so the call does nothing.
			if (dts == null || instance == null)
				return;

			this.axisCodes = new HashSet<String>();
			this.roleUrisByCode = new HashMap<String, List<String>>();

			dimensionNames = new HashSet<QName>();
			processedKeys = new HashSet<AssertionKey>();

			// Separate-disclosure filtering needs both concepts; a taxonomy without
			// cas:SeparateMember leaves separateEnabled false.
			this.axisConcept = dts.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
			this.separateMemberConcept = dts.getConcept("cas:SeparateMember");

			this.separateEnabled = (axisConcept != null && separateMemberConcept != null);

			this.definitionSets = dts.getDefinitionRelationships();

			// Collects dimension QNames from every context, so later dimension filters can be
			// checked against the dimensions actually reported.
			for (Iterator it = instance.getContexts().iterator(); it.hasNext();) {
				Context ctx = (Context) it.next();
				for (QName name : ctx.getDimensionContents().keySet()) {
					dimensionNames.add(name);
				}
			}

			// 轴代码
			if (this.casDts != null) {
				// An axis code is the six-character tail after the last '-' of a CAS role URI: a
				// URI ending "-123456" yields "123456", while tails of any other length are
				// ignored here.
				for (Iterator it = casDts.getRoleTypes().iterator(); it.hasNext();) {
					RoleType pt = (RoleType) it.next();
					String roleUri = pt.getRoleURI();
					int index = roleUri.lastIndexOf("-");
					if (index != -1) {
						String code = roleUri.substring(index + 1);
						if (code.length() == 6) {
							this.axisCodes.add(code);

						}
					}
				}
			}

			// Groups main-DTS roles by axis code, taken as the segment between the last two '/'. A
			// URI ".../123456/abc" is stored under "123456" only when that code was found among
			// the CAS roles.
			for (Iterator it = this.dts.getRoleTypes().iterator(); it.hasNext();) {
				RoleType pt = (RoleType) it.next();
				String roleUri = pt.getRoleURI();
				int index = roleUri.lastIndexOf("/");
				if (index != -1) {
					int spaceIndex = roleUri.lastIndexOf("/", index - 1);
					if (spaceIndex != -1) {
						String axisCode = roleUri.substring(spaceIndex + 1, index);
						if (this.axisCodes.contains(axisCode)) {
							List<String> roleUris = this.roleUrisByCode.get(axisCode);
							if (roleUris == null) {
								roleUris = new ArrayList<String>();
								this.roleUrisByCode.put(axisCode, roleUris);
							}
							roleUris.add(roleUri);
						}
					}
				}
			}

			this.factsByConcept = instance.getAllFacts(true);

			presentationSets = this.dts.getPresentationRelationships();

			// Inference runs only with a CAS DTS and when isAutoInfer allows it. Only consistency
			// assertions among the from-targets of CAS generic links are handled; existence
			// assertions are passed over.
			if (this.casDts != null && this.isAutoInfer()) {
				for (RelationshipSet definitionSet : this.casDts
						.getRelationshipSets(QNameConstants.genericLink)) {
					for (Object item : definitionSet.getFromTargets()) {
						if (item instanceof ConsistencyAssertion)
							this.processConsistencyAssertion((ConsistencyAssertion) item, definitionSet);
						else if (item instanceof ExistenceAssertion)
							;// do nothing.
					}
				}
			}

			// Order matters here: generated axis and movement rules are appended before the loop,
			// and existence and sign assertions are emitted only after every rule has added its
			// concepts.
			if (rp != null) {
				Collection<RuleModel> simpleRules = rp.getSimpleRules();
				// Copying into a new list means the generated rules are not added to the
				// collection the package returned.
				if (rp.isAxisAggTest() || rp.isMovementTest()) {
					if (simpleRules == null)
						simpleRules = new ArrayList<RuleModel>();
					else
						simpleRules = new ArrayList<RuleModel>(simpleRules);
					if (rp.isAxisAggTest())
						addAxisAggregationRules(simpleRules);
					if (rp.isMovementTest())
						addMovementRules(simpleRules);
				}

				if (simpleRules != null && simpleRules.size() > 0) {
					existenceConcepts = new HashSet<String>();
					positiveConcepts = new HashSet<String>();
					negativeConcepts = new HashSet<String>();
					for (RuleModel rule : simpleRules) {
						if (rule.getExistence() != null)
							existenceConcepts.addAll(rule.getExistence());
						if (rule.getGreaterThanZero() != null)
							positiveConcepts.addAll(rule.getGreaterThanZero());
						if (rule.getLessThanZero() != null)
							negativeConcepts.addAll(rule.getLessThanZero());

						// processRule emits aggregation and movement assertions directly; the
						// three sets just filled are used afterwards.
						processRule(rule);
					}
					addExistenceAssertions();
					addValueAssertions(positiveConcepts, true);
					addValueAssertions(negativeConcepts, false);
				}
			}

			// Post-processing runs only when some step created the formula linkbase.
			if (this._linkbase != null) {
				// Assertions call xfix functions, so the function linkbase is appended once if any
				// assertion was made.
				if (assertionCount > 0 && !functionsInjected)
					injectFunctions();

				// A non-separate key gets a complemented SeparateMember filter when another key on
				// the same axis code and axis is separate, whatever its role. Keys (123456, A,
				// false) and (123456, A, true) make the first one exclude SeparateMember facts.
				if (processedKeys != null && processedKeys.size() > 0) {
					// 同一轴下存在分开披露公式时，为非分开披露公式添加排除 SeparateMember 的过滤器
					for (AssertionKey key : processedKeys) {
						if (key.separated)
							continue;

						boolean separated = false;
						for (AssertionKey ask : processedKeys) {
							if (ask == key || !ask.separated)
								continue;

							if (ask.axisCode.equals(key.axisCode) && ask.axisName.equals(key.axisName)) {
								separated = true;
								break;
							}
						}

						if (separated && key.link != null && key.variableSet != null)
							addSeparateMemberFilter(key.link, key.variableSet, true);
					}
				}
				// 保存生成的校验公式文件到本地目录
				try {
					// Ids are removed from the whole document before saving. The file is written
					// only when a name can be built and the platform-specific output directory
					// already exists, and a failure to save is printed without stopping the merge
					// below.
					stripIds(_linkbase.getOwnerDocument().getDocumentElement());
					String formulaFileName = buildOutputFileName();
					if (formulaFileName != null) {
						String savePath = SystemUtils.IS_OS_WINDOWS ? "C:\\xbrl\\report\\formula" : "/opt/xbrl/report/formula";
						File saveDir = new File(savePath);
						if (saveDir.exists()) {
							File formulaFile = new File(saveDir, formulaFileName);
							_linkbase.getOwnerDocument().save(formulaFile.getCanonicalPath());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Walks the linkbase's direct children, removing their ids except those ending in
				// function_implementations, and removes ids from their element children.
				XbrlDocument doc = _linkbase.getOwnerDocument();
				XdmNode node = _linkbase.getFirstChild();
				while (node != null) {
					if (node.getNodeNature() == Node.ELEMENT) {
						XdmElement element = (XdmElement) node;
						// 删除 function_implementations 之外的节点 id
						String idValue = element.getAttributeValue(QNameConstants.id);
						if (!StringUtils.isEmpty(idValue) && !idValue.endsWith("function_implementations"))
							element.removeAttributeNode(QNameConstants.id);

						XdmNode child = node.getFirstChild();
						while (child != null) {
							if (child.getNodeNature() == Node.ELEMENT) {
								XdmElement childElem = (XdmElement) child;
								childElem.removeAttributeNode(QNameConstants.id);
							}

							child = child.getNextSibling();
						}
					}

					node = node.getNextSibling();
				}
				
				// Tags the document's content type as Linkbase before it is added to the DTS.
				doc.getContentType().add(XbrlContentType.Linkbase);
				
				// The XBRL instance schema identifies the schema set loaded with it. Without that
				// schema the method returns here and the generated linkbase is not added to the
				// DTS.
				XmlSchema[] schemas = this.dts.getSchemas("http://www.xbrl.org/2003/instance");
				if (schemas.length == 0) {
					return;
				}
				XmlSchemaSet schemaSet = schemas[0].getXmlSchemaSet();
				// When that set is a different object from the DTS, each schema whose namespace
				// the DTS lacks is added, together with its role and arcrole types.
				if (schemaSet != this.dts) {
					for (XmlSchema xmlSchema : schemaSet.getSchemas()) {
						if (this.dts.getSchemas(xmlSchema.getTargetNamespace()).length == 0) {
							this.dts.add(xmlSchema);
							if (xmlSchema instanceof XbrlSchema) {
								XbrlSchema xs = (XbrlSchema) xmlSchema;
								for (Iterator it = xs.getRoleTypes().iterator(); it.hasNext();) {
									RoleType pt01 = (RoleType) it.next();
									this.dts.getRoleTypes().add(pt01);
								}
								for (Iterator it = xs.getArcroleTypes().iterator(); it.hasNext();) {
									ArcroleType pt02 = (ArcroleType) it.next();
									this.dts.getArcroleTypes().add(pt02);
								}
							}
						}
					}
				}
				// The document then joins the DTS, and a fresh TaxonomyProcessor processes it as a
				// linkbase.
				this.dts.addDocument(doc);

				ProcessContext context = new ProcessContext(this.dts);
				TaxonomyProcessor processor = new TaxonomyProcessor(this.dts, context);
				processor.processLinkbase(doc);
			}

		} catch (Exception e) {
			// Any failure is printed and reported as two messages with code 9999: a fixed text and
			// the exception message.
			e.printStackTrace();
			ProcessContext context = dts.getProcessContext();
			if (context != null) {
				context.sendMessage("9999", "创建业务规则失败！", "http://rules.example/gen/formula.xml");
				context.sendMessage("9999", e.getMessage(), "");
			}
		}
	}

	/**
	 * Builds one rule for each DRS role that passes isRoleValidated. The rule lists every
	 * dimension of the role's directly attached hypercubes except axisConcept, so a role whose
	 * only dimension is that axis produces no rule. The shared set is cleared per DRS so that
	 * names do not leak between roles.
	 */
	private void addAxisAggregationRules(Collection<RuleModel> simpleRules) {
		if (this.dts == null || simpleRules == null || this.dts.getAllDRS() == null)
			return;

		Set<String> items = new HashSet<String>();
		for (XdtDRS drs : this.dts.getAllDRS().values()) {
			items.clear();
			String roleUri = drs.getRole();
			if (!isRoleValidated(roleUri))
				continue;

			// 提取维度
			for (XdtCompiledHypercube[] _srs : drs
					.getDirectHasHyperCubes().values()) {
				for (XdtCompiledHypercube sr : _srs) {
					XdtDimension[] eds = sr.getDimensions();
					for (XdtDimension ed : eds) {
						if (ed.getConcept() != this.axisConcept)
							items.add(ed.getConcept().getPrefixedName());
					}
				}
			}

			if (items.size() > 0) {
				RuleModel rule = new RuleModel();
				rule.setRoleURI(roleUri);
				rule.setAxisAgg(new ArrayList<String>(items));
				simpleRules.add(rule);
			}
		}
	}
	
	/**
	 * Adds movement rules inferred from the presentation layout. In each presentation set, every
	 * relationship to a non-abstract numeric instant concept whose arc is optional and uses a
	 * period-start preferred label adds that concept as a balance concept of one rule for the
	 * set's role. A concept that an existing movement rule already lists for the same role is
	 * skipped.
	 */
	private void addMovementRules(Collection<RuleModel> simpleRules) {
		if (this.dts == null || simpleRules == null || this.dts.getAllDRS() == null)
			return;
		
		if (this.presentationSets == null)
			this.presentationSets = this.dts.getPresentationRelationships();
		
		// Maps each balance concept name to the roles of existing rules that already check it;
		// rules for roles R1 and R2 on concept c give c mapped to [R1, R2].
		Map<String, String[]> balanceConcepts = new HashMap<String, String[]>();
		// 提取已存在的校验角色数据项
		for (RuleModel rule : simpleRules) {
			if (rule.getMovement() == null || rule.getMovement().size() == 0)
				continue;
			if (StringUtils.isEmpty(rule.getRoleURI()))
				continue;

			Collection<String> moveItems = rule.getMovement();
			for (String s : moveItems) {
				String[] roles = balanceConcepts.get(s);
				if (roles == null)
					balanceConcepts.put(s, new String[] { rule.getRoleURI() });
				else if (!ArrayUtils.contains(roles, rule.getRoleURI())) {
					balanceConcepts.put(s, ArrayUtil.append(roles, rule.getRoleURI()));
				}
			}
		}

		for (RelationshipSet set : this.presentationSets) {
			// The rule is created lazily, so a set without a matching balance adds nothing.
			RuleModel rule = null;
			for (Relationship rel : set.getRelationships()) {
				XbrlConcept concept = rel.toConcept();
				if (concept == null || concept.getPeriodType() != PeriodType.Instant || concept.isAbstract() || !concept.isNumeric() || !rel.isOptional()
						|| !(rel.arc() instanceof PresentationArc)
						|| !Label.isPeriodStartLabel(((PresentationArc) rel.arc()).getPreferredLabel()))
					continue;

				String name = concept.getPrefixedName();
				
				String[] roles = balanceConcepts.get(name);
				if (roles != null && ArrayUtils.contains(roles, set.getRoleURI()))
					continue;

				if (rule == null) {
					rule = new RuleModel();
					rule.setRoleURI(set.getRoleURI());
					simpleRules.add(rule);
				}

				rule.addMovementBalanceConcept(name);
			}
		}
	}

	/**
	 * Converts a rule's concept reference to prefix:name. Names that contain a colon, are empty or
	 * have no '_' pass unchanged; otherwise only the first '_' becomes ':', so "cas_Cash_Eq" gives
	 * "cas:Cash_Eq".
	 */
	private String toPrefixedName(String prefix) {

		if (StringUtils.isEmpty(prefix))
			return prefix;

		if (prefix.contains(":"))
			return prefix;

		int place = prefix.indexOf("_");
		if (place != -1) {
			return prefix.substring(0, place) + ":" + prefix.substring(place + 1);
		}

		return prefix;
	}

	private void processRule(RuleModel rule) {
		// Handles one rule for its role: first the axis aggregation items, against the definition
		// sets paired with the role, then the movement balance concepts, against the role's
		// presentation set. Rules without a role or with an unvalidated role are ignored.
		if (rule == null || StringUtils.isEmpty(rule.getRoleURI()))
			return;

		String roleUri = rule.getRoleURI();
		if (!isRoleValidated(roleUri))
			return;

		Collection<String> items = rule.getAxisAgg();
		if (items != null && items.size() != 0) {
			List<RelationshipSet> sets = findPairedRelationshipSets(roleUri);
			if (sets.size() != 0) {
				for (String item : items) {
					XbrlConcept axisItem = dts.getConcept(toPrefixedName(item));
					if (axisItem == null)
						continue;
					for (RelationshipSet set : sets) {
						if (set.contains(axisItem))
							generateAxisAggregation(set, axisItem);
					}
				}
			}
		}

		// Without a presentation set for the role, movement checks are skipped; aggregation above
		// has already run.
		RelationshipSet set = dts.getRelationshipSet(QNameConstants.presentationLink, roleUri);
		if (set == null)
			return;

		Collection<String> balanceItems = rule.getMovement();
		if (balanceItems == null || balanceItems.size() == 0)
			return;

		// Parents are gathered as a set, so a concept linked twice under the same parent is
		// scanned once.
		HashSet<XbrlConcept> parents = new HashSet<XbrlConcept>();
		for (String item : balanceItems) {
			XbrlConcept endItem = dts.getConcept(toPrefixedName(item));
			if (endItem == null)
				continue;

			if (!set.contains(endItem))
				continue;

			parents.clear();
			Collection<Relationship> relationships = set.getParents(endItem);
			for (Relationship rel : relationships)
				if (rel.fromConcept() != null)
					parents.add(rel.fromConcept());
			// In each parent's ordered children, the first occurrence of the balance starts
			// collecting numeric duration siblings. At the second occurrence an assertion is built
			// if either occurrence used a period-start label, and scanning that parent stops. Rows
			// [Bal(start), A, B, Bal] give movement items A and B.
			for (XbrlConcept parent : parents) {
				boolean found = false;
				boolean end = false;
				ArrayList<XbrlConcept> beginItems = new ArrayList<XbrlConcept>();
				List<Relationship> children = set.getChildren(parent);
				for (Relationship rel : children) {
					if (rel.toTarget() == endItem) {
						// Occurrences reached through non-presentation arcs are ignored, so they
						// neither open nor close the range.
						if (!(rel.arc() instanceof PresentationArc))
							continue;

						PresentationArc arc = (PresentationArc) rel.arc();
						boolean periodStart = Label.isPeriodStartLabel(arc.getPreferredLabel());
						end = end || periodStart;
						if (found) {
							if (end)
								generateMovementAssertion(endItem, beginItems, roleUri);
							break;
						} else
							found = true;
						continue;
					}

					if (!found)
						continue;

					XbrlConcept concept = rel.toConcept();
					if (concept != null && concept.isNumeric() && concept.getPeriodType() == PeriodType.Duration)
						beginItems.add(concept);
				}
			}
		}
	}

	private BalanceMovement buildMovement(XbrlConcept endItem, ArrayList<XbrlConcept> children) {
		// Creates the start and end items for one balance concept, with variables named start and
		// end. findLabel returns the local name when no Chinese label of the role exists, so
		// equality with getName means not found and moves on to the next role. For start the order
		// is period start, then negated period start; for end it is period end, negated period
		// end, then the standard label.
		BalanceMovement bm = new BalanceMovement();

		MovementItem beginItem = new MovementItem();
		beginItem.concept = endItem;
		beginItem.name = "start";
		beginItem.label = findLabel(endItem, this.dts, "http://www.xbrl.org/2003/role/periodStartLabel");
		if (endItem.getName().equals(beginItem.label)) {
			beginItem.label = findLabel(endItem, this.dts, "http://www.xbrl.org/2009/role/negatedPeriodStartLabel");
		}
		bm.startItem = beginItem;

		MovementItem endOfPeriodItem = new MovementItem();
		endOfPeriodItem.concept = endItem;
		endOfPeriodItem.name = "end";

		endOfPeriodItem.label = findLabel(endItem, this.dts, "http://www.xbrl.org/2003/role/periodEndLabel");
		if (endItem.getName().equals(endOfPeriodItem.label)) {
			endOfPeriodItem.label = findLabel(endItem, this.dts, "http://www.xbrl.org/2009/role/negatedPeriodEndLabel");
			if (endItem.getName().equals(endOfPeriodItem.label))
				endOfPeriodItem.label = findLabel(endItem, this.dts, "http://www.xbrl.org/2003/role/label");
		}
		bm.endItem = endOfPeriodItem;
		return bm;
	}

	private void declareNamespace(QName qname) {
		// On the first call for a namespace, adds an xmlns declaration taken from a schema that
		// defines it, provided the linkbase has no prefix for it and both a schema and a prefix
		// exist. Every call then appends a namespace and location pair to schemaLocation when the
		// namespace text is absent and XbrlHelper knows a location.
		String namespaceUri = qname.getNamespaceURI();
		if (declaredNamespaces == null)
			declaredNamespaces = new HashSet<String>();
		if (!declaredNamespaces.contains(namespaceUri)) {
			declaredNamespaces.add(namespaceUri);

			if (StringUtils.isEmpty(_linkbase.getPrefixOfNamespace(namespaceUri))) {
				XmlSchema[] schemas = this.dts.getSchemas(namespaceUri);
				if (schemas != null && schemas.length > 0) {
					XmlSchema schema = schemas[0];
					String prefix = schema.getPrefixOfNamespace(namespaceUri);
					if (!StringUtils.isEmpty(prefix))
						_linkbase.setAttribute("xmlns:" + prefix, namespaceUri);
				}
			}
		}

		String schemaLocation = _linkbase.getAttributeValue(QNameConstants.schemaLocation);
		if (!schemaLocation.contains(namespaceUri)) {
			String url = XbrlHelper.getSchemaLocation(namespaceUri);

			if (url != null) {
				schemaLocation += " " + namespaceUri + " " + url;
				_linkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation);
			}
		}
	}

	private void declareConceptNamespace(XbrlConcept concept) {
		// Does nothing before the linkbase exists or for a null concept.
		if (_linkbase == null || concept == null)
			return;

		declareNamespace(concept.getQName());
	}

	private void generateMovementAssertion(XbrlConcept endItem, ArrayList<XbrlConcept> children, String roleUri) {
		// Builds a value assertion checking that the closing balance equals the opening balance
		// plus the signed movements. The role and concept are marked processed before anything is
		// built, so a movement rejected by collectItems is not attempted again.
		if (isMovementProcessed(roleUri, endItem))
			return;
		addMovementProcessed(roleUri, endItem);

		// Functions are injected first because the period filters and the tolerance call xfix
		// functions.
		injectFunctions();

		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return;

		// 下面构造移动平衡公式
		BalanceMovement movement = buildMovement(endItem, children);
		if (movement == null || !movement.collectItems(children))
			// 不合法表达式
			return;

		movement.roleUri = roleUri;
		try {
			GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole("http://www.xbrl.org/2008/role/link");
			// Fixed labels such as vaMovementAnalysis and start are possible because each movement
			// gets its own generic link, and XLink labels are local to their extended link.
			ValueAssertion assertion = genericLink.createValueAssertion("vaMovementAnalysis");
			genericLink.appendChild(assertion);
			assertion.setAspectModel(AspectModel.Dimensional);
			assertion.setImplicitFiltering(true);

			StringBuilder formula = new StringBuilder();
			// The tolerance is half a unit at the end fact's decimals plus a small constant;
			// decimals 2 gives 0.005 + 0.00002 = 0.00502 as the allowed difference.
			formula.append("abs($end - $gvEndBlance) le ( " + roundingTolerance("end") + " + 0.00002 )");
			assertion.setTestExpression(formula.toString());
			formula.setLength(0);

			declareConceptNamespace(endItem);

			// 结束项
			VariableArc endArc = genericLink.createVariableArc();
			endArc.setFrom("vaMovementAnalysis");
			endArc.setTo("end");
			endArc.setVariableName("end");
			endArc.setOrder("1.0");
			genericLink.appendChild(endArc);

			FactVariable endVariable = genericLink.createFactVariable("end");
			endVariable.setBindAsSequence(false);
			genericLink.appendChild(endVariable);

			// One concept filter is shared by start and end, so both bind facts of the same
			// balance concept.
			ConceptName name = genericLink.createConceptName("balanceConcept", endItem.getPrefixedName());
			genericLink.appendChild(name);

			VariableFilterArc endconceptFilterArc = genericLink.createVariableFilterArc();
			endconceptFilterArc.setFrom("end");
			endconceptFilterArc.setTo("balanceConcept");
			genericLink.appendChild(endconceptFilterArc);

			// 开始项
			VariableArc startArc = genericLink.createVariableArc();
			startArc.setFrom("vaMovementAnalysis");
			startArc.setTo("start");
			startArc.setVariableName("start");
			startArc.setOrder("2.0");
			genericLink.appendChild(startArc);

			FactVariable startVariable = genericLink.createFactVariable("start");
			startVariable.setBindAsSequence(false);
			genericLink.appendChild(startVariable);

			VariableFilterArc conceptFilterArc = genericLink.createVariableFilterArc();
			conceptFilterArc.setFrom("start");
			conceptFilterArc.setTo("balanceConcept");
			genericLink.appendChild(conceptFilterArc);

			// 获取移动的列表
			String movements = movement.listVariables();
			VariableFilterArc filterArc;

			// The period filters pass the movement variables and a boundary name to
			// xfix:instantDuration, giving for example "xfix:instantDuration( . , ($a, $b),
			// 'end')".
			filterArc = genericLink.createVariableFilterArc();
			filterArc.setOrder("2.0");
			filterArc.setFrom("end");
			filterArc.setTo("pf_endBalance");
			genericLink.appendChild(filterArc);

			Period period1 = (Period) genericLink.createResource(QNameConstants.pfPeriod, "pf_endBalance", null);
			formula.append("xfix:instantDuration( . , (");
			formula.append(movements).append("), 'end')");
			period1.setTestExpression(formula.toString());
			formula.setLength(0);
			genericLink.appendChild(period1);

			filterArc = genericLink.createVariableFilterArc();
			filterArc.setOrder("2.0");
			filterArc.setFrom("start");
			filterArc.setTo("pf_startBalance");
			genericLink.appendChild(filterArc);

			Period period2 = (Period) genericLink.createResource(QNameConstants.pfPeriod, "pf_startBalance", null);
			formula.append("xfix:instantDuration( . , (");
			formula.append(movements).append("), 'start')");
			period2.setTestExpression(formula.toString());
			formula.setLength(0);
			genericLink.appendChild(period2);

			// Variable arc orders continue from 2, so the first movement gets order 3; two
			// movements get 3 and 4, and gvEndBlance gets 5.
			int ix = 2;
			for (MovementItem v : movement.increases) {
				String varName = v.name;

				VariableArc arc = genericLink.createVariableArc();
				arc.setOrder(Integer.toString(++ix));
				arc.setFrom("vaMovementAnalysis");
				arc.setTo(varName);
				arc.setAttribute("name", v.name);
				genericLink.appendChild(arc);

				FactVariable variable = genericLink.createFactVariable(varName);
				// 余额可能为零
				variable.setAttribute("fallbackValue", "0");
				variable.setBindAsSequence(false);
				genericLink.appendChild(variable);
				String filterName = new StringBuilder("filter_").append(varName).toString();
				ConceptName conceptFilter = genericLink.createConceptName(filterName, v.concept.getPrefixedName());
				genericLink.appendChild(conceptFilter);

				declareConceptNamespace(v.concept);

				VariableFilterArc conceptArc = genericLink.createVariableFilterArc();
				conceptArc.setOrder("1.0");
				conceptArc.setFrom(varName);
				conceptArc.setTo(filterName);
				// The concept filter covers the concept aspect, leaving implicit filtering to
				// match the other aspects with the end fact.
				conceptArc.setComplement(false);
				conceptArc.setCover(true);
				genericLink.appendChild(conceptArc);
			}
			// gvEndBlance computes the expected closing balance, e.g. "$start  +  $a -  $b", which
			// the test compares with $end.
			GeneralVariable gvDecrease = genericLink.createGeneralVariable("gvEndBlance");
			gvDecrease.setBindAsSequence(false);
			formula.append("$start ").append(movement.buildFormulaExpression());

			gvDecrease.setSelectExpression(formula.toString());
			formula.setLength(0);
			genericLink.appendChild(gvDecrease);

			VariableArc decreaseArc = genericLink.createVariableArc();
			decreaseArc.setOrder(Integer.toString(++ix));
			decreaseArc.setFrom("vaMovementAnalysis");
			decreaseArc.setTo("gvEndBlance");
			decreaseArc.setAttribute("name", "gvEndBlance");
			genericLink.appendChild(decreaseArc);

			// The title holds the end label, a custom marker and the role with its definition
			// text; the message below extends the same builder after the title has been set.
			StringBuilder title = new StringBuilder("CAS规则: 移动分析");
			title.append(" - ").append(movement.endItem.label);
			title.append(" [定制]");
			if (!StringUtils.isEmpty(movement.roleUri)) {
				RoleType pt = this.dts.getRoleTypes().getSingle(movement.roleUri);
				String roleName = pt != null ? pt.getDefinitionText() : null;
	
				title.append(" roleURI=").append("\"").append(roleUri).append("\"").append(" ").append(roleName);
	
			}
			assertion.setTitle(title.toString());

			String messageLabel = new StringBuilder("umsg_").append(assertion.getLabel()).toString();
			// The msg prefix is declared on the linkbase only when the link cannot resolve it yet.
			if (StringUtils.isEmpty(genericLink.getPrefixOfNamespace("http://xbrl.org/2010/message"))) {
				genericLink.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
			}

			Resource msg = genericLink.createResource(QNameConstants.genericMessage, messageLabel,
					"http://www.xbrl.org/2010/role/message");
			if (msg instanceof GenericMessage) {
				declareNamespace(msg.getNodeName());
				GenericMessage message = (GenericMessage) msg;
				message.setLang("zh");
				title.append(" ").append(movement.endItem.concept.getPrefixedName());
				// Placeholders in braces are XPath evaluated when the message is produced: the end
				// fact's context id and value, the computed balance, the start value and each
				// signed movement.
				title.append(", @contextRef=\"{").append(" xfi:context($").append(movement.endItem.name)
						.append("[1])/@id }\" = {$").append(movement.endItem.name).append("}");
				title.append(" ≠ {  $gvEndBlance }; ");
				title.append(movement.startItem.label).append(" = {  $").append(movement.startItem.name).append(" }; ");
				for (MovementItem v : movement.increases) {
					title.append("(").append(v.increase ? "+" : "-").append(")").append(v.label).append(" = {  $")
							.append(v.name).append(" }; ");
				}

				message.setInnerText(title.toString());
				genericLink.appendChild(message);

				Arc arc = genericLink.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(messageLabel);
				genericLink.appendChild(arc);

			}

			// The link is attached, then redundant namespace declarations on it are removed, and
			// only then is it counted.
			linkbase.appendChild(genericLink);
			
			XbrlHelper.removeRedundanceNamespaceDecl(genericLink);

			assertionCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean generateAxisAggregation(RelationshipSet set, XbrlConcept item) {
		// Builds a value assertion for one axis in a role. $parent binds non-abstract primary
		// items of the role's DRS, and the assertion requires it to equal the sum of the $child
		// facts chosen by a child-member dimension filter for this role. Returns true when done,
		// when there is nothing to do (already processed, no DRS, no primary items) and after a
		// caught exception; returns false only when no linkbase can be created.
		if (this.isAxisAggregationProcessed(set.getRoleURI(), item))
			return true;

		XdtDRS drs = dts.getAllDRS().get(set.getRoleURI());

		if (drs == null) {
			return true;
		}

		Collection<XbrlConcept> children = drs.getAllPrimaryItems();
		if (children == null || children.isEmpty()) {
			return true;
		}

		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return false;

		String dimensionName = item.getPrefixedName();
		declareConceptNamespace(item);

		try {
			GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole("http://www.xbrl.org/2008/role/link");
			ValueAssertion assertion = genericLink.createValueAssertion("vaAxisAggregation");
			genericLink.appendChild(assertion);
			assertion.setAspectModel(AspectModel.Dimensional);
			assertion.setImplicitFiltering(true);

			StringBuilder formula = new StringBuilder();
			formula.append("abs($parent - sum($child) ) le (" + "  " + roundingTolerance("parent") + " + 0.00002 )");
			assertion.setTestExpression(formula.toString());
			formula.setLength(0);
			// 父
			VariableArc parentArc = genericLink.createVariableArc();
			parentArc.setFrom("vaAxisAggregation");
			parentArc.setTo("parent");
			parentArc.setVariableName("parent");
			parentArc.setOrder("1.0");
			genericLink.appendChild(parentArc);

			FactVariable variabl = genericLink.createFactVariable("parent");
			variabl.setBindAsSequence(false);
			genericLink.appendChild(variabl);

			// The concept filter lists every non-abstract primary item and is attached with cover
			// false. The concept aspect therefore stays uncovered, and implicit filtering gives
			// $child the same concept as $parent.
			ConceptName name = genericLink.createConceptName("filter_concepts", null);

			XbrlDocument ownerDoc = genericLink.getOwnerDocument();
			for (XbrlConcept child : children) {
				if (child.isAbstract())
					continue;
				XdmElement cfConcept = ownerDoc.createElement(QNameConstants.cfConcept);
				name.appendChild(cfConcept);

				XdmElement cfQName = ownerDoc.createElement(QNameConstants.cfQName);
				cfConcept.appendChild(cfQName);
				cfQName.setInnerText(child.getPrefixedName());

				declareConceptNamespace(child);
			}
			genericLink.appendChild(name);
			VariableFilterArc parentConceptFilterArc = genericLink.createVariableFilterArc();
			parentConceptFilterArc.setCover(false);
			parentConceptFilterArc.setFrom("parent");
			parentConceptFilterArc.setTo("filter_concepts");
			parentConceptFilterArc.setOrder("0.0");
			genericLink.appendChild(parentConceptFilterArc);

			genericLink.appendChild(genericLink.createExplicitDimension("filter_parent", dimensionName));

			VariableFilterArc parentFilterArc = genericLink.createVariableFilterArc();
			parentFilterArc.setFrom("parent");
			parentFilterArc.setTo("filter_parent");
			parentFilterArc.setOrder("1.0");
			genericLink.appendChild(parentFilterArc);

			// Parent values are limited to monetary items.
			addMonetaryFilter(genericLink, variabl);

			// 子
			VariableArc childArc = genericLink.createVariableArc();
			childArc.setFrom("vaAxisAggregation");
			childArc.setTo("child");
			childArc.setVariableName("child");
			childArc.setOrder("2.0");
			genericLink.appendChild(childArc);

			FactVariable var = genericLink.createFactVariable("child");
			// Children bind as a sequence, so one evaluation sums all matching child facts at
			// once.
			var.setBindAsSequence(true);
			genericLink.appendChild(var);

			ExplicitDimension dimension = genericLink.createExplicitDimension("filter_child", dimensionName);

			dimension.appendChild(genericLink.createExplicitDimensionChildMember("parent", set.getRoleURI()));
			genericLink.appendChild(dimension);

			VariableFilterArc childFilterArc = genericLink.createVariableFilterArc();
			childFilterArc.setFrom("child");
			childFilterArc.setTo("filter_child");
			childFilterArc.setOrder("1.0");
			genericLink.appendChild(childFilterArc);

			String title = conceptLabelZh(item);
			// 提取角色定义的说明
			String roleUri = set.getRoleURI();
			RoleType pt = this.dts.getRoleTypes().getSingle(roleUri);
			String roleName = pt != null ? pt.getDefinitionText() : null;

			StringBuilder sb = new StringBuilder("CAS规则: 维度聚合 [定制]");
			sb.append(" - ").append(title);
			if (!StringUtils.isEmpty(roleUri)) {
				sb.append(" roleURI=").append("\"").append(roleUri).append("\"").append(" ").append(roleName);
			}

			// The assertion gets the short title; sb, which carries the role URI and the custom
			// marker, feeds only the message.
			assertion.setTitle("维度聚合" + " - " + title + (roleName == null ? "" : " - " + roleName));
			String parentVar = "$parent";
			if (parentVar != null) {
				String messageLabel = new StringBuilder("umsg_").append(assertion.getLabel()).toString();
				if (StringUtils.isEmpty(genericLink.getPrefixOfNamespace("http://xbrl.org/2010/message"))) {
					genericLink.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
				}

				Resource msg = genericLink.createResource(QNameConstants.genericMessage, messageLabel,
						"http://www.xbrl.org/2010/role/message");

				if (msg instanceof GenericMessage) {
					declareNamespace(msg.getNodeName());
					GenericMessage message = (GenericMessage) msg;
					message.setLang("zh");

					sb.append(" 元素: ");
					sb.append("{").append("xfi:concept-label(").append(" node-name(").append(parentVar).append(") ");

					sb.append(",'','','zh'").append(" )} ");

					sb.append("{").append("node-name(").append(parentVar).append(")}");
					sb.append(", @contextRef=\"{").append(" xfi:context(").append(parentVar).append(")/@id }\" = {")
							.append(parentVar).append("}");

					message.setInnerText(sb.toString());
					genericLink.appendChild(message);

					Arc arc = genericLink.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
					arc.setFrom(assertion.getLabel());
					arc.setTo(messageLabel);
					genericLink.appendChild(arc);
				}
			}

			linkbase.appendChild(genericLink);

			XbrlHelper.removeRedundanceNamespaceDecl(genericLink);

			// Roles whose definition mentions Separate get a non-complemented SeparateMember set
			// filter when both concepts exist.
			boolean separated = hasSeparateRole(set.getRoleURI());

			if (this.separateEnabled && separated)
				this.addSeparateMemberFilter(genericLink, assertion, false);

			// The axis is marked processed only after success, so a later rule can retry one that
			// failed.
			addAxisAggregationProcessed(set.getRoleURI(), item);
			assertionCount++;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

	}

	private List<RelationshipSet> findPairedRelationshipSets(String roleUri) {
		// Returns, in definitionSets order, the definition sets that CasCleaner.isPairURI pairs
		// with the role; the list is empty when none match.
		ArrayList<RelationshipSet> sets = new ArrayList<RelationshipSet>();
		for (RelationshipSet set : definitionSets) {
			if (CasCleaner.isPairURI(roleUri, set.getRoleURI()))
				sets.add(set);
		}
		return sets;
	}

	/**
	 * 一致性公式
	 */
	private void processConsistencyAssertion(ConsistencyAssertion assertion, RelationshipSet definitionSet) {
		// For each formula under the assertion, the two-variable dimension pattern is tried first;
		// only when it does not apply is the formula treated as a movement.
		List<Relationship> formulas = definitionSet.getChildren(assertion);

		for (Relationship rel : formulas) {
			if (!(rel.toTarget() instanceof XfmFormula))
				continue;
			XfmFormula formula = (XfmFormula) rel.toTarget();

			if (!processTwoChildFormula(assertion, formula, definitionSet))
				processFormulaChildren(assertion, formula, definitionSet);
		}
	}

	/**
	 * 处理至少三个变量的移动平衡公式
	 */
	private boolean processFormulaChildren(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet definitionSet) {
		// A movement needs at least start, end and one term, so fewer than three variables are
		// rejected.
		List<Relationship> children = definitionSet.getChildren(formula);
		if (children.size() < 3)
			return false; // 至少是初、终和它们之间的一个，才可处理

		BalanceMovement balanceMovement = new BalanceMovement();
		balanceMovement.formula = formula.getValueExpression();
		// Every child must be a fact variable reached through a variable arc, have at least one
		// filter and carry a non-empty name attribute; otherwise the formula is left alone. All
		// variables start in increases, and resolveBoundaryItem decides which are start and end.
		for (Relationship rel : children) {
			if (!(rel.toTarget() instanceof FactVariable))
				return false;
			FactVariable variable = (FactVariable) rel.toTarget();

			Arc arc = rel.arc();
			if (!(arc instanceof VariableArc))
				return false;

			if (definitionSet.getChildren(variable).size() == 0)
				return false;

			VariableArc va = (VariableArc) arc;

			MovementItem mi = new MovementItem();
			mi.variable = variable;
			mi.name = va.getAttributeValue("name");
			if (StringUtils.isEmpty(mi.name)) {
				return false;
			}
			balanceMovement.addIncrease(mi);

			mi.variableRelationship = rel;

			if (!resolveBoundaryItem(mi, balanceMovement, definitionSet))
				return false;
		}

		// collectSiblings then removes the boundaries and finds extra rows, and
		// emitMovementAssertion writes the link.
		if (!balanceMovement.collectSiblings())
			return false;

		if (!emitMovementAssertion(assertion, formula, definitionSet, balanceMovement))
			return false;

		return true;
	}

	/**
	 * 舍入误差：R = 10 ^ -D div 2，D 为事实的小数精度。
	 */
	private String roundingTolerance(String varName) {
		// Makes sure the xfix functions exist, because the returned expression calls them. The
		// text is meant to be embedded in a larger test expression that uses the named variable.
		if (!functionsInjected)
			injectFunctions();
		return "xfix:power( 10 , -1 * xfix:decimals( $" + varName + ") ) div 2 ";

	}

	private boolean emitMovementAssertion(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet definitionSet, BalanceMovement movement) {
		// Writes a new value assertion for an inferred movement. It carries the source formula's
		// label, so the imported variable arcs, whose from attribute still names that label,
		// connect to it. Boundary and term variables are imported with their filters, decrease
		// rows get fresh variables and concept filters, and gvEndBlance evaluates the source
		// expression extended by the decreases. Returns false if no linkbase exists or any step
		// throws.
		injectFunctions();

		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return false;

		// 下面构造移动平衡公式
		XbrlDocument document = linkbase.getOwnerDocument();
		try {
			GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole("http://www.xbrl.org/2008/role/link");

			String varName = formula.getLabel();
			ValueAssertion assertion1 = (ValueAssertion) genericLink.createResource(QNameConstants.valueAssertion, varName, null);
			genericLink.appendChild(assertion1);
			assertion1.setAspectModel(AspectModel.Dimensional);
			assertion1.setImplicitFiltering(true);

			StringBuilder formulaText = new StringBuilder();
			formulaText.append("abs( $gvEndBlance").append(" - $").append(movement.endItem.name).append(" ) le ");
			formulaText.append(" ( ").append(roundingTolerance(movement.endItem.name)).append("+ 0.00002 )");

			assertion1.setTestExpression(formulaText.toString());
			formulaText.setLength(0);

			// 结束点-跟原公式相同
			MovementItem endItem = movement.endItem;
			// Importing the arc, variable, concept filter arc and filter together keeps the source
			// labels, so the copies stay linked to each other in the new link.
			VariableArc endArc = (VariableArc) (document.importNode(endItem.variableRelationship.arc(), true));
			genericLink.appendChild(endArc);

			FactVariable endVariable = (FactVariable) (document.importNode(endItem.variable, true));
			genericLink.appendChild(endVariable);

			Arc endConceptArc = (Arc) (document.importNode(endItem.conceptRelationship.arc(), true));
			genericLink.appendChild(endConceptArc);

			ConceptName name = (ConceptName) (document.importNode(endItem.conceptFilter, true));
			genericLink.appendChild(name);

			// 起点-跟原公式相同
			MovementItem startItem = movement.startItem;
			VariableArc startArc = (VariableArc) (document.importNode(startItem.variableRelationship.arc(), true));
			genericLink.appendChild(startArc);

			FactVariable startVariable = (FactVariable) (document.importNode(startItem.variable, true));
			genericLink.appendChild(startVariable);

			Arc startConceptArc = (Arc) (document.importNode(startItem.conceptRelationship.arc(), true));
			genericLink.appendChild(startConceptArc);

			ConceptName startName = (ConceptName) (document.importNode(startItem.conceptFilter, true));
			genericLink.appendChild(startName);

			// 获取移动的列表
			String movements = movement.listVariables();
			VariableFilterArc filterArc;

			String lastLabel;

			lastLabel = movement.endItem.variable.getLabel();

			// The period filters hang on the source labels of the end and start variables, since
			// those copies keep their labels.
			filterArc = (VariableFilterArc) genericLink.createArc(QNameConstants.variableFilterArc, "http://xbrl.org/arcrole/2008/variable-filter", "2.0");
			filterArc.setFrom(lastLabel);
			filterArc.setTo("pf_endBalance");
			filterArc.setComplement(false);
			filterArc.setCover(true);
			genericLink.appendChild(filterArc);

			Period period1 = (Period) genericLink.createResource(QNameConstants.pfPeriod, "pf_endBalance", null);
			formulaText.append("xfix:instantDuration( . , (");
			formulaText.append(movements).append("), 'end')");
			period1.setTestExpression(formulaText.toString());
			formulaText.setLength(0);
			genericLink.appendChild(period1);

			lastLabel = movement.startItem.variable.getLabel();

			filterArc = (VariableFilterArc) genericLink.createArc(QNameConstants.variableFilterArc, "http://xbrl.org/arcrole/2008/variable-filter", "2.0");
			filterArc.setFrom(lastLabel);
			filterArc.setTo("pf_startBalance");
			filterArc.setComplement(false);
			filterArc.setCover(true);
			genericLink.appendChild(filterArc);

			Period period2 = (Period) genericLink.createResource(QNameConstants.pfPeriod, "pf_startBalance", null);
			formulaText.append("xfix:instantDuration( . , (");
			formulaText.append(movements).append("), 'start')");
			period2.setTestExpression(formulaText.toString());
			formulaText.setLength(0);
			genericLink.appendChild(period2);

			for (MovementItem v : movement.increases) {
				// FactVariable
				VariableArc arc = (VariableArc) document.importNode(v.variableRelationship.arc(), true);
				genericLink.appendChild(arc);

				FactVariable variable = (FactVariable) document.importNode(v.variable, true);
				// 余额可能为零
				variable.setAttribute("fallbackValue", "0");
				genericLink.appendChild(variable);

				Arc conceptArc = (Arc) document.importNode(v.conceptRelationship.arc(), true);
				genericLink.appendChild(conceptArc);

				ConceptName conceptFilter = (ConceptName) document.importNode(v.conceptFilter, true);
				genericLink.appendChild(conceptFilter);
			}

			boolean hasDecrease = movement.decreases != null && movement.decreases.size() > 0;
			if (hasDecrease) {
				// Decrease arc orders continue after the increases: with four remaining increases
				// ix starts at 5, and the first decrease gets order 6.
				int ix = movement.increases.size() + 1;
				for (MovementItem v : movement.decreases) {
					String varName2 = v.name;

					VariableArc arc = (VariableArc) genericLink.createArc(QNameConstants.variableArc, "http://xbrl.org/arcrole/2008/variable-set", Integer.toString(++ix));
					// varName is the source formula's label, which is now the new assertion's
					// label.
					arc.setFrom(varName);
					arc.setTo(varName2);
					arc.setAttribute("name", v.name);
					genericLink.appendChild(arc);

					FactVariable variable = (FactVariable) genericLink.createResource(QNameConstants.factVariable, varName2, null);
					variable.setAttribute("fallbackValue", "0");
					variable.setAttribute("bindAsSequence", "false");
					genericLink.appendChild(variable);

					String filterName = new StringBuilder("filter_").append(varName2).toString();
					ConceptName conceptFilter = (ConceptName) genericLink.createResource(QNameConstants.cfConceptName, filterName, null);
					XdmElement cfConcept = (XdmElement) conceptFilter.appendChild(document.createElement(QNameConstants.cfConcept));
					cfConcept = (XdmElement) cfConcept.appendChild(document.createElement(QNameConstants.cfQName));
					cfConcept.setInnerText(v.concept.getPrefixedName());
					genericLink.appendChild(conceptFilter);

					// Declares the decrease concept's namespace on the linkbase directly when the
					// linkbase has no prefix for it.
					String namespace = v.concept.getSchema().getTargetNamespace();
					if (StringUtils.isEmpty(linkbase.getPrefixOfNamespace(namespace))) {
						String prefix = v.concept.getPrefixOfNamespace(namespace);
						linkbase.setAttribute("xmlns:" + prefix, namespace);
					}

					VariableFilterArc conceptArc = (VariableFilterArc) genericLink.createArc(QNameConstants.variableFilterArc,
							"http://xbrl.org/arcrole/2008/variable-filter", "1.0");
					conceptArc.setFrom(varName2);
					conceptArc.setTo(filterName);
					conceptArc.setComplement(false);
					conceptArc.setCover(true);
					genericLink.appendChild(conceptArc);
				}
			}

			// 移动公式
			GeneralVariable gvDecrease = genericLink.createGeneralVariable("gvEndBlance");
			gvDecrease.setBindAsSequence(false);
			// The select expression is the source value expression plus the decreases, with no
			// "$start" prefix added.
			gvDecrease.setSelectExpression(movement.buildFormulaExpression());
			genericLink.appendChild(gvDecrease);

			// The gvEndBlance arc uses the fixed order 10.0.
			VariableArc endDecreaseArc = (VariableArc) genericLink.createArc(QNameConstants.variableArc, "http://xbrl.org/arcrole/2008/variable-set", "10.0");
			endDecreaseArc.setFrom(varName);
			endDecreaseArc.setTo("gvEndBlance");
			endDecreaseArc.setAttribute("name", "gvEndBlance");
			genericLink.appendChild(endDecreaseArc);

			StringBuilder title = new StringBuilder("CAS规则: 移动分析");
			title.append(" - ").append(movement.endItem.label);
			// The inferred marker is added only when extra rows were found.
			if (hasDecrease)
				title.append(" [推断]");
			if (!StringUtils.isEmpty(movement.roleUri)) {
				RoleType pt = this.dts.getRoleTypes().getSingle(movement.roleUri);
				String roleName = pt != null ? pt.getDefinitionText() : null;
				title.append(" roleURI=").append("\"").append(movement.roleUri).append("\"").append(" ").append(roleName);

			}
			assertion1.setTitle(title.toString());

			String messageLabel = new StringBuilder("umsg_").append(assertion1.getLabel()).toString();
			if (StringUtils.isEmpty(genericLink.getPrefixOfNamespace("http://xbrl.org/2010/message"))) {
				genericLink.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
			}

			Resource msg = genericLink.createResource(QNameConstants.genericMessage, messageLabel,
					"http://www.xbrl.org/2010/role/message");

			if (msg instanceof GenericMessage) {
				declareNamespace(msg.getNodeName());
				GenericMessage message = (GenericMessage) msg;
				message.setLang("zh");

				title.append(" ").append(movement.endItem.concept.getPrefixedName());
				title.append(", @contextRef=\"{").append(" xfi:context($").append(movement.endItem.name).append("[1])/@id }\" = {$");
				title.append(movement.endItem.name).append("}");
				title.append(" ≠ {  $gvEndBlance }; ");
				title.append(movement.startItem.label).append(" = {  $").append(movement.startItem.name).append(" }; ");
				for (MovementItem v : movement.increases) {
					title.append(v.label).append(" = {  $").append(v.name).append(" }; ");
				}
				if (hasDecrease) {
					for (MovementItem v : movement.decreases) {
						// Decrease rows not classified as increases are prefixed with 减： in the
						// message.
						title.append((v.increase ? "" : "减：")).append(v.label).append(" = {  $").append(v.name).append(" }; ");
					}
				}
				message.setInnerText(title.toString());
				genericLink.appendChild(message);

				Arc arc = genericLink.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
				arc.setFrom(assertion1.getLabel());
				arc.setTo(messageLabel);
				genericLink.appendChild(arc);

			}

			linkbase.appendChild(genericLink);

			XbrlHelper.removeRedundanceNamespaceDecl(genericLink);

			// Recording the role and balance concept lets generateMovementAssertion skip the same
			// movement when it comes from rules.
			addMovementProcessed(movement.roleUri, movement.endItem.concept);
			assertionCount++;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean resolveBoundaryItem(MovementItem endItem, BalanceMovement movement, RelationshipSet definitionSet) {
		// Reads one variable's filters. From a concept name filter it takes the QName in
		// cf:concept/cf:qname, the last one when there are several, and remembers the filter and
		// its arc. From an instantDuration period filter it makes the item the movement's start or
		// end, according to the boundary. It fails on a non-QName element, when no concept is
		// found, when the CAS DTS does not know the concept, or when a boundary concept has no
		// facts in the instance.
		List<Relationship> rels = definitionSet.getChildren(endItem.variable);

		for (Relationship r : rels) {
			Object target = r.toTarget();
			if (target instanceof ConceptName) {
				ConceptName conceptFilter = (ConceptName) target;
				XdmNode child = conceptFilter.getFirstChild();
				while (child != null) {
					if (child instanceof ConceptNameConcept) {
						// <cf:concept>
						XdmNode cfQName = child.getFirstChild();
						while (cfQName != null) {
							if (cfQName.getNodeNature() == Node.ELEMENT) {
								if (!(cfQName instanceof QNameElement))
									return false;

								QNameElement cfQNameElement = (QNameElement) cfQName;

								try {
									endItem.conceptName = cfQNameElement.getQName();
									endItem.conceptFilter = conceptFilter;
									endItem.conceptRelationship = r;
								} catch (Exception e) {
									return false;
								}
							}

							cfQName = cfQName.getNextSibling();
						}
					}

					child = child.getNextSibling();
				}
			} else if (target instanceof InstantDuration) {
				InstantDuration period = (InstantDuration) target;
				String boundary = period.getBoundary();
				if ("start".equals(boundary))
					movement.startItem = endItem;
				else if ("end".equals(boundary))
					movement.endItem = endItem;
			}
		}

		if (endItem.conceptName == null)
			return false; // 测量值未指定

		// The concept is looked up in the CAS DTS, which is where the source formula came from.
		XbrlConcept target = this.casDts.getConcept(endItem.conceptName);
		if (target == null)
			return false;

		endItem.concept = target;

		// Boundary items take period start or end labels, falling back to the standard label;
		// other items take the standard label.
		if (endItem == movement.startItem) {
			if (!this.factsByConcept.containsKey(endItem.conceptName))
				return false;

			String label = findLabel(target, this.casDts, "http://www.xbrl.org/2003/role/periodStartLabel");
			if (label == target.getName())
				label = findLabel(target, this.casDts, "http://www.xbrl.org/2003/role/label");
			endItem.label = label;
		} else if (endItem == movement.endItem) {
			if (!this.factsByConcept.containsKey(endItem.conceptName))
				return false;

			String label = findLabel(target, this.casDts, "http://www.xbrl.org/2003/role/periodEndLabel");
			if (label == target.getName())
				label = findLabel(target, this.casDts, "http://www.xbrl.org/2003/role/label");
			endItem.label = label;
		} else
			endItem.label = findLabel(target, this.casDts, "http://www.xbrl.org/2003/role/label");

		return true;
	}

	/**
	 * 处理两个变量的公式
	 */
	private boolean processTwoChildFormula(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet definitionSet) {
		// Matches the pattern of exactly two fact variables, each filtered by exactly one explicit
		// dimension filter, and the two filters must agree on one axis and yield an axis code.
		List<Relationship> children = definitionSet.getChildren(formula);
		if (children.size() != 2)
			return false;

		AssertionInfo info = new AssertionInfo();
		for (Relationship rel : children) {
			if (!(rel.toTarget() instanceof FactVariable))
				return false;

			List<Relationship> children2 = definitionSet.getChildren((FactVariable) rel.toTarget());
			if (children2.size() != 1)
				return false;

			if (!(children2.get(0).toTarget() instanceof ExplicitDimension))
				return false;

			if (!matchDimension((ExplicitDimension) children2.get(0).toTarget(), info)) {
				return false;
			}
		}
		if (info.isIncomplete())
			return false;

		// extractAxisCode only returns codes that are keys of roleUrisByCode, so this list is
		// non-null.
		List<String> roleUris = this.roleUrisByCode.get(info.axisCode);
		// Makes one copy per role of the axis code that is validated, has a definition set and
		// contains the axis concept; a role whose key is already present is skipped. Returns true
		// once the pattern matched, even if no role qualified, so the movement path is not tried
		// for this formula.
		for (String roleUri : roleUris) {
			if (!isRoleValidated(roleUri))
				continue;
			RelationshipSet set = dts.getRelationshipSet(QNameConstants.definitionLink, roleUri);
			if (set == null)
				continue;
			info.roleUri = roleUri;
			info.separated = this.hasSeparateRole(roleUri);
			AssertionKey key = new AssertionKey(info);
			if (processedKeys.contains(key))
				continue;

			XbrlConcept axisItem = dts.getConcept(key.axisName);
			if (axisItem == null || !set.contains(axisItem))
				continue;

			copyAssertionTree(assertion, formula, definitionSet, info);
			key.variableSet = info.variableSet;
			key.link = info.link;
			processedKeys.add(key);
		}
		return true;
	}

	private boolean isRoleValidated(String roleUri) {
		// A role passes when partial validation is off, the role is empty, or the role is in the
		// configured list; with partial validation and list {R1}, role R2 fails.
		if (!options.isPartialValidate() || StringUtils.isEmpty(roleUri) || options.getValidateRoles().contains(roleUri))
			return true;

		return false;
	}

	private void injectFunctions() {
		// Makes the instantDuration extension function available at most once per builder. Without
		// a linkbase it returns without setting the flag, so a later call can still inject. If a
		// generic link of the DTS already declares the function, nothing is copied; otherwise
		// every genericLink element of the bundled function document is imported into the
		// linkbase.
		if (this.functionsInjected)
			return;

		if (this._linkbase == null)
			return;

		Collection<RelationshipSet> imports = this.dts.getRelationshipSets(QNameConstants.genericLink);
		IQName functionName = IQName.get("http://www.xbrl.org/2008/function/instance/extension", "instantDuration");
		for (RelationshipSet importedSet : imports) {
			for (Object item : importedSet.getFromTargets()) {
				if (item instanceof CustomFunction) {
					CustomFunction cf = (CustomFunction) item;
					if (functionName.equals(cf.getFunctionName())) {
						this.functionsInjected = true;
						return;
					}
				}
			}
		}

		// 尚未存在内置函数，复制一份
		XbrlDocument functionDocument = new XbrlDocument("http://www.xbrl.org/2008/function/instance/extension.xsd", this.dts.getNameTable());
		InputStream functionDts = getStream("/net/obsavex/xbrl/core/resources/xfix-2012-05-01.xml");
		try {
			functionDocument.load(functionDts);
			functionDocument.setSchemas(this.dts);// 初始化QName

			XdmNode node = functionDocument.getDocumentElement().getFirstChild();
			while (node != null) {
				if (node.getNodeNature() == Node.ELEMENT && QNameConstants.genericLink.equals(node.getNodeName())) {
					try {
						XbrlDocument doc = _linkbase.getOwnerDocument();
						XdmNode imported;
						imported = doc.importNode(node, true);

						this._linkbase.appendChild(imported);
						this.functionsInjected = true;

					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}

				node = node.getNextSibling();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private XdmNode importCopy(XbrlDocument document, XdmNode node) {
		// Deep-imports a node into the target document and returns null when the import fails;
		// callers treat null as failure of the whole copy.
		try {
			XdmNode elem = document.importNode(node, true);
			if (elem instanceof XdmNode)
				return elem;
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean copyAssertionTree(ConsistencyAssertion assertion, XfmFormula formula, RelationshipSet definitionSet, AssertionInfo info) {
		// Copies a consistency assertion and one of its formulas into a new generic link, together
		// with the formula's labels, variables and filter subtrees. items records source nodes and
		// arcs already copied, so shared ones are copied once. Explicit dimension filters have
		// their linkrole rewritten to the target role, and when that fails the variable is limited
		// to monetary facts. Returns false as soon as an import fails, leaving the partly built
		// link unattached.
		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return false;

		XbrlDocument document = linkbase.getOwnerDocument();
		ExtendedLink genericLink = linkbase.createExtendedLink(QNameConstants.genericLink);
		genericLink.setRole("http://www.xbrl.org/2008/role/link");
		HashSet<Object> items = new HashSet<Object>();

		items.add(assertion);
		XdmNode elem = this.importCopy(document, assertion);
		if (elem == null || !(elem instanceof ConsistencyAssertion))
			return false;

		ConsistencyAssertion consistencyAssertion = (ConsistencyAssertion) elem;
		genericLink.appendChild(consistencyAssertion);

		// Set when the assertion's arc to this formula is found; if it stays null, addAxisMessage
		// skips the decimals step.
		XfmFormula xfmFormula = null;
		List<Relationship> children = definitionSet.getChildren(assertion);
		for (Relationship rel : children) {
			if (rel.toTarget() == formula) {
				items.add(formula);
				XdmNode elem2 = importCopy(document, formula);
				if (elem2 == null || !(elem2 instanceof XfmFormula))
					return false;
				xfmFormula = (XfmFormula) elem2;
				genericLink.appendChild(xfmFormula);

				info.variableSet = xfmFormula;

				items.add(rel.arc());
				elem2 = importCopy(document, rel.arc());
				if (elem2 == null || !(elem2 instanceof Arc))
					return false;
				genericLink.appendChild((Arc) elem2);
				continue;
			} else if (rel.toTarget() instanceof GenericLabel) // 标签
			{
				// Labels reached by several relationships are copied once, and so are their arcs.
				if (!items.contains(rel.toPoint())) {
					items.add(rel.toPoint());

					elem = importCopy(document, rel.toPoint());
					if (elem == null)
						return false;

					genericLink.appendChild(elem);
				}
				if (!items.contains(rel.arc())) {
					items.add(rel.arc());
					elem = importCopy(document, rel.arc());
					if (elem == null || !(elem instanceof Arc))
						return false;
					genericLink.appendChild((Arc) elem);
				}

				continue;
			}
		}

		children = definitionSet.getChildren(formula);
		for (Relationship rel : children) {

			Object fv = rel.toTarget();

			// var stays null when the variable was already copied, so no monetary filter is added
			// for it a second time.
			FactVariable var = null;
			if (!items.contains(rel.toTarget())) {
				items.add(rel.toTarget());

				// The cast relies on every formula child being a fact variable, which
				// processTwoChildFormula checked before this call.
				var = (FactVariable) rel.toTarget();
				elem = importCopy(document, var);
				if (elem == null)
					return false;
				if (!(elem instanceof FactVariable))
					return false;
				genericLink.appendChild((FactVariable) elem);
			}
			if (!items.contains(rel.arc())) {
				items.add(rel.arc());
				elem = importCopy(document, rel.arc());
				if (elem == null)
					return false;
				if (!(elem instanceof Arc))
					return false;
				genericLink.appendChild((Arc) elem);
			}

			List<Relationship> children3 = definitionSet.getChildren(fv);

			for (Relationship r : children3) {
				Object dm = r.toTarget();

				if (!items.contains(dm)) {
					items.add(dm);
					elem = importCopy(document, (XdmElement) dm);
					if (elem == null)
						return false;

					XdmElement fvRule = (XdmElement) elem;

					genericLink.appendChild(fvRule);

					// 维度过滤器未能设置 linkrole 时，限定为货币型数据项
					if (fvRule instanceof ExplicitDimension && !setLinkrole((ExplicitDimension) fvRule, info)) {
						if (var != null)
							addMonetaryFilter(genericLink, var);
					}
				}

				if (!items.contains(r.arc())) {
					items.add(r.arc());
					elem = importCopy(document, r.arc());
					if (elem == null || !(elem instanceof Arc))
						return false;
					genericLink.appendChild((Arc) elem);
				}

				// Deeper filter children are copied recursively through copyChildren.
				if (!copyChildren(document, genericLink, r.toPoint(), definitionSet, items))
					return false;

				// addAxisMessage runs once per filter relationship; its decimals step adds an
				// element only when the copied formula has no child elements.
				addAxisMessage(genericLink, consistencyAssertion, xfmFormula, info);
			}

		}
		linkbase.appendChild(genericLink);
		info.link = genericLink;
		XbrlHelper.removeRedundanceNamespaceDecl(genericLink);

		// A separate role gets a non-complemented SeparateMember filter; build may later add a
		// complemented one to non-separate links on the same axis.
		if (this.separateEnabled && info.separated && info.variableSet != null)
			this.addSeparateMemberFilter(genericLink, info.variableSet, false);

		// The axis is marked processed for the role, so generateAxisAggregation does not also
		// build a check for it.
		addAxisAggregationProcessed(info.roleUri, dts.getConcept(info.axisName));
		return true;
	}

	private void addSeparateMemberFilter(ExtendedLink genericLink, VariableSet set, boolean complement) {
		// Adds a variable-set filter on SeparateMember of axisConcept: complement false keeps only
		// facts with that member, and true excludes them. The dimension filter resource is created
		// once per link, checked with ExtendedLinkSummary.hasArcEnd, while each call adds a new
		// arc with order 9.
		if (!this.separateEnabled)
			return;

		ExtendedLinkSummary summary = new ExtendedLinkSummary(genericLink, dts);

		String filterName = "filter_SeparateMember__";
		if (!summary.hasArcEnd(filterName)) {
			ExplicitDimension dfDimension = (ExplicitDimension) genericLink.createResource(QNameConstants.dfExplicitDimension, filterName, null);
			genericLink.appendChild(dfDimension);
			DimensionFilterDimension dimension = dfDimension.createDimension();
			dfDimension.appendChild(dimension);
			QNameElement qname = dfDimension.createQname();
			dimension.appendChild(qname);
			qname.setInnerText(axisConcept.getPrefixedName());

			ExplicitDimensionMember mem = dfDimension.createMember();
			dfDimension.appendChild(mem);
			qname = dfDimension.createQname();
			mem.appendChild(qname);
			qname.setInnerText(separateMemberConcept.getPrefixedName());
		}

		VariableSetFilterArc setFilterArc = (VariableSetFilterArc) genericLink.createArc(QNameConstants.variableSetFilterArc,
				"http://xbrl.org/arcrole/2008/variable-set-filter", "9");
		genericLink.appendChild(setFilterArc);

		setFilterArc.setFrom(set.getLabel());
		setFilterArc.setTo(filterName);
		setFilterArc.setComplement(complement);
	}

	private void addMonetaryFilter(ExtendedLink genericLink, FactVariable var) {
		// Limits a variable to monetary items through one shared non-strict concept data type
		// filter per link, found by its label lb_monetaryItem. Each call adds a new non-covering
		// filter arc from the variable.
		String name = "lb_monetaryItem";

		boolean contains = false;
		XdmNode node = genericLink.getFirstChild();
		while (node != null) {
			if (node instanceof Resource) {
				Resource resource = (Resource) node;
				if (name.equals(resource.getLabel())) {
					contains = true;
					break;
				}
			}

			node = node.getNextSibling();
		}

		if (!contains) {
			ConceptDataType dataType = new ConceptDataType("cf", "conceptDataType", "http://xbrl.org/2008/filter/concept",
					genericLink.getOwnerDocument());
			dataType.setAttribute(QNameConstants.strict, "false");
			dataType.setXlinkType();
			dataType.setLabel(name);

			ConceptDataTypeType cdt = dataType.createDataType();
			dataType.appendChild(cdt);

			QNameElement aspect = cdt.createQNameElement();
			aspect.setInnerText("xbrli:monetaryItemType");
			cdt.appendChild(aspect);

			genericLink.appendChild(dataType);
		}

		Arc arc = genericLink.createArc(QNameConstants.variableFilterArc, "http://xbrl.org/arcrole/2008/variable-filter", "2.0");

		if (arc instanceof VariableFilterArc) {
			VariableFilterArc vfArc = (VariableFilterArc) arc;
			vfArc.setComplement(false);
			vfArc.setCover(false);
			vfArc.setFrom(var.getLabel());
			vfArc.setTo(name);

			genericLink.appendChild(arc);
		}
	}

	private String conceptLabelZh(XbrlConcept concept) {
		// Returns the first Chinese standard label and falls back to the prefixed name;
		// addExistenceAssertions relies on that fallback to detect a missing label.
		Collection<Label> labels = concept.getLabels(this.dts);
		for (Label label : labels) {
			if (label.getLang().startsWith("zh") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
				return label.getInnerText();
			}
		}

		return concept.getPrefixedName();
	}

	private String findLabel(XbrlConcept concept, TaxonomySet taxonomySet, String role) {
		// Like conceptLabelZh but for any role and taxonomy set, and it falls back to the local
		// name; callers compare the result with getName to try another role.
		Collection<Label> labels = concept.getLabels(taxonomySet);
		for (Label label : labels) {
			if (label.getLang().startsWith("zh") && label.getRole().equals(role)) {
				return label.getInnerText();
			}
		}

		return concept.getName();
	}

	private void addAxisMessage(ExtendedLink genericLink, ConsistencyAssertion assertion, XfmFormula formula, AssertionInfo info) {
		// Finishes a copied assertion. It drops an absoluteAcceptanceRadius of "0" and gives a
		// formula without child elements a decimals rule: 'INF' when its source is uncovered,
		// otherwise the decimals of the first source fact. It sets a Chinese title with the axis
		// label and role, and adds an unsatisfied message about the source fact only when a source
		// variable was found.
		if ("0".equals(assertion.getAttributeValue(QNameConstants.absoluteAcceptanceRadius)))
			assertion.removeAttributeNode(QNameConstants.absoluteAcceptanceRadius);

		QName aspect = null;
		String toVar = null;
		if (formula != null && formula.elements().length == 0) {
			XfmDecimals decimals = formula.createDecimals();
			aspect = formula.getSource();
			if (XfmFormula.uncovered.equals(aspect)) {
				decimals.setInnerText("'INF'");
			} else {
				toVar = "$" + formula.prefixedName(aspect) + "[1]";
				decimals.setInnerText("xfi:decimals(" + toVar + ")");
			}
			formula.appendChild(decimals);
		}
		
		if (info != null) {
			// Without the axis concept in the main DTS, the title and message are skipped.
			XbrlConcept concept = dts.getConcept(info.axisName);
			if (concept == null)
				return;

			String title = conceptLabelZh(concept);
			// 提取角色定义的说明
			String roleUri = info.roleUri;
			RoleType pt = this.dts.getRoleTypes().getSingle(roleUri);
			String roleName = pt != null ? pt.getDefinitionText() : null;
			StringBuilder sb = new StringBuilder("CAS规则: 维度聚合");
			sb.append(" - ").append(title);
			if (!StringUtils.isEmpty(roleUri)) {
				sb.append(" roleURI=").append("\"").append(roleUri).append("\"").append(" ").append(roleName);
			}

			assertion.setTitle(sb.toString());

			if (aspect != null && toVar != null) {
				String messageLabel = new StringBuilder("umsg_").append(assertion.getLabel()).toString();
				if (StringUtils.isEmpty(genericLink.getPrefixOfNamespace("http://xbrl.org/2010/message"))) {
					genericLink.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
				}

				Resource msg = genericLink.createResource(QNameConstants.genericMessage, messageLabel,
						"http://www.xbrl.org/2010/role/message");

				if (msg instanceof GenericMessage) {
					declareNamespace(msg.getNodeName());
					GenericMessage message = (GenericMessage) msg;
					message.setLang("zh");

					sb.append(" 元素: ");
					sb.append("{").append("xfi:concept-label(").append(" node-name(").append(toVar).append(") ");
					sb.append(",'','','zh'").append(" )} ");

					sb.append("{").append("node-name(").append(toVar).append(")}");
					sb.append(", @contextRef=\"{").append(" xfi:context(").append(toVar).append(")/@id }\" = {").append(toVar).append("}");

					message.setInnerText(sb.toString());
					genericLink.appendChild(message);

					Arc arc = genericLink.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
					arc.setFrom(assertion.getLabel());
					arc.setTo(messageLabel);
					genericLink.appendChild(arc);

				}
			}
		}
	}

	private boolean copyChildren(XbrlDocument document, ExtendedLink genericLink, XdmElement element, RelationshipSet definitionSet, HashSet<Object> items) {
		// Depth-first copy of every relationship target and arc below an element, skipping targets
		// and arcs already recorded in items.
		List<Relationship> children = definitionSet.getChildren(element);
		for (Relationship rel : children) {
			XbrlElement refElement = rel.toPoint();
			if (!items.contains(refElement)) {
				items.add(refElement);

				XdmNode elem = importCopy(document, refElement);
				if (elem == null)
					return false;

				genericLink.appendChild((XdmElement) elem);
			}

			Arc arc = rel.arc();
			if (!items.contains(arc)) {
				items.add(arc);
				XdmNode elem = importCopy(document, arc);
				if (elem == null || !(elem instanceof Arc))
					return false;
				genericLink.appendChild((Arc) elem);
			}

			this.copyChildren(document, genericLink, rel.toPoint(), definitionSet, items);
		}

		return true;
	}

	private boolean matchDimension(ExplicitDimension element, AssertionInfo info) {
		// Fills info from one explicit dimension filter. Each dimension child must name a
		// dimension used in the instance and agree with any axis already recorded, and each member
		// child must yield a known axis code, with the last one kept. Returns true when at least
		// one dimension or member child matched.
		int matchedTimes = 0;

		XdmNode child = element.getFirstChild();
		while (child != null) {
			if (child instanceof DimensionModel) {
				DimensionModel model = (DimensionModel) child;

				QName qname = dimensionQName(model);
				if (qname == null || !this.dimensionNames.contains(qname))
					return false;

				if (info.axisName == null)
					info.axisName = qname;
				else if (!info.axisName.equals(qname))
					return false;

				matchedTimes++;
			} else if (child instanceof MemberModel) {
				MemberModel model = (MemberModel) child;
				String axisCode = extractAxisCode(memberValue(model));
				if (axisCode == null)
					return false;
				info.axisCode = axisCode;
				matchedTimes++;
			}

			child = child.getNextSibling();
		}

		if (matchedTimes > 0)
			return true;

		return false;
	}

	private boolean setLinkrole(ExplicitDimension element, AssertionInfo info) {
		// Rewrites the linkrole of the first member whose axis code equals info's, setting it to
		// the concrete role URI. Returns false when no such member has a linkrole element.
		XdmNode child = element.getFirstChild();
		while (child != null) {
			if (child instanceof MemberModel) {
				MemberModel mem = (MemberModel) child;
				String axisCode = extractAxisCode(memberValue(mem));
				if (axisCode.equals(info.axisCode)) {
					XdmNode node = mem.getFirstChild();
					while (node != null) {
						if (node.getNodeNature() == Node.ELEMENT) {
							QName qname = node.getNodeName();
							if (MemberModel.linkrole.equals(qname)) {
								node.setInnerText(info.roleUri);
								return true;
							}
						}

						node = node.nextSibling();
					}
				}
			}
			child = child.getNextSibling();
		}

		return false;
	}

	private String extractAxisCode(String text) {
		// Takes the text after the last '-' and, when that tail has seven characters ending in a
		// lowercase letter, drops the letter; "...-123456b" gives "123456". The code is returned
		// only if roleUrisByCode has it, otherwise null.
		if (StringUtils.isEmpty(text))
			return null;

		int index = text.lastIndexOf('-');
		if (index != -1) {
			String code = text.substring(index + 1);
			if (code.length() == 7) {
				char c = code.charAt(6);
				if (c >= 'a' && c <= 'z')
					code = code.substring(0, 6);
			}

			if (this.roleUrisByCode.containsKey(code))
				return code;
		}

		return null;
	}

	private String memberValue(MemberModel mem) {
		// Returns the trimmed text of the member's linkrole child element, or null if there is
		// none.
		XdmNode child = mem.getFirstChild();
		while (child != null) {
			if (child.getNodeNature() == Node.ELEMENT) {
				QName qname = child.getNodeName();

				if (MemberModel.linkrole.equals(qname)) {
					return child.getInnerText().trim();
				}
			}

			child = child.nextSibling();
		}

		return null;
	}

	private QName dimensionQName(DimensionModel model) {
		// Returns the first QName child that resolves; resolution errors are swallowed and the
		// next sibling is tried, giving null if none resolves.
		XdmNode child = model.getFirstChild();
		while (child != null) {
			if (child instanceof QNameElement) {
				QNameElement conceptName = (QNameElement) child;
				try {
					return conceptName.getQName();
				} catch (Exception ex) {

				}
			}
			child = child.nextSibling();
		}

		return null;
	}

	private boolean addExistenceAssertions() {
		// Emits one existence assertion link for each rule concept found in the DTS, each
		// requiring a fact of that concept. The labels repeat in every link, which XLink allows
		// because labels are local to their extended link. Declares the existence assertion
		// namespace and schema location, then clears the concept set.
		if (this.existenceConcepts == null || this.existenceConcepts.size() == 0)
			return false;

		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return false;

		linkbase.getOwnerDocument();
		linkbase.setAttribute("xmlns:ea", "http://xbrl.org/2008/assertion/existence");

		String schemaLocation = linkbase.getAttributeValue(QNameConstants.schemaLocation);
		if (schemaLocation == null || !schemaLocation.contains("http://xbrl.org/2008/assertion/existence")) {
			schemaLocation = schemaLocation + " " + "http://xbrl.org/2008/assertion/existence http://www.xbrl.org/2008/existence-assertion.xsd";
			linkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation.trim());
		}

		try {
			for (String conceptName : this.existenceConcepts) {
				XbrlConcept concept = this.dts.getConcept(toPrefixedName(conceptName));

				if (concept == null)
					continue;

				GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
				genericLink.setRole("http://www.xbrl.org/2008/role/link");
				String assertionName = "ASSERTION";
				ExistenceAssertion assertion = (ExistenceAssertion) genericLink.createResource(QNameConstants.existenceAssertion, assertionName, null);
				genericLink.appendChild(assertion);
				assertion.setAspectModel(AspectModel.Dimensional);
				assertion.setImplicitFiltering(true);

				String conceptLabel = conceptLabelZh(concept);
				// When the DTS has no Chinese label, the CAS DTS standard label is tried.
				if (conceptLabel.equals(concept.getPrefixedName())) {
					conceptLabel = findLabel(concept, this.casDts, "http://www.xbrl.org/2003/role/label");
				}

				assertion.setAttribute(QNameConstants.xlinkTitle, conceptLabel + "[必填]");

				String varName = "VARIABLE_Concept";
				VariableArc factVariableArc = genericLink.createVariableArc();
				factVariableArc.setFrom(assertionName);
				factVariableArc.setTo(varName);
				factVariableArc.setVariableName(varName);
				factVariableArc.setOrder("1.0");
				genericLink.appendChild(factVariableArc);

				FactVariable factVariable = genericLink.createFactVariable(varName);
				factVariable.setBindAsSequence(false);
				genericLink.appendChild(factVariable);

				VariableFilterArc filterArc;

				String filterName = "FILTER_CONCEPT";
				filterArc = genericLink.createVariableFilterArc();
				filterArc.setOrder("1.0");
				filterArc.setFrom(varName);
				filterArc.setTo(filterName);
				genericLink.appendChild(filterArc);

				declareConceptNamespace(concept);

				ConceptName name = genericLink.createConceptName(filterName, concept.getPrefixedName());
				genericLink.appendChild(name);

				linkbase.appendChild(genericLink);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.existenceConcepts = null;
		return true;
	}

	private boolean addValueAssertions(Set<String> conceptNames, boolean greaterThanZero) {
		// Emits a single link with one value assertion over all numeric concepts found, testing gt
		// 0 or lt 0 according to greaterThanZero. The concept filter lists every concept, and the
		// variable binds one fact at a time. Nothing is written when no concept qualifies.
		if (conceptNames == null || conceptNames.size() == 0)
			return false;

		Linkbase linkbase = createFormulaLinkbase();
		if (linkbase == null)
			return false;

		Set<XbrlConcept> concepts = new HashSet<XbrlConcept>();
		for (String conceptName : conceptNames) {
			XbrlConcept concept = this.dts.getConcept(toPrefixedName(conceptName));

			if (concept != null && concept.isNumeric()) {
				concepts.add(concept);
			}
		}

		if (concepts.size() == 0)
			return false;

		linkbase.setAttribute("xmlns:va", "http://xbrl.org/2008/assertion/value");

		String schemaLocation = linkbase.getAttributeValue(QNameConstants.schemaLocation);
		if (schemaLocation == null || !schemaLocation.contains("http://xbrl.org/2008/assertion/value")) {
			schemaLocation = schemaLocation + " " + "http://xbrl.org/2008/assertion/value http://www.xbrl.org/2008/value-assertion.xsd";
			linkbase.setAttribute(QNameConstants.schemaLocation, schemaLocation.trim());
		}

		XbrlDocument doc = linkbase.getOwnerDocument();

		try {
			GenericLink genericLink = (GenericLink) linkbase.createExtendedLink(QNameConstants.genericLink);
			genericLink.setRole("http://www.xbrl.org/2008/role/link");
			String assertionName = "ASSERTION";
			String varName = "VARIABLE_Concept";

			ValueAssertion assertion = (ValueAssertion) genericLink.createResource(QNameConstants.valueAssertion, assertionName, null);
			genericLink.appendChild(assertion);
			assertion.setAspectModel(AspectModel.Dimensional);
			assertion.setImplicitFiltering(true);

			if (greaterThanZero) {
				assertion.setAttribute(QNameConstants.xlinkTitle, "数据项必须大于0校验");
				assertion.setTestExpression("$" + varName + " gt 0");
			} else {
				assertion.setAttribute(QNameConstants.xlinkTitle, "数据项必须小于0校验");
				assertion.setTestExpression("$" + varName + " lt 0");
			}

			VariableArc factVariableArc = genericLink.createVariableArc();
			factVariableArc.setFrom(assertionName);
			factVariableArc.setTo(varName);
			factVariableArc.setVariableName(varName);
			factVariableArc.setOrder("1.0");
			genericLink.appendChild(factVariableArc);

			FactVariable factVariable = genericLink.createFactVariable(varName);
			factVariable.setBindAsSequence(false);
			genericLink.appendChild(factVariable);

			VariableFilterArc filterArc;

			String filterName = "FILTER_CONCEPT";
			filterArc = genericLink.createVariableFilterArc();
			filterArc.setOrder("1.0");
			filterArc.setFrom(varName);
			filterArc.setTo(filterName);
			genericLink.appendChild(filterArc);

			ConceptName name = genericLink.createConceptName(filterName, null);
			genericLink.appendChild(name);

			for (XbrlConcept concept : concepts)
			{
				declareConceptNamespace(concept);
				XdmElement element = doc.createElement(QNameConstants.cfConcept);
				name.appendChild(element);

				XdmElement qnameElement = doc.createElement(QNameConstants.cfQName);
				qnameElement.setInnerText(concept.getPrefixedName());
				element.appendChild(qnameElement);

			}

			String messageLabel = new StringBuilder("umsg_").append(assertion.getLabel()).toString();
			if (StringUtils.isEmpty(genericLink.getPrefixOfNamespace("http://xbrl.org/2010/message"))) {
				genericLink.getOwnerLinkbase().setAttribute("xmlns:msg", "http://xbrl.org/2010/message");
			}

			Resource msg = genericLink.createResource(QNameConstants.genericMessage, messageLabel, "http://www.xbrl.org/2010/role/message");

			if (msg instanceof GenericMessage) {
				declareNamespace(msg.getNodeName());
				GenericMessage message = (GenericMessage) msg;
				message.setLang("zh");
				StringBuilder title = new StringBuilder();
				if (greaterThanZero)
					title.append("数据项必须大于0校验：");
				else
					title.append("数据项必须小于0校验：");
				// The message shows the failing fact's concept label and name, its context id and
				// its value.
				title.append("{ string-join( (xfi:concept-label(node-name($").append(varName).append("[1]), '','','zh')  ");
				title.append(", string(node-name($").append(varName).append("[1])) ), ' ') }");
				title.append("@contextRef=\"{").append(" xfi:context($").append(varName).append("[1])/@id }\" = {$");
				title.append(varName).append("}");

				message.setInnerText(title.toString());
				genericLink.appendChild(message);

				Arc arc = genericLink.createArc(QNameConstants.genericArc, "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message", "3.0");
				arc.setFrom(assertion.getLabel());
				arc.setTo(messageLabel);
				genericLink.appendChild(arc);

			}

			linkbase.appendChild(genericLink);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.positiveConcepts = null;
		return true;
	}

}
