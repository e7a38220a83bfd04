/*
 * Shared base of import and include. read keeps schemaLocation and stores the unhandled attributes
 * and child elements as extra data. The three-argument write builds the element under the local
 * name a subclass passes. The referenced schema is held in its own field, apart from the owner
 * schema given at construction.
 */
package system.xml.schema;

import org.w3c.dom.Element;

/** An import or include of another schema document. */
public abstract class XmlSchemaExternal extends XmlSchemaObject {
	private String schemaLocation;
	private XmlSchema schema;

	protected XmlSchemaExternal(XmlSchema parent) {
		this.ownerSchema = parent;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	/** Returns the schema this import or include refers to, once loaded or set. */
	@Override
	public XmlSchema getSchema() {
		return schema;
	}

	public void setSchema(XmlSchema schema) {
		this.schema = schema;
	}

	void read(Element e) {
		// "namespace" is listed as handled so an import does not also keep it among the other
		// attributes, which would write it twice.
		readAttributes(e, "schemaLocation", "namespace");
		schemaLocation = SchemaReader.attr(e, "schemaLocation");
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
				addExtraNode(SchemaReader.clean(c));
		}
	}

	Element write(SchemaWriter w, Element parentElement, String localName) {
		Element e = w.create(parentElement, localName);
		if (schemaLocation != null)
			e.setAttribute("schemaLocation", schemaLocation);
		writeCommon(w, e);
		return e;
	}
}
