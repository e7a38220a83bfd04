/*
 * Looks for calculation checks that would balance if every weight -1 contribution were added
 * instead of subtracted. For each such check, it reports how the presentation arc to each of those
 * contributions is labelled. checkCalcContributions walks the details given at construction and
 * calls checkNegatedLabels only when the flipped total matches. All messages go out through the
 * shared processor.
 */
package net.obsavex.xbrl.filing;

import java.math.BigDecimal;
import java.util.List;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.messages.CalcDetail;

import system.lang.BigDecimalConstants;

/**
 * 检查计算关系-叠加关系
 */
class CalcNegationChecker
{
	final CasProcessor processor;
	final List<CalcDetail> details;
	final TaxonomySet taxonomy;
	/**
	 * Multiplying a subtracted value by -2 and then subtracting the product from the calculated
	 * total turns each -v term into +v.
	 */
	final BigDecimal negativeTwo = BigDecimalConstants.valueOf("-2");

	CalcNegationChecker(CasProcessor p, List<CalcDetail> details)
	{
		this.processor = p;
		this.details = details;
		this.taxonomy = p.dts;
	}

	/**
	 * 对每个计算详单：若把权重为-1的贡献项改为相加后，合计值与报告的目标值一致，
	 * 则检查这些贡献项在呈报关系中的标签。
	 * 任一贡献项的值无法解析时跳过该详单。
	 */
	void checkCalcContributions()
	{
		nextDetail:
		for (CalcDetail detail : this.details)
		{
			try
			{
				BigDecimal target = new BigDecimal(detail.getCalcValue());

				BigDecimal amount = BigDecimal.ZERO;
				for (CalcDetail.Contribution c : detail.getChildFacts())
				{
					if (BigDecimalConstants.MinusOne.equals(c.getWeight()))
					{
						try
						{
							amount = amount.add(new BigDecimal(c.getFact().getDecimalRoundedValue()).multiply(this.negativeTwo));
						}
						catch (Exception e)
						{
							// One unparsable contribution abandons the whole detail, not just that
							// term.
							continue nextDetail;
						}
					}
				}

				// Example: A=100 with weight 1 and B=30 with weight -1 give a calc value of 70;
				// amount becomes -60, so realValue is 130, which matches a reported target of 130.
				BigDecimal realValue = target.subtract(amount);
				BigDecimal targetValue = new BigDecimal(detail.getTarget().getDecimalRoundedValue());

				if (realValue.compareTo(targetValue) == 0)
					checkNegatedLabels(detail);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * 对权重为-1的贡献项，在呈报关系中查找指向它的可选关系，
	 * 按其首选标签是否为否定标签报告 20.8.1 或 20.8.2。
	 * @param detail 计算检查详单
	 */
	private void checkNegatedLabels(CalcDetail detail)
	{
		String targetRoleUri = detail.getRoleURI();
		RelationshipSet set = this.taxonomy.getPresentationRelationships(targetRoleUri);
		if (set == null)
		{
			// When the exact role has no presentation set, the role URI is shortened by its last
			// character and looked up again.
			String mainRoleId = targetRoleUri.substring(0, targetRoleUri.length() - 1);
			set = this.taxonomy.getPresentationRelationships(mainRoleId);
		}
		if (set == null)
		{
			return;
		}

		nextContribution:
		for (CalcDetail.Contribution c : detail.getChildFacts())
		{
			if (!(BigDecimalConstants.MinusOne.equals(c.getWeight())))
				continue;

			XbrlConcept childConcept = c.getConcept();
			//判断是否以负数的形式表示在PresentationSet中：
			for (Object targetNode : set.getParentTargets(childConcept))
			{
				for (Relationship relationship : set.getChildren(targetNode))
				{
					if ((relationship.toTarget() != childConcept) || (!(relationship.isOptional())))
						continue;
					PresentationArc p = (relationship.arc() instanceof PresentationArc) ? (PresentationArc) relationship.arc() : null;
					if (p != null)
					{
						if (!(Label.isNegatedLabel(p.getPreferredLabel())))
						{
							this.processor.sendMessage("20.8.1", childConcept.getName(), this.processor.getConceptLabel(childConcept), this.processor.getRoleName(set.getRoleURI()));
							// The first optional presentation arc to the concept decides the
							// outcome, so each contribution yields at most one 20.8.1 or 20.8.2
							// message.
							continue nextContribution;
						}
						this.processor.sendMessage("20.8.2", childConcept.getName(), this.processor.getConceptLabel(childConcept), this.processor.getRoleName(set.getRoleURI()));
						continue nextContribution;
					}
				}
			}
		}
	}
}
