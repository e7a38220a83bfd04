/*
 * Models the mapping for one worksheet as the root of a mapping tree: it has no parent, reports
 * MapType.None, and holds its child mappings in mapItems. Children added through appendChild are
 * detached from any previous parent, stored in a list that also indexes them by name in
 * mapsByName, and registered with the owning WorkbookMapping, which getMapInfo falls back to for
 * names not found locally. getActiveSheet resolves the POI Sheet lazily from the owner workbook,
 * first by sheet name and then from the first child whose name resolves to a range. readElement
 * and writeContent load and save the mapping as an m:sheet element with nested child elements, and
 * recursive walks collect dimensions, loops, optional key actions and "Attr:" attribute mappings
 * from the tree.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Tree and layout methods of IMapInfo are answered here with fixed values: null parent and
 * sibling, empty stop words and primary concept, and true from computeXY and rangeContain.
 */
public class SheetMapping extends MapInfo implements IMapInfo
{
	public String getTableName(){
		return tableName;
	}
	public void setTableName(String tableName){
		this.tableName = tableName;
	}
	public SheetMapping(WorkbookMapping workbook) {
		super(workbook);
	}		
	
	@Override
	public IMapInfo getParent()
	{
		return null;
	}
	
	/**
	 * A no-op, so getParent keeps returning null even after another node's appendChild tries to
	 * adopt this sheet.
	 */
	@Override
	public void setParent(IMapInfo value)
	{
		//not allowed
	}
	@Override
	public String[] getStopWords(){
		return MapInfo.emptyStopWords;
	}
	@Override
	public String getPrimaryConcept() {
		return "";
	}
    /**
     * Returns the Dimension mappings under parent when parent is a Loop or Tuple. Direct Dimension
     * children are added, and nested Loop or Tuple children are searched recursively; other
     * children and their subtrees are skipped. The single-element loop only visits parent itself.
     */
    private Iterable<IMapInfo> collectDimensions(IMapInfo parent){
    	List<IMapInfo> children = new ArrayList<IMapInfo>();
        // Starts from parent itself, so each recursive call descends one level further.
        for (IMapInfo m : Collections.singletonList(parent)) {
            // 收集维度。
            if (m.getMapType() == MapType.Loop || m.getMapType() == MapType.Tuple) {
                for (IMapInfo child : m.getChildren()) {
                    if (child.getMapType() == MapType.Dimension) {
                    	children.add(child);
                    }
                    else if (child.getMapType() == MapType.Loop || child.getMapType() == MapType.Tuple) {
                        for (IMapInfo id : collectDimensions(child)) {
                        	children.add(id);
                        }
                    }
                }
            }
        }    
        return children;
    }
    /**
     * Applies the collectDimensions walk to each top-level item, so a Loop with children
     * [Dimension A, Tuple T{Dimension B}] yields [A, B]. Dimensions placed directly under the
     * sheet, or below a node that is neither Loop nor Tuple, are not returned.
     */
    public Iterable<IMapInfo> getDimensionMaps() {
    	List<IMapInfo> children = new ArrayList<IMapInfo>();
        for (IMapInfo m : this.getMapItems()) {
            // 收集维度。
            if (m.getMapType() == MapType.Loop || m.getMapType() == MapType.Tuple) {
                for (IMapInfo child : m.getChildren()) {
                    if (child.getMapType() == MapType.Dimension) {
                    	children.add(child);
                    }
                    else if (child.getMapType() == MapType.Loop || child.getMapType() == MapType.Tuple) {
                        for (IMapInfo id : collectDimensions(child)) {
                        	children.add(id);
                        }
                    }
                }
            }
        }    
        return children;
    }

	@Override
	public MapType getMapType()
	{
		return MapType.None;
	}
	/**
	 * Passes null to the MapInfo constructor where the other constructor passes the owner
	 * workbook; setParentMapping can supply it later.
	 */
	public SheetMapping() {
		super(null);
	}

