/*
 * Describes a rectangular range of cells by its top-left row and column plus its row and column
 * counts. It derives inclusive first and last indices and a containment test from those four
 * stored fields, and only those four are written to JSON.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SpreadSpan {

    private int row; // 重叠范围的行坐标
    private int rowCount; // 重叠范围的行数
    private int col; // 重叠范围的列坐标
    private int colCount;// 重叠范围的列数

    public int getRow() {
        return row;
    }

    @JsonIgnore
    public int getFirstRow() {
        return row;
    }

    @JsonIgnore
    public int getFirstColumn() {
        return col;
    }

    @JsonIgnore
    public int getLastColumn() {
        // Inclusive end: col 2 with colCount 3 spans columns 2, 3 and 4, so this returns 4.
        return col + colCount - 1;
    }

    @JsonIgnore
    public int getLastRow() {
        return row + rowCount - 1;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    boolean isValid() {
        if (col > -1 && row > -1 && colCount > 0 && rowCount > 0)
            return true;
        else
            return false;
    }

    public boolean isInRange(int rowIndex, int columnIndex) {
        // Half-open bounds agree with the inclusive getters: row 5 with rowCount 2 covers rows 5
        // and 6 but not 7.
        if (rowIndex >= row && rowIndex < row + rowCount && columnIndex >= col && columnIndex < col + colCount)
            return true;
        else
            return false;
    }
}
