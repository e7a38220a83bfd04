/*
 * XmtOccElement for scenario content, adding nothing to its base.
 */
package net.obsavex.xbrl.db.storage.template;

public class XmtScenario extends XmtOccElement {

	public XmtScenario(XmtNode parent) {
		super(parent);

	}
}
