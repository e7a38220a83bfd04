/*
 * Writes one sheet's edited cell values back into an XBRL instance as facts. save sets the order
 * of work. loadCells reads the report setting, finds the sheet's mapping and sorts the cells into
 * per-group states keyed by group id. fillInstance then declares namespaces, builds the
 * current-period contexts and standard units, and turns each group's cells into item facts, placed
 * under the instance root or under a tuple fact bound to the group. renameGroupIds,
 * orderTupleFacts and removeDeletedTuples then align group ids with new fact ids, restore sheet
 * row order among tuples and drop tuples marked for deletion. The factsByName index, loaded from
 * the instance and extended as facts are added, is shared by every lookup of existing facts.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.report.ContextBuilder;
import net.obsavex.xbrl.excel.report.ExcelCenter;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.report.UnitBuilder;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.report.XbrlBuilder;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.NamespaceDeclare;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.util.time.Duration;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

/**
 * Serves as the IBuilder that ContextBuilder and UnitBuilder are given, so the identity, period,
 * current context ids and defined-name ranges they ask for come from the fields this class fills
 * in loadReportSetting and fillInstance.
 */
public class SheetDataStorage implements IBuilder {
    private SheetData sheetData;
    /**
     * Holds cells that carry no group id; loadCells registers it under the key "" so any parent-id
     * walk that ends at an empty id lands on it.
     */
    private CellGroupState rootGroup = new CellGroupState(null);
    /**
     * Maps group id to its working state; after renameGroupIds the key of each newly created tuple
     * group is the id of its fact in the document.
     */
    private Map<String, CellGroupState> groupsById = new HashMap<String, CellGroupState>();
    private SheetMapping sheetMapping;
    private WorkbookMapping workbookMapping;
    private XbrlInstance xbrlInstance;

    /**
     * Must run before fillInstance, because loadReportSetting sets the instance, fact index,
     * taxonomy set and period that every later step reads. The first sheet mapping whose name
     * equals the combined sheet-and-file name wins; SheetMappingNotFound is thrown when none
     * matches. The method returns true on every path that doesn't throw.
     */
    private boolean loadCells() {
        this.loadReportSetting(this.sheetData.getReport().getReportSetting());

        report = this.sheetData.getReport();
        for (WorkbookFile wf : this.sheetData.getReport().getWorkbooks()) {
            {
                WorkbookMapping wm = wf.getMapping();
                // Workbooks without a mapping can't hold the sheet's mapping, so they are passed
                // over.
                if (wm == null) {
                    continue;
                }
                for (SheetMapping sm : wm.getSheetMappings()) {
                    if (sm.getName().equals(ExcelCenter.getSheetNameWithSheetAndFile(this.sheetData.getSheetName()))) {
                        this.sheetMapping = sm;
                        this.workbookMapping = wm;
                        break;
                    }
                }
                // Stops the outer workbook loop as soon as the inner loop found a match, so a
                // later workbook with an equally named sheet mapping is never used.
                if (this.sheetMapping != null) {
                    break;
                }
            }
        }
        if (this.sheetMapping == null) {
            throw new SheetMappingNotFound(ExcelCenter.getSheetNameWithSheetAndFile(this.sheetData.getSheetName()));
        }

        // Registered before the groups so that a group id of "" refers to the root state.
        this.groupsById.put("", this.rootGroup);
        // Only groups with a non-empty id get a state; a group with an empty id is not registered,
        // and its cells are routed by their own group id below.
        for (CellGroup cg : this.sheetData.getCellGroups()) {
            String gid = cg.getId();
            if (!StringUtils.isEmpty(gid)) {
                CellGroupState gs = new CellGroupState(cg);
                this.groupsById.put(gid, gs);
            }
        }

        int size = this.sheetData.getCellValues().size();
        for (int i = 0; i < size; i++) {
            CellValue cv = this.sheetData.getCellValues().get(i);
            // A cell whose mapping is of type Multiple is replaced, in the sheet data's own list,
            // by a ScaleCellValue built from it, so every later reader of the list sees the scaled
            // form.
            IMapInfo info = this.sheetMapping.getParentMapping().tryGetMapping(cv.getName());
            if (info != null && info.getMapType() == MapType.Multiple) {
                CellValue cv2 = ScaleCellValue.create(cv);
                this.sheetData.getCellValues().set(i, cv2);
                cv = cv2;
            }

            String gid = cv.getGroupId();
            // A cell naming a group that has no state gets a new state parented to the root.
            // putValue keys by cell name, so a later cell with the same name in the same group
            // replaces the earlier one.
            if (StringUtils.isEmpty(gid)) {
                this.rootGroup.putValue(cv);
            } else {
                CellGroupState gs = this.groupsById.get(gid);
                if (gs == null) {
                    gs = new CellGroupState(null);
                    gs.setId(gid);
                    gs.setParentId("");
                    this.groupsById.put(gid, gs);
                }

                gs.putValue(cv);
            }
        }

        return true;
    }

    /**
     * Builds the two fallback context ids for the report period: a duration context from the start
     * date to the end date, and an instant context with a null start at the end date. fillInstance
     * calls it before any item fact is made, because createFactFromItem uses these ids when the
     * context builder gives none.
     */
    void resolvePeriodContexts(WorkbookMapping mapping) {
        ContextBuilder cb = this.contextBuilderFor(mapping);
        this.currentDurationContextId = cb.build(this.getPeriodStartDate(), this.getPeriodEndDate());
        this.currentInstantContextId = cb.build(null, this.getPeriodEndDate());
    }

    String currentDurationContextId;
    String currentInstantContextId;
    /**
     * The three unit ids below are created by initUnits and used by createFactFromItem when no
     * unit comes from a unitRef cell.
     */
    String sharesUnitId;
    String pureUnitId;
    String monetaryUnitId;
    /**
     * Per-share unit in the default currency, created on first use by unitRefForShares.
     */
    String defaultSharesUnitId;
    /**
     * Replaced in loadReportSetting by the setting's code without its prefix; initUnits then adds
     * the "iso4217:" prefix in place.
     */
    String currencyCode = "CNY";
    /**
     * Built in loadReportSetting from the bare currency code; numerator of the default per-share
     * unit.
     */
    QName defaultCurrencyQName;

    private ProcessContext processContext;

    @Override
    public ProcessContext getProcessContext() {
        // Each call creates a new ProcessContext over the instance's owner DTS and replaces the
        // stored one, so xbrlInstance must already be set.
        this.processContext = new ProcessContext(xbrlInstance.getOwnerDTS());
        return processContext;
    }

    @Override
    public String getDefaultScheme() {
        return this.defaultScheme;
    }

