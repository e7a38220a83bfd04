/*
 * Copies defined names from a template workbook into a data workbook so that matching data cells
 * carry the template's names. doAddTemplateNames is the entry point: in copy-only mode it copies
 * _GBC-prefixed names to data sheets with the same names; otherwise it stores the books and
 * mapping, loads the template names into definedNames and tags each template sheet that has a
 * same-named data sheet. A sheet whose mapping has no tuples, loops or axis items gets its names
 * copied with the sheet name swapped. Other sheets build a template grid (mappedGrid) and a data
 * grid (sheetGrid). A first pass locates candidate data positions, and a second pass writes names
 * through writeNameRef, fillExpanded and fillExpandedColumn; both grids exist only while one sheet
 * is tagged.
 */
package net.obsavex.xbrl.excel.tagging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ExpandDirection;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.TupleType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

import system.xml.NameTable;
import system.xml.XmlNameTable;
import system.xmlmind.util.ArrayUtil;

public class SmartTaggingGZW {
    /**
     * When true, doAddTemplateNames only copies _GBC-prefixed names and does none of the grid
     * matching.
     */
    private boolean copyNamesOnly;
    private Workbook dataBook;
    private Workbook templateBook;
    /**
     * Maps name text to Name; loadNames and initNames2 both merge into this one map, so a later
     * put replaces an earlier name with the same text, even from another sheet or book.
     */
    private Map<String, Name> definedNames;
    /**
     * Per sheet name, maps a Cell to the names covering it: a single String for one name, an
     * ArrayList<String> for several. getCellNames builds each sheet's map once and never rebuilds
     * it.
     */
    private Map<String, Map<Cell, Object>> cellNameMap;
    private WorkbookMapping wbMapping;
    private XmtTemplate template;
    /**
     * Tri-state: null means needsRelocate decides from the mapping. tagSheet clears it to null
     * before each sheet, so within tagAllSheets the decision always comes from the mapping.
     */
    private Boolean relocate;
    /**
     * Both buildMappedGrid and buildSheetGrid store their trimmed cell texts through this one
     * table.
     */
    private XmlNameTable nameTable = new NameTable();
    /**
     * Template-side matrix for the sheet being tagged; built by buildMappedGrid and cleared at the
     * end of tagSheetWithMapping.
     */
    private SheetMatrix mappedGrid;
    /**
     * Data-side grid of non-blank cells for the sheet being tagged; its lifetime matches
     * mappedGrid.
     */
    private SheetGrid sheetGrid;
    /**
     * Shared by writeNameRef, fillExpanded and fillExpandedColumn, each of which calls
     * setLength(0) before building a formula.
     */
    private StringBuilder formulaBuilder = new StringBuilder();

    /**
     * Adds every template name to definedNames, creating the map on first use. Any Throwable from
     * the workbook ends the loop quietly, keeping the names read so far, and the map is still
     * assigned.
     */
    private void loadNames(Workbook templateBook) {
        Map<String, Name> map = (definedNames == null) ? new HashMap() : definedNames;
        int i = 0;

        int len = templateBook.getNumberOfNames();

        try {
            for (; i < len; ++i) {
                Name name = templateBook.getNameAt(i);
                map.put(name.getNameName(), name);
            }
        } catch (Throwable e) {
        }
        definedNames = map;
    }

    /**
     * Same merge as loadNames but from the data workbook; data names replace template names that
     * have the same text.
     */
    public void initNames2(Workbook dataBook) {
        Map<String, Name> map = (definedNames == null) ? new HashMap() : definedNames;
        int i = 0;

        int len = dataBook.getNumberOfNames();

        try {
            for (; i < len; ++i) {
                Name name = dataBook.getNameAt(i);
                map.put(name.getNameName(), name);
            }
        } catch (Throwable e) {
        }

        definedNames = map;
    }

    /**
     * 根据模板加入命名区域
     * @param dataBook
     * @param tplBook
     */
    public void doAddTemplateNames(Workbook dataBook, Workbook tplBook, XmtTemplate template, WorkbookMapping wbMapping) {
        // With either book missing nothing is copied or tagged.
        if (dataBook == null || tplBook == null)
            return;

        if (this.copyNamesOnly) {

            int len = tplBook.getNumberOfNames();
            Map<String, Integer> sheetMap = new HashMap<String, Integer>();

            for (int i = 0; i < len; ++i) {
                Name name = tplBook.getNameAt(i);

                // Only names beginning with the _GBC prefix are copied; all other template names
                // are ignored.
                if (!name.getNameName().startsWith("_GBC"))
                    continue;

                String sheetName = name.getSheetName();
                // Caches getSheetIndex per sheet name, including -1 for sheets the data book
                // lacks, so each sheet is looked up once.
                Integer sheetIndex = sheetMap.get(sheetName);

                if (sheetIndex == null) {
                    sheetIndex = dataBook.getSheetIndex(sheetName);
                    sheetMap.put(sheetName, sheetIndex);
                }

                // Names whose sheet is missing from the data book are skipped rather than created
                // with a bad scope.
                if (sheetIndex == null || sheetIndex == -1)
                    continue;

                // The copy is scoped to the same-named data sheet, and its formula is copied
                // unchanged because the sheet names match. Any exception from the setters
                // propagates to the caller.
                Name copy = dataBook.createName();
                copy.setSheetIndex(sheetIndex);
                copy.setNameName(name.getNameName());
                copy.setRefersToFormula(name.getRefersToFormula());
            }
        } else {
            // Every later step reads these fields rather than parameters, so they must be set
            // before tagAllSheets runs.
            this.dataBook = dataBook;
            this.templateBook = tplBook;
            this.template = template;
            this.wbMapping = wbMapping;

            tagAllSheets();
        }
    }

