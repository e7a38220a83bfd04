/*
 * Holds a template's bidirectional mapping entries and converts them between XML and memory. read
 * turns each template-namespace child element into an XmtBidirectional and appends it in document
 * order. write emits the entries back inside a t:bidirectionals element, or writes an empty
 * element when the list was never created.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtBidirectionals extends XmtNode {
	/**
	 * 双向映射项目。 <br>
	 */
	private List<XmtBidirectional> items; // 0-N

	public XmtBidirectionals(XmtNode parent) {
		super(parent);
	}

	/**
	 * 是否没有任何子项。
	 */
	public boolean isEmpty() {
		if (items == null || items.size() == 0) {
			return true;
		} else
			return false;
	}

	/**
	 * 双向映射项目。<br/>
	 */
	public List<XmtBidirectional> getItems() {
		if (this.items == null)
			this.items = new ArrayList<XmtBidirectional>();
		return this.items;
	}

	void write(XMLStreamWriter output) throws XMLStreamException {
		output.writeStartElement("t", "bidirectionals", "http://mapping.excel.org/2012/template");
		if (this.items != null) {
			for (XmtBidirectional item : this.items) {
				item.writeXml(output);
			}
		}
		output.writeEndElement();
	}

	void read(XdmElement element) {
		for (XdmElement subElm : element.elements()) {
			// Children in other namespaces are skipped, but the local name is not checked, so
			// every template-namespace child becomes an item.
			if (StringUtils.equals(subElm.getNamespaceURI(), "http://mapping.excel.org/2012/template")) {
				XmtBidirectional item = new XmtBidirectional(this);
				item.readXml(subElm);
				this.getItems().add(item);
			}
		}
	}
}
