/*
 * Holds one spreadsheet row as an array of TaggedCells indexed by column, with null at empty
 * positions. Lookups outside the array return null, and setCell grows the array to fit. hasMapping
 * caches whether any cell carries map info. setCell and changes to cell mappings do not reset that
 * cache, so clearMappingCache must be called after either. The other checks scan the cells for
 * text, borders or map info.
 */
package net.obsavex.xbrl.excel.tagging;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;

import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

class CellRow
{
    TaggedCell[] cells;

    private Boolean mappingCache;

    CellRow(int columnCount)
    {
        cells = new TaggedCell[columnCount];
    }

    /**
     * Returns null for negative or past-end positions instead of throwing.
     */
    TaggedCell getCell(int columnPosition)
    {
        if(columnPosition < 0)
            return null;
        
        if (columnPosition < cells.length)
        {
            return cells[columnPosition];
        }

        return null;
    }

    /**
     * Negative positions are ignored.
     */
    void setCell(int columnPosition, TaggedCell cell)
    {
        if (columnPosition < 0)
        {
            return;
        }

        if (columnPosition < cells.length)
        {
            cells[columnPosition] = cell;
        }
        else if (columnPosition >= cells.length)
        {
            // Appends one null slot per pass until the index fits. For example, length 3 and
            // position 5 adds three slots, giving length 6, before the cell is stored.
            for (int i = cells.length; i < columnPosition + 1; ++i)
            {
                cells = (TaggedCell[])ArrayUtil.append(cells, (Object)null);
            }

            if (columnPosition < cells.length)
                cells[columnPosition] = cell;
            
            return;
        }
    }

    /**
     * Positions with no cell, or with null text, stay null.
     */
    String[] getTexts()
    {
        String[] values = new String[cells.length];
        for (int j = 0; j < cells.length; ++j)
        {
            TaggedCell cell = cells[j];
            if(cell != null)
                values[j] = cell.text;
        }
        return values;
    }

    /**
     * The row is unresolved when some cell has text and, in border mode, also has both side
     * borders. Without border mode, any cell with text counts. A row with no text is always
     * resolved.
     */
    boolean isResolved(boolean hasBorder)
    {
        for (TaggedCell item : cells)
        {
            if (item != null && item.text != null && (item.bothBorders || !hasBorder))
            { return false; }
        }

        return true;
    }

    boolean hasMapping()
    {
        if (mappingCache == null)
        {
            mappingCache = false;
            int count = cells.length;
            for (int j = 0; j < count; ++j)
            {
                if (cells[j] != null && cells[j].getMapInfo() != null)
                {
                    mappingCache = true;
                    break;
                }
            }
        }
        return mappingCache;
    }

    void clearMappingCache()
    {
        mappingCache = null;
    }
    
    /**
     * True when a cell of this row is already mapped to the given map info.
     */
    boolean containsMapInfo(IMapInfo mapInfo)
    {
        for (TaggedCell cell : cells)
        {
            if (cell != null && cell.getMapInfo() == mapInfo)
                return true;
        }
        return false;
    }

    /**
     * Scans mapped cells left to right and stops at the first decisive one. A MapItemType whose
     * parent is a SheetMapping gives true, even when it shares the given info's parent. A cell
     * with the same parent or the same info gives false. If neither occurs, the result is false.
     */
    boolean hasConflictingMapping(IMapInfo mapInfo)
    {
        //此行有映射关系,但是该映射关系不相同
        IMapInfo parent = mapInfo.getParent();
        
        int count = cells.length;
        for (int j = 0; j < count; ++j)
        {
            if (cells[j] != null && cells[j].getMapInfo() != null)
            {
                IMapInfo mi = cells[j].getMapInfo();
                IMapInfo cellParent = mi.getParent();
                if(cellParent instanceof SheetMapping)//大区域
                {
                    if (mi instanceof MapItemType)
                    { return true; }
                }
                if(cellParent ==  parent || mapInfo == mi)
                {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Every top cell must find a cell at its own column here with equal text, where null equals
     * null. An empty array matches; a null one does not.
     */
    boolean matchesCells(TaggedCell[] topCells)
    {
        if(topCells == null)
            return false;
        
        for (int j = 0; j < topCells.length; ++j)
        {
            TaggedCell tc = topCells[j];
            TaggedCell target = null;
            if (tc.col < cells.length)
            {
                target = cells[tc.col];
            }
            if (target != null)
            {
                if (!StringUtils.equals(tc.text, target.text))
                { return false; }
            }
            else
            { return false; }

        }
        return true;
    }

    boolean hasBothBorders()
    {
        if (cells != null)
        {
            for (TaggedCell cell : cells)
            {
                if (cell != null && cell.bothBorders)
                { return true; }
            }
            return false;
        }
        else
        { return false; }
    }
}
