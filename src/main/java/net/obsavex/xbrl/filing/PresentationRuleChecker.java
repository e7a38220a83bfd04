/*
 * Checks the presentation trees of a filing's taxonomy against structural and naming rules. Each
 * role is picked by the last character of its URI: 1 for main statements, 2 for explanatory
 * tables, 3 for accounting-policy tables and 4 for detail abstracts. The check methods share one
 * lazily loaded collection of presentation sets. Each finding is reported as a coded message
 * through the processor, together with the concept name, label and role name. Concepts are treated
 * as the filer's extension when their schema is the one passed at construction. The optional
 * concept map lets known names bypass several naming rules.
 */
package net.obsavex.xbrl.filing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.BalanceType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

/**
 * 演示关系规则检查
 */
class PresentationRuleChecker
{
	private final CasProcessor processor;
	/**
	 * Loaded on first use by any check method and then reused by the others.
	 */
	private Collection<RelationshipSet> presentationSets;
	private final TaxonomySet taxonomy;
	XbrlSchema schema;
	/**
	 * When this map is null, no name counts as known, so every naming rule applies.
	 */
	Map<String, XbrlConcept> conceptsByName;

	PresentationRuleChecker(CasProcessor processor, XbrlSchema schema)
	{
		this.processor = processor;
		this.taxonomy = processor.dts;
		this.schema = schema;
	}

	private boolean isKnownConcept(String name)
	{
		if (this.conceptsByName != null && conceptsByName.containsKey(name))
			return true;
		return false;
	}

	/**
	 * 551 主表（角色以1结尾）中出现文本块或转义文本项目时报告。
	 */
	void checkTextBlockRoles()
	{
		if ((this.presentationSets == null))
			this.presentationSets = this.taxonomy.getPresentationRelationships();

		// The same set is cleared and refilled for each role instead of being reallocated.
		HashSet targets = new HashSet();
		for (RelationshipSet set : this.presentationSets)
		{
			String roleURI = set.getRoleURI();
			if (!(roleURI.endsWith("1")))
				continue;

			targets.clear();
			set.getAllTargets(targets);

			XbrlConcept concept = null;
			for (Object item : targets)
			{
				if (!(item instanceof XbrlConcept))
					continue;
				XbrlConcept xbrlConcept = (XbrlConcept) item;
				QName schemaTypeName = xbrlConcept.getSchemaTypeName();
				if ((QNameConstants.nonnumEscapedItemType.equals(schemaTypeName)) || (QNameConstants.nonnumTextBlockItemType.equals(schemaTypeName)))
				{
					// Only the first text-block or escaped item found is named, so each
					// main-statement role gets at most one 551 message.
					concept = xbrlConcept;
					break;
				}
			}
			if (concept != null)
			{
				this.processor.sendMessage("551", this.processor.getRoleName(roleURI), new StringBuilder(String.valueOf(concept.getPrefixedName())).append(" - ").append(this.processor.getConceptLabel(concept)).toString());
			}
		}
	}

	// 跳过以下定义开头的检查
	private static final String[] skipPrefixes = {"会计期间", "会计年度", "记账本位币", "计量属性", "合并财务报表的编制方法" };

	/**
	 * Returns false for a null or empty label, otherwise true when the label begins with any entry
	 * of skipPrefixes.
	 */
	private boolean startsWithSkipPrefix(String label)
	{
		if (StringUtils.isEmpty(label))
			return false;
		for (String s : skipPrefixes)
		{
			if (label.startsWith(s))
				return true;
		}
		return false;
	}

