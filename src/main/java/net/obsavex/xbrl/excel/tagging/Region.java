/*
 * Keeps a rectangular range of a matrix plus optional labels. Row and column bounds use -1 for
 * unset, and the getters then fall back. Start and end rows fall back to firstRow and lastRow, the
 * first column to 0, and the last column to the matrix's last column.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.HashSet;
import java.util.Set;

class Region
{
    private int firstRow;
    
    private int lastRow;
    
    private int rowStart = -1;
    
    private int rowEnd = -1;
    
    private int colStart = -1;
    
    private int colEnd = -1;
    
    private Set<String> labels;
    
    private IMatrix matrix;

    Region(IMatrix matrix)
    {
        this.matrix = matrix;
    }
    
    int getRowStart()
    {
        return rowStart == -1 ? getFirstRow() : rowStart;
    }

    /**
     * Passing -1 restores the fallback to firstRow.
     */
    void setRowStart(int rowStart)
    {
        this.rowStart = rowStart;
    }

    int getRowEnd()
    {
        return rowEnd == -1 ? getLastRow() : rowEnd;
    }
    
    void setRowEnd(int rowEnd)
    {
        this.rowEnd = rowEnd;
    }

    int getColStart()
    {
        return colStart == -1 ? 0 : colStart;
    }

    void setColStart(int colStart)
    {
        this.colStart = colStart;
    }
    
    /**
     * For example, both column bounds unset in a 6-column matrix give 5 - 0 + 1 = 6.
     */
    int getColCount()
    {
        return getColEnd() - getColStart() + 1;
    }
    
    int getColEnd()
    {
        return colEnd == -1 ? matrix.getColumnCount() - 1 : colEnd;
    }

    void setColEnd(int colEnd)
    {
        this.colEnd = colEnd;
    }
    
    /**
     * Null until the first addLabel. The set itself is returned, not a copy.
     */
    Set<String> getLabels()
    {
        return labels;
    }
    
    void addLabel(String name)
    {
        if(labels == null)
            labels = new HashSet<String>();
        
        labels.add(name);
    }
    
    int getFirstRow()
    {
        return firstRow;
    }

    void setFirstRow(int firstRow)
    {
        this.firstRow = firstRow;
    }

    int getLastRow()
    {
        return lastRow;
    }

    void setLastRow(int lastRow)
    {
        this.lastRow = lastRow;
    }
}
