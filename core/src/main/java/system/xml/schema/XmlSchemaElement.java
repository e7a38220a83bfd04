package system.xml.schema;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * xs:element: a global element declaration (a concept, for XBRL), or a local declaration or
 * reference inside a content model.
 */
public class XmlSchemaElement extends XmlSchemaObject {
	private final boolean topLevel;
	private String name;
	private String id;
	private XmlSchemaRef ref;
	private QName schemaTypeName;
	private XmlSchemaType schemaType;
	private QName substitutionGroup;
	private Boolean isAbstract;
	private Boolean nillable;
	private Integer minOccurs;
	private String maxOccurs;
	private String defaultValue;
	private String fixedValue;
	private String block;
	private String finalValue;

	/**
	 * Cached name, valid only for the namespace it was made with. A change of target namespace or
	 * form makes it again.
	 */
	private QName qname;
	private String qnameNamespace;

	public XmlSchemaElement(XmlSchema schema, boolean topLevel) {
		this.ownerSchema = schema;
		this.topLevel = topLevel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.qname = null;
		XmlSchema schema = findOwnerSchema();
		if (schema != null)
			schema.touch();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The name of the element: the target of the reference for a reference, else the name in the
	 * target namespace (for global and qualified local declarations) or in no namespace.
	 */
	public QName getQName() {
		QName refName = getRefName();
		if (refName != null)
			return refName;
		if (name == null)
			return null;
		XmlSchema schema = findOwnerSchema();
		String ns = "";
		if (schema != null && schema.getTargetNamespace() != null) {
			// A form attribute on the declaration overrides elementFormDefault. It is read from
			// the kept attributes, since it is not one of the members.
			String form = getOtherAttribute("", "form");
			boolean qualified = form != null ? "qualified".equals(form)
					: schema.getElementFormDefault() == XmlSchemaForm.QUALIFIED;
			// Global declarations are always in the target namespace. For target namespace T and
			// name "x", a global gives {T}x, and an unqualified local gives x in no namespace.
			if (topLevel || qualified)
				ns = schema.getTargetNamespace();
		}
		if (qname == null || !ns.equals(qnameNamespace)) {
			qname = IQName.get(ns, name);
			qnameNamespace = ns;
		}
		return qname;
	}

	/** The ref of this declaration; set its target to make this a reference. */
	public XmlSchemaRef getRef() {
		// The ref is made on first call. It makes this a reference only once its target is set.
		if (ref == null)
			ref = new XmlSchemaRef();
		return ref;
	}

	/** The global element this one refers to, or null. */
	public QName getRefName() {
		return ref == null ? null : ref.getTargetQName();
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName schemaTypeName) {
		this.schemaTypeName = schemaTypeName;
	}

	/** Sets the type by its prefixed name, such as "xbrli:monetaryItemType" (see {@link #resolveName(String)}). */
	public void setSchemaTypeName(String prefixedName) {
		this.schemaTypeName = resolveName(prefixedName);
	}

	/** The anonymous type given inside the declaration, such as the complex type of a tuple. */
	public XmlSchemaType getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(XmlSchemaType schemaType) {
		this.schemaType = schemaType;
		if (schemaType != null)
			schemaType.setParent(this);
	}

	public QName getSubstitutionGroup() {
		return substitutionGroup;
	}

	public void setSubstitutionGroup(QName substitutionGroup) {
		this.substitutionGroup = substitutionGroup;
	}

	/** Sets the substitution group by its prefixed name, such as "xbrli:item". */
	public void setSubstitutionGroup(String prefixedName) {
		this.substitutionGroup = resolveName(prefixedName);
	}

	/**
	 * Resolves a prefixed name with the namespaces declared here, on the schema, or else in the
	 * schema set. A prefix declared nowhere leaves the text as it is, in no namespace, so it is
	 * written back as given. Null or empty text gives null.
	 */
	QName resolveName(String prefixedName) {
		// An unprefixed name is looked up under the prefix "", the default namespace. For example
		// "xbrli:item" with xbrli declared nowhere gives local part "xbrli:item" in no namespace.
		if (prefixedName == null || prefixedName.trim().isEmpty())
			return null;
		String text = prefixedName.trim();
		int p = text.indexOf(':');
		String prefix = p < 0 ? "" : text.substring(0, p);
		String ns = lookupNamespace(prefix);
		XmlSchema schema = findOwnerSchema();
		if (ns == null && schema != null && schema.getXmlSchemaSet() != null)
			ns = schema.getXmlSchemaSet().getNamespaceOfPrefix(prefix);
		if (ns == null)
			return IQName.get("", text);
		return IQName.get(ns, text.substring(p + 1));
	}

	public boolean isAbstract() {
		return isAbstract != null && isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public boolean isNillable() {
		return nillable != null && nillable;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	/** minOccurs, 1 when not given. */
	public int getMinOccurs() {
		return minOccurs == null ? 1 : minOccurs;
	}

	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}

	/** maxOccurs as written ("unbounded" or a number), null when not given (that is, 1). */
	public String getMaxOccurs() {
		return maxOccurs;
	}

	public void setMaxOccurs(String maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	/** The block attribute as written, or null. */
	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	/** The final attribute as written, or null. */
	public String getFinal() {
		return finalValue;
	}

	public void setFinal(String finalValue) {
		this.finalValue = finalValue;
	}

	void read(Element e, XmlSchema schema) {
		readAttributes(e, "name", "id", "ref", "type", "substitutionGroup", "abstract", "nillable", "minOccurs",
				"maxOccurs", "default", "fixed", "block", "final");
		name = SchemaReader.attr(e, "name");
		id = SchemaReader.attr(e, "id");
		QName refName = SchemaReader.qnameAttr(e, "ref");
		if (refName != null)
			getRef().setTargetQName(refName);
		schemaTypeName = SchemaReader.qnameAttr(e, "type");
		substitutionGroup = SchemaReader.qnameAttr(e, "substitutionGroup");
		isAbstract = SchemaReader.boolAttr(e, "abstract");
		nillable = SchemaReader.boolAttr(e, "nillable");
		String min = SchemaReader.attr(e, "minOccurs");
		// A value that is not an integer throws NumberFormatException and stops the read.
		if (min != null)
			minOccurs = Integer.valueOf(min.trim());
		// Kept as text, because "unbounded" is allowed.
		maxOccurs = SchemaReader.attr(e, "maxOccurs");
		defaultValue = SchemaReader.attr(e, "default");
		fixedValue = SchemaReader.attr(e, "fixed");
		block = SchemaReader.attr(e, "block");
		finalValue = SchemaReader.attr(e, "final");
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (SchemaReader.isXs(c, "complexType")) {
				XmlSchemaComplexType ct = new XmlSchemaComplexType(schema, false);
				setSchemaType(ct);
				ct.read((Element) c, schema);
			} else if (SchemaReader.isXs(c, "simpleType")) {
				XmlSchemaType st = new XmlSchemaType(schema, false);
				setSchemaType(st);
				st.read((Element) c, schema);
			} else {
				addExtraNode(SchemaReader.clean(c));
			}
		}
	}

	@Override
	Element write(SchemaWriter w, Element parentElement) {
		Element e = w.create(parentElement, "element");
		QName refName = getRefName();
		if (refName != null)
			e.setAttribute("ref", w.toLexical(this, refName));
		else if (name != null)
			e.setAttribute("name", name);
		if (id != null)
			e.setAttribute("id", id);
		// An empty local part counts as no type and is not written.
		if (schemaTypeName != null && !schemaTypeName.getLocalPart().isEmpty())
			e.setAttribute("type", w.toLexical(this, schemaTypeName));
		if (substitutionGroup != null && !substitutionGroup.getLocalPart().isEmpty())
			e.setAttribute("substitutionGroup", w.toLexical(this, substitutionGroup));
		if (isAbstract != null)
			e.setAttribute("abstract", String.valueOf(isAbstract));
		if (nillable != null)
			e.setAttribute("nillable", String.valueOf(nillable));
		// occurrence bounds are not allowed on global declarations
		if (!topLevel && minOccurs != null)
			e.setAttribute("minOccurs", String.valueOf(minOccurs));
		if (!topLevel && maxOccurs != null)
			e.setAttribute("maxOccurs", maxOccurs);
		if (defaultValue != null)
			e.setAttribute("default", defaultValue);
		if (fixedValue != null)
			e.setAttribute("fixed", fixedValue);
		if (block != null)
			e.setAttribute("block", block);
		if (finalValue != null)
			e.setAttribute("final", finalValue);
		writeCommon(w, e);
		if (schemaType != null)
			schemaType.write(w, e);
		return e;
	}
}
