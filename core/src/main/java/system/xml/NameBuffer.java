package system.xml;

/**
 * A private, writable layer over a shared name table: the names of the base table are seen as they
 * are, names added here stay out of it.
 */
public class NameBuffer extends NameTable {
	/**
	 * Lookups try base first, so a name base holds always comes back as base's instance.
	 */
	public NameBuffer(XmlNameTable base) {
		super(base);
	}
}
