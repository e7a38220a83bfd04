/*
 * Unchecked exception naming a sheet for which no mapping was found; its message is built when it
 * is read, not when the exception is thrown.
 */
package net.obsavex.xbrl.excel.html.ui;

public class SheetMappingNotFound extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private String sheetName;

    public SheetMappingNotFound(String sheetName)
    {
        super();
        this.sheetName = sheetName;
    }

    @Override
    public String getMessage()
    {
        // Delegates to toString, which reads getSheetName each time, so calling setSheetName after
        // construction changes the message.
        return this.toString();
    }

    @Override
    public String toString()
    {
        return "sheet mapping not found for sheet: " + getSheetName();
    }

    public String getSheetName()
    {
        return sheetName;
    }

    public void setSheetName(String sheetName)
    {
        this.sheetName = sheetName;
    }

}
