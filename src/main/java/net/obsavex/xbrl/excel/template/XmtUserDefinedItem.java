/*
 * Maps one user-defined value to and from a template element. load takes the element's local name,
 * its text, and its xpath and title attributes; writeTo writes them back as an element in the
 * template namespace under the t prefix, so the local name round-trips through TitlePinYin.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtUserDefinedItem extends XmtNode {
	public String TitlePinYin;
	public String Value;
	public String XPath;
	public String Title;

	public String getValue() {
		return this.Value;
	}

	/**
	 * Takes the last non-empty '/'-separated part of XPath, so "/a/b/ifrs:Revenue" gives
	 * "ifrs:Revenue". An empty or null XPath gives "".
	 */
	public String getConceptName() {
		if (!StringUtils.isEmpty(this.XPath)) {
			String[] parts = StringUtils.split(this.XPath, '/');
			return parts[parts.length - 1];
		}//end if
		return "";
	}

	public XmtUserDefinedItem(XmtNode owner) {
		super(owner);
	}

	public String ToString() {
		return this.TitlePinYin;
	}

	void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", this.TitlePinYin, "http://mapping.excel.org/2012/template");
		writer.writeAttribute("xpath", this.XPath);
		writer.writeAttribute("title", this.Title);
		writer.writeCharacters(this.Value);
		writer.writeEndElement();
	}

	void load(XdmElement element) {
		this.TitlePinYin = element.getLocalName();
		this.Value = element.getInnerText();
		this.XPath = element.getAttributeValue("xpath");
		this.Title = element.getAttributeValue("title");
	}

}
