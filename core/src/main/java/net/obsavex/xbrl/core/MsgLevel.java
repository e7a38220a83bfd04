package net.obsavex.xbrl.core;

/**
 * Severity of a processor message, from the least (Debug) to the most severe (Fatal).
 */
public enum MsgLevel {
	/**
	 * The numbers rise with severity; HandlerContext compares them to pick the log level.
	 */
	Debug(0), OK(1), Info(2), Note(3), Warning(4), Error(5), Prohibit(6), Critical(7), Fatal(8);

	private final int value;

	MsgLevel(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}
