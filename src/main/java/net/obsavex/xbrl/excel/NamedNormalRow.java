package net.obsavex.xbrl.excel;

/*
 *
 * 正常情况下，命名范围的行数据
 */
public class NamedNormalRow extends NamedRange {

}
