/*
 * Models a named rectangular block of cells tied to its mapping item, holding its start row and
 * column, its size and a list of child blocks. createNamedRange builds a node from a Range.
 * Callers then add children, sort them top to bottom, and split them into tuple children and
 * ordinary children grouped by start row. A subtree can be copied to another row or at the same
 * place, and sibling links record the blocks that follow.
 */
package net.obsavex.xbrl.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import system.xmlmind.util.ArrayUtil;

//命名范围信息
public class NamedRange implements Comparable<NamedRange> {

	private IMapInfo mapInfo;// 知道哪个实例中，没有引用问题.

	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	public String getName() {
		return mapInfo != null ? mapInfo.getName() : null;
	}
	
	private  List<NamedRange> children;
	
	public void addRange(NamedRange range){
		if (children == null){
			children = new ArrayList<NamedRange>();
		}
		children.add(range);
	}
	
	public List<NamedRange> getChildren(){
		return children;
		
	}
	
	/**
	 * Returns the first child after currChild, matched by identity, whose name equals name; null
	 * if currChild is not a child or no later child matches.
	 */
	public NamedRange getNextChildRange(NamedRange currChild,String name){
		
		if (children != null){
			
			boolean findCurr = false;
			for (NamedRange c : children){
				if (c == currChild){
					findCurr = true;
				}else{
					if (findCurr && StringUtils.equals(c.getName(), name)){
						return c;
					}
				}
			}
			
		}
		
		return null;
	}
	
	public NamedRange getChildRange(String name){
		
		if (children != null){
			
			for (NamedRange c : children){
				if (StringUtils.equals(c.getName(), name)){
					return c;
				}
			}
			
		}
		
		return null;
	}
	

	
	/**
	 * Matches by identity of the mapping item, not by name.
	 */
	public  NamedRange getChildRange(IMapInfo imapName){
		
		if (children != null){
			
			for (NamedRange c : children){
				if (c.getMapInfo() == imapName){
					return c;
				}
			}
			
		}
		
		return null;
	}
	
	

	private int rows;
	private int columns;
	
	public int getRows(){
		return rows;
	}
	public int getColumns(){
		return columns;
	}

