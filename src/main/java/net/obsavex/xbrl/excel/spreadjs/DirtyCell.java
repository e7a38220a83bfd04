/*
 * Holds a column index, a row index, an old value and a new value, all set through plain setters.
 * The values are typed as Object, so any type, or null, can be stored.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class DirtyCell {

    private int col;

    private int row;

    private Object oldValue;

    private Object newValue;

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
