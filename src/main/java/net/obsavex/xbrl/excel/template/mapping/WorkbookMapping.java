/*
 * Holds a whole mapping configuration: namespace declarations, per-sheet mappings and a name-keyed
 * table of every mapping entry, together with the workbook, taxonomy and template it is used with.
 * load reads a parsed document whose root element is "mapping", adding namespace declarations and
 * building a SheetMapping for each sheet element. createMapInfo turns individual elements into
 * typed mapping objects and registers them by name in the shared table. save and writeMapping
 * write the same structure back as indented UTF-8 XML. Lookups such as getMapping, getItem,
 * isPeriodUsed and getNoAllowRepeatTuple all read that shared table.
 */
package net.obsavex.xbrl.excel.template.mapping;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.excel.template.XmtTemplate;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.XmlBoolean;
import system.xml.stream.IndentingXMLStreamWriter;

// 映射配置文件。包括命名空间定义、工作表列表。
public class WorkbookMapping
{
    // 设置或获取当前活动的(当前打开的)工作簿对象。
    private Workbook activeWorkbook;

    public Workbook getActiveWorkbook()
    {
        return activeWorkbook;
    }

    public void setActiveWorkbook(Workbook value)
    {
        activeWorkbook = value;
    }

    // 设置或获取加载的分类标准入口文档。
    private TaxonomySet taxonomySet;

    public TaxonomySet getTaxonomySet()
    {
        return this.taxonomySet;
    }

    public void setTaxonomySet(TaxonomySet value)
    {
        this.taxonomySet = value;
    }

    // 得到XName, 注意qname是带前缀的名称.
    public XQName tryNamespaceURI(String qname)
    {
        String prefix = null;
        String localName = null;
        // Splits at the first colon: "xbrli:context" gives prefix "xbrli" and local name
        // "context". Without a colon the prefix stays null, so no declaration whose prefix is set
        // can match. The method returns null then, and also when no declaration has the prefix.
        int sp = qname.indexOf(':');
        if (sp > -1) {
            prefix = qname.substring(0, sp);
            localName = qname.substring(sp + 1);
        } else {
            localName = qname;
        }

        for (NamespaceDeclare d : this.getNamespaceDeclares()) {
            if (d.Prefix.equals(prefix)) {
                return new XQName(d.NamespaceURI, localName, prefix);
            }
        }
        return null;
    }

    // 命名空间定义集合。
    public List<NamespaceDeclare> getNamespaceDeclares()
    {
        // Created on first access, so callers can iterate or add without a null check;
        // getSheetMappings follows the same rule.
        if (this.namespaceDeclares == null) {
            this.namespaceDeclares = new ArrayList<NamespaceDeclare>();
        }
        return this.namespaceDeclares;
    }

    public void setNamespaceDeclares(List<NamespaceDeclare> value)
    {
        this.namespaceDeclares = value;
    }

    private List<NamespaceDeclare> namespaceDeclares;

    /**
     * Skips a declaration the list already contains, as judged by NamespaceDeclare's equals.
     */
    public void addNamespaceDeclare(NamespaceDeclare decl)
    {
        if (this.namespaceDeclares == null) {
            this.namespaceDeclares = new ArrayList<NamespaceDeclare>();
        }
        if (!this.namespaceDeclares.contains(decl)) {
            this.namespaceDeclares.add(decl);
        }
    }

    /**
     * Keyed by namespace URI: if a declaration for the URI exists, only its prefix is replaced, so
     * the last prefix given wins. Example: adding (a, U) and then (b, U) leaves one entry for U
     * with prefix b.
     */
    public void addNamespaceDeclare(String prefix, String namespaceURI)
    {
        if (this.namespaceDeclares == null) {
            this.namespaceDeclares = new ArrayList<NamespaceDeclare>();
        }
        NamespaceDeclare decl = null;
        for (NamespaceDeclare d : this.getNamespaceDeclares()) {
            if (d.NamespaceURI.equals(namespaceURI)) {
                decl = d;
                break;
            }
        }

        if (decl == null) {
            decl = new NamespaceDeclare();
            decl.Prefix = prefix;
            decl.NamespaceURI = namespaceURI;
            addNamespaceDeclare(decl);
        } else {
            decl.Prefix = prefix;
        }
    }

