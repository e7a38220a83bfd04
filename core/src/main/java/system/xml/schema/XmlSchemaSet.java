package system.xml.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

import system.qizx.api.QName;

/**
 * A set of schemas that refer to each other. {@link #compile()} loads what their imports and
 * includes name, through the resolver, and links them; the set answers which built-in type a
 * type derives from.
 */
public class XmlSchemaSet {
	private final List<XmlSchema> schemas = new ArrayList<XmlSchema>();

	private static final Map<String, XmlTypeCode> BUILT_IN = new HashMap<String, XmlTypeCode>();

	static {
		// Pairs of an xs local name and an XmlTypeCode constant name. Every second entry must name
		// a constant, or valueOf throws and the class fails to load. List types map to their item
		// type: NMTOKENS to NmToken, IDREFS to Idref, ENTITIES to Entity. anySimpleType maps to
		// AnyAtomicType.
		String[] names = { "anyType", "Item", "anySimpleType", "AnyAtomicType", "anyAtomicType", "AnyAtomicType",
				"string", "String", "boolean", "Boolean", "decimal", "Decimal", "float", "Float", "double", "Double",
				"duration", "Duration", "dateTime", "DateTime", "time", "Time", "date", "Date", "gYearMonth",
				"GYearMonth", "gYear", "GYear", "gMonthDay", "GMonthDay", "gDay", "GDay", "gMonth", "GMonth",
				"hexBinary", "HexBinary", "base64Binary", "Base64Binary", "anyURI", "AnyUri", "QName", "QName",
				"NOTATION", "Notation", "normalizedString", "NormalizedString", "token", "Token", "language",
				"Language", "NMTOKEN", "NmToken", "NMTOKENS", "NmToken", "Name", "Name", "NCName", "NCName", "ID",
				"Id", "IDREF", "Idref", "IDREFS", "Idref", "ENTITY", "Entity", "ENTITIES", "Entity", "integer",
				"Integer", "nonPositiveInteger", "NonPositiveInteger", "negativeInteger", "NegativeInteger", "long",
				"Long", "int", "Int", "short", "Short", "byte", "Byte", "nonNegativeInteger", "NonNegativeInteger",
				"unsignedLong", "UnsignedLong", "unsignedInt", "UnsignedInt", "unsignedShort", "UnsignedShort",
				"unsignedByte", "UnsignedByte", "positiveInteger", "PositiveInteger" };
		for (int i = 0; i < names.length; i += 2)
			BUILT_IN.put(names[i], XmlTypeCode.valueOf(names[i + 1]));
	}

	public XmlSchemaSet() {
	}

	/** Adds a schema to the set (once). */
	public void add(XmlSchema schema) {
		// Null is ignored, and a schema already in the list is not added again.
		if (schema == null || schemas.contains(schema))
			return;
		schemas.add(schema);
		schema.setXmlSchemaSet(this);
	}

	public void remove(XmlSchema schema) {
		// Detaches the set from the schema only if the schema still points at this set.
		if (schemas.remove(schema) && schema.getXmlSchemaSet() == this)
			schema.setXmlSchemaSet(null);
	}

	public XmlSchema[] getSchemas() {
		return schemas.toArray(new XmlSchema[schemas.size()]);
	}

	/** The schemas of the target namespace ns ("" or null for no namespace). */
	public XmlSchema[] getSchemas(String ns) {
		List<XmlSchema> result = new ArrayList<XmlSchema>();
		for (XmlSchema s : schemas) {
			if (sameNamespace(ns, s.getTargetNamespace()))
				result.add(s);
		}
		return result.toArray(new XmlSchema[result.size()]);
	}

	public boolean contains(String ns) {
		return getSchemas(ns).length > 0;
	}

	/** Returns the namespace the first schema that declares prefix binds it to, or null. */
	public String getNamespaceOfPrefix(String prefix) {
		for (XmlSchema s : schemas) {
			String ns = s.getNamespaceOfPrefix(prefix);
			if (ns != null)
				return ns;
		}
		return null;
	}

	/**
	 * Loads and links the schemas that the imports and includes of the set name, until nothing is
	 * missing. An import of a namespace the set already has is linked to that schema. Documents
	 * that cannot be read are left unlinked.
	 */
	public void compile() {
		// size() is read on each pass, so schemas added by load during the loop are compiled too.
		// The loop ends when no new document is added.
		for (int i = 0; i < schemas.size(); i++) {
			XmlSchema schema = schemas.get(i);
			// Iterates a copy of the externals, so the loop is unaffected if they change while
			// other schemas are loaded.
			for (XmlSchemaExternal ext : new ArrayList<XmlSchemaExternal>(schema.getExternals())) {
				if (ext.getSchema() != null) {
					add(ext.getSchema());
					continue;
				}
				// An include takes the target namespace of the including schema.
				String ns = ext instanceof XmlSchemaImport ? ((XmlSchemaImport) ext).getNamespace()
						: schema.getTargetNamespace();
				String location = ext.getSchemaLocation();
				// A document already in the set under the resolved location is reused, not loaded
				// again.
				XmlSchema target = location == null ? null : findBySource(absolute(location, schema.getSourceURI()));
				// Without a location, or when the location is not in the set, an import links to
				// the first schema of its namespace.
				if (target == null && ext instanceof XmlSchemaImport) {
					XmlSchema[] known = getSchemas(ns);
					if (known.length > 0)
						target = known[0];
				}
				if (target == null && location != null) {
					try {
						target = load(ns, location, schema.getSourceURI());
					} catch (IOException e) {
						target = null;
					}
				}
				ext.setSchema(target);
			}
		}
	}

