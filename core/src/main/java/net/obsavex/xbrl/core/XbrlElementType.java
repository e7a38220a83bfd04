/*
 * Names the kinds of typed node that XbrlDocument.getTypedNodes can list, each with the element
 * name it matches. ExtendedLink, Arc, Resource and Fact carry null names because collect matches
 * them by Java class instead.
 */
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.formula.FormulaElements;

/**
 * Kinds of typed nodes that a document can list with {@link XbrlDocument#getTypedNodes(XbrlElementType)}.
 */
public enum XbrlElementType {
	Linkbase(XbrlConstants.Link, "linkbase"), ExtendedLink(null, null), Arc(null, null), Locator(XbrlConstants.Link, "loc"),
	Resource(null, null), RoleType(XbrlConstants.Link, "roleType"), ArcroleType(XbrlConstants.Link, "arcroleType"),
	Context(XbrlConstants.Xbrli, "context"), Unit(XbrlConstants.Xbrli, "unit"), Fact(null, null),
	CustomFunction(XbrlConstants.Variable, "function"),
	CustomFunctionImplementation(FormulaElements.CUSTOM_FUNCTION, "implementation");

	/**
	 * Read directly by XbrlDocument.collect, and only for the kinds that have names.
	 */
	final String namespaceURI;
	final String localName;

	XbrlElementType(String ns, String local) {
		this.namespaceURI = ns;
		this.localName = local;
	}
}
