/*
 * Accepts plain text messages at four levels: error, warn, message and debug.
 */
package net.obsavex.xbrl.excel.report;

public interface ILogTrace {
    void error(String msg);

    void warn(String msg);

    void message(String msg);

    void debug(String msg);
}
