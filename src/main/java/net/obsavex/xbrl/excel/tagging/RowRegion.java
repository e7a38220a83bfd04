/*
 * Describes a template row region: a title cell, a span from fromIndex up to toIndex, an end row,
 * a validity flag, a list format and an indent. Natural ordering compares fromIndex, while
 * DEFAULT_CMP orders by the title cell's row, so the two can sort the same regions differently.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.Comparator;

/**
 * 模板行区域
 *
 */
public class RowRegion implements java.lang.Comparable<RowRegion>
{

	static class RowIndexComparator implements java.util.Comparator
    {
	    public int compareRows(RowRegion o1, RowRegion o2)
	    {
	        return o1.getRowIndex() - o2.getRowIndex();
	    }

	    @Override
	    public int compare(Object o1, Object o2)
	    {
	        return compareRows((RowRegion)o1, (RowRegion)o2);
	    }
    }
	
	private int fromIndex = -1;
	private int toIndex = Integer.MAX_VALUE;
	private int endRowIndex = Integer.MAX_VALUE;
	private MappedCell titleCell;
	private boolean valid = true;
	private String listFormat;
	// 缩进
	private int indent;
	public String getListFormat()
	{
		return listFormat;
	}

	public void setListFormat(String listFormat)
	{
		this.listFormat = listFormat;
	}

	public int getIndent()
	{
		return indent;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}
	public static java.util.Comparator<RowRegion> DEFAULT_CMP = new RowIndexComparator();

	/**
	 * Prints the title cell's fallback label, the half-open range [fromIndex,toIndex) and the
	 * template rows [row,endRowIndex); a title cell must be set first.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(titleCell.fallbackLabel).append("[");
		b.append(fromIndex).append(",").append(toIndex).append(")");
		b.append(" Template @[");
		b.append(this.getRowIndex()).append(",").append(this.getEndRowIndex()).append(")");
		return b.toString();
	}

	public int getFromIndex()
	{
		return fromIndex;
	}

	public void setFromIndex(int fromIndex)
	{
		this.fromIndex = fromIndex;
	}

	public int getToIndex()
	{
		return toIndex;
	}

	public void setToIndex(int toIndex)
	{
		this.toIndex = toIndex;
	}

	public MappedCell getTitleCell()
	{
		return this.titleCell;
	}

	/**
	 * fromIndex is taken from the spans only when they agree. A single span gives its row. Several
	 * spans give the first span's row, but only if every non-null later span refers to the same
	 * cell object; otherwise fromIndex keeps its previous value.
	 */
	public void setTitleCell(MappedCell titleCell)
	{
		this.titleCell = titleCell;
		if (titleCell.spans != null)
		{
			if (titleCell.spans.length == 1)
				fromIndex = titleCell.spans[0].row;
			else if (titleCell.spans.length > 1)
			{
				TaggedCell first = titleCell.spans[0], cell;
				for (int i = 1; i < titleCell.spans.length; ++i)
				{
					cell = titleCell.spans[i];
					if (cell == null)
						continue;
					if (cell.cell != first.cell)
					{
						first = null;
						break;
					}
				}
				if (first != null)
					fromIndex = first.row;
			}
		}
	}

	/**
	 * Returns the title cell's row, which DEFAULT_CMP uses for ordering; setTitleCell must have
	 * been called first.
	 */
	public int getRowIndex()
	{
		return this.titleCell.row;
	}

	@Override
	public int compareTo(RowRegion o)
	{
		return this.fromIndex - o.fromIndex;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public int getEndRowIndex()
	{
		return endRowIndex;
	}

	public void setEndRowIndex(int endRowIndex)
	{
		this.endRowIndex = endRowIndex;
	}
}
