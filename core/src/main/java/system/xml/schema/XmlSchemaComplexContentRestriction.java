/*
 * Holds a restriction's base type name, its particle and its attribute uses. read hands the
 * children to XmlSchemaComplexType.readContent, which fills the attribute list and sets the
 * particle through setParticle. write emits the base, the common data, the particle, and then the
 * attributes in the order they were read.
 */
package system.xml.schema;

import java.util.List;

import org.w3c.dom.Element;

import system.qizx.api.QName;

/** xs:complexContent/xs:restriction: a base type, a particle and attribute uses. */
public class XmlSchemaComplexContentRestriction extends XmlSchemaObject {
	private QName baseTypeName;
	private XmlSchemaObject particle;
	private final XmlSchemaObjectList<XmlSchemaObject> attributes = new XmlSchemaObjectList<XmlSchemaObject>(this);

	public QName getBaseTypeName() {
		return baseTypeName;
	}

	public void setBaseTypeName(QName baseTypeName) {
		this.baseTypeName = baseTypeName;
	}

	public XmlSchemaObject getParticle() {
		return particle;
	}

	public void setParticle(XmlSchemaObject particle) {
		this.particle = particle;
		if (particle != null)
			particle.setParent(this);
	}

	/** Attribute uses: attribute group references and kept attribute declarations. */
	public List<XmlSchemaObject> getAttributes() {
		return attributes;
	}

	void read(Element e, XmlSchema schema) {
		readAttributes(e, "base");
		baseTypeName = SchemaReader.qnameAttr(e, "base");
		// Passing this as owner makes readContent set the particle here rather than on a complex
		// type. For example, a sequence followed by a choice leaves the choice, kept opaque, as
		// the particle, because each later particle replaces the earlier one.
		XmlSchemaComplexType.readContent(this, e, schema, attributes);
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "restriction");
		if (baseTypeName != null)
			e.setAttribute("base", w.toLexical(this, baseTypeName));
		writeCommon(w, e);
		if (particle != null)
			particle.write(w, e);
		for (XmlSchemaObject a : attributes)
			a.write(w, e);
		return e;
	}
}
