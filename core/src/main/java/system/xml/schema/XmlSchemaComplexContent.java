/*
 * Reads and writes a complexContent element. A restriction child becomes a modeled
 * XmlSchemaComplexContentRestriction, an extension child is kept as an opaque node, and any other
 * element child is kept as extra data. write emits the attributes and extra children before the
 * content.
 */
package system.xml.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** xs:complexContent: holds the restriction (or a kept extension) of a complex type. */
public class XmlSchemaComplexContent extends XmlSchemaObject {
	/**
	 * Null when the attribute is absent, so write leaves it out instead of writing false.
	 */
	private Boolean mixed;
	private XmlSchemaObject content;

	public void setMixed(boolean mixed) {
		this.mixed = mixed;
	}

	public XmlSchemaObject getContent() {
		return content;
	}

	public void setContent(XmlSchemaObject content) {
		this.content = content;
		if (content != null)
			content.setParent(this);
	}

	void read(Element e, XmlSchema schema) {
		readAttributes(e, "mixed");
		mixed = SchemaReader.boolAttr(e, "mixed");
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (SchemaReader.isXs(c, "restriction")) {
				XmlSchemaComplexContentRestriction r = new XmlSchemaComplexContentRestriction();
				// The restriction is built without a schema, so it is attached before read to let
				// it reach the schema through this parent while reading.
				setContent(r);
				r.read((Element) c, schema);
			} else if (SchemaReader.isXs(c, "extension")) {
				setContent(new XmlSchemaUnknown(SchemaReader.clean(c)));
			} else {
				addExtraNode(SchemaReader.clean(c));
			}
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "complexContent");
		if (mixed != null)
			e.setAttribute("mixed", String.valueOf(mixed));
		writeCommon(w, e);
		if (content != null)
			content.write(w, e);
		return e;
	}
}
