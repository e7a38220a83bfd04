/*
 * XmtNode for an XBRL appinfo element. Both write methods are empty, so nothing is output for it.
 */
package net.obsavex.xbrl.db.storage.template;

import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmElement;

// XBRL appinfo Node
public class XmtAppInfo extends XmtNode
{
	public XmtAppInfo(XmtNode parent)
	{
		super(parent);
	}

	void writeElement(XdmElement element)
	{
	}

	void write(XMLStreamWriter writer)
	{
	}
}
