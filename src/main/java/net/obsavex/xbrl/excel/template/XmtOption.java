/*
 * Represents one option of a select list: display text, an optional value, an optional parent
 * value for cascading lists, and a default flag. loadFrom reads these from attributes and writeTo
 * writes them back as a t:option element. Empty attributes are left out when writing, and default
 * is written only when true.
 */
package net.obsavex.xbrl.excel.template;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

public class XmtOption extends XmtNode {
    private String text;
    private String value;
    private String parentValue;
    private boolean defaultFlag;

    public XmtOption(XmtNode parent) {
        super(parent);
    }

    /**
     * The property is exposed in JSON under the name "parent" rather than parentValue.
     */
    @JsonProperty("parent")
    public String getParentValue() {
        return parentValue;
    }

    @JsonProperty("parent")
    public void setParentValue(String parentValue) {
        this.parentValue = parentValue;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
    }

    /**
     * Falls back to the text when value is null or empty, so text "Yes" with no value returns
     * "Yes". writeTo writes the raw field, so this fallback is not stored in the XML.
     */
    public String getValue() {
        if (StringUtils.isEmpty(value)) {
            return text;
        }
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public void setDefault(boolean value) {
        defaultFlag = value;
    }

    void loadFrom(XdmElement e) {
        text = e.getAttributeValue("text");
        value = e.getAttributeValue("value");
        defaultFlag = XmlBoolean.valueOf(e.getAttributeValue("default"));
        parentValue = e.getAttributeValue("parent");
    }

    void writeAttributeIfPresent(XMLStreamWriter writer, String attrName,
                                 String attrValue) throws XMLStreamException {
        if (!StringUtils.isEmpty(attrValue)) {
            writer.writeAttribute(attrName, attrValue);
        }
    }

    /**
     * Empty attributes are left out, and the default flag only when set.
     */
    void writeTo(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "option", "http://mapping.excel.org/2012/template");
        writeAttributeIfPresent(writer, "text", text);
        writeAttributeIfPresent(writer, "value", value);
        if (!StringUtils.isEmpty(parentValue)) {
            writeAttributeIfPresent(writer, "parent", parentValue);
        }
        if (defaultFlag)
            writer.writeAttribute("default", "true");
        writer.writeEndElement();
    }
}
