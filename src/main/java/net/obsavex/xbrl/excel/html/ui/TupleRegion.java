/*
 * Region for one tuple that can repeat, holding one entry per tuple instance: the tuple fact and
 * its descendant facts. selectEntry makes an entry current, resets the copy offset and swaps in
 * that entry's facts. expandRows adds rows for another copy, and cells outside the tuple's columns
 * span over the new rows.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.html.HtmlCell;
import net.obsavex.xbrl.excel.html.HtmlRow;

import system.qizx.api.QName;

/**
 * 某个元组/容器对应Excel中的某个区域。
 * 
 */
class TupleRegion extends SheetRegion
{
    static final TupleRegion[] EMPTY = new TupleRegion[0];

    QName qname;

    // 关联的事实数据。
    TupleEntry current;

    TupleRegion(SheetTable sheetTable)
    {
        super(sheetTable);
    }

    private List<TupleEntry> entries = new ArrayList<TupleEntry>();

    int getEntryCount()
    {
        return entries.size();
    }

    void selectEntry(int index)
    {
        // A null padding slot makes entry.facts throw NullPointerException, and an index past the
        // end throws IndexOutOfBoundsException.
        TupleEntry entry = entries.get(index);
        current = entry;
        // Offset goes back to the first copy, so cellAt addresses the original area for the new
        // entry.
        offset = 0;
        facts = entry.facts;
    }

    /**
     * Selects the entry that holds the given fact; nothing changes when no entry holds it.
     */
    void setCurrentFact(Fact fact)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            TupleEntry entry = entries.get(i);
            if (entry != null && entry.fact == fact)
            {
                selectEntry(i);
                return;
            }
        }
    }

    void addEntry(int idx, Fact fact, List<Fact> facts)
    {
        TupleEntry entry = new TupleEntry().populate(fact, facts);
        // Pads with null up to idx so entries may arrive out of order; a repeated idx replaces the
        // earlier entry.
        for (int i = entries.size(); i <= idx; i++)
        {
            entries.add(null);
        }
        entries.set(idx, entry);
        // Index 0 becomes current without touching offset or facts, unlike selectEntry.
        if (idx == 0)
            current = entry;
    }

    class TupleEntry
    {
        Fact fact;

        List<Fact> facts;

        TupleEntry populate(Fact f, List<Fact> decentFacts)
        {
            this.fact = f;
            this.facts = decentFacts;
            return this;
        }
    }

    /**
     * 在整行展开时扩展容器。
     */
    @Override
    HtmlRow expandRows(int bias)
    {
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
        for (int ri = 0; ri < getRowCount(); ri++)
        {
            HtmlRow r = table.getHtmlRow(getXlRange().getRowIndex() + ri);
            HtmlRow rclone = r.clone();
            // 重置单元格
            int cs = getXlRange().getColIndex();
            for (int ti = 0; ti < r.getColumnSize(); ti++)
            {
                // Columns outside cs to cs+colCount-1 keep a single cell whose row span grows, and
                // the clone gets the shared spanedCell placeholder there; for example, with cs 2
                // and colCount 3 in a 6-column row, columns 0, 1 and 5 are spanned.
                if (ti < cs || ti >= cs + getColCount())
                {
                    HtmlCell tc = r.getHtmlCell(ti);
                    if (tc != null)
                        tc.incRowSpan();
                    rclone.setHtmlCell(ti, HtmlCell.spanedCell);
                }
            }
            table.insertRow(getXlRange().getRowIndex() + bias * getRowCount() + ri, rclone);
            if (top == null)
                top = rclone;
        }
        return top;
    }
}
