/*
 * Holds the select lists of a template's options section as a list in insertion order, plus a map
 * by id for quick lookup. loadFrom builds an XmtSelect for each child element named "select", in
 * any namespace, and adds it. writeTo writes the selects in list order inside t:options.
 * getCascadeSelects picks out the selects whose options refer to a parent value.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtOptions extends XmtNode {
    private List<XmtSelect> selects;
    /**
     * This map is created only when addSelect creates the list. If getSelects created the list
     * first, the map stays null and getSelectById falls back to a linear scan.
     */
    private Map<String, XmtSelect> selectsById;

    public XmtOptions(XmtNode parent) {
        super(parent);
    }

    public List<XmtSelect> getSelects() {
        if (selects == null) {
            selects = new ArrayList<>();
        }
        return selects;
    }

    /**
     * A null id is treated as "". A map hit is returned first; otherwise the list is scanned,
     * comparing each select's getId with equals.
     */
    public XmtSelect getSelectById(String id) {
        if (id == null) {
            id = "";
        }

        if (selectsById != null) {
            XmtSelect item = selectsById.get(id);
            if (item != null) {
                return item;
            }
        }

        if (selects != null) {
            for (XmtSelect sel : selects) {
                if (sel.getId().equals(id)) {
                    return sel;
                }
            }
        }
        return null;
    }

    public void addSelect(XmtSelect select) {
        if (selects == null) {
            selects = new ArrayList<>();
            selectsById = new HashMap<>();
        }
        // The list holds no duplicates by equals. The map keeps only the last select added under a
        // given id, while distinct selects that share an id all stay in the list.
        if (!selects.contains(select)) {
            selects.add(select);
        }
        if (selectsById != null) {
            selectsById.put(select.getId(), select);
        }
    }

    public boolean removeSelect(XmtSelect select) {
        if (selects != null) {
            boolean result = selects.remove(select);
            if (selectsById != null) {
                selectsById.remove(select.getId());
            }
            return result;
        }
        return false;
    }

    void writeTo(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "options", "http://mapping.excel.org/2012/template");
        if (selects != null && !selects.isEmpty()) {
            for (int i = 0; i < selects.size(); i++) {
                selects.get(i).writeTo(writer);
            }
        }
        writer.writeEndElement();
    }

    void loadFrom(XdmElement e) {
        XdmNode sub = e.getFirstChild();
        while (sub != null) {
            // node nature 2: element
            if (sub.getNodeNature() == Node.ELEMENT) {
                XdmElement subNode = (XdmElement) sub;
                if (subNode.getLocalName().equals("select")) {
                    XmtSelect item = new XmtSelect(this);
                    item.readFrom(subNode);
                    addSelect(item);
                }
            }
            sub = sub.getNextSibling();
        }
    }

    /**
     * A select qualifies when at least one of its options has a non-empty parent value, and
     * selects with null options are skipped. The result is a new list in the original order.
     */
    public List<XmtSelect> getCascadeSelects() {
        List<XmtSelect> result = new ArrayList<>();
        boolean useParent = false;
        if (selects != null) {
            for (XmtSelect item : selects) {
                useParent = false;
                if (item.getOptions() == null) {
                    continue;
                }

                for (XmtOption option : item.getOptions()) {
                    if (!StringUtils.isEmpty(option.getParentValue())) {
                        useParent = true;
                        break;
                    }
                }
                if (useParent) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
