/*
 * HTML factory variant that makes the table pipeline build FactCell, FactRow and SheetTable
 * objects, and gives each new SheetTable the report, its taxonomy set and, when present, its
 * report setting.
 */
package net.obsavex.xbrl.excel.html.ui;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.html.HtmlFactory;
import net.obsavex.xbrl.excel.report.ExcelReport;

public class SheetMappingFactory extends HtmlFactory
{
    private ReportSetting reportSetting;
    private ExcelReport report;

    @Override
    public FactCell createCell()
    {
        return new FactCell();
    }

    @Override
    public FactRow createRow(int colCount)
    {
        return new FactRow(colCount);
    }

    @Override
    public SheetTable createTable(Range targetRange, String tn)
    {

        SheetTable tb = new SheetTable(this, targetRange, tn);

        tb.report = report;
        // Reads the taxonomy set from report, so setReport must be called with a report before
        // createTable.
        tb.taxonomySet = report.getTaxonomySet();

        // Recomputed on every createTable call; when it is null, setReportSetting is not called
        // and the table keeps whatever setting it had.
        reportSetting = report != null ? report.getReportSetting() : null;

        if (reportSetting != null)
        {
            tb.setReportSetting(reportSetting);
        }

        return tb;
    }

    public ExcelReport getReport()
    {
        return report;
    }

    public void setReport(ExcelReport report)
    {
        this.report = report;
    }
}
