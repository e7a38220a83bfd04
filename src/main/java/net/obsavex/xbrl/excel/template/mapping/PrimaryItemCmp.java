/*
 * Comparison modes for a primary item, each with an int code and an operator token; None and NoCmp
 * both have an empty operator, so only their codes differ.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum PrimaryItemCmp {
    None(0, ""),
    Eq(3, "eq"),
    Gt(5, "gt"),
    Lt(6, "lt"),
    GtEq(7, "ge"),
    LtEq(8, "le"),
    NoCmp(9, "")
    ;
    private PrimaryItemCmp(int num, String str){
        _value = num;
        operator = str;
    }

    public int value(){
        return _value;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * 操作符
     */
    private String operator;

    private int _value;
}
