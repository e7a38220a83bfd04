package system.xml.schema;

/** The value of elementFormDefault, attributeFormDefault and form. */
public enum XmlSchemaForm {
	/**
	 * parse is case-sensitive: null and any other value give NONE, whose getValue is null.
	 */
	NONE(null), QUALIFIED("qualified"), UNQUALIFIED("unqualified");

	private final String value;

	XmlSchemaForm(String value) {
		this.value = value;
	}

	/** The attribute value, null for NONE. */
	public String getValue() {
		return value;
	}

	public static XmlSchemaForm parse(String value) {
		if ("qualified".equals(value))
			return QUALIFIED;
		if ("unqualified".equals(value))
			return UNQUALIFIED;
		return NONE;
	}
}
