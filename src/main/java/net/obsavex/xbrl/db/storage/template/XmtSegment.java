/*
 * XmtOccElement for segment content, adding nothing to its base.
 */
package net.obsavex.xbrl.db.storage.template;

public class XmtSegment extends XmtOccElement {

	public XmtSegment(XmtNode parent) {
		super(parent);
	}
}
