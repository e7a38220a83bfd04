/*
 * Mutable int holder, starting at 0, that callers can share and update.
 */
package net.obsavex.xbrl.excel.tagging;

class Offset
{
    private int value;
    
    public int getValue()
    {
        return value;
    }

    public void setValue(int offset)
    {
        this.value = offset;
    }
}
