/*
 * Segment node that adds nothing to what it inherits from XmtOccElement.
 */
package net.obsavex.xbrl.excel.template;

/**
 * 段定义。
 */
public class XmtSegment  extends  XmtOccElement {
	public XmtSegment(XmtNode parent) {
		super(parent);
	}
}
