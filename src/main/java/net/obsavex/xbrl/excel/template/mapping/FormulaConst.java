/*
 * Constant leaf of a formula tree that holds its value text. toString returns that text, and
 * CloneNew copies the value but not the RPN token or children.
 */
package net.obsavex.xbrl.excel.template.mapping;

// 公式中的常量
public class FormulaConst extends Expression {
    private String value;

    FormulaConst(RpnToken rpnToken) {
        super(rpnToken);
    }

    FormulaConst(String value, RpnToken rpnToken) {
        super(rpnToken);
        this.value = value;
    }

    public Expression CloneNew() {
        return new FormulaConst(this.value, null);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        // Returns null when no value was set.
        return this.value;
    }

    public String getImageKey() {
        return "Operator";
    }

}
