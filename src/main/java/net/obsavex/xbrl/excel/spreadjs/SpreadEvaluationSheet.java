/*
 * Adapts a SpreadSheet to POI's EvaluationSheet so the formula engine can read its cells. getCell
 * builds a cache of wrapped cells on first use, and clearAllCachedResultValues discards it so the
 * next getCell rebuilds it from the current rows.
 */
package net.obsavex.xbrl.excel.spreadjs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.formula.EvaluationCell;
import org.apache.poi.ss.formula.EvaluationSheet;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class SpreadEvaluationSheet implements EvaluationSheet {
	private final SpreadSheet sheet;
	private Map<CellKey, EvaluationCell> cellCache;

	public SpreadEvaluationSheet(SpreadSheet sheet) {
		this.sheet = sheet;
	}

	public SpreadSheet getSheet() {
		return sheet;
	}

	public void clearAllCachedResultValues() {
		this.cellCache = null;
	}

	public EvaluationCell getCell(int rowIndex, int columnIndex) {
		if (this.cellCache == null) {
			// The first call wraps every cell the row and cell iterators yield, and each must be a
			// SpreadCell or the cast fails. The initial capacity is three times the last row
			// number.
			this.cellCache = new HashMap<CellKey, EvaluationCell>(
					sheet.getLastRowNum() * 3);
			for (Iterator<Row> rowIterator = sheet.iterator(); rowIterator.hasNext();) {
				Row rowObj = rowIterator.next();
				int rowNum = rowObj.getRowNum();
				for (Iterator<Cell> cellIterator = rowObj.iterator(); cellIterator.hasNext();) {
					Cell cellObj = cellIterator.next();
					CellKey key = new CellKey(rowNum, cellObj.getColumnIndex());
					SpreadEvaluationCell cell = new SpreadEvaluationCell(
							(SpreadCell) cellObj, this);
					cellCache.put(key, cell);
				}
			}
		}

		CellKey key = new CellKey(rowIndex, columnIndex);
		EvaluationCell cell = cellCache.get(key);
		if (cell != null) {
			return cell;
		}

		// Cells absent from the cache are looked up directly and then cached, and a missing row or
		// cell yields null.
		SpreadRow row = sheet.getRow(rowIndex);
		if (row == null) {
			return null;
		}
		SpreadCell c = row.getCell(columnIndex);
		if (c == null)
			return null;
		cell = new SpreadEvaluationCell(c, this);
		cellCache.put(key, cell);
		return cell;
	}

	private static class CellKey {
		private final int row;
		private final int column;
		private int hashCache = -1;

		protected CellKey(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public int hashCode() {
			if (hashCache == -1) {
				// Example: row 2, column 3 gives 631 * 37 + 3 = 23350. The value -1 marks the hash
				// as not yet computed.
				hashCache = (629 + row) * 37 + column;
			}
			return hashCache;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CellKey)) {
				return false;
			}
			final CellKey other = (CellKey) obj;
			if (this.row != other.row || this.column != other.column) {
				return false;
			}
			return true;
		}
	}
}
