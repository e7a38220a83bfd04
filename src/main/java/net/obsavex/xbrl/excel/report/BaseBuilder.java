/*
 * Base for report builders that find cells by a workbook's defined names. loadNames reloads the
 * names whenever a different workbook is seen and drops the per-sheet cell index. getCellNames and
 * getHiddenNames build that index for a sheet on first request by expanding each name's reference
 * into cells. getRange turns a name into an AreaRange, and getParameterValue checks custom
 * parameters before the active template's period dates.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.template.XmtPeriodDate;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.QName;

public abstract class BaseBuilder implements IBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(BaseBuilder.class);

    /**
     * Workbook whose names are loaded; loadNames compares it by identity.
     */
    private Workbook workbook;
    private Map<String, Name> names = new HashMap<String, Name>();
    /**
     * Per sheet name, maps each cell to its covering defined name (String) or names (ArrayList);
     * null until first built and reset on workbook change.
     */
    private Map<String, Map<Cell, Object>> sheetCellNames;
    protected TaxonomySet _dts;
    /**
     * Exception classes already printed while loading names, so each class is printed once.
     */
    private HashSet<Class<?>> reportedErrors;
    /**
     * Custom values from setParameter; null values are removed, never stored.
     */
    private Map<String, Object> parameters;
    boolean dirty;

    @Override
    public Range getRange(Sheet sheet, String name) {
        // Names are resolved workbook-wide through the sheet's workbook.
        return getRange(sheet.getWorkbook(), name);
    }

    public Name getName(String name) {
        return names.get(name);
    }

    @Override
    public TaxonomySet getTaxonomySet() {
        // The base returns null, so getLabel falls back to the concept's schema set.
        return null;
    }

    /**
     * Takes the taxonomy from the argument, then getTaxonomySet, then the concept's schema. It
     * returns the first label whose language starts with 'zh' and whose role is empty or the
     * standard label role. Otherwise it returns the prefixed name, or an empty string for a null
     * concept.
     */
    @Override
    public String getLabel(TaxonomySet dts, XbrlConcept concept) {
        dts = dts != null ? dts : getTaxonomySet();
        if (dts == null && concept != null)
            dts = (TaxonomySet) concept.getSchema().getXmlSchemaSet();
        if (concept != null && dts != null) {
            for (Label lbl : (List<Label>) (List) concept.getLabels(dts)) {
                String lang = lbl.getLang();
                if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
                    String role = lbl.getRole();
                    if (StringUtils.isEmpty(role)
                            || "http://www.xbrl.org/2003/role/label".equals(role)) {
                        return lbl.getInnerText();
                    }
                }
            }
        }
        return concept != null ? concept.getPrefixedName() : "";
    }

    /**
     * Creates missing rows and cells on the sheet so each cell object exists as a map key. A
     * second name on a cell turns the entry into a list, and later names are appended.
     */
    private void fillCellNameMap(Name name, Sheet sheet, AreaReference aref,
                                 Map<Cell, Object> map) {
        for (CellReference cref : aref.getAllReferencedCells()) {
            Row row = sheet.getRow(cref.getRow());
            if (row == null) {
                row = sheet.createRow(cref.getRow());
            }
            Cell cell = row.getCell(cref.getCol());
            if (cell == null) {
                cell = row.createCell(cref.getCol());
            }
            Object old = map.get(cell);
            if (old == null) {
                map.put(cell, name.getNameName());
            } else {
                if (old instanceof String) { // 多于一个名称
                    ArrayList<String> list = new ArrayList<String>();
                    list.add((String) old);
                    list.add(name.getNameName());
                    map.put(cell, list);
                } else if (old instanceof ArrayList<?>) {
                    ((ArrayList<String>) old).add(name.getNameName());
                }
            }
        }
    }

    /**
     * The workbook field itself is set inside loadNames.
     */
    public void setWorkbook(Workbook wb) {
        loadNames(wb);
    }

    /**
     * Top-left cell of the named range, or null when the name is unknown or its reference fails to
     * parse.
     */
    public Cell getCell(String name) {
        Range range = getRange(workbook, name);
        return range != null ? range.getCell(0, 0) : null;
    }

    /**
     * Returns null from every method it overrides, including getTaxonomySet and getLabel.
     */
    static class NullBuilder extends BaseBuilder {
        @Override
        public ProcessContext getProcessContext() {
            return null;
        }

        @Override
        public String getDefaultScheme() {
            return null;
        }

        @Override
        public String getDefaultIdentifier() {
            return null;
        }

        @Override
        public String getPeriodEndDate() {
            return null;
        }

        @Override
        public ContextElementType getDefaultContextElement() {
            return null;
        }

        @Override
        public String getPeriodStartDate() {
            return null;
        }

        @Override
        public String getCurrentPeriodDurationContextId() {
            return null;
        }

        @Override
        public String getCurrentPeriodInstantContextId() {
            return null;
        }

        @Override
        public XbrlInstance getXbrlInstance() {
            return null;
        }

        @Override
        public XmtTemplate getActiveTemplate() {
            return null;
        }

        @Override
        public Map<QName, List<Fact>> getAllFacts() {
            return null;
        }

        @Override
        public WorkbookMapping getMapping() {
            return null;
        }

        @Override
        public XbrlStorage getStorage() {
            return null;
        }

        @Override
        public Set<Fact> getInapplicableFacts() {
            return null;
        }

        @Override
        public TaxonomySet getTaxonomySet() {
            return null;
        }

        @Override
        public String getLabel(TaxonomySet dts, XbrlConcept concept) {
            return null;
        }
    }

    /**
     * A fresh NullBuilder each call, for name and range lookups that need no report.
     */
    public static BaseBuilder getCellHelper() {
        return new NullBuilder();
    }

    // 获取指定单元格的语义映射名称
    @Override
    public String[] getCellNames(Cell cell) {
        if (cell == null) {
            return null;
        }

        Sheet sheet = cell.getSheet();
        String sheetName = sheet.getSheetName();

        // Reloading for another workbook clears the index, so one index never mixes cells from two
        // workbooks.
        loadNames(sheet.getWorkbook());

        if (this.sheetCellNames == null) {
            this.sheetCellNames = new HashMap<String, Map<Cell, Object>>();
        }
        Map<Cell, Object> map = this.sheetCellNames.get(sheet.getSheetName());
        // Built once per sheet from names that report this sheet; names whose sheet cannot be read
        // are skipped.
        if (map == null) {
            map = new HashMap<Cell, Object>();
            this.sheetCellNames.put(sheet.getSheetName(), map);
            for (Name name : names.values()) {
                AreaReference aref = null;
                String nameSheet;
                try {
                    nameSheet = name.getSheetName();
                } catch (Throwable e) {
                    continue;
                }
                if (!nameSheet.equals(sheetName)) {
                    continue;
                }
                String refer = name.getRefersToFormula();

                try {
                    if (refer != null) {
                        aref = new AreaReference(refer,
                                workbook.getSpreadsheetVersion());
                        fillCellNameMap(name, sheet, aref, map);
                    }
                } catch (IllegalArgumentException e) {
                    // A reference that fails to parse but counts as contiguous is skipped. A
                    // non-contiguous one, such as two areas joined by a comma, is split and each
                    // area mapped, and a split that still fails is ignored.
                    if (AreaReference.isContiguous(name.getRefersToFormula())) {
                        continue;
                    }
                    try {
                        AreaReference[] arefs = AreaReference
                                .generateContiguous(refer);
                        for (AreaReference r : arefs) {
                            fillCellNameMap(name, sheet, r, map);
                        }
                    } catch (IllegalArgumentException e3) {
                    }

                }
            }
        }
        Object o = map.get(cell);
        // Cells no name covers fall back to a String tag on a SpreadCell.
        if (o == null) { // SpreadCell 的 Tag 中保存名称
            if (cell instanceof SpreadCell) {
                SpreadCell scell = (SpreadCell) cell;
                if (scell.getTag() != null && scell.getTag() instanceof String) {
                    return new String[]{(String) scell.getTag()};
                }
            }
            return null;
        }
        if (o instanceof String) {
            return new String[]{(String) o};
        } else {
            // Any non-String entry is the list built by fillCellNameMap, returned in the order its
            // names were added.
            ArrayList<String> strings = (ArrayList<String>) o;
            return strings.toArray(new String[strings.size()]);
        }
    }

    // 取隐藏的名称
    public String getHiddenNames(Cell cell) {
        if (cell == null) {
            return null;
        }

        Sheet sheet = cell.getSheet();
        String sheetName = sheet.getSheetName();

        loadNames(sheet.getWorkbook());

        // Builds the same per-sheet index as getCellNames, so whichever runs first fills it for
        // both.
        if (this.sheetCellNames == null)
            this.sheetCellNames = new HashMap<String, Map<Cell, Object>>();
        Map<Cell, Object> map = this.sheetCellNames.get(sheet.getSheetName());
        if (map == null) {
            map = new HashMap<Cell, Object>();
            this.sheetCellNames.put(sheet.getSheetName(), map);
            for (Name name : names.values()) {
                AreaReference aref = null;
                String nameSheet;
                try {
                    nameSheet = name.getSheetName();
                } catch (Throwable e) {
                    continue;
                }
                if (!nameSheet.equals(sheetName)) {
                    continue;
                }
                String refer = name.getRefersToFormula();

                try {
                    if (refer != null) {
                        aref = new AreaReference(refer,
                                SpreadsheetVersion.EXCEL97);
                        fillCellNameMap(name, sheet, aref, map);
                    }
                } catch (IllegalArgumentException e) {
                    if (AreaReference.isContiguous(name.getRefersToFormula())) {
                        continue;
                    }
                    try {
                        AreaReference[] arefs = AreaReference
                                .generateContiguous(refer);
                        for (AreaReference r : arefs) {
                            fillCellNameMap(name, sheet, r, map);
                        }
                    } catch (IllegalArgumentException e3) {
                    }

                }
            }
        }
        Object o = map.get(cell);
        if (o == null) {
            return null;
        }

        // A single name counts only if it starts with '_'.
        if (o instanceof String) {
            String s = (String) o;
            if (s.startsWith("_")) {
                return s;
            }
            return null;
        }

        ArrayList<String> strings = (ArrayList<String>) o;
        // Among several names, one starting with '_GBC' wins over any other '_' name. For example,
        // ['_a', '_GBC1'] gives '_GBC1' and ['_a', 'b'] gives '_a'.
        for (String s : strings) {
            if (s.startsWith("_GBC")) {
                return s;
            }
        }

        for (String s : strings) {
            if (s.startsWith("_")) {
                return s;
            }
        }

        return null;
    }

    /**
     * Reloads only when a different workbook object arrives. The first load fills the existing
     * names map, later loads build a new one, and the sheet index is dropped either way. A name
     * that throws while read is skipped.
     */
    private void loadNames(Workbook wb) {
        if (this.workbook != wb) { // 重新载入
            Map<String, Name> ns = this.workbook == null ? this.names
                    : new HashMap<String, Name>();
            for (int i = 0, count = wb.getNumberOfNames(); i < count; i++) {
                try {
                    Name name = wb.getNameAt(i);
                    ns.put(name.getNameName(), name);
                } catch (Throwable ex) {
                    if (reportedErrors == null)
                        reportedErrors = new HashSet<Class<?>>();
                    if (!reportedErrors.contains(ex.getClass())) {
                        reportedErrors.add(ex.getClass());
                        ex.printStackTrace();
                    }
                }
            }
            this.workbook = wb;
            this.names = ns;
            this.sheetCellNames = null;
        }
    }

    @Override
    public Range getRange(final Workbook wb, final String name) {
        // Loading first means a new workbook switches the builder to it before lookup.
        loadNames(wb);
        Name n = names.get(name);
        if (n != null) {
            try {
                String refers = n.getRefersToFormula();
                AreaReference aref = new AreaReference(refers,
                        SpreadsheetVersion.EXCEL97);
                return new AreaRange(wb, aref);
            } catch (Throwable e) {
                // Any parse or range failure is logged and gives null rather than an exception.
                LOG.warn("Error Range: " + n.getRefersToFormula() + " name = " + name);
                LOG.warn(e.getMessage());
                return null;
            }
        }
        return null;
    }

    void setParameter(String name, Object value) {
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }
        if (value != null)
            parameters.put(name, value);
        else
            parameters.remove(name);
    }

    @Override
    public Object getParameterValue(String name) {
        // An empty name gives an empty string, not null. A custom parameter overrides the
        // template's period date of the same name, and a period date with an empty value gives
        // null.
        if (StringUtils.isEmpty(name)) {
            return "";
        }
        // 自定义参数值
        if (parameters != null) {
            Object val = parameters.get(name);
            if (val != null) {
                return val;
            }
        }
        // 内置参数
        XmtTemplate tp = getActiveTemplate();
        if (tp != null) {
            XmtPeriodDate pd = tp.getPeriodDate(name);
            if (pd != null && !StringUtils.isEmpty(pd.value))
                return pd.value;
        }

        return null;
    }

}
