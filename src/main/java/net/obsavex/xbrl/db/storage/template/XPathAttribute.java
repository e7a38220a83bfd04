/*
 * Marker annotation carrying an XPath string.
 */
package net.obsavex.xbrl.db.storage.template;

/**
 * With no retention annotation, reflection cannot read it at runtime.
 */
public @interface XPathAttribute {
	String value();
}