    public void removeNamespaceDeclare(NamespaceDeclare decl)
    {
        if (this.namespaceDeclares != null) {
            this.namespaceDeclares.remove(decl);
        }
    }

    // 工作表映射配置集合
    public List<SheetMapping> getSheetMappings()
    {
        if (this.sheetMappings == null) {
            this.sheetMappings = new ArrayList<SheetMapping>();
        }
        return this.sheetMappings;
    }

    /**
     * Each non-null entry gets this object as its parent; null entries stay in the list untouched.
     */
    public void setSheetMappings(List<SheetMapping> value)
    {
        this.sheetMappings = value;
        if (this.sheetMappings != null) {
            for (SheetMapping map : this.sheetMappings) {
                if (map != null) {
                    map.setParentMapping(this);
                }
            }
        }
    }

    private List<SheetMapping> sheetMappings;

    public void removeSheetMapping(SheetMapping sheet)
    {
        if (this.sheetMappings != null) {
            this.sheetMappings.remove(sheet);
        }
    }

    /**
     * The parent is set before the duplicate check, so a sheet already in the list is still
     * re-parented; it is not added a second time, only printed.
     */
    public void addSheetMapping(SheetMapping sheet)
    {
        sheet.setParentMapping(this);
        if (this.sheetMappings == null) {
            this.sheetMappings = new ArrayList<SheetMapping>();
        }
        if (!this.sheetMappings.contains(sheet)) {
            this.sheetMappings.add(sheet);
        } else {
            System.out.println(sheet);
        }
    }

    // 尝试获取工作表映射，如果工作表对应的映射尚未建立，则新建一个映射对象返回.
    public SheetMapping trySheetMapping(Sheet sheet)
    {
        // Matches by object identity with the POI Sheet, not by name. When nothing matches, a new
        // mapping named after the sheet is created, bound to it and added, so a second call with
        // the same sheet returns that mapping.
        if (this.getSheetMappings() != null) {
            for (SheetMapping m : this.getSheetMappings()) {
                if (m.getActiveSheet() == sheet) {
                    return m;
                }
            }
        }

        SheetMapping map = new SheetMapping(this);
        map.setName(sheet.getSheetName());
        map.setActiveSheet(sheet);
        this.addSheetMapping(map);
        return map;
    }
    
    //得到工作簿映射配置对象
    public SheetMapping getSheetMapping(String sheetName)
    {
        // First pass: exact name, or the mapping name cut to 31 characters, the longest sheet name
        // Excel allows, so a longer configured name still finds a sheet whose stored name was
        // truncated.
        if(this.getSheetMappings() != null)
        {
        	 for (SheetMapping m : this.getSheetMappings())
             {
                 String name = m.getName();
                 if(name.length()>31)
                 {
                	 name = name.substring(0, 31);
                 }
                 if (StringUtils.equals(sheetName, m.getName())
                		 ||StringUtils.equals(sheetName,name) )
                 {
                     return m;
                 }
             }
        }
        if (this.getSheetMappings() != null) 
        {
			for (SheetMapping sheet : this.getSheetMappings()) 
			{
				String str = sheet.getName();
				// Second pass matches on the mapping name up to and including its first space: a
				// mapping named "Balance Sheet" gives "Balance ", which is found in "Balance
				// detail". A name without a space gives indexOf -1, so the prefix is empty and the
				// isEmpty test skips it.
				str = str.substring(0, str.indexOf(" ")+1);
				if (sheetName.contains(str)&&!StringUtils.isEmpty(str))
				{
					return sheet;
				}
			}
		}
        if (this.getSheetMappings() != null) 
        {
			for (SheetMapping sheet : this.getSheetMappings()) 
			{
				if(sheetName.equals(sheet.getName()))
				{
					return sheet;
				}
			}
		}
        // Null when no pass finds a match.
        return null;
    }

