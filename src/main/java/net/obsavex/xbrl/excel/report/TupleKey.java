/*
 * Identifies a tuple type by its concept plus a list of primary-key items parsed from a
 * semicolon-separated concept list. parse resolves each key concept in the taxonomy and links it
 * to the tuple's matching map item and axis values. IsEqualTuple uses those items to decide
 * whether two tuple facts hold the same key values. equals and hashCode let the keys themselves be
 * compared or used in hash collections.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.QName;

public class TupleKey
{
	private XbrlConcept concept;
	private String tupleConceptName;
	private String primaryConcept;

	public String getTupleConceptName()
	{
		return this.tupleConceptName;
	}

	XbrlConcept getTupleConcept()
	{
		return this.concept;
	}

	void setConcept(XbrlConcept value)
	{
		this.concept = value;
	}

	public String getPrimaryConcept()
	{
		return this.primaryConcept;
	}

	void setPrimaryConcept(String value)
	{
		this.primaryConcept = value;
	}

	private List<TupleKeyItem> parsedPrimaryItems;

	/**
	 * Compares against each key item's map-item concept string, so items that found no map item
	 * during parse are ignored.
	 */
	public boolean isKeyItem(String concept)
	{
		for (TupleKeyItem item : getParsedPrimaryItems())
		{
			if (item.getMapItem() != null)
			{
				if (StringUtils.equals(concept, item.getMapItem().getConcept()))
					return true;
			}
		}
		return false;
	}

	public List<TupleKeyItem> getParsedPrimaryItems()
	{
		if (parsedPrimaryItems == null)
			parsedPrimaryItems = new ArrayList<TupleKeyItem>();

		return parsedPrimaryItems;
	}

	/**
	 * Tuple 缓存判重
	 */
	public boolean IsEqualTuple(Fact factA, Fact factB, ContextBuilder ctxBuilder)
	{
		// With no key items the method returns false, so no two tuples count as equal.
		if (getParsedPrimaryItems().size() == 0)
			return false;

		for (TupleKeyItem item : getParsedPrimaryItems())
		{
			// A key item without a concept cannot be matched in either fact, so the tuples differ.
			if (item.getConcept() == null)
				return false;
			// For each key item, the context id built from its concept and map item selects the
			// first child fact with that name under each tuple. Both children must exist and be
			// duplicates, ignoring the parent, for the loop to continue.
			String ctxId = ctxBuilder.build(item.getConcept(), item.getMapItem());
			Fact childA = null;
			Fact childB = null;

			QName nm = item.getConcept().getQName();

			for (Fact child : (List<Fact>) (List) factA.getFacts(nm))
			{
				if (StringHelper.equals(child.getContextRef(), ctxId))
				{
					childA = child;
					break;
				}
			}

			for (Fact child : (List<Fact>) (List) factB.getFacts(nm))
			{
				if (StringHelper.equals(child.getContextRef(), ctxId))
				{
					childB = child;
					break;
				}
			}

			// Trimming writes back into the facts themselves, so whitespace around key values is
			// removed from the instance before the comparison.
			if (childA != null)
				childA.setInnerText(childA.getInnerText().trim());
			if (childB != null)
				childB.setInnerText(childB.getInnerText().trim());

			if (childA != null && childB != null && childA.isDuplicateExceptParent(childB, true))
				continue;
			else
				return false;
		}

		return true;
	}

	public static TupleKey Parse(ITuple PhTuple, IXbrlBuilder Builder)
	{
		// A null builder parses with no taxonomy set, which leaves every concept unresolved.
		return parse(PhTuple, Builder == null ? null : Builder.getTaxonomySet());
	}

    private static final Logger logger = LoggerFactory
            .getLogger(TupleKey.class);

	public static TupleKey parse(ITuple PhTuple, TaxonomySet dts)
	{
		TupleKey result = new TupleKey();
		result.tupleConceptName = PhTuple.getConcept();
		if (dts != null)
		{
			result.setConcept(dts.getConcept(PhTuple.getConcept()));
		}

		result.setPrimaryConcept(PhTuple.getPrimaryConcept());
		// For "a:Code; a:Year" the parts become "a:Code" and "a:Year", and blank parts are
		// skipped. Each part yields one key item even when the taxonomy lacks its concept, in
		// which case that concept is null.
		for (String part : StringUtils.split(StringUtils.defaultString(result.getPrimaryConcept()), ';'))
		{
			part = part.trim();
			if (StringUtils.isEmpty(part))
				continue;
			XbrlConcept primaryConcept = null;
			if (dts != null)
				primaryConcept = dts.getConcept(part);
			if (primaryConcept == null && dts != null)
				logger.error("主键元素没有找到: "+part);
			MapItemType foundMapItem = null;

			TupleKeyItem keyItem = new TupleKeyItem();
			keyItem.setConcept(primaryConcept);

			if (PhTuple.getChildren() != null)
			{
				Iterator<IMapInfo> iterator = PhTuple.getChildren().iterator();
				while (iterator.hasNext())
				{
					IMapInfo child = iterator.next();
					if (!(child instanceof MapItemType))
						continue;
					MapItemType item = (MapItemType) child;

					// The first child map item whose concept string equals the part is linked, and
					// its axis values are copied into the key item.
					if (item != null && StringHelper.equals(item.getConcept(), part))
					{
						keyItem.setMapItem(item);
						foundMapItem = item;
						if (foundMapItem.getAxisValues() != null && foundMapItem.getAxisValues().size() > 0)
						{
							keyItem.getAxisValues().addAll(foundMapItem.getAxisValues());
						}
						break;
					}
				}
			}

			result.getParsedPrimaryItems().add(keyItem);
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Requires a resolved tuple concept, which keys parsed without a taxonomy set lack.
		return this.getTupleConcept().getQName().hashCode();
	}

	/**
	 * 对象间比较（特殊的）
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		if (!(obj instanceof TupleKey))
			return false;

		TupleKey other = (TupleKey) obj;

		if (this == obj)
			return true;

		// Concepts are compared by reference. Each key item must then find an IsEquals match in
		// the other key, in any order.
		if (this.getTupleConcept() != other.getTupleConcept())
			return false;

		// 主键数量须一致
		if (getParsedPrimaryItems().size() != other.getParsedPrimaryItems().size())
			return false;

		for (TupleKeyItem item : getParsedPrimaryItems())
		{
			boolean found = false;

			for (TupleKeyItem otherItem : other.getParsedPrimaryItems())
			{
				if (item.IsEquals(otherItem))
				{
					found = true;
					break;
				}
			}

			if (!found)
				return false;
		}

		return true;
	}
}
