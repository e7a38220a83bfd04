package system.lang;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared BigDecimal values, so the constants that callers spell as text are parsed once.
 */
public final class BigDecimalConstants {
	public static final BigDecimal MinusOne = BigDecimal.ONE.negate();

	private static final ConcurrentHashMap<String, BigDecimal> values = new ConcurrentHashMap<String, BigDecimal>();

	private BigDecimalConstants() {
	}

	/**
	 * The BigDecimal of {@code text} (same value and scale as {@code new BigDecimal(text)}).
	 *
	 * @throws NumberFormatException when the text is not a number
	 */
	public static BigDecimal valueOf(String text) {
		// A null text throws NullPointerException, since ConcurrentHashMap takes no null keys.
		BigDecimal d = values.get(text);
		if (d == null) {
			// Two threads may parse the same text at once. putIfAbsent keeps one copy, and both
			// callers get equal values.
			d = new BigDecimal(text);
			values.putIfAbsent(text, d);
		}
		return d;
	}
}
