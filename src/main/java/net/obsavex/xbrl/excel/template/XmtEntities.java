package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Holds the entity identifiers of a template under a t:entities element.
 */
public class XmtEntities extends XmtNode {

	/*
	 * 
	 * <entities> <identifier active="true" id="i"/> </entities>
	 */
	private List<XmtIdentifier> identifiers;

	public XmtEntities(XmtNode parent) {
		super(parent);
	}

	/**
	 * Adds a placeholder identifier, but only when the list is empty, so existing identifiers are
	 * never replaced.
	 */
	void addDefaultIdentifier() {
		if (this.identifiers == null)
			this.identifiers = new ArrayList<>();
		if (this.identifiers.size() == 0) {
			XmtIdentifier item = new XmtIdentifier(this);
			item.active = true;
			item.id = "default";
			item.identifierTitle = "默认实体";
			item.identifierValue = "900989";
			item.scheme = "http://www.xbrl-cn.org/scheme";
			this.identifiers.add(item);
		}
	}

	public List<XmtIdentifier> getIdentifiers() {
		if (this.identifiers == null)
			this.identifiers = new ArrayList<>();
		return this.identifiers;
	}

	public void setIdentifiers(List<XmtIdentifier> value) {
		this.identifiers = value;
	}

	void addIdentifier(XmtIdentifier item) {
		if (this.identifiers == null)
			this.identifiers = new ArrayList<>();
		if (!this.identifiers.contains(item))
			this.identifiers.add(item);
	}

	void removeIdentifier(XmtIdentifier item) {
		if (this.identifiers != null) {
			this.identifiers.remove(item);
		}
	}

	void read(XdmElement ele) {
		for (XdmNode node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT) {
				if (node.getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
					XdmElement e = (XdmElement) node;
					String na = e.getNodeName().getLocalPart();
					if ("identifier".equals(na)) {
						XmtIdentifier item = new XmtIdentifier(this);
						item.read(e);
						this.addIdentifier(item);
					}
				}
			}
		}
	}

	void write(XMLStreamWriter output) throws XMLStreamException {
		output.writeStartElement("t", "entities", "http://mapping.excel.org/2012/template");

		if (this.identifiers != null) {
			for (XmtIdentifier i : this.identifiers) {
				i.write(output);
			}
		}

		output.writeEndElement();
	}
}
