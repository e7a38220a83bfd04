/*
 * Mutable state for building a report: a start row and column that are -1 until set, a nesting
 * depth, a cell-to-mapping table and two current ranges.
 */
package net.obsavex.xbrl.excel.report;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.poi.ss.usermodel.Cell;

public class BuildContext {
    private int fromColIndex = -1;
    private int fromRowIndex = -1;
    private int depth;
    private Map<Cell, IMapInfo> mappings = new HashMap<Cell, IMapInfo>();
    private XlRange rangeContext;
    private XlRange activeContext;

    public IMapInfo getMapping(Cell cell) {
        // Unmapped or null cells give null.
        return (cell != null && mappings != null) ? mappings.get(cell) : null;
    }

    public void setMapping(Cell cell, IMapInfo mapping) {
        // A null cell or mapping is ignored, so an existing mapping is never replaced by null.
        if (cell != null && mapping != null) {
            mappings.put(cell, mapping);
        }
    }

    public int getDepth() {
        return depth;
    }

    public void incDepth() {
        // Depth has no bound; each incDepth needs a matching decDepth to return to the same level.
        depth++;
    }

    public void decDepth() {
        depth--;
    }

    public int getFromRowIndex() {
        return fromRowIndex;
    }

    public void setFromRowIndex(int fromRowIndex) {
        this.fromRowIndex = fromRowIndex;
    }

    public int getFromColIndex() {
        return fromColIndex;
    }

    public void setFromColIndex(int fromColIndex) {
        this.fromColIndex = fromColIndex;
    }

    public XlRange getActiveContext() {
        return activeContext;
    }

    public void setActiveContext(XlRange activeRow) {
        this.activeContext = activeRow;
    }

    public XlRange getRangeContext() {
        return rangeContext;
    }

    public void setRangeContext(XlRange rangeContext) {
        this.rangeContext = rangeContext;
    }
}
