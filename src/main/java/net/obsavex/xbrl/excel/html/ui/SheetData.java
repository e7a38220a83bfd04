/*
 * Plain holder for one sheet's extracted data: its name, cell values, cell groups, a map of
 * ordered group lists and the owning report, all set and read through accessors with no
 * cross-checks.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;

public class SheetData
{

    private String sheetName;

    private List<CellValue> cellValues = new ArrayList<CellValue>();

    private List<CellGroup> cellGroups = new ArrayList<CellGroup>();

    private Map<String, List<String>> orderedGroups = new HashMap<String, List<String>>();

    private ExcelReport report;

    public List<CellValue> getCellValues()
    {
        return cellValues;
    }

    public void setCellValues(List<CellValue> cellValues)
    {
        // Unlike setCellGroups, stores the given list itself, so later changes by the caller show
        // through.
        this.cellValues = cellValues;
    }

    public List<CellGroup> getCellGroups()
    {
        return cellGroups;
    }

    public void setCellGroups(Collection<CellGroup> collection)
    {
        // Copies elements into the existing list rather than keeping the argument, so a list
        // obtained earlier from getCellGroups sees the new contents; passing that same list clears
        // it before copying and leaves it empty, and null throws NullPointerException.
        this.cellGroups.clear();
        for (CellGroup cg : collection)
            this.cellGroups.add(cg);
    }

    public String getSheetName()
    {
        return sheetName;
    }

    public void setSheetName(String sheetName)
    {
        this.sheetName = sheetName;
    }

    public ExcelReport getReport()
    {
        return report;
    }

    public void setReport(ExcelReport report)
    {
        this.report = report;
    }

    public Map<String, List<String>> getOrderedGroups()
    {
        // Recreates an empty map if setOrderedGroups was given null, so this getter never returns
        // null.
        if (orderedGroups == null)
            orderedGroups = new HashMap<String, List<String>>();
        return orderedGroups;
    }

    public void setOrderedGroups(Map<String, List<String>> orderedGroups)
    {
        this.orderedGroups = orderedGroups;
    }

}
