/*
 * Output options for HTML writing, each carrying a distinct power-of-two value, so intValue
 * results can be combined into a bit mask; WH_DEFAULTS holds formatted output without gridlines.
 */
package net.obsavex.xbrl.excel.html;

import java.util.EnumSet;

/**
 * HTML 输出选项。
 * 
 */
public enum WriteOption
{
    WH_FORMATTED(1), WH_NOGRIDLINES(2), WH_LASTUPDATED(4), WH_UPDATEFREQ(8), WH_COMPLETE(16),
    WH_EMBEDDED(32);

    public static final EnumSet<WriteOption> WH_DEFAULTS = EnumSet.of(WH_FORMATTED, WH_NOGRIDLINES);

    private int value;

    public int intValue()
    {
        return value;
    }

    WriteOption(int v)
    {
        this.value = v;
    }
}
