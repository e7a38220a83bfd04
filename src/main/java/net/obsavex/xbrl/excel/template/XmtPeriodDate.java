/*
 * Describes a named date that periods refer to: its current value, a type, a reference date, and a
 * calculation method with an XPath expression. readFrom takes every field from the attributes of
 * one element. writeTo writes them back as attributes of a periodDate element, omitting those that
 * are empty. XmtPeriod.getDates collects these names through XmtContexts.getPeriodDates.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.componentModel.Description;
import system.qizx.xdm.XdmElement;

/**
 * 期间日期。
 */
public class XmtPeriodDate extends XmtNode {
	private static final Logger logger = LoggerFactory.getLogger(XmtContexts.class);

	public XmtPeriodDate(XmtNode parent) {
		super(parent);
	}

	public String getId() {
		return dateId;
	}

	public void setId(String value) {
		dateId = value;
	}

	private String dateId;

	/**
	 * 期间名称。
	 */
	public String name;

	/**
	 * 日期。
	 */
	@Description("当前报告，计算后的时间")
	public String value;

	/**
	 * 类型。
	 */
	public String dateType;

	@Description("参照此时间推算当前时间")
	public String refDate;

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// 日期计算
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	/**
	 * 日期计算方式.
	 */
	public XPathDateSpan calcMethod;

	/**
	 * XPath 表达式.
	 */
	@Description("计算表达式, XPath 2.0")
	public String calcXPath;

	void readFrom(XdmElement element) {
		this.dateId = element.getAttributeValue("id");
		this.name = element.getAttributeValue("name");
		this.value = element.getAttributeValue("value");
		this.dateType = element.getAttributeValue("type");
		this.refDate = element.getAttributeValue("ref");
		try {
			// If parsing throws, the method becomes XPathDateSpan.Error and the date name and raw
			// attribute are logged, so one bad entry does not stop the load.
			this.calcMethod = XPathDateSpan.tryParse(element.getAttributeValue("method"));
		} catch (Exception e) {
			this.calcMethod = XPathDateSpan.Error;
			logger.error(
					new StringBuilder("错误的计算方法：").append(name).append(" <-- ").append(element.getAttributeValue("method")).toString());
		}
		this.calcXPath = element.getAttributeValue("xpath");
	}

	public String ToString() {
		return name;
	}

	void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("t", "periodDate", "http://mapping.excel.org/2012/template");
		if (!StringUtils.isEmpty(dateId))
			xmlWriter.writeAttribute("id", dateId);
		// Name is the only attribute written unconditionally.
		xmlWriter.writeAttribute("name", name);

		if (!StringUtils.isEmpty(value))
			xmlWriter.writeAttribute("value", value);
		if (!StringUtils.isEmpty(this.dateType)) {
			xmlWriter.writeAttribute("type", dateType);
		}
		if (!StringUtils.isEmpty(this.refDate)) {
			xmlWriter.writeAttribute("ref", refDate);
		}

		// Any non-null method is written, including the Error value set after a failed parse.
		if (this.calcMethod != null) {
			xmlWriter.writeAttribute("method", calcMethod.toString());
		}

		if (!StringUtils.isEmpty(this.calcXPath)) {
			xmlWriter.writeAttribute("xpath", calcXPath);
		}
		xmlWriter.writeEndElement();
	}
}
