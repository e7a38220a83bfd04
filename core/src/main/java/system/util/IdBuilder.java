package system.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes ids that are unique in this process and, as long as the clock does not go back, across runs.
 */
public final class IdBuilder {
	private static final AtomicLong last = new AtomicLong();

	private IdBuilder() {
	}

	/**
	 * A new id: the current time in milliseconds, or one more than the previous id when that is larger,
	 * so ids only grow.
	 */
	public static long nextSystemId() {
		long now = System.currentTimeMillis();
		while (true) {
			long prev = last.get();
			// Two calls in millisecond 1000 give 1000 then 1001. When another thread changed last
			// first, the CAS fails and the loop retries.
			long next = Math.max(now, prev + 1);
			if (last.compareAndSet(prev, next))
				return next;
		}
	}
}
