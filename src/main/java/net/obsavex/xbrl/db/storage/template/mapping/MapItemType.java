/*
 * Holds the settings that map one workbook range to a concept: period, unit and multiplier
 * references, separators, fallback value, process type and expression, nested table and a list of
 * axis values. loadFromNode fills the fields from an element's attributes and axisValue children.
 * writeContent writes them back under the element opened by writeStartElement and leaves out
 * attributes that hold their defaults. After loading, parseAxis sorts the axis values into dynamic
 * and fixed dimension QNames through the nearest SheetMapping, so the item must already sit under
 * one. parseDynamicOCC records occ child elements whose text starts with "$" or "{", and isEqual
 * and findChange compare two items over the same fields.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.db.storage.template.XmtOcc;
import net.obsavex.xbrl.db.storage.template.XmtTemplate;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

public abstract class MapItemType extends MapConcept {
    private String rowSeparator;
    private String columnSeparator; //列分隔符

    private String fallbackValue;
    private boolean xbrlFilter;


    public MapItemType(WorkbookMapping mapping) {
        super(mapping);
    }

    /*
    *是否绑定为序列。
    */
    private boolean bindAsSequence = true;


    /*
    *encode value required.
     */
    private boolean encodeValue;

    public boolean isEncodeValue() {
        return encodeValue;
    }

    public void setEncodeValue(boolean value) {
        encodeValue = value;
    }

    /**
     * Defaults to true. writeContent emits the attribute only when it is false, and loadFromNode
     * sets false only for the exact text "false".
     */
    public boolean isBindAsSequence() {
        return bindAsSequence;
    }

    public void setBindAsSequence(boolean value) {
        bindAsSequence = value;
    }

    public String getFallbackValue() {
        return fallbackValue;
    }

    public void setFallbackValue(String value) {
        fallbackValue = value;
    }

    public String getRowSeparator() {
        return rowSeparator;
    }

    public void setRowSeparator(String value) {
        if (";".equals(value) || "\uff1b".equals(value)) value = ";\uff1b";
        rowSeparator = value;
    }

    public String getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(String value) {
        // Widens rowSeparator the same way setRowSeparator does when it holds a single semicolon
        // form; the column separator itself is stored unchanged.
        if (";".equals(rowSeparator) || "\uff1b".equals(rowSeparator))
            rowSeparator = ";\uff1b";
        columnSeparator = value;
    }

    /*
         *映射类型。
         */
    @Override
    public MapType getMapType() {
        return MapType.Item;
    }

    @Override
    public String toString() {
        // An item with no period reference prints as its concept alone, otherwise as
        // concept@periodRef, for example "Revenue@#P1".
        if (StringUtils.isEmpty(this.periodRef)) {
            return getConcept();
        }
        return getConcept() + "@" + periodRef;
    }


    /**
     * Each of these starts as the shared empty array. The add methods replace it with a
     * one-element array on the first entry and assign the appended array after that.
     */
    QName[] dynamicAxis = QName.EmptyArray;
    QName[] fixedAxis = QName.EmptyArray;
    QName[] dynamicNonXDT = QName.EmptyArray;
    /**
     * Maps each QName in dynamicNonXDT to the text last recorded for it; null until
     * parseDynamicOCC records one.
     */
    private Map<QName, String> dynamicNonXDTValue;

    public Map<QName, String> getDynamicNonXDTValue() {
        return dynamicNonXDTValue;
    }

    public void addDynamicAxis(MapDimension md) {
        if (md != null) {
            String cn = md.getConcept();

            // Requires a SheetMapping ancestor, whose parent mapping resolves the dimension
            // concept name to a QName; duplicates are not filtered here.
            SheetMapping sm = this.getSheetMapping();
            QName qn = sm.getParentMapping().tryNamespaceURI(cn).getQName();
            dynamicAxis = dynamicAxis.length == 0 ? new QName[]{qn} : ArrayUtil.append(dynamicAxis, qn, QName.class);
        }
    }

    public void parseAxis(XmtTemplate template, String tableName, MapDimension[] dynDims) {
        // For each axis value, the first non-empty field among source, occRef and member decides
        // the case. A source is matched by name against dynDims and added as a dynamic axis. An
        // occRef adds its template occ's dimension as a fixed axis, and a member adds its own
        // dimension as a fixed axis.
        List<AxisValue> values = this.getAxisValues();
        if (values != null) {
            for (AxisValue i : values) {
                if (!StringUtils.isEmpty(i.source)) {
                    boolean b = false;
                    for (MapDimension dim : dynDims) {
                        if (i.source.equals(dim.name)) {
                            this.addDynamicAxis(dim);
                            b = true;
                            break;
                        }
                    }
                    // A source that matches none of dynDims is only reported on standard error
                    // with the table name, and the item keeps no axis for it.
                    if (!b) {
                        System.err.println(tableName + " occRef=" + i.source);
                    }
                } else if (!StringUtils.isEmpty(i.occRef)) {
                    // An occRef unknown to the template, or an occ without a dimension, adds
                    // nothing.
                    XmtOcc o = template.getOcc(i.occRef);
                    if (o != null) {
                        String d = o.dimension;
                        if (!StringUtils.isEmpty(d))
                            this.addFixedAxis(d);
                    }
                } else if (!StringUtils.isEmpty(i.member)) {
                    // A member without a dimension adds nothing.
                    if (!StringUtils.isEmpty(i.dimension))
                        this.addFixedAxis(i.dimension);
                }
            }
        }
    }

    public void parseDynamicOCC(XmtTemplate template, String tableName, MapDimension[] dynDims) {
        // Only occRef entries are considered here; entries with only a source or a member are
        // skipped.
        List<AxisValue> values = this.getAxisValues();
        if (values != null) {
            for (AxisValue i : values) {

                if (!StringUtils.isEmpty(i.occRef)) {
                    XmtOcc o = template.getOcc(i.occRef);
                    if (o != null && o.getOwnerElement() != null) {
                        XdmElement e = o.getOwnerElement();
                        int eleLen = e.elements().length;
                        // Only an occ element with exactly one child element is used; with none or
                        // several, the occ is ignored.
                        if (eleLen == 1) {
                            XdmElement ele = e.elements()[0];

                            QName name = ele.getNodeName();
                            String v = CLRString.trim(ele.getInnerText());
                            // The child counts only if its text, after CLRString.trim, starts with
                            // "$" or "{". For example, text "$x" records the child's QName with
                            // "$x", while plain text "ABC" records nothing.
                            if (v != null && (v.startsWith("$") || v.startsWith("{")))
                                addNonXdtValue(name, v);
                        }

                    }
                }
            }
        }
    }

    private void addNonXdtValue(QName qn, String value) {
        if (qn != null) {
            if (dynamicNonXDT.length == 0) {
                dynamicNonXDT = new QName[]{qn};
            } else {
                // A QName already present is not appended again, but its map value below is still
                // replaced by the newer text.
                if (!ArrayUtils.contains(dynamicNonXDT, qn))
                    dynamicNonXDT = ArrayUtil.append(dynamicNonXDT, qn);
            }

            if (this.dynamicNonXDTValue == null) {
                dynamicNonXDTValue = new HashMap<QName, String>();
            }
            dynamicNonXDTValue.put(qn, value);
        }
    }

    private void addFixedAxis(String axis) {
        if (!StringUtils.isEmpty(axis)) {
            // Resolves the dimension name through the nearest SheetMapping's parent mapping, so a
            // SheetMapping ancestor is required; duplicates are kept.
            SheetMapping sm = this.getSheetMapping();
            QName qn = sm.getParentMapping().tryNamespaceURI(axis).getQName();
            fixedAxis = fixedAxis.length == 0 ? new QName[]{qn} : ArrayUtil.append(fixedAxis, qn, QName.class);
        }
    }

    public QName[] getDynamicAxis() {
        return dynamicAxis;
    }

    public QName[] getFixedAxis() {
        return fixedAxis;
    }

    public QName[] getDynamicNonXDT() {
        return dynamicNonXDT;
    }

    private String mulRef;

    public String getMulRef() {
        return mulRef;
    }

    public void setMulRef(String value) {
        mulRef = value;
    }

    void addAxisValue(AxisValue val) {
        // Null values and values whose IsEmpty reports true are dropped, and the list stays null
        // until the first accepted value.
        if (val != null && !val.IsEmpty()) {
            if (axisValues == null)
                axisValues = new ArrayList<AxisValue>();
            axisValues.add(val);
        }
    }


    /*
    是否为通用上下文。
    */
    public boolean isDefaultContext() {
        // True only when there is no period reference and no axis value. Because addAxisValue
        // drops empty entries, an item loaded with only empty axisValue elements still counts as
        // default.
        if (StringUtils.isEmpty(periodRef)) {
            if (axisValues == null || axisValues.size() == 0)
                return true;
        }
        return false;
    }

    private List<AxisValue> axisValues;


    /*
    *轴值。
    *
    *@see AxisValue;
    */
    public List<AxisValue> getAxisValues() {
        return axisValues;
    }

    /*
    *单位关联ID。
    */
    private String unitRef;

    /*
    *单位关联ID。
    */
    public String getUnitRef() {
        return unitRef;
    }

    public void setUnitRef(String value) {
        unitRef = value;
    }

    /*
    *时间上下文ID。
    */
    private String periodRef;

    /*
    *时间上下文ID。
    */
    public String getPeriodRef() {
        return periodRef;
    }

    public void setPeriodRef(String value) {
        if (value != null)
            value = value.trim();
        if (value != null && value.startsWith("\uff03")) {
            value = "#" + value.substring(1);
        }
        periodRef = value;
    }

    /*
    *实体。
    */
    private String entityRef;

    /*
    *实体ID。
    */
    public String getEntityRef() {
        return entityRef;
    }

    public void setEntityRef(String value) {
        entityRef = value;
    }


    /**
     * Hook that chooses the element name. writeContent calls it first and closes the element at
     * the end, so an override must open exactly one element.
     */
    protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "item");
    }


    /*
     *输出内容。
     */
    @Override
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        // All attributes are written before any axisValue child, because a StAX writer accepts
        // attributes only while the start tag is still open.
        writeStartElement(writer);
        writer.writeAttribute("xlName", name);

        // concept and periodRef are always written, unlike the attributes below, which appear only
        // when set or not at their default.
        writer.writeAttribute("concept", this.getConcept());
        writer.writeAttribute("periodRef", this.getPeriodRef());

        if (!StringUtils.isEmpty(this.getMulRef()))
            writer.writeAttribute("mulRef", this.getMulRef());
        if (!StringUtils.isEmpty(this.getUnitRef()))
            writer.writeAttribute("unitRef", this.getUnitRef());
        // Uses the derived isIgnoreValue, so an item ignored only through its processExpr is
        // written with ignoreValue="true" and reloads with the flag set.
        if (this.isIgnoreValue())
            writer.writeAttribute("ignoreValue", "true");
        if (this.getProcessType() != ProcessType.Default)
            writer.writeAttribute("processType", this.getProcessType().toString());
        if (!StringUtils.isEmpty(this.getProcessParams()))
            writer.writeAttribute("processParams", this.getProcessParams());

        if (!StringUtils.isEmpty(this.nestedTable))
            writer.writeAttribute("nestedTable", this.nestedTable);


        if (!StringUtils.isEmpty(this.getProcessExpr()))
            writer.writeAttribute("processExpr", this.getProcessExpr());

        if (!StringUtils.isEmpty(this.columnSeparator))
            writer.writeAttribute("columnSeparator", this.columnSeparator);
        // Written in normalized form, so a separator loaded as ";" is written back as the
        // two-character set.
        if (!StringUtils.isEmpty(this.rowSeparator))
            writer.writeAttribute("rowSeparator", this.rowSeparator);

        if (!this.bindAsSequence)
            writer.writeAttribute("bindAsSequence", "false");
        if (!StringUtils.isEmpty(this.fallbackValue))
            writer.writeAttribute("fallbackValue", this.fallbackValue);
        if (this.xbrlFilter)
            writer.writeAttribute("xbrlFilter", "true");
        if (this.encodeValue)
            writer.writeAttribute("encodeValue", "true");


        if (this.axisValues != null) {
            for (AxisValue value : this.axisValues) {
                value.WriteContent(writer);
            }
        }

        writer.writeEndElement();
    }

    @Override
    void loadFromNode(XdmNode xdm) throws DataModelException {
        // Attributes are dispatched by local name only. Names not listed here are kept through
        // storeUnhandledAttribute when the node is an XdmAttribute.
        for (Node attr : xdm.getAttributes()) {
            String lname = attr.getLocalName();
            String val = attr.getStringValue();
            if ("xlName".equals(lname))
                this.name = val;
            else if ("concept".equals(lname))
                this.concept = val;
            else if ("periodRef".equals(lname))
                this.setPeriodRef(val);
            else if ("mulRef".equals(lname))
                this.mulRef = val;
            else if ("unitRef".equals(lname))
                this.unitRef = val;
            else if ("ignoreValue".equals(lname))
                this.ignoreValue = "true".equals(val);

            else if ("processType".equals(lname)) {
                // Enum.valueOf throws IllegalArgumentException for text that is not a ProcessType
                // constant name, which ends the load at this attribute.
                this.setProcessType(Enum.valueOf(ProcessType.class, val));
            } else if ("processExpr".equals(lname)) {
                // Assigned directly, so, unlike setProcessExpr, the loaded text is not trimmed.
                this.processExpr = val;
            } else if ("rowSeparator".equals(lname))
                this.setRowSeparator(val);
            else if ("columnSeparator".equals(lname))
                this.setColumnSeparator(val);
            else if ("nestedTable".equals(lname))
                this.setNestedTable(val);
            else if ("processParams".equals(lname))
                this.processParams = val;
            else if ("fallbackValue".equals(lname))
                this.fallbackValue = val;
            else if ("xbrlFilter".equals(lname)) {
                this.xbrlFilter = XmlBoolean.valueOf(val);
            } else if ("bindAsSequence".equals(lname))
                this.bindAsSequence = !("false".equals(val));
            else if ("encodeValue".equals(lname))
                this.encodeValue = "true".equals(val);
            else if (attr instanceof XdmAttribute) {
                this.storeUnhandledAttribute((XdmAttribute) attr);
            }
        }
        // Only axisValue child elements are read, and text, comments and other elements are
        // skipped; axis values that load as empty are then dropped by addAxisValue.
        for (XdmNode node = xdm.getFirstChild(); node != null; node = node.getNextSibling()) {
            // only element children
            if (node.getNodeNature() != Node.ELEMENT)
                continue;
            String name = node.getLocalName();
            if ("axisValue".equals(name)) {
                AxisValue av = new AxisValue();
                av.loadFromNode(node);
                this.addAxisValue(av);
            }
        }
    }

    //忽略值(ignoreValue): 表示该概念节点的映射是否忽略精细计算中的概念值。
    private boolean ignoreValue;

    public String getProcessParams() {
        return processParams;
    }

    public void setProcessParams(String value) {
        // Empty strings passed here are stored as null.
        this.processParams = (StringUtils.isEmpty(value) ? null : value);
    }

    public boolean isIgnoreValue() {
        // Also true without the flag when concept is empty and processExpr starts with
        // "substring($REPORT_MARK_DATE".
        return ignoreValue || (StringUtils.isEmpty(this.concept) &&
                !StringUtils.isEmpty(this.processExpr) && processExpr.startsWith("substring($REPORT_MARK_DATE"));
    }

    public void setIgnoreValue(boolean value) {
        this.ignoreValue = value;
    }

    private ProcessType processType = ProcessType.Default;

    public ProcessType getProcessType() {
        // A null set through setProcessType reads back as Default, so callers and comparisons
        // never see null.
        if (this.processType == null)
            this.processType = ProcessType.Default;
        return this.processType;
    }

    public void setProcessType(ProcessType processType) {
        this.processType = processType;
    }

    //处理器表达式(processExpr)
    private String processExpr;

    public String getProcessExpr() {
        return this.processExpr;
    }

    public void setProcessExpr(String value) {
        // Trims the expression, and null stays null.
        this.processExpr = (value != null ? value.trim() : null);
    }

    private CompiledNestedTable compiledNestedTable;

    //处理器参数(processParams)
    private String processParams;

    //嵌套表(nestedTable)
    private String nestedTable;

    public String getNestedTable() {
        return nestedTable;
    }

    public void setNestedTable(String value) {
        // Empty text is stored as null, so getCompiledNestedTable treats it as no nested table.
        this.nestedTable = (StringUtils.isEmpty(value) ? null : value);
    }

    /**
     * Compiles the nested table text on the first call and returns the cached result afterwards,
     * or null when there is no nested table. JsonIgnore keeps this derived object out of JSON
     * output.
     */
    @JsonIgnore
    public CompiledNestedTable getCompiledNestedTable() {
        CompiledNestedTable c14n = null;
        if (this.nestedTable != null) {

            if (compiledNestedTable != null)
                return compiledNestedTable;
            if (compiledNestedTable == null) {
                c14n = new CompiledNestedTable();
                c14n.compile(nestedTable);
                compiledNestedTable = c14n;
            }
            return c14n;
        }
        return null;
    }

    @Override
    public boolean hasFallbackValue() {
        // Replaces the child scan in MapInfo: an item checks only its own fallback value, and an
        // empty string counts as none.
        return !StringUtils.isEmpty(this.fallbackValue);
    }

    public boolean isXbrlFilter() {
        return xbrlFilter;
    }

    public void setXbrlFilter(boolean value) {
        this.xbrlFilter = value;
    }

    public boolean isEqual(MapItemType item2) {
        // Compares the scalar settings one by one and stops at the first difference. Strings
        // compare null-safely, so null equals null but not the empty string.
        if (!StringUtils.equals(this.concept, item2.concept)) return false;
        if (!StringUtils.equals(this.periodRef, item2.periodRef)) return false;
        if (!StringUtils.equals(this.mulRef, item2.mulRef)) return false;
        if (!StringUtils.equals(this.unitRef, item2.unitRef)) return false;
        if (!StringUtils.equals(this.processExpr, item2.processExpr)) return false;
        if (!StringUtils.equals(this.columnSeparator, item2.columnSeparator)) return false;
        if (!StringUtils.equals(this.nestedTable, item2.nestedTable)) return false;
        if (!StringUtils.equals(this.processParams, item2.processParams)) return false;

        if (!StringUtils.equals(this.fallbackValue, item2.fallbackValue)) return false;
        if (this.xbrlFilter != item2.xbrlFilter) return false;
        if (this.bindAsSequence != item2.bindAsSequence) return false;
        if (this.ignoreValue != item2.ignoreValue) return false;
        // Goes through getProcessType, so a null process type equals Default.
        if (this.getProcessType() != item2.getProcessType()) return false;
        return true;
    }

    public void findChange(MapItemType item2, StringBuilder buff) {
        // Checks the same fields in the same order as isEqual and appends one line per difference
        // in the form "name: this other", such as "unitRef: U1 U2"; for equal items buff is left
        // unchanged.
        if (!StringUtils.equals(this.concept, item2.concept)) {
            buff.append("concept: " + concept + " " + item2.concept);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.periodRef, item2.periodRef)) {
            buff.append("periodRef: " + periodRef + " " + item2.periodRef);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.mulRef, item2.mulRef)) {
            buff.append("mulRef: " + mulRef + " " + item2.mulRef);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.unitRef, item2.unitRef)) {
            buff.append("unitRef: " + unitRef + " " + item2.unitRef);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.processExpr, item2.processExpr)) {
            buff.append("processExpr: " + processExpr + " " + item2.processExpr);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.columnSeparator, item2.columnSeparator)) {
            buff.append("columnSeparator: " + columnSeparator + " " + item2.columnSeparator);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.nestedTable, item2.nestedTable)) {
            buff.append("nestedTable: " + nestedTable + " " + item2.nestedTable);
            buff.append("\n");
        }
        if (!StringUtils.equals(this.processParams, item2.processParams)) {
            buff.append("processParams: " + processParams + " " + item2.processParams);
            buff.append("\n");
        }

        if (!StringUtils.equals(this.fallbackValue, item2.fallbackValue)) {
            buff.append("fallbackValue: " + fallbackValue + " " + item2.fallbackValue);
            buff.append("\n");
        }
        if (this.xbrlFilter != item2.xbrlFilter) {
            buff.append("xbrlFilter: " + xbrlFilter + " " + item2.xbrlFilter);
            buff.append("\n");
        }
        if (this.bindAsSequence != item2.bindAsSequence) {
            buff.append("bindAsSequence: " + bindAsSequence + " " + item2.bindAsSequence);
            buff.append("\n");
        }
        if (this.ignoreValue != item2.ignoreValue) {
            buff.append("ignoreValue: " + ignoreValue + " " + item2.ignoreValue);
            buff.append("\n");
        }
        if (this.getProcessType() != item2.getProcessType()) {
            buff.append("processType: " + getProcessType() + " " + item2.getProcessType());
            buff.append("\n");
        }
    }
}
