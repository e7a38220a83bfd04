/*
 * Holds an array of indexes together with one IMapInfo value.
 */
package net.obsavex.xbrl.excel.tagging;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

class MappingEntry {

	int[] indexes;
	
	IMapInfo mapInfo;

}
