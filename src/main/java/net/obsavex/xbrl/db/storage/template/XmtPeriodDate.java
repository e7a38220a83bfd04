/*
 * A named date rule for periods: a value, a type, a reference date, a calculation method and an
 * XPath formula, all read from and written as attributes of one t:periodDate element.
 */
package net.obsavex.xbrl.db.storage.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtPeriodDate extends XmtNode {
	public XmtPeriodDate(XmtNode parent) {
		super(parent);
	}

	public XmtPeriodDate() {
		super(null);
	}
	public String name;
	public String value;
	public String dateType;
	public String refDate;
	public XPathDateSpan calcMethod;
	public String calcXPath;

	public String ToString(){
		return this.name;
	}
	
	void loadFromElement(XdmElement xml) {
		this.name = xml.getAttributeValue("name");
		this.value = xml.getAttributeValue("value");
		this.dateType = xml.getAttributeValue("type");
		this.refDate = xml.getAttributeValue("ref");
		
		 // A method attribute that tryParse rejects is logged and stored as Error instead of
		 // aborting the load.
		 try {
		this.calcMethod = XPathDateSpan.tryParse(xml.getAttributeValue("method"));
		 } catch (Exception e) {
	this.calcMethod=XPathDateSpan.Error;
	LogWatch.error("calcMethod Error "+this.name+" <-- "+xml.getAttributeValue("method"));
		 }
		
		this.calcXPath = xml.getAttributeValue("xpath"); // 公式
		// An XPath with the Default method is promoted to Custom, so after loading a rule that has
		// a formula is never left as Default.
		if (!StringUtils.isEmpty(this.calcXPath)&&this.calcMethod==XPathDateSpan.Default) {
			this.calcMethod = XPathDateSpan.Custom;
		}
	}
	
	
	/**
	 * Counts as any time only when the xpath is exactly ${ANY}.
	 */
	public boolean isAnyTime() {
		return "${ANY}".equals(this.calcXPath);
	}

	void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("t", "periodDate",
				"http://mapping.excel.org/2013/db-template");
		xw.writeAttribute("name", this.name);
		xw.writeAttribute("value", this.value);
		xw.writeAttribute("type", this.dateType);
		xw.writeAttribute("ref", this.refDate);

		xw.writeAttribute("method", this.calcMethod.toString());
		xw.writeAttribute("xpath", this.calcXPath);
		xw.writeEndElement();
	}
}
