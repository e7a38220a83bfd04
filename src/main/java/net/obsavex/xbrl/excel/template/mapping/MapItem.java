/*
 * A plain item node that reports MapType.Item and writes its element as "item" with prefix "m" in
 * the mapping namespace, inheriting everything else from MapItemType.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MapItem extends MapItemType {

	public MapItem(WorkbookMapping doc) {
		super(doc);
	}

	@Override
	public MapType getMapType() {
		return MapType.Item;
	}

	@Override
	protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("m", "item", "http://mapping.excel.org/2012/mapping");
	}

}
