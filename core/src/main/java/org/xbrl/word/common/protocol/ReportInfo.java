package org.xbrl.word.common.protocol;

/**
 * Marks the settings of a report run that are handed over the service protocol.
 */
public interface ReportInfo {
}
