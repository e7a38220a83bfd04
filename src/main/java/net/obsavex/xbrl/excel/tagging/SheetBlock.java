/*
 * Grows a bounding box over POI area references from one sheet. Each update pulls the minimum row
 * and column down from the area's first cell and pushes the maximum row and column up from its
 * last cell. Minimums start at -1, meaning none seen yet. Maximums start at 0, so they never
 * report below 0.
 */
package net.obsavex.xbrl.excel.tagging;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

public class SheetBlock
{
    int minCol = -1;
    
    int lastCol;
    
    int minRow = -1;
    
    int maxRow;
    
    /**
     * Read from the sheet once, at construction.
     */
    final int lastRowNum;
    
    /**
     * Zero unless set by the two-argument constructor.
     */
    int columnLimit;
    
    final Sheet sheet;
    
    public SheetBlock(Sheet sheet, int lastColumn)
    {
        lastRowNum = sheet.getLastRowNum();
        
        this.sheet = sheet;
        
        columnLimit = lastColumn;
    }
    
    public SheetBlock(Sheet sheet)
    {
        lastRowNum = sheet.getLastRowNum();
        
        this.sheet = sheet;
    }
    
    /**
     * For example, A1:C3 followed by B5:D6 leaves rows 0 to 5 and columns 0 to 3.
     */
    public void update(AreaReference area)
    {
        CellReference first = null;
        CellReference last = area.getLastCell();
        if (last != null)
        {
            if (last.getCol() > lastCol)
            {
                lastCol = last.getCol();
            }
            
            if (last.getRow() > maxRow)
            {
                maxRow = last.getRow();
            }
        }
        
        first = area.getFirstCell();
        if (first != null)
        {
            if (minRow == -1 || first.getRow() < minRow)
            {
                minRow = first.getRow();
            }
            
            if (minCol == -1 || first.getCol() < minCol)
            {
                minCol = first.getCol();
            }
        }
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder().append("[(").append(minRow).append(", ").append(minCol).append("), (").append(maxRow)
            .append(",").append(lastCol).append(")]").toString();
    }
}
