/*
 * Combines the workbook configurations in entries and answers questions across all of them: which
 * tables exist, their configuration, delete-insert mode and transaction level. Table names and the
 * key are computed lazily and cached, and deriveConfig builds a copy with table-name prefixes
 * replaced. String properties and listed tables narrow what is imported.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class XdbConfig {
	final List<WorkbookConfigLoader> entries = new ArrayList<WorkbookConfigLoader>();

	public List<String> getFiles() {
		List<String> files = new ArrayList<String>();
		for (WorkbookConfigLoader ds : entries) {
			files.add(ds.getPath());
		}

		return files;
	}

	private String key;
	public String getKey() {
		// An empty result is not cached and is rebuilt on each call; setKey overrides the derived
		// value.
		if (StringUtils.isEmpty(key)) {
			String key = entries.size() == 1 ? entries.get(0)
					.getSourcePath() : null;
			// Several entries give their source paths joined by ';', e.g. "a;b", skipping null
			// entries; no entries give null.
			if (entries.size() > 1) {
				key = null;
				for (WorkbookConfigLoader ds : entries) {
					if (ds == null)
						continue;
					
					if (key != null)
						key += ";" + ds.getSourcePath();
					else
						key = ds.getSourcePath();
				}
			}
			this.key = key;
		}
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	private XdbConfig cachedConfig;
	private String newPrefix;

	/**
	 * 派生出表名前缀替换后的配置, 最近一次的结果按 newPrefix 缓存.
	 * 
	 * @param oldPrefix
	 *            被替换的表名前缀.
	 * @param newPrefix
	 *            替换后的表名前缀
	 */
	XdbConfig deriveConfig(String oldPrefix, String newPrefix) {
		// Only the most recent derivation is cached; another newPrefix replaces it.
		if (cachedConfig != null
				&& StringUtils.equals(cachedConfig.newPrefix, newPrefix))
			return cachedConfig;
		
		XdbConfig dsConfig = new XdbConfig();
		// The new config is cached before it is filled in, so it is never built twice for the same
		// newPrefix.
		cachedConfig = dsConfig;
		dsConfig.newPrefix = newPrefix;

		// Names are copied with the prefix replaced only if they were already loaded; otherwise
		// the new config computes them from its cloned entries.
		if (tableNames != null) {
			dsConfig.tableNames = new ArrayList<String>();
			for (String table : tableNames)
				dsConfig.tableNames.add(WorkbookConfigLoader.replacePrefix(
						table, oldPrefix, newPrefix));
		}

		// Apart from table names and entries, the new config starts with derived false and empty
		// properties, names and listed tables.
		dsConfig.derived = false;

		for (WorkbookConfigLoader loader : entries) {
			dsConfig.entries.add(loader.cloneWithPrefix(oldPrefix, newPrefix));
		}
		return dsConfig;
	}

	XdbConfig() {
	}

	/** 任一条目被修改过时返回 true. */
	boolean allTablesFlagged() {
		for (WorkbookConfigLoader ds : entries) {
			if (ds.isModified())
				return true;
		}
		return false;
	}

	final Map<String, String> properties = new HashMap<String, String>();
	final Set<String> names = new HashSet<String>();

	boolean isImportAllTables() {
		if (properties.containsKey("IMPORT_ALL_TABLES")) {
			String propValue = properties.get("IMPORT_ALL_TABLES");
			// A missing property means import all tables; a present one enables it only for "true"
			// or "1" in any case, so "yes" turns it off.
			return propValue != null
					&& (propValue.equalsIgnoreCase("true") || propValue
							.equalsIgnoreCase("1")) ? true : false;
		}

		return true;
	}

	boolean isPropertyEnabled(String name) {
		// The name is upper-cased before lookup, so properties are found only under upper-case
		// keys; a missing one counts as disabled.
		String value = properties.get(name.toUpperCase());
		return value != null
				&& (value.equals("1") || value.equalsIgnoreCase("true"));
	}

	public List<ConfigTable> getConfigTable(String tableName) {
		List<ConfigTable> result = new ArrayList<ConfigTable>();
		// Looks up each entry by the exact name given, whereas getTableNames returns names
		// upper-cased and trimmed; the result is empty, not null, when nothing matches.
		for (WorkbookConfigLoader ds : entries) {
			List<ConfigTable> table = ds.tables.get(tableName);
			if (table != null)
				result.addAll(table);
		}
		return result;
	}

	/** 表名列表. 已排序, 全部大写 */
	private List<String> tableNames;

	public List<String> getTableNames() {
		// Built once from all entries, upper-cased, trimmed, without duplicates and sorted; later
		// changes to entries are not reflected.
		if (tableNames == null) {
			List<String> result = new ArrayList<String>();
			for (WorkbookConfigLoader ds : entries) {
				for (String tableName : ds.tables.keySet()) {
					tableName = tableName.toUpperCase().trim();
					if (!result.contains(tableName))
						result.add(tableName);
				}
			}

			Collections.sort(result);
			this.tableNames = result;
		}
		return tableNames;
	}
	
	/**
	 * Loading the names before deriveConfig lets the derived config take over the prefixed list.
	 */
	void loadTableNames() {
		this.getTableNames();
	}

	private boolean derived;

	boolean isDerived() {
		return this.derived;
	}

	void setDerived(boolean derived) {
		this.derived = derived;
	}

	private List<String> listedTables;
	
	List<String> getListedTables() {
		// Without any explicitly listed table, all table names count as listed.
		if (listedTables != null)
			return listedTables;
		
		return getTableNames();
	}

	void addListedTable(String table) {
		if (listedTables == null)
			listedTables = new ArrayList<String>();

		// Duplicates are skipped and insertion order is kept.
		if (!listedTables.contains(table))
			listedTables.add(table);
	}

	boolean isDeleteInsertTable(String tableName) {
		for (WorkbookConfigLoader ds : entries) {
			List<ConfigTable> table = ds.tables.get(tableName);
			if (table != null && table.size() > 0) {
				for (ConfigTable mode : table) {
					if (mode.isDeleteInsertMode())
						return true;
				}
			}
		}
		return false;
	}
	
	TransactionLevel getTransactionLevel2(String tableName) {
		// The first level other than Inherited wins, searching entries in order and each entry's
		// tables in order; Inherited is returned only when no table sets one.
		for (WorkbookConfigLoader ds : entries) {
			List<ConfigTable> table = ds.tables.get(tableName);
			if (table != null && table.size() > 0) {
				for (ConfigTable mode : table) {
					TransactionLevel lv = mode.getTransactionLevel();
					if (lv != TransactionLevel.Inherited)
						return lv;
				}
			}
		}
		return TransactionLevel.Inherited;
	}
}