	public int getRowIndex() {
		return rowIndex;
	}
	public void setRowIndex(int rowIndex){
		this.rowIndex = rowIndex;
		if(rowIndex == -1){
			int n = 2;
		}
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	private int rowIndex;// 开始行
	private int colIndex;

	public Range getCellRange() {
		return cellRange;
	}

	private Range cellRange;

	public int getRowOffset() {
		return rowOffset;
	}

	private int rowOffset;
	private int colOffset;

	public int getColOffset() {
		return colOffset;
	}

	/**
	 * Equality depends only on position and size; mapping item and children are ignored, so two
	 * differently named blocks over the same cells are equal.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null)
			return false;
		if (obj == this)
			return true;
		NamedRange otherObj = (obj instanceof NamedRange) ? (NamedRange) obj
				: null;
		if (otherObj == null)
			return false;

		if ((this.rowIndex == otherObj.rowIndex)
				&& (this.colIndex == otherObj.colIndex)
				&& (this.rows == otherObj.rows)
				&& (this.columns == otherObj.columns)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the position relative to parent: a block at row 5, column 3 under a parent at row 2,
	 * column 1 gets offsets 3 and 2.
	 */
	public void offset(NamedRange parent) {

		rowOffset = this.rowIndex - parent.rowIndex;
		colOffset = this.colIndex - parent.colIndex;

	}

	/**
	 * Bounds are inclusive: a block at row 2 with 4 rows covers rows 2 to 5, so a child at row 5
	 * with 1 row (2+4 >= 5+1) is contained.
	 */
	public boolean  contains(NamedRange childRange) {
		if ((this.rowIndex <= childRange.rowIndex)
				&& (this.colIndex <= childRange.colIndex)
				&& ((rowIndex + rows) >= (childRange.rowIndex + childRange.rows))
				&& ((colIndex + columns) >= (childRange.colIndex + childRange.columns))) {
			return true;
		}
		return false;
	}
	public static NamedRange createNamedRange(IMapInfo mapItem,Range cell){
		NamedRange range = new NamedRange();
		range.cellRange = cell;
		range.rowIndex = cell.getRowIndex();
		range.colIndex = cell.getColumnIndex();
		range.rows = cell.getRowCount();
		range.columns = cell.getColumnCount();
		range.mapInfo = mapItem;
		
		return range;
	}

	/**
	 * Orders by start row, then start column; at the same corner the larger block sorts first, by
	 * rows and then columns, so a parent precedes children sharing its corner.
	 */
	@Override
	public int compareTo(NamedRange other) {
		int ret = this.rowIndex - other.rowIndex;
		if (ret == 0) {
			ret = this.colIndex - other.colIndex;
			if (ret == 0) {
				// 大的在前
				ret = -(this.rows - other.rows);
				if (ret == 0) {
					ret = -(this.columns - other.columns);
				}
			}
		}
		return ret;
	}
	
	public void sort(){
		if (children != null){
			Collections.sort(children);
		}
	}
	
	/**
	 * Returns null rather than an empty array when no child maps to a tuple; order follows the
	 * children list.
	 */
	public NamedRange[] getChildTupleRanges(){
		
		NamedRange[] ranges = null;
		if (children != null){
			for (NamedRange range : children){
				if (range.getMapInfo() instanceof ITuple){
					
					if (ranges == null){
						ranges = new NamedRange[] {range};
					}else{
						ranges = ArrayUtil.append(ranges, range, NamedRange.class);
					}
				}
			}
		}
		
		return ranges;
		
	}
	/**
	 * Groups each non-tuple child under a holder keyed by its start row, in the order rows are
	 * first seen; holders carry only that row index, with zero size.
	 */
	public List<NamedNormalRow> getChildNormalRowRanges(){
		
		List<NamedNormalRow> rowRanges = new ArrayList<NamedNormalRow>();
		if (children != null){
			
			for (NamedRange range : children){
				if (!(range.getMapInfo() instanceof ITuple)){
					NamedNormalRow rowRange = findOrAddNormalRow(rowRanges,range.getRowIndex());
					rowRange.addRange(range);
				}
			}
			
		}
		
		return rowRanges;
		
	}
	
	private NamedNormalRow findOrAddNormalRow(List<NamedNormalRow> rowRange,int rowIdx){
		
		for (NamedNormalRow r : rowRange){
			if (r.getRowIndex() == rowIdx){
				return r;
			}
		}
		NamedNormalRow normalRow = new NamedNormalRow();
		normalRow.setRowIndex(rowIdx);
		rowRange.add(normalRow);
		return normalRow;
	}
	/**
	 * Returns the larger of currIndex and the last row covered anywhere in this subtree; a block
	 * at row 4 with 3 rows ends at row 6.
	 */
	public int getLastRowIndex(int currIndex){
		
		int lastRowIdx = this.rowIndex + this.rows - 1;
		if (lastRowIdx > currIndex){
			currIndex= lastRowIdx;
		}
		if (children != null){
			for (NamedRange child : children){
				currIndex = child.getLastRowIndex(currIndex);
			}
		}
		
		return currIndex;
		
	}
	/**
	 * Moves the whole subtree by the distance to toRow: a block at row 10 copied to row 15 shifts
	 * itself and every child down 5 rows. The copy has no cell range and no sibling links.
	 */
	public NamedRange createNamedRange(Row toRow){
		int rowOffset = toRow.getRowNum() - this.rowIndex;
		return this.copyShifted(toRow.getSheet(),rowOffset);
		
	}
	
	private  NamedRange copyShifted(Sheet toSheet,int rowIdx){
		
		NamedRange newRange = new NamedRange();
		newRange.rowIndex = this.rowIndex + rowIdx;
		newRange.colIndex = this.colIndex;
		newRange.columns = this.columns;
		newRange.rows = this.rows;
		newRange.mapInfo = this.mapInfo;
		if (this.children != null){
			for (NamedRange child : children){
				newRange.addRange(child.copyShifted(toSheet,rowIdx));
			}
		}
		
		return newRange;
		
	}
	private List<NamedRange> nextSiblingRange;
	
	public List<NamedRange> getNextSiblingRange(){
		return this.nextSiblingRange;
	}
	public void addNextSibling(NamedRange next){
		if (nextSiblingRange == null){
			nextSiblingRange = new ArrayList<NamedRange>();
		}
		if (next != null){
			nextSiblingRange.add(next);
		}
	}
	
	/**
	 * Deep copy of this subtree at the same position, without the cell range or sibling links.
	 */
	public  NamedRange getImage(Sheet sheet){
		
		NamedRange newRange = new NamedRange();
		newRange.rowIndex = this.rowIndex;
		newRange.colIndex = this.colIndex;
		newRange.columns = this.columns;
		newRange.rows = this.rows;
		newRange.mapInfo = this.mapInfo;
		if (this.children != null){
			for (NamedRange child : children){
				newRange.addRange(child.getImage(sheet));
			}
		}
		
		return newRange;
		
	}
	
}