	/**
	 * 26.7.2 会计政策表（角色以3结尾）的一般要求
	 */
	void checkDetailedTrees()
	{
		if ((this.presentationSets == null))
			this.presentationSets = this.taxonomy.getPresentationRelationships();

		for (RelationshipSet set : this.presentationSets)
		{
			String roleURI = set.getRoleURI();
			if (!(roleURI.endsWith("3")))
				continue;

			List rootNodes = set.getRootNodes();
			if (rootNodes.size() > 1)
				this.processor.sendMessage("26.7.2.1", this.processor.getRoleName(roleURI), Integer.valueOf(rootNodes.size()));

			for (Object rootNode : rootNodes)
			{
				List effectiveChildren = set.getEffectiveChildren(rootNode);
				XbrlConcept targetConcept = ((rootNode instanceof XbrlConcept) ? (XbrlConcept) rootNode : null);
				if ((targetConcept != null) && ((!(targetConcept.isAbstract())) || ((targetConcept.getSchema() == this.schema) && (!(targetConcept.getName().endsWith("PoliciesAbstract"))))))
					this.processor.sendMessage("26.7.2.9", new Object[] { this.processor.describeConcept(targetConcept), targetConcept.getPrefixedName(), this.processor.getRoleName(roleURI) });

				if (effectiveChildren.size() < 1)
					this.processor.sendMessage("26.7.2.4", rootNode.toString(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));

				boolean isTaxSchemaParent = false;
				// The root's own type, abstractness, label suffix and name are checked only for
				// extension concepts.
				if ((targetConcept != null) && (targetConcept.getSchema() == this.schema))
				{
					isTaxSchemaParent = true;
					checkAbstractItem(targetConcept, set);
					String label = this.processor.getConceptLabel(targetConcept);
					if (!(targetConcept.isAbstract()))
						this.processor.sendMessage("26.7.2.3.1", targetConcept.getPrefixedName(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));

					if (!(label.endsWith("（会计政策） [abstract]")))
						this.processor.sendMessage("26.7.2.3.2", targetConcept.getPrefixedName(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));

					if ((!(targetConcept.getName().endsWith("PoliciesAbstract"))) &&( !(isKnownConcept(targetConcept.getName()))))
						this.processor.sendMessage("26.7.2.3.3", targetConcept.getPrefixedName(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));
				}

				for (Relationship targetRelationship : set.getEffectiveChildren(rootNode))
				{
					XbrlConcept toElement = targetRelationship.toConcept();
					String name = null;
					String label = null;
					if ((targetConcept == null) || (toElement == null))
					{
						this.processor.sendMessage("26.7.2.2", this.processor.getRoleName(roleURI));
					}
					else
					{
						// Children from this schema are always checked, but children from other
						// schemas are skipped when they are text-block or escaped items.
						if ((toElement.getSchema() == this.schema) || ((!(QNameConstants.nonnumEscapedItemType.equals(toElement.getSchemaTypeName()))) && (!(QNameConstants.nonnumTextBlockItemType.equals(toElement.getSchemaTypeName())))))
						{
							name = toElement.getName();
							label = this.processor.getConceptLabel(toElement);

							boolean easyName = startsWithSkipPrefix(label);
							// The condition reduces to: report unless the name is known, the label
							// starts with a skip prefix, or the name both starts with
							// SignificantAccountingPoliciesAndAccountingEstimates and ends with
							// Explanatory.
							if ((!(isKnownConcept(name))) && (!(easyName)) && ((easyName) || (!(name.startsWith("SignificantAccountingPoliciesAndAccountingEstimates"))) || (!(name.endsWith("Explanatory")))))
								this.processor.sendMessage("26.7.2.5", toElement.getPrefixedName(), label, this.processor.getRoleName(roleURI));

							if ((!(QNameConstants.nonnumEscapedItemType.equals(toElement.getSchemaTypeName()))) && (!(QNameConstants.nonnumTextBlockItemType.equals(toElement.getSchemaTypeName()))))
								this.processor.sendMessage("26.7.2.6", toElement.getPrefixedName(), label, this.processor.getRoleName(roleURI));

							// No report is made when the name is known, or when the label ends
							// with " [text block]" and either begins with a skip prefix or with
							// 重要会计政策及会计估.
							if ((!(isKnownConcept(name))) && (((!(easyName)) && (!(label.startsWith("重要会计政策及会计估")))) || (!(label.endsWith(" [text block]")))))
								this.processor.sendMessage("26.7.2.8", toElement.getPrefixedName(), label, this.processor.getRoleName(roleURI));
						}
					}

					// A child with effective children of its own means the tree is nested below
					// the root's direct children, which triggers 26.7.2.7.
					if (!(set.hasEffectiveChildren(toElement)))
						continue;//叶子节点，不需要判断。

					if (name == null)
						name = toElement.getName();

					if (label == null)
						label = this.processor.getConceptLabel(toElement);

					// 26.7.2.7
					this.processor.sendMessage("26.7.2.7", toElement.getPrefixedName(), label, this.processor.getRoleName(roleURI));
				}
			}
		}
	}

