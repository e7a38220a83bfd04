/*
 * Builds a forest of LevelNode objects from the first column of an ExcelRegion, nesting rows by an
 * indent taken from each cell's border style. Top-level nodes go into nodes. indexedNodes keeps
 * every node in row order for ancestor lookup and key searches. getKeyTexts then uses the parent
 * chains to find which ancestor texts separate cells that share a label.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LevelTree
{
	private final List<LevelNode> nodes = new ArrayList<LevelNode>();
	private List<LevelNode> indexedNodes;

	public void appendChild(LevelNode node)
	{
		nodes.add(node);
	}

	public LevelTree(ExcelRegion matrix)
	{
		build(matrix);
	}

	/**
	 * Scans backwards from the latest node and returns the first whose indent is at least 50 below
	 * the given one. For example, with earlier indents 0 and 100, a row at 120 gets the 0 node
	 * because 100 is not below 71.
	 */
	private LevelNode findAncestorByIndent(int indent)
	{
		for (int index = this.indexedNodes.size() - 1; index > -1; index--)
		{
			LevelNode node = this.indexedNodes.get(index);
			if (node.getIndent() < indent - 49)
				return node;
		}
		return null;
	}

	public LevelTree build(ExcelRegion matrix)
	{
		List<String> formats = matrix.getListFormats();
		short[] indentOfListFormats = new short[formats.size()];
		int w = matrix.getRowSpan();
		this.indexedNodes = new ArrayList<LevelNode>(w);
		MappedCell cell;
		short indent;
		for (int i = 0; i < w; ++i)
		{
			cell = matrix.getRow(i).getCell(matrix.getColStart());
			if (cell == null || StringUtils.isEmpty(cell.label))
				continue;

			indent = (cell != null) ? cell.getBorderStyle() : 0;
			
			String lf = matrix.getRow(i).label;
			if (!StringUtils.isEmpty(lf))
			{
				int pos = formats.indexOf(lf);
				if (pos != -1)
				{
					if (pos < indentOfListFormats.length)
					{
						if (indentOfListFormats[pos] == 0)
						{
							if (pos == 0)
							{
								indentOfListFormats[pos] = indent;
							}
							else if (indentOfListFormats[pos-1]<= indent)
							{
								indentOfListFormats[pos] = indent;							
							}
						}
					}					
				}
			}

			// An indent below 50 always starts a new top-level node. A larger indent nests under
			// the ancestor found, or becomes top-level when no earlier node qualifies.
			if (indent < 50)
			{
				LevelNode node = new LevelNode(cell);
				this.appendChild(node);
				indexedNodes.add(node);
			}
			else
			{

				LevelNode parent = this.findAncestorByIndent(indent);
				if (parent == null)
				{
					LevelNode node = new LevelNode(cell);
					this.appendChild(node);
					indexedNodes.add(node);
				}
				else
				{
					LevelNode node = new LevelNode(cell);
					parent.appendChild(node);
					indexedNodes.add(node);
				}
			}
		}	

		return this;
	}

	@Override
	public String toString()
	{
		int level = 0;
		StringBuilder builder = new StringBuilder();
		for (LevelNode node : this.nodes)
		{
			builder.append(node.getText()).append('\n');
			node.toString(builder, level + 1);
		}
		return builder.toString();
	}

	/**
	 * Example: matching nodes sit under parents A and B, which both hang from R, so the ancestor
	 * texts are A, B and R. R lies on both chains and is dropped, while A and B each miss one
	 * chain, so both become keys. With a single parent, every text is on its chain and the list is
	 * empty; activeNode stays null if the exact cell is absent.
	 */
	public LevelKeys getKeyTexts(MappedCell cell)
	{
		// 记录直接父节点
		// 记录所有祖先节点，并去除父节点
		// 结果即为分区键
		List<LevelNode> parents = new ArrayList<LevelNode>();
		LevelNode activeNode = null;
		for (LevelNode node : this.indexedNodes)
		{
			if (node.getCell() == cell || node.getText() == cell.label)
			{
				if (node.getCell() == cell)
					activeNode = node;
				LevelNode parent = node.getParent();
				if (parent != null)
				{
					if (!parents.contains(parent))
						parents.add(parent);
				}
			}
		}
		Set<String> ancestorTexts = new HashSet<String>();
		for (LevelNode p : parents)
		{
			while (p != null)
			{
				ancestorTexts.add(p.getText());
				p = p.getParent();
			}
		}

		List<String> distinct = new ArrayList<String>(6);
		for (LevelNode p : parents)
		{
			for (String text : ancestorTexts)
			{
				LevelNode n = p;
				boolean existed = false;
				while (n != null)
				{
					if (StringUtils.equals(text, n.getText()))
					{
						existed = true;
						break;
					}
					n = n.getParent();
				}
				if (!existed && !distinct.contains(text))
					distinct.add(text);
			}

		}

		return new LevelKeys(this, activeNode, distinct);
	}
}
