/*
 * Groups template parameters under a category and a DTS reference, in a lazily created list that
 * holds no duplicates. writeTo and loadFrom have empty bodies, so nothing is read from or written
 * to XML here.
 */
package net.obsavex.xbrl.excel.template;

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

    public void add(XmtParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        // Duplicates are judged by equals. XmtParameter does not override it, so the same instance
        // is added only once.
        if (!parameters.contains(param)) {
            parameters.add(param);
        }
    }

    public boolean remove(XmtParameter param) {
        if (parameters != null) {
            return parameters.remove(param);
        }
        return false;
    }

    void writeTo(XMLStreamWriter writer) {
    }

    void loadFrom(XdmElement e) {
    }
}
