/*
 * Describes a context by start and end dates or an instant, its period type, and dimension values
 * keyed by QName.
 */
package net.obsavex.xbrl.excel.report;

import java.util.Map;

import net.obsavex.xbrl.core.PeriodType;

import system.qizx.api.QName;

public interface IContextAbstract {
    public String getStartDate();

    public String getEndDate();

    public PeriodType getPeriodType();

    public String getInstant();

    public Map<QName, Object> getDimensions();

}
