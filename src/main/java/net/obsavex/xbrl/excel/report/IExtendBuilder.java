/*
 * Declares operations that turn serial map items into concepts, group concepts into tuples, build
 * rules from map items, and compile an extended schema under its own namespace URI. It also
 * exposes the builder and formula builder it works with.
 */
package net.obsavex.xbrl.excel.report;

import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;

public interface IExtendBuilder {
    XbrlConcept BuildConcept(ISerialItem item);

    IBuilder getXbrlBuilder();

    void buildRule(MapItemType item);

    /** 获取目标架构 */
    XbrlSchema getTargetSchema();

    /** 获取引用的原架构 */
    String[] getOfficialSchemas();

    void compileExtendedSchema();

    String getExtendNamespaceURI();

    XbrlConcept BuildTuple(XbrlConcept concept, List<XbrlConcept> children);

    void clear();

    FormulaBuilder getFormulaBuilder();

    List<String> getCanRemoveFiles();

    boolean isContainFormula();

}
