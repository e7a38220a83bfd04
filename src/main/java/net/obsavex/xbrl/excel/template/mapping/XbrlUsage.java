/*
 * Usage flags as bit masks; combined constants OR together the bits of simpler ones, for example
 * ExportValidate is 0x04 | 0x01 = 0x05.
 */
package net.obsavex.xbrl.excel.template.mapping;

/** 
 映射使用方式标记。
 用于标记映射条目是否被用于校验和导出。
*/
public enum XbrlUsage
{
    /** 
     无特殊用途。
    */
    None (0x00),
    /** 
     仅用于校验，不用于Instance导出。
    */
    Validate (0x01),
    /** 
     一阶段校验。当前环境一阶段校验
    */
    NotValidate (0x02),
    /** 
     可用于导出。
    */
    Export (0x04),
    /** 
     二阶段校验。
    */
    Validate2Phase (0x08 | Validate.value()),
    /** 
     仅导出
    */
    ExportSilence (Export.value() | NotValidate.value()),

    ExportValidate(Export.value() | Validate.value());

    private int _value;
    public int value()
    {
        return _value;
    }

    /**
     * True when every bit of the argument is set here: ExportSilence (0x06) contains Export (0x04)
     * but not Validate (0x01), and every value contains None.
     */
    public boolean contains(XbrlUsage value)
    {
        if ((this.value() & value.value()) == value.value())
        {
            return true;
        }

        return false;
    }

    private XbrlUsage(int value)
    {
        _value = value;
    }

};