	/**
	 * 26.7.3 明细摘要的一般要求
	 */
	void checkDetailsAbstractTrees()
	{
		if ((this.presentationSets == null))
			this.presentationSets = this.taxonomy.getPresentationRelationships();

		for (RelationshipSet set : this.presentationSets)
		{
			String roleURI = set.getRoleURI();
			if (!(roleURI.endsWith("4")))
				continue;

			// Maps this details role to the explanatory role with the same stem, e.g. a URI ending
			// in "…04" becomes one ending in "…02".
			String detailRoleId = new StringBuilder(String.valueOf(roleURI.substring(0, roleURI.length() - 1))).append("2").toString();
			String beginPrefix = null;
			String begin = null;

			RelationshipSet detailSet = this.taxonomy.getPresentationRelationships(detailRoleId);
			if (detailSet != null)
			{
				// Every qualifying root overwrites the previous one, so the last extension root
				// whose name ends in Abstract supplies the prefix, e.g. "InventoryAbstract" gives
				// "Inventory".
				for (Object rootNode : detailSet.getRootNodes())
				{
					if (rootNode instanceof XbrlConcept)
					{
						XbrlConcept c = (XbrlConcept) rootNode;
						if ((c.getSchema() != this.schema) || (!(c.getName().endsWith("Abstract"))))
							continue;

						beginPrefix = StringUtils.removeEnd(c.getName(), "Abstract");
						begin = c.getPrefixedName();
					}
				}
			}

			List rootNodes = set.getRootNodes();
			if (rootNodes.size() > 1)
				this.processor.sendMessage("26.7.3.1", this.processor.getRoleName(roleURI), Integer.valueOf(rootNodes.size()));

			for (Object rootNode : rootNodes)
			{
				List effectiveChildren = set.getEffectiveChildren(rootNode);
				XbrlConcept c = ((rootNode instanceof XbrlConcept) ? (XbrlConcept) rootNode : null);
				if (effectiveChildren.size() < 1)
					this.processor.sendMessage("26.7.3.4", rootNode.toString(), this.processor.getConceptLabel(c), this.processor.getRoleName(roleURI));

				if ((c != null) && (!(c.isAbstract())))
					this.processor.sendMessage("26.7.3.6", new Object[] { this.processor.describeConcept(c), c.getPrefixedName(), this.processor.getRoleName(roleURI) });

				if ((c != null) && (c.getSchema() == this.schema))
				{
					checkAbstractItem(c, set);
					String label = this.processor.getConceptLabel(c);
					if (!(c.isAbstract()))
						this.processor.sendMessage("26.7.3.3.1", rootNode.toString(), this.processor.getConceptLabel(c), this.processor.getRoleName(roleURI));

					if (!(label.endsWith("（详细披露） [abstract]")))
						this.processor.sendMessage("26.7.3.3.2", rootNode.toString(), this.processor.getConceptLabel(c), this.processor.getRoleName(roleURI));

					String name = c.getName();
					if ((!(isKnownConcept(name))) && (!(name.endsWith("DetailsAbstract"))))
						this.processor.sendMessage("26.7.3.3.3", rootNode.toString(), this.processor.getConceptLabel(c), this.processor.getRoleName(roleURI));

					// The parent-name match is skipped when no explanatory root was found or when
					// its prefix is a known concept.
					if ((beginPrefix != null) && (!(isKnownConcept(beginPrefix))))
					{
						// StringUtils.removeEnd returns the same string object when the suffix is
						// absent, so the identity test detects that case and falls back to
						// stripping only "Abstract". For example, "InventoryDetailsAbstract" gives
						// "Inventory", which matches a prefix taken from "InventoryAbstract".
						String expectedParent = StringUtils.removeEnd(name, "DetailsAbstract");
						if (name == expectedParent)
							expectedParent = StringUtils.removeEnd(name, "Abstract");

						if ((!(isKnownConcept(name))) && (!(beginPrefix.equals(expectedParent))))
							this.processor.sendMessage("26.7.3.5", begin, c.getPrefixedName(), this.processor.getRoleName(roleURI));

					}
				}

				for (Object targetRelationship : set.getEffectiveChildren(rootNode))
				{
					XbrlConcept toElement = ((Relationship) targetRelationship).toConcept();
					if ((c != null) && (toElement != null))
						continue;
					this.processor.sendMessage("26.7.3.2", this.processor.getRoleName(roleURI));
				}
			}
		}
	}