	@Override
	public boolean removeChild(IMapInfo c)
	{
		// MapList.remove also drops the child's name from mapsByName; the child's parent reference
		// is left as it was.
		return this.mapItems.remove(c);		
	}
	@Override
	public void addRange(Iterable<IMapInfo> children)
	{
		for (IMapInfo c : children)
		{
			// Each child goes through appendChild, so it is detached from its old parent and
			// registered with the workbook.
			appendChild(c);
		}
	}
	/**
	 * Checks only this sheet's name index, not the workbook fallback that getMapInfo uses.
	 */
	public boolean containName(String name) {
		return this.mapsByName.get(name) != null;
	}
	@Override
	public void appendChild(IMapInfo child){
		// The child is detached from its old parent before it is re-parented. When mapItems is a
		// MapList, add also indexes the child by name; a second child with the same name replaces
		// the first in mapsByName while both stay in the list.
		if (child.getParent() != null)
			child.getParent().removeChild(child);
		child.setParent(this);
		this.mapItems.add(child);
		this.getParentMapping().addMapping(child);
	}
	/**
	 * 映射名称。
	 */	
	@Override
	public String getName() {
		// The live sheet name takes precedence, so a renamed sheet overwrites the stored name.
		// Names over Excel's 31-character limit are cut, e.g. a 40-character name keeps characters
		// 0 to 30.
		if (this.getActiveSheet() != null && !this.getActiveSheet().getSheetName().equals(this.name)) {
			this.name = this.getActiveSheet().getSheetName();
		}
		
		if (this.name != null && this.name.length() > 31) {
			this.name = this.name.substring(0, 31);
		}
		
		return this.name;
	}
	
	/**
	 * Shared empty array, so getRoleURIs returns an empty array rather than null when none were
	 * set.
	 */
	private static String[] defaultRoleURIs = {};
	
	public String[] getRoleURIs() {
		return this.roleURIs == null ? defaultRoleURIs : this.roleURIs;
	}

	@Override
	public void setName(String value)
	{
		this.name = value;
	}
	
	/**
	 * 语义映射表。
	 */
	public WorkbookMapping getParentMapping() {
		return this.ownerWorkbook;
	}
	
	void setParentMapping(WorkbookMapping value) {
		this.ownerWorkbook = value;
	}

