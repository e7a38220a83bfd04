/*
 * Holds tagging state for one sheet: the slot pages and row nodes collected, the tuple and sheet
 * mapping, status flags and row and column keys. The two collect methods walk every page's cells
 * and return the distinct row or column numbers of their candidate slots.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.HashSet;
import java.util.Set;

import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;

class SheetTagContext {
	Set<MapInfoSlots> pages = new HashSet<>();
	
	Set<CellRow2> nodes = new HashSet<>();
	
	ITuple tuple;
	SheetMapping sheetMapping;
	boolean checked;
	boolean locked, dirty;
	boolean visible;
	int rowIndex, colIndex;
	Set<Integer> rowKeys, colKeys;
	
	/** 汇总所有MapInfoSlots中cell的slots.row。 */
	Set<Integer> collectRowIds() {
		Set<Integer> rowIds = new HashSet<>();
		for (MapInfoSlots pi : pages) {
			for (MappedCell x : pi.cells) {
				// Null cells and cells without slots are skipped.
				if (x != null && x.slots != null) {
					for (Candidate y : x.slots) {
						rowIds.add(y.row);
					}
				}
			}
		}
		return rowIds;
	}
	
	/** 汇总所有MapInfoSlots中cell的slots.col。 */
	Set<Integer> collectColIds() {
		Set<Integer> colIds = new HashSet<>();
		for (MapInfoSlots pi : pages) {
			for (MappedCell x : pi.cells) {
				if (x != null && x.slots != null) {
					for (Candidate y : x.slots) {
						colIds.add(y.col);
					}
				}
			}
		}
		return colIds;
	}
}