	/**
	 * 26.7.1 说明表的一般要求
	 */
	void checkExplanatoryTrees()
	{
		if ((this.presentationSets == null))
			this.presentationSets = this.taxonomy.getPresentationRelationships();

		for (RelationshipSet set : this.presentationSets)
		{
			String roleURI = set.getRoleURI();
			if (!(roleURI.endsWith("2")))
				continue;

			List rootNodes = set.getRootNodes();
			if (rootNodes.size() > 1)
				this.processor.sendMessage("26.7.1.1", this.processor.getRoleName(roleURI), Integer.valueOf(rootNodes.size()));

			for (Object rootNode : rootNodes)
			{
				List effectiveChildren = set.getEffectiveChildren(rootNode);
				XbrlConcept targetConcept = ((rootNode instanceof XbrlConcept) ? (XbrlConcept) rootNode : null);

				if ((targetConcept != null) && (!(targetConcept.isAbstract())))
					this.processor.sendMessage("26.7.1.10", new Object[] { this.processor.describeConcept(targetConcept), targetConcept.getPrefixedName(), this.processor.getRoleName(roleURI) });

				// An explanatory root must have exactly one effective child, so zero children or
				// several children both give 26.7.1.4.
				if (effectiveChildren.size() != 1)
					this.processor.sendMessage("26.7.1.4", rootNode.toString(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));

				boolean isTaxSchemaParent = false;
				if ((targetConcept != null) && (targetConcept.getSchema() == this.schema))
				{
					isTaxSchemaParent = true;
					checkAbstractItem(targetConcept, set);
					if ((!(targetConcept.getName().endsWith("Abstract"))) || (!(targetConcept.isAbstract())))
						this.processor.sendMessage("26.7.1.3", rootNode.toString(), this.processor.getConceptLabel(targetConcept), this.processor.getRoleName(roleURI));

				}

				for (Relationship targetRelationship : (List<Relationship>) effectiveChildren)
				{
					XbrlConcept toElement = targetRelationship.toConcept();
					String childName = null;
					String childLabel = null;
					if ((targetConcept == null) || (toElement == null))
					{
						this.processor.sendMessage("26.7.1.2", this.processor.getRoleName(roleURI));
					}
					else if (toElement.getSchema() == this.schema)
					{
						childName = toElement.getName();
						childLabel = this.processor.getConceptLabel(toElement);

						// 名称须为 DisclosureOf...Explanatory，或为已知概念
						boolean childNameOK = ((childName.startsWith("DisclosureOf")) && (childName.endsWith("Explanatory"))) || (isKnownConcept(childName)) ? true : false;
						if (!(childNameOK))
							this.processor.sendMessage("26.7.1.5", toElement.getPrefixedName(), childLabel, this.processor.getRoleName(roleURI));

						if ((!(QNameConstants.nonnumEscapedItemType.equals(toElement.getSchemaTypeName()))) && (!(QNameConstants.nonnumTextBlockItemType.equals(toElement.getSchemaTypeName()))))
							this.processor.sendMessage("26.7.1.6", toElement.getPrefixedName(), childLabel, this.processor.getRoleName(roleURI));

						if (!(childLabel.endsWith("信息披露 [text block]")))
							this.processor.sendMessage("26.7.1.9", toElement.getPrefixedName(), childLabel, this.processor.getRoleName(roleURI));

						if ((childNameOK) && (isTaxSchemaParent))
						{
							if (!(isKnownConcept(targetConcept.getName())))
							{
								if (!(isKnownConcept(toElement.getName())))
								{
									String txtName = StringUtils.removeStart(StringUtils.removeEnd(toElement.getName(), "Explanatory"), "DisclosureOf");
									String absName = StringUtils.removeEnd(targetConcept.getName(), "Abstract");
									if (!(absName.equals(txtName)))
										this.processor.sendMessage("26.7.1.8", targetConcept.getPrefixedName(), toElement.getPrefixedName(), this.processor.getRoleName(roleURI));
								}
							}
						}
					}

					// As with the policy tables, a child that has children of its own gets
					// 26.7.1.7.
					if (!(set.hasEffectiveChildren(toElement)))
						continue;

					if (childName == null)
						childName = toElement.getName();

					if (childLabel == null)
						childLabel = this.processor.getConceptLabel(toElement);

					this.processor.sendMessage("26.7.1.7", toElement.getPrefixedName(), childLabel, this.processor.getRoleName(roleURI));
				}
			}
		}
	}

