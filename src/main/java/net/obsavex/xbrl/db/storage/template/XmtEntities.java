package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.api.Node;

/**
 * 实体集合
 */
public class XmtEntities extends XmtNode {
	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtEntities(XmtNode parent) {
		super(parent);
	}

	/** 实体（企业identifier配置）列表 */
	private List<XmtIdentifier> identifiers;

	/** 获取 实体（企业identifier配置）列表 */
	public List<XmtIdentifier> getIdentifiers() {
		if (identifiers == null)
			identifiers = new ArrayList<XmtIdentifier>();
		return identifiers;
	}

	/**
	 * 设置 - 实体（企业identifier配置）列表。
	 * 
	 * @param value identifiers 属性的新值。
	 */
	public void setIdentifiers(List<XmtIdentifier> value) {
		identifiers = value;
	}

	/**
	 * 添加 - 实体。
	 * 
	 * @param identifier 要添加的实体。
	 */
	void addIdentifier(XmtIdentifier identifier) {
		if (identifiers == null)
			identifiers = new ArrayList<XmtIdentifier>();
		// Duplicate checks use XmtIdentifier equality.
		if (!identifiers.contains(identifier)) {
			identifiers.add(identifier);
		}
	}

	/**
	 * 通过模板文件构建实体类对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		XdmNode child = element.getFirstChild();
		while (child != null) {
			if (child.getNodeNature() == Node.ELEMENT) {
				if (child.getNamespaceURI().equals("http://mapping.excel.org/2013/db-template")) {
					XdmElement e = (XdmElement) child;
					String localName = e.getNodeName().getLocalPart();
					if (localName.equals("identifier")) {
						XmtIdentifier f = new XmtIdentifier(this);
						f.readXml(e);
						addIdentifier(f);
					}
				}
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * 将实体对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "entities", "http://mapping.excel.org/2013/db-template");

		if (this.identifiers != null) {
			for (XmtIdentifier i : identifiers) {
				i.writeXml(writer);
			}
		}

		writer.writeEndElement();
	}

}
