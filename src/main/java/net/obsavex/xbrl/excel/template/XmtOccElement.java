/*
 * Wraps a detached "occChild" element whose inner XML holds occ content. The element is created in
 * the constructor, in the document found through the parent chain or in a new empty document. Its
 * inner XML is read and replaced through this wrapper, and parse errors are printed rather than
 * thrown.
 */
package net.obsavex.xbrl.excel.template;

import java.io.IOException;

import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class XmtOccElement extends XmtNode {

    private XdmElement ownerElement;

    public XmtOccElement(XmtNode parent) {
        super(parent);
        // super has already stored the parent, so findDocument can walk the chain from inside the
        // constructor.
        XdmDocument doc=findDocument();
        if(doc==null){
            doc=new XdmDocument(new CoreDataModel(""));
        }
        ownerElement=doc.createElement("","occChild","");
    }

    public String getInnerXml() {
        if (ownerElement != null) {
            try {
                return ownerElement.getInnerXml();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Unlike XmtOcc, this returns null rather than "" when the content cannot be read.
        return null;
    }

    public void setInnerXml(String value) {
        if(ownerElement!=null) {
            try {

                ownerElement.setInnerXml(value);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }else{
            XdmDocument doc=findDocument();
            if(doc==null){
                doc=new XdmDocument(new CoreDataModel(""));
            }
            ownerElement=doc.createElement("","occChild","");
            try {
                ownerElement.setInnerXml(value);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public XdmElement getOwnerElement(){
        return ownerElement;
    }
}
