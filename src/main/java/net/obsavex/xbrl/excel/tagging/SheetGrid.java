/*
 * Stores a sheet's rows as CellRow entries by row index, with null for absent rows, alongside the
 * POI sheet they came from. Cell and row lookups return null past the end. Merged regions are read
 * from the sheet on first use and cached. A cell's mergeIndex selects one of them to give its
 * column span.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

class SheetGrid implements IMatrix
{
    CellRow[] rows;

    String name;

    private int columnCount;
    
    final Sheet sheet;
    
    private List<CellRangeAddress> mergedRegions;
    
    public String toString()
    {
        return new StringBuilder().append(name).append(" R").append(rows.length).append(" C").append(columnCount)
            .toString();
    }

    SheetGrid(int rowCount, int columnCount, Sheet sheet)
    {
        this.columnCount = columnCount;
        this.rows = new CellRow[rowCount];
        this.sheet = sheet;
    }

    /**
     * Walks upward from the row just above rowNum to row 0, skipping missing and resolved rows,
     * and returns the nearest row left. Returns null if none is found.
     */
    CellRow findPreviousRow(int rowNum, boolean border)
    {
        for (int i = rowNum - 1; i > -1; --i)
        {
            CellRow row = rows[i];
            if (row != null && !row.isResolved(border))
            {
                return row;
            }
        }

        return null;
    }

    TaggedCell getCell(int rowNum, int colNum)
    {
        if (rowNum < rows.length)
        {
            CellRow row = rows[rowNum];
            if (row != null && colNum < row.cells.length)
            {
                return row.cells[colNum];
            }
        }

        return null;
    }
    
    CellRow getRow(int rowNum)
    {
        CellRow row = null;
        if (rowNum < rows.length)
        {
            row = rows[rowNum];
        }
        return row;
        
    }
    
    public int getColumnCount()
    {
        return columnCount;
    }

    /**
     * mergeIndex 0 means not merged. Otherwise it is one-based into the merged-region list, so
     * index 3 reads region 2, and a region covering columns 1 to 4 spans 4. An unknown index gives
     * 1.
     */
    public int getColumnSpan(TaggedCell cell)
    {
        if(cell == null)
        {
            return 1;
        }
        if(cell.mergeIndex == 0)
        {
            return 1;
        }
        
        CellRangeAddress region = getMergedRegion(cell.mergeIndex - 1);
        return region != null?region.getLastColumn() - region.getFirstColumn() + 1:1;
    }
    
    /**
     * Once the list is cached, later merges on the sheet are not seen.
     */
    public List<CellRangeAddress> getMergedRegions()
    {
        if(mergedRegions == null)
            mergedRegions = sheet.getMergedRegions();
        
        return mergedRegions;
    }

    int getMergedRegionCount()
    {
        return getMergedRegions().size();
    }
    
    public CellRangeAddress getMergedRegion(int index)
    {
        if(index > -1 && index < getMergedRegions().size())
        {
            return getMergedRegions().get(index);
        }
        else
        {
            return null;
        }
    }
}
