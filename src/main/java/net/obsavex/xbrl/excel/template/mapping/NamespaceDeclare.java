/*
 * Holds one prefix-to-namespace binding of the mapping file, read from and written as an
 * m:namespaceDeclare element.
 */
package net.obsavex.xbrl.excel.template.mapping;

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
	
	/**
	 * 判断命名空间是否为空值
	 */
	public boolean IsEmpty(){
		return StringUtils.isEmpty(NamespaceURI);
	}
	/**
	 * 写命名空间声明节点
	 */
	public void WriteContent(XMLStreamWriter writer) throws XMLStreamException{
		//namespaceDeclare
		writer.writeStartElement("m", "namespaceDeclare", "http://mapping.excel.org/2012/mapping");
		writer.writeAttribute("prefix", Prefix);
		writer.writeAttribute("namespaceURI", NamespaceURI);
		writer.writeEndElement();
	}
	
	/**
	 * Fields that are absent on the element keep their previous values.
	 */
	void readElement(XdmElement element) {
		try
		{
            // Attributes are matched by local name only, and any others are ignored. A
            // DataModelException is printed, and the values read before it are kept.
            for (Node node : element.getAttributes()) {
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