    @Override
    public String getDefaultIdentifier() {
        return this.defaultIdentifier;
    }
    String defaultIdentifier;
    String defaultScheme;
    String periodEndDate;
    String periodStartDate;
    TaxonomySet taxonomySet;

    @Override
    public String getPeriodEndDate() {
        return this.periodEndDate;
    }
    @Override
    public ContextElementType getDefaultContextElement() {
        // Without a loaded report setting, no default context element is reported.
        return (this.reportSetting == null) ? ContextElementType.None
                : this.reportSetting.getDefaultContextElement();
    }
    @Override
    public String getPeriodStartDate() {
        return this.periodStartDate;
    }

    @Override
    public String getCurrentPeriodDurationContextId() {
        return currentDurationContextId;
    }

    @Override
    public String getCurrentPeriodInstantContextId() {
        return currentInstantContextId;
    }

    /**
     * Created lazily by registerUnit; unitRefForCurrency and unitRefForShares read it, so
     * initUnits must have run first.
     */
    private Map<String, Unit> unitsById;
    private Workbook workbook;
    /**
     * Cache of the defined names of the workbook last passed to getRange.
     */
    private Map<String, Name> namesByName;

    @Override
    public Range getRange(Sheet sheet, String name) {
        return getRange(sheet.getWorkbook(), name);
    }
    @Override
    public Range getRange(Workbook workbook, String name) {
        if (this.workbook != workbook) {
            Map<String, Name> names = new HashMap<String, Name>();
            // The counter advances only after a name was read, and any failure leaves the loop, so
            // an unreadable name ends the scan and the names read before it remain usable.
            for (int i = 0; i < workbook.getNumberOfNames();) {
                try {
                    Name xls = workbook.getNameAt(i);
                    names.put(xls.getNameName(), xls);
                    i++;
                } catch (Throwable e) {
                    break;
                }
            }

            this.workbook = workbook;
            this.namesByName = names;
        }

        Name nn = this.namesByName.get(name);
        if (nn != null) {
            String s = nn.getRefersToFormula();
            AreaReference ar = new AreaReference(s, SpreadsheetVersion.EXCEL97);
            return new AreaRange(workbook, ar);
        }

        throw new IllegalArgumentException("There are no defined name '" + name + "' in this workbook");
    }

    private ContextBuilder contextBuilder;

    /**
     * Keeps one ContextBuilder and replaces it only when a different mapping object (compared by
     * identity) is asked for, so contexts built for the same mapping come from the same builder.
     */
    private ContextBuilder contextBuilderFor(WorkbookMapping mapping) {
        if (this.contextBuilder == null) {
            this.contextBuilder = new ContextBuilder(this, this.xbrlInstance, this.sheetData.getReport(), mapping);
        } else if (this.contextBuilder.getWorkBookMapping() != mapping) {
            this.contextBuilder = new ContextBuilder(this, this.xbrlInstance, this.sheetData.getReport(), mapping);
        }
        return this.contextBuilder;
    }

    /**
     * True, so createFactFromItem overwrites a matching existing fact with the cell's value rather
     * than leaving it untouched.
     */
    private boolean mergeExisting = true;

    /**
     * Returns the tuple fact bound to a group, binding it on the first call and caching it in
     * boundFact. The parent is the instance root or, when the group's parent is a tuple group,
     * that parent's fact, bound first by recursion so nested tuples are built top down. A group
     * whose id starts with "TMP_" always gets a new fact. Any other id reuses the document element
     * with that id if it is a Fact under the same parent, else a new fact is appended. Returns
     * null when the concept name doesn't resolve.
     */
    private Fact factForGroup(String conceptName, CellGroupState gs) {
        if (gs.boundFact == null) {
            XdmElement parent = this.xbrlInstance;
            if (!StringUtils.isEmpty(gs.getParentId())) {
                CellGroupState gsp = this.groupsById.get(gs.getParentId());
                // A parent group that is not a tuple yields an empty concept name, which leaves
                // the instance root as the parent.
                String cn = (gsp != null) ? gsp.tupleConceptName() : "";
                if (!StringUtils.isEmpty(cn) && gsp != null) {
                    Fact pf = this.factForGroup(cn, gsp);
                    if (pf != null) {
                        parent = pf;
                    }
                }
            }

            if (gs.getId().startsWith("TMP_")) {
                Fact f = this.createFact(conceptName);
                if (f == null) {
                    return null;
                }
                parent.appendChild(f);
                // Registered so that later findExistingFact and reordering calls see the new
                // tuple.
                this.registerFact(f);

                gs.boundFact = f;
                this.markModified();
            }
            else
            {
                XdmElement e = this.xbrlInstance.getOwnerDocument()
                        .getElementById(gs.getId());
                // The element is reused only when it is a Fact and sits under the expected parent;
                // an element with that id anywhere else causes a new fact to be created instead.
                if (e != null && e.getParent() == parent && e instanceof Fact) {
                    gs.boundFact = (Fact) e;
                } else {
                    Fact f = this.createFact(conceptName);
                    if (f == null) {
                        return null;
                    }
                    parent.appendChild(f);
                    this.registerFact(f);

                    gs.boundFact = f;
                    this.markModified();
                }
            }
        }

        return gs.boundFact;
    }

    /**
     * Resolves the concept name through taxonomySet; an unknown concept is logged and yields null.
     * The namespace's prefix already declared on the instance is preferred. If there is none, the
     * QName's own prefix is declared on the instance root as xmlns:prefix. If that is empty too,
     * the fact is created with an empty prefix.
     */
    private Fact createFact(String conceptName) {
        QName qn = null;
        XbrlConcept concept = taxonomySet.getConcept(conceptName);
        if (concept != null) {
            qn = concept.getQName();
        }

        if (qn == null) {
            LogWatch.error("create fact qname error: " + conceptName);
            return null;
        }

        String prefix = this.xbrlInstance.getPrefixOfNamespace(qn.getNamespaceURI());

        if (StringUtils.isEmpty(prefix)) {
            prefix = qn.getPrefix();
            if (!StringUtils.isEmpty(prefix)) {
                this.xbrlInstance.setAttribute("xmlns:" + prefix,
                        qn.getNamespaceURI());
            }
        }

        return new Fact(prefix, qn.getLocalPart(), qn.getNamespaceURI(),
                this.xbrlInstance.getOwnerDocument());
    }

