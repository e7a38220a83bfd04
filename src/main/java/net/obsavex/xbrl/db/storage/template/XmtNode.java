/*
 * Serves as the base class that gives each template node a parent link. getTemplate walks up that
 * chain to the nearest XmtTemplate. getDocument delegates to the parent until it reaches a node
 * with no parent, which returns null, so only a subclass override can return a real document.
 * writeElementString is a shared helper for subclasses that write text-only child elements.
 */
package net.obsavex.xbrl.db.storage.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmDocument;

/**
 * 定义类节点。
 */
public class XmtNode {
	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtNode(XmtNode parent) {
		this.parent = parent;
	}

	/**
	 * 获取节点所属的原始模板文件对象（顶级节点）。
	 * 
	 * @return 返回原始模板文件对象。
	 */
	public XmtTemplate getTemplate() {
		// Starts from this node, so a template node returns itself. It returns null when no
		// ancestor is a template.
		XmtNode node = this;
		while (node != null) {
			if (node instanceof XmtTemplate)
				return (XmtTemplate) node;
			node = node.getParent();
		}
		return null;
	}

	/** 父节点 */
	private XmtNode parent;

	/**
	 * 设置当前节点的父节点。
	 * 
	 * @param value 父节点。
	 */
	void setParent(XmtNode value) {
		parent = value;
	}

	/**
	 * 获取当前节点的父节点。
	 * 
	 * @return 返回父节点。
	 */
	@JsonIgnore
	public XmtNode getParent() {
		// Marked JsonIgnore so Jackson does not serialize the back link, which would loop between
		// parents and the children listed in them.
		return parent;
	}

	/**
	 * 获取当前节点所属文件的Xml文档对象。
	 * 
	 * @return 返回Xml文档对象。
	 */
	XdmDocument getDocument() {
		if (this.getParent() != null) {
			return this.getParent().getDocument();
		} else {
			return null;
		}
	}

	/**
	 * Writes one element holding only text and returns the same writer so calls can be chained.
	 */
	protected XMLStreamWriter writeElementString(XMLStreamWriter writer, String name, String namespaceURI, String text)
			throws XMLStreamException {
		writer.writeStartElement(name, namespaceURI);
		writer.writeCharacters(text);
		writer.writeEndElement();

		return writer;
	}

}
