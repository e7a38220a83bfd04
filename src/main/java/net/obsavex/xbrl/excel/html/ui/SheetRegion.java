/*
 * Region of a SheetTable, either a block or a row, tied to a Range and to its XlRange position in
 * the table. cellAt maps region-relative coordinates to table cells, shifted by offset copies of
 * the region, downward or to the right as canExpandDown decides. expandRows inserts cloned rows
 * for an extra copy. syncAnchorPosition and findRowByFact move the stored XlRange row once
 * inserted rows have shifted it. Regions nest, and each child TupleRegion links back through
 * parent.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.util.List;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.html.HtmlCell;
import net.obsavex.xbrl.excel.html.HtmlRow;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import system.xmlmind.util.ArrayUtil;

/**
 * 表示一个区域，可以是 Range,也可以是 Row。
 * 
 */
class SheetRegion
{
    final SheetTable table;

    SheetRegion parent;

    private TupleRegion[] children;

    // 作用区域
    private Range range;

    // 原始区域。
    private XlRange xlRange;

    private int rowCount, colCount;

    // 关联的元组实例
    MapTuple mapTuple;

    // 关联的映射信息
    WorkbookMapping mapping;

    // 事实数据
    List<Fact> facts;

    // 区域中的事实项目数据。
    XlRangeContext context;

    HtmlCell anchorCell;

    // 当前位置
    int offset;

    private boolean expanded;

    SheetRegion(SheetTable table)
    {
        this.table = table;
    }

    void addChild(TupleRegion child)
    {
        // Null children are ignored; otherwise the child's parent is set and it is appended in
        // order, with no duplicate check.
        if (child == null)
            return;
        child.parent = this;
        if (children == null)
        {
            children = new TupleRegion[] { child };
        }
        else
        {
            children = ArrayUtil.append(children, child, TupleRegion.class);
        }
    }

    TupleRegion findChild(IMapInfo mtuple)
    {
        if (this.children == null || mtuple == null)
            return null;
        // Matches mapTuple by reference and returns the first child holding that exact object.
        for (TupleRegion c : children)
        {
            if (c.mapTuple == mtuple)
                return c;
        }
        return null;
    }

    TupleRegion[] getChildren()
    {
        // Returns the shared EMPTY array instead of null, so callers can loop without a check.
        return children == null ? TupleRegion.EMPTY : children;
    }

    void bind(Range targetRange, XlRange rr)
    {
        // Must run before cellAt, expandRows and the position lookups, which all read xlRange and
        // the counts; the anchor is taken with whatever offset is current at bind time.
        this.range = targetRange;
        rowCount = range.getRowCount();
        colCount = range.getColumnCount();
        this.xlRange = rr;
        anchorCell = cellAt(0, 0);
    }

    XlRange getXlRange()
    {
        return xlRange;
    }

    private HtmlCell getOrCreateCell(int rowIdx, int colIdx)
    {
        // A missing cell is created through the table's factory and stored, so the result is never
        // null; the row itself must already exist.
        HtmlCell tc = table.getHtmlRow(rowIdx).getHtmlCell(colIdx);
        if (tc == null)
        {
            tc = table.getHtmlFactory().createCell();
            table.getHtmlRow(rowIdx).setHtmlCell(colIdx, tc);
        }
        return tc;
    }

    boolean canExpandDown()
    {
        // False only for a column of two or more rows that is at most one cell wide: a 3x1 region
        // repeats to the right, while 1x5 and 2x2 regions repeat downward.
        return rowCount > 1 ? (colCount > 1 ? true : false) : true;
    }

    HtmlCell cellAt(int ri, int ci)
    {
        // Example: an XlRange at row 4, column 2 with a 2x2 region and offset 3 gives row 4+ri+6;
        // a 3x1 region at column 2 with offset 2 gives column 2+ci+2.
        int ss = xlRange.getRowIndex() + ri, cs = xlRange.getColIndex() + ci;
        if (!canExpandDown())
        {
            cs = cs + offset * colCount;
        }
        else
        {
            ss += offset * (rowCount);
        }
        return getOrCreateCell(ss, cs);
    }

    void syncAnchorPosition()
    {
        if (anchorCell == null)
            return;
        // Searches from the stored row downward and compares cells by reference; if the anchor is
        // not found, the stored position stays unchanged.
        for (int ri = xlRange.getRowIndex(); ri < table.getRows().length; ri++)
        {
            HtmlRow r = table.getRows()[ri];
            for (int ci = 0; ci < r.size(); ci++)
            {
                if (r.getHtmlCell(ci) == anchorCell)
                {
                    xlRange.setRowIndex(ri);
                    xlRange.setColIndex(ci);
                    return;
                }
            }
        }
    }

    HtmlRow findRowByFact(Fact f)
    {
        if (anchorCell == null)
            return null;
        for (int ri = xlRange.getRowIndex(); ri < table.getRows().length; ri++)
        {
            // Reads row ri and stores ri, so the stored row index is the matched row.
            HtmlRow r = table.getRows()[ri];
            // Only a FactRow whose fact is the same object matches; the stored column index is
            // left as it is.
            if (r instanceof FactRow)
            {
                FactRow fr = (FactRow) r;
                if (fr.fact == f)
                {
                    xlRange.setRowIndex(ri);
                    return fr;
                }
            }
        }
        return null;
    }

    boolean getExpanded()
    {
        return expanded;
    }

    void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    int getRowCount()
    {
        return rowCount;
    }

    int getColCount()
    {
        return colCount;
    }

    /**
     * 在整行展开时扩展容器。
     */
    HtmlRow expandRows(int bias)
    {
        // Bias counts copies of the region, and 0 means the original, so nothing is inserted and
        // null is returned.
        if (bias == 0)
            return null;
        if (bias < 0)
        {
            throw new IllegalArgumentException(new StringBuilder().append("TupleIndex: ").append(bias).toString());
        }

        if (!canExpandDown())
        {
            throw new RuntimeException("not support expand right.");
        }

        HtmlRow top = null;
        for (int ri = 0; ri < rowCount; ri++)
        {
            HtmlRow r = table.getHtmlRow(xlRange.getRowIndex() + ri);
            HtmlRow rclone = r.clone();
            // Copies go at rowIndex + bias*rowCount + ri, so a 2-row region at row 5 with bias 1
            // inserts at rows 7 and 8; because bias is at least 1, no insert lands above the
            // source rows and later reads of them are not shifted.
            table.insertRow(xlRange.getRowIndex() + bias * rowCount + ri, rclone);
            if (top == null)
                top = rclone;
        }
        // Returns the first inserted row, the top of the new copy.
        return top;
    }
}