	/**
	 * 11 主表的必要项目：在角色以1结尾的主表中查找各报表的关键元素（11.2 - 11.5），
	 * 并报告非抽象的根节点（26.7.0）。
	 */
	void checkStatementTotals(Collection<RelationshipSet> allSets)
	{
		// Collects every main-statement set (role ending in 1) so the four statement searches
		// below can scan only these.
		List balanceRelationshipSets = new ArrayList();
		for (RelationshipSet set : allSets)
		{
			if (set.getRoleURI().endsWith("1"))
			{
				balanceRelationshipSets.add(set);

				for (Object rootNode : set.getRootNodes())
				{
					XbrlConcept c = ((rootNode instanceof XbrlConcept) ? (XbrlConcept) rootNode : null);
					if ((c != null) && (!(c.isAbstract())))
						this.processor.sendMessage("26.7.0", new Object[] { this.processor.describeConcept(c), c.getPrefixedName(), this.processor.getRoleName(set.getRoleURI()) });
				}
			}
		}

		// Each statement kind counts as present when any main-statement set contains any of its
		// listed concepts. A missing kind gives 11.2 to 11.5, and only the balance sheet and
		// income statement sets go on to the balance-attribute check.
		RelationshipSet balanceSet = findTotalSet(balanceRelationshipSets, new String[] { "ifrs:Assets", "ifrs:Liabilities", "ifrs:CurrentAssets", "ifrs:NoncurrentAssets", "ifrs:CurrentLiabilities", "ifrs:NoncurrentLiabilities" });
		if (balanceSet == null)
			this.processor.sendMessage("11.2");
		else
			checkMonetaryBalances(balanceSet);

		balanceSet = findTotalSet(balanceRelationshipSets, new String[] { "ifrs:Revenue", "ifrs:ComprehensiveIncome", "cas:OperatingRevenue", "ifrs:CostOfSales", "cas:OperatingCost", "ifrs:DistributionCosts", "ifrs:AdministrativeExpense", "ifrs:FinanceCosts", "cas:OperatingProfits" });
		if (balanceSet == null)
			this.processor.sendMessage("11.3");
		else
		{
			checkMonetaryBalances(balanceSet);
		}
		balanceSet = findTotalSet(balanceRelationshipSets, new String[] { "cas:CashInflowsFromOperatingActivities", "cas:CashOutflowsFromOperatingActivities", "ifrs:CashFlowsFromUsedInOperatingActivities", "cas:CashInflowsFromInvestingActivities", "cas:CashOutflowsFromInvestingActivities", "ifrs:CashFlowsFromUsedInInvestingActivities", "cas:CashInflowsFromFinancingActivities", "cas:CashOutflowsFromFinancingActivities", "ifrs:CashFlowsFromUsedInFinancingActivities", "ifrs:IncreaseDecreaseInCashAndCashEquivalents", "ifrs:CashAndCashEquivalents" });
		if (balanceSet == null)
			this.processor.sendMessage("11.4");

		balanceSet = findTotalSet(balanceRelationshipSets, new String[] { "ifrs:Equity", "ifrs:IncreaseDecreaseThroughChangesInAccountingPolicies", "ifrs:IncreaseDecreaseThroughCorrectionsOfErrors", "cas:EquityAtBeginningOfYear", "cas:SpecializedReserve" });
		if (balanceSet == null)
			this.processor.sendMessage("11.5");
	}

