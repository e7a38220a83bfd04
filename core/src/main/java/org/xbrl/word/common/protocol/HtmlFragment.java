package org.xbrl.word.common.protocol;

/**
 * A piece of report HTML handed back with the key content of a report; the key content keeps a
 * list of them for the caller.
 */
public class HtmlFragment {
}
