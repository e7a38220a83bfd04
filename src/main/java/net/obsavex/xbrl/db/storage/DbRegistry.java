/*
 * Holds three lists gathered while reading configuration: column specs, row syncers and names.
 * addEntry and addDynaClass ignore null and items already present by equals, while addName keeps
 * duplicates; hasEntry matches spec names ignoring case. The getters return the live lists, so a
 * caller's changes alter the registry.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class DbRegistry {
	private final List<ColumnSpec> entries = new ArrayList();
	private final List<RowSyncer> dynaClasses = new ArrayList();
	private final List<String> names = new ArrayList();

	List<String> getNames() {
		return this.names;
	}

	void addName(String name) {
		this.names.add(name);
	}

	List<RowSyncer> getDynaClasses() {
		return this.dynaClasses;
	}

	void addDynaClass(RowSyncer o) {
		if ((o != null) && (!this.dynaClasses.contains(o)))
			this.dynaClasses.add(o);
	}

	boolean hasEntry(String n) {
		for (ColumnSpec e : this.entries) {
			if (StringUtils.equalsIgnoreCase(n, e.getName()))
				return true;
		}
		return false;
	}

	void addEntry(ColumnSpec spec) {
		if ((spec != null) && (!this.entries.contains(spec)))
			this.entries.add(spec);
	}
}
