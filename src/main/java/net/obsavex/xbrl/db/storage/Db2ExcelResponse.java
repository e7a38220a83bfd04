package net.obsavex.xbrl.db.storage;

import system.io.FastByteArrayOutputStream;

public class Db2ExcelResponse
{
    boolean success;
    String message;
    /**
     * Holds the output workbook bytes. When a run fails before any workbook loaded, it stays null.
     */
    FastByteArrayOutputStream excelStream;

    public FastByteArrayOutputStream getExcelStream()
    {
        return excelStream;
    }

    public void setExcelStream(FastByteArrayOutputStream excelStream)
    {
        this.excelStream = excelStream;
    }

    public String getMessage()
    {
        return message;
    }

    void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * True when the template was filled; false with the message of the step that failed.
     */
    public boolean isSucc()
    {
        return success;
    }

    void setSuccess(boolean success)
    {
        this.success = success;
    }
}
