/*
 * Holds one primary-key part of a tuple key: its resolved concept, the map item it came from, an
 * optional item key and its axis values. Two items are equal when the concepts are equal, the item
 * keys match and the axis values match regardless of order. hashCode sums its parts, so order does
 * not affect it either.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;

import org.apache.commons.lang3.StringUtils;

public class TupleKeyItem
{
	public TupleKeyItem()
	{
	}

	XbrlConcept concept;

	XbrlConcept getConcept()
	{
		return this.concept;
	}

	void setConcept(XbrlConcept concept)
	{
		this.concept = concept;
	}

	private String itemKey;

	String getItemKey()
	{
		return this.itemKey;
	}

	void setItemKey(String itemKey)
	{
		this.itemKey = itemKey;
	}

	private MapItemType mapItem;

	public MapItemType getMapItem()
	{
		return mapItem;
	}

	void setMapItem(MapItemType value)
	{
		this.mapItem = value;
	}

	@Override
	public boolean equals(final Object other)
	{
		if (other == null)
			return false;
		if (other == this)
			return true;

		TupleKeyItem item = null;
		if (other instanceof TupleKeyItem)
		{
			item = (TupleKeyItem) other;
			return this.IsEquals(item);
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// Needs a non-null concept. A null or empty item key adds 0.
		int nResult = this.getConcept().getQName().hashCode() + (StringUtils.isEmpty(getItemKey()) ? 0 : getItemKey().hashCode());
		for (AxisValue axisValue : getAxisValues())
		{
			nResult += axisValue.hashCode();
		}

		return nResult;
	}

	private List<AxisValue> axisValues;

	List<AxisValue> getAxisValues()
	{
		// The list is created on first access, so callers can add to it directly, as parse does.
		if (this.axisValues == null)
			this.axisValues = new ArrayList<AxisValue>();
		return this.axisValues;
	}

	public boolean IsEquals(TupleKeyItem other)
	{
		if (other == null)
			return false;
		if (this == other)
			return true;

		// An unresolved concept matches no other item.
		if (this.getConcept() == null || !this.getConcept().equals(other.getConcept()))
			return false;
		// StringUtils.equals treats two null item keys as equal.
		if (!StringUtils.equals(this.getItemKey(), other.getItemKey()))
			return false;

		return this.axisValuesEqual(other);
	}

	private boolean axisValuesEqual(TupleKeyItem other)
	{
		if (this.getAxisValues() == null && other.getAxisValues() == null)
			return true;
		if (this.getAxisValues() == null || other.getAxisValues() == null)
			return false;
		// The lists must have the same size, and each of this item's values must have an isEquals
		// match in the other list.
		if (this.getAxisValues().size() != other.getAxisValues().size())
			return false;
		for (AxisValue item : this.getAxisValues())
		{
			boolean bFound = false;
			for (AxisValue otherItem : other.getAxisValues())
			{
				if (item.isEquals(otherItem))
					bFound = true;
			}
			if (!bFound)
				return false;
		}
		return true;
	}
}
