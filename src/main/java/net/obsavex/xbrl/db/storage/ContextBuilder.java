/*
 * Builds the XBRL contexts that mapped workbook items need, or finds existing ones to reuse, and
 * returns their ids. The constructor groups the instance's existing contexts by `ContextKey`.
 * `getContextId` first tries a default context or a `#` reference to an existing context.
 * Otherwise `buildAbstract` turns the item's period reference and axis values into a
 * `ContextAbstract`, which is looked up in the lazily built `contextIndex`. On a miss, a new
 * context element is assembled and passed to `registerContext`. That method places the context,
 * gives it a deterministic unique id, drops exact duplicates and may move tagged dimension members
 * to the container a hypercube expects.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.EndDate;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.Instant;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.StartDate;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.db.storage.template.OccContextElement;
import net.obsavex.xbrl.db.storage.template.OccType;
import net.obsavex.xbrl.db.storage.template.XPathDateSpan;
import net.obsavex.xbrl.db.storage.template.XmtContexts;
import net.obsavex.xbrl.db.storage.template.XmtOcc;
import net.obsavex.xbrl.db.storage.template.XmtPeriod;
import net.obsavex.xbrl.db.storage.template.XmtPeriodDate;
import net.obsavex.xbrl.db.storage.template.mapping.AxisValue;
import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapDimension;
import net.obsavex.xbrl.db.storage.template.mapping.MapInfo;
import net.obsavex.xbrl.db.storage.template.mapping.MapItemType;
import net.obsavex.xbrl.db.storage.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Context处理
 */
class ContextBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(ContextBuilder.class);

    /**
     * Each list holds contexts whose keys compare equal, meaning `XdtEqual2` holds between them.
     * `registerContext` scans the list for the new context's key so it can return an existing id
     * instead of keeping a duplicate.
     */
    private Map<ContextKey, List<Context>> contextGroups = new HashMap<ContextKey, List<Context>>();

    /**
     * Report period copied from `xdbContext` at construction. New contexts and abstracts start
     * from these dates before any period reference overrides them.
     */
    private String startDate;
    private String endDate;

    private XdbContext xdbContext;

    /**
     * Anchor node after which the next new context is inserted, keeping output contexts adjacent.
     * The constructor loop leaves it on the last existing context.
     */
    private XdmNode currentContext;

    /**
     * Default container for dimension members whose occ does not name Segment or Scenario
     * explicitly. `addDimensionMember` treats None the same as Scenario.
     */
    private ContextElementType contextElementType = ContextElementType.None;

    private WorkbookMapping workbookMapping;

    WorkbookMapping getWorkbookMapping() {
        return workbookMapping;
    }

    /**
     * `instance` and `sourceInstance` are set to the same object, and `instance` must be assigned
     * before `getContexts()` runs. When `contexts` is null, `getContexts()` loads the list from
     * `instance`. Each context is added to the group list of its `ContextKey`, so contexts that
     * compare equal share one list.
     */
    ContextBuilder(XdbLogic logic, XbrlInstance sourceInstance, XdbContext xdbContext,
                   WorkbookMapping workbookMapping, List<Context> contexts)
    {
        this.xdbLogic = logic;
        this.workbookMapping = workbookMapping;
        this.xdbContext = xdbContext;
        this.sourceInstance = sourceInstance;
        this.instance = this.sourceInstance;
        this.startDate = xdbContext.getReportStartDate();
        this.endDate = xdbContext.getReportEndDate();
        this.contextElementType = xdbContext.getContextElementType();
        this.contexts = contexts;
        for (Context ctx : getContexts()) {
            this.currentContext = ctx;
            ContextKey key = new ContextKey(ctx);
            List<Context> list = contextGroups.get(key);
            if (list == null) {
                list = new ArrayList<Context>();
                this.contextGroups.put(key, list);
            }

            list.add(ctx);
        }
    }

    /**
     * Returns empty input unchanged. A non-empty value from the active config wins. Otherwise the
     * value goes through `xdbContext.findConfigValue`, which receives the active config even when
     * it is null, and the input itself is the last fallback. For example, a name defined nowhere
     * comes back unchanged, and `getContextId` relies on that equality to tell a config key from a
     * context variable.
     */
    String resolveConfigValue(String value)
    {
        if (StringUtils.isEmpty(value))
            return value;
        if (this.xdbLogic.getActiveConfig() != null) {
            String rv = this.xdbLogic.getActiveConfig().getConfigValue(value);
            if (!StringUtils.isEmpty(rv))
                return rv;
        }
        String r = xdbContext.findConfigValue(this.xdbLogic.getActiveConfig(), value);
        return r != null ? r : value;
    }

    /**
     * A segment belongs under the entity, so an entity is obtained or created first. The new
     * segment is appended to that entity.
     */
    private Segment getOrCreateSegment(Context ctx)
    {
        Segment segment = ctx.getSegment();
        if (segment == null) {
            Entity entity = ctx.getEntity();
            if (entity == null) {
                entity = ctx.createEntity();
            }

            segment = entity.createSegment();
            entity.appendChild(segment);
        }
        return segment;
    }

    /**
     * The scenario is appended directly to the context, unlike the segment, which sits under the
     * entity.
     */
    private Scenario getOrCreateScenario(Context ctx)
    {
        Scenario scenario = ctx.getScenario();
        if (scenario == null) {
            scenario = ctx.createScenario();
            ctx.appendChild(scenario);
        }
        return scenario;
    }

    /**
     * Deep-imports each element node of the sequence into the context's owner document, appends it
     * to the segment, and strips namespace declarations the copy repeats. Non-element nodes are
     * skipped. An exception ends the loop, and elements appended before it stay in place.
     */
    private void appendToSegment(Context ctx, NodeSequenceBase ns)
    {
        Segment segment = getOrCreateSegment(ctx);

        try {
            while (ns.next()) {
                Node node = ns.getNode();
                XdmElement ele = node instanceof XdmElement ? (XdmElement) node : null;
                if (ele != null) {
                    XdmNode nn = segment.appendChild(ctx.getOwnerDocument().importNode(ele, true));
                    if (nn != null) XmlHelper.removeRedundantNamespaceDecl((XdmElement) nn);
                }
            }
        }
        catch (EvaluationException e) {
            e.printStackTrace();
        }
        catch (DataModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the occ on the abstract, then adds the inner text of each element as a non-XDT
     * value. The abstract therefore compares such content by text, not by markup. An evaluation
     * error ends the loop early.
     */
    void addNonXdtNodes(ContextAbstract abs, XmtOcc occ, NodeSequenceBase ns) {
        try {
            abs.addConfigOcc(occ);
            while (ns.next()) {
                Node node = ns.getNode();
                XdmElement ele = node instanceof XdmElement ? (XdmElement) node : null;
                if (ele != null) abs.addNonXdts(ele.getInnerText());
            }
        }
        catch (EvaluationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as `appendToSegment`, but the imported elements go under the scenario, which is created
     * on demand.
     */
    private void appendToScenario(Context ctx, NodeSequenceBase ns)
    {
        Scenario scenario = getOrCreateScenario(ctx);

        try {
            while (ns.next()) {
                Node node = ns.getNode();
                XdmElement ele = node instanceof XdmElement ? (XdmElement) node : null;
                if (ele != null) {
                    XdmNode nn = scenario.appendChild(ctx.getOwnerDocument().importNode(ele, true));
                    if (nn != null) XmlHelper.removeRedundantNamespaceDecl((XdmElement) nn);
                }
            }
        }
        catch (EvaluationException e) {
            e.printStackTrace();
        }
        catch (DataModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instance in which contexts are created and looked up. The constructor points it at the same
     * object as `sourceInstance`.
     */
    private XbrlInstance instance;

    private XbrlInstance sourceInstance;

    /**
     * Filled by `collectContextElements` with each context's non-dimension elements keyed by
     * element name.
     */
    private Map<Context, Map<QName, XdmElement>> elementsByContext;

    /**
     * One shared empty map returned for every context without non-dimension elements. Callers must
     * not put entries into it.
     */
    private static Map<QName, XdmElement> EMPTY_ELEMENTS = new HashMap<QName, XdmElement>();

    /**
     * Supplies the active config and template, and the ids of the default instant and duration
     * contexts.
     */
    XdbLogic xdbLogic;

    /**
     * Splits at the first colon and resolves the prefix against the instance's namespaces. For
     * example, `abc:North` with `abc` bound yields the QName (namespace of abc, North). A null
     * name, a name without a colon, or an unbound prefix yields null.
     */
    QName toQName(String name)
    {
        int n = name != null ? name.indexOf(':') : -1;
        if (n != -1 && name != null) {
            String prefix = name.substring(0, n);
            String lp = name.substring(n + 1);


            String ns = this.instance.getNamespaceOfPrefix(prefix);
            if (ns != null) return instance.getOwnerDocument().createQName(ns, lp);
        }
        return null;
    }

    /**
     * Appends one explicit or typed member for the occ to the context. A NonXdt occ matches no
     * case in the second switch, so nothing is appended for it.
     */
    private void addDimensionMember(Context context, XmtOcc occ)
    {
        XdmElement parent = null;
        //config中有明确配置,输出到指定的元素节点上
        switch (occ.contextElement) {
            case Segment:
                parent = getOrCreateSegment(context);
                break;
            case Scenario:
                parent = getOrCreateScenario(context);
                break;
            default:
                //config中没有明确配置,输出到默认节点(Segment或Scenario)上，但输出时需要向上下文增加标记以便后期处理。
                List<QName> tags = context.getTag() instanceof List
                    ? (List<QName>) context.getTag() : null;
                if (tags == null) {
                    tags = new ArrayList<QName>();
                    context.setTag(tags);
                }
                tags.add(toQName(occ.dimension));

                // The builder-wide default picks the container. Scenario is used for Scenario and
                // for any other value, including None.
                switch (contextElementType) {
                    case Segment:
                        parent = getOrCreateSegment(context);
                        break;
                    case Scenario:
                        parent = getOrCreateScenario(context);
                        break;
                    default:
                        parent = getOrCreateScenario(context);
                        break;
                }
        }

        // The member is written with the prefixed dimension and member strings exactly as
        // configured.
        switch (occ.getOccType()) {
            case ExplictDimension:
                QName dimQName = toQName(occ.dimension);
                QName memQName = toQName(occ.member);
                if (dimQName != null && memQName != null) {
                    //带有默认值的维度，当输出为默认值时跳过不输出相关的维度元素
                    QName dm = instance.getOwnerDTS().getDefaultDimensionMember(dimQName);
                    if (memQName.equals(dm)) break;
                }

                ExplicitMember member = context.createExplicitMember();
                member.setAttribute("dimension", occ.dimension);
                member.setInnerText(occ.member);
                parent.appendChild(member);
                break;
            case TypedDimension:
                // If reading the inner XML fails, the error is printed and the typed member is
                // still appended without that content.
                TypedMember member0 = context.createTypedMember();
                member0.setAttribute("dimension", occ.dimension);
                try {
                    member0.setInnerXml(occ.getInnerXml());
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                parent.appendChild(member0);
                break;
        }
    }

    /**
     * Collects the non-dimension elements of a context. In the segment, explicit and typed members
     * are skipped. In the scenario, explicit members are skipped and a typed member contributes
     * its child only when it has exactly one. Same-named elements overwrite earlier ones, so
     * scenario entries replace segment entries. The result is stored for the context each time the
     * method is called.
     */
    Map<QName, XdmElement> collectContextElements(Context context)
    {
        if (this.elementsByContext == null) elementsByContext = new HashMap<Context, Map<QName, XdmElement>>();
        Map<QName, XdmElement> elements = null;
        Segment segment = context.getSegment();
        Scenario scenario = context.getScenario();
        XdmElement[] eorgs = null, eorgs2 = null;
        eorgs = segment != null ? segment.elements() : null;
        eorgs2 = scenario != null ? scenario.elements() : null;

        if (eorgs != null) {
            for (XdmElement e : eorgs) {
                if (e instanceof ExplicitMember || e instanceof TypedMember) {
                    continue;
                }
                else {
                    if (elements == null) elements = new HashMap<QName, XdmElement>();
                    elements.put(e.getNodeName(), e);
                }
            }
        }

        if (eorgs2 != null) {
            for (XdmElement e : eorgs2) {
                if (e instanceof ExplicitMember) {
                    continue;
                }
                else if (e instanceof TypedMember) {
                    XdmElement[] edd = e.elements();
                    XdmElement ee = edd.length == 1 ? edd[0] : null;
                    if (ee != null) {
                        if (elements == null) elements = new HashMap<QName, XdmElement>();
                        elements.put(ee.getNodeName(), ee);
                    }
                }
                else {
                    if (elements == null) elements = new HashMap<QName, XdmElement>();
                    elements.put(e.getNodeName(), e);
                }
            }
        }
        // With nothing collected, the shared empty map is stored and returned.
        if (elements == null) elements = EMPTY_ELEMENTS;
        this.elementsByContext.put(context, elements);
        return elements;
    }

    /**
     * Mirrors `addDimensionMember` on the abstract instead of the XML. Each occ is recorded. An
     * explicit pair is added unless its member is the dimension default, and the default check
     * applies only when both names resolve. A typed occ contributes its inner XML as a non-XDT
     * string, and a NonXdt occ is only recorded.
     */
    void addOccToAbstract(ContextAbstract abs, XmtOcc occ)
    {
        abs.addConfigOcc(occ);
        switch (occ.getOccType()) {
            case ExplictDimension:
                QName dimQName = toQName(occ.dimension);
                QName memQName = toQName(occ.member);
                if (dimQName != null && memQName != null) {
                    //带有默认值的维度，当输出为默认值时跳过不输出相关的维度元素
                    QName dm = instance.getOwnerDTS().getDefaultDimensionMember(dimQName);
                    if (memQName.equals(dm)) break;
                }

                abs.addDimension(dimQName, memQName);
                break;
            case TypedDimension:
                abs.addNonXdts(occ.getInnerXml());
                break;
        }
    }

    /**
     * Looks the id up in the source instance, which is the same object as `instance`.
     */
    Context findContext(String id)
    {
        return sourceInstance.getContext(id);
    }

    /**
     * When false, `registerContext` still indexes a new context but removes it from the instance
     * before returning its id.
     */
    private boolean reuseContexts = true;

    void setReuseContexts(boolean value)
    {
        this.reuseContexts = value;
    }

    /**
     * Single object reset by every `buildAbstract` call. The returned abstract and `lastAbstract`
     * are therefore overwritten by the next call.
     */
    private ContextAbstract workingAbstract = new ContextAbstract();

    /**
     * Keys are the period reference followed by the workbook file, so each missing reference is
     * logged once per workbook.
     */
    private HashSet<String> missingPeriodRefs = new HashSet<String>();

    /**
     * Set by `getContextId` from the abstract, so a caller that receives null can tell that the
     * item expanded into options.
     */
    boolean hasOptions;

    /**
     * Set by `getContextId` when the abstract contains an any-time period or a wildcard occ.
     */
    boolean wildcard;

    /**
     * Abstract built by the most recent `getContextId` call. It is the same reused object as
     * `workingAbstract`.
     */
    ContextAbstract lastAbstract;

    /**
     * Describes the period and dimensions an item's context needs, without creating XML. The
     * report dates go in first, then the period reference overrides them, then the axis values add
     * dimensions, and finally a referenced context's period and members are merged. Returns null
     * when a NonXdt occ has no owner element. A concept is required on the `$` path and whenever
     * `currentContext` is given, because `c.getPeriodType()` is read there.
     */
    private ContextAbstract buildAbstract(
        XbrlConcept c,
        MapItemType info,
        PeriodType pt,
        Context currentContext)
    {
        ContextAbstract abs = workingAbstract;
        abs.reset();
        // The period type is taken from the concept when there is one, else from the mapping. The
        // dates below follow `pt`, which can differ from it.
        PeriodType period = c != null ? c.getPeriodType() : info.getPeriodType();
        abs.setPeriodType(period);
        switch (pt) {
            case Instant:
                abs.setInstant(this.endDate);
                break;
            case Duration:
                abs.setStartDate(this.startDate);
                abs.setEndDate(this.endDate);
                break;
        }

        //处理periodRef
        if (!StringUtils.isEmpty(info.getPeriodRef()) && !info.getPeriodRef().startsWith("#")) {
            // First the whole reference is tried as a single template period name.
            XmtPeriod p = !StringUtils.isEmpty(info.getPeriodRef()) ? this.xdbLogic.getActiveConfig().template.getPeriod(info.getPeriodRef()) : null;
            if (p != null) {
                abs.period = p;
                // An any-time period makes the abstract a wildcard, so `getContextId` expands it
                // instead of matching it.
                if (p.isAnyTime()) {
                    abs.setWidecard(true);
                }

                switch (pt) {
                    case Instant:
                        // An instant uses the period's instant, or its end date when that is
                        // empty, after config resolution. If the result is still empty, the fixed
                        // date 1000-01-01 is written.
                        String d = StringUtils.isEmpty(p.instant) ? p.endDate : p.instant;
                        d = resolveConfigValue(d);
                        if (!StringUtils.isEmpty(d)) abs.setInstant(d);
                        else abs.setInstant("1000-01-01");
                        break;
                    case Duration:
                        String s = resolveConfigValue(p.startDate);
                        if (!StringUtils.isEmpty(s)) abs.setStartDate(s);
                        else abs.setStartDate("1000-01-01");

                        String e = resolveConfigValue(p.endDate);
                        if (!StringUtils.isEmpty(e)) abs.setEndDate(e);
                        else abs.setEndDate("1000-01-01");
                        break;
                }
            }
            else {
                // A `|`-separated list makes the item optional. For example, `P1|P2` sets
                // `hasOptions` and keeps both names in `periods`. Any name the template lacks
                // marks the reference as missing. A single unknown name is missing at once.
                String[] ss = StringUtils.split(info.getPeriodRef(), '|');
                String nonmatched = "";
                boolean missing = false;
                if (ss.length != 1) {
                    abs.hasOptions(true);
                    abs.periods = ss;
                    for (String pref : ss) {
                        XmtPeriod ps = this.xdbLogic.getActiveConfig().template.getPeriod(pref);
                        if (ps == null) {
                            missing = true;
                            if (nonmatched == null) nonmatched = pref;
                            else nonmatched += "," + pref;
                            continue;
                        }
                        if (ps.isAnyTime()) abs.setWidecard(true);
                    }
                }
                else {
                    missing = true;
                    nonmatched = info.getPeriodRef();
                }

                // A `$name` reference is resolved as a dated variable. An instant takes the date
                // itself. A duration runs from January 1 of the date's year to the date, so
                // `2023-06-30` gives 2023-01-01 to 2023-06-30. This needs a date of at least four
                // characters.
                if (missing && info.getPeriodRef().startsWith("$")) {
                    DateRefControl control = new DateRefControl();
                    String date = this.resolveDateRef(info.getPeriodRef().substring(1), control);
                    if (!StringUtils.isEmpty(date)) {
                        switch (c.getPeriodType()) {
                            case Instant:
                                String instant0 = date;
                                if (!StringUtils.isEmpty(instant0)) abs.setInstant(instant0);
                                break;
                            case Duration:
                                String s = date.substring(0, 4) + "-01-01";
                                if (!StringUtils.isEmpty(s)) abs.setStartDate(s);

                                String e = date;
                                if (!StringUtils.isEmpty(e)) abs.setEndDate(e);
                                break;
                        }
                        missing = false;
                    }
                }

                // Still unresolved: the error is logged, and the report dates set earlier stay in
                // the abstract. The workbook part of the key is null when the mapping is not a
                // `MapInfo`.
                if (missing) {
                    String workbook = null;
                    if (info instanceof MapInfo) {
                        MapInfo mapInfo = (MapInfo) info;
                        workbook = mapInfo.getWorkbookMapping().getExcelFile();
                    }

                    String key = nonmatched + workbook;
                    if (!this.missingPeriodRefs.contains(key)) {
                        this.missingPeriodRefs.add(key);
                        LOG.error("ContextBuilder periodRef missing: " + nonmatched + "@" + workbook);
                    }
                }
            }
        }
        
        // Occs already applied, compared with `XmtOcc.equals`, so the same dimension source is not
        // added twice.
        List<XmtOcc> m = new ArrayList<XmtOcc>();
        if (info.getAxisValues() != null)
            for (AxisValue axisValue : info.getAxisValues()) {
                if (!StringUtils.isEmpty(axisValue.occRef)) {
                    //在Template配置中使用代码的轴值则读取相应的维度
                    XmtOcc occ = this.lookupOcc(axisValue.occRef);
                    if (occ != null) {
                        if (axisValue.occRef.contains("|")) {
                            abs.hasOptions(true);
                            //多个可选维度引用，以 | 分隔
                            String[] sss = StringUtils.split(axisValue.occRef, '|');
                            // Each option is looked up separately and added to the group. Unknown
                            // options are only warned about, and only the anchor goes through the
                            // steps below.
                            ContextAbstract.OccGroup group = new ContextAbstract.OccGroup();
                            group.anchor = occ;
                            abs.addOccGroup(group);
                            for (String occCode : sss) {
                                XmtOcc o = this.lookupOcc(occCode);
                                if (o != null) {
                                    if (o.containWildcard()) abs.setWidecard(true);
                                    group.addOcc(o);
                                }
                                else LOG.warn("科目引用的可选维度不存在：" + info.toString() + " -> " + occCode);
                            }
                        }
                        else {
                            if (occ.containWildcard()) abs.setWidecard(true);//不限维度，需添加到contextAbstract
                        }

                        // This `continue` skips the rest of the current axis value, including its
                        // source and direct-dimension steps.
                        if (m.contains(occ)) continue;
                        m.add(occ);
                        // A NonXdt occ in Segment or Scenario adds its owner element's child
                        // texts. Without an owner element the whole abstract is abandoned with
                        // null, so `getContextId` returns null too. Other containers add nothing
                        // here.
                        if (occ.getOccType() == OccType.NonXdt) {
                            if (occ.contextElement == OccContextElement.Segment) {
                                if (occ.getOwnerElement() != null)
                                    addNonXdtNodes(abs, occ, occ.getOwnerElement().getChildren());
                                else {
                                    return null;
                                }
                            }
                            else if (occ.contextElement == OccContextElement.Scenario) {
                                if (occ.getOwnerElement() != null)
                                    addNonXdtNodes(abs, occ, occ.getOwnerElement().getChildren());
                                else {
                                    return null;
                                }
                            }
                        }
                        else if (occ.getOccType() == OccType.ExplictDimension) {
                            if (occ.contextElement == OccContextElement.Segment) {
                                addOccToAbstract(abs, occ);
                            }
                            else if (occ.contextElement == OccContextElement.Scenario) {
                                addOccToAbstract(abs, occ);
                            }
                            else {
                                addOccToAbstract(abs, occ);
                            }
                        }
                        else if (occ.getOccType() == OccType.TypedDimension) {
                            if (occ.contextElement == OccContextElement.Segment) {
                                addOccToAbstract(abs, occ);
                            }
                            else if (occ.contextElement == OccContextElement.Scenario) {
                                addOccToAbstract(abs, occ);
                            }
                            else {
                                addOccToAbstract(abs, occ);
                            }
                        }
                    }
                    else LOG.error("科目引用的维度不存在：" + info.toString() + " -> " + axisValue.occRef);
                }

                //处理IMProperty/MapDimension
                if (!StringUtils.isEmpty(axisValue.source)) {
                    // A source that names a `MapDimension` with a member concept becomes an
                    // explicit occ with an Auto container. Other mapping kinds are ignored, and
                    // unknown sources are logged.
                    IMapInfo ref = this.workbookMapping.tryGetMapping(axisValue.source);
                    if (ref != null) {
                        MapDimension dim = ref instanceof MapDimension ? (MapDimension) ref : null;
                        if (dim != null && !StringUtils.isEmpty(dim.MemberConcept)) {
                            XmtOcc occ = new XmtOcc(null);
                            occ.setOccType(OccType.ExplictDimension);
                            occ.contextElement = OccContextElement.Auto;
                            occ.setDimension(dim.getConcept());
                            occ.setMember(dim.MemberConcept);
                            // The synthesized occ is checked against `m` but is not added to it. A
                            // match skips the rest of this axis value.
                            if (m.contains(occ)) continue;
                            addOccToAbstract(abs, occ);
                        }
                    }
                    else LOG.error("科目引用的维度不存在：" + info.toString() + " -> " + axisValue.source);
                }

                //处理直接引用显式维度
                if (!StringUtils.isEmpty(axisValue.dimension) && !StringUtils.isEmpty( axisValue.member)) {
                    XmtOcc occ = new XmtOcc(null);
                    occ.setOccType(OccType.ExplictDimension);
                    occ.contextElement = OccContextElement.Auto;
                    occ.setDimension(axisValue.dimension);
                    occ.setMember(axisValue.member);
                    if (m.contains(occ)) continue;
                    m.add(occ);
                    addOccToAbstract(abs, occ);
                }
            }

        // Here `currentContext` is the `#`-referenced context passed in by `getContextId`, not the
        // field of the same name. Its start date is the pair's key and its end date or instant is
        // the value. Non-empty values replace the dates chosen above.
        if (currentContext != null) {
            //Apply currentContext values based on c
            Pair<String, String> pair = currentContext.getPeriodDuration();
            switch (c.getPeriodType()) {
                case Instant:
                    String instant = pair.getValue();
                    if (!StringUtils.isEmpty(instant)) abs.setInstant(instant);
                    break;
                case Duration:
                    String s = pair.getKey();
                    if (!StringUtils.isEmpty(s)) abs.setStartDate(s);

                    String e = pair.getValue();
                    if (!StringUtils.isEmpty(e)) abs.setEndDate(e);
                    break;
            }

            //将currentContext上的尺寸增加到abs上
            Segment segment = currentContext.getSegment();
            Scenario scenario = currentContext.getScenario();
            // All children of the referenced segment and scenario are gathered into one list, each
            // to be turned into a synthetic occ.
            List<XdmElement> organizations = new ArrayList<XdmElement>();
            if (segment != null) {
                for (XdmElement ep : segment.elements()) {
                    organizations.add(ep);
                }
            }
            if (scenario != null) {
                for (XdmElement ep : scenario.elements()) {
                    organizations.add(ep);
                }
            }

            // A typed member becomes a typed occ with its prefixed dimension and inner XML. An
            // explicit member becomes an explicit occ with its prefixed dimension and member. Any
            // other element becomes a NonXdt occ that carries the element itself.
            for (XdmElement et : organizations) {
                OccType wayofFind = OccType.NonXdt;

                XmtOcc occ = new XmtOcc(null);
                if (et instanceof TypedMember) {
                    wayofFind = OccType.TypedDimension;
                    TypedMember et0 = (TypedMember) et;
                    occ.setOccType(wayofFind);
                    occ.contextElement = OccContextElement.Auto;
                    occ.setDimension(et0.getPrefixedName(et0.getDimension()));
                    try {
                        occ.setInnerXml(et0.getInnerXml());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (et instanceof ExplicitMember) {
                    wayofFind = OccType.ExplictDimension;
                    ExplicitMember et0 = (ExplicitMember) et;
                    occ.setOccType(wayofFind);
                    occ.contextElement = OccContextElement.Auto;
                    occ.setDimension(et0.getPrefixedName(et0.getDimension()));
                    occ.setMember(et0.getPrefixedName(et0.getDimensionContent()));
                }
                else {
                    occ.setOccType(wayofFind);
                    occ.contextElement = OccContextElement.Auto;
                    occ.setInnerXml(et);
                }

                // An exact duplicate of an occ already applied is dropped.
                if (m.contains(occ)) continue;

                // A referenced typed member is dropped when a configured occ has the same
                // dimension, and a non-XDT element when one has the same local name, so configured
                // values take precedence. Explicit members are dropped only by the exact equality
                // check above.
                boolean exist = false;
                for (XmtOcc o : m) {
                    if (wayofFind == o.getOccType()) {
                        if (wayofFind == OccType.TypedDimension) {
                            String x = occ.getDimension();
                            String y = o.getDimension();
                            if (StringUtils.equals(x, y)) {
                                exist = true;
                                break;
                            }
                        }
                        else if (wayofFind == OccType.NonXdt) {
                            XdmElement ex = occ.getTargetElement();
                            XdmElement ey = o.getTargetElement();
                            if (ex != null && ey != null && StringUtils.equals(ex.getLocalName(), ey.getLocalName())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                if (!exist) {
                    m.add(occ);
                    // If this NonXdt occ has no owner element, the abstract is abandoned with
                    // null, as in the axis-value loop.
                    if (occ.getOccType() == OccType.NonXdt) {
                        if (occ.getOwnerElement() != null) {
                            addNonXdtNodes(abs, occ, occ.getOwnerElement().getChildren());
                        }
                        else {
                            return null;
                        }
                    }
                    else if (occ.getOccType() == OccType.ExplictDimension) {
                        addOccToAbstract(abs, occ);
                    }
                    else if (occ.getOccType() == OccType.TypedDimension) {
                        addOccToAbstract(abs, occ);
                    }
                }
            }
        }

        return abs;
    }

    //替换 ${name} 形式的变量占位符
    private String expandPlaceholders(String value)
    {
        int n0 = value.indexOf("${");
        while (n0 != -1) {
            int n1 = value.indexOf("}", n0 + 2);
            if (n1 > n0) {
                IQName vn = IQName.get(value.substring(n0 + 2, n1).trim());
                String vv = this.xdbContext.getResolvedValue(vn);
                if (vv == null) vv = "";
                value = StringUtils.replace(value, value.substring(n0, n1 + 1), vv);
                n0 = value.indexOf("${", n0 + vv.length());
            }
            else break;
        }

        return value;
    }

    /**
     * Holds occs by reference string, so template lookup and placeholder expansion happen at most
     * once per builder for each reference that resolves.
     */
    private Map<String, XmtOcc> occCache = new HashMap<String, XmtOcc>();

    private XmtOcc lookupOcc(String ref)
    {
        XmtOcc occ = this.occCache.get(ref);
        if (occ == null) {
            // References the template lacks are not cached, so each call for them queries the
            // template again.
            occ = this.xdbLogic.getActiveConfig().getTemplate().getOcc(ref);
            if (occ != null) {
                // An occ with variables is cloned, and only the clone receives the expanded
                // dimension, member and inner XML. Values that are wildcards are left as they are.
                if (occ.containVariable()) {
                    XmtOcc source = occ.clone();
                    if (source.dimension != null && source.dimension.contains("${") && !XmtOcc.isWildcard(source.dimension))
                        source.dimension = this.expandPlaceholders(source.dimension);
                    if (source.member != null && source.member.contains("${") && !XmtOcc.isWildcard(source.member))
                        source.member = this.expandPlaceholders(source.member);
                    String iv = source.getInnerXml();
                    if (!StringUtils.isEmpty(iv) && iv.contains("${") && !XmtOcc.containWildcard(iv))
                        source.setInnerXml(this.expandPlaceholders(iv));
                    this.occCache.put(ref, source);
                    occ = source;
                }
                else {
                    this.occCache.put(ref, occ);
                }
            }
        }
        return occ;
    }

    /**
     * Returns the context id for an item. Possible results: a default context id; an empty string
     * when a `#` reference names no context; the referenced id when the item has no axis values;
     * null when the abstract is null, wildcard or optional; an existing matching id; or the id of
     * a newly registered context. `hasOptions` and `wildcard` are reset first, and a null `pt`
     * means the concept's period type.
     */
    String getContextId(XbrlConcept c, MapItemType info, PeriodType pt)
    {
        hasOptions = false;
        wildcard = false;

        if (pt == null) pt = c.getPeriodType();
        //check for defaultContext
        if (info.isDefaultContext()) {
            switch (pt) {
                case Instant:
                    return xdbLogic.getCurrentPeriodInstantContextId();
                case Duration:
                    return xdbLogic.getCurrentPeriodDurationContextId();
            }
        }

        Context ctx = null;

        String cid = info.getPeriodRef();
        // Both the ASCII `#` and the full-width `＃` mark a reference to an existing context.
        // Either mark is one character, so `substring(1)` removes it.
        if (!StringUtils.isEmpty(cid) && (cid.startsWith("#") || cid.startsWith("＃"))) {
            //PeriodRef以#开头时引用已有的上下文
            cid = info.getPeriodRef().substring(1).trim();
            String c0 = cid;
            // The name is resolved as a config value first. If resolution leaves it unchanged, it
            // is resolved as a context variable, and otherwise the raw name is used.
            cid = this.resolveConfigValue(cid);
            //非配置，而是上下文变量
            if (StringUtils.equals(cid, c0)) {
                String t = this.xdbContext.getResolvedValue(IQName.get(c0));
                if (!StringUtils.isEmpty(t)) cid = t;
            }
            ctx = instance.getContext(cid);
            if (ctx == null) return "";
            // With no further axes, the referenced context is used as it is.
            if (info.getAxisValues() == null || info.getAxisValues().isEmpty())//没有其他轴，直接返回当前上下文
                return cid;
        }

        // The referenced context, or null, is passed on so its period and members are merged into
        // the abstract.
        ContextAbstract ca = buildAbstract(c, info, pt, ctx);
        lastAbstract = ca;

        // The index is built lazily from the existing contexts and keyed by `XbrlContextAbstract`.
        // Lookups use a `ContextAbstract`, so the two key types must agree on `equals` and
        // `hashCode`. The index is built even when the abstract is null.
        if (this.contextIndex == null) {
            this.contextIndex = new HashMap<IContextAbstract, Context>();
            for (Context context : getContexts()) {
                XbrlContextAbstract ca0 = new XbrlContextAbstract(context);
                this.contextIndex.put(ca0, context);
            }
        }
        if (ca == null) return null;
        // Wildcard or optional abstracts cannot name one context. `expand` handles their
        // combinations, the flags are published for the caller, and null is returned.
        if (ca.isWidecard() || ca.hasOptions()) {
            hasOptions = ca.hasOptions();
            wildcard = ca.isWidecard();
            ca.expand(this);
            return null;
        }
        else {
            // A context equal to the abstract already exists, so its id is returned and no XML is
            // created.
            Context existed = this.contextIndex.get(ca);
            if (existed != null) return existed.getId();

            Context refContext = ctx;
            // A new context receives the default identifier scheme and value, and a period built
            // from the report dates that the steps below may override.
            ctx = instance.createContext();
            //entity/indentifier
            Entity entity = ctx.createEntity();
            Identifier id = entity.createIdentifier();
            id.setScheme(this.getIdentifierScheme());
            id.setIdentifierValue(this.getIdentifierValue());
            entity.appendChild(id);
            ctx.appendChild(entity);

            //period
            Period p = ctx.createPeriod();
            switch (pt) {
                case Instant:
                    Instant i = p.createInstant();
                    i.setInnerText(this.endDate);
                    p.appendChild(i);
                    break;
                case Duration:
                    StartDate s = p.createStartDate();
                    s.setInnerText(this.startDate);
                    p.appendChild(s);
                    EndDate ed = p.createEndDate();
                    ed.setInnerText(this.endDate);
                    p.appendChild(ed);
                    break;
            }
            ctx.appendChild(p);

            //处理periodRef
            if (refContext != null) {
                Pair<String, String> pair = refContext.getPeriodDuration();
                switch (pt) {
                    case Instant:
                        if (!StringUtils.isEmpty(pair.getValue())) p.getInstantElement().setInnerText(pair.getValue());
                        break;
                    case Duration:
                        if (!StringUtils.isEmpty(pair.getKey())) p.getStartDateElement().setInnerText(pair.getKey());
                        if (!StringUtils.isEmpty(pair.getValue())) p.getEndDateElement().setInnerText(pair.getValue());
                        break;
                }
            }
            else if (!StringUtils.isEmpty(info.getPeriodRef())) {
                // The whole period reference is looked up as a single name, following the same
                // instant and duration rules and fallback date as `buildAbstract`.
                XmtPeriod pe = this.xdbLogic.getActiveConfig().template.getPeriod(info.getPeriodRef());
                if (pe != null) {
                    switch (pt) {
                        case Instant:
                            Instant periodInstant = p.getInstantElement();
                            String d = StringUtils.isEmpty(pe.instant) ? pe.endDate : pe.instant;
                            d = resolveConfigValue(d);
                            if (!StringUtils.isEmpty(d)) periodInstant.setInnerText(d);
                            else periodInstant.setInnerText("1000-01-01");
                            break;
                        case Duration:
                            StartDate periodStartDate = p.getStartDateElement();
                            String s = resolveConfigValue(pe.startDate);
                            if (!StringUtils.isEmpty(s)) periodStartDate.setInnerText(s);
                            else periodStartDate.setInnerText("1000-01-01");

                            EndDate periodEndDate = p.getEndDateElement();
                            String e = resolveConfigValue(pe.endDate);
                            if (!StringUtils.isEmpty(e)) periodEndDate.setInnerText(e);
                            else periodEndDate.setInnerText("1000-01-01");
                            break;
                    }
                }
                else {
                    if (info.getPeriodRef().startsWith("$")) {
                        DateRefControl control = new DateRefControl();
                        String date = this.resolveDateRef(info.getPeriodRef().substring(1), control);
                        // An unresolved `$` reference returns null before the context is
                        // registered.
                        if (StringUtils.isEmpty(date)) return null;

                        switch (c.getPeriodType()) {
                            case Instant:
                                Instant periodInstant = p.getInstantElement();
                                String instant0 = date;
                                if (!StringUtils.isEmpty(instant0)) periodInstant.setInnerText(instant0);
                                break;
                            case Duration:
                                StartDate periodStartDate = p.getStartDateElement();
                                String s = date.substring(0, 4) + "-01-01";
                                if (!StringUtils.isEmpty(s)) periodStartDate.setInnerText(s);

                                EndDate periodEndDate = p.getEndDateElement();
                                String e = date;
                                if (!StringUtils.isEmpty(e)) periodEndDate.setInnerText(e);
                                break;
                        }
                    }
                    else {
                        String workbook = null;
                        if (info instanceof MapInfo) {
                            MapInfo mapInfo = (MapInfo) info;
                            workbook = mapInfo.getWorkbookMapping().getExcelFile();
                        }

                        String key = info.getPeriodRef() + workbook;
                        if (!this.missingPeriodRefs.contains(key)) {
                            this.missingPeriodRefs.add(key);
                            LOG.error("ContextBuilder periodRef missing: " + info.getPeriodRef() + "@" + workbook);
                        }
                    }
                }
            }


            // As in buildAbstract, the elements of a referenced context are merged after the
            // axis values below.
            Set<XmtOcc> m = new HashSet<XmtOcc>();
            if (info.getAxisValues() != null)
                for (AxisValue axisValue : info.getAxisValues()) {
                    if (!StringUtils.isEmpty(axisValue.occRef)) {
                        //在Template配置中使用代码的轴值则读取相应的维度
                        XmtOcc occ = this.lookupOcc(axisValue.occRef);
                        if (occ != null) {
                            if (m.contains(occ)) continue;
                            m.add(occ);
                            // A NonXdt occ reaching here has an owner element, since
                            // `buildAbstract` returns null otherwise. With an Auto container,
                            // nothing is appended.
                            if (occ.getOccType() == OccType.NonXdt) {
                                if (occ.contextElement == OccContextElement.Segment) {
                                    appendToSegment(ctx, occ.getOwnerElement().getChildren());
                                }
                                else if (occ.contextElement == OccContextElement.Scenario) {
                                    appendToScenario(ctx, occ.getOwnerElement().getChildren());
                                }
                            }
                            else if (occ.getOccType() == OccType.ExplictDimension) {
                                if (occ.contextElement == OccContextElement.Segment) {
                                    addDimensionMember(ctx, occ);
                                }
                                else if (occ.contextElement == OccContextElement.Scenario) {
                                    addDimensionMember(ctx, occ);
                                }
                                else {
                                    addDimensionMember(ctx, occ);
                                }
                            }
                            else if (occ.getOccType() == OccType.TypedDimension) {
                                if (occ.contextElement == OccContextElement.Segment) {
                                    addDimensionMember(ctx, occ);
                                }
                                else if (occ.contextElement == OccContextElement.Scenario) {
                                    addDimensionMember(ctx, occ);
                                }
                                else {
                                    addDimensionMember(ctx, occ);
                                }
                            }
                        }
                    }

                    //处理IMProperty/MapDimension
                    if (!StringUtils.isEmpty(axisValue.source)) {
                        IMapInfo ref = this.workbookMapping.tryGetMapping(axisValue.source);
                        if (ref != null) {
                            MapDimension dim = ref instanceof MapDimension ? (MapDimension) ref : null;
                            if (dim != null && !StringUtils.isEmpty(dim.MemberConcept)) {
                                XmtOcc occ = new XmtOcc(null);
                                occ.setOccType(OccType.ExplictDimension);
                                occ.contextElement = OccContextElement.Auto;
                                occ.setDimension(dim.getConcept());
                                occ.setMember(dim.MemberConcept);
                                if (m.contains(occ)) continue;
                                addDimensionMember(ctx, occ);
                            }
                        }
                        else LOG.error("科目引用的维度不存在：" + info.toString() + " -> " + axisValue.source);
                    }

                    //处理直接引用显式维度
                    if (!StringUtils.isEmpty(axisValue.dimension) && !StringUtils.isEmpty( axisValue.member)) {
                        XmtOcc occ = new XmtOcc(null);
                        occ.setOccType(OccType.ExplictDimension);
                        occ.contextElement = OccContextElement.Auto;
                        occ.setDimension(axisValue.dimension);
                        occ.setMember(axisValue.member);
                        if (m.contains(occ)) continue;
                        m.add(occ);
                        addDimensionMember(ctx, occ);
                    }
                }

            // Referenced elements are copied only after the configured axis values, so configured
            // values win any clash.
            if (refContext != null) copyReferencedElements(ctx, refContext);

            return registerContext(c, ctx);
        }
    }

    /**
     * Copies the referenced context's segment children into the segment and its scenario children
     * into the scenario. Each child is skipped if an element already present matches it. The
     * present list is taken once before copying, so two same-dimension elements from the reference
     * are both copied. A failed import is printed and that element is skipped.
     */
    private void copyReferencedElements(Context ctx, Context refContext)
    {
        List<XdmElement> present = new ArrayList<XdmElement>();
        if (ctx.getSegment() != null) present.addAll(Arrays.asList(ctx.getSegment().elements()));
        if (ctx.getScenario() != null) present.addAll(Arrays.asList(ctx.getScenario().elements()));
        for (int k = 0; k < 2; k++) {
            XdmElement source = k == 0 ? refContext.getSegment() : refContext.getScenario();
            if (source == null) continue;
            for (XdmElement et : source.elements()) {
                boolean exist = false;
                for (XdmElement o : present) {
                    // Elements match only within the same kind. Explicit and typed members match
                    // by dimension, other elements by local name. An explicit member never matches
                    // a typed one.
                    if (et instanceof ExplicitMember && o instanceof ExplicitMember)
                        exist = ((ExplicitMember) et).getDimension().equals(((ExplicitMember) o).getDimension());
                    else if (et instanceof TypedMember && o instanceof TypedMember)
                        exist = ((TypedMember) et).getDimension().equals(((TypedMember) o).getDimension());
                    else if (!(et instanceof ExplicitMember || et instanceof TypedMember
                        || o instanceof ExplicitMember || o instanceof TypedMember))
                        exist = StringUtils.equals(et.getLocalName(), o.getLocalName());
                    if (exist) break;
                }
                if (exist) continue;
                XdmElement parent = k == 0 ? getOrCreateSegment(ctx) : getOrCreateScenario(ctx);
                try {
                    XdmNode nn = parent.appendChild(ctx.getOwnerDocument().importNode(et, true));
                    if (nn != null) XmlHelper.removeRedundantNamespaceDecl((XdmElement) nn);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Existing contexts, given to the constructor or loaded lazily from the instance. Contexts
     * created here are not added to this list; they are tracked in `contextGroups` and
     * `contextIndex`.
     */
    List<Context> contexts;

    List<Context> getContexts()
    {
        if (contexts == null) contexts = instance.getContexts();
        return contexts;
    }

    /**
     * Empty segment and scenario elements are removed first. The context is then inserted after
     * the anchor when the anchor is still a child of the instance, and appended otherwise.
     */
    private String registerContext(XbrlConcept concept, Context context)
    {
        Segment segment = context.getSegment();
        if (segment != null) {
            if (segment.elements().length == 0) {
                segment.getParent().removeChild(segment);
                segment = null;
            }
        }

        Scenario scenario = context.getScenario();
        if (scenario != null) {
            if (scenario.elements().length == 0) {
                scenario.getParent().removeChild(scenario);
                scenario = null;
            }
        }

        //输出的Context尽可能与上一个输出的Context相邻
        XdmNode old = currentContext;
        if (currentContext != null && currentContext.getParent() == instance) {
            instance.insertAfter(context, currentContext);
        }
        else {
            instance.appendChild(context);
        }
        currentContext = context;

        // Id collisions get a numeric suffix. For example, if `c_instant_20231231` belongs to
        // another element, the id becomes `c_instant_20231231_2`, then `_3`, and so on. The
        // reference comparison works because a suffixed id is always a new string.
        context.setId(this.buildContextId(context));
        String orgId = context.getId();
        String cid = orgId;
        XdmDocument d = instance.getOwnerDocument();
        XdmElement ex = d.getElementById(cid);
        int n = 1;
        while (ex != null && ex != context) {
            cid = orgId + "_" + (++n);
            ex = d.getElementById(cid);
        }
        if (cid != orgId) {
            context.setId(cid);
        }

        // The context is processed before its key is computed and compared against the groups.
        context.process(this.xdbContext.getProcessContext());

        // An `XdtEqual2` match in the group means the new element is removed, the anchor is
        // restored, and the existing id is returned.
        ContextKey key = new ContextKey(context);
        List<Context> list = contextGroups.get(key);
        if (list != null) {
            for (Context ctx : list) {
                if (ctx.XdtEqual2(context)) {
                    instance.removeChild(context);
                    currentContext = old;
                    return ctx.getId();
                }
            }
        }

        // With reuse off, the context is indexed and then removed from the instance. It is not
        // added to `contextGroups`.
        if (!this.reuseContexts) {
            XmlHelper.removeRedundantNamespaceDecl(context);
            XbrlContextAbstract ca0 = new XbrlContextAbstract(context);
            if (this.contextIndex == null) {
                this.contextIndex = new HashMap<IContextAbstract, Context>();
                for (Context ctx : getContexts()) {
                    this.contextIndex.put(new XbrlContextAbstract(ctx), ctx);
                }
            }
            this.contextIndex.put(ca0, context);
            instance.removeChild(context);
            this.currentContext = old;
            return context.getId();
        }

        // A new group is created only when the key had none.
        if (list == null) {
            list = new ArrayList<Context>();
            list.add(context);
            contextGroups.put(key, list);
        }

        // Tags come from Auto-container dimensions in `addDimensionMember` and are cleared either
        // way. They are acted on only when a concept is given and the DTS has dimensional
        // relationship sets.
        List<QName> tags = context.getTag() instanceof List
            ? (List<QName>) context.getTag() : null;
        context.setTag(null);
        if (tags != null && tags.size() > 0 && concept != null) {
            Map<?, XdtDRS> drs = instance.getOwnerDTS().getAllDRS();
            if (drs != null && drs.size() > 0) {
                boolean bc = false;
                boolean ac = false;
                // Non-XDT content in a container makes any closed hypercube bound to that
                // container reject the context.
                if (segment != null) bc = segment.hasNonXdtOcc();
                if (scenario != null) ac = scenario.hasNonXdtOcc();
                DimensionMatch match = this.matchDimensions(instance.getOwnerDTS(), concept, context, tags,
                    bc, ac);
                // When members were moved, emptied containers are dropped and the context is
                // processed again. The id is not rebuilt; `buildContextId` sorts parts from both
                // containers together, so moving a member does not change it.
                if (match != null && match.modified) {
                    //修改后去除空的父节点
                    if (segment != null && segment.elements().length == 0)
                        segment.getParent().removeChild(segment);
                    if (scenario != null && scenario.elements().length == 0)
                        scenario.getParent().removeChild(scenario);
                    context.process(this.xdbContext.getProcessContext());
                }
            }
        }

        // The context is indexed in its final shape so later abstracts with equal content find it.
        XmlHelper.removeRedundantNamespaceDecl(context);
        XbrlContextAbstract ca0 = new XbrlContextAbstract(context);
        if (this.contextIndex == null) {
            this.contextIndex = new HashMap<IContextAbstract, Context>();
            for (Context ctx : getContexts()) {
                this.contextIndex.put(new XbrlContextAbstract(ctx), ctx);
            }
        }
        this.contextIndex.put(ca0, context);

        return context.getId();
    }

    /**
     * Wraps a context as a map key. The hash is computed once in the constructor, so the context
     * must not change while keyed. Equality is identity or `XdtEqual2`, and `computeHashCode` has
     * to agree with that test.
     */
    class ContextKey {
        public ContextKey(Context context)
        {
            this.context = context;
            this.hash = context.computeHashCode();
        }

        private int hash;
        private Context context;

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            ContextKey key = obj instanceof ContextKey ? (ContextKey) obj : null;
            if (key == null) return false;

            if (key.context == this.context) return true;
            return this.context.XdtEqual2(key.context);
        }
    }

    /**
     * Maps abstracts to contexts so `getContextId` can find an existing equal context without
     * building XML. It is filled lazily.
     */
    private Map<IContextAbstract, Context> contextIndex;

    /**
     * Returns null when the context has no dimensions. Otherwise it tries each dimensional
     * relationship set's hypercubes for the concept. `matchHypercube` sets the score to 100 before
     * every non-null return, so the first non-null match is used.
     */
    private DimensionMatch matchDimensions(
        TaxonomySet ts,
        XbrlConcept concept,
        Context context,
        List<QName> refered,
        boolean calledByBufferContext,
        boolean calledByBufferScenario)
    {
        Map<QName, MemberElement[]> members = context.getDimensionContents();
        if (members == null || members.size() == 0) return null;
        if (ts != null) {
            for (XdtDRS drs : ts.getAllDRS().values()) {
                XdtCompiledHypercube[] hypercubes = drs.tryGetHypercubes(concept);
                DimensionMatch rv = null;
                if (hypercubes != null && (rv = matchHypercube(hypercubes, context, refered, calledByBufferContext, calledByBufferScenario)) != null && rv.score == 100) {
                    return rv;
                }
            }
        }
        return null;
    }

    /**
     * A container's hypercubes must cover every dimension. In a hypercube's container, a closed
     * hypercube together with non-XDT content rejects the match. An untagged dimension outside
     * that container also rejects it. Only the first member element of each dimension is scored.
     * For example, with D1 tagged in the scenario and D2 untagged in the segment, a segment
     * hypercube scoring both moves D1 into the segment.
     */
    private DimensionMatch matchHypercube(
        XdtCompiledHypercube[] hypercubes,
        Context context,
        List<QName> refered,
        boolean calledByBufferContext,
        boolean calledByBufferScenario)
    {
        DimensionMatch match = new DimensionMatch();
        Map<QName, MemberElement[]> members = context.getDimensionContents();
        int ss = members.size();
        // Scores are indexed by iteration position. This works because each pass walks the same
        // unchanged map in the same order.
        int[] scores = new int[ss];
        for (XdtCompiledHypercube hc : hypercubes) {
            switch (hc.getContextElement()) {
                case Segment:
                    if (calledByBufferContext) {
                        if (hc.isClosed()) {
                            return null;
                        }
                    }
                    int i = -1;
                    for (Map.Entry<QName, MemberElement[]> entry : members.entrySet()) {
                        MemberElement mk = entry.getValue()[0];
                        if (!refered.contains(entry.getKey()) && mk.getContainerType() != ContextElementType.Segment)
                            return null;

                        i++;
                        int s = 0;
                        try {
                            s = hc.tryDimension(entry.getKey(), mk.isExplicitMember() ? mk.getQName() : null);
                            if (s != 0) {
                                scores[i] += s;
                                match.score += s;
                                match.segmentDimensions.add(entry.getKey());
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    break;
                case Scenario:
                    if (calledByBufferScenario) {
                        if (hc.isClosed()) {
                            return null;
                        }
                    }
                    i = -1;
                    for (Map.Entry<QName, MemberElement[]> entry : members.entrySet()) {
                        QName dimension = entry.getKey();
                        MemberElement mk = entry.getValue()[0];
                        if (!refered.contains(dimension) && mk.getContainerType() != ContextElementType.Scenario) return null;

                        i++;
                        int s = 0;
                        try {
                            s = hc.tryDimension(dimension, mk.isExplicitMember() ? mk.getQName() : null);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        if (s != 0) {
                            scores[i] += s;
                            match.score += s;
                            match.scenarioDimensions.add(entry.getKey());
                        }
                    }
                    break;
            }
        }

        // A dimension that no hypercube accepted rejects the whole match.
        for (int s : scores) {
            if (s == 0) return null;
        }

        //更新显式维度的容器
        match.score = 100;
        // Each tagged dimension is moved to the container where it matched. If it matched in both,
        // the segment wins, following the order in `elementTypeOf`.
        for (QName dim : refered) {
            MemberElement mk = context.getDimensionValue(dim);
            ContextElementType cet = mk.getContainerType();
            ContextElementType type = match.elementTypeOf(dim);
            if (cet != type) {
                XdmElement parent = null;
                switch (type) {
                    case Segment:
                        parent = getOrCreateSegment(context);
                        break;
                    case Scenario:
                        parent = getOrCreateScenario(context);
                        break;
                    default:
                        return null;
                }

                if (mk.getParent() != parent) {
                    parent.appendChild(mk);
                    match.modified = true;
                }
            }
        }

        return match;
    }

    /**
     * Result of `matchHypercube`, listing which dimensions scored under segment and scenario
     * hypercubes, and whether any member was moved.
     */
    class DimensionMatch {
        int score;

        /**
         * The segment is checked first, so a dimension that scored in both containers is placed in
         * the segment.
         */
        ContextElementType elementTypeOf(QName dim)
        {
            if (this.segmentDimensions.contains(dim)) return ContextElementType.Segment;
            if (this.scenarioDimensions.contains(dim)) return ContextElementType.Scenario;
            return ContextElementType.None;
        }

        boolean modified;
        List<QName> segmentDimensions = new ArrayList<QName>();
        List<QName> scenarioDimensions = new ArrayList<QName>();
    }

    /**
     * An empty start date gives an instant at `endDate`, and otherwise a duration. The context is
     * registered with no concept, so the tag and hypercube step is skipped, and an equal existing
     * context's id is returned instead.
     */
    String createPeriodContext(String startDate, String endDate)
    {
        Context ctx = this.instance.createContext();
        //entity/indentifier
        Entity e = ctx.createEntity();
        Identifier id = e.createIdentifier();
        id.setScheme(this.getIdentifierScheme());
        id.setIdentifierValue(this.getIdentifierValue());
        e.appendChild(id);
        ctx.appendChild(e);

        //period
        Period p = ctx.createPeriod();
        if (StringUtils.isEmpty(startDate)) {
            Instant i = p.createInstant();
            i.setInnerText(endDate);
            p.appendChild(i);
        }
        else {
            StartDate s = p.createStartDate();
            s.setInnerText(startDate);
            p.appendChild(s);
            EndDate ed = p.createEndDate();
            ed.setInnerText(endDate);
            p.appendChild(ed);
        }
        ctx.appendChild(p);

        return this.registerContext(null, ctx);
    }

    private String getIdentifierScheme() {
        return this.xdbContext.getDefaultScheme();
    }

    private String getIdentifierValue() {
        return this.xdbContext.getDefaultIdentifier();
    }

    /**
     * Builds the id from the period and the sorted member parts, then removes hyphens and spaces.
     * For example, an instant of 2023-12-31 with member `ex:North` on dimension `ex:Region` gives
     * `c_instant_20231231_Region_North`. Sorting makes the id independent of element order and of
     * which container holds each member.
     */
    private String buildContextId(Context context)
    {
        StringBuilder builder = new StringBuilder();
        Period p = context.getPeriod();
        if (context.getPeriodType() == PeriodType.Instant) {
            builder.append("c_instant_").append(p.getInstant());
        }
        else {
            builder.append("c_duration_").append(p.getStartDate()).append("_").append(p.getEndDate());
        }

        List<String> parts = new ArrayList<String>();
        if (context.getSegment() != null) {
            for (XdmNode x = context.getSegment().getFirstChild(); x != null; x = x.getNextSibling()) {
                if (x.getNodeNature() == Node.ELEMENT) {//元素节点
                    if (x instanceof ExplicitMember) {
                        ExplicitMember e = (ExplicitMember) x;
                        parts.add(e.getDimension().getLocalPart() + "_" + e.getDimensionContent().getLocalPart());
                    }
                    else if (x instanceof TypedMember) {
                        TypedMember e = (TypedMember) x;
                        parts.add(e.getDimension().getLocalPart() + "_" + e.getInnerText());
                    }
                    else {
                        // A non-dimension element contributes its local name and its text.
                        parts.add(x.getLocalName() + "_" + x.getInnerText());
                    }
                }
            }
        }

        if (context.getScenario() != null) {
            for (XdmNode x = context.getScenario().getFirstChild(); x != null; x = x.getNextSibling()) {
                if (x.getNodeNature() == Node.ELEMENT) {//元素节点
                    if (x instanceof ExplicitMember) {
                        ExplicitMember e = (ExplicitMember) x;
                        parts.add(e.getDimension().getLocalPart() + "_" + e.getDimensionContent().getLocalPart());
                    }
                    else if (x instanceof TypedMember) {
                        TypedMember e = (TypedMember) x;
                        parts.add(e.getDimension().getLocalPart() + "_" + e.getInnerText());
                    }
                    else {
                        parts.add(x.getLocalName() + "_" + x.getInnerText());
                    }
                }
            }
        }

        String[] values = parts.toArray(new String[parts.size()]);
        Arrays.sort(values);
        for (String value : values) {
            builder.append("_").append(value);
        }

        return builder.toString().replace("-", "").replace(" ", "");
    }

    /**
     * Taken from the instance's DTS on first use.
     */
    private TaxonomySet taxonomySet;

    TaxonomySet getTaxonomySet() {
        if (taxonomySet == null) taxonomySet = instance.getOwnerDTS();
        return taxonomySet;
    }

    /**
     * Full-width digits in index order, so position i corresponds to the same position in
     * `ASCII_DIGITS`.
     */
    private static String FULL_WIDTH_DIGITS = ("０１２３４５６７８９");
    private static String ASCII_DIGITS = ("0123456789");

    /**
     * Splits `name@calc`, resolves `name` as a context variable, and applies `calc` through
     * `calculateDate`. A value with exactly four digits that read as a number above 1900 is
     * treated as a year: `2023年` becomes 2023-12-31. Other values go through
     * `DataFixer.tryDateValue`. An unresolved value is returned unchanged.
     */
    private String resolveDateRef(String dateRef, DateRefControl control)
    {
        String digits = "";

        String p = "";
        int n = dateRef.indexOf("@");
        if (n == -1) p = "";
        else p = dateRef.substring(n + 1).trim();
        if (n != -1) dateRef = dateRef.substring(0, n).trim();

        String date = xdbContext.getResolvedValue(IQName.get(dateRef));
        if (!StringUtils.isEmpty(date)) {
            StringBuilder sb = new StringBuilder(date);
            int n0 = normalizeDigits(sb);
            if (n0 == 4) {
                digits = extractDigits(sb);
                if (Int32.parse(digits, -1) > 1900) {
                    return calculateDate(digits + "-12-31", p);
                }
            }
            return calculateDate(DataFixer.tryDateValue(sb.toString(), false), p);
        }

        return date;
    }

    /**
     * Walks backwards so that deleting a character never shifts the positions still to be visited.
     * Full-width digits are converted, ASCII digits kept, and everything else removed.
     */
    private String extractDigits(StringBuilder sb)
    {
        int n0 = 0;
        if (sb != null && sb.length() > 0) {
            for (int i = sb.length() - 1; i > -1; i--) {
                char ch = sb.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    continue;
                }
                else {
                    int index = FULL_WIDTH_DIGITS.indexOf(ch);
                    if (index != -1) {
                        n0++;
                        sb.setCharAt(i, ASCII_DIGITS.charAt(index));
                        continue;
                    }
                    else {
                        sb.deleteCharAt(i);
                        continue;
                    }
                }
            }
        }
        return sb != null ? sb.toString() : "";
    }

    /**
     * An empty method leaves the date unchanged. Otherwise the method is parsed as a date span and
     * evaluated with a temporary `XmtContexts` whose report end date is the input. Any failure is
     * logged and the unadjusted date is returned.
     */
    private String calculateDate(String date, String calcMethod)
    {
        String r = date;
        if (!StringUtils.isEmpty(calcMethod)) {
            try {
                XPathDateSpan dp = XPathDateSpan.tryParse(calcMethod.trim());
                XmtContexts context0 = new XmtContexts(null);
                context0.setReportEndDate(date);
                XmtPeriodDate temp = new XmtPeriodDate(context0);
                temp.calcMethod = dp;
                context0.calculateDate(temp);
                r = temp.value;
            }
            catch (Exception e) {
                LOG.error("错误的计算方法：" + calcMethod, e);
            }
        }

        return r;
    }

    /**
     * Converts full-width digits in place and counts all digits. For example, `２０２３年` becomes
     * `2023年` and returns 4.
     */
    private int normalizeDigits(StringBuilder sb)
    {
        int n0 = 0;
        if (sb != null && sb.length() > 0) {
            for (int i = 0; i < sb.length(); i++) {
                char ch = sb.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    n0++;
                }
                else {
                    int index = FULL_WIDTH_DIGITS.indexOf(ch);
                    if (index != -1) {
                        n0++;
                        sb.setCharAt(i, ASCII_DIGITS.charAt(index));
                    }
                }
            }
        }
        return n0;
    }
}
