/*
 * Models the instance section of a template: a list of DTS entries, an entities object and a
 * contexts object. readXml dispatches each child in the template namespace by its local name. DTS
 * entries are appended in order, while a later entities or contexts element replaces an earlier
 * one. writeXml writes the DTS entries, then entities, then contexts.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.api.Node;

/**
 * XBRL实例文档
 */
public class XmtInstance extends XmtNode {
	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtInstance(XmtNode parent) {
		super(parent);
	}

	/** 数据项体系列表 */
	private List<XmtDts> dtsList;

	/** 获取 数据项体系列表 */
	public List<XmtDts> getAllDts() {
		// Created lazily so callers always get a non-null list.
		if (dtsList == null)
			dtsList = new ArrayList<XmtDts>();
		return dtsList;
	}

	/**
	 * 设置 - 数据项体系列表。
	 * 
	 * @param value dtsList 属性的新值。
	 */
	public void setAllDts(List<XmtDts> value) {
		dtsList = value;
	}

	/** 编报实体信息集合 */
	private XmtEntities entities;

	/** 获取 编报实体信息集合 */
	public XmtEntities getEntities() {
		if (entities == null)
			entities = new XmtEntities(this);
		return entities;
	}

	/**
	 * 设置 - 编报实体信息集合。
	 * 
	 * @param value entities 属性的新值。
	 */
	public void setEntities(XmtEntities value) {
		entities = value;
	}

	/** 上下文集合 */
	private XmtContexts contexts;

	/** 获取 上下文集合 */
	public XmtContexts getContexts() {
		if (contexts == null)
			contexts = new XmtContexts(this);
		return contexts;
	}

	/**
	 * 设置 - 上下文集合。
	 * 
	 * @param value contexts 属性的新值。
	 */
	public void setContexts(XmtContexts value) {
		contexts = value;
	}

	/**
	 * 添加 - 数据项体系。
	 * 
	 * @param dts 数据项体系。
	 */
	void addDts(XmtDts dts) {
		if (dtsList == null)
			dtsList = new ArrayList<XmtDts>();
		// Unlike the other adders, duplicates are not checked here.
		dtsList.add(dts);
	}

	/**
	 * 通过模板文件构建XBRL实例文档对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		XdmNode child = element.getFirstChild();
		while (child != null) {
			if (child.getNodeNature() == Node.ELEMENT) {
				if (child.getNamespaceURI().equals("http://mapping.excel.org/2013/db-template")) {
					XdmElement e = (XdmElement) child;
					String localName = child.getLocalName();
					if ("dts".equals(localName)) {
						XmtDts dts = new XmtDts(this);
						dts.readXml(e);
						addDts(dts);
					} else if ("entities".equals(localName)) {
						// A new object replaces any existing one, so only the last entities
						// element is kept.
						entities = new XmtEntities(this);
						entities.readXml(e);
					} else if ("contexts".equals(localName)) {
						contexts = new XmtContexts(this);
						contexts.readXml(e);
					}
				}
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * 将XbrlInstance对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "instance", "http://mapping.excel.org/2013/db-template");
		if (dtsList != null) {
			for (XmtDts dts : dtsList) {
				dts.writeXml(writer);
			}
		}
		// getEntities creates an empty entities object when none exists, so entities.writeXml is
		// always called.
		if (this.getEntities() != null) {
			entities.writeXml(writer);
		}
		// Contexts are written only when present, because the field is checked directly.
		if (contexts != null) {
			contexts.writeXml(writer);
		}
		writer.writeEndElement();
	}
}
