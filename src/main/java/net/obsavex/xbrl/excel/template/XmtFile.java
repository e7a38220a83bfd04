/*
 * Represents one file reference in a DTS, with a local path, prefix and namespace as attributes
 * and the official location as element text. The xdt flag picks the element name written, file or
 * nonXdtFile.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

public class XmtFile extends XmtNode {
	public XmtFile(XmtNode parent) {
		super(parent);
	}

	public XmtFile() {
		super(null);
	}

	/**
	 * Defaults to true, so a file read from a file element is written back as file.
	 */
	private boolean xdt = true;

	boolean isXdt() {
		return this.xdt;
	}

	void setXdt(boolean value) {
		this.xdt = value;
	}

	public String localFile;
	public String prefix;
	public String namespaceURI;
	public String officialFile;

	void write(XMLStreamWriter output) throws XMLStreamException {
		output.writeStartElement("t", (this.isXdt() ? "file" : "nonXdtFile"), "http://mapping.excel.org/2012/template");
		output.writeAttribute("localFile", this.localFile);
		if (this.prefix != null) {
			output.writeAttribute("prefix", this.prefix);
		}
		if (this.namespaceURI != null) {
			output.writeAttribute("namespaceURI", this.namespaceURI);
		}
		if (this.officialFile != null) {
			output.writeCharacters(this.officialFile);
		}
		output.writeEndElement();
	}

	void read(XdmElement ele) {
		this.localFile = ele.getAttributeValue("localFile");
		this.prefix = ele.getAttributeValue("prefix");
		this.namespaceURI = ele.getAttributeValue("namespaceURI");
		this.officialFile = ele.getInnerText();
	}

	/**
	 * Shows localFile in preference to officialFile and falls back to the fixed text No File. when
	 * both are empty.
	 */
	@Override
	public String toString() {
		if (!StringUtils.isEmpty(this.localFile)) {
			return HttpUtility.toLocalPath(localFile);
		} else if (!StringUtils.isEmpty(this.officialFile)) {
			return HttpUtility.toLocalPath(officialFile);
		}
		return "No File.";
	}
}
