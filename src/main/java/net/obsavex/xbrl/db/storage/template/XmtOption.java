/*
 * Empty placeholder type with only a no-argument constructor.
 */
package net.obsavex.xbrl.db.storage.template;

public class XmtOption {

	public XmtOption(){
		
	}
}
