/*
 * Models one use of a named attribute group. read takes the ref attribute into refName and keeps
 * every other attribute and each child element as extra data. write rebuilds an attributeGroup
 * element from these.
 */
package system.xml.schema;

import org.w3c.dom.Element;

import system.qizx.api.QName;

/** xs:attributeGroup ref="...": use of a named attribute group, such as xbrli:tupleAttrs. */
public class XmlSchemaAttributeGroupRef extends XmlSchemaObject {
	private QName refName;

	public XmlSchemaAttributeGroupRef(XmlSchema parent) {
		this.ownerSchema = parent;
	}

	public void setRefName(QName refName) {
		this.refName = refName;
	}

	void read(Element e) {
		// "ref" is passed as handled so it is not also kept among the other attributes, where
		// write would emit it a second time.
		readAttributes(e, "ref");
		refName = SchemaReader.qnameAttr(e, "ref");
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
				addExtraNode(SchemaReader.clean(c));
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "attributeGroup");
		if (refName != null)
			e.setAttribute("ref", w.toLexical(this, refName));
		writeCommon(w, e);
		return e;
	}
}
