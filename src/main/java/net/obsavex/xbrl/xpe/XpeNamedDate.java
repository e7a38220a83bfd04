/*
 * Models a named date setting that is read from an element's attributes and written back to them:
 * a name, a value, an optional calcXPath and refDate, and a calcMethod parsed by
 * DateName.tryParse. applyTo writes the fields onto an element and removes optional attributes
 * that are empty or default.
 */
package net.obsavex.xbrl.xpe;

import org.apache.commons.lang.StringUtils;

import system.qizx.xdm.XdmElement;

public class XpeNamedDate {
	private String name;
	private String value;
	private String calcXPath;
	private String refDate;
	private DateName calcMethod;

	/**
	 * A value is calculated only when the method is neither Default nor Error, and Custom counts
	 * only when a calcXPath is given.
	 */
	public boolean isCalcValue() {
		if (calcMethod != null && calcMethod != DateName.Default
				&& calcMethod != DateName.Error
				&& (calcMethod != DateName.Custom || !StringUtils
						.isEmpty(calcXPath)))
			return true;
		return false;
	}

	public XpeNamedDate() {
	}

	XpeNamedDate(XdmElement el) {
		this.name = el.getAttributeValue("name");
		this.value = el.getAttributeValue("value");
		this.calcXPath = el.getAttributeValue("calcXPath");
		this.refDate = el.getAttributeValue("refDate");
		this.calcMethod = DateName.tryParse(el.getAttributeValue("calcMethod"));
	}

	XdmElement applyTo(XdmElement el) {
		el.setAttribute("name", name);
		el.setAttribute("value", value);
		if (StringUtils.isEmpty(calcXPath)) {
			el.removeAttributeNode("calcXPath");
		} else {
			el.setAttribute("calcXPath", calcXPath);
		}
		if (StringUtils.isEmpty(refDate)) {
			el.removeAttributeNode("refDate");
		} else {
			el.setAttribute("refDate", refDate);
		}
		// Null and Default are left out; any other method, including Error, is written using
		// toString.
		if (calcMethod == null || calcMethod == DateName.Default)
			el.removeAttributeNode("calcMethod");
		else
			el.setAttribute("calcMethod", calcMethod.toString());
		return el;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public DateName getCalcMethod() {
		return calcMethod;
	}

	public void setCalcMethod(DateName calcMethod) {
		this.calcMethod = calcMethod;
	}

	public String getCalcXPath() {
		return calcXPath;
	}

	public void setCalcXPath(String calcXPath) {
		this.calcXPath = calcXPath;
	}

	public String getRefDate() {
		return refDate;
	}

	public void setRefDate(String refDate) {
		this.refDate = refDate;
	}
}
