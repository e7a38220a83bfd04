/*
 * Template node holding a lazily created list of XmtSelect items; its XML load and write methods
 * have empty bodies, so the list lives only in memory.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

public class XmtOptions extends XmtNode {

	public List<XmtSelect> Selects;

	public XmtOptions(XmtNode parent) {
		super(parent);
	}

	/**
	 * Skips items already present by equals; XmtSelect declares no equals, so this is an identity
	 * check.
	 */
	public void addSelect(XmtSelect item) {
		if (Selects == null) {
			Selects = new ArrayList<XmtSelect>();
		}
		if (!Selects.contains(item)) {
			Selects.add(item);
		}
	}

	public boolean removeSelect(XmtSelect item) {
		if (Selects != null) {
			return Selects.remove(item);
		}
		return false;
	}

	void writeXml(XMLStreamWriter xw) {
	}

	void loadFromElement(XdmElement xml) {
	}
}
