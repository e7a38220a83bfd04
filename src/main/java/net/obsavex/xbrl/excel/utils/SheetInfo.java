/*
 * Wraps a POI sheet and caches its merged-region list on the first request, so index lookups and
 * the left-edge test for merged cells reuse one list instead of asking the sheet each time.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class SheetInfo {

	private final Sheet sheet;
	private List<CellRangeAddress> mergedRegions;

	public SheetInfo(Sheet sheet) {
		this.sheet = sheet;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public List<CellRangeAddress> getMergedRegions() {
		if (mergedRegions == null) {
			mergedRegions = sheet.getMergedRegions();
		}
		return mergedRegions;
	}

	public CellRangeAddress getMergedRegion(int i) {
		List<CellRangeAddress> list = getMergedRegions();
		if (i > -1 && i < list.size()) {
			return list.get(i);
		}
		return null;
	}

	public boolean isLeftCell(Cell cell) {
		int cIdx = cell.getColumnIndex();
		for (CellRangeAddress cr : getMergedRegions()) {
			if (cr.isInRange(cell)) {
				// A cell outside every merged region also counts as a left cell; a cell inside a
				// region counts only when it sits in that region's first column.
				if (cr.getFirstColumn() != cIdx) {
					return false;
				}
			}
		}
		return true;
	}
}
