/*
 * Holds the template's appInfo element, whose optional children are the user-defined items and the
 * bindings. Each getter creates its child on first use, so after a getter call writeXml writes
 * that child too; isEmptyBidi checks the bindings without creating them. readXml fills the
 * children from an appInfo element, and writeXml writes them back.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

/**
 * 某些附加的信息如用户自定义数据项内容、各单元格的绑定关系保存在该节点中。
 */
public class XmtAppInfo extends XmtNode
{
	private XmtUserDefinedItems userDefinedItems;
    private XmtBidirectionals bidirectionalItems;

    public XmtAppInfo(XmtNode p)
	{
		super(p);
	}

	public XmtUserDefinedItems getUserDefinedItems()
	{
		if (userDefinedItems == null)
			userDefinedItems = new XmtUserDefinedItems(this);
		return userDefinedItems;
	}

    public boolean isEmptyBidi(){
        if (bidirectionalItems == null)
            return true;
        return bidirectionalItems.isEmpty();
    }

    public XmtBidirectionals getBidirectionalItems(){
        if (bidirectionalItems == null)
            bidirectionalItems = new XmtBidirectionals(this);
        return bidirectionalItems;
    }

	void writeXml(XMLStreamWriter w) throws XMLStreamException
	{
		w.writeStartElement("t", "appInfo", "http://mapping.excel.org/2012/template");
		{
			if (userDefinedItems != null)
				userDefinedItems.writeTo(w);

            if(bidirectionalItems != null)
                bidirectionalItems.write(w);
		}
		w.writeEndElement();
	}

	void readXml(XdmElement le)
	{
		for (XdmElement e : le.elements())
		{
			if (StringUtils.equals(e.getNamespaceURI(), "http://mapping.excel.org/2012/template"))
			{
				// intern() lets the == tests below match the string literals. Other local names
				// and elements outside the template namespace are skipped. A repeated tag replaces
				// the child created earlier.
				String tag = e.getLocalName().intern();
				if (tag == "userDefined")
				{
					userDefinedItems = new XmtUserDefinedItems(this);
					userDefinedItems.load(e);
				}
                else if (tag == "bidirectionals")
                {
                    bidirectionalItems = new XmtBidirectionals(this);
                    bidirectionalItems.read(e);
                }
			}
		}
	}

}
