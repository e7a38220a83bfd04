/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.obsavex.xbrl.excel.formula;

class UnusedMarker {

}
