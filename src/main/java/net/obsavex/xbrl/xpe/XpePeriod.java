/*
 * Models a named period setting that maps to an element's attributes: start and end dates or an
 * instant, plus a temporary flag. getPeriodType derives the kind of period from which dates are
 * present. applyTo writes the fields back and removes any attribute whose value is empty.
 */
package net.obsavex.xbrl.xpe;

import net.obsavex.xbrl.core.PeriodType;

import org.apache.commons.lang.StringUtils;

import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XpePeriod {
	private String startDate;
	private String endDate;
	private String instant;
	private String name;
	private boolean temporary;

	public XpePeriod() {
	}

	XpePeriod(XdmElement el) {
		this.name = el.getAttributeValue("name");
		this.startDate = el.getAttributeValue("startDate");
		this.endDate = el.getAttributeValue("endDate");
		this.instant = el.getAttributeValue("instant");
		this.temporary = XmlBoolean.valueOf(el.getAttributeValue("temporary"));
	}

	/**
	 * A duration needs both a start and an end date. Otherwise an instant makes the period
	 * Instant, so a start date with an instant gives Instant, and a start date alone gives None.
	 */
	PeriodType getPeriodType() {
		if (!StringUtils.isEmpty(this.startDate)
				&& !StringUtils.isEmpty(this.endDate))
			return PeriodType.Duration;
		if (!StringUtils.isEmpty(this.instant))
			return PeriodType.Instant;
		return PeriodType.None;
	}

	/**
	 * Only name is written unconditionally. Dates that are empty here are removed from el, so
	 * applying an instant period over an element that held a duration clears startDate and
	 * endDate.
	 */
	XdmElement applyTo(XdmElement el) {
		el.setAttribute("name", this.name);
		if (StringUtils.isEmpty(this.startDate))
			el.removeAttributeNode("startDate");
		else
			el.setAttribute("startDate", this.startDate);
		if (StringUtils.isEmpty(this.endDate))
			el.removeAttributeNode("endDate");
		else
			el.setAttribute("endDate", this.endDate);
		if (StringUtils.isEmpty(this.instant))
			el.removeAttributeNode("instant");
		else
			el.setAttribute("instant", this.instant);
		// temporary is written only when true; otherwise its attribute is removed from el.
		if (this.temporary)
			el.setAttribute("temporary", this.temporary ? "true" : "false");
		else
			el.removeAttributeNode("temporary");
		return el;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getInstant() {
		return instant;
	}

	public void setInstant(String instant) {
		this.instant = instant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
}
