/*
 * Log entry of type DATAPOINT, with all its data inherited from AbstractLog.
 */
package net.obsavex.xbrl.excel.disclosureApi;

public class DataPointLog extends AbstractLog {

	@Override
	public int getType() {
		return DATAPOINT;
	}

}
