/*
 * Empty type with no members; XmtOptions stores its instances.
 */
package net.obsavex.xbrl.db.storage.template;

public class XmtSelect {
}
