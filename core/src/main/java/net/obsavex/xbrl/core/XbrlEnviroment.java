package net.obsavex.xbrl.core;

/**
 * Process-wide settings of the processor.
 */
public final class XbrlEnviroment {
	public static final String NewLine = System.lineSeparator();
	/** Language of the labels shown when a caller names none (setting xbrl.lang). */
	public static String DefaultLang = System.getProperty("xbrl.lang", "zh-CN");
	/** Whether independent jobs may run on several threads (setting xbrl.parallel). */
	public static boolean ParallelEnabled = Boolean.parseBoolean(System.getProperty("xbrl.parallel", "true"));

	private XbrlEnviroment() {
	}

	public static int parallelCount() {
		// Never below 1, even if the runtime reports no processors.
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	/**
	 * Runs the garbage collector and logs the memory in use, with the caller's tag.
	 */
	public static void gc(String tag) {
		Runtime rt = Runtime.getRuntime();
		System.gc();
		// Measured after System.gc(), in whole MiB, rounded down by the integer division.
		long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
		LogWatch.debug(tag + " memory used: " + used + "M");
	}
}
