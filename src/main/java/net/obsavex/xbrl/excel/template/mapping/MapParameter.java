/*
 * Links a mapping name (xlName) to a parameter id and round-trips both as attributes of an
 * m:parameter element in the mapping XML.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

public class MapParameter extends MapInfo {
	public MapParameter(WorkbookMapping workbook) {
		super(workbook);
	}

	@Override
	public MapType getMapType() {
		return MapType.Parameter;
	}

	private String paramId;

	public String getParamId() {
		return paramId;
	}

	public void setParamId(String value) {
		paramId = value;
	}

	@Override
	public void writeContent(XMLStreamWriter w) throws XMLStreamException {
		// The element has no children, so readContent only needs to look at its attributes.
		w.writeStartElement("m", "parameter", "http://mapping.excel.org/2012/mapping");
		w.writeAttribute("xlName", getName());
		w.writeAttribute("paramId", getParamId());
		w.writeEndElement();
	}

	@Override
	void readContent(XdmNode node) throws DataModelException {
		// Attributes other than xlName and paramId are ignored, so they are lost on the next
		// write.
		for (Node attr : node.getAttributes()) {
			String localName = attr.getLocalName();
			String value = attr.getStringValue();
			if ("xlName".equals(localName)) {
				name = value;
			} else if ("paramId".equals(localName)) {
				paramId = value;
			}
		}
	}
}
