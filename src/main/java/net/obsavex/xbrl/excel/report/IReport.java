/*
 * Gives access to a report's template and settings, plus a taxonomy set that callers can replace
 * through its setter.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.template.XmtTemplate;

public interface IReport {
    XmtTemplate getTemplate();

    ReportSetting getReportSetting();

    TaxonomySet getTaxonomySet();

    void setTaxonomySet(TaxonomySet value);

}