	/** Makes the schema object for a document being loaded; subclasses give their own kind. */
	protected XmlSchema createSchema() {
		return new XmlSchema();
	}

	private XmlSchema load(String ns, String location, String baseUri) throws IOException {
		// The resolver gets "" rather than null for a missing namespace or base.
		InputSource source = resolveEntity(ns == null ? "" : ns, location, baseUri == null ? "" : baseUri);
		if (source == null)
			source = new InputSource(absolute(location, baseUri));
		String systemId = source.getSystemId();
		// The resolver may answer a system id other than the location, so the set is searched
		// again by it.
		XmlSchema known = findBySource(systemId);
		if (known != null)
			return known;
		XmlSchema schema = createSchema();
		// A source with neither stream is opened as a URL by its system id; one without a system
		// id either gives no schema.
		if (source.getByteStream() == null && source.getCharacterStream() == null) {
			if (systemId == null)
				return null;
			systemId = XmlSchema.toSystemId(systemId);
			try (InputStream in = new URL(systemId).openStream()) {
				schema.read(in, systemId);
			}
		} else {
			schema.read(source);
		}
		// Added only after a successful read, so a read that throws adds nothing.
		add(schema);
		return schema;
	}

	/**
	 * Finds the document of an import or include; null here: the location is then opened as a URL against
	 * the base. A subclass may use its own resolver.
	 */
	protected InputSource resolveEntity(String ns, String location, String baseUri) {
		return null;
	}

	private XmlSchema findBySource(String systemId) {
		if (systemId != null) {
			for (XmlSchema s : schemas) {
				if (systemId.equals(s.getSourceURI()))
					return s;
			}
		}
		return null;
	}

	/** Resolves location against baseUri (both URLs or file names). */
	private static String absolute(String location, String baseUri) {
		String systemId = XmlSchema.toSystemId(location);
		if (baseUri != null && !baseUri.isEmpty()) {
			try {
				// URI parsing rejects spaces and backslashes, which file names may hold. For
				// example "../c/y.xsd" against "file:/a/b/x.xsd" resolves to "file:/a/c/y.xsd".
				String relative = location.replace(" ", "%20").replace('\\', '/');
				systemId = new URI(XmlSchema.toSystemId(baseUri)).resolve(relative).toString();
			} catch (Exception e) {
				// keep the location as it is
			}
		}
		return systemId;
	}

	/**
	 * Returns the built-in type that typeName is, or derives from through the types of the set,
	 * for example XmlTypeCode.QName for xbrli:QNameItemType; None when it cannot be followed.
	 */
	public XmlTypeCode getTypeCode(QName typeName) {
		Set<QName> seen = new HashSet<QName>();
		// The seen set ends the walk on a cycle of base types. The first name in the XML Schema
		// namespace decides, and an unknown local name there gives None.
		for (QName t = typeName; t != null && seen.add(t);) {
			if (XmlSchemaObject.XSD_NS.equals(t.getNamespaceURI())) {
				XmlTypeCode code = BUILT_IN.get(t.getLocalPart());
				return code == null ? XmlTypeCode.None : code;
			}
			XmlSchemaType type = findType(t);
			t = type == null ? null : type.getBaseTypeName();
		}
		return XmlTypeCode.None;
	}

	/** Returns whether typeName is baseTypeName or derives from it through the types of the set. */
	public boolean isDerivedFrom(QName typeName, QName baseTypeName) {
		if (baseTypeName == null)
			return false;
		Set<QName> seen = new HashSet<QName>();
		for (QName t = typeName; t != null && seen.add(t);) {
			if (t.equals(baseTypeName))
				return true;
			XmlSchemaType type = findType(t);
			t = type == null ? null : type.getBaseTypeName();
		}
		return false;
	}

	private XmlSchemaType findType(QName name) {
		for (XmlSchema s : schemas) {
			// The first schema of the namespace that defines the name wins.
			if (sameNamespace(name.getNamespaceURI(), s.getTargetNamespace())) {
				XmlSchemaType type = s.getTypeByName(name);
				if (type != null)
					return type;
			}
		}
		return null;
	}

	private static boolean sameNamespace(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
