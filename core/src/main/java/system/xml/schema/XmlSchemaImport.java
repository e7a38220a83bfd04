/*
 * Adds the namespace attribute to the shared import and include handling. read and write each run
 * the base version first, then read or set namespace on the same element.
 */
package system.xml.schema;

import org.w3c.dom.Element;

/** xs:import: a schema of another namespace. */
public class XmlSchemaImport extends XmlSchemaExternal {
	private String namespace;

	public XmlSchemaImport(XmlSchema parent) {
		super(parent);
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	void read(Element e) {
		super.read(e);
		namespace = SchemaReader.attr(e, "namespace");
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = write(w, parentElement, "import");
		if (namespace != null)
			e.setAttribute("namespace", namespace);
		return e;
	}
}
