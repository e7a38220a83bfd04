/*
 * Describes a rectangular block of sheet cells by its top-left POI row and column index plus row
 * and column counts, keeping the Range it was built from. Instances come from create and can hold
 * nested child ranges, whose position relative to a parent is recorded by offset. The class also
 * supports containment checks and stepping to the block directly below via nextLine, which adds
 * any missing rows and cells to the sheet.
 */
package net.obsavex.xbrl.excel;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class XlRange implements IXLRange
{

    private int rowIndex;

    private int colIndex;

    private int rowCount;

    private int columnCount;

    private Range cellRange;

    /** 行偏移 */
    private int rowOffset;

    /** 列偏移 */
    private int colOffset;
    
    /**
     * Null until the first addChildTuple call, so getChildTuples can return null; hasChildTuple
     * covers both the null and the empty case.
     */
    private List<XlRange> childTuples;

    public List<XlRange> getChildTuples()
    {
        return this.childTuples;
    }
    
    public boolean hasChildTuple()
    {
        if( this.childTuples != null && this.childTuples.size() > 0 ) return true;
        return false;
    }
    
    public void addChildTuple(XlRange range)
    {
        if( this.childTuples == null ) childTuples = new ArrayList<XlRange>();
        this.childTuples.add(range);
    }

    @Override
    public int getRows()
    {
        return this.rowCount;
    }

    @Override
    public int getColumns()
    {
        return this.columnCount;
    }

    public int getRowIndex()
    {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }
    
    /**
     * Only the address's top-left cell is tested against the inclusive bounds. With this range at
     * rows 2-4 and columns 0-3, an address starting at row 4, column 3 counts as included even if
     * it extends past row 4.
     */
    public boolean includeAddress(CellRangeAddress address)
    {
        if( this.getRowIndex() <= address.getFirstRow() && address.getFirstRow()<=this.getLastRowIndex()
                && this.getColIndex() <= address.getFirstColumn() && address.getFirstColumn() <= this.getLastColIndex()
                )
        {
            return true;
        }
        return false;
    }
        
    /**
     * Inclusive last row: rowIndex 5 with 3 rows gives 7; getLastColIndex works the same way.
     */
    public int getLastRowIndex()
    {
        return this.getRowIndex() + this.getRows() - 1;
    }
    
    public int getLastColIndex()
    {
        return this.getColIndex() + this.getColumns() -1 ;
    }

    public void setColIndex(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public int getColIndex()
    {
        return colIndex;
    }

    public Range getCellRange()
    {
        return this.cellRange;
    }

    public int getRowOffset() {
        return this.rowOffset;
    }

    public int getColOffset() {
        return this.colOffset;
    }

    /**
     * Compares only position and size; the wrapped Range, the child tuples and the offsets are
     * ignored.
     */
    @Override
    public boolean equals(Object other)
    {

        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof XlRange)) return false;
        XlRange otherRange = (XlRange) other;

        if (this.rowIndex == otherRange.rowIndex && this.colIndex == otherRange.colIndex
                && this.rowCount == otherRange.rowCount && this.columnCount == otherRange.columnCount)
        {
            return true;
        }
        return false;
    }

    public static XlRange create(Range currRange)
    {
        XlRange range = new XlRange();
        range.cellRange = currRange;

        range.rowIndex = currRange.getRowIndex();
        range.colIndex = currRange.getColumnIndex();
        range.rowCount = currRange.getRowCount();
        range.columnCount = currRange.getColumnCount();

        return range;
    }

    /**
     * Stores this range's position relative to the parent without checking containment. A parent
     * at row 10, column 2 and this range at row 12, column 5 give offsets 2 and 3; a range above
     * or to the left of the parent gets negative offsets.
     */
    public void offset(XlRange parent)
    {
        this.rowOffset = this.rowIndex - parent.rowIndex;
        this.colOffset = this.colIndex - parent.colIndex;
    }

    /**
     * Compares exclusive end positions, so a range contains itself. In the row direction, rows 0-2
     * (rowCount 3) contain rows 1-2 because 0+3 >= 1+2.
     */
    public boolean contains(XlRange childRange)
    {
        if (this.rowIndex <= childRange.rowIndex && this.colIndex <= childRange.colIndex
                && this.rowIndex + this.rowCount >= childRange.rowIndex + childRange.rowCount
                && this.colIndex + this.columnCount >= childRange.colIndex + childRange.columnCount)
        {
            return true;
        }

        return false;
    }
    
    /**
     * Builds a range of the same width starting on the row just below this one, whose height is
     * the row count RangeUtils reports for the cell at that row's first column. For example,
     * rowIndex 3, rowCount 2, colIndex 1 and 3 columns start the new range at row 5; if that
     * cell's range has 2 rows, the result spans rows 5-6, columns 1-3.
     */
    public XlRange nextLine()
    {
        int lastRowIndex = this.rowIndex + this.rowCount ;
        Sheet sheet  = this.cellRange.getWorkSheet();
        Row row = sheet.getRow(lastRowIndex);
        if( row == null ) {
            // Missing rows and cells are created rather than skipped, so this call can add them to
            // the sheet.
            row = sheet.createRow(lastRowIndex);
        }
        Cell cell = row.getCell(this.colIndex);
        if( cell == null ) {
            cell = row.createCell(this.colIndex);
        }
        Range range = RangeUtils.create(cell);
        int count = range.getRowCount();
        Row lastRow = sheet.getRow( lastRowIndex + count -1 );
        if( lastRow == null ) {
            lastRow = sheet.createRow( lastRowIndex + count -1);
        }
        Cell lastCell = lastRow.getCell( this.colIndex +  this.columnCount - 1 );
        if( lastCell == null ) {
            lastCell = lastRow.createCell( this.colIndex +  this.columnCount - 1 );
        }
       
        Range newRange = RangeUtils.create(cell, lastCell);
        return XlRange.create( newRange);
    }
}
