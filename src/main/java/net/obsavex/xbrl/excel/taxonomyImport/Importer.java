/*
 * Abstract base that keeps an XBRL instance and a taxonomy set for subclasses.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

/**
 * 根据工作簿导入实体，导入选项
 * 
 */
public abstract class Importer {
	/**
	 * 是否提供了实例文档
	 */
	protected final boolean byInstance;
	protected final XbrlInstance xbrlInstance;
	protected final TaxonomySet dts;

	public Importer(XbrlInstance xbrlInstance, TaxonomySet dts) {
		this.dts = dts;
		this.xbrlInstance = xbrlInstance;
		// byInstance is fixed here: it is true exactly when a non-null instance was passed.
		byInstance = this.xbrlInstance != null;
	}
}
