package system.xml.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * A type definition. Simple types are kept as read (their content is written back unchanged);
 * what the model reads of them is the name and the base type, for type derivation.
 */
public class XmlSchemaType extends XmlSchemaObject {
	private final boolean topLevel;
	private String name;
	/** The base type found in the content when read. */
	QName baseTypeName;

	public XmlSchemaType(XmlSchema schema, boolean topLevel) {
		this.ownerSchema = schema;
		this.topLevel = topLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Tells the schema of the change, as its child lists do.
		XmlSchema schema = findOwnerSchema();
		if (schema != null)
			schema.touch();
	}

	/** The name in the target namespace of the schema, null for an anonymous type. */
	public QName getQName() {
		if (name == null)
			return null;
		XmlSchema schema = findOwnerSchema();
		String ns = schema == null ? null : schema.getTargetNamespace();
		// A schema without a target namespace gives names in no namespace, "".
		return IQName.get(ns == null ? "" : ns, name);
	}

	/** The type this one restricts or extends, null when it derives from none (or from a list or union). */
	public QName getBaseTypeName() {
		return baseTypeName;
	}

	void read(Element e, XmlSchema schema) {
		readAttributes(e, "name");
		name = SchemaReader.attr(e, "name");
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Only the first xs:restriction child gives the base; a list or union leaves it null.
			if (baseTypeName == null && SchemaReader.isXs(c, "restriction"))
				baseTypeName = SchemaReader.qnameAttr((Element) c, "base");
			// Every child, the restriction included, is kept as an extra node, so writing puts the
			// content back as read.
			addExtraNode(SchemaReader.clean(c));
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		// Always written as xs:simpleType, whatever element it was read from.
		Element e = w.create(parentElement, "simpleType");
		if (name != null)
			e.setAttribute("name", name);
		writeCommon(w, e);
		return e;
	}
}
