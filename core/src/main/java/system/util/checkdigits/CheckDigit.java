package system.util.checkdigits;

/**
 * A check digit scheme: tells whether a code ends with the right check character.
 */
public abstract class CheckDigit {
	/**
	 * True when {@code code} is well formed and its last character is the check character of the ones
	 * before it.
	 */
	public abstract boolean verify(String code);
}
