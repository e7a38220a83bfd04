/*
 * Represents a tuple mapping that owns a list of nested mappings. Loading reads xlName and
 * concept, then turns each child element into a child mapping. Writing emits a tuple element with
 * the children nested inside it, and trace removal is passed down to every child.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 元组映射
 */
public class MapTuple extends MapConcept {
	public MapTuple(WorkbookMapping workbook) {
		 super(workbook);
	}
	
	/**
	 * 获取映射类型
	 */
	@Override
	public MapType getMapType() {
		return MapType.Tuple;
	}

	/**
	 * 写节点
	 */
	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException{
		
		writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "tuple");
		writer.writeAttribute("xlName", name);
		writer.writeAttribute("concept", getConcept());

		// getChildren creates the list on demand, so this check always passes and an empty tuple
		// writes just its two attributes.
		if (this.getChildren() != null) {
			for (IMapInfo item : this.getChildren()) {
				item.writeContent(writer);
			}
		}
		// Closed only after the children so that their elements end up inside the tuple element.
		writer.writeEndElement();
	
	}
	
	@Override
	void loadFromNode(XdmNode xmappingnode) throws DataModelException {			
		//loop attributes
		for(Node node : xmappingnode.getAttributes())
		{
			String name = node.getLocalName();
			String value = node.getStringValue();
			if("xlName".equals(name)){
				this.name = value;
			}else if("concept".equals(name)){
				this.concept = value;
			}
		}
		
		//loop children
		XdmNode xdmnode = xmappingnode.getFirstChild();
		while(xdmnode != null){
			MapInfo cm = workbookMapping.createMapInfo(xdmnode);
			if(cm != null){
				this.appendChild(cm);
			}
			xdmnode = xdmnode.getNextSibling();
		}
	}
	
	@Override
	public List<IMapInfo> getChildren() {
		// Lazily creates the list so callers, including writeContent and removeTraceFunction, can
		// iterate without a null check.
		if (this.children == null) {
			this.children = new ArrayList<IMapInfo>();
		}
		return this.children;
	}
	
	/**
	 * 最后一个索引的值
	 */
	private int lastIndex;
	
	/**
	 * getLastIndex<br>
	 * 获取最后一个索引的值
	 */
	public int getLastIndex() {
		return lastIndex;
	}
	
	@Override
	public void removeTraceFunction(){
		for(IMapInfo i : this.getChildren() ){
			i.removeTraceFunction();
		}
	}

}
