/*
 * Holds the mappings placed on one worksheet and ties them to the POI sheet they live on. Mappings
 * enter through appendChild, which detaches each one from any old parent, stores it in a list that
 * keeps a name index current, and registers it with the workbook mapping. The sheet is resolved
 * lazily from the workbook by this mapping's name and checked against the items' named ranges.
 * Once resolved, the sheet's live name overrides the stored one.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.db.storage.template.XmtTemplate;
import net.obsavex.xbrl.db.storage.template.utils.RangeUtils;

import org.apache.poi.ss.usermodel.Sheet;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 工作表映射
 */
public class SheetMapping implements IMapInfo {
    /**
     * Sheet名称
     */
    private String name;

    /**
     * 名称
     */
    @Override
    public String getName()
    {
        // Calling this may trigger sheet resolution, but getActiveSheet compares against the name
        // field directly, so there is no recursion. If the stored name is "Sheet1" but the
        // resolved POI sheet is now "Cash", the name becomes "Cash".
        if (this.getActiveSheet() != null && !this.getActiveSheet().getSheetName().equals(name))
        {
            name = this.getActiveSheet().getSheetName();
        }

        return name;
    }


    @Override
    public void setName(String value)
    {
        name = value;
    }

    /**
     * 构造函数
     */
    public SheetMapping() {
    }

    /**
     * Use this constructor, or setParentMapping, before adding children, because appendChild and
     * loadAttributes call into the workbook mapping.
     */
    public SheetMapping(WorkbookMapping workbook)
    {
        workbookMapping = workbook;
    }

    @Override
    public void appendChild(IMapInfo m) {
        // Removing the mapping from its previous parent first keeps it in only one parent's list.
        if (m.getParent() != null) {
            m.getParent().removeChild(m);
        }
        m.setParent(this);
        this.mapItems.add(m);

        this.getParentMapping().registerMapping(m);
    }

    @Override
    public void addTraceFunction(String cell) {
        for (IMapInfo i : this.getChildren()) {
            i.addTraceFunction(cell);
        }
    }

    /**
     * 所有映射项
     */
    private List<IMapInfo> mapItems = new MapList();

    /**
     * Keyed by each item's name at the time it was added. A later item with the same name replaces
     * the earlier entry, and renaming an item afterwards does not move its key.
     */
    private Map<String, IMapInfo> mapInfosByName = new HashMap<String, IMapInfo>();

    /**
     * 批量添加映射到工作表
     */
    @Override
    public void addRange(Iterable<IMapInfo> ms) {
        for (IMapInfo m : ms) {
            this.appendChild(m);
        }
    }

    @Override
    public void clearRanges() {

    }

    /**
     * ArrayList that mirrors each add, remove, set and clear into mapInfosByName; items that are
     * null or unnamed are still stored in the list but never indexed.
     */
    private class MapList extends ArrayList<IMapInfo>
    {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(IMapInfo o)
        {
            if (o != null && o.getName() != null)
            {
                mapInfosByName.put(o.getName(), o);
            }

            return super.add(o);
        }

        @Override
        public void add(int index, IMapInfo element)
        {
            if (element != null && element.getName() != null)
            {
                mapInfosByName.put(element.getName(), element);
            }

            super.add(index, element);
        }

        @Override
        public boolean addAll(int index, Collection<? extends IMapInfo> c)
        {
            for (IMapInfo m : c)
            {
                if (m != null && m.getName() != null)
                {
                    mapInfosByName.put(m.getName(), m);
                }
            }

            return super.addAll(index, c);
        }

        @Override
        public boolean addAll(Collection<? extends IMapInfo> c)
        {
            for (IMapInfo m : c)
            {
                if (m != null && m.getName() != null)
                {
                    mapInfosByName.put(m.getName(), m);
                }
            }

            return super.addAll(c);
        }

        @Override
        public void clear()
        {
            mapInfosByName.clear();

            super.clear();
        }

        @Override
        public IMapInfo remove(int index)
        {
            IMapInfo result = super.remove(index);

            if (result != null && result.getName() != null)
            {
                mapInfosByName.remove(result.getName());
            }

            return result;
        }

        @Override
        public boolean remove(Object o)
        {
            if (o != null && o instanceof IMapInfo)
            {
                IMapInfo m = (IMapInfo)o;
                if (m != null && m.getName() != null)
                {
                    mapInfosByName.remove(m.getName());
                }
            }

            return super.remove(o);
        }

