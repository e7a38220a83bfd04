package net.obsavex.xbrl.core.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

/**
 * Loads the message catalogs: the resource {@code /net/obsavex/xbrl/core/messages/<CATALOG>[_<lang>].properties},
 * one line per message, {@code id = Level|text} (the level is a {@link MsgLevel} name; without one the message is
 * an error). A language's file falls back, message by message, to the catalog's default file; a catalog file with
 * {@code @extends = OTHER} takes the messages of catalog OTHER that it does not define itself.
 */
public final class MessageManager {
	private static final String BASE = "/net/obsavex/xbrl/core/messages/";
	private static final Map<String, MessageGroup> groups = new ConcurrentHashMap<>();

	private MessageManager() {
	}

	/** The messages of a catalog in a language (null or empty: the default language); never null. */
	public static MessageGroup getMessageGroup(String catalog, String lang) {
		String cat = catalog == null ? "" : catalog.trim().toUpperCase();
		String lg = lang == null ? "" : lang.trim();
		return groups.computeIfAbsent(cat + "|" + lg, k -> load(cat, lg));
	}

	private static MessageGroup load(String catalog, String lang) {
		MessageGroup group = new MessageGroup(catalog, lang);
		read(group, BASE + catalog + ".properties");
		if (!lang.isEmpty()) {
			int i = lang.indexOf('-');
			if (i > 0)
				read(group, BASE + catalog + "_" + lang.substring(0, i) + ".properties");
			read(group, BASE + catalog + "_" + lang + ".properties");
		}
		return group;
	}

	private static void read(MessageGroup group, String resource) {
		InputStream in = MessageManager.class.getResourceAsStream(resource);
		if (in == null)
			return;
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + resource, e);
		}
		String base = p.getProperty("@extends");
		if (base != null && !base.trim().equalsIgnoreCase(group.getCatalog()))
			read(group, BASE + base.trim().toUpperCase() + ".properties");
		for (String id : p.stringPropertyNames())
			if (!id.startsWith("@"))
				group.put(parse(group.getCatalog(), id, p.getProperty(id)));
	}

	static XbrlMessage parse(String catalog, String id, String value) {
		MsgLevel level = MsgLevel.Error;
		String text = value;
		int bar = value.indexOf('|');
		if (bar > 0) {
			try {
				level = MsgLevel.valueOf(value.substring(0, bar).trim());
				text = value.substring(bar + 1);
			} catch (IllegalArgumentException e) {
				text = value;
			}
		}
		return new XbrlMessage(catalog, catalog.toLowerCase(), id, text.trim(), level);
	}
}
