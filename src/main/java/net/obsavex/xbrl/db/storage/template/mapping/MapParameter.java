/*
 * Maps a named workbook location to a parameter id, writing it as a parameter element and loading
 * the same two attributes back.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 参数映射
 */
public class MapParameter extends MapInfo {

	public MapParameter(WorkbookMapping workbook) {
		 super(workbook);
	}

	/**
	 * 获取映射类型
	 */
	@Override
	public MapType getMapType() {
		return MapType.Parameter;
	}
	
	/**
	 * 参数id
	 */
	private String paramId;
	
	/**
	 * 获取参数id
	 */
	public String getParamId() {
		return paramId;
	}
	/**
	 * 设置参数id
	 */
	public void setParamId(String value) {
		paramId = value;
	}
	/**
	 * 写映射标签
	 */
	@Override
	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// Writes an element with no content that holds xlName and then paramId; this mapping has
		// no children to emit.
		writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "parameter");
		writer.writeAttribute("xlName", getName());
		writer.writeAttribute("paramId", getParamId());
		writer.writeEndElement();
	}

	/**
	 * 加载参数映射信息
	 */
	@Override
	void loadFromNode(XdmNode xmappingnode) throws DataModelException {
		// Only xlName and paramId are read; other attributes and any child elements are ignored.
		for(Node node:xmappingnode.getAttributes())
		{
			String name =  node.getLocalName();
			String value = node.getStringValue();
			if("xlName".equals(name)){
				this.name = value;
			}else if("paramId".equals(name)){
				paramId = value;
			}
		}
	}

}
