/*
 * Renders one mapped XBRL fact as HTML for a sheet grid. The mapping, concept, raw value and group
 * id are set first, and formatValue reads them. It emits a radio group or a select-style span for
 * combobox and radio items, or a plain item or clob span formatted by concept type. The original
 * value travels with the markup, either in an oldValue attribute or in a hidden HTML comment.
 */
package net.obsavex.xbrl.excel.html.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.html.FormatContext;
import net.obsavex.xbrl.excel.html.HtmlCell;
import net.obsavex.xbrl.excel.template.XmtOption;
import net.obsavex.xbrl.excel.template.XmtSelect;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

class FactCell extends HtmlCell {
    /**
     * A null mapping makes formatValue return the base-class output unchanged; otherwise its name
     * becomes the name attribute of each generated element.
     */
    private IMapInfo mapInfo;
    /**
     * Value that formatValue actually renders; the data argument only feeds the base-class path.
     */
    private String rawValue;
    private XbrlConcept concept;
    private Fact fact;
    private String groupId;
    /**
     * A non-decimal value containing any of these characters is kept out of the single-quoted
     * oldValue attribute and stored in a hidden comment span instead.
     */
    private final static char[] ATTR_ESCAPE_CHARS = new char[]{'<', '\'', '\"', '&'};
    private final static char[] LT_CHARS = new char[]{'<'};

    @Override
    public FactCell clone() {
        // The copy keeps mapInfo and concept but drops the per-fact value, fact and group, so it
        // starts empty for another fact.
        FactCell obj = (FactCell) super.clone();
        obj.rawValue = null;
        obj.fact = null;
        obj.groupId = null;
        return obj;
    }

    public String getMappingName() {
        return (mapInfo != null) ? mapInfo.getName() : null;
    }

    void setMapInfo(IMapInfo info) {
        this.mapInfo = info;
    }

    IMapInfo getMapInfo() {
        return mapInfo;
    }

    private static String escapeAttr(String value) {
        // escapeHtml4 leaves the apostrophe alone, so it is replaced with &#39; to keep the value
        // inside single-quoted attributes.
        return StringUtils.replace(StringEscapeUtils.escapeHtml4(value), "'", "&#39;");
    }

