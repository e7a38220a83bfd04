/*
 * Base node of a mapping tree. Each node keeps its WorkbookMapping, an optional parent link and a
 * children list that is created when first needed; the tree operations keep parent links and child
 * lists consistent. Recursive queries such as clearRanges, addTraceFunction and hasFallbackValue
 * pass the call to each child. writeContent, loadFromNode and removeTraceFunction are empty here,
 * and MapItemType overrides the first two. Attributes a loader does not recognise are kept by name
 * in a side map so they can be read back later.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.db.storage.template.XmtTemplate;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;

public class MapInfo implements IMapInfo {

    WorkbookMapping workbookMapping;
    /**
     * Created on the first appendChild, so it stays null for a leaf node and every reader must
     * check for null.
     */
    List<IMapInfo> children;
    public String name;
    public IMapInfo parent;

    public static final String DISABLE_XPATH_OPTIMIZE = "[disable_xpath_optimize]";
    public static final String ENABLE_XPATH_OPTIMIZE = "[enable_xpath_optimize]";


    /*
     *使用WorkbookMapping构造。
     */
    public MapInfo(WorkbookMapping workbook) {
        workbookMapping = workbook;
    }

    /*
     *工作簿映射。
     */
    @Override
    public WorkbookMapping getDocumentMapping() {
        return workbookMapping;
    }

    /*
     *XBRL模板。
     */
    @Override
    public XmtTemplate getTemplate() {
        // Returns null instead of failing when the node was built without a WorkbookMapping.
        return (workbookMapping != null) ? workbookMapping.getTemplate() : null;
    }

    public WorkbookMapping getWorkbookMapping() {
        return workbookMapping;
    }

    /*
     *输出内容。
     */
    @Override
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
    }

    /*
*映射类型。
*/
    @Override
    public MapType getMapType() {
        return MapType.None;
    }

    /*
                *子结点。
     */
    @Override
    public List<IMapInfo> getChildren() {
        return children;
    }

    @Override
    public void appendChild(IMapInfo child) {
        // Detaching from the previous parent first keeps a node in at most one children list;
        // appending a child that is already here moves it to the end of this list.
        if (child.getParent() != null)
            child.getParent().removeChild(child);
        if (children == null)
            children = new ArrayList<IMapInfo>();
        child.setParent(this);
        children.add(child);
    }

    @Override
    public void addRange(Iterable<IMapInfo> children) {
        for (IMapInfo info : children) {
            appendChild(info);
        }
    }

    @Override
    public boolean removeChild(IMapInfo c) {
        // The parent link is cleared before the list lookup, so it is cleared even when c is not a
        // child of this node.
        c.setParent(null);
        if (children != null)
            return children.remove(c);
        return false;
    }

    @Override
    public void clearRanges() {
        if (children != null) {
            // Passes the call down the whole subtree; a node without children does nothing.
            for (IMapInfo i : children)
                i.clearRanges();
        }
    }

    void loadFromNode(XdmNode xdm) throws DataModelException {

    }

    @Override
    public boolean rangeContain(IMapInfo otherMap) {
        // A node never counts as containing itself. Both ranges are looked up by name in the
        // active workbook, and any exception on that path is printed and reported as not
        // contained.
        if (this == otherMap) return false;
        try {
            Workbook book = workbookMapping.getActiveWorkbook();
            return RangeUtils.getRange(book, this.name).contains(RangeUtils.getRange(book, otherMap.getName()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void addTraceFunction(String position) {
        // Passes the same position to every child, so it reaches the whole subtree recursively.
        if (this.children != null) {
            for (IMapInfo i : this.children) {
                i.addTraceFunction(position);
            }
        }
    }

    @Override
    public void removeTraceFunction() {
    }

    SheetMapping getSheetMapping() {
        IMapInfo p = this.parent;
        // Searches from the parent upwards, not from this node, and returns the nearest
        // SheetMapping ancestor, or null when the chain ends without one.
        while (p != null) {
            SheetMapping x = (p instanceof SheetMapping ? (SheetMapping) p : null);
            if (x != null)
                return x;
            p = p.getParent();
        }
        return null;
    }


    /*
    *名称。
    */
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String value) {
        this.name = value;
    }


    @Override
    public IMapInfo getParent() {
        return this.parent;

    }

    @Override
    public void setParent(IMapInfo value) {
        this.parent = value;
    }


    @Override
    public boolean hasFallbackValue() {
        // True as soon as one child reports a fallback value; a node without children returns
        // false.
        if (children != null) {
            int len = children.size();
            for (int i = 0; i < len; i++) {
                IMapInfo node = children.get(i);
                if (node.hasFallbackValue())
                    return true;
            }
        }
        return false;
    }

    /**
     * Keyed by the name built in storeUnhandledAttribute; null until the first entry is stored.
     */
    protected HashMap<String, String> _unhandleredAttributes;

    void storeUnhandledAttribute(XdmAttribute attr) {
        if (_unhandleredAttributes == null)
            _unhandleredAttributes = new HashMap<String, String>();
        // An attribute with namespace "ns" and local name "a" is stored under "ns:a", and one
        // without a namespace under just "a".
        String name = (StringUtils.isEmpty(attr.getNamespaceURI()) ? attr.getLocalName() : attr.getNamespaceURI() + ":" + attr.getLocalName());
        _unhandleredAttributes.put(name, attr.getInnerText());
    }

    public void setUnhandlerAttribute(String name, String value) {
        // An empty name is ignored; an empty or null value removes the entry rather than storing
        // it.
        if (StringUtils.isEmpty(name))
            return;
        if (StringUtils.isEmpty(value)) {
            if (this._unhandleredAttributes != null) {
                this._unhandleredAttributes.remove(name);
            }
        } else {
            if (this._unhandleredAttributes == null)
                _unhandleredAttributes = new HashMap<String, String>();
            this._unhandleredAttributes.put(name, value);
        }
    }

    public String getUnhandlerAttribute(String name) {
        // Returns null when nothing has been stored or when name is null.
        if (this._unhandleredAttributes != null && name != null) {
            return _unhandleredAttributes.get(name);
        }
        return null;
    }
}
