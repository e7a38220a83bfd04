/*
 * Describes a button cell type: the constructor stamps the type name through setTypeName, and the
 * fields hold the button text, the background colour and four margins.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class ButtonCellType extends SpreadBaseCellType {

    public ButtonCellType() {
        setTypeName(TYPE_NAME);
    }

    private String text;
    private String buttonBackColor;
    /**
     * The margins are Integer objects, so null means a margin was never set, which is distinct
     * from zero.
     */
    private Integer marginTop;
    private Integer marginRight;
    private Integer marginBottom;
    private Integer marginLeft;

    public Integer getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(Integer marginTop) {
        this.marginTop = marginTop;
    }

    public Integer getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(Integer marginRight) {
        this.marginRight = marginRight;
    }

    public Integer getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(Integer marginBottom) {
        this.marginBottom = marginBottom;
    }

    public Integer getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(Integer marginLeft) {
        this.marginLeft = marginLeft;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getButtonBackColor() {
        return buttonBackColor;
    }

    public void setButtonBackColor(String buttonBackColor) {
        this.buttonBackColor = buttonBackColor;
    }

    /**
     * The constructor passes this to setTypeName, so every new instance carries this value.
     */
    public static final String TYPE_NAME = "6";

}
