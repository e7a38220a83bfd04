package net.obsavex.xbrl.excel.template.mapping;

/**
 * 解析为元素的类型
 */
public enum ElementType {
    Null(0),
    Literal(1),//文本字面值
    HexLiteral(2),//十六进制字面值
    UCLiteral(3),//特殊 Unicode字面值
    Identifier(4),//标识符
    Constant(5),//常量值
    Function(6),//函数
    Argument(7),//参数分隔符
    GroupStart(8),//()开始
    GroupEnd(9),//（结束）
    Operator(10),//运算符
    CondTrue(11),//条件求值为 True 时执行的操作
    CondFalse(12),//条件求值为 False 时执行的操作
    Assignment(13);
    private int value;

    public int value() {
        return this.value;
    }

    ElementType(int v) {
        value = v;
    }

}
