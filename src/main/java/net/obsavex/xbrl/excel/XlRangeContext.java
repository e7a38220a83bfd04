/*
 * Holds per-sheet state for mapping template entries onto cell ranges: the sheet and builder in
 * use, an optional parent context, the active tuple, row or column mode, and the current merge
 * height. Two maps keyed by IMapInfo are created on first use. One holds each entry's recorded
 * XlRange and the other its last index. isChildTupleNextRow and getEmtpyRows read the range map,
 * so they only give meaningful answers after putXY has recorded positions.
 */
package net.obsavex.xbrl.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.Sheet;

public class XlRangeContext {
	private Sheet sheet;
	private IBuilder builder;
	/**
	 * Set and read by callers only; no method here follows this chain.
	 */
	private XlRangeContext parentContext;
	private MapTuple activeTuple;
	public XlRangeContext getParentContext() {
		return parentContext;
	}
	public void setParentContext(XlRangeContext parentContext) {
		this.parentContext = parentContext;
	}
	public MapTuple getActiveTuple() {
		return activeTuple;
	}
	public void setActiveTuple(MapTuple activeTuple) {
		this.activeTuple = activeTuple;
	}
	public IBuilder getBuilder() {
		return builder;
	}
	public void setBuilder(IBuilder builder) {
		this.builder = builder;
	}
	public Sheet getSheet() {
		return sheet;
	}
	/**
	 * True until a caller sets otherwise.
	 */
	private boolean rowMode = true;
	public XlRange currRange;
	
	/**
	 * 行模式
	 * @return
	 */
	public boolean isRowMode() {
		return rowMode;
	}
	/**
	 * 设置为行模式
	 * @param rowMode
	 */
	public void setRowMode(boolean rowMode) {
		this.rowMode = rowMode;
	}
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
	
	/**
	 * Created on first use by either setLastIndex or getLastIndex; a later put for the same key
	 * replaces the earlier index.
	 */
	private Map<IMapInfo,Integer> lastIndexes;
	public void setLastIndex(IMapInfo mi,int lastIdx){
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}
		lastIndexes.put(mi, lastIdx);
	}
	private int mergeRowCount = 1;
	private boolean nestedTuple;
	private List<NamedRange> namedRanges;
	private int[] emptyRows;
	
	/**
	 * 记录当前行处于合并范围的行数。
	 * <ul>
	 * <li>不处于合并区域：为1</li>
	 * <li>1 ：无法合并、</li>
	 * <li>... 最大合并单元格行数</li>
	 * </ul>
	 * @return
	 */
	public int getMergeRowCount() {
		return mergeRowCount;
	}
	public void setMergeRowCount(int mergeRowCount) {
		this.mergeRowCount = mergeRowCount;
	}
	/**
	 * @param mi IMapInfo
	 * @return 上一个位置
	 */
	public int getLastIndex(IMapInfo mi){
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}
		Integer integer = lastIndexes.get(mi);
		// A key that was never set yields -1, so 0 stays a valid first index.
		return integer==null?-1:integer;
	}
	
	/**
	 * Created on first use like lastIndexes; putXY replaces any earlier range for the same key.
	 */
	private Map<IMapInfo,XlRange> mapRanges;
	/**
	 * 设置映射X Y坐标位置
	 * @param m
	 * @param range
	 */
	public void putXY(IMapInfo m, XlRange range) {
		if (mapRanges == null) {
			mapRanges = new HashMap<IMapInfo, XlRange>();
		}
		mapRanges.put(m, range);
	}
	
	/**
	 * 获取范围
	 * @param m
	 * @return
	 */
	public XlRange getXlRange(IMapInfo m){
		if (mapRanges==null) {
			mapRanges = new HashMap<IMapInfo, XlRange>();
		}
		// Null when nothing was recorded for m.
		return mapRanges.get(m);
	}
	
	/**
	 * 获得全部映射
	 * @return
	 */
	public Map<IMapInfo, XlRange> getMapRanges() {
		if (mapRanges==null) {
			mapRanges = new HashMap<IMapInfo, XlRange>();
		}
		return mapRanges;
	}
	public boolean isNestedTuple() {
		return nestedTuple;
	}
	public void setNestedTuple(boolean nestedTuple) {
		this.nestedTuple = nestedTuple;
	}
	/**
	 * 命名范围
	 * @return
	 */
	public List<NamedRange> getNamedRanges() {
		return namedRanges;
	}
	
	public void setNamedRanges(List<NamedRange> namedRanges) {
		this.namedRanges = namedRanges;
	}
	
	/**
	 * 子元组下一行
	 * @param parent
	 * @return
	 */
	public boolean isChildTupleNextRow(IMapInfo parent){
		// Becomes true as soon as one direct child that is an ITuple has a recorded range on a
		// different row from the parent's range, for example a parent at row 4 and a child tuple
		// at row 5. Non-tuple children and children without ranges leave it false, as does a
		// parent with no range or no children.
		boolean result = false;
		XlRange px = getXlRange(parent);
		if (px!=null&&parent.getChildren()!=null) {
			for (IMapInfo m : parent.getChildren()) {
				if (m instanceof ITuple) {
					XlRange c = getXlRange(m);
					if (c!=null&&c.getRowIndex()!=px.getRowIndex()) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取空白行（未占用行）
	 * @return
	 */
	public int[] getEmtpyRows(){
		// Computed once and cached, so ranges added by putXY afterwards do not change the result.
		// Each range whose key is not a MapTuple marks rows rowIndex to rowIndex+rows-1 as used.
		// The result lists, in ascending order, the unused rows strictly between the lowest and
		// highest used row. Example: a one-row range at row 2 and a two-row range at row 5 give
		// used rows 2, 5 and 6, so the empty rows are 3 and 4.
		if (emptyRows==null) {
			List<Integer> rows =new ArrayList<Integer>();
			for (Map.Entry<IMapInfo, XlRange> entry:mapRanges.entrySet()) {
				if (entry.getKey() instanceof MapTuple) continue;
				XlRange val = entry.getValue();
				for (int i = 0; i < val.getRows(); i++) {
					if (val.getRows()>1) {
						int dd = 2;
					}
					Integer e = i+val.getRowIndex();
					if (!rows.contains(e))  {
						if (e==6) {
							int dd = 2;
						}
						rows.add(e);
					}
				}
			}
			Collections.sort(rows);
			int minRow = rows.get(0);
			int maxRow = rows.get(rows.size()-1);
			for (int i = minRow;i<maxRow;i++) {
				if (!rows.contains(i)){
					if (emptyRows==null) {
						emptyRows = new int[] {i};
					}
					else {
						emptyRows = org.apache.commons.lang3.ArrayUtils.add(emptyRows, i); 
					}
				}
			}
			// An empty array rather than null marks the result as already computed.
			if (emptyRows==null)
				emptyRows = new int[0];
		}
		return emptyRows;
	}
	
	
}
