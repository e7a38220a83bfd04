package system.xml.schema;

import org.w3c.dom.Element;

/** xs:include: another document of the same target namespace. */
public class XmlSchemaInclude extends XmlSchemaExternal {
	public XmlSchemaInclude(XmlSchema parent) {
		super(parent);
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		// An include writes no namespace; compile links it under the target namespace of the
		// including schema.
		return write(w, parentElement, "include");
	}
}
