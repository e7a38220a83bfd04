/*
 * Sends the processor's messages to a single log4j logger named net.obsavex.xbrl, through static
 * methods only.
 */
package net.obsavex.xbrl.core;

import org.apache.log4j.Logger;

/**
 * The processor's log.
 */
public final class LogWatch {
	private static final Logger logger = Logger.getLogger("net.obsavex.xbrl");

	private LogWatch() {
	}

	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public static void debug(Object message) {
		logger.debug(message);
	}

	public static void info(Object message) {
		logger.info(message);
	}

	public static void warn(Object message) {
		logger.warn(message);
	}

	/**
	 * A Throwable is logged with its message and its stack trace; any other object is passed on
	 * unchanged.
	 */
	public static void error(Object message) {
		if (message instanceof Throwable)
			logger.error(((Throwable) message).getMessage(), (Throwable) message);
		else
			logger.error(message);
	}
}
