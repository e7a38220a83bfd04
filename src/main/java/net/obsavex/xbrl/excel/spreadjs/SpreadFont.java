/*
 * Describes a cell font by name, point size, bold and italic, and renders it as a CSS-style font
 * string for SpreadJS. hashCache doubles as a dirty flag: setters zero it, hashCode fills it, and
 * getFont rebuilds the cached description whenever it is zero. Equality and isDefault compare only
 * these four display fields, so a font equal to a freshly constructed one (11pt 宋体, neither bold
 * nor italic) counts as default.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.commons.lang3.StringUtils;

public class SpreadFont implements Cloneable
{
    private static SpreadFont DEFAULT_FONT = new SpreadFont();

    private String fontDescription;

    private int hashCache;

    public SpreadFont(){}

    private boolean italic;
    private boolean bold;

    /**
     * Size becomes 9, while a new instance starts at 11, so a reset font does not pass isDefault.
     */
    public SpreadFont reset()
    {
        this.fontDescription = null;
        this.hashCache = 0;
        this.italic = false;
        this.bold = false;
        fontSize = 9;
        fontName = "宋体";
        return this;
    }

    @Override
    public SpreadFont clone()
    {
        try
        {
            // super.clone copies all fields shallowly, and the manual copy below runs only if it
            // throws.
            return (SpreadFont)super.clone();
        }
        catch (Throwable e){}

        SpreadFont r = new SpreadFont();
        r.fontDescription = this.fontDescription;
        r.hashCache = this.hashCache;
        r.italic = this.italic;
        r.bold = this.bold;
        r.fontSize = this.fontSize;
        r.fontName = this.fontName;
        return r;
    }

    public boolean isDefault()
    {
        return DEFAULT_FONT.equals(this);
    }

    public String getFont()
    {
        //normal normal normal 9pt/normal Arial
        if (this.fontDescription == null || this.hashCache == 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(italic ? "italic" : "normal");
            sb.append(" normal ");
            sb.append(bold ? "bold " : "normal ");
            sb.append(fontSize).append("pt/normal ");
            if (getFontName().contains(" "))
                sb.append("'").append(fontName).append("'");
            else sb.append(fontName);
            this.fontDescription = sb.toString();

        }
        return this.fontDescription;
    }

    @Override
    public int hashCode() {
        if (this.hashCache == 0)
        {
            // Example: bold, not italic, size 11 gives 7 + 121 plus the name's hash.
            this.hashCache = (italic?13:0) + (bold?7:0)+fontSize*11 + getFontName().hashCode();
        }
        return this.hashCache;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof SpreadFont))
            return false;
        SpreadFont a = (SpreadFont)obj;
        //仅比较影响cell显示的字体
        if (!StringUtils.equals(this.fontName, a.fontName))
            return false;
        if (this.bold != a.bold)
            return false;
        if (this.fontSize != a.fontSize)
            return false;
        if (this.italic != a.italic)
            return false;
        return true;
    }

    public void setFont(String fontDescription)
    {
        // The stored text survives only while hashCache is nonzero, and otherwise the next getFont
        // replaces it with one built from the fields.
        this.fontDescription = fontDescription;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        this.hashCache = 0;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.hashCache = 0;
        this.fontSize = fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.hashCache = 0;
        // Null or empty names fall back to 宋体.
        this.fontName = StringUtils.isEmpty(fontName)?"宋体":fontName;
    }

    private int fontSize = 11;
    private String fontName="宋体";

    @Override
    public String toString()
    {
        return getFont();
    }

    public boolean isItalic() {
        return this.italic;
    }

    public void setItalic(boolean i) {
        this.hashCache = 0;
        this.italic = i;
    }
}
