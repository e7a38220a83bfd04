package net.obsavex.xbrl.core.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

/**
 * Gathers the errors of a validation as they are reported, by section (a sheet, a rule group ...), and gives the
 * verification report: the entries of each section and the counts by level.
 */
public class VerificationReportBuilder {

	/** One reported error. */
	public static final class Entry {
		/**
		 * All fields are final, so the copied lists handed out share entries that never change.
		 */
		private final ErrorNode node;
		private final XbrlMessage message;
		private final String section;

		Entry(ErrorNode node, XbrlMessage message, String section) {
			this.node = node;
			this.message = message;
			this.section = section;
		}

		public ErrorNode getNode() {
			return node;
		}

		public XbrlMessage getMessage() {
			return message;
		}

		public String getSection() {
			return section;
		}

		public MsgLevel getLevel() {
			// A missing message or level counts as Error, both in the counts and in the report.
			return message == null || message.getLevel() == null ? MsgLevel.Error : message.getLevel();
		}
	}

	/**
	 * Linked maps keep first-reported order, which getSections and getReport rely on.
	 */
	private final Map<String, List<Entry>> sections = new LinkedHashMap<>();
	private final Map<MsgLevel, Integer> counts = new LinkedHashMap<>();

	/** Records an error node built for a message, under a section (null or empty: no section). */
	public synchronized void reportError(ErrorNode node, XbrlMessage message, String section) {
		// A null section is stored as the empty section, so null and "" share one list.
		Entry e = new Entry(node, message, section == null ? "" : section);
		sections.computeIfAbsent(e.getSection(), k -> new ArrayList<>()).add(e);
		// Counted by the same derived level as getLevel, so counts agree with the entries.
		counts.merge(e.getLevel(), 1, Integer::sum);
	}

	/** The sections in the order they were first reported. */
	public synchronized List<String> getSections() {
		// A copy, so callers cannot change the builder or see later reports through it.
		return new ArrayList<>(sections.keySet());
	}

	public synchronized List<Entry> getEntries(String section) {
		List<Entry> list = sections.get(section == null ? "" : section);
		// A copy for the same reason; an unknown section gives an empty list, never null.
		return list == null ? Collections.<Entry>emptyList() : new ArrayList<>(list);
	}

	/** How many errors of a level were reported. */
	public synchronized int getCount(MsgLevel level) {
		Integer n = counts.get(level);
		return n == null ? 0 : n;
	}

	/** The report as text: one block per section, one line per error, and the counts by level. */
	public synchronized String getReport() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<Entry>> s : sections.entrySet()) {
			// The empty section gets no header line.
			if (!s.getKey().isEmpty())
				sb.append('[').append(s.getKey()).append(']').append(System.lineSeparator());
			for (Entry e : s.getValue()) {
				sb.append(e.getLevel()).append('\t');
				// An entry without a message prints only its level.
				if (e.getMessage() != null)
					sb.append(e.getMessage().getQualifiedId() == null ? "" : e.getMessage().getQualifiedId())
							.append('\t').append(e.getMessage().getMessage());
				sb.append(System.lineSeparator());
			}
		}
		// Counts come in the order each level was first reported.
		for (Map.Entry<MsgLevel, Integer> c : counts.entrySet())
			sb.append(c.getKey()).append(": ").append(c.getValue()).append(System.lineSeparator());
		return sb.toString();
	}
}