    /**
     * For each group whose factId was set by fillInstance and differs from its current id, the
     * group is re-keyed under the fact id, and every copy of the old id in the sheet's ordered
     * group lists is rewritten. orderTupleFacts and removeDeletedTuples look tuples up by document
     * id, so they depend on this step. The loop walks a copy of the states because the map is
     * changed while walking.
     */
    private void renameGroupIds() {
        List<CellGroupState> gss = new ArrayList<CellGroupState>(this.groupsById.values());
        for (CellGroupState cg : gss) {
            if (StringUtils.isEmpty(cg.factId) || cg.factId.equals(cg.getId())) {
                continue;
            }

            String oid = cg.getId();
            cg.setId(cg.factId);

            this.groupsById.remove(oid);
            this.groupsById.put(cg.factId, cg);

            for (List<String> ss : this.sheetData.getOrderedGroups().values()) {
                for (int i = 0; i < ss.size(); i++) {
                    String s = ss.get(i);
                    if (oid.equals(s)) {
                        ss.set(i, cg.factId);
                    }
                }
            }
        }
    }


    /**
     * Reads the text as a number of days, converts it to milliseconds (days × 24 × 60 × 60 × 1000)
     * and builds a day-time Duration from that, returned as its string form. For example "2.5"
     * becomes 216000000 ms. Text that doesn't parse prints a stack trace and yields null.
     */
    public String numberToDuration(String dateString) {
        try {
            Duration duration = null;
            Double d = Double.valueOf(Double.parseDouble(dateString) * 24 * 60 * 60 * 1000);
            duration = Duration.newDayTime(d);

            return duration.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(Duration.newDayTime(88.2).toString());
        System.out.println(Duration.parseDuration("P1D").toString());
    }

    /**
     * Namespace declarations go first so that createFact finds the prefixes. Contexts and units
     * are built next so every item fact can reference them. Groups with no cells are skipped. For
     * a grouped cell, root is the element whose id is the group id; when there is none, or the id
     * is temporary, a tuple fact is bound through factForGroup and its new id is kept in factId. A
     * non-tuple group without an element leaves root null, and createFactFromItem then uses the
     * instance root.
     */
    private void fillInstance() {
        for (NamespaceDeclare ns : this.workbookMapping.getNamespaceDeclares()) {
            if (ns.IsEmpty()) {
                continue;
            }

            // A declaration with an empty prefix sets the default namespace through a plain xmlns
            // attribute.
            if (StringUtils.isEmpty(ns.Prefix)) {
                this.xbrlInstance.setAttribute("xmlns", ns.NamespaceURI);
            } else {
                String key = "xmlns:" + ns.Prefix;
                this.xbrlInstance.setAttribute(key, ns.NamespaceURI);
            }
        }

        this.resolvePeriodContexts(this.workbookMapping);
        this.initUnits();

        for (Map.Entry<String, CellGroupState> e : this.groupsById.entrySet()) {
            XdmElement root = this.xbrlInstance;
            String gid = e.getKey();
            CellGroupState gs = e.getValue();
            if (gs.valuesByName.isEmpty()) {
                continue;
            }

            Fact tuple = null;
            if (!StringUtils.isEmpty(gid)) {
                root = this.xbrlInstance.getOwnerDocument()
                        .getElementById(gid);
                if (root == null || gid.startsWith("TMP_")) {
                    String cn = gs.tupleConceptName();
                    if (!StringUtils.isEmpty(cn)) {
                        tuple = this.factForGroup(cn, e.getValue());
                        if (tuple != null) {
                            // Keeps the id assigned to the new tuple so renameGroupIds can re-key
                            // the group under it.
                            gs.factId = XbrlHelper.setFactId(tuple);
                        }
                        root = tuple;
                    }
                }
            }

            for (CellValue cv : gs.valuesByName.values()) {
                String mapObjectName = cv.getName();
                IMapInfo mi = this.sheetMapping.getParentMapping()
                        .tryGetMapping(mapObjectName);
                // A name unknown to the workbook mapping is looked for one level down, among the
                // children of the sheet's map items, and the first child with that name is used. A
                // name found in neither place is logged and that cell is skipped.
                if (mi == null) {
                    // 查找子节点
                    search: for (IMapInfo imi : this.sheetMapping.getMapItems()) {
                        if (imi.getChildren() == null) {
                            continue;
                        }

                        for (IMapInfo cmi : imi.getChildren()) {
                            if (cmi.getName().equals(mapObjectName)) {
                                mi = cmi;
                                break search;
                            }
                        }
                    }

                    if (mi == null) {
                        logError("map cell not found: " + mapObjectName);
                        continue;
                    }
                }

                Fact f = null;
                // Item, Measure and Multiple cells all become item facts through
                // createFactFromItem, with the same duration handling; Loop cells go to
                // applyForEach and make no fact here.
                switch (mi.getMapType()) {
                case Item:
                case Measure:
                    MapItemType mni = (mi instanceof MapItemType) ? (MapItemType) mi
                            : null;
                    if (mni != null) {
                        XbrlConcept con = taxonomySet.getConcept(mni.getConcept());
                        boolean isDurationItem = con != null && con.isTypeOf(ConceptType.DurationItem);

                        String value = cv.getText().toString();
                        if (isDurationItem) {
                            // A value like "2.5" is read as days and converted with
                            // numberToDuration; one that is already a duration, like "P1D", is kept.
                            if (!StringUtils.containsIgnoreCase(value, "p")) {
                                String t = numberToDuration(value);
                                // Both text and value are overwritten because cellText reads the
                                // value while the mulRef step reads the text; a value that
                                // numberToDuration can't parse becomes null in both.
                                cv.setText(t);
                                cv.setValue(t);
                                f = this.createFactFromItem(cv, mni, this.workbookMapping,
                                        root);
                            } else {
                                f = this.createFactFromItem(cv, mni,
                                        this.workbookMapping, root);
                            }

                        } else {
                            f = this.createFactFromItem(cv, mni, this.workbookMapping,
                                    root);
                        }
                    }
                    break;
                case Tuple:
                    MapTuple mt = (mi instanceof MapTuple) ? (MapTuple) mi : null;
                    if (mt != null) {
                        f = this.warnEmptyTuple(cv, mt, this.workbookMapping,
                                root);
                    }
                    break;
                case Multiple:
                    mni = (mi instanceof MapItemType) ? (MapItemType) mi : null;
                    if (mni != null) {

                        XbrlConcept con = taxonomySet.getConcept(mni.getConcept());
                        boolean isDurationItem = con != null && con.isTypeOf(ConceptType.DurationItem);

                        String value = cv.getText().toString();
                        if (isDurationItem) {
                            // As for Item cells, the "p" test ignores case, so text such as "p1d"
                            // is kept unchanged as a duration.
                            if (!StringUtils.containsIgnoreCase(value, "p")) {
                                String t = numberToDuration(value);
                                cv.setText(t);
                                cv.setValue(t);
                                f = this.createFactFromItem(cv, mni, this.workbookMapping,
                                        root);
                            } else {
                                f = this.createFactFromItem(cv, mni,
                                        this.workbookMapping, root);
                            }

                        } else {
                            f = this.createFactFromItem(cv, mni, this.workbookMapping,
                                    root);
                        }
                    }
                    break;
                case Loop:
                    ForEach mf = (mi instanceof ForEach) ? (ForEach) mi : null;
                    if (mf != null) {
                        this.applyForEach(cv, mf, this.workbookMapping);
                    }
                    break;
                default:
                    break;
                }
            } // for values

            // Normalization runs once per tuple group, after all of its children have been added,
            // and only when root is a Fact.
            if (root != null && root instanceof Fact && "tuple".equals(gs.getGroupType())) {
                XbrlHelper.normalizeTuple((Fact) root);
            }
        } // for groups
    }

    private Fact warnEmptyTuple(CellValue cv, MapTuple mi,
            WorkbookMapping mapping, XdmElement root) {
        String cn = "";
        if (mi == null || StringUtils.isEmpty((cn = mi.getConcept()))) {
            logDebug("tuple映射为空：" + mi);
        }
        return null;
    }

    private void applyForEach(CellValue cv, ForEach mi, WorkbookMapping mapping) {
    }

    private UnitBuilder unitBuilder;

    /**
     * Created on first use and shared by initUnits and the currency and per-share lookups, so all
     * units come from one builder.
     */
    private UnitBuilder unitBuilder() {
        if (unitBuilder == null) {
            unitBuilder = new UnitBuilder(this, xbrlInstance, this.report);
        }
        return unitBuilder;
    }
    /**
     * Creates the shares, pure and default monetary units, then registers every unit the instance
     * lists at that point. A bare code is prefixed, e.g. "CNY" becomes "iso4217:CNY"; the colon
     * test stops a second call from prefixing it twice.
     */
    void initUnits() {
        sharesUnitId = this.unitBuilder().createStdUnit("shares");
        pureUnitId = this.unitBuilder().createStdUnit("pure");
        if (!this.currencyCode.contains(":")) {
            this.currencyCode = "iso4217:" + this.currencyCode;
        }
        monetaryUnitId = this.unitBuilder().createStdUnit(this.currencyCode);

        for (Unit unit : (List<Unit>) (List) this.xbrlInstance.getUnits()) {
            registerUnit(unit);
        }
    }
    /**
     * Returns null for any currency outside the ISO 4217 namespace. Otherwise it reuses the first
     * registered unit that has no denominator and exactly one numerator measure equal to the
     * currency. Failing that, it creates a standard unit and registers it when the document
     * resolves the new id to a Unit. The new id is returned either way.
     */
    private String unitRefForCurrency(QName currency) {
        if (!currency.getNamespaceURI().equals(
                "http://www.xbrl.org/2003/iso4217")) {
            return null;
        }

        if (currency.getLocalPart() == "CNY") { // 人民币
            return monetaryUnitId;
        }

        for (Unit unit : unitsById.values()) {
            if (unit.getDenominatorMeasures().length == 0) {
                QName[] ms = unit.getNumeratorMeasures();
                if (ms.length == 1 && ms[0].equals(currency)) {
                    return unit.getId();
                }
            }
        }

        // not exists, create
        String unitId = this.unitBuilder().createStdUnit(currency);
        XdmElement unit = this.xbrlInstance.getOwnerDocument()
                .getElementById(unitId);
        if (unit instanceof Unit) {
            this.registerUnit((Unit) unit);
        }
        return unitId;
    }

    /**
     * Ignores null; a unit with an id already present replaces the earlier entry.
     */
    private void registerUnit(Unit unit) {
        if (unit == null) {
            return;
        }

        if (unitsById == null) {
            unitsById = new HashMap<String, Unit>();
        }
        if (unit != null) {
            unitsById.put(unit.getId(), unit);
        }
    }

    /**
     * Gives the unit for a per-share amount in a currency. A null or CNY currency maps to one unit
     * of the default currency over shares, created on first call and cached in
     * defaultSharesUnitId. Any other currency reuses a registered unit with exactly one
     * denominator measure, shares, and one numerator measure equal to the currency. Failing that,
     * a unit is created and registered.
     */
    private String unitRefForShares(QName currency) {
        if (currency == null || currency.getLocalPart().equals("CNY")) {
            if (StringUtils.isEmpty(this.defaultSharesUnitId)) {
                this.defaultSharesUnitId = this.unitBuilder().createUnit(
                        this.defaultCurrencyQName, QNameConstants.shares);
            }
            return this.defaultSharesUnitId;
        }

        for (Unit unit : unitsById.values()) {
            QName[] hs = unit.getDenominatorMeasures();
            if (hs.length != 1 || !hs[0].equals(QNameConstants.shares)) {
                continue;
            }
            QName[] ms = unit.getNumeratorMeasures();
            if (ms.length == 1 && ms[0].equals(currency)) {
                return unit.getId();
            }
        }

        // not exists, create
        String unitId = this.unitBuilder().createUnit(currency, QNameConstants.shares);
        XdmElement unit = this.xbrlInstance.getOwnerDocument()
                .getElementById(unitId);
        if (unit instanceof Unit) {
            this.registerUnit((Unit) unit);
        }

        return unitId;
    }

    /**
     * Looks in the group's own cells first, then in values derived from facts, then recursively up
     * the parent chain. A null parent id maps to the root key "", and the walk stops when the
     * parent key equals the group's own id, which ends it at the root when the root's parent id is
     * null or empty. A parent id with no state also ends the walk, and the result is then null.
     */
    private CellValue findCellValue(CellGroupState gs, String mapName) {
        CellValue cv = gs.valuesByName.get(mapName);
        if (cv != null) {
            return cv;
        }

        if (gs.derivedValuesByName != null) {
            cv = gs.derivedValuesByName.get(mapName);
            if (cv != null) {
                return cv;
            }
        }

        String pid = gs.getParentId();
        if (pid == null) {
            pid = "";
        }

        if (!pid.equals(gs.getId())) {
            CellGroupState pgs = this.groupsById.get(pid);
            if (pgs != null) {
                cv = this.findCellValue(pgs, mapName);
                if (cv != null) {
                    return cv;
                }
            }
        }

        return null;
    }

    /**
     * Index of facts by element QName, loaded in setInstance and extended by registerFact. Shared
     * by the existing-fact lookup, the fact-derived cell values and tuple reordering.
     */
    private Map<QName, List<Fact>> factsByName;

    /**
     * Falls back to the instance when no cell along the group chain supplies the name, for example
     * a currency cell a unitRef points to. This applies only when the group exists and the mapping
     * is an item mapping. It takes the first fact of the mapped concept whose parent is the
     * group's element or the instance root, wraps its text in a CellValue and caches it in
     * derivedValuesByName, so the next findCellValue finds it directly.
     */
    private CellValue findCellValueInFacts(String gid, String mapName) {
        if (gid == null) {
            gid = "";
        }

        CellGroupState gs = this.groupsById.get(gid);
        if (gs != null) {
            CellValue cv = this.findCellValue(gs, mapName);
            if (cv != null) {
                return cv;
            }
        }

        IMapInfo info = this.workbookMapping.tryGetMapping(mapName);
        if (gs != null && info != null && info instanceof MapItemType) {
            MapItemType mi = (MapItemType) info;

            XbrlConcept xc = this.xbrlInstance.getOwnerDTS().getConcept(mi.getConcept());
            if (xc != null) {
                List<Fact> fs = this.factsByName.get(xc.getQName());
                if (fs != null && fs.size() > 0) {
                    XdmElement gss = !StringUtils.isEmpty(gid)
                            ? this.xbrlInstance.getOwnerDocument().getElementById(gid)
                                    : this.xbrlInstance;
                    // When the group has no element in the document, the instance root is used
                    // only if the concept's first fact sits directly under it; otherwise nothing
                    // is returned.
                    if (gss == null) {
                        if (fs.get(0).getParent() == this.xbrlInstance) {
                            gss = this.xbrlInstance;
                        }
                    }

                    if (gss != null) {
                        for (Fact f : fs) {
                            if (f.getParent() != gss && f.getParent() != this.xbrlInstance) {
                                continue;
                            }
                            CellValue cv = new CellValue();
                            cv.setName(mapName);
                            cv.setValue(f.getInnerText());
                            cv.setGroupId(gid);
                            if (gs.derivedValuesByName == null) {
                                gs.derivedValuesByName = new HashMap<String, CellValue>();
                            }
                            gs.derivedValuesByName.put(mapName, cv);
                            return cv;
                        }
                    } // gss != null

                } // fs.size > 0
            } // xc != null
        }

        return null;
    }


    /**
     * Same search as findCellValueInFacts, except that a value derived from a fact is a
     * ScaleCellValue whose scale is set from the fact's text, which the mulRef step in
     * createFactFromItem reads back through getScale.
     */
    private CellValue findScaledCellValue(String gid, String mapName) {
        if (gid == null) {
            gid = "";
        }

        CellGroupState gs = this.groupsById.get(gid);
        if (gs != null) {
            CellValue cv = this.findCellValue(gs, mapName);
            if (cv != null) {
                return cv;
            }
        }

        IMapInfo info = this.workbookMapping.tryGetMapping(mapName);
        if (gs != null && info != null && info instanceof MapItemType) {
            MapItemType mi = (MapItemType) info;

            XbrlConcept xc = this.xbrlInstance.getOwnerDTS().getConcept(mi.getConcept());
            if (xc != null) {
                List<Fact> fs = this.factsByName.get(xc.getQName());
                if (fs != null && fs.size() > 0) {
                    XdmElement gss = !StringUtils.isEmpty(gid)
                            ? this.xbrlInstance.getOwnerDocument().getElementById(gid)
                                    : this.xbrlInstance;
                    if (gss == null) {
                        if (fs.get(0).getParent() == this.xbrlInstance) {
                            gss = this.xbrlInstance;
                        }
                    }

                    if (gss != null) {
                        for (Fact f : fs) {
                            if (f.getParent() != gss && f.getParent() != this.xbrlInstance) {
                                continue;
                            }
                            CellValue cv = new ScaleCellValue();
                            cv.setName(mapName);
                            ((ScaleCellValue)cv).setScale(f.getInnerText());
                            cv.setGroupId(gid);
                            if (gs.derivedValuesByName == null) {
                                gs.derivedValuesByName = new HashMap<String, CellValue>();
                            }
                            gs.derivedValuesByName.put(mapName, cv);
                            return cv;
                        }
                    } // gss != null

                } // fs.size > 0
            } // xc != null
        }

        return null;
    }
    
    /**
     * Returns the cell's stored value whatever kind of concept is given; any exception is printed
     * and yields null, which createFactFromItem turns into empty fact text.
     */
    private String cellText(CellValue cv, XbrlConcept concept) {
        try {
            if (concept == null) {
                return cv.getValue();
            } else if (concept.isNumeric()) {
                return cv.getValue();
            } else {
                return cv.getValue();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    ExcelReport report;

    /**
     * Runs the whole write-back for one sheet, changing the instance in place. loadCells must set
     * the mapping and instance before fillInstance. renameGroupIds must come before ordering and
     * deletion, since both find tuples in the document by group id.
     */
    public void save(SheetData sheetData) {
        this.sheetData = sheetData;
        this.loadCells();
        this.fillInstance();
        this.renameGroupIds();

        this.orderTupleFacts();
        this.removeDeletedTuples();
    }

    /**
     * For each ordered list of group ids whose first group is a tuple, collects the tuple facts
     * that exist in the document in list order. It then compares each adjacent pair once, left to
     * right, through reorderFacts. Example: list A,B,C with document order C,A,B leaves A,B in
     * place, then moves C after B, giving A,B,C.
     */
    private void orderTupleFacts()
    {
        if (this.sheetData.getOrderedGroups() == null)
            return;

        for (List<String> groupIds : this.sheetData.getOrderedGroups().values())
        {
            if (groupIds.size() == 0)
                continue;

            CellGroupState gs = this.groupsById.get(groupIds.get(0));
            if (!("tuple".equals(gs.getGroupType())))
                continue;

            XbrlConcept con = this.xbrlInstance.getOwnerDTS().getConcept(gs.getConceptName());
            if (con == null)
                continue;

            // The concept's index list is passed so reorderFacts can keep it in step with document
            // order, because it finds positions by index in that list.
            List<Fact> allFacts = this.factsByName.get(con.getQName());
            List<Fact> smallFacts = new ArrayList<>();
            for (String groupId : groupIds)
            {
                XdmElement xe = this.xbrlInstance.getOwnerDocument().getElementById(groupId);
                if (xe == null || !(xe instanceof Fact))
                    continue;
                smallFacts.add((Fact)xe);
            }

            if (smallFacts.size() <= 0)
                continue;

            for (int i = 0; i < smallFacts.size() - 1; i++)
            {
                reorderFacts(allFacts, smallFacts.get(i), smallFacts.get(i + 1));
            }
        }
    }

    //if small is already after big, big will be inserted after small
    private int reorderFacts(List<Fact> parent, Fact small, Fact big)
    {
        // Returns 2 when the facts have different parents, when the list is null, or when either
        // fact is missing from it; -1 when small already comes first; 0 when both are the same
        // fact; 1 after a move. Example: list B,X,S with big B at 0 and small S at 2: removing B
        // gives X,S, and inserting at 2 gives X,S,B, matching the document move of B after S.
        if (small.getParent()!=big.getParent() || parent == null)
        {
            return 2;
        }

        int iSmall = parent.indexOf(small);
        int iBig = parent.indexOf(big);

        if (iSmall == -1 || iBig == -1)
        {
            LogWatch.error("Error fact missing at list.");
            return 2;
        }

        int result = iSmall - iBig;

        if (result < 0)
            result = -1;
        else if (result > 0)
            result = 1;
        else
            result = 0;

        if (result != 1)
        {
            return result;
        }

        big.getParent().insertAfter(big, small);
        parent.remove(big);
        parent.add(iSmall, big);
        return result;
    }

    /**
     * Detaches each tuple group marked "delete" whose id resolves to a Fact, and drops its state.
     * The loop walks a copy of the keys because states are removed while walking. A marked group
     * with no such element is left as it is.
     */
    private void removeDeletedTuples()
    {
        List<String> groupIds = new ArrayList<>(this.groupsById.keySet());
        for (String groupId : groupIds)
        {
            CellGroupState gs = this.groupsById.get(groupId);
            if ("delete".equals(gs.getAction()) && "tuple".equals(gs.getGroupType()))
            {
                XdmElement xe = this.xbrlInstance.getOwnerDocument().getElementById(groupId);
                if (xe != null && xe instanceof Fact)
                {
                    xe.getParent().removeChild(xe);
                    this.xbrlInstance.getOwnerDocument().setModified(true);

                    this.groupsById.remove(groupId);
                    this.markModified();
                }
            }
        }
    }

    private void markModified()
    {
        this.xbrlInstance.getOwnerDocument().setModified(true);
    }

    /**
     * True when BigDecimal accepts the text, e.g. "1e3" or "-0.50"; "1,000", empty text and null
     * all give false, because every exception is caught.
     */
    private boolean isDecimal(String value) {
        try {
            BigDecimal p = new BigDecimal(value);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Builds one item fact from a cell. The text is normalized, percent, base scale and mulRef
     * rules are applied, then context, decimals and unit are set. The fact is appended to root and
     * compared with facts already there. A new fact with text is registered and returned. A new
     * empty one is removed and null is returned. A matching existing fact is updated, the new one
     * removed, and the existing one returned. Null also results from an empty or unknown concept,
     * or a failing context build.
     */
    private Fact createFactFromItem(CellValue cv, MapItemType mi, WorkbookMapping mapping, XdmElement root) {
        Fact f = null;
        // Cells outside any tuple have no root, so their facts go directly under the instance.
        if (root == null) {
            root = this.xbrlInstance;
        }

        if (!StringUtils.isEmpty(mi.getConcept())) {
            XbrlConcept concept = this.taxonomySet.getConcept(mi.getConcept());
            if (concept == null) {
                logError("concept not found: " + mi.getConcept());
                return null;
            }
            QName qname = concept.getQName();
            String value = null;
            boolean isNumeric = concept.isNumeric();
            int decimals = 0;

            boolean isScale = false;
            value = this.cellText(cv, concept);


            // Besides the ASCII comma this strips the full-width comma and spaces, e.g. "1,234
            // 567" becomes "1234567"; non-numeric concepts keep their text.
            if (isNumeric && value != null) {
                // remove comma
                value = value.replaceAll(",|，| ", "");
            }

            // 如果数值的现实格式是百分号形式，则按照符号的方式处理
            if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName()) && value != null && value.length() > 1) {
                // "12.5%" becomes 12.5 × 0.01 = 0.125, so decimals is 3 and isScale is set, which
                // keeps the next step from dividing by 100 a second time. Text that doesn't parse
                // is left as it was. The length test keeps a lone "%" from being stripped.
                if (value.endsWith("%") || value.endsWith("％")) {
                    try {
                        String scaleStr = value.substring(0, value.length() - 1);

                        BigDecimal percent = new BigDecimal(scaleStr).multiply(new BigDecimal("0.01"));
                        decimals = percent.scale();
                        value = percent.toPlainString();
                        isScale = true;
                    } catch (Throwable e) {
                    }
                }
            }
            
            // For a parseable simple numeric value, decimals is the BigDecimal scale, e.g.
            // "1234.50" gives decimals 2. A percent concept written without the sign is still
            // divided by 100: "12.5" becomes "0.125" with decimals 3.
            boolean decimalItem = (concept != null) && concept.isSimpleNumeric() && isDecimal(value);
            if (decimalItem && !isScale) {
                BigDecimal v = new BigDecimal(value);
                if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName())) {
                    // 需要换算
                    v = new BigDecimal(value).multiply(new BigDecimal("0.01"));
                }
                decimals = v.scale();
                value = v.toPlainString();
            }

            // Scale & Mul
            if (!StringUtils.isEmpty(value) && mi.hasBaseScale()) {
                // Decimals is not recomputed after scaling. For a non-percent concept, a base
                // scale of -1 only flips the sign, and any other scale multiplies, e.g. "12.5" ×
                // 1000 gives "12500.0".
                BigDecimal scale = mi.getBaseScale();
                if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName())) {
                    if (scale.compareTo(BigDecimalConstants.valueOf("0.01")) != 0
                            && scale.compareTo(BigDecimalConstants.valueOf("-0.01")) == 0) {
                        value = new BigDecimal(value).multiply(BigDecimalConstants.MinusOne).toPlainString();
                    }
                } else if (scale.compareTo(BigDecimalConstants.valueOf("-1")) == 0) {
                    value = new BigDecimal(value).multiply(BigDecimalConstants.MinusOne).toPlainString();
                } else {
                    value = new BigDecimal(value).multiply(scale).toPlainString();
                }
            }

            // Empty text is stored as "" and skips the mulRef step. Otherwise the mulRef must name
            // a Multiple mapping, whose scale is read from cells or facts through
            // findScaledCellValue; anything else is only logged and the value stays as it is.
            if (StringUtils.isEmpty(value)) {
                value = "";
            } else if (!StringUtils.isEmpty(mi.getMulRef())) {
                IMapInfo mm = mapping.tryGetMapping(mi.getMulRef());
                if (mm == null) {
                    logError(mi.getMulRef() + " mulRef not found. return.");
                } else {
                    if (mm instanceof MapMultiple) {
                        MapMultiple mulRef = (MapMultiple) mm;
                        CellValue bv = this.findScaledCellValue(cv.getGroupId(), mm.getName());
                        if (bv != null) {
                            ScaleCellValue sv = (bv instanceof ScaleCellValue) ? (ScaleCellValue) bv : null;

                            if (sv != null && !StringUtils.isEmpty(bv.getValue())) {
                                Number n = sv.getScale();

                                try {
                                    // An integer scale of 1 changes nothing, and a scale that
                                    // isn't an Integer is not applied here.
                                    if (n instanceof Integer && ((Integer) n).intValue() == 1) {

                                    } else if (n instanceof Integer) {
                                        BigDecimal cur = new BigDecimal(value);
                                        BigDecimal v = new BigDecimal(cv.getText());
                                        BigDecimal newValue = v.multiply(new BigDecimal(n.intValue()));
                                        if (cur.compareTo(newValue) == 0) {
                                            // Decimals is the raw text's scale less the scale's
                                            // power of ten: text "1.23" with scale 10000 gives 2 −
                                            // 4 = −2. In the second branch the value is also
                                            // replaced by the exact product of text and scale.
                                            decimals = v.scale() - (int) Math.log10(n.intValue());
                                        } else if (newValue.compareTo(Fact.round(cur, n.intValue())) == 0) {
                                            decimals = v.scale() - (int) Math.log10(n.intValue());
                                            value = newValue.toPlainString();
                                        }
                                    }
                                } catch (Exception ex) {
                                    logError(mi.getMulRef() + " mulRef * baseValue error. return.");
                                    logError(ex.getMessage());
                                }
                            } else {
                                logError(mi.getMulRef() + " mulRef is not valid. return.");
                            }
                        }
                    } else {
                        logError(mi.getMulRef() + " mulRef is not a multiple Node. return.");
                    }
                }
            }


            value = XbrlBuilder.transferToEnumValue(value, concept);
            // The fact is created without a parent; it is attached to root only after context and
            // unit are set.
            f = this.xbrlInstance.createFact(qname);

            f.setInnerText(value);

            // context
            if (concept != null) {
                ContextBuilder ctxBuilder = this.contextBuilderFor(mapping);
                String ctx = null;
                // A failing context build prints the error and returns null before the fact is
                // attached anywhere.
                try {
                    ctx = ctxBuilder.build(concept, mi, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                if (!StringUtils.isEmpty(ctx)) {
                    f.setAttribute("contextRef", ctx);
                }

                boolean ctxFound = false;
                // When the builder set no contextRef, the period type chooses between the current
                // instant and duration contexts; any other period type leaves the fact without a
                // context. A DataModelException here is printed and the fact is still kept.
                try {
                    ctxFound = f.getAttribute(QNameConstants.contextRef) != null;
                    if (!ctxFound) {
                        switch (concept.getPeriodType()) {
                        case Instant:
                            f.setContextRef(currentInstantContextId);
                            ctxFound = true;
                            break;
                        case Duration:
                            f.setContextRef(currentDurationContextId);
                            ctxFound = true;
                            break;
                        }
                    }
                } catch (DataModelException ex) {
                    ex.printStackTrace();
                }

                // Numeric facts always get a decimals attribute, 0 when no earlier step computed
                // one. The unit comes from the currency named by the mapping's unitRef cell when
                // that gives a usable id; otherwise done stays false and a default unit is chosen
                // below.
                if (isNumeric) {
                    f.setAttribute("decimals", Integer.toString(decimals));
                    boolean done = false;
                    if (!StringUtils.isEmpty(mi.getUnitRef())) {
                        CellValue currencyCv = this.findCellValueInFacts(cv.getGroupId(), mi.getUnitRef());
                        if (currencyCv != null) {
                            // The unitRef cell's value is read as a currency code; an invalid code
                            // gives null and so falls through to the default unit.
                            QName currency = toCurrencyQName(currencyCv.getValue());
                            if (concept.isMonetaryItem()) {
                                // currencyUnit exists
                                if (currency != null) {
                                    String unitRef = unitRefForCurrency(currency);
                                    if (unitRef != null) {
                                        f.setUnitRef(unitRef);
                                        done = true;
                                    }
                                }
                            } else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
                                // 每股单位
                                if (currency != null) {
                                    // A per-share amount uses the currency-over-shares unit for
                                    // the given currency.
                                    String unitRef = unitRefForShares(currency); // 持股单位
                                    f.setUnitRef(unitRef);
                                    done = true;
                                }
                            } else if (QNameConstants.decimalItemType.equals(concept.getSchemaTypeName())) {
                                // currencyUnit exists
                                if (currency != null) {
                                    String unitRef = unitRefForCurrency(currency);
                                    if (unitRef != null) {
                                        f.setUnitRef(unitRef);
                                        done = true;
                                    }
                                }
                            }
                        }
                    } // if (!StringUtils.isEmpty(mi.getUnitRef()))

                    // Default units by concept kind: monetary gets the report currency, shares
                    // gets shares, per-share gets the report currency over shares, and every other
                    // numeric type gets pure.
                    if (!done) {
                        if (concept.isMonetaryItem()) {
                            f.setUnitRef(this.monetaryUnitId);
                        } else if (concept.isSharesItem()) {
                            f.setUnitRef(sharesUnitId);
                        } else if (QNameConstants.numPerShareItemType.equals(concept.getSchemaTypeName())) {
                            f.setUnitRef(this.unitRefForShares(null)); // 持股单位
                        } else {
                            f.setUnitRef(pureUnitId);
                        }
                    }
                } // if (isNumeric)
            }

            // The new fact is attached before the lookup and removed again on every path that does
            // not keep it; since it is not yet registered, it can't match itself.
            root.appendChild(f);
            // check existing
            Fact existing = this.findExistingFact(f, root);

            // Text made only of whitespace counts as no value.
            boolean hasValue = f.getInnerText() != null && !"".equals(f.getInnerText().trim());

            if (existing == null) {
                if (hasValue) {
                    this.registerFact(f);

                    this.markModified();

                    if (LogWatch.isDebugEnabled()) {
                        SheetDataStorage.logDebug("put Fact: " + f);
                    }
                    return f;
                }
                //remove new created fact
                root.removeChild(f);
            } else {
                if (existing != null) {
                    // A match is overwritten with the new text. For a decimal item its decimals
                    // and, when present, its unitRef are updated too. Empty text turns it into a
                    // nil fact without decimals or precision. markModified runs even if the text
                    // is unchanged.
                    if (this.mergeExisting) {
                        // means the fact exists, may need to be updated
                        this.markModified();
                        if (hasValue) {
                            existing.setInnerText(f.getInnerText());
                            if (decimalItem) {
                                // update decimals and unit
                                existing.setDecimals(Integer.toString(decimals));
                                if (!StringUtils.isEmpty(f.getUnitRef())) {
                                    existing.setUnitRef(f.getUnitRef());
                                }
                            }

                        } else {
                            existing.setInnerText(f.getInnerText());
                            existing.setNil(true);
                            existing.removeAttributeNode(QNameConstants.decimals);
                            existing.removeAttributeNode(QNameConstants.precision);
                        }
                    }
                    // remove new created fact
                    root.removeChild(f);
                }

                return existing;
            }

        }

        return null;
    }

    /**
     * Accepts "iso4217:CODE" with the prefix in any case and the code itself unchecked, or a bare
     * code that Currencies.IsValidCode accepts. Any other prefix, an invalid bare code, or empty
     * text gives null. For example "ISO4217:usd" gives local part "usd".
     */
    private QName toCurrencyQName(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        int colon = value.indexOf(":");
        boolean hasPrefix = false;
        if (colon != -1) {
            if (!value.substring(0, colon).equalsIgnoreCase("iso4217")) {
                return null;
            }
            value = value.substring(colon + 1);
            hasPrefix = true;
        }

        // only a code without the iso4217 prefix is checked against the known currencies
        if (!hasPrefix && !Currencies.IsValidCode(value)) {
            return null;
        }
        return IQName.get("http://www.xbrl.org/2003/iso4217", value);
    }

    /**
     * Keeps the index current for facts this class adds, so findExistingFact, findCellValueInFacts
     * and orderTupleFacts see them.
     */
    private void registerFact(Fact f) {
        List<Fact> fs = this.factsByName.get(f.getNodeName());
        if (fs == null) {
            fs = new ArrayList<Fact>();
            this.factsByName.put(f.getNodeName(), fs);
        }
        fs.add(f);
    }

    /**
     * Only facts with the same element name and the same parent as f are compared, and the first
     * one that XdtEqual2 accepts is returned. Nil matches are removed from the document and
     * skipped, so an empty earlier fact gives way to the new one.
     */
    private Fact findExistingFact(Fact f, XdmElement root) {
        List<Fact> fs = this.factsByName.get(f.getNodeName());
        if (fs != null && fs.size() > 0) {
            for (Fact fx : fs) {
                if (fx.getParent() != root) {
                    continue;
                }

                if (fx.XdtEqual2(f)) {
                    if (fx.isNil()) {
                        fx.getParent().removeChild(fx);
                        continue;
                    }

                    SheetDataStorage.logDebug("find exists fact in instance: " + fx);
                    return fx;
                }
            }
        }
        return null;
    }

    /**
     * Loads the fact index from the instance through getAllFacts(true); a null instance gives an
     * empty index.
     */
    void setInstance(XbrlInstance ins) {
        this.xbrlInstance = ins;
        if (ins != null) {
            this.factsByName = this.xbrlInstance.getAllFacts(true);
        } else {
            this.factsByName = new HashMap<QName, List<Fact>>();
        }
    }
    static void logDebug(Object msg) {
        LogWatch.debug(msg);
    }

    /**
     * A group as loaded from the sheet plus working state: its cells by name, values derived from
     * facts, the tuple fact bound by factForGroup, and the fact id renameGroupIds applies. Built
     * from null, it has id "" and no other copied fields.
     */
    private static class CellGroupState extends CellGroup {
        Map<String, CellValue> valuesByName;
        Map<String, CellValue> derivedValuesByName;
        Fact boundFact;
        String factId;

        CellGroupState(CellGroup cg) {
            this.valuesByName = new HashMap<String, CellValue>();

            if (cg != null) {
                this.setConceptName(cg.getConceptName());
                this.setGroupType(cg.getGroupType());
                this.setId(cg.getId());
                this.setName(cg.getName());
                this.setParentId(cg.getParentId());
                this.setAction(cg.getAction());
            } else {
                this.setId("");
            }
        }

        /**
         * Only tuple groups report a concept name; every other group type gives "", which callers
         * read as having no tuple.
         */
        String tupleConceptName() {
            if ("tuple".equals(this.getGroupType())) {
                return this.getConceptName();
            }
            return "";
        }

        void putValue(CellValue cv) {
            this.valuesByName.put(cv.getName(), cv);
        }
    }
    static void logError(Object msg) {
        LogWatch.error(msg);
    }

    /**
     * Copies identity, period dates and instance from the setting. taxonomySet is taken from the
     * instance's DTS only when not already set. The default currency code is trimmed and stripped
     * of any prefix, e.g. " iso4217:USD" becomes "USD". defaultCurrencyQName is built in every
     * case, from "CNY" when the setting is null or has no code.
     */
    private void loadReportSetting(ReportSetting settings) {
        this.reportSetting = settings;
        if (this.reportSetting != null) {
            this.defaultIdentifier = settings.getDefaultIdentifier();
            this.defaultScheme = settings.getDefaultScheme();

            this.periodEndDate = settings.getReportEndDate();
            this.periodStartDate = settings.getReportStartDate();

            this.setInstance(settings.getXbrlInstance());
            if (this.taxonomySet == null && settings.getXbrlInstance() != null) {
                this.taxonomySet = settings.getXbrlInstance().getOwnerDTS();
            }
            if (!StringUtils.isEmpty(settings.getDefaultCurrencyCode())) {
                currencyCode = settings.getDefaultCurrencyCode().trim();
                int idx = currencyCode.indexOf(":");
                if (idx != -1) {
                    currencyCode = currencyCode.substring(idx + 1);
                }
            }
        }
        defaultCurrencyQName = IQName.get("http://www.xbrl.org/2003/iso4217", currencyCode);
    }

    private ReportSetting reportSetting;
    
    @Override
    public String[] getCellNames(Cell cell) {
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
        return this.xbrlInstance != null ? this.xbrlInstance.getOwnerDTS() : null;
    }

    @Override
    public Object getParameterValue(String param) {
        return null;
    }

    /**
     * The taxonomy set comes from the argument, then the instance, then the concept's schema set.
     * The first label whose language starts with "zh" and whose role is empty or the standard
     * label role is returned; otherwise the concept's prefixed name, or "" for a null concept.
     */
    @Override
    public String getLabel(TaxonomySet ts, XbrlConcept concept) {
        ts = (ts != null) ? ts : getTaxonomySet();
        if (ts == null && concept != null) {
            ts = (TaxonomySet) concept.getSchema().getXmlSchemaSet();
        }

        if (concept != null && ts != null) {
            for (Label label : (List<Label>) (List) concept.getLabels(ts)) {
                String lang = label.getLang();
                if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
                        String role = label.getRole();
                        if (StringUtils.isEmpty(role)
                                || "http://www.xbrl.org/2003/role/label".equals(role)) {
                        return label.getInnerText();
                    }
                }
            }
        }
        return (concept != null) ? concept.getPrefixedName() : "";
    }
}
