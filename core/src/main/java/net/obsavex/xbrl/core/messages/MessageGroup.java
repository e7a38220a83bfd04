package net.obsavex.xbrl.core.messages;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlMessage;

/**
 * The message templates of one catalog (XBRL, FORMULA, FILING ...) in one language, by id. A template's text has
 * {0}, {1} ... for the values that {@link XbrlMessage#CloneMessage(Object...)} fills in.
 */
public class MessageGroup {
	private final String catalog;
	private final String lang;
	private final Map<String, XbrlMessage> messages = new LinkedHashMap<>();

	/**
	 * Only MessageManager builds groups. The catalog name is already upper-cased there.
	 */
	MessageGroup(String catalog, String lang) {
		this.catalog = catalog;
		this.lang = lang;
	}

	/**
	 * A later message with the same id replaces the earlier one. MessageManager relies on this to
	 * layer files over each other.
	 */
	void put(XbrlMessage message) {
		messages.put(message.getId(), message);
	}

	public String getCatalog() {
		return catalog;
	}

	/** The template of an id, or null when the catalog has none. */
	public XbrlMessage getMessage(String id) {
		// The id is trimmed before lookup, so " 12 " finds "12". A null id gives null instead of
		// throwing.
		return id == null ? null : messages.get(id.trim());
	}

	/**
	 * The int is formatted without leading zeros, so a key written as "012" is not found this way.
	 */
	public XbrlMessage getMessage(int id) {
		return getMessage(Integer.toString(id));
	}

}
