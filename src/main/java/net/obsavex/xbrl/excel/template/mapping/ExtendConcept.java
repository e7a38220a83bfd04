/*
 * Describes an extension concept in a mapping: its labels, concept name, reference concept, data
 * type and period type, plus a resolved XbrlConcept. readAttributes fills the fields from an XML
 * element's attributes. writeContent writes them back as an m:extendConcept element in the mapping
 * namespace and omits optional attributes that are empty. clone makes a shallow copy without the
 * resolved concept.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

/**
 * 扩展概念名称——带在单元格穿透函数--ConceptName的值
 */
public class ExtendConcept implements Cloneable {
    private String standardLabel;
    private String preferredLabel;
    private String conceptName;


    public XbrlConcept getXbrlConcept() {
        return xbrlConcept;
    }

    public void setXbrlConcept(XbrlConcept value) {
        xbrlConcept = value;
    }

    private XbrlConcept xbrlConcept;

    public String getReferenceConcept() {
        return referenceConcept;
    }

    private String referenceConcept;

    public ExtendConcept clone() {
        ExtendConcept copy = null;
        try {
            copy = (ExtendConcept) super.clone();
            // The copy carries no resolved concept and must be given one through setXbrlConcept.
            copy.xbrlConcept = null;//明确为空。
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return copy;
    }

    /**
     * 获取扩展概念名称。
     *
     * @return
     */
    public String getConceptName() {
        return conceptName;
    }

    /**
     * None means writeContent writes no period attribute.
     */
    private PeriodType periodType = PeriodType.None;

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType v) {
        this.periodType = v;
    }

    public String getPreferredLabel() {
        return preferredLabel;
    }

    public String getStandardLabel() {
        // Falls back to the short label, which is "" when unset, so this never returns null.
        if (StringUtils.isEmpty(standardLabel))
            return getShortLabel();
        return standardLabel;
    }

    public void setStandardLabel(String standardLabel) {
        this.standardLabel = standardLabel;
    }

    public String getShortLabel() {
        return shortLabel == null ? "" : shortLabel;
    }

    private String shortLabel;
    private String dataType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String value) {
        this.dataType = value;
    }


    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("m", "extendConcept", "http://mapping.excel.org/2012/mapping");
        // standardLabel and referenceConcept are passed even when null, while the other attributes
        // are written only when non-empty.
        MapInfo.writeAttribute(writer, "standardLabel", standardLabel);
        if (!StringUtils.isEmpty(preferredLabel))
            MapInfo.writeAttribute(writer, "preferredLabel", preferredLabel);
        if (!StringUtils.isEmpty(shortLabel))
            MapInfo.writeAttribute(writer, "shortLabel", shortLabel);
        if (!StringUtils.isEmpty(dataType))
            MapInfo.writeAttribute(writer, "dataType", dataType);

        if (periodType != PeriodType.None)
            MapInfo.writeAttribute(writer, "period", periodType.toString().toLowerCase());
        if (!StringUtils.isEmpty(this.conceptName)) {
            MapInfo.writeAttribute(writer, "conceptName", conceptName);
        }
        MapInfo.writeAttribute(writer, "referenceConcept", referenceConcept);
        writer.writeEndElement();

    }


    void readAttributes(XdmNode node) {
        try {
            String v;
            // Unknown attributes are ignored. A DataModelException is printed and stops reading
            // the remaining attributes.
            for (final Node it : node.getAttributes()) {
                final XdmAttribute att = (XdmAttribute) it;
                final String localName = att.getLocalName();
                v = att.getInnerText();
                if ("standardLabel".equals(localName))
                    standardLabel = v;
                else if ("preferredLabel".equals(localName))
                    preferredLabel = v;
                else if ("shortLabel".equals(localName))
                    shortLabel = v;
                else if ("dataType".equals(localName))
                    dataType = v;
                else if ("period".equals(localName)) {
                    periodType = PeriodType.tryParse(v);
                } else if ("conceptName".equals(localName)) {
                    conceptName = v;
                } else if ("referenceConcept".equals(localName)) {
                    referenceConcept = v;
                }
            }
        } catch (DataModelException e) {
            e.printStackTrace();
        }
    }

}
