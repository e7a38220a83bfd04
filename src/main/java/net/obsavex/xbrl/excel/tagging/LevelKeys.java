/*
 * Holds the key texts computed by LevelTree for one cell, the tree node for that cell, and a
 * matched flag that callers set.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.List;

import org.apache.commons.codec.binary.StringUtils;

public class LevelKeys
{
	private List<String> keyTexts;
	private boolean matched;
	private LevelNode activeNode;

	public LevelKeys(LevelTree tree, LevelNode node, List<String> distinct)
	{
		keyTexts = distinct;
		activeNode = node;
	}

	public LevelNode getActiveNode()
	{
		return activeNode;
	}

	/**
	 * Walks from the active node up through its parents, including the node itself, and returns
	 * true on the first text match; a null active node gives false.
	 */
	public boolean inAxis(String text)
	{
		LevelNode node = this.activeNode;
		while (node != null)
		{
			if (StringUtils.equals(text, node.getText()))
				return true;
			node = node.getParent();
		}
		return false;
	}

	public List<String> getKeyTexts()
	{
		return keyTexts;
	}
	public void setKeyTexts(List<String> keyTexts)
	{
		this.keyTexts = keyTexts;
	}
	public boolean isMatched()
	{
		return matched;
	}
	public void setMatched(boolean matched)
	{
		this.matched = matched;
	}

	/**
	 * Finds the nearest node on the active node's path to the root whose text equals the argument.
	 * It then removes the text of each of that node's siblings from keyTexts and stops.
	 */
	public void removeSibling(String text)
	{
		LevelNode node = this.activeNode;
		while (node != null)
		{
			if (StringUtils.equals(node.getText(), text))
			{
				LevelNode parent = node.getParent();
				if (parent != null)
				{
					List<LevelNode> list = parent.getChildren();
					for (LevelNode n : list)
					{
						if (n != node)
							this.keyTexts.remove(n.getText());
					}
				}
				return;
			}
			node = node.getParent();
		}
	}
}
