package net.obsavex.xbrl.db.storage.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

/**
 * 编报实体信息对象（一般为企业）identifier
 */
public class XmtIdentifier extends XmtNode {
	public XmtIdentifier(XmtNode parent) {
		super(parent);
	}

	/** 标识实体编号 */
	public String id;

	/** 标识名称 */
	public String identifierTitle;

	/** 标识值 */
	public String identifierValue;

	/** 机构标识体系 */
	public String scheme;

	/** 是否有效 */
	public boolean active;

	/**
	 * 将编报实体信息对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "identifier", "http://mapping.excel.org/2013/db-template");

		writer.writeAttribute("id", this.id);
		writer.writeAttribute("title", this.identifierTitle);
		writer.writeAttribute("value", this.identifierValue);
		writer.writeAttribute("scheme", this.scheme);
		// When inactive, an empty string is written rather than "false". readXml treats anything
		// but "true" as false.
		writer.writeAttribute("active", (this.active ? "true" : ""));

		writer.writeEndElement();
	}

	/**
	 * 通过模板文件构建编报实体信息对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		// Only the text "true" marks the identifier active; an empty or missing attribute means
		// inactive.
		this.active = "true".equals(element.getAttributeValue("active"));
		this.id = element.getAttributeValue("id");
		this.identifierTitle = element.getAttributeValue("title");
		this.identifierValue = element.getAttributeValue("value");
		this.scheme = element.getAttributeValue("scheme");
	}
}
