/*
 * Lists the comparison kinds: Unkown, Simple and Presentation.
 */
package net.obsavex.xbrl.versioning;

public enum XbrlCmpType {
    Unkown,
    
    Simple,
    
    Presentation
}
