/*
 * Base for filters gathered by values; the name defaults to QName.Empty.
 */
package net.obsavex.xbrl.db.storage;

import system.qizx.api.QName;

abstract class XdbFilter {
	abstract boolean isEmpty();

	QName getName() {
		return QName.Empty;
	}
}
