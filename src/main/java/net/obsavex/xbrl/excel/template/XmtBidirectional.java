/*
 * Represents one binding element: tag, xpath and title attributes plus a text value, filled by
 * readXml and written back by writeXml. Identity rests on the XPath and Value pair alone, so two
 * bindings that differ only in Tag or Title are equal and hash alike.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmElement;

/***
 * 绑定关系。
 */
public class XmtBidirectional extends XmtNode{
    /**
     * 值
     */
    public String Value;

    /**
     * 标签
     */
    public String Tag;

    /**
     * xpath
     */
    public String XPath;

    /**
     * 标题
     */
    public String Title;

    public  XmtBidirectional(XmtNode p)
    {
        super(p);

    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException
    {
        // Fields left null by readXml when an attribute is absent are not written.
        w.writeStartElement("t", "binding", "http://mapping.excel.org/2012/template");
        {
            if (Tag != null)
                w.writeAttribute("tag", Tag);
            if (XPath != null)
                w.writeAttribute("xpath", XPath);
            if (Title != null)
                w.writeAttribute("title",Title);
            if (Value != null)
                w.writeCharacters(Value);
        }
        w.writeEndElement();
    }

    void readXml(XdmElement le)
    {
        this.Tag = le.getAttributeValue("tag");
        this.XPath =le.getAttributeValue("xpath");
        this.Title = le.getAttributeValue("title");
        // Value takes the element's whole inner text, which writeXml writes back as character
        // content.
        this.Value =le.getInnerText();
    }

    /**
     * hashcode计算。
     */
    public int hashCode() {
        // Combines Value, then XPath, with the prime 31, matching the fields equals compares. With
        // both null the result is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((Value == null) ? 0 : Value.hashCode());
        result = prime * result + ((XPath == null) ? 0 : XPath.hashCode());
        return result;
    }
    public boolean equals(Object obj)
    {
        // 如果不是同一类对象，比较为false。且null也判定为false。
        if (obj == null || (!(obj instanceof XmtBidirectional)))
            return false;
        XmtBidirectional other = (XmtBidirectional)obj;
        return StringUtils.equals(this.XPath, other.XPath) && StringUtils.equals(this.Value, other.Value);
    }

}
