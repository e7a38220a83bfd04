/*
 * Mutable holder that pairs a reference-control string with a start-date string through plain
 * getters and setters.
 */
package net.obsavex.xbrl.db.storage;

public class DateRefControl {

	private String refControl;

	private String startDate;

	public String getRefControl() {
		return refControl;
	}

	public void setRefControl(String refControl) {
		this.refControl = refControl;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

}
