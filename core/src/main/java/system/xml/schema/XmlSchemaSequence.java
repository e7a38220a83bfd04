/*
 * Reads an xs:sequence into an ordered list of children and writes them back in that order.
 * xs:element children become element declarations and annotations become extra nodes. Any other
 * element child is kept whole as an unknown item.
 */
package system.xml.schema;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** xs:sequence: particles (element declarations and references, nested groups) in order. */
public class XmlSchemaSequence extends XmlSchemaObject {
	private final XmlSchemaObjectList<XmlSchemaObject> items = new XmlSchemaObjectList<XmlSchemaObject>(this);

	public List<XmlSchemaObject> getItems() {
		return items;
	}

	void read(Element e, XmlSchema schema) {
		readAttributes(e);
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Text and comment nodes between children are dropped.
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (SchemaReader.isXs(c, "annotation")) {
				addExtraNode(SchemaReader.clean(c));
			} else if (SchemaReader.isXs(c, "element")) {
				XmlSchemaElement child = schema.createElement(false);
				// Added before it is read, so the child already has this sequence as its parent
				// while it reads.
				items.add(child);
				child.read((Element) c, schema);
			} else {
				items.add(new XmlSchemaUnknown(SchemaReader.clean(c)));
			}
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "sequence");
		writeCommon(w, e);
		for (XmlSchemaObject item : items)
			item.write(w, e);
		return e;
	}
}
