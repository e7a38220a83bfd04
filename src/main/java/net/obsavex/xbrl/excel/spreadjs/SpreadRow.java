/*
 * Stores one sheet row as a map from column index to SpreadCell, sorted by column, and exposes it
 * through the POI Row interface. Cells are added through put, which setCell and createCell both
 * call, so each stored cell gets its column number and a link back to this row. Iteration and
 * getLastCellNum follow ascending column order. Row height is read from the owning sheet's row
 * property list by row number.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

public class SpreadRow extends TreeMap<Integer, SpreadCell> implements Row
{
	/**
	 * Stays -1 until the index constructor or setRowNum assigns it; getHeightInPoints uses it as
	 * an index into the sheet's row list.
	 */
	private int _rowNum = -1;
	int topBorder;
	int bottomBorder;
	/**
	 * Owning sheet; getHeightInPoints dereferences it, so it must be assigned before that call.
	 */
	SpreadSheet _sheet;
	
	private static final long serialVersionUID = 1L;

	public SpreadRow() {
		
	}
	
	public void setCell(int col, SpreadCell cell) {		
		this.put(col, cell);
	}
	

	@Override
	public SpreadCell getCell(int col) {
		return this.get(col);
	}
	
	public SpreadRow(int rowIndex) {
		_rowNum = rowIndex;
	}	

	@Override
	@JsonIgnore
	public int getRowNum() { return _rowNum; }
	public void setRowNum(int index) { _rowNum = index; }
	

    /**
     * A row with no cells is empty; otherwise the loop stops at the first cell whose value has
     * non-empty text.
     */
    @JsonIgnore
	boolean isEmptyRow() {
		boolean isEmpty = true;
		SpreadStyle cellStyle;
		for (SpreadCell cell : this.values()) {
			String value = cell.getValue() == null ? null : cell.getValue().toString();
			if (!StringUtils.isEmpty(value)) {
				isEmpty = false;
				break;
			}
			// a cell without a value still counts when its style carries formatting
			cellStyle = cell.getCellStyle();
			if (cellStyle != null && cellStyle.hasFormatting()) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	@Override
	public SpreadCell createCell(int col) {
		SpreadCell cell = new SpreadCell(this);
		this.put(col, cell);
		return cell;
	}
	

    @Override
    @JsonIgnore
    public SpreadSheet getSheet() {
    	return _sheet;
    }

	@Override
	public SpreadCell put(Integer key, SpreadCell value) {
		// A null key stores nothing and returns null; otherwise the cell is told its column and
		// row before it is stored, replacing any cell already at that column.
		if (key == null)
			return null;
		if (value != null) {
			value.setCellNum(key);
			value.row = this;
		}
		
		return super.put(key, value);
	}

	@Override
	public SpreadCell getCell(int i, MissingCellPolicy policy) {
		// An existing cell is returned whatever the policy; a missing one is created and stored
		// only under CREATE_NULL_AS_BLANK, and is null otherwise.
		SpreadCell cell = getCell(i);
		if (cell == null) {
			if (policy == MissingCellPolicy.CREATE_NULL_AS_BLANK)
				return createCell(i);
			else
				return null;
		}
		else
			return cell;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Cell> iterator() {
		return (Iterator) cellIterator();
	}
	
	@Override
	public Cell createCell(int column, int type) {
		// Turns the numeric type code into a CellType and delegates to the CellType overload.
		return createCell(column, CellType.forInt(type));
	}
	
	@Override
	public void removeCell(Cell cell) {
		
	}
	
	/**
	 * 获取首列索引。
	 * @return 首列索引。
	 */
	@Override
	public short getFirstCellNum() {
		return 0;
	}

	@Override
	public short getLastCellNum() {
		// Gives one past the highest stored column, e.g. cells at columns 2 and 5 give 6; a row
		// with no cells gives -1.
		return (short)(size() == 0 ? -1 : lastKey() + 1);
	}

	@Override
	public int getPhysicalNumberOfCells() {
		return 0;
	}

	public void setHeight(short height) {
		
	}

	public void setZeroHeight(boolean zHeight) {
		
	}
	
	public boolean getZeroHeight() {
		return false;
	}
	
	@Override
	public void setHeightInPoints(float height) {

	}

	@Override
	public short getHeight() {
		return 0;
	}

	@Override
	public float getHeightInPoints() {
		List<SpreadRowProperties> rows = _sheet.getRows();
		// Rows past the end of the sheet's list, or a null list, report 0; a listed row without a
		// size reports 20.
		if (rows != null && _rowNum < rows.size()) {
			return rows.get(_rowNum).getSize();
		}
		else
			return 0f;
	}

	public boolean isFormatted() {
		return false;
	}
	
	@Override
	public CellStyle getRowStyle() {
		return null;
	}

	public void setRowStyle(CellStyle style) {
		
	}

	@Override
	public Iterator<Cell> cellIterator() {
		return (Iterator)this.values().iterator();
	}

	public int getOutlineLevel() {
		return 0;
	}

	@Override
	public Cell createCell(int column, CellType type) {
		return null;
	}

}
