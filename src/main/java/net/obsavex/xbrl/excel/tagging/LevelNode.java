/*
 * Tree node wrapping a MappedCell, using the cell's label as its text and its border style as its
 * indent.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LevelNode
{
	private final MappedCell cell;
	private LevelNode parent;
	private List<LevelNode> children;

	public LevelNode(MappedCell cell)
	{
		this.cell = cell;
	}

	public MappedCell getCell()
	{
		return cell;
	}

	public int getIndent()
	{
		return this.cell.getBorderStyle();
	}

	@Override
	public String toString()
	{
		return cell.label;
	}

	public String getText()
	{
		return cell.label;
	}

	/**
	 * Writes every descendant depth first on its own line, padded by four spaces per level; a leaf
	 * writes nothing.
	 */
	public void toString(StringBuilder buff, int childLevel)
	{
		if (children != null)
		{
			for (LevelNode node : children)
			{
				buff.append(StringUtils.leftPad("", childLevel * 4, ' '));
				buff.append(node.getText()).append('\n');
				node.toString(buff, childLevel + 1);
			}
		}
	}

	/**
	 * The child list is created on first use, so getChildren returns null for a leaf; the child's
	 * parent link is set here.
	 */
	public void appendChild(LevelNode node)
	{
		if (children == null)
			children = new ArrayList<LevelNode>();
		children.add(node);
		node.parent = this;
	}

	public LevelNode getParent()
	{
		return parent;
	}

	public List<LevelNode> getChildren()
	{
		return children;
	}
}
