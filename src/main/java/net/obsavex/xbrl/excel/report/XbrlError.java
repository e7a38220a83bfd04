/*
 * Turns validation messages into a tree of error nodes for a workbook report. appendChild(msg,
 * ...) creates a child for a message and gives it a locator string built from "tag!controlId"
 * pairs. collectFactErrors then expands duplicate and calculation details into XbrlErrorFact
 * leaves, each showing a "label = value" line. When the result asks for extra info, computeRowKey
 * records the enclosing tuple's row index and primary key. Tree helpers sort nodes by severity,
 * prune OK and fact nodes, count leaves into ValidateResult counters and report the highest level;
 * getCatalog works out and caches a catalog name from the inner message.
 */
package net.obsavex.xbrl.excel.report;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.ErrorNode;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.XdmHelper;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

import net.obsavex.xbrl.excel.utils.Decimal;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * A node of the error tree; its type string decides whether it may own a child collection, and the
 * static catalogLabels map gives display text for catalog keys.
 */
public class XbrlError implements Cloneable, Comparable<XbrlError>,ErrorNode {
    /**
     * A null type is read as "leaf"; any other value makes getChildren create a child collection
     * on demand.
     */
    String type;

    public String getType() {
        return type == null ? "leaf" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Shallow copy through Object.clone, so the copy shares the children collection and the inner
     * message with the original; if cloning throws, the stack trace is printed and this same
     * instance is returned.
     */
    @Override
    public XbrlError clone() {
        try {
            return (XbrlError) super.clone();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return this;
    }

    /**
     * Cached catalog name; getCatalog fills it from the inner message only while it is still null.
     */
    String catalog;

    /**
     * 根据内部消息的分类得出错误目录名称
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getCatalog() {
        // Runs only when no catalog is cached and a message exists; otherwise the cached value, or
        // null when there is no message, is returned. Example: catalog "XBRL" with qualified id
        // "XBRL-129" first gets the general XBRL label and is then overwritten by the more
        // specific one; "Formula:Totals" becomes "Totals". DIM and XDT messages get a name only
        // when their component is "instance".
        if (catalog == null && innerMessage != null) {
            XbrlMessage msg = innerMessage;
            String c = msg.getCatalog();
            if (StringUtils.equals(c, "DIM") || StringUtils.equals(c,"XDT")) {
                if (StringUtils.equals(msg.getComponent(), "instance"))
                    catalog = "维度规范";
            } else if (StringUtils.equals(c, "XBRL")) {
                catalog = "报告内容";
                if (StringUtils.equals(msg.getQualifiedId(),"XBRL-129"))
                    catalog = "勾稽关系检查：";
                else  if (StringUtils.equals(msg.getQualifiedId(),"XBRL-142"))
                    catalog = "相同概念数据项检查：";
            } else if (StringUtils.equals(msg.getCatalog(), "Formula")
                    || StringUtils.equals(msg.getCatalog(), "FORMULA") || StringUtils.equals(c, "RULE"))
                catalog = "业务规则";
            else if (StringUtils.equals(msg.getCatalog(), "FormulaX")
                    || StringUtils.equals(msg.getCatalog(), "FORMULAX"))
                catalog = "业务规则（修订版）";
            else if (StringUtils.equals(c, "DUPLICATE")) {
                // The system property is read on each computation, and only the exact value "true"
                // selects the consistency label.
                if ("true".equals(System.getProperty("duplicate-as-consistency")))
                    catalog = "数据一致性";
                else
                    catalog = "重复数据项";
            } else if (StringUtils.equals(c, "OpenXML")) {
                catalog = "OpenXML";
            } else if (StringUtils.equals(c, "MUST")) {
                catalog = "必填校验";
            } else if (StringUtils.equals(c, "CMP")) {
                catalog = "数据核对";
            } else if (StringUtils.equals(c, "SIMPLE_RULE") || StringUtils.equals(c, "SELECT_VALUE")) {
                catalog = "数据有效性";
            } else if (StringUtils.equals(c, "OUT_CC")) {
                catalog = "内容必须输入控件内";
            } else if ("语义检测".equals(c) || "SEMANTIC".equals(c)) {
                catalog = "语义检测";
            } else if (StringUtils.equals(c, "NLP")) {
                catalog = "NLP语义检测";
            } else if (c != null && c.endsWith("比较不一致")) {
                catalog = c;
            } else if (c != null && c.startsWith("Formula:")) {
                catalog = c.substring("Formula:".length());
            }

            // Checked after the if/else chain, so EMPTYTABLE always ends with this label whatever
            // the chain set.
            if (StringUtils.equals(c, "EMPTYTABLE")) {
                catalog = "空白表段";
            }

            // "COMMON" is returned but not stored, so an unmatched message is reclassified on
            // every call.
            if (StringUtils.isEmpty(catalog))
                return "COMMON";
        }
        return catalog;
    }

    public void setCatalog(String value) {
        this.catalog = value;
    }

    /**
     * Static lookup from catalog keys such as "COMMON" to display labels; filled once in the
     * static block and only read afterwards by localize.
     */
    private static HashMap<String, String> catalogLabels = new HashMap<String, String>();

    static {
        catalogLabels.put("OpenXML", "文档格式内容");
        catalogLabels.put("COMMON", "一般性验证");
        catalogLabels.put("REPORT", "报告属性");
        catalogLabels.put("EMPTYTABLE", "空白表段");
    }

    /**
     * Returns the mapped label when one exists and otherwise the key unchanged, so unknown keys
     * and null pass through as they are.
     */
    static String localize(String s) {
        String l = catalogLabels.get(s);
        if (s != null && l != null)
            return l;
        return s;
    }


    /**
     * Goes through getChildren, so a non-leaf node gets its collection created, with this node as
     * parent, on first use.
     */
    void appendChild(XbrlError child) {
        getChildren().add(child);
    }

    void removeChild(XbrlError child) {
        if (getChildren() != null)
            getChildren().remove(child);
    }

    private MsgLevel level;
    private String description;

    /**
     * The Jackson 1 and Jackson 2 annotations give the same short JSON names ("loc", "et", "xl"
     * below), so either mapper writes the same keys.
     */
    @JsonProperty("loc")
    @com.fasterxml.jackson.annotation.JsonProperty("loc")
    public String getLocator() {
        return locator;
    }

    public void setLocator(String loc) {
        this.locator = loc;
    }

    @JsonProperty("et")
    @com.fasterxml.jackson.annotation.JsonProperty("et")
    public MsgLevel getLevel() {
        // An unset level reads as Debug, so getLevel never returns null.
        return level != null ? level : MsgLevel.Debug;
    }

    public void setLevel(MsgLevel value) {
        this.level = value;
    }

    /**
     * An unset description reads as the empty string.
     */
    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    @JsonIgnore
    public String FileName;

    @JsonIgnore
    private String locator;

    private String xlLocator;

    private XbrlMessage innerMessage;
    /**
     * May stay null; setChildren and getChildren link the collection back to this node as its
     * parent.
     */
    private XbrlErrorCollection children;

    /**
     * A leaf hands back its collection only when it already holds entries and returns null
     * otherwise, without creating one; callers must null-check for leaves. Non-leaf nodes always
     * get a collection.
     */
    @Override
    public XbrlErrorCollection getChildren() {
        if ("leaf".equals(this.getType())) {
            if (children != null && children.size() > 0)
                return children;
            else
                return null;
        }
        if (children == null)
            children = new XbrlErrorCollection(this);
        return children;
    }

    /**
     * Re-parents the given collection to this node, so one collection should not be shared between
     * nodes.
     */
    public void setChildren(XbrlErrorCollection col) {
        this.children = col;
        if (col != null)
            col.setParent(this);
    }

    /**
     * Reads the field directly, so it is independent of the node type and of getChildren's lazy
     * creation.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean hasChildren() {
        if (children != null && children.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops direct children whose level is OK and whose description is exactly "OK", together with
     * their subtrees, then repeats the step in each remaining child.
     */
    public void removeSatisfiedOK() {
        if (children == null)
            return;

        // Walks backwards so each removal only shifts entries that have already been visited.
        for (int i = children.size() - 1; i > -1; i--) {
            XbrlError ea = children.get(i);
            if (ea == null)
                continue;
            if (ea.getLevel() == MsgLevel.OK && "OK".equals(ea.getDescription()))
                children.remove(i);
        }
        for (XbrlError ea : children) {
            ea.removeSatisfiedOK();
        }
    }
    /**
     * Detaches every XbrlErrorFact child from its fact, removes it, then recurses into the rest.
     * Any exception is printed and swallowed.
     */
    public void removeFactNodes() {
        try {
            if (children == null)
                return;
            for (int i = children.size() - 1; i > -1; i--) {
                XbrlError ea = children.get(i);
                if (ea instanceof XbrlErrorFact) {
                    ((XbrlErrorFact) ea).setTargetFact(null);
                    children.remove(i);
                }
            }
            for (XbrlError ea : children) {
                ea.removeFactNodes();
            }
            // An emptied collection is set back to null, so hasChildren turns false and a leaf's
            // getChildren returns null.
            if (children.size() == 0)
                children = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Clears fact references across the whole subtree, starting with this node, but keeps every
     * node in place.
     */
    void clearFactTargets() {
        try {
            if (this instanceof XbrlErrorFact) {
                ((XbrlErrorFact) this).setTargetFact(null);
            }
            if (children == null)
                return;
            for (XbrlError ea : children) {
                ea.clearFactTargets();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Lists whose first child is an XbrlErrorFact keep the order in which collectFactErrors added
     * them, and their subtrees are not visited. Other lists are ordered by compareTo and then
     * sorted recursively.
     */
    public void sort() {
        if (children == null)
            return;
        if (!children.isEmpty() && children.get(0) instanceof XbrlErrorFact)
            return;
        Collections.sort(children);

        for (XbrlError ea : children) {
            ea.sort();
        }
    }

    /**
     * Higher severity comes first: lv is o's value minus this one's, so if this node has level
     * value 3 and o has 2, the result is -1 and this node sorts earlier. Equal levels fall back to
     * description order, and a null argument sorts after this node.
     */
    @Override
    public int compareTo(XbrlError o) {
        if (o == null)
            return 1;
        if (o.getLevel() == null || this.getLevel() == null)
            return 0;

        int lv = o.getLevel().intValue() - this.getLevel().intValue();
        if (lv == 0) {
            String s1 = this.getDescription() == null ? "" : this.getDescription();
            String s2 = o.getDescription() == null ? "" : o.getDescription();
            return s1.compareTo(s2);
        }
        return lv;
    }

    /**
     * Unlike getChildren, this creates the collection even for a leaf and does not pass this node
     * as its parent; it returns whatever the collection's add reports.
     */
    @Override
    public boolean addChild(ErrorNode elem) {
        if (children == null) {
            children = new XbrlErrorCollection();
        }
        return children.add(elem);
    }

    /**
     * Delegates to getChildren, so on a leaf with no children there is no collection to remove
     * from.
     */
    @Override
    public ErrorNode removeChild(int index) {
        return getChildren().remove(index);
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    @JsonIgnore
    public XbrlMessage getInnerMessage() {
        return innerMessage;
    }

    public void setInnerMessage(XbrlMessage val) {
        innerMessage = val;
    }

    /**
     * Counts only nodes of type "leaf" under err, by level; OK leaves and levels with no case
     * here, such as Debug, add nothing. Containers are not counted themselves but are walked
     * through recursively, and a leaf's own children are never visited. Example: a group holding
     * two Error leaves and one Warning leaf adds 2 to errorCount and 1 to warningCount.
     */
    void countLeaves(XbrlError err, ValidateResult counter) {
        XbrlErrorCollection errList = err.getChildren();
        if (errList != null) {
            int size = errList.size();
            for (int i = 0; i < size; i++) {
                XbrlError ma = errList.get(i);
                if (ma == null)
                    continue;

                if ("leaf".equals(ma.getType())) {
                    if (counter != null) {
                        switch (ma.getLevel()) {
                            case Note:
                                counter.noteCount++;
                                break;
                            case OK:
                                break;
                            case Error:
                                counter.errorCount++;
                                break;
                            case Warning:
                                counter.warningCount++;
                                break;
                            case Fatal:
                                counter.fatalCount++;
                                break;
                        }
                        continue;
                    }
                } else {
                    ma.countLeaves(ma, counter);
                }
            }
        }
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    @JsonIgnore
    public MsgLevel getDeepLevel() {
        // Starts from this node's level and keeps the larger intValue among its direct children
        // only; grandchildren are not examined.
        MsgLevel lv = this.getLevel();

        if (children != null) {
            for (XbrlError err : children) {
                if (err.getLevel() != null) {
                    if (lv == null)
                        lv = err.getLevel();
                    else if (lv.intValue() < err.getLevel().intValue())
                        lv = err.getLevel();
                }
            }
        }
        return lv;
    }

    /**
     * Unset radius reads as BigDecimal.ZERO.
     */
    private BigDecimal radius;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @JsonIgnore
    public BigDecimal getRadius() {
        return radius == null ? BigDecimal.ZERO : radius;
    }

    public void setRadius(BigDecimal radius) {
        this.radius = radius;
    }

    /**
     * Expands DuplicateItem or CalcDetail messages into XbrlErrorFact children, one per involved
     * fact. When the validateResult has an extra-info type, it also records the row index and key. Any
     * exception is printed and swallowed, so a partial set of children may remain.
     */
    void collectFactErrors(ValidateResult validateResult, String parentTag) {
        try {
            // Any non-empty extra info type turns on row index and primary key computation for
            // this node.
            boolean isForJudge = !StringUtils.isEmpty(validateResult.getExtraInfoType());
            XbrlError current = this;
            // Each duplicate sub-item that has a fact becomes one fact child;
            // describeDuplicateItem fills a fresh attrs holder for it.
            if (current.getInnerMessage() != null && current.getInnerMessage().getTag() instanceof DuplicateItem) {
                WorkbookMapping mapping = validateResult.getMapping();
                DuplicateItem results = (DuplicateItem) current.getInnerMessage().getTag();
                for (DuplicateSubItem dup : results.getSubItems()) {
                    Fact f = dup.getFact();
                    if (f == null)
                        continue;

                    ItemAttributes attrs = new ItemAttributes();

                    String line = describeDuplicateItem(mapping, dup, attrs);
                    // An empty description means no label and no value were found, and no child is
                    // added.
                    if (!StringUtils.isEmpty(line)) {
                        XbrlErrorFact item = new XbrlErrorFact();
                        item.setTargetFact(f);
                        item.setDescription(line); // 数据项内容

                        item.setTag(attrs.tag);
                        item.setControlId(attrs.controlId);
                        item.setOtherTags(attrs.otherTags);
                        item.setValue(dup.getInnerText());
                        // The axis is only the first guess at the title control; the tuple search
                        // below replaces it when an enclosing tuple has a control id.
                        item.setTitleControl(attrs.axis);

                        // The gbcAddr attribute of the fact, when present, becomes the child's
                        // spreadsheet locator ("xl").
                        String addr = f.getAttributeValue(ReportConstants.gbcAddr);
                        if (!StringUtils.isEmpty(addr)) {
                            item.setXlLocator(addr);
                        }

                        // 向上查找带控件 id 的元组作为标题控件
                        if (!StringUtils.isEmpty(item.getTag())) {
                            if (f != null) {
                                XdmElement p = f.getParent();
                                // Climbs only while parents are facts and stops at the nearest
                                // tuple with a non-empty control id, setting the title to
                                // "tag!controlId"; without one the axis value stays.
                                while (p instanceof Fact) {
                                    Fact t = (Fact) p;
                                    if (t.isTuple()) {
                                        String tag = t.getAttributeValue(ReportConstants.obsavexTag);
                                        String ctrlId = t.getAttributeValue(ReportConstants.gbcId);
                                        if (!StringUtils.isEmpty(ctrlId)) {
                                            item.setTitleControl(tag + "!" + ctrlId); // 标题控件
                                            break;
                                        }
                                    }
                                    p = p.getParent();
                                }
                            }
                        }

                        this.addChild(item);
                    }
                }
            }

            // Calculation details produce one child for the target fact first, then one for each
            // contributing fact.
            if (current.innerMessage != null && current.getInnerMessage().getTag() instanceof CalcDetail) { // 计算比较
                WorkbookMapping mapping = validateResult.getMapping();

                // One attrs holder is shared by the primary item and all contributions;
                // describeContribution resets it on every call, so each child reads only its own
                // values.
                ItemAttributes attrs = new ItemAttributes();
                CalcDetail results = (CalcDetail) current.innerMessage.getTag();
                if (results != null) {
                    Fact f2 = results.getTarget();
                    if (f2 != null) {
                        Fact f = f2;
                        // The primary contribution's properties fill attrs; its "othr" property
                        // can then replace the axis found there.
                        String line = describeContribution(mapping, results.getPrimaryItem(), attrs);
                        if (results.getPrimaryItem() != null && results.getPrimaryItem().getProperties() != null) {
                            Set<Map.Entry<QName, String>> ap = results.getPrimaryItem().getProperties().entrySet();
                            String othr = "";
                            for (Map.Entry<QName, String> t : ap) {
                                if (t.getKey().getLocalPart().equals("othr")) {
                                    othr = t.getValue();
                                    break;
                                }
                            }
                            if (!StringUtils.isEmpty(othr)) {
                                // "othr" holds "|"-separated parts, each with exactly two
                                // comma-separated "key=value" pieces. Example: "t=A,a=X|t=B,a=Y"
                                // with parentTag "B" skips the first part because "A" is not "B"
                                // and takes "Y" as the axis from the second. Parts of any other
                                // shape are ignored, and the first match wins.
                                String[] parts = StringUtils.split(othr, '|');
                                if (parts.length > 0) {
                                    for (String part : parts) {
                                        // 每段形如 key=tag,key=axis
                                        String[] subParts = StringUtils.split(part, ',');
                                        if (subParts.length == 2 && subParts[0].indexOf("=") != -1) {
                                            if (!StringUtils.equals(subParts[0].substring(subParts[0].indexOf("=") + 1), parentTag)) {
                                                continue;
                                            }
                                            if (subParts[1].indexOf("=") != -1) {
                                                attrs.axis = subParts[1].substring(subParts[1].indexOf("=") + 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (!StringUtils.isEmpty(line)) {
                            XbrlErrorFact item = new XbrlErrorFact(results.getPrimaryItem());
                            item.setTargetFact(f);
                            item.setDescription(line); // 数据项内容

                            // The child's tag is parentTag when one is given, otherwise the
                            // primary item's "tag" property; attrs.tag is not used for the primary
                            // item.
                            String parentTag2 = parentTag;
                            if (StringUtils.isEmpty(parentTag2) && results.getPrimaryItem() != null
                                    && results.getPrimaryItem().getProperties() != null) {
                                Set<Map.Entry<QName, String>> entrys = results.getPrimaryItem().getProperties().entrySet();
                                for (Map.Entry<QName, String> entry : entrys) {
                                    if (entry.getKey().getLocalPart().equals("tag")) {
                                        parentTag2 = entry.getValue();
                                        break;
                                    }
                                }
                            }

                            item.setTag(parentTag2);
                            item.setControlId(attrs.controlId);
                            item.setOtherTags(attrs.otherTags);
                            // 设置错误信息的当前值
                            // 注：这里需要通过 f 的值设置当前值
                            item.setValue(f.getInnerText());
                            item.setTitleControl(attrs.axis);

                            String addr = f.getAttributeValue(ReportConstants.gbcAddr);
                            if (!StringUtils.isEmpty(addr)) {
                                item.setXlLocator(addr);
                            }

                            // The primary item is added only when it ends up with a non-empty tag;
                            // duplicate and contribution children are added whether or not they
                            // have one.
                            if (!StringUtils.isEmpty(item.getTag())) {
                                XdmElement p = f.getParent();
                                while (p instanceof Fact) {
                                    Fact t = (Fact) p;
                                    if (t.isTuple()) {
                                        String tag = t.getAttributeValue(ReportConstants.obsavexTag);
                                        String ctrlId = t.getAttributeValue(ReportConstants.gbcId);
                                        if (!StringUtils.isEmpty(ctrlId)) {
                                            item.setTitleControl(tag + "!" + ctrlId); // 标题控件
                                            break;
                                        }
                                    }
                                    p = p.getParent();
                                }
                                this.addChild(item);
                            }
                        }

                        if (isForJudge) {
                            computeRowKey(f2); // 计算行索引和主键
                        }
                    }

                    if (results.getChildFacts() != null) {
                        for (CalcDetail.Contribution dup : (List<CalcDetail.Contribution>) (List) results.getChildFacts()) {
                            Fact f = dup.getFact();
                            // A contribution without its own fact may carry the fact as its value
                            // object.
                            if (f == null) {
                                if (dup.getValue() instanceof Fact) {
                                    f = (Fact) dup.getValue();
                                }
                            }

                            // The target fact already has its own child above, so it is not listed
                            // again as a contribution.
                            if (f != null && f == f2) // Duplicate
                                continue;

                            // Contributions with no fact still produce a child, with a null target
                            // and no spreadsheet locator.
                            String line = describeContribution(mapping, dup, attrs);
                            if (!StringUtils.isEmpty(line)) {
                                XbrlErrorFact item = new XbrlErrorFact();
                                item.setTargetFact(f);
                                item.setDescription(line); // 数据项内容

                                item.setTag(attrs.tag);
                                item.setControlId(attrs.controlId);
                                item.setOtherTags(attrs.otherTags);
                                // 设置错误信息的当前值
                                item.setValue(dup.getValue2());
                                item.setTitleControl(attrs.axis);

                                String addr = f != null ? f.getAttributeValue(ReportConstants.gbcAddr) : null;
                                if (!StringUtils.isEmpty(addr)) {
                                    item.setXlLocator(addr);
                                }

                                if (!StringUtils.isEmpty(item.getTag())) {
                                    if (f != null) {
                                        XdmElement p = f.getParent();
                                        while (p instanceof Fact) {
                                            Fact t = (Fact) p;
                                            if (t.isTuple()) {
                                                String tag = t.getAttributeValue(ReportConstants.obsavexTag);
                                                String ctrlId = t.getAttributeValue(ReportConstants.gbcId);
                                                if (!StringUtils.isEmpty(ctrlId)) {
                                                    item.setTitleControl(tag + "!" + ctrlId); // 标题控件
                                                    break;
                                                }
                                            }
                                            p = p.getParent();
                                        }
                                    }
                                }
                                this.addChild(item);
                            }
                        }
                    }
                }
            }

            // Runs after the calculation branch, so when the message has a target fact, its tuple
            // decides the final row index and primary key.
            if (isForJudge && current.innerMessage != null && current.innerMessage.getTargetFact() != null) {
                computeRowKey(current.innerMessage.getTargetFact()); // 计算行索引和主键
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Finds the nearest tuple, which may be the fact itself, and does nothing if there is none or
     * it has no parent. The row index counts the tuple's element siblings with the same node name
     * (compared with ==) up to and including the tuple, so it is 1-based: a tuple that is the
     * third such sibling gives "prefix:name[3]".
     */
    private void computeRowKey(Fact factx) {
        if (factx == null)
            return;

        Fact tuple = null; // 找到元组
        XdmElement p = factx;
        while (p != null) {
            if (p instanceof Fact) {
                Fact t = (Fact) p;
                if (t.isTuple()) {
                    tuple = t;
                    break;
                }
            }
            p = p.getParent();
        }

        if (tuple == null || tuple.getParent() == null)
            return;

        // -- 计算主键和行索引
        String tuplePrefix = tuple.getPrefixedName();
        int tupleIndex = 0;
        QName tupleQName = tuple.getNodeName();

        for (XdmNode nd = tuple.getParent().getFirstChild(); nd != null; nd = nd.getNextSibling()) {
            if (nd.isElement() && nd.getNodeName() == tupleQName) {
                tupleIndex++;
                if (nd == tuple)
                    break;
            }
        }

        this.rowIndex = tuplePrefix + "[" + tupleIndex + "]"; // 行序号
        // 主键
        XdmElement p2 = XdmHelper.firstElement(tuple);
        if (p2 != null)
            this.primaryKey = p2.getInnerText();

        // 该元组以 XiangMuGongSiMingChen 作为主键
        if ("amac:XiangMuQingKuangBiaoTuple".equals(tuplePrefix)) {
            p2 = XdmHelper.element(tuple, "XiangMuGongSiMingChen");
            if (p2 != null) {
                this.primaryKey = p2.getInnerText();
            }
        }
    }

    /**
     * Looks only at direct XbrlErrorFact children; a null tagName matches a child with a null tag.
     */
    boolean hasFactWithTag(String tagName) {
        if (this.getChildren() != null) {
            for (XbrlError sub : this.getChildren()) {
                if (sub instanceof XbrlErrorFact) {
                    if (StringUtils.equals(tagName, ((XbrlErrorFact) sub).getTag()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Set by computeRowKey or the setters; they stay null when no tuple was found or judging was
     * off.
     */
    private String rowIndex;
    private String primaryKey;

    public String getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(String rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * 根据消息添加一个子节点
     *
     * @param msg
     * @param controlTag 控件的标识
     * @param validateResult
     */
    public XbrlError appendChild(XbrlMessage msg, String controlTag, ValidateResult validateResult) {
        // Locators follow these rules: with a target fact, "tag!id" (the id is left out when it
        // starts with "__TMP"); for duplicates and calculations, one "tag!id" per fact with a
        // non-empty tag, joined by "|" (e.g. "A!1|B!2"); for a String tag, controlTag plus "!". A
        // null message adds nothing and returns null.
        XbrlError item = null;
        if (msg != null) {
            item = new XbrlError();
            item.setDescription(msg.getMessage());
            item.setLevel(msg.getLevel());
            if (!StringUtils.isEmpty(controlTag))
                item.setLocator(controlTag + "!");
            if (msg.getTargetFact() != null) {
                String tag2 = msg.getTargetFact().getAttributeValue(ReportConstants.tag);
                // Tags are gathered into errorTags only when traceErrorTags is on.
                if (validateResult.traceErrorTags && !StringUtils.isEmpty(tag2)) {
                    validateResult.errorTags.add(tag2);
                }
                // Without a tag attribute on the fact, the message tag's string form becomes the
                // locator prefix.
                if (tag2 == null)
                    tag2 = msg.getTag() != null ? String.valueOf(msg.getTag()) : null;
                String ctrlId = msg.getTargetFact().getAttributeValue(ReportConstants.id);
                String locator2 = tag2 + "!";
                if (ctrlId != null && !ctrlId.startsWith("__TMP")) {
                    locator2 += ctrlId;
                }
                item.setLocator(locator2);
            } else if (msg.getTag() instanceof DuplicateItem) {
                DuplicateItem t = ((DuplicateItem) msg.getTag());
                StringBuilder builder = new StringBuilder();
                for (DuplicateSubItem t2 : t.getSubItems()) {
                    Fact f = t2.getFact();
                    if (f == null)
                        continue;
                    String value = f.getAttributeValue(ReportConstants.tag);
                    String ctrlId = f.getAttributeValue(ReportConstants.id);
                    if (!StringUtils.isEmpty(value)) {
                        if (validateResult.traceErrorTags) {
                            validateResult.errorTags.add(value);
                        }
                        if (builder.length() > 0) {
                            builder.append("|");
                        }
                        builder.append(value).append("!").append(ctrlId);
                    }
                }
                item.setLocator(builder.toString());
            } else if (msg.getTag() instanceof CalcDetail) {
                CalcDetail t = ((CalcDetail) msg.getTag());
                StringBuilder builder = new StringBuilder();
                if (t.getTarget() != null) {
                    Fact f = t.getTarget();
                    String value = f.getAttributeValue(ReportConstants.tag);
                    // The target fact enters the locator only inside this branch, i.e. when
                    // traceErrorTags is on and it has a tag.
                    if (validateResult.traceErrorTags && !StringUtils.isEmpty(value)) {
                        validateResult.errorTags.add(value);
                        String ctrlId = f.getAttributeValue(ReportConstants.id);
                        builder.append(value).append("!").append(ctrlId);
                    }
                }
                for (CalcDetail.Contribution contribution : (List<CalcDetail.Contribution>) (List) (t.getChildFacts() != null ? t.getChildFacts() : Collections.EMPTY_LIST)) {
                    Fact f = contribution.getFact();
                    if (f == null)
                        continue;
                    String value = f.getAttributeValue(ReportConstants.tag);
                    String ctrlId = f.getAttributeValue(ReportConstants.id);
                    if (!StringUtils.isEmpty(value)) {
                        if (validateResult.traceErrorTags) {
                            validateResult.errorTags.add(value);
                        }
                        if (builder.length() > 0) {
                            builder.append("|");
                        }
                        builder.append(value).append("!").append(ctrlId);
                    }
                }
                item.setLocator(builder.toString());
            } else if (msg.getTag() instanceof String) {
                item.setLocator(controlTag + "!");
            }

            // If every rule above left the locator empty, a non-empty controlTag still gives
            // "controlTag!".
            if (StringUtils.isEmpty(item.getLocator()) && !StringUtils.isEmpty(controlTag)) {
                item.setLocator(controlTag + "!");
            }
            item.innerMessage = msg;
            // clear() is called on the calculation detail only after its facts have been read into
            // the locator.
            if (msg != null) {
                CalcDetail t = null;
                if (msg.getTag() instanceof CalcDetail) {
                    t = (CalcDetail) msg.getTag();
                }
                if (t != null) {
                    t.clear();
                }
            }
        }
        // Appends through the field and creates the collection, with this node as parent, even
        // when this node is a leaf.
        if (item != null) {
            if (children == null)
                children = new XbrlErrorCollection(this);
            children.add(item);
        }
        return item;
    }

    /**
     * Scratch holder filled by the two describe methods for one fact at a time; each call resets
     * it first so values from the previous fact do not carry over.
     */
    static class ItemAttributes {
        String tag;
        String controlId;
        String axis;
        String otherTags;

        void reset() {
            tag = controlId = axis = otherTags = null;
        }
    }

    /**
     * Takes the tag, control id, axis and other-tags values from the fact's attributes, uses the
     * mapping item's text as the label and the sub-item's text as the value, and returns "label =
     * value", or "" when both are empty.
     */
    private String describeDuplicateItem(WorkbookMapping mapping, DuplicateSubItem dup, ItemAttributes attrs) {
        String c = "";
        String v = "";

        attrs.reset();
        if (dup != null) {
            if (dup.getFact() != null) {
                try {
                    for (Node node : dup.getFact().getAttributes()) {
                        if (node instanceof XdmAttribute) {
                            XdmAttribute attr = (XdmAttribute) node;

                            // "tag" and "axis" match on local name alone, while the control id and
                            // other tags need the full qualified names from ReportConstants.
                            if ("tag".equals(attr.getLocalName()))
                                attrs.tag = attr.getInnerText();
                            else if (ReportConstants.gbcId.equals(attr.getNodeName()))
                                attrs.controlId = attr.getInnerText();
                            else if ("axis".equals(attr.getLocalName()))
                                attrs.axis = attr.getInnerText();
                            else if (ReportConstants.gbcOtherTags.equals(attr.getNodeName())) {
                                attrs.otherTags = attr.getInnerText();
                            }
                        }
                    }
                } catch (DataModelException e) {
                    e.printStackTrace();
                }
            }
        }
        if (mapping != null) {
            mapping.getTemplate();
        }
        v = dup.getInnerText();
        if (mapping != null) {
            MapItemType mi = mapping.getItem(attrs.tag);

            if (mi != null) {
                if (!StringUtils.isEmpty("")) {
                    mi.setLabelDirect("");
                    c = mi.toString();
                } else {
                    c = mi.toString();
                }
                if (mi.getXbrlConcept() != null && mi.getXbrlConcept().isMonetaryItem()) { // 货币类
                    // Monetary values are parsed, falling back to the fact text when the sub-item
                    // text is empty, and reformatted by the mapping item; text that parses to null
                    // keeps its raw value.
                    BigDecimal d = Decimal.parse(!StringUtils.isEmpty(v) ? v : dup.getFact().getInnerText());
                    if (d != null)
                        v = mi.formatValue(d.toPlainString());
                }
            }
        }
        if (StringUtils.isEmpty(c) && StringUtils.isEmpty(v))
            return "";
        else
            return c + " = " + v;
    }

    /**
     * Same output as describeDuplicateItem but built from the contribution's property map: id and
     * otherTags count only when their QName has a namespace. The label starts as the concept name
     * and is replaced by the mapping item's text when the tag maps to an item; a null contribution
     * yields "".
     */
    private String describeContribution(WorkbookMapping mapping, CalcDetail.Contribution dup, ItemAttributes attrs) {
        String c = null;
        String v = "";

        attrs.reset();
        if (dup != null) {
            if (dup.getProperties() != null) {
                Set<Map.Entry<QName, String>> entrys = dup.getProperties().entrySet();
                for (Map.Entry<QName, String> e : entrys) {
                    if ("tag".equals(e.getKey().getLocalPart())) {
                        attrs.tag = e.getValue();
                    } else if ("id".equals(e.getKey().getLocalPart())
                            && !StringUtils.isEmpty(e.getKey().getNamespaceURI())) {
                        attrs.controlId = e.getValue();
                    } else if ("axis".equals(e.getKey().getLocalPart())) {
                        attrs.axis = e.getValue();
                    } else if ("otherTags".equals(e.getKey().getLocalPart())
                            && !StringUtils.isEmpty(e.getKey().getNamespaceURI())) {
                        attrs.otherTags = e.getValue();
                    }
                }
            }
        }
        if (mapping != null) {
            mapping.getTemplate();
        }
        if (dup == null)
            return "";
        v = dup.getValue2();
        c = dup.getConceptName();
        if (!StringUtils.isEmpty(attrs.tag) && mapping != null) {
            MapItemType mi = mapping.getItem(attrs.tag);

            if (mi != null) {
                if (!StringUtils.isEmpty("")) {
                    mi.setLabelDirect("");
                    c = mi.toString();
                } else {
                    c = mi.toString();
                }
                if (mi.getXbrlConcept() != null && mi.getXbrlConcept().isMonetaryItem()) { // 货币类
                    String str = dup.getValue2();
                    // When the value object is a Fact, its text is used for monetary formatting
                    // instead of getValue2.
                    if (dup.getValue() instanceof Fact) {
                        str = ((Fact) dup.getValue()).getInnerText();
                    }
                    BigDecimal d = Decimal.parse(str);
                    if (d != null)
                        v = mi.formatValue(d.toPlainString());
                }
            }
        }
        // When no mapping item replaced the concept name, the taxonomy label for that concept is
        // used if the taxonomy set knows it.
        if (StringUtils.equals(c, dup.getConceptName()) && mapping != null && mapping.getTaxonomySet() != null) {
            XbrlConcept con = mapping.getTaxonomySet().getConcept(c);
            if (con != null) {
                if (!StringUtils.isEmpty("")) {
                    c = "";
                } else {
                    c = XbrlHelper.getLabel(con, mapping.getTaxonomySet(), LabelView.Label);
                }
            }
        }
        if (StringUtils.isEmpty(c) && StringUtils.isEmpty(v))
            return "";
        else
            return c + " = " + v;
    }

    /**
     * Serialized under "xl"; filled from the fact's gbcAddr attribute in collectFactErrors.
     */
    @JsonProperty("xl")
    @com.fasterxml.jackson.annotation.JsonProperty("xl")
    public String getXlLocator() {
        return xlLocator;
    }

    public void setXlLocator(String loc) {
        this.xlLocator = loc;
    }
}
