/*
 * Holds one row of header mapping as an array of MappedCell indexed by column, and answers queries
 * over each cell's label, its spans (TaggedCell entries carrying a row) and its slots (Candidate
 * entries carrying a row, a column and a flagged state). Most queries skip null cells, so sparse
 * arrays are normal, and ensureCell grows the array when a later column is needed. compareTo
 * orders rows by the row of their first non-null cell, while removeOthers and assignIndexes narrow
 * cells' spans and columns in place. Whether the row belongs to a row-expanding tuple is worked
 * out lazily from the cells' map info and cached in rowExpand.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.List;

import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

class MapInfoSlots implements Comparable {
	MappedCell[] cells;
	MappingEntry owner;
	String label;
	private Boolean rowExpand;
	/**
	 * True when any cell has a span on row pRow.
	 */
	boolean hasGroup(int pRow) {
		for (MappedCell cell : cells) {
			if (cell == null || cell.spans == null)
				continue;
			for (TaggedCell cp : cell.spans) {
				if (cp.row == pRow)
					return true;
			}
		}
		return false;
	}
	static final MapInfoSlots[] EMPTY_ARRAY = new MapInfoSlots[0];
	static int[] EMPTY_INTS = new int[0];
	/**
	 * Every slot starts null; cells are filled in by the caller or by ensureCell.
	 */
	MapInfoSlots(int len) {
		cells = new MappedCell[len];
	}

	MappedCell getCell(int col) {
		if (col > -1 && col < cells.length)
			return cells[col];
		return null;
	}

	/**
	 * col must be non-negative. When col is inside the array, the existing entry is returned even
	 * if it is null. When growing, only the new slots get fresh cells: with length 2 and col 4,
	 * indexes 2 to 4 are created.
	 */
	MappedCell ensureCell(int col) {
		if (cells.length > col)
			return cells[col];
		MappedCell[] temp = new MappedCell[col + 1];
		System.arraycopy(cells, 0, temp, 0, cells.length);
		for (int i = cells.length; i < col + 1; i++)
			temp[i] = new MappedCell();
		cells = temp;
		return temp[col];
	}

	/**
	 * The result has one entry per column, with null for empty slots.
	 */
	String[] getNames() {
		String[] result = new String[cells.length];
		for (int i = 0; i < cells.length; i++) {
			MappedCell cell = cells[i];
			if (cell != null)
				result[i] = cell.label;
		}
		return result;
	}

	/**
	 * With pRetainSide false, any labelled cell qualifies; with true, only labelled cells with
	 * sideBorder set qualify.
	 */
	boolean hasSelectable(boolean pRetainSide) {
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.hasLabel()) {
				if (cell.sideBorder || pRetainSide == false) {
					return true;
				}
			}
		}
		return false;
	}

	int countCells() {
		int n = 0;
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.hasLabel()) {
				n++;
			}
		}
		return n;
	}

	MappedCell firstCell() {
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.hasLabel()) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Labels are compared by reference (==), not equals. Each matched entry in the copy from
	 * getTexts is nulled, so one label is counted at most once: cells A, A against labels [A]
	 * gives 1.
	 */
	int countMatches(CellRow pLabels) {
		if (pLabels == null)
			return 0;
		int n = 0;
		String[] labels = pLabels.getTexts();
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.label == null)
				continue;
			String text = cell.label;
			for (int i = 0, l = labels.length; i < l; i++) {
				if (labels[i] == null)
					continue; // 同一标签只比对一次
				if (text == labels[i]) {
					labels[i] = null;
					n++;
					break;
				}
			}
		}
		return n;
	}

	/**
	 * Null cells are ignored, so an all-null or empty array returns true.
	 */
	boolean allComplete() {
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (false == cell.isVisible())
				return false;
		}
		return true;
	}

	MappedCell firstFilled() {
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			// A cell counts when it has slots, or when the text of its first span is not the "——"
			// placeholder; spans must be non-empty when non-null, which removeOthers keeps by
			// nulling empty arrays.
			if (cell.slots != null || ((cell.spans != null) && (!cell.spans[0].text.equals("——"))))
				return cell;
		}
		return null;
	}

	/**
	 * Returns the distinct span rows in first-seen order, or the shared empty array when there are
	 * none.
	 */
	int[] getGroupIds() {
		int[] result = null;
		for (MappedCell cell : cells) {
			if (cell == null || cell.spans == null)
				continue;
			for (TaggedCell cp : cell.spans) {
				if (result == null)
					result = new int[] { cp.row };
				else {
					if (false == ArrayUtils.contains(result, cp.row)) {
						result = ArrayUtils.add(result, cp.row);
					}
				}
			}
		}
		return result == null ? EMPTY_INTS : result;
	}

	/**
	 * Same as getAllIds, but only flagged candidates contribute rows.
	 */
	int[] getVisibleIds() {
		int[] result = null;
		for (MappedCell cell : cells) {
			if (cell == null || cell.slots == null)
				continue;
			for (Candidate cp : cell.slots) {
				if (cp.flagged == false)
					continue;
				if (result == null)
					result = new int[] { cp.row };
				else {
					if (false == ArrayUtils.contains(result, cp.row)) {
						result = ArrayUtils.add(result, cp.row);
					}
				}
			}
		}
		return result == null ? EMPTY_INTS : result;
	}

	int[] getAllIds() {
		int[] result = null;
		for (MappedCell cell : cells) {
			if (cell == null || cell.slots == null)
				continue;
			for (Candidate cp : cell.slots) {
				if (result == null)
					result = new int[] { cp.row };
				else {
					if (false == ArrayUtils.contains(result, cp.row)) {
						result = ArrayUtils.add(result, cp.row);
					}
				}
			}
		}
		return result == null ? EMPTY_INTS : result;
	}

	/**
	 * Matches a cell whose map info is pInfo itself, or one that holdsMapInfo reports as holding
	 * it.
	 */
	MappedCell findCell(IMapInfo pInfo) {
		if (pInfo == null)
			return null;
		for (MappedCell cc : cells) {
			if (cc == null)
				continue;
			if (cc.getMapInfo() == null)
				continue;
			if (cc.getMapInfo() == pInfo || cc.holdsMapInfo(pInfo))
				return cc;
		}
		return null;
	}

	/**
	 * Cells without slots do not count against the result, so a row with no slots at all returns
	 * true.
	 */
	boolean allHaveId(int pRow) {
		for (MappedCell cell : cells) {
			if (cell == null || cell.slots == null)
				continue;
			boolean found = false;
			for (Candidate cp : cell.slots) {
				if (cp.row == pRow) {
					found = true;
					break;
				}
			}
			if (found == false)
				return false;
		}
		return true;
	}

	/**
	 * Keeps only the spans on row pRow in each cell. setSpans is called only when something was
	 * removed, and an emptied array becomes null so that later span queries skip the cell.
	 */
	void removeOthers(int pRow) {
		for (MappedCell cell : cells) {
			if (cell == null || cell.spans == null)
				continue;
			TaggedCell[] oldArray = cell.spans;
			TaggedCell[] newArray = oldArray;
			for (TaggedCell cp : oldArray) {
				if (cp.row != pRow)
					newArray = ArrayUtil.remove(newArray, cp);
			}
			if (newArray != oldArray) {
				cell.setSpans(newArray);
				if (cell.spans.length == 0)
					cell.spans = null;
			}
		}
	}

	/**
	 * Like allHaveId but over spans: cells without spans are skipped.
	 */
	boolean allHaveGroup(int pRow) {
		for (MappedCell cell : cells) {
			if (cell == null || cell.spans == null)
				continue;
			boolean found = false;
			for (TaggedCell cp : cell.spans) {
				if (cp.row == pRow) {
					found = true;
					break;
				}
			}
			if (found == false)
				return false;
		}
		return true;
	}

	/**
	 * Returns {pRow, pRow, minCol, maxCol} over the candidates on pRow in cells holding pInfo,
	 * with -1 for both columns when none match. For example, candidates at columns 3 and 7 on row
	 * 5 give {5, 5, 3, 7}.
	 */
	int[] getSpan(int pRow, IMapInfo pInfo) {
		int[] result = new int[] { pRow, pRow, -1, -1 };
		for (MappedCell cell : cells) {
			if (cell == null || cell.slots == null)
				continue;
			if (cell.containsMapInfo(pInfo)) {
				for (Candidate cp : cell.slots) {
					if (cp.row == pRow) {
						if (result[2] == -1 || result[2] > cp.col)
							result[2] = cp.col;
						if (result[3] < cp.col)
							result[3] = cp.col;
					}
				}
			}
		}
		return result;
	}

	boolean hasVisibleId(int pRow) {
		for (MappedCell cell : cells) {
			if (cell == null || cell.slots == null)
				continue;
			for (Candidate cp : cell.slots) {
				if (cp.flagged == false)
					continue;
				if (cp.row == pRow)
					return true;
			}
		}
		return false;
	}

	boolean hasInfo() {
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.getMapInfo() != null)
				return true;
		}
		return false;
	}

	boolean hasFlag() {
		if (cells == null) {
			return false;
		}
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.sideBorder)
				return true;
		}
		return false;
	}

	boolean hasNamedFlag() {
		if (cells == null) {
			return false;
		}
		for (MappedCell cell : cells) {
			if (cell == null)
				continue;
			if (cell.sideBorder && StringUtils.isEmpty(cell.label) == false)
				return true;
		}
		return false;
	}

	/**
	 * 判断列向独立行是否完全重合过
	 */
	boolean sameNamesAs(MapInfoSlots pValue) {
		// pValue and both cells arrays must be non-null. The shorter array is treated as padded
		// with nulls, so [A, B] and [A, B, null] match, while labels compare by equals.
		int l0 = cells.length;
		int l1 = pValue.cells.length;
		int l = Math.max(l0, l1);
		for (int i = 0; i < l; i++) {
			MappedCell cp0 = i < l0 ? cells[i] : null;
			MappedCell cp1 = i < l1 ? pValue.cells[i] : null;
			String name0 = (cp0 != null) ? cp0.label : null;
			String name1 = (cp1 != null) ? cp1.label : null;
			if (StringUtils.equals(name0, name1) == false)
				return false;
		}
		return true;
	}

	/*
	 * 计测单元格的有效数量
	 */
	int countRun(int pNext) {
		// Counts consecutive labelled cells starting at pNext and stops at the first null or
		// unlabelled one. For example, labels at columns 2 and 3 with a gap at 4 give countRun(2)
		// = 2.
		int n = 0;
		for (int i = pNext; i < cells.length; i++) {
			MappedCell cell = cells[i];
			if (cell == null || cell.hasLabel() == false) {
				break;
			}
			n++;
		}
		return n;
	}

	/**
	 * Prefers the row stored in the first non-null cell. Only when there is none does it fall back
	 * to this object's position in pSheet.rows, or to -1 without a sheet.
	 */
	int indexIn(SheetMatrix pSheet) {
		if (cells != null && cells.length > 0) {
			for (int i = 0, l = cells.length; i < l; i++) {
				MappedCell cv = cells[i];
				if (cv != null)
					return cv.row;
			}
		}
		return (pSheet != null) ? ArrayUtils.indexOf(pSheet.rows, this) : -1;
	}

	public int compareOrder(MapInfoSlots pRow) {
		// No sheet is passed, so a row without cells gets -1 and sorts before every row that has
		// cells.
		int index0 = this.indexIn((SheetMatrix) null);
		int index1 = pRow.indexIn((SheetMatrix) null);
		return index0 - index1;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareOrder((MapInfoSlots) o);
	}

	boolean matchesNames(MapInfoSlots pRow) {
		// Unlike sameNamesAs, this handles null cell arrays: the same array (including both null)
		// matches, and exactly one null does not.
		if (this.cells == pRow.cells) {
			return true;
		} else if (this.cells == null || pRow.cells == null) {
			return false;
		} else {
			int l0 = this.cells.length;
			int l1 = pRow.cells.length;
			int l = Math.max(l0, l1);
			for (int i = 0; i < l; i++) {
				MappedCell cp0 = (i < l0) ? this.cells[i] : null;
				MappedCell cp1 = (i < l1) ? pRow.cells[i] : null;
				String s0 = (cp0 != null) ? cp0.label : null;
				String s1 = (cp1 != null) ? cp1.label : null;
				if (StringUtils.equals(s0, s1) == false) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * All or nothing: retainColumn runs on labelled cells only after every labelled cell reports
	 * that it covers its own column index; one failure leaves every cell unchanged.
	 */
	void assignIndexes() {
		boolean ok = true;
		for (int i = 0, l = cells.length; i < l; i++) {
			MappedCell cell = cells[i];
			if (cell == null || StringUtils.isEmpty(cell.label))
				continue;
			if (cell.coversColumn(i) == false) {
				ok = false;
				break;
			}
		}
		if (ok) {
			for (int i = 0, l = cells.length; i < l; i++) {
				MappedCell cell = cells[i];
				if (cell == null || StringUtils.isEmpty(cell.label))
					continue;
				cell.retainColumn(i);
			}
		}
		else {
			return;
		}
	}
	/**
	 * getMapInfo may hold one IMapInfo or a List of them. Only a parent tuple that expands by Row
	 * sets the flag, and it is only ever set to true, so when nothing is found the field stays
	 * null and detection repeats on the next call.
	 */
	private void detectRowTuple() {
		for (MappedCell cc : cells) {
			if (cc == null) continue;
			if (cc == null) continue;
			Object obj = cc.getMapInfo();
			if (obj == null) continue;
			if (obj instanceof IMapInfo) {
				IMapInfo sp = (IMapInfo) obj;
				if (sp.getParent() instanceof ITuple) {
					ITuple tuple = (ITuple) sp.getParent();
					if (tuple.getExpandDirection() == ExpandDirection.Row) {
						rowExpand = true;
						return;
					}
				}
			}
			else if (obj instanceof List) {
				List<?> items = (List<?>) obj;
				for (Object o : items) {
					if (o instanceof IMapInfo == false) continue;
					IMapInfo sp = (IMapInfo) o;
					if (sp.getParent() instanceof ITuple) {
						ITuple tuple = (ITuple) sp.getParent();
						if (tuple.getExpandDirection() == ExpandDirection.Row) {
							rowExpand = true;
							return;
						}
					}
				}
			}
		}
	}
	boolean isRowExpand() {
		if (this.rowExpand == null)
			detectRowTuple();
		return (this.rowExpand == null || rowExpand == false) ? false : true;
	}
	void setRowExpand(boolean pValue) {
		if (this.rowExpand == null)
			detectRowTuple();
		// The result is true if detection found a row tuple or pValue is true; passing false never
		// clears an existing true.
		rowExpand = ((this.rowExpand != null && this.rowExpand == true) || pValue) ? true : false;
	}
	/**
	 * 列直接没有单元格需要获取数据
	 */
	public boolean isEmpty() {
		// True when the cell array is null or no cell reports isMapped.
		if (cells != null) {
			for (MappedCell cc : cells) {
				if (cc == null) continue;
				if (cc.isMapped()) return false;
			}
		}
		return true;
	}
}
