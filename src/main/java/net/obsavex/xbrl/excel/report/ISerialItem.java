/*
 * Pairs a map item with an integer position.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.excel.template.mapping.MapItemType;

public interface ISerialItem {
    MapItemType getItem();

    int getPosition();

}
