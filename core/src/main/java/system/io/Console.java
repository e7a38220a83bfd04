package system.io;

/**
 * Writes to the standard output.
 */
public final class Console {
	private Console() {
	}

	/**
	 * println ends the line with the platform's line separator.
	 */
	public static void WriteLine(String value) {
		System.out.println(value);
	}
}
