package net.obsavex.xbrl.core;

/**
 * The arcrole types of a schema or a DTS, by arcrole URI.
 */
public class ArcroleTypeCollection extends UriTypeCollection<ArcroleType> {

	public ArcroleTypeCollection() {
		// Types are keyed by their arcrole URI.
		super(ArcroleType::getArcroleURI, ArcroleType[]::new);
	}

	public ArcroleType[] getArcroleTypeById(String id) {
		// An array, since more than one type may share an id.
		return byId(id);
	}
}