    // 返回已经存在的工作表映射，如果找不到精确的工作表对应的映射，则返回null.
    SheetMapping findSheetMapping(Sheet sheet)
    {
        // Same identity match as trySheetMapping, but never creates a mapping.
        if (this.getSheetMappings() != null) {
            for (SheetMapping m : this.getSheetMappings()) {
                if (m.getActiveSheet() == sheet) {
                    return m;
                }
            }
        }
        return null;
    }

    // 映射文件中配置的所有标签项
    private Map<String, IMapInfo> mappings = new HashMap<String, IMapInfo>();

    public Map<String, IMapInfo> getAllMapping()
    {
        return mappings;
    }

    public IMapInfo tryGetMapping(String tag)
    {
        return mappings.get(tag);
    }

    /**
     * Keyed by getName, so an entry whose name is already present replaces the earlier one.
     */
    void addMapping(IMapInfo item)
    {
        mappings.put(item.getName(), item);
    }

    //读映射信息
    //读入整个文件
    void loadNode(XdmNode node) throws DataModelException
    {
        // Anything other than a document node is ignored.
        if (node instanceof XdmDocument) {
            load((XdmDocument)node);
        }
    }

    public void load(XdmDocument part) throws DataModelException
    {
        // Returns without change when the document is null, has no root, or its root's local name
        // is not "mapping".
        if(part == null ||part.getDocumentElement()==null ||!part.getDocumentElement().getLocalName().equals("mapping"))
		{
        	return;
		}
        XdmElement document = part.getDocumentElement();
        // Only the normalized flag is taken from the root's attributes; when that attribute is
        // absent the flag keeps its current value.
        for(Node attr : document.getAttributes()) {
            if((attr instanceof XdmAttribute)) {
                XdmAttribute attribute = (XdmAttribute)attr;
                // The attribute is read under this spelling, and writeMapping writes it the same
                // way.
                if("nomalized".equals( attribute.getLocalName() )) {
                    String str = attribute.getInnerText();
                    this.normalized = XmlBoolean.valueOf( str.trim() );
                }
            }
        }
        
        // 逐个读入xml节点成员.
        for (XdmNode n = document.getFirstChild() ; n != null; n = n.getNextSibling())
        {
            // 2: 元素节点
            if (n.getNodeNature() == Node.ELEMENT)
            {
                // Only namespaceDeclare and sheet children are handled; other element names are
                // skipped, and so are non-element nodes such as text and comments.
                String tag = n.getLocalName();
                if ("namespaceDeclare".equals(tag))
                {
                    NamespaceDeclare decl = new NamespaceDeclare();
                    decl.readElement((XdmElement)n);
                    // Each declaration is read from its element and added unless an equal one is
                    // already present.
                    this.addNamespaceDeclare(decl);
                }
                else if (tag.equals("sheet"))
                {
                    try
                    {
                        for (Node attr : n.getAttributes())
                        {
                            if (attr.getNodeName().getLocalPart().equals("name"))
                            {
                                attr.getStringValue();
                                break;
                            }
                        }
                    }
                    catch (DataModelException e)
                    {
                        e.printStackTrace();
                    }

                    SheetMapping map = null;
					if(map == null)
					{
						map = new SheetMapping(this);
					}
					// A fresh SheetMapping per sheet element reads its own content and is then
					// registered with this object as parent, in document order.
					map.readElement((XdmElement)n);
					this.addSheetMapping(map);
				}
            }
        }
    }

