/*
 * A cached row of fields, kept both in a map keyed by upper-case column name and in a list in
 * insertion order. hashCode returns a stored value that only calcHash or calcPrimayKeyHash sets,
 * so one of them must run before rows go into hash collections. equals compares field by field,
 * skipping REPORT_ID, or compares only the stored hashes when hashOnly is set. Rows sort by an id
 * resolved from several candidate columns.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.db.util.SecurityUtil;

/**
 * 存储字段行缓存
 * 
 */
public class CacheRecord implements Comparable<CacheRecord> {

	protected final Map<String, CacheField> fields = new HashMap<>();
	private List<CacheField> fieldList = new ArrayList<CacheField>();// 保存列序号

	/**
	 * ID 列名
	 */
	private String idColumn;

	private int hash; // 属性字段的 Hash 

	 boolean hashOnly;

	CacheRecord parent;

	CacheRecord (String idColumn ) {
		this.idColumn=idColumn;
	}

	public CacheRecord() {

	}

	/**
	 * Adding a column name twice keeps the latest field in the map but both entries in the list.
	 */
	public void addField(CacheField field) {
		if (field == null) {
			return;
		}
		this.fields.put(field.getColumnName(), field);
		this.fieldList.add(field);
	}

	Collection<String> getFieldNames() {
		return this.fields.keySet();
	}

	/**
	 * The list comes from SecurityUtil.getClones over fieldList, in insertion order.
	 */
	public List<CacheField> getFields() {
		return SecurityUtil.getClones(this.fieldList);
	}

	/**
	 * Walks only r2's fields, so a column present only in this row is ignored, while a column
	 * missing from this row makes the rows unequal.
	 */
	boolean equalsExcept(CacheRecordMem r2, String excludeColumnName, Set<String> namesSet) {
		for (CacheField f2 : r2.getFields()) {

			if (excludeColumnName != null && excludeColumnName.equals(f2.getColumnName())) {
				continue;
			}
			if (namesSet != null && namesSet.contains(f2.getColumnName())) {
				continue;
			}

			CacheField f1 = this.fields.get(f2.getColumnName());
			if (f1 == null || !f2.equals((f1))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When hashOnly is set, equal stored hashes are enough. Against a CacheRecordMem, every column
	 * except REPORT_ID is compared. Any other type falls back to Object identity.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (this.hashOnly) {
			int h1 = this.hashCode();
			int h2 = other.hashCode();
			return h1 == h2 ? true : false;
		}

		if (other instanceof CacheRecordMem) {
			return this.equalsExcept((CacheRecordMem) other, "REPORT_ID", null);
		} else {
			return super.equals(other);
		}
	}

	/**
	 * An empty or null column list gives false, and so does a column missing on either side.
	 */
	boolean equalsOn(CacheRecordMem r2, List<String> vals) {
		if (vals == null || vals.size() == 0) {
			return false;
		}

		for (String columnName : vals) {

			CacheField f2 = r2.fields.get(columnName);
			CacheField f1 = this.fields.get(columnName);
			if (f2 == null || f1 == null || !f2.equals(f1)) {
				return false;
			}
		}
		return true;
	}

	boolean isRoot() {
		if (this.parent == null) {
			return true;
		}
		return false;
	}

	private long id;

	/**
	 * id 0 means unresolved. The method tries idColumn, then ID_, ID and ID#, and stops at the
	 * first non-zero long; the result is cached once it is non-zero.
	 */
	long getId() {
		if (this.id == 0L) {
			CacheField field = null;
			if (this.idColumn != null) {
				field = this.fields.get(this.idColumn);
				if (field != null) {
					this.id = field.getLong();
				}
			}
			if (this.id == 0L) {
				field = this.fields.get("ID_");
				if (field != null) {
					this.id = field.getLong();
				}
			}
			if (this.id == 0L) {
				field = this.fields.get("ID");
				if (field != null) {
					this.id = field.getLong();
				}
			}
			if (this.id == 0L) {
				field = this.fields.get("ID#");
				if (field != null) {
					this.id = field.getLong();
				}
			}

		}
		return this.id;

	}

	void setId(long v) {
		this.id = v;
	}

	boolean hasField(String column_Name) {
		return this.fields.containsKey(column_Name);
	}

	/**
	 * Sums the field hashes, so column order does not matter and overflow wraps. Missing columns
	 * and unnecessaryName are skipped. Field hashCode may normalise values in place.
	 */
	public void calcHash(Collection<String> columnNames, String unnecessaryName) {
		int h = 0;
		for (String col_name : columnNames) {
			if (unnecessaryName != null && unnecessaryName.equals(col_name)) {
				continue;
			}
			CacheField f = this.fields.get(col_name);
			if (f == null) {
				continue;
			}
			h += f.hashCode();
		}
		this.hash = h;
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

	public void calcPrimayKeyHash(List<String> pks) {
		int h = 0;
		if (pks == null || pks.size() == 0) {
			this.hash = 0;
			return;
		}
		for (String pk : pks) {
			CacheField f = this.fields.get(pk);
			if (f == null) {
				continue;
			}
			h += f.hashCode();
		}
		this.hash = h;
	}

	/**
	 * Orders by id, and a null argument sorts after this record.
	 */
	@Override
	public int compareTo(CacheRecord other) {
		if (other == null) {
			return -1;
		}
		long c = this.getId() - other.getId();
		return (c < 0) ? -1 : (c > 0) ? 1 : 0;
	}

}
