package net.obsavex.xbrl.core;

/**
 * A link:schemaRef of an instance.
 */
public class SchemaRef extends SimpleLink {

	public SchemaRef(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
