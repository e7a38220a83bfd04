/*
 * Holds a block of XML content under its own detached occChild element, created at construction in
 * the template document, or in a fresh one when there is none. getInnerXml and setInnerXml read
 * and replace that element's children, and serialising failures are printed.
 */
package net.obsavex.xbrl.db.storage.template;

import java.io.IOException;

import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XmtOccElement extends XmtNode {
	
	private XdmElement ownerElement;
	
	public XmtOccElement(XmtNode parent) {
		super(parent);
		XdmDocument doc = this.getDocument();
		if (doc == null) {
			doc = new XdmDocument(new CoreDataModel(""));
		}
		ownerElement = doc.createElement("", "occChild", "");
	}
	
	/**
	 * Returns null rather than an empty string when the content cannot be read, unlike
	 * XmtOcc.getInnerXml.
	 */
	public String  getInnerXml(){
		if (ownerElement != null) {
			try {
				return ownerElement.getInnerXml();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void setInnerXml(String  value){
		if (ownerElement!=null) {
			try {
				ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			XdmDocument doc = this.getDocument();
			if (doc == null) {
				doc = new XdmDocument(new CoreDataModel(""));
			}
			ownerElement = doc.createElement("", "occChild", "");
			try {
				ownerElement.setInnerXml(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public XdmElement getOwnerElement() {
		return ownerElement;
	}
}