    private void tagAllSheets() {
        Workbook bookTemp = this.templateBook;
        // Merges into any existing definedNames, for example one already filled by initNames2.
        loadNames(bookTemp);

        int len = bookTemp.getNumberOfSheets();
        for (int i = 0; i < len; ++i) {

            Sheet sheetTemp = bookTemp.getSheetAt(i);
            String sheetName = sheetTemp.getSheetName();

            // Data sheets are paired with template sheets by exact sheet name; template sheets
            // without a partner are only logged.
            Sheet sheetData = this.dataBook.getSheet(sheetName);
            if (sheetName.contains("QCF121 ")) {
                int q = 0;
            }
            if (sheetData == null) {
                System.out.println("method SmartTagging.java smartTag():数据文件没有sheet," + sheetName);
            }
            if (sheetData != null) {
                tagSheet(sheetData, sheetTemp);
            }
        }
    }

    public Boolean isRelocate() {
        return this.relocate;
    }


    public void setRelocate(Boolean value) {
        this.relocate = value;
    }

    /**
     * With relocate null, returns true as soon as any map item is a Tuple or a Loop, or is an Item
     * with axis values. It returns false for a mapping of plain items or a null item list, and
     * that false result selects the plain name copy in tagSheet.
     */
    private boolean needsRelocate(SheetMapping sheetMapping) {
        Boolean relocate = isRelocate();

        if (relocate == null) {
            if (sheetMapping.getMapItems() != null) {
                Iterator iter = sheetMapping.getMapItems().iterator();

                while (iter.hasNext()) {
                    IMapInfo mi = (IMapInfo) iter.next();
                    if (mi.getMapType() == MapType.Tuple || mi.getMapType() == MapType.Loop) {
                        return true;
                    }

                    if (mi.getMapType() == MapType.Item && ((MapItem) mi).getAxisValues() != null) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            // An explicit setting overrides the scan of the mapping.
            return relocate;
        }
    }

    public SheetMapping getMappingFromName(String sheetName) {
        // A sheet whose template name has no direct mapping is identified through a defined name
        // whose formula refers to that sheet.
        for (Name dn : this.definedNames.values()) {
            String formula = dn.getRefersToFormula();
            // Accepts both the quoted form, with embedded quotes doubled as Excel writes them
            // (sheet A'B gives 'A''B'!), and the bare form SheetName!.
            boolean isParticipant = formula.startsWith("'" + sheetName.replace("'", "''") + "'!") || formula.startsWith(sheetName + "!");
            if (isParticipant) {
                // Returns the first sheet mapping, in getSheetMappings order, that contains the
                // first participating name found. Because definedNames is a HashMap, the order in
                // which names are tried is not fixed.
                for (SheetMapping sm : wbMapping.getSheetMappings()) {
                    if (sm.getName().contains("QCF12 ")) {
                        System.out.println();
                    }
                    if (sm.containName(dn.getNameName())) {
                        return sm;
                    }
                }
            }
        }
        return null;
    }

    private void tagSheet(Sheet sheetData, Sheet sheetTemp) {
        String sheetTempName = sheetTemp.getSheetName();
        SheetMapping sheetMapping = null;
        // Without a workbook mapping no sheet can be tagged.
        if (this.wbMapping == null) {
            return;
        }
        // The direct lookup by template sheet name comes first; the defined-name search is only a
        // fallback.
        sheetMapping = this.wbMapping.getSheetMapping(sheetTempName);
        if (sheetMapping == null) {
            sheetMapping = getMappingFromName(sheetTempName);
        }
        // Sheets whose mapping is missing or empty get no names at all.
        if (sheetMapping != null && sheetMapping.getMapItems() != null && sheetMapping.getMapItems().size() != 0) {
            this.relocate = null;
            if (!this.needsRelocate(sheetMapping)) {
                // Fixed-layout path: the data sheet is taken to share the template's cell
                // positions, so each _GBC name on the template sheet is copied and scoped to this
                // data sheet.
                String sheetDataName = sheetData.getSheetName();
                int index = this.dataBook.getSheetIndex(sheetData);
                int len = this.templateBook.getNumberOfNames();

                for (int i = 0; i < len; ++i) {
                    Name name = this.templateBook.getNameAt(i);

                    try {
                        // Broken references are skipped, because copying them would only produce
                        // further #REF! names.
                        if (name.getRefersToFormula().endsWith("#REF!")) {
                            continue;
                        }

                        if (!sheetTempName.equals(name.getSheetName()) || !name.getNameName().startsWith("_GBC")) {
                            continue;
                        }

                        Name copy = this.dataBook.createName();
                        copy.setSheetIndex(index);
                        copy.setNameName(name.getNameName());
                        // Replaces every occurrence of the template sheet name in the formula,
                        // which only changes anything when the data sheet's name differs. Failures
                        // are logged per name and the loop continues.
                        copy.setRefersToFormula(name.getRefersToFormula().replace(sheetTempName, sheetDataName));
                    } catch (Exception err) {
                        System.out.println(err.getMessage());
                    }
                }

            } else {
                // Layouts with tuples, loops or axis items may be shifted in the data, so
                // positions are found by matching labels.
                tagSheetWithMapping(sheetData, sheetTemp, sheetMapping);
            }
        }
    }

    /**
     * 根据模板中的名字，获取名字在模板表中的范围
     * @param name 名字
     * @return 范围
     */
    private Range getRangeByName(String name) {
        // Returns null for an unknown name or a #REF! formula. The formula is parsed as one
        // contiguous EXCEL97 area, and a parse failure throws, which callers catch as Throwable.
        // The returned range is in template-sheet coordinates.
        Name name1 = this.definedNames.get(name);
        if (name1 != null) {

            String expr = name1.getRefersToFormula();
            if (expr.endsWith("#REF!")) {
                return null;
            } else {
                AreaReference aref = new AreaReference(expr, SpreadsheetVersion.EXCEL97);
                return new AreaRange(this.templateBook, aref);
            }
        } else {
            return null;
        }
    }

    /**
     * 获取名字
     * @param name 名字
     * @return 命名区域对象
     */
    private Name getDefinedName(String name) {
        return this.definedNames.get(name);
    }

    /**
     * Sizes the matrix from the widest row: getLastCellNum is one past the last column, so rows
     * ending at 3 and 7 give 7 columns, and an empty sheet still gets 1 row and 1 column.
     */
    private void buildMappedGrid(Sheet sheetTemp, SheetMapping sheetMapping) {
        int lastRow = sheetTemp.getLastRowNum();
        short maxCol = 1;

        for (int row = 0; row <= lastRow; ++row) {
            Row rowObj = sheetTemp.getRow(row);
            if (rowObj != null) {
                short len = rowObj.getLastCellNum();
                if (len > maxCol) {
                    maxCol = len;
                }
            }
        }

        // The whole matrix has lastRow + 1 rows; rows with no cells keep a null slot.
        this.mappedGrid = new SheetMatrix(lastRow + 1, maxCol, sheetTemp, sheetMapping);

        for (int row = 0; row <= lastRow; ++row) {
            Row rowObj = sheetTemp.getRow(row);
            if (rowObj != null) {
                short len = rowObj.getLastCellNum();
                short firstColIndex = rowObj.getFirstCellNum();
                // A firstCellNum of -1 means the row has no cells, so its slot stays null.
                if (firstColIndex != -1) {
                    // Each row's slot array is sized to that row's own last cell number, not to
                    // maxCol, so callers must bounds-check columns per row.
                    MapInfoSlots rowx = new MapInfoSlots(len);

                    mappedGrid.rows[row] = rowx;

                    for (int col = firstColIndex; col < len; ++col) {
                        Cell cell = rowObj.getCell(col);
                        if (cell != null) {
                            String text = RangeUtils.getText(cell);
                            if (text != null) {
                                text = text.trim();
                            }

                            MappedCell mappedCell = null;

                            // The first call for this sheet builds its name map, which can create
                            // empty rows and cells in the template sheet; the loop bounds were
                            // fixed earlier, so such new rows beyond lastRow are not visited.
                            String[] names = getCellNames(cell);
                            if (names != null && names.length != 0) {
                                for (String name : names) {
                                    IMapInfo mapInfo = sheetMapping.getMapInfo(name);
                                    // Names that the sheet mapping does not know are ignored; a
                                    // cell covered by several mapped names keeps all of them.
                                    if (mapInfo == null) {
                                        continue;
                                    }

                                    if (mappedCell == null) {
                                        mappedCell = new MappedCell();
                                    }

                                    mappedCell.addMapInfo(mapInfo);
                                }
                            }

                            boolean isEmpty = StringUtils.isEmpty(text);
                            // A cell is recorded if it carries mapped names or non-blank text. Its
                            // label stays null when the text is blank, so named but empty cells
                            // can be told apart from label cells.
                            if (mappedCell != null || !isEmpty) {
                                if (mappedCell == null) {
                                    mappedCell = new MappedCell();
                                }

                                mappedCell.row = row;
                                mappedCell.column = col;
                                mappedCell.label = isEmpty ? null : this.nameTable.add(text);

                                rowx.cells[col] = mappedCell;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 创建并填充矩阵网格，收集每一个非空单元格的内容、位置等
     * @param sheetData
     */
    private void buildSheetGrid(Sheet sheetData) {
        // Same sizing rule as buildMappedGrid: the grid has lastRow + 1 rows and at least one
        // column.
        int lastRow = sheetData.getLastRowNum();
        short maxCol = 1;

        for (int i = 0; i <= lastRow; ++i) {
            Row row = sheetData.getRow(i);
            if (row != null) {
                short last = row.getLastCellNum();
                if (last > maxCol) {
                    maxCol = last;
                }
            }
        }

        this.sheetGrid = new SheetGrid(lastRow + 1, maxCol, sheetData);

        for (int i = 0; i <= lastRow; ++i) {
            Row row = sheetData.getRow(i);
            if (row != null) {
                short lastCellNum = row.getLastCellNum();
                short firstCellNum = row.getFirstCellNum();
                if (firstCellNum != -1) {
                    CellRow rowx = new CellRow(lastCellNum);
                    this.sheetGrid.rows[i] = rowx;
                    for (int ii = firstCellNum; ii < lastCellNum; ++ii) {
                        Cell cell = row.getCell(ii);
                        if (cell != null) {
                            String str = RangeUtils.getText(cell);
                            if (str != null) {
                                str = str.trim();
                            }

                            // Only cells with non-blank trimmed text are recorded; each TaggedCell
                            // keeps its data row, data column and text.
                            if (!StringUtils.isEmpty(str)) {
                                TaggedCell cell2 = new TaggedCell();
                                cell2.row = i;
                                cell2.col = ii;
                                cell2.text = this.nameTable.add(str);

                                rowx.cells[ii] = cell2;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike tagSheet, it uses only the direct mapping lookup and skips both the defined-name
     * fallback and the relocation test.
     */
    private void tagSheetByName(Sheet sheetData, Sheet sheetTemp) {
        String sheetName = sheetTemp.getSheetName();
        SheetMapping sheetMapping = this.wbMapping.getSheetMapping(sheetName);
        tagSheetWithMapping(sheetData, sheetTemp, sheetMapping);
    }

    /**
     * 分工作表进行映射
     * @param sheetData
     * @param sheetTemp
     * @param sheetMapping
     */
    private void tagSheetWithMapping(Sheet sheetData, Sheet sheetTemp, SheetMapping sheetMapping) {
        int sheetIndexData = this.dataBook.getSheetIndex(sheetData);

        // Both grids must exist before initialize, which receives the data grid and data sheet,
        // and before any fill method reads mappedGrid.
        buildMappedGrid(sheetTemp, sheetMapping);
        buildSheetGrid(sheetData);
        this.mappedGrid.initialize(this.sheetGrid, sheetData, null);

        Iterator mirror;
        IMapInfo mi;
        Range rng;

        // First pass: only locates candidates, storing them as slots on template cells; no names
        // are written yet.
        for (mirror = sheetMapping.getMapItems().iterator(); mirror.hasNext(); ) {
            mi = (IMapInfo) mirror.next();

            try {
                rng = this.getRangeByName(mi.getName());
                if (rng == null) {
                    continue;
                }
            } catch (Throwable e) {
                System.err.println(e.getMessage());
                continue;
            }

            switch (mi.getMapType()) {
                case Tuple:
                case Loop:
                    this.fillTuple(sheetData, sheetTemp, rng, mi, sheetMapping);
                    break;
                default:
                    this.fillItem(sheetData, sheetTemp, rng, mi, sheetMapping);
            }
        }
        if (sheetData.getSheetName().contains("QCF121 ")) {
            int x = 0;
        }
        // Runs between the passes, after every top-level item has been located and before any name
        // is written.
        this.mappedGrid.placeholder();

        // Second pass: writes the names. Ranges are resolved again here, so a name that failed in
        // the first pass is skipped again.
        mirror = sheetMapping.getMapItems().iterator();

        while (mirror.hasNext()) {
            mi = (IMapInfo) mirror.next();

            try {
                rng = this.getRangeByName(mi.getName());
            } catch (Throwable e) {
                System.err.println(e.getMessage());
                continue;
            }

            if (rng == null) {
                continue;
            }

            switch (mi.getMapType()) {
                case Tuple:
                    MapTuple mt = (MapTuple) mi;
                    // Both tuple kinds reach fillExpanded: NestedLevel1 explicitly, and the others
                    // by falling through into the Loop case.
                    if (mt.getTupleType() == TupleType.NestedLevel1) {
                        this.fillExpanded(sheetData, sheetTemp, rng, mi, sheetMapping, -1);
                        break;
                    }
                case Loop:
                    this.fillExpanded(sheetData, sheetTemp, rng, mi, sheetMapping, -1);
                    break;
                default:
                    // Plain item: reads the slots that fillItem stored on the mapped cell at the
                    // template range's top-left; positions outside the matrix are skipped.
                    if (rng.getRowIndex() < this.mappedGrid.rows.length) {
                        MapInfoSlots row = this.mappedGrid.rows[rng.getRowIndex()];
                        if (row != null && rng.getColumnIndex() < row.cells.length) {
                            MappedCell mcl = row.cells[rng.getColumnIndex()];
                            if (mcl != null) {
                                Candidate[] slots = mcl.slots;
                                if (slots != null && slots.length > 1) {
                                    System.out.println("found more than 1 matched cells: " + mi.getName() + " - " + mi.toString());
                                } else if (slots == null || slots.length == 0) {
                                    // Leaves the switch, so an item with no located position gets
                                    // no name.
                                    break;
                                }
                                // 多个匹配时取第一个
                                Name tempName = this.getDefinedName(mi.getName());
                                Candidate candidate = slots[0];
                                // writeNameRef sizes the data range from the template range
                                // anchored at the chosen slot.
                                this.writeNameRef(tempName, candidate, sheetIndexData, rng, sheetTemp.getSheetName(), sheetData.getSheetName());
                            } else {
                                System.out.println("Should not occur, cell not found!");
                            }
                        }
                    }
            }
        }
        // 释放本表的网格
        this.mappedGrid = null;
        this.sheetGrid = null;
    }

    /**
     * 获取单元格所属的命名区域名字
     *
     * @param cell 单元格
     * @return 单元格的名字
     */
    public String[] getCellNames(Cell cell) {
        // Returns null for a null cell or a cell with no names. Otherwise it returns the names in
        // collection order, which follows the HashMap order of definedNames.
        if (cell == null) {
            return null;
        }

        Sheet sheet = cell.getSheet();
        String sheetName = sheet.getSheetName();

        if (this.cellNameMap == null) {
            this.cellNameMap = new HashMap<>();
        }

        // Built once per sheet name from every defined name whose sheet equals this one; names
        // whose getSheetName throws are skipped.
        Map<Cell, Object> cellMap = this.cellNameMap.get(sheet.getSheetName());
        if (cellMap == null) {
            cellMap = new HashMap<>();

            this.cellNameMap.put(sheet.getSheetName(), cellMap);

            Iterator<Name> iter = this.definedNames.values().iterator();

            while (iter.hasNext()) {
                Name name = iter.next();
                String name2 = null;

                try {
                    name2 = name.getSheetName();
                } catch (Throwable e) {
                    continue;
                }

                if (name2.equals(sheetName)) {
                    name2 = name.getRefersToFormula();

                    try {
                        // Contiguous formulas parse directly; a parse failure falls into the
                        // catch, where only non-contiguous formulas are retried piece by piece and
                        // others are dropped.
                        AreaReference areaRef = new AreaReference(name2, SpreadsheetVersion.EXCEL97);
                        this.collectCellNames(name, sheet, areaRef, cellMap);
                    } catch (IllegalArgumentException ex) {
                        // 不连续的区域按连续子区域逐个收集
                        if (!AreaReference.isContiguous(name.getRefersToFormula())) {
                            try {
                                AreaReference[] areas = AreaReference.generateContiguous(name2);
                                for (AreaReference ar : areas) {
                                    this.collectCellNames(name, sheet, ar, cellMap);
                                }
                            } catch (IllegalArgumentException ex2) {
                            }
                        }
                    }
                }
            }
        }

        Object obj = cellMap.get(cell);
        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            return new String[]{(String) obj};
        } else {
            ArrayList<String> list = (ArrayList<String>) obj;
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * 收集单元格的命名（可能有多个）
     * @param name 命名区域的名字
     * @param sheet 所属Sheet对象
     * @param ref 命名区域引用的范围
     * @param cellMap 返回值
     */
    private void collectCellNames(Name name, Sheet sheet, AreaReference ref, Map<Cell, Object> cellMap) {
        // Creates any missing row or cell in the sheet so that each covered position has a Cell
        // object to use as a key; this modifies the sheet it is given.
        CellReference[] refs = ref.getAllReferencedCells();

        for (CellReference rc : refs) {
            Row row = sheet.getRow(rc.getRow());
            if (row == null) {
                row = sheet.createRow(rc.getRow());
            }

            Cell cell = row.getCell(rc.getCol());
            if (cell == null) {
                cell = row.createCell(rc.getCol());
            }

            // The value starts as one String and becomes an ArrayList when a second name arrives.
            // For example, A1 covered by X and then Y goes from "X" to [X, Y]; the same name
            // arriving twice is listed twice.
            Object obj = cellMap.get(cell);
            if (obj == null) {
                cellMap.put(cell, name.getNameName());
            } else if (obj instanceof String) {
                ArrayList<String> list = new ArrayList<>();
                list.add((String) obj);
                list.add(name.getNameName());

                cellMap.put(cell, list);
            } else if (obj instanceof ArrayList) {
                ArrayList<String> list = (ArrayList<String>) obj;
                list.add(name.getNameName());
            }
        }
    }

    /**
     * Scores data positions for the template cell at the range's top-left by projecting nearby
     * label cells onto their data occurrences. It stores the best-scoring positions as that cell's
     * slots.
     */
    private void findMatchedCells(Sheet sheetData, Sheet sheetTemp, Range rng, IMapInfo mi, SheetMapping sheetMapping, File outFile) {
        // A reusable probe key: a copy is stored the first time a position is met, and later
        // labels that project to the same position add entries to that stored Candidate.
        Candidate parm = new Candidate(-1, -1);
        MapInfoSlots slots = this.mappedGrid.rows[rng.getRowIndex()];
        if (slots == null) {
            System.out.println("Should not occur, template sheet row missing.");
            return;
        }
        boolean isMax = false;
        MappedCell mcl = slots.cells[rng.getColumnIndex()];
        Map<Candidate, Candidate> candidates = new HashMap<>();
        int right = rng.getColumnIndex();

        // 向左查找带标签的单元格
        for (int col = right - 1; col > -1; --col) {
            MappedCell mcl2 = slots.cells[col];
            if (mcl2 != null && mcl2.hasLabel() && mcl2.spans != null) {
                // Shifts each data occurrence by the template distance: an item in column 5 with a
                // label in column 2 (offset 3) and that label found at data (10, 1) gives the
                // candidate (10, 4).
                int offset = right - col;
                for (TaggedCell tc : mcl2.spans) {
                    parm.row = tc.row;
                    parm.col = tc.col + offset;
                    Candidate c2 = candidates.get(parm);
                    if (c2 == null) {
                        c2 = parm.copy();
                        candidates.put(c2, c2);
                    }

                    c2.addEntry(tc, true);
                    this.mappedGrid.collectLeftCells(c2, rng.getRowIndex(), col);
                }
            }
        }

        // 向上查找带标签的单元格
        int bottom = rng.getRowIndex();
        for (int rx = bottom - 1; rx > -1; --rx) {
            MapInfoSlots theRow = this.mappedGrid.rows[rx];
            if (theRow != null && right < theRow.cells.length) {
                MappedCell mcl2 = theRow.cells[right];
                if (mcl2 != null && mcl2.hasLabel() && mcl2.spans != null) {
                    // Upward counterpart: a label 2 rows above the item, found at data (20, 6),
                    // proposes the candidate (22, 6).
                    int offset = bottom - rx;
                    for (TaggedCell sc : mcl2.spans) {
                        parm.row = sc.row + offset;
                        parm.col = sc.col;
                        Candidate c2 = candidates.get(parm);
                        if (c2 == null) {
                            c2 = parm.copy();
                            candidates.put(c2, c2);
                        }

                        c2.addEntry(sc, false);
                        this.mappedGrid.collectUpwardCells(c2, rx, right, isMax, -1, -1);
                    }
                }
            }
        }

        if (candidates.size() == 0) {
            System.out.println("not found matched cell: " + mi.getName() + " - " + mi.toString());
            return;
        }

        // 取得分最高的候选位置
        int maxScore = 0;
        Candidate[] targets = null;

        for (Candidate c : candidates.keySet()) {
            // maxScore starts at 0, so candidates scoring 0 join targets only while nothing scores
            // higher; if all score below 0, targets stays null and the length check below throws.
            if (c.totalScore() > maxScore) {
                targets = new Candidate[]{c};
                maxScore = c.totalScore();
            } else if (c.totalScore() == maxScore) {
                targets = ArrayUtil.append(targets, c);
            }
        }

        // Ties are kept together, so several equally scored positions become several slots;
        // tagSheetWithMapping later uses the first.
        mcl.slots = targets;
        if (targets.length > 1) {
            System.out.println("found more than 2 matched cells: " + mi.getName() + " - " + mi.toString());
        }
    }

    private void fillItem(Sheet sheetData, Sheet sheetTemp, Range rng, IMapInfo mi, SheetMapping sheetMapping) {
        Candidate parm = new Candidate(-1, -1);
        System.out.println("mi.getname:" + mi.getName());
        if (mi.getName().equals("_GBC_937241f4d3e34c78b352c0979bc85864")) {
            int v = 9;
        }
        if (mi.getName().equals("_GBC_bdb0e6a510e04d3d92314fa7f0cec344")) {
            int v = 9;
        }
        // getRow is used rather than rows[], so rows outside the array may still give slots; a
        // null row is only logged.
        MapInfoSlots slots = this.mappedGrid.getRow(rng.getRowIndex());
        if (slots == null) {
            System.out.println("Should not occur, template sheet row missing.");
        } else {
            MappedCell mcl;
            // An axis item is skipped when its row is at or below the row that findNextRowValue
            // reports after it.
            if (((MapItemType) mi).getAxisValues() != null) {
                Integer nextRow = this.mappedGrid.findNextRowValue(rng.getRowIndex());
                if (nextRow != null && rng.getRowIndex() >= nextRow) {
                    return;
                }
            }
            mcl = slots.ensureCell(rng.getColumnIndex());
            int right = rng.getColumnIndex();
            int row = rng.getRowIndex();

            // 向上查找最近的已定位行，按行偏移推算数据中的位置
            for (int rx = row; rx > -1; --rx) {
                MapInfoSlots rowSlots;
                if (this.mappedGrid.rows.length > rx) {
                    rowSlots = this.mappedGrid.rows[rx];
                } else {
                    rowSlots = this.mappedGrid.getRow(rx);
                }

                if (rowSlots != null && right < rowSlots.cells.length) {
                    MappedCell mcl2 = rowSlots.firstFilled();
                    if (mcl2 != null) {
                        int y = row - rx;
                        if (mcl2.spans != null) {
                            TaggedCell tc = mcl2.spans[0];
                            // Only the row is relocated; the column stays the template column. For
                            // example, an item at template (12, 4) with the nearest labelled row 9
                            // found at data row 15 becomes the candidate (18, 4).
                            mcl.slots = new Candidate[]{new Candidate(tc.row + y, right)};
                            return;
                        }

                        // Without spans, a row that was already relocated serves as the anchor,
                        // but only if it also carries map info.
                        if (mcl2.slots != null && mcl2.getMapInfo() != null) {
                            mcl.slots = new Candidate[]{new Candidate(mcl2.slots[0].row + y, right)};
                            return;
                        }
                    }
                }
            }


            // Reached only when no row above gives an anchor; the item is left without slots and
            // so gets no name.
            if (mcl.slots == null) {
                System.out.println("not found matched cell.sheetName: " + sheetData.getSheetName() + ",simpleName:" + mi.getName());
            }
        }
    }

    /**
     * Second-pass writer for a tuple or loop that repeats down rows. colBase of -1 marks a
     * top-level call, which picks the data column itself; nested calls receive a base from their
     * parent.
     */
    private void fillExpanded(Sheet sheetData, Sheet sheetTemp, Range rng, IMapInfo mi, SheetMapping sheetMapping, int colBase) {
        if (rng.getRowIndex() >= this.mappedGrid.rows.length) {
            return;
        } else {
            XlRange xlrng = XlRange.create(rng);
            ExpandDirection expanded;
            // Tuples and loops expanding along columns are handed over to fillExpandedColumn.
            if (mi instanceof MapTuple) {
                expanded = ((MapTuple) mi).getEffectiveExpandDirection(xlrng);
                if (expanded == ExpandDirection.Column) {
                    this.fillExpandedColumn(sheetData, sheetTemp, rng, mi, sheetMapping, colBase);
                    return;
                }
            } else if (mi instanceof ForEach) {
                expanded = ((ForEach) mi).getEffectiveExpandDirection(xlrng);
                if (expanded == ExpandDirection.Column) {
                    this.fillExpandedColumn(sheetData, sheetTemp, rng, mi, sheetMapping, colBase);
                    return;
                }
            }

            MapInfoSlots rowx = this.mappedGrid.rows[rng.getRowIndex()];
            int firstCol = colBase;
            if (colBase == -1) {
                int[] firstCols = rowx.getAllIds();
                if (firstCols.length == 0) {
                    return;
                }

                // Defaults to the first value from getAllIds. When there are several, it switches
                // only if exactly one of them satisfies allHaveId; with none or several
                // qualifying, the first is kept.
                firstCol = firstCols[0];
                if (firstCols.length > 1) {
                    int[] targetCols = null;

                    for (int fcol : firstCols) {
                        if (rowx.allHaveId(fcol)) {
                            if (targetCols == null) {
                                targetCols = new int[]{fcol};
                            } else {
                                targetCols = ArrayUtils.add(targetCols, fcol);
                            }
                        }
                    }

                    if (targetCols != null && targetCols.length == 1) {
                        firstCol = targetCols[0];
                    }
                }
            }

            int index = this.dataBook.getSheetIndex(sheetData);
            if (mi.getChildren() == null) {
                return;
            }

            Iterator children = mi.getChildren().iterator();

            while (children.hasNext()) {
                IMapInfo mi2 = (IMapInfo) children.next();

                switch (mi2.getMapType()) {
                    case Tuple:
                    case Loop:
                        try {
                            Name name2 = this.getDefinedName(mi2.getName());
                            Range rng2 = this.getRangeByName(mi2.getName());
                            if (name2 != null && rng2 != null) {
                                // A nested group's base is the parent's firstCol shifted by the
                                // row distance between the two template ranges.
                                this.fillExpanded(sheetData, sheetTemp, rng2, mi2, sheetMapping, firstCol + (rng2.getRowIndex() - rng.getRowIndex()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        try {
                            MappedCell mcl = rowx.findCell(mi2);
                            if (mcl != null) {
                                // Only a slot that matches firstCol is written, which keeps every
                                // child item in the same repetition of the group. A failure on one
                                // child is printed and the loop moves on to the next.
                                Candidate candidate = mcl.findSlotByFirst(firstCol);
                                if (candidate != null) {
                                    this.writeNameRef(this.getDefinedName(mi2.getName()), candidate, index, this.getRangeByName(mi2.getName()), sheetTemp.getSheetName(), sheetData.getSheetName());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }

            // span holds zero-based first row, last row, first column and last column; rows gain 1
            // for A1 form. For example, {4, 9, 1, 3} gives 'Data'!$B$5:$D$10.
            int[] span = rowx.getSpan(firstCol, mi);
            Name name = this.dataBook.createName();
            name.setSheetIndex(index);
            name.setNameName(mi.getName());
            this.formulaBuilder.setLength(0);
            String sheetName = sheetData.getSheetName().replace("'", "''");
            String formula = this.formulaBuilder.append("'").append(sheetName).append("'!$").append(CellReference.convertNumToColString(span[2])).append("$").append(span[0] + 1).append(":").append(CellReference.convertNumToColString(span[3])).append("$").append(span[1] + 1).toString();

            try {
                // The name already exists when the formula is set, so a failing formula leaves a
                // created name without a reference; the error is only printed.
                name.setRefersToFormula(formula);
            } catch (Exception e) {
                System.out.println(e.getMessage() + " " + formula);
            }
        }
    }

    /**
     * Creates a name in the data book with the template name's text, scoped to the data sheet at
     * index. Nothing is created if the name, range or candidate is null.
     */
    private void writeNameRef(Name tempName, Candidate candidate, int index, Range tmpRange, String tplBookName, String dataBookName) {
        if (tempName == null || tmpRange == null || candidate == null) {
            return;
        }
        Name dataName = this.dataBook.createName();
        dataName.setSheetIndex(index);
        dataName.setNameName(tempName.getNameName());
        // Embedded quotes are doubled so that the quoted sheet prefix stays valid.
        dataBookName = dataBookName.replace("'", "''");
        // When the candidate is exactly the template's top-left, the name gets a single-cell
        // reference whatever the template range's size.
        if (tmpRange.getColumnIndex() == candidate.col && tmpRange.getRowIndex() == candidate.row ) {
            String name = tempName.getRefersToFormula();
            this.formulaBuilder.setLength(0);
            String expr = null;


            expr = this.formulaBuilder.append("'").append(dataBookName).append("'!$").append(CellReference.convertNumToColString(candidate.col)).append("$").append(candidate.row + 1).toString();
            try {
                dataName.setRefersToFormula(expr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.formulaBuilder.setLength(0);
            String expr = null;

            // Otherwise the template range's size is kept from the candidate: candidate (7, 2)
            // with 3 rows and 2 columns gives $C$8:$D$10. Unlike the first branch, a failure here
            // propagates to the caller.
            if (tmpRange.getColumnCount() <= 1 && tmpRange.getRowCount() <= 1) {
                expr = this.formulaBuilder.append("'").append(dataBookName).append("'!$").append(CellReference.convertNumToColString(candidate.col)).append("$").append(candidate.row + 1).toString();
            } else {
                expr = this.formulaBuilder.append("'").append(dataBookName).append("'!$").append(CellReference.convertNumToColString(candidate.col)).append("$").append(candidate.row + 1).append(":").append(CellReference.convertNumToColString(candidate.col + tmpRange.getColumnCount() - 1)).append("$").append(candidate.row + tmpRange.getRowCount()).toString();
            }
            dataName.setRefersToFormula(expr);
        }
    }

    /**
     * First-pass counterpart of fillExpanded: it walks the children recursively and only locates
     * them through fillItem, without writing names.
     */
    private void fillTuple(Sheet sheetData, Sheet sheetTemp, Range rng, IMapInfo mi, SheetMapping sheetMapping) {
        if (mi.getName().equals("_GBC_6b7b27f4496443d98eb3151793682dde")) {
            int w = 0;
        }
        // A tuple with a single child is flagged, since it may lack some of its columns;
        // processing still continues.
        if ((mi).getChildren().size() == 1) {
            System.out.println("tuple下只有一个元素，如果缺少列请修复tuple，sheet:" + sheetTemp.getSheetName() + ",name:" + mi.getName());
        }
        Iterator children = mi.getChildren().iterator();

        while (children.hasNext()) {
            IMapInfo mi2 = (IMapInfo) children.next();
            Range rng2 = null;

            try {
                rng2 = this.getRangeByName(mi2.getName());
            } catch (Throwable e) {
                System.err.println(e.getMessage());
                continue;
            }

            if (rng2 == null) {
                continue;
            }

            switch (mi2.getMapType()) {
                case Tuple:
                case Loop:
                    this.fillTuple(sheetData, sheetTemp, rng2, mi2, sheetMapping);
                    break;
                default:
                    this.fillItem(sheetData, sheetTemp, rng2, mi2, sheetMapping);
            }
        }

    }

    /**
     * Column-direction counterpart of fillExpanded: rowBase of -1 makes it pick the data row from
     * collectColumnIndexes over the template range.
     */
    private void fillExpandedColumn(Sheet sheetData, Sheet sheetTemp, Range rng, IMapInfo mi, SheetMapping sheetMapping, int rowBase) {
        if (rng.getRowIndex() >= this.mappedGrid.rows.length) {
            return;
        } else {
            XlRange xlrng = XlRange.create(rng);
            int firstRow = rowBase;
            if (rowBase == -1) {
                int[] firstRows = this.mappedGrid.collectColumnIndexes(xlrng);
                if (firstRows.length == 0) {
                    return;
                }

                // As in fillExpanded, the first value wins unless exactly one value passes
                // allCellsHaveIndex.
                firstRow = firstRows[0];
                if (firstRows.length > 1) {
                    int[] targetrows = null;

                    for (int frow : firstRows) {
                        if (this.mappedGrid.allCellsHaveIndex(frow, xlrng)) {
                            if (targetrows == null) {
                                targetrows = new int[]{frow};
                            } else {
                                targetrows = ArrayUtils.add(targetrows, frow);
                            }
                        }
                    }

                    if (targetrows != null && targetrows.length == 1) {
                        firstRow = targetrows[0];
                    }
                }
            }

            int index = this.dataBook.getSheetIndex(sheetData);
            if (mi.getChildren() == null) {
                return;
            }

            Iterator children = mi.getChildren().iterator();

            while (children.hasNext()) {
                IMapInfo mi2 = (IMapInfo) children.next();

                switch (mi2.getMapType()) {
                    case Tuple:
                    case Loop:
                        try {
                            Name name2 = this.getDefinedName(mi2.getName());
                            Range rng2 = this.getRangeByName(mi2.getName());
                            if (name2 != null && rng2 != null) {
                                // Nested groups go back through fillExpanded, which checks their
                                // own direction, with the base shifted by the column distance
                                // between the template ranges.
                                this.fillExpanded(sheetData, sheetTemp, rng2, mi2, sheetMapping, firstRow + (rng2.getColumnIndex() - rng.getColumnIndex()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        try {
                            MappedCell mcl = this.mappedGrid.findCellByInfoInRange(mi2, xlrng);
                            if (mcl != null) {
                                // findSlotBySecond selects the slot for this repetition using
                                // firstRow, mirroring findSlotByFirst in fillExpanded.
                                Candidate candidate = mcl.findSlotBySecond(firstRow);
                                if (candidate != null) {
                                    this.writeNameRef(this.getDefinedName(mi2.getName()), candidate, index, this.getRangeByName(mi2.getName()), sheetTemp.getSheetName(), sheetData.getSheetName());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }

            // Uses the same span layout as fillExpanded; here a formula failure from
            // setRefersToFormula propagates instead of being printed.
            int[] span = this.mappedGrid.findSpanFor(firstRow, mi, xlrng);
            Name name = this.dataBook.createName();
            name.setSheetIndex(index);
            name.setNameName(mi.getName());
            this.formulaBuilder.setLength(0);
            String sheetName = sheetData.getSheetName().replace("'", "''");
            name.setRefersToFormula(this.formulaBuilder.append("'").append(sheetName).append("'!$").append(CellReference.convertNumToColString(span[2])).append("$").append(span[0] + 1).append(":").append(CellReference.convertNumToColString(span[3])).append("$").append(span[1] + 1).toString());
        }
    }

    public WorkbookMapping getWbMapping() {
        return wbMapping;
    }

    /**
     * doAddTemplateNames replaces this value in its tagging mode.
     */
    public void setWbMapping(WorkbookMapping wbMapping) {
        this.wbMapping = wbMapping;
    }
}
