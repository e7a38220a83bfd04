/*
 * Declares a public class with no fields or methods, so its instances carry no state.
 */
package net.obsavex.xbrl.excel.spreadjs;

public class NamedStyle {

}
