/*
 * Receives text messages through its single message method.
 */
package net.obsavex.xbrl.filing.conv;

public interface Callback {
    void message(String text);
}
