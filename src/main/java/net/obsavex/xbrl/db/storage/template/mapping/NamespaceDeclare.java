/*
 * Carries one prefix-to-namespace binding of the mapping, written as a namespaceDeclare element
 * and read back from that element's prefix and namespaceURI attributes.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;

/**
 * 命名空间声明节点子项类定义
 */
public class NamespaceDeclare {
	/**
	 * Prefix of Namespace
	 */
	public String Prefix;
	/**
	 * 命名空间
	 */
	public String NamespaceURI;
	
	public String UId;
	
	/**
	 * 判断命名空间是否为空值
	 */
	public boolean IsEmpty(){
		// Only the URI counts: a declaration that has a prefix but a null or empty URI is empty.
		return StringUtils.isEmpty(NamespaceURI);
	}
	/**
	 * 写命名空间声明节点
	 */
	public void WriteContent(XMLStreamWriter writer) throws XMLStreamException{
		//namespaceDeclare
		writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "namespaceDeclare");
		writer.writeAttribute("prefix", Prefix);
		writer.writeAttribute("namespaceURI", NamespaceURI);
		writer.writeEndElement();
	}
	
	void loadAttributes(XdmElement element) {
		// A DataModelException is printed and swallowed, so fields read before the failure keep
		// their new values and the rest keep their old ones.
		try
		{
    		Node[] nodes = element.getAttributes();
            for (Node node : nodes) {
            	String lname =node.getNodeName().getLocalPart();
                String value=node.getStringValue();
                if ("prefix".equals(lname))
            		Prefix = value;
            	else if ("namespaceURI".equals(lname))
            		NamespaceURI = value;
            }
		}
		catch(DataModelException error)
		{
			error.printStackTrace();
		}
	}
}
