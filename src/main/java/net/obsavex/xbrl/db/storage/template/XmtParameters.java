/*
 * Template node with category and dtsRef strings and a lazily created parameter list; its XML load
 * and write methods have empty bodies, so none of this is read from or written to XML.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

public class XmtParameters extends XmtNode {

	public String category;
	public String dtsRef;
	public List<XmtParameter> parameters;

	public XmtParameters(XmtNode parent) {
		super(parent);
	}

	/**
	 * The list is created on the first add, and an item already contained is not added twice;
	 * remove returns false before any add.
	 */
	public void add(XmtParameter item) {
		if (parameters == null) {
			parameters = new ArrayList<XmtParameter>();
		}
		if (!parameters.contains(item)) {
			parameters.add(item);
		}
	}

	public boolean remove(XmtParameter item) {
		if (parameters != null) {
			return parameters.remove(item);
		}
		return false;
	}

	void writeXml(XMLStreamWriter xw) {

	}

	void loadFromElement(XdmElement xml) {

	}
}
