/*
 * Returns the first schema a taxonomy set holds for a namespace when that schema is an XbrlSchema.
 */
package net.obsavex.xbrl.excel.utils;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlSchema;

import system.xml.schema.XmlSchema;

public class XbrlExtHelper {
	/**
	 * 加载命名空间对应的XbrlSchema，第一个Schema不是XbrlSchema时返回null。
	 */
	public static XbrlSchema getSchema(TaxonomySet dts, String namespace) {
		XmlSchema[] ss = dts.getSchemas(namespace);
		// A null or empty schema array also gives null.
		if ((ss != null) && (ss.length > 0) && (ss[0] instanceof XbrlSchema)) {
			return (XbrlSchema) ss[0];
		}
		return null;
	}

}
