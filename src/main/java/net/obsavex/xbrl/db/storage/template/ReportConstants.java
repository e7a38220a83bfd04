/*
 * Namespace URIs used for mapping and template documents, XBRL dimension instances and the product
 * namespace.
 */
package net.obsavex.xbrl.db.storage.template;

// 报告元数据。报告类型无关的数据。
public class ReportConstants
{
	public static final String MappingURI = "http://mapping.excel.org/2013/db-mapping";
	public static final String TemplateURI = "http://mapping.excel.org/2013/db-template";
	public static final String xbrldiURI = "http://xbrl.org/2006/xbrldi";
	public static final String ObsavexNamespaceURI = "http://www.obsavex.net";	
}
