/*
 * Scenario node that adds nothing to what it inherits from XmtOccElement.
 */
package net.obsavex.xbrl.excel.template;

/**
 * 场景。
 */
public class XmtScenario extends XmtOccElement {
	public XmtScenario(XmtNode parent) {
		super(parent);
	}
}
