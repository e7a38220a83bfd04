package net.obsavex.xbrl.excel.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.ForEach;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.CellGroup;
import net.obsavex.xbrl.excel.utils.CellValue;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.excel.utils.ScaleCellValue;
import net.obsavex.xbrl.excel.utils.StringHelper;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XbrlBuilder extends BaseBuilder implements IBuilder, IXbrlBuilder {
    private static final Logger log = LoggerFactory.getLogger(XbrlBuilder.class);
    /**
     * Separator used to join entity names in formatEntityName.
     */
    private static final char DEFAULT_SEPARATOR = '、';
    int idCounter;

    boolean enabled;

    private Workbook workbook3;
    protected Map<Fact, DuplicateItem> _duplicateItems = new HashMap<Fact, DuplicateItem>();
    XmtTemplate template;
    private WorkbookMapping mapping;
    private XbrlInstance instance2;

    private Map<QName, List<Fact>> factsByName;

    String currentName;

    private XbrlInstance instance;

    /**
     * Group for the instance root; its id is "", which is why getCellValue maps a null gid to "".
     */
    private ValueGroup rootGroup = new ValueGroup(null);
    // <String, ValueGroup>
    private Map<String, ValueGroup> groupsById = new HashMap<String, ValueGroup>();


    private static class ValueGroup extends CellGroup {
        // <String, CellValue>
        Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
        Fact fact;
        // 按名称缓存的取值结果
        Map<String, CellValue> _otherValues;
        String groupKey;

        ValueGroup(CellGroup g) {
            if (g != null) {
                setConceptName(g.getConceptName());
                setGroupType(g.getGroupType());
                setId(g.getId());
                setName(g.getName());
                setParentId(g.getParentId());
                setAction(g.getAction());
            } else {
                setId("");

            }
        }

        String getTupleName() {
            return "tuple".equals(getGroupType()) ? getConceptName() : "";
        }

        void addValue(CellValue value) {
            valuesByName.put(value.getName(), value);

        }


    }

    class RangeLocator {
        Range range;
        XlRange xlRange;
        int rowSpan, colSpan;
        MapTuple tuple;
        ForEach forEach;
        WorkbookMapping mapping;
        List<Fact> facts;
        XlRangeContext rangeContext;
        Range currentRange;
        int step;

        /**
         * Returns null for a missing row or cell instead of creating it, so probing never alters
         * the sheet.
         */
        private Range cellAt(int row, int col) {
            Row r = sheet.getRow(row);
            if (r != null) {
                Cell cell = r.getCell(col);
                if (cell != null)
                    return RangeUtils.create(cell);
            }
            return null;
        }

        Sheet sheet;

        // 仅当rowSpan大于1且colSpan不大于1时返回false
        private boolean isGridLayout() {
            if (rowSpan > 1) {
                if (colSpan > 1) {
                    return true;
                } else
                    return false;
            } else
                return true;
        }

        /**
         * Offsets are relative to xlRange, then shifted by the repeat step. Example: xlRange at
         * row 5, rowSpan 3, step 2, rowOffset 1 gives row 5 + 1 + 6 = 12.
         */
        Range getOffsetRange(int rowOffset, int colOffset) {
            int row = xlRange.getRowIndex() + rowOffset;
            int col = xlRange.getColIndex() + colOffset;

            if (!isGridLayout()) {
                // 按列偏移
                col += step * colSpan;
            } else {
                // 按行偏移
                row += step * rowSpan;
            }

            return cellAt(row, col);
        }

    }


    /**
     * Maps an XML element to its ValueGroup, creating groups up the parent chain. Elements without
     * an id get a generated "T1", "T2", ... id written back onto the node, so repeated calls reuse
     * the same group. The instance maps to rootGroup; a document node or a chain not reaching the
     * instance yields null.
     */
    private ValueGroup resolveGroup(XdmElement node) {
        if (node == null)
            return null;
        String id = node.getAttributeValue(QNameConstants.id);
        if (StringUtils.isEmpty(id) && node != instance && !((Object) node instanceof XdmDocument)) {
            id = "T" + (++idCounter);
            node.setAttribute(QNameConstants.id, id);
        }

        if (node == instance) { // root
            return rootGroup;
        } else {// child
            ValueGroup existingGroup = groupsById.get(id);
            if (existingGroup != null) {
                return existingGroup;
            }
            // 追溯到根
            ValueGroup g = resolveGroup((XdmElement) node.getParent());
            if (g != null) {
                ValueGroup newGroup = new ValueGroup(g);
                newGroup.setId(id);
                groupsById.put(id, newGroup);
                return newGroup;
            }
            return null;
        }
    }

    Fact findFact(MapItemType field) {
        if (!field.isTupleChild(true, true)) {
            {
                Range range = getRange(this.workbook3, field.getName());
                if(range !=null)
                	return createFact2(range, field, this.mapping, instance);
            }
        }

        return null;
    }

    /**
     * 报表动态数据项填值时调用
     *
     * @param gid   概念或记录的唯一标识
     * @param name  数据项的Id或Name
     * @param group 概念或记录的Xml数据源
     * @return 数据项的值，未找到时返回 null
     */
    public CellValue getCellValue(String gid, String name, XdmElement group) {
        if (gid == null)
            gid = "";

        ValueGroup ag = groupsById.get(gid);
        if (ag != null) {
            CellValue cv = findCellValue(ag, name);
            if (cv != null) {
                return cv;
            }
        }
        // Unknown group id: resolving the element registers it (and its ancestors) in groupsById,
        // then the lookup is retried once.
        if (ag == null) {
            resolveGroup(group);
            ag = groupsById.get(gid);
        }

        IMapInfo mapField = mapping.getMapping(name);

        // 字段属于当前分组的概念：从分组元素的子事实中取值
        if (ag != null && (mapField != null) && (mapField.getParent() != null) && (mapField.getParent() instanceof MapConcept) && (((MapConcept) mapField.getParent()).getConcept()).equals(group.getPrefixedName())) {
            XdmNode child = group.getFirstChild();
            while (child != null) {
                if (child instanceof Fact) {

                    Fact fact = (Fact) child;
                    if (fact != null && name != null && name.equals(fact.getAttributeValue(ReportConstants.obsavexTag))) {
                        ScaleCellValue cv2 = new ScaleCellValue();
                        cv2.setName(name);
                        cv2.setValue(fact.getInnerText());
                        cv2.setScale(fact.getInnerText());
                        cv2.setGroupId(gid);
                        if (ag._otherValues == null) {
                            ag._otherValues = new HashMap<String, CellValue>();
                        }
                        ag._otherValues.put(name, cv2);
                        return cv2;
                    }
                }
                child = child.getNextSibling();
            }

        }

        if (ag != null && mapField != null && (mapField instanceof MapItemType)) {
            MapItemType field = (MapItemType) mapField;
            XbrlConcept urConcept = instance2.getOwnerDTS().getConcept(field.getConcept());
            if (urConcept != null) {
                // The range-based lookup applies only to fields outside any tuple and without a
                // parent concept; results are cached per group in _otherValues keyed by field
                // name.
                if (StringUtils.isEmpty(field.getParentConcept()) && !(field.getParent() instanceof MapTuple)) {
                    if (ag._otherValues == null) {
                        ag._otherValues = new HashMap<String, CellValue>();
                    }
                    CellValue cv = ag._otherValues.get(name);
                    if (cv == null) {
                        // 第一种：按字段在工作簿中的区域查找事实
                        String value = null;
                        Fact fact = findFact(field);
                        if (fact != null)
                            value = fact.getInnerText();
                        // The fact found by range may belong to another field sharing the same
                        // cell; in that case the value is taken from the matching duplicate
                        // sub-item, keeping the fact's own text if no sub-item carries this
                        // field's tag.
                        if (fact != null && !StringUtils.equals(fact.getAttributeValue(ReportConstants.obsavexTag), field.getName())) {
                            DuplicateItem item = _duplicateItems.get(fact);
                            if (item != null) {
                                for (DuplicateSubItem sub : item.getSubItems()) {
                                    if (StringUtils.equals(sub.getObsavexTag(), field.getName())) {
                                        value = sub.getInnerText();
                                        break;
                                    }
                                }
                            }
                        }
                        // An empty value is not cached, so the lookup is retried on the next call
                        // and falls through to the concept-name search.
                        if (!StringUtils.isEmpty(value)) {
                            ScaleCellValue cv2 = new ScaleCellValue();
                            cv2.setName(name);
                            cv2.setValue(value);
                            cv2.setScale(value);
                            cv2.setGroupId(gid);
                            ag._otherValues.put(name, cv2);
                            return cv2;
                        }
                    }

                    if (cv != null) {
                        return cv;
                    }
                }
                QName qname = urConcept.getQName();
                // 第二种：按概念名查找事实
                List<Fact> facts = factsByName.get(qname);

                if (facts == null || facts.size() == 0) {
                    // 未找到时重新收集
                    facts = collectFacts(qname, name, field, group);
                }
                // Disambiguation runs only when more than one fact shares the concept QName; tag
                // matching applies only when the group is the instance root, otherwise
                // matchedFacts stays empty and the ancestor walk decides.
                if (facts != null && facts.size() > 1) {

                    List<Fact> matchedFacts = new ArrayList<Fact>();
                    if (group != null && group == instance) {
                        for (Fact f : facts) {
                            String tag = f.getAttributeValue(ReportConstants.obsavexTag);
                            // Tag match is by substring, so a field name contained in a longer tag
                            // also matches; when the field has axis values the built context id
                            // must equal the fact's contextRef as well.
                            if (tag != null && tag.contains(name)) {
                                if (field.getAxisValues() != null && field.getAxisValues().size() > 0) {
                                    String context = getContextBuilder(getMapping()).build(f.getConcept(), field);
                                    if (StringUtils.equals(context, f.getContextRef())) {
                                        matchedFacts.add(f);
                                    }
                                } else {
                                    matchedFacts.add(f);
                                }
                            }
                        }
                    }


                    // Fall back to the nearest fact when the tag/context match is not exactly one:
                    // walk up from the group element and keep the first fact whose parent is that
                    // ancestor. The shared list from factsByName is cleared and refilled in place,
                    // so the narrowing persists for later lookups of the same concept.
                    if(matchedFacts.size()!=1)
                    {
                        Fact closestFact=null;
                        // 从分组元素开始逐层向上追溯：
                        for(XdmElement parent=group; parent!=null ;parent=parent.getParent())
                        {
                            // 是否存在于facts中
                            for(Fact n: facts)
                            {
                                if(n.getParent()==parent){
                                    closestFact=n;
                                    break;
                                }
                            }
                            if(closestFact!=null)
                                break;
                        }
                        if(closestFact instanceof Fact)
                        {
                            facts.clear();
                            facts.add((Fact)closestFact);
                        }
                    }
                    else
                    {
                        // 仅1个匹配的
                        facts.clear();
                        facts.add(matchedFacts.get(0));
                    }
                }

                if (facts != null && facts.size() > 0) {
                    Fact f = facts.get(0);

                    // An empty gid means the instance root is the owning element; otherwise the
                    // element is looked up by id, and a fact directly under it wins over
                    // facts.get(0).
                    XdmElement context = StringUtils.isEmpty(gid) ? instance2 : instance2.getOwnerDocument().getElementById(gid);
                    if (context != null) {
                        for (Fact k : facts) {
                            if (k.getParent() == context) {
                                f = k;
                                ScaleCellValue cv2 = new ScaleCellValue();
                                cv2.setName(name);
                                cv2.setValue(f.getInnerText());
                                cv2.setScale(f.getInnerText());
                                cv2.setGroupId(gid);
                                if (ag._otherValues == null) {
                                    ag._otherValues = new HashMap<String, CellValue>();
                                }
                                ag._otherValues.put(name, cv2);
                                return cv2;
                            }
                        }
                    }
                    // With several facts left and none under the group element, nothing is
                    // returned rather than picking one arbitrarily.
                    if (facts.size() == 1) {
                        ScaleCellValue cv2 = new ScaleCellValue();
                        cv2.setName(name);
                        cv2.setValue(f.getInnerText());
                        cv2.setScale(f.getInnerText());
                        cv2.setGroupId(gid);
                        if (ag._otherValues == null) {
                            ag._otherValues = new HashMap<String, CellValue>();
                        }
                        ag._otherValues.put(name, cv2);
                        return cv2;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Builds a fact from the field's workbook range when one exists; the result is read back from
     * factsByName, so the returned list depends on createFact2 having registered the new fact
     * there, and may be null.
     */
    List<Fact> collectFacts(QName qName, String name, MapItemType field, XdmElement group) {
        Range range = null;
        Fact fact = null;

        range = getRange(workbook3, name);
        boolean bFound = false;
        if (bFound == false) {
            bFound = false;

            if (field.getParent() instanceof MapTuple && group instanceof Fact) {
                Fact element = group instanceof Fact ? (Fact) group : null;
                MapTuple tuple = field.getParent() instanceof MapTuple ? (MapTuple) field.getParent() : null;
                if (element != null && tuple != null && element.isTuple() && StringUtils.equals(element.getPrefixedName(), tuple.getConcept())) {
                    log.error("未实现，有问题.");
                }
            }
        }
        if (bFound == false) {
            if (range != null) {
                bFound = true;
                fact = (Fact) createFact2(range, field, field.getOwnerDocument(), null);
            } else {
                log.error(name + " -> " + field.toString() + " ContentControl not found.");
            }
        }
        return factsByName.get(qName);
    }


    /**
     * Numeric concepts match any decimal text or the literal "true"; the value must not be null
     * here. For combo and single-select controls the trimmed texts must be equal, apart from the
     * fixed unit, currency and yes/no equivalences and the built-in scale options; other controls
     * always match.
     */
    private boolean matchesValue(Fact fact, String value, XbrlConcept concept, MapItemType field) {
        if (concept.isSimpleNumeric()) {
            if (StringHelper.isDecimal(value.trim()) || "true".equals(value))
                return true;
            else
                return false;
        }
        switch (field.getControlType()) {
            case ComboBox:
            case SelectListOne:
                String factValue = fact.getInnerText();
                if (!CLRString.trimAll(factValue).equals(CLRString.trimAll(value))) {
                    // 货币
                    if ("1".equals(factValue) && ("元".equals(value) || "股".equals(value))) {
                        return true;
                    }
                    if ("CNY".equals(factValue) && "人民币".equals(value)) {
                        return true;
                    }
                    if ("false".equals(factValue) && "否".equals(value) || "true".equals(factValue) && "是".equals(value)) {
                        return true;
                    }
                    String ops = field.getSelectOptions();
                    // Option lookup is only attempted for the built-in scale list, mapping the
                    // displayed text to its stored value.
                    if ("_buildInScales".equals(ops))
                    {
                        XmtSelect select = template.getOptions().getSelectById(field.getSelectOptions());
                        if(select!=null)
                        {
                            String opValue=select.getValue(value);
                            if(StringUtils.equals(opValue, factValue))
                            {
                                return true;
                            }
                        }
                    }
                    
                    
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Collapses runs of whitespace into single spaces and trims; text without whitespace is
     * returned unchanged.
     */
    public static String formatToken(String value) {
        if (CLRString.indexOfAny(value, CLRString.whitespaceChars) < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (String k : StringUtils.split(value.trim(), " \t\n\r")) {
            if (k.length() == 0) {
                continue;
            }
            sb.append(k).append(" ");
        }
        value = sb.toString();
        sb.setLength(0);
        value = CLRString.trim(value);
        return value;
    }
    // 去掉括号中的内容，按分隔符拆分后去掉冒号前缀，再以顿号连接

    public static String formatEntityName(String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        char sp = DEFAULT_SEPARATOR;
        value = StringUtils.replace(value, "（", "(");
        value = StringUtils.replace(value, "）", ")");
        int index = value.indexOf("(");

        // Removes every bracketed span, full-width brackets being normalised first; an unmatched
        // "(" stops the loop and is left in the text.
        while (index != -1) {
            int index2 = value.indexOf(")", index + 1);
            if (index2 <= index)
                break;
            value = value.substring(0, index) + value.substring(index2 + 1);
            index = value.indexOf("(");
        }
        String[] tokens = StringUtils.split(value, " \u3000\n\r，,、；\t;；");

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < tokens.length; i++) {

            String token = tokens[i];
            // The ASCII colon is checked before the full-width one, so only the text after the
            // first colon of that kind is kept.
            index = token.indexOf(":");
            if (index != -1) {
                tokens[i] = token.substring(index + 1).trim();
            } else {
                index = token.indexOf("：");
                if (index != -1) {
                    tokens[i] = token.substring(index + 1).trim();
                }
            }

            String item = tokens[i];

            // Empty tokens and the two listed market names are dropped from the joined result.
            if (StringUtils.isEmpty(item) || "银行间市场".equals(item) || "上海证券交易所".equals(item))
                continue;

            list.add(item);

        }

        return StringUtils.join(list.toArray(new String[0]), sp);
    }

}
