/*
 * Holds one occ entry of a template: a name, a context element, and one of three kinds of content.
 * The content is an explicit dimension and member pair, a typed dimension with XML content, or
 * free XML content. loadFrom chooses the type from the children it finds and keeps any
 * non-explicit content as the inner XML of a detached "occChild" element; writeTo rebuilds the occ
 * element from the type and that element. Equality and hashing go by dimension and member when
 * both are non-empty, and XmtOccCollection relies on this to compare groups of occs regardless of
 * order.
 */
package net.obsavex.xbrl.excel.template;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.api.Node;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtOcc extends XmtNode implements IOccSource {
    public String name;
    public OccContextElement contextElement;
    OccType occType = OccType.NonXdt;
    public String dimension;
    public String member;
    /**
     * Detached element that holds typed or free content. It is created on demand in the document
     * found through the parent chain, or in a new empty document when there is none.
     */
    private XdmElement ownerElement;

    /**
     * Stays null until isDynamic first runs, then caches its answer.
     */
    Boolean dynamicFlag;
    private String dynamicName;

    public XmtOcc(XmtNode parent) {
        super(parent);
    }

    @Override
    public boolean fixedOcc() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Matches equals: two occs with the same non-empty dimension and member get the same hash,
        // and any other occ falls back to the identity hash.
        if (!StringUtils.isEmpty(dimension) && !StringUtils.isEmpty(member)) {
            return dimension.hashCode() + member.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof XmtOcc) {
            XmtOcc objCast = (XmtOcc) obj;
            // The value comparison applies only when both sides have a non-empty dimension and
            // member. Otherwise super.equals is used, which XmtNode does not override, so the
            // comparison is by identity.
            if (!StringUtils.isEmpty(dimension) && !StringUtils.isEmpty(member)
                    && !StringUtils.isEmpty(objCast.dimension) && !StringUtils.isEmpty(objCast.member)) {
                if (dimension.equals(objCast.dimension) && member.equals(objCast.member)) {
                    return true;
                }
                return false;
            }
        }
        return super.equals(obj);
    }

    public OccType getOccType() {
        return occType;
    }

    public void setOccType(OccType value) {
        occType = value;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public void setMember(String member) {
        this.member = member;
    }

    /**
     * Returns "" rather than null when there is no content element or reading it fails.
     */
    public String getInnerXml() {
        if (ownerElement != null) {
            try {
                return ownerElement.getInnerXml();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * An existing element just has its content replaced. Otherwise an element is first created in
     * the parent chain's document, or in a fresh one. Parse errors are printed, not thrown.
     */
    public void setInnerXml(String value) {
        if (ownerElement != null) {
            try {
                ownerElement.setInnerXml(value);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return;
        }
        XdmDocument doc = findDocument();
        if (doc == null) {
            doc = new XdmDocument(new CoreDataModel(""));
        }
        ownerElement = doc.createElement("", "occChild", "");
        try {
            ownerElement.setInnerXml(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @JsonIgnore
    public XdmElement getOwnerElement() {
        return ownerElement;
    }

    @JsonIgnore
    XdmElement ensureOwnerElement() {
        if (getOwnerElement() != null) {
            return getOwnerElement();
        }

        XdmDocument doc = findDocument();
        if (doc == null) {
            doc = new XdmDocument(new CoreDataModel(""));
        }
        ownerElement = doc.createElement("", "occChild", "");
        return ownerElement;
    }

    /**
     * Only free (NonXdt) content can count as blank, so explicit and typed occs are never blank.
     * Blank means the inner text is empty, so markup with no text counts as blank. This call also
     * creates the owner element if it is missing.
     */
    boolean isBlank() {
        if (occType == OccType.NonXdt) {
            String text = ensureOwnerElement().getInnerText();
            if (StringUtils.isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    void loadFrom(XdmElement objNode) {
        name = objNode.getAttributeValue("name");
        // The attribute is lowercased before parsing; a segment or scenario child found later
        // overrides the result.
        String p = objNode.getAttributeValue("contextElement").toLowerCase();
        contextElement = OccContextElement.tryParse(p);
        // The type is reset so that a reload starts as free content until a dimension child is
        // found.
        occType = OccType.NonXdt;
        try {
            XdmNode sub = objNode.getFirstChild();
            while (sub != null) {
                // node nature 2: element
                if (sub.getNodeNature() == Node.ELEMENT) {
                    XdmElement subNode = (XdmElement) sub;
                    if (sub.getNamespaceURI().equals("http://xbrl.org/2006/xbrldi")) {
                        if ("explicitMember".equals(sub.getLocalName())) {
                            occType = OccType.ExplictDimension;
                            dimension = subNode.getAttributeValue("dimension");
                            // The member text is trimmed, so " ns:M1 " is stored as "ns:M1".
                            member = sub.getInnerText().trim();
                        } else if ("typedMember".equals(sub.getLocalName())) {
                            occType = OccType.TypedDimension;
                            dimension = subNode.getAttributeValue("dimension");
                            setInnerXml(sub.getInnerXml().trim());
                        }
                    } else if (sub.getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
                        if ("segment".equals(sub.getLocalName())) {
                            // Segment and scenario children append their inner XML to the existing
                            // content, so several such children concatenate, and the last one
                            // decides contextElement.
                            setInnerXml(getInnerXml() + sub.getInnerXml());
                            contextElement = OccContextElement.Segment;
                        } else if ("scenario".equals(sub.getLocalName())) {
                            setInnerXml(getInnerXml() + sub.getInnerXml());
                            contextElement = OccContextElement.Scenario;
                        }
                    } else {
                        // Any other element is appended with its own tag, as outer XML.
                        setInnerXml(getInnerXml() + sub.getOuterXml());
                    }
                }
                sub = sub.getNextSibling();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void writeTo(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "occ", "http://mapping.excel.org/2012/template");
        writer.writeAttribute("name", name);
        writer.writeAttribute("contextElement", contextElement.toString()
                .toLowerCase());
        // An explicit dimension writes its member text directly. Typed and free content are copied
        // from the owner element, and typed content is wrapped in xbrldi:typedMember.
        switch (occType) {
            case ExplictDimension:
                writer.writeStartElement("xbrldi", "explicitMember",
                        "http://xbrl.org/2006/xbrldi");
                writer.writeAttribute("dimension", dimension);
                writer.writeCharacters(member);
                writer.writeEndElement();
                break;
            case TypedDimension:
                writer.writeStartElement("xbrldi", "typedMember", "http://xbrl.org/2006/xbrldi");
                writer.writeAttribute("dimension", dimension);
                getOwnerElement().writeContentTo(writer);
                writer.writeEndElement();
                break;
            case NonXdt:
            default:
                getOwnerElement().writeContentTo(writer);
                break;
        }

        writer.writeEndElement();
    }

    public String getMember() {
        return member;
    }

    @JsonIgnore
    public String getSsfTestExpression() {
        // Builds a test comparing a node's string value with the owner element's text; for
        // example, the text "A1" gives fn:string(.) eq 'A1'.
        return "fn:string(.) eq '" + ensureOwnerElement().getInnerText() + "'";
    }

    public String getDynamicName() {
        return dynamicName;
    }

    /**
     * The result is computed once. A member such as "{ region }" sets dynamicName to "region". The
     * owner element's text is then checked for its first {...} pair, and a match overrides the
     * name, so "x{ y }z" gives "y". Later changes to the member or the content are not seen
     * because the result stays cached.
     */
    public boolean isDynamic() {
        if (dynamicFlag == null) {
            dynamicFlag = false;
            if (!StringUtils.isEmpty(member) && member.startsWith("{") && member.endsWith("}")) {
                dynamicName = member.substring(1, member.length() - 1).trim();
                dynamicFlag = true;
            }

            if (ownerElement != null) {
                String text = ownerElement.getInnerText();
                int openBrace = text.indexOf("{");
                if (openBrace != -1) {
                    // The search for the close brace starts after the open brace, so text like
                    // "}{" finds no pair.
                    int closeBrace = text.indexOf("}", openBrace + 1);
                    if (closeBrace > openBrace) {
                        dynamicName = text.substring(openBrace + 1, closeBrace).trim();
                        dynamicFlag = true;
                    }
                }
            }
        }
        return dynamicFlag;
    }

    /**
     * Returns the owner element's single element child, but only if that child has no element
     * children of its own. It returns null for zero or several element children or for nested
     * structure, and text nodes are ignored.
     */
    @JsonIgnore
    public XdmElement getSimpleType() {
        XdmElement result = null;
        XdmNode child = ensureOwnerElement().getFirstChild();
        while (child != null) {
            if (child instanceof XdmElement) {
                if (result != null) {
                    return null;
                }
                result = (XdmElement) child;
            }
            child = child.getNextSibling();
        }

        if (result != null) {
            child = result.getFirstChild();
            while (child != null) {
                if (child instanceof XdmElement) {
                    return null;
                }
                child = child.getNextSibling();
            }
            return result;
        }
        return null;
    }

    /**
     * Compares lists of occs with XmtOcc.equals. Two collections are equal when their sizes match
     * and each occ of the other collection is contained here. The hash is the sum of the occ
     * hashes, so the order of the occs does not matter.
     */
    public static class XmtOccCollection {
        private final List<XmtOcc> occs;
        private int hashCache;

        public XmtOccCollection(List<XmtOcc> occs) {
            this.occs = occs;
        }

        @Override
        public int hashCode() {
            // The sum is cached after the first call, so later changes to the list are not
            // reflected. A sum of exactly 0 is recomputed on every call.
            if (hashCache == 0) {
                for (XmtOcc occ : occs) {
                    hashCache += occ.hashCode();
                }
            }

            return hashCache;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof XmtOccCollection) {
                XmtOccCollection objCast = (XmtOccCollection) obj;
                if (occs.size() == objCast.occs.size()) {
                    for (XmtOcc occ : objCast.occs) {
                        if (!occs.contains(occ)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