    /**
     * Maps an element's local name to a mapping type, reads the element into it and registers the
     * result by name; null, non-element nodes and unknown tags give null and register nothing.
     */
    MapInfo createMapInfo(XdmNode node) throws DataModelException
    {
        // 2: 元素节点
        if (node == null || node.getNodeNature() != Node.ELEMENT) {
            return null;
        }
        MapInfo mapInfo = null;
        String tag = node.getNodeName().getLocalPart();
        if (tag.equals("item"))
        {
            mapInfo = new MapItem(this);
            mapInfo.readContent((XdmElement)node);
            MapItem item = (MapItem)mapInfo;
            // An item element is first read as a MapItem only to learn its cell type: Scale
            // re-reads the same element as MapMultiple and Measure as MapMeasure, so the returned
            // object is not always a MapItem.
            if (item.getCellType() == ItemCellType.Scale)
            {
                mapInfo = new MapMultiple(this);
                mapInfo.readContent((XdmElement)node);
            }
            else if (item.getCellType() == ItemCellType.Measure)
            {
                mapInfo = new MapMeasure(this);
                mapInfo.readContent(node);
            }

        }
        else if (StringUtils.equals("multiple", tag))
        {
            mapInfo = new MapMultiple(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("measure", tag))
        {
            mapInfo = new MapMeasure(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("parameter", tag))
        {
            mapInfo = new MapParameter(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("tuple", tag))
        {
            mapInfo = new MapTuple(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("for-each", tag))
        {
            mapInfo = new ForEach(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("dimension", tag))
        {
            mapInfo = new MapDimension(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("periodDate", tag))
        {
            mapInfo = new PeriodDate(this);
            mapInfo.readContent(node);
        }
        else if (StringUtils.equals("axis-tuple", tag))
        {
            mapInfo = new MapAxisTuple(this);
            mapInfo.readContent(node);
        }
        if (mapInfo != null)
        {
            // Only the final object is registered, so the first MapItem built for a Scale or
            // Measure cell never reaches the table.
            addMapping(mapInfo);
        }
        return mapInfo;
    }

    /**
     * Writes the root m:mapping element with its namespace declared explicitly, then the namespace
     * declarations and the sheets in list order, which is the shape load reads back.
     */
    private void writeMapping(XMLStreamWriter xw) throws XMLStreamException
    {
        String nsDefault = "http://mapping.excel.org/2012/mapping";
        xw.writeStartElement("m", "mapping", nsDefault);
        xw.writeAttribute("xmlns", "http://www.w3.org/2000/xmlns/", "m", nsDefault);
        // The attribute is written only when the flag is true; a new object starts with it false,
        // and load leaves it unchanged when the attribute is missing.
        if (this.normalized)
        {
            xw.writeAttribute("nomalized", "true");
        }
        if (this.getNamespaceDeclares() != null)
        {
            for (NamespaceDeclare decl : this.getNamespaceDeclares())
            {
                decl.WriteContent(xw);
            }
        }
        if (this.getSheetMappings() != null)
        {
            for (SheetMapping item : this.getSheetMappings())
            {
                item.writeContent(xw);
            }
        }
        xw.writeEndElement();
    }

    private XmtTemplate template;

    public XmtTemplate getTemplate()
    {
        return this.template;
    }

    public void setTemplate(XmtTemplate value)
    {
        this.template = value;
    }

    // 包装为带缩进的写入器
    protected XMLStreamWriter doIndentWrapper(XMLStreamWriter writer)
    {
        try
        {
            // An already indenting writer is returned as is, so indentation is never applied
            // twice; if wrapping throws, the plain writer is returned and output is written
            // without indentation.
            if (writer instanceof IndentingXMLStreamWriter)
            {
                return writer;
            }

            IndentingXMLStreamWriter indentWriter = new IndentingXMLStreamWriter(writer);
            // Each nesting level is indented by one tab, and lines end with a bare line feed.
            indentWriter.setIndent("\t");
            indentWriter.setNewLine("\n");
            return indentWriter;
        }
        catch (java.lang.Throwable e)
        {
            e.printStackTrace();
        }
        return writer;
    }

    public boolean save(String saveToPath) throws IOException
    {
        try
        {
            // 路径可能为 file: 形式的URL
            if (StringUtils.startsWith(saveToPath, "file:"))
            {
                // A file: URL is turned into a local path by HttpUtility.toLocalPath before the
                // file is opened.
                saveToPath = HttpUtility.toLocalPath(saveToPath);
            }
            WstxOutputFactory wx = new WstxOutputFactory();
            FileOutputStream output = new FileOutputStream(saveToPath);
            // The character stream is UTF-8 to match the encoding named in the XML declaration
            // that save(XMLStreamWriter) writes.
            XMLStreamWriter writer = doIndentWrapper(wx.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(output,"UTF-8"))));
            try
            {
                this.save(writer);
                writer.flush();
            }
            finally
            {
                // The XML writer is closed before the file stream it wraps, also when writing
                // throws.
                writer.close();
                output.close();
            }
        }
        catch (XMLStreamException ex)
        {
            ex.printStackTrace();
            // Stream errors reach callers as an IOException carrying the message; there is no path
            // that returns false, so a normal return always gives true.
            throw new IOException(ex.getMessage());
        }
        return true;
    }

    /** 保存配置到指定的XML写入器
     * @param writer
     * @throws XMLStreamException 
     */
    public void save(XMLStreamWriter writer) throws XMLStreamException
    {
        // The caller keeps ownership of the writer: it is flushed here but not closed.
        writer.writeStartDocument("UTF-8", "1.0");
        this.writeMapping(writer);
        writer.writeEndDocument();
        writer.flush();
    }

    // 配置文件中的某一项映射对象。
    public IMapInfo getMapping(String name)
    {
        // Unlike tryGetMapping, a null name returns null without consulting the table.
        IMapInfo mp = null;
        if (name != null)
        {
            mp = this.mappings.get(name);
        }
        return mp;
    }

    private boolean normalized;
    boolean isNormalized()
    {
        return this.normalized;
    }

    void setNormalized(boolean value)
    {
        this.normalized = value;
    }

    private boolean modified;
    /** 
     配置文件是否被用户或系统修改过。
    */
    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean value)
    {
        modified = value;
    }

    //只要有一个工作表为常规模板即返回true
    public boolean isRegularTemplate()
    {
        // With no sheet mappings the result is false.
        if (this.getSheetMappings() != null)
        {
            for (SheetMapping sheet : getSheetMappings())
            {
                if (sheet.isRegularTemplate(true))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public MapItemType getItem(String itemTag)
    {
        // Null when the tag is unknown or maps to an entry that is not a MapItemType.
        IMapInfo map = this.getMapping(itemTag);
        if (map instanceof MapItemType)
        {
            return (MapItemType)map;
        }
        return null;
    }
    
    private Map<String, String> conceptRedefinedLabel;
    public Map<String, String> getConceptRedefinedLabel()
    {
        return conceptRedefinedLabel;
    }
    
    public void setConceptRedefinedLabel(Map<String, String> value)
    {
        conceptRedefinedLabel = value;
    }
    
    public boolean isPeriodUsed(String periodItemTag)
    {
        // Scans every registered entry whose map type is Item and that is a MapItemType, comparing
        // its period reference with the tag; with StringUtils.equals, a null tag matches items
        // whose period reference is also null.
        for (IMapInfo info : this.mappings.values())
        {
            if (info.getMapType() == MapType.Item && info instanceof MapItemType)
            {
                if (StringUtils.equals(((MapItemType)info).getPeriodRef(), periodItemTag))
                {
                    return true;
                }
            }
        }
        return false;
    }
    private List<IMapInfo> noAllowRepeatTuples;
    //获取不容许重复的元组
    public List<IMapInfo> getNoAllowRepeatTuple()
    {
    	// Computed once from the table and cached; mappings registered after the first call do not
    	// appear in the list.
    	if(this.noAllowRepeatTuples == null)
    	{
    		List<IMapInfo> tuples = new ArrayList<IMapInfo>();
    		for(IMapInfo mapInfo: getAllMapping().values())
    		{
    			if(mapInfo.hasKeyAction(KeyActionType.NoAllowRepeat))
    			{
    				tuples.add(mapInfo);
    			}
    		}
    		this.noAllowRepeatTuples = tuples;
    	}
    	return this.noAllowRepeatTuples;
    }
}