	private void checkMonetaryBalances(RelationshipSet set)
	{
		if (set == null)
			return;

		// Gathers every concept in the set's trees, at any depth, before filtering.
		HashSet hashSet = new HashSet();
		set.getAllConcepts(hashSet);

		for (XbrlConcept concept : (HashSet<XbrlConcept>)hashSet)
		{
			if (concept.isAbstract())
				continue;
			if ((concept.isMonetaryItem()) 
					&& ((concept.getBalance() == null) || (concept.getBalance() == BalanceType.None)))
			{
				// Monetary items from other schemas are not reported even when they have no
				// balance.
				if(concept.getSchema() == this.schema)//扩展元素。
					this.processor.sendMessage("18.4", concept.getPrefixedName(), this.processor.getConceptLabel(concept));
			}
		}
	}

	/**
	 * Names are tried in array order, and for each name the sets are tried in list order, so the
	 * first set holding the earliest-listed concept wins. An "ifrs:" name that does not resolve is
	 * retried with the "ifrs-full:" prefix.
	 */
	private RelationshipSet findTotalSet(List<RelationshipSet> balanceSets, String[] conceptNames)
	{
		for (String name : conceptNames)
		{
			XbrlConcept c = this.taxonomy.getConcept(name);
			if ((c == null) && (name.startsWith("ifrs:")))
				c = this.taxonomy.getConcept(StringUtils.replace(name, "ifrs:", "ifrs-full:"));

			for (RelationshipSet set : balanceSets)
			{
				if (set.contains(c))
					return set;
			}
		}
		return null;
	}

	/**
	 * 表 - 根节点抽象项目的通用属性检查（15.1 - 15.3）
	 * param concept 概念
	 * param set 表
	 */
	private void checkAbstractItem(XbrlConcept concept, RelationshipSet set)
	{
		// Each of the three rules is checked independently, so one root can produce 15.1, 15.2 and
		// 15.3 together.
		if (!(QNameConstants.stringItemType.equals(concept.getSchemaTypeName())))
			this.processor.sendMessage("15.1", concept.getPrefixedName(), this.processor.getConceptLabel(concept), this.processor.getRoleName(set.getRoleURI()));

		if (!(concept.isAbstract()))
			this.processor.sendMessage("15.2", concept.getPrefixedName(), this.processor.getConceptLabel(concept), this.processor.getRoleName(set.getRoleURI()));

		if (!(QNameConstants.Item.equals(concept.getSubstitutionGroup())))
			this.processor.sendMessage("15.3", concept.getPrefixedName(), this.processor.getConceptLabel(concept), this.processor.getRoleName(set.getRoleURI()));
	}
}
