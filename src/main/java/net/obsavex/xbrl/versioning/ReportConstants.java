/*
 * Defines a namespace URI and two qualified names, id and tag, built in that namespace for shared
 * use.
 */
package net.obsavex.xbrl.versioning;

import system.qizx.xdm.IQName;

public class ReportConstants   {
	public static final  String ObsavexNamespaceURI ="http://www.obsavex.net" ;
	
	public static final IQName id = IQName.get(ObsavexNamespaceURI, "id"); 
	public static final IQName tag = IQName.get(ObsavexNamespaceURI, "tag");
}
