package system.xml.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A part of a schema the model does not know (a group, an annotation, a choice ...), kept as read and written back. */
final class XmlSchemaUnknown extends XmlSchemaObject {
	final Node node;

	XmlSchemaUnknown(Node node) {
		this.node = node;
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		// Copied into the writer's document on each write; the kept node is not changed.
		Node n = w.doc.importNode(node, true);
		parentElement.appendChild(n);
		// Null when the kept node is not an element, for example a comment.
		return n instanceof Element ? (Element) n : null;
	}
}
