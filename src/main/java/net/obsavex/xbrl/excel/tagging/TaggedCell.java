/*
 * Holds one sheet cell's position, text, source string and POI cell, plus its tagging results: a
 * map info with its order, a MappedCell, a merge index and an indent. bindCell fills border and
 * style data from the POI cell. Equality, hashing and ordering use row and column only, so two
 * objects at one position are equal whatever their text.
 */
package net.obsavex.xbrl.excel.tagging;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

import system.lang.CLRString;

class TaggedCell extends BorderCell implements Comparable
{
    int row;
    
    int col;
    
    String text;
    
    String source;
    
    Cell cell;
    
    private MappedCell border;
    
    Object tag;
    
    private short indention;
    
    int mergeIndex;
    
    boolean bothBorders;
    
    private IMapInfo mapInfo;

    private int mapOrder;

    @Override
    public int hashCode()
    {
        return row * 31 + col;
    }
    
    /**
     * Answers true for any position.
     */
    boolean covers(int rowNum, int colNum) { return true;}

    /**
     * Binds the POI cell; initializes the border from it if not yet set.
     */
    void bindCell(Cell c)
    {
        // A null cell changes nothing. The border is computed from the POI cell only the first
        // time, while bothBorders is recomputed on every bind from the current border.
        if (c != null)
        {
            this.cell = c;
            
            if(!isBorderInitialized())
            {
                setBorder(MappedCell.computeBorderMask(c));
            }
            
            bothBorders = hasLeftBorder() && hasRightBorder();

            CellStyle cs1 = c.getCellStyle();
            if(cs1 != null)
                setIndention(cs1.getIndention());
        }
    }

    void setIndention(short i)
    {
        this.indention = i;
    }
    
    //相同单元格,视同一个单元格
    public boolean equals(Object other)
    {
        if (other == this)
        { return true; }
        if (other == null || hashCode() != other.hashCode())
        { return false; }
        if (other instanceof TaggedCell)
        {
            TaggedCell tc = (TaggedCell)other;
            return this.row == tc.row && this.col == tc.col;
        }
        return false;
    }
    
    public String toString()
    {
        return new StringBuilder(50).append(row).append(":").append(col).append(" = ").append(text).toString();
    }

    IMapInfo getMapInfo()
    {
        return mapInfo;
    }

    int getMapOrder()
    {
        return mapOrder;
    }

    /**
     * Unlike setMapping, this clears the order to 0 and leaves the MappedCell as it was.
     */
    void setMapInfo(IMapInfo mapInfo)
    {
        this.mapInfo = mapInfo;
        mapOrder = 0;
    }
    
    void setMapping(IMapInfo mapItem, int order, MappedCell border)
    {
        this.mapInfo = mapItem;
        mapOrder = order;
        
        this.border = border;
    }

    /**
     * This is the MappedCell set by setMapping or setBorder2, separate from the border set through
     * setBorder.
     */
    MappedCell getBorder2()
    {
        return border;
    }
    
    void setBorder2(MappedCell border)
    {
        this.border = border;
    }

    /**
     * Orders by row first, then by column. A null argument sorts first.
     */
    public int comparePosition(TaggedCell other)
    {
        if(other == null)
            return 1;
        
        int diff = row - other.row;
        if(diff == 0)
            return col - other.col;
        
        return diff;
    }

    short getIndention()
    {
        return this.indention;
    }

    /**
     * Trims the source string with CLRString.trimAll before handing it to StringHelper.
     */
    public Object getListFormat()
    {
        return StringHelper.getListFormat(CLRString.trimAll(source));
    }

    @Override
    public int compareTo(Object o)
    {
        return comparePosition((TaggedCell)o);
    }
}
