/*
 * Holds one scheme entry: a short code, a display title, the scheme address and a default flag.
 * readFrom loads these from an element's attributes. writeTo writes them back as a scheme element,
 * skipping empty strings and writing default only when it is true. XmtSchemes creates, collects
 * and serializes these entries.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

/**
 * 协议.
 */
public class XmtScheme extends XmtNode {
	private String code;
	private String title;
	private String scheme;
	private boolean defaultFlag;

	public XmtScheme(XmtNode parent) {
		super(parent);
	}

	/**
	 * 代码。
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	/**
	 * 名称。
	 */
	public String getSchemeTitle() {
		return title;
	}

	public void setSchemeTitle(String value) {
		this.title = value;
	}

	/**
	 * 地址。
	 */
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String value) {
		this.scheme = value;
	}

	/**
	 * 缺省协议.
	 */
	public boolean isDefault() {
		return defaultFlag;
	}

	public void setDefault(boolean value) {
		this.defaultFlag = value;
	}

	void writeTo(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("t", "scheme", "http://mapping.excel.org/2012/template");
		if (!StringUtils.isEmpty(code))
			xmlWriter.writeAttribute("code", code);
		if (!StringUtils.isEmpty(title))
			xmlWriter.writeAttribute("title", title);
		if (!StringUtils.isEmpty(scheme))
			xmlWriter.writeAttribute("scheme", scheme);
		// A false flag is left out entirely rather than written as "false".
		if (this.defaultFlag)
			xmlWriter.writeAttribute("default", "true");
		xmlWriter.writeEndElement();
	}

	void readFrom(XdmElement e) {
		// Only the exact string "true" sets the flag, so "TRUE" or "1" read as false. Missing
		// attributes leave the string fields null.
		this.defaultFlag = "true".equals(e.getAttributeValue("default"));
		this.code = e.getAttributeValue("code");
		this.title = e.getAttributeValue("title");
		this.scheme = e.getAttributeValue("scheme");
	}
}
