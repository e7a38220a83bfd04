/*
 * Holds an ordered list of user-defined items. load appends an item for each child element in the
 * template namespace, and writeTo emits them in list order inside one t:userDefined element.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

public class XmtUserDefinedItems extends XmtNode {
	private List<XmtUserDefinedItem> items;

	public List<XmtUserDefinedItem> getItems() {
		if (this.items == null) {
			this.items = new ArrayList<XmtUserDefinedItem>();
		}//end if
		return this.items;
	}

	public XmtUserDefinedItems(XmtNode owner) {
		super(owner);
	}

	/**
	 * Nothing is written while the list was never created. Once getItems or Add has created it, an
	 * empty userDefined element is written even with no items.
	 */
	void writeTo(XMLStreamWriter writer) throws XMLStreamException {
		if (this.items == null)
			return;
		writer.writeStartElement("t", "userDefined", "http://mapping.excel.org/2012/template");
		for (XmtUserDefinedItem item : this.items) {
			item.writeTo(writer);
		}//end for
		writer.writeEndElement();
	}

	public void Add(XmtUserDefinedItem t) {
		if (this.items == null) {
			this.items = new ArrayList<XmtUserDefinedItem>();
		}//end if
		this.items.add(t);
	}

	/**
	 * Loading adds to any items already present rather than replacing them; child elements in
	 * other namespaces are skipped.
	 */
	void load(XdmElement element) {
		for (XdmElement e : element.elements()) {
			if (StringUtils.equals(e.getNamespaceURI(), "http://mapping.excel.org/2012/template")) {
				XmtUserDefinedItem item = new XmtUserDefinedItem(this);
				item.load(e);
				this.Add(item);
			}//end if
		}//end for
	}

}
