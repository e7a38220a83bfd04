package net.obsavex.xbrl.excel.report;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.ExternSheetReferenceToken;
import org.apache.poi.ss.formula.ptg.AreaErrPtg;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.Pxg;
import org.apache.poi.ss.formula.ptg.RefErrorPtg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;

/**
 * Shifts the cell references of a parsed formula when a block of rows or columns is copied: every
 * reference (or area end) on the shifted sheet that lies inside the moved rows/columns moves by the
 * given amount; references outside stay. Like POI's FormulaShifter for rows, plus the column case
 * and the ROWSPAN adjustment used when filling merged row regions.
 */
public final class FormulaShifterX {

	private final int externSheetIndex;
	private final String sheetName;
	private final int firstMovedIndex;
	private final int lastMovedIndex;
	private final int amountToMove;
	private final boolean rowShift;
	private final SpreadsheetVersion version;

	private FormulaShifterX(int externSheetIndex, String sheetName, int firstMovedIndex, int lastMovedIndex,
			int amountToMove, boolean rowShift, SpreadsheetVersion version) {
		// Equal indexes are allowed and move a single row or column.
		if (firstMovedIndex > lastMovedIndex)
			throw new IllegalArgumentException("firstMovedIndex, lastMovedIndex out of order");
		this.externSheetIndex = externSheetIndex;
		this.sheetName = sheetName;
		this.firstMovedIndex = firstMovedIndex;
		this.lastMovedIndex = lastMovedIndex;
		this.amountToMove = amountToMove;
		this.rowShift = rowShift;
		this.version = version == null ? SpreadsheetVersion.EXCEL2007 : version;
	}

	public static FormulaShifterX createForColShift(int externSheetIndex, String sheetName, int firstMovedColIndex,
			int lastMovedColIndex, int numberOfColsToMove) {
		// Column shifts always use the EXCEL2007 bounds.
		return new FormulaShifterX(externSheetIndex, sheetName, firstMovedColIndex, lastMovedColIndex,
				numberOfColsToMove, false, SpreadsheetVersion.EXCEL2007);
	}

	/**
	 * @param version the bounds of the sheet; null means EXCEL2007
	 */
	public static FormulaShifterX createForRowShift(int externSheetIndex, String sheetName, int firstMovedRowIndex,
			int lastMovedRowIndex, int numberOfRowsToMove, SpreadsheetVersion version) {
		return new FormulaShifterX(externSheetIndex, sheetName, firstMovedRowIndex, lastMovedRowIndex,
				numberOfRowsToMove, true, version);
	}

	/**
	 * @param ptgs the parsed formula, changed in place
	 * @param currentExternSheetIx the sheet of the cell that holds the formula
	 * @return true if any reference was changed
	 */
	public boolean adjustFormula(Ptg[] ptgs, int currentExternSheetIx) {
		boolean changed = false;
		for (int i = 0; i < ptgs.length; i++) {
			Ptg ptg = ptgs[i];
			if (!onShiftedSheet(ptg, currentExternSheetIx))
				continue;
			Ptg result = null;
			if (ptg instanceof RefPtgBase) {
				result = moveRef((RefPtgBase) ptg);
			} else if (ptg instanceof AreaPtgBase) {
				result = moveArea((AreaPtgBase) ptg);
			}
			if (result != null) {
				ptgs[i] = result;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Points the single-row areas of a formula at the rows of a merged region, so that a formula
	 * such as SUM(B5:B5) in a cell merged over rows 6..8 becomes SUM(B6:B8); single cell references
	 * stay as they are.
	 *
	 * @param firstRow first row of the merged region
	 * @param lastRow last row of the merged region
	 * @param rowNum the row of the cell receiving the formula; it must lie in the region
	 * @return true if any reference was changed
	 */
	public boolean adjustFormulaRowspan(Ptg[] ptgs, int currentExternSheetIx, int firstRow, int lastRow, int rowNum) {
		// rowNum is used only for this check. Outside the region the formula is left untouched.
		if (rowNum < firstRow || rowNum > lastRow)
			return false;
		boolean changed = false;
		for (int i = 0; i < ptgs.length; i++) {
			Ptg ptg = ptgs[i];
			if (!onShiftedSheet(ptg, currentExternSheetIx))
				continue;
			if (ptg instanceof AreaPtgBase) {
				AreaPtgBase area = (AreaPtgBase) ptg;
				// Only single-row areas are widened and multi-row areas are left alone. An area
				// that already spans exactly the region does not count as a change.
				if (area.getFirstRow() == area.getLastRow()
						&& (area.getFirstRow() != firstRow || area.getLastRow() != lastRow)) {
					area.setFirstRow(firstRow);
					area.setLastRow(lastRow);
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * 2D references count when the formula is on the shifted sheet; 3D references when they name it.
	 */
	private boolean onShiftedSheet(Ptg ptg, int currentExternSheetIx) {
		if (ptg instanceof Pxg) {
			Pxg pxg = (Pxg) ptg;
			// Pxg tokens carry their sheet name, so they are matched by name, and only when they
			// point into this workbook. A null sheetName never matches.
			return pxg.getExternalWorkbookNumber() <= 0 && sheetName != null && sheetName.equals(pxg.getSheetName());
		}
		if (ptg instanceof ExternSheetReferenceToken) {
			return ((ExternSheetReferenceToken) ptg).getExternSheetIndex() == externSheetIndex;
		}
		// Plain 2D references belong to the sheet of the cell holding the formula.
		return currentExternSheetIx == externSheetIndex;
	}

	private boolean inMovedRange(int index) {
		return index >= firstMovedIndex && index <= lastMovedIndex;
	}

	private int maxIndex() {
		return rowShift ? version.getLastRowIndex() : version.getLastColumnIndex();
	}

	private Ptg moveRef(RefPtgBase ref) {
		int index = rowShift ? ref.getRow() : ref.getColumn();
		if (!inMovedRange(index))
			return null;
		// amountToMove may be negative. With rows 5..7 moved by -6, row 5 would land on -1, so the
		// reference becomes #REF!.
		int moved = index + amountToMove;
		if (moved < 0 || moved > maxIndex())
			return new RefErrorPtg();
		if (rowShift)
			ref.setRow(moved);
		else
			ref.setColumn(moved);
		// The token is changed in place, and returning it marks the change for adjustFormula.
		return ref;
	}

	private Ptg moveArea(AreaPtgBase area) {
		int first = rowShift ? area.getFirstRow() : area.getFirstColumn();
		int last = rowShift ? area.getLastRow() : area.getLastColumn();
		// Each end is tested on its own, so an area that crosses the block's edge stretches or
		// shrinks. With rows 5..7 moved by +3, area 2..6 becomes 2..9 and area 6..10 becomes
		// 9..10. Moved by +5, area 6..10 would become 11..10 and turns into #REF!.
		boolean moveFirst = inMovedRange(first);
		boolean moveLast = inMovedRange(last);
		if (!moveFirst && !moveLast)
			return null;
		if (moveFirst)
			first += amountToMove;
		if (moveLast)
			last += amountToMove;
		if (first < 0 || last > maxIndex() || first > last)
			return new AreaErrPtg();
		if (rowShift) {
			area.setFirstRow(first);
			area.setLastRow(last);
		} else {
			area.setFirstColumn(first);
			area.setLastColumn(last);
		}
		return area;
	}
}
