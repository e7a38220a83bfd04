package system.text;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns HTML (or XHTML) into plain text: tags, comments, scripts and styles are dropped, character
 * references are decoded, whitespace is collapsed as a browser does, block elements and {@code <br>}
 * start new lines, and table cells on one row are separated by a tab.
 */
public final class Html2Text {
	private Html2Text() {
	}

	public static String toText(String html) {
		if (html == null)
			return null;
		StringBuilder out = new StringBuilder(html.length());
		StringBuilder text = new StringBuilder();
		int n = html.length();
		int i = 0;
		while (i < n) {
			char c = html.charAt(i);
			// Text is gathered raw and decoded only at flush, after tags are split off, so a
			// decoded "&lt;" never starts a tag.
			if (c != '<') {
				text.append(c);
				i++;
				continue;
			}
			// An unclosed comment swallows the rest of the input.
			if (html.startsWith("<!--", i)) {
				int end = html.indexOf("-->", i + 4);
				i = end == -1 ? n : end + 3;
				continue;
			}
			if (html.startsWith("<![CDATA[", i)) {
				int end = html.indexOf("]]>", i + 9);
				// CDATA content is taken literally: no entity decoding, but whitespace is still
				// collapsed. An unclosed section runs to the end.
				String data = html.substring(i + 9, end == -1 ? n : end);
				flush(out, text);
				appendWords(out, data);
				i = end == -1 ? n : end + 3;
				continue;
			}
			int end = tagEnd(html, i + 1);
			if (end == -1) {
				// A lone '<' that opens no tag is text.
				text.append(c);
				i++;
				continue;
			}
			String tag = html.substring(i + 1, end);
			i = end + 1;
			// Declarations (such as DOCTYPE) and processing instructions are dropped without
			// breaking the line.
			if (tag.startsWith("!") || tag.startsWith("?"))
				continue;
			boolean closing = tag.startsWith("/");
			String name = tagName(closing ? tag.substring(1) : tag);
			// Pending text is written before any break or tab, so those land after it.
			flush(out, text);
			// Skips the content of script and style up to their close tag, matched
			// case-insensitively. A self-closed one has no content. With no close tag, the rest of
			// the input is dropped.
			if (!closing && (name.equals("script") || name.equals("style")) && !tag.endsWith("/")) {
				int close = html.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
				if (close == -1) {
					i = n;
				} else {
					int gt = html.indexOf('>', close);
					i = gt == -1 ? n : gt + 1;
				}
				continue;
			}
			if (name.equals("br")) {
				newLine(out, true);
			} else if (name.equals("td") || name.equals("th")) {
				// The tab goes only between cells, so the first cell on a line gets none.
				if (!closing && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
					trimEnd(out);
					out.append('\t');
				}
			} else if (isBlock(name)) {
				newLine(out, false);
			}
		}
		flush(out, text);
		return finish(out);
	}

	/** Index of the '>' that ends the tag whose name starts at {@code from}, or -1 if this is no tag. */
	private static int tagEnd(String html, int from) {
		// The first character must be a letter, '/', '!' or '?', so "a < b" and "<3" stay text.
		if (from >= html.length())
			return -1;
		char first = html.charAt(from);
		if (!(Character.isLetter(first) || first == '/' || first == '!' || first == '?'))
			return -1;
		char quote = 0;
		// A '>' inside a quoted attribute value does not end the tag. An unclosed quote makes this
		// no tag.
		for (int k = from; k < html.length(); k++) {
			char c = html.charAt(k);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return k;
			}
		}
		return -1;
	}

	private static String tagName(String tag) {
		int k = 0;
		while (k < tag.length() && !Character.isWhitespace(tag.charAt(k)) && tag.charAt(k) != '/'
				&& tag.charAt(k) != '>')
			k++;
		String name = tag.substring(0, k).toLowerCase(Locale.ROOT);
		int colon = name.indexOf(':');
		// The prefix is dropped, so "xhtml:p" acts as "p".
		return colon == -1 ? name : name.substring(colon + 1);
	}

	private static boolean isBlock(String name) {
		switch (name) {
		case "p": case "div": case "tr": case "li": case "ul": case "ol": case "table": case "thead":
		case "tbody": case "tfoot": case "caption": case "h1": case "h2": case "h3": case "h4": case "h5":
		case "h6": case "pre": case "blockquote": case "dl": case "dt": case "dd": case "hr": case "section":
		case "article": case "header": case "footer": case "address": case "center": case "body": case "html":
		case "head": case "title":
			return true;
		default:
			return false;
		}
	}

	/** Decodes the pending text and appends it with whitespace collapsed. */
	private static void flush(StringBuilder out, StringBuilder text) {
		if (text.length() == 0)
			return;
		appendWords(out, StringEscapeUtils.unescapeHtml4(text.toString()));
		text.setLength(0);
	}

	private static void appendWords(StringBuilder out, String s) {
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			// A run of whitespace becomes one space. None is written at the start of the output or
			// after a newline or tab.
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				if (out.length() > 0) {
					char last = out.charAt(out.length() - 1);
					if (last != ' ' && last != '\n' && last != '\t')
						out.append(' ');
				}
			} else {
				// A no-break space (from &nbsp;) is kept as a plain space.
				out.append(c == '\u00A0' ? ' ' : c);
			}
		}
	}

	/** Ends the current line; {@code always} also allows an empty line (for {@code <br>}). */
	private static void newLine(StringBuilder out, boolean always) {
		trimEnd(out);
		if (out.length() == 0)
			return;
		// With always false, repeated block tags give one line break. Repeated br tags each add
		// one, though finish keeps at most one empty line.
		if (always || out.charAt(out.length() - 1) != '\n')
			out.append('\n');
	}

	private static void trimEnd(StringBuilder out) {
		int k = out.length();
		while (k > 0 && (out.charAt(k - 1) == ' ' || out.charAt(k - 1) == '\t'))
			k--;
		out.setLength(k);
	}

	/** Trims each line and the whole text, and keeps at most one empty line in a row. */
	private static String finish(StringBuilder out) {
		// Split with -1 keeps trailing empty lines, so they count toward the empty run.
		String[] lines = out.toString().split("\n", -1);
		StringBuilder sb = new StringBuilder(out.length());
		int empty = 0;
		for (String line : lines) {
			String t = line.trim();
			if (t.isEmpty()) {
				empty++;
				continue;
			}
			if (sb.length() > 0)
				sb.append(empty > 0 ? "\n\n" : "\n");
			sb.append(t);
			empty = 0;
		}
		return sb.toString();
	}
}
