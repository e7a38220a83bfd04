package net.obsavex.recognizer;

/**
 * A file picked for a recognised instance.
 */
public class ResultFile {
	private final String type;
	/**
	 * Already resolved when the result is built.
	 */
	private final String fullName;

	ResultFile(String type, String fullName) {
		this.type = type;
		this.fullName = fullName;
	}

	public String getType() {
		return type;
	}

	/** The file's resolved location. */
	public String getFullName() {
		return fullName;
	}
}
