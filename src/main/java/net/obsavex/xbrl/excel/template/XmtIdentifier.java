/*
 * Maps one identifier entry of a template to and from a t:identifier element, keeping id, title,
 * value, scheme and an active flag as attributes.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

public class XmtIdentifier extends XmtNode {
	public XmtIdentifier(XmtNode parent) {
		super(parent);
	}

	public String id;

	/**
	 * identifierTitle（对本行的标题，类似identifierValue），简述其映射的实体。
	 */
	public String identifierTitle;

	public String identifierValue;
	public String scheme;
	public boolean active;

	void write(XMLStreamWriter output) throws XMLStreamException {
		output.writeStartElement("t", "identifier", "http://mapping.excel.org/2012/template");
		output.writeAttribute("id", this.id);
		// An attribute the identifier was read without is left out.
		if (identifierTitle != null)
			output.writeAttribute("title", identifierTitle);
		if (identifierValue != null)
			output.writeAttribute("value", identifierValue);
		if (scheme != null)
			output.writeAttribute("scheme", scheme);
		// false is written as an empty string; read counts only the exact text true as active, so
		// both false and an empty value read back as inactive.
		output.writeAttribute("active", this.active ? "true" : "");
		output.writeEndElement();
	}

	void read(XdmElement ele) {
		this.active = "true".equals(ele.getAttributeValue("active"));
		this.id = ele.getAttributeValue("id");
		this.identifierTitle = ele.getAttributeValue("title");
		this.identifierValue = ele.getAttributeValue("value");
		this.scheme = ele.getAttributeValue("scheme");
	}
}