    private boolean isDecimal(String data) {
        // Any parse failure, including a null string, yields false instead of an exception.
        try {
            new BigDecimal(data);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Emits one radio input per option, all named after the mapping so they form one group, and
     * checks the option whose value equals data. For example, options A and B with data 'B' give
     * two inputs separated by a space, the second checked.
     */
    private String buildRadioGroup(String data, FormatContext ctx,
                                   MapItemType mitem) {
        final String selectOptions = mitem.getSelectOptions();
        XmtSelect select = null;
        if (!StringUtils.isEmpty(selectOptions)) {
            // Assumes the context's HTML factory is a SheetMappingFactory; option lists come from
            // the report template.
            SheetMappingFactory shf = (SheetMappingFactory) ctx.getHtmlFactory();
            select = shf.getReport().getTemplate().getOptions()
                    .getSelectById(selectOptions);
        }

        // With no select id or no matching select, the data is returned as it is.
        if (select == null)
            return data;

        List<XmtOption> ops = select.getOptions();
        StringBuilder sb = new StringBuilder(ops.size() * 20);
        for (int i = 0, len = ops.size(); i < len; i++) {
            if (i != 0)
                sb.append(" ");
            XmtOption opt = ops.get(i);
            String checked = opt.getValue().equals(data) ? " checked='checked'" : "";
            sb.append("<input class='xbrl-radio' type='radio' name='")
                    .append(mapInfo.getName()).append("' value ='")
                    .append(opt.getValue()).append("'").append(checked);
            if (!StringUtils.isEmpty(groupId)) {
                sb.append(" groupId='").append(groupId).append("'");
            }
            sb.append(">").append(opt.getText());
        }
        return sb.toString();
    }

    /**
     * Shows the option text matching rawValue in a span that carries the raw value, select id and
     * cell type. Returns null when no select is found, which sends formatValue to the plain item
     * span.
     */
    private String buildSelect(String rawValue, FormatContext ctx,
                               MapItemType mitem) {
        final String selectOptions = mitem.getSelectOptions();
        XmtSelect select = null;
        if (!StringUtils.isEmpty(selectOptions)) {
            SheetMappingFactory shf = (SheetMappingFactory) ctx.getHtmlFactory();
            select = shf.getReport().getTemplate().getOptions()
                    .getSelectById(selectOptions);

            // Stores each select's options once per table in supportInfo under 'selectOptions',
            // keyed by select id, as text/value maps; later cells with the same id reuse that
            // entry.
            if (select != null && ctx.getActiveTable() != null) {
                Map<String, Object> si = ctx.getActiveTable().getSupportInfo();
                Map<String, List<Map<String, String>>> sp = (Map<String, List<Map<String, String>>>) si
                        .get("selectOptions");
                if (sp == null) {
                    sp = new HashMap<String, List<Map<String, String>>>();
                    si.put("selectOptions", sp);
                }
                if (!sp.containsKey(selectOptions)) {
                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                    for (XmtOption option : select.getOptions()) {
                        Map<String, String> m = new HashMap<String, String>(2);
                        m.put("text", option.getText());
                        m.put("value", option.getValue());
                        list.add(m);
                    }
                    sp.put(selectOptions, list);
                }
            }
        }

        if (select == null)
            return null;

        List<XmtOption> ops = select.getOptions();
        StringBuilder sb = new StringBuilder(ops.size() * 20);
        // An unmatched value is shown escaped as it is; a match replaces it with the option text.
        String text = StringEscapeUtils.escapeHtml4(rawValue);
        String defaultText = null; // 数据缺失情况下，设置默认标签
        // The loop stops at the first match, and only options before it can set defaultText, so
        // with no match the last default option wins.
        for (int i = 0, len = ops.size(); i < len; i++) {
            XmtOption opt = ops.get(i);
            if (opt.getValue().equals(rawValue)) {
                text = opt.getText();
                break;
            }
            // 找到默认标签
            if (opt.isDefault()) {
                defaultText = opt.getText();
            }
        }

        // 数据缺失情况下，设置默认标签
        if (StringUtils.isEmpty(rawValue) && StringUtils.isEmpty(text)) {
            // Only an empty raw value with no matched text shows the default.
            text = defaultText;
        }

        sb.append("<span class='xbrl-select' type='select' name='")
                .append(mapInfo.getName()).append("' oldValue ='")
                .append(rawValue == null ? "" : escapeAttr(rawValue)).append("' select='")
                .append(selectOptions).append("' cellType='")
                .append(mitem.getCellType()).append("'");
        if (!StringUtils.isEmpty(groupId)) {
            sb.append(" groupId='").append(groupId).append("'");
        }
        sb.append(" >");

        sb.append(text == null ? "" : text).append("</span>");
        return sb.toString();
    }

    /**
     * Every path past the parameter check builds markup from the rawValue field and ignores data.
     */
    @Override
    public String formatValue(String data, FormatContext ctx) {
        String val = super.formatValue(data, ctx);

        if (mapInfo == null)
            return val;

        // 参数信息不做特殊处理
        if (mapInfo instanceof MapParameter) {
            return val;
        }

        // Local copy, so percent scaling and sign stripping below never change the stored field.
        String rawValue = this.rawValue;
        String oldData = rawValue;

        MapItemType mitem = null;
        if (mapInfo instanceof MapItemType) {
            mitem = (MapItemType) mapInfo;
            // Combobox falls through to the plain span when buildSelect returns null, Radio always
            // returns the radio group, and other control types continue below.
            switch (mitem.getControlType()) {
                case Combobox:
                    // 是否需要选择框？
                    if (!StringUtils.isEmpty(mitem.getSelectOptions())) {
                        String html = buildSelect(rawValue, ctx, mitem);
                        if (html != null)
                            return html;
                    }
                    break;

                case Radio:
                    return buildRadioGroup(rawValue, ctx, mitem);
            }
        }

        // isNumber needs only a numeric concept, so a value like 'N/A' on a numeric concept is
        // right-aligned but neither scaled nor grouped.
        boolean isDecNumber = (concept != null && concept.isSimpleNumeric() && isDecimal(rawValue));
        boolean isNumber = (concept != null && concept.isNumeric());
        String align = isNumber ? "right" : "left";

        if (isDecNumber
                && QNameConstants.numPercentItemType.equals(concept
                .getSchemaTypeName())) {
            // Percent items are shown times 100 with scale reduced by two: 0.125 (scale 3) becomes
            // 12.500, then 12.5. oldData follows, so the attribute carries the shown value.
            BigDecimal bd = new BigDecimal(rawValue);
            bd = bd.multiply(new BigDecimal("100"));
            bd = bd.setScale(bd.scale() - 2);
            rawValue = bd.toPlainString();
            oldData = rawValue;
        }

        boolean isClob = false;
        StringBuilder sb = new StringBuilder();
        // Escaped-text items go into a clob span whose text is written unescaped; everything else
        // goes into an item span.
        if (!isDecNumber && concept != null
                && QNameConstants.nonnumEscapedItemType.equals(concept.getSchemaTypeName())) {
            isClob = true;
            sb.append("<span class='xbrl-clob' name='")
                    .append(getMappingName())
                    .append("' style='display:block;valign:top'");
        } else
            sb.append("<span class='xbrl-item' name='")
                    .append(getMappingName())
                    .append("' style='display:block;text-align:" + align + ";line-height:21px;'");
        boolean escapeOldData = !isDecNumber && StringUtils.containsAny(rawValue, ATTR_ESCAPE_CHARS);
        boolean ltOldData = StringUtils.containsAny(rawValue, LT_CHARS);
        if (!StringUtils.isEmpty(oldData) && !escapeOldData)
            sb.append(" oldValue='").append(oldData).append("'");
        if (!StringUtils.isEmpty(groupId)) {
            sb.append(" groupId='").append(groupId).append("'");
        }
        if (isNumber)
            sb.append(" dt='N'");
        if (mitem != null) {
            if (!StringUtils.isEmpty(mitem.getUnitRef()))
                sb.append(" unitRef='").append(mitem.getUnitRef()).append("'");
            if (!StringUtils.isEmpty(mitem.getMulRef())) {
                sb.append(" scaleRef='").append(mitem.getMulRef()).append("'");
            }
        }
        sb.append(">");
        if (!StringUtils.isEmpty(rawValue)) {
            // Values of three characters or fewer cannot need a comma.
            if (rawValue.length() > 3 && isDecNumber) {
                int dot = sb.length();
                boolean isNeg = rawValue.charAt(0) == '-';
                if (isNeg) {
                    sb.append("-");
                    dot++;
                    rawValue = rawValue.substring(1);
                }
                sb.append(rawValue);

                int dotIndex = rawValue.lastIndexOf('.');
                if (dotIndex == -1)
                    dotIndex = rawValue.length();
                int zeros = 0; // 3位长度、

                // Walks integer digits right to left and inserts a comma before every third one.
                // Inserting left of i keeps the positions still to visit valid, and i > dot keeps
                // commas off the first digit or sign. For 1234567.89, dotIndex is 7, and commas go
                // in at offsets 4 then 1, giving 1,234,567.89.
                for (int i = dot + dotIndex - 1; i > dot; i--) {
                    zeros++;
                    if (zeros == 3) {
                        zeros = 0;
                        sb.insert(i, ',');
                    }
                }
            } else {
                // 文本，换行符替换
                rawValue = rawValue;
                // Newlines become <br /> only in clob text without '<'; non-clob text is
                // HTML-escaped instead.
                if (isClob && !ltOldData)
                    rawValue = rawValue.replace("\n", "<br />");
                sb.append(isClob ? rawValue : StringEscapeUtils.escapeHtml4(rawValue));
            }
        }
        sb.append("</span>");
        // 转义原始值
        if (!StringUtils.isEmpty(oldData) && escapeOldData) {
            // Rewrites sequences that would end the surrounding HTML comment early.
            if (oldData.contains("-->")) {
                oldData = oldData.replace("-->", "--&lt;");
            }
            if (oldData.contains("--!>")) {
                oldData = oldData.replace("--!>", "--!&lt;");
            }
            sb.append("<span class='oldValue' style='display:none'><!--")
                    .append(oldData).append("--></span>");
        }
        return sb.toString();
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public XbrlConcept getConcept() {
        return concept;
    }

    public void setConcept(XbrlConcept concept) {
        this.concept = concept;
    }

    public Fact getFact() {
        return fact;
    }

    public void setFact(Fact fact) {
        this.fact = fact;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
