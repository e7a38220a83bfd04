/*
 * Direction in which a loop range expands; tryParse matches names case-insensitively and returns
 * Auto for null, empty or unknown text.
 */
package net.obsavex.xbrl.excel.template.mapping;

/**
 *  循环扩展类型
 */
public enum ExpandDirection {
    /**
     * 循环扩展---自动模式
     */
    Auto,
    /**
     * 循环扩展---行方向
     */
    Row,
    /**
     * 循环扩展---列方向
     */
    Column;

    public static ExpandDirection tryParse(String s) {
        if (s == null || s.length() == 0) return Auto;
        if (s.equalsIgnoreCase("Auto")) return Auto;
        if (s.equalsIgnoreCase("Row")) return Row;
        if (s.equalsIgnoreCase("Column")) return Column;
        return Auto;
    }
}
