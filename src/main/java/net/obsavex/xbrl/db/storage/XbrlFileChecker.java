package net.obsavex.xbrl.db.storage;

public interface XbrlFileChecker {

	/**
	 * 在真正访问XBRL数据之前调用。
	 * @param xbrlFile
	 * @param items
	 */
	void beforeImportXbrl(String xbrlFile, XdbResults items);

}
