/*
 * Models a complexType. read records the abstract and mixed flags and turns a complexContent child
 * into a modeled XmlSchemaComplexContent, while a simpleContent child is kept as an opaque node.
 * readContent then collects a direct particle and the attribute uses. The static readContent also
 * serves XmlSchemaComplexContentRestriction, so both owners treat children the same way. write
 * emits the type's attributes, the common extra data, the content model, the particle and the
 * attributes, in that order.
 */
package system.xml.schema;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import system.qizx.api.QName;

/**
 * xs:complexType. Complex content with a restriction is held in the model (as tuples are built);
 * simple content and extensions are kept as read.
 */
public class XmlSchemaComplexType extends XmlSchemaType {
	/**
	 * Null when the attribute is absent, so write leaves it out rather than writing false.
	 */
	private Boolean isAbstract;
	private Boolean mixed;
	private XmlSchemaObject contentModel;
	private XmlSchemaObject particle;
	private final XmlSchemaObjectList<XmlSchemaObject> attributes = new XmlSchemaObjectList<XmlSchemaObject>(this);

	public XmlSchemaComplexType(XmlSchema schema, boolean topLevel) {
		super(schema, topLevel);
	}

	/** The complexContent (or kept simpleContent) of the type, null when the particle is direct. */
	public XmlSchemaObject getContentModel() {
		return contentModel;
	}

	public void setContentModel(XmlSchemaObject contentModel) {
		this.contentModel = contentModel;
		if (contentModel != null)
			contentModel.setParent(this);
	}

	/** A particle given directly in the type (without complexContent). */
	public XmlSchemaObject getParticle() {
		return particle;
	}

	public void setParticle(XmlSchemaObject particle) {
		this.particle = particle;
		if (particle != null)
			particle.setParent(this);
	}

	@Override
	public QName getBaseTypeName() {
		// The modeled restriction's base wins, so a base changed through the model is what callers
		// see. Otherwise the value recorded in read is used, which covers simpleContent and
		// extensions, since their content is kept opaque.
		if (contentModel instanceof XmlSchemaComplexContent) {
			XmlSchemaObject content = ((XmlSchemaComplexContent) contentModel).getContent();
			if (content instanceof XmlSchemaComplexContentRestriction)
				return ((XmlSchemaComplexContentRestriction) content).getBaseTypeName();
		}
		return baseTypeName;
	}

	@Override
	void read(Element e, XmlSchema schema) {
		readAttributes(e, "name", "abstract", "mixed");
		setName(SchemaReader.attr(e, "name"));
		isAbstract = SchemaReader.boolAttr(e, "abstract");
		mixed = SchemaReader.boolAttr(e, "mixed");
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			boolean complex = SchemaReader.isXs(c, "complexContent");
			if (!complex && !SchemaReader.isXs(c, "simpleContent"))
				continue;
			// The base is taken from every restriction or extension child, so with several such
			// children the last one wins.
			for (Node d = c.getFirstChild(); d != null; d = d.getNextSibling()) {
				if (SchemaReader.isXs(d, "restriction") || SchemaReader.isXs(d, "extension"))
					baseTypeName = SchemaReader.qnameAttr((Element) d, "base");
			}
			if (complex) {
				XmlSchemaComplexContent cc = new XmlSchemaComplexContent();
				// Attached before read so the content, built without a schema, can reach one
				// through this type while reading.
				setContentModel(cc);
				cc.read((Element) c, schema);
			} else {
				setContentModel(new XmlSchemaUnknown(SchemaReader.clean(c)));
			}
		}
		// readContent skips complexContent and simpleContent, so the content handled above is not
		// read a second time.
		readContent(this, e, schema, attributes);
	}

	/** Reads the particle and attribute uses of a complex type or a restriction. */
	static void readContent(XmlSchemaObject owner, Element e, XmlSchema schema, List<XmlSchemaObject> attributes) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE || SchemaReader.isXs(c, "complexContent")
					|| SchemaReader.isXs(c, "simpleContent"))
				continue;
			XmlSchemaObject particle = null;
			if (SchemaReader.isXs(c, "sequence")) {
				XmlSchemaSequence seq = new XmlSchemaSequence();
				// The sequence is built without a schema, so its parent is set before read to let
				// it reach one.
				seq.setParent(owner);
				seq.read((Element) c, schema);
				particle = seq;
			} else if (SchemaReader.isXs(c, "choice") || SchemaReader.isXs(c, "all") || SchemaReader.isXs(c, "group")) {
				particle = new XmlSchemaUnknown(SchemaReader.clean(c));
			} else if (SchemaReader.isXs(c, "attributeGroup")) {
				XmlSchemaAttributeGroupRef ref = new XmlSchemaAttributeGroupRef(schema);
				attributes.add(ref);
				ref.read((Element) c);
			} else if (SchemaReader.isXs(c, "attribute") || SchemaReader.isXs(c, "anyAttribute")) {
				attributes.add(new XmlSchemaUnknown(SchemaReader.clean(c)));
			} else {
				owner.addExtraNode(SchemaReader.clean(c));
			}
			// Any owner that is not a complex type is cast to a restriction, so callers may pass
			// only these two types. Each particle found replaces the previous one.
			if (particle != null) {
				if (owner instanceof XmlSchemaComplexType)
					((XmlSchemaComplexType) owner).setParticle(particle);
				else
					((XmlSchemaComplexContentRestriction) owner).setParticle(particle);
			}
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "complexType");
		if (getName() != null)
			e.setAttribute("name", getName());
		if (isAbstract != null)
			e.setAttribute("abstract", String.valueOf(isAbstract));
		if (mixed != null)
			e.setAttribute("mixed", String.valueOf(mixed));
		writeCommon(w, e);
		// The content model is written before any direct particle, and then the attributes.
		// Unknown children such as annotations have already been written first by writeCommon.
		if (contentModel != null)
			contentModel.write(w, e);
		if (particle != null)
			particle.write(w, e);
		for (XmlSchemaObject a : attributes)
			a.write(w, e);
		return e;
	}
}
