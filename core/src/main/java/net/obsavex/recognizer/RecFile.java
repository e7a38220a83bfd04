package net.obsavex.recognizer;

/**
 * A file that a variation of the recogniser configuration names for its reports, such as a
 * db-mapping workbook.
 */
public class RecFile {
	private final Recognizer recognizer;
	private final String type;
	private final String view;

	RecFile(Recognizer recognizer, String type, String view) {
		this.recognizer = recognizer;
		this.type = type;
		this.view = view;
	}

	/** The kind of file, e.g. "db-mapping". */
	public String getType() {
		return type;
	}

	/** The file's location, resolved against the configuration's base. */
	public String getViewFile() {
		// Resolved on each call, so a cache folder set later through setXbrlCacheHome still
		// applies.
		return recognizer.resolve(view);
	}
}