        @Override
        public IMapInfo set(int index, IMapInfo element)
        {
            IMapInfo old = super.set(index, element);

            // The old item's key is kept if the index now points elsewhere or if the item still
            // sits at another position. For example, in [a, a], set(0, b) keeps a's key because a
            // remains at position 1.
            if (old != null && old.getName() != null && mapInfosByName.get(old.getName()) == old && !super.contains(old))
            {
                mapInfosByName.remove(old.getName());
            }

            if (element != null && element.getName() != null)
            {
                // The new element then takes its name's key, replacing any entry already there.
                mapInfosByName.put(element.getName(), element);
            }

            return old;
        }
    }

    public List<IMapInfo> getMapItems() {
        if (mapItems == null) {
            mapItems = new MapList();
        }

        return mapItems;
    }

    public IMapInfo getMapInfo(String name)
    {
        IMapInfo mapInfo = null;

        // Returns null for a null or unknown name; with duplicate names the most recently indexed
        // item wins.
        if (name != null)
        {
            mapInfo = mapInfosByName.get(name);
        }

        return mapInfo;
    }

    public void setMapItems(List<IMapInfo> value) {
        mapItems = value;
    }

    @Override
    public List<IMapInfo> getChildren() {
        // Shares the same list as getMapItems, but when the list is null it creates a plain
        // ArrayList, and the name index does not see changes to that list.
        if (mapItems == null) {
            mapItems = new ArrayList<IMapInfo>();
        }

        return mapItems;
    }

    public void setChildren(List<IMapInfo> value) {
        mapItems = value;
    }

    /**
     * 工作簿映射
     */
    private WorkbookMapping workbookMapping;

    public WorkbookMapping getParentMapping() {
        return workbookMapping;
    }

    void setParentMapping(WorkbookMapping workbook) {
        this.workbookMapping = workbook;
    }

    @Override
    public WorkbookMapping getDocumentMapping() {
        return workbookMapping;
    }

    @Override
    public IMapInfo getParent() {
        // A sheet is the root of its mapping tree: it reports no parent and ignores setParent.
        return null;
    }

    @Override
    public void setParent(IMapInfo value) {
    }

    @Override
    public boolean removeChild(IMapInfo child) {
        // Goes through the list's remove, so a MapList also drops the name key; the child's own
        // parent reference is left as it was.
        return mapItems.remove(child);
    }

