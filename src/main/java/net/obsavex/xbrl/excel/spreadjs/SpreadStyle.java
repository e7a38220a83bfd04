/*
 * Holds one SpreadJS cell or row style in its JSON form and also exposes it through Apache POI's
 * CellStyle interface. The JSON form is a CSS-like font string, html colors, 0/1/2 alignment codes
 * and LineBorder sides. Many getters fall back to an optional parent style when their own field is
 * null; the parent is looked up on every call, so a child reflects later changes to its parent.
 * equals and a lazily cached hashCode compare own fields only, which lets equal styles be found in
 * hash maps. getExcelStyle turns the resolved values into a new POI style and font in a given
 * workbook, while many CellStyle members are fixed stubs.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import net.obsavex.xbrl.excel.spreadjs.validator.SpreadDataValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 对应spreadjs的Style对象，作为cell和row的 style属性的类型。
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class SpreadStyle implements Cloneable, CellStyle {

    /**
     * SpreadJS alignment codes kept in hAlign and vAlign. POI's horizontal codes differ from
     * these, so setAlignment and getAlignment translate between them. POI's vertical TOP, CENTER
     * and BOTTOM codes are 0, 1 and 2, the same as these.
     */
    public static final int hAlignLeft = 0;
    public static final int hAlignCenter = 1;
    public static final int hAlignRight = 2;
    public static final int vAlignTop = 0;
    public static final int vAlignMiddle = 1;
    public static final int vAlignBottom = 2;

    /**
     * Border line codes 0 to 13 follow the same order and numbers as POI's BorderStyle codes, NONE
     * through SLANTED_DASH_DOT, which is why a stored LineBorder style can be passed straight to
     * BorderStyle.valueOf.
     */
    public static final int LineStyle_empty = 0;
    public static final int LineStyle_thin = 1;
    public static final int LineStyle_medium = 2;
    public static final int LineStyle_dashed = 3;
    public static final int LineStyle_dotted = 4;
    public static final int LineStyle_thick = 5;
    public static final int LineStyle_double = 6;
    public static final int LineStyle_hair = 7;
    public static final int LineStyle_mediumDashed = 8;
    public static final int LineStyle_dashDot = 9;
    public static final int LineStyle_mediumDashDott = 10;
    public static final int LineStyle_dashDotDot = 11;
    public static final int LineStyle_mediumDashDotDot = 12;
    public static final int LineStyle_slantedDashDot = 13;
    private String name; // 如有名字， 作为stylesheet.style的key缓存。全局唯一

    @Override
    public int hashCode() {
        if (hashCache == 0) {
            hashCache = (font == null ? 0 : font.hashCode());
            if (!StringUtils.isEmpty(foreColor))
                hashCache += foreColor.hashCode() * 3;
            if (!StringUtils.isEmpty(backColor))
                hashCache += backColor.hashCode() * 7;

            if (!StringUtils.isEmpty(formatter))
                hashCache += formatter.hashCode() * 11;

            if (hAlign != null)
                hashCache += hAlign.intValue() * 13;
            if (vAlign != null && vAlign.intValue() != 0)
                hashCache += vAlign.intValue() * 17;

            // A locked style, the default, adds 17; wordWrap adds 23 whenever it is set, whether
            // to true or false.
            if (this.locked)
                hashCache += 17;
            if (wordWrap != null)
                hashCache += 23;
        }

        return hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SpreadStyle))
            return false;
        if (obj == this)
            return true;

        SpreadStyle st = (SpreadStyle) obj;
        if (!StringUtils.equals(font, st.font))
            return false;

        if (!StringUtils.equals(formatter, st.formatter))
            return false;

        if (!StringUtils.equals(backColor, st.backColor))
            return false;

        if (!StringUtils.equals(foreColor, st.foreColor))
            return false;

        if (this.textIndent != st.textIndent)
            return false;

        // Boxed alignments and wordWrap are compared by identity. This matches equal values
        // because Integer.valueOf caches small numbers and the wrap setters store only the shared
        // Boolean.TRUE and FALSE instances.
        if (this.vAlign != st.vAlign)
            return false;

        if (this.hAlign != st.hAlign)
            return false;

        if (this.textDecoration != st.textDecoration)
            return false;

        if (!LineBorder.equals(borderLeft, st.borderLeft))
            return false;
        if (!LineBorder.equals(borderBottom, st.borderBottom))
            return false;
        if (!LineBorder.equals(borderRight, st.borderRight))
            return false;
        if (!LineBorder.equals(borderTop, st.borderTop))
            return false;

        if (this.locked != st.locked)
            return false;

        if (this.wordWrap != st.wordWrap)
            return false;

        return true;
    }

    public String getName() {
        return name;
    }

    /** Whether an empty cell with this style still shows something: a fill or a border. */
    boolean hasFormatting() {
        // Reads own fields only, so a fill or border inherited from parentStyle does not count
        // here, unlike hasBorder, which also asks the parent.
        return !StringUtils.isEmpty(backColor) || borderLeft != null || borderRight != null || borderTop != null
                || borderBottom != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public short getTextIndent() {
        return this.textIndent;
    }

    public void setTextIndent(short v) {
        // Each field setter that zeroes hashCache makes the next hashCode call recompute from the
        // new values.
        this.hashCache = 0;
        this.textIndent = v;
    }

    /**
     * 内存对象缓存 检查map避免create重复项（基本只可能重复这些项的任意组合）
     */
    private int hashCache;
    private String backColor; // 单元格背景色。 为"#FF0000" 这样的标记
    private String foreColor; // 文字颜色
    private String formatter; // 数值格式
    /**
     * CSS-like font shorthand; the parsing helpers below take the second-to-last space-separated
     * token as the size and the last as the family name.
     */
    private String font;
    private short textIndent; // 缩进
    public static final Integer ONE = Integer.valueOf(1);
    /**
     * 水平对齐方式。0 为左对齐 1为center 2为right
     */
    private Integer hAlign;

    /**
     * 垂直对齐 0 顶部对齐 1为居中 2为底部
     */
    private Integer vAlign;

    /**
     * 是否自动换行。
     */
    private Boolean wordWrap;

    /**
     * 边框。透传。
     */
    private LineBorder borderLeft;
    private LineBorder borderRight;
    private LineBorder borderTop;
    private LineBorder borderBottom;

    /**
     * 字体、字号、颜色。例如 "italic normal normal 11px/normal 宋体"。透传。
     */
    @JsonProperty(value = "font")
    public String getFontStyle() {
        // Serialized as font, so the JSON written for a child that has no font of its own carries
        // its parent's font.
        return font == null ? (parentStyle == null ? null : parentStyle.getFontStyle()) : font;
    }

    @JsonProperty(value = "font")
    public void setFontStyle(String v) {
        hashCache = 0;
        this.font = v;
    }

    @JsonIgnore
    public String getFont() {
        // Same lookup as getFontStyle, hidden from JSON so the font is written only once.
        return font == null ? (parentStyle == null ? null : parentStyle.getFont()) : font;
    }

    @JsonIgnore
    public String getFontName() {
        // Takes everything after the last space: for italic normal normal 11px/normal 宋体 the name
        // is 宋体. A family name containing a space keeps only its last word, and a string with no
        // space is returned whole.
        String f = getFont();
        if (f != null) {
            int ix = f.lastIndexOf(" ");
            if (ix >= 0)
                return f.substring(ix + 1);
            return f;
        }
        return null;
    }

    @JsonIgnore
    public short getFontSize() {
        String f = getFont();
        if (f != null) {
            // For the same example the second-to-last token is 11px/normal; px is found at index
            // 2, giving 11, which OfficeMeasure.pxToPoint converts to points. A token such as 12pt
            // gives 12 directly. Fewer than two tokens, no px or pt after the first character, or
            // an unparsable number all yield 0, and getExcelStyle leaves the size unset for 0.
            String[] items = f.split(" ");
            if (items.length >= 2) {
                String fs = items[items.length - 2];
                int ix = fs.indexOf("px");
                if (ix > 0) {
                    String si = fs.substring(0, ix);
                    try {
                        return (short) OfficeMeasure.pxToPoint(Double.valueOf(si.toString()).floatValue());
                    } catch (NumberFormatException ex) {
                        // 不抛出异常。
                    }
                    return 0;
                }
                int ix2 = fs.indexOf("pt");
                if (ix2 > 0) {
                    String si = fs.substring(0, ix2);
                    try {
                        // Integer parsing makes a fractional size such as 10.5pt fail here and
                        // return 0.
                        return Integer.valueOf(si.toString()).shortValue();
                    } catch (NumberFormatException ex) {
                        // 不抛出异常。
                    }
                    return 0;
                }
            }
        }

        return 0;
    }

    @JsonIgnore
    public boolean isItalic() {
        String t = getFont();
        // Italic is recognized only as the first token, the slot that setItalic rewrites; bold,
        // below, is matched anywhere in the string.
        if (t != null && t.startsWith("italic"))
            return true;
        return false;
    }

    @JsonIgnore
    public boolean isBold() {
        String t = getFont();
        if (t != null && t.indexOf("bold") >= 0)
            return true;
        return false;
    }

    public void setItalic(boolean value) {
        // Edits only this style's own font, but the early return compares with the effective,
        // possibly inherited, value. With no own font a full default string is built:
        // setItalic(true) gives italic normal normal 11px/normal 宋体, which from then on replaces
        // the parent's font for this style.
        hashCache = 0;
        if (value == isItalic())
            return;
        if (StringUtils.isEmpty(font)) {
            this.font = new StringBuilder().append(value ? "italic" : "normal").append(" normal normal 11px/normal 宋体")
                    .toString();
        } else {
            String[] items = StringUtils.split(this.font, " ");
            // Only a five-token string is edited in place, token 0 being the style. Anything else,
            // such as bold 12px Arial, is dropped, and the recursive call then takes the
            // empty-font branch above and builds the default string.
            if (items.length != 5) {
                // 默认字体。
                this.font = null;
                setItalic(value);
            } else {
                items[0] = value ? "italic" : "normal";
                this.font = StringUtils.join(items, ' ');
            }
        }
    }

    public String getFormatter() {
        return formatter;
    }

    @Override
    @JsonIgnore
    public String getDataFormatString() {
        // POI's name for the number format; unlike getFormatter it falls back to the parent, and
        // it is what getExcelStyle registers in the workbook.
        return formatter == null ? (parentStyle == null ? null : parentStyle.getDataFormatString()) : formatter;
    }

    /**
     * 数值格式
     * 
     * @param v
     */
    public void setFormatter(String v) {
        this.hashCache = 0;
        this.formatter = v;
    }

    public String getForeColor() {
        return foreColor;
    }

    /**
     * 字体颜色,html格式
     * 
     * @param v
     */
    public void setForeColor(String v) {
        this.hashCache = 0;
        this.foreColor = v;
    }

    public Integer getvAlign() {
        return vAlign == null ? (parentStyle == null ? null : parentStyle.getvAlign()) : vAlign;
    }

    /**
     * 设置单元格的垂直对齐 0 顶部对齐 1为居中 2为底部
     * 
     * @param v
     */
    public void setvAlign(short v) {
        this.hashCache = 0;
        this.vAlign = Integer.valueOf(v);
    }

    public short getTextDecoration() {
        return textDecoration;
    }

    /**
     * 0:无 1:下划线 2:中划线，默认无
     * 
     * @param v
     */
    public void setTextDecoration(short v) {
        this.hashCache = 0;
        this.textDecoration = v;
    }

    private short textDecoration; // 下划线= 1 中划线= 2

    public Boolean getWordWrap() {
        // Unset through the whole parent chain reads as false rather than null.
        return wordWrap == null ? (parentStyle == null ? false : parentStyle.getWordWrap()) : wordWrap;
    }

    /**
     * 自动换行
     * 
     * @param v
     */
    public void setWordWrap(Boolean v) {
        this.hashCache = 0;
        // Keeping only the shared Boolean constants lets equals compare wordWrap by identity.
        this.wordWrap = (v == null ? null : (v.booleanValue() ? Boolean.TRUE : Boolean.FALSE));
    }

    public String getBackColor() {
        return backColor != null ? backColor : (parentStyle != null ? parentStyle.getBackColor() : null);
    }

    /**
     * 背景色,html格式
     * 
     * @param v
     */
    public void setBackColor(String v) {
        this.hashCache = 0;
        this.backColor = v;
    }

    public Integer gethAlign() {
        return hAlign == null ? (parentStyle == null ? null : parentStyle.gethAlign()) : hAlign;
    }

    /**
     * 设置单元格的水平对齐 0 左对齐 1为居中 2为右对齐 ,默认左对齐
     * 
     * @param val
     */
    public void sethAlign(Integer val) {
        // 0 is stored as null, and gethAlign treats null as inherit, so on a child whose parent
        // has hAlign 1, setting 0 reads back as 1; with no parent, getAlignmentEnum maps both to
        // GENERAL.
        this.hashCache = 0;
        // 默认是0，无需保存。
        this.hAlign = (val != null && val.intValue() == 0) ? null : val;
    }

    @JsonProperty(value = "borderLeft")
    public LineBorder getSpreadBorderLeft() {
        // LineBorder form used in JSON; the short getter below gives the code of the same
        // effective border, or 0 when no style in the chain has one.
        return borderLeft == null ? (parentStyle == null ? null : parentStyle.getSpreadBorderLeft()) : borderLeft;
    }

    @JsonIgnore
    @JsonProperty(value = "xlBorderLeft")
    public short getBorderLeft() {
        return borderLeft == null ? (parentStyle == null ? 0 : parentStyle.getBorderLeft()) : borderLeft
                .getBorderStyle();
    }

    @JsonProperty("borderLeft")
    public void setSpreadBorderLeft(LineBorder v) {
        this.hashCache = 0;
        this.borderLeft = v;
    }

    @JsonIgnore
    @JsonProperty(value = "xlBorderRight")
    public short getBorderRight() {
        return borderRight == null ? (parentStyle == null ? 0 : parentStyle.getBorderRight()) : borderRight
                .getBorderStyle();
    }

    @JsonProperty(value = "borderRight")
    public LineBorder getSpreadBorderRight() {
        return borderRight == null ? (parentStyle == null ? null : parentStyle.getSpreadBorderRight()) : borderRight;
    }

    @JsonProperty("borderRight")
    public void setSpreadBorderRight(LineBorder v) {
        this.hashCache = 0;
        this.borderRight = v;
    }

    /**
     * <table>
     * <tr>
     * <th>类名</th>
     * <th>值</th>
     * <th>样式</th>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_empty</td>
     * <td>0</td>
     * <td>无边框</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_thin</td>
     * <td>1</td>
     * <td>细实线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_medium</td>
     * <td>2</td>
     * <td>中实线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_dashed</td>
     * <td>3</td>
     * <td>细虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_dotted</td>
     * <td>4</td>
     * <td>点线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_thick</td>
     * <td>5</td>
     * <td>粗实线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_double</td>
     * <td>6</td>
     * <td>双实线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_hair</td>
     * <td>7</td>
     * <td>虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_mediumDashed</td>
     * <td>8</td>
     * <td>中虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_dashDot</td>
     * <td>9</td>
     * <td>点虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_mediumDashDott</td>
     * <td>10</td>
     * <td>中点虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_dashDotDot</td>
     * <td>11</td>
     * <td>双点虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_mediumDashDotDot</td>
     * <td>12</td>
     * <td>中双点虚线</td>
     * </tr>
     * <tr>
     * <td>SpreadStyle.LineStyle_slantedDashDot</td>
     * <td>13</td>
     * <td>斜点虚线</td>
     * </tr>
     * </table>
     * 
     * @param v
     */
    @JsonIgnore
    public void setBorderLeft(short v) {
        // Compares with the effective, possibly inherited, code, so a value equal to the parent's
        // leaves borderLeft null and the side keeps following the parent. An existing LineBorder
        // is changed in place rather than replaced.
        if (this.getBorderLeft() != v) {
            this.hashCache = 0;
            if (this.borderLeft == null)
                this.borderLeft = new LineBorder();
            this.borderLeft.setStyle(v);

        }

    }

    @JsonIgnore
    public void setBorderRight(short v) {
        if (this.getBorderRight() != v) {
            this.hashCache = 0;
            if (this.borderRight == null)
                this.borderRight = new LineBorder();
            this.borderRight.setStyle(v);
        }

    }

    @JsonIgnore
    public void setBorderTop(short v) {
        if (this.getBorderTop() != v) {
            this.hashCache = 0;
            if (this.borderTop == null)
                this.borderTop = new LineBorder();
            this.borderTop.setStyle(v);
        }
    }

    @JsonIgnore
    @JsonProperty(value = "xlBorderBottom")
    public void setBorderBottom(short v) {
        // Same rule as the other short-valued side setters: no own border is created when the
        // value matches the inherited one.
        if (this.getBorderBottom() != v) {
            this.hashCache = 0;

            if (this.borderBottom == null)
                this.borderBottom = new LineBorder();

            this.borderBottom.setStyle(v);
        }
    }

    public short getBorderTop() {
        return borderTop == null ? (parentStyle == null ? 0 : parentStyle.getBorderTop()) : borderTop.getBorderStyle();

    }

    @JsonProperty(value = "borderTop")
    public LineBorder getSpreadBorderTop() {
        return borderTop == null ? (parentStyle == null ? null : parentStyle.getSpreadBorderTop()) : borderTop;
    }

    @JsonProperty("borderTop")
    public void setSpreadBorderTop(LineBorder v) {
        this.hashCache = 0;
        this.borderTop = v;
    }

    @JsonProperty(value = "borderBottom")
    public LineBorder getSpreadBorderBottom() {
        return borderBottom == null ? (parentStyle == null ? null : parentStyle.getSpreadBorderBottom()) : borderBottom;
    }

    @JsonIgnore
    @JsonProperty(value = "xlBorderBottom")
    public short getBorderBottom() {
        return borderBottom == null ? (parentStyle == null ? 0 : parentStyle.getBorderBottom()) : borderBottom
                .getBorderStyle();
    }

    @JsonProperty("borderBottom")
    public void setSpreadBorderBottom(LineBorder v) {
        this.hashCache = 0;
        this.borderBottom = v;
    }

    @JsonIgnore
    public void setBorder(LineBorder v) {
        // All four sides receive the same LineBorder instance, not copies, so a later short-valued
        // side setter, which mutates the object in place, changes every side at once.
        this.hashCache = 0;

        this.borderBottom = v;
        this.borderLeft = v;
        this.borderRight = v;
        this.borderTop = v;
    }

    @JsonIgnore
    boolean hasNumberFormat() {
        // Uses the own formatter only and counts it as numeric when it contains #, as in #,##0.00;
        // a format such as 0.00 returns false.
        String fmt = getFormatter();
        if (fmt != null && fmt.contains("#"))
            return true;

        return false;
    }

    /**
     * 单元格是否锁定，默认锁定。
     */
    private boolean locked = true;

    @Override
    public boolean getLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean v) {
        this.hashCache = 0;
        this.locked = v;
    }

    /**
     * 是否有边框。
     */
    boolean hasBorder() {
        // Own sides are tested with LineBorder.hasStyle; the parent is then checked through its
        // effective short codes, where any code above 0 counts.
        if (borderBottom != null && borderBottom.hasStyle())
            return true;
        if (borderLeft != null && borderLeft.hasStyle())
            return true;
        if (borderRight != null && borderRight.hasStyle())
            return true;
        if (borderTop != null && borderTop.hasStyle())
            return true;

        // 向上查找父样式。
        if (parentStyle != null) {
            if (parentStyle.getBorderBottom() > 0 || parentStyle.getBorderLeft() > 0 || parentStyle.getBorderRight() > 0
                    || parentStyle.getBorderTop() > 0)
                return true;
        }

        return false;
    }

    /**
     * The POI members from here on that have no field behind them are fixed stubs: setters ignore
     * their argument and getters return 0, false or null. This includes the index, data format
     * index, font index, hidden, rotation, border colors, fill colors and shrink members.
     */
    @Override
    public short getIndex() {
        return 0;
    }

    @Override
    public void setDataFormat(short format) {
    }

    @Override
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    public short getDataFormat() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void setFont(Font font) {
    }

    @Override
    public short getFontIndex() {
        return 0;
    }

    @Override
    public void setHidden(boolean hidden) {
    }

    @Override
    public boolean getHidden() {
        return false;
    }

    /**
     * POI horizontal codes that setAlignment(short) translates into the 0/1/2 scheme.
     */
    public static final short ALIGN_CENTER = HorizontalAlignment.CENTER.getCode(); // 居中
    public static final short ALIGN_CENTER_SELECTION = HorizontalAlignment.CENTER_SELECTION.getCode(); // 居中选定
    public static final short ALIGN_RIGHT = HorizontalAlignment.RIGHT.getCode(); // 右对齐

    @JsonIgnore
    public void setAlignment(short alignment) {
        // CENTER_SELECTION also maps to center because the scheme has only left, center and right;
        // every other code clears hAlign.
        if (alignment == ALIGN_CENTER || alignment == ALIGN_CENTER_SELECTION) {
            hAlign = hAlignCenter;
        } else if (alignment == ALIGN_RIGHT) {
            hAlign = hAlignRight;
        } else { // 默认左对齐。
            hAlign = null;
        }
    }

    @JsonIgnore
    public short getAlignment() {
        // The parent is asked only when hAlign is null; own codes other than 1 and 2 break out of
        // the switch to GENERAL, as does an unset value with no parent.
        if (hAlign != null)
            switch (hAlign.intValue()) {
            case hAlignCenter:
                return HorizontalAlignment.CENTER.getCode();
            case hAlignRight:
                return HorizontalAlignment.RIGHT.getCode();
            default:
                break;
            }

        else if (parentStyle != null)
            return parentStyle.getAlignment();

        return HorizontalAlignment.GENERAL.getCode();
    }

    @JsonIgnore
    @Override
    public void setWrapText(boolean wrapped) {
        // Boolean.valueOf returns the shared constants, so the identity comparison in equals still
        // holds.
        wordWrap = Boolean.valueOf(wrapped);
    }

    @JsonIgnore
    @Override
    public boolean getWrapText() {
        return wordWrap == null ? (parentStyle == null ? false : parentStyle.getWrapText()) : wordWrap;
    }

    @JsonIgnore
    public void setVerticalAlignment(short alignment) {
        // The number is stored unchanged and lines up with vAlignTop, vAlignMiddle and
        // vAlignBottom for POI's TOP, CENTER and BOTTOM codes.
        this.vAlign = Integer.valueOf(alignment);
    }

    @JsonIgnore
    public short getVerticalAlignment() {
        // Own values outside 0 to 2 break out of the switch, and an unset value with no parent
        // reaches the same return, both giving JUSTIFY's code.
        if (vAlign != null)
            switch (vAlign.intValue()) {
            case vAlignTop:
                return VerticalAlignment.TOP.getCode();
            case vAlignMiddle:
                return VerticalAlignment.CENTER.getCode();
            case vAlignBottom:
                return VerticalAlignment.BOTTOM.getCode();
            default:
                break;
            }
        else if (parentStyle != null)
            return parentStyle.getVerticalAlignment();

        // 默认对齐
        return VerticalAlignment.JUSTIFY.getCode();
    }

    @Override
    public void setRotation(short rotation) {
    }

    @Override
    public short getRotation() {
        return 0;
    }

    @Override
    @JsonIgnore
    public void setIndention(short indent) {
        // POI's name for the same textIndent field that setTextIndent writes.
        this.hashCache = 0;
        this.textIndent = indent;
    }

    @JsonIgnore
    @Override
    public short getIndention() {
        return this.textIndent;
    }

    @Override
    public void setLeftBorderColor(short color) {
    }

    @Override
    public short getLeftBorderColor() {
        return 0;
    }

    @Override
    public void setRightBorderColor(short color) {
    }

    @Override
    public short getRightBorderColor() {
        return 0;
    }

    @Override
    public void setTopBorderColor(short color) {
    }

    @Override
    public short getTopBorderColor() {
        return 0;
    }

    @Override
    public void setBottomBorderColor(short color) {
    }

    @Override
    public short getBottomBorderColor() {
        return 0;
    }

    public void setFillPattern(short fp) {
    }

    public short getFillPattern() {
        return 0;
    }

    @Override
    public void setFillBackgroundColor(short bg) {
    }

    @Override
    public short getFillBackgroundColor() {
        return 0;
    }

    @Override
    public Color getFillBackgroundColorColor() {
        return null;
    }

    @Override
    public void setFillForegroundColor(short bg) {
    }

    @Override
    public short getFillForegroundColor() {
        return 0;
    }

    @Override
    public Color getFillForegroundColorColor() {
        return null;
    }

    @Override
    public void cloneStyleFrom(CellStyle source) {
    }

    @Override
    public void setShrinkToFit(boolean shrinkToFit) {
    }

    @Override
    public boolean getShrinkToFit() {
        return false;
    }

    /**
     * 只做浅复制，复制后去掉name。
     */
    @Override
    public SpreadStyle clone() {
        // The copy shares its LineBorder objects, parent style, cell type and validator with the
        // source. The copied hashCache stays correct because every field value is the same.
        try {
            SpreadStyle st = (SpreadStyle) super.clone();
            st.setName(null); // 外面用的时候再赋值。
            return st;
        } catch (Exception ex) {

        }
        return this;
    }

    /**
     * 继承样式。 只有直接命名样式才有效。
     */
    private String parentName;

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String v) {
        this.parentName = v;
    }
    
    @JsonIgnore
    public void setParentStyle(SpreadStyle pStyle) {
        parentStyle = pStyle;
    }

    /**
     * 父样式。
     * <p>
     * 作为其他public方法的缺省值，实现实时动态继承。 不写进json
     */
    private SpreadStyle parentStyle = null;

    private SpreadBaseCellType cellType;

    public SpreadBaseCellType getCellType() {
        return cellType == null ? (parentStyle == null ? null : parentStyle.getCellType()) : cellType;
    }

    /**
     * Bound through SpreadCellTypeDeserializer instead of Jackson's default binding.
     */
    @JsonDeserialize(using = SpreadCellTypeDeserializer.class)
    public void setCellType(SpreadBaseCellType t) {
        cellType = t;
    }

    /**
     * 获取excel的style对象。
     */
    @JsonIgnore
    public CellStyle getExcelStyle(Workbook workBook) {

        // Each call adds a new CellStyle and a new Font to the workbook, so sharing one POI style
        // among equal SpreadStyles is up to the caller.
        CellStyle cellStyle2 = workBook.createCellStyle();
        cellStyle2.setWrapText(this.getWrapText()); // 自动换行
        /**
         * 构建字体
         */
        Font font = workBook.createFont();
        if (isBold()) {
            font.setBold(true);
        }
        if (isItalic()) {
            font.setItalic(true);
        }
        font.setFontName(getFontName());

        // The size is set only when the font string yields a positive point size. After it, only
        // the color name red, in any letter case, sets a font color; an html code such as #FF0000
        // keeps POI's default.
        short fontSize = getFontSize();
        if (fontSize > 0)
            font.setFontHeightInPoints(fontSize);

        // 文字颜色为红色时设置字体为红色
        if (StringUtils.isNotBlank(getForeColor()) && "red".equals(getForeColor().toLowerCase()))
            font.setColor(Font.COLOR_RED);

        cellStyle2.setFont(font);

        // 边框
        cellStyle2.setBorderLeft(getBorderLeftEnum());
        // Borders and horizontal alignment come from the Enum getters, which read own fields only.
        // Wrap, font and data format use the parent-aware getters.
        cellStyle2.setBorderRight(getBorderRightEnum());
        cellStyle2.setBorderTop(getBorderTopEnum());
        cellStyle2.setBorderBottom(getBorderBottomEnum());

        // 边框颜色
        cellStyle2.setLeftBorderColor(getLeftBorderColor());
        // These border colors are the stub getters' 0.
        cellStyle2.setRightBorderColor(getRightBorderColor());
        cellStyle2.setTopBorderColor(getTopBorderColor());
        cellStyle2.setBottomBorderColor(getBottomBorderColor());

        // 对齐
        cellStyle2.setAlignment(this.getAlignmentEnum());

        // A null value means this style has no own vertical alignment, and then POI's default is
        // kept.
        VerticalAlignment verticalAlignmentEnum = this.getVerticalAlignmentEnum();
        if (verticalAlignmentEnum != null) {
            cellStyle2.setVerticalAlignment(verticalAlignmentEnum);
        }

        String dataFormatString = this.getDataFormatString();
        if (dataFormatString != null)//数据格式
        {
            // getFormat returns the workbook's index for this format string, registering the
            // string when it is new.
            DataFormat createDataFormat = workBook.createDataFormat();
            cellStyle2.setDataFormat(createDataFormat.getFormat(dataFormatString));
        }

        return cellStyle2;
    }

    private SpreadDataValidator validator;

    public SpreadDataValidator getValidator() {
        return validator;
    }

    public void setValidator(SpreadDataValidator validator) {
        this.validator = validator;
    }

    /**
     * 如果对cell直接设置StyleName，框架会自动用(非undo)STYLE命令，
     * 在STYLE命令中知道是否XBRL引擎允许的quotePrefix引起的（要记住原始样式，因为前端的getStyle不会返回quotePrefix标记的） 然后调用时候设置。
     */
    private boolean quotePrefixed;

    public void setQuotePrefixed(boolean v) {
        this.quotePrefixed = v;
    }

    public boolean getQuotePrefixed() {
        return this.quotePrefixed;
    }

    @Override
    @JsonIgnore
    public void setAlignment(HorizontalAlignment align) {
        // Null is treated as GENERAL, which the short overload turns into a cleared hAlign.
        setAlignment(align == null ? HorizontalAlignment.GENERAL.getCode() : align.getCode());
    }

    @Override
    @JsonIgnore
    public HorizontalAlignment getAlignmentEnum() {
        // Reads own hAlign only; unlike getAlignment it does not consult the parent.
        return hAlign == null ? HorizontalAlignment.GENERAL
                : hAlign.intValue() == hAlignCenter ? HorizontalAlignment.CENTER
                        : hAlign.intValue() == hAlignRight ? HorizontalAlignment.RIGHT : HorizontalAlignment.GENERAL;
    }

    @Override
    @JsonIgnore
    public void setVerticalAlignment(VerticalAlignment align) {
        // Null clears vAlign, so getVerticalAlignmentEnum returns null again and
        // getVerticalAlignment falls back to the parent.
        if (align == null)
            vAlign = null;
        else
            vAlign = (int) align.getCode();
    }

    @Override
    @JsonIgnore
    public VerticalAlignment getVerticalAlignmentEnum() {
        if (vAlign == null)
            return null;
        // forInt maps the stored number back to the enum; only an own value reaches this line.
        return VerticalAlignment.forInt(vAlign);
    }

    @Override
    @JsonIgnore
    public void setBorderLeft(BorderStyle border) {
        // A null argument with no own border is a no-op; a non-null style's POI code goes into the
        // own LineBorder, created on first use.
        if (border == null && borderLeft == null)
            return;
        if (borderLeft == null)
            borderLeft = new LineBorder();
        borderLeft.setStyle(border.getCode());
    }

    @Override
    @JsonIgnore
    public BorderStyle getBorderLeftEnum() {
        if (borderLeft == null)
            return BorderStyle.NONE;
        // The stored LineStyle code is read directly as a POI border code, with no parent lookup.
        return BorderStyle.valueOf(borderLeft.getBorderStyle());
    }

    @Override
    @JsonIgnore
    public void setBorderRight(BorderStyle border) {
        if (border == null && borderRight == null)
            return;
        if (borderRight == null)
            borderRight = new LineBorder();
        borderRight.setStyle(border.getCode());
    }

    @Override
    @JsonIgnore
    public BorderStyle getBorderRightEnum() {
        if (borderRight == null)
            return BorderStyle.NONE;
        return BorderStyle.valueOf(borderRight.getBorderStyle());
    }

    @Override
    @JsonIgnore
    public void setBorderTop(BorderStyle border) {
        if (border == null && borderTop == null)
            return;
        if (borderTop == null)
            borderTop = new LineBorder();
        borderTop.setStyle(border.getCode());
    }

    @Override
    @JsonIgnore
    public BorderStyle getBorderTopEnum() {
        if (borderTop == null)
            return BorderStyle.NONE;
        return BorderStyle.valueOf(borderTop.getBorderStyle());
    }

    @Override
    @JsonIgnore
    public void setBorderBottom(BorderStyle border) {
        if (border == null && borderBottom == null)
            return;
        if (borderBottom == null)
            borderBottom = new LineBorder();
        borderBottom.setStyle(border.getCode());
    }

    @Override
    @JsonIgnore
    public BorderStyle getBorderBottomEnum() {
        if (borderBottom != null)
            return BorderStyle.valueOf(borderBottom.getBorderStyle());
        return BorderStyle.NONE;
    }

    @Override
    @JsonIgnore
    public void setFillPattern(FillPatternType fp) {
        // Null is stored as NO_FILL. equals, hashCode and getExcelStyle do not read fillPattern;
        // only getFillPatternEnum does.
        fillPattern = fp == null ? FillPatternType.NO_FILL : fp;
    }

    @Override
    @JsonIgnore
    public FillPatternType getFillPatternEnum() {
        return this.fillPattern == null ? FillPatternType.NO_FILL : fillPattern;
    }

    private FillPatternType fillPattern;

}
