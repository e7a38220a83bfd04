package system.xml;

/**
 * A table of atomized names: each distinct string is stored once, so names taken from the table can be
 * compared with ==.
 */
public abstract class XmlNameTable {
	/** The stored instance equal to {@code name}, storing {@code name} first when it is new. */
	public abstract String add(String name);

	/** The stored instance equal to {@code name}, or null when the table does not hold it. */
	public abstract String lookup(String name);

	/** True when no name may be added to this table. */
	public boolean isReadOnly() {
		// Writable by default; a table that can be closed to new names overrides this.
		return false;
	}
}
