/*
 * Properties with typed getters that fall back to a default. getInt32 uses the default when the
 * value is missing, blank or not an int, and parses the trimmed text, so " 42 " gives 42.
 */
package net.obsavex.xbrl.conformance;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * 配置文件（key=value）读取，带默认值的取值方法。
 */
class ConfigProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    /**
     * 取字符串值，未配置时返回默认值。
     */
    String getString(String key, String defaultValue)
    {
        String v = getProperty(key);
        // A value that is present but blank gives "", not the default.
        return v == null ? defaultValue : v.trim();
    }

    /**
     * 取整数值，未配置或不是整数时返回默认值。
     */
    int getInt32(String key, int defaultValue)
    {
        String v = getProperty(key);
        if (StringUtils.isBlank(v))
            return defaultValue;
        try
        {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
