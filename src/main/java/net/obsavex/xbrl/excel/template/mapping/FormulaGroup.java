/*
 * Parenthesis group node without an RPN token; its contents are kept in the inherited children
 * list, which CloneNew does not copy.
 */
package net.obsavex.xbrl.excel.template.mapping;

/*
 * 公式中的括号分组。
 */
public class FormulaGroup extends Expression {

    public FormulaGroup() {
        super(null);
    }

    public String toString() {
        return "(***)";
    }

    public String getImageKey() {
        return "FormulaParentheses";
    }

    public Expression CloneNew() {
        return new FormulaGroup();
    }

}
