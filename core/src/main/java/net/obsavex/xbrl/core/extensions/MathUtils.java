package net.obsavex.xbrl.core.extensions;

/**
 * Integer helpers.
 */
public final class MathUtils {
	private MathUtils() {
	}

	/** Greatest common divisor (always positive; 0 when both are 0). */
	public static long GCD(long a, long b) {
		a = Math.abs(a);
		b = Math.abs(b);
		// Euclid: for 12 and 18 the remainders run 12, 6, 0, giving 6.
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}
}
