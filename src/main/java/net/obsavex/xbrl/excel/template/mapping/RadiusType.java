/*
 * Three ways to express an acceptance radius, each with an int code from 0 to 2.
 */
package net.obsavex.xbrl.excel.template.mapping;

public enum RadiusType {
    Absolute(0),
    Proportional(1),
    ScaleRef(2)
    ;

    private RadiusType(int num){
        _value = num;
    }

    public int value(){
        return _value;
    }

    private int _value;
}
