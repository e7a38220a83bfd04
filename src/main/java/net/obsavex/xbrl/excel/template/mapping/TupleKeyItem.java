/*
 * Identifies a tuple row by its concept, key text and set of axis values, so that two items can be
 * compared. equals delegates to IsEquals, which requires a non-null equal concept, equal key text
 * and matching axis values regardless of their order. hashCode sums the parts, so order does not
 * affect it either.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

public class TupleKeyItem {

	XbrlConcept concept;

	XbrlConcept getConcept(){ return concept;}

	void setConcept(XbrlConcept value){ concept=value; }

	private String keyText;

	String getKeyText()
	{
			return keyText;
	}

	void setKeyText(String value) { keyText = value;}

	private MapItemType mapItem;
	public MapItemType getMapItem()
	{
			return mapItem;
	}
	void setMapItem(MapItemType value) {  mapItem = value; }

	@Override
	public boolean equals(Object obj)
	{
			if (obj == null)
			{
					return false;
			}
			if (obj == this)
			{
					return true;
			}

			TupleKeyItem item = null;
			if (obj instanceof TupleKeyItem)
			{
					item = (TupleKeyItem)obj;
					return IsEquals(item);
			}
			return false;
	}

	@Override
	public int hashCode()
	{

			// Summing the hashes makes the result independent of axis-value order, in step with
			// the order-insensitive comparison in axisValuesEqual; null or empty key text
			// contributes 0.
			int hash = this.getConcept().getQName().hashCode() + (StringUtils.isEmpty(this.getKeyText()) ? 0 :this.getKeyText().hashCode());
			for(AxisValue item : getAxisValues())
			{
					hash += item.hashCode();
			}
			return hash;
	}


	private List<AxisValue> axisValues;

	/**
	 * Creates the list on first access, so callers always get a non-null list they can add to.
	 */
	List<AxisValue> getAxisValues()
	{
			if (axisValues == null)
			{
					axisValues = new ArrayList<AxisValue>();
			}
			return axisValues;
	}

	public boolean IsEquals(TupleKeyItem other)
	{
			if (other == null)
			{
					return false;
			}

			if (this == other)
			{
					return true;
			}

			//概念是否相同; an unresolved concept matches no other item
			if(getConcept() == null || !getConcept().equals(other.getConcept()))
			{
					return false;
			}

			//文本是否相同
			if (!StringUtils.equals(this.getKeyText(), other.getKeyText()))
			{
					return false;
			}

			//坐标值是否相同
			if (!axisValuesEqual(other))
			{
					return false;
			}

			return true;
	}

	/**
	 * Requires equal sizes and, for each of this item's values, at least one value in the other
	 * list that isEquals reports equal; positions are not compared.
	 */
	private boolean axisValuesEqual(TupleKeyItem other)
	{
			//都为null的话,返回true
			if (this.getAxisValues() == null && other.getAxisValues() == null)
			{
					return true;
			}

			if (this.getAxisValues() == null || other.getAxisValues() == null)
			{
					return false;
			}

			if(this.getAxisValues().size()!=other.getAxisValues().size())
			{
					return false;
			}

			for(AxisValue axisValue : this.getAxisValues())
			{
					boolean finded=false;
					for(AxisValue item :other.getAxisValues())
					{
							if(axisValue.isEquals(item))
							{
									finded=true;
							}
					}
					if(!finded)
					{
							return false;
					}
			}
			return true;
	}
}
