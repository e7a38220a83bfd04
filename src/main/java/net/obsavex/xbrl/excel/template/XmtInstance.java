/*
 * Models the instance part of a template: a list of DTS entries plus optional schemes, entities
 * and contexts children, read from and written to elements in the mapping template namespace.
 * loadFrom walks the child elements of a parsed element and builds one child object for each local
 * name it recognises. writeTo emits DTS entries, then schemes, entities and contexts, in that
 * fixed order. Most getters create their list or child object lazily, so callers get a non-null
 * value even before anything is loaded. writeTo calls getEntities, so entities.write runs even
 * when no entities element was loaded.
 */
package net.obsavex.xbrl.excel.template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XmtInstance extends XmtNode {
    private List<XmtDts> allDts;
    private XmtSchemes schemes;
    private XmtEntities entities;
    private XmtContexts contexts;

    public XmtInstance(XmtNode parent) {
        super(parent);
    }

    public List<XmtDts> getAllDts() {
        if (allDts == null) {
            allDts = new ArrayList<>();
        }
        return allDts;
    }

    public void setAllDts(List<XmtDts> allDts) {
        this.allDts = allDts;
    }

    public XmtEntities getEntities() {
        if (entities == null) {
            entities = new XmtEntities(this);
        }
        return entities;
    }

    public void setEntities(XmtEntities entities) {
        this.entities = entities;
    }

    public XmtContexts getContexts() {
        if (contexts == null) {
            contexts = new XmtContexts(this);
        }
        return contexts;
    }

    public void setContexts(XmtContexts contexts) {
        this.contexts = contexts;
    }

    void addDts(XmtDts dts) {
        if (allDts == null) {
            allDts = new ArrayList<>();
        }
        allDts.add(dts);
    }

    /**
     * Returns true in both cases: when the file is already listed under an existing DTS, and when
     * a new DTS holding just this file is appended. Matching uses exact equals on localFile, so a
     * null localFile never matches and always adds a new DTS.
     */
    boolean addLocalFile(String localFile) {
        if (allDts == null) {
            allDts = new ArrayList<>();
        }

        for (XmtDts dts : getAllDts()) {
            for (XmtFile item : dts.getFiles()) {
                if (localFile != null
                        && localFile.equals(item.localFile)) {
                    return true;
                }
            }
        }

        // With no match, the file is wrapped in a fresh DTS whose parent is this instance.
        XmtDts dts = new XmtDts(this);
        XmtFile item = new XmtFile(dts);
        item.localFile = localFile;
        dts.addFile(item);
        addDts(dts);
        return true;
    }

    void loadFrom(XdmElement element) {
        XdmNode sub = element.getFirstChild();
        while (sub != null) {
            // node nature 2: element
            if (sub.getNodeNature() == Node.ELEMENT
                    && sub.getNamespaceURI().equals(
                    "http://mapping.excel.org/2012/template")) {
                XdmElement e = (XdmElement) sub;
                // Each "dts" element adds another entry. An entities, contexts or schemes element
                // replaces any earlier object, so the last such element wins.
                if ("dts".equals(sub.getLocalName())) {
                    XmtDts dts = new XmtDts(this);
                    dts.read(e);
                    addDts(dts);
                } else if ("entities".equals(sub.getLocalName())) {
                    entities = new XmtEntities(this);
                    entities.read(e);
                } else if ("contexts".equals(sub.getLocalName())) {
                    contexts = new XmtContexts(this);
                    contexts.read(e);
                } else if ("schemes".equals(sub.getLocalName())) {
                    schemes = new XmtSchemes(this);
                    schemes.readFrom(e);
                }
            }
            sub = sub.getNextSibling();
        }
    }

    /**
     * Only a non-null DTS list, schemes and contexts are written, all nested inside one t:instance
     * element.
     */
    void writeTo(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("t", "instance", "http://mapping.excel.org/2012/template");
        if (allDts != null) {
            for (XmtDts dts : allDts) {
                dts.write(writer);
            }
        }
        if (schemes != null) {
            schemes.writeTo(writer);
        }
        if (getEntities() != null) {
            entities.write(writer);
        }
        if (contexts != null) {
            contexts.write(writer);
        }
        writer.writeEndElement();
    }

    /**
     * Returns the first DTS whose active flag is set, or null when none is active or the list is
     * empty; as a side effect it creates the empty list.
     */
    public XmtDts getActiveDts() {
        if (allDts == null) {
            allDts = new ArrayList<>();
        }
        for (XmtDts item : allDts) {
            if (item.active) {
                return item;
            }
        }
        return null;
    }

    public XmtSchemes getSchemes() {
        if (schemes == null) {
            schemes = new XmtSchemes(this);
        }
        return schemes;
    }

}
