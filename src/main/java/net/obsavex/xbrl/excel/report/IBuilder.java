/*
 * Declares what a report builder exposes to its helpers: the process context, the default scheme
 * and identifier, period dates and context ids, the instance being filled, its template, mapping,
 * storage and taxonomy set. It has getters only and no setters. The two getRange overloads resolve
 * a defined name against either a single sheet or a whole workbook, and getCellNames returns the
 * names attached to a cell.
 */
package net.obsavex.xbrl.excel.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.QName;

public interface IBuilder {

    ProcessContext getProcessContext();

    String getDefaultScheme();

    String getDefaultIdentifier();

    String getPeriodEndDate();

    ContextElementType getDefaultContextElement();

    String getPeriodStartDate();

    String getCurrentPeriodDurationContextId();

    String getCurrentPeriodInstantContextId();

    Range getRange(Sheet sheet, String definedName);

    Range getRange(Workbook book, String definedName);

    String[] getCellNames(Cell cell);

    XbrlInstance getXbrlInstance();

    XmtTemplate getActiveTemplate();

    /**
     * Facts are grouped by QName, and each key holds a list, so one name can carry several facts.
     */
    Map<QName, List<Fact>> getAllFacts();

    WorkbookMapping getMapping();

    XbrlStorage getStorage();

    Set<Fact> getInapplicableFacts();

    TaxonomySet getTaxonomySet();

    Object getParameterValue(String key);

    String getLabel(TaxonomySet taxonomySet, XbrlConcept concept);

}
