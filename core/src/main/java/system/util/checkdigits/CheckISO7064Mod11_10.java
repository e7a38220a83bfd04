package system.util.checkdigits;

/**
 * ISO/IEC 7064 MOD 11,10, the hybrid system for numeric codes with one numeric check digit (used by
 * the 15-digit registration numbers of Chinese companies).
 */
public class CheckISO7064Mod11_10 extends CheckDigit {

	/**
	 * True when {@code code} has at least two characters, all ASCII digits, and the last one is the
	 * check digit of the others.
	 */
	@Override
	public boolean verify(String code) {
		if (code == null || code.length() < 2)
			return false;
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return compute(code.substring(0, code.length() - 1)) == code.charAt(code.length() - 1) - '0';
	}

	/** The check digit of a string of ASCII digits. */
	static int compute(String digits) {
		int p = 10;
		for (int i = 0; i < digits.length(); i++) {
			// A zero sum counts as 10, so p never becomes 0.
			int s = (p + (digits.charAt(i) - '0')) % 10;
			if (s == 0)
				s = 10;
			p = (s * 2) % 11;
		}
		// For "0": s = 10, p = 20 % 11 = 9, digit (11 - 9) % 10 = 2, so "02" verifies. p = 1 gives
		// digit 0.
		return (11 - p) % 10;
	}
}
