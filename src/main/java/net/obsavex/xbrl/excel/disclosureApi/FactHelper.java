/*
 * Reads the custom lock attribute, in this module's own namespace, on an XBRL fact to tell whether
 * the fact is locked.
 */
package net.obsavex.xbrl.excel.disclosureApi;

import net.obsavex.xbrl.core.Fact;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class FactHelper {
	public final static String customNamespaceURI = "http://report.obsavex.net/xbrl";
	public static final QName customLockQName = IQName.get(customNamespaceURI, "lock");
	
	/**
	 * Only the exact text "true" counts; a missing attribute or any other text gives false.
	 */
	public static boolean isLocked(Fact fact) {
		return "true".equals(fact.getAttributeValue(customLockQName));
	}
}
