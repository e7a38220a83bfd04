/*
 * Describes a hyperlink cell type: the constructor sets type name "8", and the fields hold the
 * link text, the colours, a tooltip and a target code.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class HyperLinkCellType extends SpreadBaseCellType {

    public HyperLinkCellType() {
        setTypeName("8");
    }

    private String text;
    private String linkColor;

    /**
     * Codes for target; a new instance has target 0, which is Blank, until setTarget changes it.
     */
    public static final int Blank = 0;
    public static final int Self = 1;
    public static final int Parent = 2;
    public static final int Top = 3;

    private String visitedLinkColor;
    private String linkToolTip;
    private int target;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(String linkColor) {
        this.linkColor = linkColor;
    }

    public String getVisitedLinkColor() {
        return visitedLinkColor;
    }

    public void setVisitedLinkColor(String visitedLinkColor) {
        this.visitedLinkColor = visitedLinkColor;
    }

    public String getLinkToolTip() {
        return linkToolTip;
    }

    public void setLinkToolTip(String linkToolTip) {
        this.linkToolTip = linkToolTip;
    }

    public int getTarget() {
        return target;
    }

    /**
     * Accepts any int; nothing checks that it is one of the four codes above.
     */
    public void setTarget(int target) {
        this.target = target;
    }

}