    /**
     * 在Sheet中生成内容
     */
    @Override
    public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
        // The name comes from getName, so the written name is the live sheet name once the sheet
        // is resolved. Items follow in list order, each nested inside the sheet element.
        writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "sheet");
        writer.writeAttribute("name", this.getName());

        if (this.getMapItems() != null) {
            for (IMapInfo item : this.getMapItems()) {
                item.writeContent(writer);
            }
        }
        writer.writeEndElement();
    }

    /**
     * 获取映射类型
     */
    @Override
    public MapType getMapType() {
        return MapType.None;
    }

    /**
     * 表格对象映射
     */
    private Sheet activeSheet;

    /**
     * 表格对象映射
     */
    public Sheet getActiveSheet() {
        // Resolution runs only while no sheet is cached and a workbook is available. A failed
        // attempt leaves the field null, so the next call tries again, and setActiveSheet
        // overrides the result.
        if (this.activeSheet == null &&
                this.workbookMapping != null && this.workbookMapping.getActiveWorkbook() != null) {
            try {
                Sheet defaultSheet = null;
                // The first sheet whose name equals the stored name becomes the candidate.
                for (int i = 0; i < this.workbookMapping.getActiveWorkbook().getNumberOfSheets(); i++) {
                    Sheet sheetTmp = this.workbookMapping.getActiveWorkbook().getSheetAt(i);
                    if (sheetTmp.getSheetName().equals(this.name)) {
                        defaultSheet = sheetTmp;
                        break;
                    }
                }


                if (defaultSheet != null) {
                    // A candidate with no mappings is accepted as is. Otherwise the first item
                    // whose range lookup does not throw decides, and the candidate is kept only if
                    // that lookup found a range. For example, with items [A, B], if A's lookup
                    // throws and B's finds a range, the candidate is accepted.
                    boolean bActiveSheet = (this.getMapItems().size() > 0) ? false : true;
                    for (IMapInfo mp : this.getMapItems()) {
                        try {
                            if (RangeUtils.getRange(defaultSheet.getWorkbook(), mp.getName()) != null) {
                                bActiveSheet = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        // 只检查第一个能解析区域的映射
                        break;
                    }

                    if (bActiveSheet) {
                        this.activeSheet = defaultSheet;
                    }
                }

                if (this.activeSheet == null) {
                    // Fallback for when no sheet matched the name or the candidate was rejected:
                    // take the sheet of the first item whose range resolves. A null range fails on
                    // getWorkSheet and is caught, so the next item is tried.
                    for (IMapInfo mp : this.getMapItems()) {
                        try {
                            this.activeSheet = RangeUtils.getRange(this.workbookMapping
                                    .getActiveWorkbook(), mp.getName()).getWorkSheet();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return this.activeSheet;
    }

    /**
     * 表格对象映射
     */
    public void setActiveSheet(Sheet value) {
        this.activeSheet = value;
    }

    /**
     * 工作表包含
     */
    @Override
    public boolean rangeContain(IMapInfo otherMap) {
        // A sheet claims to contain every mapping, regardless of its range.
        return true;
    }

    void loadAttributes(XdmElement xmappingnode) throws DataModelException {
        Node[] nodes = null;
        try {
            // Attribute errors are printed and swallowed; the child elements are still loaded.
            nodes = xmappingnode.getAttributes();
            for (Node node : nodes) {
                if (node.getLocalName().equals("name")) {
                    this.setName(node.getStringValue());
                }
            }
        } catch (DataModelException error) {
            error.printStackTrace();
        }

        XdmNode xdmnode = xmappingnode.getFirstChild();
        while (xdmnode != null) {
            // Needs the workbook mapping to be set. Elements it cannot turn into mappings come
            // back null and are skipped; the rest go through appendChild in document order.
            IMapInfo cm = this.getParentMapping().createMapInfo(xdmnode);
            if (cm != null) {
                this.appendChild(cm);
            }
            xdmnode = xdmnode.getNextSibling();
        }
    }


    @Override
    public void removeTraceFunction() {
        for (IMapInfo i : this.getChildren()) {
            i.removeTraceFunction();
        }
    }


    /**
     * 获取模板
     */
    @Override
    public XmtTemplate getTemplate() {
        return (this.workbookMapping != null) ? this.workbookMapping.getTemplate() : null;
    }


    /**
     * 获取维度映射
     */
    public Iterable<IMapInfo> getDimensionMaps() {
        // Only Loop and Tuple items at the top level are searched, so a Dimension placed directly
        // on the sheet is not returned. Inside them, dimensions are collected depth-first in child
        // order; for example, a Loop with children [D1, Tuple[D2], Item] gives [D1, D2].
        Iterable<IMapInfo> result = new ArrayList<IMapInfo>();


        for (IMapInfo mp : this.getMapItems()) {
            if ((mp.getMapType() == MapType.Loop || mp.getMapType() == MapType.Tuple)) {
                for (IMapInfo i : mp.getChildren()) {
                    if (i.getMapType() == MapType.Dimension) {
                        ((ArrayList<IMapInfo>) result).add(i);
                    }
                    else if (i.getMapType() == MapType.Loop || i.getMapType() == MapType.Tuple)
                    {
                        for (IMapInfo subi : collectDimensionMaps(i))
                        {
                            ((ArrayList<IMapInfo>) result).add(subi);
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * 递归获取指定映射下的维度映射
     */
    private Iterable<IMapInfo> collectDimensionMaps(IMapInfo mapParent) {
        // Applies the same rule one level down: Dimension children are taken, and Loop or Tuple
        // children are searched recursively. Other types are skipped together with their subtrees.
        Iterable<IMapInfo> result = new ArrayList<IMapInfo>();
        for (IMapInfo i : mapParent.getChildren()) {
            if (i.getMapType() == MapType.Dimension) {
                ((ArrayList<IMapInfo>) result).add(i);
            }
            else if (i.getMapType() == MapType.Loop || i.getMapType() == MapType.Tuple)
            {
                for (IMapInfo subi : collectDimensionMaps(i))
                {
                    ((ArrayList<IMapInfo>) result).add(subi);
                }
            }
        }
        return result;
    }


    @Override
    public boolean hasFallbackValue() {
        // Returns true as soon as any item has a fallback value; a null or empty list gives false.
        if (mapItems != null) {
            int size = mapItems.size();
            for (int i = 0; i < size; i++) {
                if (mapItems.get(i).hasFallbackValue())
                    return true;
            }
            return false;
        } else
            return false;
    }
}
