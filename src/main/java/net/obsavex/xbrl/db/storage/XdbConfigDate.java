/*
 * Pairs a period date definition from a template with the date value worked out for it, exposing
 * the definition's name, reference date, XPath, calculation method and any-time flag.
 */
package net.obsavex.xbrl.db.storage;

import net.obsavex.xbrl.db.storage.template.XPathDateSpan;
import net.obsavex.xbrl.db.storage.template.XmtPeriodDate;

public class XdbConfigDate {
	final XmtPeriodDate periodDate;
	
	String value;
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	String getRefDate() {
		return periodDate.refDate;
	}
	
	String getCalcXPath() {
		return periodDate.calcXPath;
	}
	
	public boolean isAnyTime() {
		return periodDate.isAnyTime();
	}
	
	XPathDateSpan getCalcMethod() {
		return periodDate.calcMethod;
	}
	
	public String getName() {
		// Only this getter allows a null periodDate, returning an empty name.
		return periodDate != null 
				? periodDate.name
				: "";
	}
	
	public XdbConfigDate(XmtPeriodDate periodDate) {
		this.periodDate = periodDate;
	}
	
	@Override
	public String toString() {
		// Prints as "name = value", with an unset value shown as null.
		return periodDate.name + " = " + value;
	}
}
