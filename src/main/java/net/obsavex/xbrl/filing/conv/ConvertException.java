/*
 * Checked exception that carries only a message string, with no cause.
 */
package net.obsavex.xbrl.filing.conv;

public class ConvertException extends Exception {
    private static final long serialVersionUID = -9053051088201013748L;

    public ConvertException(String message) {
        super(message);
    }

}
