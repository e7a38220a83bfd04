/*
 * Single-cell range that keeps its text in its own field instead of the wrapped cell. text()
 * returns null until set, setValue stores toString or "" for null, and the cell is never written.
 */
package net.obsavex.xbrl.excel.utils;

import org.apache.poi.ss.usermodel.Cell;

public class CellDummyRange extends SingleCellRange {

    public CellDummyRange(Cell cell) {
        super(cell);
    }

    private String text;
    @Override
    public String text() {
        return text;
    }

    @Override
    public void setText(String value) {
        text = value;
    }

    @Override
    public void setValue(Object value) {
        text = value != null ? value.toString() : "";
    }
}
