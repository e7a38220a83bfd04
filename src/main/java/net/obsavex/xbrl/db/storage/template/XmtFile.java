/*
 * Holds one file reference of a DTS: a local path, a namespace prefix and URI as attributes, and
 * an official path as the element text. readXml and writeXml mirror each other. The xdtFile flag
 * is set by the owning XmtDts rather than read from XML, and it chooses between the file and
 * nonXdtFile element names.
 */
package net.obsavex.xbrl.db.storage.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * 文件（文件路径信息）对象
 */
public class XmtFile extends XmtNode {
	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtFile(XmtNode parent) {
		super(parent);
	}

	/**
	 * 构造函数。
	 */
	public XmtFile() {
		super(null);
	}

	/** 是否属于XDT文件 */
	private boolean xdtFile = true;

	/**
	 * 获取 - 是否属于XDT文件。
	 * 
	 * @return 返回 xdtFile 属性的值。
	 */
	boolean isXdtFile() {
		// Defaults to true; only the owning DTS changes it.
		return xdtFile;
	}

	/**
	 * 设置 - 是否属于XDT文件。
	 * 
	 * @param value xdtFile 属性的新值。
	 */
	void setXdtFile(boolean value) {
		xdtFile = value;
	}

	/** 文件的本地路径信息 */
	public String localFile;

	/** DTS文件的targetNamespace的前缀 */
	public String prefix;

	/** DTS文件的targetNamespace */
	public String namespaceURI;

	/** 文件的信息披露分类系统文件体系的路径信息 */
	public String officialFile;

	/**
	 * 将文件路径对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		// The element name comes from the flag, matching the names XmtDts.readXml sorts on.
		writer.writeStartElement("t", isXdtFile() ? "file" : "nonXdtFile", "http://mapping.excel.org/2013/db-template");
		writer.writeAttribute("localFile", localFile);
		writer.writeAttribute("prefix", prefix);
		writer.writeAttribute("namespaceURI", namespaceURI);
		// officialFile is the element text, which readXml reads back with getInnerText.
		writer.writeCharacters(officialFile);
		writer.writeEndElement();
	}

	/**
	 * 通过模板文件构建文件路径对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		// The xdtFile flag is not touched here; the caller sets it.
		localFile = element.getAttributeValue("localFile");
		prefix = element.getAttributeValue("prefix");
		namespaceURI = element.getAttributeValue("namespaceURI");
		officialFile = element.getInnerText();
	}

	@Override
	public String toString() {
		// Prefers the local path, then the official path, and falls back to "No File." when both
		// are empty.
		if (!StringUtils.isEmpty(localFile))
			return HttpUtility.toLocalPath(localFile);
		if (!StringUtils.isEmpty(officialFile))
			return HttpUtility.toLocalPath(officialFile);
		return "No File.";
	}
}
