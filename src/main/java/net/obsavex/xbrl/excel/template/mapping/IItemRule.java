package net.obsavex.xbrl.excel.template.mapping;

/**
 * 值域接口，用于标识不同的值域范围的计算。
 */
public interface IItemRule {

}
