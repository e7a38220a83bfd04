/*
 * Holds one workbook's template mapping: the namespace prefixes, the per-sheet mappings and a
 * name-keyed registry of map entries. The state is filled by load() from an XML part whose root
 * element is "mapping", or built up at runtime through trySheetMapping(), which creates a mapping
 * on demand for a live POI sheet. Sheet mappings point back to this object through
 * setParentMapping. createMapInfo() turns child XML elements into typed map entries and registers
 * them, so tryGetMapping() can find them later by name. clear() empties these collections, but the
 * template and taxonomy set stay in place.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.db.storage.template.XmtTemplate;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WorkbookMapping
{
	public WorkbookMapping getDocumentMapping()
	{
		return this;
	}

	private XmtTemplate template;

	/**
	 * 获取模板。
	 * 
	 * @return XmtTemplate
	 */
	public XmtTemplate getTemplate()
	{
		return this.template;
	}

	/**
	 * 模板。
	 * 
	 * @param value
	 */
	public void setTemplate(XmtTemplate value)
	{
		template = value;
	}

	private Workbook activeWorkbook;

	public Workbook getActiveWorkbook()
	{
		return activeWorkbook;
	}

	public void setActiveWorkbook(Workbook value)
	{
		activeWorkbook = value;
	}

	private TaxonomySet taxonomySet;

	TaxonomySet getTaxonomySet()
	{
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet value)
	{
		this.taxonomySet = value;
	}

	/**
	 * 尝试根据字符串获取QName。
	 * 
	 * @param text
	 * @return
	 */
	public XQName tryNamespaceURI(String text)
	{
		String localName = null;
		String prefix = null;

		// Splits at the first colon only, so "abc:Total" gives prefix "abc" and local name
		// "Total". Text with no colon leaves the prefix null.
		int p = text.indexOf(':');
		if (p > -1)
		{
			prefix = text.substring(0, p);
			localName = text.substring(p + 1);
		}
		else
		{
			localName = text;
		}

		// Matching is by prefix alone, and the first declaration with an equal prefix supplies the
		// URI. Null means no declaration had that prefix.
		for (NamespaceDeclare item : this.getNamespaceDeclares())
		{
			if (item.Prefix.equals(prefix))
			{
				String uri = item.NamespaceURI;
				return new XQName(uri, localName, prefix);
			}
		}

		return null;
	}

	private List<NamespaceDeclare> namespaceDeclares;

	public List<NamespaceDeclare> getNamespaceDeclares()
	{
		if (namespaceDeclares == null)
		{
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		}
		return namespaceDeclares;
	}

	public void setNamespaceDeclares(List<NamespaceDeclare> value)
	{
		namespaceDeclares = value;
	}

	public void addNamespaceDeclare(NamespaceDeclare decl)
	{
		if (namespaceDeclares == null)
		{
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		}
		if (!namespaceDeclares.contains(decl))
		{
			namespaceDeclares.add(decl);
		}
	}

	public void addNamespaceDeclare(String prefix, String uri)
	{
		if (namespaceDeclares == null)
		{
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		}
		// A URI that is already declared is re-prefixed in place rather than added a second time,
		// so each URI keeps a single entry and the last prefix given wins.
		for (NamespaceDeclare e : getNamespaceDeclares())
		{
			if (e.NamespaceURI.equals(uri))
			{
				e.Prefix = prefix;
				return;
			}
		}
		NamespaceDeclare ns = new NamespaceDeclare();
		ns.Prefix = prefix;
		ns.NamespaceURI = uri;
		addNamespaceDeclare(ns);
	}

	public void removeNamespaceDeclare(NamespaceDeclare decl)
	{
		if (namespaceDeclares != null)
		{
			namespaceDeclares.remove(decl);
		}
	}

	private List<SheetMapping> sheetMappings;

	/**
	 * Sheet列表。
	 * 
	 * @return
	 */
	public List<SheetMapping> getSheetMappings()
	{
		if (sheetMappings == null)
		{
			sheetMappings = new ArrayList<SheetMapping>();
		}
		return this.sheetMappings;
	}

	public void setSheetMappings(List<SheetMapping> value)
	{
		this.sheetMappings = value;
		if (this.sheetMappings != null)
		{
			// Stores the given list itself and points each non-null element back at this mapping,
			// so later changes to the list are seen here.
			for (SheetMapping sm : this.sheetMappings)
			{
				if (sm != null)
					sm.setParentMapping(this);
			}
		}
	}

	public void removeSheetMapping(SheetMapping sheet)
	{
		if (sheetMappings != null)
		{
			sheetMappings.remove(sheet);
		}
	}

	/**
	 * 添加Sheet映射。
	 * 
	 * @param sheet
	 */
	public void addSheetMapping(SheetMapping sheet)
	{
		// The parent link is set before the duplicate check, so a sheet mapping that is already
		// present is still re-parented to this object.
		sheet.setParentMapping(this);
		if (this.sheetMappings == null)
		{
			this.sheetMappings = new ArrayList<SheetMapping>();
		}
		if (!this.sheetMappings.contains(sheet))
		{
			this.sheetMappings.add(sheet);
		}
	}

	/**
	 * 获取Sheet对应的映射，不存在时新建并添加。
	 * 
	 * @param sheet
	 * @return
	 */
	public SheetMapping trySheetMapping(Sheet sheet)
	{
		if(this.getSheetMappings()!=null){
			for (SheetMapping sheetMapping : this.getSheetMappings())
			{
				// Compares by identity with the POI Sheet object, so a sheet from a reopened
				// workbook will not match and gets a new mapping named after the sheet.
				if (sheetMapping.getActiveSheet() == sheet)
					return sheetMapping;
			}
		}

		SheetMapping sheetMapping = new SheetMapping(this);
		sheetMapping.setName(sheet.getSheetName());
		sheetMapping.setActiveSheet(sheet);
		this.addSheetMapping(sheetMapping);
		return sheetMapping;
	}

	/**
	 * 根据名称查找Sheet映射信息。
	 * 
	 * @param name
	 * @return
	 */
	SheetMapping findSheetMapping(String name)
	{
		if (this.getSheetMappings()!=null)
		{
			for (SheetMapping item : this.getSheetMappings())
			{
				// Returns the first mapping whose name equals the given one, or null if none does.
				if (item.getName().equals(name))
				{
					return item;
				}
			}
		}
		return null;
	}

	private Map<String, IMapInfo> mappings = new HashMap<String, IMapInfo>();

	/**
	 * 根据名称获取已登记的映射信息。
	 * 
	 * @param uid
	 * @return
	 */
	public IMapInfo tryGetMapping(String uid)
	{
		return mappings.get(uid);
	}

	void registerMapping(IMapInfo mapInfo)
	{
		// Keyed by the entry's name, so a later entry with the same name replaces the earlier one
		// in the registry.
		mappings.put(mapInfo.getName(), mapInfo);
	}

	public void load(XdmDocument part) throws DataModelException
	{
		// A missing part, a missing root or a root with any other local name is ignored without
		// error.
		if (part == null || part.getDocumentElement() == null
				|| !part.getDocumentElement().getLocalName().equals("mapping"))
			return;

		// Walks only the root's direct children and skips non-element nodes. Child names other
		// than namespaceDeclare and sheet are ignored.
		for (XdmNode node = part.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT)
			{
				String name = node.getLocalName();
				if ("namespaceDeclare" .equals(name))
				{
					NamespaceDeclare ns = new NamespaceDeclare();
					ns.loadAttributes((XdmElement) node);
					this.addNamespaceDeclare(ns);
				}
				else if (name.equals("sheet"))
				{
					// The sheet name comes from the first attribute whose local part is "name",
					// whatever its namespace. If reading the attributes fails, the error is
					// printed and the name stays null.
					String sheetName = null;
					try
					{
						for (Node t : node.getAttributes())
						{
							if (t.getNodeName().getLocalPart().equals("name"))
							{
								sheetName = t.getStringValue();
								break;
							}
						}
					}
					catch (DataModelException e)
					{
						e.printStackTrace();
					}
					
					// Reuses an existing mapping with the same name, so loading into a populated
					// object merges attributes into that mapping instead of adding a second one.
					SheetMapping sheetMap= findSheetMapping(sheetName);
					if(sheetMap == null)
					{
						sheetMap = new SheetMapping(this);
					}
					sheetMap.loadAttributes((XdmElement) node);
					this.addSheetMapping(sheetMap);
				}
			}
		}
	}

	MapInfo createMapInfo(XdmNode node) throws DataModelException
	{
		// 2: 元素节点
		if (node == null || node.getNodeNature() != Node.ELEMENT)
			return null;

		MapInfo mapinfo = null;
		String name = node.getNodeName().getLocalPart();
		// Eight element names map to eight entry types. Only "item" is passed on as an XdmElement,
		// while the others receive the plain node.
		if (name.equals("item"))
		{
			mapinfo = new MapItem(this);
			mapinfo.loadFromNode((XdmElement) node);
		}
		else if ("multiple" .equals(name))
		{
			mapinfo = new MapMultiple(this);
			mapinfo.loadFromNode(node);
		}
		else if ("parameter" .equals(name))
		{
			mapinfo = new MapParameter(this);
			mapinfo.loadFromNode(node);
		}
		else if ("tuple" .equals(name))
		{
			mapinfo = new MapTuple(this);
			mapinfo.loadFromNode(node);
		}
		else if ("table" .equals(name))
		{
			mapinfo = new MapTable(this);
			mapinfo.loadFromNode(node);
		}
		else if ("for-each" .equals(name))
		{
			mapinfo = new ForEach(this);
			mapinfo.loadFromNode(node);
		}
		else if ("dimension" .equals(name))
		{
			mapinfo = new MapDimension(this);
			mapinfo.loadFromNode(node);
		}
		else if ("periodDate" .equals(name))
		{
			mapinfo = new PeriodDate(this);
			mapinfo.loadFromNode(node);
		}

		// Unknown element names yield null and are neither registered nor reported.
		if (mapinfo != null)
		{
			registerMapping(mapinfo);
		}
		return mapinfo;

	}

	public boolean save()
	{
		return false;
	}

	private String excelFile;

	public String getExcelFile()
	{
		return excelFile;
	}

	public void setExcelFile(String value)
	{
		excelFile = value;
	}

	public void clear()
	{
		// Template and taxonomy set are kept, so a cleared object can be reloaded against the same
		// template.
		mappings.clear();
		if (namespaceDeclares != null)
		{
			namespaceDeclares.clear();
		}
		if (sheetMappings != null)
		{
			sheetMappings.clear();
		}
		this.activeWorkbook = null;
		this.excelFile = null;
	}

}
