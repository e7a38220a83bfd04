/*
 * Groups tagged cells by each cell's row and never adds the same cell twice to a group. Callers
 * read the keys or one group, drop groups below a row, and test whether all groups hold the same
 * texts in the same order.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

/** 按index分组的多个cell。 */
class CellMappingGroup extends Offset {
	/** key=index。  */
	private Map<Integer, TaggedCell[]> cellsByKey;
	
	/**
	 * The map is a HashMap, so this group and firstKey's key come from whichever entry iteration
	 * yields first, not the lowest row.
	 */
	TaggedCell[] firstCells() {
		return (cellsByKey != null) ? cellsByKey.values().iterator().next() : null;
	}
	
	List<Integer> keys() {
		if (cellsByKey == null) {
			return new ArrayList<>(0);
		}
		List<Integer> results = new ArrayList<>(cellsByKey.size());
		for (Integer key : cellsByKey.keySet()) {
			results.add(key);
		}
		return results;
	}
	
	boolean hasSingleKey() {
		if (cellsByKey == null || cellsByKey.size() != 1) {
			return false;
		}
		return true;
	}
	
	Integer firstKey() {
		// Unlike the other readers, this needs at least one group, so a null or emptied map fails
		// here.
		return cellsByKey.keySet().iterator().next();
	}
	
	void addCell(TaggedCell cell) {
		if (cellsByKey == null) {
			cellsByKey = new HashMap<>();
		}
		// Cells at rows 3, 3 and 5 give key 3 with two cells and key 5 with one.
		Integer key = cell.row;
		TaggedCell[] cells = cellsByKey.get(key);
		if (cells == null) {
			cellsByKey.put(key, new TaggedCell[] { cell });
		}
		else if (!ArrayUtils.contains(cells, cell)) {
			cellsByKey.put(key, ArrayUtil.append(cells, cell, TaggedCell.class));
		}
	}
	
	void removeKeysBelow(int key) {
		if (cellsByKey == null) {
			return;
		}
		List<Integer> removeList = null;
		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating its key set would throw a ConcurrentModificationException.
		for (Integer key2 : cellsByKey.keySet()) {
			if (key2 < key) {
				if (removeList == null) {
					removeList = new ArrayList<>();
				}
				removeList.add(key2);
			}
		}
		if (removeList != null) {
			for (Integer key2 : removeList) {
				cellsByKey.remove(key2);
			}
		}
	}
	
	/** 多组时，各组cell数量相同且对应位置的值都相同才返回true。 */
	boolean hasUniformCells() {
		// A lone group has nothing to compare with, so it is not treated as uniform.
		if (cellsByKey == null || cellsByKey.size() == 1) {
			return false;
		}
		int i = -1;
		TaggedCell[] cellArray0 = null;
		for (Map.Entry<Integer, TaggedCell[]> e : cellsByKey.entrySet()) {
			i++;
			if (i == 0) {
				cellArray0 = e.getValue();
				continue;
			}
			TaggedCell[] cellArray = e.getValue();
			if (cellArray0.length != cellArray.length) {
				return false;
			}
			for (int j = 0; j < cellArray.length; j++) {
				if (!StringUtils.equals(cellArray0[j].text, cellArray[j].text)) {
					return false;
				}
			}
		}
		return true;
	}
}
