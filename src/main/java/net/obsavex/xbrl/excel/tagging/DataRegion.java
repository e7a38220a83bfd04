/*
 * Binds a Region to the SheetGrid it reads cells from and to the ExcelRegion it belongs to.
 * hasData maps its rows onto the tagger's row slots. containsIndex tests a row against the start
 * and end bounds.
 */
package net.obsavex.xbrl.excel.tagging;

class DataRegion extends Region
{
    private final ExcelRegion sheet;
    
    private final SheetGrid grid;

    SheetGrid getMatrix()
    {
        return grid;
    }
    
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("DATA [R").append(getRowStart());
        s.append("C").append(getColStart());
        s.append(", R").append(getRowEnd());
        s.append("C").append(getColEnd());
        s.append("]");

        s.append(" Row [").append(getFirstRow()).append("-").append(getLastRow()).append("]");

        return s.toString();
    }
    
    DataRegion(ExcelRegion sheet, SheetGrid matrix)
    {
        super(matrix);
        
        this.sheet = sheet;
        
        this.grid = matrix;
    }

    ExcelRegion getSheet()
    {
        return this.sheet;
    }

    /**
     * Row firstRow+k is looked up as the sheet's row start plus k; for example, start 10 with rows
     * 3 to 5 checks slots 10, 11 and 12. Returns true at the first slot with a named flag, and
     * false when there is no sheet.
     */
    boolean hasData(SheetTagger sheetTagging)
    {
        DataRegion area = this;
        if (sheet == null)
        {
            return false;
        }
        
        int startRow = sheet.getRowStart();
        int i = -1;
        for (int r = area.getFirstRow(); r <= area.getLastRow(); ++r)
        {
            ++i;
            MapInfoSlots uitem = sheetTagging.getRow(startRow + i);
            if (uitem != null && uitem.hasNamedFlag())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Both bounds fall back to the first and last row when unset.
     */
    public boolean containsIndex(final int row)
    {
        if(getRowStart() <= row && row <= getRowEnd())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    TaggedCell getCell(int rowNum, int colNum)
    {
        return grid.getCell(rowNum, colNum);
    }
}
