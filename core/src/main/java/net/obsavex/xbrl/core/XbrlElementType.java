package net.obsavex.xbrl.core;

/**
 * Kinds of typed nodes that a document can list with {@link XbrlDocument#getTypedNodes(XbrlElementType)}.
 */
public enum XbrlElementType {
	Linkbase(XbrlConstants.Link, "linkbase"), ExtendedLink(null, null), Arc(null, null), Locator(XbrlConstants.Link, "loc"),
	Resource(null, null), RoleType(XbrlConstants.Link, "roleType"), ArcroleType(XbrlConstants.Link, "arcroleType"),
	Context(XbrlConstants.Xbrli, "context"), Unit(XbrlConstants.Xbrli, "unit"), Fact(null, null),
	CustomFunction("http://xbrl.org/2008/variable", "function"),
	CustomFunctionImplementation("http://xbrl.org/2010/custom-function", "implementation");

	final String namespaceURI;
	final String localName;

	XbrlElementType(String ns, String local) {
		this.namespaceURI = ns;
		this.localName = local;
	}
}