	/**
	 * 对应表格。
	 */
	public Sheet getActiveSheet() {
		// Resolution runs only while no sheet is cached and the owner has a loaded workbook; after
		// that the cached sheet is returned until setActiveSheet replaces it.
		if (this.activeSheet == null && this.ownerWorkbook != null 
				&& this.ownerWorkbook.getActiveWorkbook() != null) {
			try {
				Sheet ws = null;
				
				// Matches the name field exactly and case-sensitively; reading the field rather
				// than calling getName avoids calling back into this method.
				for (int i = 0; i < ownerWorkbook.getActiveWorkbook().getNumberOfSheets(); i++) {
					Sheet tws = this.ownerWorkbook.getActiveWorkbook().getSheetAt(i);
					if (tws.getSheetName().equals(name)) {
						ws = tws;
						break;
					}
				}
				
				// 尝试用sheet名替换range所在的sheet
				if (ws != null) {
					// With no items the named sheet is accepted outright. Otherwise items are
					// tried in order, an item whose range lookup throws is logged and skipped, and
					// b becomes true only if the first non-throwing lookup returns a non-null
					// range.
					boolean b = this.getMapItems().size() > 0 ? false : true;
					for (IMapInfo mapInfo : this.getMapItems()) {
						try {
							if (RangeUtils.getRange(ws.getWorkbook(), mapInfo.getName()) != null) {
								b = true;
							}
						}
						catch (Exception e) {
							System.out.println("SheetMapping.177: " + e.getMessage() +" " +  mapInfo.getName());
							continue;
						}
						// only the first item whose range lookup succeeds is checked
						break;
					}
	
					if (b) {
						this.activeSheet = ws;
					}
					
				}
				
				// 无效语义映射，则尝试设置第一个range所在sheet
				if (this.activeSheet == null) {
					// Fallback: take the sheet of the first item whose range resolves. Any
					// exception, including from a null range, moves on to the next item; if none
					// resolves, activeSheet stays null and the lookup is repeated on the next
					// call.
					for (IMapInfo mapInfo : this.getMapItems()) {
						try {
							this.activeSheet = RangeUtils.getRange(this.ownerWorkbook.getActiveWorkbook(), mapInfo.getName()).getWorkSheet();
							break;
						}
						catch (Exception e) {
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return this.activeSheet;
	}
	
	/**
	 * 设置计算后的活动Sheet。
	 * @param ws
	 */
	public void setActiveSheet(final Sheet ws) {
		// A non-null sheet bypasses the lookup; null makes the next getActiveSheet resolve again.
		this.activeSheet = ws;
	}

	/**
	 * Keeps mapsByName in step with adds, removes and clear, keyed by each item's name at the time
	 * of the call; items with a null name are stored in the list but not indexed.
	 */
	private class MapList extends ArrayList<IMapInfo>
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(IMapInfo e){			
			if(e!=null && e.getName()!=null) mapsByName.put(e.getName(), e);
			return super.add(e);
		}
		@Override
		public void add(int i, IMapInfo e){
			if(e!=null && e.getName()!=null) mapsByName.put(e.getName(), e);
			super.add(i, e);
		}
		@Override
		public boolean addAll(int i, Collection<? extends IMapInfo> c){
			for(IMapInfo e: c)
				if(e!=null && e.getName()!=null) mapsByName.put(e.getName(), e);
			return super.addAll(i, c);
		}
		@Override
		public boolean addAll(Collection<? extends IMapInfo> c){
			for(IMapInfo e: c)
				if(e!=null && e.getName()!=null) mapsByName.put(e.getName(), e);
			return super.addAll(c);
		}
		@Override
		public void clear(){
			mapsByName.clear();
			super.clear();
		}
		@Override
		public IMapInfo	remove(int index){
			IMapInfo m = super.remove(index);
			if(m!=null && m.getName()!=null) mapsByName.remove(m.getName());
			return m;
		}
		@Override
		public boolean remove(Object o){
			if(o!=null && (o instanceof IMapInfo)) {
				IMapInfo m = (IMapInfo)o;
				if(m!=null && m.getName()!=null) mapsByName.remove(m.getName());
			}
			return super.remove(o);
		}
		@Override
		public IMapInfo	set(int index, IMapInfo e){			
			if(e!=null && e.getName()!=null) mapsByName.remove(e.getName());
			return super.set(index, e);
		}
	}
	
	/**
	 * 语义映射子项。
	 */
	private List<IMapInfo> mapItems = new MapList();
	/**
	 * Recreates an empty MapList when setMapItems or setChildren stored null.
	 */
	public List<IMapInfo> getMapItems() {
		if (this.mapItems == null)
			this.mapItems = new MapList();
		return this.mapItems;
	}
	/**
	 * Looks in this sheet's index first, then asks the owner workbook through tryGetMapping; a
	 * null name returns null without either lookup.
	 */
	public IMapInfo getMapInfo(String name){
		if(name!=null){
			IMapInfo m = mapsByName.get(name);
			if(m!=null) return m;
			return this.getParentMapping().tryGetMapping(name);
		}
		return null;
	}
	/**
	 * Filled only by MapList operations; a list installed through setMapItems or setChildren does
	 * not update it.
	 */
	private Map<String, IMapInfo> mapsByName = new HashMap<String, IMapInfo>();
	
	public void setMapItems(List<IMapInfo> value) {
		this.mapItems = value;
	}
	
	@Override
	public List<IMapInfo> getChildren() {
		// A null list is replaced here by a plain ArrayList rather than a MapList.
		if (this.mapItems == null)
			this.mapItems = new ArrayList<IMapInfo>();
		return this.mapItems;
	}
	
	public void setChildren(List<IMapInfo> children) {
		this.mapItems = children;
	}
	
	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// The name goes through getName, so it may be truncated or taken from the live sheet.
		// Optional attributes are written only when set, so false flags and empty strings are
		// omitted; role URIs are joined with ';', e.g. {"a","b"} becomes "a;b", which readElement
		// splits back. Children follow in list order as nested elements.
		writer.writeStartElement("m", "sheet", "http://mapping.excel.org/2012/mapping");
		writer.writeAttribute("name", this.getName());
		if (!StringUtils.isEmpty(this.sheetId)) {
			writer.writeAttribute("sheetId", this.sheetId);
		}
		if (this.isRelocate()) {
			writer.writeAttribute("relocate", "true");
		}		
		if (isRemoveEmpty()) {
			writer.writeAttribute("removeEmpty", "true");
		}
		if (this.getRoleURIs() != null && this.getRoleURIs().length > 0) {
			writer.writeAttribute("roleURIs", StringUtils.join(this.getRoleURIs(), ";"));
		}
		if (!StringUtils.isEmpty(getConcept())) {
			writer.writeAttribute("concept", getConcept());
		}
		if (!StringUtils.isEmpty(getPrefix())) {
			writer.writeAttribute("prefix", getPrefix());
		}
		if (!StringUtils.isEmpty(getSuffix())) {
			writer.writeAttribute("suffix", getSuffix());
		}
		if(this.isOptionalSheet()){
			writer.writeAttribute("optionalSheet", "true");
		}
		
		if (this.getMapItems() != null) {
			for (IMapInfo item:this.getMapItems()) {
				item.writeContent(writer);
			}
		}
		writer.writeEndElement();
	}

	public String getSheetId() {
		return this.sheetId;
	}

	public void setSheetId(String value) {
		this.sheetId = value;
	}
	public void setRoleURIs(String[] roleURIs) {
		this.roleURIs = roleURIs;
	}

	/**
	 * Attributes are matched by local name and unknown ones ignored. An error while reading them
	 * is printed and stops the remaining attributes, but child elements are still read.
	 */
	void readElement(XdmElement element) throws DataModelException {
		try {
			for (Node node : element.getAttributes())
			{
				String attrName = node.getLocalName();
				String attrValue = node.getStringValue();
				
				if (attrName.equals("name")) {
					this.setName(attrValue);
				}
				else if (attrName.equals("roleURIs")) {
					if (attrValue != null) {
						// StringUtils.split treats adjacent separators as one, so "a;;b" gives
						// {"a","b"}.
						this.roleURIs = StringUtils.split(attrValue, ';');
					}
				}
				else if (attrName.equals("sheetId")) {
					this.sheetId = attrValue;
				}
				else if (attrName.equals("relocate")) {
					this.relocate = XmlBoolean.valueOf(attrValue);
				}
				else if (attrName.equals("concept")) {
					// Concept, prefix and suffix are stored trimmed.
					this.concept = attrValue != null ? attrValue.trim() : null;
				}
				else if (attrName.equals("prefix")) {
					this.prefix = attrValue != null ? attrValue.trim() : null;
				}
				else if (attrName.equals("suffix")) {
					this.suffix = attrValue != null ? attrValue.trim() : null;
				}
				else if (attrName.equals("removeEmpty")) {
					this.removeEmpty = XmlBoolean.isValid(attrValue);
				}
				else if (attrName.equals("optionalSheet")) {
					this.setOptionalSheet(XmlBoolean.valueOf(attrValue));
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Each child node is turned into a mapping by the owner workbook; a null result is
		// skipped, and the rest are appended through appendChild so they are indexed and
		// registered.
		for (XdmNode node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			MapInfo mi = getParentMapping().createMapInfo(node);
			if (mi != null) {
				appendChild(mi);
			}
		}
	}

	@Override
	public void clearRanges() {
	}

	@Override
	public boolean computeXY(IBuilder builder, XlRange parent) {
		return true;
	}

	@Override
	public boolean rangeContain(IMapInfo map) {
		return true;		
	}

	@Override
	public void removeTraceFunction() {
		// Delegates to each direct child; deeper propagation is left to the children.
		for (IMapInfo mi:this.getChildren()) {
			mi.removeTraceFunction();
		}
	}
	
	@Override
	public void addTraceFunction(String tablename) {
		for (IMapInfo mi:this.getChildren()) {
			mi.addTraceFunction(tablename);
		}
	}
	
	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
		return true;		
	}
	
	public boolean isRelocate() {
		return this.relocate;
	}
	
	public void setRelocate(boolean value) {
		this.relocate = value;
	}	
	/**
	 * Pre-order depth-first walk: each MapLoop is appended before its descendants, recursion
	 * continues through non-loop nodes, and rootMap itself is not added. Children [Loop L1{Loop
	 * L2}, Item] give [L1, L2].
	 */
	public void getMapTuples(IMapInfo rootMap, List<MapLoop> tuples) {
		if (rootMap.getChildren() != null) {
			for (IMapInfo map : rootMap.getChildren()) {
				if (map instanceof MapLoop) {
					tuples.add((MapLoop)map);
				}				
				if (map.getChildren() != null) {
					this.getMapTuples(map, tuples);
				}
			}
		}
	}

	@Override
	@JsonIgnore
	public boolean isRegexMatch()
	{
		return false;
	}

	@Override
	public boolean isRegexMatch(String name)
	{
		return true;
	}

	@Override
	@JsonIgnore
	public boolean containRegexMatch()
	{
		return false;
	}

	public String getConcept()
	{
		return concept;
	}

	public void setConcept(String concept)
	{
		this.concept = concept;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}
	public SheetMapping deepClone()
	{
		return null;
	}
	/**
	 * 判断是否是循环表格，
	 * 即所有的列都要有列名
	 */
	public boolean isRegularTemplate(boolean b) {
		if(this.mapItems==null) return false;
		
		for(IMapInfo mapInfo : this.mapItems){
			if(mapInfo instanceof MapTuple){
				MapTuple mapTuple = (MapTuple)mapInfo;
				if(mapTuple.getChildren()!=null){
					int cnt = mapTuple.getChildren().size();
					int i = 0;
					for(IMapInfo column : mapTuple.getChildren()){
						if(!(column instanceof MapItemType)){
							continue;
						}
						MapItemType type = (MapItemType)column;						
						if(!StringUtils.isEmpty(type.getColumnName())){
							i++;
						}else{
							return false; // all or nothing
						}						
					}
					if(i>0){
						if(i==cnt)
							return true;
					}
				}
			}
		}
		return false;
	}
	@Override
	public IMapInfo getNextSibling(){
		return null;
	}
	
	private String concept;
	private String prefix;
	private String suffix;
	private String sheetId;
	private String name;
	private Sheet activeSheet;
	private String tableName;	
	private boolean relocate;
	private boolean removeEmpty;
	private boolean optionalSheet;
	private String[] roleURIs;
	public boolean isRemoveEmpty() {
		return removeEmpty;
	}
	public void setRemoveEmpty(boolean removeEmpty) {
		this.removeEmpty = removeEmpty;
	}
	private Boolean optionalFound;
	/**
	 * Only a positive result is cached, so when nothing is found the tree is scanned again on each
	 * call and optional actions added later are still detected.
	 */
	public boolean hasOptional(){		
		if(Boolean.TRUE.equals(this.optionalFound)) return this.optionalFound;
		
		hasOptionalChild(this);
		if(Boolean.TRUE.equals(this.optionalFound)){
			if(this.optionalFound) return true;
		}
		return false;
	} 
	/**
	 * Depth-first search that stops at the first MapInfo descendant with an OptionalRow,
	 * OptionalCol or OptionalTable key action and records the hit in optionalFound; p itself is
	 * not tested.
	 */
	private boolean hasOptionalChild(IMapInfo p){
		if(p.getChildren()!=null){
			for(IMapInfo child : p.getChildren()){
				boolean ret = false;
				if(child instanceof MapInfo){
					MapInfo childMap = (MapInfo)child; 
					if(childMap!=null){					
						if(childMap.hasKeyAction(KeyActionType.OptionalRow)){
							this.optionalFound = true;
							return true;
						}
						else if(childMap.hasKeyAction(KeyActionType.OptionalCol)){
							this.optionalFound = true;
							return true;
						}
						else if(childMap.hasKeyAction(KeyActionType.OptionalTable)){
							this.optionalFound = true;
							return true;
						}				
					}
				}
				if(child.getChildren()!=null){
					ret = hasOptionalChild(child);
					if(ret) return true;
				}
			}
		}
		return false;
	}
	/**
	 * Prefers the live sheet name without getName's truncation, falling back to getName when no
	 * sheet resolves.
	 */
	public String getTitle(){
		if(this.getActiveSheet()!=null){
			return this.getActiveSheet().getSheetName();
		}
		return this.getName();
	}
	
	@Override
	void readContent(XdmNode node) throws DataModelException {
		if (node instanceof XdmElement) {
			readElement((XdmElement) node);
		}
	}
	private Map<String, IMapInfo[]> attributeItems;
    /**
     * Built once and cached, so later changes to the tree are not reflected; maps each attribute
     * name to the mappings that declare it.
     */
    public Map<String, IMapInfo[]> getAttributeItems() {
    	if (this.attributeItems == null) {
    		this.attributeItems = new HashMap<String, IMapInfo[]>();
    		collectAttributes(this, this.attributeItems);
    	}
    	return this.attributeItems;
    }
    
    /**
     * Examines only MapInfo nodes for which hasKeyAction(Dummy) is true, reading a Dummy primary
     * action and each Dummy entry in getOtherActions. A key code "Attr:lang" yields the name
     * "lang" after substring(5) and trimAll. A node is listed once per name even if several
     * actions name it, and the walk enters every child whether or not the node matched.
     */
    private void collectAttributes(IMapInfo map, Map<String, IMapInfo[]> items) {
    	if (map.hasKeyAction(KeyActionType.Dummy) && (map instanceof MapInfo)) {
    		MapInfo mapInfo = (MapInfo)map;
    		if (KeyActionType.Dummy == mapInfo.getKeyAction()) {
    			String keyCode = mapInfo.getKeyCode();
    			if (StringUtils.startsWith(keyCode, "Attr:")) {
    				String attrName = CLRString.trimAll(keyCode.substring(5));
    				if (!StringUtils.isEmpty(attrName)) {
    					IMapInfo[] infos = items.get(attrName);
    					if (infos == null) {
    						// The first mapping for a name starts a one-element array; later ones
    						// are appended after an indexOf check.
    						items.put(attrName, new IMapInfo[] { mapInfo });
    					}
    					else if (ArrayUtil.indexOf(infos, mapInfo) == -1) {
    						items.put(attrName, ArrayUtil.append(infos, mapInfo));
    					}
    				}
    			}
    		}
    		
    		for (DefaultKeyAction action:mapInfo.getOtherActions()) {
    			if (KeyActionType.Dummy == action.getKeyAction()) {
	    			String keyCode = action.getKeyCode();
					if (StringUtils.startsWith(keyCode, "Attr:")) {
						String attrName = CLRString.trimAll(keyCode.substring(5));
						if (!StringUtils.isEmpty(attrName)) {
							IMapInfo[] infos = items.get(attrName);
							if (infos == null) {
								items.put(attrName, new IMapInfo[] { mapInfo });
							}
							else if (ArrayUtil.indexOf(infos, mapInfo) == -1) {
								items.put(attrName, ArrayUtil.append(infos, mapInfo));
							}
						}
					}
    			}
    		}
    	}
    	
		if (map.getChildren() != null) {
			for (IMapInfo m : map.getChildren()) {
				this.collectAttributes(m, items);
			}
		}
    }

	public boolean isOptionalSheet() {
		return optionalSheet;
	}

	public void setOptionalSheet(boolean optionalSheet) {
		this.optionalSheet = optionalSheet;
	}
}
