package net.obsavex.xbrl.core.conformance;

import system.qizx.xdm.XdmElement;

/**
 * An instance a variation names: an input instance among its data, or the instance a formula variation expects
 * as output.
 */
public class InstanceFile extends DataFile {

	/**
	 * Made only below a variation or its result; elsewhere an instance element makes no node.
	 */
	InstanceFile(TestCaseDocument document, XdmElement element) {
		super(document, element);
	}
}
