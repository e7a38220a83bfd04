/*
 * Copies defined names from an Excel template workbook onto a data workbook whose layout may
 * differ, by finding where each template-named cell landed in the data sheets. doAddTemplateNames
 * either copies the template names that start with _GBC straight across, or pairs each visible
 * mapped template sheet with one or more data sheets and tags every pair. For a relocated pair, a
 * template grid of labels and mapping items and a raw grid of data-sheet texts are built. Data
 * cells are then scored from matching left and upward headers, and each winner becomes a
 * sheet-scoped name. The grids, loop list and span resolver are per-pair instance fields, so one
 * pair is processed at a time.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportDataAlias;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.MapAxisTuple;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapLoop;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.TupleType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.ExcelUtils;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.StrUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.xmlmind.util.ArrayUtil;

public class SmartTaggingStatements {

    private static final Logger log = LoggerFactory.getLogger(SmartTaggingStatements.class);
    /**
     * When true, doAddTemplateNames copies the template's _GBC names unchanged instead of locating
     * cells; it starts false and has no setter in this class.
     */
    private boolean namesOnly;

    private Workbook dataWorkbook;
    private Workbook templateWorkbook;
    private WorkbookMapping workbookMapping;
    private XmtTemplate template;
    private ReportSetting reportSetting;
    /**
     * Template defined names keyed by their name text, filled by loadDefinedNames. Later loads
     * merge into the same map, so when two sheets define the same name, the one read last is kept.
     * findSheetMapping, resolveRange, findName and getCellNames all read it, so it must be loaded
     * before any sheet is tagged.
     */
    private Map<String, Name> definedNames;
    /**
     * Per template sheet name, maps each template cell to the defined names covering it: a single
     * String for one name, or an ArrayList of Strings once a second name covers the same cell.
     * getCellNames builds each sheet's entry lazily, on its first call for that sheet.
     */
    private Map<String, Map<Cell, Object>> cellNameCache;

    /**
     * Normalises header texts on both the template and the data side, so labels from the two
     * workbooks can be compared. Its replacements come from the report setting's alias labels,
     * which are set at the start of processAllSheets.
     */
    private FinancialNameTable converter = new FinancialNameTable();

    /**
     * Three-state switch. Null means shouldRelocate decides from the mapping's item types, and
     * tagSheet sets it back to null before deciding each sheet.
     */
    private Boolean relocate = true;
    /**
     * When true, every mapped sheet goes through the relocating path; when false or null,
     * shouldRelocate decides.
     */
    private Boolean defaultRelocate;
    /**
     * Template-side matrix for the pair being processed: one MapInfoSlots per template row,
     * holding MappedCell labels, mapping items, data matches (spans) and chosen candidates
     * (slots). It is built in buildCellGrid and set to null when processSheetPair ends, so every
     * method reading it must run inside that call.
     */
    private SheetMatrix grid;
    /**
     * Data-side grid for the same pair, holding a TaggedCell for each non-empty data cell.
     * Candidate rows and columns index into it, and a TaggedCell's map info records that an item
     * has claimed that data cell.
     */
    private SheetGrid rawGrid;

    private AliasLookup aliasLookup = new AliasLookup();
    private boolean hasLoops;
    /**
     * Loop items gathered by collectMapInfos for the current sheet, and passed to
     * sheetMapping.getMapTuples. resolveTupleColumns returns at once while this is null.
     */
    private List<MapLoop> loops;
    private CommentRules commentRules = new CommentRules();
    /**
     * Block finder over the current grid and rawGrid, created on first need by fillCell or
     * collectTupleCells. It is set back to null before each template sheet and each data sheet, so
     * it never works over grids from an earlier pair.
     */
    private SheetTagger spanResolver;
    /**
     * Shared buffer for building area references; every user clears it with setLength(0) before
     * appending.
     */
    private StringBuilder builder = new StringBuilder();

    public ReportSetting getReportSetting() {
        return reportSetting;
    }

    public void setReportSetting(ReportSetting reportSetting) {
        this.reportSetting = reportSetting;
    }

    /**
     * Merges every workbook-level defined name into definedNames, keyed by its name text. If
     * reading any name throws, the loop ends there and the names read so far are kept; the map is
     * still stored.
     */
    private void loadDefinedNames(Workbook wb) {
        Map<String, Name> map;
        map = definedNames == null ? new HashMap<String, Name>() : definedNames;
        int cnt = wb.getNumberOfNames();
        try {
            for (int i = 0; i < cnt; i++) {
                Name name = wb.getNameAt(i);
                map.put(name.getNameName(), name);
            }
        } catch (Throwable e) {
            // stops at the first unreadable name
        }
        definedNames = map;
    }

    // ===================================================================================

    /**
     * Copies the template's _GBC names into the data workbook in names-only mode, otherwise
     * tags the data workbook against the template.
     *
     * @param dataBook  out
     * @param tplBook   in
     * @param template  in
     * @param wbMapping in
     */
    public void doAddTemplateNames(Workbook dataBook, Workbook tplBook, XmtTemplate template,
            WorkbookMapping wbMapping) {
        // Nothing is done unless both workbooks are given; the template and mapping are not
        // checked here.
        if (dataBook == null || tplBook == null) {
            return;
        }
        // Names-only path. Each template name starting with _GBC is recreated on the data sheet of
        // the same name, with the same formula text, so it points at the same cell addresses it
        // had in the template.
        if (namesOnly) {
            int cnt = tplBook.getNumberOfNames();
            // Caches each sheet name's data-sheet index, including -1 for a missing sheet, so each
            // name is looked up in the data workbook once.
            Map<String, Integer> sheets = new HashMap<String, Integer>();
            for (int i = 0; i < cnt; i++) {
                Name tn = tplBook.getNameAt(i);
                if (tn.getNameName().startsWith("_GBC")) {
                    String name = tn.getSheetName();
                    Integer sheetIdx = sheets.get(name);
                    if (sheetIdx == null) {
                        sheetIdx = dataBook.getSheetIndex(name);
                        sheets.put(name, sheetIdx);
                    }
                    // getSheetIndex gives -1 when the data workbook has no sheet of that name;
                    // such names are not copied.
                    if (sheetIdx == null || sheetIdx == -1) {
                        continue;
                    }
                    Name n = dataBook.createName();
                    n.setSheetIndex(sheetIdx);
                    n.setNameName(tn.getNameName());
                    n.setRefersToFormula(tn.getRefersToFormula());
                }
            }
        } else {
            // Kept in fields because processAllSheets and everything it calls read these instead
            // of taking parameters.
            dataWorkbook = dataBook;
            templateWorkbook = tplBook;
            this.template = template;
            workbookMapping = wbMapping;
            processAllSheets();
        }
    }

    /**
     * Tags the data workbook for every visible mapped template sheet. definedNames must be loaded
     * first, because findSheetMapping, getCellNames and resolveRange read it.
     */
    private void processAllSheets() {
        loadDefinedNames(templateWorkbook);
        if (reportSetting != null) {
            // Alias labels from the report setting feed the header normaliser, so both grids and
            // all later label comparisons use the same replacements.
            Map<String, String> nameLabels = reportSetting.getAliasLabels();
            converter.setReplacements(nameLabels);
        }

        int cdx, clen;

        //finds and processes all sheets which have SheetMapping definitions.
        clen = templateWorkbook.getNumberOfSheets();
        for (cdx = 0; cdx < clen; cdx++) {
            spanResolver = null;
            Sheet model = templateWorkbook.getSheetAt(cdx);
            // Hidden and very hidden template sheets are never tagged.
            if (templateWorkbook.isSheetHidden(cdx) || templateWorkbook.isSheetVeryHidden(cdx)) {
                continue;
            }
            String sheetName = model.getSheetName();
            if (log.isDebugEnabled()) {
                log.debug("进度..." + cdx + "/" + clen + " " + sheetName);
            }
            // The mapping is looked up by sheet name and then through the sheet's defined names;
            // sheets with neither are skipped.
            SheetMapping sheetMapping = findSheetMapping(sheetName);
            if (sheetMapping == null) {
                continue;
            }

            // One template sheet may match several data sheets. The position j in that list is
            // passed down and becomes the "_j" suffix on names written to every data sheet after
            // the first.
            List<Sheet> listSheets = findSheets(dataWorkbook, sheetMapping, sheetName);
            if (listSheets != null && listSheets.size() > 0) {
                for (int j = 0; j < listSheets.size(); j++) {
                    // Reset for each data sheet, because the resolver is built over one pair's
                    // grids.
                    spanResolver = null;
                    tagSheet(listSheets.get(j), model, sheetMapping, j);
                }
            } else {
                // Single-sheet instance workbook.
                int modelSheets = clen;
                // Fallback when no data sheet matched by name. Only a one-sheet template against a
                // one-sheet data workbook is paired, by position: template sheet A and a lone data
                // sheet B are tagged together, while a two-sheet template gets no fallback.
                int targetSheets = dataWorkbook.getNumberOfSheets();
                if (modelSheets != 1 || targetSheets != modelSheets) {
                    continue;
                }
                spanResolver = null;
                tagSheet(dataWorkbook.getSheetAt(0), model, sheetMapping, 0);
            }
        }
    }

    /**
     * Collects the data sheets for a template sheet. The same-named sheet comes first; for three
     * fixed template sheet names, a fixed alternative data-sheet name is tried instead. When the
     * mapping has a prefix or suffix, every visible data sheet whose name starts with the prefix
     * and ends with the suffix is added. The direct match stays at index 0, so it is the one that
     * gets unsuffixed names.
     */
    private List<Sheet> findSheets(Workbook workbook, SheetMapping sheetMapping, String sheetName) {
        List<Sheet> listSheets = new ArrayList<Sheet>();
        Sheet sheet = workbook.getSheet(sheetName);
        if (sheet == null) {
            if ("合并所有者权益变动表".equals(sheetName)) {
                sheet = dataWorkbook.getSheet("合并股东权益变动表");
            } else if ("母公司所有者权益变动表".equals(sheetName)) {
                sheet = dataWorkbook.getSheet("母公司股东权益变动表");
            } else if ("所有者权益变动表".equals(sheetName)) {
                sheet = dataWorkbook.getSheet("股东权益变动表");
            }
        }
        if (sheet != null) {
            listSheets.add(sheet);
        }
        String prefix = sheetMapping.getPrefix() == null ? "" : sheetMapping.getPrefix();
        String suffix = sheetMapping.getSuffix() == null ? "" : sheetMapping.getSuffix();
        // With neither a prefix nor a suffix, only the direct match is returned, so the list holds
        // zero or one sheet.
        if (StringUtils.isEmpty(prefix) && StringUtils.isEmpty(suffix)) {
            return listSheets;
        }
        int esheets = workbook.getNumberOfSheets();
        for (int j = 0; j < esheets; j++) {
            sheet = workbook.getSheetAt(j);
            if (workbook.isSheetHidden(j) || workbook.isSheetVeryHidden(j)) {
                continue;
            }
            String name = sheet.getSheetName();
            // An empty prefix matches every name, so prefix "" with suffix "Q" selects every
            // visible sheet ending in Q. The contains check stops the direct match from being
            // added twice.
            if (name.startsWith(prefix) && name.endsWith(suffix)) {
                if (sheet != null && !listSheets.contains(sheet)) {
                    listSheets.add(sheet);
                }
            }
        }
        return listSheets;
    }

    public Boolean isRelocate() {
        return relocate;
    }

    public void setRelocate(Boolean value) {
        this.relocate = value;
    }

    public void setDefaultRelocate(Boolean value) {
        this.defaultRelocate = value;
    }

    /**
     * When relocate is null, a sheet needs relocation if any of its top-level items is a Tuple or
     * a Loop; with no items, or none of those types, it does not. A non-null relocate value is
     * returned as it is.
     */
    private boolean shouldRelocate(SheetMapping sheetMapping) {
        Boolean value = isRelocate();
        if (value == null) {
            List<IMapInfo> mapItems = sheetMapping.getMapItems();
            if (mapItems != null) {
                for (IMapInfo mi : mapItems) {
                    if (mi.getMapType() == MapType.Tuple || mi.getMapType() == MapType.Loop) {
                        return true;
                    }
                }
            }
            return false;
        }
        return value;
    }

    /**
     * Looks the mapping up by sheet name first. Failing that, any template name whose formula
     * starts with the sheet name followed by "!" and is known to some SheetMapping makes that
     * mapping the answer. The labelled continue goes on to the next name, so when several names
     * hit, the mapping found last wins.
     */
    private SheetMapping findSheetMapping(String sheetName) {
        SheetMapping r = workbookMapping.getSheetMapping(sheetName);
        if (r == null) {
            String prefix = sheetName + "!";
            names: for (Name nx : definedNames.values()) {
                if (nx.getRefersToFormula().startsWith(prefix)) {
                    for (SheetMapping sheetMapping : workbookMapping.getSheetMappings()) {
                        IMapInfo mi = sheetMapping.getMapInfo(nx.getNameName());
                        if (mi != null) {
                            r = sheetMapping;
                            continue names;
                        }
                    }
                }
            }
        }
        return r;
    }

    // ===================================================================================

    private void tagSheet(Sheet sheet, Sheet model, SheetMapping sheetMapping, int r) {
        // Chooses between relocating names by content (processSheetPair) and copying the
        // template's _GBC names with only the sheet name swapped. r, the data sheet's position
        // among the matches, is passed on to suffix the names written.
        String sheetName = model.getSheetName();
        if (workbookMapping == null) {
            return;
        }

        if (sheetMapping == null || sheetMapping.getMapItems() == null || sheetMapping.getMapItems().size() == 0) {
            return;
        }

        // Cleared before the decision below, so shouldRelocate always inspects the mapping's items
        // here.
        this.relocate = null; // first tag as relocate sheet, but may be reset
        // defaultRelocate true forces the relocating path; otherwise the Tuple and Loop check
        // decides.
        if (defaultRelocate != null ? (defaultRelocate || shouldRelocate(sheetMapping)) : shouldRelocate(sheetMapping)) {
            processSheetPair(sheet, model, sheetMapping, r);
        } else {
            // 处理无需重定位的工作表标签，
            // 这些标签引用单元格地址，在样板和签收实例分别是唯一的。

            String target = sheet.getSheetName();
            // Non-relocated path. These names point at the same addresses in the template and in
            // the data sheet.
            int itargetSheetIndex = dataWorkbook.getSheetIndex(sheet);

            // Every sheet-scoped _GBC name of this template sheet whose formula does not end in
            // #REF! is recreated on the data sheet. Each occurrence of the template sheet name in
            // the formula is replaced with the data sheet name, so Sheet1!$B$3 becomes Data!$B$3
            // for a data sheet named Data.
            int clen = templateWorkbook.getNumberOfNames();
            for (int idx = 0; idx < clen; idx++) {
                Name n = templateWorkbook.getNameAt(idx);
                // A failure on one name is logged and the remaining names are still copied.
                try {
                    if (!n.getRefersToFormula().endsWith("#REF!") && sheetName.equals(n.getSheetName())
                            && n.getNameName().startsWith("_GBC")) {
                        Name copy = dataWorkbook.createName();
                        copy.setSheetIndex(itargetSheetIndex);
                        copy.setNameName(n.getNameName());
                        copy.setRefersToFormula(n.getRefersToFormula().replace(sheetName, target));
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Turns a template name into its area in the template workbook. Unknown names and names whose
     * formula ends in #REF! give null. Parsing uses the EXCEL97 limits and can throw on formulas
     * it cannot read, which is why callers wrap this in try blocks.
     */
    private Range resolveRange(String name) {
        Name modelName = definedNames.get(name);
        if (modelName != null) {
            String ref = modelName.getRefersToFormula();
            if (ref.endsWith("#REF!")) {
                return null; // ignore internal error name
            }
            AreaReference area = new AreaReference(ref, SpreadsheetVersion.EXCEL97);
            return new AreaRange(templateWorkbook, area);
        }
        return null;
    }

    private Name findName(String name) {
        return definedNames.get(name);
    }

    /**
     * Builds the template matrix: one MapInfoSlots per row up to the last row number, each as wide
     * as the widest row. A MappedCell is created wherever a cell is covered by a name the mapping
     * knows or has non-empty cleaned text. Merged regions are spread over their cells at the end.
     */
    private void buildCellGrid(Sheet sheet, SheetMapping sheetMapping) {
        int r = sheet.getLastRowNum();
        // Starts at 1 so a sheet without cells still gets one-column rows. getLastCellNum is
        // already one past the last index, so it serves directly as a width.
        short maxColumn = 1;
        for (int idx = 0; idx <= r; idx++) {
            Row row = sheet.getRow(idx);
            if (row != null) {
                short n = row.getLastCellNum();
                if (n > maxColumn) {
                    maxColumn = n;
                }
            }
        }
        grid = new SheetMatrix(r + 1, maxColumn, sheet, sheetMapping);
        // Automatic tagging is switched off when any template comment mentions bitable; such
        // sheets are tagged by CommentRules.
        grid.setAutoTagging(!commentRules.hasBitableComment(sheet));

        for (int idx = 0; idx <= r; idx++) {
            MapInfoSlots row = new MapInfoSlots(maxColumn);
            grid.rows[idx] = row;
            Row r2 = sheet.getRow(idx);
            if (r2 == null) {
                continue;
            }
            short maxCell = r2.getLastCellNum();
            // getFirstCellNum is -1 for a row object that holds no cells.
            short firstCell = r2.getFirstCellNum(); // Skips empty rows!
            if (firstCell == -1) {
                continue;
            }
            for (int c = firstCell; c < maxCell; c++) {
                Cell cell = r2.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                if (cell == null) {
                    continue;
                }
                String value = RangeUtils.getText(cell);
                value = cleanCellText(value);
                if (value != null) {
                    value = value.trim();
                    // Formula cells never supply a label: their text is emptied, so they take part
                    // only through the names that cover them.
                    if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                        value = "";
                    }
                }

                MappedCell mappedCell = null;
                // Every covering name that the sheet mapping knows is attached to one MappedCell,
                // so a cell may carry several items. Names unknown to the mapping are ignored, and
                // a cell covered only by those is kept just for its text.
                String[] names = getCellNames(cell);
                if (names != null && names.length != 0) {
                    for (String t : names) {
                        IMapInfo info = sheetMapping.getMapInfo(t);
                        if (info == null) {
                            continue;
                        }
                        if (mappedCell == null) {
                            mappedCell = new MappedCell();
                            mappedCell.addMapInfo(info);
                            mappedCell.applyCell(cell, grid);
                        } else {
                            mappedCell.addMapInfo(info);
                        }
                    }
                }

                boolean empty = StringUtils.isEmpty(value);
                // Cells with neither a mapped name nor text stay null in the row.
                if (mappedCell == null && empty) {
                    continue;
                }

                if (mappedCell == null) {
                    mappedCell = new MappedCell();
                    mappedCell.applyCell(cell, grid);
                }
                mappedCell.row = idx;
                mappedCell.column = c;
                // fallbackLabel keeps the trimmed text for display paths, while label is the
                // normalised form used for matching; label is null for cells with a mapping but no
                // text.
                mappedCell.fallbackLabel = value;
                mappedCell.label = empty ? null : converter.normalizeHeader(value);

                row.cells[c] = mappedCell;
            }
        }
        // merged range, add to all continued cells.
        applyMergedRegions(sheet, grid);
    }

    /**
     * Blanks out three fixed placeholder prompts. For strings of six or more characters it removes
     * every occurrence of one of two fixed parenthesised markers, checking the first marker before
     * the second, so only one kind is removed. Null or empty input gives an empty string, so
     * callers always get non-null text.
     */
    private static String cleanCellText(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }

        if ("（空）".equals(str)) {
            return "";
        }
        if ("空".equals(str)) {
            return "";
        }
        if ("单击此处输入文字。".equals(str)) {
            return "";
        }
        String s1 = "（如有）";
        if (str.length() >= 6) {
            if (str.contains(s1)) {
                str = StringUtils.replace(str, s1, "");
            } else if (str.contains("（选填）")) {
                str = StringUtils.replace(str, "（选填）", "");
            }
        }
        return str;
    }

    /**
     * Spreads each merged region's top-left MappedCell over the region. Covered cells get its
     * label, its side-border flag and a region id of the region index plus one, so 0 means not
     * merged. For example, the third region gives id 3 to all of its cells. Regions whose top-left
     * has no MappedCell are skipped.
     */
    private void applyMergedRegions(Sheet sheet, SheetMatrix grid) {
        int mc = sheet.getNumMergedRegions();
        for (int idx = 0; idx < mc; idx++) {
            // 归并单元格引用归并区域的唯一编号
            int id = idx + 1;
            CellRangeAddress region = sheet.getMergedRegion(idx);
            MappedCell primaryCell;
            try {
                // Regions starting below the built rows are ignored; the catch also skips regions
                // whose first column lies outside the row array.
                if (region.getFirstRow() >= grid.rows.length) {
                    continue;
                }
                MapInfoSlots row2 = grid.rows[region.getFirstRow()];
                primaryCell = row2.cells[region.getFirstColumn()];
                if (primaryCell == null) {
                    continue;
                }
            } catch (Throwable e) {
                continue;
            }

            Cell begin = sheet.getRow(region.getFirstRow()).getCell(region.getFirstColumn());
            Cell end = sheet.getRow(region.getLastRow()).getCell(region.getLastColumn());
            // The left edge is read from the region's first cell, and the right, top and bottom
            // edges from its last cell.
            boolean first = ExcelUtils.hasBorder(begin, ExcelUtils.xlEdgeLeft);
            boolean last = ExcelUtils.hasBorder(end, ExcelUtils.xlEdgeRight);
            boolean top = ExcelUtils.hasBorder(end, ExcelUtils.xlEdgeTop);
            boolean bottom = ExcelUtils.hasBorder(end, ExcelUtils.xlEdgeBottom);

            // sideBorder marks regions enclosed on both the left and the right. fillCell uses it
            // to match inside data blocks, and a block-limited search considers only bordered left
            // headers.
            primaryCell.sideBorder = (first && last) ? true : false;
            primaryCell.setLeftBorder(first);
            primaryCell.setTopBorder(top);
            primaryCell.setRightBorder(last);
            primaryCell.setBottomBorder(bottom);

            for (int j = region.getFirstRow(); j <= region.getLastRow(); j++) {
                MapInfoSlots row2 = grid.rows[j];
                for (int k = region.getFirstColumn(); k <= region.getLastColumn(); k++) {
                    MappedCell cell = k < row2.cells.length ? row2.cells[k] : null;
                    if (cell == primaryCell) {
                        cell.rangeIndex = id;
                    } else if (cell == null) {
                        cell = new MappedCell();
                        cell.row = j;
                        cell.column = k;
                        cell.label = primaryCell.label;
                        cell.sideBorder = primaryCell.sideBorder;
                        cell.rangeIndex = id;
                        if (k < row2.cells.length) {
                            row2.cells[k] = cell;
                        } else {
                            row2.cells = ArrayUtil.append(row2.cells, cell);
                        }
                    } else {
                        cell.label = primaryCell.label;
                        cell.sideBorder = primaryCell.sideBorder;
                        cell.rangeIndex = id;
                    }
                }
            }
        }
    }

    /**
     * Builds the data-side grid with the same shape rules as buildCellGrid, but without mappings.
     * Each non-empty cleaned cell becomes a TaggedCell holding its row, column, trimmed source
     * text and normalised text. Unlike the template side, formula cells keep their displayed text
     * here.
     */
    private void buildRawGrid(Sheet sheet) {
        int r = sheet.getLastRowNum();
        short maxColumn = 1;
        for (int idx = 0; idx <= r; idx++) {
            Row row = sheet.getRow(idx);
            if (row != null) {
                short n = row.getLastCellNum();
                if (n > maxColumn) {
                    maxColumn = n;
                }
            }
        }

        rawGrid = new SheetGrid(r + 1, maxColumn, sheet);
        for (int idx = 0; idx <= r; idx++) {
            CellRow row = new CellRow(maxColumn);
            rawGrid.rows[idx] = row;
            Row r2 = sheet.getRow(idx);
            if (r2 == null) {
                continue;
            }
            short maxCell = r2.getLastCellNum();
            short firstCell = r2.getFirstCellNum(); // Skips empty rows!
            if (firstCell == -1) {
                continue;
            }
            for (int c = firstCell; c < maxCell; c++) {
                Cell cell = r2.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                if (cell == null) {
                    continue;
                }
                String value = RangeUtils.getText(cell);
                value = cleanCellText(value);
                if (value != null) {
                    value = value.trim();
                }
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                TaggedCell tCell = new TaggedCell();
                tCell.row = idx;
                tCell.col = c;
                tCell.source = value;
                tCell.text = converter.normalizeHeader(value);
                row.cells[c] = tCell;
            }
        }
        applyRawMergedRegions(sheet, rawGrid);
    }

    /**
     * Copies each merged region's top-left text into every covered cell, so matching sees a merged
     * header across its whole span. A region starting past the grid, or on a missing row, ends the
     * loop for all later regions, while an empty top-left skips just that region.
     */
    private void applyRawMergedRegions(Sheet sheet, SheetGrid grid) {
        int mc = sheet.getNumMergedRegions();
        for (int idx = 0; idx < mc; idx++) {
            CellRangeAddress region = sheet.getMergedRegion(idx);
            if (grid.rows.length <= region.getFirstRow()) {
                return;
            }
            CellRow row2 = grid.rows[region.getFirstRow()];
            if (row2 == null) {
                return;
            }
            TaggedCell primaryCell = row2.cells[region.getFirstColumn()];
            if (primaryCell == null) {
                continue;
            }
            for (int j = region.getFirstRow(); j <= region.getLastRow(); j++) {
                // Region rows past the grid are skipped, and the rest of the region is still
                // filled.
                if (j >= grid.rows.length) {
                    continue;
                }
                CellRow to2 = grid.rows[j];
                for (int k = region.getFirstColumn(); k <= region.getLastColumn(); k++) {
                    TaggedCell cell = to2.cells[k];
                    if (cell == primaryCell) {
                        continue;
                    } else if (cell == null) {
                        cell = new TaggedCell();
                        cell.row = j;
                        cell.col = k;
                        cell.text = primaryCell.text;
                        to2.cells[k] = cell;
                    } else {
                        cell.text = primaryCell.text;
                    }
                }
            }
        }
    }

    /**
     * Keeps the mapping's items whose template name exists and lies on this template sheet. Loop
     * items also go into the loops field; every other kept item is passed to
     * sheetMapping.getMapTuples together with that list. Items whose lookups throw are dropped
     * silently.
     */
    private List<IMapInfo> collectMapInfos(SheetMapping sheetMapping, String sheetName) {
        List<IMapInfo> mapInfos = new ArrayList<>();
        List<IMapInfo> maps = sheetMapping.getMapItems();
        for (IMapInfo info : maps) {
            Name nx = findName(info.getName());
            if (nx == null) {
                continue;
            }

            try {
                // 判断是否是当前工作表
                if (!StringUtils.equals(nx.getSheetName(), sheetName)) {
                    continue;
                }

                if (info instanceof MapLoop) {
                    loops.add((MapLoop) info);
                } else {
                    sheetMapping.getMapTuples(info, loops);
                }
                mapInfos.add(info);
            } catch (Throwable ex) {
                // skip names that can not be resolved
            }
        }
        return mapInfos;
    }

    /**
     * Relocating tagger for one template sheet and data sheet. The order matters: both grids are
     * built and linked by grid.load before any fill method reads spans. Scalar items are matched
     * by fillCell, then loops and tuples by fillTuple, then placeholder runs, and a last pass
     * writes the names. idx suffixes the names on every matched data sheet after the first.
     */
    private void processSheetPair(Sheet sheet, Sheet model, SheetMapping sheetMapping, int idx) {
        int itargetSheetIndex = dataWorkbook.getSheetIndex(sheet);
        // Template sheets whose name contains a fixed substring get header matching switched on in
        // the matrix.
        boolean isAxisSheet = model.getSheetName().contains("权益变动表");
        buildCellGrid(model, sheetMapping);
        buildRawGrid(sheet);
        grid.setHeaderMatch(isAxisSheet);
        grid.load(rawGrid);
        loops = new ArrayList<>();
        List<IMapInfo> mapInfos = collectMapInfos(sheetMapping, model.getSheetName());

        // A template with a bitable comment is tagged entirely by CommentRules, which writes its
        // own names. The usual passes are skipped and the grids released.
        if (commentRules.detectBitable(model, sheet, mapInfos)) {
            // bitable 注释的工作表已按注释规则标注
            grid = null;
            rawGrid = null;
            return;
        }
        hasLoops = loops.size() > 0;
        // First pass, scalar items only; structural types are left to the loop pass and the naming
        // pass.
        for (IMapInfo mi : mapInfos) {
            Range tr;
            try {
                tr = resolveRange(mi.getName());
                if (tr == null) {
                    continue;
                }
            } catch (Throwable e) {
                // 目前只处理模板中定义了范围的标签
                System.err.println(e.getMessage());
                continue;
            }
            switch (mi.getMapType()) {
            case Tuple:
            case Loop:
            case AxisTuple:
                continue;
            default:
                fillCell(sheet, model, tr, mi, sheetMapping);

                // 考虑单元格存在多个标签的情况
                if (mi instanceof MapItemType) {
                    MapItemType mit = (MapItemType) mi;
                    // Multiple items get a second attempt through fillCellSimple, which leaves the
                    // cell alone if fillCell already found exactly one slot.
                    if (mit.getMapType() == MapType.Multiple)
                        fillCellSimple(sheet, model, tr, mi, sheetMapping);
                }
            }
        }

        // 处理循环与组合标签
        if (loops != null && loops.size() > 0) {
            Range tr;
            // Loops, and the tuples getMapTuples added to the same list, are matched against the
            // data sheet's rows.
            for (MapLoop loop : loops) {
                try {
                    tr = resolveRange(loop.getName());
                    if (tr == null) {
                        continue;
                    }
                } catch (Throwable e) {
                    // 目前只处理模板中定义了范围的标签
                    System.err.println(e.getMessage());
                    continue;
                }
                fillTuple(sheet, model, tr, loop, sheetMapping);
            }
        }

        // Runs after every matching pass and before any name is written.
        grid.placeholder();

        // 再次遍历, 写出命名范围
        for (IMapInfo mi : mapInfos) {
            Range tr;
            try {
                tr = resolveRange(mi.getName());
                if (tr == null) {
                    continue;
                }
            } catch (Throwable e) {
                // 目前只处理模板中定义了范围的标签
                System.err.println(e.getMessage());
                continue;
            }

            // Naming pass. Structural items write their children's names and their own spanning
            // range through fillTupleRange, starting with firstIndex -1 so the key is read from
            // the template row. Scalar items are named only when matching left exactly one slot,
            // so ambiguous or unmatched cells get no name.
            switch (mi.getMapType()) {
            case Tuple:
                MapTuple mt = (MapTuple) mi;
                if (mt.getTupleType() == TupleType.NestedLevel1) {
                    fillTupleRange(sheet, model, tr, mi, sheetMapping, -1, idx);
                } else {
                    fillTupleRange(sheet, model, tr, mi, sheetMapping, -1, idx);
                }
                break;
            case AxisTuple:
            case Loop:
                fillTupleRange(sheet, model, tr, mi, sheetMapping, -1, idx);
                break;
            default:
                // Bounds checks guard against template names whose cell lies outside the built
                // grid.
                if (tr.getRowIndex() < grid.rows.length) {
                    MapInfoSlots row = grid.rows[tr.getRowIndex()];
                    if (tr.getColumnIndex() < row.cells.length) {
                        MappedCell mappedCell = row.cells[tr.getColumnIndex()];
                        if (mappedCell == null) {
                            log.info("Should not occur, cell not found!");
                            continue;
                        }
                        Candidate[] slots = mappedCell.slots;
                        if (slots == null || slots.length != 1) {
                            continue;
                        }
                        Name n = findName(mi.getName());
                        writeNameRef(n, slots[0], itargetSheetIndex, tr, model.getSheetName(), sheet.getSheetName(), idx);
                    }
                }
            }
        }
        // Released so the next pair cannot read stale cells.
        grid = null;
        rawGrid = null;
    }

    /**
     * Returns the template names covering a cell, or null when there are none. On the first call
     * for a sheet, every defined name scoped to that sheet is expanded cell by cell into that
     * sheet's cache; later calls are plain lookups. Each call returns a new array.
     */
    public String[] getCellNames(Cell sourceCell) {
        if (sourceCell == null) {
            return null;
        }
        Sheet sheet = sourceCell.getSheet();
        String sheetName = sheet.getSheetName();

        // cache per sheet
        if (cellNameCache == null) {
            cellNameCache = new HashMap<String, Map<Cell, Object>>();
        }
        Map<Cell, Object> nameCache = cellNameCache.get(sheet.getSheetName());
        if (nameCache == null) {
            nameCache = new HashMap<Cell, Object>();
            cellNameCache.put(sheet.getSheetName(), nameCache);

            for (Name nx : definedNames.values()) {
                String nsheet;
                // Names whose sheet cannot be read are skipped.
                try {
                    nsheet = nx.getSheetName();
                } catch (Throwable e) {
                    continue;
                }
                if (!nsheet.equals(sheetName)) {
                    continue;
                }
                String ref = nx.getRefersToFormula();
                try {
                    AreaReference area = new AreaReference(ref, SpreadsheetVersion.EXCEL97);
                    indexNameCells(nx, sheet, area, nameCache);
                } catch (IllegalArgumentException e) {
                    if (!AreaReference.isContiguous(nx.getRefersToFormula())) {
                        try {
                            AreaReference[] areas = AreaReference.generateContiguous(ref);
                            for (AreaReference area2 : areas) {
                                indexNameCells(nx, sheet, area2, nameCache);
                            }
                        } catch (IllegalArgumentException e2) {
                            // ignore unsupported references
                        }
                    }
                }
            }
        }

        // The cached value is a String for one name, or an ArrayList once indexNameCells has met a
        // second name.
        Object name = nameCache.get(sourceCell);
        if (name == null) {
            return null;
        } else if (name instanceof String) {
            return new String[] { (String) name };
        } else {
            ArrayList<String> temp = (ArrayList<String>) name;
            String[] r = new String[temp.size()];
            return temp.toArray(r);
        }
    }

    /**
     * Adds nx to the cache entry of every cell in area. Missing rows and cells are created on the
     * template sheet, so every address has a Cell to use as the key. The first name is stored as a
     * String, and a second turns the entry into a list, so names A then B on C3 give [A, B].
     */
    private void indexNameCells(Name nx, Sheet sheet, AreaReference area, Map<Cell, Object> nameCache) {
        for (CellReference cr : area.getAllReferencedCells()) {
            Row rr = sheet.getRow(cr.getRow());
            if (rr == null) {
                rr = sheet.createRow(cr.getRow());
            }
            Cell cc = rr.getCell(cr.getCol());
            if (cc == null) {
                cc = rr.createCell(cr.getCol());
            }
            Object temp = nameCache.get(cc);
            if (temp == null) {
                nameCache.put(cc, nx.getNameName());
            } else {
                if (temp instanceof String) {
                    ArrayList<String> names = new ArrayList<String>();
                    names.add((String) temp);
                    names.add(nx.getNameName());
                    nameCache.put(cc, names);
                } else if (temp instanceof ArrayList) {
                    ((ArrayList<String>) temp).add(nx.getNameName());
                }
            }
        }
    }

    /**
     * Entry point for matching one scalar item. A template cell enclosed by left and right borders
     * is matched separately inside each data block the span resolver finds for it. Other cells,
     * and bordered cells with no blocks, are matched against the whole data sheet. Each
     * fillCellWithSpan call clears the cell's slots first, so with several blocks the last block's
     * call decides the result.
     */
    private void fillCell(Sheet sheet, Sheet model, Range tr, IMapInfo mi,
            SheetMapping sheetMapping) {
        MapInfoSlots row = tr.getRowIndex() < grid.rows.length ? grid.rows[tr.getRowIndex()] : null;
        if (row == null) {
            log.info("Should not occur, template sheet row missing.");
            return;
        }
        // mc is null when the template cell had neither text nor a mapped name; the cell is then
        // matched without blocks.
        MappedCell mc = row.cells[tr.getColumnIndex()];
        boolean hasBorder = mc != null ? mc.sideBorder : false;
        if (hasBorder) {
            // PERF: seek a subset to search, for the axis mappings, all cells
            // within a blocks.
            if (spanResolver == null) {
                spanResolver = new SheetTagger(grid, rawGrid);
            }
            DataRegion[] blocks = spanResolver.findGroup(mc).getBlocks();

            if (blocks != null && blocks.length != 0) {
                for (DataRegion block : blocks) {
                    fillCellWithSpan(sheet, model, tr, mi, sheetMapping, block);
                }
            } else {
                fillCellWithSpan(sheet, model, tr, mi, sheetMapping, null);
            }
        } else {
            fillCellWithSpan(sheet, model, tr, mi, sheetMapping, null);
        }
    }

    /**
     * Normalised data text at a row and column, or null when the position is outside rawGrid or
     * holds no TaggedCell.
     */
    private String getRawText(int row, int column) {
        if (row <= -1 || row >= rawGrid.rows.length) {
            return null;
        }
        CellRow ro = rawGrid.rows[row];
        if (ro == null) {
            return null;
        }
        if (column <= -1 || column >= ro.cells.length) {
            return null;
        }
        TaggedCell src = ro.cells[column];
        return src != null ? src.text : null;
    }

    /**
     * Finds the data cell for one template item. Candidates are keyed by data position: left
     * headers on the same template row propose the cell at their data match shifted by the same
     * column distance, and headers above in the same column propose the cell at the same row
     * distance. Each proposal also spreads into the rest of that data row or column. The highest
     * totalScore survives text and regex filters, ties are narrowed, and a unique winner is
     * claimed by setting its TaggedCell's map info.
     */
    private void fillCellWithSpan(Sheet sheet, Sheet model, Range tr, IMapInfo mi,
            SheetMapping sheetMapping, DataRegion primaryBlock) {

        Candidate column = new Candidate(-1, -1);
        MapInfoSlots row1 = grid.rows[tr.getRowIndex()];
        if (row1 == null) {
            log.info("Shoul2d not occur, template sheet row missing. ");
            return;
        }
        MapItemType mapTO = mi instanceof MapItemType ? (MapItemType) mi : null;

        boolean possibleTextBlock = false;
        boolean spanTrimed = false;

        MappedCell mc = row1.cells[tr.getColumnIndex()];
        if (mc == null) {
            return;
        }
        // Cleared first, so any early return leaves the item unmatched rather than keeping an
        // earlier block's result.
        mc.slots = null;

        // dirty means the item carries a regex that each candidate's data text must satisfy.
        boolean dirty = mi.isRegexMatch();
        // With a block, only bordered headers count on the left, and the upward scan stops at the
        // block's first row.
        boolean limited = primaryBlock != null;
        ExcelRegion primaryBox = limited ? primaryBlock.getSheet() : null;

        Map<Candidate, Candidate> matrix = new HashMap<Candidate, Candidate>();

        int columnIndex = tr.getColumnIndex();

        int preferCol = -1;
        MappedCell mergedSpan = null;
        // Left scan: walks from the item's column towards column 0, using labelled template cells
        // that have data matches (spans).
        for (int idx = columnIndex - 1; idx > -1; idx--) {
            MappedCell mx = row1.cells[idx];
            if (mx == null) {
                continue;
            }
            if (limited && !mx.sideBorder) {
                continue;
            }
            // Further cells of the merged header used last are skipped, so a header merged over
            // B:D contributes once.
            if (mergedSpan != null && mergedSpan.rangeIndex != 0 && mergedSpan.rangeIndex == mx.rangeIndex) {
                continue;
            }

            boolean labeled = mx.hasLabel();

            // Any labelled cell to the left marks a possible text row. If none of them had data
            // matches, the method returns after this scan.
            possibleTextBlock = possibleTextBlock || labeled;
            if (!mx.hasLabel() || mx.spans == null) {
                continue;
            }
            mergedSpan = mx;
            spanTrimed = true;

            // d is the template column distance. A header at template column 1 for an item at
            // column 4, matched at data cell (7,2), gives d=3 and the candidate (7,5).
            int d = columnIndex - idx;
            int border = row1.countRun(idx);
            for (TaggedCell mc2 : mx.spans) {

                column.row = mc2.row;
                column.col = mc2.col + d;
                // preferCol keeps the candidate column from a header with a single data match, or
                // failing that the first one proposed; it later breaks ties.
                if (mx.spans.length == 1) {
                    preferCol = column.col;
                } else if (preferCol == -1) {
                    preferCol = column.col;
                }

                // The mutable probe column is used only for lookups; stored keys are copies, so
                // moving the probe does not move stored entries.
                Candidate mc3 = matrix.get(column);
                if (mc3 == null) {
                    mc3 = column.copy();
                    matrix.put(mc3, mc3);
                }
                mc3.addEntry(mc2, true);

                // Left to border, up to down cells. (TB-rectangle)
                grid.collectLeftCells(mc3, tr.getRowIndex(), idx);
                int left_row = mc2.row;
                CellRow r = rawGrid.rows[left_row];
                int n = r.cells.length;
                // Every other column of the header's data row, starting after the header match
                // plus the run counted by countRun, gets a candidate that absorbs this one through
                // mergeWithin, so cells further along that row also score.
                for (int idx2 = mc2.col + 1 + border; idx2 < n; idx2++) {
                    if (idx2 == mc3.col) {
                        continue;
                    }
                    column.col = idx2;
                    Candidate tx = matrix.get(column);
                    if (tx == null) {
                        tx = column.copy();
                        matrix.put(tx, tx);
                    }
                    tx.mergeWithin(mc3);
                }
            }
        }

        // There were labelled cells to the left but none had a data match, so the row is treated
        // as text and the item stays unmatched.
        if (possibleTextBlock && !spanTrimed) {
            return;
        }

        int current_row = tr.getRowIndex();
        int top = -1;
        boolean textBlock = false;
        boolean hasAnyModel = false;
        double distance = 0;
        // Upward scan: from the row above the item towards row 0, in the item's column; fromRow is
        // -1 for an item on row 0, so the scan is skipped.
        int fromRow = current_row > 0 ? current_row - 1 : -1;
        int shiftRow = primaryBlock == null ? -1 : primaryBlock.getFirstRow();
        int lastRow = primaryBlock == null ? -1 : primaryBlock.getLastRow();

        for (int idx = fromRow; idx > -1; idx--) {
            if (limited && primaryBox != null && idx < primaryBox.getFirstRow()) {
                break;
            }
            MapInfoSlots row2 = grid.rows[idx];
            if (row2 == null) {
                continue;
            }
            if (columnIndex >= row2.cells.length) {
                continue;
            }

            MappedCell mc2 = row2.cells[columnIndex];
            if (mc2 == null) {
                continue;
            }
            // Without a block, bordered cells above are skipped; with a block, every cell is
            // considered.
            if (!limited && mc2.sideBorder != limited) {
                continue;
            }

            // A labelled template cell without a mapping is a header or text line; top counts them
            // from -1.
            boolean curAreaTextBlock = mc2.hasLabel() && mc2.getMapInfo() == null;
            textBlock = curAreaTextBlock ? true : textBlock;

            if (curAreaTextBlock) {
                // Because top starts at -1, meeting a header with no data match as the first
                // header above ends the method with the item unmatched.
                top++;
                if (mc2.spans == null) {
                    // Unmatched headers less than four rows above whose label lacks a fixed unit
                    // word increase distance, and the next matched header's proposals are weighted
                    // down by 0.01 for each.
                    if (mc2.getMapInfo() == null && mc2.label != null && !mc2.label.contains("单位")
                            && (current_row - idx) < 4) {
                        ++distance;
                    }
                    if (top == 0) {
                        return;
                    }
                }
            }

            // Any labelled cell above that has data matches proposes candidates, whether or not it
            // carries a mapping itself.
            if (mc2.hasLabel() && mc2.spans != null) {
                // Two unmatched headers passed give f = -0.02, stored as the proposal's weight;
                // distance then starts again from 0.
                double f = -0.01 * distance;
                distance = 0;

                // Z1) Upward match.
                hasAnyModel = true;

                // n is the template row distance: a header matched at data row 10, two template
                // rows above the item, proposes data row 12 in the header's data column.
                int n = current_row - idx;
                for (TaggedCell mc4 : mc2.spans) {
                    column.row = mc4.row + n;
                    column.col = mc4.col;
                    Candidate mc5 = column.copy();
                    mc5.addEntry(mc4, false);
                    grid.collectUpwardCells(mc5, idx, columnIndex, false, shiftRow, lastRow);

                    if (f != 0.0d) {
                        mc5.weight = f;
                    }

                    // An existing candidate at the same position absorbs the new one through
                    // mergeWithin and stays the stored key.
                    Candidate mc3 = matrix.get(mc5);
                    if (mc3 == null) {
                        matrix.put(mc5, mc5);
                    } else {
                        mc3.mergeWithin(mc5);
                        matrix.put(mc3, mc3);
                    }

                    // Z2) Downward match. (one-level axis)
                    for (int idx2 = mc4.row + 1, rowsCount = rawGrid.rows.length; idx2 < rowsCount; idx2++) {
                        // Every other data row below the header match in that column, up to the
                        // block's last row when limited, absorbs the proposal, so rows further
                        // down also score.
                        if (idx2 == mc5.row) {
                            continue;
                        }
                        if (limited && primaryBlock != null && idx2 > primaryBlock.getLastRow()) {
                            break;
                        }
                        column.row = idx2;

                        Candidate tx = matrix.get(column);
                        if (tx == null) {
                            tx = column.copy();
                            matrix.put(tx, tx);
                        }
                        tx.mergeWithin(mc5);
                    }
                }
            }
        }

        // Headers above the item but none of them matched in the data, so the item stays
        // unmatched.
        if (textBlock && !hasAnyModel) {
            return;
        }
        // Suffix fallback. Without a block and with no data match of its own, an item with a
        // trimSuffix and anything other than exactly one candidate drops all candidates. It then
        // takes every data cell whose normalised text ends with the suffix, and adds those cells
        // to the template cell's spans. With suffix S, data texts AS at (3,0) and BS at (9,0) give
        // two candidates.
        if (!limited && mc.spans == null) {
            // Misc step: try to tag the names ends with trimSuffix.
            if (mi instanceof MapItemType) {
                if (!StringUtils.isEmpty(mapTO.getTrimSuffix())) {
                    if (matrix.size() != 1) {
                        // Make trim suffix hits prior to others.
                        matrix.clear();
                        String suffix = mapTO.getTrimSuffix();
                        for (int idx = 0, rowsCount = rawGrid.rows.length; idx < rowsCount; idx++) {
                            CellRow r = rawGrid.rows[idx];
                            for (int idx2 = 0, colsCount = r.cells.length; idx2 < colsCount; idx2++) {
                                TaggedCell mc2 = r.cells[idx2];
                                if (mc2 == null) {
                                    continue;
                                }
                                if (mc2.text == null) {
                                    continue;
                                }
                                if (!mc2.text.endsWith(suffix)) {
                                    continue;
                                }
                                mc.spans = mc.spans == null ? new TaggedCell[] { mc2 } : ArrayUtil.append(mc.spans, mc2);
                                Candidate cx = new Candidate(mc2.row, mc2.col);
                                cx.addEntry(mc2, true);
                                matrix.put(cx, cx);
                            }
                        }
                    }
                }
            }
        }

        // No candidate at all: logged at debug level and left unmatched.
        if (matrix.size() == 0) {
            log.debug("not found matched cells:  " + mi.getName() + " - " + mi.toString());
            return;
        }

        // Filter and score the found cells.
        int bestScore = 0;
        // best starts empty with bestScore 0, so candidates whose totals are zero or negative are
        // never chosen; equal positive totals are all kept.
        Candidate[] best = null;
        String model_name = mc.label;
        boolean hasText = !StringUtils.isEmpty(model_name);
        Set<Candidate> keys = matrix.keySet();
        for (Candidate mc3 : keys) {
            String temp = getRawText(mc3.row, mc3.col);
            if (dirty) {
                if (!mi.isRegexMatch(temp)) {
                    continue;
                }
            }
            // When the template cell has text, the candidate's own normalised data text must
            // contain that label.
            if (hasText && !StringUtils.contains(temp, model_name)) {
                continue;
            }

            if (mc3.totalScore() > bestScore) {
                best = new Candidate[] { mc3 };
                bestScore = mc3.totalScore();
            } else if (mc3.totalScore() == bestScore && bestScore != 0) {
                best = ArrayUtil.append(best, mc3);
            }
        }

        // Outside text blocks, ties are cut to the candidates in preferCol, when any lie there.
        if (!textBlock && best != null && best.length > 1 && preferCol != -1) {
            Candidate[] choices = null;
            for (Candidate mc3 : best) {
                if (mc3.col == preferCol) {
                    if (choices == null) {
                        choices = new Candidate[] { mc3 };
                    } else {
                        choices = ArrayUtil.append(choices, mc3);
                    }
                }
            }

            if (choices != null) {
                best = choices;
            }
        }

        // gather the found cells back to the definition.
        if (best != null && best.length > 1) {
            // filtering any cell inside a merged range but not at its top-left corner.
            int nmrc = sheet.getNumMergedRegions();
            // Candidates inside a merged data region but not at its top-left are dropped: in a
            // merged B5:C6, C5 is dropped and B5 is kept.
            int cfilter = 0;
            for (int j = 0; j < best.length; j++) {
                Candidate cx = best[j];
                for (int k = 0; k < nmrc; k++) {
                    CellRangeAddress range = sheet.getMergedRegion(k);
                    if (!range.isInRange(cx.row, cx.col)) {
                        continue;
                    }
                    if (range.getFirstColumn() != cx.col || range.getFirstRow() != cx.row) {
                        ++cfilter;
                        best[j] = null;
                    }
                }
            }

            if (cfilter > 0) {
                Candidate count[] = new Candidate[best.length - cfilter];
                int ck = 0;
                for (Candidate cx : best) {
                    if (cx != null) {
                        count[ck++] = cx;
                    }
                }
                best = count;
            }
        }

        // The survivors, possibly null or empty, become the template cell's slots before
        // narrowing.
        mc.slots = best;
        // A unique trimSuffix match is claimed at once unless another item already owns that data
        // cell. A TaggedCell is created first when the data cell was empty.
        if (best != null && best.length == 1 && mapTO != null && !StringUtils.isEmpty(mapTO.getTrimSuffix())) {
            Candidate cx = best[0];
            CellRow row = rawGrid.rows[cx.row];
            if (row != null) {
                TaggedCell mc3 = cx.col < row.cells.length ? row.cells[cx.col] : null;
                if (mc3 == null) {
                    mc3 = new TaggedCell();
                    try {
                        row.cells[cx.col] = mc3;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (mc3.getMapInfo() == null) {
                    mc3.setMapInfo(mi);
                }
            }
        }
        if (best != null && best.length > 1) {
            // 多个候选时, 按上方表头和分页缩小范围
            narrowCandidates(mc);
            if (mc.slots != null && mc.slots.length > 1) {
                // When the grid reports a column gap, whether any candidate hasCurrent, or else
                // hasPrior, picks which side of grid.maxColumn is kept.
                if (grid.hasColumnGap()) {
                    boolean inPage = false;
                    boolean before = false;

                    for (Candidate cx : mc.slots) {
                        if (cx.hasCurrent()) {
                            inPage = true;
                        }
                        if (cx.hasPrior()) {
                            before = true;
                        }
                    }

                    if (inPage) {
                        if (grid.maxColumn > 0) {
                            for (int k = mc.slots.length - 1; k > -1; k--) {
                                Candidate cx = mc.slots[k];
                                if (cx.row > grid.maxColumn) {
                                    mc.slots = ArrayUtil.remove(mc.slots, cx);
                                }
                            }
                        }
                    } else if (before) {
                        if (grid.maxColumn > 0) {
                            for (int k = mc.slots.length - 1; k > -1; k--) {
                                Candidate cx = mc.slots[k];
                                if (cx.row < grid.maxColumn) {
                                    mc.slots = ArrayUtil.remove(mc.slots, cx);
                                }
                            }
                        }
                    }
                }

                if (mc.slots != null && mc.slots.length > 1) {
                    log.debug("found more1 than " + mc.slots.length + " matched cells: " + mi.getName() + " - " + mi.toString());
                }
            }
        }

        // 轴组合标签的字段取最上面的候选
        if (mc.slots != null && mc.slots.length > 1 && mi.getParent() != null && mi.getParent() instanceof MapAxisTuple && !possibleTextBlock) {
            resolveCandidates(mc);
        }

        // Remaining ties outside text blocks: after sorting by row, the topmost candidate whose
        // data cell is still unclaimed wins and is claimed for this item.
        if (!textBlock && mc.slots != null && mc.slots.length > 1) {
            Candidate.sortByRow(mc.slots);
            for (Candidate column1 : mc.slots) {
                CellRow r = rawGrid.rows[column1.row];
                if (r != null) {
                    TaggedCell mc5 = column1.col < r.cells.length ? r.cells[column1.col] : null;
                    if (mc5 == null) {
                        mc5 = new TaggedCell();
                        try {
                            r.cells[column1.col] = mc5;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (mc5.getMapInfo() == null) {
                        mc.slots = new Candidate[] { column1 };
                        mc5.setMapInfo(mi);
                        return;
                    }
                }
            }
            // If every tied cell was already claimed and the item has axis values directly under
            // the sheet mapping, it is left unmatched.
            if (mc.slots.length > 1 && mapTO != null && mapTO.getAxisValues() != null
                    && mapTO.getAxisValues().size() > 0 && mapTO.getParent() instanceof SheetMapping) {
                mc.slots = null;
            }
        }

        // A single slot is claimed: the data cell records this item and becomes the template
        // cell's only span. If another item already owns that cell, the slot is dropped and the
        // item stays unmatched.
        if (mc.slots != null && mc.slots.length == 1) {
            Candidate cx = mc.slots[0];
            CellRow r = rawGrid.rows[cx.row];
            if (r != null) {
                TaggedCell mc5 = r.cells[cx.col];
                if (mc5 == null) {
                    mc5 = new TaggedCell();
                    r.cells[cx.col] = mc5;
                }
                if (mc5.getMapInfo() != null) {
                    mc.slots = null;
                    return;
                }

                mc.spans = new TaggedCell[] { mc5 };
                mc5.setMapInfo(mi);
            }
        }
    }

    /**
     * Reduces slots to the candidate with the smallest row, keeping the first of equal rows; with
     * an empty array nothing changes.
     */
    private void keepTopCandidate(MappedCell mc) {
        int row = Integer.MAX_VALUE;
        Candidate topCell = null;
        for (Candidate c : mc.slots) {
            if (c.row < row) {
                row = c.row;
                topCell = c;
            }
        }
        if (row != Integer.MAX_VALUE) {
            mc.slots = new Candidate[] { topCell };
        }
    }

    /**
     * Used for fields of axis tuples to keep only the topmost candidate.
     */
    private void resolveCandidates(MappedCell mc) {
        MapInfoSlots rowInfo = grid.rows[mc.row];
        if (rowInfo == null) {
            return;
        }
        MapInfoSlots rowInfo2 = grid.rows.length > (mc.row + 1) ? grid.rows[mc.row + 1] : null;
        if (rowInfo2 == null) {
            keepTopCandidate(mc);
            return;
        }
        keepTopCandidate(mc);
    }

    private int findMaxRowIndex(int rowIndex, int defValue) {
        MapInfoSlots row = null;
        int found = -1;
        for (int rn = rowIndex + 1, rm = grid.rows.length; rn < rm; rn++) {
            row = grid.rows[rn];
            if (row == null) {
                continue;
            }
            if (row.hasSelectable(false)) {
                for (MappedCell mc : row.cells) {
                    if (mc == null) {
                        continue;
                    }
                    int rx = mc.maxRow();
                    if (rx > found) {
                        found = rx;
                    }
                }
            }
            if (!row.hasInfo()) {
                break;
            }
        }
        return found == -1 ? defValue : found;
    }

    /**
     * Narrows tied slots using headers. For each labelled template cell up to three rows above the
     * item, from column 0 to the item's column, it looks one to three data rows above each
     * candidate, at or left of the candidate's column, for a cell matching that label. A single
     * hit wins. Several hits go to CandidateRef.bestCandidates, and if that is still not unique,
     * the search continues with only the candidates that hit.
     */
    private void narrowCandidates(MappedCell mc) {
        int columnIndex = mc.column;
        int rowIndex = mc.row;

        MapInfoSlots rowInfo = grid.rows[mc.row];
        if (rowInfo == null) {
            return;
        }

        // 按上方几行的表头文本在实例中的位置缩小候选
        Candidate[] tc = mc.slots;

        CandidateRef[] ref = new CandidateRef[mc.slots.length];
        for (int idx = 0; idx < tc.length; idx++) {
            CandidateRef x = new CandidateRef(tc[idx]);
            ref[idx] = x;
        }

        List<CandidateRef> matched = new ArrayList<>();
        // rowIndex 10 scans template rows 9, 8 and 7, stopping at row 0.
        for (int row = rowIndex - 1; row > rowIndex - 4 && row > -1; row--) {
            rowInfo = grid.rows[row];
            for (int col = 0; col <= columnIndex; col++) {
                MappedCell curCtx = rowInfo.cells[col];
                boolean hasLabel = curCtx != null ? curCtx.hasLabel() : false;
                if (!hasLabel || curCtx.label == null) {
                    continue;
                }
                for (int offset = -1; offset >= -3; offset--) {
                    for (CandidateRef cx : ref) {
                        int next = cx.getRow() + offset;
                        if (next < 0) {
                            continue;
                        }

                        CellRow r = next < rawGrid.rows.length ? rawGrid.rows[next] : null;
                        if (r == null) {
                            continue;
                        }
                        int c2 = cx.getCol();
                        for (int idx2 = 0; idx2 <= c2; idx2++) {
                            TaggedCell mc2 = r.cells.length > idx2 ? r.cells[idx2] : null;
                            if (mc2 == null) {
                                continue;
                            }
                            if (mc2.text == curCtx.label) {
                                cx.recordHit();
                                if (matched.indexOf(cx) == -1) {
                                    matched.add(cx);
                                }
                            }
                        }
                    }
                    // No hit at this offset: the next offset looks one data row higher.
                    if (matched.size() == 0) {
                        continue;
                    } else if (matched.size() == 1) {
                        mc.slots = new Candidate[] { matched.get(0).candidate };
                        return;
                    }
                    CandidateRef[] best = CandidateRef.bestCandidates(matched);
                    if (best == null || best.length != 1) {
                        // The candidates that hit are carried forward, and the hit list restarts
                        // for the next offset.
                        ref = matched.toArray(new CandidateRef[matched.size()]);
                        matched.clear();
                        continue;
                    }
                    mc.slots = new Candidate[] { best[0].candidate };
                    return;
                }
            }
        }
    }

    /**
     * Second attempt for Multiple items that fillCell did not pin to one slot. Candidates come
     * from left headers only, spreading across the header's data row. With none, the first unit
     * caption in the data is used: a cell containing one of two fixed words plus a fixed currency
     * word, or else its right neighbour when that neighbour has the currency word. The highest
     * positive score wins, and ties stay as several slots.
     */
    private void fillCellSimple(Sheet sheet, Sheet model, Range tr, IMapInfo mi,
            SheetMapping sheetMapping) {

        // 多标签单元格: 先按左侧表头定位, 找不到时按"单位/人民币 ... 元"单元格定位.

        Candidate column = new Candidate(-1, -1);

        MapInfoSlots row = tr.getRowIndex() < grid.rows.length ? grid.rows[tr.getRowIndex()] : null;
        if (row == null) {
            return;
        }
        MappedCell ctx = row.cells[tr.getColumnIndex()];
        if (ctx == null) {
            return;
        }
        if (ctx.slots != null && ctx.slots.length == 1) {
            // 已唯一匹配, 无需处理
            return;
        }

        Map<Candidate, Candidate> matrix = new HashMap<Candidate, Candidate>();

        int columnIndex = tr.getColumnIndex();

        for (int idx = columnIndex - 1; idx > -1; --idx) {
            MappedCell ctx2 = row.cells[idx];
            if (ctx2 == null) {
                continue;
            }
            if (!ctx2.hasLabel()) {
                continue;
            }
            if (ctx2.spans == null) {
                continue;
            }
            int d = columnIndex - idx;

            for (TaggedCell span : ctx2.spans) {

                column.row = span.row;
                column.col = span.col + d;

                Candidate entry = matrix.get(column);
                if (entry == null) {
                    entry = column.copy();
                    matrix.put(entry, entry);
                }
                entry.addEntry(span, true);

                grid.collectLeftCells(entry, tr.getRowIndex(), idx);
                CellRow hr = rawGrid.rows[span.row];
                // The spread starts at column 1, so column 0 of the header's data row never gets a
                // spread candidate.
                for (int idx2 = 1, n = hr.cells.length; idx2 < n; idx2++) {
                    if (idx2 == entry.col) {
                        continue;
                    }
                    column.col = idx2;
                    Candidate other = matrix.get(column);
                    if (other == null) {
                        other = column.copy();
                        matrix.put(other, other);
                    }
                    other.mergeWithin(entry);
                }
            }
        }

        // Fallback scan row by row; the first row that yields a candidate ends it.
        if (matrix == null || matrix.size() == 0) { // Not found.
            for (int rn = 0; rn < rawGrid.rows.length; rn++) {
                CellRow row2 = rawGrid.rows[rn];
                if (row2 != null) {
                    for (int c2 = 0, n = row2.cells.length; c2 < n; c2++) {
                        TaggedCell cur = row2.cells[c2];
                        if (cur == null || cur.text == null) {
                            continue;
                        }
                        String text = cur.text;

                        if (!(text.contains("单位") || text.contains("人民币"))) {
                            continue;
                        }
                        // 当前单元格含"元", 或下一个单元格含"元"
                        if (text.contains("元")) {
                            column.col = c2;
                            column.row = rn;
                            Candidate mc2 = matrix.get(column);
                            if (mc2 == null) {
                                mc2 = column.copy();
                                matrix.put(mc2, mc2);
                                mc2.addEntry(cur, true);
                            }
                            break;
                        }
                        // A caption without the currency word checks its right neighbour; the row
                        // scan stops there unless that neighbour is empty.
                        if (c2 + 1 >= n) {
                            break;
                        }
                        TaggedCell next = row2.cells[c2 + 1];
                        if (next != null) {
                            if (next.text != null && next.text.contains("元")) {
                                column.col = c2 + 1;
                                column.row = rn;
                                Candidate mc2 = matrix.get(column);
                                if (mc2 == null) {
                                    mc2 = column.copy();
                                    matrix.put(mc2, mc2);
                                    mc2.addEntry(cur, true);
                                }
                            }
                            break;
                        }
                    }
                }

                // 找到则返回: 一般不会多个
                if (matrix.size() > 0) {
                    break;
                }
            }
        }

        int bestScore = 0;
        Candidate[] best = null;
        Set<Candidate> keys = matrix.keySet();
        for (Candidate mc2 : keys) {
            if (mc2.totalScore() > bestScore) {
                best = new Candidate[] { mc2 };
                bestScore = mc2.totalScore();
            } else if (mc2.totalScore() == bestScore && bestScore != 0) {
                best = ArrayUtil.append(best, mc2);
            }
        }

        ctx.slots = best;

        if (best != null && best.length > 1) {
            log.info("found more than 2 matched cells: " + mi.getName() + " - " + mi.toString());
        }
    }

    // ====================================================================================

    private void fillTupleRange(Sheet sheet, Sheet model, Range tr, IMapInfo mi, SheetMapping sheetMapping,
            int firstIndex, int idx) {
        // Writes names for a tuple or loop laid out in rows. Each scalar child is named at its
        // slot whose first key equals ctx, nested tuples recurse with ctx shifted by their row
        // offset, and the tuple's own name covers the span of its rows. Column-expanding tuples
        // are handed to fillTupleColumns.
        if (tr.getRowIndex() >= grid.rows.length) {
            return;
        }
        XlRange xlr = XlRange.create(tr);
        if (mi instanceof MapTuple) {
            ExpandDirection direction = ((MapTuple) mi).getEffectiveExpandDirection(xlr);
            if (direction == ExpandDirection.Column) {
                fillTupleColumns(sheet, model, tr, mi, sheetMapping, firstIndex, idx);
                return;
            }
        } else if (mi instanceof ForEach) {
            ForEach feach = (ForEach) mi;
            if (feach.getEffectiveExpandDirection(xlr) == ExpandDirection.Column) {
                fillTupleColumns(sheet, model, tr, mi, sheetMapping, firstIndex, idx);
                return;
            }
        }

        MapInfoSlots info = grid.rows[tr.getRowIndex()];
        // firstIndex -1 means top level: the key is read from the ids on the template row. With
        // several ids, the one id that every cell of the row has wins; otherwise the first is
        // used.
        int ctx = firstIndex;
        if (ctx == -1) {
            int[] indexes = info.getAllIds();
            if (indexes.length == 0) {
                return;
            }
            ctx = indexes[0];
            // 找到一个"所有"单元格都具有 ctx 这一列这样的单元格.
            if (indexes.length > 1) {
                int[] ndx = null;
                for (int t0 : indexes) {
                    if (info.allHaveId(t0)) {
                        ndx = ndx == null ? new int[] { t0 } : ArrayUtils.add(ndx, t0);
                    }
                }
                if (ndx != null && ndx.length == 1) {
                    ctx = ndx[0];
                }
            }
        }

        int itargetSheetIndex = dataWorkbook.getSheetIndex(sheet);

        if (mi.getChildren() == null) {
            return;
        }

        for (IMapInfo mi2 : mi.getChildren()) {
            switch (mi2.getMapType()) {
            case AxisTuple:
            case Tuple:
            case Loop:
                try {
                    Name nx2 = findName(mi2.getName());
                    Range tr2 = resolveRange(mi2.getName());
                    if (nx2 == null || tr2 == null) {
                        // 目前只处理模板中定义了范围的标签
                        continue;
                    }
                    // A nested tuple two template rows below its parent gets ctx + 2.
                    fillTupleRange(sheet, model, tr2, mi2, sheetMapping, ctx + (tr2.getRowIndex() - tr.getRowIndex()),
                            idx);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            default:
                try {
                    MappedCell mc2 = info.findCell(mi2);
                    if (mc2 == null) {
                        continue;
                    }
                    // findSlotByFirst(ctx) gives the child's candidate for this key; children
                    // without one are left unnamed.
                    Candidate column = mc2.findSlotByFirst(ctx);
                    if (column == null) {
                        continue;
                    }
                    Name sourceName = findName(mi2.getName());
                    writeNameRef(sourceName, column, itargetSheetIndex, resolveRange(mi2.getName()), model.getSheetName(),
                            sheet.getSheetName(), idx);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            }
        }

        // 组合标签自身的命名范围, 覆盖模板范围内的所有行
        int[] bounds = info.getSpan(ctx, mi);
        // bounds holds first row, last row, first column and last column, as read by the reference
        // below. Each further template row k of the tuple widens the last row and last column with
        // the span of key ctx+k.
        for (int k = 1; k < tr.getRowCount(); k++) {
            int[] bounds2 = info.getSpan(ctx + k, mi);
            if (bounds2[1] > bounds[1]) {
                bounds[1] = bounds2[1];
            }
            if (bounds2[3] > bounds[3]) {
                bounds[3] = bounds2[3];
            }
        }
        Name n = dataWorkbook.createName();
        n.setSheetIndex(itargetSheetIndex);
        // Names on the first matched data sheet keep the template name; the sheet at position 2
        // gets a name such as Items_2.
        n.setNameName(idx > 0 ? mi.getName() + "_" + idx : mi.getName());
        builder.setLength(0);
        // Quotes in the sheet name are doubled for the quoted prefix. Rows 4..9 and columns 1..4
        // give 'Sheet'!$B$5:$E$10.
        String sheetName = sheet.getSheetName().replace("'", "''");
        String ref = builder.append("'").append(sheetName).append("'!$")
                .append(CellReference.convertNumToColString(bounds[2])).append("$").append(bounds[0] + 1).append(":")
                .append(CellReference.convertNumToColString(bounds[3])).append("$").append(bounds[1] + 1).toString();
        // A failure setting the formula is logged instead of thrown.
        try {
            n.setRefersToFormula(ref);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }

    private void fillTupleColumns(Sheet sheet, Sheet model, Range tr, IMapInfo mi, SheetMapping sheetMapping,
            int firstIndex, int idx) {
        // Column-expanding counterpart of fillTupleRange. Keys come from grid.collectColumnIndexes
        // over the template range, and scalar children are located inside that range and take the
        // slot whose second key equals ctx. Nested tuples shift ctx by their column offset, and
        // the tuple's own name spans grid.findSpanFor.
        if (tr.getRowIndex() >= grid.rows.length) {
            return;
        }
        XlRange xlr = XlRange.create(tr);
        // 查找指定范围, 那些行贯穿整个范围, 就是要找的列所在行
        int ctx = firstIndex;

        if (ctx == -1) {
            int[] indexes = grid.collectColumnIndexes(xlr);
            if (indexes.length == 0) {
                return;
            }
            ctx = indexes[0];
            // 找到一个"所有"单元格都具有 ctx 这一列这样的单元格.
            if (indexes.length > 1) {
                int[] ndx = null;
                for (int t0 : indexes) {
                    if (grid.allCellsHaveIndex(t0, xlr)) {
                        ndx = ndx == null ? new int[] { t0 } : ArrayUtils.add(ndx, t0);
                    }
                }
                if (ndx != null && ndx.length == 1) {
                    ctx = ndx[0];
                }
            }
        }

        int itargetSheetIndex = dataWorkbook.getSheetIndex(sheet);

        if (mi.getChildren() == null) {
            return;
        }

        for (IMapInfo mi2 : mi.getChildren()) {
            switch (mi2.getMapType()) {
            case Tuple:
            case Loop:
                try {
                    Name nx2 = findName(mi2.getName());
                    Range tr2 = resolveRange(mi2.getName());
                    if (nx2 == null || tr2 == null) {
                        continue;
                    }
                    fillTupleRange(sheet, model, tr2, mi2, sheetMapping,
                            ctx + (tr2.getColumnIndex() - tr.getColumnIndex()), idx);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            default:
                try {
                    MappedCell mc = grid.findCellByInfoInRange(mi2, xlr);
                    if (mc == null) {
                        continue;
                    }
                    Candidate column = mc.findSlotBySecond(ctx);
                    if (column == null) {
                        continue;
                    }
                    Name sourceName = findName(mi2.getName());
                    writeNameRef(sourceName, column, itargetSheetIndex, resolveRange(mi2.getName()), model.getSheetName(),
                            sheet.getSheetName(), idx);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            }
        }

        // 组合标签自身的命名范围
        int[] bounds = grid.findSpanFor(ctx, mi, xlr);
        Name n = dataWorkbook.createName();
        n.setSheetIndex(itargetSheetIndex);
        n.setNameName(idx > 0 ? mi.getName() + "_" + idx : mi.getName());
        builder.setLength(0);
        String sheetName = sheet.getSheetName().replace("'", "''");
        n.setRefersToFormula(builder.append("'").append(sheetName).append("'!$")
                .append(CellReference.convertNumToColString(bounds[2])).append("$").append(bounds[0] + 1).append(":")
                .append(CellReference.convertNumToColString(bounds[3])).append("$").append(bounds[1] + 1).toString());
    }

    /**
     * Creates a sheet-scoped name on the data sheet pointing at the candidate, sized like the
     * template range. A one-cell range gives an absolute cell; larger ranges keep their row and
     * column counts. Template B3:D3 with candidate row 7, column 4 gives 'Data'!$E$8:$G$8. Nothing
     * is written when the name, range or candidate is null.
     */
    private void writeNameRef(Name sourceName, Candidate column, int itargetSheetIndex, Range tr, String sourceSheet, String targetSheet, int idx) {
        if (sourceName == null || tr == null || column == null) {
            return;
        }
        // Quotes doubled because the sheet name is placed inside single quotes.
        targetSheet = targetSheet.replace("'", "''");
        Name n = dataWorkbook.createName();
        n.setSheetIndex(itargetSheetIndex);
        n.setNameName(idx > 0 ? sourceName.getNameName() + "_" + idx : sourceName.getNameName());

        // When the candidate sits at the template position, a failure setting the formula is
        // printed; otherwise it propagates to the caller.
        if (tr.getColumnIndex() == column.col && tr.getRowIndex() == column.row) {
            sourceName.getRefersToFormula();
            builder.setLength(0);
            String ref2;
            if (tr.getColumnCount() > 1 || tr.getRowCount() > 1) {
                ref2 = builder.append("'").append(targetSheet).append("'!$")
                        .append(CellReference.convertNumToColString(column.col)).append("$").append((column.row + 1))
                        .append(":").append(CellReference.convertNumToColString(column.col + tr.getColumnCount() - 1))
                        .append("$").append(column.row + tr.getRowCount()).toString();
            } else {
                ref2 = builder.append("'").append(targetSheet).append("'!$")
                        .append(CellReference.convertNumToColString(column.col)).append("$").append((column.row + 1))
                        .toString();
            }

            try {
                n.setRefersToFormula(ref2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            builder.setLength(0);
            String ref2 = null;
            if (tr.getColumnCount() > 1 || tr.getRowCount() > 1) {
                ref2 = builder.append("'").append(targetSheet).append("'!$")
                        .append(CellReference.convertNumToColString(column.col)).append("$").append((column.row + 1))
                        .append(":").append(CellReference.convertNumToColString(column.col + tr.getColumnCount() - 1))
                        .append("$").append(column.row + tr.getRowCount()).toString();
            } else {
                ref2 = builder.append("'").append(targetSheet).append("'!$")
                        .append(CellReference.convertNumToColString(column.col)).append("$").append((column.row + 1))
                        .toString();
            }
            n.setRefersToFormula(ref2);
        }
    }

    // ====================================================================================
    // 组合标签容器

    private void fillTuple(Sheet sheet, Sheet model, Range tr, IMapInfo mi, SheetMapping sheetMapping) {
        // Matches the children of a loop or tuple and assigns the rows each template row owns. For
        // a one-row range with regex children, those children are placed first and the visible ids
        // of their rows seed rowKeys. Then every child is matched (nested tuples recursively,
        // regex children already placed are skipped), resolveTupleColumns stores the result per
        // row, and regular templates check that every column was found.
        SheetTagContext ctx = new SheetTagContext();
        if (mi instanceof ITuple) {
            ctx.tuple = (ITuple) mi;
            ctx.sheetMapping = sheetMapping;
            // rowIndex and colIndex hold the template range's row and column counts, not
            // positions; checked means one row, and locked means one column.
            ctx.rowIndex = tr.getRowCount();
            ctx.colIndex = tr.getColumnCount();
            ctx.checked = ctx.rowIndex == 1;
            ctx.locked = ctx.colIndex == 1;
            ctx.dirty = ctx.tuple.containRegexMatch();
            // visible marks a regular template; only then are tuple columns shifted and missing
            // columns reported.
            ctx.visible = (mi instanceof MapTuple) ? ((MapTuple) mi).isRegularTemplate(true) : false;
        }

        List<IMapInfo> list;

        if (ctx.dirty && ctx.checked) {
            for (IMapInfo mi2 : mi.getChildren()) {
                if (mi2.isRegexMatch()) {
                    Range tr1;
                    try {
                        tr1 = resolveRange(mi2.getName());
                        if (tr1 == null) {
                            continue;
                        }
                    } catch (Throwable e) {
                        // 目前只处理模板中定义了范围的标签
                        continue;
                    }
                    switch (mi2.getMapType()) {
                    case Tuple:
                    case Loop:
                    case AxisTuple:
                        break; // 内层Tuple也看成标量字段
                    default:
                        collectTupleCells(rawGrid, grid, tr1, mi2, sheetMapping, ctx);
                        break;
                    }
                }

                // The visible ids of the first collected row seed rowKeys.
                for (MapInfoSlots row : ctx.pages) {
                    int[] ids = row.getVisibleIds();
                    if (ctx.rowKeys == null) {
                        ctx.rowKeys = new HashSet<>();
                        for (int c : ids) {
                            ctx.rowKeys.add(c);
                        }
                    } else {
                        for (int c : ids) {
                            Integer j = Integer.valueOf(c);
                            if (!ctx.rowKeys.contains(j)) {
                                ctx.rowKeys.remove(j);
                            }
                        }
                    }
                }
            }
        }

        list = mi.getChildren();
        for (IMapInfo mi2 : list) {
            Range tr2;
            try {
                tr2 = resolveRange(mi2.getName());
                if (tr2 == null) {
                    continue;
                }
            } catch (Throwable e) {
                // 目前只处理模板中定义了范围的标签
                System.err.println(e.getMessage());
                continue;
            }

            switch (mi2.getMapType()) {
            case Tuple:
                fillTuple(sheet, model, tr2, mi2, sheetMapping);
                break;
            case Loop:
                fillTuple(sheet, model, tr2, mi2, sheetMapping);
                break;
            case AxisTuple:
                fillTuple(sheet, model, tr2, mi2, sheetMapping);
                break;
            default:
                // 正则匹配字段已在前面收集
                if (ctx.dirty && ctx.checked && mi2.isRegexMatch()) {
                    continue;
                }
                collectTupleCells(rawGrid, grid, tr2, mi2, sheetMapping, ctx);
                break;
            }
        }

        // Reads ctx.pages, which the collectTupleCells calls above filled.
        resolveTupleColumns(ctx);

        if (ctx.visible && ctx.tuple != null) {
            checkUnmatchedColumns(ctx);
        }
    }

    /**
     * Reports item children whose template cell ended with no slots by throwing
     * TaggingRuntimeException, with their captions in quotes separated by a list mark. Children
     * whose range, row or cell is missing, or that have slots, are ignored, so two unmatched
     * captions X and Y give one message naming both.
     */
    private void checkUnmatchedColumns(SheetTagContext context) {
        StringBuilder remark = new StringBuilder();
        for (IMapInfo mi : context.tuple.getChildren()) {
            Range tr;
            try {
                tr = resolveRange(mi.getName());
                if (tr == null) {
                    continue;
                }
            } catch (Throwable e) {
                // 目前只处理模板中定义了范围的标签
                System.err.println(e.getMessage());
                continue;
            }
            if (!(mi instanceof MapItemType)) {
                continue;
            }
            MapItemType mimt = (MapItemType) mi;
            Cell cell = tr.getCell(0, 0);
            int row = cell.getRowIndex();
            int column = cell.getColumnIndex();

            MapInfoSlots rowInfo = grid.getRow(row);
            if (rowInfo == null) {
                continue;
            }

            if (column >= rowInfo.cells.length) {
                continue;
            }
            MappedCell mc = rowInfo.cells[column];
            if (mc == null) {
                continue;
            }
            if (mc.slots != null) {
                continue;
            }

            if (remark.length() != 0) {
                remark.append("、");
            }
            if (StringUtils.isEmpty(mimt.getCaption()) && StringUtils.isEmpty(mimt.getColumnName())
                    && StringUtils.isEmpty(mimt.getConcept()) && StringUtils.isEmpty(mimt.getLabel())) {
                mimt.getConcept();
            }
            remark.append("“").append(mimt.getCaption()).append("”");
        }
        if (remark.length() > 0) {
            remark.insert(0, "列：").append("未找到，请检查Excel文件是否和模板一致！");
            String text = remark.toString();
            throw new TaggingRuntimeException(text);
        }
    }

    /**
     * Tuple-child counterpart of fillCell. It records the template row in ctx.pages, then matches
     * the child per data block of a bordered template cell, skipping blocks whose first row is -1,
     * or else against the whole data sheet.
     */
    private void collectTupleCells(SheetGrid bucket, SheetMatrix grid, Range tr, IMapInfo mi, SheetMapping sheetMapping,
            SheetTagContext ctx) {

        // Same processing for the sheet done at 'fillCell' method.
        Cell first_cell = tr.getCell(0, 0);
        int row = first_cell.getRowIndex();
        int column = first_cell.getColumnIndex();

        MapInfoSlots rowInfo = grid.getRow(row);
        if (rowInfo == null) {
            log.info("Should not occur, template sheet row missing.");
            return;
        }
        // The row is recorded before the cell check, so rows whose cell is missing still take part
        // in row assignment.
        ctx.pages.add(rowInfo);
        MappedCell mc = rowInfo.cells[column];
        if (mc == null) {
            return;
        }
        boolean hasBorder = mc.sideBorder;
        if (hasBorder) {
            if (spanResolver == null) {
                spanResolver = new SheetTagger(this.grid, rawGrid);
            }
            DataRegion[] blocks = spanResolver.findGroup(mc).getBlocks();

            if (blocks != null && blocks.length != 0) {
                for (DataRegion x : blocks) {
                    if (x.getFirstRow() == -1) {
                        continue;
                    }
                    collectTupleCell(bucket, grid, tr, mi, sheetMapping, ctx, x);
                }
            } else {
                collectTupleCell(bucket, grid, tr, mi, sheetMapping, ctx, null);
            }
        } else {
            collectTupleCell(bucket, grid, tr, mi, sheetMapping, ctx, null);
        }
    }

    /**
     * Scores data cells for one tuple child as fillCellWithSpan does, with these differences. Rows
     * already holding a claimed cell take no upward proposals. Only unmapped headers above
     * propose, and downward spreading happens only when labelled cells lie to the left. Scores may
     * be negative. A one-column tuple whose best candidates share a row takes the first after
     * sorting; otherwise narrowing and a topmost-unclaimed rule apply.
     */
    private void collectTupleCell(SheetGrid bucket, SheetMatrix matrix, Range tr, IMapInfo mi, SheetMapping sheetMapping,
            SheetTagContext context, DataRegion primaryBlock) {

        Candidate column = new Candidate(-1, -1);
        Cell first_cell = tr.getCell(0, 0);

        int row1 = first_cell.getRowIndex();
        int column1 = first_cell.getColumnIndex();
        MapInfoSlots rowInfo = matrix.getRow(row1);
        if (rowInfo == null) {
            log.info("Should not occur, template sheet row missing.");
            return;
        }

        context.pages.add(rowInfo);

        boolean topSpanMatch = false;
        boolean possibleTextBlock = false;
        MappedCell model_cell = rowInfo.cells[column1];

        boolean limited = primaryBlock != null;
        ExcelRegion primaryBox = limited ? primaryBlock.getSheet() : null;

        Map<Candidate, Candidate> matrix2 = new HashMap<Candidate, Candidate>();

        for (int col = column1 - 1; col > -1; col--) {
            MappedCell ctx = rowInfo.cells[col];
            if (ctx == null) {
                continue;
            }

            if (limited && !ctx.sideBorder) {
                continue;
            }

            boolean labeled = ctx.hasLabel();
            possibleTextBlock = possibleTextBlock || labeled;

            if (!labeled) {
                continue;
            }
            if (ctx.spans == null) {
                continue;
            }
            topSpanMatch = true;

            int d = column1 - col;
            // Unlike fillCellWithSpan, the run is counted from the column after the header.
            int border = rowInfo.countRun(col + 1);
            for (TaggedCell span : ctx.spans) {

                column.row = span.row;
                column.col = span.col + d;

                Candidate entry = matrix2.get(column);
                if (entry == null) {
                    entry = column.copy();
                    matrix2.put(entry, entry);
                }
                entry.addEntry(span, true);

                // Left to border, up to down cells. (TB-rectangle)
                matrix.collectLeftCells(entry, row1, col);
                int left_row = span.row;
                CellRow r = rawGrid.rows[left_row];
                for (int idx2 = span.col + 1 + border, n = r.cells.length; idx2 < n; idx2++) {
                    if (idx2 == entry.col) {
                        continue;
                    }
                    column.col = idx2;

                    Candidate tx = matrix2.get(column);
                    if (tx == null) {
                        tx = column.copy();
                        matrix2.put(tx, tx);
                    }
                    tx.mergeWithin(entry);
                }
            }

        }

        // 左侧没有表头单元格时, 使用模板单元格自身唯一的匹配
        if (!possibleTextBlock && model_cell.hasLabel()) {
            if (model_cell.spans != null && model_cell.spans.length == 1) {
                TaggedCell mc2 = model_cell.spans[0];
                column.row = mc2.row;
                column.col = mc2.col;
                Candidate mc3 = matrix2.get(column);
                if (mc3 == null) {
                    mc3 = column.copy();
                    matrix2.put(mc3, mc3);
                }
                mc3.addEntry(mc2, true);
            }
        }

        // There were labelled cells to the left but none matched in the data, so this child stays
        // unmatched.
        if (possibleTextBlock && !topSpanMatch) {
            return;
        }

        int current_row = row1;
        int weight = 0;
        boolean hasAnyModel = false;
        boolean textBlock = false;

        int fromRow = current_row > 0 ? current_row - 1 : -1;
        int shiftRow = limited ? primaryBlock.getFirstRow() : -1;
        int lastRow = limited ? primaryBlock.getLastRow() : -1;

        for (int row = fromRow; row > -1; --row) {
            if (limited && primaryBox != null && row < primaryBox.getFirstRow()) {
                break;
            }
            MapInfoSlots row2 = matrix.getRow(row);
            if (row2 == null) {
                continue;
            }
            if (column1 >= row2.cells.length) {
                continue;
            }

            MappedCell mc2 = row2.cells[column1];
            if (mc2 == null) {
                continue;
            }

            boolean curAreaTextBlock = mc2.hasLabel() && mc2.getMapInfo() == null;
            textBlock = curAreaTextBlock ? true : textBlock;

            if (curAreaTextBlock && mc2.spans == null) {
                weight++;
            }

            if (curAreaTextBlock && mc2.spans != null) {
                // Each unmatched header passed lowers the weight by 0.01; three give -0.03.
                double f = -1 * 0.01 * weight;

                // Z1) Upward match.
                hasAnyModel = true;
                weight = 0;

                int n = current_row - row;
                for (TaggedCell mc4 : mc2.spans) {
                    // Within a block, proposals that would land above the block's first row are
                    // ignored.
                    if (limited && (mc4.row + n) < primaryBlock.getFirstRow()) {
                        continue;
                    }
                    column.row = mc4.row + n;
                    column.col = mc4.col;
                    Candidate mc5 = column.copy();
                    mc5.addEntry(mc4, false);
                    matrix.collectUpwardCells(mc5, row, column1, false, shiftRow, lastRow);

                    if (f != 0.0d) {
                        mc5.weight = f;
                    }

                    // Data rows already holding a claimed cell are not proposed, so repeated tuple
                    // rows move on to untagged rows.
                    if (!isCellTagged(column.row)) {
                        Candidate mc3 = matrix2.get(mc5);
                        if (mc3 == null) {
                            matrix2.put(mc5, mc5);
                        } else {
                            mc3.absorb(mc5);
                            matrix2.put(mc3, mc3);
                        }
                    }

                    // Z2) Downward match. (one-level axis)
                    if (!possibleTextBlock) {
                        continue;
                    }
                    for (int idx2 = mc4.row + 1, rowsCount = rawGrid.rows.length; idx2 < rowsCount; idx2++) {
                        if (limited && idx2 > primaryBlock.getLastRow()) {
                            break;
                        }
                        if (idx2 == mc5.row) {
                            continue;
                        }
                        if (!isCellTagged(idx2)) {
                            column.row = idx2;

                            Candidate mc3 = matrix2.get(column);
                            if (mc3 == null) {
                                mc3 = column.copy();
                                matrix2.put(mc3, mc3);
                            }
                            mc3.absorb(mc5);
                        }
                    }
                }
            }
        }

        if (!hasAnyModel && textBlock) {
            return;
        }
        if (matrix2 == null || matrix2.size() == 0) {
            return;
        }

        // Filter and score the found cells.
        int bestScore = -10000;
        // bestScore starts at -10000, so candidates with negative totals from header weights can
        // still win; ties are collected only at non-zero scores.
        Candidate[] best = null;
        boolean dirty = mi.isRegexMatch();
        for (Candidate mc2 : matrix2.values()) {
            if (dirty) {
                if (!mi.isRegexMatch(getRawText(mc2.row, mc2.col))) {
                    continue;
                }
                // flagged records that the candidate's data text passed the regex.
                mc2.flagged = true;
            }
            // Once regex keys are collected, candidates must sit on one of the key rows.
            if (context.rowKeys != null && context.checked && context.dirty) {
                if (!context.rowKeys.contains(mc2.row)) {
                    continue;
                }
            }

            int total = mc2.totalScore();
            if (total > bestScore) {
                best = new Candidate[] { mc2 };
                bestScore = total;
            } else if (total == bestScore && bestScore != 0) {
                best = best == null ? new Candidate[] { mc2 } : ArrayUtil.append(best, mc2);
            }
        }

        if (best == null) {
            best = new Candidate[] {};
        }
        // One-column tuples whose best candidates all share a row take the first after sorting and
        // skip narrowing.
        if (best.length > 0 && context.locked && Candidate.allSameRow(best)) {
            Arrays.sort(best);
            model_cell.slots = new Candidate[] { best[0] };
            return;
        }

        model_cell.slots = best;

        narrowCandidates(model_cell);

        Candidate[] slots = model_cell.slots;
        // Without a left-header match, and with every candidate in one column, the topmost
        // unclaimed data cell is claimed. If all are claimed and the item has axis values directly
        // under the sheet mapping, the child is left unmatched.
        if (slots != null && slots.length > 1 && !topSpanMatch) {
            boolean same_columns = true;
            int colIndex = -1;
            for (Candidate mc2 : slots) {
                if (colIndex == -1) {
                    colIndex = mc2.col;
                } else if (colIndex != mc2.col) {
                    same_columns = false;
                    break;
                }
            }

            if (same_columns) {
                // keep the top most candidate.
                Candidate.sortByRow(slots);
                for (Candidate c : slots) {
                    CellRow r = rawGrid.rows[c.row];
                    if (r == null) {
                        continue;
                    }
                    TaggedCell mc3 = c.col < r.cells.length ? r.cells[c.col] : null;
                    if (mc3 == null) {
                        mc3 = new TaggedCell();
                        try {
                            r.cells[c.col] = mc3;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (mc3.getMapInfo() == null) {
                        model_cell.slots = new Candidate[] { c };
                        mc3.setMapInfo(mi);
                        return;
                    }
                }

                if (model_cell.slots.length > 1 && model_cell.getMapInfo() instanceof MapItemType) {
                    MapItemType mit = (MapItemType) model_cell.getMapInfo();
                    if (mit.getAxisValues() != null && mit.getAxisValues().size() > 0) {
                        if (mit.getParent() instanceof SheetMapping) {
                            model_cell.slots = null;
                            return;
                        }
                    }
                }
            }
        }
        model_cell.slots = slots;
    }

    /**
     * True when the data row exists and hasMapping reports a claimed cell on it; rows past the
     * grid count as untagged.
     */
    private boolean isCellTagged(int idx2) {
        if (idx2 < rawGrid.rows.length) {
            CellRow rx = rawGrid.rows[idx2];
            return rx != null ? rx.hasMapping() : false;
        }
        return false;
    }

    private void filterColumns(SheetTagContext context, Set<Integer> rowKeys) {
        CellRow[] rawRows = rawGrid.rows;
        MapInfoSlots[] pages = grid.getFilledRows();

        if (pages == null || pages.length <= 1) {
            return;
        }
        for (Integer j : rowKeys) {
            int row = j.intValue();
            if (row >= rawRows.length) {
                rowKeys.remove(j);
                continue;
            }
            CellRow rowData = rawRows[row];
            if (rowData.cells.length == 0) {
                rowKeys.remove(j);
                continue;
            }
            String colName = rowData.cells[0] != null ? rowData.cells[0].text : null;
            if (StringUtils.isEmpty(colName)) {
                continue;
            }
            for (int idx = 0; idx < pages.length; idx++) {
                MapInfoSlots pr = pages[idx];
                MappedCell mc = pr.cells[0];
                if (mc == null) {
                    continue;
                }
                if (StringUtils.equals(colName, mc.label)) {
                    rowKeys.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * 找出表内每一行纵向表格的列, 查找结果赋值到MapInfoSlots.owner
     */
    private void resolveTupleColumns(SheetTagContext context) {
        // Gives each collected template row a MappingEntry listing the data rows it owns. With
        // regex keys, the keys visible in that row are used. Otherwise a key is kept when its data
        // row's length is within i of the template row's width, trying i from 0 to 4 and stopping
        // at the first i that keeps any. A template width of 6 with data rows of widths 6 and 8
        // keeps only the first.
        if (context.tuple == null || this.loops == null) {
            return;
        }
        int maxLenght;

        Set<Integer> rowKeys = context.collectRowIds();

        for (MapInfoSlots rowInfo : context.pages) {
            maxLenght = rowInfo.cells.length;
            Set<Integer> items = new HashSet<>();
            CellRow[] rawRows = rawGrid.rows;
            if (context.checked && context.dirty) {
                for (Integer j : rowKeys) {
                    if (rowInfo.hasVisibleId(j.intValue())) {
                        items.add(j);
                    }
                }
            }
            if (items.size() == 0) {
                for (int i = 0; i < 5; i++) { //最多允许误差5个
                    for (Integer j : rowKeys) {
                        int row = j.intValue();
                        if (row < rawRows.length) {
                            CellRow cur = rawRows[row];
                            if (Math.abs(cur.cells.length - maxLenght) <= i)
                                items.add(j);
                        }
                    }
                    if (items.size() > 0) break;  //找到符合情况的i 直接退出
                }
            }
            int index = -1;
            int[] indexes = new int[items.size()];
            for (Integer j : items) {
                index++;
                indexes[index] = j.intValue();
            }
            MappingEntry entry = new MappingEntry();
            entry.indexes = indexes;
            entry.mapInfo = context.tuple;
            // For regular templates, the owned rows may be shifted when the headers above do not
            // line up. A failure is printed and the entry is still stored.
            if (context.visible && indexes.length > 0) {
                try {
                    shiftTupleColumns(context, entry, rowInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            rowInfo.owner = entry;
        }
    }

    /**
     * 当因表格错位, 调整坐标偏移, 导致命名范围不存在列上.
     */
    private void shiftTupleColumns(SheetTagContext context, MappingEntry entry, MapInfoSlots rowInfo) {

        // For each owned index, looks up to five template rows above, at the column index minus
        // the level. It counts labelled cells and those covering that column, and stops at the
        // first level where all of them, or more than half, cover it; the last level that did not
        // stop becomes the offset. With level 1 uncovered and level 2 covered, index 12 becomes
        // 11, and slots on row 12 move to row 11.
        MapTuple mt = entry.mapInfo instanceof MapTuple ? (MapTuple) entry.mapInfo : null;
        if (mt == null) {
            return;
        }

        int indexIn = rowInfo.indexIn(grid);
        if (indexIn == -1) {
            return;
        }

        int[] indexes = entry.indexes;
        for (int idx = 0, rn = indexes.length; idx < rn; idx++) {
            int indexIn2 = indexes[idx];
            int offset = 0;
            for (int i = 1; i < 6; i++) {
                int row = indexIn - i;
                if (row < 0) {
                    break;
                }
                MapInfoSlots ri = grid.rows[row];
                if (ri == null) {
                    break;
                }
                // table column
                int col = indexIn2 - i;
                if (col < 0) {
                    break;
                }
                int labeled = 0;
                int count = 0;
                for (MappedCell cx : ri.cells) {
                    if (cx == null || !cx.hasLabel()) {
                        continue;
                    }
                    ++count;
                    if (cx.coversColumn(col)) {
                        ++labeled;
                    }
                }

                if (count == labeled) {
                    break;
                } else if (labeled > 0) {
                    double f = 1.0 * labeled / count;
                    if (f > 0.5) {
                        break;
                    }
                }
                offset = i;
            }

            if (offset == 0) {
                continue;
            }
            int idx2 = indexIn2 - offset;
            indexes[idx] = idx2;
            for (MappedCell cx : rowInfo.cells) {
                if (cx == null || cx.slots == null) {
                    continue;
                }
                for (Candidate c : cx.slots) {
                    if (c.row == indexIn2) {
                        c.row = idx2;
                    }
                }
            }
        }
    }

    // ================================================================================
    private class AliasLookup {
        /**
         * Alias table from the report setting for the sheet bound by bindSheet; it stays null
         * until then, so lookups return null.
         */
        ReportDataAlias dataAlias = null;

        /**
         * Must run before resolveAliasList. It sets the alias's sheet name, or leaves dataAlias
         * null when the setting has no alias table.
         */
        public void bindSheet(String sheetName) {
            dataAlias = reportSetting.getDataAlias();
            if (dataAlias == null) {
                return;
            }
            dataAlias.setSheetName(sheetName);
        }

        public List<String> resolveAliasList(String name, TaggedCell c, List<String> topNames) {
            if (dataAlias == null) {
                return null;
            }
            String value = dataAlias.get(name);
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            List<String> list = new ArrayList<>();

            if (!value.contains("@con_top:")) {
                list.add(converter.normalizeHeader(value));
                topNames.add("");
                return list;
            }

            String[] values = StringUtils.split(value, "|");
            for (String j : values) {
                if (!j.startsWith("@con_top:")) {
                    continue;
                }
                String tag = resolveConTop(j, c);
                if (tag == null) {
                    continue;
                }
                String k = dataAlias.get(name + j);
                if (StringUtils.isEmpty(k)) {
                    continue;
                }
                list.add(converter.normalizeHeader(k));
                topNames.add(tag);
                return list;
            }
            return null;
        }

        private String resolveConTop(String j, TaggedCell top) {
            String prefix = "@con_top:";
            j = j.substring(prefix.length());
            if (StringUtils.isEmpty(j)) {
                return null;
            }
            String[] items = StringUtils.split(j, ">");
            if ((items == null) || (items.length == 0)) {
                return null;
            }

            List<String> ls = new ArrayList<>();
            for (int i2 = 1; i2 < items.length; i2++) {
                ls.add(converter.normalizeHeader(items[i2]));
            }
            items = StringUtils.split(items[0], ";");
            List<String> ll = new ArrayList<>();
            for (String k : items) {
                ll.add(converter.normalizeHeader(k));
            }

            for (int i = top.row - 1; i >= 0; i--) {
                CellRow cur = rawGrid.rows[i];
                if ((cur == null) || (cur.cells.length <= top.col)) {
                    continue;
                }
                TaggedCell cc = cur.cells[top.col];
                if (cc == null) {
                    continue;
                }
                int idx1 = ls.indexOf(cc.text);
                int idx2 = ll.indexOf(cc.text);
                if ((idx1 < 0) && (idx2 < 0)) {
                    continue;
                }
                return (idx2 >= 0) ? cc.text : null;
            }
            return null;
        }
    }

    private class CommentRules {
        /**
         * Set by detectBitable, which must run before the other rules that read these.
         */
        private Sheet templateSheet;
        private Sheet dataSheet;
        private List<IMapInfo> mapInfos;

        private boolean detectBitable(Sheet model, Sheet sheet, List<IMapInfo> mapInfos) {
            this.templateSheet = model;
            this.dataSheet = sheet;
            this.mapInfos = mapInfos;
            // The caption cache from an earlier sheet is dropped.
            this.candidateCache = null;
            boolean bitable = false;
            MappedCell ctx = null;
            String comment0 = null;

            Map<CellAddress, ? extends Comment> comments = model.getCellComments();
            if (comments.size() == 0) {
                return bitable;
            }

            for (CellAddress addr : comments.keySet()) {
                String value = comments.get(addr).getString().getString();
                if (value == null) {
                    continue;
                }

                MapInfoSlots r = grid.rows[addr.getRow()];
                MappedCell ctx2 = r.cells[addr.getColumn()];
                if (ctx2 == null) {
                    continue;
                }
                ctx2.setRemark(value);

                if (value.indexOf("bitable") >= 0) {
                    bitable = true;
                    ctx = ctx2;
                    comment0 = value;
                    continue;
                }

                // When one comment holds both rules, @ifnull= takes precedence over @top=.
                if (value.indexOf("@ifnull=") >= 0) {
                    applyIfNullRule(value, ctx2);
                } else if (value.indexOf("@top=") >= 0) {
                    applyTopRule(value, ctx2);
                }
            }

            // match_first holds pairs such as A-B;C-D, and each pair gives B's first data match to
            // A; parts without exactly two names are ignored.
            String order = (String) reportSetting.getParameter("match_first");
            if (!StringUtils.isEmpty(order)) {
                String[] rows = StringUtils.split(order, ';');
                for (int j = 0; j < rows.length; j++) {
                    order = rows[j];
                    String[] names = StringUtils.split(order, '-');
                    if (names.length == 2) {
                        moveMatchFirst(names[0], names[1]);
                    }
                }
            }

            if (ctx != null) {
                aliasLookup.bindSheet(model.getSheetName());
                applyCaptionRules(comment0, ctx);
            }
            return bitable;
        }

        /**
         * True when any comment text on the sheet contains bitable.
         */
        private boolean hasBitableComment(Sheet sheet) {
            Map<CellAddress, ? extends Comment> comments = sheet.getCellComments();
            if (comments.size() == 0) {
                return false;
            }
            for (CellAddress addr : comments.keySet()) {
                String value = comments.get(addr).getString().getString();
                if ((value == null) || (null != value && -1 == value.indexOf("bitable"))) {
                    continue;
                }
                return true;
            }
            return false;
        }

        private void applyTopRule(String value, MappedCell ctx) {
            int index = value.indexOf("@top=");
            if (index < 0 || ctx.spans == null || ctx.spans.length == 0) {
                return;
            }
            value = value.substring(index + "@top=".length());
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String[] items = StringUtils.split(value, ">");
            if (items.length == 0) {
                return;
            }
            String[] filters = StringUtils.split(items[0], ";");
            List<String> excludes = new ArrayList<>();
            for (String j : filters) {
                excludes.add(converter.normalizeHeader(j));
            }
            List<String> filters2 = new ArrayList<>();
            for (int idx = 1; idx < items.length; idx++) {
                filters2.add(converter.normalizeHeader(items[idx]));
            }
            List<TaggedCell> filtered = new ArrayList<>();
            List<TaggedCell> matched = new ArrayList<>();
            for (int idx = 0; idx < ctx.spans.length; idx++) {
                TaggedCell c = ctx.spans[idx];
                boolean any = false;
                for (int rn = c.row - 1; rn >= 0; rn--) {
                    CellRow cur = rawGrid.rows[rn];
                    if (cur == null || cur.cells.length <= c.col) {
                        continue;
                    }
                    TaggedCell cc = cur.cells[c.col];
                    if (cc != null) {
                        int i2 = filters2.indexOf(cc.text);
                        int i3 = excludes.indexOf(cc.text);
                        if (i3 >= 0 || i2 >= 0) {
                            if (i3 >= 0) {
                                matched.add(c);
                            }
                            any = true;
                            break;
                        }
                    }
                }

                if (!any) {
                    filtered.add(c);
                }
            }
            if (matched.size() > 0) {
                ctx.spans = new TaggedCell[matched.size()];
                matched.toArray(ctx.spans);
            } else if (filtered.size() > 0) {
                if (excludes.indexOf("null") >= 0) {
                    ctx.spans = new TaggedCell[filtered.size()];
                    filtered.toArray(ctx.spans);
                } else {
                    ctx.spans = null;
                }
            } else {
                ctx.spans = null;
            }
        }

        private void applyIfNullRule(String value, MappedCell ctx) {
            int index = value.indexOf("@ifnull=");
            if (index < 0 || (ctx.spans != null && ctx.spans.length > 0)) {
                return;
            }
            value = value.substring(index + "@ifnull=".length());
            if (StringUtils.isEmpty(value)) {
                return;
            }
            String[] items = StringUtils.split(value, '|');
            for (String k : items) {
                String values = converter.normalizeHeader(k);
                for (int idx = 0; idx < grid.rows.length; idx++) {
                    MapInfoSlots r = grid.rows[idx];
                    if (r == null) {
                        continue;
                    }
                    for (int col = 0; col < r.cells.length; col++) {
                        MappedCell cc = r.cells[col];
                        if (cc == null) {
                            continue;
                        }
                        if (cc.label != values) {
                            continue;
                        }
                        if (cc.spans == null || cc.spans.length <= 0) {
                            continue;
                        }
                        ctx.spans = cc.spans;
                        cc.spans = null;
                        return;
                    }
                }
            }
        }

        // 把 name2 的第一个匹配单元格移给 name
        private void moveMatchFirst(String name, String name2) {
            // Finds the first template cell labelled name; if it already has data matches, nothing
            // changes. Otherwise the first cell labelled name2 with at least two matches hands
            // over its first: name2 matched at rows 5 and 9 leaves name with row 5 and name2 with
            // row 9.
            MappedCell ctx2 = null;
            for (int idx = 0; idx < grid.rows.length; idx++) {
                MapInfoSlots r = grid.rows[idx];
                if (r == null) {
                    continue;
                }
                for (int col = 0; col < r.cells.length; col++) {
                    ctx2 = r.cells[col];
                    if (ctx2 == null) {
                        continue;
                    }
                    if (!name.equals(ctx2.label)) {
                        ctx2 = null;
                        continue;
                    }
                    if (ctx2.spans != null && ctx2.spans.length > 0) {
                        return;
                    }
                    break;
                }
                if (ctx2 != null) {
                    break;
                }
            }

            if (ctx2 == null) {
                return; // not found
            }

            for (int idx = 0; idx < grid.rows.length; idx++) {
                MapInfoSlots r = grid.rows[idx];
                if (r == null) {
                    continue;
                }
                for (int col = 0; col < r.cells.length; col++) {
                    MappedCell cc = r.cells[col];
                    if (cc == null) {
                        continue;
                    }
                    if (!name2.equals(cc.label)) {
                        continue;
                    }
                    if (cc.spans == null || cc.spans.length <= 1) {
                        continue;
                    }
                    ctx2.spans = new TaggedCell[] { cc.spans[0] };

                    cc.spans = ArrayUtils.remove(cc.spans, 0);
                    return;
                }
            }
        }

        private void applyCaptionRules(String value, MappedCell ctx) {

            if (ctx.spans == null || ctx.spans.length == 0) {
                return;
            }

            TaggedCell tag = ctx.spans[0];

            // dataMustExist requires at least two mapped data columns with text on the chosen row;
            // indexOf > 0 means it cannot be the comment's first characters.
            boolean excluded = value.indexOf("dataMustExist") > 0;

            // captionCol supplies one column letter, read at a fixed offset after the word, for a
            // template column that maps to the caption's own data column when it has no match.
            int limitCol = value.indexOf("captionCol");
            if (limitCol > 0) {
                limitCol = CellReference.convertColStringToIndex(value.substring(limitCol + 12, limitCol + 13));
            }

            // 模板列 -> 实例列
            Map<Integer, Integer> itemsLeft = new HashMap<Integer, Integer>();
            List<Integer> cells = new ArrayList<>();
            int maxCol = 0;

            MapInfoSlots matrixRow = grid.rows[ctx.row];
            // A caption matched at data column 1, with template column 2 matched at data column 4,
            // gives itemsLeft {2→4} and maxCol 4.
            for (int idx = ctx.column + 1; idx < matrixRow.cells.length; idx++) {
                TaggedCell src2;
                MappedCell left = matrixRow.cells[idx];
                if (left == null) {
                    continue;
                }
                if (left.spans != null && left.spans.length != 0) {
                    src2 = left.spans[0];
                } else {
                    if (left.column != limitCol) {
                        continue;
                    }
                    src2 = tag;
                }

                if (src2 == null) {
                    continue;
                }
                itemsLeft.put(left.column, src2.col);
                cells.add(src2.col);
                if (maxCol < src2.col) {
                    maxCol = src2.col;
                }
            }
            if (itemsLeft.size() == 0) {
                return;
            }

            List<IMapInfo> nested = new ArrayList<>();
            MapTuple mat = null;
            int itargetSheetIndex = dataWorkbook.getSheetIndex(dataSheet);
            // Tuple items are remembered in mat, the last one winning, for the remainder step.
            for (IMapInfo mi : mapInfos) {
                if (mi.getMapType() == MapType.Tuple) {
                    mat = (MapTuple) mi;
                    continue;
                }
                if (!(mi instanceof MapItemType)) {
                    continue;
                }
                Range tr = resolveRange(mi.getName());
                if (tr == null || tr.getRowCount() > 1 || tr.getColumnCount() > 1) {
                    continue;
                }
                int idx = tr.getRowIndex();
                int idx2 = tr.getColumnIndex();
                // Only one-cell items below the caption row in a mapped template column are placed
                // here.
                if (!(idx > ctx.row && itemsLeft.containsKey(idx2))) {
                    continue;
                }
                if (grid.rows.length <= idx || grid.rows[idx].cells.length <= ctx.column) {
                    continue;
                }
                // cur is the item's row label: the template cell in the caption's column on the
                // item's row.
                MappedCell cur = grid.rows[idx].cells[ctx.column];
                if (cur == null || cur.spans == null || cur.spans.length == 0) {
                    nested.add(mi);
                    continue;
                }
                TaggedCell s2 = null;
                // Among the row label's data matches, the first in the caption's data column whose
                // target is unclaimed, and with dataMustExist whose row has data, is used.
                for (int k = 0; k < cur.spans.length; k++) {
                    s2 = cur.spans[k];
                    if (s2 == null) {
                        continue;
                    }
                    int crow = s2.row;
                    if (s2.col != tag.col) {
                        s2 = null;
                        continue;
                    }

                    if (excluded) {
                        // 需要至少两列有数据
                        int r = 0;
                        for (Integer j : itemsLeft.values()) {
                            int col2 = j.intValue();
                            TaggedCell cx = rawGrid.rows[crow].cells[col2];
                            if (cx != null && cx.text != null && !StringUtils.isEmpty(cx.text.trim())) {
                                ++r;
                            }
                        }
                        if (r <= 1) {
                            continue;
                        }
                    }

                    // The target is the label match's row in the data column mapped from the
                    // item's template column; an empty target gets a TaggedCell so it can be
                    // claimed.
                    s2 = rawGrid.rows[crow].cells[itemsLeft.get(idx2).intValue()];
                    if (s2 == null) {
                        s2 = new TaggedCell();
                        s2.row = crow;
                        s2.col = itemsLeft.get(idx2);
                        rawGrid.rows[crow].cells[itemsLeft.get(idx2).intValue()] = s2;
                    } else if (s2.getMapInfo() != null) {
                        // 对应的单元格已经被标注, 取下一个
                        continue;
                    }
                    // A label with several matches is cut down to the one used, so later items on
                    // the same template row pick the same data row.
                    if (cur.spans.length > 1) {
                        cur.spans = new TaggedCell[] { s2 };
                    }

                    s2.setMapInfo(mi);
                    Candidate mc2 = new Candidate(s2.row, s2.col);
                    writeNameRef(findName(mi.getName()), mc2, itargetSheetIndex, tr, templateSheet.getSheetName(),
                            dataSheet.getSheetName(), 0);
                    break;
                }

                // No usable match: the item goes to the retry list and the label's matches are
                // cleared.
                if (s2 == null) {
                    nested.add(mi);
                    cur.spans = null;
                }
            }

            // 按数据别名匹配尚未标注的行
            List<MappedCell> nested2 = new ArrayList<>();
            CellRow[] rows = rawGrid.rows;
            // Alias step. Each data row below the caption with no claimed cell from the caption
            // column rightwards has its caption text looked up in the data aliases. The first
            // retried item whose row label is among the returned labels, and whose @top= remark,
            // if any, names the same top header, gets that data cell as its only match.
            for (int crow = tag.row + 1; crow < rows.length; crow++) {
                CellRow rawRow = rows[crow];
                boolean any = false;
                for (int st = tag.col; st < rawRow.cells.length; st++) {
                    TaggedCell cx = rawRow.cells[st];
                    if (cx == null) {
                        continue;
                    }
                    if (cx.getMapInfo() != null) {
                        any = true;
                        break;
                    }
                }

                if (any) {
                    continue;
                }

                TaggedCell tag2 = rawRow.cells[tag.col];
                if (tag2 == null) {
                    continue;
                }

                String text = StrUtils.getTextEscapeSeq(tag2.source);
                List<String> topFiltered = new ArrayList<>();
                List<String> mapped = aliasLookup.resolveAliasList(text, tag2, topFiltered);
                if (mapped == null || mapped.size() <= 0) {
                    continue;
                }

                for (IMapInfo mi : nested) {
                    Range tr = resolveRange(mi.getName());
                    int idx = tr.getRowIndex();
                    MappedCell cc = grid.rows[idx].cells[ctx.column];
                    int fi = cc != null ? mapped.indexOf(cc.label) : -1;
                    if (fi < 0) {
                        continue;
                    }
                    String topName = topFiltered.get(fi);
                    if (!StringUtils.isEmpty(topName) && !StringUtils.isEmpty(cc.getRemark())
                            && cc.getRemark().indexOf("@top=") >= 0
                            && cc.getRemark().indexOf("@top=" + topName) < 0) {
                        continue;
                    }
                    cc.spans = new TaggedCell[] { tag2 };
                    nested2.add(cc);
                    break;
                }
            }

            // 再处理模板中的 @ifnull 注释
            {
                // @ifnull comments run again, since earlier steps may have left cells without
                // matches; each cell with such a comment joins the retry list.
                Map<CellAddress, ? extends Comment> comments = templateSheet.getCellComments();
                if (comments.size() > 0) {
                    for (CellAddress addr : comments.keySet()) {
                        String comment = comments.get(addr).getString().getString();
                        if (comment == null) {
                            continue;
                        }
                        MapInfoSlots r = grid.rows[addr.getRow()];
                        MappedCell ctx2 = r.cells[addr.getColumn()];
                        if (comment.indexOf("@ifnull=") >= 0) {
                            applyIfNullRule(comment, ctx2);
                            nested2.add(ctx2);
                        }
                    }
                }
            }

            // Second naming pass, limited to row labels set by the alias or @ifnull steps that now
            // have exactly one match.
            for (IMapInfo mi : mapInfos) {
                if (mi.getMapType() == MapType.Tuple) {
                    mat = (MapTuple) mi;
                    continue;
                }
                if (!(mi instanceof MapItemType)) {
                    continue;
                }
                Range tr = resolveRange(mi.getName());
                if (tr == null || tr.getRowCount() > 1 || tr.getColumnCount() > 1) {
                    continue;
                }
                int idx = tr.getRowIndex();
                int idx2 = tr.getColumnIndex();
                if (!(idx > ctx.row && itemsLeft.containsKey(idx2))) {
                    continue;
                }
                if (grid.rows.length <= idx || grid.rows[idx].cells.length <= ctx.column) {
                    continue;
                }
                MappedCell cur = grid.rows[idx].cells[ctx.column];
                if (cur == null) {
                    continue;
                }

                if (!nested2.contains(cur)) {
                    continue;
                }
                if (cur.spans == null || cur.spans.length != 1) {
                    continue;
                }
                int crow = cur.spans[0].row;
                TaggedCell s2 = rawGrid.rows[crow].cells[itemsLeft.get(idx2).intValue()];
                if (s2 == null) {
                    s2 = new TaggedCell();
                    s2.row = crow;
                    s2.col = itemsLeft.get(idx2).intValue();
                    rawGrid.rows[crow].cells[itemsLeft.get(idx2).intValue()] = s2;
                } else if (s2.getMapInfo() != null) {
                    // 对应的单元格已经被标注, 跳过
                    continue;
                }
                s2.setMapInfo(mi);
                Candidate mc2 = new Candidate(s2.row, s2.col);
                writeNameRef(findName(mi.getName()), mc2, itargetSheetIndex, tr, templateSheet.getSheetName(),
                        dataSheet.getSheetName(), 0);
            }

            // The remainder step runs only when a tuple exists and the comment contains
            // remainderSave.
            if (mat == null || value.indexOf("remainderSave") < 0) {
                return;
            }

            // 未标注的剩余行追加到实例工作表末尾
            int nextRow = rows.length;
            // A data row is copied when no cell from the caption column rightwards is claimed, and
            // some mapped data column other than the caption's holds text. Numeric values stay
            // numeric, others become text, and each cell style is reused.
            for (int crow = tag.row + 1; crow < rows.length; crow++) {
                CellRow rawRow = rows[crow];
                boolean anyLabeledCell = false;
                boolean nonEmpty = false;
                for (int st = tag.col; st < rawRow.cells.length; st++) {
                    TaggedCell cx = rawRow.cells[st];
                    if (cx == null) {
                        continue;
                    }
                    if (cx.getMapInfo() != null) {
                        anyLabeledCell = true;
                        break;
                    }

                    if (st == tag.col) {
                        continue;
                    }

                    if (nonEmpty || !cells.contains(st)) {
                        continue;
                    }
                    nonEmpty = !StringUtils.isEmpty(cx.text);
                }

                if (anyLabeledCell || !nonEmpty) {
                    continue;
                }
                Row row = dataSheet.createRow(nextRow++);
                for (int st = tag.col; st < rawRow.cells.length; st++) {
                    TaggedCell cx = rawRow.cells[st];
                    if (cx == null) {
                        continue;
                    }
                    Cell to = row.createCell(cx.col);
                    Cell from2 = dataSheet.getRow(cx.row).getCell(cx.col);
                    to.setCellStyle(from2.getCellStyle());
                    if (from2.getCellTypeEnum() == CellType.NUMERIC) {
                        to.setCellValue(from2.getNumericCellValue());
                    } else {
                        to.setCellValue(RangeUtils.getText(from2));
                    }
                }
                // 填入列表头文本
                String text = resolveCellText(rawRow.cells[tag.col], ctx.column);
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                row.createCell(maxCol + 1).setCellValue(text);
            }

            // Tuple children are named on the first copied row. Mapped columns use their data
            // column, template column 0 uses the extra column maxCol+1, and other columns are
            // skipped. The tuple itself is then named from the leftmost of those columns, sized
            // like its template range.
            int firstNewRow = rows.length;
            int minCol = -1;
            for (IMapInfo mi : mat.getChildren()) {
                Range tr = resolveRange(mi.getName());
                if (tr == null || tr.getRowCount() > 1 || tr.getColumnCount() > 1) {
                    continue;
                }
                int idx = tr.getColumnIndex();
                int col;
                if (!itemsLeft.containsKey(idx)) {
                    if (idx != 0) {
                        continue;
                    }
                    col = maxCol + 1;
                } else {
                    col = itemsLeft.get(idx).intValue();
                }
                if (minCol < 0 || minCol > col) {
                    minCol = col;
                }
                Candidate cx = new Candidate(firstNewRow, col);
                writeNameRef(findName(mi.getName()), cx, itargetSheetIndex, tr, templateSheet.getSheetName(),
                        dataSheet.getSheetName(), 0);
            }

            // 标注组合字段的范围引用
            Range tupleRange = resolveRange(mat.getName());
            Candidate tupleCell = new Candidate(firstNewRow, minCol);
            writeNameRef(findName(mat.getName()), tupleCell, itargetSheetIndex, tupleRange, templateSheet.getSheetName(),
                    dataSheet.getSheetName(), 0);
        }

        /**
         * Maps a data cell to the template cell in the caption's column that matched it alone;
         * resolveCellText builds it once per sheet, and detectBitable resets it.
         */
        private Map<TaggedCell, MappedCell> candidateCache = null;

        /**
         * Turns a configured |-separated list of template names into a display path. Each one-cell
         * name contributes the template cell in column limitCol on its row. With several, a header
         * search above src may choose one; otherwise the first is used. Returns null when none
         * qualifies.
         */
        private String resolveAliasCell(String value, TaggedCell src, int limitCol) {
            String[] items2 = StringUtils.split(value, "|");
            List<MappedCell> ctxs = new ArrayList<>();
            for (String name : items2) {
                Range tr = resolveRange(name);
                if (tr == null || tr.getColumnCount() != 1 || tr.getRowCount() != 1) {
                    continue;
                }
                Cell c2 = tr.getCell(0, 0);
                MapInfoSlots row = grid.rows[c2.getRowIndex()];
                MappedCell ctx = row.cells[limitCol];
                if (ctx == null) {
                    continue;
                }
                ctxs.add(ctx);
            }
            int chosen = 0;
            if (ctxs.size() == 0) {
                return null;
            }
            if (ctxs.size() > 1) {
                List<MappedCell> topCtxs = new ArrayList<>();
                List<TaggedCell> topCells = new ArrayList<>();
                for (int idx = 0; idx < ctxs.size(); idx++) {
                    MappedCell ctx2 = findLeftHeader(ctxs.get(0));
                    topCtxs.add(ctx2);
                    if (ctx2 == null || ctx2.spans == null || ctx2.spans.length != 1) {
                        topCells.add(null);
                        continue;
                    }
                    topCells.add(ctx2.spans[0]);
                }
                // 查找最近的匹配左侧列表头
                for (int i = src.row - 1; i >= 0; i--) {
                    TaggedCell c = rawGrid.rows[i].cells[src.col];
                    if (c == null) {
                        continue;
                    }
                    int idx = topCells.indexOf(c);
                    if (idx < 0) {
                        continue;
                    }
                    chosen = idx;
                    break;
                }
            }
            MappedCell ctx = ctxs.get(chosen);
            MappedCell topCtx = findLeftHeader(ctx);
            return joinHeaders(topCtx, ctx);
        }

        /**
         * Returns the nearest template cell above in the same column with a smaller border-style
         * value; a cell whose style is 0 has none.
         */
        private MappedCell findLeftHeader(MappedCell ctx) {
            Short bs = ctx.getBorderStyle();
            if (bs == 0) {
                return null;
            }
            MappedCell ctx2 = null;
            for (int p = ctx.row - 1; p >= 0; p--) {
                ctx2 = grid.rows[p].cells[ctx.column];
                if (ctx2 == null) {
                    continue;
                }
                short bs2 = ctx2.getBorderStyle();
                if (bs2 < bs) {
                    return ctx2;
                }
            }
            return null;
        }

        /**
         * Joins display labels as top-->cell, or gives the cell's label alone when there is no
         * top.
         */
        private String joinHeaders(MappedCell top, MappedCell ctx) {
            return top != null ? top.fallbackLabel + "-->" + ctx.fallbackLabel : ctx.fallbackLabel;
        }

        private String joinPath(String vl, String tx) {
            return !StringUtils.isEmpty(vl) ? vl + "-->" + tx : tx;
        }

        /**
         * Finds the template path that best describes a leftover data row's caption. A report
         * parameter keyed by template sheet name, a dot and the caption can name the template
         * items directly. Otherwise headers above the caption that matched one template cell open
         * a block of deeper-styled rows, and unmatched labelled rows there are scored by
         * similarity. With no score, every such row in the column is scored. The highest score
         * wins; none gives an empty string.
         */
        public String resolveCellText(TaggedCell src, int limitCol) {
            if (src == null) {
                return "";
            }
            String header = src.text;
            if (StringUtils.isEmpty(header)) {
                return "";
            }

            String key = templateSheet.getSheetName() + "." + StringUtils.trim(src.source);
            Object dstRef = reportSetting.getParameter(key);
            if (dstRef != null) {
                String text = dstRef.toString();
                if (!StringUtils.isEmpty(text)) {
                    String showText = resolveAliasCell(text, src, limitCol);
                    if (!StringUtils.isEmpty(showText)) {
                        return showText;
                    }
                }
            }

            if (candidateCache == null) {
                candidateCache = new HashMap<>();
                for (MapInfoSlots r : grid.rows) {
                    MappedCell cur = r.cells[limitCol];
                    if (cur == null) {
                        continue;
                    }
                    if (cur.spans == null || cur.spans.length != 1) {
                        continue;
                    }
                    candidateCache.put(cur.spans[0], cur);
                }
            }

            List<String> values = new ArrayList<>();
            List<Double> score = new ArrayList<>();
            Set<MappedCell> matched = new HashSet<>();

            CellRow r2;
            TaggedCell cur;
            MappedCell ctx;
            for (int r = src.row - 1; r >= 0; r--) {
                r2 = rawGrid.rows[r];
                cur = r2.cells[src.col];
                ctx = cur != null ? candidateCache.get(cur) : null;
                if (ctx != null) {
                    MapInfoSlots r3 = grid.rows[ctx.row + 1];

                    if (r3 == null) {
                        if (ctx.getBorderStyle() == 0) {
                            break;
                        }
                    } else {
                        MappedCell child = r3.cells[limitCol];
                        // A next row styled deeper than the header opens its block; the scan stops
                        // at the first labelled row that is not deeper.
                        if (child != null && child.getBorderStyle() > ctx.getBorderStyle()) {
                            // 向下寻找属于该表头的更深层级字段
                            for (int rn = ctx.row + 1; rn < grid.rows.length; rn++) {
                                MapInfoSlots r4 = grid.rows[rn];
                                MappedCell m2 = r4.cells[limitCol];
                                if (m2 == null || StringUtils.isEmpty(m2.label)) {
                                    continue;
                                }

                                if (matched.contains(m2)) {
                                    continue;
                                }
                                int bs3 = m2.getBorderStyle();
                                if (bs3 <= ctx.getBorderStyle()) {
                                    break; // 该字段不属于当前左侧列表头区块
                                }

                                matched.add(m2);

                                if (m2.spans != null && m2.spans.length > 0) {
                                    continue;
                                }

                                // Rows without any mapped cell are skipped, as they cannot take a
                                // name.
                                if (isBlankRow(grid.rows[rn])) {
                                    continue;
                                }

                                double sim = reportSetting.getRecommandSetting().getSimilary(m2.label, header);
                                if (sim > 0) {
                                    String h = joinHeaders(ctx, m2);
                                    values.add(h);
                                    score.add(sim);
                                }
                            }
                        }
                        if (ctx.getBorderStyle() == 0) {
                            break;
                        }
                    }
                }
            }

            if (score.size() == 0) {
                List<String> paths = new ArrayList<>();
                for (MapInfoSlots r : grid.rows) {
                    MappedCell mc = r.cells[limitCol];
                    if (mc == null || StringUtils.isEmpty(mc.label)) {
                        continue;
                    }

                    short ls = mc.getBorderStyle();
                    // paths keeps the latest label per border-style level, so a level-1 label Cash
                    // seen after a level-0 label Assets gives Assets-->Cash.
                    if (paths.size() <= ls + 1) {
                        for (int i = paths.size(); i <= ls + 1; i++) {
                            paths.add("");
                        }
                    }

                    paths.set(ls, mc.fallbackLabel);

                    if (matched.contains(mc)) {
                        continue;
                    }

                    if (mc.spans != null && mc.spans.length > 0) {
                        continue;
                    }

                    if (isBlankRow(r)) {
                        continue;
                    }

                    double sim = reportSetting.getRecommandSetting().getSimilary(mc.label, src.text);
                    if (sim > 0) {
                        String h = ls <= 0 ? mc.fallbackLabel : joinPath(paths.get(ls - 1), mc.fallbackLabel);
                        values.add(h);
                        score.add(sim);
                    }
                }
            }

            // 取相似度最高的一个
            if (score.size() > 0) {
                // The strict comparison keeps the earliest of equal scores.
                int top = 0;
                Double v = score.get(top);
                for (int i2 = 1; i2 < score.size(); i2++) {
                    if (v.compareTo(score.get(i2)) < 0) {
                        top = i2;
                        v = score.get(i2);
                    }
                }
                return values.get(top);
            } else {
                return "";
            }
        }

        /**
         * True when no cell of the template row carries a mapping, even if the row has text.
         */
        private boolean isBlankRow(MapInfoSlots r) {
            for (int i = 0; i < r.cells.length; i++) {
                MappedCell cc = r.cells[i];
                if (cc == null) {
                    continue;
                }
                if (cc.getMapInfo() == null) {
                    continue;
                }
                return false;
            }
            return true;
        }
    }
}
