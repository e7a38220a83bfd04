package system.xml;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe name table. It may sit on a parent table: names are looked up there first and new ones
 * are stored here, so the parent is never changed.
 */
public class NameTable extends XmlNameTable {
	private final XmlNameTable parent;
	private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<String, String>();
	private volatile boolean readOnly;

	public NameTable() {
		this(null);
	}

	/** A table on top of {@code parent} (may be null). */
	public NameTable(XmlNameTable parent) {
		this.parent = parent;
	}

	@Override
	public String add(String name) {
		if (name == null)
			return null;
		// An instance already in the parent or here is returned before the read-only check, so a
		// closed table still answers known names.
		String s = lookup(name);
		if (s != null)
			return s;
		if (readOnly)
			throw new UnsupportedOperationException("The name table is read-only: " + name);
		// When two threads add the same new name at once, both get the instance stored first,
		// keeping == comparisons valid.
		s = names.putIfAbsent(name, name);
		return s == null ? name : s;
	}

	@Override
	public String lookup(String name) {
		if (name == null)
			return null;
		if (parent != null) {
			String s = parent.lookup(name);
			if (s != null)
				return s;
		}
		return names.get(name);
	}

	/** True once the table has been closed to new names (by its owner, when it is shared). */
	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		readOnly = value;
	}
}
