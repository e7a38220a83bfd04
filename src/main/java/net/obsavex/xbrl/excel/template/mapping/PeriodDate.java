/*
 * Mapping entry for a period date that always reports MapType.Date and reads nothing from its XML
 * node.
 */
package net.obsavex.xbrl.excel.template.mapping;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmNode;

public class PeriodDate extends MapInfo {
	public PeriodDate(WorkbookMapping workbook) {
		super(workbook);
	}

	@Override
	public MapType getMapType() {
		return MapType.Date;
	}

	@Override
	void readContent(XdmNode node) throws DataModelException {
	}

}
