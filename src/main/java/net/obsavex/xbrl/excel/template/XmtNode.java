/*
 * Base class for template tree nodes; each node holds its parent and resolves shared things by
 * walking up that chain. findDocument asks each ancestor in turn and returns null here once the
 * root is reached. getTemplate returns the nearest XmtTemplate, starting with the node itself.
 * writeElementString gives subclasses a helper for writing a text element with the "t" prefix.
 */
package net.obsavex.xbrl.excel.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.xdm.XdmDocument;

public class XmtNode {
    private XmtNode parent;

    public XmtNode(XmtNode parent) {
        this.parent = parent;
    }

    @JsonIgnore
    public XmtNode getParent() {
        return parent;
    }

    XdmDocument findDocument() {
        if (getParent() != null) {
            return getParent().findDocument();
        }
        return null;
    }

    /**
     * Returns the same writer so that calls can be chained.
     */
    protected XMLStreamWriter writeElementString(XMLStreamWriter writer,
                                                 String elementName, String namespace, String value) throws XMLStreamException {
        writer.writeStartElement("t", elementName, namespace);
        // A null value writes an empty element.
        if (value != null)
            writer.writeCharacters(value);
        writer.writeEndElement();
        return writer;
    }

    @JsonIgnore
    public XmtTemplate getTemplate() {
        if (this instanceof XmtTemplate) {
            return (XmtTemplate) this;
        }
        if (parent != null) {
            if (parent instanceof XmtTemplate) {
                return (XmtTemplate) parent;
            }
            return parent.getTemplate();
        }
        return null;
    }
}
