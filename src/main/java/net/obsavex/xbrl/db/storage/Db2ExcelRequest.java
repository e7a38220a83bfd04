/*
 * Input to Db2Excel.process. It holds the template, given either as a byte stream or as a file
 * path in the system id, and the parameter map passed to every procedure call and query.
 */
package net.obsavex.xbrl.db.storage;

import java.util.Map;

import org.xml.sax.InputSource;

public class Db2ExcelRequest
{
    private InputSource excelInputSource;

    private Map<String, Object> parameters;

    public InputSource getExcelInputSource()
    {
        return excelInputSource;
    }

    public void setExcelInputSource(InputSource excelInputSource)
    {
        this.excelInputSource = excelInputSource;
    }

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters)
    {
        this.parameters = parameters;
    }
}
