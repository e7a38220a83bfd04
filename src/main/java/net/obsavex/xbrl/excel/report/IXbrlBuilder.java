/*
 * Builder contract that adds XBRL services to IBuilder: giving a tuple its key, sending messages,
 * receiving the taxonomy set and instance to work on, exposing the XBRL usage, and producing a
 * cell value from an element with a currency code and range control.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.RangeControl;
import net.obsavex.xbrl.excel.template.mapping.ITuple;
import net.obsavex.xbrl.excel.template.mapping.XbrlUsage;
import net.obsavex.xbrl.excel.utils.CellValue;

import system.qizx.xdm.XdmElement;

public interface IXbrlBuilder extends IBuilder
{
	TupleKey getTupleKey(ITuple tuple);

	void sendMessage(XbrlMessage messageType);

	void sendMessage(XbrlMessage messageType, boolean snap);

	void setTaxonomySet(TaxonomySet dts);

	void setXbrlInstance(XbrlInstance instance);

	XbrlUsage getXbrlUsage();

	CellValue getCellValue(String curCnyIso4217, XdmElement element, RangeControl rc);
}
