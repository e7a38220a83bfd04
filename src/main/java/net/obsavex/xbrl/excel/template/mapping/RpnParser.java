package net.obsavex.xbrl.excel.template.mapping;

/**
 * 解析
 *
 */
public class RpnParser
{
}
