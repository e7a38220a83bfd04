package net.obsavex.xbrl.excel.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.ExcelProcessContext;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapDimension;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.MergedRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;

/**
 * Xbrl 报告实例构建器.
 */
public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
    private XbrlInstance instance2; // Xbrl报表实例.

    boolean dirty2;

    ExcelProcessContext processContext;

    ServerContext serverContext;
    
    Repository repository;

    private ExcelReport report;

    String durationContextId;

    String instantContextId;

    String defaultUnitRef;

    String cnyUnitRef;

    String fourthKey;
    
    private static final Logger log;

    /**
     * Locates cells for one ForEach iteration, translating a child's offset inside the template
     * block into an absolute sheet cell for the current step.
     */
    class RangeLocator {
        /**
         * 外部容器的矩形范围.
         */
        Range range;

        /**
         * 容器所在的工作表.
         */
        Sheet sheet;

        /**
         * 外部容器的矩形范围.
         */
        XlRange xlRange;

        /**
         * 容器的矩形范围的行跨度.
         */
        int rowSpan;

        /**
         * 容器的矩形范围的列跨度.
         */
        int colSpan;

        MapTuple tuple;

        ForEach forEach;

        WorkbookMapping mapping;

        List<Fact> facts;

        XlRangeContext rangeContext;

        /**
         * 当前范围.
         */
        Range currentRange;

        /**
         * 循环步进.
         */
        int step;

        /**
         * Returns null when the sheet has no physical row or cell at that position, so callers
         * must expect null for blank areas.
         */
        private Range cellAt(int row, int col) {
            Row xrow = sheet.getRow(row);
            if (xrow != null) {
                Cell cell = xrow.getCell(col);
                if (cell != null) {
                    return RangeUtils.create(cell);
                }
            }
            return null;
        }

        /**
         * 是否网格布局类型的ForEach. <br>
         * 如果为真即是网格布局类型，否则为多个不相连的行或列布局的类型.
         * 
         * @return 如果为真即是网格布局类型，否则为多个不相连的行或列布局的类型.
         */
        private boolean isGridLayout() {
            if (rowSpan > 1) {
                if (colSpan > 1)
                    return true;
                return false;
            }
            return true;
        }

        /**
         * 范围偏移量.
         * 
         * @param x
         *            X 相对偏移量.
         * @param y
         *            Y 相对偏移量.
         * @return 位于 {偏移位置 + 相对偏移}的定位.
         */
        Range getOffsetRange(int x, int y) {
            // The x offset is added to the row and y to the column, so callers pass (rowOffset,
            // colOffset).
            int row = xlRange.getRowIndex() + x;
            int col = xlRange.getColIndex() + y;
            if (!isGridLayout()) {
                col += (this.step * this.colSpan);
            } else {
                row += (this.step * this.rowSpan);
            }
            return cellAt(row, col);
        }
    }

    /**
     * 单元格值组.
     */
    private static class ValueGroup extends CellGroup {
        /**
         * Keyed by cell-value name, so a later value with the same name replaces the earlier one.
         */
        Map<String, net.obsavex.xbrl.excel.utils.CellValue> valuesByName = new HashMap<String, net.obsavex.xbrl.excel.utils.CellValue>();
        Map<String, net.obsavex.xbrl.excel.utils.CellValue> otherValues;
        String groupKey;
        Fact fact;

        /**
         * A null group yields a group whose id is the empty string and whose other fields are left
         * unset.
         */
        ValueGroup(CellGroup group) {
            if (group != null) {
                setConceptName(group.getConceptName());
                setGroupType(group.getGroupType());
                setId(group.getId());
                setName(group.getName());
                setParentId(group.getParentId());
                setAction(group.getAction());
            } else {
                setId("");
            }
        }

        /**
         * Only groups of type "tuple" have a tuple name. Every other type gives an empty string,
         * never null.
         */
        String getTupleName() {
            if ("tuple".equals(getGroupType()))
                return getConceptName();
            return "";
        }

        void addValue(net.obsavex.xbrl.excel.utils.CellValue v) {
            valuesByName.put(v.getName(), v);
        }
    }

    /**
     * 矩形范围组.
     */
    static class IndexedMergedRange extends MergedRange {
        /**
         * Bounds are inclusive. Rows 2..4 give a row count of 3, and columns 5..5 give a column
         * count of 1.
         */
        final int firstRow;
        final int endRow;
        final int colStart;
        final int colEnd;

        /**
         * @param row0
         *            起始行.
         * @param row1
         *            结束行.
         * @param col0
         *            起始列.
         * @param col1
         *            结束列.
         */
        IndexedMergedRange(Cell c0, Cell c1, int row0, int row1, int col0, int col1) {
            super(c0, c1);
            this.firstRow = row0;
            this.colStart = col0;

            this.endRow = row1;
            this.colEnd = col1;
        }

        @Override
        public int getRowIndex() {
            return firstRow;
        }

        @Override
        public int getColumnIndex() {
            return colStart;
        }

        @Override
        public int getRowCount() {
            return endRow - firstRow + 1;
        }

        @Override
        public int getColumnCount() {
            return colEnd - colStart + 1;
        }
    }

    /**
     * 处理器上下文.<br>
     * 主要用于事件处理,如：错误,信息等.
     */
    private class BuilderHandlerContext extends HandlerContext {
        /**
         * Routes handler events such as errors and information to the builder's own message
         * channel.
         */
        public void sendMessage(XbrlMessage message) {
            XbrlBuilder.this.sendMessage(message);
        }
    }

    static class DecimalValue {
        final String name;
        final BigDecimal value;

        DecimalValue(String n, BigDecimal v) {
            this.name = n;
            this.value = v;
        }
    }

    /**
     * Ensures member is linked under the dimension's domain in the definition linkbase for rs's
     * role. Returns true if it is already there or was added, and false if no domain or editable
     * linkbase is found.
     */
    private boolean addDimensionArc(XbrlConcept dimension, XbrlConcept member, TaxonomySet ts, RelationshipSet rs) {
        String arcrole = "http://xbrl.org/int/dim/arcrole/dimension-domain";
        Collection<?> rels = rs.getChildren(dimension, arcrole);
        XbrlConcept domain = null;
        // With no dimension-domain child, or with several, the dimension itself becomes the
        // parent. With exactly one, that child's domain is used.
        if (rels == null || rels.size() == 0) {
            domain = dimension;
        } else if (rels.size() > 1) {
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == member)
                    return true;
            }
            domain = dimension;
        } else {
            // 是否已包含.
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == member)
                    return true; // 已包含.
                domain = rel.toConcept();
            }
        }

        if (domain == null)
            return false;

        List<Relationship> rels2 = rs.getChildren(domain);
        // 是否已包含
        for (Relationship rel : rels2) {
            if (rel.toTarget() == member)
                return true; // 已包含.
        }
        // The new arc is ordered after the current last child. If the last order is 3, the new arc
        // gets "4". With no children it gets "1".
        BigDecimal order = BigDecimal.ONE;
        if (rels2.size() > 0) {
            Relationship rel = rels2.get(rels2.size() - 1);
            order = rel.arc().getOrder().add(BigDecimal.ONE);
        }

        String roleURI = rs.getRoleURI();
        ExtendedLink el = null;

        Linkbase lb = null;
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.definitionLink);
        // Prefers an editable linkbase that already has a definition link for this role. Failing
        // that, it takes the first editable linkbase and creates the link there.
        for (Linkbase l : lbs) {
            for (ExtendedLink t2 : l.getExtendedLinks(QNameConstants.definitionLink, roleURI)) {
                lb = l;
                el = t2;
                break;
            }
            if (lb != null)
                break;
        }

        if (lb == null) {
            Iterator<Linkbase> it = lbs.iterator();
            if (it.hasNext())
                lb = it.next();
        }
        if (lb == null) {
            log.error("Build Xbrl Instance --> create definitionLink, not found linkbase.");
            return false;
        }

        if (el == null) {
            XbrlDocument linkbaseDoc = lb.getOwnerDocument();
            el = lb.addExtendedLink(QNameConstants.definitionLink, roleURI);
            // The standard link role needs no roleRef. A custom role gets a roleRef plus a usedOn
            // entry for definitionLink, so the new link is allowed to use it.
            if (!"http://www.xbrl.org/2003/role/link".equals(roleURI)) {
                if (lb.getRoleRef(roleURI) == null) {
                    RoleType[] rts = ts.getRoleTypes().get(roleURI);
                    if (rts.length > 0) {
                        lb.addRoleRef(rts[0]);
                    }
                }

                // 配置信息没有配置使用范围，添加标准链接使用范围.
                RoleType t = ts.getRoleTypes().getSingle(roleURI);
                if (t != null && !t.canUsedOn(QNameConstants.definitionLink)) {
                    t.addUsedOn(QNameConstants.definitionLink);
                }
            }

            // Marks the linkbase document so the new extended link is written out when the
            // taxonomy is saved.
            linkbaseDoc.setModified(true);
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        String arcroleURI;
        Map arcAttributes = null;

        // A dimension parent takes a dimension-domain arc. Any other parent takes domain-member.
        if (domain.isDimension())
            arcroleURI = "http://xbrl.org/int/dim/arcrole/dimension-domain";
        else
            arcroleURI = "http://xbrl.org/int/dim/arcrole/domain-member";

        if (lb.getArcroleRef(arcroleURI) == null) {
            ArcroleType arcroletype = ts.getArcroleTypes().getSingle(arcroleURI);
            if (arcroletype != null) {
                ArcroleRef arcroleref = lb.createArcroleRef();
                arcroleref.setArcroleType(arcroletype);
                // The arcroleRef is prepended so it precedes the extended links in the linkbase.
                lb.prependChild(arcroleref);
            }
        }

        summary.addRelationship(domain, member, QNameConstants.definitionArc, arcroleURI, order.toPlainString(), 0,
                ArcUse.Optional, arcAttributes);

        // Once it has a parent, member is no longer a root of the relationship set.
        rs.removeRoot(member);

        return true;
    }

    /**
     * Same procedure as addDimensionArc, but for the presentation linkbase, always using a
     * parent-child arc.
     */
    private boolean addPresentationArc(XbrlConcept abstracter, XbrlConcept concept, TaxonomySet ts, RelationshipSet rs) {
        Collection<?> rels = rs.getChildren(abstracter, false, false);
        XbrlConcept domain = null;
        if (rels == null || rels.size() == 0) {
            domain = abstracter;
        } else if (rels.size() > 1) {
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == concept)
                    return true;
            }
            domain = abstracter;
        } else {
            // 是否已包含
            for (Object o : rels) {
                Relationship rel = (Relationship) o;
                if (rel.toTarget() == concept)
                    return true; // 已包含.
                domain = rel.toConcept();
            }
        }

        if (domain == null)
            return false;

        List<Relationship> rels2 = rs.getChildren(domain);
        // 是否已包含
        for (Relationship rel : rels2) {
          if (rel.toTarget() == concept)
              return true; // 已包含.
        }
        BigDecimal order = BigDecimal.ONE;
        if (rels2.size() > 0) {
            Relationship rel = rels2.get(rels2.size() - 1);
            order = rel.arc().getOrder().add(BigDecimal.ONE);
        }

        String roleURI = rs.getRoleURI();
        ExtendedLink el = null;

        Linkbase lb = null;
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.presentationLink);
        for (Linkbase l : lbs) {
            for (ExtendedLink t2 : l.getExtendedLinks(QNameConstants.presentationLink, roleURI)) {
                lb = l;
                el = t2;
                break;
            }
            if (lb != null)
                break;
        }

        if (lb == null) {
            Iterator<Linkbase> it = lbs.iterator();
            if (it.hasNext())
                lb = it.next();
        }
        if (lb == null) {
            log.error("Build Xbrl Instance --> create presentation, not found linkbase.");
            return false;
        }

        if (el == null) {
            XbrlDocument linkbaseDoc = lb.getOwnerDocument();
            el = lb.addExtendedLink(QNameConstants.presentationLink, roleURI);
            if (!"http://www.xbrl.org/2003/role/link".equals(roleURI)) {
                if (lb.getRoleRef(roleURI) == null) {
                    RoleType[] rts = ts.getRoleTypes().get(roleURI);
                    if (rts.length > 0) {
                        lb.addRoleRef(rts[0]);
                    }
                }

                // 配置信息没有配置使用范围，添加标准链接使用范围.
                RoleType t = ts.getRoleTypes().getSingle(roleURI);
                if (t != null && !t.canUsedOn(QNameConstants.presentationLink)) {
                    t.addUsedOn(QNameConstants.presentationLink);
                }
            }

            linkbaseDoc.setModified(true);
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        String arcroleURI = "http://www.xbrl.org/2003/arcrole/parent-child";

        summary.addRelationship(domain, concept, QNameConstants.presentationArc, arcroleURI, order.toPlainString(), 0,
                ArcUse.Optional, null);

        rs.removeRoot(concept);

        return true;
    }

    /**
     * 设置指定概念的标签.
     * 
     * @param c
     *            指定的概念.
     * @param ts
     *            分类标准.
     * @param labelText
     *            标签文本.
     * @param _lang
     *            标签语言.
     */
    private boolean setConceptLabel(XbrlConcept c, TaxonomySet ts, String labelText, String _lang) {
        String rt = "http://www.xbrl.org/2003/role/link";
        String lr = "http://www.xbrl.org/2003/role/label";

        ExtendedLink el = null;
        Linkbase lb = null;
        String lang = _lang;

        // Picks the label linkbase by language. First it looks for a link whose first resource
        // language starts with lang. Then it looks for a file name ending in lang + ".xml", where
        // "zh" also matches a name ending in "cn.xml".
        List<Linkbase> lbs = XbrlHelper.getEditableLinkbases(ts, QNameConstants.labelLink);

        // 查找已存在对应语言的标签.
        for (Linkbase l : lbs) {
            for (ExtendedLink x2 : l.getExtendedLinks(QNameConstants.labelLink)) {
                String lang2 = x2.getFirstResourceLang();
                if (lang2.startsWith(lang)) {
                    lb = l;
                    break;
                }
            }
            if (lb != null)
                break;
        }

        // 没有找到，设置成指定语言的标签文件.
        if (lb == null) {
            for (Linkbase l : lbs) {
                String u = l.getOwnerDocument().getBaseURI();
                if (u.endsWith(lang + ".xml") || (lang.equals("zh") && u.endsWith("cn.xml"))) {
                    lb = l;
                    break;
                }
            }
        }

        if (lb == null) {
            log.error("Build Xbrl Instance --> create label, not found label linkbase.");
            return false;
        }

        el = lb.getExtendedLink(QNameConstants.labelLink, rt);
        if (el == null) {
            el = lb.addExtendedLink(QNameConstants.labelLink, rt);
        }

        if (!"http://www.xbrl.org/2003/role/link".equals(rt)) {
            if (lb.getRoleRef(rt) == null) {
                RoleType[] rts = ts.getRoleTypes().get(rt);
                if (rts.length > 0) {
                    lb.addRoleRef(rts[0]);
                }
            }
        }

        Loc loc = null;

        // 查找LINK中是否已存在标签配置.
        for (RelationshipSet rs : ts.getLabelRelationships()) {
            List<Relationship> tmprs = new ArrayList<Relationship>(rs.getChildren(c));

            // 查找标签.
            for (Relationship r : tmprs) {
                if (r.toTarget() instanceof Label) {
                    Label l = (Label) (r.toTarget());
                    if (l.getRole().equals(lr)) {
                        if (l.getLang().startsWith(lang)) {
                            // 相同语言的标签文本.
                            String txt = l.getInnerText();
                            if (lang.startsWith(lang)) {
                                Loc tmploc = (Loc) r.fromPoint();

                                if (txt.equals(labelText))
                                    return true; // 相同的标签文本.

                                // 标签文本为空，在关系集中清除该对象.
                                if (StringUtils.isEmpty(labelText)) {
                                    rs.purgeRelationships(l);
                                } else {
                                    // 在原有的连接中替换标签文本.
                                    l.setInnerText(labelText);
                                }

                                l.getOwnerDocument().setModified(true);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        if (StringUtils.isEmpty(lr)) {
            lr = "http://www.xbrl.org/2003/role/label"; // 默认标签.
        }

        ExtendedLinkSummary summary = getExtendedLinkSummary(el, ts);

        // Empty text never creates a label. It only removes existing same-language standard
        // labels, and read-only relationships are kept.
        if (StringUtils.isEmpty(labelText)) {
            // 添加的标签文本为空，在已有的关系集中删除同语言的该标签对象.
            RelationshipSet rs = summary.getRelationshipSet();
            List<Relationship> rels = rs.getChildren(c);
            if (rels == null || rels.size() == 0)
                return true;
            for (Relationship r : rels) {
                Object o = r.toTarget();
                if (o instanceof Label) {
                    Label l = (Label) o;
                    if (!l.getLang().startsWith(lang))
                        continue;
                    if (!l.getRole().equals(lr))
                        continue;
                    if (!r.isReadOnly()) {
                        rs.purgeRelationship(r);
                    }
                }
            }

            return true;
        }

        XbrlDocument linkbaseDoc = el.getOwnerDocument();

        // 创建一个在链接级别唯一的地址标签.
        String lab_from = summary.getNextLabel(c.getName());
        if (loc == null) {
            // 链接添加一个针对指定概念的地址.
            loc = el.createLoc(c, lab_from);
            el.appendChild(loc);
        }

        // 链接级别唯一的标签资源标签.
        String lab_lr = summary.getNextLabel("label_" + c.getName());
        Resource lrc = el.createResource(QNameConstants.label, lab_lr, lr);
        lrc.setAttribute(QNameConstants.xmlLang, lang);
        lrc.appendChild(linkbaseDoc.createTextNode(labelText)); // 设置标签值.
        el.appendChild(lrc);// 添加标签资源到EL中.

        // linkArc
        Arc linkArc = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
        linkArc.setAttribute(QNameConstants.xlinkFrom, lab_from);
        linkArc.setAttribute(QNameConstants.xlinkTo, lab_lr);
        el.appendChild(linkArc);// 添加标签Arc到EL中.

        summary.addRelationship(loc, lrc, linkArc);

        linkbaseDoc = summary.getExtendedLink().getOwnerDocument();
        linkbaseDoc.setModified(true);

        return true;
    }

    /**
     * One summary per extended link, reused across calls so the relationships and generated labels
     * it tracks stay consistent.
     */
    private Map<ExtendedLink, ExtendedLinkSummary> linkSummaries;

    private ExtendedLinkSummary getExtendedLinkSummary(ExtendedLink el, TaxonomySet ts) {
        if (linkSummaries == null)
            linkSummaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
        else {
            ExtendedLinkSummary es = linkSummaries.get(el);
            if (es != null)
                return es;
        }
        ExtendedLinkSummary es = new ExtendedLinkSummary(el, ts);
        linkSummaries.put(el, es);
        return es;
    }

    /**
     * Adds a schema import for qname's namespace to schema. Null or empty names and the XBRL
     * instance namespace are skipped, as is a namespace that is already imported.
     */
    private void importSchemaForName(TaxonomySet ts, XbrlSchema schema, QName qname) {
        if (qname == null || qname.isEmpty() || qname.getNamespaceURI().equals("http://www.xbrl.org/2003/instance"))
            return;
        String ns = qname.getNamespaceURI();
        List<XmlSchemaExternal> ext = schema.getExternals();
        if (ext != null) {
            for (Object o : ext) {
                if (!(o instanceof XmlSchemaImport))
                    continue;
                XmlSchemaImport t = (XmlSchemaImport) o;
                if (ns.equals(t.getNamespace()))
                    return;
            }
        }
        XmlSchema tns = null;
        // A schema already in the taxonomy set is preferred. Otherwise the system core schema for
        // that namespace is used, and nothing is imported if neither exists.
        XmlSchema[] tmpSchemas = ts.getSchemas(ns);
        if (tmpSchemas == null || tmpSchemas.length == 0)
            tns = XbrlLoader.getCoreSchema(ns);// 查找系统标准架构
        else
            tns = tmpSchemas[0];
        if (tns != null)
            ts.importCoreSchema(schema, ns, tns.getSourceURI());
    }

    /**
     * 从循环的ForEach范围中提取事实.
     */
    private void expandForEach(Range range, ForEach fe, WorkbookMapping mapping) {
        if (fe == null)
            return;
        
        ContextBuilder cb = this.getContextBuilder(mapping);

        XlRange feR = XlRange.create(range);
        XlRangeContext rc = new XlRangeContext();
        rc.currRange = feR;

        // 计算所有节点的定位.
        fe.computeXY(this, rc);

        RangeLocator ml = new RangeLocator();
        ml.rangeContext = rc;

        // 子节点相对于Sheet的定位区域.
        ml.step = 0; // 起始步进值为0.
        ml.range = range; // 父级节点的绝对位置.
        ml.xlRange = feR; // 父级节点的相对位置.
        // The row and column span of the template block decide the layout in
        // RangeLocator.isGridLayout and the stride of each step.
        ml.rowSpan = range.getRowCount();
        ml.colSpan = range.getColumnCount();
        ml.mapping = mapping;
        ml.currentRange = range; // 当前循环范围.
        ml.sheet = range.getWorkSheet();
        ml.forEach = fe;
        XlRange tmp = feR;

        // Iteration 0 uses the template block itself. Later iterations advance one line and stop
        // once the row reaches the ForEach's last index.
        for (int i = 0;;) {
            if (i == 0) {
                tmp = feR;
                ml.currentRange = range;
            } else {
                tmp = tmp.nextLine();

                if (tmp.getRowIndex() >= rc.getLastIndex(fe))
                    break; // 超出循环范围.
                ml.step = i;
                tmp.getCellRange();
            }

            XbrlInstance xbrl = this.instance2;

            if (fe.getChildren() != null) {
                // 维度成员设置.
                for (IMapInfo child : fe.getChildren()) {
                    if (child.getMapType() != MapType.Dimension)
                        continue;
                    MapDimension md = (MapDimension) child;
                    // Clears the value left by the previous line, so a line whose member cannot be
                    // resolved does not inherit the old member.
                    cb.removeDimensionValue(md);
                    XlRange childXY = rc.getXlRange(child);
                    // 单元格偏移量.
                    int col = childXY.getColOffset();
                    int row = childXY.getRowOffset();
                    Range cell = ml.getOffsetRange(row, col);
                    // The cell text, trimmed, names the dimension member. The member is looked up
                    // or created in the report's custom namespace.
                    String dimensionMember = cell.text().trim(); // 维度值.
                    XbrlConcept m = getOrCreateDimensionMember(md, report.getReportSetting().getCustomNamespceURI(), dimensionMember);
                    if (m != null) {
                        cb.setDimensionValue(md, m.getPrefixedName());
                    }
                }

                for (IMapInfo child : fe.getChildren()) {
                    XlRange childXY = rc.getXlRange(child);

                    // 单元格偏移量.
                    int col = childXY.getColOffset();
                    int row = childXY.getRowOffset();
                    Range cell = ml.getOffsetRange(row, col);
                    // Absent cells yield no fact, and only Item children create facts in this
                    // pass.
                    if (cell == null) {
                        continue;
                    }
                    switch (child.getMapType()) {
                    case Item:
                        MapItem item = (MapItem) child;
                        createFact2(cell, item, mapping, xbrl);
                        break;
                    default:
                        break;
                    }
                }
            }
            
            ++i; // 递增.
        }
    }
}
